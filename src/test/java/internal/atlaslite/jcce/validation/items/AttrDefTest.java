/*
 * Checks the attribute rules by validating one string against each rule and comparing both the
 * result subtype and the exact message text. The integer and long rules cover bounds, bounds given
 * high-to-low, unit suffixes with and without byte counting, required and deprecated attributes,
 * and defaults. The enum rule is checked for bad text, lower-case text and a default. Each check
 * validates against a fresh message list, so the checks do not depend on one another.
 */
package internal.atlaslite.jcce.validation.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.junit.jupiter.api.Test;

/**
 * The integer and long attribute rules, and the enum rule the logging configuration uses.
 */
class AttrDefTest {

    /**
     * Validates the value and checks the kind of result and the messages, "" when there are none.
     */
    static void check(final AttrDefItem item, final String value, final Class<? extends ValidationResultValue> kind, final String messages) {
        // A new message list for each call means the expected text holds only this one
        // validation's output.
        final ValidationMessages msgs = new ValidationMessages();
        // The first argument is passed as null; these rules decide the result from the value
        // string alone.
        assertInstanceOf(kind, item.validate(null, value, msgs));
        // The messages print as one "LEVEL: text" line each, ending in a newline, so "" means that
        // none were added.
        assertEquals(messages, msgs.toString());
    }

    @Test
    void integerRules() {
        check(new AttrDefInteger("n", 1, 10), "7", ValidationResultValueExistsAndValid.class, "");
        check(new AttrDefInteger("n", 1, 10), "abc", ValidationResultValueExistsButInvalid.class,
                "SEVERE: The attribute 'n' must be a valid integer value (found 'abc').\n");
        check(new AttrDefInteger("n", 1, 10), "11", ValidationResultValueExistsButOutOfRange.class,
                "SEVERE: The attribute 'n' must be a valid integer value between 1 and 10 (found '11').\n");
        // Bounds given high-to-low still accept 5, which lies between them.
        check(new AttrDefInteger("n", 10, 1), "5", ValidationResultValueExistsAndValid.class, "");
        // Without allowSuffix the K is not parsed at all, so the result is invalid rather than out
        // of range.
        check(new AttrDefInteger("n", 0, 1000), "64K", ValidationResultValueExistsButInvalid.class,
                "SEVERE: The attribute 'n' must be a valid integer value (found '64K').\n");
        // A missing value gives DoesNotExist in both cases; only the required rule adds a SEVERE
        // message.
        check(new AttrDefInteger("n", Required.REQUIRED), null, ValidationResultValueDoesNotExist.class,
                "SEVERE: The required integer attribute 'n' is missing.\n");
        check(new AttrDefInteger("n"), null, ValidationResultValueDoesNotExist.class, "");
        // A deprecated attribute still validates, but it adds a warning.
        check(new AttrDefInteger("n", Deprecation.DEPRECATED), "1", ValidationResultValueExistsAndValid.class,
                "WARNING: The attribute 'n' is deprecated.\n");
    }

    @Test
    void suffixesAndByteCounts() {
        // With a plain suffix K counts 1000: 64 * 1000 = 64000, exactly the upper bound.
        check(new AttrDefInteger("n", 0, 64000).allowSuffix(), "64K", ValidationResultValueExistsAndValid.class, "");
        // As a byte count K counts 1024: 64 * 1024 = 65536, exactly the upper bound, so the next
        // check with a bound of 65535 is out of range by one.
        check(new AttrDefInteger("n", 0, 65536).allowSuffix().isByteCount(), "64K", ValidationResultValueExistsAndValid.class, "");
        // The message quotes the text as written ('64K'), not the expanded number.
        check(new AttrDefInteger("n", 0, 65535).allowSuffix().isByteCount(), "64K", ValidationResultValueExistsButOutOfRange.class,
                "SEVERE: The attribute 'n' must be a valid integer value between 0 and 65535 (found '64K').\n");
        check(new AttrDefInteger("n").allowSuffix(), "3G", ValidationResultValueExistsAndValid.class, "");
        // A leading minus sign still parses when suffixes are allowed.
        check(new AttrDefInteger("n", -5, 5).allowSuffix(), "-1", ValidationResultValueExistsAndValid.class, "");
        // A suffix letter the rule does not know makes the value invalid.
        check(new AttrDefInteger("n").allowSuffix(), "12X", ValidationResultValueExistsButInvalid.class,
                "SEVERE: The attribute 'n' must be a valid integer value (found '12X').\n");
        // 8L << 30 = 8 * 1024^3 = 8589934592, which is past the int range; 8G as a byte count
        // lands exactly on this long bound.
        check(new AttrDefLong("n", 0L, 8L << 30).allowSuffix().isByteCount(), "8G", ValidationResultValueExistsAndValid.class, "");
    }

    @Test
    void defaultsTurnErrorsIntoWarnings() {
        // A default keeps the result kind but lowers SEVERE to WARNING and appends the sentence
        // naming the default.
        check(new AttrDefInteger("n", 1, 10).defaultValue(5), "abc", ValidationResultValueExistsButInvalid.class,
                "WARNING: The attribute 'n' must be a valid integer value (found 'abc'). The default value '5' will be used.\n");
        // The long rule's message says "long value" where the integer rule says "integer value".
        check(new AttrDefLong("n", 1L, 10L).defaultValue(5L), "11", ValidationResultValueExistsButOutOfRange.class,
                "WARNING: The attribute 'n' must be a valid long value between 1 and 10 (found '11'). The default value '5' will be used.\n");
        // The enum rule's message lists the allowed constants and quotes the bad text.
        check(new AttrDefEnum<>("action", Deprecation.DEPRECATED).defaultValue(Deprecation.NOT_DEPRECATED), "x",
                ValidationResultValueExistsButInvalid.class,
                "WARNING: The attribute 'action' must be one of [NOT_DEPRECATED, DEPRECATED] (found 'x'). The default value 'NOT_DEPRECATED' will be used.\n");
        // The lower-case text "deprecated" is accepted for the constant DEPRECATED.
        check(new AttrDefEnum<>("action", Deprecation.DEPRECATED), "deprecated", ValidationResultValueExistsAndValid.class, "");
    }

    @Test
    void longRulesCoverTheLongRange() {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), yet the long rule accepts it.
        check(new AttrDefLong("n", Namespace.NULL, Required.REQUIRED), "3000000000", ValidationResultValueExistsAndValid.class, "");
        check(new AttrDefLong("n", 10L, 1L), "5", ValidationResultValueExistsAndValid.class, "");
        // The missing-value message names the type, here "long".
        check(new AttrDefLong("n", Required.REQUIRED), null, ValidationResultValueDoesNotExist.class,
                "SEVERE: The required long attribute 'n' is missing.\n");
    }
}

/*
 * Shows how a caller's own configuration class builds on XmlHasNamedValues. The constructor reads
 * the count attribute from a parsed element, and getValidationItems adds the rules for count and
 * limit to those of the base class. firstContent writes count back when append builds a new
 * element. The tests cover a round trip of named values grouped by type, validation that throws on
 * errors and passes on warnings, append under a parent that already declares the namespace, and
 * markup items.
 */
package internal.atlaslite.jcce.xml.w3c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.io.StringReader;
import java.util.Collection;

import javax.xml.XMLConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A caller's own configuration object built from an element, validated and written back.
 */
class XMLBaseTest {

    /**
     * This opening binds the prefix r to urn:test:rule; each test adds attributes and closes the
     * tag.
     */
    static final String HEAD = "<r:Rule xmlns:r=\"urn:test:rule\" ";

    /** A configuration object as a caller writes one. */
    static final class Rule extends XmlHasNamedValues {
        private final int m_count;

        Rule(final Element element) {
            super(element);
            // The last argument, 1, is what this call is given for the case where count is absent.
            m_count = t_getIntegerAttributeNS(element, Namespace.NULL, "count", 1);
        }

        @Override
        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
            // The base class's items are gathered first, so the named-value checks run alongside
            // count and limit.
            final Collection<ValidationItem> all = super.getValidationItems(items);
            all.add(new AttrDefInteger("count", 1, 10));
            all.add(new AttrDefInteger("limit", Deprecation.DEPRECATED));
            return all;
        }

        @Override
        protected void firstContent(final Element element) {
            // The count attribute that the tests find on the written element comes from here.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "count", Integer.toString(m_count));
        }
    }

    static Rule rule(final String xml) throws Exception {
        // Parsing with validation off (false) lets the tests feed in values that the rules then
        // reject.
        return new Rule(XMLParserPoolInstance.getPool().parse(new StringReader(xml), false).getDocumentElement());
    }

    @Test
    void builtFromElementAndWrittenBackWithNamedValues() throws Exception {
        // The first group of named values has no type, and the second has type "t", so each is
        // looked up by a different getter.
        final Rule rule = rule(HEAD + "count=\"3\"><!--note--><r:NamedValues><r:NamedValue name=\"a\">1</r:NamedValue></r:NamedValues>"
                + "<r:NamedValues type=\"t\"><r:NamedValue name=\"b\">2</r:NamedValue></r:NamedValues></r:Rule>");
        rule.validate();
        assertEquals("1", rule.getNamedValues().getNamedValue("a").getValue());
        assertEquals("2", rule.getNamedValues("t").getNamedValue("b").getValue());

        rule.addNamedValue("c", "3");
        // This call adds a value under a type, "u", that was not in the input, which creates a new
        // group.
        rule.addNamedValue("u", "d", "4");
        rule.replaceNamedValue("t", new ConfigNamedValue(rule.getNamespace(), "b", "5"));
        // With no parent, append creates the element with the object's own namespace and its r
        // prefix.
        final Element out = rule.append(null);
        assertEquals("urn:test:rule", out.getNamespaceURI());
        assertEquals("r:Rule", out.getTagName());
        assertEquals("3", out.getAttribute("count"));
        // The comment in the input is carried over to the written element.
        assertEquals("note", XMLUtil.getChildComments(out, 1).get(0));

        // Parsing the written element again checks that the added and replaced values were all
        // written.
        final Rule back = new Rule(out);
        assertEquals("1", back.getNamedValues().getNamedValue("a").getValue());
        assertEquals("3", back.getNamedValues().getNamedValue("c").getValue());
        assertEquals("5", back.getNamedValues("t").getNamedValue("b").getValue());
        assertEquals("4", back.getNamedValues("u").getNamedValue("d").getValue());
    }

    @Test
    void validateThrowsOnErrorsAndPassesOnWarnings() throws Exception {
        final Rule warned = rule(HEAD + "count=\"3\" limit=\"7\"/>");
        // validate without arguments does not throw when the only problem is a deprecation
        // warning.
        warned.validate();
        final ValidationMessages messages = new ValidationMessages();
        warned.validate(messages);
        assertFalse(messages.anyErrors());
        // Messages gathered through validate(messages) are prefixed with "Rule: ".
        assertTrue(messages.toString().contains("WARNING: Rule: The attribute 'limit' is deprecated."), messages.toString());

        final CoreInvalidObjectException invalid = assertThrows(CoreInvalidObjectException.class,
                rule(HEAD + "count=\"abc\"><r:NamedValues><r:NamedValue>x</r:NamedValue></r:NamedValues></r:Rule>")::validate);
        assertTrue(invalid.getMessage().contains("The attribute 'count' must be a valid integer value (found 'abc')."));
        assertTrue(invalid.getMessage().contains("Missing or empty \"name\" attribute."), invalid.getMessage());

        // With no count attribute at all, validation fails with a message about the missing
        // attribute.
        final CoreInvalidObjectException missing = assertThrows(CoreInvalidObjectException.class, rule(HEAD + "/>")::validate);
        assertTrue(missing.getMessage().contains("Missing required attribute 'count'"), missing.getMessage());
    }

    @Test
    void appendReusesNamespaceInScopeAndMarkupIsKept() throws Exception {
        final Document document = XMLUtil.newDocument();
        final Element top = document.createElementNS("urn:test:rule", "x:Top");
        // The parent declares the same namespace under the prefix x.
        top.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:x", "urn:test:rule");
        document.appendChild(top);

        final Rule rule = rule(HEAD + "count=\"2\"/>");
        final Element child = rule.append(top);
        // The child takes the parent's prefix x instead of its own r and is attached under top.
        assertEquals("x:Rule", child.getTagName());
        assertSame(top, child.getParentNode());

        rule.addMarkupItem(new DisableItem(rule));
        assertNotNull(rule.getMarkupItem(DisableItem.class));
        // A DisableItem shows up in toString as "Disabled: Rule".
        assertTrue(rule.toString().contains("Disabled: Rule"), rule.toString());
    }
}

package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

/**
 * Attribute definition for a long value.
 *
 */
 public class AttrDefLong extends AttrDefItem {

 	private static final String MSG_MISSING_REQUIRED_LONG_ATTR = "The required long attribute ''{0}'' is missing.";
 	private static final String MSG_INVALID_LONG_ATTR = "The attribute ''{0}'' must be a valid long value (found ''{1}'').";
 	private static final String MSG_OUT_OF_RANGE_LONG_ATTR = "The attribute ''{0}'' must be a valid long value between {2} and {3} (found ''{1}'').";
 	private static final String MSG_INVALID_LONG_W_DEFAULT = "The attribute ''{0}'' must be a valid long value (found ''{1}''). The default value ''{2}'' will be used.";
 	private static final String MSG_OUT_OF_RANGE_LONG_W_DEFAULT = "The attribute ''{0}'' must be a valid long value between {2} and {3} (found ''{1}''). The default value ''{4}'' will be used.";

 	/**
 	 * Can the value have a scaling suffix?
 	 */
 	private boolean m_allowSuffix;

 	/**
 	 * Is the value meant to be a byte count?
 	 */
 	private boolean m_isByteCount;

 	/**
 	 * Do we have a default value?
 	 */
 	private boolean m_haveDefaultValue;

 	/**
 	 * The default value.
 	 */
 	private long m_defaultValue;

 	/**
 	 * Maximum allowed value.
 	 */
 	private final long m_maximum;

 	/**
 	 * Minimum allowed value.
 	 */
 	private final long m_minimum;

	/**
	 * Construct a long attribute. The long can be any value.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @see AttrDefLong#AttrDefLong(String, long, long)
	 */
	 public AttrDefLong(String name) {
	 	// Long.MIN_VALUE and Long.MAX_VALUE as bounds mean every long is accepted, and buildString
	 	// then leaves out Min and Max.
	 	this(name, Namespace.NULL, Required.OPTIONAL, Long.MIN_VALUE, Long.MAX_VALUE);
	 }

	/**
	 * Construct a long attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param min Minimum value the long can be.
	 * @param max Maximum value the long can be.
	 * @see AttrDefLong#AttrDefLong(String, long, long)
	 */
	public AttrDefLong(String name, long min, long max) {
		this(name, Namespace.NULL, Required.OPTIONAL, min, max);
	}

	/**
	 * Construct a long attribute.  The long can be any value.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 */
 	public AttrDefLong(String name, Required required) {
 		this(name, Namespace.NULL, required, Long.MIN_VALUE, Long.MAX_VALUE);
 	}

	/**
	 * Construct a long attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param min Minimum value the long can be.
	 * @param max Maximum value the long can be.
	 */
 	public AttrDefLong(String name, Required required, long min, long max) {
 		this(name, Namespace.NULL, required, min, max);
 	}

 	/**
 	 * Construct an attribute definition.  The attribute is always optional, and the long can be any value.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @see AttrDefLong#AttrDefLong(String, long, long)
 	 */
 	public AttrDefLong(String name, Deprecation deprecation) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, null, Long.MIN_VALUE, Long.MAX_VALUE);
 	}

 	/**
 	 * Construct an attribute definition.  The long can be any value.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @param description XML description of the attribute's use.  Can be null or empty string.
 	 */
 	public AttrDefLong(String name, Deprecation deprecation, String description) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, description, Long.MIN_VALUE, Long.MAX_VALUE);
 	}

 	/**
	 * Extended constructor.
	 *
 	 * @param name The name of the attribute, in the empty namespace.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @param min Minimum value the long can be.
	 * @param max Maximum value the long can be.
	 * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
	 */
	public AttrDefLong(String name, Deprecation deprecation, int min, int max) {
		// The int bounds widen to long, so this form cannot express a limit outside the int range.
		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, null, min, max);
	}

 	/**
 	 * Construct an attribute definition.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @param description XML description of the attribute's use.  Can be null or empty string.
 	 * @param min Minimum value the long can be.
 	 * @param max Maximum value the long can be.
 	 * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
 	 */
 	public AttrDefLong(String name, Deprecation deprecation, String description, int min, int max) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, description, min, max);
 	}

 	/**
 	 * Constructor.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
 	 * @param required A flag indicating whether or not the attribute must be present.
 	 *
 	 * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
 	 */
 	public AttrDefLong(String name, Namespace ns, Required required) {
 		this(name, ns, required, Deprecation.NOT_DEPRECATED, null);
 	}

	/**
	 * Constructor.  The long can be any value.
	 *
	 * @param name The name of the attribute.
	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
	 */
	public AttrDefLong(String name, Namespace ns, Required required, Deprecation deprecation) {
 		this(name, ns, required, deprecation, null, Long.MIN_VALUE, Long.MAX_VALUE);
 	}

	/**
	 * Constructor.  The long can be any value.
	 *
	 * @param name The name of the attribute.
	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @param description XML description of the attribute's use.  Can be null or empty string.
	 * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
	 */
	public AttrDefLong(String name, Namespace ns, Required required, Deprecation deprecation, String description) {
		this(name, ns, required, deprecation, description, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	 /**
	  * Constructor.
	  *
	  * @param name The name of the attribute.
	  * @param ns The namespace associated with the system attribute, Namespace.NULL if there is none.
	  * @param required A flag indicating whether or not the attribute must be present.
	  * @param min Minimum value the long can be.
	  * @param max Maximum value the long can be.
	  *
	  * @see AttrDefLong#AttrDefLong(String, Namespace, Required, Deprecation, String, long, long)
	  */
	 public AttrDefLong(String name, Namespace ns, Required required, long min, long max) {
		 this(name, ns, required, Deprecation.NOT_DEPRECATED, null, min, max);
	 }

	 /**
	  * Extended Constructor
	  *
	  * @param name The name of the attribute.
	  * @param ns The namespace associated with the system attribute, Namespace.NULL if there is none.
	  * @param required A flag indicating whether or not the attribute must be present.
	  * @param deprecation Whether or not the attribute is deprecated.
	  * @param min Minimum value the long can be.
	  * @param max Maximum value the long can be.
	  */
	 public AttrDefLong(String name, Namespace ns, Required required, Deprecation deprecation, long min, long max) {
		 this(name, ns, required, deprecation, null, min, max);
	 }

	 /**
	  * Extended Constructor
	  *
	  * @param name The name of the attribute.
	  * @param ns The namespace associated with the system attribute, Namespace.NULL if there is none.
	  * @param required A flag indicating whether or not the attribute must be present.
	  * @param deprecation Whether or not the attribute is deprecated.
	  * @param description XML description of the attribute's use.  Can be null.
	  * @param min Minimum value the long can be.
	  * @param max Maximum value the long can be.
	  */
	 public AttrDefLong(String name, Namespace ns, Required required, Deprecation deprecation, String description, long min, long max) {
		 super(name, ns, required, deprecation, description);

		 // For example, min 10 and max 1 become the range 1 to 10, as in AttrDefInteger.
		 if (min > max) {// A backwards min/max is swapped.
		 	long temp = min;
		 	min = max;
		 	max = temp;
		 }

		 m_minimum = min;
		 m_maximum = max;
	 }

	 /**
	  * Specify a default value for the attribute.
	  *
	  * @param value The long value to specify as the default.
	  * @return A reference to this object, to allow chaining.
	  */
	 public AttrDefLong defaultValue(long value) {
	 	// Calling this again replaces the earlier default. Once a default is set, parse and range
	 	// failures in validate are reported as warnings instead of errors.
	 	m_defaultValue = value;
	 	m_haveDefaultValue = true;

	 	return this;
	 }

	 /**
	  * Returns whether or not the attribute has a default value.
	  *
	  * @return true if the attribute has a default value, false otherwise.
	  */
	 public boolean haveDefaultValue() {
	 	return m_haveDefaultValue;
	 }

	 /**
	  * Returns the default value for the attribute.
	  *
	  * @return The default value.  If no default has been set, this is the meaningless value 0.
	  */
	 public long getDefaultValue() {
	 	return m_defaultValue;
	 }

	 /**
	  * Specify that the number can have a scaling suffix.  When interpreted,
	  * the scaled value will have to be within the specified min/max values.
	  *
	  * @return A reference to this object, to allow chaining.
	  */
	 public AttrDefLong allowSuffix() {
	 	m_allowSuffix = true;

	 	return this;
	 }

	 /**
	  * Determines whether the number is allowed to have a scaling suffix.
	  *
	  * @return true if the number can be scaled, false if not.
	  * @see AttrDefLong#allowSuffix()
	  */
	 protected boolean isAllowSuffix() {
	 	return m_allowSuffix;
	 }

	/**
	 * Specify that the long represents a byte count, so a suffix is read as a byte size.
	 *
	 * @return A reference to this object, to allow for chained invocations.
	 */
	public AttrDefLong isByteCount() {
		m_isByteCount = true;

		return this;
	}

	/**
	 * Determines whether the long represents a byte count.
	 *
	 * @return true if the long represents a byte count, false if not.
	 * @see AttrDefLong#isByteCount()
	 */
	 protected boolean valueIsByteCount() {
	 	return m_isByteCount;
	 }

	 /**
	  * Return the smallest value the long can be.
	  *
	  * @return The smallest value to allow.
	  */
	 public long getMinimum() {
	 	return m_minimum;
	 }

	 /**
	  * Return the largest value the long can be.
	  *
	  * @return The largest value to allow.
	  */
	 public long getMaximum() {
	 	return m_maximum;
	 }

	 /**
	  * Determine if a long value is within the -- inclusive! -- range,
	  * where range is allowed to be from the smallest to the largest value.
	  *
	  * @param possibleLongInRange The value to check.
	  * @return true if the value is in the allowed range (inclusive), false if not.
	  */
	 public boolean inRange(long possibleLongInRange) {
	 	// Both ends are inclusive. With a range collapsed by the constructor to 0..0, only 0
	 	// passes.
	 	return possibleLongInRange >= m_minimum && possibleLongInRange <= m_maximum;
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public ValidationResultValue validate(final XMLBase context, final String value, ValidationMessages messagesToLocation) {
	 	// The base check runs first. Parsing only happens when it reports the value as present.
	 	ValidationResultValue result = super.validate(context, value, messagesToLocation);

	 	if (result instanceof ValidationResultValueDoesNotExist) {// The object doesn't exist.
	 		return result; // Nothing further to validate.
	 	}

	 	long longValue; // Parse the long.

	 	try {
	 		if (!isAllowSuffix()) {
	 			// NumberFormatException is thrown for null, empty text, any suffix, or digits
	 			// outside the long range, and every such case lands in the catch below.
	 			longValue = Long.parseLong(value);// Just parse it.
	 		}
	 		else {
	 			if (valueIsByteCount()) {// The value is a byte count.
	 				// The parsers return a long directly, so no clamping step is needed. Their
	 				// second argument, -1, is the result treated as failure below.
	 				longValue = ByteUtil.fromSuffixedSize(value, -1L);
	 			}
	 			else  { // The value is otherwise treated as a regular number with units.
		 		 	longValue = NumberUtil.fromSuffixedUnits(value, -1L);
	 			}

		 		 // A result of -1 signals a parse failure,
		 		 // unless the value was *actually* -1.
		 		 if (longValue == -1L && !"-1".equals(value)) {
		 		    // Only the exact text -1 escapes this. Any other input that yields -1 is
		 		    // reported as invalid.
		 		    throw new NumberFormatException();
		 		 }
	 		}
	 	}
	 	catch (NumberFormatException nfe) {// The number format was invalid.
	 		// With a default the problem is only a warning; without one it goes through addError.
	 		// In both cases the result is ExistsButInvalid.
	 		if (haveDefaultValue()) {
	 			messagesToLocation.addWarning(ValidationEngine.createMessageAttrNameValueAndDefault(MSG_INVALID_LONG_W_DEFAULT, getNamespace(), getName(), value, Long.toString(getDefaultValue())));
	 		}
	 		else {
	 			addError(context, messagesToLocation, ValidationEngine.createMessageAttrNameAndValue(MSG_INVALID_LONG_ATTR, getNamespace(), getName(), value));
	 		}

	 		// The result carries the raw attribute text, not a parsed number, even when a suffix
	 		// was scaled.
	 		return new ValidationResultValueExistsButInvalid(this, new ValidationValueString(value));
	 	}

	 	if (inRange(longValue)) {// The long value is valid, let it pass!
	 		return new ValidationResultValueExistsAndValid(this, new ValidationValueString(value));
	 	}

	 	// The long value is out of range.
	 	if (haveDefaultValue()) {
	 		// The warning quotes min, max and default as decimal strings. The range shown is the
	 		// same one inRange just tested.
	 		messagesToLocation.addWarning(ValidationEngine.createMessageAttrNameValueRangeAndDefault(MSG_OUT_OF_RANGE_LONG_W_DEFAULT, getNamespace(), getName(), value, Long.toString(getMinimum()), Long.toString(getMaximum()), Long.toString(getDefaultValue())));
	 	}
	 	else {
	 		addError(context, messagesToLocation, ValidationEngine.createMessageAttrNameValueAndRange(MSG_OUT_OF_RANGE_LONG_ATTR, getNamespace(), getName(), value, Long.toString(getMinimum()), Long.toString(getMaximum())));
	 	}

	 	return new ValidationResultValueExistsButOutOfRange(this, new ValidationValueString(value));
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public String getMissingRequiredAttributeFormatString() {
	 	return MSG_MISSING_REQUIRED_LONG_ATTR;
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public int hashCode() {
	 	// Only min and max are mixed into the inherited hash. Default, suffix and byte-count
	 	// settings are left out, which keeps this consistent with equals.
	 	return HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getMaximum()), getMinimum());
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public boolean equals(Object obj) {
	 	if (this == obj) {
	 		return true;
	 	}
	 	else if (super.equals(obj) && obj instanceof AttrDefLong) {// Test long attribute specific properties.
	 		final AttrDefLong other = (AttrDefLong) obj;

	 		// Two definitions that differ only in default value, suffix or byte-count settings
	 		// compare as equal.
	 		return getMaximum() == other.getMaximum() && getMinimum() == other.getMinimum();
	 	}

	 	return false;
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public StringBuilder buildString(StringBuilder builder, final int spaceIndent) {
	 	StringBuilder str = super.buildString(builder, spaceIndent);

	 	// The unbounded extremes are skipped so that only an explicit limit is printed.
	 	if (getMinimum() != Long.MIN_VALUE) {
	 		StringUtil.toString(str, "Min", Long.valueOf(getMinimum()), spaceIndent + 1);
	 	}

	 	if (getMaximum() != Long.MAX_VALUE) {
	 		StringUtil.toString(str, "Max", Long.valueOf(getMaximum()), spaceIndent + 1);
	 	}

	 	// No Default line is written here, even when haveDefaultValue is true.
	 	return str;
	 }

}

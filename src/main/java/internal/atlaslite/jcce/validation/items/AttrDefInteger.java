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
 * Attribute definition for an integer.
 *
 */
 public class AttrDefInteger extends AttrDefItem {

 	private static final String MSG_MISSING_REQUIRED_INTEGER_ATTR = "The required integer attribute ''{0}'' is missing.";
 	private static final String MSG_INVALID_INTEGER_ATTR = "The attribute ''{0}'' must be a valid integer value (found ''{1}'').";
 	private static final String MSG_OUT_OF_RANGE_INTEGER_ATTR = "The attribute ''{0}'' must be a valid integer value between {2} and {3} (found ''{1}'').";
 	private static final String MSG_INVALID_INTEGER_W_DEFAULT = "The attribute ''{0}'' must be a valid integer value (found ''{1}''). The default value ''{2}'' will be used.";
 	private static final String MSG_OUT_OF_RANGE_INTEGER_W_DEFAULT = "The attribute ''{0}'' must be a valid integer value between {2} and {3} (found ''{1}''). The default value ''{4}'' will be used.";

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
 	private int m_defaultValue;

 	/**
 	 * Maximum allowed value.
 	 */
 	private final int m_maximum;

 	/**
 	 * Minimum allowed value.
 	 */
 	private final int m_minimum;

	/**
	 * Construct an integer attribute.  There is no minimum or maximum.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @see AttrDefInteger#AttrDefInteger(String, int, int)
	 */
	 public AttrDefInteger(String name) {
	 	// Integer.MIN_VALUE and Integer.MAX_VALUE as bounds mean every int is accepted, and
	 	// buildString then leaves out the Min and Max lines.
	 	this(name, Namespace.NULL, Required.OPTIONAL, Integer.MIN_VALUE, Integer.MAX_VALUE);
	 }

	/**
	 * Construct an integer attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param min Minimum value the integer can be.
	 * @param max Maximum value the integer can be.
	 * @see AttrDefInteger#AttrDefInteger(String, int, int)
	 */
	public AttrDefInteger(String name, int min, int max) {
		this(name, Namespace.NULL, Required.OPTIONAL, min, max);
	}

	/**
	 * Construct an integer attribute.  There is no minimum or maximum.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 */
 	public AttrDefInteger(String name, Required required) {
 		this(name, Namespace.NULL, required, Integer.MIN_VALUE, Integer.MAX_VALUE);
 	}

	/**
	 * Construct an integer attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param min Minimum value the integer can be.
	 * @param max Maximum value the integer can be.
	 */
 	public AttrDefInteger(String name, Required required, int min, int max) {
 		this(name, Namespace.NULL, required, min, max);
 	}

 	/**
 	 * Construct an attribute definition.  The attribute is always optional.  There is no minimum or maximum.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @see AttrDefInteger#AttrDefInteger(String, int, int)
 	 */
 	public AttrDefInteger(String name, Deprecation deprecation) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, null, Integer.MIN_VALUE, Integer.MAX_VALUE);
 	}

 	/**
 	 * Construct an attribute definition.  There is no minimum or maximum.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @param description XML description of the attribute's use.  Can be null or empty string.
 	 */
 	public AttrDefInteger(String name, Deprecation deprecation, String description) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, description, Integer.MIN_VALUE, Integer.MAX_VALUE);
 	}

 	/**
	 * Extended constructor.
	 *
 	 * @param name The name of the attribute, in the empty namespace.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @param min Minimum value the integer can be.
	 * @param max Maximum value the integer can be.
	 * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
	 */
	public AttrDefInteger(String name, Deprecation deprecation, int min, int max) {
		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, null, min, max);
	}

 	/**
 	 * Construct an attribute definition.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param deprecation Whether or not the attribute is deprecated.
 	 * @param description XML description of the attribute's use.  Can be null or empty string.
 	 * @param min Minimum value the integer can be.
 	 * @param max Maximum value the integer can be.
 	 * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
 	 */
 	public AttrDefInteger(String name, Deprecation deprecation, String description, int min, int max) {
 		this(name, Namespace.NULL, Required.OPTIONAL, deprecation, description, min, max);
 	}

 	/**
 	 * Constructor.
 	 *
 	 * @param name The name of the attribute, in the empty namespace.
 	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
 	 * @param required A flag indicating whether or not the attribute must be present.
 	 *
 	 * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
 	 */
 	public AttrDefInteger(String name, Namespace ns, Required required) {
 		this(name, ns, required, Deprecation.NOT_DEPRECATED, null);
 	}

	/**
	 * Constructor.
	 *
	 * @param name The name of the attribute.
	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
	 */
	public AttrDefInteger(String name, Namespace ns, Required required, Deprecation deprecation) {
 		this(name, ns, required, deprecation, null, Integer.MIN_VALUE, Integer.MAX_VALUE);
 	}

	/**
	 * Constructor.
	 *
	 * @param name The name of the attribute.
	 * @param ns The namespace associated with the system attribute, Namespace.NULL if there is no namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @param description XML description of the attribute's use.  Can be null or empty string.
	 * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
	 */
	public AttrDefInteger(String name, Namespace ns, Required required, Deprecation deprecation, String description) {
		this(name, ns, required, deprecation, description, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	 /**
	  * Constructor.
	  *
	  * @param name The name of the attribute.
	  * @param ns The namespace associated with the system attribute, Namespace.NULL if there is none.
	  * @param required A flag indicating whether or not the attribute must be present.
	  * @param min Minimum value the integer can be.
	  * @param max Maximum value the integer can be.
	  *
	  * @see AttrDefInteger#AttrDefInteger(String, Namespace, Required, Deprecation, String, int, int)
	  */
	 public AttrDefInteger(String name, Namespace ns, Required required, int min, int max) {
		 this(name, ns, required, Deprecation.NOT_DEPRECATED, null, min, max);
	 }

	 /**
	  * Extended Constructor
	  *
	  * @param name The name of the attribute.
	  * @param ns The namespace associated with the system attribute, Namespace.NULL if there is none.
	  * @param required A flag indicating whether or not the attribute must be present.
	  * @param deprecation Whether or not the attribute is deprecated.
	  * @param min Minimum value the integer can be.
	  * @param max Maximum value the integer can be.
	  */
	 public AttrDefInteger(String name, Namespace ns, Required required, Deprecation deprecation, int min, int max) {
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
	  * @param min Minimum value the integer can be.
	  * @param max Maximum value the integer can be.
	  */
	 public AttrDefInteger(String name, Namespace ns, Required required, final Deprecation deprecation,
             final String description, int min, int max) {
		 super(name, ns, required, deprecation, description);

		 // For example, min 10 and max 1 become the range 1 to 10, so argument order can never
		 // leave the range empty.
		 if (min > max) {// A backwards min/max is swapped.
		 	int temp = min;
		 	min = max;
		 	max = temp;
		 }

		 m_minimum = min;
		 m_maximum = max;
	 }

	 /**
	  * Specify a default value for the attribute.
	  *
	  * @param value The integer value to specify as the default.
	  * @return A reference to this object, to allow chaining.
	  */
	 public AttrDefInteger defaultValue(int value) {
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
	 public int getDefaultValue() {
	 	return m_defaultValue;
	 }

	 /**
	  * Specify that the number can have a scaling suffix.  When interpreted,
	  * the scaled value will have to be within the specified min/max values.
	  *
	  * @return A reference to this object, to allow chaining.
	  */
	 public AttrDefInteger allowSuffix() {
	 	m_allowSuffix = true;

	 	return this;
	 }

	 /**
	  * Determines whether the number is allowed to have a scaling suffix.
	  *
	  * @return true if the number can be scaled, false if not.
	  * @see AttrDefInteger#allowSuffix()
	  */
	 protected boolean isAllowSuffix() {
	 	return m_allowSuffix;
	 }

	/**
	 * Specify that the integer represents a byte count, so a suffix is read as a byte size.
	 *
	 * @return A reference to this object, to allow for chained invocations.
	 */
	public AttrDefInteger isByteCount() {
		m_isByteCount = true;

		return this;
	}

	/**
	 * Determines whether the integer represents a byte count.
	 *
	 * @return true if the integer represents a byte count, false if not.
	 * @see AttrDefInteger#isByteCount()
	 */
	 protected boolean valueIsByteCount() {
	 	return m_isByteCount;
	 }

	 /**
	  * Return the smallest value the integer can be.
	  *
	  * @return The smallest value to allow.
	  */
	 public int getMinimum() {
	 	return m_minimum;
	 }

	 /**
	  * Return the largest value the integer can be.
	  *
	  * @return The largest value to allow.
	  */
	 public int getMaximum() {
	 	return m_maximum;
	 }

	 /**
	  * Determine if an integer value is within the -- inclusive! -- range.
	  *
	  * @param possibleIntegerInRange The value to check.
	  * @return true if the value is in the allowed range (inclusive), false if not.
	  */
	 public boolean inRange(int possibleIntegerInRange) {
	 	// Both ends are inclusive, so a definition with min equal to max accepts exactly that one
	 	// value.
	 	return possibleIntegerInRange >= m_minimum && possibleIntegerInRange <= m_maximum;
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

	 	int intValue; // Parse the integer.

	 	try {
	 		if (!isAllowSuffix()) {
	 			// NumberFormatException is thrown for null, empty text, any suffix, or digits
	 			// outside the int range, and every such case lands in the catch below.
	 			intValue = Integer.parseInt(value);// Just parse it.
	 		}
	 		else {
	 			// Suffixed input is read as a long first, so a scaled value beyond the int range
	 			// can be clamped before the cast instead of overflowing.
	 			long longValue;

	 			if (valueIsByteCount()) {// The value is a byte count.
		 		 	// The second argument, -1, is the result the check below treats as a parse
		 		 	// failure.
		 		 	longValue = ByteUtil.fromSuffixedSize(value, -1L);
	 			}
	 			else  { // The value is otherwise treated as a regular number with units.
		 		 	longValue = NumberUtil.fromSuffixedUnits(value, -1L);
	 			}

		 		 // A result of -1 signals a parse failure,
		 		 // unless the value was *actually* -1.
		 		 if (longValue == -1 && !"-1".equals(value)) {
		 		    // Only the exact text -1 escapes this. Any other input that yields -1 is
		 		    // reported as invalid.
		 		    throw new NumberFormatException();
		 		 }

		 		 // Clamp the parsed value to the int range.
		 		 if (longValue < Integer.MIN_VALUE) {
		 		    // Example: a scaled value of 3,000,000,000 becomes 2,147,483,647 here and is
		 		    // then checked against the range. With the unbounded maximum it therefore
		 		    // passes.
		 		    longValue = Integer.MIN_VALUE;
		 		 }
		 		 else if (longValue > Integer.MAX_VALUE) {
		 		    longValue = Integer.MAX_VALUE;
		 		 }

				 // The clamping above keeps this cast from wrapping around to a value of the
				 // opposite sign.
				 intValue = (int) longValue;
	 		}
	 	}
	 	catch (NumberFormatException nfe) {// The number format was invalid.
	 		// With a default the problem is only a warning; without one it goes through addError.
	 		// In both cases the result is ExistsButInvalid.
	 		if (haveDefaultValue()) {
	 			messagesToLocation.addWarning(ValidationEngine.createMessageAttrNameValueAndDefault(MSG_INVALID_INTEGER_W_DEFAULT, getNamespace(), getName(), value, Integer.toString(getDefaultValue())));
	 		}
	 		else {
	 			addError(context, messagesToLocation, ValidationEngine.createMessageAttrNameAndValue(MSG_INVALID_INTEGER_ATTR, getNamespace(), getName(), value));
	 		}

	 		// The result carries the raw attribute text, not a parsed number, even when a suffix
	 		// was scaled.
	 		return new ValidationResultValueExistsButInvalid(this, new ValidationValueString(value));
	 	}

	 	if (inRange(intValue)) {// The integer value is valid, let it pass!
	 		// The original text is returned here as well, not intValue.
	 		return new ValidationResultValueExistsAndValid(this, new ValidationValueString(value));
	 	}

	 	// The integer value is out of range.
	 	if (haveDefaultValue()) {
	 		// The warning quotes min, max and default as decimal strings. The range shown is the
	 		// same one inRange just tested.
	 		messagesToLocation.addWarning(ValidationEngine.createMessageAttrNameValueRangeAndDefault(MSG_OUT_OF_RANGE_INTEGER_W_DEFAULT, getNamespace(), getName(), value, Integer.toString(getMinimum()), Integer.toString(getMaximum()), Integer.toString(getDefaultValue())));
	 	}
	 	else {
	 		addError(context, messagesToLocation, ValidationEngine.createMessageAttrNameValueAndRange(MSG_OUT_OF_RANGE_INTEGER_ATTR, getNamespace(), getName(), value, Integer.toString(getMinimum()), Integer.toString(getMaximum())));
	 	}

	 	return new ValidationResultValueExistsButOutOfRange(this, new ValidationValueString(value));
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override public String getMissingRequiredAttributeFormatString() {
	 	return MSG_MISSING_REQUIRED_INTEGER_ATTR;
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
	 	else if (super.equals(obj) && obj instanceof AttrDefInteger) {// Test integer attribute specific properties.
	 		final AttrDefInteger other = (AttrDefInteger) obj;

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
	 	if (getMinimum() != Integer.MIN_VALUE) {
	 		StringUtil.toString(str, "Min", Integer.valueOf(getMinimum()), spaceIndent + 1);
	 	}

	 	if (getMaximum() != Integer.MAX_VALUE) {
	 		StringUtil.toString(str, "Max", Integer.valueOf(getMaximum()), spaceIndent + 1);
	 	}

	 	// Default is printed only when one was set, since 0 is stored when there is none.
	 	if (haveDefaultValue()) {
	 		StringUtil.toString(str, "Default", Integer.valueOf(getDefaultValue()), spaceIndent + 1);
	 	}

	 	return str;
	 }

}

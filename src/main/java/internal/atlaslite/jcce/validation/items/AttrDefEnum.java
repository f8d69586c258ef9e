package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.util.Arrays;

/**
 * Attribute definition for an enum constant, named as XMLUtil.getEnumAttributeNS reads it (case
 * ignored).
 *
 * @param <E> the enum type
 */
public class AttrDefEnum<E extends Enum<E>> extends AttrDefItem {

	private static final String MSG_INVALID_ENUM_ATTR = "The attribute ''{0}'' must be one of {2} (found ''{1}'').";
	private static final String MSG_INVALID_ENUM_W_DEFAULT = "The attribute ''{0}'' must be one of {2} (found ''{1}''). The default value ''{3}'' will be used.";

	private final Class<E> m_enumClass;

	/**
	 * The default value, {@code null} when there is none.
	 */
	private E m_defaultValue;

	/**
	 * Construct an optional enum attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param anyValue Any constant of the enum, to give its type.
	 */
	public AttrDefEnum(final String name, final E anyValue) {
		super(name, Namespace.NULL, Required.OPTIONAL, Deprecation.NOT_DEPRECATED, null);
		m_enumClass = anyValue.getDeclaringClass();
	}

	/**
	 * Specify a default value; an invalid value is then only a warning.
	 *
	 * @param value The default.
	 * @return A reference to this object, to allow chaining.
	 */
	public AttrDefEnum<E> defaultValue(final E value) {
		m_defaultValue = value;

		return this;
	}

	@Override public ValidationResultValue validate(final XMLBase context, final String value, final ValidationMessages messages) {
		final ValidationResultValue result = super.validate(context, value, messages);

		if (result instanceof ValidationResultValueDoesNotExist) {
			return result;
		}

		final E[] constants = m_enumClass.getEnumConstants();
		for (final E constant : constants) {
			if (constant.name().equalsIgnoreCase(value)) {
				return result;
			}
		}

		if (null != m_defaultValue) {
			messages.addWarning(ValidationEngine.createMessage(MSG_INVALID_ENUM_W_DEFAULT, getNamespace(), getName(), value, Arrays.toString(constants), m_defaultValue.name()));
		}
		else {
			addError(context, messages, ValidationEngine.createMessage(MSG_INVALID_ENUM_ATTR, getNamespace(), getName(), value, Arrays.toString(constants)));
		}

		return new ValidationResultValueExistsButInvalid(this, new ValidationValueString(value));
	}
}

package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Objects;

/**
 * Attribute definition: whether the attribute must be present and whether it is deprecated.
 * Subclasses check the value itself.
 */
public class AttrDefItem implements ValidationItem {

	private static final String MSG_MISSING_REQUIRED_ATTR = "The required attribute ''{0}'' is missing.";
	private static final String MSG_DEPRECATED_ATTR = "The attribute ''{0}'' is deprecated.";

	private final String m_name;
	private final Namespace m_namespace;
	private final Required m_required;
	private final Deprecation m_deprecation;
	private final String m_description;

	/**
	 * @param name The name of the attribute.
	 * @param ns The namespace of the attribute, Namespace.NULL if there is none.
	 * @param required A flag indicating whether or not the attribute must be present.
	 * @param deprecation Whether or not the attribute is deprecated.
	 * @param description XML description of the attribute's use.  Can be null.
	 */
	public AttrDefItem(final String name, final Namespace ns, final Required required, final Deprecation deprecation, final String description) {
		m_name = name;
		m_namespace = ns;
		m_required = required;
		m_deprecation = deprecation;
		m_description = description;
	}

	public String getName() {
		return m_name;
	}

	public Namespace getNamespace() {
		return m_namespace;
	}

	/**
	 * Reads the attribute from the object's element and validates its value.
	 */
	@Override public ValidationResultValue validate(final XMLBase context, final ValidationMessages messages) {
		return validate(context, XMLUtil.getAttributeNS(context.getElement(), getNamespace(), getName()), messages);
	}

	/**
	 * A missing value is an error when the attribute is required; a deprecated attribute that is
	 * present gives a warning.
	 *
	 * @param context the object being validated
	 * @param value the attribute's value, {@code null} when it is absent
	 * @param messages where errors and warnings go
	 * @return DoesNotExist for a missing value, else ExistsAndValid
	 */
	public ValidationResultValue validate(final XMLBase context, final String value, final ValidationMessages messages) {
		if (null == value) {
			if (Required.REQUIRED == m_required) {
				addError(context, messages, ValidationEngine.createMessage(getMissingRequiredAttributeFormatString(), getNamespace(), getName()));
			}
			return new ValidationResultValueDoesNotExist(this);
		}

		if (Deprecation.NOT_DEPRECATED != m_deprecation) {
			messages.addWarning(ValidationEngine.createMessage(MSG_DEPRECATED_ATTR, getNamespace(), getName()));
		}
		return new ValidationResultValueExistsAndValid(this, new ValidationValueString(value));
	}

	/**
	 * Adds an error about the attribute.
	 *
	 * @param context the object being validated
	 * @param messages where the error goes
	 * @param message the text
	 */
	protected void addError(final XMLBase context, final ValidationMessages messages, final String message) {
		messages.addError(message);
	}

	/**
	 * @return the pattern of the message for a missing required attribute, with its name as {0}
	 */
	public String getMissingRequiredAttributeFormatString() {
		return MSG_MISSING_REQUIRED_ATTR;
	}

	@Override public int hashCode() {
		return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(0, m_name), m_namespace), m_required), m_deprecation);
	}

	@Override public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		final AttrDefItem other = (AttrDefItem) obj;

		return Objects.equals(m_name, other.m_name) && Objects.equals(m_namespace, other.m_namespace)
			&& m_required == other.m_required && m_deprecation == other.m_deprecation;
	}

	@Override public StringBuilder buildString(final StringBuilder builder, final int indent) {
		StringUtil.toString(builder, "Attribute", m_namespace.constructQName(m_name), indent);
		StringUtil.toString(builder, "Required", m_required, indent + 1);
		StringUtil.toString(builder, "Deprecation", m_deprecation, indent + 1);
		if (StringUtil.isDefined(m_description)) {
			StringUtil.toString(builder, "Description", m_description, indent + 1);
		}
		return builder;
	}
}

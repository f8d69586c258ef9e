package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements an XML supported {@link XMLBase} structure that contains ConfigNamedValues collections.
 *
 *
 */
public abstract class XmlHasNamedValues
        extends XMLBase
        implements HasTypedNamedValues {

    private final NamedValuesImpl m_impl = new NamedValuesImpl(this);

    protected XmlHasNamedValues(final String token,
                                final Namespace namespace) {
        this(token, namespace, null);
    }

    protected XmlHasNamedValues(final String token,
                                final Namespace namespace,
                                final Properties config) {
        super(token, namespace, config);
    }

    /**
     * @param from the {@link XmlHasNamedValues} object to copy
     */
    protected XmlHasNamedValues(final XmlHasNamedValues from) {
        this(from,
             null,
             null);
    }

    /**
     * @param from      the {@link XmlHasNamedValues} object to copy
     * @param subToken  the subtoken to use or {@code null} if it should be copied from {@code from}.
     * @param namespace the namespace object to use or {@code null} if it should be copied from {@code from}.
     */
    protected XmlHasNamedValues(final XmlHasNamedValues from,
                                final String subToken,
                                final Namespace namespace) {
        super(from,
              subToken,
              namespace);

        for (ConfigNamedValues values : from.getAllNamedValuesTypes()) {
            setNamedValues(new ConfigNamedValues(values));
        }
    }

    protected XmlHasNamedValues(final Element container) {
        this(container, null);
    }

    /**
     * Creates an instance of this class from the data contained in the passed DOM element.
     *
     * @param container the XML container DOM element to read.
     * @param config    an optional set of properties controlling how the container is parsed.
     */
    protected XmlHasNamedValues(final Element container,
                                final Properties config) {
        this(container,
             null,
             null,
             config);
    }

    protected XmlHasNamedValues(final Element container,
                                final String token,
                                final Namespace namespace) {
        this(container, token, namespace, null);
    }

    /**
     * Creates an instance of this class from the data contained in the passed DOM element and any subtree it
     * contains.
     *
     * @param container the {@link Element} that bounds the scope of the parsing to be done.
     * @param name      the local name to use instead of the one given on the element, or {@code null}.
     * @param ns        the namespace to use instead of the one given on the element, or {@code null}.
     * @param config    optional properties that affect how the container is interpreted.
     */
    protected XmlHasNamedValues(final Element container,
                                final String name,
                                final Namespace ns,
                                final Properties config) {
        super(container,
              name,
              ns,
              config);

        setNamedValues(newCollection(container,
                                     ConfigNamedValues.getFactory(getNamespace())));
    }

    /**
     * Gets the actual implementation.
     *
     * @return {@link HasTypedNamedValues}
     */
    protected HasTypedNamedValues getImpl() {

        return m_impl;
    }

    @Override
    public boolean isEmpty() {

        return m_impl.isEmpty();
    }

    /**
     * Gets the default set of NamedValues contained by this structure.
     *
     * @return a ConfigNamedValues collection of object instances.
     */
    @Override
    public ConfigNamedValues getNamedValues() {

        return getImpl().getNamedValues();
    }

    /**
     * Gets the set of NamedValues with a type matching the passed type contained by this structure.
     *
     * @param type the type string to be used to select the values.
     *
     * @return a ConfigNamedValues collection of object instances.
     */
    @Override
    public ConfigNamedValues getNamedValues(final String type) {

        return getImpl().getNamedValues(type);
    }

    /**
     * Gets the set of NamedValues with a type matching the passed type contained by this structure.
     *
     * @param type          the type string to be used to select the values.
     * @param createMissing if {@code true} is passed, then a ConfigNamedValues is instantiated and associated
     *                      with the passed type if none is defined.
     *
     * @return a ConfigNamedValues collection of object instances.
     */
    @Override
    public ConfigNamedValues getNamedValues(final String type,
                                            final boolean createMissing) {

        return getImpl().getNamedValues(type,
                                        createMissing);
    }

    @Override
    public void addNamedValue(final String name,
                              final String value) {

        getImpl().addNamedValue(name,
                                value);
    }

    @Override
    public void removeNamedValue(final String name) {

        getImpl().removeNamedValue(name);
    }

    @Override
    public void replaceNamedValue(final String type, final ConfigNamedValue replacement) {

        getImpl().removeNamedValue(type, replacement.getName());
        getImpl().addNamedValue(type, replacement);
    }

    @Override
    public void addNamedValue(final String type,
                              final String name,
                              final String value) {

        getImpl().addNamedValue(type,
                                name,
                                value);
    }

    @Override
    public void addNamedValue(final ConfigNamedValue namedValue) {

        getImpl().addNamedValue(namedValue);
    }

    @Override
    public void removeNamedValue(final String type,
                                 final String name) {

        getImpl().removeNamedValue(type,
                                   name);
    }

    @Override
    public void addNamedValues(final ConfigNamedValues namedValueCollection) {

        getImpl().addNamedValues(namedValueCollection);
    }

    @Override
    public void setNamedValues(final ConfigNamedValues namedValueCollection) {

        getImpl().setNamedValues(namedValueCollection);
    }

    @Override
    public void addNamedValue(final String type,
                              final ConfigNamedValue namedValue) {

        getImpl().addNamedValue(type,
                                namedValue);
    }

    /**
     * Gets all NamedValues collections maintained by this instance.
     *
     * @return a collection of ConfigNamedValues object instances.
     */
    @Override
    public Iterable<ConfigNamedValues> getAllNamedValuesTypes() {

        return getImpl().getAllNamedValuesTypes();
    }

    @Override
    public void setNamedValues(final Collection<? extends ConfigNamedValues> namedValues) {

        getImpl().setNamedValues(namedValues);
    }

    @Override
    public void validate(final ValidationMessages vmsgs) {

        super.validate(vmsgs);
        try (ValidationMessages context = vmsgs.pushContext(this)) {
            validate(context,
                     m_impl);
        }
    }

    @Override
    public Element createElement(final Document doc) {

        Element container = super.createElement(doc);

        for (ConfigNamedValues values : getAllNamedValuesTypes()) {
            if (!values.isEmpty()) {
                append(container,
                       values);
            }
        }

        return container;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems) {

        validationItems = super.getValidationItems(validationItems);

        if (null != validationItems) {
            validationItems = ((NamedValuesImpl) getImpl()).getValidationItems(validationItems);
        }

        return validationItems;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb,
                                     final int nestingLevel) {

        sb = super.buildString(sb,
                               nestingLevel);

        for (ConfigNamedValues namedValues : getAllNamedValuesTypes()) {
            if (!(namedValues.isEmpty() && namedValues.isAutoCreated())) {
                StringUtil.toString(sb,
                                    namedValues,
                                    nestingLevel + 1);
            }
        }

        return sb;
    }

    @Override
    public boolean equals(final Object obj) {

        return (this == obj) || (super.equals(obj) && getImpl().equals(((XmlHasNamedValues) obj).getImpl()));
    }

    @Override
    public int hashCode() {

        return HashCodeUtil.hash(super.hashCode(),
                                 getImpl().hashCode());
    }
}

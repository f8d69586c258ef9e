package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.oauth2.OAuth2Definitions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static internal.atlaslite.jcce.util.CollectionUtil.finalHashMap;
import static internal.atlaslite.jcce.util.CollectionUtil.finalHashSet;
import static internal.atlaslite.jcce.util.CollectionUtil.newEntry;

/**
 * Provider metadata (RFC 8414) read from a JSON discovery document. The values are kept by field
 * name; members the subclass's field types do not name are ignored.
 * @param <T> the subclass, returned by the setters for chaining
 */
public abstract class OAuth2ProviderMetadataBase<T extends OAuth2ProviderMetadataBase<T>> {
  /** The type of a field's value. */
  public enum Type {
    STRING,
    BOOLEAN,
    COLLECTION,
    /** A JSON value of a kind no field takes: a number, an object, or an array not of strings. */
    OTHER
  }

  /** A field's value with its type. */
  public static class MetadataValue<V> {
    private final Type m_type;
    private final V m_value;

    protected MetadataValue(Type type, V value) {
      m_type = type;
      m_value = value;
    }

    public Type getType() {
      return m_type;
    }

    public V getValue() {
      return m_value;
    }
  }

  /** A collection of strings, kept as an unmodifiable copy. */
  public static class CollectionValue extends MetadataValue<Collection<? extends String>> {
    public CollectionValue(Collection<? extends String> value) {
      super(Type.COLLECTION, Collections.unmodifiableList(new ArrayList<String>(value)));
    }
  }

  protected static final MetadataValue<Boolean> BOOLEAN_FALSE = new MetadataValue<>(Type.BOOLEAN, Boolean.FALSE);
  private static final MetadataValue<Boolean> BOOLEAN_TRUE = new MetadataValue<>(Type.BOOLEAN, Boolean.TRUE);
  private static final MetadataValue<Object> OTHER_VALUE = new MetadataValue<>(Type.OTHER, null);

  /** The type of each RFC 8414 field and of the registered fields OAuth2ProviderMetadata orders. */
  protected static final Map<? extends String, ? extends Type> FIELD_TYPES = finalHashMap(
    newEntry("issuer", Type.STRING),
    newEntry("authorization_endpoint", Type.STRING),
    newEntry("token_endpoint", Type.STRING),
    newEntry("jwks_uri", Type.STRING),
    newEntry("registration_endpoint", Type.STRING),
    newEntry("revocation_endpoint", Type.STRING),
    newEntry("revocation_endpoint_auth_methods_supported", Type.COLLECTION),
    newEntry("revocation_endpoint_auth_signing_alg_values_supported", Type.COLLECTION),
    newEntry("introspection_endpoint", Type.STRING),
    newEntry("introspection_endpoint_auth_methods_supported", Type.COLLECTION),
    newEntry("introspection_endpoint_auth_signing_alg_values_supported", Type.COLLECTION),
    newEntry("request_object_signing_alg_values_supported", Type.COLLECTION),
    newEntry("request_object_encryption_alg_values_supported", Type.COLLECTION),
    newEntry("request_object_encryption_enc_values_supported", Type.COLLECTION),
    newEntry("end_session_endpoint", Type.STRING),
    newEntry("scopes_supported", Type.COLLECTION),
    newEntry("response_types_supported", Type.COLLECTION),
    newEntry("response_modes_supported", Type.COLLECTION),
    newEntry("grant_types_supported", Type.COLLECTION),
    newEntry("token_endpoint_auth_methods_supported", Type.COLLECTION),
    newEntry("token_endpoint_auth_signing_alg_values_supported", Type.COLLECTION),
    newEntry("service_documentation", Type.STRING),
    newEntry("ui_locales_supported", Type.COLLECTION),
    newEntry("op_policy_uri", Type.STRING),
    newEntry("op_tos_uri", Type.STRING),
    newEntry("code_challenge_methods_supported", Type.COLLECTION),
    newEntry("request_parameter_supported", Type.BOOLEAN),
    newEntry("request_uri_parameter_supported", Type.BOOLEAN),
    newEntry("require_request_uri_registration", Type.BOOLEAN),
    newEntry("require_signed_request_object", Type.BOOLEAN),
    newEntry("authorization_response_iss_parameter_supported", Type.BOOLEAN)
  );

  protected static final Collection<? extends String> REQUIRED_FIELDS =
    finalHashSet("issuer", "response_types_supported");

  /** The values the specifications give a field that is left out. */
  protected static final Map<? extends String, ? extends MetadataValue<?>> DEFAULT_VALUES = finalHashMap(
    newEntry("revocation_endpoint_auth_methods_supported",
      new CollectionValue(Collections.singleton(OAuth2Definitions.AUTH_METHOD_CLIENT_SECRET_BASIC))),
    newEntry("response_modes_supported", new CollectionValue(List.of(
      OAuth2Definitions.RESPONSE_MODE_QUERY, OAuth2Definitions.RESPONSE_MODE_FRAGMENT))),
    newEntry("grant_types_supported", new CollectionValue(List.of(
      OAuth2Definitions.GRANT_TYPE_AUTHORIZATION_CODE, OAuth2Definitions.GRANT_TYPE_IMPLICIT))),
    newEntry("token_endpoint_auth_methods_supported",
      new CollectionValue(Collections.singleton(OAuth2Definitions.AUTH_METHOD_CLIENT_SECRET_BASIC))),
    newEntry("request_parameter_supported", BOOLEAN_FALSE),
    newEntry("request_uri_parameter_supported", BOOLEAN_TRUE),
    newEntry("require_request_uri_registration", BOOLEAN_FALSE),
    newEntry("require_signed_request_object", BOOLEAN_FALSE),
    newEntry("authorization_response_iss_parameter_supported", BOOLEAN_FALSE)
  );

  private final Map<String, MetadataValue<?>> m_values;

  /**
   * @param json the metadata JSON text, an object
   * @param validate whether to {@link #validate()} the metadata
   * @throws IllegalArgumentException the text is not JSON, or (a ProviderMetadataValidationException)
   *         the metadata is not valid
   */
  protected OAuth2ProviderMetadataBase(String json, boolean validate) {
    m_values = new HashMap<>();

    JSONParser parser = JSONParserFactory.newInstance().newParser(new StringReader(json));
    parser.setHandler(new MetadataReader());
    try {
      parser.parse();
    } catch (JSONParseException e) {
      throw new IllegalArgumentException("Provider metadata is not valid JSON.", e);
    }

    if (validate) {
      validate();
    }
  }

  protected OAuth2ProviderMetadataBase(OAuth2ProviderMetadataBase<T> other, boolean validate) {
    // The values are immutable, so sharing them is safe.
    m_values = new HashMap<>(other.m_values);

    if (validate) {
      validate();
    }
  }

  protected abstract Map<? extends String, ? extends MetadataValue<?>> getDefaultValues();

  protected abstract Map<? extends String, ? extends Type> getFieldTypes();

  protected abstract Collection<? extends String> getRequiredFields();

  /** The rank of each known field when the fields are listed. */
  protected abstract Map<? extends String, ? extends Integer> getFieldOrder();

  /**
   * Checks that every required field is present and that each field has its type.
   */
  public void validate() throws ProviderMetadataValidationException {
    for (String field : getRequiredFields()) {
      if (!m_values.containsKey(field)) {
        throw new ProviderMetadataValidationException("Missing required field '" + field + "'.");
      }
    }
    for (Map.Entry<String, MetadataValue<?>> entry : m_values.entrySet()) {
      Type type = getFieldTypes().get(entry.getKey());
      if ((type != null) && (entry.getValue().getType() != type)) {
        throw new ProviderMetadataValidationException(
          "Field '" + entry.getKey() + "' must be of type " + type + ".");
      }
    }
  }

  /** @return the stored string, else the default, else null */
  public String getStringValue(String name) {
    return (String) getValue(name, Type.STRING);
  }

  /** @return the stored boolean, else the default, else false */
  public boolean getBooleanValue(String name) {
    return Boolean.TRUE.equals(getValue(name, Type.BOOLEAN));
  }

  /** @return the stored collection, else the default, else an empty one; unmodifiable */
  @SuppressWarnings("unchecked")
  public Collection<? extends String> getCollectionValue(String name) {
    Collection<? extends String> value = (Collection<? extends String>) getValue(name, Type.COLLECTION);
    return (value != null) ? value : Collections.<String>emptyList();
  }

  /** A null value removes the field. */
  public T setStringValue(String name, String value) {
    return set(name, (value != null) ? new MetadataValue<>(Type.STRING, value) : null);
  }

  public T setBooleanValue(String name, boolean value) {
    return set(name, value ? BOOLEAN_TRUE : BOOLEAN_FALSE);
  }

  /** A null value removes the field. */
  public T setCollectionValue(String name, Collection<? extends String> value) {
    return set(name, (value != null) ? new CollectionValue(value) : null);
  }

  /** Adds the value to the field's current collection (its default when it has none). */
  public T addToCollectionValue(String name, String value) {
    List<String> values = new ArrayList<>(getCollectionValue(name));
    values.add(value);
    return setCollectionValue(name, values);
  }

  private Object getValue(String name, Type type) {
    MetadataValue<?> value = m_values.get(name);
    if ((value == null) || (value.getType() != type)) {
      value = getDefaultValues().get(name);
    }
    return ((value != null) && (value.getType() == type)) ? value.getValue() : null;
  }

  @SuppressWarnings("unchecked")
  private T set(String name, MetadataValue<?> value) {
    if (value != null) {
      m_values.put(name, value);
    } else {
      m_values.remove(name);
    }
    return (T) this;
  }

  /**
   * Keeps the members of the root object whose names are known fields.
   */
  private final class MetadataReader implements JSONHandler {
    private int m_depth = 0;
    private String m_name;
    /** The strings of the root member's array being read; null once it holds anything else. */
    private List<String> m_items;

    @Override
    public JSONHandler startObject() {
      value(OTHER_VALUE);
      m_depth++;
      return this;
    }

    @Override
    public JSONHandler endObject() {
      m_depth--;
      return this;
    }

    @Override
    public JSONHandler startArray() {
      value(OTHER_VALUE);
      if (m_depth == 1) {
        m_items = new ArrayList<>();
      }
      m_depth++;
      return this;
    }

    @Override
    public JSONHandler endArray() {
      if ((--m_depth == 1) && (m_items != null)) {
        put(new CollectionValue(m_items));
      }
      return this;
    }

    @Override
    public JSONHandler name(String name) {
      if (m_depth == 1) {
        m_name = name;
      }
      return this;
    }

    @Override
    public JSONHandler stringValue(String string) {
      if ((m_depth == 2) && (m_items != null)) {
        m_items.add(string);
        return this;
      }
      return value(new MetadataValue<>(Type.STRING, string));
    }

    @Override
    public JSONHandler numberValue(String number) {
      return value(OTHER_VALUE);
    }

    @Override
    public JSONHandler booleanValue(boolean value) {
      return value(value ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }

    /** A null member counts as left out. */
    @Override
    public JSONHandler nullValue() {
      return (m_depth == 1) ? this : value(OTHER_VALUE);
    }

    private JSONHandler value(MetadataValue<?> value) {
      if (m_depth == 1) {
        put(value);
      } else if (m_depth == 2) {
        m_items = null;
      }
      return this;
    }

    private void put(MetadataValue<?> value) {
      if (getFieldTypes().containsKey(m_name)) {
        m_values.put(m_name, value);
      }
    }
  }
}

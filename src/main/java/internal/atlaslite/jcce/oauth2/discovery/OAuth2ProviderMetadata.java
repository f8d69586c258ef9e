package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;
import java.util.Map;

/**
 * This class represents OAuth 2.0 Authorization Server Metadata.
 */
public class OAuth2ProviderMetadata extends OAuth2ProviderMetadataBase<OAuth2ProviderMetadata> {
  /**
   * The predefined ordering for known fields in an OAuth 2.0 discovery
   * document.
   */
  private static final Map<? extends String, ? extends Integer> FIELD_ORDER = CollectionUtil.finalHashMap(
    CollectionUtil.newEntry("issuer", 0),
    CollectionUtil.newEntry("authorization_endpoint", 1),
    CollectionUtil.newEntry("token_endpoint", 2),
    CollectionUtil.newEntry("jwks_uri", 3),
    CollectionUtil.newEntry("registration_endpoint", 4),
    CollectionUtil.newEntry("revocation_endpoint", 5),
    CollectionUtil.newEntry("revocation_endpoint_auth_methods_supported", 6),
    CollectionUtil.newEntry("revocation_endpoint_auth_signing_alg_values_supported", 7),
    CollectionUtil.newEntry("introspection_endpoint", 8),
    CollectionUtil.newEntry("introspection_endpoint_auth_methods_supported", 9),
    CollectionUtil.newEntry("introspection_endpoint_auth_signing_alg_values_supported", 10),
    CollectionUtil.newEntry("request_object_signing_alg_values_supported", 11),
    CollectionUtil.newEntry("request_object_encryption_alg_values_supported", 12),
    CollectionUtil.newEntry("request_object_encryption_enc_values_supported", 13),
    CollectionUtil.newEntry("end_session_endpoint", 14),
    CollectionUtil.newEntry("scopes_supported", 15),
    CollectionUtil.newEntry("response_types_supported", 16),
    CollectionUtil.newEntry("response_modes_supported", 17),
    CollectionUtil.newEntry("grant_types_supported", 18),
    CollectionUtil.newEntry("token_endpoint_auth_methods_supported", 19),
    CollectionUtil.newEntry("token_endpoint_auth_signing_alg_values_supported", 20),
    CollectionUtil.newEntry("service_documentation", 21),
    CollectionUtil.newEntry("ui_locales_supported", 22),
    CollectionUtil.newEntry("op_policy_uri", 23),
    CollectionUtil.newEntry("op_tos_uri", 24),
    CollectionUtil.newEntry("code_challenge_methods_supported", 25),
    CollectionUtil.newEntry("request_parameter_supported", 26),
    CollectionUtil.newEntry("request_uri_parameter_supported", 27),
    CollectionUtil.newEntry("require_request_uri_registration", 28),
    CollectionUtil.newEntry("require_signed_request_object", 29),
    CollectionUtil.newEntry("authorization_response_iss_parameter_supported", 30)
  );
  
  /**
   * Constructs an OAuth 2.0 provider metadata object.
   * @param json The metadata JSON string.
   * @param validate Whether the metadata should be validated.
   */
  OAuth2ProviderMetadata(String json, boolean validate) {
    // The constructor is package-private, so instances can only be created from within the
    // discovery package. Parsing and any validation are left entirely to the base class.
    super(json, validate);
  }
  
  /**
   * Copies an OAuth 2.0 provider metadata set to this metadata set.
   * @param metadata The metadata set to copy.
   * @param validate Whether the metadata should be validated.
   */
  OAuth2ProviderMetadata(OAuth2ProviderMetadata metadata, boolean validate) {
    // The copy goes through the base class with its own validate flag, so a copy can be checked
    // again or not, independently of how the source was built.
    super(metadata, validate);
  }
  
  /** {@inheritDoc} */
  @Override
  protected Map<? extends String, ? extends MetadataValue<?>> getDefaultValues() {
    // This returns a shared static map rather than a per-instance copy, so every instance sees the
    // same defaults.
    return DEFAULT_VALUES;
  }
  
  /** {@inheritDoc} */
  @Override
  protected Map<? extends String, ? extends Type> getFieldTypes() {
    // The types come from the same shared static table for all instances of this class.
    return FIELD_TYPES;
  }
  
  /** {@inheritDoc} */
  @Override
  protected Collection<? extends String> getRequiredFields() {
    // The required-field list is shared by all instances. Which fields are enforced depends on the
    // base class and on the validate flag passed in.
    return REQUIRED_FIELDS;
  }
  
  /** {@inheritDoc} */
  @Override
  protected Map<? extends String, ? extends Integer> getFieldOrder() {
    // The ranks run from 0 to 30 with no gaps or repeats. For example, issuer (0) is placed before
    // token_endpoint (2). A new known field needs its own unused rank, and names absent from the
    // map get no rank here.
    return FIELD_ORDER;
  }
}

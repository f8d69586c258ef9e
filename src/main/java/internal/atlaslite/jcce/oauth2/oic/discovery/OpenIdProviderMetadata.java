/*
 * Models OpenID Connect provider discovery metadata as an extension of the OAuth 2 provider
 * metadata base, adding the OpenID-specific fields. Four static tables (field types, required
 * fields, defaults and a field ordering) are merged once, at class initialization, with the base
 * class's tables and handed back through protected overrides that the base class consults. Typed
 * getters, setters and adders map each field-name constant onto the base class's generic string,
 * collection and boolean storage methods. Validation runs the base checks first, then requires
 * that RS256 be listed among the ID token signing algorithms.
 */
package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.oauth2.discovery.InvalidFieldValueException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static internal.atlaslite.jcce.util.CollectionUtil.finalHashMap;
import static internal.atlaslite.jcce.util.CollectionUtil.finalHashSet;
import static internal.atlaslite.jcce.util.CollectionUtil.getHashInitialCapacity;
import static internal.atlaslite.jcce.util.CollectionUtil.newEntry;
import static java.util.Collections.singleton;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableMap;

public class OpenIdProviderMetadata
    extends OAuth2ProviderMetadataBase<OpenIdProviderMetadata> {

  /**
   * Each constant is the JSON member name of one metadata field and serves as the key in the
   * tables and accessors below, so renaming a value changes both the parsed and the produced field
   * name.
   */
  public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
  public static final String ACR_VALUES_SUPPORTED = "acr_values_supported";
  public static final String SUBJECT_TYPES_SUPPORTED =
      "subject_types_supported";
  public static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED =
      "id_token_signing_alg_values_supported";
  public static final String ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED =
      "id_token_encryption_alg_values_supported";
  public static final String ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED =
      "id_token_encryption_enc_values_supported";
  public static final String USERINFO_SIGNING_ALG_VALUES_SUPPORTED =
      "userinfo_signing_alg_values_supported";
  public static final String USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED =
      "userinfo_encryption_alg_values_supported";
  public static final String USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED =
      "userinfo_encryption_enc_values_supported";
  public static final String REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED =
      "request_object_signing_alg_values_supported";
  public static final String REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED =
      "request_object_encryption_alg_values_supported";
  public static final String REQUEST_OBJECT_ENCRYPT_ENC_VALUES_SUPPORTED =
      "request_object_encryption_enc_values_supported";
  public static final String DISPLAY_VALUES_SUPPORTED =
      "display_values_supported";
  public static final String CLAIM_TYPES_SUPPORTED = "claim_types_supported";
  public static final String CLAIMS_SUPPORTED = "claims_supported";
  public static final String CLAIMS_LOCALES_SUPPORTED =
      "claims_locales_supported";
  public static final String CLAIMS_PARAMETER_SUPPORTED =
      "claims_parameter_supported";
  public static final String CHECK_SESSION_IFRAME = "check_session_iframe";
  public static final String FRONTCHANNEL_LOGOUT_SUPPORTED =
      "frontchannel_logout_supported";
  public static final String FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED =
      "frontchannel_logout_session_supported";
  public static final String BACKCHANNEL_LOGOUT_SUPPORTED =
      "backchannel_logout_supported";
  public static final String BACKCHANNEL_LOGOUT_SESSION_SUPPORTED =
      "backchannel_logout_session_supported";
  public static final String HTTP_LOGOUT_SUPPORTED = "http_logout_supported";

  /**
   * Declares the value kind of each field this class adds; the static block merges it with the
   * base class's types, so a key that also exists in the base takes the type given here.
   */
  private static final Map<? extends String, ? extends Type>
      ADDL_FIELD_TYPES = finalHashMap(
          newEntry(USERINFO_ENDPOINT, Type.STRING),
          newEntry(ACR_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(SUBJECT_TYPES_SUPPORTED, Type.COLLECTION),
          newEntry(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(USERINFO_SIGNING_ALG_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(DISPLAY_VALUES_SUPPORTED, Type.COLLECTION),
          newEntry(CLAIM_TYPES_SUPPORTED, Type.COLLECTION),
          newEntry(CLAIMS_SUPPORTED, Type.COLLECTION),
          newEntry(CLAIMS_LOCALES_SUPPORTED, Type.COLLECTION),
          newEntry(CLAIMS_PARAMETER_SUPPORTED, Type.BOOLEAN),
          newEntry(CHECK_SESSION_IFRAME, Type.STRING),
          newEntry(FRONTCHANNEL_LOGOUT_SUPPORTED, Type.BOOLEAN),
          newEntry(FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED, Type.BOOLEAN),
          newEntry(BACKCHANNEL_LOGOUT_SUPPORTED, Type.BOOLEAN),
          newEntry(BACKCHANNEL_LOGOUT_SESSION_SUPPORTED, Type.BOOLEAN),
          newEntry(HTTP_LOGOUT_SUPPORTED, Type.BOOLEAN)
      );

  /**
   * Ranks field names, both base and OpenID ones, from 0 to 50 with no gaps or repeats; a new
   * field needs its own unused index, and getFieldOrder returns this table as is, without any
   * merging.
   */
  private static final Map<? extends String, ? extends Integer>
      FIELD_ORDER = finalHashMap(
          newEntry("issuer", 0),
          newEntry("authorization_endpoint", 1),
          newEntry("token_endpoint", 2),
          newEntry("userinfo_endpoint", 3),
          newEntry("jwks_uri", 4),
          newEntry("registration_endpoint", 5),
          newEntry("revocation_endpoint", 6),
          newEntry("revocation_endpoint_auth_methods_supported", 7),
          newEntry("revocation_endpoint_auth_signing_alg_values_supported", 8),
          newEntry("introspection_endpoint", 9),
          newEntry("introspection_endpoint_auth_methods_supported", 10),
          newEntry("introspection_endpoint_auth_signing_alg_values_supported",
              11),
          newEntry("end_session_endpoint", 12),
          newEntry("check_session_iframe", 13),
          newEntry("frontchannel_logout_supported", 14),
          newEntry("frontchannel_logout_session_supported", 15),
          newEntry("backchannel_logout_supported", 16),
          newEntry("backchannel_logout_session_supported", 17),
          newEntry("http_logout_supported", 18),
          newEntry("scopes_supported", 19),
          newEntry("response_types_supported", 20),
          newEntry("response_modes_supported", 21),
          newEntry("grant_types_supported", 22),
          newEntry(ACR_VALUES_SUPPORTED, 23),
          newEntry(SUBJECT_TYPES_SUPPORTED, 24),
          newEntry(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED, 25),
          newEntry(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED, 26),
          newEntry(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED, 27),
          newEntry(USERINFO_SIGNING_ALG_VALUES_SUPPORTED, 28),
          newEntry(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED, 29),
          newEntry(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED, 30),
          newEntry(REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED, 31),
          newEntry(REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED, 32),
          newEntry(REQUEST_OBJECT_ENCRYPT_ENC_VALUES_SUPPORTED, 33),
          newEntry("token_endpoint_auth_methods_supported", 34),
          newEntry("token_endpoint_auth_signing_alg_values_supported", 35),
          newEntry(DISPLAY_VALUES_SUPPORTED, 36),
          newEntry(CLAIM_TYPES_SUPPORTED, 37),
          newEntry(CLAIMS_SUPPORTED, 38),
          newEntry("service_documentation", 39),
          newEntry(CLAIMS_LOCALES_SUPPORTED, 40),
          newEntry("ui_locales_supported", 41),
          newEntry(CLAIMS_PARAMETER_SUPPORTED, 42),
          newEntry("request_parameter_supported", 43),
          newEntry("request_uri_parameter_supported", 44),
          newEntry("require_request_uri_registration", 45),
          newEntry("require_signed_request_object", 46),
          newEntry("authorization_response_iss_parameter_supported", 47),
          newEntry("op_policy_uri", 48),
          newEntry("op_tos_uri", 49),
          newEntry("code_challenge_methods_supported", 50)
      );

  /**
   * Only the ID token signing algorithm list is added to the base class's required fields, and
   * validate later inspects that same list for RS256.
   */
  private static final Collection<? extends String> ADDL_REQUIRED_FIELDS =
      finalHashSet(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED);

  /**
   * Defaults for two fields: claim_types_supported falls back to a one-element collection holding
   * "normal", and claims_parameter_supported falls back to false.
   */
  private static final Map<? extends String,
      ? extends MetadataValue<?>> ADDL_DEFAULT_VALUES = finalHashMap(
          newEntry(CLAIM_TYPES_SUPPORTED,
              new CollectionValue(singleton("normal"))),
          newEntry(CLAIMS_PARAMETER_SUPPORTED, BOOLEAN_FALSE)
      );

  /**
   * These three blank finals hold the merged tables and hide the base class's fields of the same
   * names, which is why the static block must qualify the base fields with
   * OAuth2ProviderMetadataBase.
   */
  private static final Map<? extends String,
      ? extends MetadataValue<?>> DEFAULT_VALUES;
  private static final Map<? extends String,
      ? extends Type> FIELD_TYPES;
  private static final Collection<? extends String> REQUIRED_FIELDS;

  static {
    // The ADDL_* tables are declared above this block, so textual initialization order makes them
    // non-null here; moving them below it would throw a NullPointerException when the class is
    // initialized. The base class's statics are already set because a superclass is initialized
    // before its subclass. The capacity passed in is computed from the combined size of both
    // sources.
    Map<String, MetadataValue<?>> map =
        new HashMap<>(getHashInitialCapacity(
            OAuth2ProviderMetadataBase.DEFAULT_VALUES.size()
                + ADDL_DEFAULT_VALUES.size()));
    // Base entries go in first so that putAll of the additional entries overwrites any key the two
    // tables share; reversing these two calls would let base defaults win.
    map.putAll(OAuth2ProviderMetadataBase.DEFAULT_VALUES);
    map.putAll(ADDL_DEFAULT_VALUES);
    DEFAULT_VALUES = unmodifiableMap(map);

    // Same merge as the defaults: base types first, then OpenID types, with later puts replacing
    // earlier ones for a shared key.
    Map<String, Type> fieldTypes = new HashMap<>(getHashInitialCapacity(
        OAuth2ProviderMetadataBase.FIELD_TYPES.size()
            + ADDL_FIELD_TYPES.size()));
    fieldTypes.putAll(OAuth2ProviderMetadataBase.FIELD_TYPES);
    fieldTypes.putAll(ADDL_FIELD_TYPES);
    FIELD_TYPES = unmodifiableMap(fieldTypes);

    // A HashSet collapses a field that is required by both the base and this class into a single
    // entry; the result is wrapped read-only like the maps.
    Collection<String> requiredFields = new HashSet<>(getHashInitialCapacity(
        OAuth2ProviderMetadataBase.REQUIRED_FIELDS.size()
            + ADDL_REQUIRED_FIELDS.size()));
    requiredFields.addAll(OAuth2ProviderMetadataBase.REQUIRED_FIELDS);
    requiredFields.addAll(ADDL_REQUIRED_FIELDS);
    REQUIRED_FIELDS = unmodifiableCollection(requiredFields);
  }

  /**
   * Package-private, so instances are created only from within this package; the JSON text and the
   * validate flag go straight to the base constructor.
   */
  OpenIdProviderMetadata(String json, boolean validate) {
    super(json, validate);
  }

  /**
   * Copy constructor; the base class decides how the other instance's fields are carried over and
   * whether the copy is validated.
   */
  OpenIdProviderMetadata(OpenIdProviderMetadata other, boolean validate) {
    super(other, validate);
  }

  /**
   * Returns the merged, unmodifiable defaults rather than ADDL_DEFAULT_VALUES, so base-class
   * lookups see the defaults of both levels.
   */
  @Override
  protected Map<? extends String,
      ? extends MetadataValue<?>> getDefaultValues() {
    return DEFAULT_VALUES;
  }

  /**
   * Returns the merged type table, so the base class can type both the OAuth 2 fields and the
   * OpenID fields.
   */
  @Override
  protected Map<? extends String, ? extends Type> getFieldTypes() {
    return FIELD_TYPES;
  }

  @Override
  protected Collection<? extends String> getRequiredFields() {
    return REQUIRED_FIELDS;
  }

  /**
   * Unlike the other three overrides, this one returns a table defined wholly in this class rather
   * than a merge with the base.
   */
  @Override
  protected Map<? extends String, ? extends Integer> getFieldOrder() {
    return FIELD_ORDER;
  }

  /**
   * Any exception from the base checks propagates before the RS256 check runs, so that check sees
   * only metadata that already passed the base rules.
   */
  @Override
  public void validate()
      throws ProviderMetadataValidationException {

    super.validate();

    // A membership test with contains: ["ES256"] fails and throws, while ["RS256", "ES256"] passes
    // because other algorithms may appear alongside RS256.
    if (!getIdTokenSigningAlgValuesSupported()
        .contains("RS256")) {
      throw new InvalidFieldValueException(
          ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED,
          "Must include 'RS256'.");
    }
  }

  /**
   * USERINFO_ENDPOINT is typed STRING in ADDL_FIELD_TYPES, so it is read through the string
   * accessor.
   */
  public String getUserInfoEndpoint() {
    return getStringValue(USERINFO_ENDPOINT);
  }

  /**
   * Setters delegate to the base class and return the result typed as OpenIdProviderMetadata
   * through the class's generic self-type parameter, so calls can be chained.
   */
  public OpenIdProviderMetadata setUserInfoEndpoint(String value) {
    return setStringValue(USERINFO_ENDPOINT, value);
  }

  public Collection<? extends String> getAcrValuesSupported() {
    return getCollectionValue(ACR_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setAcrValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(ACR_VALUES_SUPPORTED, value);
  }

  /**
   * Adds one entry to the stored ACR values collection instead of replacing it as
   * setAcrValuesSupported does.
   */
  public OpenIdProviderMetadata addSupportedAcrValue(String value) {
    return addToCollectionValue(ACR_VALUES_SUPPORTED, value);
  }

  public Collection<? extends String> getSubjectTypesSupported() {
    return getCollectionValue(SUBJECT_TYPES_SUPPORTED);
  }

  public OpenIdProviderMetadata setSubjectTypesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(SUBJECT_TYPES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedSubjectType(String value) {
    return addToCollectionValue(SUBJECT_TYPES_SUPPORTED, value);
  }

  /**
   * The list checked by validate for RS256; it is also the one field this class adds to the
   * required set.
   */
  public Collection<? extends String> getIdTokenSigningAlgValuesSupported() {
    return getCollectionValue(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setIdTokenSigningAlgValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED, value);
  }

  /**
   * Adding "RS256" here is one way to satisfy the check in validate.
   */
  public OpenIdProviderMetadata addSupportedIdTokenSigningAlgValue(
      String value) {
    return addToCollectionValue(ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED, value);
  }

  public Collection<? extends String> getIdTokenEncryptionAlgValuesSupported() {
    return getCollectionValue(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setIdTokenEncryptionAlgValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedIdTokenEncryptionAlgValue(
      String value) {
    return addToCollectionValue(ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED,
        value);
  }

  public Collection<? extends String> getIdTokenEncryptionEncValuesSupported() {
    return getCollectionValue(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setIdTokenEncryptionEncValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedIdTokenEncryptionEncValue(
      String value) {
    return addToCollectionValue(ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED,
        value);
  }

  public Collection<? extends String> getUserInfoSigningAlgValuesSupported() {
    return getCollectionValue(USERINFO_SIGNING_ALG_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setUserInfoSigningAlgValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(USERINFO_SIGNING_ALG_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedUserInfoSigningAlgValue(
      String value) {
    return addToCollectionValue(USERINFO_SIGNING_ALG_VALUES_SUPPORTED, value);
  }

  public Collection<? extends String>
      getUserInfoEncryptionAlgValuesSupported() {
    return getCollectionValue(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setUserInfoEncryptionAlgValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedUserInfoEncryptionAlgValue(
      String value) {
    return addToCollectionValue(USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED,
        value);
  }

  public Collection<? extends String>
      getUserInfoEncryptionEncValuesSupported() {
    return getCollectionValue(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setUserInfoEncryptionEncValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedUserInfoEncryptionEncValue(
      String value) {
    return addToCollectionValue(USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED,
        value);
  }

  public Collection<? extends String> getDisplayValuesSupported() {
    return getCollectionValue(DISPLAY_VALUES_SUPPORTED);
  }

  public OpenIdProviderMetadata setDisplayValuesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(DISPLAY_VALUES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedDisplayValue(
      String value) {
    return addToCollectionValue(DISPLAY_VALUES_SUPPORTED, value);
  }

  /**
   * With the merged defaults, this field falls back to the collection holding "normal".
   */
  public Collection<? extends String> getClaimTypesSupported() {
    return getCollectionValue(CLAIM_TYPES_SUPPORTED);
  }

  public OpenIdProviderMetadata setClaimTypesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(CLAIM_TYPES_SUPPORTED, value);
  }

  /**
   * Adds to the claim types collection rather than replacing it, so any "normal" entry stays
   * alongside new ones.
   */
  public OpenIdProviderMetadata addSupportedClaimType(
      String value) {
    return addToCollectionValue(CLAIM_TYPES_SUPPORTED, value);
  }

  public Collection<? extends String> getClaimsSupported() {
    return getCollectionValue(CLAIMS_SUPPORTED);
  }

  public OpenIdProviderMetadata setClaimsSupported(
      Collection<? extends String> value) {
    return setCollectionValue(CLAIMS_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedClaim(
      String value) {
    return addToCollectionValue(CLAIMS_SUPPORTED, value);
  }

  public Collection<? extends String> getClaimsLocalesSupported() {
    return getCollectionValue(CLAIMS_LOCALES_SUPPORTED);
  }

  public OpenIdProviderMetadata setClaimsLocalesSupported(
      Collection<? extends String> value) {
    return setCollectionValue(CLAIMS_LOCALES_SUPPORTED, value);
  }

  public OpenIdProviderMetadata addSupportedClaimsLocale(
      String value) {
    return addToCollectionValue(CLAIMS_LOCALES_SUPPORTED, value);
  }

  /**
   * Returns a primitive boolean, and the merged defaults supply BOOLEAN_FALSE for this field.
   */
  public boolean isClaimsParameterSupported() {
    return getBooleanValue(CLAIMS_PARAMETER_SUPPORTED);
  }

  public OpenIdProviderMetadata setClaimsParameterSupported(boolean value) {
    return setBooleanValue(CLAIMS_PARAMETER_SUPPORTED, value);
  }

  /**
   * check_session_iframe is typed STRING, so it is read and written with the string accessors.
   */
  public String getCheckSessionIFrame() {
    return getStringValue(CHECK_SESSION_IFRAME);
  }

  public OpenIdProviderMetadata setCheckSessionIFrame(String value) {
    return setStringValue(CHECK_SESSION_IFRAME, value);
  }

  /**
   * Each logout flag is typed BOOLEAN in ADDL_FIELD_TYPES; unlike claims_parameter_supported, none
   * of them has a default in ADDL_DEFAULT_VALUES.
   */
  public boolean isFrontChannelLogoutSupported() {
    return getBooleanValue(FRONTCHANNEL_LOGOUT_SUPPORTED);
  }

  public OpenIdProviderMetadata setFrontChannelLogoutSupported(boolean value) {
    return setBooleanValue(FRONTCHANNEL_LOGOUT_SUPPORTED, value);
  }

  public boolean isFrontChannelLogoutSessionSupported() {
    return getBooleanValue(FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED);
  }

  public OpenIdProviderMetadata setFrontChannelLogoutSessionSupported(
      boolean value) {
    return setBooleanValue(FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED, value);
  }

  public boolean isBackChannelLogoutSupported() {
    return getBooleanValue(BACKCHANNEL_LOGOUT_SUPPORTED);
  }

  public OpenIdProviderMetadata setBackChannelLogoutSupported(boolean value) {
    return setBooleanValue(BACKCHANNEL_LOGOUT_SUPPORTED, value);
  }

  public boolean isBackChannelLogoutSessionSupported() {
    return getBooleanValue(BACKCHANNEL_LOGOUT_SESSION_SUPPORTED);
  }

  public OpenIdProviderMetadata setBackChannelLogoutSessionSupported(
      boolean value) {
    return setBooleanValue(BACKCHANNEL_LOGOUT_SESSION_SUPPORTED, value);
  }

  /**
   * http_logout_supported has index 18 in FIELD_ORDER and no entry in this class's defaults.
   */
  public boolean isHttpLogoutSupported() {
    return getBooleanValue(HTTP_LOGOUT_SUPPORTED);
  }

  public OpenIdProviderMetadata setHttpLogoutSupported(boolean value) {
    return setBooleanValue(HTTP_LOGOUT_SUPPORTED, value);
  }
}

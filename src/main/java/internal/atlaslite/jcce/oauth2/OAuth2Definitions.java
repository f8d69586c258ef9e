package internal.atlaslite.jcce.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * This interface defines standardized request parameters, response
 * parameters, error codes, and other values for OAuth2 and its extensions.
 */
public interface OAuth2Definitions {
  /** The path in the server root for an OAuth2 provider's discovery document. */
  public static final String OAUTH2_DISCOVERY_PATH = "oauth-authorization-server";
  
  /** The name of the grant_type request parameter. */
  public static final String PARAM_GRANT_TYPE = "grant_type";
  /** The value for the grant_type request parameter for the authorization code grant type. */
  public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
  /** The value for the grant_type request parameter for the implicit grant type. */
  public static final String GRANT_TYPE_IMPLICIT = "implicit";
  /** The value for the grant_type request parameter for the password grant type. */
  public static final String GRANT_TYPE_PASSWORD = "password";
  /** The value for the grant_type request parameter for the client credentials grant type. */
  public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
  /** The value for the grant_type request parameter for the refresh token grant type. */
  public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
  /** The URI prefix for extended grant type values. */
  public static final String EXT_GRANT_PREFIX = "urn:ietf:params:oauth:grant-type:";
  /** The value for the grant_type request parameter for the JWT bearer grant type. */
  public static final String EXT_GRANT_TYPE_JWT_BEARER = EXT_GRANT_PREFIX + "jwt-bearer";
  /** The value for the client_assertion_type request parameter for the JWT client authentication type. */
  public static final String EXT_CLIENT_ASSERTION_TYPE_JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
  /** The value for the grant_type request parameter for the SAML 2 bearer grant type. */
  public static final String EXT_GRANT_TYPE_SAML2_BEARER = EXT_GRANT_PREFIX + "saml2-bearer";
  /** The value for the grant_type request parameter for the token exchange grant type. */
  public static final String EXT_GRANT_TYPE_TOKEN_EXCHANGE = EXT_GRANT_PREFIX + "token-exchange";
  
  /** The name of the code response parameter. */
  public static final String PARAM_CODE = "code";
  /** The name of the iss response parameter. */
  public static final String PARAM_ISSUER = "iss";
  /** The name of the access_token response parameter. */
  public static final String PARAM_ACCESS_TOKEN = "access_token";
  /** The name of the refresh_token response parameter. */
  public static final String PARAM_REFRESH_TOKEN = "refresh_token";
  /** The name of the registration_access_token response parameter. */
  public static final String PARAM_REGISTRATION_ACCESS_TOKEN = "registration_access_token";
  /** The name of the token_type response parameter. */
  public static final String PARAM_TOKEN_TYPE = "token_type";
  /**
   * The value for the token_type response parameter for the bearer token type.
   * Bearer tokens are expected to be passed as the value for an Authorization
   * HTTP header prefixed with "Bearer ".
   */
  static final String TOKEN_TYPE_BEARER = "Bearer";
  /** The name of the expires_in response parameter. */
  public static final String PARAM_EXPIRES_IN = "expires_in";
  
  /** The name of the client_id request parameter and response parameter. */
  public static final String PARAM_CLIENT_ID = "client_id";
  /** The name of the client_secret request parameter. */
  public static final String PARAM_CLIENT_SECRET = "client_secret";
  /** The name of the redirect_uri request parameter and response parameter. */
  public static final String PARAM_REDIRECT_URI = "redirect_uri";
  /** The name of the registration_client_uri response parameter. */
  public static final String PARAM_REGISTRATION_CLIENT_URI = "registration_client_uri";
  /** The name of the response_type request parameter. */
  public static final String PARAM_RESPONSE_TYPE = "response_type";
  /** The value for the response_type request parameter for the authorization code response type. */
  public static final String RESPONSE_TYPE_CODE = "code";
  /** The value for the response_type request parameter for the token response type. */
  public static final String RESPONSE_TYPE_TOKEN = "token";
  /** The name of the scope request parameter. */
  public static final String PARAM_SCOPE = "scope";
  /** The name of the state request parameter and response parameter. */
  public static final String PARAM_STATE = "state";
  /** The name of the username request parameter. */
  public static final String PARAM_USERNAME = "username";
  /** The name of the password request parameter. */
  public static final String PARAM_PASSWORD = "password";
  /** The name of the code_challenge request parameter from PKCE. */
  public static final String PARAM_CODE_CHALLENGE = "code_challenge";
  /** The name of the code_challenge_method request parameter from PKCE. */
  public static final String PARAM_CODE_CHALLENGE_METHOD = "code_challenge_method";
  /** The name of the code_verifier request parameter from PKCE. */
  public static final String PARAM_CODE_VERIFIER = "code_verifier";
  /** The name of the response mode request parameter. */
  public static final String PARAM_RESPONSE_MODE = "response_mode";
  /** The value for the response_mode request parameter for the query response mode. */
  public static final String RESPONSE_MODE_QUERY = "query";
  /** The value for the response_mode request parameter for the fragment response mode. */
  public static final String RESPONSE_MODE_FRAGMENT = "fragment";
  /** The value for the response_mode request parameter for the form_post response mode. */
  public static final String RESPONSE_MODE_FORM_POST = "form_post";
  /** The name of the token request parameter. */
  public static final String PARAM_TOKEN = "token";
  /** The name of the assertion request parameter for assertion grant types. */
  public static final String PARAM_ASSERTION = "assertion";
  /** The name of the client_assertion_type request parameter for client authentication. */
  public static final String PARAM_CLIENT_ASSERTION_TYPE = "client_assertion_type";
  /** The name of the client_assertion request parameter for client authentication. */
  public static final String PARAM_CLIENT_ASSERTION = "client_assertion";
  /** The name of the request parameter for passing a request object directly. */
  public static final String PARAM_REQUEST = "request";
  /** The name of the request_uri parameter for passing a URI from which a request object can be read. */
  public static final String PARAM_REQUEST_URI = "request_uri";
  
  /** The name of the token_type_hint request parameter for OAuth 2.0 token revocation. */
  public static final String PARAM_TOKEN_TYPE_HINT = "token_type_hint";
  /** The value for the token_type_hint parameter for OAuth 2.0 token revocation for an access token. */
  public static final String TOKEN_TYPE_HINT_ACCESS_TOKEN = "access_token";
  /** The value for the token_type_hint parameter for OAuth 2.0 token revocation for a refresh token. */
  public static final String TOKEN_TYPE_HINT_REFRESH_TOKEN = "refresh_token";
  
  /**
   * The name of the authentication method that passes the client ID and
   * client secret in an HTTP Basic auth header.
   */
  public static final String AUTH_METHOD_CLIENT_SECRET_BASIC = "client_secret_basic";
  /** The name of the authentication method that passes the client ID and client secret in the POST body. */
  public static final String AUTH_METHOD_CLIENT_SECRET_POST = "client_secret_post";
  /** The name of the authentication method that passes a client assertion in the POST body. */
  public static final String AUTH_METHOD_CLIENT_SECRET_JWT = "client_secret_jwt";
  
  /** The name of the error response parameter. */
  public static final String PARAM_ERROR = "error";
  /** A value of the error response parameter that indicates a request did not include required parameters. */
  public static final String ERROR_INVALID_REQUEST = "invalid_request";
  /** A value of the error response parameter that indicates an authorization code grant request could not be authorized. */
  public static final String ERROR_INVALID_GRANT = "invalid_grant";
  /** A value of the error response parameter that indicates the client ID sent to the authorization server was not known to it or did not pass authentication. */
  public static final String ERROR_INVALID_CLIENT = "invalid_client";
  /** A value of the error response parameter that indicates the authenticated client is not authorized to make the request that it made. */
  public static final String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
  /** A value of the error response parameter that indicates the scopes provided by the authenticated client were not all allowed by the user or server. */
  public static final String ERROR_ACCESS_DENIED = "access_denied";
  /** A value of the error response parameter that indicates an unsupported response type was requested. */
  public static final String ERROR_UNSUPPORTED_RESPONSE_TYPE = "unsupported_response_type";
  /** A value of the error response parameter that indicates an unsupported grant type was requested. */
  public static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
  /** A value of the error response parameter that indicates the requested scopes are invalid or unknown. */
  public static final String ERROR_INVALID_SCOPE = "invalid_scope";
  /** A value of the error response parameter that indicates the authorization server was unable to process the request. */
  public static final String ERROR_SERVER_ERROR = "server_error";
  /** A value of the error response parameter that indicates the authorization server was unable to process the request temporarily. */
  public static final String ERROR_TEMPORARILY_UNAVAILABLE = "temporarily_unavailable";
  /** A value of the error response parameter that indicates the token type to be revoked is not supported for revocation. */
  public static final String ERROR_UNSUPPORTED_TOKEN_TYPE = "unsupported_token_type";
  /** A value of the error response parameter that indicates the token being introspected is not valid. */
  public static final String ERROR_INVALID_TOKEN = "invalid_token";
  /** A value of the error response parameter that indicates the token being introspected does not have permission for the operation requested. */
  public static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";
  /** A value of the error response parameter for OpenID passing a request_uri that could not be loaded. */
  public static final String ERROR_INVALID_REQUEST_URI = "invalid_request_uri";
  /** A value of the error response parameter for OpenID passing a request that could not be loaded or authorized. */
  public static final String ERROR_INVALID_REQUEST_OBJECT = "invalid_request_object";
  /** A value of the error response parameter for OpenID indicating the OpenID provider does not support the request parameter. */
  public static final String ERROR_REQUEST_NOT_SUPPORTED = "request_not_supported";
  /** A value of the error response parameter for OpenID indicating the OpenID provider does not support the request_uri parameter. */
  public static final String ERROR_REQUEST_URI_NOT_SUPPORTED = "request_uri_not_supported";
  
  /** The name of the error_description response parameter. */
  public static final String PARAM_ERROR_DESCRIPTION = "error_description";
  /** The name of the error_uri response parameter. */
  public static final String PARAM_ERROR_URI = "error_uri";
  
  /**
   * The name for the time in seconds since the UNIX time an OAuth2 client
   * was created.
   */
  public static final String PARAM_CLIENT_ID_ISSUED_AT = "client_id_issued_at";
  /**
   * The name for the time in seconds since the UNIX time an OAuth2 client's
   * secret will expire or 0 if the secret won't expire.
   */
  public static final String PARAM_CLIENT_SECRET_EXPIRES_AT = "client_secret_expires_at";
  /**
   * When used as a value for the PARAM_CLIENT_SECRET_EXPIRES_AT OAuth2
   * client parameter, indicates a client secret that will never expire.
   */
  public static final int VALUE_CLIENT_SECRET_EXPIRES_AT_NEVER = 0;
  
  /** The name for the redirect_uris client registration parameter. */
  public static final String PARAM_REDIRECT_URIS = "redirect_uris";
  /**
   * The name for the token_endpoint_auth_method client registration
   * parameter.
   */
  public static final String PARAM_TOKEN_ENDPOINT_AUTH_METHOD = "token_endpoint_auth_method";
  /** The name for the grant_types client registration parameter. */
  public static final String PARAM_GRANT_TYPES = "grant_types";
  /** The name for the response_types client registration parameter. */
  public static final String PARAM_RESPONSE_TYPES = "response_types";
  /** The name for the client_name client registration parameter. */
  public static final String PARAM_CLIENT_NAME = "client_name";
  /** The name for the client_uri client registration parameter. */
  public static final String PARAM_CLIENT_URI = "client_uri";
  /** The name for the logo_uri client registration parameter. */
  public static final String PARAM_LOGO_URI = "logo_uri";
  /** The name for the contacts client registration parameter. */
  public static final String PARAM_CONTACTS = "contacts";
  /** The name for the tos_uri client registration parameter. */
  public static final String PARAM_TERMS_OF_SERVICE_URI = "tos_uri";
  /** The name for the policy_uri client registration parameter. */
  public static final String PARAM_POLICY_URI = "policy_uri";
  /** The name for the jwks client registration parameter for an embedded JWK Set. */
  public static final String PARAM_JWKS = "jwks";
  /** The name for the software_id client registration parameter. */
  public static final String PARAM_SOFTWARE_ID = "software_id";
  /** The name for the software_version client registration parameter. */
  public static final String PARAM_SOFTWARE_VERSION = "software_version";
  /** The name for the require_signed_request_object client registration parameter. */
  public static final String PARAM_REQUIRE_SIGNED_REQUEST_OBJECT = "require_signed_request_object";
  
  /** A value of the error response parameter indicating a redirect URI is invalid. */
  public static final String ERROR_INVALID_REDIRECT_URI = "invalid_redirect_uri";
  /** A value of the error response parameter indicating client metadata is invalid. */
  public static final String ERROR_INVALID_CLIENT_METADATA = "invalid_client_metadata";
  /** A value of the error response parameter indicating a software statement or assertion is invalid. */
  public static final String ERROR_INVALID_SOFTWARE_STATEMENT = "invalid_software_statement";
  /** A value of the error response parameter indicating a software statement or assertion is not approved by the authorization server. */
  public static final String ERROR_UNAPPROVED_SOFTWARE_STATEMENT = "unapproved_software_statement";
  
  /**
   * The name of the resource request parameter for OAuth 2.0 token exchange.
   */
  public static final String PARAM_RESOURCE = "resource";
  /**
   * The name of the audience request parameter for OAuth 2.0 token exchange.
   */
  public static final String PARAM_AUDIENCE = "audience";
  /**
   * The name of the requested_token_type request parameter for OAuth 2.0 token exchange.
   */
  public static final String PARAM_REQUESTED_TOKEN_TYPE = "requested_token_type";
  /** The name of the subject_token request parameter for OAuth 2.0 token exchange. */
  public static final String PARAM_SUBJECT_TOKEN = "subject_token";
  /**
   * The name of the subject_token_type request parameter for OAuth 2.0 token
   * exchange.
   */
  public static final String PARAM_SUBJECT_TOKEN_TYPE = "subject_token_type";
  /** The name of the actor_token request parameter for OAuth 2.0 token exchange. */
  public static final String PARAM_ACTOR_TOKEN = "actor_token";
  /**
   * The name of the actor_token_type request parameter for OAuth 2.0 token
   * exchange.
   */
  public static final String PARAM_ACTOR_TOKEN_TYPE = "actor_token_type";
  /**
   * The name of the issued_token_type response parameter for OAuth 2.0 token
   * exchange.
   */
  public static final String PARAM_ISSUED_TOKEN_TYPE = "issued_token_type";
  
  /** The URI indicating an access token. */
  public static final String TOKEN_TYPE_ACCESS_TOKEN = "urn:ietf:params:oauth:token-type:access_token";
  /** The URI indicating a refresh token. */
  public static final String TOKEN_TYPE_REFRESH_TOKEN = "urn:ietf:params:oauth:token-type:refresh_token";
  /** The URI indicating an ID token. */
  public static final String TOKEN_TYPE_ID_TOKEN = "urn:ietf:params:oauth:token-type:id_token";
  /** The URI indicating a SAML 1 assertion. */
  public static final String TOKEN_TYPE_SAML1 = "urn:ietf:params:oauth:token-type:saml1";
  /** The URI indicating a SAML 2 assertion. */
  public static final String TOKEN_TYPE_SAML2 = "urn:ietf:params:oauth:token-type:saml2";
  /** The URI indicating a JWT. */
  public static final String TOKEN_TYPE_JWT = "urn:ietf:params:oauth:token-type:jwt";
  
  /** A set of all standard OAuth 2.0 request parameters. This is not used for OAuth 2.0 response parameters. */
  static final Collection<? extends String> OAUTH2_STANDARD_REQUEST_PARAMETERS = CollectionUtil.finalCollection(
    PARAM_GRANT_TYPE,
    PARAM_CODE,
    PARAM_ACCESS_TOKEN,
    PARAM_REFRESH_TOKEN,
    PARAM_CLIENT_ID,
    PARAM_CLIENT_SECRET,
    PARAM_REDIRECT_URI,
    PARAM_RESPONSE_TYPE,
    PARAM_SCOPE,
    PARAM_STATE,
    PARAM_USERNAME,
    PARAM_PASSWORD,
    PARAM_CODE_CHALLENGE,
    PARAM_CODE_CHALLENGE_METHOD,
    PARAM_CODE_VERIFIER,
    PARAM_RESPONSE_MODE,
    PARAM_TOKEN,
    PARAM_ASSERTION,
    PARAM_CLIENT_ASSERTION_TYPE,
    PARAM_CLIENT_ASSERTION,
    PARAM_TOKEN_TYPE_HINT,
    PARAM_RESOURCE,
    PARAM_AUDIENCE,
    PARAM_REQUESTED_TOKEN_TYPE,
    PARAM_SUBJECT_TOKEN,
    PARAM_SUBJECT_TOKEN_TYPE,
    PARAM_ACTOR_TOKEN,
    PARAM_ACTOR_TOKEN_TYPE,
    PARAM_REQUEST,
    PARAM_REQUEST_URI
  );
  
  /**
   * Checks if a given request parameter name is one of the OAuth 2.0 standard
   * parameter names.
   * @param name The name to check.
   * @return True if the name is one of the OAuth 2.0 standard parameter
   *         names, or false if not.
   */
  public static boolean isStandardParameter(String name) {
    return OAUTH2_STANDARD_REQUEST_PARAMETERS.contains(name);
  }
}

/*
 * Checks how OpenIdProviderMetadata reads a discovery document. Absent members get defaults, an
 * explicit null reads as false, and members it does not know are dropped. Setters chain, and a
 * copy can be changed without touching the original. Validation fails on missing required members
 * and on values of the wrong JSON type. The second constructor argument decides whether validation
 * runs at construction or is left for an explicit validate call.
 */
package internal.atlaslite.jcce.oauth2.oic.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.oauth2.discovery.InvalidFieldValueException;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OpenID provider metadata read from a discovery document, changed, copied and validated.
 */
class OpenIdProviderMetadataTest
{
	/**
	 * This document validates when the constructor flag is true. It also holds an explicit null, a
	 * nested object and a non-standard member, to show how each one is read.
	 */
	static final String DOC = "{\n"
			+ " \"issuer\": \"https://op.example.com\",\n"
			+ " \"authorization_endpoint\": \"https://op.example.com/authorize\",\n"
			+ " \"token_endpoint\": \"https://op.example.com/token\",\n"
			+ " \"userinfo_endpoint\": \"https://op.example.com/userinfo\",\n"
			+ " \"jwks_uri\": \"https://op.example.com/jwks\",\n"
			+ " \"response_types_supported\": [\"code\", \"id_token\"],\n"
			+ " \"subject_types_supported\": [\"public\"],\n"
			+ " \"id_token_signing_alg_values_supported\": [\"RS256\", \"ES256\"],\n"
			+ " \"claims_parameter_supported\": true,\n"
			+ " \"frontchannel_logout_supported\": null,\n"
			+ " \"mtls_endpoint_aliases\": {\"token_endpoint\": \"https://mtls.example.com/token\"},\n"
			+ " \"x_version\": 3\n"
			+ "}";

	/**
	 * Adds one member before the closing brace; DOC ends with the only "\n}" in the text, so
	 * exactly one place matches.
	 */
	static String with(final String member)
	{
		return DOC.replace("\n}", ",\n" + member + "\n}");
	}

	@Test
	void readsChangesCopiesAndValidates()
	{
		OpenIdProviderMetadata md = new OpenIdProviderMetadata(DOC, true);
		assertEquals("https://op.example.com", md.getStringValue("issuer"));
		assertEquals("https://op.example.com/userinfo", md.getUserInfoEndpoint());
		assertEquals(List.of("RS256", "ES256"), md.getIdTokenSigningAlgValuesSupported());
		assertTrue(md.isClaimsParameterSupported());
		// defaults, then nothing
		assertEquals(List.of("normal"), md.getClaimTypesSupported());
		assertEquals(List.of("authorization_code", "implicit"), md.getCollectionValue("grant_types_supported"));
		assertTrue(md.getBooleanValue("request_uri_parameter_supported"));
		assertFalse(md.isFrontChannelLogoutSupported());
		assertTrue(md.getAcrValuesSupported().isEmpty());
		assertNull(md.getCheckSessionIFrame());
		// unknown members are not kept
		assertNull(md.getStringValue("mtls_endpoint_aliases"));

		// md is unchanged after its copy is edited below, so the copy keeps its own values and
		// lists.
		OpenIdProviderMetadata copy = new OpenIdProviderMetadata(md, true);
		assertEquals(md.getUserInfoEndpoint(), copy.getUserInfoEndpoint());
		copy.setUserInfoEndpoint("https://other.example.com/userinfo")
				.addSupportedClaimType("aggregated")
				.addSupportedAcrValue("urn:acr:1")
				.setFrontChannelLogoutSupported(true)
				.setSubjectTypesSupported(null);
		assertEquals("https://other.example.com/userinfo", copy.getUserInfoEndpoint());
		assertEquals(List.of("normal", "aggregated"), copy.getClaimTypesSupported());
		assertEquals(List.of("urn:acr:1"), copy.getAcrValuesSupported());
		assertTrue(copy.isFrontChannelLogoutSupported());
		assertTrue(copy.getSubjectTypesSupported().isEmpty());
		copy.validate();
		assertEquals("https://op.example.com/userinfo", md.getUserInfoEndpoint());
		assertEquals(List.of("normal"), md.getClaimTypesSupported());
	}

	@Test
	void validationFailsOnMissingFieldsAndWrongTypes()
	{
		// Renaming the key removes issuer. With false, the constructor skips validation and the
		// later validate call fails; with true, construction fails at once.
		String noIssuer = DOC.replace("\"issuer\"", "\"issuer_\"");
		OpenIdProviderMetadata md = new OpenIdProviderMetadata(noIssuer, false);
		assertThrows(ProviderMetadataValidationException.class, md::validate);
		assertThrows(ProviderMetadataValidationException.class, () -> new OpenIdProviderMetadata(noIssuer, true));
		// Renaming id_token_signing_alg_values_supported removes a required member, so
		// construction with validation fails.
		assertThrows(ProviderMetadataValidationException.class, () -> new OpenIdProviderMetadata(
				DOC.replace("id_token_signing_alg_values_supported", "x"), true));

		// Each member has the wrong JSON type: a number for a URI, a string for a list, a list
		// holding a number, a nested list, a string for a boolean, and an object for a URL.
		for (String wrong : new String[] { "\"jwks_uri\": 5", "\"scopes_supported\": \"openid\"",
				"\"claims_supported\": [\"sub\", 1]", "\"claims_supported\": [[\"sub\"]]", "\"http_logout_supported\": \"yes\"",
				"\"check_session_iframe\": {}" })
		{
			String json = with(wrong);
			assertThrows(ProviderMetadataValidationException.class, () -> new OpenIdProviderMetadata(json, true), wrong);
		}
		// a value of the wrong type is not answered; the getter falls back to the default
		md = new OpenIdProviderMetadata(with("\"claim_types_supported\": \"normal\""), false);
		assertEquals(List.of("normal"), md.getClaimTypesSupported());

		// A list holding only ES256 leaves out RS256, and validate rejects that with
		// InvalidFieldValueException rather than a missing-field error.
		md = new OpenIdProviderMetadata(DOC, true).setIdTokenSigningAlgValuesSupported(List.of("ES256"));
		assertThrows(InvalidFieldValueException.class, md::validate);
		// Truncated JSON is a parse failure, raised as IllegalArgumentException, even when
		// validation is off.
		assertThrows(IllegalArgumentException.class, () -> new OpenIdProviderMetadata("{\"issuer\": ", false));
	}
}

/*
 * Checks that OAuth2ProviderMetadata parses a JSON document, fills absent members with RFC 8414
 * defaults, copies itself and validates. It also checks which names OAuth2Definitions counts as
 * standard parameters.
 */
package internal.atlaslite.jcce.oauth2.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.oauth2.OAuth2Definitions;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OAuth 2.0 authorization server metadata and its RFC 8414 defaults.
 */
class OAuth2ProviderMetadataTest
{
	@Test
	void readsWithDefaultsAndCopies()
	{
		// Members missing from the document fall back to defaults: response modes become query and
		// fragment, the token auth method becomes client_secret_basic, and
		// request_parameter_supported becomes false.
		OAuth2ProviderMetadata md = new OAuth2ProviderMetadata("{\"issuer\": \"https://as.example.com\","
				+ " \"response_types_supported\": [\"code\"], \"require_signed_request_object\": true}", true);
		assertEquals("https://as.example.com", md.getStringValue("issuer"));
		assertEquals(List.of("code"), md.getCollectionValue("response_types_supported"));
		assertEquals(List.of("query", "fragment"), md.getCollectionValue("response_modes_supported"));
		assertEquals(List.of("client_secret_basic"), md.getCollectionValue("token_endpoint_auth_methods_supported"));
		assertTrue(md.getBooleanValue("require_signed_request_object"));
		assertFalse(md.getBooleanValue("request_parameter_supported"));

		// Clearing issuer on the copy makes only the copy invalid; md still validates afterwards,
		// so a change to the copy does not reach the original.
		OAuth2ProviderMetadata copy = new OAuth2ProviderMetadata(md, false).setStringValue("issuer", null);
		assertThrows(ProviderMetadataValidationException.class, copy::validate);
		md.validate();
		// With the flag set to true, a document lacking response_types_supported fails inside the
		// constructor.
		assertThrows(ProviderMetadataValidationException.class,
				() -> new OAuth2ProviderMetadata("{\"issuer\": \"https://as.example.com\"}", true));
	}

	@Test
	void standardParameters()
	{
		assertTrue(OAuth2Definitions.isStandardParameter("grant_type"));
		assertTrue(OAuth2Definitions.isStandardParameter("request_uri"));
		assertFalse(OAuth2Definitions.isStandardParameter("iss"));
		// Matching is case-sensitive, and iss is not counted as a standard parameter.
		assertFalse(OAuth2Definitions.isStandardParameter("Grant_Type"));
	}
}

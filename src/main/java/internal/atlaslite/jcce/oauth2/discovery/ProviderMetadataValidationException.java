package internal.atlaslite.jcce.oauth2.discovery;

/**
 * Provider metadata lacks a required field or holds a field of the wrong type.
 */
public class ProviderMetadataValidationException extends IllegalArgumentException {
  public static final long serialVersionUID = 1L;

  public ProviderMetadataValidationException(String message) {
    super(message);
  }
}

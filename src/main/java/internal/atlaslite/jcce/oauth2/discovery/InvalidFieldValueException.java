package internal.atlaslite.jcce.oauth2.discovery;

/**
 * A provider metadata field holds a value that is not allowed.
 */
public class InvalidFieldValueException extends ProviderMetadataValidationException {
  public static final long serialVersionUID = 1L;

  public InvalidFieldValueException(String field, String message) {
    super("Invalid value for field '" + field + "': " + message);
  }
}

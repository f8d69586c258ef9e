package internal.atlaslite.jcce.exception;

import java.io.IOException;

/**
 * A value read while parsing failed validation. An {@link IOException}, so that a parse handler
 * can throw it and abort the parse.
 */
public class ParsingValidationException
    extends IOException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param cause  The validation failure.
   */
  public ParsingValidationException(
    final Throwable cause)
  {
    super(cause);
  }
}

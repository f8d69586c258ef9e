/*
 * Subclass of JNDIException with no extra fields, so code can catch this case on its own and
 * handle it apart from the other failures.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionSocketTimeout extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes message then cause to the superclass, the same as the overload that takes its arguments
   * in the other order.
   */
  public JNDIExceptionSocketTimeout(Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionSocketTimeout(String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionSocketTimeout(Exception exception) {
    super(exception);
  }

  public JNDIExceptionSocketTimeout(String message) {
    super(message);
  }
}

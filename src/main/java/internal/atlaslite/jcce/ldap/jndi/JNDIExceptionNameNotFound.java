/*
 * Subclass of JNDIException with no extra state, so a caller can catch it on its own and react to
 * this case apart from the other failures.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionNameNotFound extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes the message first and the cause second, matching the overload below whatever order the
   * caller uses.
   */
  public JNDIExceptionNameNotFound(Throwable throwable, String message) {
    super(message,throwable);
  }

  public JNDIExceptionNameNotFound(String message, Throwable throwable) {
    super(message,throwable);
  }

  public JNDIExceptionNameNotFound(Exception exception) {
    super(exception);
  }

  public JNDIExceptionNameNotFound(String message) {
    super(message);
  }
}

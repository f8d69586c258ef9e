/*
 * Subclass of JNDIException that adds no state of its own, so a catch block can tell this failure
 * apart from the other JNDIException types by its class alone.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionIncorrectPassword extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Reorders its arguments to message then cause, so it builds the same exception as the overload
   * below.
   */
  public JNDIExceptionIncorrectPassword(Throwable throwable, String message) {
    super(message,throwable);
  }

  public JNDIExceptionIncorrectPassword(String message, Throwable throwable) {
    super(message,throwable);
  }

  public JNDIExceptionIncorrectPassword(Exception exception) {
    super(exception);
  }

  public JNDIExceptionIncorrectPassword(String message) {
    super(message);
  }
}

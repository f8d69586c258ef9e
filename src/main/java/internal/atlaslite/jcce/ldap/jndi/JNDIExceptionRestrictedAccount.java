/*
 * Subclass of JNDIException with no fields of its own, so its class name is the only thing that
 * sets it apart for code that catches it.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionRestrictedAccount extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes message then cause to the superclass, so both two-argument constructors build the same
   * exception.
   */
  public JNDIExceptionRestrictedAccount(Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionRestrictedAccount(String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionRestrictedAccount(Exception exception) {
    super(exception);
  }

  public JNDIExceptionRestrictedAccount(String message) {
    super(message);
  }
}

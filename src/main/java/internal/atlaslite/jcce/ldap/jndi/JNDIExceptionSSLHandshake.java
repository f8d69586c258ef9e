/*
 * Subclass of JNDIException that holds nothing beyond message and cause, so catch blocks can
 * single this failure out by its type.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionSSLHandshake extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes message then cause to the superclass, so it matches the other two-argument constructor.
   */
  public JNDIExceptionSSLHandshake(Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionSSLHandshake(String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionSSLHandshake(Exception exception) {
    super(exception);
  }

  public JNDIExceptionSSLHandshake(String message) {
    super(message);
  }
}

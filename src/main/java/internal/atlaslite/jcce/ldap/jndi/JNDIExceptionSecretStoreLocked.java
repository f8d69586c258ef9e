/*
 * Subclass of JNDIException with no added state, so a handler can tell this failure apart from the
 * others by catching this type.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionSecretStoreLocked extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes message then cause to the superclass, so the order of its own two arguments does not
   * change the exception it builds.
   */
  public JNDIExceptionSecretStoreLocked(Throwable throwable, String message) {
    super(message,throwable);
  }

  public JNDIExceptionSecretStoreLocked(String message, Throwable throwable) {
    super(message,throwable);
  }

  public JNDIExceptionSecretStoreLocked(Exception exception) {
    super(exception);
  }

  public JNDIExceptionSecretStoreLocked(String message) {
    super(message);
  }
}

/*
 * Subclass of JNDIException with no extra fields, so a caller can handle this condition separately
 * just by catching this exact type.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionIntruderDetection extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Passes message then cause to the superclass, the same as the next constructor, so the order of
   * arguments here has no effect.
   */
  public JNDIExceptionIntruderDetection(Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionIntruderDetection(String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionIntruderDetection(Exception exception) {
    super(exception);
  }

  public JNDIExceptionIntruderDetection(String message) {
    super(message);
  }
}

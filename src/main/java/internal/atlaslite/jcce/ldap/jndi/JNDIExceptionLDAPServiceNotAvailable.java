/*
 * Subclass of JNDIException, told apart by its type only, that can also be thrown with no
 * arguments and still carry readable text.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionLDAPServiceNotAvailable extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  /**
   * Supplies a fixed default message, so a bare throw still explains itself when it is logged.
   */
  public JNDIExceptionLDAPServiceNotAvailable() {
    super("No LDAP connection available.");
  }

  public JNDIExceptionLDAPServiceNotAvailable(
      Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionLDAPServiceNotAvailable(
      String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionLDAPServiceNotAvailable(Exception exception) {
    super(exception);
  }

  public JNDIExceptionLDAPServiceNotAvailable(String message) {
    super(message);
  }
}

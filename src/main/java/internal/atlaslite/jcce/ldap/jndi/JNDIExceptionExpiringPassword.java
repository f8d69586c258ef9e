/*
 * Checked exception type, a subclass of JNDIException, that also carries two grace-login counts
 * and a boolean flag besides the message and cause. These are plain mutable fields set after
 * construction, so whoever catches it reads whatever the thrower set, or 0 and false if no setter
 * was called.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionExpiringPassword extends JNDIException {
  public static final long serialVersionUID = 11122008001L;

  private int m_iGraceLoginCount;
  private int m_iGraceLoginRemainaingCount;

  private boolean m_SecretException;

  /**
   * Both two-argument constructors hand the superclass the message first and the cause second, so
   * which overload a caller picks does not change the result.
   */
  public JNDIExceptionExpiringPassword(Throwable throwable, String message) {
    super(message, throwable);
  }

  public JNDIExceptionExpiringPassword(String message, Throwable throwable) {
    super(message, throwable);
  }

  public JNDIExceptionExpiringPassword(Exception exception) {
    super(exception);
  }

  public JNDIExceptionExpiringPassword(String message) {
    super(message);
  }

  public void setSecretException(boolean bSecretException) {
    this.m_SecretException = bSecretException;
  }

  public boolean isSecretException() {
    return this.m_SecretException;
  }

  public void setGraceLoginCount(int iGraceLoginCount) {
    m_iGraceLoginCount = iGraceLoginCount;
  }

  public int getGraceLoginCount() {
    return m_iGraceLoginCount;
  }

  public void setGraceLoginRemainingCount(int iGraceLoginRemainaingCount) {
    m_iGraceLoginRemainaingCount = iGraceLoginRemainaingCount;
  }

  public int getGraceLoginRemainingCount() {
    return m_iGraceLoginRemainaingCount;
  }
}

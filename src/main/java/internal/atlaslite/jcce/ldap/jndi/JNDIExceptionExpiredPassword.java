/*
 * Checked JNDIException subtype for an expired password; hasRoot and getRoot report any cause.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionExpiredPassword extends JNDIException
{
    public JNDIExceptionExpiredPassword(Throwable root, String message )
    {
        super( message, root );
    }

    public JNDIExceptionExpiredPassword(String message, Throwable root )
    {
        super( message, root );
    }

    public JNDIExceptionExpiredPassword( Exception cause )
    {
        super( cause );
    }

    public JNDIExceptionExpiredPassword( String message)
    {
        super( message );
    }

    /**
     * Fixed serialization identifier, the same value used by the bind, communication and timeout
     * exceptions.
     */
    public static final long serialVersionUID =  11122008001L;
}

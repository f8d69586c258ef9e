/*
 * Checked JNDIException subtype signalling a connection timeout, optionally wrapping the
 * underlying cause.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionConnectionTimeout extends JNDIException
{
    public JNDIExceptionConnectionTimeout(Throwable root, String message )
    {
        super( message, root );
    }

    public JNDIExceptionConnectionTimeout(String message, Throwable root )
    {
        super( message, root );
    }

    /**
     * The message is copied from cause.getMessage(), which may itself be null; a null cause throws
     * here.
     */
    public JNDIExceptionConnectionTimeout( Exception cause )
    {
        super( cause );
    }

    public JNDIExceptionConnectionTimeout( String message)
    {
        super( message );
    }

    public static final long serialVersionUID =  11122008001L;
}

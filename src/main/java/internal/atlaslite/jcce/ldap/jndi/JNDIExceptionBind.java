/*
 * Checked JNDIException subtype signalling a bind failure, with an optional cause.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionBind extends JNDIException
{
    public JNDIExceptionBind(Throwable root, String message )
    {
        super( message, root );
    }

    public JNDIExceptionBind(String message, Throwable root )
    {
        super( message, root );
    }

    /**
     * Takes its message from the cause's getMessage, so a null cause fails here.
     */
    public JNDIExceptionBind( Exception cause )
    {
        super( cause );
    }

    public JNDIExceptionBind( String message)
    {
        super( message );
    }
    
    public static final long serialVersionUID =  11122008001L;
}

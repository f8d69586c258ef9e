/*
 * Checked JNDIException subtype signalling a communication failure; toString appends any cause.
 */
package internal.atlaslite.jcce.ldap.jndi;

public class JNDIExceptionCommunication extends JNDIException
{
    /**
     * Differs from the next constructor only in argument order; both pass message and cause to the
     * parent.
     */
    public JNDIExceptionCommunication(Throwable root, String message )
    {
        super( message, root );
    }

    public JNDIExceptionCommunication(String message, Throwable root )
    {
        super( message, root );
    }

    public JNDIExceptionCommunication( Exception cause )
    {
        super( cause );
    }

    public JNDIExceptionCommunication( String message)
    {
        super( message );
    }

    public static final long serialVersionUID =  11122008001L;
}

package internal.atlaslite.jcce.ldap.jndi;

/**
 * Signals that a JNDIExceptionDisabledAccount has occurred.
 * 
 * Occurs when the authentication response occurs after the account is disabled
 */
public class JNDIExceptionDisabledAccount extends JNDIException
{
    /**
     * Both orderings take the same message and cause; they differ only in argument order.
     */
    public JNDIExceptionDisabledAccount(Throwable root, String message )
    {
        super( message, root );
    }

    public JNDIExceptionDisabledAccount(String message, Throwable root )
    {
        super( message, root );
    }

    /**
     * The message is copied from cause, so cause must be non-null.
     */
    public JNDIExceptionDisabledAccount( Exception cause )
    {
        super( cause );
    }

    public JNDIExceptionDisabledAccount( String message)
    {
        super( message );
    }

    public static final long serialVersionUID =  11122008001L;
}

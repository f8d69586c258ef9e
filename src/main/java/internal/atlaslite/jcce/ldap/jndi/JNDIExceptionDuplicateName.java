/*
 * Checked JNDIException subtype; the four constructors mirror the parent's, so a cause, when
 * given, shows up in toString and getRoot.
 */
package internal.atlaslite.jcce.ldap.jndi;

/**
 * This exception indicates that a name already exists in the store.
 */
public class JNDIExceptionDuplicateName extends JNDIException
{
    public JNDIExceptionDuplicateName( String s )
    {
        super( s );
    }

    /**
     * Message becomes the root's own getMessage value.
     */
    public JNDIExceptionDuplicateName( Throwable root )
    {
        super( root );
    }

    public JNDIExceptionDuplicateName( Throwable root, String s )
    {
        super( s, root );
    }

    public JNDIExceptionDuplicateName( String s, Throwable root )
    {
        super( s, root );
    }

    private static final long serialVersionUID = 935017621176156023L;
}

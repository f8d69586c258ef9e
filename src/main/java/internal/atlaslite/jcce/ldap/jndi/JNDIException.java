package internal.atlaslite.jcce.ldap.jndi;

/**
 * Parent class for all JNDI exceptions thrown by the engine. 
 * 
 *  The goal is to provide basic support for a
 * root cause (which all exceptions! should have).
 * <p>
 * Conventions:
 * <ul>
 * <li> Cause is optional
 * </ul>
 */
public class JNDIException extends Exception
{
    /**
     * Construction with only a message 
     * @param s {@link String} message
     */
    public JNDIException(String s)
    {
        super(s);
    }
    
    /**
     * Construction from a root
     * @param root {@link Throwable} is always present
     */
    public JNDIException( Throwable root )
    {
        // root must be non-null. Its message, possibly null, becomes this exception's message.
        this( root.getMessage(), root );
    }

    /**
     * Construction from a root
     * @param s {@link String} is a message for the exception
     * @param root {@link Throwable} is always present
     */
    public JNDIException( Throwable root, String s )
    {
        super( s, root );
    }
 
    /**
     * Construction from a root
     * @param s {@link String} is a message for the exception
     * @param root {@link Throwable} is always present
     */
    public JNDIException( String s, Throwable root )
    {
        super( s, root );
    }
 
    /**
     * Convenience api
     * @return true iff the exceptions has a root exception
     */
    public boolean hasRoot()
    {
        // Same result as getRoot() != null.
        return getCause() != null;
    }

    /**
     * Get the root cause (iff it exists)
     * @return {@link Throwable} else null
     */
    public Throwable getRoot()
    {
        return getCause();
    }
    
    /**
     * Include significant non-null fields in a object toString.
     * @see java.lang.Exception#toString()
     */
    @Override
    public String toString()
    {
        if( getCause() == null )
        {
            return super.toString();
        }
        // For an exception built from a root alone, the root's message appears twice: once as this
        // message and once in the cause text.
        return super.toString() + " Root Cause: " + getCause().toString();
    }
}

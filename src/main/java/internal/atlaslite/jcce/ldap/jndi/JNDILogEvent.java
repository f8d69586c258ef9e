package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogAudience;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * A log event of the JNDI subsystem, with the class, method, line and thread it was raised from.
 */
public class JNDILogEvent
{
    /** Session id for events raised outside any user session. */
    public static final String SESSIONID_INAPPROPRIATE = "";

    /** Texts of the numbered messages; {0}.. are the message parameters. */
    private static final String[] MESSAGES = {
            null, null, null,
            "The connection pool of an LDAP replica failed to open; the replica will be restarted.",
            "The connection pool of the LDAP replica on {0} is open." };

    private final String m_message;

    private final Level m_level;

    private final StackTraceElement m_caller;

    private final String m_threadName = Thread.currentThread().getName();

    /**
     * A numbered message.
     * @param messageId the message number
     * @param userId the user concerned, or empty
     * @param sessionId the session concerned, or {@link #SESSIONID_INAPPROPRIATE}
     * @param level the level
     * @param audience who the message is meant for
     * @param params the message parameters
     */
    public JNDILogEvent(final int messageId, final String userId, final String sessionId, final Level level,
                        final LogAudience audience, final Object... params)
    {
        this(MessageFormat.format(MESSAGES[messageId], params), level, (Object[]) null);
    }

    public JNDILogEvent(final String message, final Level level)
    {
        this(message, level, (Object[]) null);
    }

    public JNDILogEvent(final String message, final Level level, final LogAudience audience)
    {
        this(message, level, (Object[]) null);
    }

    /**
     * @param message the text
     * @param level the level
     * @param params objects, such as exceptions, appended to the text; may be null
     */
    public JNDILogEvent(final String message, final Level level, final Object[] params)
    {
        m_message = null == params ? message : message + ' ' + Arrays.toString(params);
        m_level = level;
        StackTraceElement caller = null;
        for(StackTraceElement frame : new Throwable().getStackTrace())
            if(!frame.getClassName().equals(JNDILogEvent.class.getName()))
            {
                caller = frame;
                break;
            }
        m_caller = caller;
    }

    public String getMessage()
    {
        return m_message;
    }

    public Level getLevel()
    {
        return m_level;
    }

    public String getClassName()
    {
        return null == m_caller ? null : m_caller.getClassName();
    }

    public String getMethodName()
    {
        return null == m_caller ? null : m_caller.getMethodName();
    }

    public int getLineNumber()
    {
        return null == m_caller ? -1 : m_caller.getLineNumber();
    }

    public String getThreadName()
    {
        return m_threadName;
    }
}

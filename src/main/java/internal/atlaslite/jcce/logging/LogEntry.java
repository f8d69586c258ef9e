package internal.atlaslite.jcce.logging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * One log or audit entry: a level and named fields set through the chaining setters.
 */
public class LogEntry
{
    private Level m_level = Level.INFO;

    private final Map<String, String> m_fields = new LinkedHashMap<String, String>();

    /**
     * @return a new, empty entry at INFO
     */
    public static LogEntry getInstance()
    {
        return new LogEntry();
    }

    public Level getLevel()
    {
        return m_level;
    }

    public LogEntry level(final Level level)
    {
        m_level = level;
        return this;
    }

    public LogEntry eventId(final String value)
    {
        return field("eventId", value);
    }

    public LogEntry initiatorSvcComp(final String value)
    {
        return field("initiatorSvcComp", value);
    }

    public LogEntry targetSvcName(final String value)
    {
        return field("targetSvcName", value);
    }

    public LogEntry targetSvcComp(final String value)
    {
        return field("targetSvcComp", value);
    }

    public LogEntry outcome(final String value)
    {
        return field("outcome", value);
    }

    public LogEntry eventLogData(final String value)
    {
        return field("eventLogData", value);
    }

    public LogEntry javaClass(final String value)
    {
        return field("javaClass", value);
    }

    public LogEntry javaMethod(final String value)
    {
        return field("javaMethod", value);
    }

    public LogEntry javaLineNumber(final String value)
    {
        return field("javaLineNumber", value);
    }

    public LogEntry threadName(final String value)
    {
        return field("threadName", value);
    }

    private LogEntry field(final String name, final String value)
    {
        if(null == value)
            m_fields.remove(name);
        else
            m_fields.put(name, value);
        return this;
    }

    /**
     * @return the level and the set fields as "name:value" pairs
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder("level:").append(m_level);
        for(Map.Entry<String, String> field : m_fields.entrySet())
            text.append(' ').append(field.getKey()).append(':').append(field.getValue());
        return text.toString();
    }
}

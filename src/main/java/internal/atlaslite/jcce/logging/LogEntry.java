package internal.atlaslite.jcce.logging;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * One entry for a logging driver: its level and the fields that describe the event, set through
 * chained calls. The creation time is stamped on the entry.
 */
public class LogEntry
{
	/**
	 * The fields of an entry, in the order they are written.
	 */
	public enum Field
	{
		TIME("time"),
		LEVEL("level"),
		THREAD_NAME("threadName"),
		INITIATOR_SVC_COMP("initiatorSvcComp"),
		EVENT_ID("eventId"),
		OUTCOME("outcome"),
		TARGET_SVC_NAME("targetSvcName"),
		TARGET_SVC_COMP("targetSvcComp"),
		JAVA_CLASS("javaClass"),
		JAVA_METHOD("javaMethod"),
		JAVA_LINE_NUMBER("javaLineNumber"),
		EVENT_LOG_DATA("eventLogData");

		private final String m_strKey;

		private Field(final String key)
		{
			m_strKey = key;
		}

		/**
		 * @return the field's name, as in "javaClass"
		 */
		public String getKey()
		{
			return m_strKey;
		}
	}

	private final Map<Field, String>	m_fields	= new EnumMap<Field, String>(Field.class);
	private Level						m_level;

	private LogEntry()
	{
		m_fields.put(Field.TIME, OffsetDateTime.now().toString());
		level(Level.INFO);
	}

	/**
	 * @return a new entry at level INFO, stamped with the current time
	 */
	public static LogEntry getInstance()
	{
		return new LogEntry();
	}

	/**
	 * @param level the level of the entry; not {@code null}
	 * @return this entry
	 */
	public LogEntry level(final Level level)
	{
		m_level = level;
		return set(Field.LEVEL, level.getName());
	}

	public LogEntry initiatorSvcComp(final String component)
	{
		return set(Field.INITIATOR_SVC_COMP, component);
	}

	public LogEntry eventId(final String eventId)
	{
		return set(Field.EVENT_ID, eventId);
	}

	public LogEntry outcome(final String outcome)
	{
		return set(Field.OUTCOME, outcome);
	}

	public LogEntry targetSvcName(final String name)
	{
		return set(Field.TARGET_SVC_NAME, name);
	}

	public LogEntry targetSvcComp(final String component)
	{
		return set(Field.TARGET_SVC_COMP, component);
	}

	public LogEntry eventLogData(final String data)
	{
		return set(Field.EVENT_LOG_DATA, data);
	}

	public LogEntry javaClass(final String className)
	{
		return set(Field.JAVA_CLASS, className);
	}

	public LogEntry javaMethod(final String methodName)
	{
		return set(Field.JAVA_METHOD, methodName);
	}

	public LogEntry javaLineNumber(final String lineNumber)
	{
		return set(Field.JAVA_LINE_NUMBER, lineNumber);
	}

	public LogEntry threadName(final String threadName)
	{
		return set(Field.THREAD_NAME, threadName);
	}

	/**
	 * A {@code null} value removes the field.
	 */
	private LogEntry set(final Field field, final String value)
	{
		if (null == value)
			m_fields.remove(field);
		else
			m_fields.put(field, value);
		return this;
	}

	public Level getLevel()
	{
		return m_level;
	}

	/**
	 * @return the fields set, in their written order
	 */
	public Map<Field, String> getFields()
	{
		return Collections.unmodifiableMap(m_fields);
	}

	/**
	 * @return the fields as "key:value" pairs on one line, separated by ", "
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		for (Map.Entry<Field, String> field : m_fields.entrySet())
		{
			if (0 != sb.length())
				sb.append(", ");
			sb.append(field.getKey().getKey()).append(':').append(field.getValue());
		}
		return sb.toString();
	}
}

package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A {@link CommonLogger} that writes the messages at or above its level to the standard error stream.
 */
public class ConsoleCommonLogger implements CommonLogger
{
    private final Level m_level;

    /**
     * @param level the least severe level written
     */
    public ConsoleCommonLogger(final Level level)
    {
        m_level = level;
    }

    @Override
    public boolean isLoggable(final Level level)
    {
        return level.intValue() >= m_level.intValue();
    }

    @Override
    public void log(final Level level, final String message)
    {
        if(isLoggable(level))
            System.err.println(level + ": " + message);
    }
}

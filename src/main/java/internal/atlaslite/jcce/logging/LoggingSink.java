package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Receives the log entries of a component.
 */
public interface LoggingSink
{
    /**
     * @param level the level of a candidate entry
     * @return true if entries at that level are logged
     */
    public boolean isLoggable(Level level);

    /**
     * @param entry the entry to log
     */
    public void log(LogEntry entry);
}

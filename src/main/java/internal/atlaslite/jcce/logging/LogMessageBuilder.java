package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Gathers the trace lines of one unit of work into a single message, logged to a
 * {@link CommonLogger} at the terse level when the builder is closed. Terse lines go in when the
 * logger takes the terse level, verbose lines when it also takes the verbose level. The
 * {@code StringUtil} terse and verbose helpers write the lines.
 */
public class LogMessageBuilder
    implements AutoCloseable
{
  /** A builder that logs nothing. */
  public static final LogMessageBuilder NULL_INSTANCE = new LogMessageBuilder(Level.OFF, Level.OFF, null);

  /** The level of the main trace lines, and of the logged message. */
  private final Level m_terseLevel;

  /** The level of the detail lines. */
  private final Level m_verboseLevel;

  /** Where the message goes; {@code null} logs nothing. */
  private final CommonLogger m_logger;

  /** The lines gathered so far. */
  private final StringBuilder m_buffer = new StringBuilder();

  /** Lines at or above this level are left out; see {@link #pushLevel(Level)}. */
  private Level m_suppressedLevel = Level.OFF;

  /**
   * @param terseLevel  The level of the main trace lines and of the logged message.
   * @param verboseLevel  The level of the detail lines.
   * @param logger  The logger to write to, or {@code null} to log nothing.
   */
  public LogMessageBuilder(
    final Level terseLevel,
    final Level verboseLevel,
    final CommonLogger logger)
  {
    m_terseLevel   = terseLevel;
    m_verboseLevel = verboseLevel;
    m_logger       = logger;
  }

  /**
   * @param level The level of a line.
   *
   * @return {@code true} if a line at this level goes into the message.
   */
  public boolean isLoggable(final Level level)
  {
    return null != m_logger
        && level.intValue() < m_suppressedLevel.intValue()
        && m_logger.isLoggable(m_terseLevel)
        && (level.intValue() >= m_terseLevel.intValue() || m_logger.isLoggable(level));
  }

  /**
   * @return {@code true} if terse lines go into the message.
   */
  public boolean isLoggableTerse()
  {
    return isLoggable(m_terseLevel);
  }

  /**
   * @return {@code true} if verbose lines go into the message.
   */
  public boolean isLoggableVerbose()
  {
    return isLoggable(m_verboseLevel);
  }

  /**
   * Leaves out lines at or above the given level (for instance the warnings of an operation whose
   * failure the caller handles) until the returned state is closed. Terse and verbose lines below
   * it still go in.
   *
   * @param level The lowest level to leave out.
   *
   * @return The state that restores the previous level when closed.
   */
  public LevelState pushLevel(final Level level)
  {
    LevelState state = new LevelState(m_suppressedLevel);
    m_suppressedLevel = level;
    return state;
  }

  /**
   * @return The buffer the lines are written to.
   */
  public StringBuilder getBuffer()
  {
    return m_buffer;
  }

  /**
   * Logs the gathered lines, if any, as one message at the terse level.
   */
  @Override
  public void close()
  {
    if (null != m_logger && 0 != m_buffer.length()) {
      int end = m_buffer.length();
      while (end > 0 && '\n' == m_buffer.charAt(end - 1)) {
        end--;
      }
      m_logger.log(m_terseLevel, m_buffer.substring(0, end));
      m_buffer.setLength(0);
    }
  }

  /**
   * The level left in place by {@link LogMessageBuilder#pushLevel(Level)}, restored on close.
   */
  public final class LevelState
      implements AutoCloseable
  {
    private final Level m_previous;

    private LevelState(final Level previous)
    {
      m_previous = previous;
    }

    @Override
    public void close()
    {
      m_suppressedLevel = m_previous;
    }
  }
}

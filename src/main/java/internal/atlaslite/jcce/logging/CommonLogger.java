package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger that components are given to write their diagnostic text to.
 */
public interface CommonLogger
{
  /**
   * @param level A log level.
   *
   * @return {@code true} if a message at this level would be logged.
   */
  boolean isLoggable(Level level);

  /**
   * Logs a message.
   *
   * @param level The level of the message.
   * @param message The message text.
   */
  void log(Level level, String message);
}

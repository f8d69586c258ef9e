package internal.atlaslite.jcce.i18n.resources.localization;

import java.util.logging.Level;

/**
 * Builds a {@link LoggableMessage}.
 */
public class LoggableMessageBuilder
{
  private final String m_message;

  private final LoggableMessage.CallerInfo m_callerInfo;

  private Level m_level;

  /**
   * @param message  The message text.
   * @param callerInfo  {@code true} to record the code that creates the message: the first caller
   *                    outside this builder and the exception constructors.
   */
  public LoggableMessageBuilder(
    final String message,
    final boolean callerInfo)
  {
    m_message    = message;
    m_callerInfo = callerInfo
        ? new LoggableMessage.CallerInfo(findCaller(), Thread.currentThread().getName())
        : new LoggableMessage.CallerInfo(null, null);
  }

  private static String findCaller()
  {
    return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
        .filter(f -> LoggableMessageBuilder.class != f.getDeclaringClass()
                     && !Throwable.class.isAssignableFrom(f.getDeclaringClass()))
        .findFirst()
        .map(f -> f.toStackTraceElement().toString())
        .orElse(null));
  }

  /**
   * @param level  The level of the message; INFO if not set.
   *
   * @return This builder.
   */
  public LoggableMessageBuilder level(final Level level)
  {
    m_level = level;
    return this;
  }

  /**
   * @return The message.
   */
  public LoggableMessage build()
  {
    return new LoggableMessage(m_message, m_level, null, m_callerInfo);
  }
}

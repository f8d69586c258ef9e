package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.logging.Level;

/**
 * Stack trace helpers.
 */
public final class StackUtil
{
	private StackUtil()
	{
	}

	/**
	 * @param error the throwable, may be null
	 * @param maxFrames the most frames to return
	 * @return the innermost frames of the throwable's stack, at most maxFrames; empty for null
	 */
	public static String[] getStackTrace(final Throwable error, final int maxFrames)
	{
		if (null == error)
		{
			return new String[0];
		}
		final StackTraceElement[] frames = error.getStackTrace();
		final String[] stack = new String[Math.min(maxFrames, frames.length)];
		for (int i = 0; i < stack.length; i++)
		{
			stack[i] = frames[i].toString();
		}
		return stack;
	}

	/**
	 * @param error the throwable, may be null
	 * @param maxFrames the most frames shown for it and for each of its causes
	 * @return a dump of the throwable, its first frames and its causes, one line each; nothing for null
	 */
	public static HasBuildString toBuildString(final Throwable error, final int maxFrames)
	{
		return (out, indent) ->
		{
			for (Throwable t = error; null != t; t = t.getCause())
			{
				out.append(StringUtil.getSpaces(indent)).append((t == error) ? "" : "Caused by: ").append(t).append('\n');
				for (String frame : getStackTrace(t, maxFrames))
				{
					out.append(StringUtil.getSpaces(indent + 1)).append("at ").append(frame).append('\n');
				}
			}
			return out;
		};
	}

	/**
	 * Logs the message and the throwable with its first frames at WARNING, if the logger takes it.
	 *
	 * @param message the message
	 * @param error the throwable
	 * @param logger the logger
	 */
	public static void logThrowable(final String message, final Throwable error, final CommonLogger logger)
	{
		if (logger.isLoggable(Level.WARNING))
		{
			logger.log(Level.WARNING, toBuildString(error, 10).buildString(new StringBuilder(message).append('\n'), 1)
					.toString());
		}
	}

	/**
	 * Appends the label and, under it, the throwable with its first frames to a log builder's message.
	 *
	 * @param builder the log builder
	 * @param label the label
	 * @param error the throwable
	 * @param indent the indent
	 */
	public static void logThrowable(final LogMessageBuilder builder, final String label, final Throwable error,
			final int indent)
	{
		StringUtil.toString(builder, label, toBuildString(error, 10), indent);
	}
}

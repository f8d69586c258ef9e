package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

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
		final String[] stack = new String[Math.max(0, Math.min(maxFrames, frames.length))];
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
}

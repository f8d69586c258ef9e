package internal.atlaslite.jcce.logging.driver.javautil.impl;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Passes the message of a record through as it is, the driver having formatted it; only a line
 * ending is added when the message has none.
 */
public class JavaUtilFlowThruFormatter
		extends Formatter
{
	@Override
	public String format(final LogRecord record)
	{
		String message = record.getMessage();
		return (0 == StringUtil.terminatedByHowManyCrLf(message)) ? message + '\n' : message;
	}
}

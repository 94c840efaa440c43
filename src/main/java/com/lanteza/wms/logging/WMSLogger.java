/*
 * Wraps a java.util.logging Logger: debug calls map to FINE, info calls to INFO and error calls to
 * SEVERE, and isDebugEnabled lets callers skip building FINE messages.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger;

	/**
	 * This constructor is package-private, so only code in this package, such as WMSLoggerFactory,
	 * can build a logger.
	 */
	WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String msg)
	{
		logger.fine(msg);
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	// an event line: message, stream, category, event, status and context
	public void info(String msg, IMediaStream stream, String category, String event, int status, String context)
	{
		// The parts are joined with single spaces; stream must be non-null because its name is
		// read.
		logger.info(msg + " " + stream.getName() + " " + category + " " + event + " " + status + " " + context);
	}

	public void error(String msg, Throwable t)
	{
		logger.log(Level.SEVERE, msg, t);
	}
}

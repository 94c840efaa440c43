/*
 * Makes a new WMSLogger on every call, wrapping the java.util.logging logger named after the
 * class.
 */
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	// null gives the root logger
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(Logger.getLogger(cls == null ? "" : cls.getName()));
	}
}

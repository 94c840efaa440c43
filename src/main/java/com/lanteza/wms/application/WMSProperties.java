/*
 * Reads a boolean property: a missing name gives def, and any value but a trimmed "true" (any
 * case) gives false.
 */
package com.lanteza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties
{
	public boolean getPropertyBoolean(String name, boolean def)
	{
		String value = getProperty(name);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}

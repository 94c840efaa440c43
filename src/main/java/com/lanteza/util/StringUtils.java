/*
 * Pads integers to a fixed width with String.format, using leading zeros for hex and leading
 * spaces for decimal.
 */
package com.lanteza.util;

public class StringUtils
{
	public static String intToHexStr(int value, int width)
	{
		return String.format("%0" + width + "x", value);
	}

	public static String intToStr(int value, int width)
	{
		return String.format("%" + width + "d", value);
	}
}

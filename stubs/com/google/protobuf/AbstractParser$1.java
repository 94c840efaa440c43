package com.google.protobuf;

// stand-in for the helper through which the code hides its own strings: decodes nothing, hands back what it is given
public class AbstractParser$1
{
	public static String equals(int key, String s)
	{
		return s;
	}
}

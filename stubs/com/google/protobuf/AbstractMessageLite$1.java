package com.google.protobuf;

// stand-in for the helper through which the code hides its own strings: decodes nothing, hands back what it is given
public class AbstractMessageLite$1
{
	public static String startsWith(String s, int key, int key2)
	{
		return s;
	}
}

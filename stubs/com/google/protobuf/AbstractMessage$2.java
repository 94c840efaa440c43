package com.google.protobuf;

// stand-in for the helper through which the code hides its own strings: decodes nothing, hands back what it is given
public class AbstractMessage$2
{
	public static String toString(String s, int key)
	{
		return s;
	}
}

/*
 * Records one output batch: its byte size, the bytes written so far and any named extra values.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

// one batch of interleaved output handed to the client's connection
public class RTPResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	/**
	 * RTPWriteListener sets size and sent directly; while sent is below size, part of the batch is
	 * still unwritten.
	 */
	long size = 0;
	long sent = 0;

	public Object getInfo(String name)
	{
		return info.get(name);
	}

	public void putInfo(String name, Object value)
	{
		info.put(name, value);
	}

	public long getSent()
	{
		return sent;
	}

	public long getSize()
	{
		return size;
	}
}

/*
 * Maps names to streams: adding a second stream with the same name replaces the first, and an
 * unknown name gives null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private Map<String, IMediaStream> streams = new HashMap<String, IMediaStream>();

	public IMediaStream getStream(String name)
	{
		return streams.get(name);
	}

	public void addStream(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
	}
}

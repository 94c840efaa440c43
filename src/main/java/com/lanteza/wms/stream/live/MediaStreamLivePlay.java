/*
 * Links a play handler to its client stream, which LivePlayer reads through getParent for the
 * context in its reset log line.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public class MediaStreamLivePlay implements IMediaStreamPlay
{
	private IMediaStream parent;

	public MediaStreamLivePlay(IMediaStream parent)
	{
		this.parent = parent;
	}

	public IMediaStream getParent()
	{
		return parent;
	}
}

/*
 * Reads media packets from a source starting at a saved position. getStreamPosition and
 * setStreamPosition save and restore where reading stands, and writePackets appends packets from
 * there on and moves the position past them.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.List;

public interface IMediaReader
{
	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition position);

	// appends the packets from the position on up to the write control's max timecode
	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeBuffer, IMediaStream stream);
}

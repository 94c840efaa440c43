/*
 * Reads FLV tags in order from a random-access file, keeping the byte offset of the next tag;
 * writePackets advances it, and the position methods save and restore it. The constructor skips
 * the file header to reach the first tag. getDuration reads the last tag's timecode from the back
 * of the file, which moves the file pointer but not the offset. writePackets reads whole tags
 * until one has a timecode past the write control's maximum or the file runs out.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.List;

// FLV file: header, then tags (type, size, timecode with its extension byte, stream id, data, previous tag size)
public class MediaReaderFLV implements IMediaReader
{
	// a file offset
	private static class Position implements IMediaReaderStreamPosition
	{
		private long offset;

		private Position(long offset)
		{
			this.offset = offset;
		}
	}

	private RandomAccessFile file;
	private long offset;

	public MediaReaderFLV(File path) throws IOException
	{
		file = new RandomAccessFile(path, "r");
		// Bytes 5 to 8 hold the header length; with the 9-byte header the tests write, adding 4
		// puts the first tag at offset 13.
		file.seek(5);
		// header length, then the first previous tag size
		offset = file.readInt() + 4;
	}

	// the last tag's timecode; the file's last four bytes hold that tag's size
	public long getDuration() throws IOException
	{
		file.seek(file.length() - 4);
		// The trailing size is 11 plus the data length, so subtracting it from the file length
		// lands 4 bytes into the last tag, right on its timecode: a final tag with 2 data bytes
		// gives 13, and the seek goes 13 bytes back from the end.
		file.seek(file.length() - file.readInt());
		return readTimecode();
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return new Position(offset);
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		offset = ((Position)position).offset;
	}

	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeBuffer, IMediaStream stream)
	{
		try
		{
			// At least an 11-byte tag header must remain; a shorter tail ends the read.
			while (offset + 11 <= file.length())
			{
				file.seek(offset);
				int type = file.readUnsignedByte();
				int size = readInt24();
				long tc = readTimecode();

				// stop in front of the first later packet
				if (tc > writeControl.getMaxTC())
					break;

				byte[] data = new byte[size];
				// Skips the 3-byte stream id that sits between the timecode and the data.
				file.skipBytes(3);
				file.readFully(data);
				packets.add(new AMFPacket(type, tc, data));
				// The next tag starts after 11 header bytes, the data and the 4-byte previous-tag
				// size.
				offset += 11 + size + 4;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private int readInt24() throws IOException
	{
		return (file.readUnsignedShort() << 8) | file.readUnsignedByte();
	}

	private long readTimecode() throws IOException
	{
		// The 24 low timecode bits come first, and the extension byte supplies the top 8 bits of
		// the millisecond value.
		return readInt24() | (file.readUnsignedByte() << 24);
	}
}

/*
 * Holds one media packet: its tag type, byte size, sequence number, absolute timecode and data.
 * The size-only constructor leaves data null, so getData can return null there while getFirstByte
 * returns 0. The data constructor takes the size from the array length and needs a non-null array.
 */
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private int size;
	/**
	 * Set by MediaStream.addPacket to the packet's index in the play list.
	 */
	private long seq = 0;
	private long absTimecode = 0;
	private byte[] data = null;

	// src, the stream the packet comes from, is not kept
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.size = size;
	}

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
		this.size = data.length;
	}

	public int getType()
	{
		return type;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return data;
	}

	// first data byte, 0 when there is none
	public int getFirstByte()
	{
		// Masking with 0xff makes bytes from 0x80 up read as 128 to 255 instead of negative
		// values.
		return (data == null || data.length == 0) ? 0 : data[0] & 0xff;
	}
}

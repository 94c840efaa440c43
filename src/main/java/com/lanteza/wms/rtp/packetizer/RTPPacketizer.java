/*
 * Writes each media packet as one or more RTP packets straight to the stream, each with a 12-byte
 * RTP header and, on interleaved tracks, a 4-byte '$' frame in front. The sequence number and SSRC
 * start random for each packetizer. The sequence rises by one per RTP packet and wraps at 65536,
 * while every packet of one frame shares the same timestamp.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Random;

// RTP packets (RFC 3550) with each packet's data as payload, framed on interleaved tracks (RFC 2326 10.12)
public class RTPPacketizer implements IRTPPacketizer
{
	/**
	 * A 2801-byte frame becomes packets of 1400, 1400 and 1 bytes, as the packetizer test checks.
	 */
	public static final int MAX_PAYLOAD = 1400;

	private int payloadType;
	private int clockRate;
	private int sequence;
	private int ssrc;

	public RTPPacketizer(int payloadType, int clockRate)
	{
		Random random = new Random();
		this.payloadType = payloadType;
		this.clockRate = clockRate;
		this.sequence = random.nextInt(0x10000);
		this.ssrc = random.nextInt();
	}

	public int getNextSequence()
	{
		return sequence;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tc)
	{
		byte[] data = amfPacket.getData();
		// Converts ms to clock ticks, so 100 ms at 90000 Hz gives 9000; the multiplication is done
		// in long, and the cast keeps the low 32 bits because RTP timestamps wrap.
		int timestamp = (int)(tc * clockRate / 1000);
		int written = 0;
		int offset = 0;
		try
		{
			// split at MAX_PAYLOAD, marker on the frame's last packet
			do
			{
				int len = Math.min(MAX_PAYLOAD, data.length - offset);
				offset += len;
				// 16 bytes covers the 4-byte frame and the 12-byte header; on a plain track only
				// 12 + len bytes are filled, and position, not capacity, sets what gets written.
				ByteBuffer packet = ByteBuffer.allocate(16 + len);
				if (track.isInterleaved())
					packet.put((byte)'$').put((byte)track.getChannel()).putShort((short)(12 + len));
				// Version 2 with no padding, extension or CSRC; the marker bit is set once offset
				// has reached the end of the data.
				packet.put((byte)0x80).put((byte)((offset == data.length ? 0x80 : 0) | payloadType));
				packet.putShort((short)sequence).putInt(timestamp).putInt(ssrc);
				packet.put(data, offset - len, len);
				out.write(packet.array(), 0, packet.position());
				written += packet.position();
				sequence = (sequence + 1) & 0xffff;
			}
			while (offset < data.length);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return written;
	}

	// packets are written as they are made
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return 0;
	}
}

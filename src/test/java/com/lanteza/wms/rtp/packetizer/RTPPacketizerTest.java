/*
 * Checks RTPPacketizer's output byte by byte. parse splits interleaved output into frames. The
 * test sends a frame just over two payloads long and checks how it is split, numbered, timestamped
 * and marked, then sends a small packet on a plain track. The RTP player tests reuse parse.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerTest
{
	// the interleaved frames of out: '$', channel, length, then the RTP packet from byte 4
	public static List<ByteBuffer> parse(byte[] out)
	{
		List<ByteBuffer> frames = new ArrayList<ByteBuffer>();
		// pos moves on by the limit of the last slice, which is 4 plus that frame's length field.
		for (int pos = 0; pos < out.length; pos += frames.get(frames.size() - 1).limit())
		{
			assertEquals('$', out[pos]);
			// The length field is read unsigned, and the slice starts at '$', so index 1 is the
			// channel and index 4 begins the RTP header.
			frames.add(ByteBuffer.wrap(out, pos, 4 + (ByteBuffer.wrap(out).getShort(pos + 2) & 0xffff)).slice());
		}
		return frames;
	}

	@Test
	public void splitsFramesAndMarksTheLastPacket()
	{
		RTPPacketizer packetizer = new RTPPacketizer(96, 90000);
		int firstSeq = packetizer.getNextSequence();
		// 2 * 1400 + 1 = 2801 bytes, which is two full payloads and one byte, so three packets.
		byte[] data = new byte[2 * RTPPacketizer.MAX_PAYLOAD + 1];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// 1000 ms at 90000 Hz gives timestamp 90000 on every packet.
		int written = packetizer.handleAMFPacket(out, null, new RTPTrack(packetizer, true, 4), new AMFPacket(9, 1000, data), 1000);

		assertEquals(out.size(), written);
		List<ByteBuffer> packets = parse(out.toByteArray());
		assertEquals(3, packets.size());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++)
		{
			ByteBuffer packet = packets.get(i);
			assertEquals(4, packet.get(1));
			assertEquals(0x80, packet.get(4) & 0xff);
			assertEquals((i == 2 ? 0x80 : 0) | 96, packet.get(5) & 0xff);
			assertEquals((firstSeq + i) & 0xffff, packet.getShort(6) & 0xffff);
			assertEquals(90000, packet.getInt(8));
			// Every packet carries the same SSRC as the first one.
			assertEquals(packets.get(0).getInt(12), packet.getInt(12));
			// Payloads start after the 16 framing and header bytes, and joined back together they
			// must equal the input.
			payload.write(packet.array(), packet.arrayOffset() + 16, packet.limit() - 16);
		}
		assertArrayEquals(data, payload.toByteArray());
		assertEquals((firstSeq + 3) & 0xffff, packetizer.getNextSequence());

		// no framing on a track that is not interleaved
		out.reset();
		// A 12-byte header plus 2 data bytes with no framing gives 14, and the first byte is the
		// RTP version byte instead of '$'.
		assertEquals(14, packetizer.handleAMFPacket(out, null, new RTPTrack(packetizer, false, 4), new AMFPacket(8, 20, new byte[2]), 20));
		assertEquals(0x80, out.toByteArray()[0] & 0xff);
	}
}

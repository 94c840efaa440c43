/*
 * Drives RTPPlayer for a client stream named live against a published stream of the same name and
 * checks what each play call writes. play turns one call's output into "channel:first two payload
 * bytes@RTP timestamp" for each packet, so every expectation lists the packets in order. playFile
 * writes a real FLV file for on-demand play. The tests cover VOD throttling and its end, live
 * start at the newest key frame with codec config, pause and close, drops when the client falls
 * behind, client filters, peeking, sequence numbers and debug logging.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerTest;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaReaderFLV;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTPPlayerTest
{
	/**
	 * Frame types 1, 2 and 3 sit in the high nibble with 7 in the low nibble, and AUDIO has 10 in
	 * its high nibble; a second byte of 0 makes the packet codec config in MediaStream.addPacket.
	 */
	private static final int KEY = 0x17, INTER = 0x27, DISPOSABLE = 0x37, AUDIO = 0xaf;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MediaStreamMap streams = new MediaStreamMap();
	private MediaStream client = new MediaStream(streams, "live", 1, 1);
	/**
	 * Client ids are 1 and 0 under the same name; only live is added to the map, so a lookup by
	 * name finds the published stream.
	 */
	private MediaStream live = new MediaStream(streams, "live", 0, 1);
	private RTPStream rtpStream = new RTPStream(new RTPSession());
	private RTPPlayer player = new RTPPlayer(new MediaStreamLivePlay(client));
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The player fills these counters across calls; the tests check the values at indexes 0, 3 and
	 * 7.
	 */
	private long stats[] = new long[8];

	@Before
	public void setUp()
	{
		rtpStream.setVideoTrack(new RTPTrack(new RTPPacketizer(96, 90000), true, 0));
		rtpStream.setAudioTrack(new RTPTrack(new RTPPacketizer(97, 44100), true, 2));
		rtpStream.setStreamStarted(true);
		client.setRTPStream(rtpStream);
		streams.addStream(live);
		player.init(client, streams);
	}

	private static AMFPacket packet(int type, long tc, int firstByte, int secondByte)
	{
		// The second byte separates codec config (0) from media (1) and appears in the play output
		// after the first byte.
		return new AMFPacket(type, tc, new byte[] {(byte)firstByte, (byte)secondByte});
	}

	private void publish(AMFPacket... packets)
	{
		// Each publish sets the live flag; the file tests never set it.
		rtpStream.setLive(true);
		for (AMFPacket amfPacket : packets)
			live.addPacket(amfPacket);
	}

	// an FLV file of the packets, played on demand to its last timecode
	private void playFile(AMFPacket... packets) throws Exception
	{
		File file = folder.newFile();
		try (FileOutputStream flv = new FileOutputStream(file))
		{
			// Signature, version 1, flags 5, header length 9, then a zero first previous-tag size,
			// so tags start at 13 as MediaReaderFLV expects.
			flv.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
			for (AMFPacket amfPacket : packets)
			{
				int size = amfPacket.getSize();
				long tc = amfPacket.getAbsTimecode();
				// The type, the 24-bit size, the low 24 timecode bits and the extension byte;
				// allocate leaves the last 3 bytes zero for the stream id.
				flv.write(ByteBuffer.allocate(11).put((byte)amfPacket.getType()).put((byte)(size >> 16)).putShort((short)size)
						.put((byte)(tc >> 16)).putShort((short)tc).put((byte)(tc >> 24)).array());
				flv.write(amfPacket.getData());
				// The previous-tag size, 11 plus the data length, is what getDuration uses to find
				// the last tag.
				flv.write(ByteBuffer.allocate(4).putInt(11 + size).array());
			}
		}
		MediaReaderFLV reader = new MediaReaderFLV(file);
		rtpStream.setMediaReader(reader);
		rtpStream.setVODPlayLen(reader.getDuration());
	}

	// what one play call writes: channel, first two payload bytes and RTP timestamp of each packet
	private String play()
	{
		out.reset();
		int sent = player.play(out, null, null, null, stats);
		// The byte count returned must match the bytes written.
		assertEquals(out.size(), sent);
		String packets = "";
		for (ByteBuffer frame : RTPPacketizerTest.parse(out.toByteArray()))
			packets += String.format(" %d:%02x%02x@%d", frame.get(1), frame.get(16), frame.get(17), frame.getInt(8));
		return packets.trim();
	}

	@Test
	public void vodPlaySendsUpToTheThrottledTimeAndStopsAtThePlayLength() throws Exception
	{
		playFile(packet(9, 0, KEY, 1), packet(8, 0, AUDIO, 1), packet(9, 100, INTER, 1), packet(8, 300, AUDIO, 1));

		// The first call sends only the packets at 0 ms: video on channel 0 and audio on channel
		// 2, both with timestamp 0.
		assertEquals("0:1701@0 2:af01@0", play());
		assertEquals(2, stats[0]);
		assertEquals(1, stats[3]);
		assertFalse(client.isPlayStopped());

		// half a second later
		player.resetVODThrottling(0);
		// 100 ms of video gives 9000 and 300 ms of audio gives 300 * 44.1 = 13230; sending the
		// last tag stops the client with no play-stop log event and records 300 as the last VOD
		// timecode.
		assertEquals("0:2701@9000 2:af01@13230", play());
		assertEquals(2, stats[3]);
		assertTrue(client.isPlayStopped());
		assertFalse(client.isSendPlayStopLogEvent());
		assertEquals(300, rtpStream.getVODLastTimeTC());

		player.resetVODThrottling(0);
		// Once play has ended, a further call writes nothing.
		assertEquals("", play());
	}

	@Test
	public void livePlayStartsAtTheNewestKeyFrameWithCodecConfig()
	{
		publish(packet(9, 0, KEY, 0), packet(8, 0, AUDIO, 0), packet(9, 0, KEY, 1), packet(8, 10, AUDIO, 1),
				packet(9, 40, INTER, 1), packet(9, 80, KEY, 1), packet(8, 90, AUDIO, 1), packet(9, 120, INTER, 1));
		// Play starts at the key frame at 80 ms: video config and key frame at 7200, then audio
		// config and the audio at 90 ms at 3969, then the inter frame at 120 ms (10800); config
		// packets take the timestamp of the packet they precede.
		String start = "0:1700@7200 0:1701@7200 2:af00@3969 2:af01@3969 0:2701@10800";
		assertEquals(start, play());

		publish(packet(9, 160, INTER, 1));
		// Only the newly published frame follows: 160 * 90 = 14400.
		assertEquals("0:2701@14400", play());
		// With nothing new published, nothing is sent.
		assertEquals("", play());

		rtpStream.setResetPlayStream(true);
		// The reset replays from the newest key frame, and the replay now includes the frame at
		// 160.
		assertEquals(start + " 0:2701@14400", play());

		// the newest key frame is older than the instant-on buffer time: its codec config still goes first
		publish(packet(8, 200, AUDIO, 1), packet(8, 5000, AUDIO, 1));
		rtpStream.setResetPlayStream(true);
		// The key frame itself is left out, but its config goes first at 200 ms (18000 video, 8820
		// audio); the audio at 200 ms is sent, then the audio at 5000 ms gives 5000 * 44.1 =
		// 220500.
		assertEquals("0:1700@18000 2:af00@8820 2:af01@8820 2:af01@220500", play());
	}

	@Test
	public void nothingIsSentWhilePausedNotStartedOrClosed()
	{
		// Paused, not started and closed each block all output on their own.
		publish(packet(9, 0, KEY, 1), packet(8, 0, AUDIO, 1));
		rtpStream.setPaused(true);
		assertEquals("", play());
		rtpStream.setPaused(false);
		rtpStream.setStreamStarted(false);
		assertEquals("", play());
		rtpStream.setStreamStarted(true);
		client.close();
		assertEquals("", play());
	}

	@Test
	public void clientBehindLosesInterFramesThenAudio()
	{
		// The listener is driven by hand to stand for a connection that has written only part of
		// its batch.
		RTPWriteListener writeListener = rtpStream.getSession().getRTPWriteListener();
		publish(packet(9, 0, KEY, 1), packet(8, 0, AUDIO, 1), packet(8, 2000, AUDIO, 1));
		// 2000 ms of audio at 44100 Hz gives 88200.
		assertEquals("0:1701@0 2:af01@0 2:af01@88200", play());
		// the connection has written half of this batch
		writeListener.batchTaken(out.size());
		writeListener.batchSent(out.size() / 2);

		publish(packet(9, 6500, INTER, 1), packet(8, 6500, AUDIO, 1));
		// 6500 ms gives 585000 for video and 286650 for audio, and both packets are still sent.
		assertEquals("0:2701@585000 2:af01@286650", play());

		// 3500 ms behind: key frames only
		publish(packet(9, 6540, INTER, 1), packet(9, 6560, DISPOSABLE, 1), packet(9, 6580, KEY, 1), packet(8, 9700, AUDIO, 1));
		// The inter and disposable frames are dropped, while the key frame at 6580 (592200) and
		// the audio at 9700 (427770) pass.
		assertEquals("0:1701@592200 2:af01@427770", play());
		assertEquals(2, stats[7]);

		// 6700 ms behind: no video, no audio
		publish(packet(9, 9800, KEY, 1), packet(8, 9800, AUDIO, 1));
		assertEquals("", play());
		// The counter at index 7 moves from 2 to 3 after this call.
		assertEquals(3, stats[7]);
	}

	@Test
	public void clientFiltersKeepKeyFramesAndDropAudio()
	{
		// -3 keeps key frames only, and audio is switched off.
		client.setReceiveVideoFPS(-3);
		client.setReceiveAudio(false);
		publish(packet(9, 0, KEY, 1), packet(9, 40, INTER, 1), packet(8, 50, AUDIO, 1), packet(9, 60, DISPOSABLE, 1), packet(9, 80, KEY, 1));
		// Only the two key frames are sent, at 0 ms and at 80 ms (7200).
		assertEquals("0:1701@0 0:1701@7200", play());
		assertEquals(2, stats[7]);
	}

	@Test
	public void peekLeavesTheReaderAndResetThrottlingRestartsTheClock() throws Exception
	{
		playFile(packet(9, 0, KEY, 1), packet(8, 0, AUDIO, 1), packet(9, 100, INTER, 1), packet(8, 1800, AUDIO, 1),
				packet(9, 2500, INTER, 1));
		// Peeking to 100 ms returns the tags at 0, 0 and 100, including the one exactly at the
		// limit.
		List<AMFPacket> peeked = player.peekVODPackets(rtpStream, 100);
		List<Long> timecodes = new ArrayList<Long>();
		for (AMFPacket amfPacket : peeked)
			timecodes.add(amfPacket.getAbsTimecode());
		assertEquals("[0, 0, 100]", timecodes.toString());

		// the clock starts at 1400, half a second ago
		player.resetVODThrottling(1400);
		// Play still starts at 0, so peeking left the reader's position alone; 1400 plus half a
		// second lets the audio at 1800 (79380) through and holds the video at 2500.
		assertEquals("0:1701@0 2:af01@0 0:2701@9000 2:af01@79380", play());
	}

	@Test
	public void nextSequencesMoveOnByThePacketsWritten() throws Exception
	{
		// 3000 bytes of video need three RTP packets (1400, 1400 and 200 bytes), and the audio
		// needs one.
		playFile(new AMFPacket(9, 0, new byte[3000]), packet(8, 0, AUDIO, 1));
		int video = player.getNextVideoSequence();
		int audio = player.getNextAudioSequence();
		play();
		assertEquals((video + 3) & 0xffff, player.getNextVideoSequence());
		assertEquals((audio + 1) & 0xffff, player.getNextAudioSequence());
	}

	@Test
	public void timecodeDebugLinesAreLoggedWithDebugOn()
	{
		List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				records.add(record);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger root = Logger.getLogger("");
		Logger livePlayerLogger = Logger.getLogger(LivePlayer.class.getName());
		Level rootLevel = root.getLevel();
		root.addHandler(handler);
		root.setLevel(Level.FINE);
		// FINE is enabled on both the root logger and the LivePlayer logger, and the finally block
		// restores both.
		livePlayerLogger.setLevel(Level.FINE);
		try
		{
			player.init(client, streams);
			publish(packet(9, 0, KEY, 1));
			play();
		}
		finally
		{
			root.removeHandler(handler);
			root.setLevel(rootLevel);
			livePlayerLogger.setLevel(null);
		}
		boolean logged = false;
		for (LogRecord record : records)
			logged |= record.getLoggerName().isEmpty() && record.getLevel() == Level.FINE && record.getMessage().contains(live.getContextStr());
		assertTrue(logged);
	}
}

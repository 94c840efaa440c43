/*
 * Runs an RTPPlayer over an FLV file and writes the interleaved RTP output to a file, one step
 * every 40 ms. In VOD mode the player reads the file itself through the RTPStream's reader. In
 * live mode the loop reads the packets that are due by elapsed time and publishes them into a
 * second MediaStream of the same name, which sits in the shared MediaStreamMap. After each play
 * call the batch is reported to the session's write listener, first as taken and then as sent.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizer;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaReaderFLV;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// stands in for the server: plays an FLV file to one client over interleaved RTP, written to a file
public class RTPPlayExample
{
	public static void main(String[] args) throws Exception
	{
		// Two arguments are required; a third argument equal to "live" switches to live
		// publishing.
		if (args.length < 2)
		{
			System.err.println("usage: RTPPlayExample in.flv out.rtp [live]");
			System.exit(2);
		}
		boolean live = args.length > 2 && args[2].equals("live");
		String name = new File(args[0]).getName();

		// reader stays null only if opening fails, and in that case the process has already
		// exited.
		MediaReaderFLV reader = null;
		long duration = 0;
		try
		{
			reader = new MediaReaderFLV(new File(args[0]));
			// The duration is the last tag's timecode in ms; it is the VOD play length and the end
			// of the live loop.
			duration = reader.getDuration();
		}
		catch (IOException e)
		{
			System.err.println("cannot read " + args[0] + ": " + e);
			System.exit(1);
		}

		MediaStreamMap streams = new MediaStreamMap();
		// Only liveStream enters the map, so a lookup by this name finds the published stream and
		// not this client stream.
		MediaStream clientStream = new MediaStream(streams, name, 1, 1);
		RTPSession session = new RTPSession();
		RTPStream rtpStream = new RTPStream(session);
		// Video goes on interleaved channel 0 with payload type 96 at 90000 Hz; audio goes on
		// channel 2 with payload type 97 at 44100 Hz.
		rtpStream.setVideoTrack(new RTPTrack(new RTPPacketizer(96, 90000), true, 0));
		rtpStream.setAudioTrack(new RTPTrack(new RTPPacketizer(97, 44100), true, 2));
		rtpStream.setLive(live);
		// The player tests show that nothing is sent until the stream is marked started.
		rtpStream.setStreamStarted(true);
		clientStream.setRTPStream(rtpStream);

		// a live stream published from the file, or the file played on demand
		MediaStream liveStream = new MediaStream(streams, name, 0, 1);
		if (live)
			streams.addStream(liveStream);
		else
		{
			// In VOD mode the player pulls packets from this reader and stops at the play length.
			rtpStream.setMediaReader(reader);
			rtpStream.setVODPlayLen(duration);
		}

		// init puts the player's per-play state back to its start before the loop begins.
		RTPPlayer player = new RTPPlayer(new MediaStreamLivePlay(clientStream));
		player.init(clientStream, streams);

		RTPWriteListener writeListener = session.getRTPWriteListener();
		// One cursor is reused on every pass and its max timecode rises each time; the reader's
		// own offset remembers where the last pass stopped.
		PlaylistCursor publishCursor = new PlaylistCursor();
		long stats[] = new long[8];
		long startTime = System.currentTimeMillis();
		try (OutputStream out = new FileOutputStream(args[1]))
		{
			boolean done = false;
			while (!done)
			{
				long elapsed = System.currentTimeMillis() - startTime;
				if (live)
				{
					// publish the packets that have come due
					List<AMFPacket> due = new ArrayList<AMFPacket>();
					// Tags with timecodes up to elapsed ms are read, and reading stops in front of
					// the first later tag, so each tag is published once.
					publishCursor.getWriteControl().setMaxTC(elapsed);
					reader.writePackets(due, publishCursor, publishCursor.getWriteControl(), publishCursor.getWriteResults(), null, null);
					for (AMFPacket amfPacket : due)
						liveStream.addPacket(amfPacket);
				}

				ByteArrayOutputStream batch = new ByteArrayOutputStream();
				// play writes into a fresh buffer and returns its byte count; the same stats array
				// is passed on every call, so its counters add up over the run.
				int sent = player.play(batch, null, null, null, stats);
				if (batch.size() > 0)
				{
					// Reporting the batch as taken and then as fully sent makes the last tracker's
					// sent value equal its size.
					writeListener.batchTaken(batch.size());
					batch.writeTo(out);
					writeListener.batchSent(batch.size());
				}

				// Live play ends once the elapsed time passes the duration and a call writes
				// nothing; VOD play ends when the client stream is marked stopped, which the
				// player tests show happens at the play length.
				done = live ? (elapsed > duration && sent == 0) : clientStream.isPlayStopped();
				// Elapsed time comes from the wall clock, so a slow pass simply publishes more
				// packets on the next pass.
				Thread.sleep(40);
			}
		}
		System.out.println("stats " + Arrays.toString(stats));
		// Each next sequence has moved on from its random start by the number of RTP packets that
		// track wrote, modulo 65536.
		System.out.println("next RTP sequence: video " + player.getNextVideoSequence() + ", audio " + player.getNextAudioSequence());
	}
}

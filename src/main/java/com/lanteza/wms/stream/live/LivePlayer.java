/*
 * Keeps the play state of one client following a live stream: settings for instant-on start,
 * buffer fill, latency and how far behind the client may fall, plus the last sequence number and
 * timecodes sent. init and resetInternal put the per-play fields back to their start values,
 * synchronized on lock unless skipLock is set. The helpers copy the published list, fetch its last
 * key frame and test frame types against a filter mask.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class LivePlayer
{
	// what was sent in one play call, with the timecodes it spans
	public static class LiveTracker
	{
		/**
		 * A static counter: each new tracker takes the next value (0, 1, 2 and so on) across all
		 * players.
		 */
		private static long nextTrackerSeq = 0;

		public long firstTC = -1;
		public long lastTC = -1;
		public long totalLen = 0;
		public long trackerSeq = nextTrackerSeq++;
	}

	protected IMediaStreamPlay stream;
	protected Object lock = new Object();

	protected boolean isDebugLog = false;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean instantOn = true;
	protected long instantOnBufferTime = 3000;
	protected boolean waitForBufferFill = false;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStartTime = -1;
	protected int maximumLiveLatency = 3000;
	protected boolean waitForKeyFrame = false;
	protected double playLen = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;

	protected boolean sendFirstKeyFrame = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;

	/**
	 * -1 means nothing has been sent yet; reset puts these back to -1.
	 */
	protected long lastSeq = -1;
	protected long lastTC = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastSendTime = -1;

	// how far behind, in ms, an interleaved client may fall before frames or audio are dropped
	protected long behindDropDFrames = 1000;
	/**
	 * The thresholds rise in order, so disposable frames are dropped first and audio last; the
	 * player tests show that at 3500 ms behind only key frames and audio still pass.
	 */
	protected long behindDropPFrames = 2000;
	protected long behindDropKFrames = 4000;
	protected long behindDropAudio = 6000;
	protected boolean disableLowBandwidthThrottling = false;
	protected LiveTracker lastSentLiveTracker = null;
	protected long trackerStartSeq = 0;
	protected long trackerBufferTime = 0;
	/**
	 * All three filter bits are set, so testVideoFrame passes key, inter and disposable frames.
	 */
	protected int lastTCFilter = 7;
	protected long lastTCOffset = 0;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Resets under the lock without logging; the stream arguments are not used here.
		resetInternal(false, false);
	}

	// play state back to start
	protected void resetInternal(boolean reportNetStatus, boolean skipLock)
	{
		if (!skipLock)
		{
			synchronized(lock)
			{
				reset(reportNetStatus);
			}
		}
		else
			reset(reportNetStatus);
	}

	private void reset(boolean reportNetStatus)
	{
		// Only per-play fields are reset; settings such as the drop thresholds and lastTCFilter
		// are kept across resets.
		lastSeq = -1;
		sendFirstKeyFrame = true;
		sendFirstVideoFrame = true;
		sendFirstAudioFrame = true;
		playlistEnd = false;
		bufferEmptyOnce = false;
		lastTC = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentLiveTracker = null;

		// The reset is logged at INFO with the client's context string only when reportNetStatus
		// is true, and that path needs stream.getParent() to be set.
		if (reportNetStatus)
			WMSLoggerFactory.getLogger(LivePlayer.class).info("play reset: " + stream.getParent().getContextStr());
	}

	// a copy of the live stream's play list
	protected List<AMFPacket> getPlayPackets(IMediaStream playStream)
	{
		// Copying means later appends by the publisher do not change the list being walked.
		return new ArrayList<AMFPacket>(playStream.getPlayPackets());
	}

	protected AMFPacket getLastKeyFrame(IMediaStream playStream)
	{
		return playStream.getLastKeyFrame();
	}

	// filter bits: 0 key, 1 inter, 2 disposable inter
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		// The high nibble is the frame type: type 1 maps to bit 0, 2 to bit 1, 3 to bit 2, and any
		// other type fails. For example, first byte 0x27 with filter 1 is type 2, needs bit 1, and
		// is dropped.
		int frameType = (firstByte >> 4) & 0x0f;
		return frameType >= 1 && frameType <= 3 && (filter & (1 << (frameType - 1))) != 0;
	}
}

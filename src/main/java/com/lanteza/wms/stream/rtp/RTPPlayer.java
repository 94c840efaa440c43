/*
 * RTPPlayer feeds an RTP client session with AMF packets. For live streams it reads the play
 * stream's buffer, and for VOD it reads a media reader that is paced by wall-clock time; each
 * audio, video or data packet is handed to the RTP packetizer of the matching track. The play
 * entry points lead to playAll, which first works under the shared lock: it picks a start packet,
 * applies startup buffering and instant-on rules, and for interleaved sessions sets frame dropping
 * from how far the client lags. It then sends packets one per lock acquisition and finally flushes
 * the packetizers and records tracker data. startVODStreaming creates the VOD cursor state lazily,
 * and resetInternal clears it.
 */
package com.lanteza.wms.stream.rtp;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer {

	/**
	 * Stays -1 until setRTPTargetAudioPacketSeq sets it, and resetInternal puts it back to -1.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	/**
	 * Wall-clock milliseconds from which elapsed real time is added to vodStartTC; it is -1 until
	 * the first playAll that gets past the pause and start checks sets it to the current time.
	 */
	private long vodThrottleTime = -1;
	/**
	 * Media timecode where VOD pacing starts. startVODStreaming takes it from the RTP stream, and
	 * resetVODThrottling moves it.
	 */
	private long vodStartTC = -1;
	/**
	 * Latest maximum timecode that playAll asked the VOD reader for; it is -1 before the first VOD
	 * read, and peekVODPackets and resetVODThrottling continue from it.
	 */
	private long vodCurrentTC = -1;
	/**
	 * A non-null cursor marks that VOD reading has begun, so startVODStreaming builds the cursor,
	 * buffer, control and results only once per reset.
	 */
	private PlaylistCursor cursor = null;
	/**
	 * Eight-element scratch array that is passed to the reader's writePackets together with the
	 * cursor.
	 */
	private long writeBuffer[] = null;
	private PlaylistWriteControl writeControl = null;
	private PlaylistReaderWriteResults writeResults = null;

	private long sequenceOffset = 0;
	
	/**
	 * Per-track timing state for optional packet logging. The first 30 packets of a track only
	 * re-anchor the wall start and start timecode. Each later packet logs drift = wallStart +
	 * (sendTC - startTC) - now. Example: wallStart 1000, startTC 5000, sendTC 5400, now 1390 gives
	 * drift 10, so the packet's timecode is 10 ms ahead of real time.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallStart = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long audioWallStart = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		/**
		 * Time of the previous playAll poll, used to log the gap between polls; -1 means no poll
		 * yet.
		 */
		long lastPollTime = -1;
	}
	/**
	 * Non-null only when init enables it, and every timecode logging branch checks it first.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	
	/**
	 * Turns off key-frame waiting and enhanced seek and caches the debug-log flag. It creates the
	 * timecode logging state when a boolean stream property is true or debug logging is on.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		super.waitForKeyFrame = false;
		super.isEnhancedSeekCapable = false;
		
		super.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		// A null stream skips the property check, which leaves timecodeDebug null.
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			if (props != null 
					&& (props.getPropertyBoolean(AbstractMessage$2.toString("", -62 - 59), false) || super.isDebugLog)) 
			{
				this.timecodeDebug = new PacketTimecodeDebug();
			}
		}		
	}

	public RTPPlayer(
			IMediaStreamPlay streamPlay
		)
	{
		super(streamPlay);
	}

	/**
	 * Starts nothing and always returns true; packets go out only through the play overloads that
	 * take an OutputStream.
	 */
	public boolean play(IMediaStream playStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Set the RTP target audio packet sequence number.
	 * 
	 * @param targetPacketSeq  Target RTP audio packet sequence number
	 * 
	 */
	public void setRTPTargetAudioPacketSeq(long targetPacketSeq)
	{
		targetAudioSeq = targetPacketSeq;
	}

	/**
	 * Set the RTP target video packet sequence number.
	 * 
	 * @param targetPacketSeq  Target RTP video packet sequence number
	 * 
	 */
	public void setRTPTargetVideoPacketSeq(long targetPacketSeq)
	{
		targetVideoSeq = targetPacketSeq;
	}

	/**
	 * Resolves tracks the same way playAll does, where a combined stream track serves as both
	 * tracks. Returns the video packetizer's next sequence number, or 1 when there is no video
	 * track or packetizer.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack multiTrack = null;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		
		IRTPPacketizer packetizerVideo = null;
		IRTPPacketizer packetizerAudio = null;

		multiTrack = rtpStream.getStreamTrack();
		
		if (multiTrack != null)
		{
			videoTrack = multiTrack;
			audioTrack = multiTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}	

		if (videoTrack != null)
			packetizerVideo = videoTrack.getRTPPacketizer();
		if (audioTrack != null)
			packetizerAudio = audioTrack.getRTPPacketizer();

		int ret = 1;
		if (packetizerVideo != null)
			ret = packetizerVideo.getNextSequence();
		return ret;
	}
	
	/**
	 * Same track resolution as getNextVideoSequence, but returns the audio packetizer's next
	 * sequence number, or 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack multiTrack = null;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		
		IRTPPacketizer packetizerVideo = null;
		IRTPPacketizer packetizerAudio = null;

		multiTrack = rtpStream.getStreamTrack();
		
		if (multiTrack != null)
		{
			videoTrack = multiTrack;
			audioTrack = multiTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}	

		if (videoTrack != null)
			packetizerVideo = videoTrack.getRTPPacketizer();
		if (audioTrack != null)
			packetizerAudio = audioTrack.getRTPPacketizer();

		int ret = 1;
		if (packetizerAudio != null)
			ret = packetizerAudio.getNextSequence();

		return ret;
	}
	
	/**
	 * Clears the VOD and target state under the lock before the parent reset, so the next VOD poll
	 * sees a null cursor and startVODStreaming rebuilds everything from the stream's start
	 * timecode.
	 */
	@Override
	protected void resetInternal(boolean reportNetStatus, boolean skipLock)
	{
		synchronized(super.lock)
		{
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			vodThrottleTime = -1;
			vodStartTC = -1;
			vodCurrentTC = -1;
			cursor = null;
			writeBuffer = null;			
			writeControl = null;
			writeResults = null;			
			
			super.resetInternal(reportNetStatus, skipLock);
		}
	}
	

	/**
	 * Calling this again is harmless because it acts only while cursor is null. Turning off
	 * buffer-fill waiting, instant-on and key-frame waiting makes playAll skip both its startup
	 * buffering check and its instant-on start search for VOD.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(super.lock)
		{
			// only proceed if VOD streaming has not started
			if (cursor == null)
			{
				vodStartTC = rtpStream.getVODStartTimeTC();
				vodCurrentTC = -1;
				super.playLen = rtpStream.getVODPlayLen();
	
				cursor = new PlaylistCursor();
				writeBuffer = new long[8];
				writeControl = cursor.getWriteControl();
				writeResults = cursor.getWriteResults();
				
				super.waitForBufferFill = false;
				super.instantOn = false;
				super.waitForKeyFrame = false;
			}
		}
	}

	/**
	 * Returns packets from the current VOD position up to the current or start timecode plus
	 * timeOffsetTC, without moving the reader. Example: vodStartTC 10000, vodCurrentTC -1 and
	 * offset 2000 give a limit of 12000; once vodCurrentTC is 15000 the limit is 17000.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long timeOffsetTC)
	{
		long startTC = -1;
		ArrayList<AMFPacket> amfPackets = new ArrayList<AMFPacket>();

		synchronized(super.lock)
		{
			startVODStreaming(rtpStream);
			
			startTC = vodStartTC;
			if (vodCurrentTC >= 0)
				startTC = vodCurrentTC;
			
			startTC += timeOffsetTC;
			// The limit is set on the writeControl that playAll shares, and it stays in place
			// until the next playAll sets a new one.
			writeControl.setMaxTC(startTC);
			IMediaReader reader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition pos = reader.getStreamPosition();
			reader.writePackets(amfPackets, cursor, writeControl, writeResults, writeBuffer, null);
			// Restoring the saved position makes the next playAll read the same packets again.
			reader.setStreamPosition(pos);
		}

		return amfPackets;
	}

	/**
	 * Re-anchors VOD pacing at the last requested timecode, or at timeTC if nothing has been read
	 * yet.
	 */
	public void resetVODThrottling(long timeTC)
	{
		synchronized(super.lock)
		{
			vodStartTC = timeTC;
			if (vodCurrentTC >= 0)
				vodStartTC = vodCurrentTC;
			
			// Setting the throttle time 500 ms in the past puts the next limit 500 ms ahead at
			// once. Example: vodCurrentTC 30000 and a poll right away give a limit of 30500.
			vodThrottleTime = System.currentTimeMillis()-500;
		}
	}
	
	/**
	 * Returns the sum of what the packetizers' handleAMFPacket and flushPackets report. It returns
	 * 0 when the stream is closed, the playlist has ended, the stream is paused or not started, a
	 * live play has no play stream, there are no packets, the buffer is not full enough, nothing
	 * is new, or setup throws.
	 */
	protected int playAll(
			IMediaStream playStream,
			OutputStream outConn,
			AMFObj inFlvObj,
			AMFObj inMetaObj,
			AMFObj inMetaObjFlipVH,
			long stats[])
	{
		int sent = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		// playlistEnd is set below once a packet timecode reaches playLen, and from then on every
		// call returns here.
		if (playlistEnd)
			return 0;

		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPSession rtpSession = rtpStream.getSession();
		
		boolean live = false;

		List<AMFPacket> playPackets = null;
		AMFPacket lastKeyFrame = null;
		AMFPacket firstKeyFrame = null;

		// get current time in milliseconds
		long currentTime = System.currentTimeMillis();
		
		// True when either track is interleaved. This turns on the write-listener lag tracking
		// that drives frame dropping.
		boolean isInterleaved = false;

		IRTPPacketizer packetizerAudio = null;
		IRTPPacketizer packetizerVideo = null;
		IRTPPacketizer packetizerMulti = null;

		RTPTrack multiTrack = rtpStream.getStreamTrack();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;

		// A combined stream track serves as both the audio and the video track, and its packetizer
		// becomes packetizerMulti, which gates the sending of data packets.
		if (multiTrack != null)
		{
			videoTrack = multiTrack;
			audioTrack = multiTrack;
			packetizerMulti = multiTrack.getRTPPacketizer();
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}

		if (videoTrack != null)
		{
			packetizerVideo = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				isInterleaved = true;
		}

		if (audioTrack != null)
		{
			packetizerAudio = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				isInterleaved = true;
		}

		// timecode of the last audio or video packet that was sent
		long lastSentTC = -1;
		// 7 allows all frames, lower values drop frames when the client is behind
		int frameFilterType = 7;
		// Both values change only in the interleaved lag check; otherwise behindMS stays 0 and is
		// stored in lastTCOffset.
		boolean useBehindDropAudioFilter = false;
		long behindMS = 0;
		
		LiveTracker liveTracker = null;	
		RTPWriteListener writeListener = null;
		// Key under which this player's LiveTracker is stored on, and read back from, the write
		// listener's response trackers; it joins a fixed prefix with the client's src.
		String trackerName = AbstractMessage$2.toString("", 35 + (4 + 35) + 4)+stream.getParent().getSrc();

		// Both values are set under the lock during setup and then used by the send loop, which
		// takes the lock again for each packet.
		int startIndex = 0;
		int packetsLen = 0;
		
		try
		{
			synchronized(super.lock)
			{
				// A pending reset request runs resetInternal once and then clears the flag, so
				// later polls do not reset again.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				live = rtpStream.isLive();
				boolean paused = rtpStream.isPaused();
				boolean streamStarted = rtpStream.isStreamStarted();
	
				// return if the play stream is paused, or if not started
				if (paused || !streamStarted || (live && playStream == null))
				{
					return 0;
				}
	
				// set the vodThrottleTime if not set
				if (vodThrottleTime < 0)
					vodThrottleTime = currentTime;
				
				if (live)
				{
					// The live path reads from the play stream's buffer. Its lastKeyFrame decides
					// whether the startup buffering check may wait for a key frame.
					playPackets = getPlayPackets(playStream);
					lastKeyFrame = playStream.getLastKeyFrame();
				}
				else
				{
					startVODStreaming(rtpStream);
					// The VOD limit advances with real time. Example: vodStartTC 60000, throttle
					// time 1000 and now 3500 give a limit of 62500, so the reader releases 2.5 s
					// of media.
					long startTC = vodStartTC+(currentTime-vodThrottleTime);

					writeControl.setMaxTC(startTC);
					
					// Remembered so that resetVODThrottling and peekVODPackets continue from the
					// latest limit.
					vodCurrentTC = startTC;					
					playPackets = new ArrayList<AMFPacket>();
										
					rtpStream.getMediaReader().writePackets(playPackets, cursor, writeControl, writeResults, writeBuffer, null);
				}
				
				// Logs the gap since the previous poll and, for live only, the sequence of the
				// newest buffered packet; it logs at debug level when debug logging is on and at
				// info otherwise.
				if (timecodeDebug != null)
				{
					long timeSinceLastPoll = 0;
					
					if (timecodeDebug.lastPollTime >= 0)
						timeSinceLastPoll = currentTime - timecodeDebug.lastPollTime;
					
					timecodeDebug.lastPollTime = currentTime;
					long lastPollSeq = 0;
					if (live && playPackets != null)
					{
						int numPackets = playPackets.size();
						if (numPackets > 0)
							lastPollSeq = playPackets.get(numPackets-1).getSeq();
					}
					String msg = AbstractParser$1.equals(7 * 49, "")+
							(playStream == null ? CodedInputStream$1.split(57 * 17, "") : playStream.getContextStr())+
							AbstractParser$1.equals(68 + (31 + (68 + 31)), "")+timeSinceLastPoll+
							AbstractMessageLite$1.startsWith("", 55 * 21, 69)+lastPollSeq;
					
					if (super.isDebugLog)
						WMSLoggerFactory.getLogger(null).debug(msg);
					else
						WMSLoggerFactory.getLogger(null).info(msg);
				}

				if( playPackets == null )
				{
					return 0;
				}

				packetsLen = playPackets.size();
	
				// return if there is no data to send
				if( packetsLen <= 0 )
				{
					// Records that an empty buffer was seen. The instant-on start search then runs
					// only while waitForBufferFill is set.
					super.bufferEmptyOnce = true;
					return 0;
				}
				
				// Before the first send, the current receive-audio and receive-video flags are
				// saved so that later changes can be detected per packet.
				if (super.sendFirstKeyFrame)
				{
					super.lastReceiveAudio = stream.getParent().isReceiveAudio();
					super.lastReceiveVideo = stream.getParent().isReceiveVideo();
				}
				
				if (isInterleaved)
				{
					writeListener = rtpSession.getRTPWriteListener();
				}

				// get the first packet.
				AMFPacket amfPacket = playPackets.get(0);
				
				// Startup buffering before the first key frame waits until the buffered timecode
				// span reaches bufferCheckTime. Example: client buffer 3000 and maximum latency
				// 2000 give 2000, so packets spanning 1000 to 2500 return 0. After bufferCheckTime
				// has passed since waiting began, the check is dropped unless
				// waitForBufferKeyFrame is set.
				if (super.waitForBufferFill && super.sendFirstKeyFrame)
				{
					boolean checkBufferFull = true;
					long clientBufferTime = stream.getParent().getBufferTime();
					
					// check the lowest of client buffer time or maximumLiveLatency
					long bufferCheckTime = Math.min(clientBufferTime, super.maximumLiveLatency);

					if (super.waitForBufferFillStartTime == -1)
					{
						super.waitForBufferFillStartTime = currentTime;
					}
					else if ((currentTime-super.waitForBufferFillStartTime) > bufferCheckTime && !super.waitForBufferKeyFrame)
					{	
						checkBufferFull = false;
					}
					
					// check bufferCheckTime > 0 to see if there is a request to disable buffer check
					if (checkBufferFull && bufferCheckTime > 0)
					{
						long lastPacketTC = playPackets.get(packetsLen-1).getAbsTimecode();
						long firstTC = amfPacket.getAbsTimecode();
						// see if we have enough data to send the buffer
						if ((lastPacketTC - firstTC) < bufferCheckTime)
							return 0;

						// While a buffer key frame is required and none is known, the call returns
						// 0 as soon as more than two video packets (type 9) are buffered.
						if (super.waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// bail out if there are more than 2 video packets in the buffer
							int numVideoPackets = 0;

							for (int i = 0; i < packetsLen; ++i)
							{
								if (playPackets.get(i).getType() == 9)
								{
									if (++numVideoPackets > 2)
										break;
								}
							}								
							if (numVideoPackets > 2)
								return 0;
						}
					}
				}

				long seq = amfPacket.getSeq();
				startIndex = 0;
								
				if (live)
				{
					// The live start is the packet right after lastSeq, counted from the first
					// buffered sequence. Example: first seq 100 and lastSeq 104 give index 5. A
					// lastSeq of 90 gives a negative index, clamped to 0. A lastSeq of 150 with 20
					// packets gives 51, which means nothing new.
					startIndex = (super.lastSeq == -1 ? 0 : (int)(super.lastSeq - seq + 1));
					if (startIndex<0)
						startIndex = 0;
					
					// nothing new since the last sent packet
					if (startIndex >= packetsLen)
					{
						return 0;
					}
				}
	
				// The instant-on start search walks from the newest audio or video packet
				// backwards and anchors on the newest timecode. The first older packet that is a
				// key frame, or that lies more than instantOnBufferTime behind, becomes the start.
				// Example: newest 10000 and buffer time 3000, so a non-key packet at 6900 (3100
				// behind) is chosen.
				if ((!super.bufferEmptyOnce || super.waitForBufferFill) && super.instantOn && super.sendFirstKeyFrame)
				{
					long newestTC = -1;
					int foundIndex = -1;
					long minBufferTime = 0;

					super.trackerBufferTime = 0;
	
					// walk buffer backwards from the newest packet to find start point
					for (int i=packetsLen-1;i>=0;i--)
					{
						AMFPacket pkt = playPackets.get(i);
						int pktType = pkt.getType();
						if (pktType != 9 && pktType != 8)
							continue;
	
						long pktTC = pkt.getAbsTimecode();
						long pktSeq = pkt.getSeq();
	
						boolean pktIsKeyFrame = false;
						if (pktType == 9)
						{
							pktIsKeyFrame = FLVUtils.isVideoKeyFrame(pkt);
						}
	
						if (newestTC == -1)
						{
							newestTC = pktTC;
						}
						else if (foundIndex == -1)
						{
							// Updated at each step until a start is found, so it ends as the span
							// from the newest packet to the start; the lag calculation later
							// subtracts it.
							super.trackerBufferTime = (newestTC - pktTC);

							if (super.instantOn)
							{
								if (pktIsKeyFrame || (newestTC-pktTC) > super.instantOnBufferTime)
									foundIndex = i;
							}
							else if (targetAudioSeq >= 0)
							{	
								if (pktSeq >= targetAudioSeq)
									foundIndex = i;
							}
							else if ((newestTC-pktTC) > minBufferTime)
							{
								foundIndex = i;
							}
						}
	
						// Keeps the oldest key frame seen during the walk, which includes a key
						// frame that was chosen as the start.
						if (pktType == 9 && pktIsKeyFrame)
							firstKeyFrame = pkt;
						
						if (foundIndex != -1)
							break;
					}
					
					// we must have a valid startIndex
					startIndex = (foundIndex < 0 ? 0 : foundIndex);
				}
	
				// check for a gap in playlist sequence
				if (live && startIndex == 0 && super.lastSeq != -1)
				{
					AMFPacket firstPacket = playPackets.get(startIndex);
					if (firstPacket.getSeq() != super.lastSeq + 1)
					{
						super.waitForKeyFrame = true;
					}
				}

				// set frame filter based on how far the client is behind
				if (isInterleaved)
				{
					// Lag is measured only when the write listener has a completed tracker
					// carrying this player's info, a previous tracker was sent, and the info is
					// not older than trackerStartSeq.
					RTPResponseTracker lastTracker = writeListener.getLastTracker();
					LiveTracker trackerInfo = (lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerName));
					if (trackerInfo != null && super.lastSentLiveTracker != null && trackerInfo.trackerSeq >= super.trackerStartSeq)
					{
						long trackerSent = lastTracker.getSent();
						long trackerSize = lastTracker.getSize();
						// The last delivered timecode is interpolated from the fraction of bytes
						// written. Example: firstTC 1000, lastTC 2000 and 300 of 1000 bytes sent
						// give 1300. With lastSentLiveTracker.lastTC 5000 and trackerBufferTime
						// 500, behindMS is 3200.
						long trackLastTC = trackerInfo.firstTC + (trackerInfo.lastTC - trackerInfo.firstTC) * trackerSent / trackerSize;
						behindMS = super.lastSentLiveTracker.lastTC - trackLastTC - super.trackerBufferTime;

						if (behindMS > super.behindDropAudio)
							useBehindDropAudioFilter = true;

						// The drop thresholds are tested from key frames down to D frames, and the
						// first one exceeded sets the filter: 0, 1 or 3.
						if (behindMS > super.behindDropKFrames)
							frameFilterType = 0;
						else if (behindMS > super.behindDropPFrames)
							frameFilterType = 1;
						else if (behindMS > super.behindDropDFrames)
							frameFilterType = 3;

						// log a message when filter has changed
						if (super.lastTCFilter != frameFilterType)
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(ByteString$2.subSequence("", 102 + (45 + 102) + 45)
									+ trackerName + CodedInputStream$1.split(21 + (73 + (21 + 73)), "")
									+ super.lastTCFilter + "" + frameFilterType
									+ AbstractMessageLite$1.startsWith("", 1 - -7, 105) + behindMS
									+ CodedInputStream$1.split(45 - -59, "")
									+ super.lastSentLiveTracker.lastTC
									+ ByteString$2.subSequence("", 7 * 47)
									+ trackerInfo.lastTC
									+ ByteString$2.subSequence("", 53 * 43)
									+ super.trackerBufferTime
									+ AbstractMessageLite$1.startsWith("", 30 - 28, 15)
									+ super.lastTC);

						// Saved before the override below, so the debug message fires only when
						// the lag-based filter itself changes.
						super.lastTCFilter = frameFilterType;
						
						// This override restores video frames only; the audio drop flag and
						// lastTCOffset still reflect the measured lag.
						if (super.disableLowBandwidthThrottling)
							frameFilterType = 7;
					}
				}

				super.lastTCOffset = behindMS;
				
				// check for set filter.
				int targetFrameRate = stream.getParent().getReceiveVideoFPS();
				if (targetFrameRate < -1)
				{
					if (targetFrameRate == -2 && frameFilterType == 7)
					{
						frameFilterType = 3;
					}
					else if (targetFrameRate == -3 && (frameFilterType == 7 || frameFilterType == 3))
					{
						frameFilterType = 1;
						super.waitForKeyFrame = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during setup is logged with the first stack frame's class, method,
			// file and line, and nothing is sent.
			String errorLocation = AbstractMessage$2.toString("", -41 - 16);
			if (e != null)
			{
				StackTraceElement[] stackElements = e.getStackTrace();
				if (stackElements != null && stackElements.length > 0)
				{
					errorLocation = stackElements[0].getClassName()+""+
					stackElements[0].getMethodName()+""+
					stackElements[0].getFileName()+""+
					stackElements[0].getLineNumber()+"";
				}
				errorLocation = e.toString()+AbstractMessage$2.toString("", 664 / 145)+errorLocation+"";
			}
			WMSLoggerFactory.getLogger(RTPPlayer.class).error(CodedInputStream$1.split(39 + (53 + (39 + 53)), "")+errorLocation, e);
			return 0;
		}
	
		// Set for every packet examined, whether sent or filtered, and copied to lastSeq at the
		// end, so the next live poll starts after it.
		long lastPacketSeq = -1;
		int i = startIndex;
		boolean sendFinished;
				
		// iterate all packets and send, one packet per lock
		do {
			sendFinished = true;
			// The lock is taken again for each packet, so other threads can act between packets. A
			// reset request seen here, or running out of packets, leads straight to the finishing
			// step.
			synchronized(super.lock)
			{
				if (!rtpStream.isResetPlayStream() && i < packetsLen)
				{
					AMFPacket amfPacket = playPackets.get(i);					

					// Video being switched back on makes video wait for a key frame.
					if (super.lastReceiveVideo != stream.getParent().isReceiveVideo() && stream.getParent().isReceiveVideo())
					{
						super.waitForKeyFrame = true;
					}

					long pktTC = amfPacket.getAbsTimecode();
					long sendTC = 0;
					int pktType = amfPacket.getType();
					boolean sendPacket = false;
	
					switch (pktType)
					{
						case 8:
							// Audio is skipped when the client does not receive audio or the lag
							// is over behindDropAudio. Stats slots 0 and 1 hold audio bytes and
							// count.
							if (!stream.getParent().isReceiveAudio() || useBehindDropAudioFilter)
								break;
							sendTC = pktTC;
								
							// update time stamps
							super.lastTC = sendTC;
							super.lastAudioTC = sendTC;
								
							// update stats
							stats[0] += amfPacket.getSize();
							stats[1]++;
							sendPacket = true;
							break;
	
						case 9:
						{
							if (!stream.getParent().isReceiveVideo())
								break;
	
							int vpTypeCode = amfPacket.getFirstByte();
								
							// Filter 7 passes every frame; other filters let testVideoFrame judge
							// the frame by the packet's first byte.
							boolean allowPacket = (frameFilterType == 7);
								
							if (!allowPacket)
								allowPacket = testVideoFrame(frameFilterType, vpTypeCode);
							if (allowPacket)
							{		
								if (super.waitForKeyFrame)
								{
									// wait until key frame
									if (!FLVUtils.isVideoKeyFrame(amfPacket))
										break;
									
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(AbstractMessageLite$1.startsWith("", -22 - 10, 3));
									super.waitForKeyFrame = false;
								}
								
								sendTC = pktTC;
								
								// update time stamps
								super.lastTC = sendTC;
								super.lastVideoTC = sendTC;
																
								// update stats
								stats[2] += amfPacket.getSize();
								stats[3]++;
								sendPacket = true;
								break;
							}

							// Video rejected by the filter is counted in stats slots 6 and 7
							// instead of 2 and 3.
							stats[6] += amfPacket.getSize();
							stats[7]++;
							break;
						}
	
						// meta packet
						case 15:
						case 18:
							sendTC = pktTC;

							// update time stamps
							super.lastTC = sendTC;
							super.lastDataTC = sendTC;
							
							// update stats
							stats[4] += amfPacket.getSize();
							stats[5]++;
							sendPacket = true;
							break;
	
						default:
							// Other packet types are logged and not sent; they still advance
							// lastSeq.
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(AbstractMessageLite$1.startsWith("", 975 / 142, 90)+amfPacket.getType());
							break;
					}
	
					if (sendPacket)
					{
						// The first packet that is sent marks play as started, so a stop notice is
						// due later.
						if (!super.sentPlayStart)
						{
							if (super.sendPlayStop)
								super.sendPlayStop = false;
	
							super.sentPlayStart = true;								
							super.sendPlayStop = true;
						}
						
						if (isInterleaved)
						{
							// Collects the first and last timecodes of the packets sent in this
							// call; the finishing step posts them as pending tracker info.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = pktTC;
							}
							liveTracker.lastTC = pktTC;
						}
							
						// For live, the first sent packet takes the last key frame from the play
						// stream if the search found none. The video codec config is sent once at
						// that key frame's timecode, and the key frame is added to the video
						// stats.
						if (super.sendFirstKeyFrame)
						{
							if (live && firstKeyFrame == null)
							{	
								firstKeyFrame = getLastKeyFrame(playStream);
							}
							// if video is not enabled, clear out the cached keyframe
							if (!stream.getParent().isReceiveVideo())
								firstKeyFrame = null;
								
							if (firstKeyFrame != null)
							{
								//send video codec packet
								if (super.sendFirstVideoFrame)
								{
									if (live)
									{
										AMFPacket amfVideoCodecPkt = playStream.getVideoCodecConfigPacket(firstKeyFrame.getAbsTimecode());
										if (amfVideoCodecPkt != null && packetizerVideo != null)
											sent += packetizerVideo.handleAMFPacket(outConn, playStream, videoTrack, amfVideoCodecPkt, sendTC);
									}
									super.sendFirstVideoFrame = false;
								}
								
								// update stats
								stats[2] += firstKeyFrame.getSize();
								stats[3]++;
							}
							
							if (isInterleaved)
							{
								// Lag checks accept only tracker info whose sequence is at or
								// after this start.
								super.trackerStartSeq = liveTracker.trackerSeq;
							}
							super.sendFirstKeyFrame = false;
						}
						else if (super.lastReceiveAudio != stream.getParent().isReceiveAudio())
						{
							AMFPacket amfAudioCodecPkt = new AMFPacket(8, live ? playStream.getSrc() : 0, 0);
							if (amfAudioCodecPkt != null)
							{
								// update stats
								stats[0] += amfAudioCodecPkt.getSize();
								stats[1]++;
							}
						}
	
						// For live, before the first audio or video packet the codec config packet
						// at that packet's timecode is sent first. The flag is then cleared so the
						// config goes out only once.
						if (super.sendFirstAudioFrame || super.sendFirstVideoFrame)
						{
							if (pktType == 8 && super.sendFirstAudioFrame)
							{
								AMFPacket amfAudioCodecPkt = new AMFPacket(8, live ? playStream.getSrc() : 0, 0);
								if (amfAudioCodecPkt != null)
								{
									// update stats
									stats[0] += amfAudioCodecPkt.getSize();
									stats[1]++;
								}
								
								if (live)
								{
									amfAudioCodecPkt = playStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (amfAudioCodecPkt != null && packetizerAudio != null)
										sent += packetizerAudio.handleAMFPacket(outConn, playStream, audioTrack, amfAudioCodecPkt, sendTC);
								}
								super.sendFirstAudioFrame = false;
							}
							else if (pktType == 9 && super.sendFirstVideoFrame)
							{
								if (live)
								{
									AMFPacket amfVideoCodecPkt = playStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (amfVideoCodecPkt != null && packetizerVideo != null)
										sent += packetizerVideo.handleAMFPacket(outConn, playStream, videoTrack, amfVideoCodecPkt, sendTC);
								}
								super.sendFirstVideoFrame = false;
							}
						}

						
						if (pktType == 9)
						{
							if (timecodeDebug != null)
							{
								long currentSystemTimeMillis = System.currentTimeMillis();
								
								// Logging is skipped for the first 30 video packets, which only
								// reset the anchors; after that each packet logs its hex first
								// byte, padded size, timecode, delta from the previous one, wall
								// time and drift.
								if (timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoWallStart = currentSystemTimeMillis;					
									timecodeDebug.videoStartTC = sendTC;
									timecodeDebug.videoLastTC = sendTC;
									timecodeDebug.videoCount++;
								}
								else
								{
									String firstByteStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
									String boxSizeStr = StringUtils.intToStr(amfPacket.getSize(),5);
									long drift = (timecodeDebug.videoWallStart + (sendTC - timecodeDebug.videoStartTC)) - currentSystemTimeMillis;
									String driftStr = String.valueOf(drift);
									if (drift > 0)
										driftStr = " " + drift;
									long delta = sendTC - timecodeDebug.videoLastTC;
									
									String msg = AbstractMessage$2.toString("", 64 + (34 + 64 + 34))+
											(playStream == null ? CodedInputStream$1.split(63 - -47, "") : playStream.getContextStr())+
											CodedInputStream$1.split(41 * 47, "")+firstByteStr+
											ByteString$2.subSequence("", 81 + (81 + 34) + 34)+boxSizeStr+
											AbstractParser$1.equals(-2 - 25, "")+sendTC+""+delta+""+
											currentSystemTimeMillis+""+driftStr;
									
									if (super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(msg);
									else
										WMSLoggerFactory.getLogger(null).info(msg);
									
									timecodeDebug.videoLastTC = sendTC;
								}
							}
	
							if (packetizerVideo != null)
								sent += packetizerVideo.handleAMFPacket(outConn, playStream, videoTrack, amfPacket, sendTC);

							lastSentTC = sendTC;
						}
						else if (pktType == 8)
						{
							if (timecodeDebug != null)
							{
								long currentSystemTimeMillis = System.currentTimeMillis();
								
								// Same anchoring and logging scheme as for video, using the audio
								// fields.
								if (timecodeDebug.audioCount < 30)
								{
									timecodeDebug.audioWallStart = currentSystemTimeMillis;					
									timecodeDebug.audioStartTC = sendTC;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = sendTC;
								}
								else
								{
									String firstByteStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
									String boxSizeStr = StringUtils.intToStr(amfPacket.getSize(),5);
									long drift = (timecodeDebug.audioWallStart + (sendTC - timecodeDebug.audioStartTC)) - currentSystemTimeMillis;
									String driftStr = String.valueOf(drift);
									if (drift > 0)
										driftStr = " " + drift;
									long delta = sendTC - timecodeDebug.audioLastTC;
									
									String msg = AbstractMessageLite$1.startsWith("", 524 / 100, 81)+
											(playStream == null ? AbstractMessageLite$1.startsWith("", 809 / 243, 118) : playStream.getContextStr())+
											AbstractMessageLite$1.startsWith("", 54 + (56 + (56 + 54)), 58)+firstByteStr+
											CodedInputStream$1.split(96 + 27 + 27 + 96, "")+boxSizeStr+
											AbstractParser$1.equals(13 * 9, "")+sendTC+""+delta+""+
											currentSystemTimeMillis+""+driftStr;

									if (super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(msg);
									else
										WMSLoggerFactory.getLogger(null).info(msg);
									
									timecodeDebug.audioLastTC = sendTC;
								}
							}
							if (packetizerAudio != null)
								sent += packetizerAudio.handleAMFPacket(outConn, playStream, audioTrack, amfPacket, sendTC);

							lastSentTC = sendTC;
						}
						else if (pktType == 18 || pktType == 15)
						{
							// Data packets are passed on only when a combined stream track exists.
							if (packetizerMulti != null)
								sent += packetizerAudio.handleAMFPacket(outConn, playStream, multiTrack, amfPacket, sendTC);
						}
						super.lastReceiveAudio = stream.getParent().isReceiveAudio();
						super.lastReceiveVideo = stream.getParent().isReceiveVideo();
					}
					// Saved after every packet, sent or not, so the change checks above compare
					// against the previous packet.
					super.lastReceiveAudio = stream.getParent().isReceiveAudio();
					super.lastReceiveVideo = stream.getParent().isReceiveVideo();
	
					lastPacketSeq = amfPacket.getSeq();

					// stop when we've reached the play length
					if (super.playLen > 0 && sendTC >= Math.round(super.playLen))
					{
						if (stream.getParent().isSendPlayStopLogEvent())
						{
							stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), CodedInputStream$1.split(47 + (32 + (32 + 47)), ""), AbstractParser$1.equals(-27 - 59, ""), 200, stream.getParent().getName());
							stream.getParent().notifyActionStop();
						}
						playlistEnd = true;
					}
					else
					{
						i++;
						sendFinished = false;
					}
				}

				if (sendFinished)
				{
					// Filters 0 and 1 drop frames that later frames depend on, so the next call
					// resumes video at a key frame.
					if (frameFilterType == 0 || frameFilterType == 1)
						super.waitForKeyFrame = true;

					if (lastPacketSeq != -1)
						super.lastSeq = lastPacketSeq;

					// A combined track is flushed once through its packetizer; separate tracks are
					// flushed one by one.
					if (multiTrack != null)
					{
						sent += packetizerVideo.flushPackets(outConn, playStream, multiTrack);
					}
					else
					{
						if (packetizerVideo != null)
							sent += packetizerVideo.flushPackets(outConn, playStream, videoTrack);
						if (packetizerAudio != null)
							sent += packetizerAudio.flushPackets(outConn, playStream, audioTrack);
					}
					
					// VOD reports the last sent audio or video timecode back to the stream.
					if (!live && lastSentTC >= 0)
						rtpStream.setVODLastTimeTC(lastSentTC);
					
					if (super.isDebugLog)
					{
						// update the send time
						long sendTime = System.currentTimeMillis();
						long lastSendTimeDelta = (super.lastSendTime == -1 ? 0 : sendTime - super.lastSendTime);
						super.lastSendTime = sendTime;
						
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(AbstractMessageLite$1.startsWith("", -3 - 43, 73)+super.stream.getParent().getClientId()+AbstractMessage$2.toString("", 55 + (52 + (55 + 52)))+sent+CodedInputStream$1.split(43 * 3, "")+frameFilterType+AbstractMessage$2.toString("", 1344 / 211)+lastSendTimeDelta+AbstractMessage$2.toString("", 53 + 126)+behindMS);
					}
					
					// The tracker carries the total byte count for this call and is stored as
					// pending info under trackerName; the lag check reads it back through
					// getLastTracker in a later call.
					if (isInterleaved && liveTracker != null)
					{
						liveTracker.totalLen = sent;
						super.lastSentLiveTracker = liveTracker;
						writeListener.getPendingTracker().putInfo(trackerName, liveTracker);
					}
					
					return sent;
				}
			}
		} while(!sendFinished);
		
		return sent;
	}


	/**
	 * Passes every argument to playAll unchanged.
	 */
	public int play(
			IMediaStream playStream,
			OutputStream outConn,
			AMFObj inFlvObj,
			AMFObj inMetaObj,
			AMFObj inMetaObjFlipVH,
			long stats[]
			)
	{
		return playAll(playStream, outConn, inFlvObj, inMetaObj, inMetaObjFlipVH, stats);
	}

	/**
	 * A live session plays from the stream registered under this stream's name, and VOD plays with
	 * a null stream. If a live stream is not found, nothing is sent and 0 is returned.
	 */
	public int play( OutputStream outConn, AMFObj inFlvObj, AMFObj inMetaObj, AMFObj inMetaObjFlipVH, long stats[] )
	{
		if (!stream.getParent().isOpen())
			return 0;

		int sent = 0;
		
		RTPStream rtpStream = stream.getParent().getRTPStream();
		IMediaStream liveStream = null;
		
		// get the stream to play from if play is not a VOD
		if (rtpStream.isLive())
			liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		
		if (liveStream != null || !rtpStream.isLive())
			sent += play(liveStream, outConn, inFlvObj, inMetaObj, inMetaObjFlipVH, stats);
		
		return sent;
	}	

}

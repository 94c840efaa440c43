/*
 * Serves as either side of a stream: a client's play stream carries the RTP stream and the
 * client's settings, while a published stream keeps its packet list, its newest key frame and its
 * latest codec config. Publishing goes through addPacket, which numbers packets by their list
 * index, and readers get the list itself. Some getters return fixed values: video is always on and
 * buffer time is 0. The codec config getters ignore the timecode they are given.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.ArrayList;
import java.util.List;

// a client's play stream, or a published live stream
public class MediaStream implements IMediaStream
{
	private MediaStreamMap streams;
	private String name;
	private int clientId;
	private int src;
	private WMSProperties properties = new WMSProperties();
	private RTPStream rtpStream = null;
	private boolean open = true;
	private boolean receiveAudio = true;
	private int receiveVideoFPS = -1;
	private boolean sendPlayStopLogEvent = true;
	/**
	 * Set by notifyActionStop and never cleared; the example loop ends on it in VOD play.
	 */
	private boolean playStopped = false;

	/**
	 * Only ever appended to, and each packet's seq is its index, so seq 5 is playPackets.get(5).
	 */
	private List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	private AMFPacket lastKeyFrame = null;
	private AMFPacket videoCodecConfig = null;
	private AMFPacket audioCodecConfig = null;

	public MediaStream(MediaStreamMap streams, String name, int clientId, int src)
	{
		this.streams = streams;
		this.name = name;
		this.clientId = clientId;
		this.src = src;
	}

	// the publisher's side: codec config is kept aside, all else numbered and appended
	public void addPacket(AMFPacket amfPacket)
	{
		int firstByte = amfPacket.getFirstByte();
		// A packet counts as config when it has at least two bytes and its second byte is 0; for
		// packets built from data, getSize is the data length.
		boolean config = amfPacket.getSize() > 1 && amfPacket.getData()[1] == 0;
		// A video packet with codec id 7 in its low nibble, or an audio packet with format 10 in
		// its high nibble, that is also config replaces the kept config; such a packet never
		// enters the list, and a later one overwrites the earlier.
		if (amfPacket.getType() == 9 && (firstByte & 0x0f) == 7 && config)
			videoCodecConfig = amfPacket;
		else if (amfPacket.getType() == 8 && (firstByte >> 4) == 10 && config)
			audioCodecConfig = amfPacket;
		else
		{
			// seq is set before the add so that it equals the index the packet lands at.
			amfPacket.setSeq(playPackets.size());
			playPackets.add(amfPacket);
			// This is the only place lastKeyFrame is set, so it always holds the newest key frame
			// in the list.
			if (FLVUtils.isVideoKeyFrame(amfPacket))
				lastKeyFrame = amfPacket;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	// video is always asked for here
	public boolean isReceiveVideo()
	{
		return true;
	}

	// no client buffer time is asked for here
	public long getBufferTime()
	{
		return 0;
	}

	/**
	 * Set the video frame rate the client asks for.
	 *
	 * @param receiveVideoFPS  -1 all frames, -2 no disposable frames, -3 key frames only
	 *
	 */
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public void notifyActionStop()
	{
		playStopped = true;
	}

	public boolean isPlayStopped()
	{
		return playStopped;
	}

	public String getName()
	{
		return name;
	}

	public int getClientId()
	{
		return clientId;
	}

	public int getSrc()
	{
		return src;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getContextStr()
	{
		// For example, client 0 publishing "live" gives "0/live".
		return clientId + "/" + name;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return playPackets;
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return videoCodecConfig;
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return audioCodecConfig;
	}
}

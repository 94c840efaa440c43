/*
 * Describes a stream as the player sees it: the client's choices (audio, video, frame filter,
 * buffer time), its RTP state, and its name and ids. For a published stream it also gives the play
 * list, the last key frame and the codec config packets. notifyActionStop marks play as ended, and
 * the play-stop log flag records whether that event still has to be logged.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.List;

public interface IMediaStream
{
	public WMSProperties getProperties();

	public RTPStream getRTPStream();

	public boolean isOpen();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public long getBufferTime();

	public int getReceiveVideoFPS();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public void notifyActionStop();

	public String getName();

	public int getClientId();

	public int getSrc();

	public MediaStreamMap getStreams();

	public String getContextStr();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getVideoCodecConfigPacket(long tc);

	public AMFPacket getAudioCodecConfigPacket(long tc);
}

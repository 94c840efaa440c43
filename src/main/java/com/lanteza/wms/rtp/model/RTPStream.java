/*
 * Holds a client's RTP play settings: the video and audio tracks, the file reader for on-demand
 * play, and the flags that gate and restart play. The fields are plain values read between play
 * calls, so a change such as setPaused or setResetPlayStream takes effect on the next play call.
 * The player tests show that pausing, clearing streamStarted or closing the client each stop all
 * output.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.stream.IMediaReader;

public class RTPStream
{
	private RTPSession session;
	private RTPTrack videoTrack = null;
	private RTPTrack audioTrack = null;
	/**
	 * Stays null unless a caller sets a reader; the example sets one only for VOD play.
	 */
	private IMediaReader mediaReader = null;
	private boolean live = false;
	private boolean paused = false;
	private boolean streamStarted = false;
	/**
	 * The player tests show that setting this makes the next play call restart live play from the
	 * newest key frame.
	 */
	private boolean resetPlayStream = false;
	private double vodPlayLen = 0;
	/**
	 * -1 means nothing has been sent yet; the player tests expect the last sent file timecode
	 * here, for example 300, once VOD play ends.
	 */
	private long vodLastTimeTC = -1;

	public RTPStream(RTPSession session)
	{
		this.session = session;
	}

	public RTPSession getSession()
	{
		return session;
	}

	// one track carrying all media; tracks are separate here
	public RTPTrack getStreamTrack()
	{
		return null;
	}

	public RTPTrack getVideoTrack()
	{
		return videoTrack;
	}

	public void setVideoTrack(RTPTrack videoTrack)
	{
		this.videoTrack = videoTrack;
	}

	public RTPTrack getAudioTrack()
	{
		return audioTrack;
	}

	public void setAudioTrack(RTPTrack audioTrack)
	{
		this.audioTrack = audioTrack;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReader mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isStreamStarted()
	{
		return streamStarted;
	}

	public void setStreamStarted(boolean streamStarted)
	{
		this.streamStarted = streamStarted;
	}

	public boolean isResetPlayStream()
	{
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		this.resetPlayStream = resetPlayStream;
	}

	// play starts at the beginning of the file
	public long getVODStartTimeTC()
	{
		return 0;
	}

	// timecode where VOD play ends, 0 for none
	public double getVODPlayLen()
	{
		return vodPlayLen;
	}

	public void setVODPlayLen(double vodPlayLen)
	{
		this.vodPlayLen = vodPlayLen;
	}

	public long getVODLastTimeTC()
	{
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		this.vodLastTimeTC = vodLastTimeTC;
	}
}

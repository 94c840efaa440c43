/*
 * Binds a packetizer to one track and records whether its packets are framed for interleaving, and
 * on which channel; RTPPacketizer writes the channel only when the track is interleaved.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPTrack
{
	private IRTPPacketizer rtpPacketizer;
	private boolean interleaved;
	private int channel;

	public RTPTrack(IRTPPacketizer rtpPacketizer, boolean interleaved, int channel)
	{
		this.rtpPacketizer = rtpPacketizer;
		this.interleaved = interleaved;
		this.channel = channel;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public boolean isInterleaved()
	{
		return interleaved;
	}

	// interleaved channel number
	public int getChannel()
	{
		return channel;
	}
}

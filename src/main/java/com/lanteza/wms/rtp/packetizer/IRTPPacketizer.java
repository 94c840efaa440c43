/*
 * Turns media packets into RTP output: handleAMFPacket writes one packet, flushPackets writes
 * whatever was held back, and getNextSequence gives the number the next RTP packet will carry.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// each returns the bytes written
public interface IRTPPacketizer
{
	public int getNextSequence();

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tc);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);
}

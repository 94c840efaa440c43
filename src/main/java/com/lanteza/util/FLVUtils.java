/*
 * Detects video key frames: tag type 9 with frame type 1 in the high four bits of the first data
 * byte.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		return amfPacket.getType() == 9 && (amfPacket.getFirstByte() >> 4) == 1;
	}
}

/*
 * Checks testVideoFrame's mask on key, inter and disposable frames: filter 3 keeps key and inter
 * frames, filter 1 keeps key frames only, and filter 0 keeps nothing.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LivePlayerTest
{
	@Test
	public void frameFilterIsABitMaskOverFrameTypes()
	{
		LivePlayer player = new LivePlayer(null);
		int[] frames = {0x17, 0x27, 0x37};
		String kept = "";
		for (int filter : new int[] {3, 1, 0})
			for (int frame : frames)
				kept += player.testVideoFrame(filter, frame) ? "1" : "0";
		assertEquals("110" + "100" + "000", kept);
	}
}

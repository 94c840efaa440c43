/*
 * Owns the single write listener that follows this session's output batches.
 */
package com.lanteza.wms.rtp.model;

public class RTPSession
{
	private RTPWriteListener writeListener = new RTPWriteListener();

	public RTPWriteListener getRTPWriteListener()
	{
		return writeListener;
	}
}

/*
 * Moves output batches through two trackers. The pending tracker gathers info for the next batch,
 * batchTaken seals it with its size as the last batch and starts a new pending tracker, and
 * batchSent adds written bytes to that last batch.
 */
package com.lanteza.wms.rtp.model;

public class RTPWriteListener
{
	private RTPResponseTracker pendingTracker = new RTPResponseTracker();
	private RTPResponseTracker lastTracker = null;

	public RTPResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	// the connection takes the pending batch of size bytes
	public void batchTaken(long size)
	{
		pendingTracker.size = size;
		// batchSent depends on an earlier batchTaken, because lastTracker is null until the first
		// one.
		lastTracker = pendingTracker;
		pendingTracker = new RTPResponseTracker();
	}

	// the connection has written bytes more of the last batch
	public void batchSent(long bytes)
	{
		lastTracker.sent += bytes;
	}
}

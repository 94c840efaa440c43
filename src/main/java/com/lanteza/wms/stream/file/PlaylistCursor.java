/*
 * Bundles one write control and one results object for a reader; the same instances come back on
 * every call, so a max timecode set on the control stays in force for later reads.
 */
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}

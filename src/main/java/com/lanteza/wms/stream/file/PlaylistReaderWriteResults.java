/*
 * Declares an empty results holder with no state.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
}

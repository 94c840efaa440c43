/*
 * Gives a play handler access to the client stream it plays for.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	public IMediaStream getParent();
}

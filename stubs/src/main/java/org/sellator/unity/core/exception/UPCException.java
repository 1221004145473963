/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core.exception;

public class UPCException extends Exception
{
	public UPCException(String message)
	{
		super(message);
	}
}

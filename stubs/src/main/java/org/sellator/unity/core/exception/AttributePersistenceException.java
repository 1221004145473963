/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core.exception;

public class AttributePersistenceException extends Exception
{
	public AttributePersistenceException(String message)
	{
		super(message);
	}

	public AttributePersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core.exception;

public class AuthenticationFailedException extends Exception
{
	public AuthenticationFailedException(String message)
	{
		super(message);
	}
}

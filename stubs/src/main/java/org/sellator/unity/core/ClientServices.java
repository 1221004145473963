/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

/**
 * What the host offers on one connected client.
 */
public interface ClientServices
{
	public String getClientID();

	public void setAttribute(String name, String value, String scope, int flags);

	/**
	 * Sends a message to this client.
	 */
	public void broadcastClient(String message);
}

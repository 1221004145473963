/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

/**
 * What the host offers on one room.
 */
public interface RoomServices
{
	public String getFullyQualifiedRoomID();

	public void setAttribute(String name, String value, int flags);

	public int getNumClients();
}

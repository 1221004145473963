/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

import java.util.ArrayList;

/**
 * The code of a room, which the host calls on the room's events.
 */
public interface RoomListener
{
	public void onRoomInit(RoomServices roomServices);

	public boolean onLogin(ClientServices clientServices, ArrayList args);

	public void onReceiveMessage(Message message);

	public void onAddClient(ClientServices clientServices);

	public void onRemoveClient(ClientServices clientServices);

	public void onClientCountChange(int clients);

	public void onRoomDie();
}

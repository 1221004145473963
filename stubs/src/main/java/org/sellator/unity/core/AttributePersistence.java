/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.sellator.unity.core.exception.AttributePersistenceException;
import org.sellator.unity.core.exception.AuthenticationFailedException;
import org.sellator.unity.core.exception.PersistentClientAlreadyExistsException;
import org.sellator.unity.core.exception.PersistentClientNotFoundException;

/**
 * Keeps the attributes of the server, its rooms and its persistent clients, and the clients' accounts.
 */
public interface AttributePersistence
{
	public boolean init(HashMap attributes);

	public void loadServer(ServerServices serverServices) throws AttributePersistenceException;

	public void storeServer(AttributeList list) throws AttributePersistenceException;

	public void storeRoom(String roomID, AttributeList list) throws AttributePersistenceException;

	public void loadRoom(RoomServices roomServices) throws AttributePersistenceException;

	public void createPersistentClient(ClientServices client, ArrayList args) throws PersistentClientAlreadyExistsException, AttributePersistenceException;

	public void removePersistentClient(ClientServices client, ArrayList args) throws PersistentClientNotFoundException, AttributePersistenceException;

	public void changePersistentClient(ClientServices client, ArrayList args) throws PersistentClientNotFoundException, AuthenticationFailedException, AttributePersistenceException;

	public void loginClient(ClientServices clientServices, ArrayList args) throws PersistentClientNotFoundException, AuthenticationFailedException, AttributePersistenceException;

	/**
	 * @param map the client's attributes: an AttributeList for each scope.
	 */
	public void storeClient(ClientServices client, HashMap map) throws AttributePersistenceException;

	public void cleanup();
}

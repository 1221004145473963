/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

import java.util.HashMap;

import org.sellator.unity.core.exception.ServiceException;

/**
 * A service the host loads at start with the attributes of its settings and unloads at stop.
 */
public interface Service
{
	public void load(HashMap attributes) throws ServiceException;

	public void unload();
}

/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

/**
 * What the host offers on the server itself.
 */
public interface ServerServices
{
	public void setServerAttribute(String name, String value);
}

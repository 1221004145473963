/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

/**
 * A message a client sent to a room.
 */
public class Message
{
	private Object m_parsedObject;
	private ClientServices m_clientServices;
	private long m_timeStamp;

	/**
	 * @param timeStamp the time the host read the message, in milliseconds.
	 */
	public Message(Object parsedObject, ClientServices clientServices, long timeStamp)
	{
		m_parsedObject = parsedObject;
		m_clientServices = clientServices;
		m_timeStamp = timeStamp;
	}

	public Object getParsedObject()
	{
		return m_parsedObject;
	}

	/**
	 * @return the client that sent the message.
	 */
	public ClientServices getClientServices()
	{
		return m_clientServices;
	}

	public long getTimeStamp()
	{
		return m_timeStamp;
	}
}

/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core.upc;

import java.util.ArrayList;

/**
 * A UPC: a call of a method, on a room or, with no room ID, on the server, with its arguments.
 */
public class UPCMessage
{
	private String m_method;
	private String m_roomID = "";
	private ArrayList m_args = new ArrayList();

	public UPCMessage(String method)
	{
		m_method = method;
	}

	public void setRoomID(String roomID)
	{
		m_roomID = roomID;
	}

	public String getRoomID()
	{
		return m_roomID;
	}

	public String getMethod()
	{
		return m_method;
	}

	/**
	 * @param copy true for a copy of the arguments, false for the list itself.
	 */
	public ArrayList getArgs(boolean copy)
	{
		return copy ? new ArrayList(m_args) : m_args;
	}

	/**
	 * @return the wire form, &lt;UPC&gt;&lt;ROOMID&gt;…&lt;/ROOMID&gt;&lt;METH&gt;…&lt;/METH&gt;&lt;ARGS&gt;&lt;ARG&gt;…&lt;/ARG&gt;…&lt;/ARGS&gt;&lt;/UPC&gt;.
	 */
	public String toString()
	{
		StringBuilder upc = new StringBuilder("<UPC><ROOMID>").append(m_roomID);
		upc.append("</ROOMID><METH>").append(m_method).append("</METH><ARGS>");
		for (Object arg : m_args)
			upc.append("<ARG>").append(arg).append("</ARG>");
		return upc.append("</ARGS></UPC>").toString();
	}
}

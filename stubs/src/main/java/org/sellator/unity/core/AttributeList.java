/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

import java.util.ArrayList;

/**
 * The attributes of a server, a room or a client, at most one of each name.
 */
public class AttributeList
{
	private ArrayList m_attributes = new ArrayList();

	public synchronized int size()
	{
		return m_attributes.size();
	}

	public synchronized Attribute getAttribute(int index)
	{
		return (Attribute)m_attributes.get(index);
	}

	/**
	 * Sets an attribute, in place of the one of the same name where there is one.
	 */
	public synchronized void setAttribute(String name, Object value, int flags)
	{
		Attribute attribute = new Attribute(name, value, flags);
		for (int i = 0; i < m_attributes.size(); i++)
		{
			if (getAttribute(i).getName().equals(name))
			{
				m_attributes.set(i, attribute);
				return;
			}
		}
		m_attributes.add(attribute);
	}
}

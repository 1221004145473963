/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

public class Attribute
{
	private String m_name;
	private Object m_value;
	private int m_flags;

	public Attribute(String name, Object value, int flags)
	{
		m_name = name;
		m_value = value;
		m_flags = flags;
	}

	public String getName()
	{
		return m_name;
	}

	public Object getValue()
	{
		return m_value;
	}

	public int getFlags()
	{
		return m_flags;
	}
}

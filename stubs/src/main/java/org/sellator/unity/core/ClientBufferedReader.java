/*
 * Stand-in for the host server's core, which is not part of this project:
 * just what the modules here call, so that they build and run.
 */
package org.sellator.unity.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader for client messages, which end at a NUL character as well as at a line break.
 */
public class ClientBufferedReader extends BufferedReader
{
	/** True after a carriage return, so that a line feed right after it ends no second line. */
	private boolean m_skipLF = false;

	public ClientBufferedReader(Reader in)
	{
		super(in);
	}

	/**
	 * Reads a line ended by a NUL, a line feed, a carriage return or both of the last two.
	 *
	 * @return the line without its end, or null at the end of the stream.
	 */
	public String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = read(); c != -1; c = read())
		{
			boolean skipLF = m_skipLF;
			m_skipLF = (c == '\r');
			if (c == '\n' && skipLF)
				continue;
			if (c == '\0' || c == '\n' || c == '\r')
				return line.toString();
			line.append((char)c);
		}
		return line.length() == 0 ? null : line.toString();
	}
}

/*
 * Checks the policy server end to end: each test loads it with a POLICY_FILE and a PORT attribute
 * as the host would, opens a socket to that port, writes raw bytes and reads everything the server
 * sends until it closes the connection. Bad attributes must make load throw ServiceException.
 */
package org.sellator.unity.opt.policyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sellator.unity.core.exception.ServiceException;

public class PolicyServerTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private PolicyServer m_policyServer = new PolicyServer();

	@Test
	public void servesThePolicyFileOnRequest() throws Exception
	{
		Socket socket = load();
		socket.getOutputStream().write("<policy-file-request/>\0".getBytes());
		// The file on disk has line feeds; the answer has them removed, keeps the tab, and ends
		// with a NUL.
		assertEquals("<cross-domain-policy>\t<allow-access-from domain=\"*\" /></cross-domain-policy>\0", answer(socket));
	}

	@Test
	public void disconnectsAClientAfterThirtyOtherLines() throws Exception
	{
		Socket socket = load();
		socket.getOutputStream().write("hello\n".repeat(31).getBytes());
		// An empty answer means the server closed the connection without sending anything.
		assertEquals("", answer(socket));
	}

	@Test
	public void refusesAMissingPolicyFileOrAPortThatIsNoNumber() throws Exception
	{
		HashMap attributes = new HashMap();
		attributes.put("PORT", String.valueOf(freePort()));
		assertThrows(ServiceException.class, () -> m_policyServer.load(attributes));

		attributes.put("POLICY_FILE", policyFile());
		attributes.put("PORT", "policy");
		assertThrows(ServiceException.class, () -> m_policyServer.load(attributes));
	}

	/**
	 * Loads the PolicyServer as the host does and connects to it.
	 */
	private Socket load() throws Exception
	{
		HashMap attributes = new HashMap();
		attributes.put("POLICY_FILE", policyFile());
		int port = freePort();
		attributes.put("PORT", String.valueOf(port));
		m_policyServer.load(attributes);
		Socket socket = new Socket("localhost", port);
		// Without a timeout, readAllBytes would block forever if the server never closed the
		// socket.
		socket.setSoTimeout(5000);
		return socket;
	}

	private String policyFile() throws Exception
	{
		File file = m_folder.newFile("policy.xml");
		Files.writeString(file.toPath(), "<cross-domain-policy>\n\t<allow-access-from domain=\"*\" />\n</cross-domain-policy>\n");
		return file.getPath();
	}

	/**
	 * @return all the server sends until it closes the connection.
	 */
	private static String answer(Socket socket) throws Exception
	{
		return new String(socket.getInputStream().readAllBytes());
	}

	private static int freePort() throws Exception
	{
		// Port 0 asks the system for a free port, which is released on close so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}

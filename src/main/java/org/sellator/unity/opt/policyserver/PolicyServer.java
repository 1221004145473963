package org.sellator.unity.opt.policyserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.sellator.unity.core.ClientBufferedReader;
import org.sellator.unity.core.Service;
import org.sellator.unity.core.exception.ServiceException;

/**
 * PolicyServer is a Unity Service that serves up the policy
 * file to clients that request it.
 * <br><br>
 * <b>Unity Service attributes:</b>
 * <ol>
 *  <li>POLICY_FILE</li>
 *  <li>PORT</li>
 *  <li>IP (optional)</li>
 * </ol>
 */
public class PolicyServer implements Service, Runnable
{
	private static Logger s_log = Logger.getLogger( PolicyServer.class );

	/** This PolicyServer listeing socket. */
	private ServerSocket m_server;

	/** The thread for this service. */
	private volatile Thread m_thrThis = null;

	/** The policy file name specified in the Config file. */
	private String m_policyFile = null;
	/** The contents of the policy file. */
	private StringBuffer m_contents = null;

	/** Max number of messages per client before disconnecting them. */
	private static int MAX_MESSAGES = 30;

	/** The request the clients sends to ask for the policy file. */
	private static String POLICY_REQUEST_MSG = "<policy-file-request/>";
	private static String CROSS_DOMAIN_MSG = "<cross-domain-request/>";

   /**
    * Loads and starts PolicyServer.
    */
   public void load(HashMap attributes) throws ServiceException
   {
		try
		{
			// Load the policy file contents.
			m_policyFile = (String)attributes.get("POLICY_FILE");
			if (m_policyFile == null)
				throw new ServiceException("POLICY_FILE attribute missing.");

			File policyFile = new File(m_policyFile);
			if (!policyFile.exists() || !policyFile.canRead()) {
				throw new ServiceException("Cannot find policy file [" + m_policyFile + "]");
			} else {
				try {
					BufferedReader fileReader = new BufferedReader(new FileReader(policyFile));
					String line = null;
					m_contents = new StringBuffer(100);
					while((line = fileReader.readLine()) != null) {
						m_contents.append(line);
					}
					fileReader.close();
					m_contents.append('\u0000');
				} catch (IOException e) {
					throw new ServiceException("Error reading file: " + e);
				}
			}

			int port = Integer.parseInt((String)attributes.get("PORT"));
			String ipName = (String)attributes.get("IP");
			InetAddress ip = null;
			if (ipName != null)
				ip = InetAddress.getByName(ipName);

			m_server = new ServerSocket(port, 0, ip);

			if (ip == null)
				s_log.warn("Policy File Server started on port [" + port + "] on all local addresses.");
			else
				s_log.warn("Policy File Server started on port [" + port + "] on address [" + ipName + "].");
		} catch (NumberFormatException e) {
			throw new ServiceException("PORT attribute missing or not a number.");
		} catch (IOException e) {
			throw new ServiceException(e.getMessage());
		}

      m_thrThis = new Thread(this);
      m_thrThis.start();
   }


	/**
	 * The main for this service.
	 */
	public void run()
	{
		try
		{

			while(m_thrThis != null)
			{
				// Accept a client connection and create a client instance.
				Socket socket = m_server.accept();
				new Client(socket);
			}
		} catch (IOException e) {
			// Closed by unload, or accept failed.
			if (m_thrThis != null)
				s_log.error("Error accepting a client in PolicyServer Service.", e);
		} catch (Exception e) {
			s_log.error("Unexpected error in PolicyServer Service main.", e);
		} finally {
			m_thrThis = null;
			try {m_server.close();} catch (IOException ioe) {}
      }
	}


   /**
    * Unloads the PolicyServer.
    */
   public void unload()
   {
		m_thrThis = null;
		try {m_server.close();} catch (IOException e){}
   }


	/**
	 * A class to represent to the connected client.
	 */
	private class Client implements Runnable
	{
		/** This client thread. */
		private Thread m_thrThis = null;
		/** This client socket. */
		private Socket m_socket = null;

		private ClientBufferedReader m_in;
		private PrintWriter m_out;

		/**
		 * Constructor
		 */
		public Client(Socket s)
		{
			m_socket = s;

			try
			{
				m_in = new ClientBufferedReader(
					new InputStreamReader(m_socket.getInputStream()));

				// Everything was created ok so start the thread and return.
				m_thrThis = new Thread(this);
	      } catch (Exception e) {
				s_log.error("Exception creating PolicyService Client.", e);
				return;
			}

			m_thrThis.start();
		}


		/**
   	 * The main method for this Client.
    	 */
		public void run()
		{
			int msgs = 0;
			while(m_thrThis != null)
			{
				try
				{
					String readMessage = null;

					// Read/Drain messages from the client until we get the
					// policy file request, or disconnect the client.
					for(readMessage = m_in.readLine(); readMessage != null; readMessage = m_in.readLine())
					{
						msgs++;

						if (POLICY_REQUEST_MSG.equals(readMessage) ||
							CROSS_DOMAIN_MSG.equals(readMessage)) {

							// We got a policy file request so stop the client.
							m_thrThis = null;

							PrintStream out = new PrintStream(m_socket.getOutputStream(), true);
							out.print(m_contents.toString());
							break;
						}
						else if (msgs > MAX_MESSAGES)
						{
							// We got too many messages without the file request
							//  so disconnect the client.
							s_log.error(MAX_MESSAGES + " received but still no Policy File request so disconnecting client.");
							throw new IOException();
						}
					}
				} catch (IOException e) {
				} catch (Exception e) {
					s_log.error("Unexpected error in a client of PolicyServer Service.", e);
           } finally {
					m_thrThis = null;
				}
			}

			try
			{
				m_in.close();
			} catch (IOException e) {}
			m_in = null;


			try
			{
				m_socket.close();
			} catch (IOException e) {}
			m_socket = null;
		}
	}

}

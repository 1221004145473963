/*
 * Stand-in for the host server, which is not part of this project: it loads the
 * persistence module, the services and the rooms named in a settings file, and
 * takes clients, just far enough that the modules here run as they do in the host.
 */
package org.sellator.unity.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.sellator.unity.core.exception.AttributePersistenceException;
import org.sellator.unity.core.exception.ServiceException;
import org.sellator.unity.core.exception.UPCException;
import org.sellator.unity.core.upc.UPCMessage;
import org.sellator.unity.core.upc.UPCParser;

/**
 * Started with a settings file:
 * <ol>
 *  <li>PORT: the port clients connect to.</li>
 *  <li>ROOMS: fully qualified room IDs, comma-separated; each ID's key names its RoomListener class.</li>
 *  <li>SERVICES: names, comma-separated; each name's key names its Service class.</li>
 *  <li>PERSISTENCE (optional): the AttributePersistence class.</li>
 * </ol>
 * Each key NAME.X of a service or of PERSISTENCE is its attribute X.
 * Messages end at a NUL; a UPC with an empty ROOMID is a call on the server.
 */
public class StandInServer implements ServerServices, Runnable
{
	private static Logger s_log = Logger.getLogger(StandInServer.class);

	private ServerSocket m_server;
	private AttributePersistence m_persistence = null;
	private List m_services = new ArrayList();
	private HashMap m_rooms = new LinkedHashMap();
	private List m_clients = new CopyOnWriteArrayList();
	private AttributeList m_attributes = new AttributeList();
	private int m_lastClientID = 0;

	/**
	 * Opens the client port, then loads the persistence module, the services and the rooms.
	 */
	public StandInServer(Properties settings) throws Exception
	{
		m_server = new ServerSocket(Integer.parseInt(settings.getProperty("PORT").trim()));

		String persistence = settings.getProperty("PERSISTENCE");
		if (persistence != null)
		{
			m_persistence = (AttributePersistence)create(persistence);
			if (!m_persistence.init(attributes(settings, "PERSISTENCE")))
			{
				m_server.close();
				throw new Exception("The persistence module " + persistence + " did not start.");
			}
			m_persistence.loadServer(this);
		}

		for (String name : names(settings, "SERVICES"))
		{
			try
			{
				Service service = (Service)create(settings.getProperty(name));
				service.load(attributes(settings, name));
				m_services.add(service);
			}
			catch (ServiceException e)
			{
				s_log.error("Service " + name + " not loaded: " + e.getMessage());
			}
		}

		for (String id : names(settings, "ROOMS"))
		{
			Room room = new Room(id, (RoomListener)create(settings.getProperty(id)));
			if (m_persistence != null)
				m_persistence.loadRoom(room);
			room.m_listener.onRoomInit(room);
			m_rooms.put(id, room);
		}
		s_log.warn("Server started on port [" + m_server.getLocalPort() + "] with rooms " + m_rooms.keySet() + ".");
	}

	/**
	 * Accepts clients until stop; only this thread creates Connections.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				Connection client = new Connection(m_server.accept());
				m_clients.add(client);
				new Thread(client).start();
			}
		}
		catch (IOException e)
		{
			// The server socket was closed by stop.
		}
	}

	/**
	 * Ends the rooms and the services, and stores the rooms' and the server's attributes.
	 */
	public void stop()
	{
		try {m_server.close();} catch (IOException e) {}
		for (Object room : m_rooms.values())
			((Room)room).m_listener.onRoomDie();
		for (Object service : m_services)
			((Service)service).unload();
		if (m_persistence != null)
		{
			try
			{
				for (Object room : m_rooms.values())
					m_persistence.storeRoom(((Room)room).m_id, ((Room)room).m_attributes);
				m_persistence.storeServer(m_attributes);
			}
			catch (AttributePersistenceException e)
			{
				s_log.error("Attributes not stored.", e);
			}
			m_persistence.cleanup();
		}
		s_log.warn("Server stopped.");
	}

	public void setServerAttribute(String name, String value)
	{
		m_attributes.setAttribute(name, value, 0);
	}

	/**
	 * Runs a call on the server and answers the caller with a UPC of the same method
	 * whose one argument is OK or the exception.
	 */
	private void call(Connection client, UPCMessage upc)
	{
		String method = upc.getMethod();
		ArrayList args = upc.getArgs(false);
		String result = "OK";
		try
		{
			if (method.equals("createPersistentClient"))
			{
				m_persistence.createPersistentClient(client, args);
				client.m_persistent = true;
			}
			else if (method.equals("loginClient"))
			{
				m_persistence.loginClient(client, args);
				client.m_persistent = true;
			}
			else if (method.equals("changePersistentClient"))
				m_persistence.changePersistentClient(client, args);
			else if (method.equals("removePersistentClient"))
				m_persistence.removePersistentClient(client, args);
			else if (method.equals("setAttribute"))
				client.setAttribute((String)args.get(0), (String)args.get(1), (String)args.get(2), 0);
			else if (method.equals("setRoomAttribute"))
			{
				Room room = (Room)m_rooms.get(args.get(0));
				if (room == null)
					throw new UPCException("No room " + args.get(0));
				room.setAttribute((String)args.get(1), (String)args.get(2), 0);
			}
			else if (method.equals("setServerAttribute"))
				setServerAttribute((String)args.get(0), (String)args.get(1));
			else
				throw new UPCException("No server method " + method);
		}
		catch (Exception e)
		{
			result = e.toString();
		}
		UPCMessage answer = new UPCMessage(method);
		answer.getArgs(false).add(result);
		client.broadcastClient(answer.toString());
	}

	private static Object create(String className) throws Exception
	{
		return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}

	private static List<String> names(Properties settings, String key)
	{
		List<String> names = new ArrayList<String>();
		for (String name : settings.getProperty(key, "").split(","))
		{
			if (name.trim().length() > 0)
				names.add(name.trim());
		}
		return names;
	}

	/**
	 * @return each setting NAME.X as attribute X.
	 */
	private static HashMap attributes(Properties settings, String name)
	{
		HashMap attributes = new HashMap();
		for (String key : settings.stringPropertyNames())
		{
			if (key.startsWith(name + "."))
				attributes.put(key.substring(name.length() + 1), settings.getProperty(key));
		}
		return attributes;
	}

	private class Room implements RoomServices
	{
		private String m_id;
		private RoomListener m_listener;
		private AttributeList m_attributes = new AttributeList();

		public Room(String id, RoomListener listener)
		{
			m_id = id;
			m_listener = listener;
		}

		public String getFullyQualifiedRoomID()
		{
			return m_id;
		}

		public void setAttribute(String name, String value, int flags)
		{
			m_attributes.setAttribute(name, value, flags);
		}

		public int getNumClients()
		{
			return m_clients.size();
		}

		/**
		 * Hands on one message at a time.
		 */
		public synchronized void receive(Message message)
		{
			m_listener.onReceiveMessage(message);
		}
	}

	private class Connection implements ClientServices, Runnable
	{
		private Socket m_socket;
		private String m_id;
		private PrintWriter m_out;
		/** The client's attributes: an AttributeList for each scope. */
		private HashMap m_attributes = new HashMap();
		/** True once the client created an account or logged in. */
		private boolean m_persistent = false;

		public Connection(Socket socket) throws IOException
		{
			m_socket = socket;
			m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			m_id = String.valueOf(++m_lastClientID);
		}

		public void run()
		{
			try
			{
				ClientBufferedReader in = new ClientBufferedReader(new InputStreamReader(m_socket.getInputStream()));
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					long timeStamp = System.currentTimeMillis();
					try
					{
						receive(UPCParser.parse(line), timeStamp);
					}
					catch (UPCException e)
					{
						s_log.warn("Client " + m_id + ": " + e.getMessage());
					}
				}
			}
			catch (IOException e)
			{
				// The client is gone.
			}
			finally
			{
				m_clients.remove(this);
				try {m_socket.close();} catch (IOException e) {}
				if (m_persistent)
				{
					try
					{
						m_persistence.storeClient(this, m_attributes);
					}
					catch (AttributePersistenceException e)
					{
						s_log.error("Client " + m_id + " not stored.", e);
					}
				}
			}
		}

		private void receive(UPCMessage upc, long timeStamp)
		{
			String roomID = upc.getRoomID();
			Room room = (Room)m_rooms.get(roomID);
			if (roomID.length() == 0)
				call(this, upc);
			else if (room == null)
				s_log.warn("Client " + m_id + " sent " + upc.getMethod() + " to unknown room [" + roomID + "].");
			else
				room.receive(new Message(upc, this, timeStamp));
		}

		public String getClientID()
		{
			return m_id;
		}

		public void setAttribute(String name, String value, String scope, int flags)
		{
			AttributeList list = (AttributeList)m_attributes.get(scope);
			if (list == null)
			{
				list = new AttributeList();
				m_attributes.put(scope, list);
			}
			list.setAttribute(name, value, flags);
		}

		public synchronized void broadcastClient(String message)
		{
			m_out.print(message);
			m_out.print('\0');
			m_out.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			settings.load(in);
		}
		StandInServer server;
		try
		{
			server = new StandInServer(settings);
		}
		catch (Exception e)
		{
			s_log.fatal("Server not started: " + e);
			System.exit(1);
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.run();
	}
}

/*
 * Runs SQLAttributePersistence against a live MariaDB database: before each test the three tables
 * are dropped and init must recreate them, so every test starts empty. Host records whatever the
 * load methods hand back and prints it as scope[name=value], so results compare as strings, while
 * sql and count open their own root connections to set up or inspect rows directly. The tests
 * cover the logged_in flag, storing and loading of server, room and client attributes, and the
 * account calls with their exceptions.
 */
package org.sellator.unity.opt.sqlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.sellator.unity.core.AttributeList;
import org.sellator.unity.core.ClientServices;
import org.sellator.unity.core.RoomServices;
import org.sellator.unity.core.ServerServices;
import org.sellator.unity.core.exception.AttributePersistenceException;
import org.sellator.unity.core.exception.AuthenticationFailedException;
import org.sellator.unity.core.exception.PersistentClientAlreadyExistsException;
import org.sellator.unity.core.exception.PersistentClientNotFoundException;

/**
 * Runs against the MariaDB database that the system property db.url names.
 */
public class SQLAttributePersistenceTest
{
	private static final String DRIVER = "org.mariadb.jdbc.Driver";
	private static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test");

	private SQLAttributePersistence m_persistence = new SQLAttributePersistence();
	/**
	 * Two hosts with different IDs act as two connections on the same account.
	 */
	private Host m_client = new Host("1");
	private Host m_otherClient = new Host("2");

	@Before
	public void startFromEmptyTables() throws Exception
	{
		sql("DROP TABLE IF EXISTS Attributes, Clients, Rooms");
		assertTrue(m_persistence.init(settings(DRIVER, URL)));
	}

	@Test
	public void initLogsEveryClientOut() throws Exception
	{
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		// Creating an account leaves its client marked as logged in.
		assertEquals(1, count("SELECT COUNT(*) FROM Clients WHERE logged_in = 1"));

		// A fresh instance's init sets logged_in back to 0 on every row, even ones written by
		// another instance.
		assertTrue(new SQLAttributePersistence().init(settings(DRIVER, URL)));
		assertEquals(0, count("SELECT COUNT(*) FROM Clients WHERE logged_in = 1"));
	}

	@Test
	public void initNeedsDriverAndUrl()
	{
		// init reports a missing driver or URL by returning false, not by throwing.
		assertFalse(m_persistence.init(settings(null, URL)));
		assertFalse(m_persistence.init(settings(DRIVER, null)));
	}

	@Test
	public void storesAndLoadsTheServersAttributes() throws Exception
	{
		m_persistence.storeServer(list("motd", "hello"));
		m_persistence.storeServer(list("motd", "bye"));
		Host server = new Host("server");
		m_persistence.loadServer(server);
		// The second store replaces the first, and server attributes arrive in scope "", which
		// prints as just [motd=bye].
		assertEquals("[motd=bye]", server.toString());
	}

	@Test
	public void storesAndLoadsARoomsAttributesAndAnEmptyListDropsTheRoom() throws Exception
	{
		m_persistence.storeRoom("lobby", list("topic", "chess"));
		Host room = new Host("lobby");
		m_persistence.loadRoom(room);
		assertEquals("[topic=chess]", room.toString());

		// Storing an empty list removes the room's row and its attribute rows instead of keeping
		// an empty room.
		m_persistence.storeRoom("lobby", new AttributeList());
		assertEquals(0, count("SELECT COUNT(*) FROM Rooms"));
		assertEquals(0, count("SELECT COUNT(*) FROM Attributes"));
	}

	@Test
	public void createsChangesAndRemovesAnAccount() throws Exception
	{
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		m_persistence.changePersistentClient(m_client, args("bob", "pw", "new"));
		m_persistence.changePersistentClient(m_client, args("bob", "new", "pw"));
		// Arguments are ID, old password, new password; after pw to new and back to pw no row
		// holds either text, so passwords are not kept as given.
		assertEquals(0, count("SELECT COUNT(*) FROM Clients WHERE password_value IN ('pw', 'new')"));

		m_persistence.removePersistentClient(m_client, args("bob"));
		assertEquals(0, count("SELECT COUNT(*) FROM Clients"));
	}

	@Test
	public void loginLoadsTheAttributesThatStoreClientSaved() throws Exception
	{
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		m_client.setAttribute("color", "red", "game", 0);
		// storeClient also clears the logged-in flag set by createPersistentClient; without that
		// the login below would fail with ALREADY_LOGGED_IN.
		m_persistence.storeClient(m_client, m_client.m_scopes);

		m_persistence.loginClient(m_otherClient, args("bob", "pw"));
		// Login hands each stored attribute back through setAttribute with its scope, here game.
		assertEquals("game[color=red]", m_otherClient.toString());
	}

	@Test
	public void refusesBlankAndTakenNames() throws Exception
	{
		assertThrows(AttributePersistenceException.class, () -> m_persistence.createPersistentClient(m_client, args(" ", "pw")));
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		assertThrows(PersistentClientAlreadyExistsException.class, () -> m_persistence.createPersistentClient(m_otherClient, args("bob", "pw")));
	}

	@Test
	public void refusesAWrongPassword() throws Exception
	{
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		// Stored first so that the account is logged out and the wrong password, not the logged-in
		// check, causes the failure.
		m_persistence.storeClient(m_client, m_client.m_scopes);
		assertThrows(AuthenticationFailedException.class, () -> m_persistence.loginClient(m_otherClient, args("bob", "wrong")));
		assertThrows(AuthenticationFailedException.class, () -> m_persistence.changePersistentClient(m_otherClient, args("bob", "wrong", "new")));
	}

	@Test
	public void acceptsAPasswordKeptInPlainTextByAnEarlierVersion() throws Exception
	{
		// A row inserted directly with a plain password must still log in, and a wrong old
		// password must still be refused afterwards.
		sql("INSERT INTO Clients (id_value, password_value, logged_in) VALUES ('bob', 'pw', 0)");
		m_persistence.loginClient(m_client, args("bob", "pw"));
		assertThrows(AuthenticationFailedException.class, () -> m_persistence.changePersistentClient(m_client, args("bob", "wrong", "new")));
	}

	@Test
	public void refusesAnUnknownClient()
	{
		// Each account call on an ID with no row throws PersistentClientNotFoundException.
		assertThrows(PersistentClientNotFoundException.class, () -> m_persistence.loginClient(m_client, args("nobody", "pw")));
		assertThrows(PersistentClientNotFoundException.class, () -> m_persistence.changePersistentClient(m_client, args("nobody", "pw", "new")));
		assertThrows(PersistentClientNotFoundException.class, () -> m_persistence.removePersistentClient(m_client, args("nobody")));
	}

	@Test
	public void refusesAClientThatIsLoggedInAlready() throws Exception
	{
		m_persistence.createPersistentClient(m_client, args("bob", "pw"));
		AttributePersistenceException e = assertThrows(AttributePersistenceException.class, () -> m_persistence.loginClient(m_otherClient, args("bob", "pw")));
		// The reason is told by the message text, not by a separate exception type.
		assertEquals("ALREADY_LOGGED_IN", e.getMessage());
	}

	private static HashMap settings(String driver, String url)
	{
		HashMap settings = new HashMap();
		// HashMap accepts null values, so settings(null, URL) reaches init with DRIVER mapped to
		// null.
		settings.put("DRIVER", driver);
		settings.put("URL", url);
		settings.put("USERNAME", "root");
		settings.put("PASSWORD", "");
		return settings;
	}

	private static ArrayList args(String... args)
	{
		// Copied into an ArrayList, since the interface takes ArrayList and Arrays.asList returns
		// a fixed-size list of another type.
		return new ArrayList(Arrays.asList(args));
	}

	private static AttributeList list(String name, String value)
	{
		AttributeList list = new AttributeList();
		list.setAttribute(name, value, 0);
		return list;
	}

	private static void sql(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(URL, "root", ""); Statement stmt = con.createStatement())
		{
			stmt.execute(sql);
		}
	}

	private static int count(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(URL, "root", ""); ResultSet rs = con.createStatement().executeQuery(sql))
		{
			// A COUNT query always returns exactly one row, so next is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The host's side of a client, a room or the server, keeping the attributes it is given by scope;
	 * a room's and the server's have the scope "".
	 */
	private static class Host implements ClientServices, RoomServices, ServerServices
	{
		private String m_id;
		/**
		 * Scope name to AttributeList, the same shape storeClient expects, so it is passed to it
		 * as is.
		 */
		private HashMap m_scopes = new HashMap();

		public Host(String id)
		{
			m_id = id;
		}

		public String getClientID()
		{
			return m_id;
		}

		public String getFullyQualifiedRoomID()
		{
			return m_id;
		}

		public int getNumClients()
		{
			return 0;
		}

		public void broadcastClient(String message)
		{
		}

		public void setAttribute(String name, String value, String scope, int flags)
		{
			// Creates the scope's list on its first attribute.
			m_scopes.computeIfAbsent(scope, s -> new AttributeList());
			((AttributeList)m_scopes.get(scope)).setAttribute(name, value, flags);
		}

		public void setAttribute(String name, String value, int flags)
		{
			setAttribute(name, value, "", flags);
		}

		public void setServerAttribute(String name, String value)
		{
			setAttribute(name, value, "", 0);
		}

		/**
		 * @return each scope, then its attributes as [name=value, …].
		 */
		public String toString()
		{
			StringBuilder text = new StringBuilder();
			// HashMap order is not fixed, but each test's Host holds one scope, so the text is
			// deterministic.
			for (Object scope : m_scopes.keySet())
			{
				AttributeList list = (AttributeList)m_scopes.get(scope);
				text.append(scope).append('[');
				for (int i = 0; i < list.size(); i++)
					text.append(i > 0 ? ", " : "").append(list.getAttribute(i).getName()).append('=').append(list.getAttribute(i).getValue());
				text.append(']');
			}
			return text.toString();
		}
	}
}

/*
 * Persists server, room and client attributes in a JDBC database with three tables: Rooms, Clients
 * and Attributes, where an Attributes row's type column marks it as a server (3), room (2) or
 * client (1) row and its oid holds the Rooms or Clients id it belongs to. init must run first: it
 * reads the connection settings, loads the driver, creates the tables and clears every logged_in
 * flag. Every other database method opens its own connection through getConnection and releases it
 * in a finally block through closeResources. Between login or creation and storeClient, two maps
 * keyed by client ID, both guarded by locking m_idMap, tie a connected client to its Clients row
 * id and username.
 */
package org.sellator.unity.opt.sqlap;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;
import org.sellator.unity.core.Attribute;
import org.sellator.unity.core.AttributeList;
import org.sellator.unity.core.AttributePersistence;
import org.sellator.unity.core.ClientServices;
import org.sellator.unity.core.RoomServices;
import org.sellator.unity.core.ServerServices;
import org.sellator.unity.core.exception.AttributePersistenceException;
import org.sellator.unity.core.exception.AuthenticationFailedException;
import org.sellator.unity.core.exception.PersistentClientAlreadyExistsException;
import org.sellator.unity.core.exception.PersistentClientNotFoundException;

public class SQLAttributePersistence implements AttributePersistence
{

	/**
	 * The driverClass that will be loaded.
	 */
	private String m_driverClass = null;
	
	/**
	 * The connection URL of the database to connect to.
	 */
	private String m_url = null;
	
	/**
	 * The username for accessing the database.
	 */
	private String m_username = null;
	
	/**
	 * The password to access the database.
	 */
	private String m_password = null;

	/**
	 * Maps client IDs to database PKs IDs of persistent clients.
	 */
	private HashMap m_idMap = new HashMap();
	
	/**
	 * Maps client IDs to usernames of persistent clients.
	 */
	private HashMap m_loginMap = new HashMap();

	/**
	 * Marks a password_value that holds "PBKDF2$salt$hash" in Base64; any other value is a password
	 * kept in plain text by an earlier version.
	 */
	private static final String HASH_PREFIX = "PBKDF2$";
	/**
	 * PBKDF2 iteration count used both when hashing and when verifying; password_value does not
	 * record it, so changing it makes every stored hash fail to match.
	 */
	private static final int HASH_ITERATIONS = 600000;
	/**
	 * Shared generator for the 16-byte salts made in hashPassword.
	 */
	private static SecureRandom s_random = new SecureRandom();

    /**
     * The logger for this class.
     */
    private static Logger s_log = Logger.getLogger(SQLAttributePersistence.class);
	
	/**
	 * Initializes AttributePersistence module.
	 */
	public boolean init(HashMap attributes)
	{
		// Settings come from the keys DRIVER, URL, USERNAME and PASSWORD; USERNAME and PASSWORD
		// may be null and are handed to DriverManager as they are.
		m_driverClass = (String)attributes.get("DRIVER");
		m_url = (String)attributes.get("URL");
		m_username = (String)attributes.get("USERNAME");
		m_password = (String)attributes.get("PASSWORD");
		
		if(m_driverClass != null && m_url != null)
		{
			// Load Class.
			try
			{
				// Loading the class lets a driver that registers itself in its static initializer
				// become reachable through DriverManager.
				Class.forName(m_driverClass);
			}
			catch(ClassNotFoundException e)
			{
				s_log.fatal("Could not Load Class " + m_driverClass + ".", e);
				return false;
			}
		}
		else
		{
			s_log.fatal("SQLAttributePersistence requires DRIVER, URL.");
			return false;
		}
		
		Connection con = null;
		
		try
		{
			con = getConnection();
			// Table creation and the flag reset below are finished by the single commit after
			// them.
			con.setAutoCommit(false);
			
			// Create Rooms table if it does not exist yet.
			String sqlStmt = "CREATE TABLE IF NOT EXISTS Rooms (id INTEGER PRIMARY KEY AUTO_INCREMENT, name VARCHAR(255))";
			Statement stmt = con.createStatement();
			stmt.execute(sqlStmt);
				
			// Create Clients table if it does not exist yet.
			sqlStmt = "CREATE TABLE IF NOT EXISTS Clients (id INTEGER PRIMARY KEY AUTO_INCREMENT, id_value VARCHAR(255), password_value VARCHAR(255), logged_in INTEGER)";							
			stmt = con.createStatement();
			stmt.execute(sqlStmt);
				
			// Create Attributes table if it does not exist yet.
			sqlStmt = "CREATE TABLE IF NOT EXISTS Attributes (id INTEGER PRIMARY KEY AUTO_INCREMENT, type INTEGER, oid INTEGER, name VARCHAR(255), value TEXT, flags INTEGER, scope VARCHAR(255))";
			stmt.execute(sqlStmt);
			
			// Clears the logged_in marks that loginClient and createPersistentClient set, so init
			// expects no client to be logged in when it runs.
			sqlStmt = "UPDATE Clients SET logged_in = 0 WHERE logged_in = 1";
			stmt.execute(sqlStmt);
			
			con.commit();
			
			stmt.close();
			con.close();
			return true;
		}
		catch (Exception e)
		{
			if(con != null)
			{
				try
				{
					con.rollback();
				}
				catch(SQLException er)
				{
					s_log.error("Unable to rollback transaction.", e);
				}
				closeResources(null, null, con);
			}
					
			// Any failure, including a connection error from getConnection, makes init return
			// false.
			s_log.fatal("Fatal Exception in init of SQLAttributePersistence.", e);
			return false;
		}
	}

    // ****************** Server Methods **********************
	/**
	 * Load the server's attributes.
	 *
	 * @param serverServices The server to load the attributes into.
	 *
	 * @throws AttributePersistenceException Thrown if there is some error loading the server.
	 */
	public void loadServer(ServerServices serverServices) throws AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			con = getConnection();
			con.setAutoCommit(true);
	
			// Type 3 selects the server's rows; flags is read but only name and value reach the
			// server.
			ps = con.prepareStatement("SELECT name, value, flags FROM Attributes where type=3");
			rs = ps.executeQuery();
	
			while(rs.next())
			{
				serverServices.setServerAttribute(rs.getString("name"), rs.getString("value"));
			}
		}
		catch(SQLException e)
		{
			s_log.error("Error loading Server.", e);
			throw new AttributePersistenceException("FAILURE");
		}
		finally
		{
			closeResources(ps, rs, con);	
		}
	}

	/**
	 * Stores the server's attributes.
	 *
	 * @param list The server's attributes.
	 *
	 * @throws AttributePersistenceException Thrown if there is an error storing the server.
	 */
	public void storeServer(AttributeList list) throws AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;

		try
		{
			con = getConnection();
			// The delete and all inserts share one transaction, so a failed insert rolls back to
			// the previous server rows.
			con.setAutoCommit(false);			
			// clear out old Server attribute values
			ps = con.prepareStatement("DELETE FROM Attributes WHERE type=3");			
			ps.executeUpdate();
			// Only the statement is closed here; the connection must stay open for the
			// transaction.
			closeResources(ps, null, null);			
			// loop over all attributes in AttributeList and store them
			ps = con.prepareStatement("INSERT INTO Attributes SET type=3, name=?, value=?, flags=?");

			// Only String values are written; other values are skipped, and since the delete
			// removed every server row they are not in the table afterward.
			for(int i=0; i<list.size(); i++)
			{
				Attribute attribute = list.getAttribute(i);
				if (attribute.getValue() instanceof String)
				{
					ps.setString(1, attribute.getName());
					ps.setString(2, attribute.getValue().toString());
					ps.setInt(3, attribute.getFlags());
					
					if(ps.executeUpdate() != 1)
					{
						try
						{
							con.rollback();
						}
						catch(SQLException e)
						{
							; // Do Nothing
						}
					
						throw new AttributePersistenceException("storeServer INSERT");
					}
				}
			}	
			
			con.commit();		
		}
		catch(SQLException e)
		{
			s_log.error("Error persisting Server.", e);
			
			try
			{
				con.rollback();			
			}
			catch(SQLException er)
			{
				s_log.error("Unable to rollback transaction.", er);				
			}
			
			throw new AttributePersistenceException("FAILURE");		
		}
		finally
		{
			closeResources(ps, null, con);	
		}				
	}


    // ****************** Room Methods **********************

	/**
	 * Stores a room's attributes; an empty list removes the room's record.
	 */
	public void storeRoom(String roomID, AttributeList list) throws AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = -1;
		
		try
		{
			// Select Room Info
			con = getConnection();
			con.setAutoCommit(false);
			// Rooms are matched by name, which holds the roomID passed in.
			ps = con.prepareStatement("SELECT id FROM Rooms where name = ?");
			ps.setString(1, roomID);
			rs = ps.executeQuery();
			
			
			if(rs.next())
			{
				// If contains results, note room ID.
				id = rs.getInt("id");
			}
			else
			{
				// With no stored row and an empty list there is nothing to write or remove, so it
				// returns without a commit; the finally block still closes the connection.
				if(list.size() > 0)
				{
					// Otherwise, insert new room.
					ps = con.prepareStatement("INSERT INTO Rooms (name) VALUES (?)");
					ps.setString(1, roomID);
					
					
					if(ps.executeUpdate() != 1)
					{
						try
						{
							con.rollback();
						}
						catch(SQLException e)
						{
							; // Do Nothing
						}
					
						throw new AttributePersistenceException("storeRoom INSERT ROOM");
					}
					
					closeResources(ps, null, null);
					// LAST_INSERT_ID returns the id generated by this connection's latest insert,
					// which is why the same connection is reused for it.
					ps = con.prepareStatement("SELECT LAST_INSERT_ID()");
					rs = ps.executeQuery();				
					
					if(rs.next())
					{
						id = rs.getInt(1);
					}
				}
				else
				{
					return;
				}
			}
			
			closeResources(ps, rs, null);
			
			// Delete all old attributes for room.
		
			ps = con.prepareStatement("DELETE FROM Attributes WHERE oid=? AND type=2");
			ps.setInt(1, id);
			ps.executeUpdate();
		
			closeResources(ps, null, null);
			
			// An empty list removes the room completely: for a room stored as id 7, its type-2
			// rows with oid 7 and Rooms row 7 are deleted and committed together.
			if(list.size() == 0)
			{
				ps = con.prepareStatement("DELETE FROM Rooms WHERE id=?");
				ps.setInt(1, id);
				ps.executeUpdate();

				closeResources(ps, null, null);			
				
				con.commit();
				return;
			}
			
			// Insert new attributes
			ps = con.prepareStatement("INSERT INTO Attributes SET type=2, oid=?, name=?, value=?, flags=?");
			
			// Rows are rewritten from scratch after the delete above, so the stored set always
			// equals the String-valued attributes of this list.
			for(int i=0; i<list.size(); i++)
			{
				Attribute attribute = list.getAttribute(i);
			
				// Work with String values only for now.
				if(attribute.getValue() instanceof String)
				{
					ps.setInt(1, id);
					ps.setString(2, attribute.getName());
					ps.setString(3, (String)attribute.getValue());
					ps.setInt(4, attribute.getFlags());
					
					
					if(ps.executeUpdate() != 1)
					{
						try
						{
							con.rollback();
						}
						catch(SQLException e)
						{
							; // Do Nothing
						}
					
						throw new AttributePersistenceException("storeRoom INSERT ROOM ATTRIBUTE");
					}
				}
			}
		
			con.commit();
		}
		catch(SQLException e)
		{
			s_log.error("Error persisting Room " + roomID + ".", e);

			try
			{
				con.rollback();			
			}
			catch(SQLException er)
			{
				s_log.error("Unable to rollback transaction.", er);				
			}			

			throw new AttributePersistenceException("FAILURE");				
		}
		finally
		{
			closeResources(ps, rs, con);	
		}
	}
	

	public void loadRoom(RoomServices roomServices) throws AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = -1;
	
		try
		{
			// First, we must get the room's ID
			con = getConnection();
			con.setAutoCommit(true);
			ps = con.prepareStatement("SELECT id FROM Rooms where name=?");
			// The lookup uses the fully qualified room ID, so storeRoom must have been given that
			// same string as roomID.
			ps.setString(1, roomServices.getFullyQualifiedRoomID());
			rs = ps.executeQuery();
			
			if(rs.next())
			{
				id = rs.getInt("id");
			}
			
			closeResources(ps, rs, null);
			
			// An id of -1 means no Rooms row matched, and the room is left without loaded
			// attributes.
			if(id != -1)
			{
				//Found room.
			
				ps = con.prepareStatement("SELECT name, value, flags FROM Attributes where type=2 AND oid=?");
				ps.setInt(1, id);
				
				rs = ps.executeQuery();
				
				while(rs.next())
				{
					roomServices.setAttribute(rs.getString("name"), rs.getString("value"), rs.getInt("flags"));
				}
			
				closeResources(ps, rs, null);
			}
									
			// Otherwise, no room exists and so has no attributes.
		}
		catch(SQLException e)
		{
			s_log.error("Error loading Room " + roomServices.getFullyQualifiedRoomID() + ".", e);
			throw new AttributePersistenceException("FAILURE");					
		}
		finally
		{
			closeResources(ps, rs, con);	
		}
	}
	
	// ********************** Client Methods ***********************
	/**
	 * Create a new client in the server persistence.
	 */
	public void createPersistentClient(ClientServices client, ArrayList args) throws PersistentClientAlreadyExistsException, AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = -1;
		String clientkey = null;
		String clientvalue = null;
			
		try
		{	
			// args holds the username then the password; an ArrayList with fewer elements throws
			// IndexOutOfBoundsException here.
			clientkey = (String)args.get(0);
			clientvalue = (String)args.get(1);
			
			// A null or whitespace-only username is rejected before any connection is opened.
			if(clientkey == null || clientkey.trim().length() == 0)
			{
				s_log.error("Cannot login in client.  Username was blank.");
				throw new AttributePersistenceException("FAILURE");
			}
		
			con = getConnection();
			con.setAutoCommit(false);
			ps = con.prepareStatement("SELECT id FROM Clients where id_value = ?");
			ps.setString(1, clientkey);
			rs = ps.executeQuery();
		
			// An existing username ends the method with PersistentClientAlreadyExistsException;
			// nothing was written, and the finally block closes the connection.
			if(rs.next())
			{
				throw new PersistentClientAlreadyExistsException(clientkey);
			}
		
			closeResources(ps, null, null);
		
			// No client exists in the DB with the given ID value, so create new client.
			ps = con.prepareStatement("INSERT INTO Clients (id_value, password_value, logged_in) VALUES (?, ?, 1)");
			ps.setString(1, clientkey);
			// The password is never stored as given, only as a salted hash string from
			// hashPassword.
			ps.setString(2, hashPassword(clientvalue));
			
			if(ps.executeUpdate() != 1)
			{
				try
				{
					con.rollback();
				}
				catch(SQLException e)
				{
					; // Do Nothing
				}
					
				throw new AttributePersistenceException("createPersistentClient INSERT");
			}
			
			closeResources(ps, rs, null);
			ps = con.prepareStatement("SELECT LAST_INSERT_ID()");
			rs = ps.executeQuery();					
			
			if(rs.next())
			{
				id = rs.getInt(1);
				// Both maps change under the same lock so loginClient and storeClient always see
				// the id and username together.
				synchronized(m_idMap)
				{
					m_idMap.put(client.getClientID(), new Integer(id));
					m_loginMap.put(client.getClientID(), clientkey);
				}
			}
		
			con.commit();
		}
		catch(SQLException e)
		{
			s_log.error("Error creating client " + clientkey + ".", e);
			
			try 
			{
				con.rollback();			
			}
			catch(SQLException er)
			{
				s_log.error("Unable to rollback transaction.", er);							
			}
			
			throw new AttributePersistenceException("FAILURE");				
		}
		finally
		{
			closeResources(ps, rs, con);			
		}
	}

	/**
	 * Delete an existing client in the server persistence.
	 */
	public void removePersistentClient(ClientServices client, ArrayList args) throws PersistentClientNotFoundException, AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int oid;
		String clientkey = null;
		
		try
		{
			clientkey = (String)args.get(0);
			
			// Make sure client exists first.
			con = getConnection();
			// Auto-commit is on, so the client delete and the attribute delete below each commit
			// on their own.
			con.setAutoCommit(true);
			ps = con.prepareStatement("SELECT id FROM Clients where id_value = ?");
			ps.setString(1, clientkey);
			rs = ps.executeQuery();
			
			if(rs.next() == false)
			{
				throw new PersistentClientNotFoundException(clientkey);
			}

			// Read the ID before closing the statement, which also closes the result set.
			oid = rs.getInt("id");

			closeResources(ps, null, null);

			// Delete Client.
			ps = con.prepareStatement("DELETE FROM Clients WHERE id_value = ?");
			ps.setString(1, clientkey);						
			
			// Zero deleted rows means the row vanished between the lookup and the delete.
			if(ps.executeUpdate() == 0)
			{
				throw new AttributePersistenceException("createPersistentClient DELETE");
			}
			
			closeResources(ps, null, null);
			
			// Delete Client's Persistent Attributes.
			ps = con.prepareStatement("DELETE FROM Attributes WHERE oid = ? AND type = 1");
			ps.setInt(1, oid);
			ps.executeUpdate();
		}
		catch(SQLException e)
		{
			s_log.error("Error removing client " + clientkey + ".", e);
			throw new AttributePersistenceException("FAILURE");
		}
		finally
		{
			closeResources(ps, rs, con);			
		}
	}

	/**
	 * Change the password of an existing client.
	 */
	public void changePersistentClient(ClientServices client, ArrayList args) throws PersistentClientNotFoundException, AuthenticationFailedException, AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String clientkey = null;
		String givenPassword = null;
		String newPassword = null;
	
		try
		{
			// args holds the username, the current password and the new password, in that order.
			clientkey = (String)args.get(0);
			givenPassword = (String)args.get(1);
			newPassword = (String)args.get(2);
			con = getConnection();
			con.setAutoCommit(true);
			ps = con.prepareStatement("SELECT id, password_value FROM Clients where id_value = ?");
			ps.setString(1, clientkey);
			rs = ps.executeQuery();
	
			int id;
	
			if(rs.next())
			{
				// Client Exists.  Test password.
				if(passwordMatches(givenPassword, rs.getString("password_value")))
				{
					// Authenticated.
					id = rs.getInt("id");
				}
				else
				{
					throw new AuthenticationFailedException(clientkey);
				}
			}
			else
			{
				throw new PersistentClientNotFoundException(clientkey);
			}
			
			closeResources(ps, rs, null);	
	
			ps = con.prepareStatement("UPDATE Clients SET password_value = ? WHERE id = ?");
			// The new password is always written in the hashed form, so a plain stored value is
			// replaced by a hash here.
			ps.setString(1, hashPassword(newPassword));
			ps.setInt(2, id);
	
			if(ps.executeUpdate() == 0)
			{
				throw new AttributePersistenceException("changePersistentClient UPDATE");
			}
		}
		catch(SQLException e)
		{
			s_log.error("Error changing client " + clientkey + ".", e);
			throw new AttributePersistenceException("FAILURE");
		}
		finally
		{
			closeResources(ps, rs, con);
		}
	}

	/**
	 * When a client logs on, assign attributes.
	 */
	public synchronized void loginClient(ClientServices clientServices, ArrayList args) throws PersistentClientNotFoundException, AuthenticationFailedException, AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// args holds the username then the password.
		String clientkey = (String)args.get(0);
		String givenValue = (String)args.get(1);
	
		synchronized(m_idMap)
		{
			// containsValue scans the usernames of all mapped clients, so a username that already
			// has a session is refused before the database is read.
			if(m_loginMap.containsValue(clientkey))
			{
				throw new AttributePersistenceException("ALREADY_LOGGED_IN");
			}
		}
	
		int id = -1;

    	try
		{
			con = getConnection();
			con.setAutoCommit(true);
			
			// Synchronize to prevent double login.
			synchronized(this)
			{
				ps = con.prepareStatement("SELECT id, password_value, logged_in FROM Clients where id_value = ?");
				ps.setString(1, clientkey);
				rs = ps.executeQuery();
	
				if(rs.next())
				{
					// The stored value may be a hash string or plain text; passwordMatches decides
					// which.
					String realValue = rs.getString("password_value");
					// Client Exists.  Test password.
					if(passwordMatches(givenValue, realValue))
					{
						// Authenticated.
						id = rs.getInt("id");
						
						// Mark as Logged In.
						closeResources(ps, rs, null);
						ps = con.prepareStatement("UPDATE Clients SET logged_in = 1 where id = ?");
						ps.setInt(1, id);
						ps.executeUpdate();
					}
					else
					{
						throw new AuthenticationFailedException(clientkey);
					}
				}
				else
				{
					// Client does not exist for login.
					throw new PersistentClientNotFoundException(clientkey);
				}
			}
			
			closeResources(ps, rs, null);	
			
			// Type-1 rows for this client id are loaded with their scope, matching the scope
			// column storeClient writes.
			ps = con.prepareStatement("SELECT name, value, flags, scope FROM Attributes where type=1 AND oid=?");
			ps.setInt(1, id);
				
			rs = ps.executeQuery();
				
			while(rs.next())
			{
				clientServices.setAttribute(rs.getString("name"), rs.getString("value"), rs.getString("scope"), rs.getInt("flags"));
			}

			// The maps are filled only after the attributes load; if anything above throws, the
			// username stays free to log in again.
			synchronized(m_idMap)
			{
				m_idMap.put(clientServices.getClientID(), new Integer(id));
				m_loginMap.put(clientServices.getClientID(), clientkey);
			}
		}
		catch(SQLException e)
		{
			s_log.error("Error logging in client " + clientkey + ".", e);
			throw new AttributePersistenceException("FAILURE");
		}
		finally
		{
			closeResources(ps, rs, con);
		}
	}

	/**
	 * Stores a client's attributes and marks the client as logged out.
	 */	
	public void storeClient(ClientServices client, HashMap map) throws AttributePersistenceException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
			
		Integer id = null;
		synchronized(m_idMap)
		{
			// The username is released first, so it can log in again even if the storing below
			// fails.
			m_loginMap.remove(client.getClientID());
		}
			
		try
		{
			con = getConnection();
			con.setAutoCommit(false);
			
			// Get ID
			synchronized(m_idMap)
			{
				// Removing the id ends the session in the map; a missing id means the client was
				// never logged in here or has already been stored.
				id = (Integer)m_idMap.remove(client.getClientID());
			}
	
			if(id == null)
			{
				s_log.error("Could not store client no id found in logged in client map.");
				throw new AttributePersistenceException("FAILURE");
			}
	
			// Delete, inserts and the logged_out update run in one transaction that commits only
			// at the end.
			ps = con.prepareStatement("DELETE FROM Attributes WHERE oid=? AND type=1");
			ps.setInt(1, id.intValue());
			ps.executeUpdate();
			closeResources(ps, null, null);
	
			// loop over all attributes in AttributeList and store them
			ps = con.prepareStatement("INSERT INTO Attributes SET type=1, oid=?, name=?, value=?, flags=?, scope=?");
	
			// Keys of the map are scope names and values are AttributeLists; for example a scope
			// "a" with two String attributes becomes two rows with scope "a".
			Iterator iterator = map.keySet().iterator();
	
			while(iterator.hasNext())
			{
				String scope = (String)iterator.next();
	
				AttributeList list = (AttributeList)map.get(scope);
	
				for(int i=0; i<list.size(); i++)
				{
	
					Attribute attribute = list.getAttribute(i);
					// Work with String values only for now.
					if(attribute.getValue() instanceof String)
					{
						ps.setInt(1, id.intValue());
						ps.setString(2, attribute.getName());
						ps.setString(3, (String)attribute.getValue());
						ps.setInt(4, attribute.getFlags());
						ps.setString(5, scope);
					
						if(ps.executeUpdate() != 1)
						{
							try
							{
								con.rollback();
							}
							catch(SQLException e)
							{
								; // Do Nothing
							}
					
							throw new AttributePersistenceException("storeClient INSERT");
						}
					}
				}
			}
				
			closeResources(ps, null, null);
	
			// Mark as Logged Out.
			ps = con.prepareStatement("UPDATE Clients SET logged_in = 0 where id = ?");
			ps.setInt(1, id.intValue());
			ps.executeUpdate();
	
			con.commit();
		}
		catch(SQLException e)
		{
			s_log.error("Error persisting Client.", e);
	
			try
			{
				con.rollback();			
			}
			catch(SQLException er)
			{
				s_log.error("Unable to rollback transaction.", e);				
			}
			
			throw new AttributePersistenceException("FAILURE");						
		}
		finally
		{
			closeResources(ps, rs, con);					
		}
	}	

	/**
	 * @return the password as HASH_PREFIX, a new random salt and its PBKDF2 hash.
	 */
	private static String hashPassword(String password) throws AttributePersistenceException
	{
		// The result is "PBKDF2$" plus 24 Base64 characters for the 16-byte salt, "$" and 44
		// characters for the 32-byte hash, 76 characters in all, well within the VARCHAR(255)
		// column.
		byte[] salt = new byte[16];
		s_random.nextBytes(salt);
		return HASH_PREFIX + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash(password, salt));
	}

	/**
	 * Tests a given password against a stored password_value, hashed or in plain text.
	 */
	private static boolean passwordMatches(String password, String stored) throws AttributePersistenceException
	{
		// A value without the prefix is compared as plain text; a null stored value never equals a
		// non-null password.
		if(stored == null || !stored.startsWith(HASH_PREFIX))
		{
			return password.equals(stored);
		}
		// Standard Base64 never produces '$', so splitting on it yields exactly the salt part and
		// the hash part.
		String[] parts = stored.substring(HASH_PREFIX.length()).split("\\$");
		// The given password is rehashed with the stored salt, and MessageDigest.isEqual compares
		// every byte instead of stopping at the first difference.
		return MessageDigest.isEqual(hash(password, Base64.getDecoder().decode(parts[0])), Base64.getDecoder().decode(parts[1]));
	}

	private static byte[] hash(String password, byte[] salt) throws AttributePersistenceException
	{
		try
		{
			// A 256-bit key length gives a 32-byte hash; a missing algorithm or bad spec surfaces
			// as AttributePersistenceException.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
		}
		catch(GeneralSecurityException e)
		{
			throw new AttributePersistenceException("Error hashing a password.", e);
		}
	}

	public Connection getConnection() throws AttributePersistenceException
	{
		try
		{
			// Each call opens a new connection with the settings read in init, so callers must
			// close it themselves.
			return DriverManager.getConnection(m_url, m_username, m_password);
		}
		catch(SQLException e)
		{
			throw new AttributePersistenceException("Error getting Connection in SQL Persistence.", e);
		}
	}

	public void closeResources(PreparedStatement ps, ResultSet rs, Connection con)
	{
		// Closes the result set, then the statement, then the connection, skipping null arguments
		// and ignoring close errors, so callers pass only what they want released.
		if(rs != null)
		{
			try { rs.close(); } catch(SQLException e) {} // Close ResultSet
		}
	
		if(ps != null)
		{
			try{ ps.close(); } catch(SQLException e) {} // Close PreparedStatement		
		}
		
		if(con != null)
		{
			try { con.close(); } catch(SQLException e) {} // Close Connection		
		}
	}

	/**
	 * Cleans up all resources before being unloaded.
	 */
	public void cleanup()
	{
		// After cleanup the maps are null, so the client methods that use them throw
		// NullPointerException; it must be the last call.
		m_idMap = null;
		m_loginMap = null;	
	}
}

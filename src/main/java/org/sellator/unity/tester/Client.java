/*
 * Runs one load-test connection: the constructor opens a socket and starts a Send thread for
 * queued output and a Receive thread that hands parsed messages to receive. startTest queues
 * m_msgs pings, and receive counts the pongs and notifies the Tester when the count reaches
 * m_msgs.
 */
package org.sellator.unity.tester;

import java.net.Socket;

import org.sellator.unity.core.upc.UPCMessage;

public class Client {

  private String m_host;
  private int m_port;
  private Socket m_socket;
  private Send m_send;
  private Receive m_receive;

  private String m_ID;
  private Thread m_thisThread;
  private Tester m_tester = null;

  private boolean m_isDying = false;

  private int m_pongs = 0;
  private int m_msgs = 0;

  private static UPCMessage s_upcMessage = new UPCMessage("ping");

  static {
    s_upcMessage.setRoomID("tester.testRoom");
  }

  public Client(Tester tester, int id, String host, int port, int msgs) {
    m_tester = tester;
    m_host = host;
    m_port = port;
    m_ID = String.valueOf(id);
    m_msgs = msgs;
    connect();
  }

  public void connect() {
    try {
      m_socket = new Socket(m_host, m_port);
    } catch (Exception e) {
      e.printStackTrace();
      die();
      return;
    }

    m_send = new Send(m_socket, this);
    m_receive = new Receive(m_socket, this);
  }

  public void triggerReport() {
    UPCMessage upc = new UPCMessage("report");
    upc.setRoomID("tester.testRoom");
    // Report is queued before reset, and the single Send thread sends in queue order, so the room
    // logs its totals before clearing them.
    sendMessage(upc);
    UPCMessage upc2 = new UPCMessage("reset");
    upc2.setRoomID("tester.testRoom");
    sendMessage(upc2);
  }

  public void resetTest() {
    m_pongs = 0;
  }

  public void startTest() {
    int i = 0;
    while (i < m_msgs) {
      sendMessage(s_upcMessage);
      i++;
    }
  }

  public void disconnect() {
    try {
      m_socket.close();
    } catch (Exception e) {
    }
    m_socket = null;
    m_send = null;
    m_receive = null;
  }

  public void receive(UPCMessage upc) {
    if (upc.getMethod().equals("pong")) {
      m_pongs++;
    }

    // The test is equality, so the Tester hears from this client once per round. With m_msgs of 5,
    // the fifth pong reports and a sixth would not, until resetTest zeroes the count.
    if (m_pongs == m_msgs) {
      m_tester.setResult(0);
    }
  }

  public void sendMessage(UPCMessage upc) {
    m_send.addMessage(upc);
  }

  public synchronized void die() {
    // The flag makes cleanup run once, even though both a failed connect and the ending Receive
    // thread call die.
    if (m_isDying == false) {
      System.out.println("Client " + m_ID + " is dying.");
      m_isDying = true;
      m_thisThread = null;
      try {
        if (m_receive != null) {
          m_receive.die();
          m_send.die();
          m_socket.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      m_socket = null;
      m_send = null;
      m_receive = null;
      m_tester = null;
    }
  }

}

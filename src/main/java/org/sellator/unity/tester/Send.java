package org.sellator.unity.tester;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

import org.sellator.unity.core.upc.UPCMessage;

public class Send implements Runnable{

  private Client m_client;
  private Thread m_sendThread;
  private PrintWriter m_out;
  private LinkedList m_queue = new LinkedList();

  public Send(Socket socket, Client client) {
    try {
      m_client = client;
      m_out = new PrintWriter(socket.getOutputStream(), true);
      m_sendThread = new Thread(this);
      m_sendThread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs until die clears m_sendThread; each pass blocks in getNextMessage until a message is
   * queued.
   */
  public void run() {
    while (m_sendThread != null) {
      // get the next message to be sent.
      UPCMessage upc = getNextMessage();

      String message = build(upc);

      // messages are terminated by a null character
      m_out.print(message + '\0');
      // The writer auto-flushes only on println, so print alone would leave the message buffered;
      // checkError flushes it.
      m_out.checkError();
    }
  }

  public void addMessage(UPCMessage upc) {
    synchronized(m_queue) {
      m_queue.add(upc);
      // Wakes the sender thread if it is waiting in getNextMessage.
      m_queue.notify();
    }
  }

  public UPCMessage getNextMessage() {
    synchronized(m_queue) {
      if (m_queue.size() == 0) {
        try {
          m_queue.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return (UPCMessage) m_queue.removeFirst();
    }
  }

  /**
   * Stops the sending of messages.
   */
  public void die() {
    m_sendThread = null;
    m_client = null;
    m_out = null;
    m_queue = null;
  }

  /**
   * Takes a UPC and returns a String with that data to be used when creating
   * XML for sending.
   *
   * @param upc the upc to convert.
   * @return the String value for that upc.
   */
  public String build(UPCMessage upc) {
    // For a ping to tester.testRoom with no args this gives
    // <UPC><ROOMID>tester.testRoom</ROOMID><METH>ping</METH><ARGS></ARGS></UPC>.
    StringBuffer upcBuilder = new StringBuffer(75);
    upcBuilder.append("<UPC><ROOMID>").append(upc.getRoomID());
    upcBuilder.append("</ROOMID><METH>").append(upc.getMethod()).append("</METH>");
    upcBuilder.append("<ARGS>");

    ArrayList args = upc.getArgs(false);

    int i = 0;
    int n = args.size();
    while (i < n) {
      // Each arg is written with toString, in list order.
      upcBuilder.append("<ARG>").append(args.get(i).toString()).append("</ARG>");
      i++;
    }
    upcBuilder.append("</ARGS></UPC>");

    return upcBuilder.toString();
  }

}

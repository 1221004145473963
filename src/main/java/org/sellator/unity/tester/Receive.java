package org.sellator.unity.tester;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.sellator.unity.core.exception.UPCException;
import org.sellator.unity.core.upc.UPCMessage;
import org.sellator.unity.core.upc.UPCParser;

public class Receive implements Runnable {

  private Client m_client;
  private Thread m_receiveThread;
  private BufferedReader m_in;

  public Receive(Socket socket, Client client) {
    try {
      m_client = client;
      m_in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      m_receiveThread = new Thread(this);
      m_receiveThread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The outer read takes each message's first char and the inner loop appends until '\0', so two
   * terminators in a row give the parser an empty string.
   */
  public void run() {
    // The char to hold the incoming buffer data
    char [] c = new char[1];

    try {
      // When the read returns -1 that means the other side closed the
      // connection, so we need to drop out.
      while ((m_in.read(c, 0, 1)) != -1) {
        // We create a StringBuffer to hold the command
        // we just pulled off the buffer.
        // Defaulting it at 127 chars in case commands get that long
        // so that it won't have to be resized.
        StringBuffer command = new StringBuffer(127);

        // We keep appending one char at a time until we reach a null character
        while (c[0] != '\0') {
          command.append(c[0]);
          if (m_in.read(c, 0, 1) == -1) {
            // connection closed in the middle of a command
            return;
          }
        }
        // null character found, command complete,
        // Sending the UPC String to the parse helper so it can be parsed.
        // The parser throws UPCExceptions for any bad UPC.
        try {
          // A bad message is only logged; the loop goes on to the next one instead of dropping the
          // connection.
          UPCMessage upc = UPCParser.parse(command.toString());
          m_client.receive(upc);
        } catch (UPCException ue) {
          ue.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Any exit, whether end of stream, a close mid-message or an I/O error, tears down the whole
      // client.
      m_client.die();
    }
  }

  public void die() {
    m_receiveThread = null;
    m_client = null;
    m_in = null;
  }
}

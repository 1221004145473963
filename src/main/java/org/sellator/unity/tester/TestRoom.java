package org.sellator.unity.tester;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.sellator.unity.core.ClientServices;
import org.sellator.unity.core.Message;
import org.sellator.unity.core.RoomListener;
import org.sellator.unity.core.RoomServices;
import org.sellator.unity.core.upc.UPCMessage;

/**
 * RoomListener for testing; answers pings with pongs and logs
 * processing statistics on request.
 */
public class TestRoom implements RoomListener {

  private static Logger s_log = Logger.getLogger("Unity");
  private RoomServices m_roomServices;
  private long m_messagesProcessed = 0;
  private long m_totalTime = 0;
  private Thread m_thread;

   public void onRoomInit(RoomServices roomServices) {
     m_roomServices = roomServices;
   }

    /**
     * @return if this listener is "screening" and does not wish to be added to the room
     */
    public boolean onLogin(ClientServices clientServices, ArrayList args) {
      return false;
    }

    /**
     * @param message contains the parsed object, and the raw string data
     */
    public void onReceiveMessage(Message message) {

      // Assumes the parsed object is always a UPCMessage; any other type throws ClassCastException
      // here.
      UPCMessage msg = (UPCMessage) message.getParsedObject();
      if (msg.getMethod().equals("ping")) {
        UPCMessage pong = new UPCMessage("pong");
        // The pong goes only to the sending client, which counts it toward its m_msgs.
        message.getClientServices().broadcastClient(pong.toString());

        // Adds the time from the message's timestamp to its handling, in the units of
        // currentTimeMillis.
        m_totalTime += System.currentTimeMillis() - message.getTimeStamp();
        m_messagesProcessed++;
      } else if (msg.getMethod().equals("reset")) {
        // Logged at warn so the lines show unless the logger's threshold is above warn.
        s_log.warn("---------------------");
        s_log.warn("Resetting Test");
        s_log.warn("---------------------");
        // Both counters are cleared together so the next report covers only the following round.
        m_messagesProcessed = 0;
        m_totalTime = 0;
      } else if (msg.getMethod().equals("report")) {
        s_log.warn("Total Process Time: " + m_totalTime);

        s_log.warn("Messages Processed: " + m_messagesProcessed);
        // Integer division truncates: 1500 total over 1000 messages logs 1; the guard avoids
        // dividing by zero after a reset.
        if (m_messagesProcessed > 0) {
          s_log.warn("Average Process Time: " + m_totalTime/m_messagesProcessed);
        } else {
          s_log.warn("Average Process Time 0");
        }
        s_log.warn("Total Connected to Server: " + m_roomServices.getNumClients());
      }
    }

    /**
     * Called when a new client is added to the room
     */
    public void onAddClient(ClientServices clientServices) {}

    /**
     * Called when a client is removed from the room
     */
    public void onRemoveClient(ClientServices clientServices) {}

    /**
     * This is called by Unity when a client is added or removed from the room
     * The argument is the current room count
     * If this room was meant to only support a certain number of clients,
     * this method would allow it to close itself
     * @param clients number of clients currently in the room.
     */
    public void onClientCountChange(int clients) {}

    /**
     * Called when a room is removed, so it can be taken care of.
     */
    public void onRoomDie() {
      m_thread = null;
    }
}

package org.sellator.unity.tester;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.sellator.unity.core.StandInServer;

public class TesterTest {

  /**
   * Two rounds of 3 more clients with 5 pings each, through the host to TestRoom, whose report
   * counts the pings of every client so far.
   */
  @Test(timeout = 60000)
  public void testRoomReportsEveryPingOfEachRound() throws Exception {
    StringWriter log = new StringWriter();
    Logger.getLogger("Unity").addAppender(new WriterAppender(new SimpleLayout(), log));

    int port = freePort();
    Properties settings = new Properties();
    settings.setProperty("PORT", String.valueOf(port));
    settings.setProperty("ROOMS", "tester.testRoom");
    settings.setProperty("tester.testRoom", TestRoom.class.getName());
    new Thread(new StandInServer(settings)).start();

    new Tester("localhost", port, 3, 5);
    waitFor(log, "Messages Processed: 15");
    waitFor(log, "Messages Processed: 30");
  }

  /**
   * A client whose server cannot be reached dies without building its Send and Receive on no socket.
   */
  @Test
  public void aClientThatCannotConnectDiesCleanly() throws Exception {
    int port = freePort();
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      new Client(null, 1, "localhost", port, 5);
    } finally {
      System.setErr(err);
    }
    assertFalse(printed.toString(), printed.toString().contains("NullPointerException"));
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void waitFor(StringWriter log, String line) throws InterruptedException {
    while (!log.toString().contains(line)) {
      Thread.sleep(100);
    }
  }
}

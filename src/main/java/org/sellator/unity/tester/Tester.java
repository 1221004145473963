/*
 * Grows a load test in rounds. Each round connects m_connections more Clients, resets and starts
 * all of them, and polls every three seconds until each has reported all its pongs through
 * setResult. Client 1 then asks the room to log its statistics and reset.
 */
package org.sellator.unity.tester;

public class Tester implements Runnable {
  private String m_host;
  private int m_port;
  private Thread m_testerThread;

  private int clientCount = 0;
  private int m_tries = 0;
  private int m_failures = 0;
  private int m_reportedDone = 0;

  /**
   * Clients added per round; m_msgs is the number of pings each client sends per round.
   */
  private int m_connections = 0;
  private int m_msgs = 0;

  /**
   * Slots are used from index 1 up to the number of clients in the test, so index 0 stays empty
   * and that number must stay below 4000.
   */
  private Client[] m_clients = new Client[4000];

  public Tester(String host, int port, int connections, int msgs) {
    m_host = host;
    m_port = port;
    m_connections = connections;
    m_msgs = msgs;
    m_testerThread = new Thread(this);
    m_testerThread.start();
  }

  public void run() {

    // Each round connects another batch of clients, then has every client
    // send its messages and waits until all of them got their pongs back.

    System.out.println("START\n\n");

    int clientsInTest = 0;

    // Stops before the array fills. With 10 connections per round, rounds reach 3990 clients,
    // since 3990 + 10 is not below 4000.
    while (m_testerThread != null && clientsInTest + m_connections < m_clients.length) {
      clientsInTest += m_connections;
      System.out.println("Creating " + m_connections + " clients.");

      // New clients take the next indices, for example 11 to 20 in the second round with 10 per
      // round. Earlier clients stay connected and take part in every later round.
      int i = clientsInTest-m_connections+1;
      while (i <= clientsInTest) {
        m_clients[i] = new Client(this, i, m_host, m_port, m_msgs);
        i++;
      }

      System.out.println("Total Clients now in test: " + clientsInTest);
      m_reportedDone = 0;

      System.out.println("Resetting clients.");

      i = 1;
      while (i <= clientsInTest) {
        m_clients[i].resetTest();
        i++;
      }

      try {
        Thread.sleep(3000);
      } catch (Exception e) {
        // An interrupted sleep clears the thread field, so the outer loop ends after this round.
        m_testerThread = null;
      }

      System.out.println("Starting test.");

      i = 1;
      while (i <= clientsInTest) {
        m_clients[i].startTest();
        i++;
      }

      System.out.println("Waiting for clients to report.");

      while (m_reportedDone < clientsInTest) {
        System.out.println(m_reportedDone + "/" + clientsInTest);
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      System.out.println("All clients reported.");
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
        m_testerThread = null;
      }

      System.out.println("Telling Room to log results and reset.");
      m_clients[1].triggerReport();
      try {
        Thread.sleep(2000);
      } catch (Exception e) {
        m_testerThread = null;
      }
    }
  }

  /**
   * Runs on the clients' receive threads, so the increment is synchronized.
   */
  public synchronized void setResult(long total) {
    m_reportedDone++;
  }

  /**
   * Arguments are the host, the port, the clients added per round and the pings per client per
   * round.
   */
  public static void main(String[] args) {
    new Tester(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
  }

}

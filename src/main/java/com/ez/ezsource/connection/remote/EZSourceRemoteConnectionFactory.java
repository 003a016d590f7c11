/*
 * Keeps a single TCP socket to the server named by the "host" and "port" properties and hands the
 * same connection object to every caller. initialize() opens the socket and starts a reader thread
 * that passes each UTF-8 text line to every listener until end of stream or an error.
 * getCurrent(), release() and uninitialize() share the outstanding count under the object's lock:
 * uninitialize() closes at once only when the count is zero, otherwise the release that brings it
 * to zero closes.
 */
package com.ez.ezsource.connection.remote;

import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionFactory;
import com.ez.ezsource.connection.EZSourceNotificationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one TCP connection to the server named by "host" and "port". Each text line that the
 * server sends is a notification for the listeners. The socket closes when the last connection
 * handed out is released, or at uninitialize() when none is out.
 */
class EZSourceRemoteConnectionFactory implements EZSourceConnectionFactory
{
   static Logger L = LoggerFactory.getLogger(EZSourceRemoteConnectionFactory.class);
   
   private final Properties properties;
   /**
    * A copy-on-write list lets the reader thread iterate while the unsynchronized addListener()
    * adds; a listener added during a loop sees only later lines.
    */
   private final List<EZSourceNotificationListener> listeners = new CopyOnWriteArrayList<>();
   private final EZSourceConnection connection = new EZSourceRemoteConnection();
   private Socket socket;
   private int outstanding;                                                // connections handed out
   
   EZSourceRemoteConnectionFactory(Properties properties)
   {
      this.properties = properties;
   }
   
   public synchronized void initialize()
   {
      String host = properties.getProperty("host");
      String port = properties.getProperty("port");
      try
      {
         // A missing or non-numeric port throws NumberFormatException from parseInt, which is not
         // wrapped like the IOException below.
         socket = new Socket(host, Integer.parseInt(port));
      }
      catch(IOException e)
      {
         throw new UncheckedIOException(String.format("Can't connect to %s:%s", host, port), e);
      }
      L.debug(String.format("initialize(): connected to %s:%s", host, port));
      // The thread is a daemon, so it never keeps the JVM running; it ends when readLine() sees
      // end of stream or fails because close() shut the socket.
      Thread reader = new Thread(() -> read(socket), "notifications " + host + ":" + port);
      reader.setDaemon(true);
      reader.start();
   }
   
   private void read(Socket socket)
   {
      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
               StandardCharsets.UTF_8));
         for (String line = in.readLine(); line != null; line = in.readLine())
         {
            for (EZSourceNotificationListener listener : listeners)
            {
               listener.notificationReceived(line);
            }
         }
         L.debug("read(): server closed the connection.");
      }
      catch(IOException e)
      {
         // A socket closed by close() while readLine() blocks lands here as an exception, so a
         // normal shutdown is logged here as well.
         L.debug(String.format("read(): %s", e));
      }
   }
   
   public synchronized void uninitialize()
   {
      if (outstanding == 0)
      {
         close();
      }
   }
   
   public synchronized boolean isClosed()
   {
      return socket.isClosed();
   }
   
   public synchronized EZSourceConnection getCurrent()
   {
      // Each call adds one to the count and returns the same object, so every call needs its own
      // release().
      outstanding++;
      return connection;
   }
   
   public synchronized void release(EZSourceConnection connection)
   {
      // Example: two getCurrent() calls make the count 2; the first release leaves 1 and the
      // socket open, the second reaches 0 and closes it. The argument is not examined.
      if (--outstanding == 0)
      {
         close();
      }
   }
   
   /**
    * No lock is needed here because the list itself is thread-safe.
    */
   public void addListener(EZSourceNotificationListener listener)
   {
      listeners.add(listener);
   }
   
   private void close()
   {
      try
      {
         // Closing also makes the reader thread's blocked readLine() fail, which ends that thread.
         socket.close();
      }
      catch(IOException e)
      {
         throw new UncheckedIOException(e);
      }
      L.debug("close(): socket closed.");
   }
}

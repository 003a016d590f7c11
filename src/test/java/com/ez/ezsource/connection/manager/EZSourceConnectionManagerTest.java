/*
 * Runs EZSourceConnectionManager's static API against a real loopback ServerSocket that each test
 * opens on a free port and closes afterwards. The tests check that initialize() connects, that
 * repeated getCurrent() calls share one connection, that the last release() closes the socket and
 * clears the factory while a later getCurrent() reconnects, and that uninitialize() waits for
 * outstanding connections. They also check that server lines reach the listener across reconnects,
 * and they cover the error cases. The uninitialize(false) test is ordered last because it leaves
 * the manager unusable for all later calls.
 */
package com.ez.ezsource.connection.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.remote.EZSourceRemoteFactoryProvider;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The manager's state is static: every test but the last leaves it Created.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EZSourceConnectionManagerTest
{
   ServerSocket server;
   Properties properties = new Properties();
   
   @BeforeEach
   void listen() throws Exception
   {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      // accept() gives up after 5 seconds, so a manager that never connects fails the test instead
      // of hanging it; the class-level 10 second timeout covers any other blocking call.
      server.setSoTimeout(5000);
      properties.setProperty("host", "127.0.0.1");
      properties.setProperty("port", String.valueOf(server.getLocalPort()));
   }
   
   @AfterEach
   void close() throws Exception
   {
      server.close();
   }
   
   @Test
   void initializeAndGetCurrent() throws Exception
   {
      EZSourceConnectionManager.initialize(properties);
      // The accept succeeds before any getCurrent(), which shows that initialize() itself opened
      // the connection.
      server.accept();
      EZSourceConnection connection = EZSourceConnectionManager.getCurrent();
      assertSame(connection, EZSourceConnectionManager.getCurrent());
      assertNotNull(EZSourceConnectionManager.getFactory());
      EZSourceConnectionManager.release(connection);
      // Two getCurrent() calls need two releases; only the second brings the count to zero.
      EZSourceConnectionManager.release(connection);
      EZSourceConnectionManager.uninitialize();
   }
   
   @Test
   void releaseClosesAndGetCurrentReconnects() throws Exception
   {
      EZSourceConnectionManager.initialize(properties);
      Socket client = server.accept();
      EZSourceConnectionManager.release(EZSourceConnectionManager.getCurrent());
      // A read() result of -1 means end of stream, which shows that the manager closed its socket.
      assertEquals(-1, client.getInputStream().read());
      assertNull(EZSourceConnectionManager.getFactory());
      // Although the factory is gone, getCurrent() still works and opens a new connection, which
      // the accept() on the next line receives.
      EZSourceConnection connection = EZSourceConnectionManager.getCurrent();
      server.accept();
      EZSourceConnectionManager.release(connection);
      EZSourceConnectionManager.uninitialize();
   }
   
   @Test
   void uninitializeWaitsForRelease() throws Exception
   {
      EZSourceConnectionManager.initialize(properties);
      Socket client = server.accept();
      EZSourceConnection connection = EZSourceConnectionManager.getCurrent();
      EZSourceConnectionManager.uninitialize();
      // With one connection out, uninitialize() leaves the socket open, yet getCurrent() already
      // refuses.
      assertFalse(EZSourceConnectionManager.getFactory().isClosed());
      assertThrows(IllegalStateException.class, EZSourceConnectionManager::getCurrent);
      EZSourceConnectionManager.release(connection);
      assertEquals(-1, client.getInputStream().read());
      // Even after the socket closes, getCurrent() keeps refusing until initialize() is called
      // again, which is allowed here.
      assertThrows(IllegalStateException.class, EZSourceConnectionManager::getCurrent);
      EZSourceConnectionManager.initialize(properties);
      EZSourceConnectionManager.uninitialize();
   }
   
   @Test
   void notificationsReachListenerAfterRebuild() throws Exception
   {
      BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
      EZSourceConnectionManager.initialize(properties, notifications::add);
      for (String line : new String[] {"first", "second"})
      {
         EZSourceConnection connection = EZSourceConnectionManager.getCurrent();
         // On the first pass this accepts the connection made by initialize(); on the second it
         // accepts the reconnection made by getCurrent(), so the listener has to survive the
         // rebuild.
         new PrintWriter(server.accept().getOutputStream(), true).println(line);
         assertEquals(line, notifications.poll(5, TimeUnit.SECONDS));
         EZSourceConnectionManager.release(connection);
      }
      EZSourceConnectionManager.uninitialize();
   }
   
   @Test
   void errors() throws Exception
   {
      // Null properties are rejected with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> EZSourceConnectionManager.initialize(null));
      
      properties.setProperty("factoryProviderClass", "no.such.Provider");
      // A provider class that cannot be loaded fails with this exact message, and the
      // uninitialize() that follows resets the manager so that initialize() can run again.
      RuntimeException e = assertThrows(RuntimeException.class, () -> EZSourceConnectionManager.initialize(properties));
      assertEquals("Can't instantiate connection factory provider", e.getMessage());
      EZSourceConnectionManager.uninitialize();
      properties.setProperty("factoryProviderClass", EZSourceRemoteFactoryProvider.class.getName());
      EZSourceConnectionManager.initialize(properties);
      // A second initialize() without an uninitialize() in between is refused.
      assertThrows(IllegalStateException.class, () -> EZSourceConnectionManager.initialize(properties));
      EZSourceConnectionManager.uninitialize();
      
      // Nothing listens: initialize() fails, and getCurrent() retries once the server is up.
      server.close();
      assertThrows(RuntimeException.class, () -> EZSourceConnectionManager.initialize(properties));
      // The server is rebound to the same port number, so the host and port already given to the
      // manager reach the new listener.
      server = new ServerSocket(server.getLocalPort(), 50, InetAddress.getLoopbackAddress());
      EZSourceConnectionManager.release(EZSourceConnectionManager.getCurrent());
      EZSourceConnectionManager.uninitialize();
   }
   
   @Test
   @Order(Integer.MAX_VALUE)
   void uninitializeFalseIsFinal()
   {
      EZSourceConnectionManager.initialize(properties);
      // uninitialize(false) is expected to be final: afterwards both getCurrent() and initialize()
      // throw IllegalStateException.
      EZSourceConnectionManager.uninitialize(false);
      assertThrows(IllegalStateException.class, EZSourceConnectionManager::getCurrent);
      assertThrows(IllegalStateException.class, () -> EZSourceConnectionManager.initialize(properties));
      EZSourceConnectionManager.uninitialize();
   }
}

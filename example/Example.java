/*
 * Connects through EZSourceConnectionManager to HOST PORT and prints the server's notifications.
 * Run as the README says.
 */
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.manager.EZSourceConnectionManager;

import java.util.Properties;

public class Example
{
   public static void main(String[] args) throws Exception
   {
      // Turns on debug output for the slf4j simple logger, so the factory's connect, read and
      // close messages are printed.
      System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
      Properties properties = new Properties();
      // Host and port come from the first two arguments; with fewer arguments this fails before
      // anything connects.
      properties.setProperty("host", args[0]);
      properties.setProperty("port", args[1]);
      EZSourceConnectionManager.initialize(properties, n -> System.out.println("Notification: " + n));
      // Two handouts mean two releases: the socket stays open until both are released, even if
      // uninitialize() comes in between.
      EZSourceConnection first = EZSourceConnectionManager.getCurrent();
      EZSourceConnection second = EZSourceConnectionManager.getCurrent();
      System.out.println("Two connections out. Type lines at the server; press Enter here to clean up.");
      System.in.read();
      EZSourceConnectionManager.release(first);
      EZSourceConnectionManager.uninitialize();
      System.out.println("After uninitialize(), factory set: " + (EZSourceConnectionManager.getFactory() != null));
      EZSourceConnectionManager.release(second);
      System.out.println("After the last release(), factory set: " + (EZSourceConnectionManager.getFactory() != null));
   }
}

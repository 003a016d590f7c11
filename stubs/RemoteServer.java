/*
 * Stand-in for the remote server that the remote provider (EZSourceRemoteFactoryProvider) connects
 * to. Run: java stubs/RemoteServer.java PORT
 * Listens on 127.0.0.1:PORT, accepts any number of clients and writes every line typed on standard
 * input to every open client.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteServer
{
   static final List<Socket> CLIENTS = new CopyOnWriteArrayList<>();
   
   public static void main(String[] args) throws IOException
   {
      ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
      System.out.println(String.format("Listening on %s", server.getLocalSocketAddress()));
      daemon(RemoteServer::forwardInput);
      while (true)
      {
         Socket client = server.accept();
         CLIENTS.add(client);
         System.out.println(String.format("Client connected, %d open", CLIENTS.size()));
         daemon(() -> watch(client));
      }
   }
   
   static void daemon(Runnable task)
   {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      thread.start();
   }
   
   // Waits for the client's end of stream, then forgets it.
   static void watch(Socket client)
   {
      try (client)
      {
         while (client.getInputStream().read() != -1)
         {
         }
      }
      catch(IOException e)
      {
      }
      CLIENTS.remove(client);
      System.out.println(String.format("Client disconnected, %d open", CLIENTS.size()));
   }
   
   static void forwardInput()
   {
      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
         for (String line = in.readLine(); line != null; line = in.readLine())
         {
            for (Socket client : CLIENTS)
            {
               try
               {
                  client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
               }
               catch(IOException e)                                       // a client just gone; watch() forgets it
               {
               }
            }
         }
      }
      catch(IOException e)
      {
         System.out.println(String.format("Can't read input: %s", e));
      }
   }
}

package com.ez.ezsource.connection;

/**
 * Creates connections to a server and closes them once all are released.
 */
public interface EZSourceConnectionFactory
{
   void initialize();
   
   void uninitialize();
   
   boolean isClosed();
   
   EZSourceConnection getCurrent();
   
   void release(EZSourceConnection connection);
   
   void addListener(EZSourceNotificationListener listener);
}

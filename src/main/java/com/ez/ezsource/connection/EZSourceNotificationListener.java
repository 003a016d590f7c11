package com.ez.ezsource.connection;

/**
 * Called by a factory for each notification from the server.
 */
public interface EZSourceNotificationListener
{
   void notificationReceived(String notification);
}

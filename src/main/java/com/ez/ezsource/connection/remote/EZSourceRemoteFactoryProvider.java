package com.ez.ezsource.connection.remote;

import com.ez.ezsource.connection.EZSourceConnectionFactory;
import com.ez.ezsource.connection.EZSourceFactoryProvider;

import java.util.Properties;

/**
 * Default provider: a factory connected to the remote server named by "host" and "port".
 */
public class EZSourceRemoteFactoryProvider implements EZSourceFactoryProvider
{
   public EZSourceConnectionFactory createFactory(Properties properties)
   {
      return new EZSourceRemoteConnectionFactory(properties);
   }
}

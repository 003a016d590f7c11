package com.ez.ezsource.connection;

import java.util.Properties;

/**
 * Creates a connection factory. Named by the property "factoryProviderClass"; needs a public
 * no-argument constructor.
 */
public interface EZSourceFactoryProvider
{
   EZSourceConnectionFactory createFactory(Properties properties);
}

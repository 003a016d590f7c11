package com.ez.ezsource.connection;

/**
 * A connection handed out by an EZSourceConnectionFactory.
 */
public interface EZSourceConnection
{
}

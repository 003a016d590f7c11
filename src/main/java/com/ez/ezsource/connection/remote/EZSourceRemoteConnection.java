package com.ez.ezsource.connection.remote;

import com.ez.ezsource.connection.EZSourceConnection;

/**
 * The one connection of an EZSourceRemoteConnectionFactory.
 */
class EZSourceRemoteConnection implements EZSourceConnection
{
}

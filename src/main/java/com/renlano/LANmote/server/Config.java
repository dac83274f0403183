package com.renlano.LANmote.server;

/**
 * Describes means of configuring the {@code SocketServer} class.
 */
public interface Config {
}

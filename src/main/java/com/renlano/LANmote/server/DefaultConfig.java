package com.renlano.LANmote.server;

/**
 * Standard, unchangeable implementation of the {@code Config} interface. Utilized when no other config object is given.
 */
public final class DefaultConfig implements Config {

	private final int priority;
	private final long maxPort;

	public DefaultConfig() {
		priority = 2;
		// 65535 is the highest valid TCP port number.
		maxPort = 65535;
	}
}

package com.oblavel.codebeamer.config.cluster;

import com.oblavel.codebeamer.manager.cluster.ServerMode;

/**
 * The id and the configured mode of this server in the cluster.
 */
public class ServerConfig {

	/**
	 * Both are final and set only by the constructor. Neither is checked for null.
	 */
	private final String id;
	private final ServerMode mode;

	public ServerConfig(String id, ServerMode mode) {
		this.id = id;
		this.mode = mode;
	}

	public String getId() {
		return id;
	}

	public ServerMode getMode() {
		return mode;
	}
}

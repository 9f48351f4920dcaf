/*
 * Response body for the cluster health check, holding the shared ServerStatus, whether clustering
 * is enabled, and the configured server mode, all read-only after construction.
 */
package com.oblavel.codebeamer.controller.healthcheck;

import com.oblavel.codebeamer.context.cluster.ServerStatus;
import com.oblavel.codebeamer.manager.cluster.ServerMode;

public class HealthCheckStatus {
	private ServerStatus serverStatus;

	private boolean clusterEnabled;
	
	private ServerMode serverMode;

	public HealthCheckStatus(ServerStatus serverStatus, boolean clusterEnabled) {
		// Used when clustering is disabled, so the mode stays null.
		this(serverStatus, null, clusterEnabled);
	}
	
	public HealthCheckStatus(ServerStatus serverStatus, ServerMode serverMode) {
		// Passing a mode implies clustering is enabled.
		this(serverStatus, serverMode, true);
	}
	
	public HealthCheckStatus(ServerStatus serverStatus, ServerMode serverMode, boolean clusterEnabled) {
		super();
		this.serverStatus = serverStatus;
		this.serverMode = serverMode;
		this.clusterEnabled = clusterEnabled;
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}

	public boolean isClusterEnabled() {
		return clusterEnabled;
	}
	
	/**
	 * Under bean naming rules the mode is exposed as the startedAs property, not serverMode.
	 */
	public ServerMode getStartedAs() {
		return serverMode;
	}
	
}

/*
 * Builds a server's cluster settings from a configuration object plus JVM system properties or
 * environment variables. The main constructor returns early, with no server settings, when the
 * configuration has no cluster entries. Otherwise it hands the cluster prefix and itself to
 * PropertyInjectorConfig, reads the server id and mode, and fills defaults. Whether a ServerConfig
 * exists is what isClusterEnabled reports, and any loading failure is rethrown as a
 * RuntimeException.
 */
package com.oblavel.codebeamer.config.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.oblavel.codebeamer.chatops.slack.SlackChannelManagementSupport;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ClusterConfig {
	private static final Logger logger = Logger.getLogger(SlackChannelManagementSupport.class);
	
	/**
	 * Both keys are read as system properties first and as environment variables of the same name
	 * second.
	 */
	public static final String CB_SERVER_ID = "codebeamer.server.id";
	public static final String CB_SERVER_MODE = "codebeamer.server.mode";
	private static final String CLUSTER = "cluster";
	
	private Integer checkServerStatusInterval;
	private String serverStateChangeNotificationEmail;
	private boolean testingEnabled;

    private ServerConfig serverConfig;

	public ClusterConfig(Configuration config) {
		try {
			if (populateClusterConfiguration(config)) {
				logger.info(MessageFormatterUtil.format("Server({}) is configured in cluster mode ({})",
						serverConfig.getId(),
						serverConfig.getMode()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Skips configuration loading and defaults, so a null interval stays null and a null
	 * serverConfig means cluster mode is off.
	 */
	@VisibleForTesting
	public ClusterConfig(Integer checkServerStatusInterval, ServerConfig serverConfig){
		this.checkServerStatusInterval = checkServerStatusInterval;
		this.serverConfig = serverConfig;
	}

	/**
	 * The whole stored string becomes the set's single element; it is not split into several
	 * addresses.
	 */
	public Set<String> getServerStateChangeNotificationEmailsAsSet(){
		return Sets.newHashSet(serverStateChangeNotificationEmail);
	}

	public ServerConfig getServerConfig(){
		return serverConfig;
	}

	public Integer getCheckServerStatusInterval() {
		return checkServerStatusInterval;
	}

	public String getServerStateChangeNotificationEmail() {
		return serverStateChangeNotificationEmail;
	}

	public void setServerStateChangeNotificationEmail(String serverStateChangeNotificationEmail) {
		this.serverStateChangeNotificationEmail = serverStateChangeNotificationEmail;
	}

	public void setCheckServerStatusInterval(Integer checkServerStatusInterval) {
		this.checkServerStatusInterval = checkServerStatusInterval;
	}

	public boolean isClusterEnabled(){
		return serverConfig != null;
	}

	/**
	 * Falls back to the literal "server" when cluster mode is off. In cluster mode the configured
	 * id is returned even if blank, because a mode alone also creates the ServerConfig.
	 */
	public String getServerId() {
		return isClusterEnabled() ? getServerConfig().getId() : "server";
	}

	public void setTestingEnabled(boolean testingEnabled) {
		this.testingEnabled = testingEnabled;
	}

	public boolean isTestingEnabled() {
		return testingEnabled;
	}

	private Boolean populateClusterConfiguration(Configuration config) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if(config.subset(CLUSTER).isEmpty()){
			logger.debug(MessageFormatterUtil.format("Configuration of '{}' node is not found", CLUSTER));
			return false;
		}

		// Must run before setDefaultValues, so the default of 30 only fills an interval still null
		// after this step.
		new PropertyInjectorConfig(config, CLUSTER, this);

		populateServerConfiguration();
		setDefaultValues();
		return isClusterEnabled();
	}

	private void populateServerConfiguration() {
		String serverId = getServerIdFromProperties();
		ServerMode serverMode = getServerModeFromProperties();

		// A ServerConfig is created when either value is present, so it may hold a blank id or a
		// null mode; only both missing leaves cluster mode off.
		if(StringUtils.isBlank(serverId) && serverMode == null){
			return;
		}

		this.serverConfig =  new ServerConfig(serverId, serverMode);
	}

	private ServerMode getServerModeFromProperties() {
		String mode = System.getProperty(CB_SERVER_MODE, System.getenv(CB_SERVER_MODE));
		if (StringUtils.isBlank(mode)) return null;
		// Upper-casing before the alias lookup makes mixed-case input resolve the same as
		// upper-case input.
		return ServerMode.getByAlias(mode.toUpperCase());
	}

	private String getServerIdFromProperties() {
		return System.getProperty(CB_SERVER_ID, System.getenv(CB_SERVER_ID));
	}

	private void setDefaultValues() {
		if (checkServerStatusInterval == null){
			checkServerStatusInterval = new Integer(30);
		}
	}
}

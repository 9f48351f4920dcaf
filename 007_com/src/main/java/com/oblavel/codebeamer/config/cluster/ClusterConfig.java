/*
 * Reads the cluster section of the configuration and the server id and mode environment settings
 * into one object that tells whether this node runs clustered. The main constructor injects
 * cluster properties through PropertyInjectorConfig, then builds a ServerConfig from the
 * environment values and fills in a default status interval. The second constructor sets values
 * directly and skips all of this. Clustering counts as enabled only when a ServerConfig exists.
 */
package com.oblavel.codebeamer.config.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.oblavel.codebeamer.chatops.slack.SlackChannelManagementSupport;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.utils.EnvironmentUtils;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holder for the codeBeamer cluster configuration read from general.xml,
 * plus on-site adjustments and testing overridings
 */
public class ClusterConfig {

    private static final Logger logger = Logger.getLogger(SlackChannelManagementSupport.class);

    /**
     * Property names looked up through EnvironmentUtils for this node's id and mode.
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
            // Logs only when clustering ended up enabled.
            if (populateClusterConfiguration(config))
                    logger.info(MessageFormatterUtil.format("Server({}) is configured in cluster mode ({})", serverConfig.getId(), serverConfig.getMode()));
        } catch (Exception e) {
            // A reflection failure from injection is printed and rethrown unchecked, so
            // construction fails.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    public ClusterConfig(Integer checkServerStatusInterval, ServerConfig serverConfig) {
        // No configuration reading or defaults happen here, so a null interval stays null.
        this.checkServerStatusInterval = checkServerStatusInterval;
        this.serverConfig = serverConfig;
    }

    public Set<String> getServerStateChangeNotificationEmailsAsSet() {
        // A set with the configured string as its single element, which is null when nothing was
        // set.
        return Sets.newHashSet(serverStateChangeNotificationEmail);
    }

    public ServerConfig getServerConfig() {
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

    public boolean isClusterEnabled() {
        return serverConfig != null;
    }

    public String getServerId() {
        if (isClusterEnabled()) {
            return serverConfig.getId();
        }
        // Fallback id when no ServerConfig exists.
        return "server";
    }

    public void setTestingEnabled(boolean testingEnabled) {
        this.testingEnabled = testingEnabled;
    }

    public boolean isTestingEnabled() {
        return testingEnabled;
    }

    private Boolean populateClusterConfiguration(Configuration config)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Without a cluster node nothing is injected and setDefaultValues is not reached, so
        // checkServerStatusInterval stays null.
        if (config.subset(CLUSTER).isEmpty()) {
            logger.debug(MessageFormatterUtil.format("Configuration of '{}' node is not found", CLUSTER));
            return Boolean.FALSE;
        }
        new PropertyInjectorConfig(config, CLUSTER, this);

        // Server id and mode come from the environment, not from the cluster node, so a cluster
        // node without them still leaves clustering disabled.
        populateServerConfiguration();
        setDefaultValues();

        return isClusterEnabled();
    }

    private void populateServerConfiguration() {
        String id = getServerIdFromProperties();
        ServerMode mode = getServerModeFromProperties();
        // Either id or mode is enough; the other may be blank or null inside ServerConfig.
        if (StringUtils.isBlank(id) && mode == null) {
            return;
        }
        serverConfig = new ServerConfig(id, mode);
    }

    private ServerMode getServerModeFromProperties() {
        String mode = EnvironmentUtils.getConfiguration(CB_SERVER_MODE);
        if (StringUtils.isBlank(mode)) {
            return null;
        }
        // Upper-cased first, so a lower-case mode value matches the same alias.
        return ServerMode.getByAlias(mode.toUpperCase());
    }

    private String getServerIdFromProperties() {
        return EnvironmentUtils.getConfiguration(CB_SERVER_ID);
    }

    private void setDefaultValues() {
        if (checkServerStatusInterval == null) {
            // 30 is used when the cluster node gives no interval.
            checkServerStatusInterval = new Integer(30);
        }
    }

}

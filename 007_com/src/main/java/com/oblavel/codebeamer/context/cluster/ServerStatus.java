/*
 * Holds this node's cluster role together with when the node started, when it last switched and
 * how many switches have happened. The starting mode comes from the cluster configuration when
 * clustering is enabled; otherwise it is MASTER. The two switch methods are the only code that
 * changes the mode, and they return whether anything changed, which callers use to skip repeated
 * work. Getters return dates as formatted text, and the boolean role checks are marked JsonIgnore,
 * so a JSON view shows the mode, dates, count and test status.
 */
package com.oblavel.codebeamer.context.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.manager.cluster.ServerMode;

import java.text.DateFormat;
import java.util.Date;

public class ServerStatus {
    private ServerMode currentServerMode;
    private Date lastSwitchAt;
    private Date startedAt;
    /**
     * Counts successful switches only; switch calls that return false leave it unchanged.
     */
    private int numberOdStateChanges = 0;
    /**
     * A fresh FALSE status; clearTestStatus goes back to this same default.
     */
    private ServerTestStatus testStatus = new ServerTestStatus(Boolean.FALSE);

    public ServerStatus() {
        // Reads the global cluster configuration, so Config must be initialised before this
        // constructor runs.
        this(Config.getClusterConfig());
    }

    public ServerStatus(ClusterConfig config) {
        this.currentServerMode = getServerMode(config);
        this.startedAt = new Date();
    }

    public boolean switchToMasterServer() {
        if (isMasterServer()) {
            return false;
        }

        currentServerMode = ServerMode.MASTER;
        lastSwitchAt = new Date();
        numberOdStateChanges++;
        return true;
    }

    public boolean switchToBackupServer() {
        // Only MASTER can switch to BACKUP; any other mode, including null, counts as already
        // backup and returns false.
        if (!isMasterServer()) {
            return false;
        }

        currentServerMode = ServerMode.BACKUP;
        lastSwitchAt = new Date();
        numberOdStateChanges++;
        return true;
    }

    @JsonIgnore
    public boolean isMasterServer() {
        return ServerMode.MASTER.equals(currentServerMode);
    }

    @JsonIgnore
    public boolean isBackupServer() {
        // Defined as the negation of isMasterServer, so a null mode counts as backup.
        return !isMasterServer();
    }

    public ServerMode getCurrentServerMode() {
        return currentServerMode;
    }

    public String getLastSwitchAt() {
        // "Never" until the first successful switch.
        if (lastSwitchAt == null) {
            return "Never";
        }

        // Formatted on each call with the JVM default locale's date-time style.
        return DateFormat.getDateTimeInstance().format(lastSwitchAt);
    }

    public String getStartedAt() {
        return DateFormat.getDateTimeInstance().format(startedAt);
    }

    public int getNumberOdStateChanges() {
        return numberOdStateChanges;
    }

    public ServerTestStatus getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(ServerTestStatus testStatus) {
        this.testStatus = testStatus;
    }

    public void clearTestStatus() {
        this.testStatus = new ServerTestStatus(Boolean.FALSE);
    }

    private ServerMode getServerMode(ClusterConfig config) {
        // With clustering off the node is always MASTER, whatever mode the server configuration
        // names.
        if (config.isClusterEnabled()) {
            return config.getServerConfig().getMode();
        }
        return ServerMode.MASTER;
    }
}

/*
 * Decides whether this server should run as MASTER or BACKUP from the server records shared
 * through the DAO. It finds its own record and one other record by case-insensitive id, and counts
 * a record as live only if its last check lies inside a window of twice the configured check
 * interval. A live own record keeps its mode, or hands MASTER back when this server is configured
 * as BACKUP and the other is live. A stale own record always drops to BACKUP. A backup claims
 * MASTER only when the DAO update reports success. touch() refreshes the own timestamp, so it has
 * to run within the window or the next decision sees this server as stale.
 */
package com.oblavel.codebeamer.manager.cluster;

import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.config.cluster.ServerConfig;
import com.oblavel.codebeamer.persistence.dao.cluster.ClusterInformationDao;
import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Decides the server mode based on the server information stored in the database.
 * When the current server is running as MASTER but is configured as BACKUP then it switches back to BACKUP
 * if the other server is available.
 * When the current server configuration is BACKUP and the other server configuration is MASTER this can switch to MASTER
 * if the other MASTER server is not sending touch()
 */
public class DatabaseBasedServerModeDeciderManager implements ServerModeDeciderManager {

    private ClusterConfig clusterConfig;
    private ServerConfig serverConfiguration;
    private ClusterInformationDao clusterInformationDao;

    /**
     * The server config is read from clusterConfig once here and reused for every decision, while
     * the check interval is read again on each call.
     */
    public DatabaseBasedServerModeDeciderManager(ClusterConfig clusterConfig, ClusterInformationDao clusterInformationDao) {
        this.clusterConfig = clusterConfig;
        this.serverConfiguration = clusterConfig.getServerConfig();
        this.clusterInformationDao = clusterInformationDao;
    }

    /**
     * Traces the cases. Live MASTER configured BACKUP with a live other server: writes BACKUP and
     * returns BACKUP. Other live MASTER: stays MASTER. Live BACKUP configured MASTER: always tries
     * to claim master. Other live BACKUP: yields to a live other server, otherwise tries master.
     * Throws IllegalStateException when the own id has no record.
     */
    @Override
    public ServerMode determineServerMode() throws IllegalStateException {
        Set<ServerInformationDto> serverInformations = clusterInformationDao.getServerInformation();
        ServerInformationDto currentServerInformation = getServerInformationOfCurrentServer(serverInformations, serverConfiguration.getId());
        // Only the first record with a different id is checked, so with more than two servers the
        // chosen one depends on the set's iteration order.
        Optional<ServerInformationDto> otherServerInformation = getServerInformationOfOtherServer(serverInformations, serverConfiguration.getId());

        if (isRunningAsMaster(currentServerInformation)) {
            if (isOriginallyBackupServer() && isServerAvailable(otherServerInformation)) {
                switchToBackup(serverConfiguration.getId());
                return ServerMode.BACKUP;
            }
            return ServerMode.MASTER;
        } else if (isRunningAsBackup(currentServerInformation)) {
            if (isOriginallyMasterServer()) {
                return tryToSwitchToMaster(serverConfiguration.getId());
            }

            if (isServerAvailable(otherServerInformation)) {
                return ServerMode.BACKUP;
            } else {
                return tryToSwitchToMaster(serverConfiguration.getId());
            }
        } else {
            // The own record is stale or has no recognised mode, for example after a long pause,
            // so the server demotes itself and can only regain MASTER on a later call.
            switchToBackup(serverConfiguration.getId());
            return ServerMode.BACKUP;
        }
    }

    @Override
    public ServerInformationDto getCurrentServerStatus() {
        Set<ServerInformationDto> serverInformations = clusterInformationDao.getServerInformation();
        return getServerInformationOfCurrentServer(serverInformations, serverConfiguration.getId());
    }

    @Override
    public void touch() {
        clusterInformationDao.touch(serverConfiguration.getId());
    }

    /**
     * An empty Optional counts as unavailable, so a lone server running as backup goes on to try
     * for master.
     */
    private boolean isServerAvailable(Optional<ServerInformationDto> serverInformation) {
        return serverInformation.isPresent() && isWithinValidTimeRange(serverInformation.get().getLastCheck());
    }

    private boolean isOriginallyMasterServer() {
        return ServerMode.MASTER.equals(serverConfiguration.getMode());
    }

    private boolean isOriginallyBackupServer() {
        return ServerMode.BACKUP.equals(serverConfiguration.getMode());
    }

    private ServerMode tryToSwitchToMaster(String currentServerId) {
        // Only Boolean.TRUE from the DAO yields MASTER, so a false or null result, such as a
        // contested update, keeps this server in BACKUP.
        if (BooleanUtils.isTrue(clusterInformationDao.updateServerModeToMaster(currentServerId))) {
            return ServerMode.MASTER;
        }
        return ServerMode.BACKUP;
    }

    private void switchToBackup(String currentServerId) {
        clusterInformationDao.updateServerModeToBackup(currentServerId);
    }

    private ServerInformationDto getServerInformationOfCurrentServer(Set<ServerInformationDto> serverInformations, String currentServerId) throws IllegalStateException {
        // A missing own record is an error rather than an empty result, because every decision
        // needs this server's mode and timestamp.
        return serverInformations.stream()
                .filter(i -> StringUtils.equalsIgnoreCase(i.getServerId(), currentServerId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(String.format("'%s' server id cannot be found in database", currentServerId)));
    }

    private Optional<ServerInformationDto> getServerInformationOfOtherServer(Set<ServerInformationDto> serverInformations, String currentServerId) {
        return serverInformations.stream()
                .filter(i -> !StringUtils.equalsIgnoreCase(i.getServerId(), currentServerId))
                .findFirst();
    }

    private boolean isRunningAsMaster(ServerInformationDto serverInformation) {
        return ServerMode.MASTER.equals(serverInformation.getServerMode()) && isWithinValidTimeRange(serverInformation.getLastCheck());
    }

    private boolean isRunningAsBackup(ServerInformationDto serverInformation) {
        return ServerMode.BACKUP.equals(serverInformation.getServerMode()) && isWithinValidTimeRange(serverInformation.getLastCheck());
    }

    /**
     * Example: an interval of 30 gives a 60-second window. A last check 59 seconds ago is valid,
     * while one exactly 60 seconds old is not, because before() is strict.
     */
    private boolean isWithinValidTimeRange(Date lastCheck) {
        return DateTime.now()
                .minusSeconds(computeInterval()).toDate()
                .before(lastCheck);
    }

    /**
     * Twice the check interval is used as the time range in which the last touch of a server is accepted
     */
    private int computeInterval() {
        return clusterConfig.getCheckServerStatusInterval() * 2;
    }
}

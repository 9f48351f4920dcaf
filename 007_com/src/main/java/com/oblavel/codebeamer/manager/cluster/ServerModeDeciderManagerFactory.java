/*
 * Builds the server mode decider from the global cluster config. With clustering disabled it
 * returns the fallback decider, which always answers MASTER and touches no storage. Otherwise it
 * first registers this server's record with the DAO, then returns the database-based decider. So
 * the database path depends on this method running before any decision is made.
 */
package com.oblavel.codebeamer.manager.cluster;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.config.cluster.ServerConfig;
import com.oblavel.codebeamer.persistence.dao.cluster.ClusterInformationDao;
import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

import org.apache.log4j.Logger;

public class ServerModeDeciderManagerFactory {

    private static final Logger logger = Logger.getLogger(ServerModeDeciderManagerFactory.class);

    public static ServerModeDeciderManager initialize(ClusterInformationDao clusterInformationDao) {
        ClusterConfig clusterConfig = Config.getClusterConfig();

        if (!clusterConfig.isClusterEnabled()) {
            logger.debug("DefaultServerModeDeciderService has been created");
            return new DefaultServerModeDeciderManager();
        }

        // Registration has to come first, because the database-based decider throws
        // IllegalStateException when it cannot find its own id among the stored records.
        initializeDatabase(clusterInformationDao, clusterConfig);

        logger.debug("DatabaseBasedServerModeDeciderService has been created");
        return new DatabaseBasedServerModeDeciderManager(clusterConfig, clusterInformationDao);
    }

    private static void initializeDatabase(ClusterInformationDao clusterInformationDao, ClusterConfig clusterConfig) {
        ServerConfig serverConfig = clusterConfig.getServerConfig();

        ServerInformationDto serverInformationDto = new ServerInformationDto(serverConfig.getId(), serverConfig.getMode());

        clusterInformationDao.saveServerInformation(serverInformationDto);
        // The immediate touch gives the first decision a fresh last check; a stale timestamp would
        // force this server straight into BACKUP.
        clusterInformationDao.touch(serverConfig.getId());

        // The configured mode is also written through the explicit update calls. The result of the
        // master update is ignored here, and a null mode matches neither branch.
        if (ServerMode.MASTER.equals(serverConfig.getMode())) {
            clusterInformationDao.updateServerModeToMaster(serverConfig.getId());
        }

        if (ServerMode.BACKUP.equals(serverConfig.getMode())) {
            clusterInformationDao.updateServerModeToBackup(serverConfig.getId());
        }
    }

}

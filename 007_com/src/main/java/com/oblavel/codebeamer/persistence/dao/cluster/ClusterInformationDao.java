package com.oblavel.codebeamer.persistence.dao.cluster;

import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

import java.util.Set;

/**
 * Dao to read and write server information for clustering functionality
 *
 */
public interface ClusterInformationDao {
    /**
     * Returns all the server information, empty collection is returned if none found
     *
     * @return all server information
     */
    Set<ServerInformationDto> getServerInformation();

    /**
     * Saves the server information if not exists
     *
     * @param serverInformation to save
     */
    void saveServerInformation(ServerInformationDto serverInformation);

    /**
     * Updates the server last check time
     *
     * @param serverId the server id to touch
     * @throws IllegalArgumentException when the server id is not found in the database
     */
    void touch(String serverId);

    /**
     * Updates a server information to MASTER mode
     *
     * @param serverId the id of the server to update which should become the master
     * @return true if at least one server information has been updated otherwise false
     */
    Boolean updateServerModeToMaster(String serverId);

    /**
     * Updates a server information to BACKUP mode
     *
     * @param serverId the id of the server to update which should become backup
     * @return true if at least one server information has been updated otherwise false
     */
    Boolean updateServerModeToBackup(String serverId);

    /**
     * Deletes all the data from the table
     */
    void deleteAll();
}

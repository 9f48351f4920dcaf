/*
 * Persists cluster server records through named mapped statements inherited from AbstractDao. It
 * lists them as a set, inserts a record only when none exists for its server id, stamps a server's
 * last check time, and switches a server between master and backup modes. Saving and promotion to
 * master each run as a callback passed to TrackerManager's doInTransaction, which groups the
 * existence check with the insert, and the demotion of other servers with the promotion. An
 * unknown server id makes touch throw, while the mode updates report it by returning FALSE.
 */
package com.oblavel.codebeamer.persistence.dao.cluster;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Dao to read and write server information for clustering functionality
 *
 */
public class ClusterInformationDaoImpl extends AbstractDao implements ClusterInformationDao {
    @Override
    public Set<ServerInformationDto> getServerInformation() {
        // Copying the list into a HashSet drops rows that are equal under ServerInformationDto's
        // equals, and the query's row order is not kept.
        return Sets.newHashSet(findList("findServerInformation"));
    }

    @Override
    public void saveServerInformation(final ServerInformationDto serverInformation) {
        // The check and the insert share one callback. It returns null because the caller expects
        // no result.
        TrackerManager.getInstance().doInTransaction(transaction -> {
                    // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null result from
                    // the existence query also skips the insert.
                    if (BooleanUtils.isFalse(checkServerInformationExists(serverInformation))) {
                        create("createServerInformation", serverInformation);
                    }
                    return null;
                }
        );
    }

    @Override
    public void touch(final String serverId) {
        ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("serverId", serverId)
                .put("lastCheck", new Date())
                .build();

        // Each call writes the current time. Zero updated rows means no record carries this server
        // id.
        int updatedRows = update("updateLastCheckOfServerInformation", parameters);
        if (updatedRows == 0) {
            throw new IllegalArgumentException("Server id cannot be found");
        }
    }

    @Override
    public Boolean updateServerModeToMaster(final String serverId) {
        // Other servers are demoted first and this one promoted second, inside one callback. Only
        // the promotion's outcome is returned; the demotion's row count is discarded.
        return TrackerManager.getInstance().doInTransaction(
                transaction -> {
                    updateOtherServerInformationToBackup(serverId);
                    return updateServerInformationToMaster(serverId);
                }
        );
    }

    @Override
    public Boolean updateServerModeToBackup(final String serverId) {
        // A single update statement, run without the transaction callback used for promotion.
        return updateServerInformationToBackup(serverId);
    }

    @Override
    public void deleteAll() {
        // The delete statement takes no parameter, hence null.
        delete("deleteServerInformation", null);
    }

    private Boolean checkServerInformationExists(ServerInformationDto serverInformation) {
        ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("serverId", serverInformation.getServerId())
                .build();

        // The statement's result is cast directly. A non-Boolean result would throw
        // ClassCastException, and a null result passes through as null.
        return (Boolean) findObject("checkServerInformationExists", parameters);
    }

    private Boolean updateServerInformationToMaster(final String serverId) {
        // Both mode constants are always supplied alongside the id, and the mapped statement
        // decides how each is used.
        ImmutableMap<String, Object> updateToMasterParameters = ImmutableMap.<String, Object>builder()
                .put("serverId", serverId)
                .put("masterServerMode", ServerMode.MASTER)
                .put("backupServerMode", ServerMode.BACKUP)
                .build();

        int updatedRows = update("updateServerInformationToMaster", updateToMasterParameters);
        // toBooleanObject(int) gives FALSE for 0 and TRUE for any other count. For example, 1
        // updated row gives TRUE, and so do 3.
        return BooleanUtils.toBooleanObject(updatedRows);
    }

    private Boolean updateServerInformationToBackup(final String serverId) {
        ImmutableMap<String, Object> updateToBackupParameters = ImmutableMap.<String, Object>builder()
                .put("serverId", serverId)
                .put("masterServerMode", ServerMode.MASTER)
                .put("backupServerMode", ServerMode.BACKUP)
                .build();

        int updatedRows = update("updateServerInformationToBackup", updateToBackupParameters);
        return BooleanUtils.toBooleanObject(updatedRows);
    }

    private void updateOtherServerInformationToBackup(final String serverId) {
        ImmutableMap<String, Object> updateToBackupParameters = ImmutableMap.<String, Object>builder()
                .put("serverId", serverId)
                .put("masterServerMode", ServerMode.MASTER)
                .put("backupServerMode", ServerMode.BACKUP)
                .build();

        update("updateOtherServerInformationToBackup", updateToBackupParameters);
    }
}

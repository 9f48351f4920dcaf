/*
 * Contract for choosing this server's cluster role, refreshing its heartbeat and reading its
 * stored status.
 */
package com.oblavel.codebeamer.manager.cluster;

import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

public interface ServerModeDeciderManager {

    ServerMode determineServerMode() throws IllegalStateException;

    void touch();

    ServerInformationDto getCurrentServerStatus();

}

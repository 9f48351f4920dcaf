/*
 * Fallback decider for a non-clustered setup: always reports MASTER, ignores touches and returns
 * null as the current status.
 */
package com.oblavel.codebeamer.manager.cluster;

import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

public class DefaultServerModeDeciderManager implements ServerModeDeciderManager {

    @Override
    public ServerMode determineServerMode() {
        return ServerMode.MASTER;
    }

    @Override
    public void touch() {
    }

    @Override
    public ServerInformationDto getCurrentServerStatus() {
        return null;
    }

}

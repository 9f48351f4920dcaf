package com.oblavel.codebeamer.manager.cluster;

import java.util.Set;

/**
 * Passing a null or empty set sends to the activated sysadmins instead.
 */
public interface ServerModeChangeNotifyer {

    /**
     * Sends notification that the Master server is available again
     */
    void sendMasterAvailableNotification(Set<String> emails);

    /**
     * Sends notification that the Master server is not available
     */
    void sendMasterUnavailableNotification(Set<String> emails);

}

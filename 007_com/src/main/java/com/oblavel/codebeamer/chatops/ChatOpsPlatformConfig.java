package com.oblavel.codebeamer.chatops;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class represents the chat ops platform configurations.
 */
public class ChatOpsPlatformConfig {

    private static final Logger logger = Logger.getLogger(ChatOpsPlatformConfig.class);

    /**
     * Holds a copy of the list passed in, so later changes to the caller's list do not affect this
     * config.
     */
    List<ChatOpsConfig> chatOpsConfigs = new ArrayList<>();


    public ChatOpsPlatformConfig(final List<ChatOpsConfig> chatOpsConfigs) {
        // A null list fails here with a NullPointerException before anything is copied.
        logger.debug("Creating instance of ChatOpsPlatformConfig with the following configs: " + chatOpsConfigs.toString());
        this.chatOpsConfigs.addAll(chatOpsConfigs);
    }


    /**
     * Returns the enabled chat ops platform. If there are multiple - should not be the case - then only the first one
     * returned. If there is no enabled chat ops then null will be returned.
     * @return - the chat ops platform type.
     */
    public ChatOpsPlatform getEnabledChatOpsPlatform() {
        logger.debug("Asked for the currently enabled chatOps platform.");
        ChatOpsPlatform enabledPlatform = null;
        // The whole list is scanned even after a match, so every extra enabled config is logged
        // with a warning while the first one still wins.
        for (final ChatOpsConfig chatOpsConfig: chatOpsConfigs) {
            if (chatOpsConfig.isEnabled()) {
                if (enabledPlatform == null) {
                    enabledPlatform = chatOpsConfig.getPlatformType();
                    logger.debug("The " + enabledPlatform.name() + " type chatOpsConfig is enabled, returning it.");
                } else {
                    logger.warn("There are multiple enabled chatOps platforms! Using the first enabled platform which is " + enabledPlatform.name());
                }
            }
        }
        if (enabledPlatform == null) {
            logger.debug("There is no enabled chatOps platform, returning null!");
        }

        return enabledPlatform;
    }

}

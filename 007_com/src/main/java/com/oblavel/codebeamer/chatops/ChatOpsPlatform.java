package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.InteractiveMessageRequestData;

/**
 * This enum is the central place for the list of available chatOps platforms.
 */
public enum ChatOpsPlatform {
    /**
     * Each constant supplies the class its platform uses for interactive messages; a new platform
     * must override the abstract method below.
     */
    SLACK {
        @Override
        public Class getInteractiveMessageActionTypeClass() {
            return InteractiveMessageRequestData.class;
        }
    };

    /**
     * Return the interactive message type class used by this platform.
     * @return the class of interactive message type used by this platform.
     */
    public abstract Class<? extends IdentifiableChatOpsInteractiveMessage> getInteractiveMessageActionTypeClass();

}

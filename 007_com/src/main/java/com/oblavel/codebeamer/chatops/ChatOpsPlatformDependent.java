package com.oblavel.codebeamer.chatops;

/**
 * An interface for classes depending on the chat ops platform.
 */
public interface ChatOpsPlatformDependent {

    /**
     * Implementations return true only for the platform they serve; lookups use the first bean
     * that answers true.
     */
    boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform chatOpsPlatform);
}

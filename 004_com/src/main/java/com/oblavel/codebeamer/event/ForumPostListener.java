package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;

/**
 * A listener interface for forum post events.
 */
public interface ForumPostListener extends EventListener {
    /**
     * A new forum post created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the forum post is vetoed
     */
    void forumPostCreated(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException;

    /**
     * A forum post updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the forum post is vetoed
     */
    void forumPostUpdated(BaseEvent<ForumPostDto, ForumPostDto, Void> event) throws VetoException;

    /**
     * A forum post deleted.
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the forum post is vetoed
     */
    void forumPostDeleted(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException;
}

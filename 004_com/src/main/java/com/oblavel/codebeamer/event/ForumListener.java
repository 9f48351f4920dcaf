package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ForumDto;

/**
 * A listener interface for forum events.
 */
public interface ForumListener extends EventListener {
    /**
     * A new forum created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the forum is vetoed
     */
    void forumCreated(BaseEvent<ForumDto, Void, Void> event) throws VetoException;

    /**
     * A forum updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the forum is vetoed
     */
    void forumUpdated(BaseEvent<ForumDto, ForumDto, Void> event) throws VetoException;

    /**
     * A forum deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the forum is vetoed
     */
    void forumDeleted(BaseEvent<ForumDto, Void, Void> event) throws VetoException;
}

/*
 * Accepts forum create, update and delete events without doing anything: each callback has an
 * empty body, so none throws VetoException and forum changes cause no notification.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ForumDto;

import java.util.Properties;

/**
 * Default listener to forum events.
 */
public class DefaultForumListener extends Properties implements ForumListener {

    public void forumCreated(BaseEvent<ForumDto, Void, Void> event) throws VetoException {
    }

    public void forumUpdated(BaseEvent<ForumDto, ForumDto, Void> event) throws VetoException {
    }

    public void forumDeleted(BaseEvent<ForumDto, Void, Void> event) throws VetoException {
    }

}

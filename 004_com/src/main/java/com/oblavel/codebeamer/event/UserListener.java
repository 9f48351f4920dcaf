package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.EventListener;

/**
 * A listener interface for user events.
 */
public interface UserListener extends EventListener {
    /**
     * A new user created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the user is vetoed
     */
    void userCreated(BaseEvent<UserDto, Void, Void> event) throws VetoException;

    /**
     * An user updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the user is vetoed
     */
    void userUpdated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException;

    /**
     * A user deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the user is vetoed
     */
    void userDeleted(BaseEvent<UserDto, Void, Void> event) throws VetoException;
}

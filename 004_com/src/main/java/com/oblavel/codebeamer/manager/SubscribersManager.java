package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AccessControlledDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;

/**
 * Manager interface indicate that the given class handles subscriber and watchers.
 *
 * @param <T> the class that supports subscriptions.
 */
public interface SubscribersManager<T extends AccessControlledDto> {

    /**
     * Returns the users who can be asked to subscribe to the given entity.
     *
     *
     * @param usr the operator user
     * @param entity the entity for asking subscription supports (for more information like project, tracker structure, users...)
     * @param permittedRoles the role set that can be returned
     * @param permittedUsers the user set that can be returned
     * @param outEmails list which is filled with additional emails that also can be asked to subscribe to the task.
     */
    void getPotentialSubscribers(UserDto usr, T entity, Collection<RoleDto> permittedRoles, Collection<UserDto> permittedUsers,
            Collection<String> outEmails);

    /**
     * Set subscribers for the given entity.
     *
     * @param user the operator user object.
     * @param entity the entity which subscribers is set/overrided.
     * @param userSubscribers the final list (over-write the old subscribers list) (can't be null)
     */
    void setSubscribers(UserDto user, T entity, Collection<? extends NamedDto> userSubscribers);
}

package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.EventListener;

/**
 * <p>This listener handles both project role and 
 *	     global role updates. <i>To know if the given event involves
 * 	     project or global role, check whether the source
 * 	     role's project is not null. If this is the case
 * 	     the source role is a project role otherwise a
 * 	     global one.</i>
 */
public interface RoleListener extends EventListener
{
    /**
     * A new role created.
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the role is vetoed
     */
    void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException;

    /**
     * A role updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the role is vetoed
     */
    void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException;

    /**
     * A role deleted.
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the role is vetoed
     */
    void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException;

    /**
     * Roles of a user updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the role is vetoed
     */
    void rolesOfUsersUpdated(BaseEvent event) throws VetoException;

    /**
     * Roles of a group updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the role is vetoed
     */
    void rolesOfGroupsUpdated(BaseEvent event) throws VetoException;
}

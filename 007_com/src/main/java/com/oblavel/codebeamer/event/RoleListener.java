/*
 * Callbacks for role creation, update and deletion within a project, plus changes to the roles of
 * users and of groups; every method declares VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

public interface RoleListener extends EventListener {
	
	void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException;
	/**
	 * The update event carries a RoleDto as data, where create and delete carry ActionData.
	 */
	void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException;
	void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException;
	
	/**
	 * These two take a raw BaseEvent, so the source, secondary source and data types are not
	 * checked by the compiler.
	 */
	void rolesOfUsersUpdated(BaseEvent event) throws VetoException;
	void rolesOfGroupsUpdated(BaseEvent event) throws VetoException;
}

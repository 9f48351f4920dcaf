/*
 * Receives role creation, update and deletion events, plus changes to the roles of groups and of
 * users. All five callbacks have empty bodies, so every event is accepted, nothing is logged or
 * sent, and no VetoException is thrown from here. Like the other default listeners it extends
 * Properties, although no property is read in this class.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.RoleListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.Properties;

public class DefaultRoleListener extends Properties implements RoleListener {

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.event.RoleListener#roleCreated(com.oblavel.codebeamer.event.BaseEvent)
	 */
	@Override
	public void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.event.RoleListener#roleUpdated(com.oblavel.codebeamer.event.BaseEvent)
	 */
	@Override
	public void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException {
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.event.RoleListener#roleDeleted(com.oblavel.codebeamer.event.BaseEvent)
	 */
	@Override
	public void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.event.RoleListener#rolesOfGroupsUpdated(BaseEvent)
	 */
	@Override
	public void rolesOfGroupsUpdated(BaseEvent event) throws VetoException {
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.event.RoleListener#rolesOfUsersUpdated(BaseEvent)
	 */
	@Override
	public void rolesOfUsersUpdated(BaseEvent event) throws VetoException {
	}
	
}

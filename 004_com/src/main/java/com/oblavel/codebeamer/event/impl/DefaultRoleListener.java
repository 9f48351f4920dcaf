/*
 * Role listener whose every callback, for role creation, update, deletion and role changes of
 * groups or users, has an empty body. None of them throws VetoException, so it never blocks a role
 * change.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.RoleListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.Properties;

/**
 * Extends Properties like the other default listeners so it can be given configuration entries,
 * though none are read here.
 */
public class DefaultRoleListener extends Properties implements RoleListener {

	@Override
	public void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
	}

	@Override
	public void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException {
	}

	@Override
	public void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
	}

	@Override
	public void rolesOfGroupsUpdated(BaseEvent event) throws VetoException {
	}

	@Override
	public void rolesOfUsersUpdated(BaseEvent event) throws VetoException {
	}

}

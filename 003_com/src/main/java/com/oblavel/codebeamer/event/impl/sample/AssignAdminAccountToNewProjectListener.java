/*
 * Gives the accounts listed in the "accountId" property the Project Admin role on a newly created
 * project, once creation has finished. Each listed account is looked up, and unknown ones are
 * logged and skipped. All found accounts are then added in a single call made on behalf of the
 * event's user, before the superclass handler runs.
 */
package com.oblavel.codebeamer.event.impl.sample;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.DefaultProjectListener;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class AssignAdminAccountToNewProjectListener extends DefaultProjectListener {

	private static final ProjectManager projectManager = ProjectManager.getInstance();

	/**
	 * @see com.oblavel.codebeamer.event.ProjectListener#identifiableCreated(com.oblavel.codebeamer.event.BaseEvent)
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
		// Only the post-creation event does any work; the pre-event returns without calling the
		// superclass.
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = event.getUser();

		ProjectDto project = (ProjectDto) event.getSource();

		// get Project Admin role
		GroupDto projectGroup = Acl.findGroup(project.getId().intValue(), 2);
		// The role is found by its exact name inside the group that Acl returns for this project.
		RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);

		String accountIds = this.getProperty("accountId");

		// A missing or blank property skips the user assignment, but the superclass handler still
		// runs.
		if (StringUtils.isNotBlank(accountIds)) {
			List users = new ArrayList();

			// Space and semicolon both separate entries, so "ann;bob carl" yields three tokens,
			// and delimiters themselves are never returned.
			StringTokenizer st = new StringTokenizer(accountIds, " ;", false);

			while (st.hasMoreTokens()) {
				String accountId = st.nextToken().trim();

				UserDto account = Acl.findUser(accountId);

				if (account == null) {
					log.warn("Cannot find accountId: " + accountId);
					continue;
				}

				users.add(account);
			}

			// This is reached even when no account was found; the users list is then empty.
			projectManager.addUser(user, project.getId(), users, PersistenceUtils.createSingleItemList(projectAdminRole));
		}

		super.identifiableCreated(event);
	}

}

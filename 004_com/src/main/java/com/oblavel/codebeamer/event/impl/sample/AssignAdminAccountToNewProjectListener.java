/*
 * After a project is created, gives the Project Admin role in that project's group to each account
 * listed in the listener's accountId property. The creating user is the one who performs the
 * change. The default handler runs afterwards whether or not the role assignment worked.
 */
package com.oblavel.codebeamer.event.impl.sample;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.DefaultProjectListener;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class AssignAdminAccountToNewProjectListener extends DefaultProjectListener {
	
	private static final ProjectManager projectManager = ProjectManager.getInstance();

	@Override
	public void projectCreated(BaseEvent<ProjectDto, Void, Void> event) {
		// Only the post-event is handled, so the project already has the id used in the lookups
		// below.
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = event.getUser();
		ProjectDto project = event.getSource();

		GroupDto projectGroup = Acl.findGroup(project.getId().intValue(), 2);
		RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);
		Set<RoleDto> projectAdminRoles = Collections.singleton(projectAdminRole);

		/* setting the project admin for the project */
		String accountIds = getProperty("accountId");
		if (StringUtils.isNotBlank(accountIds)) {
			Map<UserDto, Collection<?>> membersAndRoles = new HashMap<>();
			
			// Spaces and semicolons both separate ids, and the separators are not returned as
			// tokens. For example, "alice; bob" gives "alice" and "bob", and the run of separators
			// between them yields no empty token.
			StringTokenizer st = new StringTokenizer(accountIds, " ;", false);
			while (st.hasMoreTokens()) {
				String accountId = st.nextToken().trim();
				UserDto account = Acl.findUser(accountId);
				if (account == null) {
					log.warn("Cannot find accountId: " + accountId);
					continue;
				}
				
				// Every listed account gets the same one-role set. An account that is listed twice
				// just overwrites its own entry with the same value.
				membersAndRoles.put(account, projectAdminRoles);
			}
			
			// The call also runs when every id was unknown and the map is empty. Any failure is
			// only logged, so project creation is not interrupted.
			try {
				projectManager.setProjectMemberRoles(user, project.getId(), membersAndRoles);
			}
			catch (Exception e) {
				log.warn("Assigning project admin failed", e);
			}
		}
		
		super.projectCreated(event);
	}
}

package com.oblavel.codebeamer.servlet.admin.acl;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that replaces the whole set of project role to portal role links for one project
 * with the submitted pairs.
 */
public class LinkPortalRoleToProjectAction extends AutowiringAction {

	/** The DAO operating on the project role to portal role mappings. */
	private LinkedRoleDao linkedRoleDao;

	/** The project manager. */
	private ProjectManager projectManager;

	/** The SCM repository manager. */
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Saves the submitted project role to portal role links, unless the request was cancelled.
	 *
	 * @param mapping to be used to forward the user to the result page
	 * @param form data object for the currently displayed screen
	 * @param request to get logged user's data / parameters
	 * @param response the HTTP response
	 * @return the "success" forward
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		if (!isCancelled(request)) {
			process(request, (LinkPortalRoleToProjectForm)form);
		}

		return mapping.findForward("success");
	}

	/**
	 * Does nothing unless the current user holds "member_role_admin" on the project; the
	 * permission is checked per project, not globally.
	 */
	private void process(HttpServletRequest request, LinkPortalRoleToProjectForm form) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Throws NumberFormatException if proj_id is missing or not numeric.
		Integer projectId = Integer.valueOf(form.getProj_id());
		ProjectDto project = projectManager.findById(user, projectId);

		if (projectManager.hasUserPermission(user, project, new String[] {"member_role_admin"})) {

			List<LinkedRoleDto> linkedRoles = new ArrayList<>();
			// Each item is "projectRoleId,portalRoleId", e.g. "3,7" links project role 3 to portal
			// role 7. A null array stores an empty list, which removes every link.
			String[] item = form.getItem();
			if (item != null) {
				for (String roles_ids : item) {
					// An item without a comma yields a one element array and the [1] access
					// throws; a non-numeric part fails in Integer.valueOf.
					String[] project_role_id_portal_role_id = StringUtils.split(roles_ids, ',');
					String project_role_id = project_role_id_portal_role_id[0];
					String portal_role_id = project_role_id_portal_role_id[1];

					RoleDto projectRole = new RoleDto();
					projectRole.setId(Integer.valueOf(project_role_id));
					RoleDto accountRole = new RoleDto();
					accountRole.setId(Integer.valueOf(portal_role_id));

					LinkedRoleDto linkedRole = new LinkedRoleDto();
					linkedRole.setParentRole(projectRole);
					linkedRole.setChildRole(accountRole);

					linkedRoles.add(linkedRole);
				}
			}

			// Passes the complete list for the project, so links missing from the submission are
			// dropped rather than kept.
			linkedRoleDao.update(projectId, linkedRoles);

			// A null role collection is passed on purpose together with the project; the
			// repository members are refreshed after the links change.
			Collection<RoleDto> roles = null;
			scmRepositoryManager.updateMembers(Collections.singletonMap(project, roles));
		}
	}

	public void setLinkedRoleDao(LinkedRoleDao linkedRoleDao) {
		this.linkedRoleDao = linkedRoleDao;
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

}

/*
 * Serves two read-only views of granted object permissions in a project, one for a role and one
 * for a member, both rendered by the same JSP. Each handler reads the project through the
 * ProjectManager for the current user and loads the role or member directly through its DAO. It
 * then asks the ProjectManager for the permitted objects and puts all three into the model. The
 * manager and DAOs are set through setters.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class MembersMultiActionController extends MultiActionController {

	private ProjectManager projectManager;

	private RoleDao roleDao;

	private UserDao userDao;

	/**
	 * A missing or non-numeric proj_id or role_id makes Integer.valueOf throw
	 * NumberFormatException, which escapes the handler.
	 */
	public ModelAndView showRoleObjectPermissions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();

		UserDto user = ControllerUtils.getCurrentUser(request); // current user
		String projectId = request.getParameter("proj_id"); // request parameters
		String roleId = request.getParameter("role_id");

		ProjectDto project = projectManager.findById(user, Integer.valueOf(projectId));
		RoleDto role = roleDao.findById(Integer.valueOf(roleId));

		// The result maps an Integer key to each referable object and its list of permissions for
		// this role.
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> permittedObjects = projectManager.findRoleObjectPermissions(user, project, null, role);

		model.put("project", project);
		model.put("role", role);
		model.put("permittedObjects", permittedObjects);

		return new ModelAndView("/admin/acl/showGrantedObjectPermissions.jsp", model);
	}

	/**
	 * Same flow as showRoleObjectPermissions, with user_id in place of role_id. The member whose
	 * permissions are shown is separate from the current user making the request.
	 */
	public ModelAndView showMemberObjectPermissions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();

		UserDto user = ControllerUtils.getCurrentUser(request); // current user
		String projectId = request.getParameter("proj_id"); // request parameters
		String userId = request.getParameter("user_id");

		ProjectDto project = projectManager.findById(user, Integer.valueOf(projectId));
		UserDto member = userDao.findById(Integer.valueOf(userId));

		Map<Integer, Map<ReferableDto, List<PermissionDto>>> permittedObjects = projectManager.findMemberObjectPermissions(user, project, null, member, true);

		model.put("project", project);
		model.put("member", member);
		model.put("permittedObjects", permittedObjects);

		return new ModelAndView("/admin/acl/showGrantedObjectPermissions.jsp", model);
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

}

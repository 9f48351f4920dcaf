/*
 * Shows and saves per-role read and write permissions on repository directories of one project, as
 * a Struts dispatch action backed by PermissionsForm. populate loads the project and its roles
 * tied to the scm_view and scm_commit permissions, then fills the form with each role's current
 * permission string from the project's ManagedRespositoryConfiguration. update turns the form's
 * read and write flags back into strings such as "r", "w" or "rw", applies them to every selected
 * directory, and redirects with the project id and the encoded base directory. cancelled builds
 * the same kind of redirect, while create and delete always throw.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PermissionsAction extends CrudDispatchAction {
	private static final Logger logger = Logger.getLogger(PermissionsAction.class);
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	@Override
	@SuppressWarnings( { "unchecked", "rawtypes" })
	public ActionForward populate(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {

		if (logger.isDebugEnabled()) {
			logger.debug("Prepare Scc Commits Notifications form.");
		}

		PermissionsForm form = (PermissionsForm) actionForm;

		// Integer.parseInt throws NumberFormatException when proj_id is missing or not numeric;
		// nothing here guards it.
		Integer projectId = Integer.parseInt(form.getProjId());

		ProjectDto project = projectDao.findById(projectId);
		request.setAttribute("project", project);

		// Get roles
		Set roles = getRoleList(projectId);
		request.setAttribute("roles", roles);

		ManagedRespositoryConfiguration repositorySetup = ManagedRespositoryConfiguration.getInstance(project);

		String permissionSource = form.getBasedir();
		// The path is extended only when exactly one directory is selected; with none or several,
		// the base directory's permissions are shown. Example: "trunk/" with ["src"] gives
		// "trunk/src".
		if (form.getDirname() != null && form.getDirname().length == 1) {
			permissionSource = form.getBasedir() + form.getDirname()[0];
		}
		// The result is keyed by role id, so a role missing from it gets null, which the form's
		// getters report as "false".
		Map permissionMap = repositorySetup.findGroupPermission(PersistenceUtils.grabIds(roles), permissionSource);
		if( permissionMap != null ) {
			for ( Object rl : roles ) {
				RoleDto role = (RoleDto)rl;
				String perm = (String)permissionMap.get(role.getId());
				form.setPermissions(role.getId().toString(), perm);
			}
		}

		return mapping.findForward("success");
	}

	@Override
	public ActionForward update(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) {

		PermissionsForm form = (PermissionsForm) actionForm;

		Integer projectId = Integer.parseInt(form.getProjId());

		ProjectDto project = projectDao.findById(projectId);

		// Get roles
		Collection roles = getRoleList(projectId);

		ManagedRespositoryConfiguration repositorySetup = ManagedRespositoryConfiguration.getInstance(project);

		// Example: read "true" and write "false" give "r", both give "rw", and neither gives "".
		// An empty string is still stored, so that role is sent with no permission.
		Map permissions = new HashMap();
		for (Integer roleId : PersistenceUtils.grabIds(roles)) {
			Boolean readPerm = Boolean.valueOf(form.getReadPermission(roleId.toString()));
			Boolean writePerm = Boolean.valueOf(form.getWritePermission(roleId.toString()));
			String perm = (readPerm.booleanValue() ? "r" : "") + (writePerm.booleanValue() ? "w" : "");
			permissions.put(roleId, perm);
		}

		String[] dirList = form.getDirname();
		String baseDir = form.getBasedir();
		// Each name is joined to baseDir without adding a separator, so "trunk/" plus "src" gives
		// "trunk/src". With no selection, the base directory alone is changed.
		if (dirList != null && dirList.length != 0) {
			String[] newDirList = new String[dirList.length];
			for (int i = 0; i < dirList.length; i++) {
				newDirList[i] = baseDir + dirList[i];
			}
			dirList = newDirList;
		} else {
			dirList = new String[] {baseDir};
		}

		if (log.isInfoEnabled()) {
			log.info("Set SVN directory permissions. dirs: <" + Arrays.toString(dirList) + "> permissions: " + permissions + " recursive: " + form.isRecursive());
		}
		// Every directory receives the same permission map and recursive flag, one call at a time.
		for (int i = 0; i < dirList.length; i++) {
			repositorySetup.setGroupPermission(permissions, dirList[i], form.isRecursive());
		}

		ActionForward frw = mapping.findForward("success");

		String path = frw.getPath();
		// For a blank base directory, fixBaseDir returns "", so the redirect carries an empty
		// dirname.
		path += "?proj_id=" + projectId + "&dirname=" + fixBaseDir(form.getBasedir());
		frw = new ActionForward(path, frw.getRedirect());

		return frw;
	}

	@Override
	public ActionForward create(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ActionForward delete(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected ActionForward cancelled(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request,
			final HttpServletResponse response) {

		PermissionsForm form = (PermissionsForm) actionForm;

		ActionForward frw = mapping.findForward("cancel");

		String path = frw.getPath();
		// Unlike update, this uses the proj_id string as sent, without parsing it.
		path += "?proj_id=" + form.getProjId() + "&dirname=" + fixBaseDir(form.getBasedir());
		frw = new ActionForward(path, frw.getRedirect());

		return frw;
	}

	//Get the projects roles
	private Set<RoleDto> getRoleList(Integer projectId) {
		// The roles are the key set of the map that Acl returns for these two permissions.
		PermissionDto[] perms = {Acl.findPermission("scm_view"), Acl.findPermission("scm_commit")};

		GroupDto group = new GroupDto(null, 2, projectId);
		Set<RoleDto> roles = Acl.getGroupRolesWithPermissions(group, Arrays.asList(perms)).keySet();

		if (logger.isDebugEnabled()) {
			logger.debug("Found Roles: " + roles);
		}

		return roles;
	}

	/**
	 * Trims the value, returns "" for null or blank, and strips one leading and one trailing slash
	 * before URL-encoding. Example: " /trunk/src/ " becomes "trunk/src", which is then encoded.
	 */
	private String fixBaseDir(String baseDir) {
		baseDir = StringUtils.trimToNull(baseDir);
		if (baseDir == null) {
			return "";
		}
		if (baseDir.startsWith("/")) {
			baseDir = baseDir.substring(1);
		}
		if (baseDir.endsWith("/")) {
			baseDir = baseDir.substring(0, baseDir.length() - 1);
		}
		return URLCoder.encode(baseDir);
	}

}

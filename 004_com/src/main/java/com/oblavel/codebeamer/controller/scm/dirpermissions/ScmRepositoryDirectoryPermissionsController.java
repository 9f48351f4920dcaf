/*
 * Serves GET and POST handlers for the directory permissions of one repository. GET loads the
 * repository and its directory-permission access controller, then reads the permissions of the
 * chosen directory for the roles returned by getRoles. It renders the JSP with the form and a
 * canUpdate flag. POST checks admin rights, writes the form's permission map to every selected
 * directory and redirects to the repository file browser. Both handlers throw
 * AccessRightsException when the repository id finds nothing.
 */
package com.oblavel.codebeamer.controller.scm.dirpermissions;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AnyValueIsTrueBooleanPropertyEditor;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessControllerWithDirectoryPermissions;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScmRepositoryDirectoryPermissionsController {

	private static final Logger logger = Logger.getLogger(ScmRepositoryDirectoryPermissionsController.class);

	@Autowired
    ScmRepositoryManager scmRepositoryManager;

	@InitBinder
	protected void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(Boolean.class, "recursive", new AnyValueIsTrueBooleanPropertyEditor());
	}

	@RequestMapping(value = "/proj/scm/repository/directoryPermissions", method = RequestMethod.GET)
	public String viewPermissions(HttpServletRequest request,
			@RequestParam(value = "repositoryId") Integer repositoryId,
			@Valid DirPermissionsForm command,
			final Model model) throws AccessRightsException {
		String JSP = "/scm/repository/dirpermissions.jsp";

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
		if (repo == null) {
			throw new AccessRightsException();
		}
		model.addAttribute("repository", repo);

		ScmRepositoryAccessControllerWithDirectoryPermissions accessController = scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repo);
		// A repository without directory-permission support gets only the doesNotSupport flag; no
		// roles, command or canUpdate are added to the model.
		if (accessController == null) {
			model.addAttribute("doesNotSupport", Boolean.TRUE);
			return JSP;
		}

		Set<RoleDto> roles = getRoles(repo);
		// Roles go into a request attribute, while the other values are added to the model.
		request.setAttribute("roles", roles);

		model.addAttribute("command", command);

		String directory = command.getBasedir();
		// Only when exactly one name is selected is that entry read, e.g. "trunk/" + "src"; with
		// none or several names the base directory's permissions are shown.
		if (command.getDirname() != null && command.getDirname().length == 1) {
			directory = command.getBasedir() + command.getDirname()[0];
		}
		Map<Integer, String> permissions = accessController.getPermissions(repo, directory, roles);
		command.setPermissionsMap(permissions);

		boolean canUpdate = scmRepositoryManager.hasRepositoryAdminPermission(user, repo);
		model.addAttribute("canUpdate", canUpdate);
		return JSP;
	}

	private Set<RoleDto> getRoles(ScmRepositoryDto repo) {
		// Roles are whatever the manager returns for the two SCM permission names
		// "scm_repository_browse" and "scm_repository_push"; the same set is used for reading and
		// for saving.
		return scmRepositoryManager.getRolesWithSCMPermissions(repo, "scm_repository_browse", "scm_repository_push");
	}

	@RequestMapping(value = "/proj/scm/repository/directoryPermissions", method = RequestMethod.POST)
	public String updatePermissions(HttpServletRequest request,
			@RequestParam(value = "repositoryId") Integer repositoryId,
			@Valid DirPermissionsForm command,
			final Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean submitted = StringUtils.isNotEmpty(request.getParameter("submit"));

		// Permissions are written when the "submit" parameter is non-empty or the recursive flag
		// is set; otherwise the request only redirects.
		if (submitted || command.isRecursive()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Updating repository permissions, repositoryId=<" + repositoryId + "> with: " + command);
			}
			ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
			if (repo == null) {
				throw new AccessRightsException();
			}
			boolean canUpdate = scmRepositoryManager.hasRepositoryAdminPermission(user, repo);
			if (!canUpdate) {
				throw new AccessRightsException();
			}

			ScmRepositoryAccessControllerWithDirectoryPermissions accessController = scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repo);
			if (accessController != null) {
				Map<Integer, String> permissions = command.getPermissionsMap();
				Set<RoleDto> roles = getRoles(repo);
				for (RoleDto role: roles) {
					// Roles absent from the map, meaning roles without read permission, are added
					// with a null value, so every role from getRoles reaches setPermissions.
					if (!permissions.containsKey(role.getId())) {
						permissions.put(role.getId(), null);
					}
				}
				StringBuilder dirNames = new StringBuilder();
				for (String directory: command.getDirectories()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Setting permissions on directory <" + directory + ">, recursive=" + command.isRecursive() + ", permissions:" + permissions);
					}
					// The same permission map and recursive flag are applied to each directory in
					// turn.
					accessController.setPermissions(repo, directory, permissions, command.isRecursive());

					if (dirNames.length() != 0) {
						dirNames.append(", ");
					}
					dirNames.append(directory);
				}
				// The info message lists the saved directories joined by ", ".
				GlobalMessages.getInstance(request).info("scm.repository.directoy.permissions.saved", dirNames.toString());
			}
		}
		String showRepoFilesUrl = "/proj/scm/repository.spr?repositoryId=" + repositoryId + "&module=files";
		// The file browser link gets a dirname parameter only when basedir is non-empty.
		if (StringUtils.isNotEmpty(command.getBasedir())) {
			logger.debug("Go back to repository file browser to directory " + command.getBasedir());
			String dirName = getReturnDirName(command.getBasedir());
			showRepoFilesUrl += "&dirname=" + dirName;
		}
		return "redirect:" + showRepoFilesUrl;
	}


	/**
	 * Trims, strips one leading and one trailing slash, drops the last segment and URL-encodes the
	 * rest. For example "/trunk/src/" becomes "trunk/src" and then "trunk", while "trunk/" stays
	 * "trunk" because no slash is left. A whitespace-only value returns "", leaving an empty
	 * dirname parameter.
	 */
	private String getReturnDirName(String baseDir) {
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
		int lastSlash = baseDir.lastIndexOf("/");
		if (lastSlash != -1) {
			baseDir = baseDir.substring(0, lastSlash);
		}
		return URLCoder.encode(baseDir);
	}
}

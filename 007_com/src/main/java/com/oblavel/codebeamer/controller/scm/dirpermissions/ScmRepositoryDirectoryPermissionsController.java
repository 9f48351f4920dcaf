/*
 * Serves the page for viewing and editing per-role directory permissions of an SCM repository, and
 * handles its submission. The GET handler finds the repository and asks the manager for an access
 * controller that supports directory permissions. It loads the current permissions of the roles
 * returned by getRoles into the form and tells the view whether the user is a repository admin.
 * The POST handler checks admin rights again and gives every such role without a submitted value a
 * null entry. It then applies the map to each selected directory and redirects to the file browser
 * one level above the base directory.
 */
package com.oblavel.codebeamer.controller.scm.dirpermissions;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AnyValueIsTrueBooleanPropertyEditor;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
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
		// The custom editor is registered only for the Boolean "recursive" property. The POST
		// handler reads this flag both as a trigger for saving and as the recursion option passed
		// to setPermissions.
		binder.registerCustomEditor(Boolean.class, "recursive", new AnyValueIsTrueBooleanPropertyEditor());
	}

	@RequestMapping(value = "/proj/scm/repository/directoryPermissions", method = RequestMethod.GET)
	public String viewPermissions(HttpServletRequest request,
			@RequestParam("repositoryId") Integer repositoryId,
			@Valid DirPermissionsForm command, Model model) throws AccessRightsException
	{
		final String JSP = "/scm/repository/dirpermissions.jsp";
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
		// A repository id that finds nothing is reported as an access rights failure, the same as
		// a denied request.
		if (repo == null) {
			throw new AccessRightsException();
		}
		model.addAttribute("repository", repo);

		ScmRepositoryAccessControllerWithDirectoryPermissions accessController = scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repo);
		// If the repository's provider has no directory-permission support, the page is rendered
		// with only the doesNotSupport flag: no roles, no permissions and no canUpdate.
		if (accessController == null) {
			model.addAttribute("doesNotSupport", Boolean.TRUE);
			return JSP;
		}

		Set<RoleDto> roles = getRoles(repo);
		// Roles are placed on the request rather than the model.
		request.setAttribute("roles", roles);
		
		model.addAttribute("command", command);

		// render out the current permissions (at the moment only editing one permission is available at the same time)
		String directory = command.getBasedir();
		// Permissions are read for basedir plus dirname only when exactly one dirname is given;
		// with zero or several names the base directory itself is read. The two are concatenated
		// as is, so basedir "trunk/" and dirname "src" give "trunk/src".
		if (command.getDirname() != null && command.getDirname().length == 1) {
			directory = command.getBasedir() + command.getDirname()[0];
		}
		
		Map<Integer, String> permissions = accessController.getPermissions(repo, directory, roles);
		// The loaded map replaces any permissions that were bound from the request.
		command.setPermissionsMap(permissions);

		// This only drives the view; updatePermissions repeats the admin check before writing.
		boolean canUpdate = scmRepositoryManager.hasUserPermission(user, repo, new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin});
		model.addAttribute("canUpdate", Boolean.valueOf(canUpdate));
		
		return JSP;
	}

	@SuppressWarnings("unchecked")
	private Set<RoleDto> getRoles(ScmRepositoryDto repo) {
		// Roles holding browse or push permission on the repository; both handlers use this same
		// set.
		return scmRepositoryManager.getRolesWithSCMPermissions(repo, ScmRepositoryPermission.scm_repository_browse, ScmRepositoryPermission.scm_repository_push);
	}
	
	@RequestMapping(value = "/proj/scm/repository/directoryPermissions", method = RequestMethod.POST)
	public String updatePermissions(HttpServletRequest request,
			@RequestParam("repositoryId") Integer repositoryId,
			@Valid DirPermissionsForm command, Model model) throws AccessRightsException
	{
		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean submitted = StringUtils.isNotEmpty(request.getParameter("submit"));
		// Permissions are saved only if a non-empty "submit" parameter is present or recursive is
		// true; otherwise the request just redirects back.
		if (submitted || command.isRecursive()) {

			if (logger.isDebugEnabled()) {
				logger.debug("Updating repository permissions, repositoryId=<" + repositoryId + "> with: " + command);
			}

			ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
			if (repo == null) {
				throw new AccessRightsException();
			}

			boolean canUpdate = scmRepositoryManager.hasUserPermission(user, repo, new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin});
			if (!canUpdate) {
				throw new AccessRightsException();
			}
			
			ScmRepositoryAccessControllerWithDirectoryPermissions accessController = scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repo);
			// With no directory-permission support nothing is saved and no message is shown, but
			// the redirect still happens.
			if (accessController != null) {

				Map<Integer, String> permissions = command.getPermissionsMap();

				// make sure we clear the roles what has no permissions
				Set<RoleDto> roles = getRoles(repo);
				for (RoleDto role : roles) {
					// The submitted map is changed in place so unchecked roles are cleared
					// explicitly. For example, roles 1, 2 and 3 with submitted {1:"r"} become
					// {1:"r", 2:null, 3:null}.
					if (!permissions.containsKey(role.getId())) {
						permissions.put(role.getId(), null);
					}
				}

				StringBuilder dirNames = new StringBuilder();
				for (String directory : command.getDirectories()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Setting permissions on directory <" + directory + ">, recursive=" + command.isRecursive() + ", permissions:" + permissions);
					}
					// The same permission map is applied to every selected directory.
					accessController.setPermissions(repo, directory, permissions, command.isRecursive());

					if (dirNames.length() != 0) {
						dirNames.append(", ");
					}
					dirNames.append(directory);
				}

				GlobalMessages.getInstance(request).info("scm.repository.directoy.permissions.saved", dirNames.toString());
			}
		}

		// go back to the repository file browser
		String showRepoFilesUrl = "/proj/scm/repository.spr?repositoryId="+repositoryId+"&module=files";
		// Without a base directory the redirect goes to the repository's root file listing.
		if (StringUtils.isNotEmpty(command.getBasedir())) {
			logger.debug("Go back to repository file browser to directory " + command.getBasedir());
			String dirName = getReturnDirName(command.getBasedir());
			showRepoFilesUrl = showRepoFilesUrl + "&dirname=" + dirName;
		}
		return "redirect:" + showRepoFilesUrl;
	}

	/**
	 * Builds the encoded parent directory of baseDir. It trims the value, strips one leading and
	 * one trailing slash, then drops the last segment. For example "/trunk/src/" becomes
	 * "trunk/src" and then "trunk". A single segment such as "trunk" has no slash left and is
	 * returned unchanged, and a blank value gives "".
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
			baseDir = baseDir.substring(0, baseDir.length()-1);
		}

		// cd up
		int lastSlash = baseDir.lastIndexOf("/");
		if (lastSlash != -1) {
			baseDir = baseDir.substring(0, lastSlash);
		}

		return URLCoder.encode(baseDir);
	}

}

/*
 * Serves the branch-permission page of an SCM repository on one URL: GET shows the stored
 * settings, POST saves them. Both handlers first resolve the repository from the bound
 * repositoryId and initialise the command. A save checks update rights, loads the current
 * BranchPermissions, merges the command into it, stores it on the repository and updates the
 * repository through the manager before redirecting.
 */
package com.oblavel.codebeamer.controller.scm.branchpermissions;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.branchpermissions.BranchPermissions;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class BranchPermissionsController {

	private static final Logger logger = Logger.getLogger(BranchPermissionsController.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	static final String JSP = "/scm/repository/configureBranchPermissions.jsp";

	/**
	 * Must run before any other use of the command, because init sets the repository that the
	 * command's other methods read.
	 */
	private void initCommand(HttpServletRequest request, BranchPermissionsCommand command) {
		ScmRepositoryDto repository = scmRepositoryManager.findById(command.getRepositoryId());
		command.init(request, repository, scmRepositoryManager);
	}

	@RequestMapping(value = "/proj/scm/repository/configureBranchPermissions", method = RequestMethod.GET)
	public String showPermissions(HttpServletRequest request, BranchPermissionsCommand command) throws ScmException {
		logger.info("Showing permissions for " + command);

		initCommand(request, command);
		command.loadBranchPermissions();

		return JSP;
	}

	@RequestMapping(value = "/proj/scm/repository/configureBranchPermissions", method = RequestMethod.POST)
	public String savePermissions(HttpServletRequest request, BranchPermissionsCommand command,
			BindingResult bindingResult) throws AccessRightsException, IOException, IllegalArgumentException,
			ArtifactNameConflictException, ScmException, ChangeVetoedException {
		logger.info("Saving permissions of " + command);

		initCommand(request, command);

		// Binding errors redisplay the form; the command has been initialised but its stored
		// settings were not reloaded.
		if (bindingResult.hasErrors()) {
			return JSP;
		}

		String backURL = "redirect:" + command.getRepository().getUrlLink();

		// Cancel redirects back before the rights check, so nothing is stored.
		if (request.getParameter("_cancel") != null) {
			return backURL;
		}

		command.checkPermissions();
		// Loaded fresh from the repository so that branches and permissions not present in the
		// form survive the merge.
		BranchPermissions permissions = BranchPermissions.load(command.getRepository());

		command.saveBranchPermissions(permissions);
		permissions.store(command.getRepository());

		// Persists the repository after store has written the permissions onto it.
		scmRepositoryManager.update(command.getUser(), command.getRepository(), request);
		GlobalMessages.getInstance(request).info("scm.repository.permissions.saved");
		return backURL;
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}
}

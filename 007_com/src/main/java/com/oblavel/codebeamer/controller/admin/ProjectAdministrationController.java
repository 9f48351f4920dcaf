package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.support.admin.ProjectAdministrationControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for administrate projects with System Administrator rights.
 */
@Controller
public class ProjectAdministrationController {

	/** The logger. */
	public static final Logger logger = Logger.getLogger(ProjectController.class);

	/**
	 * The name of the next view
	 */
	private static final String SUCCESS_VIEW_NAME = "redirect:/sysadmin/projectsList.spr";

	/** The Constant PERMISSION_DENIED_VIEW_NAME. */
	private static final String PERMISSION_DENIED_VIEW_NAME = "redirect:/permissionDenied.do";

	/**
	 * Performs the actual ownership transfer and its access checks.
	 */
	private final ProjectAdministrationControllerSupport projectAdministrationControllerSupport;


	/**
	 * Constructor for this controller, injects dependencies automatically if annotations configured.
	 *
	 * @param projectAdministrationControllerSupport service bean for this controller
	 */
	@Autowired
	public	ProjectAdministrationController(ProjectAdministrationControllerSupport projectAdministrationControllerSupport) {
		this.projectAdministrationControllerSupport = projectAdministrationControllerSupport;
	}

	/**
	 * Transfers the ownership for the project.
	 *
	 * @param request the request
	 * @param projectId the project ID to take ownership
	 * @return the string the next view
	 */
	@RequestMapping(value = "/sysadmin/takeOwnership.spr", method = RequestMethod.GET)
	public String takeOwnership(HttpServletRequest request, @RequestParam("project_id") Integer projectId) {
        String view = SUCCESS_VIEW_NAME;

        UserDto user = ControllerUtils.getCurrentUser(request);

        // A missing user, a missing id or a negative id goes to permission denied. Zero passes
        // this check.
        if (user == null || projectId == null || projectId < 0) {
        	view = PERMISSION_DENIED_VIEW_NAME;
        } else {

        	try {
				projectAdministrationControllerSupport.takeOwnership(request, user, projectId);
			} catch (AccessRightsException e) {
				// A failed access check is logged and also redirects to permission denied.
				logger.error(e);
				view = PERMISSION_DENIED_VIEW_NAME;
			}
        }

        return view;
	}
}

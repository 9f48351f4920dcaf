/*
 * Serves a form that sends one email to the members of a project, then delivers it. A GET on
 * /proj/sendEmail.spr loads the project for the current user and prefills a
 * SendEmailCommandOnProject. A POST with _cancel only redirects back. Any other POST shows the
 * form again if validation fails; otherwise it resolves recipients from the project membership and
 * hands them to the inherited sendEmail. Both non-error POST paths end with a redirect to the
 * project's members page.
 */
package com.oblavel.codebeamer.controller.admin.email;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.inbox.emailresolver.ProjectMembersResolver;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * System Admin controller: Sends an email for the selected project.
 */
@Controller
public class SendEmailOnProjectController extends AbstractSendEmailController {

	private static final Logger logger = Logger.getLogger(SendEmailOnProjectController.class);

    /**
     * The GET handler and the failed-validation path of the POST handler both render this view,
     * under the model name emailCommand.
     */
    private static final String FORM_JSP = "/admin/project/sendEmail.jsp";

    @Autowired
    private UserDao userDao;

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private GlobalMessagesFactory globalMessagesFactory;

    /**
     * Display a form to enter the Email settings.
     */
	@RequestMapping(value = "/proj/sendEmail.spr", method = RequestMethod.GET)
	public ModelAndView viewEmailOnProject(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean onlyToProjectMembers = !Config.isNotificationMailsOnlyToProjectMembers();
		// The current user is passed to findById, so the project is looked up on that user's
		// behalf.
		ProjectDto project = projectDao.findById(user, projectId);
		// The form starts with the project's id and name, the flag computed above, and "W" as the
		// text format that submit later passes to sendEmail.
		return new ModelAndView(FORM_JSP, "emailCommand",
				new SendEmailCommandOnProject(project.getId(), project.getName(), onlyToProjectMembers,
						"W"));
    }

    /**
     * This handler ignores the validation result and only redirects to the members page of the
     * project id bound from the form.
     */
    @RequestMapping(value = "/proj/sendEmail.spr", method = RequestMethod.POST, params = "_cancel")
    protected ModelAndView onCancel(HttpServletRequest request, @Valid SendEmailCommandOnProject sendEmailCommand, BindingResult bindingResult) {
        return new ModelAndView("redirect:/proj/members.spr?proj_id=" + sendEmailCommand.getProjectId());
    }

    /**
     * Validate only if the form is submitted...
     */
    @RequestMapping(value = "/proj/sendEmail.spr", method = RequestMethod.POST, params = "!_cancel")
    protected ModelAndView onSubmit(HttpServletRequest request, @Valid SendEmailCommandOnProject sendEmailCommand, BindingResult bindingResult) throws Exception {
		// One message store collects both the validation warnings and the success count shown
		// after the redirect.
		GlobalMessages gm = globalMessagesFactory.createGlobal(request);
    	// Any binding error returns the form, not only an empty subject or body. The two checks
    	// below just add readable warnings for those cases, and the binding model is added so
    	// field errors reach the JSP.
    	if (bindingResult.hasErrors()) {
			if (StringUtils.isEmpty(sendEmailCommand.getSubject())) {
				gm.warn("email.subject.validation.required");
			}
			if (StringUtils.isEmpty(sendEmailCommand.getMessage())) {
				gm.warn("email.body.validation.required");
			}
    	    return new ModelAndView(FORM_JSP, "emailCommand", sendEmailCommand).addAllObjects(bindingResult.getModel());
        }

		UserDto user = ControllerUtils.getCurrentUser(request);
        List<UserDto> to = getProjectMembersEmailAddresses(sendEmailCommand.getProjectId(), sendEmailCommand.getIncludeGroups());
        // A null or empty recipient list skips sending but still reports success with a count of
        // 0, and redirects like a normal send.
        if (CollectionUtils.isEmpty(to)) {
        	logger.warn("No recipient, doing nothing");
			gm.info("email.sent.success", 0);
			return new ModelAndView("redirect:/proj/members.spr?proj_id=" + sendEmailCommand.getProjectId());
        }

        // The current user is the sender, and the second argument is passed as null. The reported
        // count is the size of the returned set, not the size of the recipient list.
        Set<String> sentEmails = sendEmail(user, null, sendEmailCommand.getSubject(), sendEmailCommand.getTextFormat(), sendEmailCommand.getMessage(), to);

        gm.info("email.sent.success", sentEmails.size());
        return new ModelAndView("redirect:/proj/members.spr?proj_id=" + sendEmailCommand.getProjectId());
    }

    /**
     * With includeGroups, the ProjectMembersResolver for the project supplies the users as they
     * are. Without it, the user DAO lists the project's users (null user, false flag), and that
     * list goes through the inherited filterEmailAddresses with false.
     */
    private List<UserDto> getProjectMembersEmailAddresses(Integer projectId, boolean includeGroups) {
        if (includeGroups) {
            return new ProjectMembersResolver(projectId).findProjectMembers();
        } else {
            List<UserDto> projectMembers = userDao.findByProjectId(null, projectId, false);
            return filterEmailAddresses(projectMembers, false);
        }
    }
}

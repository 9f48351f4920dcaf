/*
 * Adds the users chosen on NewProjectUserForm to the request's current project, all with the same
 * selected roles. doExecute sends a cancelled request to the "cancel" forward; otherwise it runs
 * exec. Any exception becomes a global error message shown on the input page. On success it goes
 * to "add", or to "add_and_add" when the ADD_AND_ADD button parameter is present. exec requires
 * the request to be a ProjectRequestWrapper and its principal to be a UserDto.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class NewProjectUserAction extends AutowiringAction {
    private static final Logger log = Logger.getLogger(NewProjectUserAction.class);

    /**
     * Injected through setProjectManager.
     */
    private ProjectManager projectManager;

    @Override
    public ActionForward doExecute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        ActionForward forw = null;
        if (isCancelled(request)) {
            forw = mapping.findForward("cancel");
        } else {
			try {
				exec(request, (NewProjectUserForm) form);
			} catch (Exception ex) {
	            ActionMessages errors = new ActionMessages();
	            errors.add(
	                ActionMessages.GLOBAL_MESSAGE,
	                new ActionMessage("errors.message", ex.getMessage())
	            );
	            saveErrors(request, errors);
	            return mapping.getInputForward();
			}
			String forwarder = "add";
			if (request.getParameter("ADD_AND_ADD") != null) {
				forwarder = "add_and_add";
			}
			forw = mapping.findForward(forwarder);
        }

        log.debug("Forward " + forw.getName() + " path: <" + forw.getPath() + "> ");
        return forw;
    }

    private void exec(HttpServletRequest request, NewProjectUserForm _form) throws Exception {
        UserDto user = (UserDto) (request.getUserPrincipal());
        ProjectDto project = ((ProjectRequestWrapper) request).getCurrentProject();
        // Every selected member is mapped to this same role list. The change itself is made by
        // ProjectManager on behalf of the logged-in user.
        List<String> roles = Arrays.asList(_form.getRole_id());
        Map<UserDto, Collection<?>> membersAndRoles = new HashMap<UserDto, Collection<?>>();
        for (UserDto member : getUsersFromIds(_form.getUsers())) {
            membersAndRoles.put(member, roles);
        }
        projectManager.setProjectMemberRoles(user, project.getId(), membersAndRoles);
    }

    /**
     * Builds UserDto objects that carry only the id, which is all setProjectMemberRoles is given
     * to identify members. A null array yields an empty list.
     */
    private Collection<UserDto> getUsersFromIds(String[] id) {
        List users = new ArrayList();

        int len = id == null ? 0 : id.length;
        for (int i = 0; i < len; i++) {
            UserDto user = new UserDto();
            user.setId(new Integer(id[i]));
            users.add(user);
        }

        return users;
    }

    /**
     * Setter used for autowiring
     */
    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }
}

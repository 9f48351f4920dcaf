/*
 * Handles the general project settings page. doExecute resolves the project id from the form or
 * from the session's current project, then does one of four things: it redirects to
 * synchronization, redirects to the project page on cancel, fills the form for display when an
 * "editing" forward exists, or saves the submitted values. populateForm and saveSettings both load
 * the project through the ProjectManager. That manager and the WikiMarkupProcessor must be set
 * through the setters before execution. getForwarder maps the pressed submit button to a forward
 * name, and the last step appends proj_id to context-relative forward paths.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Presents a form the user can use to set some of the common properties of a project.
 */
public class GeneralProjectSettingsAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(GeneralProjectSettingsAction.class);

	/**
	 * Set through setWikiMarkupProcessor. It converts home page markup and wiki-formatted
	 * descriptions before saving, and processes the description again after a successful update.
	 */
	private WikiMarkupProcessor wikiMarkupProcessor;
	/**
	 * Set through setProjectManager. It loads the project for both display and save, and performs
	 * the update together with its access checks.
	 */
	private ProjectManager projectManager;

	/**
	 * The synchronize check runs first, so a sync button press bypasses the cancel, editing and
	 * save handling. The returned forward carries the project id, e.g. "proj_id=" followed by 42
	 * for project 42.
	 */
	@Override
	public ActionForward doExecute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		ActionForward forward = null;

		GeneralProjectSettingsForm settingsForm = (GeneralProjectSettingsForm)form;
		// Can be null when the form has no parseable proj_id and the session holds no current
		// project.
		Integer projectId = findProjectId(request, settingsForm);
		if (settingsForm.isSynchronizeButtonPressed()) {
			forward = mapping.findForward("projectSync");
			return ActionUtils.appendParam(forward, "proj_id=", String.valueOf(projectId));
		}

		// On cancel, a throwaway ProjectDto holding only the id is built just to obtain the
		// project's URL, and the browser is redirected there.
		if (isCancelled(request)) {
			ProjectDto project = new ProjectDto();
			project.setId(projectId);
			forward = new ActionForward("cancel", project.getUrlLink(), true);
		} else {
			UserDto user = ControllerUtils.getCurrentUser(request);

			// When the mapping defines an "editing" forward, this request only displays the form
			// and nothing is saved.
			forward = mapping.findForward("editing");
			if (forward != null) {
				populateForm(request, user,	settingsForm, projectId);
				// Returning null tells Struts the response is already handled, so no forward is
				// performed for requests carrying from_tile.
				if (request.getParameter("from_tile") != null)
					return null;
				else
					return forward;
			}

			//this code path is only reached when there is no editing forward:
			//the submitted form data is processed and the changes are saved.

			String forwarderName = getForwarder(request);
			forward = mapping.findForward(forwarderName);
			// Saving happens only when the chosen forward is "save" or "next". BACK, or no
			// recognized button (which gives "unknown"), skips the save and just follows that
			// forward.
			if ((forward != null) && (form != null) && (!isCancelled(request)) &&
			    (forward.getName().equals("save") || (forward.getName().equals("next")))) {

				ActionMessages errors = new ActionMessages();
				try {
					saveSettings(request, user, settingsForm, projectId);
				}
				catch (PersistenceException ex) {
					String msg = ex.getMessage();
					// Duplicate-key failures are recognized by the substring "dupli" in the
					// lowercased message and replaced with "Project already exists". Any other
					// message, or a null one, is shown unchanged.
					if (msg != null && msg.toLowerCase().indexOf("dupli") != -1) { //Duplicate key, very database specific
						msg = "Project already exists";
					}
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));

				}
				// On errors the user is sent back to the input page with the messages; otherwise
				// the save or next forward is kept.
				if (!errors.isEmpty()) {
					saveErrors(request, errors);
					forward = mapping.getInputForward();
				}
			}

			if (request.getParameter("from_tile") != null) {  //make sure that we get out of a tile definition
				return null;
			}
		}

		// Context-relative paths starting with "/" get the proj_id parameter appended. A new
		// ActionForward is built so the mapped one keeps its original path, and it reuses the name
		// and redirect flag.
		String path = forward.getPath();
		if (path.startsWith("/")) {
			ControllerUtils.setCurrentProject(request, null);
			path = ActionUtils.appendParam(path, "proj_id=" + projectId);
			forward = new ActionForward(forward.getName(), path, forward.getRedirect());
		}
		return forward;
	}

	/**
	 * Prefers the proj_id form field. Any failure to parse it, whether the field is missing or
	 * non-numeric, falls back to the session's current project and writes that id back into the
	 * form. Returns null when neither source yields an id.
	 */
	private Integer findProjectId(final HttpServletRequest request, final GeneralProjectSettingsForm settingsForm) {
		Integer projectId = null;
		try {
			projectId = Integer.valueOf(settingsForm.getString("proj_id"));
		} catch (Throwable ex) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			if (project != null) {
				projectId = project.getId();
				settingsForm.set("proj_id", projectId.toString());
			}
		}
		return projectId;
	}

	/**
	 * Only non-POST requests copy the stored project into the form, so a re-displayed POST keeps
	 * the user's submitted values. Roles of the project's group are put in the "roles" request
	 * attribute in both cases.
	 */
	protected void populateForm(HttpServletRequest request, UserDto user, GeneralProjectSettingsForm form, Integer projectId) {
		ProjectDto project = projectManager.findById(user, projectId);

		if (!"POST".equals(request.getMethod())) {
			try {
				// Copies matching bean properties from the project. A failure is only logged, and
				// the form keeps the values it already had.
				BeanUtils.copyProperties(form, project);
			} catch (Exception ex) {
				log.error(ex.toString(), ex);
			}

			Date startDate = project.getStartDate();
			Date closeDate = project.getEndDate();
			FastDateFormat df = form.getDefaultDateFormat();
			form.set("startDate", (startDate == null) ? "" : df.format(startDate));
			form.set("closeDate", (closeDate == null) ? "" : df.format(closeDate));

			// Only the propagation values "A" and "*" map to a membership policy. Any other value,
			// including null, shows as an empty policy.
			String membershipPolicy = "";
			String propagation = project.getPropagation();
			if ("A".equals(propagation)) {
				membershipPolicy = "A";
			} else if ( "*".equals(propagation) ) {
				membershipPolicy = "*";
			}
			form.set("membershipPolicy", membershipPolicy);

			Number assignNewMembersToRole = project.getDefaultMemberRoleId();
			if (assignNewMembersToRole != null) {
				form.set("assignNewMembersToRole", assignNewMembersToRole.toString());
			}
		}

		GroupDto projectGroup = new GroupDto();
		projectGroup.setId(project.getGroupId());
		Collection<RoleDto> roles = Acl.getGroupRoles(projectGroup);
		// A collection that is not already a List is wrapped, e.g. a Set of three roles becomes a
		// three-element ArrayList in its iteration order.
		request.setAttribute("roles", roles instanceof List ? roles : new ArrayList<RoleDto>(roles));
	}

	/**
	 * Applies the form values to a freshly loaded project and updates it. Access-rights failures
	 * are only logged and vetoes become a global message, so neither reaches doExecute's error
	 * list; PersistenceException propagates to the caller.
	 */
	protected void saveSettings(HttpServletRequest request, UserDto user, GeneralProjectSettingsForm form, Integer projectId) {
		ProjectDto project = projectManager.findById(user, projectId);

		// The project is passed as both context arguments. One context serves home page
		// processing, description processing and post-save processing.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, project, user);

		project.setName(form.getString("name"));
		project.setKeyName(form.getString("keyName"));
		project.setDescription(form.getString("description"));
		// A blank format becomes null. This trimmed value decides below whether the description is
		// treated as wiki markup.
		String descriptionFormat = StringUtils.trimToNull(form.getString("descriptionFormat"));
		project.setDescriptionFormat(descriptionFormat);
		project.setHomePage(StringUtils.trimToNull(wikiMarkupProcessor.processBeforeSaving(request, form.getString("homePage"), wikiContext)));
		project.setCategory(StringUtils.trimToNull(form.getString("category")));
		project.setStatus(StringUtils.trimToNull(form.getString("status")));

		// Runs after setDescription, so it processes the raw submitted description already stored
		// on the project.
		if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
			String processed = wikiMarkupProcessor.processBeforeSaving(request, project.getDescription(), wikiContext);
			project.setDescription(processed);
		}

		// Dates change only when the form yields a range; a null range keeps the stored start and
		// end dates.
		DateRange dateRange = form.getDateRange();
		if (dateRange != null) {
			project.setStartDate(dateRange.getBeginTime());
			project.setEndDate(dateRange.getEndTime());
		}

		// Both values are cleared first, so a blank membershipPolicy removes the propagation and
		// the default role. Any non-blank policy other than "*" is stored as "A".
		project.setPropagation(null);
		project.setDefaultMemberRoleId(null);

		String membershipPolicy = form.getString("membershipPolicy");
		if (StringUtils.isNotBlank(membershipPolicy)) {
			if ("*".equals(membershipPolicy)) {
				project.setPropagation("*");
			}
			else {
				project.setPropagation("A");
			}

			String assignNewMembersToRole = form.getString("assignNewMembersToRole");
			if (assignNewMembersToRole != null) {
				// A non-null value that is not numeric, including an empty string, throws
				// NumberFormatException out of this method.
				project.setDefaultMemberRoleId(new Integer(assignNewMembersToRole));
			}
		}

		try {
			projectManager.update(user, project, new ActionData(request));
			// Post-save wiki processing runs only after the update returns without an exception,
			// and it uses the already processed description.
			if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
				wikiMarkupProcessor.processAfterSaving(request, project.getDescription(), wikiContext);
			}
		} catch (AccessRightsException ex) {
			log.error(ex.getMessage(), ex);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
		}
	}


    /**
     * @param req	   the <code>HttpServletRequest</code> instance for this request
     * @return the name of the forward the action will take
     */
    protected String getForwarder(HttpServletRequest req) {
        // Scans parameter names in the order the request enumerates them and takes the first of
        // NEXT, BACK or SAVE. If several are present, the earliest one enumerated wins. Cancel
        // overrides all of them, and no match leaves "unknown".
        String name = "unknown";
        if (!isCancelled(req)) {
            Enumeration names = req.getParameterNames();
            while (names.hasMoreElements()) {
                String param = (String)names.nextElement();
				if (param.equals("NEXT")) {
					name = "next";
					break;
                } else if (param.equals("BACK")) {
                    name = "back";
                    break;
                } else if (param.equals("SAVE")) {
					name = "save";
                    break;
				}
			}
		} else {
			name = "cancel";
		}
        log.debug("getForwarder: <" + name + ">");
        return name;
    }

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
}

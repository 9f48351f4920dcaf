/*
 * Shows and saves a project's general settings through Struts. doExecute resolves the project id,
 * then takes one of three paths: a cancel redirects to the project's link; a mapping with an
 * "editing" forward fills the form from the stored project; otherwise the pressed button picks the
 * forward, and "save" or "next" runs saveSettings. populateForm and saveSettings are inverse
 * mappings between ProjectDto and the form: the membership policy, the localized category label,
 * the template flag and the disabled tool-menu tabs are converted in both directions. Forwards
 * with a context-relative path get the project id appended.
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
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class GeneralProjectSettingsAction extends AutowiringAction {

	static private final Logger	log	= Logger.getLogger(GeneralProjectSettingsAction.class);

	@Autowired
	private ProjectManager projectManager;
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		ActionForward forward = null;

		GeneralProjectSettingsForm generalForm = (GeneralProjectSettingsForm) form;

		// The result is null when the form has no numeric proj_id and the session holds no current
		// project.
		Integer projectId = findProjectId(request, generalForm);

		// Was this transaction cancelled?
		if (isCancelled(request)) {

			// A ProjectDto carrying only the id is built to obtain its URL for the redirect.
			ProjectDto project = new ProjectDto();
			project.setId(projectId);
			
			forward = new ActionForward("cancel", project.getUrlLink(), true);

		} else {

			UserDto user = ControllerUtils.getCurrentUser(request);

			// Whether the mapping defines "editing" decides between display mode and submit mode,
			// so the same class serves both mappings.
			forward = mapping.findForward("editing");
			if (forward != null) {

				populateForm(request, user, generalForm, projectId);
				
				// Struts performs no forward on a null return, so the request ends with the form
				// and the request attributes already populated.
				if (request.getParameter("from_tile") != null) {
					return null;
				}				

				return forward;
			}

			String forwarderName = getForwarder(request);
			forward = mapping.findForward(forwarderName);

			// Only "save" and "next" persist anything; "back", "unknown" or a cancel fall through
			// to the path rewrite without saving.
			if ((forward != null) && (form != null) && !isCancelled(request)
					&& (forward.getName().equals("save") || forward.getName().equals("next"))) {

				ActionMessages errors = new ActionMessages();

				try {
					saveSettings(request, user, generalForm, projectId);
				} catch (PersistenceException ex)	{
					String msg = ex.getMessage();
					// The check ignores case, so a message such as "Duplicate key" contains
					// "dupli" and is shown as "Project already exists". Any other message is
					// passed through as it is.
					if ((msg != null) &&  (msg.toLowerCase().indexOf("dupli") != -1)) {
						msg = "Project already exists";
					}
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
				}

				if (!errors.isEmpty()) {
					saveErrors(request, errors);
					// Only a PersistenceException leads back to the input page. Access-right and
					// veto failures are handled inside saveSettings, and the normal forward is
					// kept.
					forward = mapping.getInputForward();
				}
			}
			
			if (request.getParameter("from_tile") != null) {
				return null;
			}		
		}

		// A path starting with "/" gets "proj_id=<id>" appended, so the target knows the project.
		// The current project in the session is also cleared.
		String path = forward.getPath();
		if (path.startsWith("/")) {
			ControllerUtils.setCurrentProject(request, null);
			path = ActionUtils.appendParam(path, "proj_id=" + projectId);
			// The forward is rebuilt rather than changed, because forwards from the mapping are
			// shared configuration objects.
			forward = new ActionForward(forward.getName(), path, forward.getRedirect());
		}

		return forward;
	}

	/**
	 * Integer.valueOf throws on a missing or non-numeric proj_id. The fallback writes the session
	 * project's id back into the form, so later steps read the same value.
	 */
	private Integer findProjectId(HttpServletRequest request,
			GeneralProjectSettingsForm generalForm) {
		Integer projectId = null;

		try {
			projectId = Integer.valueOf(generalForm.getString("proj_id"));
		} catch (Throwable ex) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			if (project != null) {
				projectId = project.getId();
				generalForm.set("proj_id", projectId.toString());
			}
		}

		return projectId;
	}

	/**
	 * On a POST the submitted values stay in the form, so a redisplay after errors keeps the
	 * user's input. Only the roles, the template flag and the menu items are refreshed.
	 */
	protected void populateForm(HttpServletRequest request, UserDto user, GeneralProjectSettingsForm form, Integer projectId) {
		ProjectDto project = projectManager.findById(user, projectId);

		final RoleDecorator decorator = new RoleDecorator(request);

		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			try {
				BeanUtils.copyProperties(form, project);
			}
			catch (Exception ex) {
				log.error(ex.toString(), ex);
			}

			Date startDate = project.getStartDate();
			Date closeDate = project.getEndDate();
			// Missing dates become empty strings instead of being formatted.
			form.set("startDate", startDate == null ? "" : decorator.formatDate(startDate));
			form.set("closeDate", closeDate == null ? "" : decorator.formatDate(closeDate));

			String membershipPolicy = "";
			String propagation = project.getPropagation();
			// Only "A" and "*" are kept; any other propagation value shows as "" (no policy).
			// saveSettings reverses this: blank gives null, "*" gives "*", and any other non-blank
			// value gives "A".
			if ("A".equals(propagation)) {
				membershipPolicy = "A".toString();
			} else if ("*".equals(propagation)) {
				membershipPolicy = "*".toString();
			}
			// The category is shown as its localized label, with the raw category as the default
			// text. saveSettings maps the label back.
			form.set("category", decorator.getText("project.category." + project.getCategory() + ".label", project.getCategory()));
			form.set("membershipPolicy", membershipPolicy);

			Number assignNewMembersToRole = project.getDefaultMemberRoleId();
			if (assignNewMembersToRole != null) {
				form.set("assignNewMembersToRole", assignNewMembersToRole.toString());
			}
		}

		GroupDto<Integer> projectGroup = new GroupDto<>();
		projectGroup.setId(project.getGroupId());
		List<RoleDto> roles = decorator.localize(Acl.getGroupRoles(projectGroup), true);

		// Add empty option to assignNewMembersToRole select
		if (project.getDefaultMemberRoleId() == null) {
			RoleDto noRole = new RoleDto(null, "--");
			noRole.setDescription("--");
			if (roles!=null && !roles.isEmpty()) {
				roles.add(0, noRole);
			} else {
				roles = Collections.singletonList(noRole);
			}
		}

		request.setAttribute("roles", roles);
		// The "on"/"off" value matches the check in saveSettings. It is set on POST too, which
		// overrides the submitted checkbox value.
		form.set("template", project.isTemplate() ? "on" : "off");

		try {
			// The selected tabs are the configurable tabs minus the project's disabled ones. Any
			// exception is swallowed, and the menu attributes are then simply left unset.
			ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
			if (toolMenuRenderer != null) {
				List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
				request.setAttribute("menuItems", menuItems);
				Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
				List<String> selectedItems = new ArrayList<String>(menuItems.size());
				for (ActionItem menuItem : menuItems) {
					if (!disabledItems.contains(menuItem.getId())) {
						selectedItems.add(menuItem.getId());
					}
				}
				form.set("menuItems", selectedItems.toArray(new String[selectedItems.size()]));
			}
		} catch (Exception ex) {

		}
	}

	protected void saveSettings(HttpServletRequest request, UserDto user, GeneralProjectSettingsForm form, Integer projectId) {
		ProjectDto project = projectManager.findById(user, projectId);
		// Edits are applied to a clone, so the instance returned by findById is not changed before
		// update runs.
		project = (ProjectDto) project.clone();

		project.setName(form.getString("name"));
		project.setKeyName(form.getString("keyName"));

		project.setDescription(form.getString("description"));
		String descriptionFormat = StringUtils.trimToNull(form.getString("descriptionFormat"));
		project.setDescriptionFormat(descriptionFormat);

		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		String category = StringUtils.trimToNull(form.getString("category"));
		// If the submitted text equals the localized label of the stored category, the raw
		// category is kept. For example, stored "dev" shown as "Development" and submitted
		// unchanged stays "dev"; any other text is stored as entered.
		if (category != null && messageSource!=null && StringUtils.equals(category, messageSource.getMessage("project.category." + project.getCategory() + ".label", null, project.getCategory(), request.getLocale()))) {
			category = project.getCategory();
		}
		project.setCategory(category);
		project.setStatus(StringUtils.trimToNull(form.getString("status")));

		DateRange dateRange = form.getDateRange();
		if (dateRange != null) {
			project.setStartDate(dateRange.getBegin());
			project.setEndDate(dateRange.getEnd());
		}

		// Both values are reset first, so a blank policy also clears the default role.
		project.setPropagation(null);
		project.setDefaultMemberRoleId(null);
		String membershipPolicy = form.getString("membershipPolicy");
		if (StringUtils.isNotBlank(membershipPolicy)) {
			if ("*".equals(membershipPolicy)) {
				project.setPropagation("*");
			} else {
				project.setPropagation("A");
			}
			// Blank or non-numeric input gives -1, so the "--" option or a bad value stores no
			// default role.
			int assignNewMembersToRole = NumberUtils.toInt(StringUtils.trimToNull(form.getString("assignNewMembersToRole")), -1);
			if (assignNewMembersToRole > 0) {
				project.setDefaultMemberRoleId(assignNewMembersToRole);
			}
		}

		String template = form.getString("template");
		project.setTemplate("on".equals(template));

		try {
			ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
			if (toolMenuRenderer != null) {
				// The disabled set keeps stored ids that are not configurable tabs and adds each
				// configurable tab that is not selected. For example, stored {a,x}, tabs {a,b} and
				// selected {a} gives {x}, then {x,b}, stored as "x,b". ArrayUtils.contains returns
				// false for a null array, so with no selection every tab is disabled.
				String[] selectedItems = (String[])form.get("menuItems");
				List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
				Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
				if (disabledItems.size() > 0) {
					for (ActionItem menuItem : menuItems) {
						disabledItems.remove(menuItem.getId());
					}
				}
				for (ActionItem menuItem : menuItems) {
					if (!ArrayUtils.contains(selectedItems, menuItem.getId())) {
						if (disabledItems.isEmpty()) {
							disabledItems = new HashSet<String>(4);
						}
						disabledItems.add(menuItem.getId());
					}
				}
				// Null is stored when nothing is disabled.
				project.setUnusedBlb1(disabledItems.size() > 0 ? StringUtils.join(disabledItems, ',') : null);
			}
		} catch (Exception ex) {

		}

		try {
			projectManager.update(user, project, new ActionData(request));
		} catch (AccessRightsException ex) {
			// A denied update is only logged; a vetoed change becomes a global message for the
			// next page.
			log.error(ex.getMessage(), ex);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}
	}

	/**
	 * The parameter names are scanned in enumeration order, and the first of NEXT, BACK or SAVE
	 * wins. If none is present the result is "unknown", and a cancel always gives "cancel".
	 */
	protected String getForwarder(HttpServletRequest req) {
		String name = "unknown";

		if (!isCancelled(req)) {
			for (Enumeration<String> e = req.getParameterNames(); e
					.hasMoreElements();) {
				String param = e.nextElement();

				if (param.equals("NEXT")) {
					name = "next";
					break;
				}

				if (param.equals("BACK")) {
					name = "back";
					break;
				}

				if (param.equals("SAVE")) {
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
}

/*
 * Spring form controller that adds the current user to a project or removes them from it, based on
 * the form's join flag and target project id. referenceData fills an empty referrer from the
 * Referer header, but only when that header points at this server, and exposes the project to the
 * view. Removal is processed in showForm when the request counts as a submission, and both join
 * and leave go through processRequest. processRequest changes the user's roles in the project
 * group and returns the view name. That view is a local "redirect:" referrer when referrerView
 * accepts it, otherwise the success or cancel view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.JoinOrRemoveProjectMemberForm;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller for joining and removing current user from a project.
 */
public class JoinOrRemoveProjectMemberController extends CancellableFormController {

	private static final Logger logger = Logger.getLogger(JoinOrRemoveProjectMemberController.class);
	/**
	 * Model key under which referenceData puts the target project, which may be null when the id
	 * matches nothing.
	 */
	public static final String PROJECT_TO_JOIN = "projectToJoin";

	private ProjectDao projectDao;
	private ProjectManager projectManager;

	private WikiMarkupProcessor wikiMarkupProcessor;

	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// With false, blank input is trimmed to an empty string rather than turned into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)command;
		// A referrer already on the form, posted back from the confirmation page, is kept so the
		// original origin survives the round trip.
		if (StringUtils.isBlank(form.getReferrer())) {
			String referrer = StringUtils.trimToNull(request.getHeader("Referer"));
			logger.debug("Referrer <" + referrer + ">");
			String referrerPath = toLocalPath(request, referrer);
			if (referrerPath != null) {
				form.setReferrer("redirect:" + referrerPath);
			}
		}

		ProjectDto project = projectDao.findById(form.getTargetProjectId());

		Map map = new HashMap();
		map.put(PROJECT_TO_JOIN, project);
		return map;
	}

	@Override
	protected ModelAndView onCancel(Object command) throws Exception {
		JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)command;
		// Cancelling returns to the referrer only if referrerView accepts it as a local redirect;
		// otherwise the configured cancel view is used.
		String viewName = referrerView(form.getReferrer(), getCancelView());
		logger.info("onCancel viewName <" + viewName + ">");
		return new ModelAndView(viewName);
	}

	private static String toLocalPath(HttpServletRequest request, String referrer) {
		if (referrer == null) {
			return null;
		}
		try {
			URI uri = new URI(referrer);
			if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(request.getServerName())) {
				return null;
			}
			String path = StringUtils.defaultIfEmpty(uri.getRawPath(), "/");
			return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
		} catch (URISyntaxException ex) {
			return null;
		}
	}

	private static String referrerView(String referrer, String defaultView) {
		if (StringUtils.isNotBlank(referrer) && referrer.startsWith("redirect:")) {
			String target = referrer.substring("redirect:".length());
			boolean local = target.startsWith("/") && !target.startsWith("//") && target.indexOf('\\') < 0;
			for (int i = 0; local && i < target.length(); i++) {
				local = !Character.isISOControl(target.charAt(i)) && !Character.isWhitespace(target.charAt(i));
			}
			if (local) {
				return referrer;
			}
		}
		return defaultView;
	}

	/**
	 * Removing the user from a project is processed on the form's submission (POST) only,
	 * a GET shows the form to confirm it.
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		ModelAndView mav = super.showForm(request, response, errors);

		JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)errors.getTarget();
		if (!form.isJoin()) {
			// Removal needs only a target id and a submission request; no join is ever processed
			// here.
			if (form.getTargetProjectId() != null && isFormSubmission(request)) {
				String viewName = processRequest(request, form);
				mav.setViewName(viewName);
			}
		}
		return mav;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		String viewName = processRequest(request, (JoinOrRemoveProjectMemberForm)command);
		return new ModelAndView(viewName);
	}


	protected String processRequest(HttpServletRequest request, JoinOrRemoveProjectMemberForm form) throws ChangeVetoedException {
		// The default view is computed first and only the auto-join branch replaces it with the
		// project link.
		String viewName = referrerView(form.getReferrer(), getSuccessView());

		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectDao.findById(form.getTargetProjectId());
		if (user != null && project != null) {
			// project group type is 2
			GroupDto projGroup = new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(), project.getId());

			// Roles the user currently holds in this project's group; their presence decides
			// whether the user already counts as a member.
			List<RoleDto> projRoles = Acl.getUserGroupRoles(user, projGroup, false);
			if (!form.isJoin()) {
				// A user without roles has nothing to remove, so leaving is a no-op that still
				// returns the view.
				if (projRoles != null && projRoles.size() > 0) {

					for (RoleDto role : projRoles) {
						if ("Project Admin".equals(role.getName())) {
							// For each "Project Admin" role the user holds, its members are looked
							// up. If the user is its sole member, the exception is thrown before
							// any role is removed. So admins {user} vetoes the removal, while
							// {user, other} lets it proceed.
							Set<UserDto> projAdmins = projectManager.findMembersAndRoles(project, PersistenceUtils.createSingleItemList(role), null, false).keySet();
							if (projAdmins.size() == 1 && projAdmins.contains(user)) {
								throw new ChangeVetoedException("Removing member " + user + " from project " + project + " would leave the project without a project administrator: This is not permitted.");
							}
						}
					}

					Acl.removeUserRole(PersistenceUtils.createSingleItemList(user), projRoles, projGroup);
				}

			} else {
				// Joining happens only for users with no role in the project; an existing member's
				// join request changes nothing.
				if (projRoles == null || projRoles.isEmpty()) {
					Integer defaultRoleId = project.getDefaultMemberRoleId();
					if (defaultRoleId != null) {

						RoleDto role = Acl.findRole(defaultRoleId.intValue());
						if (role != null) {
							// The user's comment is rendered to HTML in the submitted format
							// before being passed on with the request or event.
							String comment = wikiMarkupProcessor.transformToHtml(request, form.getComment(), form.getCommentFormat());

							// Projects that need approval only record a pending request, so no
							// role is granted and the view stays the referrer or success view.
							if (project.isJoinWithApproval()) {
								ActionData actionData = new ActionData(comment, null, request);
								projectManager.addJoinRequestForApproval(user, project, actionData);

							} else {
								// Without approval the default role is granted at once, the user
								// is sent to the project page and a post-join event carries the
								// comment with an "Auto Join" prefix.
								Acl.setUserRole(user, role, projGroup);

								viewName = "redirect:" + project.getUrlLink();
								projectManager.firePostJoinRequested(user, request.getRemoteAddr(), project, "Auto Join\n\n" + comment);
							}

						} else {
							// A missing default role or an unset role id only logs an error and
							// leaves the user outside the project.
							logger.error("Not found role-id: " + defaultRoleId);
						}

					} else {
						logger.error("DefaultMemberRole_id is unset for project: " + project.getName() + " (id: " + project.getId() + ")");
					}
				}
			}
		}

		logger.info("onSubmit viewName <" + viewName + "> join: " + form.isJoin() + " project: " + project + " view: <" + viewName + ">");
		return viewName;
	}

	/**
	 * Setter for projectDao.
	 * @param projectDao the projectDao to set.
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Setter for projectManager.
	 * @param projectManager the projectManager to set.
	 */
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * Used only to render the join comment in processRequest.
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}

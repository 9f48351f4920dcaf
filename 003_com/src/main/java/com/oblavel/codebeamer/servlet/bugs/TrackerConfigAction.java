/*
 * A Struts action that creates, edits or deletes a tracker from a TrackerConfigForm and then picks
 * where to go next. doExecute picks a default forward, calls exec, and falls back to the input
 * page when exec recorded errors. exec branches on the form's tracker id and the DELETE parameter
 * and hands off to createTracker, deleteTracker or an in-place update through TrackerManager.
 * Wiki-format descriptions go through WikiMarkupProcessor both before and after saving. The chosen
 * forward finally passes through resolveRestfulIds, and the three setters must supply the
 * collaborators before the create, edit or delete paths can run.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class TrackerConfigAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(TrackerConfigAction.class);

	/**
	 * Used only by exec, to look up the tracker being deleted or edited.
	 */
	private TrackerDao trackerDao;
	private TrackerManager trackerManager;
	private WikiMarkupProcessor wikiMarkupProcessor;

	public TrackerConfigAction() {
		super();
	}

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw = null;

		TrackerConfigForm tform = (TrackerConfigForm) form;
		if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		} else {
			// True for a DELETE request and also for a new tracker (id -1 when unset, or 0), so
			// both of these end on the tracker list; only an edit of an existing tracker defaults
			// to "customize".
			boolean isDelete = tform.getTracker_id() <= 0 || request.getParameter("DELETE") != null;
			if (isDelete) {
				forw = mapping.findForward("list");
			} else {
				forw = mapping.findForward("customize");
			}

			ActionMessages errors = new ActionMessages();
			// The exec here always returns null, so the default forward stands; an override that
			// returns a forward name replaces it, but only when no errors were added.
			String forwarderName = exec(request, tform, errors);

			if (!errors.isEmpty()) {
				saveErrors(request, errors);
				// On any error the form page is shown again with the saved messages, in place of
				// the list or customize forward.
				forw = mapping.getInputForward();
			} else {
				if (forwarderName != null) {
					forw = mapping.findForward(forwarderName);
				}
			}

			// Keep the tracker id on the redirect when an existing tracker was edited
			if (!isDelete && forw.getRedirect() && tform.getTracker_id()>0) {
				// For example, a path "/tracker.do" and id 42 give "/tracker.do?tracker_id=42";
				// the configured forward is replaced rather than changed.
				String path = forw.getPath() + "?tracker_id=" + tform.getTracker_id();
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			}
		}

		// This also runs for the cancel forward, so any forward may carry a project id
		// placeholder.
		forw = resolveRestfulIds(request, forw);

		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	protected String exec(HttpServletRequest request, TrackerConfigForm form, ActionMessages errors) {
		// Assumes that the request's principal is a UserDto.
		UserDto user = (UserDto) request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		if (form.getTracker_id() <= 0) {
			// creating new tracker
			try {
				createTracker(request, project, user, form);
			} catch (PersistenceException e) {
				String emsg = e.getMessage();

				log.error("Database error: " + emsg);
				// Duplicates are detected only by a case-insensitive "dupli" in the exception
				// message, which is then replaced by a message naming both the tracker name and
				// the key.
				if (emsg != null && emsg.toLowerCase().indexOf("dupli") != -1) {
					emsg = "Tracker \"" + form.getTracker_name() + "\" and/or Key \"" + form.getTrackerKeyName() + "\" already exists.";
				}
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.database", emsg));
			} catch (Exception e) {
				// Failures other than PersistenceException keep their raw message under
				// "errors.message", rather than "error.database".
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
			}
		} else {
			if (request.getParameter("DELETE") != null) {
				// delete tracker
				TrackerDto tracker = trackerDao.findById(form.getTracker_id());

				// Category trackers need the cmdb_admin role and the others need tracker_admin; a
				// missing tracker or a missing role skips the delete and adds no error, so
				// doExecute still goes to the list.
				if (tracker != null && request.isUserInRole(tracker.isCategory() ? "cmdb_admin" : "tracker_admin")) {
					deleteTracker(request, user, form.getTracker_id());
				}
			} else {
				// editing an existing tracker
				TrackerDto tracker = trackerDao.findById(Integer.valueOf(form.getTracker_id()));
				String description = form.getDescription();
				String descriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());

				CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, tracker, user);
				// The description is processed before saving with a wiki context built on the
				// tracker as loaded, before any of the form's values are applied.
				if ( wikiMarkupProcessor.isWikiFormat(descriptionFormat) ) {
					description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
				}

				// The form's values are set on the object that clone() returns, not on the one
				// findById returned.
				tracker = (TrackerDto)tracker.clone();
				tracker.setName(form.getTracker_name());
				tracker.setKeyName(form.getTrackerKeyName());
				tracker.setDescription(description);
				tracker.setDescriptionFormat(descriptionFormat);
				// Only the type id is set; the update receives a bare TrackerTypeDto that carries
				// the chosen id.
				TrackerTypeDto type = new TrackerTypeDto();
				type.setId(form.getDescId());
				tracker.setType(type);
				tracker.setUsingWorkflow(form.isUsingWorkflow());
				// The form's default of -1, or any other value of zero or below, is stored as no
				// template (null).
				tracker.setTemplateId(form.getTemplateTrackerId() > 0 ? form.getTemplateTrackerId() : null);

				try {
					trackerManager.update(user, tracker, new ActionData(request));
					// processAfterSaving runs only when update returned normally; an exception
					// skips it.
					if ( wikiMarkupProcessor.isWikiFormat(descriptionFormat) ) {
						wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
					}
				} catch (Exception ex) {
					String msg = ex.getMessage();
					// Unlike the create path, this duplicate message names only the tracker, not
					// the key.
					if (msg != null && msg.toLowerCase().indexOf("dupli") != -1) {
						msg = "Tracker \"" + form.getTracker_name() + "\" already exists";
					}
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
				}
			}
		}

		// For a create the form id stays at zero or below, so the view receives tracker_id only
		// for an existing tracker.
		if (form.getTracker_id() > 0) {
			request.setAttribute("tracker_id", Integer.valueOf(form.getTracker_id()));
		}

		return null;
	}

	/**
	 * Vetoes reach the user as a global message at level 2; illegal-argument and access-rights
	 * failures are only logged, so doExecute sees no error and still forwards to the list.
	 */
	private void deleteTracker(HttpServletRequest request, UserDto user, int tracker_id) {
		Integer trackerId = Integer.valueOf(tracker_id);

		try {
			ActionData data = new ActionData(request);
			trackerManager.delete(user, trackerId, data);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage(), e);
		} catch (AccessRightsException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void createTracker(HttpServletRequest request, ProjectDto project, UserDto user, TrackerConfigForm form)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		String tracker_name = form.getTracker_name();
		int task_type_desc_id = form.getDescId();
		// The template id is always passed to create(), but it is stored as the tracker's template
		// id only when copyConfig is off.
		Integer templateTrackerId = form.getTemplateTrackerId() > 0 ? form.getTemplateTrackerId() : null;
		String description = form.getDescription();
		String descriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());

		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		TrackerTypeDto trackerType  = new TrackerTypeDto();
		trackerType.setId(task_type_desc_id);
		tracker.setType(trackerType);
		tracker.setCreatedBy(user);
		tracker.setName(tracker_name);
		tracker.setKeyName(form.getTrackerKeyName());

		// The wiki context gets the new tracker before its description is set, since the
		// description is what gets processed here.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, tracker, user);
		if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
			description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
		}
		tracker.setDescription(description);
		tracker.setDescriptionFormat(descriptionFormat);
		tracker.setUsingWorkflow(form.isUsingWorkflow());
		if(!form.isCopyConfig()){
			tracker.setTemplateId(templateTrackerId);
		}
		ActionData actionData = new ActionData(request);

		// Exceptions from create() propagate to exec, which turns them into error messages.
		trackerManager.create(user, tracker, actionData, templateTrackerId);
		if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
			wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
		}
	}

	/**
	 * Resolves the ${project.id} in forward
	 * Can return a new ActionForward if it had a ${project.id} in it
	 * or just the same forward for subsequent use.
	 */
	public static ActionForward resolveRestfulIds(HttpServletRequest request, ActionForward actionForward) {
		// For example, "/proj/${project.id}/trackers" with project id 7 becomes
		// "/proj/7/trackers"; when there is no current project, the path keeps the placeholder.
		if (actionForward.getPath().contains("${project.id}")) {
			//Restful style links can have ${project.id} in them
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			if (project != null) {
				String path = StringUtils.replace(actionForward.getPath(), "${project.id}", project.getId().toString());

				actionForward = new ActionForward(
						actionForward.getName(),
						path,
						actionForward.getRedirect());
			}
		}
		return actionForward;
	}

	/**
	 * Each setter supplies a collaborator that exec and its helpers use.
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}

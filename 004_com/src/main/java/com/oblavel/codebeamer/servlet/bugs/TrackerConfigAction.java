/*
 * Handles the tracker settings form. A form with no positive tracker id creates a tracker, a
 * DELETE parameter deletes one, and anything else updates an existing tracker's name, key,
 * description, type, workflow and template settings. doExecute picks a default forward and lets
 * exec do the work, with exec collecting failures into ActionMessages. On any error doExecute
 * switches to the input forward; for an update it appends the tracker id to a redirect. After
 * create and update, the tracker's email inbox assignment is synchronised, except for category
 * trackers. Every forward finally passes through resolveRestfulIds.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TrackerConfigAction - edits Tracker settings
 *
 */
public class TrackerConfigAction extends AutowiringAction
{
	/**
	 * The logger instance for this class.
	 */
	private static final Logger log = Logger.getLogger(TrackerConfigAction.class);

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private EmailIntegrationManager emailIntegrationManager;

	/**
	 * Used on update to find which inbox currently targets the tracker, so the code can decide
	 * whether to reassign, assign or release one.
	 */
	@Autowired
	private InboxDao inboxDao;

	/**
	 * Struts execute method - configures tracker
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 * @return the action to be performed next
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		ActionForward forw = null;
		TrackerConfigForm tform = (TrackerConfigForm)form;
		// A cancelled submission skips all processing and goes straight to the cancel forward.
		if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		}
		else
		{
			// isDelete is also true for a new tracker (id <= 0), so creation and deletion both
			// default to the list forward; only an update defaults to customize.
			boolean isDelete =  (tform.getTracker_id() <= 0 || request.getParameter("DELETE") != null);
			if (isDelete) {
				forw = mapping.findForward("list");
			}
			else {
				forw = mapping.findForward("customize");
			}

			ActionMessages errors = new ActionMessages();
			// exec in this class always returns null, so the default forward chosen above stays
			// unless errors were added.
			String forwarderName = exec(request, tform, errors);
			if (!errors.isEmpty())
			{
				saveErrors(request, errors);
				// On any error the saved messages are shown on the input page, replacing the
				// default forward.
				forw = mapping.getInputForward();
			}
			else if (forwarderName != null)
				forw = mapping.findForward(forwarderName);

			// For updates only, the tracker id is added to a redirect path, e.g. path "/t.do" with
			// id 42 becomes "/t.do?tracker_id=42"; a new ActionForward is built because the mapped
			// one is shared configuration.
			if (!isDelete && forw.getRedirect() && tform.getTracker_id()>0)
			{
				// redirect to the tracker
				String path = forw.getPath() + "?tracker_id=" + tform.getTracker_id();
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			}
		}

		// Applied to every forward, including cancel and error forwards.
		forw = resolveRestfulIds(request, forw);

		log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
		return forw;
	}

	protected String exec(HttpServletRequest request, TrackerConfigForm form, ActionMessages errors)
	{
		UserDto user = (UserDto)(request.getUserPrincipal());

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// getTracker_id returns -1 when no id was submitted, so an unset id also lands in the
		// create branch.
		if (form.getTracker_id()<= 0)
		{
			try {
				createTracker(request, project, user, form);
			}
			catch (PersistenceException e)
			{
				String emsg = e.getMessage();
				log.error("Database error: " + emsg);
				// A persistence message containing "dupli" in any case is treated as a name or key
				// collision and replaced with a readable text naming both.
				if (emsg != null && emsg.toLowerCase().indexOf("dupli") != -1)
					emsg = "Tracker "+"\""+form.getTracker_name()+"\"" + " and/or Key "+"\""+form.getTrackerKeyName()+"\"" +" already exists.";

				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.database", emsg));
			}
			catch (Exception e) {
				// Any other failure from creation is reported with its raw exception message.
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("errors.message", e.getMessage()));
			}
		}
		else
		{
			if (request.getParameter("DELETE") != null)
			{
				TrackerDto tracker = trackerDao.findById(form.getTracker_id());
				// Category trackers require the cmdb_admin role and others tracker_admin; without
				// the role nothing is deleted and no error is added, so the user still lands on
				// the list.
				if(request.isUserInRole(tracker.isCategory() ? "cmdb_admin" : "tracker_admin")) {
					deleteTracker(request, user, form.getTracker_id());
				}
			}
			else
			{
				TrackerDto tracker = trackerDao.findById(form.getTracker_id());
				tracker = (TrackerDto)tracker.clone();

				String name = form.getTracker_name();
				String desc = form.getDescription();

				// The page shows the localized label and tooltip (keys tracker.<name>.label and
				// .tooltip, defaulting to the stored values); if both come back unchanged, the
				// stored name and description are kept so the translation is not saved over them.
				String localName = trackerManager.getText(request, "tracker."+tracker.getName()+".label", tracker.getName());
				String localDesc = trackerManager.getText(request, "tracker."+tracker.getName()+".tooltip", tracker.getDescription());

				if(StringUtils.equals(name, localName) && StringUtils.equals(desc, localDesc)) {
					name = tracker.getName();
					desc = tracker.getDescription();
				}

				tracker.setName(name);
				tracker.setKeyName(form.getTrackerKeyName());
				tracker.setDescription(desc);
				tracker.setDescriptionFormat(StringUtils.trimToNull(form.getDescriptionFormat()));
				// The type is set as a new TrackerTypeDto holding only the submitted id.
				TrackerTypeDto type = new TrackerTypeDto();
				type.setId(form.getDescId());
				tracker.setType(type);
				tracker.setUsingWorkflow(form.isUsingWorkflow());
				// The form uses -1 for no template, so any value <= 0 is stored as null.
				tracker.setTemplateId(form.getTemplateTrackerId()>0 ? form.getTemplateTrackerId() : null);
				tracker.setTemplate(form.isTemplate());

				try
				{
					trackerManager.update(user, tracker, new ActionData (request));
					// Inbox assignment is skipped entirely for category trackers.
					if(!tracker.isCategory()) {
						ReferenceDto<TrackerDto> trackerRef = ReferenceDto.of(tracker);
						InboxDto inbox = inboxDao.findByTarget(trackerRef);
						// assign inbox
						if(form.getInboxId() != null && form.getInboxId() > 0) {
							if(inbox != null) {
								// reassign if necessary
								if(!form.getInboxId().equals(inbox.getId())) {
									emailIntegrationManager.assignInboxToTarget(inbox.getId(), trackerRef, false);
									emailIntegrationManager.assignInboxToTarget(form.getInboxId(), trackerRef, true);
								}
							} else {
								emailIntegrationManager.assignInboxToTarget(form.getInboxId(), trackerRef, true);
							}
						} else {
							// deassign
							if(inbox != null) {
								emailIntegrationManager.assignInboxToTarget(inbox.getId(), trackerRef, false);
							}
						}
					}
				} catch(Exception ex) {
					String msg = ex.getMessage();
					// On update a duplicate message names only the tracker, not the key.
					if (msg != null && msg.toLowerCase().indexOf("dupli") != -1)
						msg = "Tracker "+"\""+form.getTracker_name()+"\"" + " already exists";

					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("errors.message", msg));
				}
			}
		}

		// Finally, remember the tracker id if there is one.
		if (form.getTracker_id() > 0)
			request.setAttribute("tracker_id", form.getTracker_id());

		// Result is always null; errors travel through the errors argument.
		return null;
	}

	/**
	 * Deletes through trackerManager; a veto is shown to the user via GlobalMessages, while
	 * IllegalArgumentException and AccessRightsException are only logged, so exec adds no form
	 * errors for them.
	 */
	private void deleteTracker(HttpServletRequest request, UserDto user, int tracker_id)
	{
		Integer trackerId = tracker_id;
		try {
            ActionData data = new ActionData (request);
			trackerManager.delete(user, trackerId, data);
		}
		catch(ChangeVetoedException ex) {
            GlobalMessages.getInstance(request).error(ex.getMessage());
		}
		catch (IllegalArgumentException e) {
			log.error(e.getMessage(), e);
		}
		catch (AccessRightsException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds the tracker in the current project from the form values; trackerManager.create
	 * receives the template id separately from the tracker's own templateId.
	 */
	private void createTracker(HttpServletRequest request, ProjectDto project, UserDto user, TrackerConfigForm form)
		throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		String tracker_name = form.getTracker_name();
		int task_type_desc_id = form.getDescId();
		Integer templateTrackerId = form.getTemplateTrackerId()>0 ? form.getTemplateTrackerId() : null;
		String description = form.getDescription();
		String descriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());

		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		TrackerTypeDto trackerType = new TrackerTypeDto();
		trackerType.setId(task_type_desc_id);
		tracker.setType(trackerType);
		tracker.setCreatedBy(user);
		tracker.setName(tracker_name);
		tracker.setKeyName(form.getTrackerKeyName());
		tracker.setDescription(description);
		tracker.setDescriptionFormat(descriptionFormat);
		tracker.setUsingWorkflow(form.isUsingWorkflow());
		tracker.setTemplate(form.isTemplate());
		// With copyConfig set, the template id is still passed to create but the new tracker's
		// templateId stays unset.
		if (!form.isCopyConfig()) {
			tracker.setTemplateId(templateTrackerId);
		}
		ActionData actionData = new ActionData(request);
		trackerManager.create(user, tracker, actionData, templateTrackerId);

		// assign inbox
		if(form.getInboxId() != null && form.getInboxId() > 0 && !tracker.isCategory()) {
			// Runs after create, so isCategory reflects the created tracker; only a positive inbox
			// id is assigned.
			emailIntegrationManager.assignInboxToTarget(form.getInboxId(), ReferenceDto.of(tracker), true);
		}
	}

	/**
	 * Resolves the ${project.id} placeholder present in the path.
	 */
	public static ActionForward resolveRestfulIds(HttpServletRequest request, ActionForward actionForward) {
		// E.g. "/proj/${project.id}/trackers" with project id 7 becomes "/proj/7/trackers"; when
		// there is no current project the placeholder stays in the path.
		if (actionForward.getPath().contains("${project.id}")) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			if (project != null) {
				String path = StringUtils.replace(actionForward.getPath(), "${project.id}", project.getId().toString());
				actionForward = new ActionForward(actionForward.getName(), path, actionForward.getRedirect());
			}
		}
		return actionForward;
	}
}

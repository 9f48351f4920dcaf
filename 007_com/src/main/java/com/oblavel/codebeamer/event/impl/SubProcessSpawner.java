/*
 * Deprecated workflow action that, after a transition, creates one item in a sub-process tracker
 * for each user found in a member field of the current item. Its settings (tracker id or name,
 * name and description templates, assignee field) are stored through the inherited setInteger and
 * setString. createSubTasks builds one template item and initializes it through the transition or
 * item layout. It then clones the template for each assignee and renders the name and description
 * with a Velocity context bound to that assignee.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates a new tracker item in the sub process tracker for each assignee of the current item.
 */
@Deprecated
@WorkflowAction
public class SubProcessSpawner extends AbstractWorkflowActionPlugin {

	/**
	 * Keys under which the settings are stored in the inherited configuration.
	 */
	public static final String SUB_PROCESS_TRACKER_ID = "subProcessTrackerId";
	public static final String SUB_PROCESS_TRACKER_NAME = "subProcessTrackerName";
	public static final String SUB_PROCESS_NAME_TEMPLATE = "subProcessNameTemplate";
	public static final String SUB_PROCESS_DESC_TEMPLATE = "subProcessDescriptionTemplate";
	public static final String SUB_PROCESS_ASSIGN_TO_FIELD = "subProcessAssignToField";

	@Autowired
	protected TrackerDao trackerDao;

	@Autowired
	protected TrackerManager trackerManager;

	@Autowired
	protected TrackerItemManager trackerItemManager;

	public SubProcessSpawner() {
		super("Create a new approval task", "/images/Branch.png");
		// The assignee field defaults to "supervisors" until setApproverFieldName is called.
		setApproverFieldName("supervisors");
	}

	// access configuration parameters

	public void setSubProcessTrackerId(Integer trackerId) {
		setInteger(SUB_PROCESS_TRACKER_ID, trackerId);
	}

	public Integer getSubProcessTrackerId() {
		return getInteger(SUB_PROCESS_TRACKER_ID);
	}

	public void setSubProcessTrackerName(String trackerName) {
		setString(SUB_PROCESS_TRACKER_NAME, trackerName);
	}

	public String getSubProcessTrackerName() {
		return getString(SUB_PROCESS_TRACKER_NAME);
	}

	public void setSubProcessNameTemplate(String template) {
		setString(SUB_PROCESS_NAME_TEMPLATE, template);
	}

	public String getSubProcessNameTemplate() {
		return getString(SUB_PROCESS_NAME_TEMPLATE);
	}

	public void setSubProcessDescriptionTemplate(String template) {
		setString(SUB_PROCESS_DESC_TEMPLATE, template);
	}

	public String getSubProcessDescriptionTemplate() {
		return getString(SUB_PROCESS_DESC_TEMPLATE);
	}

	/**
	 * A configured id wins over the name. A name lookup needs a project, and with neither an id
	 * nor a project the result is null. The id lookup passes a null user.
	 */
	public TrackerDto getSubProcessTracker(UserDto user, ProjectDto project) {
		TrackerDto tracker = null;
		Integer trackerId = getSubProcessTrackerId();
		if (trackerId != null) {
			tracker = trackerManager.findById(null, trackerId);
		} else if (project != null) {
			tracker = trackerDao.findByNameAndProjectId(getSubProcessTrackerName(), project.getId());
		}
		return tracker;
	}

	public void setApproverFieldName(String fieldName) {
		setString(SUB_PROCESS_ASSIGN_TO_FIELD, fieldName);
	}

	public String getApproverFieldName() {
		return getString(SUB_PROCESS_ASSIGN_TO_FIELD);
	}

	protected Set<UserDto> getAssignees(TrackerItemDto subject) {
		// Users resolved from the configured member field of the item; a null or empty set makes
		// createSubTasks do nothing.
		return TrackerItemFieldHandler.getInstance().resolveItemMemberFieldUsers( null, subject, getApproverFieldName(), true, true);
	}

	@ActionCall(WorkflowPhase.After)
	public void createSubTasks(BaseEvent<ArtifactDto,TrackerItemDto,ActionData> event, UserDto user, TrackerItemDto item) throws Exception {
		TrackerDto tracker = getSubProcessTracker(user, item.getProject());
		Set<UserDto> assignees = getAssignees(item);

		// Without a tracker or at least one assignee, no item is created.
		if (tracker != null && assignees != null && assignees.size() > 0) {
			TrackerItemDto template = null;
			WorkflowTransitionDto initial = null;
			TrackerLayoutDto layout = null;
			Date now = new Date();
			VelocityContext context = getVelocityContext(event);
			TemplateRenderer.Parameters params = getParameters(event);
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			template = new TrackerItemDto();
			template.setTracker(tracker);
			template.setSubmittedAt(now);
			template.setSubmitter(user);
			// The raw template text is stored here and rendered separately for each assignee
			// below.
			template.setName(getSubProcessNameTemplate());
			template.setDescription(getSubProcessDescriptionTemplate());
			template.setDescriptionFormat("W");

			// Transitions are asked for the unsaved template to find its initial transition.
			List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(event.getRequest(), user, template);
			// Exactly one transition means its layout is used and it is passed to initialize; zero
			// or several fall back to the item layout, with initial left null.
			if (initialTransitions != null && initialTransitions.size() == 1) {
				layout = resolver.getTransitionLayout(tracker.getId(), (initial = initialTransitions.get(0)));
			} else {
				layout = resolver.getItemLayout(template);
			}

			// Initialization happens once, before the loop, so every clone starts from the same
			// field values.
			trackerItemManager.initialize(event.getRequest(), user, template, layout.getFields(), initial, item);

			// A priority set during initialization is kept; otherwise the current item's priority
			// is inherited.
			if (template.getNamedPriority() == null) {
				template.setNamedPriority(item.getNamedPriority());
			}

			for (UserDto assignee : assignees) {
				// The same context is reused, and "user" is overwritten each pass so the templates
				// render with the current assignee.
				context.put("user", assignee);

				// The template itself is never changed in the loop, so each render reads the
				// unrendered text. For example, three supervisors give three items, each assigned
				// to one of them.
				TrackerItemDto subProcess = template.clone();
				subProcess.setAssignedTo(Collections.singletonList(assignee));
				subProcess.setName(renderTemplate(template.getName(), context, params));
				subProcess.setDescription(renderTemplate(template.getDescription(), context, params));

				// Each create runs as the acting user with the event data; an exception stops the
				// loop and leaves earlier items in place.
				trackerItemManager.create(user, subProcess, event.getData());
			}
		}

	}

}

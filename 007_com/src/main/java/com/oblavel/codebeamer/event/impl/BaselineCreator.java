/*
 * Workflow action that creates a baseline artifact for a whole project or a single tracker after
 * an event. Its settings (scope, name template and description template) live as string attributes
 * in the inherited attribute map, filled by the constructor and setters. The two scope-specific
 * actions only fix the scope and delegate to createBaseline. That method skips mass edits, asks
 * the controller support for a baseline, renders the configured templates when the result has no
 * name, and then stores it through the artifact controller.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.controller.ArtifactController;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionParam;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("baselineCreator")
@WorkflowAction(value = "baselineCreator", iconUrl = "/images/Snapshot.png", helpUrl = "https://docs.example/wiki/816624")
public class BaselineCreator extends AbstractWorkflowActionPlugin {

	public static final String BASELINE_NAME = "baselineName";

	public static final String BASELINE_DESC = "baselineDescription";

	/**
	 * Attribute key and action parameter for the scope; its value is compared case-insensitively
	 * against SCOPE_PROJECT and SCOPE_TRACKER.
	 */
	public static final String BASELINE_SCOPE = "baselineScope";

	public static final String SCOPE_PROJECT = "project";

	public static final String SCOPE_TRACKER = "tracker";

	@Autowired
	private ArtifactController artifactController;

	@Autowired
	private ArtifactControllerSupport artifactControllerSupport;

	/**
	 * Defaults are project scope and a name template rendered with the base class's Velocity
	 * context, where date.time gives the epoch milliseconds of the current Date; "transition" only
	 * has a value when the event source is a WorkflowTransitionDto.
	 */
	public BaselineCreator() {
		setBaselineScope(SCOPE_PROJECT);
		setBaselineName("${subject.name} - ${transition.toStatus.name} @ ${date.time}");
		setBaselineDescription("Automatically created by BaselineCreator");
	}

	/**
	 * Any scope other than "tracker", ignoring case and including null, reads as project scope.
	 */
	public boolean isTrackerScope() {
		return StringUtils.equalsIgnoreCase(getBaselineScope(), SCOPE_TRACKER);
	}

	public void setTrackerScope(final boolean trackerScope) {
		setBaselineScope(trackerScope ? SCOPE_TRACKER : SCOPE_PROJECT);
	}

	public void setBaselineScope(final String baselineScope) {
		setString(BASELINE_SCOPE, baselineScope);
	}

	public String getBaselineScope() {
		return getString(BASELINE_SCOPE);
	}

	public void setBaselineName(final String baselineName) {
		setString(BASELINE_NAME, baselineName);
	}

	public String getBaselineName() {
		return getString(BASELINE_NAME);
	}

	public void setBaselineDescription(final String baselineDesc) {
		setString(BASELINE_DESC, baselineDesc);
	}

	public String getBaselineDescription() {
		return getString(BASELINE_DESC);
	}

	/**
	 * Builds the context and parameters once and uses them for both templates, so name and
	 * description see the same date value; the description is replaced as well, even if one was
	 * already set.
	 */
	protected void setDefaultName(final ArtifactDto baseline, final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event) {
		final VelocityContext velocityContext = getVelocityContext(event);
		final TemplateRenderer.Parameters parameters = getParameters(event);

		baseline.setName(renderTemplate(getBaselineName(), velocityContext, parameters));
		baseline.setDescription(renderTemplate(getBaselineDescription(), velocityContext, parameters));
	}

	@ActionCall(WorkflowPhase.After)
	public ArtifactDto createBaseline(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user, final ProjectDto project,
			final TrackerDto tracker,
			@ActionParam(value = BASELINE_SCOPE, options = { SCOPE_PROJECT, SCOPE_TRACKER }, required = true) final String scope,
			@ActionParam(value = BASELINE_NAME, width = 60) final String name,
			@ActionParam(value = BASELINE_DESC, type = ActionParam.Type.wikitext, width = 60, height = 2) final String description) throws Exception {

		// Stays null, and is returned as null, when creation is disabled for this event.
		ArtifactDto baseline = null;

		if(isBaselineCreationEnabled(event)) {
			// An explicit scope wins and an empty one falls back to the configured scope; only
			// "tracker" in any case passes the tracker, otherwise null is passed for a
			// project-wide baseline. For example, scope "" with configured scope "TRACKER" passes
			// the tracker.
			baseline = artifactControllerSupport.createBaseline(name, description, project, user
					, StringUtils.equalsIgnoreCase(StringUtils.defaultIfEmpty(scope, getBaselineScope()), SCOPE_TRACKER) ? tracker : null);

			// The name argument is used as given; the configured templates are rendered only when
			// the baseline comes back with a blank name, and in that case they overwrite the
			// description too.
			if (StringUtils.isBlank(baseline.getName())) {
				setDefaultName(baseline, event);
			}
			// Persisting happens only after the name has been settled above.
			artifactController.createArtifact(event.getRequest(), user, project, baseline, null);
		}

		return baseline;
	}

	@WorkflowAction(value = "createProjectBaseline", iconUrl = "/images/Snapshot.png", helpUrl = "https://docs.example/wiki/816624")
	@ActionCall(WorkflowPhase.After)
	public ArtifactDto createProjectBaseline(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user,
			@ActionParam(value = "project", required = true) final ProjectDto project,
			@ActionParam(value = BASELINE_NAME, width = 60) final String name,
			@ActionParam(value = BASELINE_DESC, type = ActionParam.Type.wikitext, width = 60, height = 2) final String description) throws Exception {

		// Fixes the scope to project and passes no tracker.
		return createBaseline(event, user, project, null, SCOPE_PROJECT, name, description);
	}

	@WorkflowAction(value = "createTrackerBaseline", iconUrl = "/images/Snapshot.png", helpUrl = "https://docs.example/wiki/816624")
	@ActionCall(WorkflowPhase.After)
	public ArtifactDto createTrackerBaseline(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user,
			@ActionParam(value = "tracker", required = true) final TrackerDto tracker,
			@ActionParam(value = BASELINE_NAME, width = 60) final String name,
			@ActionParam(value = BASELINE_DESC, type = ActionParam.Type.wikitext, width = 60, height = 2) final String description) throws Exception {

		// Derives the project from the required tracker; a null tracker yields a null project as
		// well.
		return createBaseline(event, user, tracker != null ? tracker.getProject() : null, tracker, SCOPE_TRACKER, name, description);
	}

	/**
	 * whether the baseline creation is enabled in the given context
	 * 	on mass edit of items, no baseline task would be executed.
	 */
	private boolean isBaselineCreationEnabled(BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event) {
		// Becomes false only when the action data wraps a TrackerItemUpdateDto whose options
		// contain MASS_EDIT; missing data, any other payload or empty options all leave creation
		// enabled.
		boolean result = true;
		if(event.getData() != null && event.getData().getData() != null && event.getData().getData() instanceof TrackerItemUpdateDto) {
			TrackerItemUpdateDto trackerItemUpdateDto = (TrackerItemUpdateDto)event.getData().getData();
			if (CollectionUtils.isNotEmpty(trackerItemUpdateDto.getOptions())) {
				if (trackerItemUpdateDto.getOptions().contains(TrackerItemManager.ActionOptions.MASS_EDIT)) {
					result = false;
				}
			}
		}
		return result;
	}
}

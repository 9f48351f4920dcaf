/*
 * Renders the dashboard editor field for choosing teams, using a shared selections template.
 * render first works out which project ids scope the team list: the projects that own the selected
 * teams, plus the dashboard's project context. Next, based on the attribute subtype, it decides
 * whether an extra pseudo option ("no" or "all") is offered. It then loads the team options
 * through DataProviderControllerSupport. The basic and advanced model populators add the common
 * field data and the project editor. Finally the script URL, AJAX endpoint and event name are put
 * in the context for the client-side selector.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttributeWithNo;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttributeWithAll;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The renderer for team list attributes.
 */
@Component
@Qualifier("teamEditorRenderer")
public class TeamEditorRenderer implements WidgetEditorFieldRenderer<TeamListAttribute> {
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "selections-editor.vm";
	/**
	 * The path is relative to the web application. It is put behind the request context path and
	 * passed through UrlVersioned before it reaches the template.
	 */
	private static final String SELECT_OPTIONS_EDITOR_JS_URL = "/js/dashboard/selectOptions.js";
	private final TemplateRenderer templateRenderer;
	private final TeamManager teamManager;
	private final DataProviderControllerSupport dataProviderControllerSupport;
	private final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator;
	private final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator;

	@Autowired
	public TeamEditorRenderer(final TemplateRenderer templateRenderer,
			final DataProviderControllerSupport dataProviderControllerSupport,
			final TeamManager teamManager,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator,
			final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator) {

		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(teamManager, NULL_MESSAGE_FORMAT, "teamManager");
		Validate.notNull(dataProviderControllerSupport, NULL_MESSAGE_FORMAT, "dataProviderControllerSupport");
		Validate.notNull(basicModelPopulator, NULL_MESSAGE_FORMAT, "basicModelPopulator");
		Validate.notNull(advancedModelPopulator, NULL_MESSAGE_FORMAT, "advancedModelPopulator");

		this.templateRenderer = templateRenderer;
		this.teamManager = teamManager;
		this.dataProviderControllerSupport = dataProviderControllerSupport;
		this.basicModelPopulator = basicModelPopulator;
		this.advancedModelPopulator = advancedModelPopulator;
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#render
	 */
	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final TeamListAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// The attribute value must be a non-null collection of team ids. It is copied into a new
		// list so the attribute's own collection is not touched.
		List<Integer> teamIds = new ArrayList<Integer>((Collection) widgetAttribute.getValue());
		VelocityContext velocityContext = new VelocityContext();

		List<SelectOptionDto> teams = new ArrayList<SelectOptionDto>();

		// With teams selected, the project scope is the set of their owning projects plus the
		// project context. Without teams, it is only the project context, and it can be empty.
		// Project ids present in both sources appear twice in the list.
		List<Integer> selectedProjects = new ArrayList<Integer>();
		if (!teamIds.isEmpty()) {
			selectedProjects = findProjectIdsForTeams(renderingContext, teamIds);
			if (renderingContext.getProjectContext() != null) {
				selectedProjects.addAll(renderingContext.getProjectContext());
			}
		} else if (renderingContext.getProjectContext() != null) {
			selectedProjects.addAll(renderingContext.getProjectContext());
		}

		String additionalValue = "";
		// TeamAttributeWithNo is checked before TeamListAttributeWithAll, so an attribute that is
		// both gets "no". For any other attribute, hasExtraValue is false and additionalValue
		// stays empty.
		if (widgetAttribute instanceof TeamAttributeWithNo) {
			velocityContext.put("extraValue", "no");
			additionalValue = "no";
			velocityContext.put("hasExtraValue", Boolean.TRUE);
		} else if (widgetAttribute instanceof TeamListAttributeWithAll) {
			velocityContext.put("extraValue", "all");
			velocityContext.put("hasExtraValue", Boolean.TRUE);
			additionalValue = "all";
		} else {
			velocityContext.put("hasExtraValue", Boolean.FALSE);
		}

		// The extra value is turned into a pseudo team entry using the request and passed on, so
		// the option list can include it beside the real teams.
		teams = this.dataProviderControllerSupport.getTeams(renderingContext.getUser(), teamIds, selectedProjects,
				this.dataProviderControllerSupport.getPseudoTeamValue(additionalValue, renderingContext.getRequest()));

		this.basicModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The same project list that scoped the teams is given to the project editor, so the two
		// selectors start out consistent.
		this.advancedModelPopulator.addProjectEditor(renderingContext, widgetAttribute, selectedProjects, velocityContext);

		velocityContext.put("selectOptions", teams);
		velocityContext.put("eventName", "teamSelector:team:changed");
		velocityContext.put("selectOptionsEditorJsUrl", renderingContext.getRequest().getContextPath()
				+ UrlVersioned.buildUrl(SELECT_OPTIONS_EDITOR_JS_URL));
		// The client fetches more team options from this endpoint, so the path must match the AJAX
		// controller mapping.
		velocityContext.put("getSelectOptions", renderingContext.getRequest().getContextPath() + "/ajax/select/getTeams.spr");
		// Multiple selection is turned off only for TeamAttribute; other team list attributes
		// allow several teams.
		velocityContext.put("isMultipleChoiceAllowed", ! (widgetAttribute instanceof TeamAttribute));

		return this.templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(
				renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#isCapableOfRenderingAttribute
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof TeamListAttribute;
	}

	/**
	 * Looks up the teams visible to the user and collects the id of the project owning each team's
	 * tracker. The set removes repeats: teams 5 and 7 both in project 3 give [3]. The order of the
	 * result is not defined.
	 */
	private List<Integer> findProjectIdsForTeams(final WidgetEditorFieldRenderingContext renderingContext,
			final List<Integer> teamIds) {
		Set<Integer> results = new HashSet<Integer>();
		List<TrackerItemDto> teams = this.teamManager.findById(renderingContext.getUser(), teamIds);
		for (TrackerItemDto trackerItemDto : teams) {
			results.add(trackerItemDto.getTracker().getProject().getId());
		}
		return new ArrayList<Integer>(results);
	}
}

/*
 * Builds a release selection editor whose options are grouped by project. render copies the
 * attribute's release ids and works out which projects to offer: the projects that own the chosen
 * releases plus the context's projects, or only the context's projects when nothing is chosen.
 * That project list drives both the grouped release lookup and the project editor added by the
 * advanced populator. The template then receives the groups, an event name, the script and data
 * URLs, and whether more than one release may be chosen.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.SelectOptionDto;
import com.oblavel.codebeamer.controller.support.shared.SelectOptionGroupDto;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.manager.TrackerItemManager;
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
 * Renders {@link ReleaseListAttribute}.
 */
@Component
@Qualifier("releaseEditorRenderer")
public class ReleaseEditorRenderer implements WidgetEditorFieldRenderer<ReleaseListAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "selection-with-grouping-editor.vm";
	
	/**
	 * Path of the grouping script, relative to the web application; render versions it and
	 * prefixes the context path.
	 */
	private static final String SELECT_OPTIONS_WITH_GROUPING_JS_URL = "/js/dashboard/selecOptionGroups.js";

	private final TemplateRenderer templateRenderer;
	
	/**
	 * Used only to load the chosen releases so their owning projects can be found.
	 */
	private final TrackerItemManager trackerItemManager;

	private final DataProviderControllerSupport dataProviderControllerSupport;

	private final BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator;

	/**
	 * Adds the project editor part of the model from the same project list used to load the
	 * releases.
	 */
	private final AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator;

	@Autowired
	public ReleaseEditorRenderer(TemplateRenderer templateRenderer, TrackerItemManager trackerItemManager, DataProviderControllerSupport dataProviderControllerSupport, @Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> basicModelPopulator, AdvancedFieldEditorModelPopulator<VelocityContext> advancedModelPopulator) {
		// Every collaborator is checked so a missing bean fails at construction time with its name
		// in the message.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(trackerItemManager, NULL_MESSAGE_FORMAT, "trackerItemManager");
		Validate.notNull(dataProviderControllerSupport, NULL_MESSAGE_FORMAT, "dataProviderControllerSupport");
		Validate.notNull(basicModelPopulator, NULL_MESSAGE_FORMAT, "basicModelPopulator");
		Validate.notNull(advancedModelPopulator, NULL_MESSAGE_FORMAT, "advancedModelPopulator");

		this.templateRenderer = templateRenderer;
		this.trackerItemManager = trackerItemManager;
		this.dataProviderControllerSupport = dataProviderControllerSupport;
		this.basicModelPopulator = basicModelPopulator;
		this.advancedModelPopulator = advancedModelPopulator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String render(WidgetEditorFieldRenderingContext renderingContext, ReleaseListAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// The attribute's value is copied into a new list, so it must be a non-null collection of
		// release ids.
		List<Integer> releaseIds = new ArrayList<Integer>((Collection) widgetAttribute.getValue());
		VelocityContext velocityContext = new VelocityContext();
		List<SelectOptionGroupDto<SelectOptionDto>> releases = new ArrayList<SelectOptionGroupDto<SelectOptionDto>>();
		List<Integer> selectedProjects = new ArrayList<Integer>();

		// With chosen releases, the owning projects come first and the context's projects are
		// appended. The result can hold one project id twice, because only the release-derived ids
		// are de-duplicated.
		if (!releaseIds.isEmpty()) {
			selectedProjects = findProjectIdsForReleases(renderingContext, releaseIds);
			
			// The list from findProjectIdsForReleases is a fresh ArrayList, so appending to it
			// here does not alter shared data.
			if (renderingContext.getProjectContext() != null) {
				selectedProjects.addAll(renderingContext.getProjectContext());
			}
		} else if (renderingContext.getProjectContext() != null) {
			// With no chosen releases, only the context's projects are used; with no context
			// either, the list stays empty.
			selectedProjects.addAll(renderingContext.getProjectContext());
		}

		// The release groups are loaded for the current user from both the chosen ids and the
		// selected projects.
		releases = dataProviderControllerSupport.getReleasesGroupedByProject(renderingContext.getUser(), releaseIds, selectedProjects);
		
		basicModelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
		// The project editor uses the same selectedProjects list as the release lookup, keeping
		// the two parts of the editor consistent.
		advancedModelPopulator.addProjectEditor(renderingContext, widgetAttribute, selectedProjects, velocityContext);

		velocityContext.put("selecOptionGroups", releases);
		// Event name passed to the template.
		velocityContext.put("eventName", "releaseSelector:release:changed");
		velocityContext.put("selectOptionGroupsJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(SELECT_OPTIONS_WITH_GROUPING_JS_URL));
		// The data URL and the script URL both get the context path prefix, so they resolve under
		// a non-root deployment.
		velocityContext.put("getSelectGroups", renderingContext.getRequest().getContextPath() + "/ajax/select/getReleases.spr");
		// Multiple choice is switched off only when the attribute is also a ReleaseAttribute;
		// every other ReleaseListAttribute allows it.
		velocityContext.put("isMultipleChoiceAllowed", !(widgetAttribute instanceof ReleaseAttribute));

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof ReleaseListAttribute;
	}

	/**
	 * Loads the chosen releases and collects the id of each one's project, reached through its
	 * tracker, so every loaded item needs a tracker and a project.
	 */
	private List<Integer> findProjectIdsForReleases(WidgetEditorFieldRenderingContext renderingContext, List<Integer> releaseIds) {
		// A set removes repeats: releases 10 and 11 in project 3 and release 12 in project 5 give
		// the ids 3 and 5.
		Set<Integer> results = new HashSet<Integer>();
		List<TrackerItemDto> releases = trackerItemManager.findById(renderingContext.getUser(), releaseIds);
		
		for (TrackerItemDto trackerItemDto : releases) {
			results.add(trackerItemDto.getTracker().getProject().getId());
		}
		
		// The set is copied into a new list, so the order of the project ids is not defined.
		return new ArrayList<>(results);
	}

}

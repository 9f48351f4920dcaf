/*
 * Generates release notes for a version item. It loads the version and the tracker items assigned
 * to it, and keeps only resolved or closed items with at least one resolution flagged Successful.
 * It groups those items by tracker, with trackers sorted by name and items sorted by key and id.
 * The groups are rendered through the Velocity template chosen on the form, and the text, the
 * inputs and the template choices are shown in releaseNotes.jsp.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.GenerateReleaseNotesForm;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class GenerateReleaseNotesController extends AbstractCommandController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TemplateRenderer templateRenderer;

	/**
	 * Maps each template path to its display label. LinkedHashMap keeps insertion order, so the
	 * plain-text template comes first and also serves as the fallback.
	 */
	private Map<String, String> types = new LinkedHashMap<String, String>();

	public GenerateReleaseNotesController() {
		types.put("release-notes/plain-text.vm", "Plain text");
		types.put("release-notes/html.vm", "HTML");
		types.put("release-notes/wiki.vm", "Wiki with interwiki links");
		types.put("release-notes/wiki-nolinks.vm", "Wiki without interwiki links");
	}

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response,
			Object command, BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		GenerateReleaseNotesForm form = (GenerateReleaseNotesForm) command;

		TrackerItemDto version = trackerItemManager.findById(user, form.getTask_id());

		List<TrackerItemDto> trackerItems = trackerItemManager.findTrackerItemsByVersion(
				user, form.getTask_id());
		SortedMap<TrackerDto, SortedSet<TrackerItemDto>> trackerItemsGrouped = groupTrackerItems(trackerItems);

		String templateFileName = form.getType();
		// An unknown or missing type falls back to the first registered template, so only the four
		// listed paths can ever be rendered.
		if (!types.containsKey(templateFileName)) {
			templateFileName = types.keySet().iterator().next();
		}
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("version", version);
		velocityContext.put("trackerItemsGrouped", trackerItemsGrouped);
		String releaseNotes = templateRenderer.renderTemplateOnPath(templateFileName, velocityContext, request.getLocale(), true);

		ModelAndView mav = new ModelAndView("/bugs/tracker/releaseNotes.jsp");
		// The form goes back under the command name so the chosen type is shown again next to the
		// rendered notes.
		mav.addObject(getCommandName(), form);
		mav.addObject("types", types);
		mav.addObject("version", version);
		mav.addObject("trackerItemsGrouped", trackerItemsGrouped);
		mav.addObject("releaseNotes", releaseNotes);

		return mav;
	}

	@SuppressWarnings("unchecked")
	private SortedMap<TrackerDto, SortedSet<TrackerItemDto>> groupTrackerItems(
			Collection<TrackerItemDto> trackerItems) {
		// Groups are keyed and ordered by tracker name. Two trackers with the same name compare as
		// equal, so their items go into the same group under the first tracker added.
		SortedMap<TrackerDto, SortedSet<TrackerItemDto>> trackerItemsGrouped = new TreeMap<TrackerDto, SortedSet<TrackerItemDto>>(new Comparator<TrackerDto>() {
			@Override
			public int compare(TrackerDto tracker1, TrackerDto tracker2) {
				return tracker1.getName().compareTo(tracker2.getName());
			}
		});
		for (TrackerItemDto trackerItem : trackerItems) {
			if (!trackerItem.isResolvedOrClosed()) {
				continue;
			}
			// Counts the item's resolutions whose flags include Successful. A resolved or closed
			// item with none of those is left out of the notes.
			int successfulResolutions = CollectionUtils.countMatches(
					trackerItem.getResolutions(), new Predicate() {
						@Override
						public boolean evaluate(Object obj) {
							return TrackerItemDto.Flag.Successful.check(((TrackerChoiceOptionDto) obj).getFlags());
						}
					});
			if (successfulResolutions == 0) {
				continue;
			}
			SortedSet<TrackerItemDto> trackerItemGroup = trackerItemsGrouped.get(trackerItem.getTracker());
			if (trackerItemGroup == null) {
				// Items within a tracker are ordered by getKeyAndId. Two items whose values
				// compare equal count as one, and only the first is kept.
				trackerItemGroup = new TreeSet<TrackerItemDto>(new Comparator<TrackerItemDto>() {
					@Override
					public int compare(TrackerItemDto trackerItem1,
							TrackerItemDto trackerItem2) {
						return trackerItem1.getKeyAndId().compareTo(trackerItem2.getKeyAndId());
					}
				});
				trackerItemsGrouped.put(trackerItem.getTracker(), trackerItemGroup);
			}
			trackerItemGroup.add(trackerItem);
		}
		return trackerItemsGrouped;
	}
}

/*
 * Serves the popup page where a user picks a widget to add to a dashboard. It takes every widget
 * the WidgetLocator finds and groups them by category, using the OTHER category name when a widget
 * has none. It then adds all of them again under the ALL category and rebuilds the groups in
 * WidgetCategory declaration order, with each group sorted by a locale-aware comparator. The
 * ordered map, the dashboard id, the target position and a link back to the dashboard go into the
 * model for the JSP.
 */
package com.oblavel.codebeamer.controller.dashboard;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.dashboard.WidgetLocator;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformationComparator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for widget picker page
 */
@Controller
public class WidgetPickerController {	

	@Autowired
	private WidgetLocator widgetLocator;
	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	/**
	 * The UI has a button which opens popup holding the widget picker. This controller implements that pop up page.
	 * @param dashboardId
	 * @return name of JSP rendering the page
	 */
	@RequestMapping(value = "/dashboard/widgetPicker.spr", method = RequestMethod.GET)
	public String showWidgetSelector(HttpServletRequest request, @RequestParam(value = "dashboardId") Integer dashboardId, 
			@RequestParam(value = "columnNumber", required = false) Integer columnNumber,
			@RequestParam(value = "rowNumber", required = false) Integer rowNumber,		
			Model model) {
		GlobalMessages.getInstance(request).clear();

		Collection<WidgetInformation> widgetInfos = widgetLocator.findWidgets();
		// ArrayListMultimap keeps duplicates and insertion order per key, so one widget can sit
		// under its own category and again under ALL.
		Multimap<String, WidgetInformation> groups = ArrayListMultimap.create();

		//fill groups with WidgetInformation
		for (WidgetInformation widgetInfo : widgetInfos) {
			// A category string that matches no WidgetCategory name is still grouped here, but the
			// ordering step only looks up enum names, so such widgets appear only under ALL.
			String category = widgetInfo.getCategory() == null ? WidgetCategory.OTHER.getName() : widgetInfo.getCategory();
			groups.put(category, widgetInfo);
		}

		//put All category that includes everything
		groups.putAll(WidgetCategory.ALL.getName(), widgetInfos);

		model.addAttribute("widgetsByCategory", orderGroupsBasedOnWidgetCategoryOrder(groups.asMap(), request.getLocale()));
		model.addAttribute("dashboardId", dashboardId);
		// A missing column or row becomes 0, the same starting position AddWidgetCommand uses.
		model.addAttribute("columnNumber", columnNumber != null ? columnNumber : 0);
		model.addAttribute("rowNumber", rowNumber != null ? rowNumber : 0);
		// With context path "/cb" and dashboard 12 this gives "/cb/wiki/12".
		model.addAttribute("dashboardUrl", request.getContextPath() + "/wiki/" + dashboardId);
		// Clearing is safe for the page because the model holds new lists copied from these
		// groups, not the multimap's own collections.
		groups.clear();
		return "/dashboard/widgetPicker.jsp";
	}

	/**
	 * Walks WidgetCategory.values() in declaration order and skips categories that have no
	 * widgets. It copies each group into a new list and sorts it, and the LinkedHashMap keeps that
	 * order for rendering. Keys that match no enum name are left out of the result.
	 */
	private Map<String, Collection<WidgetInformation>> orderGroupsBasedOnWidgetCategoryOrder(Map<String, Collection<WidgetInformation>> unorderedGroups, Locale locale) {
		Map<String, Collection<WidgetInformation>> results = new LinkedHashMap<String, Collection<WidgetInformation>>();
		for (WidgetCategory widgetCategory : WidgetCategory.values()) {

			Collection<WidgetInformation> group = unorderedGroups.get(widgetCategory.getName());
			// Sorting uses localized text for the request locale, so the order within a group can
			// differ between languages.
			WidgetInformationComparator widgetInformationComparator = new WidgetInformationComparator(localizedTextRetriever, locale);
			if (group != null) {
				List<WidgetInformation> widgets = new LinkedList<WidgetInformation>();
				widgets.addAll(group);
				Collections.sort(widgets, widgetInformationComparator);

				results.put(widgetCategory.getName(), widgets);
			}

		}

		return results;
	}

}

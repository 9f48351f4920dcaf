package com.oblavel.codebeamer.wiki.plugins;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Show;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;

/**
 * Counts the tracker items of the current user per tracker, for the status chosen by "fixedChoiceShow" (default: unresolved);
 * "onlyDirectUserItems" (default true) counts only the items the user is directly assigned to or submitted.
 */
public class MyIssueSummaryPlugin extends MyOpenTrackerItemsPlugin {

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		Show show = Show.UNRESOLVED;
		String value = getParameter(params, "fixedChoiceShow");
		// Matches the enum name or the display name, ignoring case; an unknown or missing value
		// keeps UNRESOLVED.
		for (Show choice : Show.values()) {
			if (choice.name().equalsIgnoreCase(value) || choice.getName().equalsIgnoreCase(value)) {
				show = choice;
			}
		}
		// Anything but "false" means true.
		boolean onlyDirectUserItems = !"false".equalsIgnoreCase(getParameter(params, "onlyDirectUserItems"));

		// Statuses expressible as exclusions go to the query; CLOSED, RESOLVED and SUCCESSFUL need
		// a flag to be set and are filtered in the loop below.
		EnumSet<Flag> excludes = EnumSet.of(Flag.Deleted);
		if (show == Show.OPEN) {
			excludes.add(Flag.Closed);
		} else if (show == Show.UNRESOLVED) {
			excludes.add(Flag.Resolved);
			excludes.add(Flag.Closed);
		} else if (show == Show.UNSUCCESSFUL) {
			excludes.add(Flag.Successful);
		}

		// Keeps trackers in the order their first item was found.
		Map<TrackerDto, Integer> summary = new LinkedHashMap<TrackerDto, Integer>();
		for (TrackerItemDto item : findItems(getUser(), onlyDirectUserItems, excludes)) {
			if ((show == Show.CLOSED && !item.isClosed()) || (show == Show.RESOLVED && !item.isResolved())
					|| (show == Show.SUCCESSFUL && !Flag.Successful.check(item.getFlags()))) {
				continue;
			}
			Integer count = summary.get(item.getTracker());
			summary.put(item.getTracker(), count == null ? 1 : count + 1);
		}
		velocityContext.put("show", show);
		velocityContext.put("summary", summary);
		// Off unless the parameter is "true".
		velocityContext.put("showNewIssue", Boolean.valueOf("true".equalsIgnoreCase(getParameter(params, "showNewIssue"))));
	}

	@Override
	protected String getTemplateFilename() {
		return "myIssueSummary-plugin.vm";
	}
}

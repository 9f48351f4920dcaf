package com.oblavel.codebeamer.wiki.plugins.releaseactivitytrends;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ReleaseStatus;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerItemStatus;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Shows the releases of the project ("projectId") with the status "releaseStatus" (default: unreleased), each with its items of the
 * status "trackerItemStatus" (default: unresolved); "showUnscheduledItems", "showBurnDownChart" and "showDropdownFilters" tell the template
 * what else to show.
 */
public class ReleaseActivityTrendsPlugin extends AutoWiringCodeBeamerPlugin {

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		UserDto user = getUser();
		// The project is found from the parameters or the wiki context.
		ProjectDto project = discoverProject(params, wikiContext);
		// Status names are compared ignoring case, so "released" works as well as RELEASED.
		String releaseStatus = getParameter(params, "releaseStatus", ReleaseStatus.UNRELEASED.name());
		String itemStatus = getParameter(params, "trackerItemStatus", TrackerItemStatus.UNRESOLVED.name());

		List<Integer> releaseTrackerIds = new ArrayList<Integer>();
		// Only trackers of the release type supply releases; a project without one shows an empty
		// map.
		for (TrackerDto tracker : TrackerManager.getInstance().findByProject(user, project)) {
			if (tracker.isA(TrackerTypeDto.RELEASE)) {
				releaseTrackerIds.add(tracker.getId());
			}
		}

		Map<TrackerItemDto, List<TrackerItemDto>> releases = new LinkedHashMap<TrackerItemDto, List<TrackerItemDto>>();
		if (!releaseTrackerIds.isEmpty()) {
			// Deleted releases are excluded and the rest are filtered by status. The LinkedHashMap
			// keeps them in the order returned.
			for (TrackerItemDto release : TrackerItemManager.getInstance().findByTracker(user, releaseTrackerIds, EnumSet.of(TrackerItemDto.Flag.Deleted))) {
				if (!matches(releaseStatus, ReleaseStatus.ALL.name(), ReleaseStatus.RELEASED.name(), release)) {
					continue;
				}
				List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
				for (TrackerItemDto item : TrackerItemManager.getInstance().findTrackerItemsByRelease(user, release.getId(), false)) {
					if (matches(itemStatus, TrackerItemStatus.ALL.name(), TrackerItemStatus.RESOLVED.name(), item)) {
						items.add(item);
					}
				}
				releases.put(release, items);
			}
		}
		velocityContext.put("project", project);
		velocityContext.put("releases", releases);
		// This parameter has no default: a missing value gives null, and Boolean.valueOf(null) is
		// false. The next two default to "true". Any text other than "true", in any case, gives
		// false.
		velocityContext.put("showUnscheduledItems", Boolean.valueOf(getParameter(params, "showUnscheduledItems")));
		velocityContext.put("showBurnDownChart", Boolean.valueOf(getParameter(params, "showBurnDownChart", "true")));
		velocityContext.put("showDropdownFilters", Boolean.valueOf(getParameter(params, "showDropdownFilters", "true")));
	}

	/**
	 * @return true if the status is "all", or if it is "done" exactly when the item is resolved or closed
	 */
	private boolean matches(String status, String all, String done, TrackerItemDto item) {
		// With status UNRESOLVED, equalsIgnoreCase(RESOLVED) is false, so items that are open
		// match and resolved or closed ones do not. Any status other than the all or done name
		// behaves the same way.
		return status.equalsIgnoreCase(all) || status.equalsIgnoreCase(done) == item.isResolvedOrClosed();
	}

	@Override
	protected String getTemplateFilename() {
		return "releaseActivityTrends-plugin.vm";
	}
}

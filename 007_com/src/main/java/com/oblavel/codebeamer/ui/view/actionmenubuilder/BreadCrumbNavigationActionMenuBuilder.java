/*
 * Builds a breadcrumb drop-down that lists the tracker items at one depth of an item's reference
 * chain. doBuild reads the depth, the item ids already shown, the direction and an optional
 * baseline from request parameters. It then asks BreadCrumbNavigationSupport for references down
 * to that depth. Each item not already shown becomes an entry through createActionItem. Entries
 * keep the order the support returns, because a LinkedHashMap is used.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.BreadCrumbNavigationSupport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BreadCrumbNavigationActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private BreadCrumbNavigationSupport support;

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		String contextPath = request.getContextPath();
		// A missing or non-numeric level parses to 0, so the first level of references is shown.
		int level = NumberUtils.toInt(request.getParameter("breadCrumbLevel"));
		List<Integer> includedItemIds = getIncludedItemIds(request.getParameter("breadCrumbIncludedItemIds"));
		// Boolean.valueOf gives false for a missing parameter, so only the exact value "true"
		// selects incoming references.
		Boolean isIncoming = Boolean.valueOf(request.getParameter("breadCrumbIsIncoming"));
		Baseline baseline = getBaseline(user, subject, NumberUtils.toInt(request.getParameter("breadCrumbBaselineId")));

		// Asking for level + 1 depths means index level exists only if the references reach that
		// deep. For example, level 2 asks for three lists and reads result.get(2). A shorter
		// result produces an empty menu.
		List<List<TrackerItemDto>> result = support.getReferences(request, subject.getId(), level + 1, null, baseline, isIncoming);
		if (result.size() > level) {
			List<TrackerItemDto> levelResult = result.get(level);

			for (TrackerItemDto item : levelResult) {
				// Items already in the breadcrumb trail are skipped, so the menu offers only new
				// targets.
				if (!includedItemIds.contains(item.getId())) {
					actions.put("breadCrumbItem_" + item.getId(), createActionItem(item, baseline, contextPath));
				}
			}
		}

		return actions;
	}

	private ActionItem createActionItem(TrackerItemDto subject, Baseline baseline, String contextPath) {
		// The icon is an empty span whose background takes the item's colour from the colored icon
		// provider.
		String icon = "<span class='breadCrumbNavigationContextMenuIcon' style='background-color: " + coloredEntityIconProvider.getIconBgColor(subject) + "'></span>";
		// The name is cut to at most 50 characters with an ellipsis before it is HTML-escaped,
		// because the label is sent as raw markup.
		String label = "<span class='breadCrumbNavigationContextMenuItem'>[" + subject.getKeyAndId() + "] " + StringEscapeUtils.escapeHtml(StringUtils.abbreviate(subject.getName(), 50)) + "</span>";
		ActionItem actionItem = new ActionItem(icon + label, contextPath + subject.getUrlLinkBaselined(baseline == null ? null : baseline.getId()));
		// The same baselined link is also stored as a "url" attribute next to the openIssue
		// onClick name.
		actionItem.addAttribute("url", contextPath + subject.getUrlLinkBaselined(baseline == null ? null : baseline.getId()));
		actionItem.setOnClick("openIssue");
		return actionItem;
	}

	private List<Integer> getIncludedItemIds(String includedItemIdsString) {
		List<Integer> includedItemIds = new ArrayList<Integer>();

		if (includedItemIdsString != null) {
			// StringUtils.split drops empty tokens, and any token that does not parse becomes 0
			// through NumberUtils.toInt. For example, "12,,x" gives [12, 0]. A null string gives
			// an empty list.
			String[] includedItemIdsArray = StringUtils.split(includedItemIdsString, ",");
			for (String itemIdString : includedItemIdsArray) {
				includedItemIds.add(NumberUtils.toInt(itemIdString));
			}
		}

		return includedItemIds;
	}

	private Baseline getBaseline(UserDto user, TrackerItemDto item, int revisionId) {
		Baseline baseline = null;


		// A revision id of 0 or less, which includes a missing parameter, means no baseline.
		if (revisionId > 0) {
			ArtifactRevision<?> trackerRevision = artifactDao.findRevision(user, item.getTracker().getId(), revisionId);

			// Only a revision whose DTO is a tracker supplies a baseline. Any other or missing
			// revision leaves it null, so the links are not baselined.
			if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
				baseline = trackerRevision.getBaseline();
			}
		}

		return baseline;
	}

}

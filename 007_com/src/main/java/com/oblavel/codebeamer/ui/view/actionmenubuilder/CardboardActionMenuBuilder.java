/*
 * Builds the cardboard menu. When the subject is a tracker item (one release or task), it adds
 * planner, cardboard, statistics, bubble chart, details, permanent link, review, coverage and
 * traceability entries, most of them built by VersionMenuUtils. For any subject, project
 * administrators also get a configure entry. Insertion order is kept by the LinkedHashMap, and
 * other builders reuse this map by key.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CardboardActionMenuBuilder extends AbstractActionMenuBuilder<ProjectAwareDto> {

	@Autowired
	private ReviewSupport reviewSupport;

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectAwareDto subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>();
		EntityCache entityCache = EntityCache.getInstance(user);
		// A subject that is not a tracker item skips this whole block and can at most receive the
		// configure entry.
		if(TrackerItemDto.class.isInstance(subject)){ // show menu actions only in cardboard operating in one Task/Release mode
			TrackerItemDto release = (TrackerItemDto) subject;
			ActionItem plannerAction = VersionMenuUtils.buildPlannerAction(request, release);
			plannerAction.appendCssClass("append-selection-id");
			actions.put("planner", plannerAction);
			actions.put("cardboard", VersionMenuUtils.buildCardboardAction(request, release));
			actions.put("versionStats", VersionMenuUtils.buildVersionStatsAction(request, release));
			actions.put("bubbleChart", VersionMenuUtils.buildBubbleChartAction(request, release));

			final ActionItem details = new ActionItem("planner.properties.label", request.getContextPath() + "/item/" + release.getId());
			actions.put("details", details.appendCssClass("detailsActionIcon"));

			final ActionItem permanentLink = new ActionItem("tracker.coverage.browser.perma.link.label", request.getContextPath() + "/cardboard/" + release.getId());
			permanentLink.setCssClass("permaLink");
			actions.put("permaLink", permanentLink);

			// The send-to-review helper is called twice, with its last flag false and then true,
			// so both variants go into the same map. Both calls pass the review edit and read
			// licence flags from ReviewSupport.
			VersionMenuUtils.addSendToReviewAction(request, release, null, reviewSupport.hasEditLicenseForReview(),
                    reviewSupport.hasReadLicenseForReview(), false, actions);
			VersionMenuUtils.addSendToReviewAction(request, release, null, reviewSupport.hasEditLicenseForReview(),
					reviewSupport.hasReadLicenseForReview(), true, actions);
			VersionMenuUtils.addCoverageBrowserAction(request, release, actions);
			actions.put("traceability", VersionMenuUtils.buildTraceabilityAction(request, release));
		}
		// This check runs for every subject type, and it uses the project id of the subject's
		// project.
		if (entityCache.isProjectAdmin(subject.getProject().getId())) {
			// The parameter name follows the subject type: task_id for a tracker item and
			// tracker_id otherwise. For example, item 42 gives
			// /cardboard/configureCardboard.spr?task_id=42. The cast assumes the subject is also
			// an IdentifiableDto.
			final String urlParam = TrackerItemDto.class.isInstance(subject) ? "task_id" : "tracker_id";
			ActionItem configure = new ActionItem("cardboard.configuration.label",
					request.getContextPath() + String.format("/cardboard/configureCardboard.spr?%s=%d", urlParam, ((IdentifiableDto)subject).getId()));
			configure.setIcon(request.getContextPath() + "/images/newskin/action/customize-s.png");
			actions.put("configure", configure);
		}
		return actions;
	}
}

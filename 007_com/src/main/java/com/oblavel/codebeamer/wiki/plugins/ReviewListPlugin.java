/*
 * Renders a wiki plugin that lists the reviews touching the items returned by a saved query
 * report. populateModel checks that the report is visible to the user and collects the report's
 * items. It maps each item to a review item and groups those by review, then computes per-review
 * statistics and creation baselines. The grouped items, statistics, baselines and a fresh plugin
 * id are stored as request attributes. The review list JSP reads them when it is rendered into the
 * model's "content" entry.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.review.collectors.ReportReviewItemCollector;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class ReviewListPlugin extends AbstractCommandWikiPlugin<ReviewListPluginCommand> {

	@Autowired
	private ReportReviewItemCollector itemCollector;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Override
	protected Map populateModel(DataBinder binder, ReviewListPluginCommand command, Map params) throws PluginException {
		Map<String, Object> result = new HashMap<String, Object>();
		// Without a query id nothing is looked up, and the model is only the noReportId flag as an
		// immutable single-entry map instead of the result map.
		if (command.getQueryId() == null) {
			return Collections.singletonMap("noReportId", Boolean.TRUE);
		}
		try {
			CbQLDto report = cbqlManager.findById(getUser(), command.getQueryId());
			// A null report from the manager is treated as missing permission rather than a
			// missing report, and stops the plugin with an exception.
			if (report == null) {
				throw new PluginException("You have no permission to access the report with id " + command.getQueryId());
			}
			List<TrackerItemDto> items = itemCollector.getReportResult(getHttpRequest(), Collections.singletonList(command.getQueryId()), null);
			// The keys of this map are not read below; only the first tracker item of each value
			// list is used to build a review item.
			final Map<Integer, List<TrackerItemDto>> reviewItems = reviewControllerSupport.getReviewItemsForItems(getUser(), items);
			Multimap<ReviewDto, ReviewItemDto> groupedByReview = ArrayListMultimap.create();
			for (Map.Entry<Integer, List<TrackerItemDto>> reviewItemEntry : reviewItems.entrySet()) {
				// Items with a null or empty list are skipped, so they never appear in any review
				// group.
				if (reviewItemEntry.getValue() == null || reviewItemEntry.getValue().isEmpty()) {
					continue;
				}

				TrackerItemDto last = reviewItemEntry.getValue().get(0);
				ReviewItemDto reviewItem = new ReviewItemDto(last);
				// The review is fetched through the per-user entity cache by the id the review
				// item points to. Review items whose ReviewDto wrappers compare equal share one
				// key, in insertion order.
				TrackerItemDto review = EntityCache.getInstance(getUser()).getTrackerItem(reviewItem.getReview().getId());
				groupedByReview.put(new ReviewDto(review), reviewItem);

			}
			// The JSP receives the grouping as a map from each review to its collection of review
			// items.
			getHttpRequest().setAttribute("groupedByReview", groupedByReview.asMap());

			Map<ReviewDto, Map<TrackerItemDto, ReviewStats>> statsPerReview = new HashMap<ReviewDto, Map<TrackerItemDto, ReviewStats>>();
			Map<ReviewDto, Baseline> creationBaselinePerReview = new HashMap<ReviewDto, Baseline>();
			for (Map.Entry<ReviewDto, Collection<ReviewItemDto>> entry : groupedByReview.asMap().entrySet()) {
				// Statistics are built against a review re-read from the entity cache by id, but
				// the results are stored under the grouping key so they line up with
				// groupedByReview.
				ReviewDto resolvedReview = new ReviewDto(EntityCache.getInstance(getUser()).getTrackerItem(entry.getKey().getId()));
				Map<TrackerItemDto, ReviewStats> reviewStats = reviewControllerSupport.buildReviewStatsByTrackerItem(getUser(), resolvedReview, new ArrayList<ReviewItemDto>(entry.getValue()), true);
				statsPerReview.put(entry.getKey(), reviewStats);
				// Reviews with no creation baseline id get no entry, so the JSP finds no baseline
				// for them.
				if (entry.getKey().getCreationBaselineId() != null) {
					Baseline creationBaseline = artifactDao.getBaseline(entry.getKey().getCreationBaselineId());
					creationBaselinePerReview.put(entry.getKey(), creationBaseline);
				}
			}
			getHttpRequest().setAttribute("statsPerReview", statsPerReview);
			getHttpRequest().setAttribute("creationBaselinePerReview", creationBaselinePerReview);
			// A new random id is generated on every render.
			getHttpRequest().setAttribute("pluginId", UUID.randomUUID().toString());

			// trimToEmpty turns a null rendering into an empty string and strips surrounding
			// whitespace.
			final String content = StringUtils.trimToEmpty(ControllerUtils.renderJSP(getHttpRequest(), REVIEW_LIST_JSP));
			result.put("content", content);
		} catch (AccessRightsException ex) {
			throw new PluginException(ex);
		}
		return result;
	}

	@Override
	public ReviewListPluginCommand createCommand() throws PluginException {
		return new ReviewListPluginCommand();
	}

	@Override
	protected String getTemplateFilename() {
		return "review-list-plugin.vm";
	}

	private static final String REVIEW_LIST_JSP = "/wikispace/reviewlist/reviewListPlugin.jsp";
}

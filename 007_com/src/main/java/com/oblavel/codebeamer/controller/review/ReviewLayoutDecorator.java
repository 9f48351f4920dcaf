/*
 * Decorates table rows in review views on top of the tracker layout decorator. For rows from the
 * review item tracker, name and description visibility depends on the referenced item. It renders
 * reviewers, moderators, a merge target badge and combined progress by wrapping the current row in
 * ReviewDto. The three helpers are set only by init with a non-null request, so init must run
 * before any method that uses them.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.displaytag.properties.MediaTypeEnum;

public class ReviewLayoutDecorator extends TrackerSimpleLayoutDecorator {

	private ReviewSupport reviewSupport;

	private ReviewControllerSupport reviewControllerSupport;

	private TrackerManager trackerManager;

	public ReviewLayoutDecorator() {
		// empty
	}

	/**
	 * Helpers are fetched from the inherited applicationContext only when the request is present.
	 * Neither constructor sets them.
	 */
	public TrackerSimpleLayoutDecorator init(final HttpServletRequest _request, final UserDto _user, final Locale _locale, MediaTypeEnum mediaType) {
		super.init(_request, _user, _locale, mediaType);

		if (request != null) {
			this.reviewSupport = applicationContext.getBean(ReviewSupport.class);
			this.reviewControllerSupport = applicationContext.getBean(ReviewControllerSupport.class);
			this.trackerManager = applicationContext.getBean(TrackerManager.class);
		}
		return this;
	}
	public ReviewLayoutDecorator(final HttpServletRequest request) {
		super(request);
	}

	protected String getSummaryLink(TrackerItemRevisionDto item) {
		return super.getSummaryLink(item);
	}

	@Override
	public boolean isNameVisible() {
		TrackerItemDto item = getItem();
		// Rows outside the review item tracker always show their name.
		if (!item.getTracker().equals(reviewSupport.getReviewItemTracker())) {
			return true;
		}

		ReviewItemDto reviewItem = new ReviewItemDto(getItem());
		TrackerItemReferenceWrapperDto originalItem = reviewItem.getReviewItem();
		// A review item's name shows only if all three hold: the referenced item exists, the user
		// has a licence to its tracker, and that item's name field is visible.
		return originalItem != null && trackerManager.hasLicenseToTracker(originalItem.getTracker()) && super.isFieldVisible(originalItem, NAME_LABEL_ID);
	}

	@Override
	public boolean isDescriptionVisible() {
		TrackerItemDto item = getItem();
		// Like the name, rows that are not review items keep the description visible.
		if (!item.getTracker().equals(reviewSupport.getReviewItemTracker())) {
			return true;
		}

		ReviewItemDto reviewItem = new ReviewItemDto(getItem());
		TrackerItemReferenceWrapperDto originalItem = reviewItem.getReviewItem();
		// Same three conditions as the name, but checked against the description field of the
		// referenced item.
		return originalItem != null && trackerManager.hasLicenseToTracker(originalItem.getTracker()) && super.isFieldVisible(originalItem, DESCRIPTION_LABEL_ID);
	}

	public boolean isEditable() {
		// Editability is decided by the inherited resolver for the current row.
		return this.resolver.isEditable(getItem());
	}

	public String getReviewers() {
		ReviewDto review = new ReviewDto(getItem());
		// Reviewers and moderators are both rendered with the assigned-to field's formatting.
		return convertCollectionToString(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, review.getReviewers());
	}

	public String getModerators() {
		ReviewDto review = new ReviewDto(getItem());
		return convertCollectionToString(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, review.getModerators());
	}

	@Override
	public Object getCustomField(int idx) {
		// custom field 4 shows the merge target badge of the review
		if (idx == 4) {
			ReviewDto review = new ReviewDto(getItem());
			// Yields an empty cell when the review has no merge target or the tracker cannot be
			// found in the entity cache.
			if (review.getMergeTarget() == null) {
				return "";
			}
			TrackerDto mergeTarget = EntityCache.getInstance(user).getTracker(review.getMergeTarget());
			if (mergeTarget == null) {
				return "";
			}
			String targetName = KeyAndIdUtils.getBranchNameWithTrackerName(request, null, user, mergeTarget, false, true);

			// Both the link, which is the context path plus the tracker's URL, and the branch name
			// are HTML-escaped before going into the badge markup.
			final StringBuilder badgeBuilder = new StringBuilder("<span class=\"generalBadge clickable reviewMergedBadge\">").append("<a href=\"").append(StringEscapeUtils.escapeHtml(request.getContextPath() + mergeTarget.getUrlLink())).append("\">").append(StringEscapeUtils.escapeHtml(targetName)).append("</a></span>");
			return badgeBuilder.toString();
		}
		return super.getCustomField(idx);
	}

	public ReviewStats getReviewProgress() throws AccessRightsException {
		ReviewDto review = new ReviewDto(getItem());
		// Statistics are built per reviewer first, then merged into one combined total for the
		// row.
		Map<UserDto, ReviewStats> statsPerUser = reviewControllerSupport.buildReviewStatsByReviewer(user, review);
		ReviewStats combinedStats = reviewControllerSupport.buildCombinedReviewStatsByReviever(statsPerUser);
		return combinedStats;
	}

	@Override
	public Object getClosedAt() {
		return formatDate(getItem().getClosedAt());
	}

	@Override
	public List<TrackerItemAttachmentGroup> getAttachments(boolean ascending) {
		// Attachments come from reviewSupport for the whole row item instead of the inherited
		// implementation.
		return this.reviewSupport.getAttachments(this.request, getItem());
	}

}

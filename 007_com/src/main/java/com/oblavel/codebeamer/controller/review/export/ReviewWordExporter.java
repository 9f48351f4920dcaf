/*
 * Produces the Word document of a review by feeding review data into the generic docx roundtrip
 * exporter. The first constructor puts review-wide statistics and the title into the HTML part
 * context. For each item, setupContextForEntity adds that item's references, stats and per-user
 * statuses, and buildComments turns the review item's described attachments into Word comments.
 * Links are always versioned: setExportOptions forces the flag on the options, and the link
 * provider pins each tracker item link to that item's own version.
 */
package com.oblavel.codebeamer.controller.review.export;

import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.LinkProvider;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportOptions;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.support.ExcelExportUtils;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.text.docx.Comment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exports a review to Word, with its items, statistics and review comments.
 */
@SuppressWarnings("deprecation")
public class ReviewWordExporter extends DocxRoundtripExporter<TrackerItemDto> {

	/**
	 * Used only in buildComments, to fetch a review item's attachment groups.
	 */
	@Autowired
	private ReviewSupport reviewSupport;

	private ReviewExportParameters parameters;

	/**
	 * Supplies the document's links: they are versioned, no revision is given, and each reference
	 * carries the version of the tracker item it points at.
	 */
	private LinkProvider linkProvider = new LinkProvider() {
		@Override
		protected boolean isLinksVersioned() {
			return true;
		}

		@Override
		protected Integer getRevision() {
			return null;
		}

		@Override
		public VersionReferenceDto getRef(ReferableDto item) {
			// Referables that are not tracker items get a null version, which also overwrites any
			// version the base reference held.
			VersionReferenceDto ref = super.getRef(item);
			// links point to the exported version of the item
			Integer version = null;
			if (item instanceof TrackerItemDto) {
				version = ((TrackerItemDto) item).getVersion();
			}
			ref.setVersion(version);
			return ref;
		}

	};

	public ReviewWordExporter(HttpServletRequest request, ReviewExportParameters parameters) {
		super(request);
		this.parameters = parameters;

		// htmlPartContext comes from the superclass and may be null; in that case the review-wide
		// values are simply not added.
		if (htmlPartContext != null) {
			htmlPartContext.put("combinedTopLevelReviewStats", parameters.getCombinedTopLevelReviewStats());
			htmlPartContext.put("reviewStatsByReviewer", parameters.getReviewStatsByReviewer());
			// Stats are re-keyed by items with resolved names before they reach the template.
			Map<ReviewItemDto, ReviewStats> combinedStats = resolveEmptyNames(parameters.getCombinedStats());
			htmlPartContext.put("combinedStats", combinedStats);
			// The title falls back to Review when no review is set.
			htmlPartContext.put("title", parameters.getReview() != null ? parameters.getReview().getName() : "Review");
		}
	}

	/**
	 * This constructor adds nothing to the HTML part context, so the review-wide stats and title
	 * are set only by the other constructor.
	 */
	public ReviewWordExporter(HttpServletRequest request, VelocityContext velocityContext, ReviewExportParameters parameters) {
		super(request, velocityContext);
		this.parameters = parameters;
	}

	@Override
	protected void setupContextForEntity(HttpServletRequest request, TrackerItemDto entity, VelocityContext context) {
		super.setupContextForEntity(request, entity, context);

		// Maps the exported entity back to its review item, which is the key for the stats and
		// status maps read below.
		ReviewItemDto reviewItem = parameters.getItemToReviewItem().get(entity);

		List<TrackerItemDto> incoming = ExcelExportUtils.resolveEmptyNames(parameters.getIncomingReferences().get(entity.getId()), request);
		List<TrackerItemDto> outgoing = ExcelExportUtils.resolveEmptyNames(parameters.getOutgoingReferences().get(entity.getId()), request);

		// Reference lists are added only when non-empty, so templates find the keys absent for
		// items without references; the stats and status entries below are put unconditionally.
		if (CollectionUtils.isNotEmpty(incoming)) {
			context.put("incoming", incoming);
		}
		if (CollectionUtils.isNotEmpty(outgoing)) {
			context.put("outgoing", outgoing);
		}

		ReviewStats itemStats = parameters.getCombinedStats().get(reviewItem);
		context.put("itemStats", itemStats);

		Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> userReviewsPerItem = parameters.getReviewsPerItem().get(reviewItem);
		context.put("userReviewsPerItem", userReviewsPerItem);
	}

	/**
	 * Null or empty input is returned unchanged. Otherwise the keys go through name resolution,
	 * and each resolved item is wrapped in a new ReviewItemDto in the order of the resolved list.
	 * Each value is fetched from the input map using the resolved item as the key.
	 */
	private Map<ReviewItemDto, ReviewStats> resolveEmptyNames(Map<ReviewItemDto, ReviewStats> combinedStats) {
		if (combinedStats == null || combinedStats.isEmpty()) {
			return combinedStats;
		}

		List<TrackerItemDto> resolved = ExcelExportUtils.resolveEmptyNames(combinedStats.keySet(), request);
		Map<ReviewItemDto, ReviewStats> result = new LinkedHashMap<>();
		for (TrackerItemDto item : resolved) {
			result.put(new ReviewItemDto(item), combinedStats.get(item));
		}

		return result;
	}

	@Override
	public void setExportOptions(RoundtripExportOptions exportOptions) {
		// A null argument is replaced by default options so that versioned links can still be
		// forced.
		if (exportOptions == null) {
			exportOptions = new RoundtripExportOptions();
		}
		// review exports always use versioned links
		exportOptions.setLinksVersioned(true);
		// The flag is set on the caller's object itself, so the controller's command also ends up
		// with versioned links.
		super.setExportOptions(exportOptions);
	}

	@Override
	public LinkProvider getLinkProvider() {
		return linkProvider;
	}

	@Override
	protected List<Pair<Comment, ArtifactDto>> buildComments(TrackerItemDto entity) {
		// Entities with no review item get no comments at all.
		final ReviewItemDto reviewItem = parameters.getItemToReviewItem().get(entity);
		if (reviewItem == null) {
			return Collections.emptyList();
		}

		final List<TrackerItemAttachmentGroup> attachmentGroup = reviewSupport.getAttachments(request, reviewItem);
		final List<Pair<Comment, ArtifactDto>> commentsAndArtifacts = new ArrayList<>();
		for (final TrackerItemAttachmentGroup group : attachmentGroup) {
			final ArtifactDto art = group.getDto();
			// Attachment groups without an artifact, or whose artifact has an empty description,
			// produce no comment.
			if (art == null || StringUtils.isEmpty(art.getDescription())) {
				continue;
			}

			// A missing owner gives an empty author name.
			final String author = StringUtils.trimToEmpty(art.getOwner() != null ? art.getOwner().getName() : "");
			Calendar date = Calendar.getInstance();
			// The comment date is the artifact's creation time, or null when that time is not set.
			if (art.getCreatedAt() != null) {
				date.setTime(art.getCreatedAt());
			} else {
				date = null;
			}

			final String content = art.getDescription();

			// The artifact description becomes the comment text and keeps its format; each comment
			// stays paired with its artifact.
			final Comment comment = new Comment(null, author, date, content);
			comment.setContentFormat(art.getDescriptionFormat());

			commentsAndArtifacts.add(Pair.of(comment, art));
		}

		return commentsAndArtifacts;
	}
}

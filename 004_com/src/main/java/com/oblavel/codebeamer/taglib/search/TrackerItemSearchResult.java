/*
 * Presents a tracker item as a search result: generic property content, its name as the reference
 * text, and metadata rows for wiki link, project, a date, submitter, status, tracker and
 * collection counts. Rows sort by MetaOrder position, not by the order they are added. Values that
 * end up null or blank fail isValid.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class TrackerItemSearchResult extends BaseSearchResult<TrackerItemDto> implements SearchResultItem {
	protected enum MetaOrder {
		CREATEDAT,
		MODIFIEDAT,
		SUBMITTER,
		TRACKER,
		PROJECT,
		STATUS,
		REFERERSNO,
		COMMENTNO,
		ATTACHMENTNO,
		CHILDRENNO,
		WIKILINK
	}

	protected TrackerItemSearchResult(TrackerItemDto trackerItem, HttpServletRequest request, PageContext context) {
		super(request, trackerItem);
	}

	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(getDto());
		return contentFields;
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();

		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

		ProjectDto project = getDto().getProject();
		// The project is read without a null check, so every item shown here must belong to one.
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));

		// If modifiedAt is set and differs from submittedAt, the modified date is shown. If
		// modifiedAt is null or equals submittedAt, the submission date is shown instead. Exactly
		// one date row is added either way.
		if ((getDto().getModifiedAt() != null) && !getDto().getModifiedAt().equals(getDto().getSubmittedAt())) {
			metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getModifiedAt()), MetaDetailLevel.ESSENTIAL));
		} else {
			metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getSubmittedAt()), MetaDetailLevel.ESSENTIAL));
		}

		metas.add(new SearchResultMeta(MetaOrder.SUBMITTER, "By", getUserLink(getDto().getSubmitter(), request), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.STATUS, "Status", getStatus(), MetaDetailLevel.ADVANCED));
		// The tracker itself is the row's owner. A null tracker gives a null value, which fails
		// isValid.
		metas.add(new SearchResultMeta(MetaOrder.TRACKER, "Tracker", getTracker(getDto().getTracker()), MetaDetailLevel.ESSENTIAL, getDto().getTracker()));

		// Counts appear only for loaded collections. A null collection adds no row, while an empty
		// one shows "0", which is still valid.
		if (getDto().getAttachments() != null) {
			metas.add(new SearchResultMeta(MetaOrder.ATTACHMENTNO, "Attachment #", String.valueOf(getDto().getAttachments().size()), MetaDetailLevel.ADVANCED));
		}

		if (getDto().getChildren() != null) {
			metas.add(new SearchResultMeta(MetaOrder.CHILDRENNO, "Children #", String.valueOf(getDto().getChildren().size()), MetaDetailLevel.ADVANCED));
		}

		if (getDto().getReferers() != null) {
			metas.add(new SearchResultMeta(MetaOrder.REFERERSNO, "Referer #", String.valueOf(getDto().getReferers().size()), MetaDetailLevel.ADVANCED));
		}

		return metas;
	}

	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	/**
	 * Returns the escaped status name, or null when there is no status or its name is blank, so
	 * the Status row then fails isValid.
	 */
	public String getStatus() {
		String status = null;
		if (getDto().getStatus() != null) {
			status = getDto().getStatus().getName();
		}

		if (StringUtils.isBlank(status)) {
			return null;
		}

		return StringEscapeUtils.escapeHtml(status);
	}

	private String getTracker(TrackerDto tracker) {
		if (tracker != null) {
			return buildLink(getContextPath() + tracker.getUrlLink(), tracker.getKeyName());
		} else {
			return null;
		}
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}
}

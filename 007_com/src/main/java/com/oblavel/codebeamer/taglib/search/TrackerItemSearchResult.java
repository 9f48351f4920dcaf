/*
 * Presents a tracker item as a search result. Metadata adds the wiki link, project and tracker
 * links, one date, the submitter, status and counts of attachments, children and referers.
 * References combine the rendered key and id with a name rendered through a permission check for
 * the inherited user.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Search Result Item for searching candidates.
 */
public class TrackerItemSearchResult extends BaseSearchResult<TrackerItemDto> implements SearchResultItem {

	protected static enum MetaOrder {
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
		WIKILINK,
	}

	/**
	 * Supplies the key, id and name rendering used by both getReference variants.
	 */
	private final DtoFieldRenderers dtoFieldRenderers;

	protected TrackerItemSearchResult(TrackerItemDto trackerItem, HttpServletRequest request, PageContext context, DtoFieldRenderers dtoFieldRenderers) {
		super(request, trackerItem);
		this.dtoFieldRenderers = dtoFieldRenderers;
	}

	@Override
	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	/*
	 * Metadata
	 */

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

		// The project is dereferenced unchecked, so every item must have one for metadata to be
		// built.
		ProjectDto project = getDto().getProject();
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL,
				project));
		// Exactly one date is added: the modification date when it is set and differs from the
		// submission date, otherwise the submission date.
		if ((getDto().getModifiedAt() != null) && (!getDto().getModifiedAt().equals(getDto().getSubmittedAt()))) {
			metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getModifiedAt()), MetaDetailLevel.ESSENTIAL));
		} else {
			metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getSubmittedAt()), MetaDetailLevel.ESSENTIAL));
		}
		metas.add(new SearchResultMeta(MetaOrder.SUBMITTER, "By", getUserLink(getDto().getSubmitter(), request), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.STATUS, "Status", getStatus(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.TRACKER, "Tracker", getTracker(getDto().getTracker()), MetaDetailLevel.ESSENTIAL, getDto().getTracker()));

		// Each count is added only when its collection is not null; an empty collection still
		// shows "0".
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

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		StringBuilder itemNameBuilder = new StringBuilder();

		TrackerItemDto item = getDto();
		String keyAndId = dtoFieldRenderers.renderKeyAndId(item);

		// The name goes through the permission-aware renderer with the inherited user and the
		// request locale, while keyAndId is passed separately.
		itemNameBuilder.append(dtoFieldRenderers.renderNameWithPermissionChecking(user, request.getLocale(), getDto()));
		String itemName = itemNameBuilder.toString();

		return getReference(getDto(), keyAndId, itemName, highlighter);
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}

	@Override
	public String getReference() {
		// This variant uses the plain name renderer with the request locale.
		return getReference(getDto(), dtoFieldRenderers.renderName(getDto(), request.getLocale(), true));
	}

	/**
	 * Returns null for a missing or blank status name, so the entry's isValid is false; otherwise
	 * the name HTML-escaped.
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

	/**
	 * A null tracker gives null, leaving that entry invalid; otherwise a link labelled with the
	 * tracker's key name.
	 */
	private String getTracker(TrackerDto tracker) {
		if (tracker != null) {
			return buildLink(getContextPath() + tracker.getUrlLink(), tracker.getKeyName());
		}
		return null;
	}
}

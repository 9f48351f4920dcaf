/*
 * Presents a project as a search result: content comes from the shared property-content helper,
 * and metadata adds wiki link, status, category, creation date and creator, sorted by this class's
 * MetaOrder.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Search Result Item for searching candidates.
 */
public class ProjectSearchResult extends BaseSearchResult<ProjectDto> implements SearchResultItem {

	/**
	 * Declaration order is display order, since SearchResultMeta sorts by enum position: the
	 * creation date comes first and the wiki link last.
	 */
	protected static enum MetaOrder {
		CREATEDAT,
		CREATEDBY,
		CATEGORY,
		STATUS,
		WIKILINK,
	}

	/**
	 * The page context is not used.
	 */
	public ProjectSearchResult(ProjectDto project, HttpServletRequest request, PageContext context) {
		super(request, project);
	}

	@Override
	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	/*
	 * Metadata
	 */

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

		// Status is added only when present, whereas category is always added and escaped even if
		// empty.
		if (getDto().getStatus() != null) {
			metas.add(new SearchResultMeta(MetaOrder.STATUS, "Status", StringEscapeUtils.escapeHtml(getDto().getStatus()), MetaDetailLevel.ADVANCED));
		}

		metas.add(new SearchResultMeta(MetaOrder.CATEGORY, "Category", StringEscapeUtils.escapeHtml(getDto().getCategory()), MetaDetailLevel.ADVANCED));

		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL));
		// The creator is also attached as the entry's owner DTO.
		metas.add(new SearchResultMeta(MetaOrder.CREATEDBY, "By", getUserLink(getDto().getCreatedBy(), request), MetaDetailLevel.ESSENTIAL, getDto().getCreatedBy()));

		return metas;

	}

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}

	@Override
	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

}

/*
 * Presents a project as a search result. Content comes from the project's properties, the
 * reference links the project name, and the icon comes from the base class. getMetadata adds wiki
 * link, status, category, creation date and creator to the base entries. Only date and creator are
 * at ESSENTIAL level, so only they show inline in the flat tag.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;

public class ProjectSearchResult extends BaseSearchResult<ProjectDto> implements
		SearchResultItem {

	protected enum MetaOrder {
		CREATEDAT, CREATEDBY, CATEGORY, STATUS, WIKILINK;
	}

	public ProjectSearchResult(ProjectDto project, HttpServletRequest request,	PageContext pageContext) {
		// The page context is neither passed to the base class nor kept.
		super(request,project);
	}

	@Override
	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(getDto());
		return contentFields;
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));
		// Status is added only when it is set, while category is added even when null.
		if (getDto().getStatus() != null) {
			metas.add(new SearchResultMeta(MetaOrder.STATUS, "Status", StringEscapeUtils.escapeHtml(getDto().getStatus()), MetaDetailLevel.ADVANCED));
		}
		metas.add(new SearchResultMeta(MetaOrder.CATEGORY, "Category", StringEscapeUtils.escapeHtml(getDto().getCategory()), MetaDetailLevel.ADVANCED));
		// An empty title lets the date stand alone. The creator entry also carries the user DTO,
		// as the wiki link entry carries the project.
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL));

		UserDto createdByUser = getDto().getCreatedBy();
		metas.add(new SearchResultMeta(MetaOrder.CREATEDBY, "By", getUserLink(createdByUser, request), MetaDetailLevel.ESSENTIAL, createdByUser));
		return metas;
	}

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	@Override
	public String getIcon() {
		// Unlike the forum and label results, the icon comes from the base class's DTO-based
		// lookup rather than from the context path plus the DTO's icon URL.
		return getIcon(getDto());
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}

}

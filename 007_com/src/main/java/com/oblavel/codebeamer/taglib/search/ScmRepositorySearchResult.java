/*
 * Presents an SCM repository as a search result, with content from the shared property helper,
 * references from the repository name, and metadata for creation date, project link, creator and
 * repository type.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ScmRepositorySearchResult extends BaseSearchResult<ScmRepositoryDto> {
	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		// The project and the repository type are dereferenced unchecked, so both must be set for
		// metadata to be built.
		ProjectDto project = getDto().getProject();
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL,
				project));
		metas.add(new SearchResultMeta(MetaOrder.OWNER, "By", getUserLink(getDto().getCreatedBy(), request), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", getDto().getType().getName(), MetaDetailLevel.ESSENTIAL));
		return metas;
	}

	/**
	 * The page context is not used.
	 */
	public ScmRepositorySearchResult(ScmRepositoryDto repository, HttpServletRequest request, PageContext context) {
		super(request, repository);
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
	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	/**
	 * The order of constants gives display order, CREATEDAT first and TYPE last.
	 */
	protected static enum MetaOrder {
		CREATEDAT,
		PROJECT,
		OWNER,
		TYPE,
	}
}

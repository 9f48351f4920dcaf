/*
 * Presents an SCM repository as a search result. It adds creation date, project link, creator link
 * and repository type to the base metadata, and hands content, icon and reference to base-class
 * helpers keyed on the repository DTO and its name.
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
	protected enum MetaOrder {
		CREATEDAT,
		PROJECT,
		OWNER,
		TYPE
	}


	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();

		// The project is dereferenced without a check, so every repository shown here must have
		// one; a null project throws NullPointerException.
		ProjectDto project = getDto().getProject();
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));
		metas.add(new SearchResultMeta(MetaOrder.OWNER, "By", getUserLink(getDto().getCreatedBy(), request), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", getDto().getType(), MetaDetailLevel.ESSENTIAL));

		return metas;
	}


	public ScmRepositorySearchResult(ScmRepositoryDto repository, HttpServletRequest request, PageContext context) {
		super(request, repository);
	}


	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	/**
	 * Content comes from the base helper reading the DTO's properties rather than from a
	 * hand-picked field list.
	 */
	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(getDto());
		return contentFields;
	}

	public String getIcon() {
		return getIcon(getDto());
	}

}

/*
 * Turns a BuildDto into a search result item. Content comes from the DTO's mapped properties and
 * the icon from its icon URL. The reference links the build name, highlighted when the highlighter
 * finds matches.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

public class BuildSearchResult extends BaseSearchResult<BuildDto> implements SearchResultItem {
	/** Ordering of the meta tags */
	protected enum MetaOrder {
		CREATEDAT,
		PROJECT,
		NEXTSCHEDULE,
		WIKILINK;
	}

	public BuildSearchResult(BuildDto build, HttpServletRequest request) {
		super(request,build);
	}

	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		final SortedSet<SearchResultMeta> metas = super.getMetadata();

		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

		ProjectDto project = getDto().getProject();
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), SearchResultMeta.MetaDetailLevel.ESSENTIAL, project));

		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));

		// buildFormattedDate returns null for a null date, so a build without a next fire time
		// still gets this meta, with null text.
		metas.add(new SearchResultMeta(MetaOrder.NEXTSCHEDULE, "Next schedule", buildFormattedDate(getDto().getNextFireTime()), SearchResultMeta.MetaDetailLevel.ADVANCED));

		return metas;
	}

	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	/**
	 * Returning the name keeps it out of getContent, because getPropertyContent skips values equal
	 * to it.
	 */
	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}
}

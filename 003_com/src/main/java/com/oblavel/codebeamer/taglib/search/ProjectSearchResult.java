/*
 * Search result for a project, whose content, reference link and icon come from base-class helpers
 * given the project. Metadata adds a wiki link, the status when present, the category, the
 * creation date and the creator. Each entry is stored under its MetaOrder ordinal, and only the
 * date and creator are marked ESSENTIAL.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.lucene.search.highlight.Highlighter;

public class ProjectSearchResult extends BaseSearchResult implements SearchResultItem {

	/**
	 * Ordinals are the metadata keys: CREATEDAT 0 through WIKILINK 4. Declaration order, not the
	 * order of insertion in getMetadata, fixes the key numbers.
	 */
	protected enum MetaOrder {
		CREATEDAT, CREATEDBY, CATEGORY, STATUS, WIKILINK;
	}

	private ProjectDto project;

	private HttpServletRequest request;

	public ProjectSearchResult(ProjectDto project, HttpServletRequest request, PageContext context) {
		super(request);
		this.project = project;
		this.request = request;
	}

	@Override
	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(project);
		return contentFields;
	}
	
	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		Map<Integer, SearchResultMeta> metas = super.getMetadata();

		// This entry is built with the project itself instead of an explicit detail level.
		metas.put(new Integer(MetaOrder.WIKILINK.ordinal()), new SearchResultMeta("Wiki", project.getInterwikiLink(),
				project));

		// Status is added only when non-null, whereas the category entry is added even when the
		// category is null.
		if (project.getStatus() != null) {
			metas.put(new Integer(MetaOrder.STATUS.ordinal()), new SearchResultMeta("Status", project.getStatus(),
					SearchResultMeta.MetaDetailLevel.ADVANCED));
		}

		metas.put(new Integer(MetaOrder.CATEGORY.ordinal()), new SearchResultMeta("Category", project.getCategory(),
				SearchResultMeta.MetaDetailLevel.ADVANCED));

		// Date and creator are ESSENTIAL, so the flat-text tag shows them in its visible line.
		metas.put(new Integer(MetaOrder.CREATEDAT.ordinal()), new SearchResultMeta("", buildFormattedDate(project
				.getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));

		// The creator is passed a second time as the last argument, besides the rendered user
		// link.
		metas.put(new Integer(MetaOrder.CREATEDBY.ordinal()), new SearchResultMeta("By", getUserLink(project
				.getCreatedBy(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL, project.getCreatedBy()));
		

		return metas;
	}

	@Override
	public String getReference(Highlighter highlighter) {
		// The project name is the link text that the highlighter marks.
		return getReference(project, project.getName(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(project, project.getName());
	}

	@Override
	public String getIcon() {
		return getIcon(project);
	}

	@Override
	protected String getReferencePropertyValue() {
		return project.getName();
	}
}

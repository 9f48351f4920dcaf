/*
 * Presents a build as a search result: its name as a link, its icon, its indexed property text,
 * and metadata for creation time, project, next scheduled run and wiki link. Metadata keys are
 * MetaOrder ordinals in the base class's sorted map, so entries display in the enum's order.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.lucene.search.highlight.Highlighter;

public class BuildSearchResult extends BaseSearchResult implements SearchResultItem {

	private BuildDto build;

	/**
	 * Declaration order is display order: CREATEDAT (0), PROJECT (1), NEXTSCHEDULE (2), WIKILINK
	 * (3).
	 */
	protected enum MetaOrder {
		CREATEDAT, PROJECT, NEXTSCHEDULE, WIKILINK
	}

	public BuildSearchResult(BuildDto build, HttpServletRequest request) {
		super(request);
		this.build = build;
	}

	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(build);
		return contentFields;
	}

	public String getIcon() {
		return getContextPath() + build.getIconUrl();
	}

	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		// The next-schedule value is null when the build has no next fire time, since
		// buildFormattedDate returns null for a null date.
		Map<Integer, SearchResultMeta> metas = super.getMetadata();
		metas.put(new Integer(MetaOrder.WIKILINK.ordinal()), new SearchResultMeta("Wiki", build.getInterwikiLink(), build));
		ProjectDto project = build.getProject();
		metas.put(new Integer(MetaOrder.PROJECT.ordinal()), new SearchResultMeta("Project", buildLink(getContextPath() + project.getUrlLink(), StringEscapeUtils.escapeHtml(project.getName())),
				SearchResultMeta.MetaDetailLevel.ESSENTIAL, project));
		metas.put(new Integer(MetaOrder.CREATEDAT.ordinal()), new SearchResultMeta("", buildFormattedDate(build.getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		metas.put(new Integer(MetaOrder.NEXTSCHEDULE.ordinal()),
				new SearchResultMeta("Next schedule", buildFormattedDate(build.getNextFireTime()), SearchResultMeta.MetaDetailLevel.ADVANCED));
		return metas;
	}

	/**
	 * Highlights the build name through the base helper, falling back to the plain link when
	 * nothing matches.
	 */
	public String getReference(Highlighter highlighter) {
		return getReference(build, build.getName(), highlighter);
	}

	public String getReference() {
		return getReference(build, build.getName());
	}

	/**
	 * Keeps the build name out of getContent because it already forms the reference.
	 */
	@Override
	protected String getReferencePropertyValue() {
		return build.getName();
	}

}

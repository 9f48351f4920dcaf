/*
 * Presents a source file as a search result. Its short description and path form the content, and
 * its name is the reference link text. Its wiki link, project, directory and modification date
 * become metadata rows that sort by MetaOrder position.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SourceFileSearchResult extends BaseSearchResult<SourceFileDto> implements SearchResultItem {
	protected enum MetaOrder {
		MODIFIEDAT,
		PROJECT,
		DIRECTORY,
		WIKILINK
	}

	protected SourceFileSearchResult(SourceFileDto sourceFile, HttpServletRequest request) {
		super(request, sourceFile);
	}

	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(getDto().getShortDescription());
		contentFields.add(getDto().getPath());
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
		// Project and directory are read without null checks, so the file must have both. A
		// directory with a null name yields an empty value, which fails isValid.
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));
		metas.add(new SearchResultMeta(MetaOrder.DIRECTORY, "Directory", StringUtils.defaultString(getDto().getDirectory().getName()), MetaDetailLevel.ADVANCED));

		// Added last yet sorted first, since MODIFIEDAT has ordinal 0.
		metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getLastModifiedAt()), MetaDetailLevel.ESSENTIAL));

		return metas;
	}

	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	/**
	 * Supplies the file name, the same text the getReference methods link, as the reference
	 * property value.
	 */
	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}
}

/*
 * Presents a source code symbol as a search result whose link opens the containing file at the
 * symbol's offset. The highlighted and plain getReference variants both end in
 * getReference(String), which builds the anchor and request parameters. The metadata adds links to
 * the file and its project, plus the directory name.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SourceFileSymbolSearchResult extends BaseSearchResult<SourceFileSymbolDto> implements SearchResultItem {
	protected enum MetaOrder {
		PROJECT,
		FILE,
		DIRECTORY,
	}

	public SourceFileSymbolSearchResult(SourceFileSymbolDto symbol, HttpServletRequest request) {
		super(request, symbol);
	}

	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(getDto().getPackageName());
		return contentFields;
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		// Rows sort by MetaOrder position, so the project row added last comes first, then file,
		// then directory.
		metas.add(new SearchResultMeta(MetaOrder.FILE, "File", getFileName(), MetaDetailLevel.BASIC));
		metas.add(new SearchResultMeta(MetaOrder.DIRECTORY, "Directory", StringUtils.defaultString(getDto().getFile().getDirectory().getName()), MetaDetailLevel.BASIC));

		ProjectDto project = getDto().getFile().getProject();
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));
		return metas;
	}

	public String getReference(String linkText) {
		// The anchor after '#' is the highlight start offset, e.g. offset 340 gives a URL ending
		// in "#340", so the link points into the file at the symbol.
		String href = getContextPath() + getDto().getFile().getUrlLink() + "#" + getDto().getHighlightStarOffset();

		Map param = new HashMap<String, Object>();
		param.put("proj_id", getDto().getFile().getProject().getId());
		param.put("file_id", getDto().getFile().getId());
		param.put("high_start_offset", getDto().getHighlightStarOffset());
		param.put("start_offset", getDto().getStartOffset());
		param.put("fileType", getDto().getFile().getFileTypeId());

		// A null argument falls back to the plain symbol name as link text.
		if (linkText != null) {
			return buildLink(href, param, linkText);
		} else {
			return buildLink(href, param, getDto().getName());
		}
	}

	public String getReference() {
		// The cast picks this String overload; a bare null would match both one-argument
		// getReference methods and not compile.
		return getReference((String) null);
	}

	public String getReference(LuceneHighlighter highlighter) {
		// Fragments are joined with no separator, e.g. "get" and "Name" give "getName". With no
		// fragments, the plain name is used.
		List<String> highlights = highlighter.getHighlights(getDto().getName(), false);

		if (!highlights.isEmpty()) {
			String highlightedText = StringUtils.join(highlights, "");
			return getReference(highlightedText);
		}

		return getReference();
	}


	private String getFileName() {
		String href = getContextPath() + getDto().getFile().getUrlLink();

		Map param = new HashMap<String, Object>();
		param.put("fileType", getDto().getFile().getFileTypeId());
		param.put("filename", getDto().getFile().getName());

		return buildLink(href, param, getDto().getFile().getName());
	}
}

package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;
import com.oblavel.codebeamer.ui.view.DefaultTooltipRenderer;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Renderer that creates the most basic search result item possible. Consists of a reference line,
 * metadata line, content line and a tooltip with the reference on hover.
 *
 */
public class FlatTextSearchResultItemTag extends AbstractSearchResultItemTag {
	/**
	 * Four non-breaking spaces separate metadata entries on one line.
	 */
	protected static final String TEXTLIST_SEPARATOR = "&nbsp;&nbsp;&nbsp;&nbsp;";
	protected static final String META_SEPARATOR = ": ";
	
	protected static final MetaDetailLevel DIRECT_META_LEVEL = MetaDetailLevel.ESSENTIAL;
	protected static final MetaDetailLevel TOOLTIP_META_LEVEL = MetaDetailLevel.BASIC;
	
	/**
	 * Return the concatenated string of the content entries of the given SearchResultItem
	 * puts the highlights into a separate line
	 */
	@Override
	protected String createContentBlock(SearchResultItem item) {
		List<String> contents = item.getContent();
		if (contents!=null && !contents.isEmpty()) {
			StringBuilder builder = new StringBuilder("<div class=\"");
			builder.append(getItemClass() + "_content");
			builder.append("\">");
			// LinkedHashSet drops fragments repeated across content entries and keeps first-seen
			// order.
			Set<String> highlights = new LinkedHashSet<String>();
			LuceneHighlighter highlighter = getHighligher();
			
			for (String content : contents) {
				highlights.addAll(highlighter.getHighlights(content, true));					
			}
			
			// For example, fragments "a" and "b" become
			// "a&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;b".
			builder.append(StringUtils.join(highlights, "&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;"));
			builder.append("</div>");
			return builder.toString();
		}
		else {
			return "";
		} 
		
	}
	
	/**
	 * Add all the metadata entries if there are any
	 */
	@Override
	protected String createMetadataBlock(SearchResultItem item) {
		StringBuilder builder = new StringBuilder();
		List<SearchResultMeta> metas = getMetadataAtLevel(item, DIRECT_META_LEVEL);
		// The wrapping div is opened at the first valid entry and closed only if one was written.
		// With no valid entries the block is an empty string.
		boolean isFirst = true, hasWritten=false;
		
		for (SearchResultMeta value : metas) {
			
			if (value!=null && value.isValid()) { // at least a meta-data part is needed
				String title = value.getTitle(); // title is optional
				if (!isFirst) {
					builder.append(TEXTLIST_SEPARATOR);
				}
				else {
					builder.append("<div class=\"");
					builder.append(getItemClass() + "_meta");
					builder.append("\">");
				}
				if (!StringUtils.isEmpty(title)) {
					builder.append(title);
					builder.append(META_SEPARATOR);
				}
				
				// Metadata is appended unescaped because it may hold markup such as user links.
				builder.append(value.getMetadata());
				
				isFirst = false;
				hasWritten = true;
			}
		}
		if (hasWritten) {
			builder.append("</div>");
		}
		return builder.toString();
	}
	
	/**
	 * @param item
	 * @return Reference of the item with a tooltip showing some detailed data
	 */
	@Override
	protected String createReferenceBlock(SearchResultItem item) {
		StringBuilder builder = new StringBuilder("<h3 class=\"");
		builder.append(getItemClass() + "_ref");
		builder.append("\" ");
		
		List<SearchResultMeta> metas = getMetadataAtLevel(item, TOOLTIP_META_LEVEL);
		
		// Build the tooltip first
		builder.append("title=\"");
		boolean isFirst = true;
		
		for (SearchResultMeta value : metas) {
			if (value!=null && value.isValid()) { // at least a meta-data part is needed
				if (!isFirst) {
					builder.append(TEXTLIST_SEPARATOR);
				}
				String title = value.getTitle(); // title is optional
				String metadata = value.getMetadata();
				if (!StringUtils.isEmpty(title)) {
					builder.append(StringEscapeUtils.escapeHtml(title));
					builder.append(META_SEPARATOR);
				}
				
				if (!StringUtils.isEmpty(metadata)) {
					builder.append(StringEscapeUtils.escapeHtml(metadata));
					// A separator follows only an entry that wrote non-empty metadata, so an entry
					// with only a title adds no separator.
					isFirst = false;
				}
			}
		}
		builder.append("\">");
		// Finish the tooltip
		builder.append(createIcon(item));
		builder.append(item.getReference(super.getHighligher()));
		// TODO: add project?
		builder.append("</h3>");
		return builder.toString();
	}
	
	/**
	 * @param item
	 * @param level
	 * @return All metadata entries of the MetaDetailLevel given
	 */
	private List<SearchResultMeta> getMetadataAtLevel(SearchResultItem item,
			MetaDetailLevel level) {
		SortedSet<SearchResultMeta> metas = item.getMetadata();
		List<SearchResultMeta> results = new LinkedList<SearchResultMeta>();
		if (metas!=null && !metas.isEmpty()) {
			
			for (SearchResultMeta meta : metas) {
				// Levels must match exactly: ESSENTIAL entries appear inline and BASIC entries in
				// the tooltip. Other levels appear in neither.
				if (meta.getDetailLevel().equals(level)) {
					results.add(meta);
				}
			}
		}
		return results;
	}

	/**
	 * @param item
	 * @return Create colored icon
	 */
	private String createIcon(SearchResultItem item) {
		DefaultTooltipRenderer defaultTooltipRenderer = new DefaultTooltipRenderer();
		
		StringBuilder builder = new StringBuilder();
		builder.append("<img style=\"background-color:");
		builder.append(item.getIconBgColor());
		builder.append("\" src=\"");
		builder.append(item.getIconUrl());
		builder.append("\" />"); 
		// The cast means every item rendered here must extend BaseSearchResult; any other
		// implementation throws ClassCastException.
		return defaultTooltipRenderer.renderTooltip(((BaseSearchResult)item).getDto(), builder.toString() );
	}
}

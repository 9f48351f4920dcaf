/*
 * Renders one search result as HTML in three blocks. The first is an h3 reference heading whose
 * title tooltip lists BASIC-level metadata. The second is a content div of highlighted fragments,
 * and the third a metadata div listing ESSENTIAL-level metadata. Each block reads the given item
 * plus the highlighter and item CSS class supplied by the parent tag. getMetadataAtLevel filters
 * by exact level, so this class shows no ADVANCED entries.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Formats the search result in a flat way. The content will be in one row and the metadata in another.
 * Both rows have their own css classes to define font, size or colors.
 * Also see {@link AbstractSearchResultItemTag} for an overview
 * @see AbstractSearchResultItemTag
 */

public class FlatTextSearchResultItemTag extends AbstractSearchResultItemTag {

	/**
	 * Four non-breaking spaces placed between adjacent metadata entries, both in the metadata row
	 * and in the tooltip.
	 */
	protected static final String TEXTLIST_SEPARATOR = "&nbsp;&nbsp;&nbsp;&nbsp;";
	protected static final String META_SEPARATOR = ": ";

	/**
	 * An entry is shown inline only when its level equals this one exactly, not when it is higher
	 * or lower.
	 */
	protected static final MetaDetailLevel DIRECT_META_LEVEL = MetaDetailLevel.ESSENTIAL;
	/**
	 * The tooltip level. Because the filter is an exact match, ESSENTIAL entries shown inline are
	 * not repeated in the tooltip.
	 */
	protected static final MetaDetailLevel TOOLTIP_META_LEVEL =MetaDetailLevel.BASIC;

	@Override
	protected String createContentBlock(SearchResultItem searchResult) {
		List<String> contentValues = searchResult.getContent();
		// A null or empty content list returns an empty string, so no empty div is written.
		if (contentValues != null && ! contentValues.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("<div class=\"");
			builder.append(getItemClass() + "_content");
			builder.append('\"');
			builder.append(">");
			// The LinkedHashSet keeps fragment order but drops repeats. For example, the same
			// matching sentence found in two content values is shown once.
			Set<String> highlights = new LinkedHashSet<String>();
			LuceneHighlighter highlighter = getHighligher();
			for(String contentValue : contentValues) {
				// With fragments requested, the highlighter keeps only fragments that scored
				// against the query. If it has no query, it returns the whole escaped value
				// instead. On an exception it returns nothing.
				highlights.addAll(highlighter.getHighlights(contentValue, true));
			}
			// The highlighter already HTML-escaped the fragments, so they are joined as they are,
			// with a bold ellipsis between them.
			builder.append(StringUtils.join(highlights, "&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;"));
			builder.append("</div>");
			return builder.toString();
		} else {
			return "";
		}

	}

	@Override
	protected String createMetadataBlock(SearchResultItem searchResult) {
		StringBuilder builder = new StringBuilder();
		List<SearchResultMeta> metaData = getMetadataAtLevel(searchResult, DIRECT_META_LEVEL);
		boolean first = true;
		boolean hasWritten = false;
		for (SearchResultMeta value : metaData) {
			if ((value != null) && (value.isValid())) {
				String metaTitle = value.getTitle();
				// The div opens only at the first valid entry. When every entry is null or
				// invalid, the method returns an empty string, and hasWritten keeps the closing
				// tag from being written on its own.
				if (!first) {
					builder.append(TEXTLIST_SEPARATOR);
				} else {
					builder.append("<div class=\"");
					builder.append(getItemClass() + "_meta");
					builder.append("\">");
				}
				if (! StringUtils.isEmpty(metaTitle)) {
					builder.append(metaTitle);
					builder.append(META_SEPARATOR);
				}
				// Values are appended without escaping here, unlike in the tooltip, since entries
				// such as user and project links are built as HTML by the result classes.
				builder.append(value.getMetadata());
				first = false;
				hasWritten = true;
			}
		}
		if (hasWritten) {
			builder.append("</div>");
		}
		return builder.toString();
	}

	@Override
	protected String createReferenceBlock(SearchResultItem searchResult) {
		StringBuilder builder = new StringBuilder();

		builder.append("<h3");
		builder.append(" class=\"");
		builder.append(getItemClass() + "_ref");
		builder.append("\"");
		builder.append(" ");

		// tooltip
		List<SearchResultMeta> metaData = getMetadataAtLevel(searchResult, TOOLTIP_META_LEVEL);
		// The title attribute is always written, even as an empty string when no BASIC entry is
		// valid. Titles and values are HTML-escaped because they sit inside an attribute.
		builder.append("title=");
		builder.append("\"");
		boolean first = true;
		for (SearchResultMeta value : metaData) {
			if ((value != null) && (value.isValid())) {
				if (! first) {
					builder.append(TEXTLIST_SEPARATOR);
				}
				String metaTitle = value.getTitle();
				String metaValue = value.getMetadata();
				if (! StringUtils.isEmpty(metaTitle)) {
					builder.append(StringEscapeUtils.escapeHtml(metaTitle));
					builder.append(META_SEPARATOR);
				}
				// first flips only after a non-empty value. An entry with a title but an empty
				// value therefore gets no separator before the next entry's text.
				if (! StringUtils.isEmpty(metaValue)) {
					builder.append(StringEscapeUtils.escapeHtml(metaValue));
					first = false;
				}
			}
		}
		builder.append("\"");
		builder.append(">");
		builder.append("<img src=\"");
		// The item supplies the full icon URL and the linked reference text, which is highlighted
		// with the parent tag's highlighter.
		builder.append(searchResult.getIcon());
		builder.append("\">");
		builder.append("</img>");
		builder.append(searchResult.getReference(super.getHighligher()));
		builder.append("</h3>");

		return builder.toString();
	}

	private List<SearchResultMeta> getMetadataAtLevel(SearchResultItem searchResult, MetaDetailLevel level) {
		// Walks the item's SortedSet, so the returned list keeps the set's order. A null or empty
		// set gives an empty list, never null.
		SortedSet<SearchResultMeta> allMetas = searchResult.getMetadata();
		List<SearchResultMeta> results = new LinkedList<SearchResultMeta>();
		if ((allMetas != null) && (! allMetas.isEmpty())) {
			for (SearchResultMeta value : allMetas) {
				if (value.getDetailLevel().equals(level)) {
					results.add(value);
				}
			}
		}
		return results;
	}

}

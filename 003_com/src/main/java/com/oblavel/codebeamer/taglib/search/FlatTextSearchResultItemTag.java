/*
 * Renders one search result item as HTML in three blocks: a heading with icon, tooltip and
 * reference link, a visible metadata line, and a block of highlighted content excerpts. Metadata
 * entries are split by detail level: ESSENTIAL entries go into the visible line and BASIC entries
 * into the heading's title tooltip, so entries at other levels are not shown by this tag.
 * Highlighting, fragmenting and the CSS class prefix come from the parent tag through
 * getHighlighter, getContentFragmenter, getHighlights and getItemClass.
 */
package com.oblavel.codebeamer.taglib.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tag for rendering flat-text (e.g. separated by commas) result items.
 *
 */
public class FlatTextSearchResultItemTag extends AbstractSearchResultItemTag {


	/**
	 * Four non-breaking spaces placed between entries, both in the visible metadata line and in
	 * the tooltip.
	 */
	protected static final String TEXTLIST_SEPARATOR = "&nbsp;&nbsp;&nbsp;&nbsp;";

	protected static final String META_SEPARATOR = ": ";

	protected static final SearchResultMeta.MetaDetailLevel DIRECT_META_LEVEL = SearchResultMeta.MetaDetailLevel.ESSENTIAL;

	protected static final SearchResultMeta.MetaDetailLevel TOOLTIP_META_LEVEL = SearchResultMeta.MetaDetailLevel.BASIC;


	@Override
	protected String createContentBlock(SearchResultItem item) {
		final List<String> contents = item.getContent();

		// No content means an empty string, so no empty content div is emitted.
		if (contents == null || contents.isEmpty()) {
			return "";
		}

		final StringBuilder builder = new StringBuilder("<div class=\"");
		builder.append(getItemClass() + "_content");
		builder.append("\">");

		// The set drops identical fragments found in several content fields; being a HashSet, its
		// iteration order need not follow the order of the content fields.
		final Set<String> highlights = new HashSet<String>();
		for (String content : contents) {
			// Each field is trimmed and HTML-escaped before highlighting, so the text handed to
			// the highlighter is already escaped.
			highlights.addAll(getHighlights(StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(content)), getHighlighter(),
					getContentFragmenter()));
		}
		final Iterator<String> iter = highlights.iterator();
		while (iter.hasNext()) {
			final String highlight = iter.next();
			builder.append(highlight);
			// The bold ellipsis goes only between fragments, never after the last one.
			if (iter.hasNext()) {
				builder.append("&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;");
			}
		}
		builder.append("</div>");

		return builder.toString();
	}

	@Override
	protected String createMetadataBlock(SearchResultItem item) {
		final StringBuilder builder = new StringBuilder();

		// Only ESSENTIAL entries appear in this visible line.
		final List<SearchResultMeta> metas = getMetadataAtLevel(item, DIRECT_META_LEVEL);

		boolean isFirst = true;
		boolean hasWritten = false;
		for (SearchResultMeta value : metas) {
			if (value == null || !value.isValid()) {
				continue;
			}
			final String title = value.getTitle();
			// The opening div is written when the first valid entry is met, so with no valid
			// entries the result is an empty string and hasWritten leaves the closing tag out as
			// well.
			if (!isFirst) {
				builder.append(TEXTLIST_SEPARATOR);
			} else {
				builder.append("<div class=\"");
				builder.append(getItemClass() + "_meta");
				builder.append("\">");
			}

			// An empty title drops the label part, so title "By" gives "By: " followed by the
			// value, while an empty title gives the value alone; values are appended unescaped,
			// which lets HTML such as user links render.
			if (!StringUtils.isEmpty(title)) {
				builder.append(title);
				builder.append(META_SEPARATOR);
			}

			builder.append(value.getMetadata());

			isFirst = false;
			hasWritten = true;
		}

		if (hasWritten) {
			builder.append("</div>");
		}

		return builder.toString();
	}

	@Override
	protected String createReferenceBlock(SearchResultItem item) {
		final StringBuilder builder = new StringBuilder("<h3 class=\"");
		builder.append(getItemClass() + "_ref");
		builder.append("\" ");

		// BASIC entries make up the heading's tooltip text.
		final List<SearchResultMeta> metas = getMetadataAtLevel(item, TOOLTIP_META_LEVEL);

		builder.append("title=\"");
		boolean isFirst = true;
		for (SearchResultMeta value : metas) {
			if (value == null || !value.isValid()) {
				continue;
			}
			
			// isFirst is cleared only after non-empty metadata is written, so an entry with no
			// metadata puts no separator before the next one.
			if (!isFirst) {
				builder.append(TEXTLIST_SEPARATOR);
			}
			final String title = value.getTitle();
			final String metadata = value.getMetadata();

			if (!StringUtils.isEmpty(title)) {
				// Title and value are escaped because they sit inside the quoted title attribute.
				builder.append(StringEscapeUtils.escapeHtml(title));
				builder.append(META_SEPARATOR);
			}

			if (!StringUtils.isEmpty(metadata)) {
				builder.append(StringEscapeUtils.escapeHtml(metadata));
				isFirst = false;
			}
		}
		builder.append("\">");


		builder.append("<img src=\"");
		builder.append(item.getIcon());
		builder.append("\"></img>");

		// The reference is built with the highlighter, so matched words in the link text are
		// marked.
		builder.append(item.getReference(getHighlighter()));
		builder.append("</h3>");

		return builder.toString();
	}

	/**
	 * Get the metadata at a particular {@link SearchResultMeta.MetaDetailLevel}.
	 *
	 * @param item the {@link SearchResultItem} to get the metadata from.
	 * @param level the {@link SearchResultMeta.MetaDetailLevel}
	 * @return the metadata, a nonnull {@link List}
	 */
	private List<SearchResultMeta> getMetadataAtLevel(SearchResultItem item, SearchResultMeta.MetaDetailLevel level) {
		Map<Integer, SearchResultMeta> metas = item.getMetadata();

		final List<SearchResultMeta> results = new LinkedList<SearchResultMeta>();
		// A null or empty map gives an empty list, so callers never receive null.
		if (metas == null || metas.isEmpty()) {
			return results;
		}
		
		// The result order follows the key iteration order of the map returned by the item.
		for (Integer key: metas.keySet()) {
			final SearchResultMeta meta = metas.get(key);
			if (meta.getDetailLevel().equals(level)) {
				results.add(metas.get(key));
			}
		}
		return results;
	}
}

/*
 * Declares what a page needs from each search hit: a title link (plain or highlighted), text
 * fields, sorted metadata rows and an icon.
 */
package com.oblavel.codebeamer.taglib.search;

import java.util.List;
import java.util.SortedSet;

public interface SearchResultItem {
	public String getReference(LuceneHighlighter highlighter);

	public String getReference();

	public List<String> getContent();

	public SortedSet<SearchResultMeta> getMetadata();

	public String toString();

	public String getIcon();
}

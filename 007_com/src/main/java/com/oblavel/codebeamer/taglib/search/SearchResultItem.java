package com.oblavel.codebeamer.taglib.search;

import java.util.List;
import java.util.SortedSet;

public interface SearchResultItem {

	/**
	 * Returns the reference text with query terms marked by the given highlighter.
	 */
	public String getReference(LuceneHighlighter highlighter);

	public String getReference();

	/**
	 * Search-Candidate specific content to display, like item key and summary for issues.
	 */
	public List<String> getContent();

	/**
	 * Search-Result specific metadata to display beside content. Can be empty or filled with an ordered list of meta-informations of the search item.
	 */
	public SortedSet<SearchResultMeta> getMetadata();

	public String toString();

	/**
	 * Return the icon url.
	 */
	public String getIconUrl();

	/**
	 * Return the background-color part of the icon. Usually it is empty, since the background is white (item definition).
	 * If there is a different bg color specified in a css class like folder class you must supply here, to find the file-icon-component again after
	 * replacing for the folder part.
	 */
	public String getIconBgColor();
}

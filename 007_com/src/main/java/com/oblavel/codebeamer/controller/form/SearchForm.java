package com.oblavel.codebeamer.controller.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SearchForm {

	/**
	 * Search on user parts of codeBeamer.
	 */
	public static final int SEARCH_ON_USER = 1;

	/**
	 * Search on project parts of codeBeamer.
	 */
	public static final int SEARCH_ON_PROJECT = 2;

	/**
	 * Search on tracker items of codeBeamer.
	 */
	public static final int SEARCH_ON_TRACKER = 4;

	/**
	 * Search on forum parts of codeBeamer.
	 */
	public static final int SEARCH_ON_FORUM = 16;

	/**
	 * Search on comments and attachments of codeBeamer.
	 */
	public static final int SEARCH_ON_COMMENT_AND_ATTACHMENT = 32;

	/**
	 * Search on documents and documents version in codeBeamer
	 */
	public static final int SEARCH_ON_DOCUMENT = 64;

	/**
	 * Search on save query and queries in codeBeamer
	 */
	public static final int SEARCH_ON_QUERY = 256;

	/**
	 * Search on source code commits
	 */
	public static final int SEARCH_ON_SRC_COMMIT = 1024;

	/**
	 * Search on labels.
	 */
	public static final int SEARCH_ON_LABEL = 2048;

	/**
	 * Search on repositories.
	 */
	public static final int SEARCH_ON_REPOSITORY = 4096;

	/**
	 * Search on wiki pages.
	 */
	public static final int SEARCH_ON_WIKI = 8192;

	/**
	 * Search on my trackers.
	 */
	public static final int SEARCH_ON_TRACKERS = 16384;

	/**
	 * Search on baselines.
	 */
	public static final int SEARCH_ON_BASELINES = 32768;

	/**
	 * Search on branch items.
	 */
	public static final int SEARCH_ON_BRANCH_ITEMS = 65536;

	/**
	 * Initial value of the selection of item types to search on.
	 */
	public static final int SEARCH_ON_ALL = 64479;

	/**
	 * Search just in the selected projects.
	 */
	public static final String SEARCH_IN_PROJECTS = "1";

	/**
	 * Search just in the selected working sets.
	 */
	public static final String SEARCH_IN_WORKING_SETS = "2";

	/**
	 * Search in all projects
	 */
	public static final String SEARCH_ALL_PROJECTS = "-2";

	private String filter = "";

	private boolean luceneQuery = false;

	private String ownerPattern = null;

	private String createdAtDuration = null;

	private String createdAtFrom = null;

	private String createdAtTo = null;

	// by default there is no date filter
	private String lastModifiedAtDuration = null;

	// by default there is no date filter
	private String lastModifiedAtFrom = null;

	// by default there is no date filter
	private String lastModifiedAtTo = null;

	private boolean fuzzySearch = false;
	
	private boolean extendedSearch;

	// by default all types are set to search on
	private int searchOn = 0; // 0 means 'ALL'

	// by default search in the selected working sets
	private String searchIn = SEARCH_IN_WORKING_SETS;

	private String[] projId = null;

	private String[] wsId = null;

	private boolean advanced = false;

	// It's true if the advanced search open from search plug.in (box).
	private boolean fromSearchPlugin = false;

	/**
	 * The filter is kept on purpose. lastModifiedAtDuration, fuzzySearch, extendedSearch and
	 * fromSearchPlugin are not touched here either.
	 */
	public void resetEverythingButFilterToDefaults() {
		setOwnerPattern(null);
		setCreatedAtDuration(null);
		setCreatedAtFrom(null);
		setCreatedAtTo(null);
		setLastModifiedAtFrom(null);
		setLastModifiedAtTo(null);
		setSearchOn(0);
		setSearchIn(SEARCH_IN_WORKING_SETS);
		setProjIds(null);
		setWsId(null);
		setAdvanced(false);
		setLuceneQuery(false);
	}

	/**
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(final String filter) {
		// Never null: a null input is stored as "".
		this.filter = StringUtils.trimToEmpty(filter);
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}

	public boolean isLuceneQuery() {
		return this.luceneQuery;
	}

	public void setLuceneQuery(final boolean luceneQuery) {
		this.luceneQuery = luceneQuery;
	}

	/**
	 * Returns 17 entries, one per bit 0..16. Each entry is "0" or the bit's own value, so with
	 * searchOn 5 the first three entries are "1", "0", "4".
	 */
	public String[] getSearchOnArtifact() {
		String[] values = new String[17];
		// Reads the raw field, so a value of 0 gives all "0" entries rather than the SEARCH_ON_ALL
		// expansion that getSearchOn applies.
		int son = searchOn;
		for (int i = 0; i < values.length; ++i) {
			int v = (1 << i) & son;
			values[i] = Integer.toString(v);
		}
		return values;
	}

	/**
	 * Interpret array values (integers in String form) as integers and OR-s together the valued to get the internal
	 * bit-representation of search options
	 *
	 * @param art
	 */
	public void setSearchOnArtifact(String[] art) {
		// Bits are only ORed into the current value and none are cleared, so callers wanting a
		// fresh selection call setSearchOn(0) first. Each entry must be a decimal integer, or
		// Integer.parseInt throws NumberFormatException.
		for (int i = 0; i < art.length; ++i) {
			int v = Integer.parseInt(art[i]);
			searchOn |= v;
		}
	}

	/**
	 * Turn the currently set-on bits of the search artifact for search on as an integer list
	 *
	 * @return
	 */
	public List<Integer> decodeSearchOnArtifact() {
		// Checks the same flags as the SEARCH_ON_* constants, in ascending order. Bits outside
		// that set never appear in the result.
		List<Integer> results = new ArrayList<Integer>(14);
		addArtifactIfEnabled(results, SEARCH_ON_USER);
		addArtifactIfEnabled(results, SEARCH_ON_PROJECT);
		addArtifactIfEnabled(results, SEARCH_ON_TRACKER);
		addArtifactIfEnabled(results, SEARCH_ON_FORUM);
		addArtifactIfEnabled(results, SEARCH_ON_COMMENT_AND_ATTACHMENT);
		addArtifactIfEnabled(results, SEARCH_ON_DOCUMENT);
		addArtifactIfEnabled(results, SEARCH_ON_QUERY);
		addArtifactIfEnabled(results, SEARCH_ON_SRC_COMMIT);
		addArtifactIfEnabled(results, SEARCH_ON_LABEL);
		addArtifactIfEnabled(results, SEARCH_ON_REPOSITORY);
		addArtifactIfEnabled(results, SEARCH_ON_WIKI);
		addArtifactIfEnabled(results, SEARCH_ON_TRACKERS);
		addArtifactIfEnabled(results, SEARCH_ON_BASELINES);
		addArtifactIfEnabled(results, SEARCH_ON_BRANCH_ITEMS);
		return results;
	}

	/**
	 * @param art
	 *            sets searched objects
	 */
	public void setSearchOn(final int art) {
		searchOn = art;
	}

	/**
	 * @return sets searched objects
	 */
	public int getSearchOn() {
		// A stored 0 means every type. It is replaced here, so after the first call the field
		// holds SEARCH_ON_ALL and no longer reads 0.
		if (searchOn == 0) {
			searchOn = SEARCH_ON_ALL;
		}

		// Remove the USER bit from the searchOn bits if 'Posted By' or 'Modified By' filter provided.
		if (StringUtils.isNotBlank(ownerPattern)) {
			// This clears the USER bit in the field itself, not only in the returned value. The
			// bit stays cleared even if the owner pattern is removed later.
			searchOn &= ~SEARCH_ON_USER;
		}

		return searchOn;
	}

	/**
	 * @return the proj_id
	 */
	public String getProjIds() {
		// Joins the ids back into the comma form that setProjIds accepts. It returns null when no
		// ids are set, or when they join to only whitespace.
		return StringUtils.trimToNull(StringUtils.join(getProjIdList(), ','));
	}

	/**
	 * @param ids
	 *            the list of project id separated by commas, ex: "1,2,3"
	 */
	public void setProjIds(final String ids) {
		// A blank string and "-1" both mean no project restriction and leave the list null.
		// SEARCH_ALL_PROJECTS ("-2") is kept as a list entry, and isScopeAllProjects detects it
		// there.
		if(StringUtils.isBlank(ids) || ids.equals("-1")){
			setProjIdList(null);
		}else{
			// StringUtils.split drops empty tokens, so "1,,2" gives two ids. The ids are not
			// trimmed, so "1, 2" keeps " 2" with its leading space.
			setProjIdList(StringUtils.split(ids, ','));
		}
	}

	/**
	 * @return the proj_id
	 */
	public String[] getProjIdList() {
		return projId;
	}

	/**
	 * @param v
	 *            the proj_id to set
	 */
	public void setProjIdList(final String[] v) {
		projId = v;
	}

	/**
	 * @param select
	 *            ignored
	 */
	public void selectAll(final boolean select) {
	}

	/**
	 * @return false always
	 */
	public boolean isSelectAll() {
		return false;
	}

	/**
	 * @param string
	 *            the ownerPattern to set
	 */
	public void setOwnerPattern(final String string) {
		// Blank input is stored as null. getSearchOn relies on this to decide whether the USER bit
		// is dropped.
		ownerPattern = StringUtils.trimToNull(string);
	}

	/**
	 * @return the ownerPattern
	 */
	public String getOwnerPattern() {
		return ownerPattern;
	}

	public String getCreatedAtDuration() {
		return createdAtDuration;
	}

	public void setCreatedAtDuration(final String createdAtDuration) {
		this.createdAtDuration = createdAtDuration;
	}

	/**
	 * @param string
	 *            the createdAtFrom to set
	 */
	public void setCreatedAtFrom(final String string) {
		createdAtFrom = StringUtils.trimToNull(string);
	}

	/**
	 * @return the createdAtFrom
	 */
	public String getCreatedAtFrom() {
		return createdAtFrom;
	}

	/**
	 * @param string
	 *            the createdAtTo to set
	 */
	public void setCreatedAtTo(final String string) {
		createdAtTo = StringUtils.trimToNull(string);
	}

	/**
	 * @return the createdAtTo
	 */
	public String getCreatedAtTo() {
		return createdAtTo;
	}

	public String getLastModifiedAtDuration() {
		return lastModifiedAtDuration;
	}

	public void setLastModifiedAtDuration(String lastModifiedAtDuration) {
		this.lastModifiedAtDuration = lastModifiedAtDuration;
	}

	/**
	 * @param string
	 *            the lastModifiedAtFrom to set
	 */
	public void setLastModifiedAtFrom(final String string) {
		lastModifiedAtFrom = StringUtils.trimToNull(string);
	}

	/**
	 * @return the lastModifiedAtFrom
	 */
	public String getLastModifiedAtFrom() {
		return lastModifiedAtFrom;
	}

	/**
	 * @param string
	 *            the lastModifiedAtTo to set
	 */
	public void setLastModifiedAtTo(final String string) {
		lastModifiedAtTo = StringUtils.trimToNull(string);
	}

	/**
	 * @return the lastModifiedAtTo
	 */
	public String getLastModifiedAtTo() {
		return lastModifiedAtTo;
	}

	/**
	 * @return the search in? "1" = projects, "2" = working sets
	 */
	public String getSearchIn() {
		return searchIn;
	}

	/**
	 * @param searchIn
	 *            the search in to set "1" = projects <br />
	 *            "2" = working sets
	 */
	public void setSearchIn(String searchIn) {
		this.searchIn = searchIn;
	}

	/**
	 * @return the wsId
	 */
	public String[] getWsId() {
		return wsId;
	}

	/**
	 * @param wsId
	 *            the wsId to set
	 */
	public void setWsId(String[] wsId) {
		this.wsId = wsId;
	}

	public List<String> getWorkingSetIds() {
		if (this.wsId != null) {
			// Returns a new list, so callers can change it without touching wsId. It is null, not
			// empty, when no working sets are set.
			List<String> list = new ArrayList<String>();
			list.addAll(Arrays.asList(wsId));
			return list;
		}

		return null;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	public boolean isFromSearchPlugin() {
		return fromSearchPlugin;
	}

	public void setFromSearchPlugin(boolean fromSearchPlugin) {
		this.fromSearchPlugin = fromSearchPlugin;
	}

	/**
	 * Is the scope mode search in Projects?
	 *
	 * @return true, if it's in projects mode
	 */
	public boolean isScopeProjects() {
		return SEARCH_IN_PROJECTS.equals(getSearchIn());
	}

	/**
	 * Is the scope mode search in working sets?
	 *
	 * @return true, if it's in working sets mode
	 */
	public boolean isScopeWorkingSets() {
		return SEARCH_IN_WORKING_SETS.equals(getSearchIn());
	}

	/**
	 * Is the scope mode search in all projects the currently logged in user has access to?
	 *
	 * @return true, if all projects are selected
	 */
	public boolean isScopeAllProjects() {
		// All-projects scope is a marker inside the project id list, separate from searchIn. It
		// can be true while searchIn is still "1" or "2".
		return getProjIdList() != null && ArrayUtils.contains(getProjIdList(), SEARCH_ALL_PROJECTS);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows only the filter text, in brackets. The other criteria do not appear.
		return "[" + StringUtils.defaultString(this.filter) + "]";
	}

	/**
	 * @param fuzzySearch
	 *            the fuzzySearch to set
	 */
	public void setFuzzySearch(boolean fuzzySearch) {
		this.fuzzySearch = fuzzySearch;
	}

	/**
	 * @return the fuzzySearch
	 */
	public boolean isFuzzySearch() {
		return fuzzySearch;
	}

	/**
	 * <code>true</code> if on/off extended search options
	 */
	public boolean isExtendedSearch() {
		return extendedSearch;
	}
	public void setExtendedSearch(boolean extendedSearch) {
		this.extendedSearch = extendedSearch;
	}

	private void addArtifactIfEnabled(List<Integer> results, int flag) {
		if ((searchOn & flag) != 0) {
			results.add(flag);
		}
	}
}

package com.oblavel.codebeamer.utils.diff;

/**
 * Interface for source code differ (delta) genereators
 */
public interface IDiffRenderer {

	/**
	 * Generates diff between the old ant new content
	 *
	 * @param contentId the ID of the affected content (the commit ID or the path in Git)
	 * @param revOld the bottom revision (eg: the ancestor revision of revNew)
	 * @param revNew the top revision (eg: the the revision from which revOld is an ancestor)
	 * @param contentProvider a useful provider of content loading
	 *
	 * @return a drawable diff
	 */
	String renderDiff(String contentId, String revOld, String revNew, IRevisionContentLoader contentProvider) throws Exception;

	/**
	 * @return true if the diff renderer shows the whole content, false if it shows only the diff
	 */
	boolean isShowsFullSource();
}

package com.oblavel.codebeamer.utils.diff;

import java.io.IOException;

/**
 * renders unified (UNI) diff, optionally with a header with --- +++ filenames.
 */
public class UnidiffRenderer implements IDiffRenderer {

	protected static final DiffGenerator diffGenerator = DiffGenerator.getInstance();
	private boolean includeHeader = true;
	private boolean collectStatistics = false;
	private UniDiffParser.DiffStats diffStats;

	/**
	 * 
	 * @param contentId
	 * @param revOld
	 *            maybe an empty string ("")
	 * @param revNew
	 *            maybe an empty string ("")
	 * @param contentProvider
	 * @return HTML rendered diff, not a raw diff.
	 * @throws Exception
	 */
	@Override
	public String renderDiff(String contentId, String revOld, String revNew, IRevisionContentLoader contentProvider)
			throws Exception {
		String contentOld = contentProvider.loadRevisionContent(contentId, revOld);
		String contentNew = contentProvider.loadRevisionContent(contentId, revNew);

		// The raw text is kept for statistics before it is turned into HTML.
		String rawDiff = generateRawDiff(contentId, revOld, revNew, contentOld, contentNew);

		// Statistics come from re-parsing the raw diff; when collection is off, earlier stats are
		// cleared so they are not reported for this diff.
		if (isCollectStatistics()) {
			this.diffStats = UniDiffParser.getStatistics(rawDiff);
		} else {
			this.diffStats = null;
		}

		return prettyPrintRawDiff(rawDiff);
	}

	protected String generateRawDiff(String contentId, String revOld, String revNew, String contentOld,
			String contentNew) throws IOException {
		StringBuilder unidiff = new StringBuilder(500);
		// building an UNIfied diff
		if (isIncludeHeader()) {
			// The header is prepended only when enabled; without it, the diff starts at the
			// content lines.
			unidiff.append(diffGenerator.generateDiffHeader(contentId, revOld, revNew));
		}

		unidiff.append(diffGenerator.generateDiff(contentOld, contentNew));

		return unidiff.toString();
	}

	protected String prettyPrintRawDiff(String rawDiff) throws IOException {
		return DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(rawDiff);
	}

	public void setIncludeHeader(boolean includeHeader) {
		this.includeHeader = includeHeader;
	}

	public boolean isIncludeHeader() {
		return this.includeHeader;
	}

	@Override
	public boolean isShowsFullSource() {
		return false;
	}

	public boolean isCollectStatistics() {
		return this.collectStatistics;
	}

	public void setCollectStatistics(boolean collectStatistics) {
		this.collectStatistics = collectStatistics;
	}

	/**
	 * 
	 * @return diff statistics if collected, otherwise returns null
	 */
	public UniDiffParser.DiffStats getDiffStats() {
		return this.diffStats;
	}

}

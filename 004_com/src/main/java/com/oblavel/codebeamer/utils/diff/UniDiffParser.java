package com.oblavel.codebeamer.utils.diff;

import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

/**
 * Parses a unified diff line by line and collects statistics about added and removed lines.
 */
public class UniDiffParser {

	protected DiffStats stats = new DiffStats();
	protected int lineno = 0;
	private boolean removeFileNamePrefix = false;

	public static class DiffStats implements Cloneable {
		public int linesAdded = 0;
		public int linesRemoved = 0;

		public int getLinesAdded() {
			return linesAdded;
		}

		public int getLinesRemoved() {
			return linesRemoved;
		}

		public void add(DiffStats other) {
			this.linesAdded += other.linesAdded;
			this.linesRemoved += other.linesRemoved;
		}

		public void reset() {
			linesAdded = 0;
			linesRemoved = 0;
		}

		@Override
		public String toString() {
			return "DiffStats[linesAdded=" + this.linesAdded + ", linesRemoved=" + this.linesRemoved + "]";
		}

		@Override
		protected DiffStats clone() throws CloneNotSupportedException {
			return (DiffStats) super.clone();
		}

	}

	// a diff header shows something like: "+++ filename", where filename
	// can be followed by <TAB> and a date
	private static final String FILE_SEPARATOR = "+++ ";

	public DiffStats getStats() {
		return this.stats;
	}

	public UniDiffParser clearStats() {
		this.stats = new DiffStats();
		return this;
	}

	public void parse(String unidiff) {
		clearStats();
		// lineno counts lines already handled, so it is 0 while the first line is being parsed.
		lineno = 0; // before reading the first line
		// A blank or null diff yields zero stats and no callbacks.
		if (StringUtils.isBlank(unidiff)) {
			return;
		}
		Scanner scanner = new Scanner(unidiff);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			parseLine(line);
			lineno++;

		}
	}

	/**
	 * whether the prefix is removed from a filename after the +++ line
	 */
	public boolean isRemoveFileNamePrefix() {
		return this.removeFileNamePrefix;
	}

	/**
	 * whether to remove prefix (a/|b/|u/) from a filename after the +++ line
	 * 
	 * @param removeFileNamePrefix
	 * @return this parser
	 */
	public UniDiffParser setRemoveFileNamePrefix(boolean removeFileNamePrefix) {
		this.removeFileNamePrefix = removeFileNamePrefix;
		return this;
	}

	public static enum LineType {
		/** empty line */
		Empty,
		/** line of a file-header (--- or +++) */
		FileHeader,
		/** line not needed to patch something */
		OtherAnnotation,
		/** index starting with @@ */
		Index,
		/** unchanged line */
		Unchanged,
		/** new line to be added */
		Added,
		/** line to be removed */
		Removed,
		EndOfFile
	}

	protected void parseLine(String line) {
		if (line.length()==0) {
			onLine(line, LineType.Empty);
			return;
		}
		
		// A +++ line first reports a new file and then also falls through to be classified as a
		// FileHeader.
		if (line.startsWith(FILE_SEPARATOR)) {
			String fileName = getFileName(line);
			onNewFile(fileName, line);
		}

		// Header and @@ checks come before the first-character switch, so "--- " and "+++ " lines
		// are never counted as removed or added.
		if (line.startsWith("--- ") || line.startsWith(FILE_SEPARATOR)) {
			onLine(line, LineType.FileHeader);
		} else if (line.startsWith("@@ ")) {
			onLine(line, LineType.Index);
		} else if (line.startsWith("\\ ")) {
			onLine(line, LineType.EndOfFile);
		} else {
			switch (line.charAt(0)) {
			case '\t':
			case ' ':
				onLine(line, LineType.Unchanged);
				break;
			case '+':
				onLine(line, LineType.Added);
				if (this.stats != null) {
					this.stats.linesAdded++;
				}
				break;
			case '-':
				onLine(line, LineType.Removed);
				if (this.stats != null) {
					this.stats.linesRemoved++;
				}
				break;
			default:
				onLine(line, LineType.OtherAnnotation);
				break;
			}
		}
	}

	protected void onLine(String line, LineType lineType) {
	}

	protected String getFileName(String line) {
		String name = null;
		if (StringUtils.startsWith(line, FILE_SEPARATOR)) {
			line = StringUtils.substringAfter(line, FILE_SEPARATOR);
			// Text after a tab, such as a date, is not part of the name.
			int tabOff = line.indexOf('\t');
			if (tabOff != -1) {
				name = line.substring(0, tabOff).trim();
			} else {
				name = line.trim();
			}
			// Exactly two characters are stripped, e.g. "b/src/A.java" becomes "src/A.java"; a
			// name of two characters or fewer is left unchanged.
			if (isRemoveFileNamePrefix() && name.length() > 2) {
				name = name.substring(2).trim();
			}
		}
		return name;
	}

	protected void onNewFile(String fileName, String line) {
	}

	public static DiffStats getStatistics(String unidiff) {
		UniDiffParser parser = new UniDiffParser();
		parser.parse(unidiff);
		return parser.getStats();
	}
}

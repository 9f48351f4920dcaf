package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Collects the directory entries from a CVS listing output.
 */
public class ScmCvsListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {
	private static final Logger logger = Logger.getLogger(ScmCvsListConsumer.class);

	/**
	 * Grows for the life of the consumer; getEntries hands out this same list, not a copy.
	 */
	private List<ScmDirEntry> entries = new ArrayList<ScmDirEntry>();

	/**
	 * Changes as the listing goes on: each directory header replaces it, so later file lines are
	 * placed under the last directory seen.
	 */
	private String repositoryPath;

	private SimpleDateFormat dateFormat;

	public ScmCvsListConsumer(String repositoryPath) {
		this.repositoryPath = repositoryPath;
		this.dateFormat = getDateFormat();
	}

	/**
	 * Return the date format.
	 * @return the GMT date format of the CVS entry dates
	 */
	protected SimpleDateFormat getDateFormat() {
		TimeZone utc_tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat df;
		// Locale.US keeps the English day and month names parseable whatever the default locale
		// is, e.g. "Fri Sep 18 00:46:28 2009".
		df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);	// Format for CVS
		// Entry dates are read as GMT, so the parsed Date is not shifted by the server time zone.
		df.setTimeZone(utc_tz);
		return df;
	}

	@Override
	public void consumeLine(String line) {
		super.consumeLine(line);

		// line is sub-dir
		if (line.startsWith("Directory ")) {
			// Takes everything after the first space, so directory names that contain spaces stay
			// whole; a bare "Directory " gives null, and replace then passes null on.
			String path = StringUtils.trimToNull(StringUtils.substringAfter(line, " "));
			path = StringUtils.replace(path, "\\", "/");
			String filename = StringUtils.substringAfterLast(path, "/");
			// With no slash in the path, substringAfterLast gives "", so the whole path becomes
			// the name.
			if (StringUtils.isEmpty(filename))
				filename = path;

			ScmDirEntry dirEntry = new ScmDirEntry();
			dirEntry.setKind("dir");
			dirEntry.setName(filename);
			dirEntry.setRelativePath(path);
			entries.add(dirEntry);

			// File lines that follow are now resolved relative to this directory.
			repositoryPath = path;
		}

		// line is entry inside repository
		else
			if (line.endsWith(":")) {
				String path = StringUtils.trimToNull(StringUtils.substringBeforeLast(line, ":"));
				path = StringUtils.replace(path, "\\", "/");
				// Drops the first path segment, e.g. "root/src/util:" becomes "src/util"; a header
				// with no slash gives "" and adds no entry.
				path = StringUtils.substringAfter(path, "/");

				if (StringUtils.isNotEmpty(path)) {
					String filename = StringUtils.substringAfterLast(path, "/");
					if (StringUtils.isEmpty(filename))
						filename = path;

					ScmDirEntry dirEntry = new ScmDirEntry();
					dirEntry.setKind("dir");

					dirEntry.setName(filename);
					dirEntry.setRelativePath(path);
					entries.add(dirEntry);

					repositoryPath = path;
				}
			}

			// line is a line from CVS listing
			else {
				ScmDirEntry dirEntry = getDirEntry(line);

				if (dirEntry != null)
					entries.add(dirEntry);
			}

	}

	@Override
	public List<ScmDirEntry> getEntries() {
		return entries;
	}

	/**
	 * Return the entry for the given line or null if the line is no entry line.
	 * Entry lines usually are of the format:
	 * <pre>
	 * 	/c++/1.60/Fri Sep 18 00:46:28 2009//
	 * </pre>
	 *
	 * But some lines are directories:
	 * <pre>
	 * 	D/Makefile////
	 * </pre>
	 *
	 * @param line a CVS line entry
	 * @return the directory entry for that line
	 */
	protected ScmDirEntry getDirEntry(String line) {
		// Empty fields are skipped, so "D/Makefile////" counts two tokens and "/c++/1.60/Fri Sep
		// 18 00:46:28 2009//" counts three.
		StringTokenizer st = new StringTokenizer(line, "/", false);
		int count = st.countTokens();

		// Checked before the "D" case, so a line with three or more fields is always taken as a
		// file, even if it starts with "D".
		if (count >= 3) {
			String filename	= st.nextToken();
			String revision	= st.nextToken();
			String date		= st.nextToken();

			ScmDirEntry entry = new ScmDirEntry();

			entry.setRevision(revision);
			entry.setKind("file");
			entry.setName(filename);

			// set the path
			if (repositoryPath != null && repositoryPath.length() != 0)
				entry.setRelativePath(repositoryPath + '/' + filename);
			else
				entry.setRelativePath(filename);

			// A bad date is only logged; the entry is still returned, without a date.
			try {
				entry.setDate(dateFormat.parse(date));
			} catch (ParseException ex) {
				logger.warn("Couldn't parse <" + date + "> as date line <" + line + ">");
			}

			return entry;
		}

		// this might be a directory
		if (count > 1 && line.startsWith("D")) {
			st.nextToken();		// D
			String filename = st.nextToken();

			ScmDirEntry entry = new ScmDirEntry();

			entry.setKind("dir");
			entry.setName(filename);

			// set the path
			if (repositoryPath != null && repositoryPath.length() != 0)
				entry.setRelativePath(repositoryPath + '/' + filename);
			else
				entry.setRelativePath(filename);

			return entry;
		}

		return null;
	}
}

/*
 * Turns the line-by-line output of an hg log run, formatted by the template or style defined here,
 * into ScmChangeSet objects. Each line goes through consumeLine, which advances a LogParserState
 * machine by the line's prefix and hands the line to the matching process method. Those methods
 * fill the shared currentChange, concatComment and fileChangeCache. A "<<<" line closes a
 * changeset: its cached files are attached, and it is appended to the list and passed to the
 * handler, whichever is set. finished is called after the last line and forwards the end signal to
 * the handler once.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses the output lines of the hg log command into {@link ScmChangeSet} instances.
 * 
 * Each {@link ScmChangeSet} instance is passed to {@link ScmChangeLogHandler#handleLogEntry(ScmChangeSet)}.
 *
 */
public class ScmHgLogConsumer implements OutputStreamLineConsumer
{
	private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);
	/**
	 * Parses hg isodate values, a date, hour:minute and a numeric zone offset; Locale.US keeps
	 * parsing independent of the default locale.
	 */
	private final SimpleDateFormat dateFormatWithTimeZone;

	private List<ScmChangeSet> changeLog;

	/**
	 * Files of the changeset being read, keyed by path; the TreeMap hands them to addEntry sorted
	 * by path, and a repeated path replaces the earlier entry.
	 */
	private TreeMap<String, ScmChangeFile> fileChangeCache = new TreeMap<String, ScmChangeFile>();

	private ScmChangeLogHandler logHandler;

	// Concatenated comment
	private String concatComment = null;
	
	/**
	 * Each changeset starts after a blank line, the comment ends at "===" and the whole record
	 * ends at "<<<"; the parser relies on these markers.
	 */
	public static final String template =
		"\nrev {rev}\n" +
		"author {author}\n" +
		"date {date|isodate}\n" +
		"branch {branches}\n" +
		"tag {tags}\n" +
		"comment {desc|tabindent}\n===\n" +
		"file {files}\n" +
		"added {file_adds}\n" +
		"removed {file_dels}\n" +
		"copied {file_copies}\n<<<\n";
	
	/**
	 * Gives each file list item its own line with a prefix ("%" changed, "+" added, "-" removed,
	 * ">" copied), matching the item prefixes in LogParserState.
	 */
	public static final String style =
		"file = '%{file}\\n'\n" + 
		"file_add = '+{file_add}\\n'\n" + 
		"file_del = '-{file_del}\\n'\n" + 
		"file_copy = '>{file_copy}\\n'\n" +
		"changeset = '" + 
		"\\nrev {rev}\\n" +
		"author {author}\\n" +
		"date {date|isodate}\\n" +
		"branch {branches}\\n" +
		"tag {tags}\\n" +
		"comment {desc|tabindent}\\n===\\n" +
		"file {files}\\n" +
		"added {file_adds}\\n" +
		"removed {file_dels}\\n" +
		"copied {file_copies}\\n<<<\\n" +
		"'";

	/**
	 * When true, file lists are read as prefixed items, one per line; when false, as a
	 * space-separated list on the "file" line.
	 */
	private boolean useStyle = true;

	/**
	 * Each constant knows the prefix that opens its line and, for the file states, the prefix of
	 * its per-item lines.
	 */
	private enum LogParserState
	{
		GET_REVISION(0, "rev "), GET_AUTHOR(1 , "author "), GET_DATE(2, "date "), GET_BRANCH(3, "branch "),
		GET_TAG(4, "tag "), GET_COMMENT(5, "comment "),
		GET_FILE(7, "file ", "%"), GET_FILE_ADD(8, "added ", "+"),
		GET_FILE_REMOVE(9, "removed ", "-"), GET_FILE_COPY(10, "copied ", ">");

		private int order;
		private String statePrefix;
		private String itemPrefix = null;
		
		/**
		 * Returns the constant at position oldOrder + 1, or GET_REVISION when that runs past the
		 * end of values().
		 */
		private LogParserState findNextStateByOrder(final int oldOrder) {
			final LogParserState[] values = LogParserState.values();
			if (values.length > oldOrder + 1) {
				return values[oldOrder + 1];
			} else {
				return values[0];
			}
		}

		/**
		 * Tries the constant found from order first, then scans every constant's prefix, and falls
		 * back to GET_REVISION when nothing matches.
		 */
		public LogParserState getNextState(final String line) {
			final LogParserState newState = findNextStateByOrder(order);
			
			// Blank lines, such as the one before each "rev", keep the current state.
			if (line.length() == 0) {
				return this;
			}
			
			// Tab-indented continuation lines and the closing "===" stay in the comment state so
			// processGetComment can collect them.
			if (this == GET_COMMENT && (line.startsWith("\t") || line.equals("==="))) {
				return this;
			}

			// Item lines and "<<<" keep a file state, so "<<<" arrives while still in
			// GET_FILE_COPY and closes the changeset there.
			if (isMultilineFileState(line)) {
				return this;
			}
			
			if (line.startsWith(newState.getStatePrefix())) {
				return findNextStateByOrder(order);
			} else {
				final LogParserState[] values = LogParserState.values();
				for (final LogParserState lps : values) {
					if (line.startsWith(lps.getStatePrefix())) {
						return lps;
					}
				}
			}
			
			return LogParserState.GET_REVISION;
		}

		/**
		 * True for a line starting with this state's item prefix, or for "<<<"; states without an
		 * item prefix only match "<<<".
		 */
		private boolean isMultilineFileState(final String line) {
			if (getItemPrefix() != null && line.startsWith(getItemPrefix())) {
				return true;
			}

			if (line.equals("<<<")) {
				return true;
			}

			return false;
		}

		public String getStatePrefix() {
			return statePrefix;
		}

		public String getItemPrefix() {
			return itemPrefix;
		}

		private LogParserState(final int order, final String statePrefix) {
			this.order = order;
			this.statePrefix = statePrefix;
		}

		private LogParserState(final int order, final String statePrefix, final String itemPrefix) {
			this.order = order;
			this.statePrefix = statePrefix;
			this.itemPrefix = itemPrefix;
		}
	}

	private LogParserState parserState = LogParserState.GET_REVISION;

	private ScmChangeSet currentChange = null;

	public ScmHgLogConsumer(final ScmChangeLogHandler logHandler, final List<ScmChangeSet> changeLog, final boolean useStyle)
	{
		// The format is built per instance, so consumers do not share one parser.
		this.dateFormatWithTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.US);

		this.logHandler = logHandler;
		this.changeLog = changeLog;
		this.useStyle = useStyle;
	}

	@Override
	public void consumeLine(String line)
	{
		if (logger.isTraceEnabled())
			logger.trace(line);

		try
		{
			// The state is updated before dispatch, so each process method sees the state that
			// matches the current line.
			parserState = parserState.getNextState(line);
			
			switch(parserState)
			{
			case GET_FILE:
			case GET_FILE_ADD:
			case GET_FILE_REMOVE:
			case GET_FILE_COPY:
				processGetFile(line);
				break;
			case GET_REVISION:
				processGetRevision(line);
				break;
			case GET_DATE:
				processGetDate(line);
				break;
			case GET_COMMENT:
				processGetComment(line);
				break;
			case GET_AUTHOR:
				processGetAuthor(line);
				break;
			// Branch and tag lines change the state but their values are not stored.
			default:
				break;
			}

		}
		catch (final Throwable ex)
		{
			// A failing line is logged and dropped; the consumer keeps reading the following
			// lines.
			logger.warn("Exception in the hg changelog consumer.", ex);
		}
	}

	/**
	 * Add entry to the change log.
	 *
	 * @param entry the log entry.
	 * @param files the {@link ScmChangeFile} instances.
	 */
	private void addEntry(final ScmChangeSet entry, final Collection<ScmChangeFile> files)
	{
		// A changeset without an author line is dropped along with its files.
		if (entry.getAuthor() == null) {
			return;
		}

		Collection changedFiles = entry.getChangedFiles();

		if (changedFiles == null) {
			changedFiles = new ArrayList<Object>();
			entry.setChangedFiles(changedFiles);
		}

		// Files are appended to any list the entry already holds.
		changedFiles.addAll(files);

		// Add entry to the change log list and pass it to the handler, whichever of them is set.
		if (changeLog != null) {
			changeLog.add(entry);
		}

		if (logHandler != null) {
			logHandler.handleLogEntry(entry);
		}
	}

	@Override
	public void finished()
	{
		if (logHandler != null) {
			logHandler.finished();
			// Cleared so a second call does not repeat the signal and later entries no longer
			// reach the handler.
			logHandler = null;
		}
	}


	//---------------------------------------------------------------------------------------------
	private void processGetFile(final String line) {

		if (line.startsWith(parserState.getStatePrefix())) {
			final String files = StringUtils.trimToEmpty(StringUtils.substringAfter(line, parserState.getStatePrefix()));
			// With the style, the "file" line carries only the first item, for example "file
			// %a.txt" gives "a.txt"; the rest come as "%..." lines.
			if (useStyle) {
				final String file = StringUtils.substringAfter(files, parserState.getItemPrefix());
				file.replace("\\", "/");
				createChangeFile(file);
			}
 			else {
				// Without the style, "file a.txt b.txt" yields two files.
				final StringTokenizer tokenizer = new StringTokenizer(files.trim(), " ", false);
				while(tokenizer.hasMoreTokens()) {
					final String file = tokenizer.nextToken();
					file.replace("\\", "/");
					createChangeFile(file);
				}
			}

		} else if (line.startsWith(parserState.getItemPrefix())) {
			final String file = StringUtils.trimToEmpty(StringUtils.substringAfter(line, parserState.getItemPrefix()));
			createChangeFile(file);

		} else if (line.equals("<<<")) {
			// Closes the record and empties the cache so the next changeset starts with no files.
			addEntry(getCurrentChange(), fileChangeCache.values());
			fileChangeCache.clear();
		}
	}

	// Creates a ScmChangeFile for a changed file, or updates the action of an already cached one
	private void createChangeFile(final String file) {
		if (file != null && file.length() > 0) {
			if (parserState == LogParserState.GET_FILE) {
				final ScmChangeFile changeFile = new ScmChangeFile();
				changeFile.setPath(file);
				changeFile.setNewRevision(getCurrentChange().getRevision());
				try {
					// A numeric revision gives the previous number as old revision, for example
					// "12" gives "11"; a non-numeric one leaves the old revision unset.
					final int newVersion = Integer.parseInt(getCurrentChange().getRevision());
					changeFile.setOldRevision(Integer.toString(newVersion - 1));
				} catch (final Exception ex) {
				}
				// Every listed file starts as "M"; the added, removed and copied lines may change
				// this afterwards.
				changeFile.setAction("M");
				fileChangeCache.put(file, changeFile);
			} else if(parserState == LogParserState.GET_FILE_ADD) {
				findChangeFileByName(file, "A");
			} else if(parserState == LogParserState.GET_FILE_REMOVE) {
				findChangeFileByName(file, "D");
			} else if(parserState == LogParserState.GET_FILE_COPY) {
				findChangeFileByName(file, "R");
			}
		}
	}

	// Looks a ChangeFile up by its name, and sets the action type.
	private void findChangeFileByName(final String file, final String action) {
		// Only files already cached from the "file" line are updated; other names are ignored.
		if (fileChangeCache.containsKey(file)) {
			final ScmChangeFile changeFile = fileChangeCache.get(file);
			changeFile.setAction(action);
		}
	}


	//---------------------------------------------------------------------------------------------
	private void processGetRevision(final String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			final String revision = line.substring(parserState.getStatePrefix().length());

			// A bare "rev " line does not start a new changeset, so later lines go on filling the
			// previous one.
			if (revision.length() > 0) {
				setCurrentChange(new ScmChangeSet());
				getCurrentChange().setRevision(revision);
			}
		}
	}


	//---------------------------------------------------------------------------------------------
	private void processGetDate(final String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			final String dateString = line.substring(parserState.getStatePrefix().length());
			try {
				final DateFormat dateFormat = dateFormatWithTimeZone;
				final Date date = dateFormat.parse(dateString);
				getCurrentChange().setDate(date);
			} catch (final ParseException ex) {
				// On a parse failure the changeset keeps no date and parsing goes on.
				logger.warn("Couldn't parse date <" + dateString + ">");
			}
		}
	}


	//---------------------------------------------------------------------------------------------
	private void processGetComment(final String line) {

		if (line.startsWith(parserState.getStatePrefix())) {
			// Starts a new comment and drops any text left over from a comment that never reached
			// "===".
			concatComment = line.substring(parserState.getStatePrefix().length());

		} else if (line.startsWith("\t")) {
			// tabindent prefixes continuation lines with a tab, so "comment fix" followed by
			// "\tmore" gives "fix\nmore".
			concatComment += "\n" + line.substring(1);

		} else if (line.equals("===")) {
			getCurrentChange().setMessage(concatComment);
			concatComment = null;
		}
	}


	//---------------------------------------------------------------------------------------------
	/**
	 * @return the hard coded format template.
	 */
	public String getTemplate()
	{
		// Holds the same text as the template constant.
		return "\nrev {rev}\n" +
		"author {author}\n" +
		"date {date|isodate}\n" +
		"branch {branches}\n" +
		"tag {tags}\n" +
		"comment {desc|tabindent}\n===\n" +
		"file {files}\n" +
		"added {file_adds}\n" +
		"removed {file_dels}\n" +
		"copied {file_copies}\n<<<\n";
	}


	//---------------------------------------------------------------------------------------------
	private void processGetAuthor(final String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			final String author = line.substring(parserState.getStatePrefix().length());
			getCurrentChange().setAuthor(author);
		}
	}


	//---------------------------------------------------------------------------------------------
	private ScmChangeSet getCurrentChange() {
		// Stays null until the first non-empty "rev" line, so author, date, comment or file lines
		// that come before it fail and are caught in consumeLine.
		return currentChange;
	}

	private void setCurrentChange(final ScmChangeSet currentChange) {
		this.currentChange = currentChange;
	}
}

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
 * Parses the modification data.
 */
public class ScmHgLogConsumer implements OutputStreamLineConsumer {

	/**
	 * Logs through the AbstractExeScmProvider category, not this class.
	 */
	private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);

	public static final String HG_ISODATE_FORMAT = "yyyy-MM-dd HH:mm Z";

	/** A date format for parsing dates 'The isodate filter has a special format, with date and time separated by a space instead of a "T"'. */
	private final SimpleDateFormat dateFormatWithTimeZone = new SimpleDateFormat(HG_ISODATE_FORMAT, Locale.US);

	private List<ScmChangeSet> changeLog;
	private TreeMap<String, ScmChangeFile> fileChangeCache = new TreeMap<String, ScmChangeFile>();
	private ScmChangeLogHandler logHandler;
	private String concatComment = null;

	/**
	 * This template must match LogParserState. Every changeset starts with "rev ", comment lines
	 * are tab-indented and end with "===", and the record ends with "<<<". Per-file items start
	 * with "%", "+", "-" or ">".
	 */
	public static final String style = "file = '%{file}\\n'\n" +
			"file_add = '+{file_add}\\n'\n" +
			"file_del = '-{file_del}\\n'\n" +
			"file_copy = '>{file_copy}\\n'\n" +
			"changeset = '\\nrev {node}\\n" +
			"parents {parents}\\n" +
			"author {author}\\n" +
			"date {date|isodate}\\n" +
			"branch {branches}\\n" +
			"tag {tags}\\n" +
			"comment {desc|tabindent}\\n===\\n" +
			"file {files}\\n" +
			"added {file_adds}\\n" +
			"removed {file_dels}\\n" +
			"copied {file_copies}\\n<<<\\n'";

	/**
	 * Declaration order is the expected line order. findNextStateByOrder indexes values() by
	 * order, so order must equal the ordinal.
	 */
	private enum LogParserState {
		GET_REVISION(0, "rev "),
		GET_PARENTS(1, "parents"),
		GET_AUTHOR(2, "author "),
		GET_DATE(3, "date "),
		GET_BRANCH(4, "branch "),
		GET_TAG(5, "tag "),
		GET_COMMENT(6, "comment "),
		GET_FILE(7, "file ", "%"),
		GET_FILE_ADD(8, "added ", "+"),
		GET_FILE_REMOVE(9, "removed ", "-"),
		GET_FILE_COPY(10, "copied ", ">");

		private int order;
		private String statePrefix;
		private String itemPrefix = null;

		private LogParserState findNextStateByOrder(int oldOrder) {
			LogParserState[] values = LogParserState.values();
			if (values.length > oldOrder + 1) {
				return values[oldOrder + 1];
			}
			// After the last state it wraps back to GET_REVISION.
			return values[0];
		}

		/**
		 * Returns the new state.
		 *
		 * @param line the line read from the log
		 * @return the state that handles the line
		 */
		public LogParserState getNextState(String line) {
			// The expected next state is tried first. The full scan below only runs for lines that
			// come out of order.
			LogParserState newState = findNextStateByOrder(order);

			// Empty lines keep the state, so a blank line from the template's leading "\n" changes
			// nothing.
			if (line.length() == 0) {
				// keep the actual state
				return this;
			}

			// Continuation lines of a comment, and its closing "===", stay in GET_COMMENT. A
			// comment line that begins with a state prefix would otherwise switch state.
			if (this == GET_COMMENT
					&& (line.startsWith("\t") || line.equals("==="))) {
				// keep the actual state
				return this;
			}

			if (isMultilineFileState(line)) {
				// keep the actual state
				return this;
			}

			if (line.startsWith(newState.getStatePrefix())) {
				return findNextStateByOrder(order);
			}

			LogParserState[] values = LogParserState.values();
			for (LogParserState lps : values) {
				if (line.startsWith(lps.getStatePrefix())) {
					return lps;
				}
			}

			// can't determine the state, fall back to waiting for a revision line
			return GET_REVISION;
		}

		private boolean isMultilineFileState(String line) {
			if (getItemPrefix() != null && line.startsWith(getItemPrefix())) {
				return true;
			}

			// "<<<" keeps the current file state so that processGetFile can close the changeset.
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

		private LogParserState(int order, String statePrefix) {
			this.order = order;
			this.statePrefix = statePrefix;
		}

		private LogParserState(int order, String statePrefix, String itemPrefix) {
			this.order = order;
			this.statePrefix = statePrefix;
			this.itemPrefix = itemPrefix;
		}
	}

	private LogParserState parserState = LogParserState.GET_REVISION;

	private ScmChangeSet currentChange = null;

	private List<String> currentParents = null;

	/**
	 * Creates a new Mercurial log consumer.
	 */
	public ScmHgLogConsumer(ScmChangeLogHandler logHandler, List<ScmChangeSet> changeLog) {
		this.logHandler = logHandler;
		this.changeLog = changeLog;
	}

	/**
	 * Consumes a line of the modification list.
	 */
	public void consumeLine(String line) {
		if (logger.isTraceEnabled()) {
			logger.trace(line);
		}
		// Any failure on a line is logged and swallowed, so one bad changeset does not stop
		// parsing. A missing "rev" line leaves currentChange null, and the later setters then
		// throw here.
		try {
			parserState = parserState.getNextState(line);

			switch (parserState) {
				case GET_FILE:
				case GET_FILE_ADD:
				case GET_FILE_REMOVE:
				case GET_FILE_COPY:
					processGetFile(line);
					break;
				case GET_REVISION:
					processGetRevision(line);
					break;
				case GET_PARENTS:
					processGetParents(line);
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
				case GET_BRANCH:
					processGetBranch(line);
					break;
				case GET_TAG:
					processGetTag(line);
					break;
				default:
					break;
			}
		} catch (Throwable ex) {
			logger.warn("Exception in the hg changelog consumer.", ex);
		}
	}

	private void addEntry(ScmChangeSet entry, Collection<ScmChangeFile> files) {

		// the author is always filled when is a valid entry
		if (entry.getAuthor() == null) {
			return;
		}

		Collection changedFiles = entry.getChangedFiles();
		if (changedFiles == null) {
			// create the list for the changed files
			changedFiles = new ArrayList<ScmChangeFile>();
			entry.setChangedFiles(changedFiles);
		}

		changedFiles.addAll(files);

		if (changeLog != null) {
			changeLog.add(entry);
		}

		if (logHandler != null) {
			logHandler.handleLogEntry(entry);
		}
	}

	/**
	 * The handler is cleared after its first notification, so repeat calls do nothing.
	 */
	public void finished() {
		if (logHandler != null) {
			logHandler.finished();
			logHandler = null;
		}
	}

	/**
	 * Processes a file change line or the end of a change set.
	 * 
	 * @param line the line to check
	 */
	private void processGetFile(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String files = StringUtils.trimToEmpty(StringUtils.substringAfter(line, parserState.getStatePrefix()));
			String file = StringUtils.substringAfter(files, parserState.getItemPrefix());
			// The String result is thrown away, so this path keeps its original separators.
			file.replace("\\", "/");
			createChangeFile(file);
		} else if (line.startsWith(parserState.getItemPrefix())) {
			String file = StringUtils.trimToEmpty(StringUtils.substringAfter(line, parserState.getItemPrefix()));
			createChangeFile(file);
		} else if (line.equals("<<<")) {
			// collection of info in order to create a single entry
			addEntry(getCurrentChange(), fileChangeCache.values());
			// Clearing after each "<<<" keeps files from leaking into the next changeset. The
			// entry already holds its own copies via addAll.
			fileChangeCache.clear();
		}
	}

	private void createChangeFile(String file) {
		if (file != null && file.length() > 0) {
			// Only "%" items create a change file, with action "M". Added, removed and copied
			// items only relabel an entry of the same path that is already cached, and are
			// otherwise ignored.
			if (parserState == LogParserState.GET_FILE) {
				ScmChangeFile changeFile = new ScmChangeFile();
				changeFile.setPath(file);
				changeFile.setNewRevision(getCurrentChange().getRevision());
				List<String> parentList = getCurrentParents();
				if (parentList != null && !parentList.isEmpty()) {
					changeFile.setOldRevision(parentList.get(0));
				} else {
					// if no parent is found, use the previous revision number of the current node
					try {
						// The fallback only works when the revision is numeric, for example "12"
						// gives old revision "11". Otherwise no old revision is set.
						int version = Integer.parseInt(getCurrentChange().getRevision());
						changeFile.setOldRevision(Integer.toString(version - 1));
					} catch (Exception ex) { }
				}
				changeFile.setAction("M");

				// Keyed by path, so a repeated path replaces the earlier one. The TreeMap hands
				// files to the entry sorted by path.
				fileChangeCache.put(file, changeFile);
			} else if (parserState == LogParserState.GET_FILE_ADD) {
				findChangeFileByName(file, "A");
			} else if (parserState == LogParserState.GET_FILE_REMOVE) {
				findChangeFileByName(file, "D");
			} else if (parserState == LogParserState.GET_FILE_COPY) {
				findChangeFileByName(file, "R");
			}
		}
	}

	private void findChangeFileByName(String file, String action) {
		if (fileChangeCache.containsKey(file)) {
			ScmChangeFile changeFile = fileChangeCache.get(file);
			changeFile.setAction(action);
		}
	}

	/**
	 * Checks if the given line is a revision line.
	 * 
	 * @param line the line to check
	 */
	private void processGetRevision(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String revision = line.substring(parserState.getStatePrefix().length());

			if (revision.length() > 0) {
				// A "rev" line with nothing after it keeps the previous currentChange.
				setCurrentChange(new ScmChangeSet());
				getCurrentChange().setRevision(revision);
			}
		}
	}

	/**
	 * Checks if the given line is a parents line.
	 * 
	 * @param line the line to check
	 */
	private void processGetParents(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String parents = StringUtils.trim(line.substring(parserState.getStatePrefix().length()));

			// Default value
			List<String> parentList = new ArrayList<String>(2);

			if (parents.length() > 0) {
				StringTokenizer st = new StringTokenizer(parents);
				while (st.hasMoreElements()) {
					String parent = st.nextToken();
					// Parents are expected as "rev:node". "-1:..." marks a missing parent and is
					// skipped. Tokens without ':' or with a non-numeric revision are dropped.
					int off = parent.indexOf(':');

					if (off != -1) {
						// a parent with revision number -1 means there is no parent
						try {
							int version = Integer.parseInt(parent.substring(0, off));
							if (version != -1) {
								parentList.add(parent.substring(off + 1).trim());
							}
						} catch (NumberFormatException ex) { }
					}
				}
			} else {
				// if no parent is found, use the previous revision number of the current node
				try {
					int version = Integer.parseInt(getCurrentChange().getRevision());
					parentList.add(Integer.toString(version - 1));
				} catch (Exception ex) { }
			}

			setCurrentParents(parentList);
		}
	}

	/**
	 * Checks if the given line is a date line.
	 * 
	 * @param line the line to check
	 */
	private void processGetDate(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String dateString = line.substring(parserState.getStatePrefix().length());

			try {
				final DateFormat dateFormat = dateFormatWithTimeZone;

				Date date = dateFormat.parse(dateString);

				getCurrentChange().setDate(date);

			} catch (ParseException ex) {
				logger.warn("Couldn't parse date <" + dateString + ">");
			}
		}
	}

	/**
	 * Checks if the line has a comment.
	 */
	private void processGetComment(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			concatComment = line.substring(parserState.getStatePrefix().length());
		} else if (line.startsWith("\t")) {
			// Each tab-indented line adds one line to the message with its tab removed. This
			// assumes a "comment " line came first; otherwise the text starts with "null".
			concatComment += "\n" + line.substring(1);
		} else if (line.equals("===")) {
			getCurrentChange().setMessage(concatComment);
			concatComment = null;
		}
	}

	private void processGetBranch(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String branch = line.substring(parserState.getStatePrefix().length());

			if (StringUtils.isBlank(branch)) {
				// An empty branch field stands for the "default" branch.
				branch = "default";
			}

			getCurrentChange().setBranch(branch);
		}
	}

	private void processGetTag(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String tags = line.substring(parserState.getStatePrefix().length());

			getCurrentChange().setTag(tags);
		}
	}

	private void processGetAuthor(String line) {
		if (line.startsWith(parserState.getStatePrefix())) {
			String author = line.substring(parserState.getStatePrefix().length());

			getCurrentChange().setAuthor(author);
		}
	}

	/**
	 * Returns the current change.
	 * 
	 * @return the current change
	 */
	private ScmChangeSet getCurrentChange() {
		return currentChange;
	}

	/**
	 * Sets the current change.
	 * 
	 * @param currentChange the current change
	 */
	private void setCurrentChange(ScmChangeSet currentChange) {
		this.currentChange = currentChange;
	}

	public List<String> getCurrentParents() {
		return currentParents;
	}

	public void setCurrentParents(List<String> currentParents) {
		this.currentParents = currentParents;
	}

}

/*
 * Turns the line-by-line output of a cvs log run into change sets, one per file revision, using a
 * small state machine. consumeLine dispatches each line on the status field. A file header line
 * starts a file, and a revision line records the revision. The date line gives the date, author
 * and dead state. Later lines gather the commit message until a separator or end-of-file line
 * passes the finished change to addEntry. currentChange and currentFile carry the revision being
 * built between calls, so lines must arrive in output order, and finished is called once the
 * output ends.
 */
package com.oblavel.codebeamer.scm.provider.cvs;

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
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses cvs log output and sends it to ScmChangeLogHandler.
 *
 */
public class CvsChangeLogConsumer implements OutputStreamLineConsumer {
	private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);

	// CVS: 2009/05/07 08:28:19 UTC
	private final SimpleDateFormat dateFormatUtcTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	// CVS: 2007/07/03 07:56:24 -0400
	private final SimpleDateFormat dateFormatWithTimeZone = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);

	/**
	 * Count of leading characters cut from RCS file paths; it applies only when positive and
	 * shorter than the path, so -1 or 0 keeps the full path.
	 */
	private int skipCharactersFromFileName = -1;

	/**
	 * expected CVS changelog items
	 */
	private List<ScmChangeSet> changeLog;

	/**
	 * Receives each finished entry; finished sets it to null, so the handler is told of the end
	 * only once and gets no entries after that.
	 */
	private ScmChangeLogHandler logHandler;

	/**
	 * Parser states: status starts at GET_FILE and moves to GET_REVISION, then GET_DATE, then
	 * GET_COMMENT, back to GET_REVISION on each revision separator, and to GET_FILE on the
	 * end-of-file line.
	 */
	private static final int GET_FILE = 1;
	private static final int GET_DATE = 2;
	private static final int GET_COMMENT = 3;
	private static final int GET_REVISION = 4;

	private static final String START_FILE = "Working file: ";
	private static final String RCS_FILE = "RCS file: ";
	private static final String END_FILE = "=============================================================================";

	private static final String START_REVISION = "----------------------------";
	private static final String REVISION_TAG = "revision ";
	private static final String DATE_TAG = "date: ";
	private static final String BRANCHES_TAG = "branches: ";

	/**
	 * the current status in cvs output
	 */
	private int status = GET_FILE;

	/**
	 * the current change in cvs output
	 */
	private ScmChangeSet currentChange = null;

	private ScmChangeFile currentFile = null;

	public CvsChangeLogConsumer(ScmChangeLogHandler logHandler, List<ScmChangeSet> changeLog, int skipCharactersFromFileName) {
		this.skipCharactersFromFileName = skipCharactersFromFileName;
		this.logHandler = logHandler;
		this.changeLog = changeLog;

		// Dates without an offset are read as UTC; the format with Z takes its zone from the
		// parsed text instead.
		dateFormatUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void consumeLine(String line) {

		if(logger.isTraceEnabled()) {
			logger.trace(line);
		}

		// Any exception from a handler, such as a date line with too few tokens, is logged and
		// that line dropped; status keeps its value, so parsing goes on with the next line.
		try {
			switch (getStatus()) {
				case GET_FILE:
					processGetFile(line);
					break;
				case GET_DATE:
					processGetDate(line);
					break;
				case GET_COMMENT:
					processGetComment(line);
					break;
				case GET_REVISION:
					processGetRevision(line);
					break;
				default:
					throw new IllegalStateException("Unknown state: " + status);
			}
		} catch (Throwable ex) {
			logger.warn("Exception in the cvs changelog consumer.", ex);
		}
	}

	private void addEntry(ScmChangeSet entry, ScmChangeFile file) {
        if(entry.getAuthor()==null) {
            // E.g., do not add when this function was called after reading ------ line at the end of the revision
            return;
        }

        // The file is appended to the set's file list, which is created here when absent; the same
        // entry object then goes both to the list and to the handler.
        Collection changedFiles = entry.getChangedFiles();
        if (changedFiles == null) {
            changedFiles = new ArrayList();
            entry.setChangedFiles(changedFiles);
        }

        changedFiles.add(file);

		if (changeLog != null) {
		    changeLog.add(entry);
		}

		if (logHandler != null) {
			logHandler.handleLogEntry(entry);
		}
	}

	/**
	 * finished to read the changelog
	 */
	@Override
	public void finished() {
		if (logHandler != null) {
			logHandler.finished();
			logHandler = null;
		}
	}

	private void processGetFile(String line) {
		// A Working file line following an RCS header reaches here again through
		// processGetRevision, so the working path replaces the RCS one when both appear.
		if (line.startsWith(START_FILE) || line.startsWith(RCS_FILE)) {
			setCurrentChange(new ScmChangeSet());

			final ScmChangeFile changeFile = new ScmChangeFile();

			boolean isRcsFileName = line.charAt(0) == RCS_FILE.charAt(0);
			final int off = isRcsFileName ? RCS_FILE.length() : START_FILE.length();
			String fileName = line.substring(off, line.length()).replace('\\', '/');
			if (isRcsFileName) {
 				// RCS(/cvsroot/andromda/andromda/Makefile.vm,v)
				fileName = StringUtils.substringBeforeLast(fileName, ",v");
				// For 'RCS file: /cvsroot/x/Makefile.vm,v' the ',v' suffix is cut to give
				// '/cvsroot/x/Makefile.vm', and with a skip of 11 the path becomes 'Makefile.vm'.
				if (skipCharactersFromFileName > 0 && fileName.length() > skipCharactersFromFileName) {
					fileName = fileName.substring(skipCharactersFromFileName);
				}
			}
			changeFile.setPath(fileName);
			setCurrentFile(changeFile);
			setStatus(GET_REVISION);
		}
	}

	private void processGetRevision(String line) {
		if (line.startsWith(REVISION_TAG)) {
			getCurrentFile().setNewRevision(line.substring(REVISION_TAG.length()));
			setStatus(GET_DATE);
		} else if (line.startsWith(START_FILE)) {
			// Probably new file came
			processGetFile(line);
		} else if (line.startsWith(END_FILE)) {
			// A file whose log lists no revisions ends here; its change has no author, so addEntry
			// drops it.
			setStatus(GET_FILE);
			addEntry(getCurrentChange(), getCurrentFile());
		}
	}

	private void processGetDate(String line) {
		if (line.startsWith(DATE_TAG)) {
			// Splitting on spaces and semicolons, 'date: 2009/04/01 19:27:10;  author: someuser;
			// state: dead;' gives date:, the date, the time, author:, someuser, state:, dead, so
			// the fourth token is an offset only when one is present.
			final StringTokenizer tokenizer = new StringTokenizer(line, " ;");
			tokenizer.nextToken();
			// Dashed dates such as 2007-07-03 become 2007/07/03 to fit both formats.
			String dateString = tokenizer.nextToken().replace('-', '/');
			String timeString = tokenizer.nextToken();
			final String timeZoneString = tokenizer.nextToken();

			// 'date: 2009/04/01 19:27:10;  author: someuser;  state: dead;'
			final boolean rfc822TimeZoneFound = (timeZoneString.startsWith("+") || timeZoneString.startsWith("-"));

			String dateAndTimeString = dateString + ' ' + timeString;
			if (rfc822TimeZoneFound) {
				dateAndTimeString += ' ' + timeZoneString;
			}

			try {

				final DateFormat dateFormat = rfc822TimeZoneFound ? dateFormatWithTimeZone : dateFormatUtcTime;
				final Date date = dateFormat.parse(dateAndTimeString);
				getCurrentChange().setDate(date);

			} catch (ParseException ex) {
				// A date that fails to parse leaves the change without a date, but the author and
				// state are still read below.
				logger.warn("Couldn't parse date <" + dateAndTimeString + ">");
			}

			if (rfc822TimeZoneFound) {
				// skip it
				tokenizer.nextToken();
			}

			// Without an offset, the 'author:' token was already taken as timeZoneString, so in
			// both cases the next token is the author name.
			final String author = tokenizer.nextToken();
			getCurrentChange().setAuthor(author);

            tokenizer.nextToken();
            String state = tokenizer.nextToken();

            // A dead state marks the file as deleted with action D; other states leave the action
            // unset.
            if (state.equalsIgnoreCase("dead")) {
                getCurrentFile().setAction("D");
            }

			setStatus(GET_COMMENT);
		}
	}

	private void processGetComment(String line) {
		if (line.startsWith(START_REVISION)) {
			// Save old and start new change set
			addEntry(getCurrentChange(), getCurrentFile());

			setCurrentChange(new ScmChangeSet());

			final ScmChangeFile changeFile = new ScmChangeFile();
			// The next revision of the same file keeps the path but gets a fresh change and file,
			// so revision, date and author are not carried over.
			changeFile.setPath(getCurrentFile().getPath());
			setCurrentFile(changeFile);

			setStatus(GET_REVISION);
		} else if (line.startsWith(END_FILE)) {
			setStatus(GET_FILE);
			addEntry(getCurrentChange(), getCurrentFile());
		} else if (line.startsWith(BRANCHES_TAG)) {
			// skip this
		} else {
			String msg = getCurrentChange().getMessage();

			// Lines are joined with newlines; while the message is still blank a new line replaces
			// it, so leading blank lines do not accumulate.
			if (StringUtils.isBlank(msg)) {
				msg = line;
			} else {
				msg += '\n' + line;
			}

			getCurrentChange().setMessage(msg);
		}
	}

	private ScmChangeFile getCurrentFile() {
		return currentFile;
	}

	private void setCurrentFile(ScmChangeFile currentFile) {
		this.currentFile = currentFile;
	}

	private ScmChangeSet getCurrentChange() {
		return currentChange;
	}

	private void setCurrentChange(ScmChangeSet currentChange) {
		this.currentChange = currentChange;
	}

	private int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
	}

}

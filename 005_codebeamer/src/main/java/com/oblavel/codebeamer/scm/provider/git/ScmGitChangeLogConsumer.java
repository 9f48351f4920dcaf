/*
 * Parses git log output, fed one line at a time, into a list of change sets. A small state machine
 * walks each commit in order: first one semicolon-separated meta line, then message lines up to a
 * separator line, then file-change lines. File lines continue until a line starts with a
 * 40-character hex hash, which falls through and is read as the next meta line. getChangeSets
 * returns the list built so far.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ScmGitChangeLogConsumer implements OutputStreamLineConsumer {
	private static final Logger logger = Logger.getLogger(ScmGitChangeLogConsumer.class);

	private static final int META = 1;
	private static final int MESSAGE = 2;
	private static final int FILES = 3;
	private int status = META;

	private static final String MESSAGE_SEPARATOR = "-#######-";
	private List<ScmChangeSet> changesets = new ArrayList<ScmChangeSet>(1000);
	private ScmChangeSet currentChangeset;
	private StringBuilder message = new StringBuilder();
	private static final Pattern commitPattern = Pattern.compile("^[a-f0-9]{40}.*");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	private NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
	private boolean includeAuthorEmail = false;

	public ScmGitChangeLogConsumer() {
		this(false);
	}

	public ScmGitChangeLogConsumer(boolean includeAuthorEmail) {
		this.includeAuthorEmail = includeAuthorEmail;
	}

	public void consumeLine(String line) {
		switch (status) {
		case FILES:
			if (line.trim().length() == 0) {
				return;
			}
			// A line that begins with a full 40-hex-digit hash is not a file; with no break it
			// falls through to META and starts the next change set.
			if (!commitPattern.matcher(line).matches()) {
				String action = line.substring(0, 1);
				String fileName = line.substring(1).trim();
				ScmChangeFile file = new ScmChangeFile();
				file.setAction(action);
				file.setPath(fileName);
				file.setNewRevision(currentChangeset.getRevision());
				String parents = currentChangeset.getParentRevisions();
				if (parents != null && parents.length() > 0) {
					// Only the first of the space-separated parents becomes the old revision, so
					// the files of a merge commit are compared against its first parent.
					file.setOldRevision(parents.split(" ")[0]);
				}
				currentChangeset.getChangedFiles().add(file);
				break;
			}
		case META:
			// The appended space keeps an empty last field: "r;p;d;" splits into four tokens with
			// author "". Without the space, split would drop the trailing empty string, leave
			// three tokens and reject the line.
			String[] tokens = (line + " ").split(";");
			if (tokens.length < 4) {
				logger.error("Unexpected change set meta format in line <" + line + ">");
				// A bad meta line is skipped and the state stays where it was.
				return;
			}
			String revision = tokens[0];
			String parent = tokens[1];
			String date = tokens[2];
			String author = tokens[3].trim();
			if (tokens.length > 4 && includeAuthorEmail) {
				String authorMail = tokens[4].trim();
				author += " <" + authorMail + ">";
			}
			currentChangeset = new ScmChangeSet();
			currentChangeset.setChangedFiles(new ArrayList<ScmChangeFile>());
			changesets.add(currentChangeset);
			if (changesets.size() % 10000 == 0) {
				logger.info("Already processed " + numberFormat.format(changesets.size()) + " entries");
			}
			currentChangeset.setParentRevisions(parent);
			currentChangeset.setRevision(revision);
			currentChangeset.setAuthor(author);
			try {
				// An unparsable date only logs a warning and leaves the change set without a date.
				currentChangeset.setDate(dateFormat.parse(date));
			} catch (ParseException e) {
				logger.warn("Couldn't parse date <" + date + "> of git log output", e);
			}
			status = MESSAGE;
			break;
		case MESSAGE:
			// The separator must match the whole line exactly, with no surrounding whitespace. The
			// collected message is then trimmed and the buffer cleared for the next commit.
			if (MESSAGE_SEPARATOR.equals(line)) {
				currentChangeset.setMessage(message.toString().trim());
				message.setLength(0);
				status = FILES;
				break;
			}
			if (message.length() != 0) {
				message.append('\n');
			}
			message.append(line);
			break;
		}
	}

	public void finished() {
		// nothing to do
	}

	public List<ScmChangeSet> getChangeSets() {
		logger.info("Processed " + numberFormat.format(changesets.size()) + " entries");
		return changesets;
	}
}

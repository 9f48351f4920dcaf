/*
 * Parses git log output line by line into change sets, using a three-state machine whose state
 * persists between calls. A meta line starts a commit. Message lines follow until the separator
 * line. File lines then follow until the next commit line, which is fed back in as meta. After all
 * lines are fed, the caller reads the result from getChangeSets.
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
	/**
	 * Collects every parsed change set in input order.
	 */
	private List<ScmChangeSet> changesets = new ArrayList<ScmChangeSet>(1000);
	private ScmChangeSet currentChangeset;
	private StringBuilder message = new StringBuilder();
	
	/**
	 * A line starting with 40 lowercase hex characters is a commit meta line.
	 */
	private static final Pattern commitPattern = Pattern.compile("^[a-f0-9]{40}.*");
	
	/**
	 * Each consumer holds its own format instance, so parsing state is not shared between
	 * consumers.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	private NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
	private boolean includeAuthorEmail = false;
	
	public ScmGitChangeLogConsumer() { }
	
	public ScmGitChangeLogConsumer(boolean includeAuthorEmail) {
		this.includeAuthorEmail = includeAuthorEmail;
	}
	
	public void consumeLine(String line) {
		switch (status) {
		case META:
			// The appended space keeps a trailing empty field, because split drops trailing empty
			// strings. For example, "r;p;d;" becomes "r","p","d"," ", which is four tokens, and
			// the author trims to "".
			String[] tokens = (line + " ").split(";"); //workaround - git trims last ';'
			// A malformed line is skipped and the state stays META.
			if(tokens.length < 4) {
				logger.error("Unexpected change set meta format in line <" + line + ">");
				return;
			}
			
			String revision = tokens[0];
			String parent = tokens[1];
			String date = tokens[2];
			String author = tokens[3].trim();
			if(tokens.length > 4 && includeAuthorEmail) {
				String authorMail = tokens[4].trim();
				// An author "a" with mail "m" becomes "a <m>".
				author += " <" + authorMail + ">";
			}
			
			currentChangeset = new ScmChangeSet();
			currentChangeset.setChangedFiles(new ArrayList<ScmChangeFile>());
			changesets.add(currentChangeset);
			if(changesets.size() % 10000 == 0) {
				logger.info("Already processed " + numberFormat.format(changesets.size()) + " entries");
			}
			
			// Holds all parent hashes space-separated, as they appear in the line.
			currentChangeset.setParentRevisions(parent);
			currentChangeset.setRevision(revision);
			currentChangeset.setAuthor(author);
			
			try {
				currentChangeset.setDate(dateFormat.parse(date));
			} catch (ParseException e) {
				// On a parse failure the change set keeps no date.
				logger.warn("Couldn't parse date <" + date + "> of git log output", e);
			}
			
			status = MESSAGE;
			break;
			
		case MESSAGE:
			if(MESSAGE_SEPARATOR.equals(line)) {
				currentChangeset.setMessage(message.toString().trim());
				message.setLength(0);
				
				status = FILES;
				break;
			}
			// Message lines are joined with newlines; the whole text is trimmed when the separator
			// arrives.
			if(message.length() != 0) message.append('\n');
			message.append(line);
			break;
		
		case FILES:
			if(line.trim().length() == 0) {
				break;
			}
			if(!commitPattern.matcher(line).matches()) {
				// The first character is the action and the rest is the path, so "M src/A.java"
				// gives action "M" and path "src/A.java". Blank lines were skipped above, so the
				// substring is safe.
				String action = line.substring(0, 1);
				String fileName = line.substring(1).trim();
				
				ScmChangeFile file = new ScmChangeFile();
				file.setAction(action);
				file.setPath(fileName);
				file.setNewRevision(currentChangeset.getRevision());
				
				String parents = currentChangeset.getParentRevisions();
				if(parents != null && parents.length() > 0) {
					// The old revision is the first parent hash.
					file.setOldRevision(parents.split(" ")[0]);
				}
				currentChangeset.getChangedFiles().add(file);
				break;
			}
			status = META;
			
			//re-process the current line as a META line - git does not output commit meta line at the end of commit
			consumeLine(line);
			
			break;
		}
	}

	public void finished() {
	}
	
	public List<ScmChangeSet> getChangeSets() {
		// Logs the total on every call; the returned list is the live internal list.
		logger.info("Processed " + numberFormat.format(changesets.size()) + " entries");
		return changesets;
	}
}

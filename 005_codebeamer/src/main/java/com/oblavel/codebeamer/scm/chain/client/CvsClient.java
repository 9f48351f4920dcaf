package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This is the CodeBeamer CVS client (called from cvs/loginfo or cvs/commitinfo script)
 *
 */
public class CvsClient extends ExecutableClient {
	private static Logger logger = Logger.getLogger(CvsClient.class);

	private static final String encoding = "utf-8";
	private static final String NONE = "NONE";

	@Override
	public ScmRepositoryType getType() {
		return ScmRepositoryType.cvs;
	}

	/**
	 * Collects the committed changeset: diff, log message, changed files and user.
	 */
	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		ScmChangeSetDto changeset = new ScmChangeSetDto();

		if (logger.isDebugEnabled()) {
			logger.debug("Getting CVS diff...");
			int cou = 0;
			for (String arg : arguments) {
				logger.debug("arg [" + cou++ + "] <" + arg + ">");
			}
		}

		String cvsRoot = System.getProperty("CVSROOT");
		String repository = getRepository();
		// A repository of "." or an empty Repository admin file means the root, so files get no
		// directory name.
		String path = (repository == null || repository.length() == 0 || repository.equals(".")) ? null : repository;
		// When the repository lies under CVSROOT the root prefix and its slash are cut off, e.g.
		// root "/cvs" and repository "/cvs/proj/src" give "proj/src"; backslashes are normalized
		// first for Windows paths.
		if (cvsRoot != null && repository != null && repository.replace('\\', '/').startsWith(cvsRoot.replace('\\', '/') + '/')) {
			path = (cvsRoot.length() + 1) >= repository.length() ? null : repository.substring(cvsRoot.length() + 1);
		}
		logger.info("Repository <" + repository + "> cvsRoot <" + cvsRoot + "> path <" + path + ">");

		// 1. Executing the "cvs -q -n diff -u -D ..." command
		//  to collect the diffs of the files
		List<String> cmd = new ArrayList<>();
		cmd.add("cvs");
		cmd.add("-q");
		cmd.add("-n");
		cmd.add("diff");
		cmd.add("-u");
		cmd.add("-D");
		// Diffing from 30 sec (or 1 min if the format has no seconds) ago
		String dateFormat = System.getProperty("CVS_DIFF_DATE_FORMAT", "yyyy-MM-dd HH:mm:ss").trim();
		if (logger.isDebugEnabled()) {
			logger.debug("Date format <" + dateFormat + ">");
		}
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		Calendar now = Calendar.getInstance();
		// With a format that has seconds the window is 30 seconds; with coarser formats a full
		// minute keeps the current commit inside the window.
		if (dateFormat.indexOf(":ss") != -1) {
			now.add(Calendar.SECOND, -30); // 30 sec ago
		} else {
			now.add(Calendar.MINUTE, -1); // 1 min ago
		}
		cmd.add(df.format(now.getTime()));
		DiffOutputStream out = new DiffOutputStream(4096);
		// Only the diff output is captured; the exit code from the executor is not checked.
		getExecutor().execute(cmd, out, null, null, null);

		Map<String, String> changesetToDiffMap = new HashMap<>();
		String diff = out.toString(encoding);
		// The whole CVS diff is stored under one fixed key because CVS has a single changeset per
		// commit.
		changesetToDiffMap.put("cvs commit", diff);
		getChangeSetInfo().changesetsToDiffMap = changesetToDiffMap;

		if (logger.isDebugEnabled()) {
			logger.debug("CVS diff:\n" + diff + "==========");
		}

		// 2. Reading commit information from standard input
		String message = readStream();
		final String logMessagePattern = "Log Message:";
		// Everything after "Log Message:" becomes the description; without the marker the whole
		// standard input is used.
		int msgOff = message.indexOf(logMessagePattern); // example: logMsg->Log Message:#012Revert latest change to be able to test
		if (msgOff != -1) {
			try {
				message = message.substring(msgOff + logMessagePattern.length()).trim();
			} catch (Exception ex) {
				message = "";
			}
		}
		changeset.setDescription(message);

		// The logInfo argument line is like this:
		// loginfo WEB-INF/classes/messages.properties 1.239 1.239 WEB-INF/classes/messages_en.properties 1.254 1.254
		// Or like this one (If there is no commitinfo)
		// loginfo NONE 1.1 1.1
		Set<ScmChangeFileDto> changedFiles = null;
		int off = arguments.indexOf("loginfo");
		// At least three arguments must follow "loginfo"; each file then takes a triple of name,
		// old and new revision.
		if (off != -1 && arguments.size() - off >= 3) {
			changedFiles = new HashSet();
			List<String> info = arguments.subList(off + 1, arguments.size());
			// The loop reads three entries per step, so a count after "loginfo" that is not a
			// multiple of three throws IndexOutOfBoundsException.
			for (int i = 0; i < info.size();) {
				String fileName = info.get(i++);
				String oldRevision = info.get(i++);
				String newRevision = info.get(i++);
				if (logger.isDebugEnabled()) {
					logger.debug("[" + i + "] file <" + fileName + "> old-revision <" + oldRevision + "> new-revision <" + newRevision + ">");
				}
				if (oldRevision.length() == 0) {
					// An empty old revision is stored as NONE, which then marks the file as added.
					oldRevision = NONE; // Cannot allow to have an 'empty' revision
				}
				ScmChangeFileDto cs = new ScmChangeFileDto();
				cs.setDirName(path);
				cs.setFileName(fileName);
				cs.setOldRevision(oldRevision);
				cs.setNewRevision(newRevision);
				// "M" for modified when an old revision exists, "A" for added when it is NONE.
				cs.setAction((cs.getOldRevision().length() != 0 && !cs.getOldRevision().equals(NONE)) ? "M" : "A");
				changedFiles.add(cs);
			}
		} else {
			// No loginfo arguments: read the modified files from the CVS admin files,
			// falling back to the format given as last argument.
			String format = arguments.get(arguments.size() - 1).trim();
			// Entries and Entries.Log in the CVS admin directory are tried first.
			changedFiles = getModifiedCvsFiles(path);
			if ((changedFiles == null) || (changedFiles.size() == 0)) {
				changedFiles = parseFormat(format, path);
			}
		}
		changeset.setChangeFiles(changedFiles);
		changeset.setTag(getTag());

		// 3. Add additional information
		String name = getCvsUserName();
		changeset.setSubmitterName(name);
		changeset.setAuthorName(name);

		// 4. Try to read the repository id from the arguments
		readRepositoryIdArg(arguments);
		changeset.setRepository(new ScmRepositoryDto(getChangeSetInfo().repositoryId, null));

		return Collections.singletonList(changeset);
	}

	private Set<ScmChangeFileDto> parseFormat(String format, String path) {
		Set<ScmChangeFileDto> changedFiles = new HashSet();
		String parts[];

		// format is: commit filename,old-revision,new-revision filename,old-revision,new-revision ...
		if (format == null) {
			return changedFiles;
		}
		// The first space-separated part is the command word, so parsing starts at index 1.
		parts = format.split(" ");

		if (parts.length > 1) {
			String fileInfo[];

			for (int i = 1; i < parts.length; i++) {
				ScmChangeFileDto f = new ScmChangeFileDto();
				// Each part must have three comma-separated fields, otherwise an
				// ArrayIndexOutOfBoundsException is thrown.
				fileInfo = parts[i].split(","); // 0: filename; 1: old-revision; 2: new-revision
				f.setDirName(path);
				f.setFileName(fileInfo[0]);
				f.setOldRevision(fileInfo[1]);
				f.setNewRevision(fileInfo[2]);
				changedFiles.add(f);
			}
		}

		return changedFiles;
	}

	private Set<ScmChangeFileDto> getModifiedCvsFiles(String path) {
		String entries = getCvsFileContent("Entries");
		String entriesLog = getCvsFileContent("Entries.Log");
		// A TreeMap keeps files sorted by name, and merging both admin files here pairs their
		// revisions.
		Map<String, List<String>> files = new TreeMap<>();

		// Entries is read before Entries.Log, so the first revision found counts as old and the
		// second as new.
		getCvsFilesAndRevision(files, entries);
		getCvsFilesAndRevision(files, entriesLog);

		if (files.isEmpty()) {
			return null;
		}

		Set<ScmChangeFileDto> changedFiles = new HashSet();

		for (String filename : files.keySet()) {
			ScmChangeFileDto f = new ScmChangeFileDto();
			List<String> revision = files.get(filename);
			// Files that appear in only one admin file have no pair of revisions and are skipped.
			if (revision.size() < 2) {
				continue;
			}

			f.setOldRevision(revision.get(0));
			f.setNewRevision(revision.get(1));
			f.setDirName(path);
			f.setFileName(filename);
			f.setAction((f.getOldRevision().length() != 0 && !f.getOldRevision().equals(NONE)) ? "M" : "A"); // "M" : "Modified", "A" : "Added"
			changedFiles.add(f);
		}

		return changedFiles;
	}

	private void getCvsFilesAndRevision(Map<String, List<String>> files, String entries) {
		BufferedReader reader = new BufferedReader(new StringReader(entries));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// this is a line: "/CHANGES.txt/1.3/Mon Apr 16 15:15:51 2007//"
				// we need the ":CHANGES.txt:1.3"
				line = line.trim();
				// Single-character lines, such as a lone "D" in Entries, carry no file and are
				// skipped.
				if (line.length() == 1) {
					logger.debug("Skipping line \"" + line + "\"");
					continue;
				}
				StringTokenizer en_st = new StringTokenizer(line, "/", false);
				// Lines such as "A /file/1.2/..." in Entries.Log start with a flag token, which is
				// dropped before reading the name.
				if (!line.startsWith("/")) {
					en_st.nextToken(); // Skip the D or whatever is the first token
				}
				String filename, revision = null;
				filename = en_st.nextToken();

				try {
					revision = en_st.nextToken();
				} catch (NoSuchElementException nsee) {
					// no revision
				}

				// Revision "0", as CVS writes for newly added files, is treated like a missing
				// revision.
				if ((revision == null) || (revision.length() == 0) || (revision.equals("0"))) {
					revision = NONE; // Cannot give empty parameters
				}

				List<String> revisions = files.get(filename);
				if (revisions == null) {
					revisions = new ArrayList<String>();
					files.put(filename, revisions);
				}

				// Only the first two revisions per file are kept: old then new.
				if (revisions.size() < 2) {
					revisions.add(revision);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("File <" + filename + "> revision <" + revision + "> revisions: " + revisions.size());
				}
			}

		} catch (IOException ex) {
			logger.info(ex.getMessage(), ex);
		}
	}

	private String getCvsFileContent(String filename) {
		String content = "";
		// Paths are relative to the current directory, which CVS sets to the working directory of
		// the commit.
		File file = new File("CVS", filename);
		logger.debug("Checking CVS admin file <" + file.getAbsolutePath() + "> length: " + NumberFormat.getInstance().format(file.length()));
		if (file.exists()) {
			try {
				content = readStream(new FileInputStream(file));
				content = content.trim();
			} catch (IOException ex) {
				// return empty content
			}
		}
		return content;
	}


	private String getRepository() {
		return getCvsFileContent("Repository");
	}

	private String getTag() {
		return getCvsFileContent("Tag");
	}

	/**
	 * For pre- verify and pre- commit, the client takes a look at CVSROOT/commitinfo.
	 * This file should exist and contain the following line,
	 * DEFAULT  java -classpath $CVSROOT/CodeBeamer/classes  com.oblavel.codebeamer.cvs.CommitClient -mode pre -host http://scm.example/codebeamer -user scm-user -pass ****** -cvsroot %{sVv}
	 * <p>
	 * The %{sVv} is present so the client receives a format string with the old and new revision number for every file.
	 */
	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		// The last argument is the file containing the commit text
		File commiTextFile = new File(arguments.get(arguments.size() - 1));
		logger.info("Arg-file: " + commiTextFile.getAbsolutePath()
				+ " length: "
				+ NumberFormat.getInstance().format(commiTextFile.length())
				+ " read: "
				+ commiTextFile.canRead());
		String message = null;
		// An unreadable or missing message file gives an empty description instead of an error.
		if (commiTextFile.canRead()) {
			message = readStream(new FileInputStream(commiTextFile));
		} else {
			message = "";
		}
		ScmChangeSetDto changeset = new ScmChangeSetDto();
		changeset.setDescription(message);

		String name = getCvsUserName();
		changeset.setAuthorName(name);
		changeset.setSubmitterName(name);

		// Try to read the repository id from the arguments
		readRepositoryIdArg(arguments);
		changeset.setRepository(new ScmRepositoryDto(getChangeSetInfo().repositoryId, null));

		return Collections.singletonList(changeset);
	}

	/**
	 * Add the CVS username as environment variable
	 */
	@Override
	protected List<String> getEnvironmentVariableNames() {
		List<String> names = new ArrayList<String>(super.getEnvironmentVariableNames());
		// Put at index 0 so CVS_USER is looked up before the inherited variable names.
		names.add(0, "CVS_USER"); // Add the CVS user to the environment variables
		return names;
	}

	/**
	 * Get the true CVS user name
	 */
	private String getCvsUserName() {
		// An empty or missing CVS_USER falls back to the JVM user name.
		String name = readUserNameFromEnv(); // This must be the first one because it can be set in the rc script
		if (name == null || name.trim().length() == 0) {
			name = System.getProperty("user.name");
		}
		return name;
	}
}

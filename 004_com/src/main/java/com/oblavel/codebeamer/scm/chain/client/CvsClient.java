/*
 * Builds a single change set for a CVS commit from the current working directory. The post-commit
 * path runs "cvs -n diff -u" against the state one minute back and keeps its output as the only
 * diff. It reads the commit message from standard input and takes the changed files from the
 * CVS/Entries and CVS/Entries.Log admin files, falling back to the last argument. It also takes
 * the tag from CVS/Tag, the user from the environment and the repository id from the -repositoryId
 * option. The pre-commit path only reads the message from the file named by the last argument.
 * Both paths return a one-element list.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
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
 * Client for CVS repositories.
 */
public class CvsClient extends ExecutableClient {
	private static Logger logger = Logger.getLogger(CvsClient.class);

	/**
	 * Charset used to decode the captured diff output into a string.
	 */
	private static final String encoding = "utf-8";

	/**
	 * Marker for a missing, empty or "0" revision; an old revision equal to this marker makes the
	 * file count as added ("A").
	 */
	private static final String NONE = "NONE";

	public CvsClient() {
		setType(ScmRepositoryType.cvs);
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		ScmChangeSetDto changeset = new ScmChangeSetDto();

		logger.info("Getting CVS diff...");

		List<String> cmd = new ArrayList<String>();
		cmd.add("cvs");
		// The global -n option keeps cvs from changing any working files, so the diff is
		// read-only.
		cmd.add("-n");
		cmd.add("diff");
		cmd.add("-u");
		cmd.add("-D");
		cmd.add("\"1 minute ago\"");

		DiffOutputStream out = new DiffOutputStream(4096);
		// Only stdout is captured; with the default executor, stderr is just logged by
		// execProcess.
		getExecutor().execute(cmd, out, null, null, null);

		Map<String, String> changesetToDiffMap = new HashMap<String, String>();
		String diff = out.toString(encoding);
		// A fixed key is used because this client always produces exactly one change set.
		changesetToDiffMap.put("cvs commit", diff);
		setChangesetToDiffMap(changesetToDiffMap);

		if (logger.isDebugEnabled()) {
			logger.debug("CVS diff:\n" + diff + "==========");
		}

		String message = readStream(System.in);
		changeset.setDescription(message);

		// The last argument is the format string, for example "module a.c,1.4,1.5 b.c,NONE,1.1".
		String format = arguments.get(arguments.size() - 1).trim();

		// prefer the CVS admin files, fall back to the format argument
		Set<ScmChangeFileDto> changedFiles = getModifiedCvsFiles();
		// A null result, meaning neither admin file had entries, or an empty set both fall back to
		// the format argument.
		if (changedFiles == null || changedFiles.size() == 0) {
			changedFiles = parseFormat(format);
		}
		changeset.setChangeFiles(changedFiles);
		changeset.setTag(getTag());

		String name = readUserNameFromEnv();
		changeset.setSubmitterName(name);
		changeset.setAuthorName(name);

		String rid = getOption(arguments, "-repositoryId", "-1");
		if (rid != null) {
			// Integer.valueOf throws NumberFormatException for a non-numeric option value.
			setRepositoryId(Integer.valueOf(rid));
		}

		changeset.setRepository(new ScmRepositoryDto(getRepositoryId(), null));

		return Collections.singletonList(changeset);
	}

	/*
	 * Parses the format argument: the first space separated element is skipped,
	 * every further element is "filename,oldrevision,newrevision".
	*/
	private Set<ScmChangeFileDto> parseFormat(String format) {
		// Example: "module a.c,1.4,1.5" splits into ["module", "a.c,1.4,1.5"], and index 1 yields
		// file a.c with old 1.4 and new 1.5.
		Set<ScmChangeFileDto> changedFiles = new HashSet<ScmChangeFileDto>();
		// A null format gives an empty set rather than null.
		if (format == null) {
			return changedFiles;
		}
		String[] parts = format.split(" ");

		if (parts.length > 1) {
			for (int i = 1; i < parts.length; i++) {
				ScmChangeFileDto f = new ScmChangeFileDto();
				String[] fileInfo = parts[i].split(",");
				f.setFileName(fileInfo[0]);
				f.setOldRevision(fileInfo[1]);
				f.setNewRevision(fileInfo[2]);
				changedFiles.add(f);
			}
		}
		return changedFiles;
	}

	/*
		CVS admin files are not just a list of files it also has specifiers for dates, etc:
		    /filename/2.36/Fri Nov 16 11:51:37 2001//
		Sample:
		    /PlatformTestCase.java/1.1.2.6//
		    /PlatformTest_AllTestCases.java/1.1.2.8//
		    /PlatformTest_PlatformImpls.java/1.1.2.1//
		    /PlatformTest_SyncCall.java/1.1.2.7//
		    /PlatformTest_Utils.java/1.1.2.18//
		    /CJR_Test1245852.java/1.1.2.1/Fri Nov 16 11:51:37 2001//
		    /admin.xml/1.1.2.2/Tue Jan 29 19:55:42 2002/-ko/
		    /build.xml/1.1.2.12/Wed Dec 04 11:04:12 2002//
		    /coolpads.xml/1.1.2.3/Fri Nov 16 11:51:37 2001//
		    /LocalPlatformTest.java/1.1.2.12/Wed Dec 04 11:04:13 2002//
		    /MSWINN_table.zip/1.1.2.2/Fri Nov 16 11:51:37 2001//
		    /MSWINN_testtable.in/1.1.2.3/Fri Nov 16 11:51:37 2001//
		    /MSWINN_testtable_text.cfg/1.1.2.2/Fri Nov 16 11:51:37 2001//
	*/
	private Set<ScmChangeFileDto> getModifiedCvsFiles() {
		// Both files are read from the CVS directory under the working directory; a missing file
		// yields "".
		String entries = getCvsFileContent("Entries");
		String entriesLog = getCvsFileContent("Entries.Log");

		// a mapping from filename to "last known version" and "head version"
		Map<String, List<String>> files = new TreeMap<String, List<String>>();
		// Entries is read first, so its revision becomes element 0 and Entries.Log supplies
		// element 1. Example: "/a.c/1.4//" plus "A /a.c/1.5//" maps a.c to [1.4, 1.5], which
		// becomes old 1.4, new 1.5, action M.
		getCvsFilesAndRevision(files, entries);
		getCvsFilesAndRevision(files, entriesLog);

		if (files.isEmpty()) {
			// Returns null instead of an empty set so the caller falls back to the format
			// argument.
			return null;
		}

		Set<ScmChangeFileDto> changedFiles = new HashSet<ScmChangeFileDto>();
		for (String filename : files.keySet()) {
			ScmChangeFileDto f = new ScmChangeFileDto();
			List<String> revision = files.get(filename);
			// Files recorded only once have no second revision and are left out.
			if (revision.size() < 2) {
				continue;
			}
			f.setOldRevision(revision.get(0));
			f.setNewRevision(revision.get(1));

			f.setFileName(filename);

			if (f.getOldRevision().equals(NONE)) {
				f.setAction("A");
			} else {
				f.setAction("M");
			}
			changedFiles.add(f);
		}

		// These values are only used in the log line below.
		String cvsRoot = System.getProperty("CVSROOT");
		String repository = getRepository();

		logger.info("Repository <" + repository + "> cvsRoot <" + cvsRoot + ">");
		return changedFiles;
	}

	private void getCvsFilesAndRevision(Map<String, List<String>> files, String entries) {
		StringTokenizer st = new StringTokenizer(entries, "\n", false);
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();

			// Single-character lines, such as a lone "D" in Entries, carry no file entry.
			if (line.length() == 1) {
				logger.debug("Skipping line \"" + line + "\"");
				continue;
			}

			// With returnDelims false, the empty fields in "//" collapse, so "/a.c/1.1//" yields
			// just "a.c" and "1.1".
			StringTokenizer en_st = new StringTokenizer(line, "/", false);
			// Entries.Log lines carry a prefix such as "A " before the first slash; that first
			// token is dropped.
			if (!line.startsWith("/")) {
				en_st.nextToken(); // skip the entry type prefix
			}

			String filename = en_st.nextToken();
			String revision = null;
			try {
				revision = en_st.nextToken();
			} catch (NoSuchElementException ex) {
				revision = null;
			}

			if ((revision == null) || (revision.length() == 0) || (revision.equals("0"))) {
				revision = NONE;
			}
			List<String> revisions = files.get(filename);
			if (revisions == null) {
				revisions = new ArrayList<String>();
				files.put(filename, revisions);
			}
			// keep only the first two revisions found for a file
			if (revisions.size() < 2) {
				revisions.add(revision);
			}
		}
	}

	/**
	 * Returns the trimmed file content, or "" when the file is absent or reading fails.
	 */
	private String getCvsFileContent(String filename) {
		String content = "";
		File file = new File("CVS", filename);
		// File.length() reports 0 for a file that does not exist, so this log line is safe before
		// the exists check.
		logger.debug("Checking CVS admin file <" + file.getAbsolutePath() + "> length: " + NumberFormat.getInstance().format(file.length()));
		if (file.exists()) {
			try {
				content = readStream(new FileInputStream(file));
				content = content.trim();
			} catch (IOException e) {
				; // ignore path
			}
		}
		return content;
	}

	private String getRepository() {
		String repository = getCvsFileContent("Repository");
		return repository;
	}

	private String getTag() {
		String tag = getCvsFileContent("Tag");
		return tag;
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {

		// The last argument names the file holding the commit message.
		File commiTextFile = new File(arguments.get(arguments.size() - 1));

		logger.info("Arg-file: " + commiTextFile.getAbsolutePath() + " length: " + NumberFormat.getInstance().format(commiTextFile.length()) + " read: "
				+ commiTextFile.canRead());
		String message = null;
		// An unreadable or missing file gives an empty description rather than an error.
		if (commiTextFile.canRead()) {
			message = readStream(new FileInputStream(commiTextFile));
		} else {
			message = "";
		}

		ScmChangeSetDto changeset = new ScmChangeSetDto();
		changeset.setDescription(message);

		String name = readUserNameFromEnv();
		changeset.setAuthorName(name);
		changeset.setSubmitterName(name);

		// Same repository id handling as in createPostPushInfo.
		String rid = getOption(arguments, "-repositoryId", "-1");
		if (rid != null) {
			setRepositoryId(Integer.valueOf(rid));
		}

		changeset.setRepository(new ScmRepositoryDto(getRepositoryId(), null));

		return Collections.singletonList(changeset);
	}
}

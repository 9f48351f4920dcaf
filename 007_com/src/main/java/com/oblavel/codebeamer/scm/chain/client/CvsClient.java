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

/** SCM client for CVS, based on the CVS admin files and the external cvs command.
 */
public class CvsClient extends ExecutableClient {
	private static Logger logger = Logger.getLogger(CvsClient.class);

	private static final String encoding = "utf-8";

	private static final String NONE = "NONE";

	public CvsClient() {
		this.setType(ScmRepositoryType.cvs);
	}

	/** Creates the {@link ScmChangeSetDto} object.
	 *
	 * @param arguments
	 *            Arguments from the cvs
	 *
	 * @return list of Change Sets.
	 *
	 * @see com.oblavel.codebeamer.scm.chain.client.ExecutableClient#createPostPushInfo(java.util.List)
	 */
	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		ScmChangeSetDto changeset = new ScmChangeSetDto();

		if (logger.isDebugEnabled()) {
			logger.debug("Getting CVS diff...");

			int cou=0;
			for (String arg: arguments) {
				logger.debug("arg [" + cou++ + "] <" + arg + ">");
			}
		}

		String cvsRoot = System.getProperty("CVSROOT");

		// path relative to CVSROOT, taken from the "Repository" CVS admin file
		String repository = getRepository();
		String path = repository != null
			&& repository.length() != 0
			&& !repository.equals(".") ? repository : null;

		if (cvsRoot != null && repository != null
			&& repository.replace('\\', '/').startsWith(cvsRoot.replace('\\', '/') + '/')) {
			// Strips the CVSROOT prefix plus the separator, so a repository "/cvs/proj/sub" under
			// the root "/cvs" becomes "proj/sub". Backslashes count as slashes only for the prefix
			// test, and a repository that is exactly the root plus "/" gives null.
			path = cvsRoot.length() + 1 >= repository.length() ? null : repository.substring(cvsRoot.length() + 1);
		}

		logger.info(
			"Repository <" + repository + "> cvsRoot <" + cvsRoot + "> path <" + path + ">");

		List<String> cmd = new ArrayList<String>();
		cmd.add("cvs");
		cmd.add("-q"); // don't print the things running around
		cmd.add("-n"); // dry run
		cmd.add("diff");
		cmd.add("-u"); // unified output
		cmd.add("-D");
		final String dateFormat = System.getProperty("CVS_DIFF_DATE_FORMAT", "yyyy-MM-dd HH:mm:ss").trim();
		if (logger.isDebugEnabled()) {
			logger.debug("Date format <" + dateFormat + ">");
		}
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		Calendar now = Calendar.getInstance();
		// The diff is taken against the state slightly in the past, 30 seconds back when the
		// format has seconds and one minute back otherwise, so that the commit in progress falls
		// after that date.
		if (dateFormat.indexOf(":ss") != -1) {
			now.add(Calendar.SECOND, -30);
		} else {
			now.add(Calendar.MINUTE, -1);
		}
		cmd.add(df.format(now.getTime()));

		DiffOutputStream out = new DiffOutputStream(4096);

		this.getExecutor().execute(cmd, out, null, null, null);

		//
		// Build mapping from changeset to diff text
		//

		Map<String, String> changesetToDiffMap = new HashMap<String, String>();

		String diff = out.toString(encoding);
		changesetToDiffMap.put("cvs commit", diff);
		this.getChangeSetInfo().changesetsToDiffMap = changesetToDiffMap;

		if (logger.isDebugEnabled()) {
			logger.debug("CVS diff:\n" + diff + "==========");
		}

		String message = readStream();

		final String logMessagePattern = "Log Message:";
		int msgOff = message.indexOf(logMessagePattern);
		if (msgOff != -1) {
			try {
				// Everything after "Log Message:" is the user's text. Without the marker, the
				// whole stream is used as the description.
				message = message.substring(msgOff + logMessagePattern.length()).trim();
			} catch (Exception ex) {
				message = ""; // bad intelligence - shouldn't occur
			}
		}
		changeset.setDescription(message);

		Set<ScmChangeFileDto> changedFiles = null;
		int off = arguments.indexOf("loginfo");
		// The "loginfo" marker counts only when at least one full triple (file, old revision, new
		// revision) follows it. A trailing partial triple makes the loop read past the end and
		// throw IndexOutOfBoundsException.
		if (off != -1 && arguments.size() - off >= 3) {
			changedFiles = new HashSet<>();

			// the arguments after "loginfo" come in triples: file name, old revision, new revision
			List<String> info = arguments.subList(off + 1, arguments.size());
			for (int i = 0; i < info.size();) {
				String fileName = info.get(i++);
				String oldRevision = info.get(i++);
				String newRevision = info.get(i++);

				if (logger.isDebugEnabled()) {
					logger.debug("[" + i + "] file <" + fileName + "> old-revision <" + oldRevision + "> new-revision <" + newRevision + ">");
				}

				// An empty old revision means the file is new; mapping it to NONE makes the action
				// "A" below.
				if (oldRevision.length() == 0) {
					oldRevision = NONE;
				}

				ScmChangeFileDto cs = new ScmChangeFileDto();
				cs.setDirName(path);
				cs.setFileName(fileName);
				cs.setOldRevision(oldRevision);
				cs.setNewRevision(newRevision);
				cs.setAction(cs.getOldRevision().length() == 0 || cs.getOldRevision().equals(NONE) ? "A" : "M"); // Action: add/modify

				changedFiles.add(cs);
			}
		} else {
			// last parameter contains the format string containing filenames and revisions of changed files
			String format = arguments.get(arguments.size() -1).trim();

			// The CVS admin files take precedence, and the format string is parsed only when they
			// give no usable file.
			changedFiles = getModifiedCvsFiles(path);
			if (changedFiles == null || changedFiles.size() == 0) {
				changedFiles = parseFormat(format, path);
			}
		}
		changeset.setChangeFiles(changedFiles);
		changeset.setTag(getTag());

		String name = getCvsUserName();
		changeset.setSubmitterName(name);
		changeset.setAuthorName(name);

		// The default "-1" is not null, so the repository id is always overwritten, either by the
		// option value or by -1. A value that is not numeric throws NumberFormatException.
		String rid = getOption(arguments, "-repositoryId", "-1");
		if (rid != null) {
			this.getChangeSetInfo().repositoryId = Integer.valueOf(rid);
		}
		changeset.setRepository(new ScmRepositoryDto(this.getChangeSetInfo().repositoryId, null));

		return Collections.singletonList(changeset);
	}

	/** Parse the CVS loginfo format string, if available
	 *
	 * @param format
	 *            the formating string from the last parameter from commit
	 * @param path
	 *            the directory name of the changed files
	 *
	 * @return list of ScmChangeFileDto
	 */
	private Set<ScmChangeFileDto> parseFormat(String format, String path) {
		Set<ScmChangeFileDto> changedFiles = new HashSet<>();
		if (format == null) {
			return changedFiles;
		}

 		// Assumes the loginfo form "dir file,old,new ...": the first token is the directory and is
 		// skipped, and each later token must hold at least two commas or indexing throws
 		// ArrayIndexOutOfBoundsException. Files named with spaces split wrongly. No action is set
 		// here.
 		String[] parts = format.split(" ");

 		if (parts.length > 1) {
	 		for (int i = 1; i < parts.length; i++) {
	 			ScmChangeFileDto f = new ScmChangeFileDto();
	 			String[] fileInfo = parts[i].split(",");

	 			f.setDirName(path);
				f.setFileName(fileInfo[0]);
				f.setOldRevision(fileInfo[1]);
				f.setNewRevision(fileInfo[2]);
				changedFiles.add(f);
	 		}
 		}

		return changedFiles;
	}

	/** Read the CVS admin files (Entries and Entries.Log).
	 *
	 * @param path
	 *           the directory name of the changed files
	 *
	 * @return the changed files and their revisions
	 */
	private Set<ScmChangeFileDto> getModifiedCvsFiles(String path) {
		// Entries is read before Entries.Log, so for each file the first revision comes from
		// Entries (old) and the second from Entries.Log (new).
		String entries = getCvsFileContent("Entries");
		String entriesLog = getCvsFileContent("Entries.Log");

		// file name -> old and new revision
		Map<String, List<String>> files = new TreeMap<String, List<String>>();

		this.getCvsFilesAndRevision(files, entries);
		this.getCvsFilesAndRevision(files, entriesLog);

		// Null instead of an empty set tells the caller to fall back to the format string.
		if (files.isEmpty()) {
			return null;
		}

		Set<ScmChangeFileDto> changedFiles = new HashSet<>();

		ScmChangeFileDto f;
		for (String filename : files.keySet()) {
			f = new ScmChangeFileDto();

			List<String> revision = files.get(filename);
			// A file seen in only one of the two files has no revision pair and is left out.
			if (revision.size() < 2) {
				continue;
			}

			f.setOldRevision(revision.get(0));
			f.setNewRevision(revision.get(1));
			f.setDirName(path);
			f.setFileName(filename);
			f.setAction(f.getOldRevision().length() == 0 || f.getOldRevision().equals(NONE) ? "A" : "M"); // Action: add/modify

			changedFiles.add(f);
		}

		return changedFiles;
	}

	/** Parse CVS admin file content for filename and revision number.
	 *
	 * @param files
	 *           the map of the files and their revisions
	 * @param entries
	 *           the content of the CVS admin file.
	 */
	private void getCvsFilesAndRevision(Map<String, List<String>> files, String entries) {
		BufferedReader reader = new BufferedReader(new StringReader(entries));

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// skip single-character lines
				if (line.length() == 1) {
					logger.debug("Skipping line \"" + line + "\"");
					continue;
				}

				StringTokenizer en_st = new StringTokenizer(line, "/", false);

				// skip the leading command token of lines not starting with "/"
				if (!line.startsWith("/")) {
					en_st.nextToken();
				}
				// A line with no file-name token throws NoSuchElementException, which the
				// IOException handler does not catch.
				String filename = en_st.nextToken();
				String revision = null;
				try {
					revision = en_st.nextToken();
				} catch (NoSuchElementException ex) {
					// entry without revision
				}

				// Revision "0" marks an added file that is not yet committed and, like a missing
				// revision, becomes NONE, which yields action "A".
				if (revision == null || revision.length() == 0 || revision.equals("0")) {
					revision = NONE;
				}

				List<String> revisions = files.get(filename);
				if (revisions == null) {
					revisions = new ArrayList<String>();
					files.put(filename, revisions);
				}

				// Only the first two revisions seen per file are kept; later lines for the same
				// file are ignored.
				if (revisions.size() < 2) { // keep only the old and the new revision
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

	/** Read the content of the CVS admin file.
	 *
	 * @param filename
	 *            the file name of the CVS admin file
	 *
	 * @return the content of the CVS file
	 */
	private String getCvsFileContent(String filename) {
		String content = "";

		// Relative to the working directory, so the process must run in the checked-out directory
		// that holds the CVS admin folder. A missing or unreadable file yields "".
		File file = new File("CVS", filename);
		logger.debug("Checking CVS admin file <" + file.getAbsolutePath() + "> length: " +  NumberFormat.getInstance().format(file.length()));
		if (file.exists()) {
			try {
				content = readStream(new FileInputStream(file));
				content = content.trim();
			} catch (IOException e) {
			}
		}

		return content;
	}

	/** Reads repository name from "Repository" CVS admin file.
	 *
	 * @return repository name
	 */
	private String getRepository() {
		String repository = getCvsFileContent("Repository");

		return repository;
	}

	/** Reads tag from "Tag" CVS admin file.
	 *
	 * @return the tag
	 */
	private String getTag() {
		String tag = getCvsFileContent("Tag");

		return tag;
	}

	/** Creates the {@link ScmChangeSetDto} object.
	 *
	 * @param arguments
	 *            Arguments from the cvs
	 *
	 * @return list of Change Sets.
	 *
	 * @see com.oblavel.codebeamer.scm.chain.client.ExecutableClient#createPrePushInfo(java.util.List)
	 */
	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {

		// The last argument is the path of the file that holds the commit message.
		File commiTextFile = new File(arguments.get(arguments.size() -1));
		logger.info("Arg-file: " + commiTextFile.getAbsolutePath() + " length: " + NumberFormat.getInstance().format(commiTextFile.length()) + " read: " + commiTextFile.canRead());

		String message = null;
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

		String rid = getOption(arguments, "-repositoryId", "-1");
		if (rid != null) {
			this.getChangeSetInfo().repositoryId = Integer.valueOf(rid);
		}
		changeset.setRepository(new ScmRepositoryDto(this.getChangeSetInfo().repositoryId, null));

		return Collections.singletonList(changeset);
	}

	/** Gets the list of the needed environment variables
	 *
	 * Adds the <i>CVS_USER</i> to the list of the environment variables
	 *
	 * @return the list of the needed environment variables
	 */
	@Override
	protected List<String> getEnvironmentVariableNames() {
		List<String> names = new ArrayList<String>(super.getEnvironmentVariableNames());
		// Placed first so that CVS_USER is looked up before the inherited names.
		names.add(0, "CVS_USER");

		return names;
	}


	/** Gets the CVS user name.
	 *
	 * Tries to get user name from environment variable or from user.name system property.
	 *
	 * @return the user name.
	 */
	private String getCvsUserName() {
		String name = readUserNameFromEnv();
		// A blank CVS_USER counts as unset, and the JVM's user.name is used instead.
		if(name == null || name.trim().length() == 0) {
			name = System.getProperty("user.name");
		}

		return name;
	}
}

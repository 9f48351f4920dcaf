/*
 * Runs as a source-control hook. It reads command-line options and collects the commit data for
 * the mode. For Subversion it uses SVNKit or external svnlook calls, for CVS it reads the admin
 * files and cvs diff, and for Git it reads a property file. It then URL-encodes everything into a
 * single form POST and treats any non-blank response body as a rejection. main must set the static
 * readEncoding and execEncoding before any stream or process output is read, because readStream
 * and execProcessGetStdout decode with them. The process ends through System.exit with 0, or with
 * 1 when anything is thrown out of main's body.
 */
package com.oblavel.codebeamer.scm.chain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.admin.ISVNChangeEntryHandler;
import org.tmatesoft.svn.core.wc.admin.SVNLookClient;
import org.tmatesoft.svn.util.Version;

import sun.misc.BASE64Encoder;

/**
 *
 * This class retrieves commit information from cvs and connects
 * to the codebeamer server to register changes.
 *
 * The normally parameters given are
 * -mode commit or -mode verify -projectName <projectName> -username <username>
 * -url <url>
 *
 * Other important parameters are
 * -proxyuser ProxyUsername
 * -proxypassword ProxyPassword
 * -catch if connection fails return 0 to admin hook
**/

public class CommitClient {
	/**
	 * All diagnostics go through this log4j logger, including the full argument list, with the
	 * value after -proxypassword masked by logArgs.
	 */
	private static Logger logger = Logger.getLogger(CommitClient.class);
	/**
	 * MB is used to report the heap size in megabytes and to size the output cap below.
	 */
	private final static int MB = 1024 * 1024;
	/**
	 * DiffOutputStream drops every byte past this limit of 1048576 bytes, so process output and
	 * SVNKit diffs are cut at 1 MiB.
	 */
	private final static int MAX_DIFF_LENGTH = MB;

	/**
	 * checkPath looks for this text inside each class path entry after lowercasing the entry.
	 */
	private static final String scmloopJar = "scmloop.jar";

	/**
	 * Both paths are joined to a repository root by getCodebeamerProperties: the SVN file sits
	 * under the repository's conf directory, the Git one under .git.
	 */
	private static final String CB_SVN_PROPERTIES_FILE = "conf" + File.separatorChar + "codebeamer.properties";
	private static final String CB_GIT_PROPERTIES_FILE = ".git" + File.separatorChar + "codebeamer.properties";

	/**
	 * This is the platform default encoding. On systems whose separator is not '/', the value
	 * Cp1252 switches the SVN encoding to Cp850.
	 */
	private static String file_encoding = System.getProperty("file.encoding");

	/**
	 * Character encoding that is used to read from input streams.
	 */
	private static String readEncoding = null;

	/**
	 * Character encoding used to decode the output of external processes.
	 */
	private static String execEncoding = null;

	public static void main(String[] args) {

		// exit stays 0 unless the outer catch sets it to 1; System.exit is reached on both paths.
		int exit = 0;
		try {
			Locale.setDefault(Locale.US);
			Locale.setDefault(Locale.ENGLISH);

			String projectName = "";
			String projectId = "";
			String username = null;
			String repository = null;
			String revision = null;
			String serverURL = "http://localhost:8080/cb/sccCommitInfo";
			String proxyUser = null;
			String proxyPassword = null;
			String mode = "";
			String scmTask = "";
			String localHostName = null;
			String scmType = "CVS";

			String cvsEncoding = null;
			String svnEncoding = null;

			boolean svnlook = false;
			boolean execute = true;
			boolean catchConnectionException = false;
			int sleep = 0;

			String locale_lang = System.getProperty("LANG");

			// Options match by prefix on the trimmed, lowercased argument, so "-Username" counts
			// as "-user" and "-Mode Commit" gives mode "commit". An option that needs a value is
			// ignored when it is the last argument. Unknown arguments are skipped, so the
			// positional repository, transaction or revision values at the end pass through
			// untouched.
			for (int i = 0; i < args.length; i++) {
				String optLower = args[i].trim().toLowerCase();
				if (optLower.startsWith("-mode") && i < args.length - 1) {
					mode = args[++i].toLowerCase().trim();
				} else if (optLower.startsWith("-projectname") && i < args.length - 1) {
					projectName = args[++i].trim();
				} else if (optLower.startsWith("-projectid") && i < args.length - 1) {
					projectId = args[++i].trim();
				} else if (optLower.equals("-proj_id") && i < args.length - 1) {
					projectId = args[++i].trim();
				} else if (optLower.startsWith("-url") && i < args.length - 1) {
					serverURL = args[++i].trim();
				} else if (optLower.startsWith("-host") && i < args.length - 1) {
					localHostName = args[++i].trim();
				} else if (optLower.startsWith("-proxyuser") && i < args.length - 1) {
					proxyUser = args[++i].trim();
				} else if (optLower.startsWith("-proxypassword") && i < args.length - 1) {
					proxyPassword = args[++i].trim();
				} else if (optLower.startsWith("-user") && i < args.length - 1) {
					username = args[++i].trim();
				} else if (optLower.startsWith("-scm_task") && i < args.length - 1) {
					scmTask = args[++i].trim();
				} else if (optLower.startsWith("-svn_enc") && i < args.length - 1) {
					svnEncoding = args[++i].trim();
					// "#" or an empty value means "not given", which lets later defaults apply.
					if (svnEncoding.equals("#") || (svnEncoding.length() == 0)) {
						svnEncoding = null;
					}
				} else if (optLower.startsWith("-cvs_enc") && i < args.length - 1) {
					cvsEncoding = args[++i].trim();
					if (cvsEncoding.equals("#") || (cvsEncoding.length() == 0)) {
						cvsEncoding = null;
					}
				} else if (optLower.startsWith("-noexec")) {
					execute = false;
				} else if (optLower.startsWith("-catch")) {
					catchConnectionException = true;
				} else if (optLower.startsWith("-sleep") && i < args.length - 1) {
					// A non-numeric value is still consumed as the argument, but sleep stays 0.
					try {
						i++;
						sleep = Integer.parseInt(args[i].trim());
					} catch (NumberFormatException ex) {
					}
				} else if (optLower.startsWith("-svnlook")) {
					svnlook = true;
				} else if (optLower.startsWith("-ref") && i < args.length - 1) {
					// all remaining arguments form the revision
					revision = "";
					// -ref takes every remaining argument, so it has to come last; "-ref a b c"
					// yields revision "a b c".
					while (++i < args.length) {
						revision += args[i].trim() + " ";
					}
					revision = revision.trim();
				} else if (optLower.startsWith("-root") && i < args.length - 1) {
					repository = args[++i].trim();
					// A root ending in "/.git" is cut back to the work tree, so "/repo/.git"
					// becomes "/repo". The Git property path then appends ".git" again.
					if (repository.endsWith("/.git")) {
						int pos = repository.lastIndexOf('/');
						repository = repository.substring(0, pos);
					}
				}
			}

			// The default SVN encoding applies only in svn modes with no -svn_enc. On '/' systems
			// it is UTF8 when the LANG system property contains "UTF". Elsewhere Cp1252 maps to
			// Cp850. Any other case stays null, which means the platform default.
			if ((svnEncoding == null) && mode.startsWith("svn")) {
				if (File.separatorChar == '/') {
					if ((locale_lang != null) && (locale_lang.toUpperCase().indexOf("UTF") != -1)) {
						svnEncoding = "UTF8";
					}
				} else if (file_encoding.equalsIgnoreCase("Cp1252")) {
					svnEncoding = "Cp850";
				}
			}

			// Both encodings get the same value, so stdin, files, the HTTP response and
			// child-process output are all decoded alike.
			if (mode.startsWith("svn")) {
				readEncoding = svnEncoding;
			} else {
				readEncoding = cvsEncoding;
			}
			execEncoding = readEncoding;

			String jvmVendor = System.getProperty("java.vm.vendor");
			String jvmVersion = System.getProperty("java.vm.version");

			String userName = System.getProperty("user.name");
			String workingDir = System.getProperty("user.dir");

			logger.info("Starting SCM session (version: " + getVersion() + ") ---------------------------------");

			logger.info("file.encoding <" + file_encoding + ">");
			logger.info("SVN encoding <" + svnEncoding + ">");
			logger.info("CVS encoding <" + cvsEncoding + ">");

			// maxMemory is in bytes; for example, 268435456 / 1048576 logs 256MB.
			long heapSize = Runtime.getRuntime().maxMemory() / MB;
			logger.info("JVM: " + jvmVendor + " " + jvmVersion + "; max-heap-size: " + NumberFormat.getInstance().format(heapSize) + "MB");

			logger.info("Mode <" + mode + ">");
			logger.info("User <" + userName + "> in working dir <" + workingDir + ">");

			logArgs(args);

			// listDir runs only at trace level because it logs one line per file in the working
			// directory.
			if (logger.isTraceEnabled()) {
				listDir(workingDir);
			}

			String message = null;
			String format = null;
			SvnCommitInfo svnChanges = null;
			String cvsDiff = null;

			// In pre-commit mode the last two arguments are the repository and then the
			// transaction, and they override any -root. The -svnlook flag picks the external
			// svnlook process over SVNKit.
			if (mode.startsWith("svn_pre_commit")) {
				int argc = args.length;

				String transaction = args[--argc].trim();
				repository = args[--argc].trim();

				if (svnlook) {
					svnChanges = getSvnChangesOld(repository, transaction, null);
				} else {
					svnChanges = getSvnChanges(repository, transaction, null);
				}
			}

			// In post-commit mode the last argument is the revision, which also fills the posted
			// revision field. The one before it is the repository.
			if (mode.startsWith("svn_post_commit")) {
				int argc = args.length;

				revision = args[--argc].trim();
				repository = args[--argc].trim();

				if (svnlook) {
					svnChanges = getSvnChangesOld(repository, null, revision);
				} else {
					svnChanges = getSvnChanges(repository, null, revision);
				}
			} else if (mode.startsWith("log")) {
				// In log mode the CVS diff of recent changes becomes diffOutput, and the message
				// is read from stdin.
				logger.info("Getting CVS diff...");

				List cmd = new ArrayList();
				cmd.add("cvs");
				cmd.add("-n");
				cmd.add("diff");
				cmd.add("-u");
				cmd.add("-D");
				cmd.add("\"1 minute ago\""); // diff against one minute ago to restrict the file set
				cvsDiff = execProcessGetStdout(cmd);
				logger.info("CVS diff:\n" + cvsDiff + "==========");

				message = readStream(System.in);

				// by default the last argument is used as format
				format = args[args.length - 1].trim();

				String modifiedFiles = getModifiedCvsFiles();
				if ((modifiedFiles != null) && (modifiedFiles.length() != 0)) {
					format = modifiedFiles;
				}
			}

			// "verif" also matches "verify". An unreadable message file gives an empty message,
			// not a failure.
			if (mode.startsWith("commit")) {
				// commit message comes through stdin
				message = readStream(System.in);
			} else if (mode.startsWith("verif")) {
				// last arg is a file containing the commit text
				File commiTextFile = new File(args[args.length - 1].trim());
				logger.info("Arg-file: " + commiTextFile.getAbsolutePath() + " length: " + NumberFormat.getInstance().format(commiTextFile.length()) + " read: " + commiTextFile.canRead());

				if (commiTextFile.canRead()) {
					message = readStream(new FileInputStream(commiTextFile));
				} else {
					message = "";
				}
			}

			// For Git modes the project id always comes from the repository's property file. If
			// loading fails, the id still starts at its default value in SvnCommitInfo, which
			// overrides any -projectid.
			if (mode.startsWith("git_post_commit") || mode.startsWith("git_pre_commit") || mode.startsWith("git_pre_update") || mode.startsWith("git_post_update")) {
				scmType = "GIT";

				SvnCommitInfo temp = new SvnCommitInfo();
				getCodebeamerProperties(temp, repository, CB_GIT_PROPERTIES_FILE);
				projectId = Integer.toString(temp.projectId);
			}

			// -noexec skips only the POST; the logging and the sleep still happen.
			if (execute) {
				try {
					String diff = null;
					String diffOutput = null;

					if (svnChanges != null) {
						// A positive id from the repository properties wins over -projectid;
						// otherwise the command-line value is kept.
						if (svnChanges.projectId > 0) {
							projectId = Integer.toString(svnChanges.projectId);
						}

						logger.info("SVNCommitInfo.projectId: " + svnChanges.projectId);
						logger.info("SVNCommitInfo.date: " + svnChanges.date);
						logger.info("SVNCommitInfo.author <" + svnChanges.author + ">");
						logger.info("SVNCommitInfo.notes <" + svnChanges.notes + ">");
						logger.info("SVNCommitInfo.changes <" + svnChanges.changes + ">");
						if (logger.isDebugEnabled()) {
							logger.debug("SVNCommitInfo.diff <" + svnChanges.diff + ">");
							logger.debug("SVNCommitInfo.diffOutput <" + svnChanges.diffOutput + ">");
                        }

						// The SVN data is mapped onto the shared POST fields: the log message
						// becomes message and the change list becomes format. A non-empty author
						// replaces -user.
						scmType = "SVN";
						message = svnChanges.notes;
						format = svnChanges.changes;

						String author = svnChanges.author;
						if ((author != null) && (author.length() != 0)) {
							username = author;
						}

						diff = svnChanges.diff;
						diffOutput = svnChanges.diffOutput;
					}

					// for CVS the output of cvs diff is sent
					if (cvsDiff != null) {
						// cvsDiff is set only in log mode, so this replaces any SVN diff output
						// just in that case.
						diffOutput = cvsDiff;
					}

					sendData(serverURL, localHostName, scmType, repository, username, proxyUser, proxyPassword, mode, message, projectName, projectId,
							format, revision, scmTask, diff, diffOutput);
				} catch (IOException ex) {
					// -catch suppresses only an IOException from connecting or reading. A server
					// rejection is a RuntimeException, so it still reaches the outer catch and
					// exits with 1.
					if (!catchConnectionException) {
						throw ex;
					}
				}
			}

			logger.info("Closing SCM session (exit code: " + exit + ") ------------------------------------");

			if (sleep > 0) {
				try {
					// The -sleep value is in seconds; 5 becomes 5000 ms.
					Thread.sleep(sleep * 1000);
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable ex) {
			logger.fatal("CommitClient aborted by exception ------------------------------------", ex);
			// Make sure if logger is not initialized correctly
			ex.printStackTrace();
			exit = 1;
		}

		System.exit(exit);
	}

	/**
	 * listFiles returns null when the path is not a readable directory; that case is logged
	 * instead of iterated.
	 */
	private static void listDir(String dir) {
		File wd = new File(dir);
		logger.debug("Dir: " + wd.getAbsolutePath() + " read: " + wd.canRead() + " write: " + wd.canWrite());

		File[] files = wd.listFiles();
		if (files == null) {
			logger.debug("No files found");
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				logger.debug((i + 1) + " [" + (file.isDirectory() ? "DIR" : "FILE") + "] " + "name: " + file.getName() + " length: " + NumberFormat.getInstance().format(file.length()) + " read: " + file.canRead() + " write: " + file.canWrite());
			}
		}

	}

	/**
	 * Merges the CVS/Entries and CVS/Entries.Log files of the working directory into a name-sorted
	 * map. Only files with two recorded revisions are reported. Example output: "src"
	 * "a.c",1.1,1.2. The method returns null when neither file has entries, but returns just the
	 * quoted directory when no file has two revisions.
	 */
	private static String getModifiedCvsFiles() {
		// try to guess
		String entries = getCvsFileContent("Entries");
		String entriesLog = getCvsFileContent("Entries.Log");

		Map<String, List<String>> files = new TreeMap<String, List<String>>();

		getCvsFilesAndRevision(files, entries);
		getCvsFilesAndRevision(files, entriesLog);

		if (files.isEmpty()) {
			return null;
		}

		StringBuilder buf = new StringBuilder();
		for (String filename : files.keySet()) {
			List<String> revision = files.get(filename);
			if (revision.size() < 2) {
				continue;
			}

			if (buf.length() != 0) {
				buf.append(' ');
			}
			buf.append("\"" + filename + "\"");
			buf.append(',');
			buf.append(revision.get(0));
			buf.append(',');
			buf.append(revision.get(1));
		}

		// The directory is CVS/Repository with the CVSROOT property and a separator removed. For
		// example, "/cvs" and "/cvs/proj/src" give "proj/src". Without CVSROOT it is the text
		// after the first '/', so "proj/src" gives "src", and it is empty when there is no '/'.
		String cvsRoot = System.getProperty("CVSROOT");

		String repository = getRepository();
		logger.info("Repository <" + repository + "> cvsRoot <" + cvsRoot + ">");
		String dir = null;

		if ((cvsRoot != null) && (repository.length() > cvsRoot.length())) {
			dir = repository.substring(cvsRoot.length() + 1);
		} else {
			int index = repository.indexOf("/");
			dir = index != -1 ? repository.substring(index + 1) : "";
		}

		buf.insert(0, "\"" + dir + "\" ");

		logger.info("Modified files <" + buf + ">");
		return buf.toString();
	}

	/**
	 * Adds each entry line's file name and revision to files, so the caller can merge two admin
	 * files into one map.
	 */
	private static void getCvsFilesAndRevision(Map<String, List<String>> files, String entries) {
		// D/subdir////
		// /example.py/1.14.4.1//Tbranch-tag
		StringTokenizer st = new StringTokenizer(entries, "\n", false);
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			// A one-character line such as "D" carries no name and is skipped.
			if (line.length() == 1) {
				logger.debug("Skipping line \"" + line + "\"");
				continue;
			}
			StringTokenizer en_st = new StringTokenizer(line, "/", false);
			if (!line.startsWith("/")) {
				en_st.nextToken(); // skip D
			}
			String filename = en_st.nextToken();

			String revision = null;
			try {
				revision = en_st.nextToken();
			} catch (NoSuchElementException ex) {
			}

			// A missing, empty or "0" revision is reported as "NONE"; "D/subdir////" ends up as
			// subdir with NONE.
			if ((revision == null) || (revision.length() == 0) || revision.equals("0")) {
				revision = "NONE";
			}

			List<String> revisions = files.get(filename);
			if (revisions == null) {
				revisions = new ArrayList<String>();
				files.put(filename, revisions);
			}
			// At most two revisions are kept per file. Because Entries is read before Entries.Log,
			// the first is normally from Entries and the second from the log.
			if (revisions.size() < 2) {
				revisions.add(revision);
			}
		}
	}

	/**
	 * Writes each argument on its own numbered line. Any argument that follows a -proxypassword
	 * option is replaced with "***".
	 */
	private static void logArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String opt = args[i];

			// do not write the proxy password into the log
			if ((i > 0) && args[i - 1].trim().toLowerCase().startsWith("-proxypassword")) {
				opt = "***";
			}

			logger.info("\t" + (i + 1) + " <" + opt + ">");
		}
	}

	/**
	 * Reads CVS/<filename> relative to the working directory, decoded with readEncoding and
	 * trimmed. A missing or unreadable file yields "".
	 */
	private static String getCvsFileContent(String filename) {
		String content = "";
		File file = new File("CVS", filename);
		logger.info("Checking CVS admin file <" + file.getAbsolutePath() + "> length: " + NumberFormat.getInstance().format(file.length()));
		if (file.exists()) {
			try {
				content = readStream(new FileInputStream(file));
				content = content.trim();
			} catch (IOException e) {
			}
		}

		return content;
	}

	private static String getRepository() {
		String repository = getCvsFileContent("Repository");
		return repository;
	}

	private static String getTag() {
		String tag = getCvsFileContent("Tag");
		return tag;
	}

	/**
	 * With the CBPATH system property set and <CBPATH>/libexec/svn being a directory, this returns
	 * the absolute svnlook path there, with ".exe" when the separator is not '/'. It does not
	 * check that the file exists. Otherwise it returns the bare name for the process lookup.
	 */
	private static String getSvnLookPath() {
		String path = "svnlook";

		String cbPath = System.getProperty("CBPATH");
		if (cbPath != null) {
			File svnDir = new File(cbPath.trim(), "libexec" + File.separatorChar + "svn");
			if (svnDir.isDirectory()) {
				String fileName = path + ((File.separatorChar == '/') ? "" : ".exe");
				File svnLook = new File(svnDir, fileName);
				return svnLook.getAbsolutePath();
			}
		}
		return path;
	}

	/**
	 * Builds the commit data from svnlook calls: --transaction when a transaction is given, else
	 * --revision. The info output is read line by line: author, date, log size (only logged), then
	 * the message.
	 */
	private static SvnCommitInfo getSvnChangesOld(String repository, String transaction, String revision) throws IOException {
		String swt = (transaction == null) ? "--revision" : "--transaction";
		String tr = (transaction == null) ? revision : transaction;

		logger.info("Repository <" + repository + ">");

		Vector cmd = new Vector();
		cmd.addElement(getSvnLookPath());
		cmd.addElement("info");
		cmd.addElement(swt);
		cmd.addElement(tr);
		cmd.addElement(repository);

		SvnCommitInfo svnChanges = new SvnCommitInfo();
		String svnInfo = execProcessGetStdout(cmd);
		logger.info("svnInfo <" + svnInfo + ">");
		if ((svnInfo != null) && (svnInfo.length() != 0)) {
			// author
			// date
			// log message size
			// log message

			int off = svnInfo.indexOf('\n');
			svnChanges.author = svnInfo.substring(0, off).trim();

			// 2010-05-28 12:40:46 +0000 (Fri, 28 May 2010)
			svnInfo = svnInfo.substring(off + 1);
			off = svnInfo.indexOf('\n');
			// The date is parsed from the start of the line, so "2010-05-28 12:40:46 +0000 (Fri,
			// 28 May 2010)" stops after the offset. A parse failure leaves the date unset and only
			// logs.
			String dateStr = svnInfo.substring(0, off).trim().replace('/', '-');

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			try {
				svnChanges.date = dateFormat.parse(dateStr);
			} catch (Exception ex) {
			}
			logger.info("Date <" + dateStr + "> " + svnChanges.date);

			// log message size
			svnInfo = svnInfo.substring(off + 1);
			off = svnInfo.indexOf('\n');
			String skipStr = svnInfo.substring(0, off).trim();
			logger.info("Skip <" + skipStr + ">");

			// log message
			svnChanges.notes = svnInfo.substring(off + 1).trim();

			// Reuses the same command with "changed" in place of "info", so the switch, id and
			// repository stay the same.
			cmd.set(1, "changed");
			String svnChanged = execProcessGetStdout(cmd);
			svnChanges.changes = svnChanged.trim();

			getCodebeamerProperties(svnChanges, repository, CB_SVN_PROPERTIES_FILE);

			// The diff is fetched only for a revision, so pre-commit transactions send no diff.
			if (revision != null) {
				cmd.clear();
				cmd.addElement(getSvnLookPath());
				cmd.addElement("diff");
				cmd.addElement("--no-diff-deleted");
				cmd.addElement(swt);
				cmd.addElement(tr);
				cmd.addElement(repository);

				String svnDiff = execProcessGetStdout(cmd);
				svnChanges.diffOutput = svnDiff;

				logger.info("Diff output <" + svnDiff + ">");
				svnChanges.diff = getSvnModifiedFileListFromDiff(svnDiff);
				logger.info("Diff <" + svnChanges.diff + ">");
			}

			logger.info("Author <" + svnChanges.author + "> Notes <" + svnChanges.notes + ">");
			logger.info("Changes <" + svnChanges.changes + ">");
		}
		return svnChanges;
	}

	/**
	 * Loads project_id, or the older proj_id when the first is absent or empty, into
	 * info.projectId. Any failure is caught and logged as a warning and leaves projectId
	 * unchanged: a missing file, missing keys, which fail on trim, or a non-numeric value.
	 */
	private static void getCodebeamerProperties(SvnCommitInfo info, String repository, String relativePath) {
		File propertyFile = new File(repository + File.separatorChar + relativePath);

		logger.info("Loading properties from <" + propertyFile.getAbsolutePath() + "> length: " + propertyFile.length());
		try {
			FileInputStream inputStream = new FileInputStream(propertyFile);
			try {
				Properties properties = new Properties();
				properties.load(inputStream);

				String projIdStr = (String) properties.get("project_id");
				if ((projIdStr == null) || (projIdStr.length() == 0)) {
					// Check the older field name for compatibility
					projIdStr = (String) properties.get("proj_id");
				}
				info.projectId = Integer.parseInt(projIdStr.trim());
			} finally {
				inputStream.close();
			}
		} catch (Throwable ex) {
			logger.warn(ex.toString());
		}
	}

	/**
	 * The SVNKit counterpart of getSvnChangesOld. It loads the repository properties first, so
	 * projectId is set even when the look calls fail. An SVNException is logged and the partly
	 * filled object is still returned.
	 */
	private static SvnCommitInfo getSvnChanges(String repository, String transaction, String revision) {
		String svnkitVersion = Version.getMajorVersion() + "." + Version.getMinorVersion() + "." + Version.getMicroVersion() + " r"
				+ Version.getRevisionNumber();
		logger.info("SVNKit-" + svnkitVersion);

		SvnCommitInfo svnChanges = new SvnCommitInfo();

		// Registers SVNKit's factory for repositories opened directly from the local file system,
		// which the look client needs.
		FSRepositoryFactory.setup();

		long rev = 0;
		if ((revision != null) && (revision.length() != 0)) {
			try {
				// A revision that cannot be parsed is logged and leaves rev at 0, which also
				// suppresses the diff below.
				rev = Long.parseLong(revision);
			} catch (Throwable ex) {
				logger.error(ex + "; revision <" + revision + ">");
			}
		}

		try {
			logger.info("Repository <" + repository + "> revision <" + revision + "> transaction <" + transaction + ">");

			getCodebeamerProperties(svnChanges, repository, CB_SVN_PROPERTIES_FILE);

			SVNClientManager clientManager = SVNClientManager.newInstance();
			SVNLookClient lookClient = clientManager.getLookClient();

			File repositoryRoot = new File(repository);
			SVNLogEntry logEntry = null;
			if (transaction == null) {
				logEntry = lookClient.doGetInfo(repositoryRoot, SVNRevision.create(rev));
			} else {
				logEntry = lookClient.doGetInfo(repositoryRoot, transaction);
			}

			svnChanges.author = logEntry.getAuthor();
			svnChanges.date = logEntry.getDate();
			svnChanges.notes = logEntry.getMessage();

			logger.info("Author <" + svnChanges.author + ">");
			logger.info("Date <" + svnChanges.date + ">");
			logger.info("Log message <" + svnChanges.notes + ">");

			ISVNChangeEntryHandler handler = new SvnCustomChangeHandler();
			if (transaction == null) {
				lookClient.doGetChanged(repositoryRoot, SVNRevision.create(rev), handler, false);
			} else {
				lookClient.doGetChanged(repositoryRoot, transaction, handler, false);
			}
			// The change list is whatever text the handler built while doGetChanged fed it
			// entries.
			svnChanges.changes = handler.toString();
			logger.info("Changes <" + svnChanges.changes + ">");

			// The diff is read only for a parsed revision above 0. Pre-commit calls pass a null
			// revision, so they get no diff.
			if (rev > 0) {
				DiffOutputStream result = new DiffOutputStream(4096);
				if (transaction == null) {
					lookClient.doGetDiff(repositoryRoot, SVNRevision.create(rev), false, true, false, result);
				} else {
					lookClient.doGetDiff(repositoryRoot, transaction, false, true, false, result);
				}

				svnChanges.diffOutput = result.toString();
				svnChanges.diff = getSvnModifiedFileListFromDiff(svnChanges.diffOutput);

				if (logger.isDebugEnabled()) {
					logger.debug("Diff output <" + svnChanges.diffOutput + ">");
					logger.debug("Diff diff <" + svnChanges.diff + ">");
				}
			}
		} catch (SVNException ex) {
			logger.error(ex.toString(), ex);
		}
		return svnChanges;
	}

	/**
	 * Keeps only diff lines that start with an ASCII letter, joined with '\n'. "Modified:
	 * trunk/a.txt" is kept, while lines starting with "+", "-", "@@" or "=" are dropped. The
	 * reader is string-backed, so the ignored IOException is not expected.
	 */
	private static String getSvnModifiedFileListFromDiff(String svnDiff) {
		BufferedReader in = new BufferedReader(new StringReader(svnDiff));

		StringBuilder buf = new StringBuilder();
		try {
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}

				char c = line.charAt(0);
				if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
					if (buf.length() != 0) {
						buf.append('\n');
					}
					buf.append(line);
				}
			}
		} catch (IOException ex) {
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
		return buf.toString();
	}

	/**
	 * Reads the whole stream as text and always closes it. It decodes with readEncoding, or with
	 * the platform default when that is null or unsupported. It is used for stdin, message files,
	 * CVS admin files and the server response.
	 */
	private static String readStream(InputStream sin) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("readStream " + NumberFormat.getInstance().format(sin.available()) + " bytes are available");
		}

		InputStreamReader iin = null;
		if (readEncoding == null) {
			iin = new InputStreamReader(sin);
		} else {
			try {
				iin = new InputStreamReader(sin, readEncoding);
			} catch (Exception ex) {
				// Fall back to default encoding, encoding of the log file is unsupported
				// java.io.UnsupportedEncodingException: windows-932
				// java.nio.charset.UnsupportedCharsetException: windows-932
				logger.error("Exception: " + ex.getMessage());
				iin = new InputStreamReader(sin);
			}
		}

		Reader in = new BufferedReader(iin);

		StringWriter out = new StringWriter();
		try {
			char[] buf = new char[8192];

			int bytesRead = 0;
			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		} finally {
			in.close();
		}
		String cont = out.toString();
		out.close();

		if (logger.isTraceEnabled()) {
			logger.trace("Read <" + cont + ">");
		}

		return cont;
	}

	/** This is used to encode the String to base64
	 */
	private static String base64Encoder(String str) {
		BASE64Encoder enc = new BASE64Encoder();
		return enc.encode(str.getBytes());
	}

	/**
	 * Logs at most the first 256 characters of the form data. It sends Basic proxy credentials
	 * when either part is non-empty, with the missing part as "", so user "u" alone encodes "u:".
	 * The cast to HttpURLConnection requires an http or https URL.
	 */
	protected static URLConnection openConnection(String serverURL, String proxyUser, String proxyPassword, String postData) throws IOException {
		int queryStringInfoLength = Math.min(postData.length(), 256);
		logger.info("Firing request to URL <" + serverURL + "> queryString <" + postData.substring(0, queryStringInfoLength) + ">");

		//build the connection
		URL url = new URL(serverURL);
		URLConnection uconn = url.openConnection();

		// disable caching - in case of POST method
		uconn.setUseCaches(false);
		uconn.setDoOutput(true);

		// proxy authentication - BASIC
		if (((proxyUser != null) && (proxyUser.length() != 0)) || ((proxyPassword != null) && (proxyPassword.length() != 0))) {
			if (proxyUser == null) {
				proxyUser = "";
			}
			if (proxyPassword == null) {
				proxyPassword = "";
			}

			String proxyUserPassword = proxyUser + ':' + proxyPassword;
			String encodedUserPassword = base64Encoder(proxyUserPassword);

			//Set BASIC authentication header
			uconn.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPassword);
		}

		if (postData != null) {
			((HttpURLConnection) uconn).setRequestMethod("POST");

			// The character count equals the byte count here only because encode emits ASCII for
			// every value and all keys are ASCII.
			String lengthString = String.valueOf(postData.length());
			uconn.setRequestProperty("Content-Length", lengthString);
			uconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");

			// Sending data bytes
			uconn.getOutputStream().write(postData.getBytes());
			uconn.getOutputStream().flush();
		}

		return uconn;
	}

	/**
	 * Returns "" for null or empty values, so absent fields are still posted as "key=". Both
	 * failure cases become a RuntimeException, which aborts main with exit code 1.
	 */
	private static String encode(String str) {
		if ((str == null) || str.length() == 0) {
			return "";
		}

		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (NoSuchMethodError ex) {
			logger.error("NoSuchMethodError");
			// throw the exeption because we can not create the connection anyway
			throw new RuntimeException(ex);
		} catch (UnsupportedEncodingException ex) {
			logger.error("UnsupportedEncodingException");
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Posts one form to serverURL. The server signals success with a blank body; any other body is
	 * thrown as a RuntimeException carrying the text. Note that modifiedFilesList goes out as
	 * "diff" and diffOutput as "diffoutput".
	 */
	private static void sendData(String serverURL, String localHostName, String scm_type, String repository, String username, String proxyUser,
			String proxyPassword, String mode, String message, String projectName, String projectId, String format, String revision, String scm_task,
			String modifiedFilesList, String diffOutput) throws IOException {

		String cvsRoot = null;
		// A null repository means CVS without -root: CVSROOT and CVS/Repository are used. In every
		// other case CVSROOT is sent empty.
		if (repository == null) {
			cvsRoot = System.getProperty("CVSROOT");
			repository = getRepository();
		}

		// The tag is always read from CVS/Tag in the working directory and is empty when that file
		// is absent.
		String tag = getTag();

		if ((username == null) || (username.length() == 0)) {
			username = System.getProperty("user.name");
		}
		String cvs_user = System.getProperty("CVS_USER");
		// An empty or missing -host falls back to the local host name.
		String hostname = ((localHostName == null) || (localHostName.length() == 0)) ? InetAddress.getLocalHost().getHostName() : localHostName;

		logger.info("Repository <" + repository + ">");

		// Prepare the POST data
		String urlString = "hostname=" + encode(hostname)  //
				+ "&scm_type=" + encode(scm_type)  //
				+ "&CVSROOT=" + encode(cvsRoot)//
				+ "&repository=" + encode(repository)//
				+ "&CVS_USER=" + encode(cvs_user)//
				+ "&tag=" + encode(tag)//
				+ "&revision=" + encode(revision)//
				+ "&username=" + encode(username)//
				+ "&mode=" + encode(mode)//
				+ "&scm_task=" + encode(scm_task)//
				+ "&projectName=" + encode(projectName)//
				+ "&projectId=" + encode(projectId)//
				+ "&file_separator=" + encode(File.separator)//
				+ "&message=" + encode(message)//
				+ "&format=" + encode(format)//
				+ "&diff=" + encode(modifiedFilesList)//
				+ "&diffoutput=" + encode(diffOutput)//
		;

		URLConnection uconn = openConnection(serverURL, proxyUser, proxyPassword, urlString);

		// and read the server answer
		InputStream inputStream = uconn.getInputStream();

		// get response
		String response = readStream(inputStream);

		// find the error in response
		if ((response != null) && (response.trim().length() != 0)) {
			logger.warn("Response <" + response + ">");
			throw new RuntimeException(response);
		}

		logger.info("Successful");
	}

	/**
	 * Runs the command and returns its stdout decoded with execEncoding. The output is truncated
	 * at 1 MiB and the exit code is ignored.
	 */
	private static String execProcessGetStdout(List cmd) throws IOException {
		DiffOutputStream stdout = new DiffOutputStream(4096);
		execProcess(cmd, stdout, null, null, null);

		String s = null;
		if (execEncoding == null) {
			s = stdout.toString();
		} else {
			s = stdout.toString(execEncoding);
		}

		return s;
	}

	/**
	 * Finds the first class path entry containing "scmloop.jar" that exists. If none exists, the
	 * last matching entry is used anyway. It then goes three levels up from that entry and, when
	 * <that>/libexec/svn holds the executable named by cmd[0] (with ".exe" tried on '\\' systems),
	 * replaces cmd[0] with the absolute path. For "/opt/x/a/b/scmloop.jar" it looks in
	 * "/opt/x/libexec/svn".
	 */
	private static void checkPath(List<String> cmd) {
		File scmloopPath = null;
		String classpath = System.getProperty("java.class.path");
		logger.info("classpath <" + classpath + ">");

		StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			String entry = st.nextToken().trim();
			logger.info("entry <" + entry + ">");

			// C:/Progra~1/Subversion/libexec/svn/lib/scmloop.jar
			// C:\codebeamer\modules\SVN\source/java/tools/scmloop.jar
			// scmloop.jar
			if (entry.toLowerCase().indexOf(scmloopJar) == -1) {
				continue;
			}

			scmloopPath = new File(entry);
			if (scmloopPath.exists()) {
				logger.info("ScmLoop jar: " + scmloopPath.getAbsolutePath());
				break;
			}
		}

		if (scmloopPath != null) {
			// /cygdrive/c/Progra~1/Subversion/libexec/svn/lib
			File parent = scmloopPath.getParentFile();
			if (parent != null) {
				parent = parent.getParentFile();
				if (parent != null) {
					parent = parent.getParentFile();
				}
			}

			if (parent != null) {
				// /cygdrive/c/Progra~1/Subversion/libexec/svn/
				File svnBinDir = new File(parent, "libexec/svn");
				logger.info("SvnBinDir: " + svnBinDir.getAbsolutePath());

				String exe = cmd.get(0);
				File execFile = new File(svnBinDir, exe);
				if (!execFile.exists() && (File.separatorChar == '\\')) {
					execFile = new File(svnBinDir, exe + ".exe");
				}
				if (execFile.exists()) {
					String executableName = execFile.getAbsolutePath();
					logger.info("Execute: " + executableName);
					cmd.set(0, executableName);
				}
			}
		}
	}

	/**
	 * Runs cmd through checkPath and then Runtime.exec, with a null env inheriting this process's
	 * environment. It copies stdout into stdout and waits for exit, returning the exit code. The
	 * finally block always destroys the process and closes both streams.
	 */
	private static int execProcess(List<String> cmd, OutputStream stdout, OutputStream stderr, String[] env, File execDir) throws IOException {
		checkPath(cmd);

		long startTime = System.currentTimeMillis();

		Process pr = null;
		InputStream perr = null;
		InputStream pin = null;

		int BUFFER_SIZE = 8192;

		try {
			String exeDir = (execDir != null) ? execDir.getAbsolutePath() : "#";
			logger.info("execDir: " + exeDir);

			// Create a string array with the command and the arguments
			String[] array_cmd = cmd.toArray(new String[0]);

			logger.info("Exec: ");
			for (String arg : cmd) {
				logger.info("<" + arg + "> ");
			}

			pr = Runtime.getRuntime().exec(array_cmd, env, execDir);

			// Read the output
			pin = pr.getInputStream();

			// Drain the error stream in a separate thread
			final InputStream p_err = pr.getErrorStream();
			perr = p_err;
			Thread t = new Thread("Exec-Stderr-Thread") {

				@Override
				public void run() {
					try {
						byte[] buf = new byte[BUFFER_SIZE];
						int len = -1;
						while ((len = p_err.read(buf)) != -1) {
							if (stderr != null) {
								stderr.write(buf, 0, len);
							}
						}
					} catch (IOException ioex) {
					}
				}
			};
			t.start();

			// Read the output
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				while ((len = pin.read(buf)) != -1) {
					if (stdout != null) {
						stdout.write(buf, 0, len);
					}
				}
			} catch (IOException ioex) {
			}

			int exitCode = -1;
			// An interrupt does not end the wait; waitFor is simply called again until the child
			// exits.
			while (true) {
				try {
					exitCode = pr.waitFor();
					break;
				} catch (InterruptedException iex) {
				}
			}

			long endTime = System.currentTimeMillis();
			logger.info("Exit code: " + exitCode + " sec: " + ((endTime - startTime) / 1000.0));

			return exitCode;
		} catch (IOException ioex) {
			logger.error("IOException: " + ioex.getMessage());
			// Only the message is carried into the new IOException, so the original stack trace is
			// visible only in the log line above.
			throw new IOException(ioex.getMessage());
		} finally {
			if (pr != null) {
				pr.destroy();
			}

			if (perr != null) {
				try {
					perr.close();
				} catch (IOException ex) {
				}
			}

			if (pin != null) {
				try {
					pin.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Builds the version from the build properties. Main "5.4" with minor ".1" gives "5.4.1(#)",
	 * and minor "beta" gives "5.4 beta(#)". With no properties it gives "(#)".
	 */
	private static String getVersion() {
		Properties properties = getProperties();
		String version_main = properties.getProperty("version.main");
		String version_minor = properties.getProperty("version.minor");
		String build_date = properties.getProperty("build.date");
		if (build_date == null) {
			build_date = "#";
		}

		String version = (version_main == null) ? "" : version_main;
		if ((version_minor != null) && (version_minor.length() != 0)) {
			if (!version_minor.startsWith(".")) {
				version += ' ';
			}
			version += version_minor;
		}
		version += "(" + build_date + ")";

		return version;
	}

	private static Properties getProperties() {
		// The leading '/' makes this a class-path-root resource. When it is missing, the
		// properties stay empty instead of failing.
		String url = "/cb-build.properties";

		Properties properties = new Properties();
		try {
			final InputStream in = CommitClient.class.getResourceAsStream(url);
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException ex) {
		}

		return properties;
	}

	/**
	 * A ByteArrayOutputStream that silently stops at MAX_DIFF_LENGTH. It is used for both process
	 * output and SVNKit diffs, so memory stays bounded.
	 */
	public static class DiffOutputStream extends ByteArrayOutputStream {
		public DiffOutputStream() {
		}

		public DiffOutputStream(int size) {
			super(size);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			// Writes only up to the remaining room: with count 1048000 and len 1000, only 576
			// bytes are kept, and later writes are dropped.
			if (count < MAX_DIFF_LENGTH) {
				super.write(b, off, Math.min(len, MAX_DIFF_LENGTH - count));
			}
		}

		@Override
		public synchronized void write(int b) {
			if (count < MAX_DIFF_LENGTH) {
				super.write(b);
			}
		}
	}
}

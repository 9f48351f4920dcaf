package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Main starter for committer clients (CVS, Hg, Git, SVN)
 */
public class CommitClient {
	private static Logger logger = Logger.getLogger(CommitClient.class);
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Main to start the commit client i.e. called from the commit scripts.
	 *
	 * Accepts the following command line arguments: -mode -sleep -stdin -scmType
	 *
	 * Throws nothing but reports failures on standard error stream.
	 */
	@SuppressWarnings({ "deprecation", "OverlyBroadCatchBlock", "AccessToStaticFieldLockedOnInstance" })
	public static void main(String[] args) {
		long beginTime = System.currentTimeMillis();
		int exit = 0;
		AbstractScmClient client = null;
		File stdinFile = null;
		try {
			Locale.setDefault(Locale.ENGLISH);
			List<String> argsArray = Arrays.asList(args);
			String mode = AbstractScmClient.getOption(argsArray, "-mode", "");

			if (mode.contains("post")) {
				logger.info("Client will not wait for server response");
			}

			// Reading optional -sleep [=number of seconds to sleep before exit]
			int sleep = 0;
			try {
				// A missing, non-numeric or blank -sleep value leaves sleep at 0, so the client
				// exits without pausing; the parse failure is only logged.
				sleep = Integer.parseInt(AbstractScmClient.getOption(argsArray, "-sleep", "0").trim()); // in seconds
			} catch (Exception ex) {
				logger.warn("Ignoring invalid -sleep value", ex);
			}

			// Reading -stdin parameter: a temporary file whose content replaces
			// the standard input of this process, e.g.
			//-stdin /tmp/cvsargs23727xnL7uM$NOTSET$
			String stdin = AbstractScmClient.getOption(argsArray, "-stdin", "");
			// "#" counts as "no stdin file", the same as an empty value, so no replacement of
			// standard input happens.
			if (stdin.length() != 0 && !stdin.equals("#")) {
				File sf = new File(stdin);
				if (sf.isFile()) {
					// Remembered here so the file is deleted at the end, even if a later step
					// throws.
					stdinFile = sf;
					// The input must be swapped before the client is created and parses input,
					// because the client reads commit data from System.in.
					System.setIn(new FileInputStream(stdinFile));
				} else {
					logger.warn("Ignoring invalid -stdin value because this is not a file:" + stdin);
				}
			}

			logStart(mode, argsArray, stdinFile);

			String scmType = AbstractScmClient.getOption(argsArray, "-scmType", null);
			ScmRepositoryType type = null;
			if (scmType != null) {
				// An explicit -scmType wins over the mode prefix; an unknown name throws
				// IllegalArgumentException, which the outer catch turns into exit code 1.
				type = ScmRepositoryType.valueOf(scmType);
			} else {
				type = getTypeForMode(mode);
			}

			boolean debugMode = false;
			if ("true".equals(System.getProperty("scmloop.debug"))) {
				logger.info("SCMLoop debug mode on!");
				debugMode = true;
			}

			// When neither -scmType nor the mode names a known system, nothing is sent and the
			// process exits with 0.
			if (type != null) {
				client = AbstractScmClient.getClientForType(type);
				if (debugMode) {
					// Setting the system property scmloop.debug to "true" routes the call through
					// the test entry point instead of the real send.
					exit = client.testParseInputAndSend(mode, args);
				} else {
					exit = client.parseInputAndSend(mode, args);
				}
			}

			// Print elapsed time to LOG
			long elapsedTime = System.currentTimeMillis() - beginTime;
			logger.info("Closing SCM session (exit code: " + exit + " time: " + numberFormat.format(elapsedTime) + " ms.) ------------------------------------");
			if (sleep > 0) {
				try {
					// Seconds are turned into milliseconds with int arithmetic, so very large
					// values overflow before the call.
					Thread.sleep(sleep * 1000);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		} catch (Throwable ex) {
			logger.fatal("CommitClient aborted by exception ------------------------------------", ex);
			exit = 1;
		}

		// Careful cleanup of temporary file
		if (stdinFile != null) {
			// Cleaning up after successful or failed request: deleting the temporary STDIN file
			String fileName = stdinFile.getAbsolutePath();
			boolean deleted = stdinFile.delete();
			if (logger.isDebugEnabled()) {
				logger.debug("Deleted: " + deleted + " <" + fileName + "> ");
			}
		}

		// Sending the error response to standard error to show in the SCM client
		if (exit != 0 && client != null && client.getResponse() != null) {
			System.err.println(client.getResponse());
		}
		//noinspection CallToSystemExit
		System.exit(exit);
	}

	/**
	 * Decide what SCM system that launched us by looking at the argument which specifies 'mode'
	 * @param mode the mode string
	 * @return the repository type
	 */
	private static ScmRepositoryType getTypeForMode(String mode) {
		// Only prefixes are compared, e.g. mode "git-post" maps to git and "commit" or "verify"
		// map to cvs; any other prefix gives null.
		if (mode.startsWith("git")) {
			return ScmRepositoryType.git;
		} else if (mode.startsWith("commit") || mode.startsWith("verify") || mode.startsWith("log")) {
			return ScmRepositoryType.cvs;
		} else if (mode.startsWith("hg")) {
			return ScmRepositoryType.hg;
		} else if (mode.startsWith("svn")) {
			return ScmRepositoryType.svn;
		}
		return null;
	}

	/**
	 * Log command line arguments and some JVM information
	 */
	private static void logStart(String mode, List<String> args, File stdinFile) {
		// Log basic session information: version number, mode, username, arguments, working dir
		String jvmVendor = System.getProperty("java.vm.vendor");
		String jvmRuntimeVersion = System.getProperty("java.runtime.version");
		String userName = System.getProperty("user.name");
		String workingDir = System.getProperty("user.dir");
		String SCM_DIR = System.getProperty("SCM_DIR");
		logger.info("Starting SCM session (version: " + getVersion() + ") ---------------------------------");
		// Max heap in whole megabytes, e.g. 268435456 bytes becomes 256.
		long heapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024L);
		logger.info("JVM: " + jvmVendor + ";" + jvmRuntimeVersion + " max-heap-size: " + numberFormat.format(heapSize) + "MB");
		logger.info("Mode <" + mode + "> user <" + userName + "> in working dir <" + workingDir + ">, SCM_DIR:<" + SCM_DIR + ">");
		if (stdinFile != null && logger.isDebugEnabled()) {
			logger.debug("Setting stdin to <" + stdinFile.getAbsolutePath() + "> length: " + stdinFile.length());
		}
		logger.info("Arguments:" + args);
		// The directory listing is written only when trace logging is enabled, because it can be
		// long.
		if (logger.isTraceEnabled()) {
			listDir(workingDir);
		}
	}

	private static void listDir(String dir) {
		File wd = new File(dir);
		logger.debug("Dir: " + wd.getAbsolutePath() + " read: " + wd.canRead() + " write: " + wd.canWrite());
		// listFiles returns null when the path is not a readable directory.
		File[] files = wd.listFiles();
		if (files == null) {
			logger.debug("No files found");
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				logger.debug(i + 1 + " [" + (file.isDirectory() ? "DIR" : "FILE") + "] name: " + file.getName() + " length: " + NumberFormat.getInstance().format(file.length())
						+ " read: " + file.canRead() + " write: " + file.canWrite());
			}
		}
	}

	/**
	 * Returns a human-readable version identifier from the code
	 */
	private static String getVersion() {
		Properties properties = getProperties();
		String version_main = properties.getProperty("version.main");
		String version_minor = properties.getProperty("version.minor");
		String build_date = properties.getProperty("build.date");
		if (build_date == null) {
			build_date = "#";
		}
		// Builds e.g. "7 beta(#)" from main "7", minor "beta" and no build date; a minor starting
		// with "." is appended without a space, giving "7.1(#)".
		String version = version_main == null ? "" : version_main;
		if (version_minor != null && version_minor.length() != 0) {
			if (!version_minor.startsWith(".")) {
				version += ' ';
			}
			version += version_minor;
		}
		version += "(" + build_date + ")";
		return version;
	}

	/**
	 * Returns the properties stored in the build properties resource file
	 */
	private static Properties getProperties() {
		String url = "/cb-build.properties";
		Properties properties = new Properties();
		InputStream in;
		try {
			in = CommitClient.class.getResourceAsStream(url);
			// A missing resource yields empty properties, so the version shows only "(#)".
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) { // Read error: return what was loaded
		}
		return properties;
	}

}

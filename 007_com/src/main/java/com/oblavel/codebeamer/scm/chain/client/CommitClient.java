/*
 * Runs as the command-line entry point of an SCM hook. `main` reads the `-mode`, `-sleep` and
 * `-stdin` options and may point `System.in` at a file. It then picks the SCM type from the mode's
 * prefix and hands the mode and all raw arguments to that type's
 * `AbstractScmClient.parseInputAndSend`. Afterwards it optionally sleeps, deletes the stdin file,
 * prints the server response on failure, and ends the process with the resulting exit code.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client for CodeBeamer SCM Adapter
 */
public class CommitClient {
	private static Logger logger = Logger.getLogger(CommitClient.class);

	/**
	 * Created when the class loads, before `main` sets the English locale, so its digit grouping
	 * follows the locale in force at startup.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	public static void main(String[] args) {
		long beginTime = System.currentTimeMillis();
		int exit = 0;
		AbstractScmClient client = null;
		File stdinFile = null ;
		try {
			//	make sure all error messages are English
			Locale.setDefault(Locale.ENGLISH);

			//	get mode (value of the -mode option)
			String mode = "";

			int sleep = 0;
			// Options match by prefix on the trimmed, lowercased argument, and each consumes the
			// next argument only if one exists. For example, `-MODE git_post_receive` sets the
			// mode to `git_post_receive`. Unmatched arguments are skipped here but still reach the
			// client through `args`.
			for ( int i=0; i<args.length; ++i ) {

				final String optLower = args[i].trim().toLowerCase();

				if ( optLower.startsWith("-mode") && i < args.length-1 ) {
					mode = args[++i].toLowerCase().trim();
					if ( mode.contains("post") ) {
						logger.info("Client will not wait for server response");
					}
				} else if ( optLower.startsWith("-sleep") && i < args.length-1 ) {
					try {
						// A non-numeric value keeps the earlier sleep value, which is 0 unless set
						// before.
						sleep = Integer.parseInt( args[++i].trim() );
					} catch ( NumberFormatException ex ) { /* noop */ }
				} else if ( optLower.startsWith("-stdin") && i < args.length-1 ) {
					String fileName = args[++i].trim();
					// An empty name or `#` leaves stdin unchanged.
					if (fileName.length() == 0 || fileName.equals("#")) {
						continue;
					}
					File sf = new File(fileName);
					// Only an existing regular file replaces stdin. `AbstractScmClient`'s
					// no-argument constructor captures `System.in` when it runs, so this redirect
					// must happen before the client is created below.
					if (sf.isFile()) {
						stdinFile = sf;
						System.setIn( new FileInputStream(stdinFile));
					}
				}
			}

			logStart(mode, args, stdinFile);

			// Find the correct client for the mode
			ScmRepositoryType type = getTypeForMode( mode );
			// A mode with no known prefix gives no client, and the exit code stays 0.
			if ( type != null ) {
				client = AbstractScmClient.getClientForType(type);
				exit = client.parseInputAndSend(mode, args);
			}

			long elapsedTime = System.currentTimeMillis() - beginTime;
			logger.info("Closing SCM session (exit code: " + exit + " time: " + numberFormat.format(elapsedTime) + " ms.) ------------------------------------" );

			// The value is in seconds, so `-sleep 3` waits 3000 ms after the session is logged.
			if ( sleep > 0 ) {
				try { Thread.sleep( sleep * 1000 ); } catch ( InterruptedException ex  ) { /* noop */ }
			}
		}
		catch (Throwable ex) {
			logger.fatal("CommitClient aborted by exception ------------------------------------", ex);
			// Any `Throwable`, including one from `parseInputAndSend`, turns into exit code 1.
			exit = 1;
		}

		// try to delete the stdin file, if any was given
		if (stdinFile != null) {
			String fileName =  stdinFile.getAbsolutePath();
			boolean deleted = stdinFile.delete();
			if (logger.isDebugEnabled()) {
				logger.debug("Deleted: " + deleted + " <" + fileName + "> ");
			}
		}


		// SCM event was rejected. Print the error to let the user know the reason.
		if ( exit != 0 && client != null && client.getResponse() != null ) {
			System.err.println( client.getResponse() );
		}
		System.exit(exit);
	}

	/**
	 * Get the SCM type from mode.
	 * @param mode
	 * @return
	 */
	private static ScmRepositoryType getTypeForMode(String mode) {
		// Checks run in this order on the lowercased mode. For example, `loginfo` and `verifymsg`
		// map to CVS, `svn_post_commit` maps to SVN, and an empty mode gives null.
		if ( mode.startsWith("git") ) {
			return ScmRepositoryType.git;
		} else if ( mode.startsWith("commit") || mode.startsWith("verify") || mode.startsWith("log") ) {
			return ScmRepositoryType.cvs;
		} else if ( mode.startsWith("hg") ) {
			return ScmRepositoryType.hg;
		} else if ( mode.startsWith("svn") ) {
			return ScmRepositoryType.svn;
		}
		return null;
	}

	private static void logStart(String mode, String[] args, File stdinFile) {

		final String jvmVendor = System.getProperty("java.vm.vendor");
		final String jvmRuntimeVersion = System.getProperty("java.runtime.version");
		final String userName = System.getProperty("user.name");
		final String workingDir = System.getProperty("user.dir");

		logger.info("Starting SCM session (version: " + getVersion() + ") ---------------------------------");

		// `maxMemory` is in bytes. Integer division truncates it to whole megabytes, so 1610612735
		// bytes becomes 1535.
		long heapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		logger.info("JVM: " + jvmVendor + ";" + jvmRuntimeVersion + " max-heap-size: " + numberFormat.format( heapSize ) + "MB");
		logger.info("Mode <" + mode + "> user <" + userName + "> in working dir <" + workingDir + ">");


		if (stdinFile != null && logger.isDebugEnabled()) {
			logger.debug("Setting stdin to <" + stdinFile.getAbsolutePath() + "> length: " + stdinFile.length());
		}

		logArgs(args);
		if (logger.isTraceEnabled()) {
			// Runs only at trace level, but `listDir` writes its lines at debug level.
			listDir( workingDir );
		}
	}

	//===========================================================================
	// Private methods
	//===========================================================================

	private static void listDir( String dir ) {

		File wd = new File(dir);
		logger.debug("Dir: " + wd.getAbsolutePath() + " read: " + wd.canRead() + " write: " + wd.canWrite());
		File[] files = wd.listFiles();
		// `listFiles` returns null when the path is not a readable directory.
		if (files == null) {
			logger.debug("No files found");
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				logger.debug((i + 1) + " [" + (file.isDirectory() ? "DIR" : "FILE") + "] name: " + file.getName() + " length: "
						+ NumberFormat.getInstance().format(file.length()) + " read: " + file.canRead() + " write: " + file.canWrite());
			}
		}
	}

	/**
	 * Log the arguments from the commandline.
	 * @param args
	 */
	private static void logArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String opt = args[i];
			logger.info("\t" + (i + 1) + " <" + opt + ">");
		}
	}

	/**
	 * Appends `version.minor` to `version.main`, with a space unless the minor part starts with
	 * `.`, then adds the build date in parentheses with `#` as the fallback. For example, main `7`
	 * and minor `.2` with no date give `7.2(#)`.
	 */
	private static String getVersion() {
		Properties properties = getProperties();
		final String version_main = properties.getProperty("version.main");
		final String version_minor = properties.getProperty("version.minor");
		String build_date = properties.getProperty("build.date");
		if (build_date == null) {
			build_date = "#";
		}

		String version = (version_main == null ? "" : version_main);
		if ((version_minor != null) && (version_minor.length() != 0)) {
			if (!(version_minor.startsWith("."))) {
				version += ' ';
			}
			version += version_minor;
		}
		version += "(" + build_date + ")";
		return version;
	}

	/**
	 * Loads `cb-build.properties` from the classpath root. A missing resource or a read error
	 * yields empty properties, so `getVersion` still returns a string.
	 */
	private static Properties getProperties() {
		// load properties
		String url = "/cb-build.properties";
		Properties properties = new Properties();
		try {
			InputStream in = CommitClient.class.getResourceAsStream(url);
			try {
				if ( in != null ) {
					properties.load(in);
				}
			} finally {
				if ( in != null ) {
					in.close();
				}
			}
		} catch (IOException ex) {
			// if the properties cannot be read, nothing to do, continue
		}
		return properties;
	}

}

/*
 * Keeps a process-wide, lazily built list of directories used to find executables and to produce a
 * PATH string. The first call to any public method fills the list from config/path.txt under the
 * webapp directory, then from the process PATH, in that order. search() walks the list in order
 * and returns the first matching file. getPath() joins the list with the separator chosen while
 * reading PATH.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExePaths {
	private static final Logger log = Logger.getLogger(ExePaths.class);

	private static final CBPaths cbPaths = CBPaths.getInstance();

	private static List<File> pathList = null;

	private static char pathSeparator = File.pathSeparatorChar;

	private static boolean isCygwin = false;

	public static void add(File dir) {
		getPathList().add(dir);
	}

	public static void add(int index, File dir) {
		getPathList().add(index, dir);
	}

	private static String search(String exeName, String extension) {
		for (File dir : getPathList()) {
			File p = new File(dir, exeName + StringUtils.trimToEmpty(extension));
			if (p.isFile()) {
				return p.getAbsolutePath();
			}
		}
		return null;
	}

	public static String search(String program) {
		String found = null;
		if (!Common.isWinPlatform()) {
			found = search(program, null);
		} else {
			found = search(program, ".exe");
			if (found == null) {
				found = search(program, ".bat");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Found: <" + found + " for " + program + ">");
		}
		// When nothing matches, the bare program name is returned, so callers always get a
		// non-null string to run.
		return (found != null) ? found : program;
	}

	private static List<File> getPathList() {
		if (pathList == null) {
			pathList = new ArrayList<File>() {
				@Override
				public boolean add(File dir) {
					// Appending ignores null, non-directory and duplicate entries, so the first
					// occurrence of a directory keeps its place.
					if (dir != null && dir.isDirectory() && !contains(dir)) {
						return super.add(dir);
					} else {
						return false;
					}
				}

				@Override
				public void add(int index, File dir) {
					if (dir == null || !dir.isDirectory()) {
						return;
					} else {
						// Inserting at an index moves an existing entry instead of duplicating it.
						// For example, adding C at index 0 to [A, C] gives [C, A].
						super.remove(dir);
						super.add(index, dir);
					}
				}
			};

			File pathFile = new File(cbPaths.getCbWebappDir(), "config" + File.separatorChar + "path.txt");
			String path_list = "";

			try {
				String pth = Common.readFileToString(pathFile).trim();
				log.info("Path from " + pathFile + " <" + pth + ">");

				// Each line of path.txt counts as a separate path entry; entries on a line are
				// split with the platform separator.
				addDirs(pth, File.pathSeparator + "\n");
			} catch (IOException ex) {
				log.warn(ex);
			}

			String env_path = getEnvPath();

			if (env_path != null) {
				// Only on a backslash-separator platform: a PATH containing "/cygdrive/" switches
				// the separator to ':', which getPath() then also uses.
				if (File.separatorChar == '\\') {
					isCygwin = env_path.indexOf("/cygdrive/") != -1;
					if (isCygwin) {
						pathSeparator = ':';
					}
				}

				// path_list is still empty here, because the path.txt entries went straight into
				// pathList, so it ends up holding only the PATH value.
				if (path_list.length() != 0) {
					path_list += pathSeparator;
				}

				path_list += env_path;
			}

			String path_separator = String.valueOf(pathSeparator);
			addDirs(path_list, path_separator);
		}

		return pathList;
	}

	private static void addDirs(String paths, String separators) {
		StringTokenizer st = new StringTokenizer(paths, separators, false);

		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			// Trailing '.' and '/' characters are removed, so "/opt/bin/." becomes "/opt/bin".
			// Tokens that end up empty, or that start with '#', are skipped.
			tok = StringUtils.stripEnd(tok, "./");
			if (tok.length() != 0 && !tok.startsWith("#")) {
				File dir = new File(tok);
				pathList.add(dir);
			}
		}
	}

	private static String getEnvPath() {
		// Tries "PATH" first and falls back to the mixed-case "Path" key.
		String path = getEnv("PATH");
		if (path == null) {
			path = getEnv("Path");
		}
		return path;
	}

	private static String getEnv(String value) {
		Map<String, String> e = Environment.getProcEnvironment();
		return (e == null) ? null : e.get(value);
	}

	public static String getPath() {
		final StringBuilder buf = new StringBuilder();
		for (File dir : getPathList()) {
			if (buf.length() != 0) {
				buf.append(pathSeparator);
			}
			String dirname = dir.toString();
			// In Cygwin mode backslashes are turned into forward slashes so the joined string
			// matches the ':'-separated form.
			if (isCygwin) {
				dirname = dirname.replace('\\', '/');
			}
			buf.append(dirname);
		}
		return buf.toString();
	}

}

/*
 * Builds, caches and shares through static fields a search path of existing directories, read
 * first from a path.txt config file and then from the process PATH, and finds program files along
 * it. The process environment is also read once and cached as a name-to-value map. getPathList
 * builds the list on first use; on Windows, a PATH containing "/cygdrive/" switches the separator
 * to ':' and makes getPath emit forward slashes. Each new instance carries a PATH variable holding
 * that joined list.
 */
package com.oblavel.codebeamer.scm.ant;

import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;

/**
 * Environment data.
 *
 */
public class Environment extends org.apache.tools.ant.types.Environment implements Serializable {

	private final static Logger log = Logger.getLogger(Environment.class);

    private final static CBPaths cbPaths = CBPaths.getInstance();

	/**
	 * Built by the first getPathList call and then shared by every add, search and getPath call.
	 */
	private static List<File> pathList = null;
	/**
	 * Switched to ':' when a Cygwin PATH is detected, which also changes how getPath joins
	 * entries.
	 */
	private static char pathSeparator = File.pathSeparatorChar;

	private static boolean isCygwin = false;

	/**
	 * Filled by the first getProcEnvironment call and never reloaded afterwards.
	 */
	private static Map<String, String> env = null;

	public static String getEnvPath() {
		// Map keys are case-sensitive, so the "Path" spelling is tried when "PATH" is absent.
		String path =  getEnv("PATH");
		if (path == null)
			path =  getEnv("Path");
		return path;
	}

	/** Returns environment value.
	 * @param value variable
	 * @return env. variable value
	 */
	public static String getEnv(String value) {
		Map<String, String> e = getProcEnvironment();
		return e == null ? null : e.get(value);
	}

	public static Map<String, String> getProcEnvironment() {
		if (env == null) {
			env = loadEnv();
		}

		return env;
	}

	private static Map<String, String> loadEnv() {

		List<String> e = Execute.getProcEnvironment();

		Map<String, String> envTable = new HashMap<String, String>();
		for (String entry : e) {
			// Splits at the first '=', so "A=b=c" gives key "A" and value "b=c"; entries without
			// '=' are dropped.
			int pos = entry.indexOf('=');
			if (pos != -1)
				envTable.put(entry.substring(0, pos), entry.substring(pos + 1));
		}
		return envTable;
	}

	public static void add(File dir) {
		getPathList().add(dir);
	}

	public static void add(int index, File dir) {
		getPathList().add(index, dir);
	}

	public static void add(int index, String dir) {
		add(index, new File(dir));
	}

	public static void add(String dir) {
		add(new File(dir));
	}

	/**
	 * Returns the absolute path of the first match in path-list order; on Windows each directory
	 * is tried with ".exe" and then ".bat" before the next one, and with no match the name comes
	 * back unchanged.
	 */
	public static String search(String program) {

		boolean isWindows = Common.isWinPlatform();

		for (File dir : getPathList()) {
			File p;
			if (!isWindows) {
				p = new File(dir, program);
				if (p.isFile()) {
					program = p.getAbsolutePath();
					break;
                }
            } else {
				p = new File(dir, program + ".exe");
				if (p.isFile()) {
					program = p.getAbsolutePath();
					break;
                }

				p = new File(dir, program + ".bat");
				if (p.isFile()) {
					program = p.getAbsolutePath();
					break;
                }
            }
        }

		if (log.isTraceEnabled())
			log.trace("Found: <" + program + ">");

		return program;
    }

	public static List<File> getPathList() {

		if (pathList == null) {
			// add(File) appends only existing directories not yet present; add(int, File) removes
			// any existing entry first, so the directory moves to the given index.
			pathList = new ArrayList<File>() {
				@Override
				public boolean add(File dir) {
					if (dir == null || !dir.isDirectory())
						return false;
					if (contains(dir))
						return false;
					return super.add(dir);
                }
				@Override
				public void add(int index, File dir) {
					if (dir == null || !dir.isDirectory())
						return;

					super.remove(dir);
					super.add(index, dir);
                }
            };

			// from file

			File pathFile = new File(cbPaths.getCbWebappDir(), "config" + File.separatorChar + "path.txt");

			String path_list = "";

			try {
				// An unreadable file is only logged, leaving the list to come from PATH alone.
				String pth = Common.readFileToString(pathFile).trim();
				log.info("Path from " + pathFile + " <" + pth + ">");

				if (path_list.length() != 0)
					path_list += pathSeparator;
				path_list += pth;

				// Each line of the file becomes its own path entry.
				path_list = path_list.replace('\n', pathSeparator);

			} catch (IOException ex) {
				log.warn(ex);
			}

			String env_path = getEnvPath();

			if (env_path != null) {

				if (File.separatorChar == '\\') {

					// Windows
					isCygwin = env_path.indexOf("/cygdrive/") != -1;

					if (isCygwin)
						pathSeparator = ':';
                }

				if (path_list.length() != 0)
					path_list += pathSeparator;
				path_list += env_path;
            }

			String path_separator = String.valueOf(pathSeparator);

			// collect the dirs
			Set seenPath = new HashSet();

			StringTokenizer st = new StringTokenizer(path_list, path_separator, false);
			while (st.hasMoreTokens()) {
			    String tok = st.nextToken().trim();
			    // Trailing dots and slashes go, so "/usr/bin/" and "/usr/bin" count as one entry,
			    // while "." becomes empty and is skipped.
			    tok = StringUtils.stripEnd(tok, "./");
			    if (tok.length() == 0)
			    	continue;
			    // Tokens starting with '#' are treated as comments.
			    if (tok.startsWith("#"))
			    	continue;
			    if (seenPath.contains(tok))
			    	continue;

			    seenPath.add(tok);
			    File d = new File(tok);
			    // Tokens that are not existing directories are silently rejected by the list's
			    // add.
			    pathList.add(d);
            }
        }

		return pathList;
	}

	public static String getPath() {
		StringBuilder buf = new StringBuilder();
		for (File dir : getPathList()) {
			if (buf.length() != 0)
				buf.append(pathSeparator);
			String dirname = dir.toString();

			if (isCygwin) {
				// convert to Cygwin path
				dirname = dirname.replace('\\', '/');
			}

			buf.append(dirname);
		}

		return buf.toString();
	}

	public Environment() {
		String path = getPath();
		log.info("PATH: <" + path + ">");

		Variable var = new Variable();
		var.setKey("PATH");
		var.setValue(path);
		addVariable(var);
	}

	/**
	 * @return default Environment.
	 */
	public static Map<String, String> getDefaultEnvironment() {
		// This is the cached shared map, so the values put below are also seen by later getEnv
		// calls.
		Map<String, String> environmentVariables = getProcEnvironment();

		// fix JAVA_HOME
		String javaHome = System.getProperty("java.home");
		environmentVariables.put("JAVA_HOME", javaHome);

        File antHome = cbPaths.getAntHomeDir();
        environmentVariables.put("ANT_HOME", antHome.getAbsolutePath());

        environmentVariables.put("CODEBEAMER_HOME", cbPaths.getCbInstallDir());

		return environmentVariables;
	}
}

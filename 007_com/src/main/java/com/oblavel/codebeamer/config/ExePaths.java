package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to enable easy find of executables in $CB_HOME/libexec and its subdirectories and in the $PATH
 * to avoid hard-coding of the possible locations.
 * 
 */
public class ExePaths {
	
	private static final Logger log = Logger.getLogger(ExePaths.class);
	
	private static final CBPaths cbPaths = CBPaths.getInstance();
	/**
	 * Built lazily on first use by getPathList; the search order is libexec directories, then
	 * PATH, then Windows program folders.
	 */
	private static List<File> pathList = null;
	
	/**
	 * Add a directory to the internal path list.
	 * 
	 * @param dir
	 */
	public static void add(File dir) {
		getPathList().add(dir);
	}
	
	/**
	 * Add a directory to the internal path list.
	 * 
	 * @param index
	 * @param dir
	 */
	public static void add(int index, File dir) {
		getPathList().add(index, dir);
	}
	
	private static String search(String exeName, String extension) {
		exeName += StringUtils.trimToEmpty(extension);

		for (File dir : getPathList()) {
			File file = new File(dir, exeName);
			if (Common.canExecute(file)) {
				return file.getAbsolutePath();
			}
		}
		
		return null;
	}
	
	/**
	 * Only successful lookups are cached, so a program not found is searched again on every call.
	 */
	private static final Map<String, String> alreadyResolvedPaths = new HashMap<String, String>();
	
	/**
	 * try and find the specified program from the path
	 *  
	 * @param program
	 * @return The executable with full path, or the program as given if not found.
	 */
	public static String search(String program) {
		program = StringUtils.trimToNull(program);

		// Looks up even a null program; a null key is allowed by HashMap and never stored.
		String found = alreadyResolvedPaths.get(program);
		if ((program != null) && (found == null)) {
			if (!Common.isWinPlatform()) {
				found = search(program, null);
			} else {
				// On Windows .exe is preferred over .bat.
				found = search(program, ".exe");
				if (found == null) {
					found = search(program, ".bat");
				}
			}
			
			if (log.isDebugEnabled()) log.debug("Found <" + found + "> for <" + program + ">");
			
			if (found != null) {
				alreadyResolvedPaths.put(program, found);
			}
		}
		
		// if it has not been found, just use it as given
		return (found != null) ? found : program;
	}
	
	@SuppressWarnings("serial")
	private static List<File> getPathList() {
		if (pathList == null) {
			pathList = new ArrayList<File>() {
			
				@Override
				public boolean add(File dir) {
					// Ignores null, missing or non-directory entries and duplicates, so the list
					// holds each existing directory once.
					if ((dir != null) && dir.isDirectory() && !contains(dir)) {
						return super.add(dir);
					}
					return false;
				}
				
				@Override
				public void add(int index, File dir) {
					if ((dir != null) && dir.isDirectory()) { // no contains check: an existing entry is moved to the index
						super.remove(dir);
						super.add(index, dir);
					}
				}
			
			};
			
			// add standard paths to the front
			File libExecDir = new File(cbPaths.getCBHomeDir(), "libexec");
			
			if (libExecDir.isDirectory()) {
				pathList.add(libExecDir);
				pathList.add(new File(libExecDir, "Graphviz/bin"));
				pathList.add(new File(libExecDir, "hg"));
				pathList.add(new File(libExecDir, "svn/bin"));
				pathList.add(new File(libExecDir, "git/bin"));
				pathList.add(new File(libExecDir, "git/libexec"));
			}
			
			// add PATH env. variable
			StringTokenizer st = new StringTokenizer(StringUtils.defaultString(getEnvPath()), File.pathSeparator, false);
			
			while (st.hasMoreTokens()) {
				String tok = st.nextToken().trim();
				
				// Trailing dots and slashes are removed, so entries like "." or "./" become empty
				// and are skipped.
				tok = StringUtils.stripEnd(tok, "./");
				
				if ((tok.length() == 0) || tok.startsWith("#")) {
					continue;
				}
				
				File dir = new File(tok);
				pathList.add(dir);
			}
			
			if (Common.isWinPlatform()) {
				String[] envPaths = new String[] {
					"ProgramFiles(x86)",
					"ProgramFiles"
				};
					
				for(String path: envPaths) {
					String ep = System.getenv(path);
					if (ep != null) {
						File dir = new File(ep);
						pathList.add(new File(dir, "Git/bin"));
						pathList.add(new File(dir, "Git/libexec"));
						pathList.add(new File(dir, "Mercurial"));
					}
				}
			}
			
		}
		
		return pathList;
	}
	
	private static String getEnvPath() {
		String path = getEnv("PATH");
		if (path == null) {
			// try again with "Path"
			path = getEnv("Path");
		}	
		return path;
	}
	
	private static String getEnv(String value) {
		Map<String, String> e = Environment.getProcEnvironment();
		return  (e == null) ? null : e.get(value);
	}
	
	/**
	 * @return the path list dumped into a String
	 */
	public static String getPath() {
		StringBuilder buf = new StringBuilder();
		
		for (File dir : getPathList()) {
			if (buf.length() != 0) {
				buf.append(File.pathSeparatorChar);
			}
			buf.append(dir.getAbsolutePath());
		}
		
		return buf.toString();
	}
}

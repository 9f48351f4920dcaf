/*
 * Resolves program names to absolute executable paths by scanning a shared list of directories
 * that is built on first use. When the codebeamer Config class can be loaded, libexec folders
 * under the home dir come first, then each PATH entry from the process environment, and on Windows
 * the Git and Mercurial folders under the program-files locations come last. The list's own add
 * methods accept only existing directories, so missing folders are dropped without notice. search
 * caches each successful lookup by name, and getPath joins the list back into a path string.
 */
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

public class ExePaths {
 private static final Logger log = Logger.getLogger(ExePaths.class);
 
 /**
  * Stays null until getPathList builds it, which add, search and getPath all trigger.
  */
 private static List<File> pathList = null;
 
 public static void add(File dir) {
  getPathList().add(dir);
 }
 
 public static void add(int index, File dir) {
  getPathList().add(index, dir);
 }
 
 /**
  * Tries dir/exeName+extension in list order and returns the first executable file found. A null
  * or blank extension adds nothing, so "git" with ".exe" checks "git.exe".
  */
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
  * Maps a trimmed program name to its resolved path. Only hits are stored, so a missing program is
  * searched again on every call.
  */
 private static final Map<String, String> alreadyResolvedPaths = new HashMap<String, String>();
 
 public static String search(String program) {
  program = StringUtils.trimToNull(program);
  // The lookup runs before the null check; a HashMap accepts a null key, and null is never stored,
  // so found stays null for blank input.
  String found = alreadyResolvedPaths.get(program);
  if (program != null && found == null) {
   // On Windows the bare name is never tried: ".exe" is checked first, then ".bat".
   if (!Common.isWinPlatform()) {
    found = search(program, null);
   } else {
     found = search(program, ".exe");
     if (found == null) {
       found = search(program, ".bat");
     }
   }
   
   if (log.isDebugEnabled()) {
    log.debug("Found <" + found + "> for <" + program + ">");
   }
   
   if (found != null) {
    alreadyResolvedPaths.put(program, found);
   }
  }
  
  // When nothing is found, the trimmed name itself is returned; for blank input that is null.
  return found != null ? found : program;  
 }
 
 /**
  * Reports whether the Config class can be loaded by name, which decides whether the libexec
  * folders are added.
  */
 private static boolean isInsideCodeBeamer() {
  try {
   Class.forName("com.oblavel.codebeamer.Config");
   return true;
  } catch (ClassNotFoundException ex) {
   return false;
  }
 }
 
 public static List<File> getPathList() {
  if (pathList == null) {
   // add(File) rejects null, non-directory and duplicate entries. add(int, File) moves an existing
   // entry to the index instead of duplicating it.
   pathList = new ArrayList<File>() {
    @Override
    public boolean add(File dir) {
     if (dir != null && dir.isDirectory() && !this.contains(dir)) {
      return super.add(dir);
     } else {
      return false;
     }
    }

    @Override
    public void add(int index, File dir) {
      if (dir != null && dir.isDirectory()) {
          // Removing first turns the insert into a move: with [A,B,C], add(0,C) gives [C,A,B].
          super.remove(dir);
          super.add(index, dir);
      }
  }
    
   };
    if (isInsideCodeBeamer()) {
      try {
        // in case we are inside CodeBeamer give the path to
        // codeBeamer's own binaries precedence
        File libExecDir = new File(CBPaths.getInstance().getCBHomeDir(), "libexec");
        if (libExecDir.isDirectory()) {
          pathList.add(libExecDir);
          // PhantomJS
          pathList.add(new File(libExecDir, "phantomjs/bin"));
          // Mercurial
          pathList.add(new File(libExecDir, "hg"));
          // Subversion
          pathList.add(new File(libExecDir, "svn/bin"));
          // Git
          pathList.add(new File(libExecDir, "git/bin"));
          pathList.add(new File(libExecDir, "git/libexec"));
          pathList.add(new File(libExecDir, "git/mingw64/libexec"));
        }
      } catch (Throwable ex) {
          // Any failure while resolving the home dir, linkage errors included, is only logged, and
          // path building goes on with the PATH entries.
          log.warn(ex);
      }
    }    
    
    StringTokenizer st = new StringTokenizer(getEnvPath(), File.pathSeparator, false);
    
    while (st.hasMoreTokens()) {
     String tok = st.nextToken().trim();
     
     // Trailing dots and slashes are stripped, so "/usr/bin/" and "/usr/bin/." both become
     // "/usr/bin" and count as one entry. A lone "." or "/" becomes empty and is skipped.
     tok = StringUtils.stripEnd(tok, "./");

     if (tok.length() == 0 || tok.startsWith("#")) {
      continue;
     }
     
     File dir = new File(tok);
     pathList.add(dir);
    }
    
    // These folders are appended after the PATH entries, so they are used only when a program is
    // not found earlier.
    if (Common.isWinPlatform()) {
     String[] envPaths = {
       "ProgramFiles(x86)", 
       "ProgramFiles"
     };
     
     for (String path : envPaths) {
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
 
 /**
  * Tries the PATH key first and falls back to the mixed-case Path key.
  */
 private static String getEnvPath() {
  String path = getEnv("PATH");
  if (path == null) {
   path = getEnv("Path");
  }
  return path;
 }
 
 private static String getEnv(String value) {
  Map<String, String> e = Environment.getProcEnvironment();
  return e == null ? null : e.get(value);
 }
 
 /**
  * Joins absolute paths with the platform separator; [/a, /b] gives "/a:/b" on Unix. Calling it
  * also builds the list if needed.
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

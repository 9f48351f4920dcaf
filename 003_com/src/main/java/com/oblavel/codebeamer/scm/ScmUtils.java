package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.history.RevisionStringComparator;
import com.oblavel.codebeamer.scm.ssh.SshRequestProcessor;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScmUtils {
	
	@SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(ScmUtils.class);
    
	/**
	 * Group 1 of this configured expression must hold the comma separated ids; extraction below
	 * relies on it.
	 */
	private static final Pattern taskPattern = Pattern.compile(Config.getScMTaskIdExpression());
	
	/** If true, the bugnumbers will be removed from the text, otherwise not. */
	private static final boolean scmExtractTrackerItemIdsFromCommitText = Config.isExtractScmTrackerItemIdsFromCommitText();
	
	/**
	 * User manager
	 */
	private static final UserManager userManager = UserManager.getInstance();

	/**
	 * Extract task ids from log message and store it in the passed collection.
	 *
	 * @param message commit message
	 * @param taskIds collection to use, can be null
	 * @return message with the leading task ids removed if configured so
	 */
	public static String extractTaskIdsFromMessage(String message, Collection<Integer> taskIds) {
		// A null message becomes an empty string, so the result is never null.
		String msg = StringUtils.trimToEmpty(message);

		final Matcher m = taskPattern.matcher(msg);
		if (m.find()) {
			int beginOfMessage = 0;
			StringBuffer sb = null;
			do {
				if (taskIds != null) {
					String mg = m.group(1);
					String[] results = StringUtils.split(mg, ",");
					for (String result : results) {
						// Each comma separated part must be an integer after trimming; any other
						// text throws NumberFormatException.
						taskIds.add(Integer.valueOf(result.trim()));
					}
				}
				
				// only remove matches that follow each other from the beginning of the text
				if (m.start() == beginOfMessage) {
					if (sb == null) {
						sb = new StringBuffer(msg.length());
					}
					
					// Replacing with an empty string drops the match; the text between earlier
					// removed matches is none, since they are adjacent.
					m.appendReplacement(sb, "");
					beginOfMessage = m.end();					
				}
			} while (m.find());
			
			if (sb != null) {
				m.appendTail(sb);
				// The leading ids are stripped only when configured; otherwise the trimmed message
				// is kept and ids are still collected.
				if (scmExtractTrackerItemIdsFromCommitText)
					msg = sb.toString();
			}
		}
		
		return StringUtils.chomp(msg);
	}

	/**
	 * Strip taks ids from message.
	 */
	public static String stripTaskIdsFromMessage(String message) {
		return extractTaskIdsFromMessage(message, null);
	}

	/** Sort a changeSet list by date descending. */
	public static void sortChangeSet(List changeSet) {
		Comparator comparator = new Comparator() {
			public int compare(Object o1, Object o2) {
			    ScmChangeSet cs1 = (ScmChangeSet) o1;
			    ScmChangeSet cs2 = (ScmChangeSet) o2;
				
				final Date d1 = cs1.getDate();
				final Date d2 = cs2.getDate();
				// Equal references, including both null, compare equal; a null date sorts before
				// any real date, and real dates run newest first.
				if (d1 == d2) {
					return 0;
				} else if (d2 == null) {
					return 1;
				} else if (d1 == null) {
					return -1;
				} else {
					int cmp = d2.compareTo(d1);
					return cmp;
				}
			}
		};
		Collections.sort(changeSet, comparator);
	}

	public static int compareRevisionStrings(String revision1, String revision2) {
	    String rev1 = getFilteredRevisionString(revision1);
	    String rev2 = getFilteredRevisionString(revision2);

        // Revisions compare part by part on '.', numerically where both parts are integers; for
        // example "1.10" comes after "1.9".
        StringTokenizer st1 = new StringTokenizer(rev1, ".", false); //$NON-NLS-1 
        StringTokenizer st2 = new StringTokenizer(rev2, ".", false); //$NON-NLS-1
			
        int cmpval = 0;
        while (cmpval == 0 && st1.hasMoreTokens() && st2.hasMoreTokens()) {
            String sr1 = st1.nextToken();
            String sr2 = st2.nextToken();
            try {
                int r1 = Integer.parseInt(sr1);
                int r2 = Integer.parseInt(sr2);
                // Subtraction can overflow for part values far apart near the int limits.
                cmpval = r1-r2;
            } catch (NumberFormatException ex) {
                // If either part is not a number, the parts compare as text ignoring case.
                cmpval = sr1.compareToIgnoreCase(sr2);
            }
        }
        if (cmpval == 0) {
            // With all shared parts equal, the revision with more parts remaining is larger, so
            // "1.2.1" comes after "1.2".
            cmpval = st1.countTokens() - st2.countTokens();
        }
        return cmpval;
	}
	
	/** Filters the revision string so that only the pure revision remains. */
	private static String getFilteredRevisionString(String rev) {
	    String r = rev;
	    // Null and "NONE" become an empty string, which has no parts and so sorts before any real
	    // revision.
	    if (r != null && !r.equals("NONE")) { //$NON-NLS-1
	        // keep the part before ':', and from that only what follows '~' (or else '-')
	        int off = r.indexOf(':');
	        // Without ':' the string is returned whole, with no '~' or '-' handling.
	        if (off == -1) return r;
	        r = r.substring(0, off);
	        off = r.indexOf('~');
	        // Neither '~' nor '-' gives off -1, so substring(0) keeps the whole part before ':'.
	        if (off==-1) off = r.indexOf('-');
	        r = r.substring(off+1);
	    } else {
	        r = "";
	    }
	    
	    return r;
	}
	
	/**
	 * Post process changeFiles histories and action modifications.
	 *
	 * @param changeSets changeset list from ScmProvider
	 */
	public static List postProcessChangeFileHistory(List changeSets) {
	  String changeFilesPropertyName = null;
		// The property name is taken from the first element, so all elements must be of the same
		// kind; DTOs use "changeFiles", others "changedFiles".
		if (! changeSets.isEmpty()) {
			boolean isDto = (changeSets.get(0) instanceof ScmChangeSetDto);
			changeFilesPropertyName = isDto ? "changeFiles" : "changedFiles";
		}
	  
	  try {
		// First pass: gather, per path, every new revision seen across all change sets in revision
		// order.
		Map fileRevisionHistories = new HashMap(changeSets.size());
		RevisionStringComparator revisionComparator = new RevisionStringComparator();
		
		for (Iterator it = changeSets.iterator(); it.hasNext();) {
			Object changeSet = it.next();

			Collection changeFiles = (Collection) PropertyUtils.getProperty(changeSet, changeFilesPropertyName);
			// A change set without files is skipped here and gives an empty loop in the second
			// pass.
			if (changeFiles.isEmpty()) {
				logger.warn("Change set has no change files");
				continue;
			}
			for (Iterator itChangeFiles = changeFiles.iterator(); itChangeFiles.hasNext();) {
				Object changeFile = itChangeFiles.next();
				
				String path = (String) PropertyUtils.getProperty(changeFile, "path");
				String newRevision = (String) PropertyUtils.getProperty(changeFile, "newRevision");
				
				Set fileRevisionHistory = (Set) fileRevisionHistories.get(path);
				if (fileRevisionHistory == null) {
					fileRevisionHistory = new TreeSet(revisionComparator);
					fileRevisionHistory.add(newRevision);
					fileRevisionHistories.put(path, fileRevisionHistory);
				} else {
					fileRevisionHistory.add(newRevision);
				}
			}
		}
		
		// Update old revision string
		for (Iterator it = changeSets.iterator(); it.hasNext();) {
			Object changeSet = it.next();

			Collection changeFiles = (Collection) PropertyUtils.getProperty(changeSet, changeFilesPropertyName);
			for (Iterator itChangeFiles = changeFiles.iterator(); itChangeFiles.hasNext();) {
				Object changeFile = itChangeFiles.next();
				
				String path = (String) PropertyUtils.getProperty(changeFile, "path");
				String newRevision = (String) PropertyUtils.getProperty(changeFile, "newRevision");
				
				Set fileRevisionHistory = (Set) fileRevisionHistories.get(path);
				if (fileRevisionHistory != null) {
				    // get revision of "branch of"
				    String oldRevision = null;
				    int newRevisionLevel = getRevisionLevel(newRevision);
				    
				    String oldRevisionSameBranchPrefix = StringUtils.substringBeforeLast(newRevision, ".");
				    String oldRevisionParentBranchPrefix = StringUtils.substringBeforeLast(oldRevisionSameBranchPrefix, ".");
				    
					// The sorted history is walked up to newRevision; the last earlier revision on
					// the same branch, or at the branch point two levels up, becomes oldRevision.
					for (Iterator itRevisions = fileRevisionHistory.iterator(); itRevisions.hasNext(); ) {
						String revision = (String) itRevisions.next();
						
						// Same branch as newRevision AND oldRevision already has found
						// or
						// Same prefix as parent branch of newRevision
						if ((revision.equals(newRevision)) && (oldRevision != null)) {
							PropertyUtils.setProperty(changeFile, "oldRevision", oldRevision);
							break;
						} else {
							int revisionLevel = getRevisionLevel(revision);
							if (   (revision.startsWith(oldRevisionSameBranchPrefix) && (revisionLevel == newRevisionLevel))
								|| (revision.startsWith(oldRevisionParentBranchPrefix) && (revisionLevel == (newRevisionLevel - 2)))) {
							    oldRevision = revision;
							}
						}
					}
				}
				
				// Compute ChangeFile action if not set yet
				if (StringUtils.isBlank((String) PropertyUtils.getProperty(changeFile, "action"))) {
					// File added(null) or modified (#.#.#)
					PropertyUtils.setProperty(changeFile, "action", PropertyUtils.getProperty(changeFile, "oldRevision") == null ?  ScmChangeFile.ADDED : ScmChangeFile.MODIFIED);
				}
			}
		}
	  } catch (Exception ex) {
		  logger.error("Unable to post process change file histories", ex);
	  }
	  return changeSets;
	}
	
	/** Returns the level of the given revision (number of .'s in the name). */
	protected static int getRevisionLevel(String revision) {
		return StringUtils.countMatches(revision, ".");
	}

	public static String getParameter(HttpServletRequest request, String name) {
	    return StringUtils.trim(request.getParameter(name));
	}
	
	public static String getLogMessage(String pattern) {
	    // Text after "Log Message:" is used only when it is not blank; otherwise the whole input
	    // is trimmed and returned.
	    String message = StringUtils.substringAfter(pattern, "Log Message:");
	    if (StringUtils.isNotBlank(message)) {
	        pattern = message;
	    }
	    return StringUtils.trim(pattern);
	}
	
	/**
	 * Parses author in the following format: author_name <author_email_address>
	 * @param fullAuthor
	 *            full author
	 * @param project
	 * 			Project to use.
	 * @return resolved user, or null if it cannot be resolved.
	 */
	public static UserDto parseAndResolveAuthor(String fullAuthor, final ProjectDto project) {		 
		if (StringUtils.isBlank(fullAuthor)) {
			return null;
		}
		
		// trying to resolve by Username
		final String authorName = parseAuthorName(fullAuthor);
		// For "Name <Mail@x>" this gives name "Name" and email "Mail@x"; without angle brackets
		// the email is null.
		final String authorEmail = StringUtils.trim(StringUtils.substringBetween(fullAuthor, "<", ">"));
		
		UserDto author = Acl.findUser(authorName);
		if (author == null && StringUtils.isNotBlank(authorEmail)) {
			// if the user is not found resolve it by its email address
			List<UserDto> usersByEmail = userManager.findActiveUsersByEmail(StringUtils.lowerCase(authorEmail));
			// With exactly one active user for the email that user is taken.
			if (usersByEmail.size() == 1) {
				author = usersByEmail.get(0);
			} else {
				// find the first one who is a member of the given project
				List<UserDto> usersByProject = userManager.findByProject(null, project.getId(), false);
				// Otherwise the first project member wins; if none is a member, the last user
				// found is returned, and with no users the result stays null.
				for (UserDto cbUser : usersByEmail) {
					author = cbUser;
					if (usersByProject.contains(author)) {
						break;
					}
				}
			}
		}
		
		return author;
	}
	
	/**
	 * Parses and returns author name from the following format: author_name <author_email_address>
	 * @param fullAuthor full author
	 * @return user name
	 */
	public static String parseAuthorName(String fullAuthor) {
		return StringUtils.trim(StringUtils.substringBefore(fullAuthor, "<"));
	}
	
	/**
	 * Extracts the directory name from the given pattern.
	 *
	 * @param pattern the text to parse
	 */
	public static String parseDirName(String pattern, boolean convert, String scmType) {
		String dir_nm = "";
		if ("SVN".equalsIgnoreCase(scmType) || "HG".equalsIgnoreCase(scmType)) { //$NON-NLS-2$
			// pattern is <<< directory_name\ backupfilere.txt\ file1.filme2.txt\ ...<<<
			int off = pattern.indexOf(' ');
			if (off!=-1) {
				dir_nm = pattern.substring(off+1).trim();
				off = dir_nm.indexOf('\n');
				if (off != -1) {
					// take only the item before newline
					dir_nm = dir_nm.substring(0, off).trim();
				}
				off = dir_nm.lastIndexOf('/');
				if (off != -1) {
					// take all before the last /
					dir_nm = dir_nm.substring(0, off).trim();
				}
			}
		} else {
			// pattern is <<< "directory_name" "backupfilere.txt" "file1.filme2.txt" ... <<<
			// directory names may contain spaces,
			// scan the pattern character by character to find matching quotes
			int len = pattern.length();
			// The scan starts at index 1, assuming the first character is the opening quote, and
			// ends at the next quote.
			int i=1;
			while (i<len) {
				char c = pattern.charAt(i);
				if (c=='\"') {
					String dirname = pattern.substring(1, i);
					if (convert) {
					 	// Escaped spaces "\ " are turned into plain spaces only when convert is
					 	// set.
					 	dirname = StringUtils.replace(dirname, "\\ ", " "); 
					}
					dir_nm = dirname;
					break;
				}
				i++;
			}
		}
		if (logger.isDebugEnabled()) logger.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");
		return dir_nm;
	}

	/**
	 * Translates file path into a project relative directory name.
	 * Original path is extracted from the SCM checked out appropriate project.
	 *
	 * @param scmType
	 * @param dirName
	 * @param packageName 
	 * @return null if the project doesn't contain the dirName directory, or
	 *         path relative to the project root if dirName subdirectory of
	 *         the project.
	 */
	public static String getProjectRelativeDirectory(Number proj_id, String scmType, String dirName, String packageName) {
		File srcdir = new File(CBPaths.getInstance().getProjectsDir(), proj_id + "/src");
		if (scmType.equalsIgnoreCase("CVS")) {
			File scmReposFile = new File(srcdir, "CVS" + File.separator + "Repository");
			try {
				BufferedReader reader = new BufferedReader(new FileReader(scmReposFile));
				String reposDirName = reader.readLine(); 
				reader.close();

				// The first line of the CVS Repository file is the root; a dirName outside it
				// yields null.
				if (!dirName.startsWith(reposDirName)) return null;
				String projectRelativeDirname = "";
				if (dirName.length() > reposDirName.length()) {
					// The +1 skips the '/' after the root, so root "mod" and dirName "mod/a/b"
					// give "a/b".
					projectRelativeDirname = dirName.substring(reposDirName.length() + 1);
				}
				File realDir = new File(srcdir, projectRelativeDirname);
				logger.info("Project relative directory: <" + projectRelativeDirname + "> absolute path: " + realDir.getAbsolutePath() + " exists: " + realDir.isDirectory());
				return realDir.isDirectory() ? projectRelativeDirname : null;
			} catch (IOException ex) {
				logger.error(ex.toString(), ex);
				return null;
			}			
		} else {
			// remove the package prefix
			if (StringUtils.isNotBlank(packageName) && StringUtils.isNotBlank(dirName) && dirName.startsWith(packageName + "/")) {
				dirName = dirName.substring(packageName.length() + 1);
			}

			File realDir = new File(srcdir, dirName);
			logger.info("Project relative directory: <" + dirName + "> absolute path: " + realDir.getAbsolutePath() + " exists: " + realDir.isDirectory());
			// A relative name is returned only if it exists as a directory under the project's src
			// folder.
			return realDir.isDirectory() ? dirName : null;
		}
	}	

	/**
	 * Fix the scmloop script.
	 * @param cbDir the cb root directory. 
	 * @throws IOException
	 */
	public static void fixLoopScript(File cbDir) throws IOException {
		File scmloopDir = new File(cbDir, "repository/scmloop");
		File svnDir = new File(cbDir, "libexec/svn");
		
		boolean isWinPlatform = Common.isWinPlatform();
		File scriptFile = new File(scmloopDir, "scmloop" + (isWinPlatform ? ".bat" : ""));
		logger.info("Fixing " + scriptFile.getAbsolutePath() + " length: " + scriptFile.length());
		
		Pattern cbJavaPattern = Pattern.compile("^(SET)*\\s*JAVA\\s*=.*", Pattern.CASE_INSENSITIVE);
		Pattern cbScmDirectoryPattern = Pattern.compile("^(SET)*\\s*SCM_DIR\\s*=.*", Pattern.CASE_INSENSITIVE);
		Pattern cbSvnDirectoryPattern = Pattern.compile("^(SET)*\\s*SVN_DIR\\s*=.*", Pattern.CASE_INSENSITIVE);
		Pattern cbDirectoryPattern = Pattern.compile("^(SET)*\\s*CBPATH\\s*=.*", Pattern.CASE_INSENSITIVE);
		
		// Output goes to a temp file in the same directory so the rename below stays on one file
		// system.
		File processedScriptFile = File.createTempFile("cbchain", "", scriptFile.getParentFile());
		BufferedReader reader = new BufferedReader(new FileReader(scriptFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(processedScriptFile));

		String javaHome = System.getProperty("java.home");
		String javaExeName = javaHome + "/bin/java" + (isWinPlatform ? ".exe" : "");
		File javaExe = new File(javaExeName);
		String set = (isWinPlatform ? "SET " : "");

		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (logger.isTraceEnabled()) logger.trace("Line <" + line + ">");
				Matcher matcher = cbJavaPattern.matcher(line);
				if (matcher.matches()) {
					// The rewritten line drops any original content; "SET " is added only on
					// Windows.
					line = set + "JAVA=" + javaExe.getAbsolutePath();
				} else {
					matcher = cbScmDirectoryPattern.matcher(line);
					if (matcher.matches()) {
						line = set + "SCM_DIR=" + scmloopDir.getAbsolutePath();
					} else {
					    matcher = cbSvnDirectoryPattern.matcher(line);
					    if (matcher.matches()) {
					        line = set + "SVN_DIR=" + svnDir.getAbsolutePath();
					    } else {
					        matcher = cbDirectoryPattern.matcher(line);
					        if (matcher.matches()) {
					            line = set + "CBPATH=" + cbDir.getAbsolutePath();
					        }
					    }
					}
				}
				writer.write(line);
				writer.newLine();
			}
		} finally {
			writer.close();
			reader.close();
		}
		
		// The script is replaced whenever the new file is non-empty.
		if (processedScriptFile.length() > 0) {
			scriptFile.delete();
			processedScriptFile.renameTo(scriptFile);
			logger.info("Processed " + scriptFile.getAbsolutePath() + " length: " + scriptFile.length());
		} else {
			processedScriptFile.delete();
		}
		
		// Runs whether or not the script was replaced.
		Common.chmodEnsureExecutable(scriptFile);
	}
	
    /**
     * Fixes the scm-ssh script to point to the servlet path of CB. 
     * @param cbDir the cb root directory. 
     * @throws IOException
     */
    public static void fixSshScript(File cbDir) throws IOException {
        File sshScriptDir = new File(cbDir, "repository/scmloop/ssh");
        File scriptFile = new File(sshScriptDir, "scm-ssh");
        logger.info("Fixing " + scriptFile.getAbsolutePath() + " length: " + scriptFile.length());

        Pattern cbUrlPattern = Pattern.compile("^(SET)*\\s*CBPATH\\s*=.*", Pattern.CASE_INSENSITIVE);

        File processedScriptFile = File.createTempFile("cbssh", "", scriptFile.getParentFile());
        BufferedReader reader = new BufferedReader(new FileReader(scriptFile));
        BufferedWriter writer = new BufferedWriter(new FileWriter(processedScriptFile));

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (logger.isTraceEnabled()) logger.trace("Line <" + line + ">");
                     
                Matcher matcher = cbUrlPattern.matcher(line);
                if (matcher.matches()) {
                    // Only the CBPATH line changes; it is written without "SET " on any platform.
                    line = "CBPATH=" + SshRequestProcessor.SERVLET_PATH_WITHOUT_CONTEXT + "";
                }
             
                writer.write(line);
                writer.newLine();
            }
        } finally {
            writer.close();
            reader.close();
        }

        if (processedScriptFile.length() > 0 && processedScriptFile.length() != scriptFile.length()) {
            scriptFile.delete();
            processedScriptFile.renameTo(scriptFile);
            logger.info("Processed " + scriptFile.getAbsolutePath() + " length: " + scriptFile.length());
        } else {
            processedScriptFile.delete();
        }

        Common.chmodEnsureExecutable(scriptFile);
        
        if (Config.getGitConfig() != null && Config.getGitConfig().isSshSupportOnWindows()) {
            // Line endings are forced to LF afterwards only when Git SSH support on Windows is
            // configured.
            Common.fixCRLF(scriptFile, Config.getCharaterEncoding(), "lf");
        }
    }
	
	public static void fixScmScripts(File cbDir) throws IOException {
		fixLoopScript(cbDir);
		fixSshScript(cbDir);
	}
}

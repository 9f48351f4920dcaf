package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.history.RevisionStringComparator;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * SCM utility functions.
 */
public class ScmUtils {

	private static final Logger logger = Logger.getLogger(ScmUtils.class);
	private static final Pattern taskPattern = Pattern.compile(Config.getScmTaskIdExpression());
	private static final boolean scmExtractTrackerItemIdsFromCommitText = Config.isExtractScmTrackerItemIdsFromCommitText();
	private static final UserManager userManager = UserManager.getInstance();
	private static final CBPaths cbPaths = CBPaths.getInstance();
	private static final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
	private static TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	
	public static final String SCM_WEB_DIR = "scmweb";

	/**
	 * Generate SCM hook templates.
	 * 
	 * @param scmType The type of the SCM.
	 * @param targetDirectory The target directory where the hooks go.
	 */
	public static void generateHookTemplates(String scmType, File targetDirectory) {
		boolean windows = Common.isWinPlatform();
		String prefix = "/scm/hooks/" + scmType.toLowerCase() + "/" + (windows ? "windows" : "unix");
		String extension = windows ? ".bat" : "";
		generateTemplates(prefix, targetDirectory, extension, initializeContext(), true, null);
	}

	/**
	 * Generate scripts from templates.
	 * @param templateDirectory
	 * @param targetDirectory
	 * @param newExtension
	 * @param context
	 * @param executable
	 * @param exclude
	 * @param newLine a new line string, apply default behaviour if null, only try to use newLine in home-made templates 
	 */
	@SuppressWarnings("deprecation")
	public static void generateTemplates(String templateDirectory, File targetDirectory, String newExtension, VelocityContext context, boolean executable, List<String> exclude, String newLine) {
		// mkdir creates only the last directory level, so the parent must already exist.
		if (!targetDirectory.exists()) {
			if(!targetDirectory.mkdir()) {
				throw new RuntimeException(targetDirectory.getAbsolutePath() + " could not be created");
			}
		}

		File osAndScmSpecificTemplateDir = new File(cbPaths.getTemplatesDir(), templateDirectory);
		File[] templateFiles = osAndScmSpecificTemplateDir.listFiles();
		// listFiles gives null when the template directory is missing, and then nothing is
		// generated.
		if (templateFiles != null) {
			for (File template : templateFiles) {
				if (!template.isDirectory()) {
					String fileName = template.getName();
					if (exclude == null || !exclude.contains(fileName)) {
						String scriptFile = StringUtils.trimToEmpty(templateRenderer.renderTemplateOnPath(templateDirectory + "/" + fileName, context, Locale.US, true));

						// Templates that render to blank text produce no file.
						if (scriptFile.length() != 0) {
							BufferedWriter writer = null;
							File output = null;
						
							try {
								String finalFileName = fileName; 
								if (newExtension != null) {
									// Replaces every ".vm" in the name, not only the suffix. An
									// empty extension removes it.
									finalFileName = finalFileName.replace(".vm", newExtension);
								}
								
								output = new File(targetDirectory, finalFileName);
								
								if (logger.isDebugEnabled()) {
									logger.debug("Transforming <" + scriptFile + "> into <" + output.getAbsolutePath() + ">");
								}
								
								writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output), Charset.forName("UTF-8")));
								// Lines are rewritten so that the chosen line ending is used
								// instead of the template's own.
								Scanner scanner = new Scanner(scriptFile);
								while (scanner.hasNextLine()) {
									writer.write(scanner.nextLine());
									if (newLine == null) {
										writer.newLine();
									}
									else {
										writer.write(newLine);
									}
								}
							} catch (IOException e) {
								logger.warn("Exception while writing file", e);
							} finally {
								IOUtils.closeQuietly(writer);
								
								// Runs in finally, so even a partly written file is made
								// executable.
								if (output != null && executable) {
									Common.chmodEnsureExecutable(output);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Generate scripts from templates.
	 * @param templateDirectory
	 * @param targetDirectory
	 * @param newExtension
	 * @param context
	 * @param executable
	 * @param exclude
	 */
	public static void generateTemplates(String templateDirectory, File targetDirectory, String newExtension, VelocityContext context, boolean executable, List<String> exclude) {
		generateTemplates(templateDirectory, targetDirectory, newExtension, context, executable, exclude, null);
	}

	/**
	 * Extract any CodeBeamer task Ids from an SCM text message.
	 * 
	 * @param message
	 * @param ids If present, add the task ids to this collection
	 * @return The message itself if no task ids are present, or the message with leading task ids removed, if present.
	 */
	public static String extractTaskIdsFromMessage(String message, Collection<Integer> ids) {
		// A null message is treated as empty, so the result is never null. Ids are collected from
		// every match anywhere in the text, but only matches that follow each other from the very
		// start are cut out of the message.
		String processedMessage = StringUtils.trimToEmpty(message);
		
		Matcher matcher = taskPattern.matcher(processedMessage);
		if (matcher.find()) {
			int beginOfMessage = 0;
			
			StringBuffer sb = null; 
				
			do {
				if(ids != null) {
					// Group 1 of the configured pattern may hold several ids separated by commas
					// or whitespace, e.g. "12, 34" gives 12 and 34. A token that is not a number
					// throws NumberFormatException to the caller.
					String id = matcher.group(1);
					
					id = id.replace(',', ' ');
					StringTokenizer st = new StringTokenizer(id);
					while(st.hasMoreTokens()) {
						id = st.nextToken();
						
						long longId = Long.parseLong(id);
						// Parsing as long lets values just above the int range be logged and
						// skipped instead of failing. Numbers beyond the long range still throw.
						if (longId <= Integer.MAX_VALUE) {
							ids.add((int)longId);								
						} else {
							logger.warn("Value was not an integer: long=" + longId);
						} 
					}
				}
				
				// The match was at the beginning of the message
				if (matcher.start() == beginOfMessage) {
					// create a string buffer to hold the processed result
					if (sb == null) {
						sb = new StringBuffer(processedMessage.length());
					}
					
					// Removes the match together with any text since the last append position; for
					// a leading match that text is empty.
					matcher.appendReplacement(sb, ""); 
					
					beginOfMessage = matcher.end();
				}
			} while (matcher.find()); 

			// There is processed message to append
			if (sb != null) {
				matcher.appendTail(sb);
				
				// Ids are collected either way; the stripped text is only returned when the config
				// flag is on, otherwise the trimmed original is kept.
				if (scmExtractTrackerItemIdsFromCommitText) {
					processedMessage = sb.toString();
				}
			}
		}
		
		// Drops one trailing line terminator.
		return StringUtils.chomp(processedMessage);
	}

	/**
	 * set tracker items for change set
	 * 
	 * @param changeSet
	 * @return the description with leading task ids removed, or null if there is no description
	 */
	public static String setTrackerItemsForChangeSet(ScmChangeSetDto changeSet) {
		if(changeSet == null) {
			return null;
		}
		
		String description = changeSet.getDescription();

		if(description != null) {
			final List<Integer> ids = new ArrayList<Integer>();
			final String strippedDescription = extractTaskIdsFromMessage(description, ids);

			// Every id found is looked up, and the set drops duplicate items. The change set's
			// items are replaced even when no ids were found.
			Set<TrackerItemDto> items = new HashSet<TrackerItemDto>(trackerItemDao.findById(null, ids));
			changeSet.setTrackerItems(items);
			
			return strippedDescription;
		}
		
		return null;
	}

	/**
	 * remove any codeBeamer task Ids from an SCM text message
	 * 
	 * @param message
	 * @return the message with leading task ids removed, if present
	 */
	public static String stripTaskIdsFromMessage(String message) {
		return extractTaskIdsFromMessage(message, null);
	}

	public static class ScmChangeSetComparatorByDate implements Comparator<ScmChangeSet> {
		/**
		 * Compare two <code>ScmChangeSet</code>s by date putting null dates first.
		 */
		@Override
		public int compare(ScmChangeSet cs1, ScmChangeSet cs2) {
			Date d1 = cs1.getDate();
			Date d2 = cs2.getDate();
			// This is a reference check that catches two nulls or the same instance. Equal but
			// distinct dates fall through to compareTo, which returns 0.
			if (d1 == d2) {
				// both null or both equal
				return 0;
			}
			if (d2 == null) {
				// second date is null - it goes first
				return 1;
			}
			if (d1 == null) {
				// first date is null - it goes first
				return -1;
			}
			// at this point neither is null, compare them
			// use compare d2 to d1 for largest to be first
			@SuppressWarnings("unchecked")
			int cmp = d2.compareTo(d1);
			return cmp;
		}
	}
	
	/**
	 * Sort <code>ScmChangeSet</code>s by date putting null dates first.
	 * @param list
	 */
	public static void sortChangeSet(List<ScmChangeSet> list) {
		// sort list with newest first
		Collections.sort(list, new ScmChangeSetComparatorByDate());
	}

	/**
	 * Compares dot-separated parts numerically where both parse as ints, otherwise
	 * case-insensitively. If all shared parts are equal, the one with more parts is greater, e.g.
	 * "1.2" against "1.2.3" gives 0 - 1 = -1. The sign is what matters, not the size.
	 */
	public static int compareRevisionStrings(String revision1, String revision2) {
		String rev1 = getFilteredRevisionString(revision1);
		String rev2 = getFilteredRevisionString(revision2);

		int cmpval = 0;
		StringTokenizer st1 = new StringTokenizer(rev1, ".", false);
		StringTokenizer st2 = new StringTokenizer(rev2, ".", false);

		while (cmpval == 0 && st1.hasMoreTokens() && st2.hasMoreTokens()) {
			String sr1 = st1.nextToken();
			String sr2 = st2.nextToken();

			try {
				int r1 = Integer.parseInt(sr1);
				int r2 = Integer.parseInt(sr2);
				cmpval = r1 - r2;
			}
			catch (NumberFormatException ex) {
				cmpval = sr1.compareToIgnoreCase(sr2);
			}
		}
		if (cmpval == 0) {
			cmpval = st1.countTokens() - st2.countTokens();
		}

		return cmpval;
	}

	/**
	 * Null or "NONE" becomes "". A value without a colon is returned unchanged. Otherwise the part
	 * before the colon is kept and anything up to the first '~', or failing that the first '-', is
	 * dropped, e.g. "abc-1.4:x" gives "1.4".
	 */
	private static String getFilteredRevisionString(String rev) {
		String r = rev;

		if (r != null && !r.equals("NONE")) {

			// cut off everything starting from the colon
			int index = r.indexOf(':');
			if (index != -1) {
				r = r.substring(0, index);
			}
			else {
				return r;
			}

			// cut off everything up to the tilde (~) or minus (-) character
			index = r.indexOf('~');
			if (index == -1) {
				index = r.indexOf('-');
			}
			r = r.substring(index + 1);

		}
		else {
			return "";
		}
		return r;
	}
	
	/**
	 * Post-Process change file histories and detect old revisions.
	 * 
	 * Old revisions need to be detected by the SCM drivers, but 
	 * SCM drivers do not always have the complete history available for change files.
	 *   
	 * @param changeSets
	 */
	public static List postProcessChangeFileHistory(List changeSets) {
		String changeFilesPropertyName = null;
		// DTO change sets and other change sets expose their files under different bean property
		// names, and the first element decides which is used for all. An empty list skips both
		// loops.
		if (!changeSets.isEmpty()) {
			boolean isDto = changeSets.get(0) instanceof ScmChangeSetDto;
			changeFilesPropertyName = isDto ? "changeFiles" : "changedFiles";
		}
		
		try {
			// First pass: for each path, collect every new revision seen across all change sets,
			// kept sorted by the revision comparator.
			Map fileRevisionHistories = new HashMap(changeSets.size());
			final RevisionStringComparator revisionComparator = new RevisionStringComparator();
			
			for (final Iterator changeSetIterator = changeSets.iterator(); changeSetIterator.hasNext();) {
				final Object changeSet = changeSetIterator.next();
				final Collection changeFiles = (Collection) PropertyUtils.getProperty(changeSet, changeFilesPropertyName);
				
				if (changeFiles.isEmpty()) {
					logger.info("Change set has no change files " + changeSet);
				} else {
					for (final Iterator itChangeFiles = changeFiles.iterator(); itChangeFiles.hasNext();) {
						final Object changeFile = itChangeFiles.next();
						
						final String path = (String) PropertyUtils.getProperty(changeFile, "path");
						final String newRevision = (String) PropertyUtils.getProperty(changeFile, "newRevision");
						
						Set fileRevisionHistory = (Set) fileRevisionHistories.get(path);
						
						// add a new set of revisions to the history
						if (fileRevisionHistory == null) {
							fileRevisionHistory = new TreeSet(revisionComparator);
							fileRevisionHistory.add(newRevision);
							fileRevisionHistories.put(path, fileRevisionHistory);
						} else {
							fileRevisionHistory.add(newRevision);
						}
					}
				}
			}
			
			// Second pass: walk the sorted revisions of the file up to its own new revision,
			// remembering the last earlier one that lies on the same branch or directly on the
			// parent branch.
			for (final Iterator it1 = changeSets.iterator(); it1.hasNext();) {
				final Object changeSet = it1.next();
				final Collection changeFiles = (Collection) PropertyUtils.getProperty(changeSet, changeFilesPropertyName);
				
				for (final Iterator itChangeFiles = changeFiles.iterator(); itChangeFiles.hasNext();) {
					final Object changeFile = itChangeFiles.next();
					
					final String path = (String) PropertyUtils.getProperty(changeFile, "path");
					final String newRevision = (String) PropertyUtils.getProperty(changeFile, "newRevision");
					final Set fileRevisionHistory = (Set) fileRevisionHistories.get(path);
					
					if (fileRevisionHistory != null) {
						String oldRevision = null;
						final int newRevisionLevel = getRevisionLevel(newRevision);
						final String oldRevisionSameBranchPrefix = StringUtils.substringBeforeLast(newRevision, ".");
						final String oldRevisionParentBranchPrefix = StringUtils.substringBeforeLast(oldRevisionSameBranchPrefix, ".");
						
						for (final Iterator itRevisions = fileRevisionHistory.iterator(); itRevisions.hasNext();) {
							final String revision = (String) itRevisions.next();
							
							if (revision.equals(newRevision) && oldRevision != null) {
								PropertyUtils.setProperty(changeFile, "oldRevision", oldRevision);
								break;
							} else {
								final int revisionLevel = getRevisionLevel(revision);
								if (revision.startsWith(oldRevisionSameBranchPrefix) && revisionLevel == newRevisionLevel || // same branch, same level
									revision.startsWith(oldRevisionParentBranchPrefix) && revisionLevel == (newRevisionLevel - 2)) // parent branch, two levels up
								{ 
									oldRevision = revision;
								}
							}
						}
					}
					
					// if no action was set yet
					if (StringUtils.isBlank((String) PropertyUtils.getProperty(changeFile, "action"))) {
						// assigning an action
						PropertyUtils.setProperty(changeFile, "action",
							PropertyUtils.getProperty(changeFile, "oldRevision") == null 
								? "A"
								: "M"
						);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to post process change file histories", ex);
		}
		
		return changeSets;
	}

	protected static int getRevisionLevel(String revision) {
		return StringUtils.countMatches(revision, ".");
	}
	
	public static String getParameter(HttpServletRequest request, String name) {
		return StringUtils.trim(request.getParameter(name));
	}

	public static String getLogMessage(String pattern) {
		// get rid of the log message prefix
		String message = StringUtils.substringAfter(pattern, "Log Message:");
		// Without the prefix, or with nothing after it, the whole trimmed input is returned.
		if (StringUtils.isNotBlank(message)) {
			pattern = message;
		}
		
		return StringUtils.trim(pattern);
	}

	public static UserDto parseAndResolveAuthor(String fullAuthor, ProjectDto project) {
		if (StringUtils.isBlank(fullAuthor)) {
			return null;
		}
		final String authorName = parseAuthorName(fullAuthor);
		// "Name <mail>" gives the name before '<' and the trimmed text between the brackets as the
		// email.
		final String authorEmail = StringUtils.trim(StringUtils.substringBetween(fullAuthor, "<", ">"));
		UserDto author = Acl.findUser(authorName);

		// try with email if not found
		if (author == null && StringUtils.isNotBlank(authorEmail)) {
			// A single active user with that email wins. With several or none, the first of them
			// who is a member of the project is returned, else null.
			List<UserDto> usersByEmail = userManager.findActiveUsersByEmail(StringUtils.lowerCase(authorEmail));
			if (usersByEmail.size() == 1) {
				author = usersByEmail.get(0);
			} else {
				final List<UserDto> usersByProject = userManager.findByProject(null, project.getId(), false);
				
				for (UserDto cbUser : usersByEmail) {
					if (usersByProject.contains(cbUser)) {
						return cbUser;
					}
				}
			}
		}
		return author;
	}

	public static String parseAuthorName(String fullAuthor) {
		return StringUtils.trim(StringUtils.substringBefore(fullAuthor, "<"));
	}

	public static VelocityContext initializeContext() {
		VelocityContext context = new VelocityContext();
		
		File repoDir = cbPaths.getManagedScmRepositoryTopDir();
		if(logger.isDebugEnabled()) {
			logger.debug("Using repoDir <" + repoDir + ">");
		}
		
		// Slashes are normalised because the values are inserted into script templates.
		String scmloopDir = new File(repoDir, "scmloop").getAbsolutePath();
		// use forward slashes only, so the path is not mixed on Windows
		scmloopDir = scmloopDir.replace("\\", "/");

		context.put("scmloop", scmloopDir);
		context.put("cbHome", CBPaths.getInstance().getCbInstallDir().replace('\\', '/'));
		context.put("cbCygwinPath", Common.convertToCygwinPath(CBPaths.getInstance().getCbInstallDir()));
		context.put("repoDir", repoDir.getAbsolutePath().replace("\\", "/"));

		return context;
	}

	/**
	 * Generate plugin scripts from templates
	 * @param targetDirectory
	 * @param exclude
	 */
	public static void generateScripts(File targetDirectory, List<String> exclude) {
		generateScripts(targetDirectory, exclude, null);
	}
	
	/**
	 * Generate plugin scripts from templates
	 * @param targetDirectory
	 * @param exclude
	 */
	public static void generateScripts(File targetDirectory, List<String> exclude, String extension) {
		String os = "unix";
		String newExtension = "";

		if (Common.isWinPlatform()) {
			os = "windows";
			newExtension = ".bat";
		}
		
		String templateDirectory = "scm/common-scripts/" + os;

		VelocityContext context = initializeContext();
		putScriptVariables(context);

		if (extension != null) {
			newExtension = extension;
		}

		// The given extension, even "", overrides the platform default. An empty extension forces
		// "\n" line endings, so such scripts get Unix endings even on Windows.
		generateTemplates(templateDirectory, targetDirectory, extension != null ? extension : newExtension, context, true, exclude, newExtension.equals("") ? "\n" : null);
	}

	private static void putScriptVariables(VelocityContext context) {
		context.put("cbPath", cbPaths.getCbInstallDir());
		context.put("cbUrl", Config.getLoopUrl());
		context.put("javaExecutable", System.getProperty("java.home") + File.separator + "bin" + File.separator + (Common.isWinPlatform() ? "java.exe" : "java"));
	}

	/**
	 * Regenerate the scripts in the scm loop directory and in its ssh subdirectory
	 * @param managedRepositoryTopDir
	 */
	public static void fixScmScripts(File managedRepositoryTopDir) {
		List<String> exclude = new ArrayList<String>();
		exclude.add("changegroup-hook.vm");
		exclude.add("commit-hook.vm");
		exclude.add("scm-ssh.vm");
		generateScripts(new File(managedRepositoryTopDir, "scmloop"), exclude);

		// The same list is reused: the ssh scripts take scm-ssh but skip the loop and http auth
		// scripts, and are written without extension.
		exclude.remove("scm-ssh.vm");
		exclude.add("scmloop.vm");
		exclude.add("git-http-auth.vm");
		generateScripts(new File(managedRepositoryTopDir, "scmloop/ssh"), exclude, "");
	}

	/**
	 * Returns the repository url.
	 * 
	 * @param host the url from which we need to compute the repository url
	 * @return returns the url on which you connect to the repository. 
	 * 
	 * Example: https://svn.example/ => https://user.name@svn.example/ 
	 */
	public static String getRepoUrl(final String host, final String userName, final String password) {
		if (host == null || userName == null) {
			return null;
		}

		String[] parts = host.split("//");
		if (parts.length != 2 || 
			parts[0].equals("file:")) // mercurial local url to local repositories
		{ 
			return host;
		}

		// The password is added after a colon only when it is not blank.
		return parts[0]
			+ "//"
			+ userName 
			+ (StringUtils.trimToNull(password) == null ? "" : ":" + password)
			+ "@"
			+ parts[1];
	}
}

/*
 * Provides shared helpers for SCM integration: rendering Velocity templates from the templates
 * directory into hook and script files, pulling tracker item ids out of commit messages, ordering
 * change sets and revision strings, filling in previous revisions and actions for changed files,
 * and mapping commit authors to users. Script generation runs initializeContext, optionally
 * putScriptVariables, then generateTemplates, which renders each template through
 * generateTemplate. Commit handling runs setTrackerItemsForChangeSet, which delegates parsing to
 * extractTaskIdsFromMessage. The static fields are read from configuration and singletons once,
 * when the class loads, and are shared by every call.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * SCM common utility methods.
 * Processes commit messages, get users by name or email, etc.
 */
public class ScmUtils {
	private static final Logger logger = Logger.getLogger(ScmUtils.class);
	/**
	 * Compiled once from the configured expression; extractTaskIdsFromMessage reads the ids from
	 * its group 1.
	 */
	private static final Pattern taskPattern = Pattern.compile(Config.getScmTaskIdExpression());
	/**
	 * Controls only whether matched ids are removed from the returned message; ids are collected
	 * either way.
	 */
	private static final boolean scmExtractTrackerItemIdsFromCommitText = Config.isExtractScmTrackerItemIdsFromCommitText();
	private static final UserManager userManager = UserManager.getInstance();
	private static final CBPaths cbPaths = CBPaths.getInstance();
	private static final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	private static TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

	public static final String SCM_WEB_DIR = "scmweb";

	public static void generateHookTemplates(String scmType, File targetDirectory) {

		boolean windows = Common.isWinPlatform();
		// Selects the template folder for the SCM type and platform, so a Windows host with type
		// "Git" reads "/scm/hooks/git/windows".
		String prefix = "/scm/hooks/" + scmType.toLowerCase() + "/" + (windows ? "windows" : "unix");

		String extension = windows ? ".bat" : "";
		generateTemplates(prefix, targetDirectory, extension, initializeContext(), true, null);
	}

	public static void generateTemplate(File output,
			String templateFileName, VelocityContext context, boolean executable, String newLine) throws IOException {

		// Output shorter than two characters after trimming counts as an empty template, and any
		// existing output file is deleted rather than overwritten.
		String scriptFile = StringUtils.trimToEmpty(templateRenderer.renderTemplateOnPath(templateFileName, context, 
				new TemplateRenderer.Parameters(Locale.US, true)));
		if (scriptFile.length() < 2) {
			output.delete();
			return;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Transforming <" + templateFileName + "> into <" + output.getAbsolutePath() + "> executable: " + executable);
			if (logger.isTraceEnabled()) {
				logger.trace("Content <" + scriptFile + ">");
			}
		}

		// The file is always written as UTF-8, whatever the platform default.
		Writer writer = new OutputStreamWriter(new FileOutputStream(output),
				Charset.forName("UTF-8"));

		try
		{
			// The executable bit is set in the finally block, so it is applied even if writing the
			// content throws.
			Common.fixLineEndings(new StringReader(scriptFile), writer, newLine);
		} finally {
			if(executable) {
				Common.chmodEnsureExecutable(output);
			}
		}
	}

	/**
	 * Process the given templates
	 * @param templateDirectory
	 * @param targetDirectory directory where templates will be processed
	 * @param newExtension extension for the target file, overriding the .vm extension
	 * @param context context to put on resolving the templates
	 * @param executable should create run "chmod a+x"
	 * @param exclude list of templates to be excluded
	 * @param newLine newline convention, if null - use system
	 */
	public static void generateTemplates(String templateDirectory,
			File targetDirectory, final String newExtension, VelocityContext context, boolean executable, List<String> exclude /* of names */,
			String newLine) {

		// mkdir creates only the last path element, so the parent of targetDirectory must already
		// exist or a RuntimeException is thrown.
		if (!targetDirectory.exists()) {
			if(!targetDirectory.mkdir()) {
				throw new RuntimeException(targetDirectory.getAbsolutePath() + " could not be created");
			}
		}

		File osAndScmSpecificTemplateDir = new File(cbPaths.getTemplatesDir(), templateDirectory);
		File[] templateFiles = osAndScmSpecificTemplateDir.listFiles();

		// listFiles returns null when the template folder is missing or unreadable; in that case
		// nothing is generated and no error is raised.
		if (templateFiles != null) {
			for (File template : templateFiles) {
				if (!template.isDirectory()) {
					final String fileName = template.getName();
					if(exclude != null && exclude.contains(fileName)) {
						continue;
					}

					try {

						String finalFileName = fileName;
						if (newExtension != null) {
							// replace changes every ".vm" in the name, so "commit-hook.vm" becomes
							// "commit-hook.bat" with ".bat" and "commit-hook" with "".
							finalFileName = finalFileName.replace(".vm", newExtension);
						}
						File output = new File(targetDirectory, finalFileName);
						generateTemplate(output, templateDirectory + "/" + fileName, context, executable, newLine);

					} catch (IOException e) {
						// A failure on one file is logged and the loop continues with the
						// remaining templates.
						logger.warn("Exception while writing file", e);
					}
				}
			}
		}
	}

	public static void generateTemplates(String templateDirectory,
			File targetDirectory, final String newExtension, VelocityContext context, boolean executable, List<String> exclude /* of names */) {
		generateTemplates(templateDirectory, targetDirectory, newExtension, context, executable, exclude, null);
	}

	/**
	 * Searches for trackerItem ids in the given message.
	 * @param message commit text, which describes the change set
	 * @param ids list of ids acting as out variable, will be appended to the existing list
	 * @return the commit message without the tracker ids
	 */
	public static String extractTaskIdsFromMessage(String message,
			Collection<Integer> ids) {
		String processedMessage = StringUtils.trimToEmpty(message);

		Matcher matcher = taskPattern.matcher(processedMessage);
		if(matcher.find()) {
			int beginOfMessage = 0;
			StringBuffer sb = null;
			do	{

				if (ids != null) {
					String id = matcher.group(1);
					id = id.replace(',', ' '); // support different type of separators
					StringTokenizer st = new StringTokenizer(id);
					while (st.hasMoreTokens()) {
						id = st.nextToken();
						// Group 1 may hold several ids separated by commas or whitespace, but each
						// token must be digits, since Long.parseLong throws on anything else. Ids
						// above Integer.MAX_VALUE are logged and skipped, and duplicates are not
						// added twice.
						long lv = Long.parseLong(id);
						if (lv <= Integer.MAX_VALUE) {
							Integer i = (int) lv;
							if(!ids.contains(i)) {
								ids.add(i);
							}
						} else {
							logger.warn("Value was not an integer: long=" + lv);
						}
					}	
				}

				// only strip ids that directly follow the start of the message or a previously stripped id
				if(matcher.start() == beginOfMessage) {

					if(sb == null)	{
						sb = new StringBuffer(processedMessage.length());
					}
					// Replacing with "" drops the match. Because stripping stops at the first gap,
					// the text skipped since the last replacement is always empty.
					matcher.appendReplacement(sb, "");
					beginOfMessage = matcher.end();

				}
			}
			while(matcher.find());

			// sb is null when the first match does not start at offset 0, so the message is
			// returned unchanged.
			if(sb != null) {
				matcher.appendTail(sb);
				if (scmExtractTrackerItemIdsFromCommitText)
					processedMessage = sb.toString();
			}
		}

		// chomp removes one trailing line break left after the tail is appended.
		return StringUtils.chomp(processedMessage);
	}

	/**
	 * Attach the task to the changeset and strip the text from the message
	 * @param commit
	 * @return the description without the tracker ids, or null if there is no commit or description
	 */
	public static String setTrackerItemsForChangeSet(ScmChangeSetDto commit) {
		if(commit == null) {
			return null;
		}

		String message = commit.getDescription();
		if(message != null) {
			List<Integer> ids /* of trackerItems */ = new ArrayList<Integer>();
			String strippedDescription = extractTaskIdsFromMessage(message, ids);
			// The changeset's tracker items are replaced with whatever the DAO finds for the
			// parsed ids, which is also called when no ids were found.
			Set<TrackerItemDto> items = new HashSet<TrackerItemDto>(trackerItemDao.findById(null, ids));
			commit.setTrackerItems(items);
			return strippedDescription;
		}
		return null;
	}

	public static String stripTaskIdsFromMessage(String message) {
		return extractTaskIdsFromMessage(message, null);
	}

	/**
	 * Sorts newest first; a change set with a null date sorts ahead of all dated ones, and two
	 * null dates compare equal.
	 */
	public static class ScmChangeSetComparatorByDate implements Comparator<ScmChangeSet> {
		public int compare(ScmChangeSet cs1, ScmChangeSet cs2) {
			int cmp;

			Date d1 = cs1.getDate();
			Date d2 = cs2.getDate();

			if (d1 == d2) {
				cmp = 0;
			} else if (d2 == null) {
				cmp = 1;
			} else if (d1 == null) {
				cmp = -1;
			} else {
				cmp = d2.compareTo(d1);
			}
			return cmp;
		}
	}
	public static void sortChangeSet(List<ScmChangeSet> list) {
		// most recent revisions go to top
		Collections.sort(list, new ScmChangeSetComparatorByDate());
	}

	/**
	 * Compares two SCM version/revision strings.
	 *
	 * @param revision1 First version/revision string to compare.
	 * @param revision2 Second version/revision string to compare.
	 *
	 * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
	 * the specified object.
	 */
	public static int compareRevisionStrings(String revision1, String revision2) {
		String rev1 = getFilteredRevisionString(revision1);
		String rev2 = getFilteredRevisionString(revision2);

		StringTokenizer st1 = new StringTokenizer(rev1, ".", false);
		StringTokenizer st2 = new StringTokenizer(rev2, ".", false);

		int cmpval = 0;
		// Numeric tokens compare by value, so "1.2" is before "1.10" (2 - 10 = -8). If either
		// token is not a number, the pair is compared as case-insensitive text.
		while ((cmpval == 0) && (st1.hasMoreTokens()) && (st2.hasMoreTokens())) {
				String sr1 = st1.nextToken();
				String sr2 = st2.nextToken();
			try
			{
				int r1 = Integer.parseInt(sr1);
				int r2 = Integer.parseInt(sr2);

				cmpval = r1 - r2;
			}
			catch (NumberFormatException ex)                // Fall back into string comparisation
			{
				cmpval = sr1.compareToIgnoreCase(sr2);
			}
		}

		// With an equal common prefix, the string with more remaining tokens is greater: "1.2"
		// versus "1.2.1" gives 0 - 1 = -1.
		if (cmpval == 0)
			cmpval = st1.countTokens() - st2.countTokens();

		return cmpval;
	}

	/*
	 * Filters a version/revision string: if it contains a ':', keeps only the part before it, and from that
	 * everything after the first '~' (or, if there is none, the first '-') separator.
	 *
	 * @param rev - the version/revision string.
	 * @return the filtered version/revision string.
	 */
	private static String getFilteredRevisionString(String rev) {
		String r = rev;

		//-- Discard invalid and/or no-change values..
		if (r == null || r.equals("NONE"))
			return "";

		//-- Keep only the part before ':'..
		int off = r.indexOf(':');
		// Without a ':' the string is returned whole, so '~' and '-' are trimmed only from strings
		// that contain ':'. Example: "x-1.4:y" becomes "x-1.4", then "1.4".
		if (off == -1)
			return r;

		r = r.substring(0, off);

		//-- Remove everything up to the '~' or '-' separator..
		off = r.indexOf('~');
		if (off == -1)
			off = r.indexOf('-');

		// If neither separator is present, off is -1 and substring(0) keeps the whole prefix.
		r = r.substring(off + 1);

		return r;

	}

	/**
	 * Mutates the given change files in place and returns the same list. The first pass gathers
	 * each path's new revisions into a set ordered by RevisionStringComparator, and the second
	 * pass walks that set to choose the previous revision.
	 */
	public static List<ScmChangeSet> postProcessChangeFileHistory(List<ScmChangeSet> changeSets) {
		if (changeSets != null && changeSets.size() > 0) {
			Map<String, Set<String>> fileRevisionHistories = new HashMap<String, Set<String>>(changeSets.size());
			RevisionStringComparator revisionComparator = new RevisionStringComparator();

			for (ScmChangeSet changeSet : changeSets) {
				Collection<ScmChangeFile> changeFiles = changeSet.getChangedFiles();
				if (changeFiles != null && changeFiles.size() > 0) {
					for (ScmChangeFile changeFile : changeFiles) {
						String path = changeFile.getPath();
						String newRevision = changeFile.getNewRevision();

						Set<String> fileRevisionHistory = fileRevisionHistories.get(path);
						if (fileRevisionHistory == null) {
							fileRevisionHistory = new TreeSet<String>(revisionComparator);
							fileRevisionHistory.add(newRevision);

							fileRevisionHistories.put(path, fileRevisionHistory);
						} else {
							fileRevisionHistory.add(newRevision);
						}
					}
				}
			}

			for (ScmChangeSet changeSet : changeSets) {
				Collection<ScmChangeFile> changeFiles = changeSet.getChangedFiles();
				if (changeFiles != null && changeFiles.size() > 0) {
					for (ScmChangeFile changeFile : changeFiles) {
						String path = changeFile.getPath();
						String newRevision = changeFile.getNewRevision();

						Set<String> fileRevisionHistory = fileRevisionHistories.get(path);
						if (fileRevisionHistory != null) {
							String oldRevision = null;

							int newRevisionLevel = getRevisionLevel(newRevision);
							String oldRevisionSameBranchPrefix = StringUtils.substringBeforeLast(newRevision, ".");
							String oldRevisionParentBranchPrefix = StringUtils.substringBeforeLast(oldRevisionSameBranchPrefix, ".");

							for (String revision : fileRevisionHistory) {
								// The last qualifying revision seen before reaching newRevision
								// wins. If none came earlier, no old revision is set from the
								// history.
								if (revision.equals(newRevision) && oldRevision != null) {
									changeFile.setOldRevision(oldRevision);
									break;
								}

								int revisionLevel = getRevisionLevel(revision);
								if ((revision.startsWith(oldRevisionSameBranchPrefix) && revisionLevel == newRevisionLevel)
										|| (revision.startsWith(oldRevisionParentBranchPrefix) && revisionLevel == newRevisionLevel - 2)) {
									oldRevision = revision;
								}
							}
						}

						if (StringUtils.isBlank(changeFile.getAction())) {
							// A blank action is derived here: no old revision means an added file,
							// "A", otherwise a modified file, "M".
							changeFile.setAction(changeFile.getOldRevision() == null ? "A" : "M");
						}
					}
				}
			}
		}

		return changeSets;
	}

	protected static int getRevisionLevel(String revision) {
		return StringUtils.countMatches(revision, ".");
	}

	public static String getParameter(HttpServletRequest request, String name) {
		return StringUtils.trim( request.getParameter(name));
	}

	public static String getLogMessage(String pattern) {
		// Takes the text after the first "Log Message:" marker, so "x\nLog Message: fix" gives
		// "fix". With no marker, or only blanks after it, the whole input is trimmed and returned.
		String message = StringUtils.substringAfter(pattern, "Log Message:");
		if(StringUtils.isNotBlank(message)) {
			pattern = message;
		}
		return StringUtils.trim(pattern);
	}

	/**
	 * Resolves the user by the name before '<' first, then by the lowercased address between '<'
	 * and '>'. Example: "dev <Dev@Host>" looks up "dev" and then "dev@host". If nothing matches,
	 * the "system" user is returned.
	 */
	public static UserDto parseAndResolveAuthor(String fullAuthor, ProjectDto project) {
		UserDto author = null;

		if (StringUtils.isNotBlank(fullAuthor)) {

			String authorName = parseAuthorName(fullAuthor);
			String authorEmail = StringUtils.trim(StringUtils.substringBetween(fullAuthor, "<", ">"));

			if (logger.isDebugEnabled()) {
				logger.debug("fullAuthor <" + fullAuthor + ">" + " name <" + authorName + ">" + " email <" + authorEmail + ">");
			}

			author = Acl.findUser(authorName);

			if(author == null && StringUtils.isNotBlank(authorEmail)) {
				List<UserDto> usersByEmail = userManager.findActiveUsersByEmail(StringUtils.lowerCase(authorEmail));
				if (logger.isDebugEnabled()) {
					int ic = usersByEmail == null ? -1 : usersByEmail.size();

					logger.debug("Found " + ic  + " accounts");
				}

				if (usersByEmail != null && usersByEmail.size() > 0) {
					author = usersByEmail.get(0);

					if (logger.isDebugEnabled()) {
						logger.debug("First account: " + author);
					}

					// When several active accounts share the address, the first one with at least
					// one role in the given project is preferred. Otherwise the first account
					// found is kept.
					if (usersByEmail.size() > 1) {
						if (project != null) {
							AclCache cache = EntityCache.getInstance(null).getAclCache();
							for (UserDto user : usersByEmail) {
								Membership member = cache.getUserProjectMembership(user, project.getId());
								if (member != null && (member.getRoleIds() != null && member.getRoleIds().size() > 0 )) {
									author = user;
									break;
								}
							}
						}
					}
				}
			}
		}

		if(author == null) {
			author = Acl.findUser("system");
		}

		return author;
	}

	public static String parseAuthorName(String fullAuthor) {
		// With no '<' present, the whole trimmed string is treated as the name.
		return StringUtils.trim(StringUtils.substringBefore(fullAuthor, "<"));
	}

	/**
	 * Builds the template variables with forward slashes, so Windows paths render the same way as
	 * Unix ones. cbCygwinPath holds the install directory converted for Cygwin.
	 */
	public static VelocityContext initializeContext() {
		VelocityContext context = new VelocityContext();

		File repoDir = cbPaths.getManagedScmRepositoryTopDir();
		if (logger.isDebugEnabled()) {
			logger.debug("Using repoDir <" + repoDir + ">");
		}
		String scmloopDir = new File(repoDir, "scmloop").getAbsolutePath();
		scmloopDir = scmloopDir.replace("\\", "/");
		context.put("scmloop", scmloopDir);

		context.put("cbHome", CBPaths.getInstance().getCbInstallDir().replace('\\', '/'));
		context.put("cbCygwinPath", Common.convertToCygwinPath(CBPaths.getInstance().getCbInstallDir()));
		context.put("repoDir", repoDir.getAbsolutePath().replace("\\", "/"));

		return context;
	}

	/**
	 * @param targetDirectory
	 * @param exclude
	 */
	public static void generateScripts(File targetDirectory, List<String> exclude) {
		generateScripts(targetDirectory, exclude, null);
	}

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

		// An effective extension of "" forces "\n" line endings, as on Unix or when "" is passed
		// explicitly. Any other extension passes null, which means the system convention is used.
		generateTemplates(templateDirectory, targetDirectory, (extension == null ? newExtension : extension), context, true, exclude, newExtension.equals("") ? "\n" : null);
	}

	private static void putScriptVariables(VelocityContext context) {
		// Unlike cbHome, cbPath keeps the platform's native separators.
		context.put("cbPath", cbPaths.getCbInstallDir());
		context.put("cbUrl", Config.getLoopUrl());
		// The java executable points to the running JVM's bin directory, with "java.exe" on
		// Windows.
		context.put("javaExecutable", System.getProperty("java.home") + File.separator + "bin" + File.separator + (Common.isWinPlatform() ? "java.exe" : "java"));
	}

	public static void fixScmScripts(File managedRepositoryTopDir) {
		List<String> exclude = new ArrayList<String>();
		exclude.add("changegroup-hook.vm");
		exclude.add("commit-hook.vm");
		exclude.add("scm-ssh.vm");
		// This first call creates scmloop if it is missing. The second call's single-level mkdir
		// needs it as the parent of scmloop/ssh.
		generateScripts(new File(managedRepositoryTopDir, "scmloop"), exclude);

		exclude.remove("scm-ssh.vm");
		exclude.add("scmloop.vm");
		exclude.add("git-http-auth.vm");
		// The ssh folder gets extension-less scripts with "\n" endings. scm-ssh is rendered only
		// here, and the scmloop and git-http-auth templates are skipped.
		generateScripts(new File(managedRepositoryTopDir, "scmloop/ssh"), exclude, "");
	}

	private static String encodeUserInfo(String value) {
		try {
			// Form encoding turns spaces into '+', so they are rewritten as "%20", the form used
			// in URL user info.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getRepoUrl(String host, String userName,
			String password) {

		if( host == null || userName == null) return null; // nothing to do
		String[] parts = host.split("//");

		if( parts.length == 2 && !parts[0].equals("file:")) { // do not insert credentials into file urls
			return parts[0] + "//" + encodeUserInfo(userName) + ( StringUtils.trimToNull(password) == null ? "" : ":" + encodeUserInfo(password)) + "@" + parts[1];
		}

		// "file:" URLs and URLs containing a further "//" are returned unchanged.
		return host;
	}
}

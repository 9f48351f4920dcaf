/*
 * Default base for SCM providers. Capability flags answer false, except branches and tags on file
 * listings and forking, and most write, merge and branch operations throw
 * UnsupportedOperationException or ScmException, so subclasses override what their SCM supports.
 * Shared plumbing is built on a few methods that subclasses supply. The full directory listing is
 * sorted and paged here, every changelog overload that returns a list funnels into the
 * handler-based one through a collecting handler, and the change files of several changesets are
 * folded into one entry per file. Push and pull URLs are made from prefix lists plus the
 * repository name, with passwords stripped. Directory listings can be cached under keys that
 * include the repository's modification time, and entries are cloned on the way in and out.
 */
package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.config.ScmEncodingsConfig;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * Generic over the repository type; the real SCM commands (full listing, handler-based changelog,
 * object ids, branch head, changelog for refs) come from subclasses, while this class supplies
 * defaults and the shared plumbing built on them.
 */
public abstract class AbstractScmProvider<Repo extends ScmRepository> implements ScmProvider<Repo> {
	
	private static Logger logger = Logger.getLogger(AbstractScmProvider.class);

	/**
	 * Checked in this order with a plain prefix test in validateUrl, so an "https" URL matches
	 * "http" first; the remainder still starts with "s", which keeps the rebuilt URL intact.
	 */
	protected final static String[] schemes =  {"svn", "git", "ssh", "http", "https"};

	/**
	 * Only FILE and SVN are marked local, and only GIT, HTTP, HTTPS and SSH carry a default port;
	 * getDefaultPort returns null for all others.
	 */
	public static enum TransportType {
		GIT("git", false, 9418),
		HTTP("http", false, 80),
		HTTPS("https", false, 443),
		FILE("file", true),
		SSH("ssh", false, 22),
		SVNSSH("svn+ssh"),
		SVN("svn", true),

		PERFORCE_TCP("tcp"),
		PERFORCE_SSL("ssl"),
		PERFORCE_TCP4("tcp4"),
		PERFORCE_TCP6("tcp6"),
		PERFORCE_TCP46("tcp46"),
		PERFORCE_TCP64("tcp64"),
		PERFORCE_SSL4("ssl4"),
		PERFORCE_SSL6("ssl6"),
		PERFORCE_SSL46("ssl46"),

		PLASTIC_SCM("plastic");


		private String typeName = null;
		private boolean local = false;
		private Integer defaultPort;

		public String getTypeName() {
			return typeName;
		}

		public boolean isLocal() {
			return local;
		}

		public Integer getDefaultPort() {
			return defaultPort;
		}
		
		/**
		 * Trims the input and compares it exactly and case-sensitively with each typeName; blank
		 * or unknown input yields null, e.g. " ssh " gives SSH but "SSH" gives null.
		 */
		public static TransportType findByTypeName(String findName) {
			findName = StringUtils.trimToNull(findName);
			if (findName != null) {
				TransportType[] types = values();
				for (TransportType type : types) {
					if (findName.equals(type.getTypeName())) {
						return type;
					}
				}
			}
			return null;
		}

		private TransportType(String typeName) {
			this(typeName, false);
		}

		private	TransportType(String typeName, boolean local) {
			this.typeName = typeName;
			this.local = local;
		}
		
		private	TransportType(String typeName, boolean local, int port) {
			this.typeName = typeName;
			this.local = local;
			this.defaultPort = port;
		}
	}
	

	public boolean requiresEditMode() {
		return false;
	}

	@Override
	public boolean isTaskOriented() {
		return false;
	}

	@Override
	public java.util.List<ScmTaskEntry> tasks(Repo repository, String scope, String[] ids) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Push and pull throw the checked ScmException, while other unsupported operations here throw
	 * the unchecked UnsupportedOperationException, so callers that catch only ScmException will
	 * see the latter propagate.
	 */
	@Override
	public void push(Repo repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		throw new ScmException("Push operation is only supported for distributed SCM");
	}

	@Override
	public void pull(Repo repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		throw new ScmException("Pull operation is only supported for distributed SCM");
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public boolean isManageable() {
		return false;
	}
	
	@Override
	public boolean isBranchAndTagMetaSupported() {
		return false;
	}

	@Override
	public boolean isSupportsBranchesTagsOnFileListing() {
		return true;
	}

	@Override
	public boolean hasSubmodulesSupport() {
		return false;
	}

	@Override
	public boolean isBranchDeletionSupported() {
		return false;
	}
	
	/**
	 * Fetches the complete listing from the subclass, sorts it in memory and then cuts out the
	 * requested page, so every page request costs a full listing.
	 */
	@Override
	public PaginatedDtoList<ScmDirEntry> list(Repo repository, ScmFileSet fileSet, boolean header, String rev, PaginatedDtoList<?> page, boolean fetchSize) throws ScmException {
		List<ScmDirEntry> fullList = this.list(repository, fileSet, header, rev, fetchSize);
		if (fullList != null && fullList.size() > 1) {
			// With a null page the sorter gets a null criterion and ascending order; only an
			// explicit DESCENDING direction reverses the sort.
			Collections.sort(fullList, new ScmDirEntry.Sorter(page != null ? page.getSortCriterion() : null, page != null && SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
		}
		
		PaginatedDtoList<ScmDirEntry> result = PaginatedDtoList.getPage(fullList, page);

		// Defaults are written onto the returned page so that a request naming no sort reports
		// name and ascending.
		if (StringUtils.isBlank(result.getSortCriterion())) {
			result.setSortCriterion("name");
		}
		
		if (result.getSortDirection() == null) {
			result.setSortDirection(SortOrderEnum.ASCENDING);
		}
		
		return result;
	}	

	@Override
	final public void getChangeLog(Repo repository, ScmFileSet fileSet, boolean verbose, Date startDate, Date endDate, String rev, ScmChangeLogHandler logHandler) throws ScmException {
		getChangeLog(repository, fileSet, verbose, startDate, endDate, rev, logHandler, false);
	}

	@Override
	final public List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileSet, boolean verbose, Date startDate, Date endDate, String rev) throws ScmException {
		return getChangeLog(repository, fileSet, verbose, startDate, endDate, rev, false);
	}

	@Override
	final public List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileSet, boolean verbose, Date startDate, Date endDate, String rev, boolean includeMerges, boolean includeFiles) throws ScmException {
		return getChangeLog(repository, fileSet, verbose, startDate, endDate, rev, includeMerges);
	}
		
	/**
	 * A list that doubles as a changelog handler, so handler-based loading can be turned into a
	 * returned list; null entries are skipped and finished() does nothing.
	 */
	public static class CollectChanges extends ArrayList<ScmChangeSet> implements ScmChangeLogHandler {

		@Override
		public void handleLogEntry(ScmChangeSet logEntry) {
			if (logEntry != null) {
				this.add(logEntry);
			}
		}

		@Override
		public void finished() {
		}
	}

	/**
	 * Extract changeset details and returns as a list. Errors while loading are logged and the changesets collected so far are returned.
	 * @param repository
	 * @param fileSet
	 * @param verbose
	 * @param startDate
	 * @param endDate
	 * @param branch
	 * @param includeMerges
	 * @return
	 * @throws ScmException
	 */
	@Override
	final public List<ScmChangeSet> getChangeLog(Repo repository, ScmFileSet fileSet, boolean verbose, Date startDate, Date endDate, String branch, boolean includeMerges) throws ScmException {
		// The collector fills as entries arrive through the seven-argument handler overload; only
		// ScmException is caught, so runtime exceptions still propagate.
		CollectChanges collector = new CollectChanges();
		try {
			getChangeLog(repository, fileSet, verbose, startDate, endDate, branch, collector);
			
		} catch (ScmException ex) {
			logger.warn("Error when loading changelog", ex);
		}
		return collector;
	}
	
	@Override
	public void setProperties(Repo repository, ScmFileSet fileSet, String branch, boolean recursive, Map<String, Object> properties) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fork(Repo parent, Repo fork) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ScmSymbol> listLocalBranches(final Repo repository, final ScmFileSet fileSet) throws ScmException {
		throw new ScmException("Branch listing is not suported for this repository type <" + getScmType() + ">");
	}

	@Override
	public List<ScmSymbol> listLocalTags(final Repo repository, final ScmFileSet fileSet) throws ScmException {
		throw new ScmException("Tag listing is not suported for this repository type <" + getScmType() + ">");
	}

	/**
	 * Extend this to provide the default pull URLs (for those repo types that have custom ones)
	 * @return List of paths
	 */
	public java.util.List<String> getDefaultPullUrls() {
		return null;
	}

	/**
	 * Extend this to provide the default push URLs (for those repo types that have custom ones)
	 * @return List of paths
	 */
	public java.util.List<String> getDefaultPushUrls() {
		return null;
	}

	@Override
	public List<String> getPushUrl(ScmRepositoryDto repo) {
		// A null prefix list from the default gives an empty result; each URL is a prefix plus the
		// repository name, filtered by public access, then stripped of passwords.
		final List<String> prefixes = getDefaultPushUrls();
		final List<String> pushUrls = getRepoUrls(repo, prefixes);
		return hidePasswords(pushUrls);
	}

	@Override
	public List<String> getPullUrl(ScmRepositoryDto repo) {
		final List<String> prefixes = getDefaultPullUrls();
		final List<String> pullUrls = getRepoUrls(repo, prefixes);
		return hidePasswords(pullUrls);
	}

	/**
	 * Create a copy of <code>repoUrls</code> but in the copy passwords will be hidden
	 * @param repoUrls
	 * @return
	 */
	private List<String> hidePasswords(List<String> repoUrls) {
		// Always returns a new list, empty when the input is null, so getPushUrl and getPullUrl
		// never return null.
		List<String> result = new ArrayList<>();
		if (repoUrls != null) {
			for (String url : repoUrls) {
				result.add(hidePassword(url));
			}
		}
		return result;
	}

	/**
	 * Group 1 captures a colon and the text up to an "@" that comes after "://" and some user
	 * text; greedy matching picks the latest colon that still has an "@" after it.
	 */
	public final static Pattern URL_WITH_PASSWORD = Pattern.compile(".*://.+(:.+)@.+");

	/**
	 * Remove the password part (including the leading colon) from the URL
	 * @param url
	 * @return
	 */
	public static String hidePassword(String url) {
		if (url == null) {
			return null;
		}

		Matcher matcher = URL_WITH_PASSWORD.matcher(url);
		if (matcher.find()) {
			// group 0 is the full string, which is url here
			int group = 1;
			int start = matcher.start(group);
			int end = matcher.end(group);
			url = url.substring(0, start) + url.substring(end);
		}

		return url;
	}

	/**
	 * Prefixes for which getRepoUrl returns null are left out, so the result can be shorter than
	 * the prefix list.
	 */
	private List<String> getRepoUrls(ScmRepositoryDto repo, List<String> prefixes) {
		List<String> urls = new ArrayList<String>();
		
		if (prefixes != null) {
			for (String prefix : prefixes) {
				String url = this.getRepoUrl(repo, prefix);
				if (url != null) {
					urls.add(url);
				}
			}
		}
		
		return urls;
	}

	/**
	 * Hook for subclasses: when it returns true for a prefix, that prefix yields no URL for
	 * repositories without public read access.
	 */
	protected boolean isUrlNeedsPublicAccess(String urlPrefix) {
		return false;
	}
	
	private String getRepoUrl(ScmRepositoryDto repo, String prefix) {
		if (isUrlNeedsPublicAccess(prefix) && !repo.isPublicRead()) {
			return null;
		}
		
		if (prefix != null && repo != null) {
			if (!prefix.endsWith("/")) {
				prefix += "/";
			}
			return prefix + repo.getName();
		}
		return null;
	}
	
	/**
	 * Stops at the first invalid URL; an empty list counts as valid.
	 */
	protected boolean validateUrls(List<String> urls) {
		for(String url: urls) {
			if (!validateUrl(url)) {
				return false;
			}
		}
		return true;
	}
	
	protected boolean validateUrl(String url) {
		
		if (StringUtils.isNotBlank(url)) {
			
			boolean validScheme = false;
			
			// First verify the scheme
			for (String scheme : schemes) {
				if (StringUtils.startsWith(url, scheme)){
					url = StringUtils.substringAfter(url, scheme);
					validScheme = true;
					break;
				}
			}
			
			if (!validScheme) {
				return false;
			}
			
			// Only the parse matters; the object is discarded, and a parse failure is logged as a
			// warning and reported as invalid.
			try {
				// then check if the rest is well-formatted URL
				// replace the beginning scheme like svn, git, ssh by http -- just for the check!
				@SuppressWarnings("unused")
				URL checker = new URL("http" + url);
			} catch (MalformedURLException ex) {
				AbstractScmProvider.logger.warn(ex);
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public String getDefaultBranchOrTag(boolean branch) {
		return null; 
	}
	
	@Override
	public void afterLocalRepositoryCreated(Repo repository, boolean dump, String userName) throws ScmException {
	}

	@Override
	public String findLastCommonRevision(Repo parent, Repo fork, String branchName) throws ScmException {
		// Uses one branch name as both target and source; the four-argument base form returns
		// null, meaning no common revision is known.
		return findLastCommonRevision(parent, fork, branchName, branchName);
	}
	
	@Override
	public String findLastCommonRevision(Repo parent, Repo fork, String targetBranchName, String sourceBranchName) throws ScmException {
		return null;
	}

	@Override
	public String merge(Repo sourceRepository, String sourceBranch, Repo targetRepository, String targetBranch, String rev, String userName, String emailAddress) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> findConflicts(Repo sourceRepository, String sourceBranch, Repo targetRepository, String targetBranch, String rev) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMerged(Repo source, String sourceBranch, Repo target, String targetBranch, String rev) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ScmChangeSet> getChangeLogBetweenRevisions(Repo repository, String firstRevision, String lastRevision, String branch, ScmFileSet fileSet, boolean includeFilesAndBranches, boolean ignoreEarlierChanges) throws ScmException {
		// A missing repository or start revision gives an empty list, not null.
		if (repository == null || firstRevision == null) {
			return Collections.emptyList();
		}

		if (lastRevision == null) {
			// With no end revision the branch head is used; the base getBranchHead returns null,
			// so this resolves only in subclasses that override it.
			lastRevision = getBranchHead(repository, branch, false, null);
		}

		// lastRevision goes into the first-revision slot and firstRevision into the last, so the
		// range is requested from lastRevision to firstRevision, with compareBranches false; the
		// base getObjectIdsInRange returns null, which ends in an empty list.
		List<String> objIds = getObjectIdsInRange(repository, fileSet, lastRevision, firstRevision, branch, false, includeFilesAndBranches, ignoreEarlierChanges);

		if (objIds != null) {
			logger.info("found object ids <" + objIds + ">");
			// Found ids are turned into changesets with mergedOnly false and parentBranch true.
			return getChangeLogForRefs(repository, fileSet, objIds, branch, false, true);
		}

		return Collections.emptyList();
	}

	@Override
	public boolean canFork(Repo repository) {
		return true;
	}

	@Override
	public boolean validateDumpFile(File f) throws ScmException {
		return true;
	}

	public File getRepoFile(Repo repo) {
		return new File(getRepoPath(repo));
	}

	public String getRepoPath(Repo repo) {
		String repositoryUrl = repo.getProviderRepository().toString();

		// a file:// URI points to the local repository directly
		if (repositoryUrl.startsWith("file://")) {
			repositoryUrl = repositoryUrl.replace("file://", "");

		} else if (repo != null) {
			repositoryUrl = repo.getLocalPath();
		}

		return repositoryUrl;
	}
	/*  Distributed Read-only */

	@Override
	public List<String> getObjectIdsInRange(Repo fork, ScmFileSet fileSet, String firstRevision, String lastRevision, String branch, boolean compareBranches, boolean includeCommonRevision, boolean forwardSearch) throws ScmException {
		return null;
	}

	@Override
	public String getBranchHead(Repo fork, String branchName, boolean fromCache, String parentUrl) throws ScmException {
		return null;
	}

	@Override
	public Set<ScmChangeFile> getChangedFilesForRefs(Repo repository, List<String> objIds, String branch, boolean mergedOnly) throws ScmException {
		// A list is used while folding, so the entry for the same file, as found by
		// ScmChangeFile.equals, can be fetched and updated in place; it becomes a HashSet only at
		// the end.
		List<ScmChangeFile> files = new ArrayList<>();

		if (repository != null) {
			// The file set is built from the repository path, not taken from the caller.
			final ScmFileSet fileSet = new ScmFileSet(new File(getRepoPath(repository)));

			final List<ScmChangeSet> changes = getChangeLogForRefs(repository, fileSet, objIds, branch, mergedOnly, false);
			if (changes != null) {
				for (ScmChangeSet change : changes) {
					if (change.getChangedFiles() != null) {
						for (ScmChangeFile f : change.getChangedFiles()) {
							// Actions of successive changesets are folded per file in the order
							// the changesets come back, so that order decides the outcome.
							if (files.contains(f)) {
								ScmChangeFile contained = files.get(files.indexOf(f));
								// A later modify keeps the earlier action but takes the later
								// entry's old revision, unless the file was deleted earlier; e.g.
								// add then modify stays "A".
								if ("M".equals(f.getAction())) {
									if (!"D".equals(contained.getAction())) {
										contained.setOldRevision(f.getOldRevision());
									} // else the previous action was a remove
								} else if ("A".equals(f.getAction())) {
									// Delete then add cancels out and drops the file; modify then
									// add counts as an addition.
									if ("D".equals(contained.getAction())) {
										files.remove(contained); // not considered a change
									} else if ("M".equals(contained.getAction())) {
										contained.setAction("A"); // additions count
									}
								} else if ("D".equals(f.getAction())) {
									// A later delete drops the file whatever came before, so
									// modify then delete or add then delete leaves nothing; a
									// further entry for that file is then added fresh.
									files.remove(contained);
								}
							} else {
								files.add(f);
							}
						}
					}
				}
			}
		}

		// The list already holds at most one entry per equal file, because entries are added only
		// when contains is false.
		Set<ScmChangeFile> result = new HashSet<>(files);
		return result;
	}

	/**
	 * The base returns an empty list, so getChangedFilesForRefs yields an empty set unless a
	 * subclass overrides this.
	 */
	protected List<ScmChangeSet> getChangeLogForRefs(Repo repository, ScmFileSet fileSet, List<String> objIds, String branch, boolean mergedOnly, boolean parentBranch) throws ScmException {
		return Collections.emptyList();
	}

	protected String getRemoteNameForRepository(Repo repo) {
		return getRemoteNameForRepository(repo, null, null);
	}

	/// prefix for special refs that are maintained for tracking the last merge.
	public static String REF_LAST_MERGED_PREFIX = "cb-last-merged-";

	protected String getRemoteNameForRepository(Repo repo, String sourceBranch, String targetBranch) {
		// The last URL segment is used for ease of understanding
		// Incorporate the target branch as well, because when a "default" branch is merged to something else, we could have serious conflicts
		String sourceUrl = repo.toString();
		String remoteName = StringUtils.substringAfterLast(sourceUrl.endsWith("/") ? sourceUrl.substring(0, sourceUrl.length() - 1) : sourceUrl, "/");
		return REF_LAST_MERGED_PREFIX + remoteName + (targetBranch == null ? "" : "-"+targetBranch);
	}

	@Override
	public void setMerged(Repo fork, String sourceBranchName, Repo parent, String targetBranchName, String firstRevision, String lastRevision) throws ScmException {
	}
	
	@Override
	public List<String> filterChangeSetsWithTwoParents(List<String> ids, Repo repository) {
		return ids;
	}

	protected List<ScmDirEntry> getCachedList(Cache cache, Repo repository, ScmFileSet fileSet, String tag, boolean withDetails) {
		// A null cache acts as a miss.
		final Element element = cache == null ? null : cache.get(generateCacheKey(repository, fileSet, tag, withDetails));

		if (element == null) {
			return null;
		}

		// Both get and put copy the list entry by entry with clone(), so changes a caller makes to
		// returned entries don't reach the cached list, and the reverse.
		List<ScmDirEntry> result = cloneDirEntries((List<ScmDirEntry>) element.getObjectValue());

		return result;
	}

	protected void putCachedList(Cache cache, Repo repository, ScmFileSet fileSet, String tag, List<ScmDirEntry> list, boolean withDetails) {
		if (cache != null) {
			cache.put(new Element(generateCacheKey(repository, fileSet, tag, withDetails), cloneDirEntries(list)));
		}
	}

	private List<ScmDirEntry> cloneDirEntries(List<ScmDirEntry> list) {
		List<ScmDirEntry> result = new ArrayList<>(list.size());
		for (ScmDirEntry entry: list) {
			result.add(entry.clone());
		}
		return result;
	}

	/**
	 * The key joins the absolute repository path, "/", the first file-set path with a trailing
	 * slash ("/" for an empty set), the repository file's lastModified, the trimmed tag or "" and
	 * withDetails, separated by ";". E.g. "/srv/r", set "src", tag " main ", details true gives
	 * "/srv/r/src/;<mtime>;main;true". Because the timestamp is part of the key, a changed
	 * modification time leaves older entries unreachable rather than removed.
	 */
	private String generateCacheKey(Repo repository, ScmFileSet fileSet, String tag, boolean withDetails) {
		String path = "/";
		if (!ScmFileSet.isEmpty(fileSet)) {
			// Only the first file of the set takes part in the key.
			path = fileSet.getFileList().get(0);
			// Make sure it ends with / - so just the file set path is included for the key and a leading "subdir" path is skipped
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		File repo = new File(getRepoPath(repository));

		String key = repo.getAbsolutePath() + "/" + path + ";" + repo.lastModified() + ";" + StringUtils.defaultString(StringUtils.trimToNull(tag)) + ";" + withDetails;

		if (logger.isDebugEnabled()) {
			logger.debug("cache-key <" + key + ">");
		}

		return key;
	}

	@Override
	public ScmChangeSet findTopCommitOnBranch(Repo repository, String branch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createBranch(File repo, String branch, String startPoint) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> filterMergedObjectIds(Repo repository, List<String> ids, String branch, boolean mergedOnly, String from) throws ScmException {
		// everything is relevant by default
		return ids;
	}

	protected Set<String> getReservedNames() {
		return Collections.emptySet();
	}

	@Override
	public boolean isReservedName(String name) {
		name = StringUtils.trimToNull(name);

		// Blank names are never reserved, and the base reserved set is empty, so nothing is
		// reserved unless a subclass overrides getReservedNames.
		return name != null && getReservedNames().contains(name);
	}

	@Override
	public void deleteBranch(Repo repository, String branchName) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteTag(Repo repository, String tagName) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Find dangling and local branches that have not been merged
	 * @param repository
	 * @return
	 * @throws ScmException
	 */
	@Override
	public List<String> findUnmergedBranches(Repo repository) throws ScmException {
		return Collections.emptyList(); // only in distributed SCM
	}

	@Override
	public List<ScmSubmodule> getSubmodules(Repo repository) throws ScmException {
		throw new ScmException("Submodules are not supported");
	}

	@Override
	public List<ScmSymbol> findSymbolsContainingCommit(Repo repository, String rev) {
		return Collections.emptyList();
	}

	@Override
	public List<ScmSymbol> findSymbolsPointingToCommit(Repo repository, String rev) throws ScmException {
		return Collections.emptyList();
	}

	@Override
	public void addBranchInfo(Repo repository, List<ScmChangeSet> changeSets) throws ScmException {
		// ignore, subclass should implement this based on commits
	}

	@Override
	public void addBranchInfoToDtos(Repo repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		// ignore, subclass should implement this based on commits
	}

	@Override
	public void clearCache() {
		// override this if it makes sense for the SCM plugin
	}

	/**
	 * Logs the cache's string form as statistics before emptying it; a null cache is only logged
	 * as an error.
	 */
	protected void clearCache(Cache cache) {
		if (cache != null) {
			logger.info("cache statistics: " + cache);
			cache.removeAll();
		} else {
			logger.error("cache is not set");
		}
	}

	/**
	 * Throws ScmException for a null file set or a null base path; with createDir, the base path
	 * directory and any missing parents are created.
	 */
	public static void requireFilesetWithBasePath(ScmFileSet fileSet, boolean createDir) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		
		if(createDir) {
			fileSet.getBasePath().mkdirs();
		}
	}
	
	/**
	 * A null handler or a null or empty collection returns at once, so finished() is not called
	 * then, even when finished is true; null changesets inside the collection are skipped.
	 */
	public static void publishLogEntries(ScmChangeLogHandler logHandler, Collection<ScmChangeSet> changesets, boolean finished) {
		if (logHandler == null || changesets == null || changesets.isEmpty()) {
			return;
		}
		
		for (ScmChangeSet c : changesets) {
			if (c != null) {
				logHandler.handleLogEntry(c);
			}
		}

		if (finished) {
			logHandler.finished();
		}
	}

    private String charsetName = null;

    /**
     * Resolved from the encoding config by SCM type on first use and kept for this provider; a
     * null result is looked up again on the next call.
     */
    protected String getCharsetName() {
        if (charsetName == null) {
            charsetName = ScmEncodingsConfig.getSCCCharaterEncoding(this.getScmType());
        }

        return charsetName;
    }


	/**
	 * Falls back to "codebeamer" only when the JVM has no user.name property.
	 */
	public static final String DEFAULT_CB_USERNAME = System.getProperty("user.name", "codebeamer");
	public static final String BINARY_FILE_MARKER = "***";
}

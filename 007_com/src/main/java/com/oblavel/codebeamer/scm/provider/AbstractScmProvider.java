/*
 * Base implementation of ScmProvider that supplies defaults and shared logic for concrete SCM
 * providers. Capability checks default to false except canFork, many operations throw, and most
 * query hooks return null or empty lists. The shared logic covers several areas: paged and sorted
 * directory listings built on the subclass's full listing; push and pull URLs built from prefixes
 * and the repository name with passwords stripped; and URL scheme validation. It also builds a
 * change log between revisions from the getBranchHead, getObjectIdsInRange and getChangeLogForRefs
 * hooks, folds change sets into a net set of changed files, and keeps an Ehcache store of
 * directory listings keyed on repository state.
 */
package com.oblavel.codebeamer.scm.provider;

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
 * This class implements the general operations for an SCM provider.
 */
public abstract class AbstractScmProvider implements ScmProvider {

	/**
	 * the logger instance.
	 */
	private static Logger logger = Logger.getLogger(AbstractScmProvider.class);

	/**
	 * Default schemes.
	 */
	final protected static String[] schemes = { "svn", "git", "ssh", "http", "https" };

	/**
	 * This constant denotes the default CodeBeamer username.
	 */
	public static final String DEFAULT_CB_USERNAME = System.getProperty("user.name", "codebeamer");

	/**
	 * Marker used to represent a binary file.
	 */
	public static final String BINARY_FILE_MARKER = "***";
	
	/**
	 * Pattern for a URL with password
	 */
	public final static Pattern URL_WITH_PASSWORD = Pattern.compile(".*://.+(:.+)@.+");
	
	/**
	 * Prefix used in last merged reference names
	 */
	public static String REF_LAST_MERGED_PREFIX = "cb-last-merged-";

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean requiresEditMode() {
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isTaskOriented() {
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<ScmTaskEntry> tasks(ScmRepository repository, String scope, String[] ids) throws ScmException {
		// Throws the unchecked UnsupportedOperationException, while push and pull throw the
		// checked ScmException, so callers must be ready for both kinds of failure.
		throw new UnsupportedOperationException();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void push(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		throw new ScmException("Push operation is only supported for distributed SCM");
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void pull(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force) throws ScmException {
		throw new ScmException("Pull operation is only supported for distributed SCM");
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public boolean isManageable() {
		return false;
	}

	public boolean isBranchAndTagMetaSupported() {
		return false;
	}

	public boolean hasSubmodulesSupport() {
		return false;
	}

	public boolean isBranchDeletionSupported() {
		return false;
	}

	@Override
	public PaginatedDtoList<ScmDirEntry> list(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive, final String tag, final PaginatedDtoList<?> page, final boolean withDetails)
			throws ScmException {
		// Gets the complete listing from the non-paged overload and sorts it in place before
		// paging, so page boundaries follow the requested order; with a null page the Sorter gets
		// a null criterion and ascending order.
		List<ScmDirEntry> fullList = list(repository, fileSet, recursive, tag, withDetails);

		if (fullList != null && fullList.size() > 1) {
			Collections.sort(fullList, new ScmDirEntry.Sorter(page != null ? page.getSortCriterion() : null,
					page != null && SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
		}

		// Paging happens only after sorting; slicing first would sort each page on its own and
		// give inconsistent order across pages.
		PaginatedDtoList<ScmDirEntry> result = PaginatedDtoList.getPage(fullList, page);

		// These defaults are set on the returned page after paging, so the page always reports a
		// sort criterion and direction even when the caller supplied none.
		if (StringUtils.isBlank(result.getSortCriterion())) {
			result.setSortCriterion("name");
		}

		if (result.getSortDirection() == null) {
			result.setSortDirection(SortOrderEnum.ASCENDING);
		}

		return result;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void getChangeLog(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive, final Date fromDate, final Date toDate, final String branch,
			final ScmChangeLogHandler handler) throws ScmException {
		// Passes false as the trailing flag of the handler-based overload that subclasses
		// implement.
		getChangeLog(repository, fileSet, recursive, fromDate, toDate, branch, handler, false);
	}

	/**
	 * @inheritDoc
	 */
	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date fromDate, Date toDate, String branch) throws ScmException {
		// Calls the seven-argument overload with calculateBranches set to false.
		return getChangeLog(repository, fileSet, recursive, fromDate, toDate, branch, false);
	}

	/**
	 * @inheritDoc
	 */
	public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date fromDate, Date toDate, String branch,
			boolean calculateBranches,
			boolean computeChangedFiles) throws ScmException {

		// computeChangedFiles is dropped here, so a provider that can compute changed files must
		// override this overload.
		return getChangeLog(repository, fileSet, recursive, fromDate, toDate, branch, calculateBranches);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map<String, Object> properties) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void fork(ScmRepository parent, ScmRepository fork) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		// The message names the concrete type through getScmType, which the subclass supplies.
		throw new ScmException("Branch listing is not suported for this repository type <" + getScmType() + ">");
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		throw new ScmException("Tag listing is not suported for this repository type <" + getScmType() + ">");
	}

	@Override
	public List<String> getDefaultPullUrls() {
		// Returns null rather than an empty list; getRepoUrls treats null as no prefixes, so
		// getPushUrl then returns an empty list.
		return null;
	}

	@Override
	public List<String> getDefaultPushUrls() {
		return null;
	}
	
	@Override
	public List<String> getPushUrl(ScmRepositoryDto repo) {
		// Builds one URL per configured prefix and removes any password before returning it.
		List<String> prefixes = getDefaultPushUrls();
		List<String> pushUrls = getRepoUrls(repo, prefixes);
		return hidePasswords(pushUrls);
	}

	@Override
	public List<String> getPullUrl(ScmRepositoryDto repo) {
		List<String> prefixes = getDefaultPullUrls();
		List<String> pullUrls = getRepoUrls(repo, prefixes);
		return hidePasswords(pullUrls);
	}
	
	
	/**
	 * Never returns null: a null input gives an empty list, and each URL is passed through
	 * hidePassword.
	 */
	private List<String> hidePasswords(List<String> repoUrls) {
		List<String> result = new ArrayList<>();
		if (repoUrls != null) {
			for (String url : repoUrls) {
				result.add(hidePassword(url));
			}
		}
		return result;
	}
	
	public static String hidePassword(String url) {
		if (url == null) {
			return null;
		}
		Matcher matcher = URL_WITH_PASSWORD.matcher(url);
		if (matcher.find()) {
			int group = 1;
			int start = matcher.start(group);
			int end = matcher.end(group);
			url = url.substring(0, start) + url.substring(end);
		}
		return url;
	}

	/**
	 * Prefixes for which getRepoUrl yields null are skipped, so the list may hold fewer URLs than
	 * there are prefixes.
	 */
	private List<String> getRepoUrls(ScmRepositoryDto repo, List<String> prefixes) {
		List<String> urls = new ArrayList<>();
		if (prefixes != null) {
			for (String prefix : prefixes) {
				String url = getRepoUrl(repo, prefix);
				if (url != null) {
					urls.add(url);
				}
			}
		}
		return urls;
	}

	/**
	 * Hook for subclasses that mark a prefix as usable only for publicly readable repositories; by
	 * default no prefix needs public access.
	 */
	protected boolean isUrlNeedsPublicAccess(String urlPrefix) {
		return false;
	}

	private String getRepoUrl(ScmRepositoryDto repo, String prefix) {
		if (prefix == null || repo == null) {
			return null;
		} else if (isUrlNeedsPublicAccess(prefix) && !repo.isPublicRead()) {
			return null;
		}
		if (!prefix.endsWith("/")) {
			prefix = prefix + "/";
		}
		return prefix + repo.getName();
	}

	/**
	 * Stops at the first invalid URL; an empty list counts as valid.
	 */
	protected boolean validateUrls(List<String> urls) {
		for (String url : urls) {
			if (!validateUrl(url)) {
				return false;
			}
		}
		return true;
	}

	protected boolean validateUrl(String url) {
		if (StringUtils.isNotBlank(url)) {
			boolean validScheme = false;
			for (String scheme : schemes) {
				if (StringUtils.startsWith(url, scheme)) {
					url = StringUtils.substringAfter(url, scheme);
					validScheme = true;
					break;
				}
			}
			if (!validScheme) {
				return false;
			}
			try {
				new URL("http" + url);
				return true;
			} catch (MalformedURLException ex) {
				logger.warn(ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public String getDefaultBranchOrTag(boolean branch) {
		return null;
	}

	@Override
	public void afterLocalRepositoryCreated(ScmRepository repository, boolean dump, String username) throws ScmException {
	}

	@Override
	public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String branch) throws ScmException {
		// Uses the same branch as both the target and the source branch.
		return findLastCommonRevision(parent, fork, branch, branch);
	}

	/** {@inheritDoc} */
	@Override
	public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
		return null;
	}

	@Override
	public String merge(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision, String userName, String email) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> findConflicts(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/*
	 * @inheritDoc
	 */
	public boolean isMerged(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ScmChangeSet> getChangeLogBetweenRevisions(ScmRepository repository, String from, String to, String branch, ScmFileSet fileSet, boolean includeFirst,
			boolean filterBranch) throws ScmException {

		// A missing repository or start revision gives an empty list without calling any provider
		// hook.
		if (repository == null || from == null) {
			return Collections.emptyList();
		}

		// Without an end revision, the head of the branch is used; the default getBranchHead
		// returns null.
		if (to == null) {
			to = getBranchHead(repository, branch, false, null);
		}

		// The end revision is passed as the target and from as the start. The default
		// getObjectIdsInRange returns null, which leads to the empty-list branch.
		List<String> objIds = getObjectIdsInRange(repository, fileSet, to, from, branch, false, includeFirst, filterBranch);
		if (objIds != null) {
			logger.info("found object ids <" + objIds + ">");
			// Fetches change sets for the found ids with onlyNotMerged false and author e-mail
			// included.
			return getChangeLogForRefs(repository, fileSet,
					objIds,
					branch, false, true);
		} else {
			return Collections.emptyList();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canFork(ScmRepository repository) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean validateDumpFile(File f) throws ScmException {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public File getRepoFile(ScmRepository repo) {
		return new File(getRepoPath(repo));
	}

	/** {@inheritDoc} */
	@Override
	public String getRepoPath(ScmRepository repo) {
		String repositoryUrl = repo.getProviderRepository().toString();
		if (repositoryUrl.startsWith("file://")) {
			repositoryUrl = repositoryUrl.replace("file://", "");
		} else if (repo != null) {
			repositoryUrl = repo.getLocalPath();
		}
		return repositoryUrl;
	}

	@Override
	public List<String> getObjectIdsInRange(final ScmRepository fork, final ScmFileSet fileSet, String targetRev, final String from, final String branch, boolean b, boolean include,
			boolean filterBranch) throws ScmException {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getBranchHead(ScmRepository fork, String branch, boolean b, String remoteName) throws ScmException {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Set<ScmChangeFile> getChangedFilesForRefs(ScmRepository repository, List<String> refs, String branch, boolean onlyNotMerged) throws ScmException {
		// Folds every change set into one net entry per file, matched by ScmChangeFile equality
		// and processed in the order getChangeLogForRefs returns. A repeated M copies its old
		// revision onto the kept entry unless that entry is a D. An A removes a kept D and turns a
		// kept M into A. A D removes the kept entry. A null repository gives an empty set.
		List<ScmChangeFile> files = new ArrayList<>();
		if (repository != null) {
			// The file set covers the whole local repository directory.
			ScmFileSet fileSet = new ScmFileSet(new File(getRepoPath(repository)));
			// Author e-mail is not requested here, unlike in getChangeLogBetweenRevisions.
			List<ScmChangeSet> changes = getChangeLogForRefs(repository, fileSet, refs, branch, onlyNotMerged, false);
			if (changes != null) {
				for (ScmChangeSet change : changes) {
					if (change.getChangedFiles() != null) {
						for (ScmChangeFile f : change.getChangedFiles()) {
							if (files.contains(f)) {
								// The kept instance comes from an earlier change set and is
								// changed in place by the setters below.
								ScmChangeFile c = files.get(files.indexOf(f));
								if ("M".equals(f.getAction())) {
									if (!"D".equals(c.getAction())) {
										c.setOldRevision(f.getOldRevision());
									}
								} else if ("A".equals(f.getAction())) {
									if ("D".equals(c.getAction())) {
										files.remove(c);
									} else if ("M".equals(c.getAction())) {
										c.setAction("A");
									}
								} else if ("D".equals(f.getAction())) {
									files.remove(c);
								}
							} else {
								files.add(f);
							}
						}
					}
				}
			}
		}
		// The list lets indexOf find the kept entry during folding; the result is returned as a
		// set.
		Set<ScmChangeFile> result = new HashSet<>(files);
		return result;
	}

	/**
	 * Hook that subclasses override; the empty default makes getChangedFilesForRefs and
	 * getChangeLogBetweenRevisions return empty results.
	 */
	protected List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String branch, boolean onlyNotMerged,
			boolean includeAuthorEmail)
			throws ScmException {
		return Collections.emptyList();
	}

	protected String getRemoteNameForRepository(ScmRepository repo) {
		return getRemoteNameForRepository(repo, null, null);
	}

	protected String getRemoteNameForRepository(ScmRepository repo, String sourceBranch, String targetBranch) {
		String sourceUrl = repo.toString();
		String s = sourceUrl.endsWith("/") ? sourceUrl.substring(0, sourceUrl.length() - 1) : sourceUrl;
		String remoteName = StringUtils.substringAfterLast(s, "/");

		return REF_LAST_MERGED_PREFIX + remoteName + (targetBranch == null ? "" : "-" + targetBranch);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setMerged(ScmRepository fork, String sourceBranch, ScmRepository parent, String targetBranch, String firstRevision, String lastRevision) throws ScmException {
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<String> filterChangeSetsWithTwoParents(List<String> ids, ScmRepository repository) {
		// Returns the same list unchanged.
		return ids;
	}

	@SuppressWarnings("unchecked")
	protected List<ScmDirEntry> getCachedList(Cache cache, ScmRepository repository, ScmFileSet fileSet, String branchOrTag, boolean withDetails) {
		// A null cache always counts as a miss.
		Element element = cache == null ? null : cache.get(generateCacheKey(repository, fileSet, branchOrTag, withDetails));
		if (element == null) {
			return null;
		} else {
			// Hands back fresh clones, so callers such as list, which sorts in place, cannot
			// change the cached entries.
			List<ScmDirEntry> result = cloneDirEntries((List<ScmDirEntry>) element.getObjectValue());
			return result;
		}
	}

	protected void putCachedList(Cache cache, ScmRepository repository, ScmFileSet fileSet, String branchOrTag, List<ScmDirEntry> list, boolean withDetails) {
		if (cache != null) {
			// Stores clones, so later changes to the caller's list do not reach the cache; with a
			// null cache nothing is stored.
			cache.put(new Element(generateCacheKey(repository, fileSet, branchOrTag, withDetails), cloneDirEntries(list)));
		}
	}

	/**
	 * The list must be non-null; each entry is copied with its own clone method.
	 */
	private List<ScmDirEntry> cloneDirEntries(List<ScmDirEntry> list) {
		List<ScmDirEntry> result = new ArrayList<>(list.size());
		for (ScmDirEntry entry : list) {
			result.add(entry.clone());
		}
		return result;
	}

	/**
	 * Only the first path of the file set is used, and it is given a trailing slash; with no files
	 * the path is "/". The repository's last-modified time is part of the key, so a change to that
	 * timestamp makes old entries unreachable. For example repository "/data/r", path "src" and
	 * branch " main " with details give "/data/r/src/;<mtime>;main;true".
	 */
	private String generateCacheKey(ScmRepository repository, ScmFileSet fileSet, String branchOrTag, boolean withDetails) {
		String path = "/";
		if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
			path = (String) fileSet.getFileList().get(0);
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		File repo = new File(getRepoPath(repository));

		String key = repo.getAbsolutePath() + "/" + path + ";" + repo.lastModified() + ";" + StringUtils.defaultString(StringUtils.trimToNull(branchOrTag)) + ";" + withDetails;
		if (logger.isDebugEnabled()) {
			logger.debug("cache-key <" + key + ">");
		}
		return key;
	}

	@Override
	public ScmChangeSet findTopCommitOnBranch(ScmRepository repository, String branch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createBranch(File repo, String branch, String startPoint) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> filterMergedObjectIds(ScmRepository repository, List<String> ids, String branch, boolean removeContained, String from) throws ScmException {
		return ids;
	}

	protected Set<String> getReservedNames() {
		return Collections.emptySet();
	}

	@Override
	public boolean isReservedName(String name) {
		// Names are trimmed first, and blank names are never reserved.
		name = StringUtils.trimToNull(name);
		return name != null && getReservedNames().contains(name);
	}

	@Override
	public void deleteBranch(ScmRepository repository, String branch) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteTag(ScmRepository repository, String tag) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<String> findUnmergedBranches(ScmRepository repository) throws ScmException {
		return Collections.emptyList();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<ScmSubmodule> getSubmodules(ScmRepository repository) throws ScmException {
		throw new ScmException("Submodules are not supported");
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String revision) {
		// Returns an empty list instead of throwing, so callers get no symbols rather than an
		// error.
		return Collections.emptyList();
	}

	@Override
	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepository repository, String revision) throws ScmException {
		return Collections.emptyList();
	}

	@Override
	public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException {
	}

	@Override
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
	}

	/**
	 * clears the caches
	 */
	@Override
	public void clearCache() {
	}

	/**
	 * Logs the cache statistics before emptying it; a null cache is logged as an error rather than
	 * causing an exception.
	 */
	protected void clearCache(Cache cache) {
		if (cache != null) {
			logger.info("cache statistics: " + cache);
			cache.removeAll();
		} else {
			logger.error("cache is not set");
		}
	}
}

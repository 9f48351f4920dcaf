/*
 * Base for SCM providers that answers "not supported" or no-op for most operations and leaves
 * revision work to subclasses. Several defaults here route through hooks that subclasses override:
 * getChangeLogBetweenRevisions and getChangedFilesForRefs both rely on getBranchHead,
 * getObjectIdsInRange and getChangeLogForRefs, which return null or empty here. It also supplies
 * shared helpers used by the public methods: clone URLs built from default prefixes plus the
 * repository name, URL scheme checks, local repository paths derived from the provider URL, "last
 * merged" remote names, and an Ehcache-backed directory-listing cache keyed by path, repository
 * modification time, tag and recursion flag.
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

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * Abstract buffer class for ScmProviders.
 *
 */
public abstract class AbstractScmProvider implements ScmProvider {

	private static Logger logger = Logger.getLogger(AbstractScmProvider.class);

	/**
	 * Checked by validateUrl in this order; "http" comes before "https", so an https URL matches
	 * "http" and keeps its "s" in the rest of the string.
	 */
	protected static final String[] schemes= {"svn", "git", "ssh", "http", "https"};

	/**
	 * Taken from the JVM "user.name" property when set, otherwise "codebeamer"; read once when the
	 * class loads.
	 */
	public static final String DEFAULT_CB_USERNAME= System.getProperty("user.name", "codebeamer");

	public static final String BINARY_FILE_MARKER= "***";

	/**
	 * The prefix for the remote names of the last merged repositories.
	 */
	public static String REF_LAST_MERGED_PREFIX =  "cb-last-merged-";

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#requiresEditMode()
	 */
	@Override
	public boolean requiresEditMode() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isTaskOriented()
	 */
	@Override
	public boolean isTaskOriented() {
		return false;
	}

	@Override
	public List<ScmTaskEntry> tasks(ScmRepository repository, String id, String[] usernames) throws ScmException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#push(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, boolean)
	 */
	@Override
	public void push(ScmRepository repository, ScmFileSet fileSet, String tag, boolean recursive) throws ScmException {
		throw new ScmException("Push operation is only supported for distributed SCM");
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#pull(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, boolean)
	 */
	@Override
	public void pull(ScmRepository repository, ScmFileSet fileSet, String tag, boolean recursive) throws ScmException {
		throw new ScmException("Pull operation is only supported for distributed SCM");
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isDistributed()
	 */
	@Override
	public boolean isDistributed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isManageable()
	 */
	@Override
	public boolean isManageable() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isBranchAndTagMetaSupported()
	 */
	@Override
	public boolean isBranchAndTagMetaSupported() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#hasSubmodulesSupport()
	 */
	@Override
	public boolean hasSubmodulesSupport() {
		return false;
	}

	@Override
	public PaginatedDtoList<ScmDirEntry> list(ScmRepository repository,
			ScmFileSet fileSet, boolean withDirs, String tag, PaginatedDtoList<?> pager, boolean entryCount) throws ScmException {
		// Fetches every entry and pages in memory, so cost grows with directory size whatever the
		// page size; a null list or one with a single entry is passed on unsorted.
		List<ScmDirEntry> fullList = list(repository, fileSet, withDirs, tag, entryCount);
		if (fullList!=null && fullList.size() > 1) {
			//sort for name on default
			Collections.sort(fullList, new ScmDirEntry.Sorter(pager != null ? pager.getSortCriterion() : null,
					pager != null && SortOrderEnum.DESCENDING.equals(pager.getSortDirection())));
		}
		// Sorting must come before paging so each page is a slice of the globally ordered list
		// rather than a sorted slice.
		PaginatedDtoList<ScmDirEntry> result = PaginatedDtoList.getPage(fullList, pager);
		// The result always carries a criterion and direction, so views show "name" ascending when
		// the pager gave none, matching the Sorter defaults used above for a null pager.
		if (org.apache.commons.lang.StringUtils.isBlank(result.getSortCriterion())) {
			//Default sort if not specified
			result.setSortCriterion("name");
		}
		if (result.getSortDirection() == null) {
			//sort is required - make it explicit
			result.setSortDirection(SortOrderEnum.ASCENDING);
		}

		return result;
	}

	/**
	 * Delegates to {@link #getChangeLog(ScmRepository, ScmFileSet, boolean, Date, Date, String, ScmChangeLogHandler, boolean)} with the last flag set to false.
	 */
	@Override
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean withFiles, Date startDate,
			Date endDate, String branch, ScmChangeLogHandler handler) throws ScmException {
		getChangeLog(repository, fileSet, withFiles, startDate, endDate, branch, handler, false);
	}

    /**
     * Convenience form that asks for change sets without commit SHAs.
     */
    public List<ScmChangeSet> getChangeLog(ScmRepository repository,
            ScmFileSet fileSet, boolean withFiles, Date startDate,
            Date endDate, String branch) throws ScmException {
        return getChangeLog(repository, fileSet, withFiles, startDate, endDate, branch, false);
    }

    /**
     * The computeChangedFiles flag is not passed on; only includeSha reaches the seven-argument
     * overload.
     */
    @Override
    public List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean withFiles, Date startDate, Date endDate, String branch, boolean includeSha,
            boolean computeChangedFiles) throws ScmException {
        return getChangeLog(repository, fileSet, withFiles, startDate, endDate, branch, includeSha);
    }

	@Override
	public void setProperties(ScmRepository repository, ScmFileSet fileSet, String tag, boolean recursive,
			Map<String, Object> properties) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fork(ScmRepository source, ScmRepository repository) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		// Providers that can enumerate branches must override this; the message names the SCM type
		// from getScmType.
		throw new ScmException("Branch listing is not suported for this repository type <"+getScmType()+">");
	}

	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		throw new ScmException("Tag listing is not suported for this repository type <"+getScmType()+">");
	}

    @Override
    public List<String> getDefaultPullUrls() {
        // Null prefixes make getPushUrl and getPullUrl return an empty list rather than null.
        return null;
    }

    @Override
    public List<String> getDefaultPushUrls() {
        return null;
    }

    @Override
    public List<String> getPushUrl(ScmRepositoryDto repo) {
        List<String> prefixes= getDefaultPushUrls();
        return getRepoUrls(repo, prefixes);
    }

    @Override
    public List<String> getPullUrl(ScmRepositoryDto repo) {
        List<String> prefixes= getDefaultPullUrls();
        return getRepoUrls(repo, prefixes);
    }

    /**
     * @param repo the repository
     * @param prefixes the URL prefixes
     * @return a list of URLs
     */
    private List<String> getRepoUrls(ScmRepositoryDto repo, List<String> prefixes) {
        // Never returns null; null prefixes or a null repository produce an empty list, and null
        // prefixes inside the list are skipped.
        List<String> urls= new ArrayList<String>();
        if (prefixes != null) {
            for (String prefix : prefixes) {
                String url= getRepoUrl(repo, prefix);
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * @param repo the repository
     * @param prefix the URL prefix
     * @return the repository url
     */
    private String getRepoUrl(ScmRepositoryDto repo, String prefix) {
        if (prefix == null || repo == null) {
            return null;
        } else {
            if (!prefix.endsWith("/")) {
                prefix += "/";
            }
            return prefix + repo.getName();
        }
    }

    /**
     * @param urls the URLs to validate
     * @return true if all are valid
     */
    protected boolean validateUrls(List<String> urls) {
        // Stops at the first invalid URL; an empty list counts as valid.
        for (String url : urls) {
            if (!validateUrl(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param url the URL to validate
     * @return true if valid
     */
    protected boolean validateUrl(String url) {

        if (org.apache.commons.lang.StringUtils.isNotBlank(url)) {
            boolean validScheme= false;
            for (String scheme : schemes) {
                if (org.apache.commons.lang.StringUtils.startsWith((url), scheme)) {
                    // strip the scheme
                    url= org.apache.commons.lang.StringUtils.substringAfter(url, scheme);

                    validScheme= true;
                    break;
                }
            }

            if (!validScheme) {
                return false;
            }

            try {
                // Reusing "http" lets one URL constructor check the host and path part for every
                // scheme without needing a protocol handler for svn, git or ssh.
                new URL("http" + url);
                return true;
            } catch (MalformedURLException e) {
                logger.warn(e);
            }
        }

        return false;
    }

	public String getDefaultBranchOrTag() {
		return null;
	}

	@Override
	public void afterLocalRepositoryCreated(ScmRepository repository, boolean cloned, String tag) throws ScmException {
	}

	@Override
	public String findLastCommonRevision(ScmRepository fork, ScmRepository parent, String branch) throws ScmException {
		// Same branch name is used on both sides when only one is given.
		return findLastCommonRevision(fork, parent, branch, branch);
	}

	@Override
	public String findLastCommonRevision(ScmRepository fork, ScmRepository parent, String forkBranch, String parentBranch) throws ScmException {
		// no implementation in this base class
		return null;
	}

	@Override
	public String merge(ScmRepository fork, String forkBranch, ScmRepository parent, String parentBranch, String customSha, String username, String authorEmail)
			throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> findConflicts(ScmRepository fork, String forkBranch, ScmRepository parent, String parentBranch, String customSha) throws ScmException {
		throw new UnsupportedOperationException();
	}

	public boolean isMerged(ScmRepository fork, String forkBranch, ScmRepository parent, String parentBranch, String customSha) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ScmChangeSet> getChangeLogBetweenRevisions(ScmRepository repo, String from, String to,
			String branch, ScmFileSet fileSet, boolean reverse, boolean merge) throws ScmException {

		// Without a repository or a starting revision the result is an empty list, never null.
		if (repo != null && from != null) {
			if (to == null) {
				// no ending object id, switch back to branch head instead
				to= getBranchHead(repo, branch, false, null);
			}

			// Arguments go in as (to, from) because getObjectIdsInRange takes the upper revision
			// first and the lower one second; here merged and unmerged commits are both included.
			List<String> objIds= getObjectIdsInRange(repo, fileSet, to, from, branch, false, reverse, merge);
			if (objIds != null) {
				logger.info("found object ids <" + objIds + ">");
				return getChangeLogForRefs(repo, fileSet, objIds, branch, false);
			}
		}

		// Also reached when getObjectIdsInRange returns null, which its base version always does.
		return Collections.emptyList();
	}

	@Override
	public boolean canFork(ScmRepository repository) {
		// fork is enabled by default
		return true;
	}

	@Override
	public boolean validateDumpFile(File dumpFile) throws ScmException {
		// always return true in the base class
		return true;
	}

	@Override
	public File getRepoFile(ScmRepository repo) {
		// Follows getRepoPath, so the same path rules apply.
		return new File(getRepoPath(repo));
	}

	public String getRepoPath(ScmRepository repo) {
		String repositoryUrl= repo.getProviderRepository().toString();
		if (repositoryUrl.startsWith("file://")) {
			repositoryUrl= repositoryUrl.replace("file://", "");
		} else if (repo != null) {
			repositoryUrl= repo.getLocalPath();
		}
		return repositoryUrl;
	}

	/**
	 * @return a list of commit ids.
	 */
	public List<String> getObjectIdsInRange(ScmRepository fork, ScmFileSet fileSet, String upToRev, String downToRev, String branch, boolean onlyNotMerged, boolean reverseOrder, boolean getMergeCommits) throws ScmException {
		// Returns null here, which callers such as getChangeLogBetweenRevisions treat as "nothing
		// found".
		return null;
	}

	@Override
	public String getBranchHead(ScmRepository fork, String branch, boolean forceRefresh, String sha) throws ScmException {
		return null;
	}

	@Override
	public Set<ScmChangeFile> getChangedFilesForRefs(ScmRepository fork, List<String> refs, String branch, boolean onlyForNotMerged) throws ScmException {
		// Folds the changes of all commits into one net change per file, in the order
		// getChangeLogForRefs returns them. Entries are matched with ScmChangeFile equality
		// through contains and indexOf, so the list is scanned for each file.
		List<ScmChangeFile> intermeidate= new ArrayList<ScmChangeFile>();

		// A null fork skips the lookup and yields an empty set.
		if (fork != null) {
	        // get the change log for the objects
	        ScmFileSet fileSet= new ScmFileSet(new File(getRepoPath(fork)));
	        List<ScmChangeSet> changes= getChangeLogForRefs(fork, fileSet, refs, branch, onlyForNotMerged);

	        if (changes != null) {
	            for (ScmChangeSet change : changes) {
	                for (ScmChangeFile f : change.getChangedFiles()) {
	                    if (intermeidate.contains(f)) {
	                        ScmChangeFile contained= intermeidate.get(intermeidate.indexOf(f));
	                        // A later modify keeps the earlier action and only takes over the old
	                        // revision; an earlier delete is left untouched.
	                        if ("M".equals(f.getAction())) {
	                            if (!"D".equals(contained.getAction())) {
	                                // just update the old revision
	                                contained.setOldRevision(f.getOldRevision());
	                            }
	                        } else if ("A".equals(f.getAction())) {
	                            // Delete then add cancels out to no entry; modify then add becomes
	                            // an add.
	                            if ("D".equals(contained.getAction())) {
	                                // kill entry if it was delted
	                                intermeidate.remove(contained);
	                            } else if ("M".equals(contained.getAction())) {
	                                // set tot added if it was modified
	                                contained.setAction("A");
	                            }
	                        } else if ("D".equals(f.getAction())) {
	                            // kill on delete
	                            intermeidate.remove(contained);
	                        }
	                    } else {
	                        // add to list
	                        intermeidate.add(f);
	                    }
	                }
	            }
	        }
		}

        // copy to a set
        Set<ScmChangeFile> result= new HashSet<ScmChangeFile>(intermeidate);

		// Building the set from the list also removes any entries that compare equal.
		return result;
	}

    /**
     * @return the change logs for the given commit ids (tags will be here to)
     * 
     * @param onlyForNotMerged <code>true</code> to get the revisions that wasn't merged yet
     */
    protected List<ScmChangeSet> getChangeLogForRefs(ScmRepository fork, ScmFileSet fileSet, List<String> refs, String branch, boolean onlyForNotMerged)
            throws ScmException {
        // Empty here, which makes getChangedFilesForRefs and getChangeLogBetweenRevisions return
        // empty results in this class.
        return Collections.emptyList();
    }

    protected String getRemoteNameForRepository(ScmRepository repo) {
        return getRemoteNameForRepository(repo, null, null);
    }

    protected String getRemoteNameForRepository(ScmRepository repo, String src, String target) {
        // get the base name of the other repository
        String otherpath= repo.toString();
        if (otherpath.endsWith("/")) {
            otherpath= otherpath.substring(0, otherpath.length()-1);
        }
        String remoteName= org.apache.commons.lang.StringUtils.substringAfterLast(otherpath, "/");
        return REF_LAST_MERGED_PREFIX + remoteName + (target == null ? "" : "-" + target);
    }

	@Override
	public void setMerged(ScmRepository fork, String branch, ScmRepository parent, String branch2, String customSha, String sha2)
			throws ScmException {
		// default implementation does nothing
	}

	@Override
	public List<String> filterChangeSetsWithTwoParents(List<String> objectsToProcess, ScmRepository fork) {
		// return all commit ids by default
		return objectsToProcess;
	}

	protected List<ScmDirEntry> getCachedList(Cache cache, ScmRepository repository,
			ScmFileSet fileSet, String tag, boolean recursive) {
		// A null cache means caching is off: the lookup returns null as a miss.
		Element el= cache == null ? null : cache.get(generateCacheKey(repository, fileSet, tag, recursive));
		// The stored value is cast back without checks, so only putCachedList should write to this
		// cache with these keys.
		return el == null ? null : (List<ScmDirEntry>)el.getObjectValue();
	}

	protected void putCachedList(Cache cache, ScmRepository repository,
			ScmFileSet fileSet, String tag, List<ScmDirEntry> list, boolean recursive) {
		if (cache != null) {
			// Nothing is stored when the cache is null, so callers can pass a null cache.
			cache.put(new Element(generateCacheKey(repository, fileSet, tag, recursive), list));
		}
	}

	private String generateCacheKey(ScmRepository repository, ScmFileSet fileSet, String tag, boolean recursive) {
		// make a single key from: path name + repo timestamp + tag + flag
		String path= "/";
		if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
			path= (String)fileSet.getFileList().get(0);
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		// The repository's modification time is part of the key, so once the repository directory
		// changes, older entries no longer match. Example: repository "/data/r", first file "src",
		// tag " v1 ", recursive true give "/data/r/src/;<mtime>;v1;true". A blank or null tag
		// becomes empty text.
		File repo= new File(getRepoPath(repository));
		return repo.getAbsolutePath() + "/" + path + ";" + repo.lastModified() + ";"
				+ org.apache.commons.lang.StringUtils.defaultString(org.apache.commons.lang.StringUtils.trimToNull(tag)) + ";" + recursive;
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
    public List<String> filterMergedObjectIds(ScmRepository repository, List<String> mergeUps, String branch, boolean skipTags, String cutOffRevision) throws ScmException  {
        // return all ids for defaults
        return mergeUps;
    }

    /**
     * @return the set of reserved names - empty by default - subclasses can override it to introduce special rules ;-)
     */
    protected Set<String> getReservedNames() {
        return Collections.emptySet();
    }

    @Override
    public boolean isReservedName(String path) {
        path= org.apache.commons.lang.StringUtils.trimToNull(path);
        // Blank or null paths are never reserved; others are trimmed before being compared with
        // getReservedNames, which is empty here.
        return path != null && getReservedNames().contains(path);
    }

    @Override
    public void deleteBranch(ScmRepository repository, String branch) throws ScmException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteTag(ScmRepository repository, String tag) throws ScmException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> findUnmergedBranches(ScmRepository repository) throws ScmException {
        // Empty by default, meaning no unmerged branches are reported.
        return Collections.emptyList();
    }

    @Override
    public List<ScmSubmodule> getSubmodules(ScmRepository repository) throws ScmException {
        throw new ScmException("Submodules are not supported");
    }

    @Override
    public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String commitId) {
        return Collections.emptyList();
    }

    @Override
    public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepository repository, String commitId) throws ScmException {
        return Collections.emptyList();
    }

    @Override
    public void addBranchInfo(ScmRepository repository, List<ScmChangeSet> changeSets) throws ScmException {
        // do nothing by default
    }

    @Override
    public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
        // do nothing by default
    }
}

/*
 * Base Git provider that builds "scm:git:" URLs from repository settings and parses such URLs back
 * into provider repositories. It finds the last common revision between a parent and a fork, and
 * it clears working directories while keeping ".git". It also turns the handler-based change log
 * into plain lists and extracts branch and tag names from full refs. Subclasses supply the actual
 * Git operations, such as merge-base, cherry, fetch, branch heads and change-log streaming. The
 * shared logic here calls those operations in a fixed order.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base abstract class for Git provider: implements factory methods to create ScmProviderRepository.
 * 
 */
public abstract class AbstractGitScmProvider extends AbstractExeScmProvider {

	private static Logger logger = Logger.getLogger(AbstractGitScmProvider.class);
	
	/**
	 * Key names as used by git config for the committer identity.
	 */
	public static final String USER_NAME = "user.name";
	public static final String USER_EMAIL = "user.email";
	
	protected static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Maps a protocol string to a transport. The local flag marks FILE, for which makeScmUrl
	 * writes no credentials, host or port. FILE uses the two-argument constructor, so its default
	 * port is null.
	 */
	public enum GitTransportType {
		GIT("git", false, 9418), HTTP("http", false, 80), HTTPS("https", false, 443), FILE("file", true), SSH("ssh", false, 22);
		
		private String typeName = null;
		private boolean local = false;
		private Integer defaultPort;

		public String getTypeName() {
			return this.typeName;
		}
		
		public boolean isLocal() {
			return this.local;
		}
		
		public Integer getDefaultPort() {
			return this.defaultPort;
		}
		
		/**
		 * Exact, case-sensitive match on the lowercase type name, so "https" finds HTTPS but
		 * "HTTPS" gives null. A null or unknown name also gives null.
		 */
		public static GitTransportType findByTypeName(String findName) {
			if (findName != null) {
				GitTransportType[] types = GitTransportType.values();
				for (GitTransportType type : types) {
					if (findName.equals(type.getTypeName())) {
						return type;
					}
				}
			}
			return null;
		}
		
		
		private GitTransportType(String typeName, boolean local) {
			this.typeName = typeName;
			this.local = local;
		}
		
		private GitTransportType(String typeName, boolean local, int port) {
			this.typeName = typeName;
			this.local = local;
			this.defaultPort = port;
		}
	};
	
	/**
	 * Template for building git command lines, created on the first call to createGitBaseCommand
	 * and shared after that.
	 */
	private static List<String> baseGitCommand = null;

	public static List<String> createGitBaseCommand() {
		if (baseGitCommand == null) {
			baseGitCommand = new ArrayList<String>();
			baseGitCommand.add("git");
		}
		// A fresh copy is returned each time so callers can append arguments without changing the
		// shared template.
		return new ArrayList<String>(baseGitCommand);
	}

	public boolean canImportDump() {
		return true;
	}

	public String getScmSpecificFilename() {
		return ".git";
	}

	public String getScmType() {
		return ScmRepositoryType.git.name();
	}

	/**
	 * The protocol comes from the repository's explicit protocol, or else from the text before
	 * "://" in its URL, or else "file". A null port becomes -1, which makeScmUrl leaves out.
	 */
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		int port = (repository.getPort() == null) ? -1 : repository.getPort();
		String transport = null;
		if (repository.getProtocol() != null) {
			transport = repository.getProtocol();
		}
		else if (StringUtils.contains(repository.getRepositoryURL(), "://")) {
			transport = StringUtils.substringBefore(repository.getRepositoryURL(), "://");
		} else {
			transport = GitTransportType.FILE.getTypeName();
		}
		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port,
				includeModuleName ? repository.getSourcePackage() : null);
	}

	public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {
		
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
		username = StringUtils.trimToNull(username);
		// A blank password counts as none, so credentials are written only when a trimmed username
		// and a non-blank password are both present.
		password = StringUtils.isBlank(password) ? null : password;
		GitTransportType type = GitTransportType.findByTypeName(protocol);
		if (type != null && 
			(type.equals(GitTransportType.HTTP) ||
			 type.equals(GitTransportType.HTTPS) ||
			 type.equals(GitTransportType.GIT))) {
			// Only http, https and git fall back to "localhost". An SSH host is left as given, and
			// a null host is simply omitted.
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}
		
		char separator = ':';
		
		StringBuilder buffer = new StringBuilder("scm:");
		buffer.append(getScmType());
		buffer.append(':');
		
		if (StringUtils.length(protocol) > 0 && !StringUtils.startsWith(repository, protocol)) {
			
			buffer.append(protocol);
			buffer.append(separator);
			buffer.append("//");
			
			if (type != null && !type.isLocal()) {
				if (username != null && password != null) {
					buffer.append(username).append(separator).append(password).append('@');
				}
				if (host != null) {
					buffer.append(host);
				}
				if (port > 0) {
					buffer.append(separator).append(port);
				}
			}
			
		}
		
		// path to repository
		buffer.append(repository);
		
		return buffer.toString();
	}

	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
	}

	/**
	 * Empty input is rejected. Backslashes become slashes, and then the start of the URL is
	 * matched against type names, with "file" checked first. Because this is a plain prefix test,
	 * "http" also covers "https". Anything else ends with the final exception.
	 */
	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
        if (scmSpecificUrl.length() == 0) {
            throw new ScmRepositoryException("Invalid SCM URL");
        }
        
        scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
        try {
            if (scmSpecificUrl.startsWith(GitTransportType.FILE.getTypeName())) {
            	String path = scmSpecificUrl.substring((GitTransportType.FILE.getTypeName() + "://").length());
            	ScmProviderRepository repository = new GitScmProviderRepository(path, GitTransportType.FILE.getTypeName(), null, null, null, -1);
            	return repository;
            }
            else if (scmSpecificUrl.startsWith(GitTransportType.GIT.getTypeName()) || 
            		 scmSpecificUrl.startsWith(GitTransportType.HTTP.getTypeName()) || 
            		 scmSpecificUrl.startsWith(GitTransportType.HTTPS.getTypeName()) || 
            		 scmSpecificUrl.startsWith(GitTransportType.SSH.getTypeName())) {
            	ScmProviderRepository repository = new GitScmProviderRepository(scmSpecificUrl);
            	return repository;
            }
        } catch (MalformedURLException urlEx) {
            throw new ScmRepositoryException(urlEx);
        }
        throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
    }
	
	
	@Override
	public boolean isManageable() {
		return true;
	}

	@Override
	public List<String> getDefaultPushUrls() {
		return Config.getGitConfig().getMrPushUrl();
	}
	
	@Override
	public List<String> getDefaultPullUrls() {
		return Config.getGitConfig().getMrPullUrl();
	}


	
    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String branch) throws ScmException {
    	// Uses the same branch name as both target and source.
    	return findLastCommonRevision(parent, fork, branch, branch);
    }
    
    /**
     * Finds last common revision, according to remote-tracking ref (in the form of "refs/remotes/parentName/targetBranch") 
     * - we use getBranchHead due the concept of remote repository clones
     * 
     * {@inheritDoc}
     */
    @Override
    public String findLastCommonRevision(ScmRepository parent, ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
		
		// Both repositories are needed to compare histories, so either being null means there is
		// no result.
		if (parent == null || fork == null) {
			// we need both to get that value
			return null;
		}
		
		String lastCommonRevision = null;
		
		if (parent != null && sourceBranch != null && targetBranch != null && fork != null) {
			// use the selected branches
			String remName = getRemoteNameForRepository(fork, sourceBranch, targetBranch);
			lastCommonRevision = getBranchHead(parent, sourceBranch, true, remName);
		} 

		if (lastCommonRevision == null) {

			File forkDir = new File(getRepoPath(fork));

			if (fork != null && targetBranch != null && sourceBranch != null) {

				List<ScmSymbol> forkBranches = listLocalBranches(fork, null);
				List<ScmSymbol> parentBranches = listLocalBranches(parent, null);

				// The source branch must exist in the fork and the target branch in the parent;
				// otherwise there is nothing to compare.
				if (!containsBranch(forkBranches, sourceBranch) || !containsBranch(parentBranches, targetBranch)) {
					return null;
				}

				// If each repository also holds the other's branch and the names differ, a merge
				// base is computed directly in the fork directory. The first base returned is
				// used.
				if (containsBranch(parentBranches, sourceBranch) &&
					containsBranch(forkBranches, targetBranch) &&
					!sourceBranch.equals(targetBranch)) {
						
					logger.info("Finding merge base for <" + sourceBranch + "> and <" + targetBranch + ">");

					List<String> mergeBases = findMergeBase(forkDir, targetBranch, sourceBranch);
					lastCommonRevision = mergeBases.get(0);
					
				} else {
				
					String remoteUrl = "file://" + getRepoPath(parent).replace("\\", "/");

					fetch(forkDir, remoteUrl, targetBranch);

					logger.info("Using cherry to find the last common revision");

					List<String> cherryResult = cherry(forkDir, "FETCH_HEAD", sourceBranch);

					if (cherryResult != null && !cherryResult.isEmpty()) {

						// The first cherry entry is paired with FETCH_HEAD for a merge base, and
						// the first base found becomes the result.
						String oneAfterLastCommon = cherryResult.get(0);

						List<String> bases = findMergeBase(forkDir, "FETCH_HEAD", oneAfterLastCommon);

						if (bases != null && !bases.isEmpty()) {
							lastCommonRevision = bases.get(0);
						}
					}

					// Fallback when cherry gave nothing usable: merge base of the fetched target
					// and the source branch.
					if (lastCommonRevision == null) {

						logger.info("Finding merge base for FETCH_HEAD and <" + sourceBranch + ">");

						List<String> basesAfterFetch = findMergeBase(forkDir, "FETCH_HEAD", sourceBranch);

						if (basesAfterFetch != null && basesAfterFetch.size() > 0) {
							lastCommonRevision = basesAfterFetch.get(0);
						}
					}
				}
			}
		}
		
		logger.info("Using lastCommonRevision <" + lastCommonRevision + ">");
		
		return lastCommonRevision;
	}
    
    
	/**
	 * {@inheritDoc}
	 */
	public final List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
			String branch, boolean calculateBranches) throws ScmException {
		// Delegates with computeChangedFiles set to true.
		return getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, calculateBranches, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
			String branch, ScmChangeLogHandler handler, boolean calculateBranches) throws ScmException {
		// Same default of computeChangedFiles true, for the handler-based form.
		getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, handler, calculateBranches, true);
	}
	
	/**
	 * The one streaming method subclasses implement; every other getChangeLog overload here routes
	 * to it.
	 */
	public abstract void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
			String branch, ScmChangeLogHandler handler, boolean calculateBranches, boolean computeChangedFiles) throws ScmException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<ScmChangeSet> getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate,
			String branch, boolean calculateBranches, boolean computeChangedFiles) throws ScmException {

	    List<ScmChangeSet> changeSet = new ArrayList<ScmChangeSet>();

	    // Entries are collected in the order the handler receives them. finished needs no action
	    // because the list is returned only after this call returns.
	    getChangeLog(repository, fileSet, recursive, startDate, endDate, branch, new ScmChangeLogHandler() {
    		
			public void handleLogEntry(ScmChangeSet logEntry) {
				changeSet.add(logEntry);
			}

			public void finished() {				
			}
		}, calculateBranches, computeChangedFiles);
	    
        return changeSet;
    }
	
	@Override
	public boolean isDistributed() {
		return true;
	}

	/**
	 * Cleans the local working directory.
	 * 
	 * {@inheritDoc}
	 */
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
		// Cleanup runs only when a ".git" directory is present in the root. Without it the method
		// does nothing.
		File gitDir = new File(workingCopyRoot, getScmSpecificFilename());
		// exists .git directory - so local repo is here
		if (gitDir.isDirectory()) {
			try {
				// remove all local files and directories in the working dir
				File[] localFiles = workingCopyRoot.listFiles();
				// Deletes every top-level entry except a directory named ".git", matched without
				// regard to case, so the repository data stays and only the checked-out files go.
				for (int i = 0; i < localFiles.length; ++i) {
					if (localFiles[i].isDirectory()) {
						// not giving removing the .git directory
						if (!localFiles[i].getName().equalsIgnoreCase(getScmSpecificFilename())) {
							FileUtils.deleteDirectory(localFiles[i]);
						}
					} else {
						localFiles[i].delete();
					}
				}
				
				// The gc hook runs after the files are removed; the default implementation does
				// nothing.
				gc(repository, workingCopyRoot);
				logger.info("Cleanup <" + repository.getProviderRepository().toString() + "> in directory <" + workingCopyRoot.getAbsolutePath().replace('\\', '/') + ">");
				
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
			
		}
		
	}
	
	/**
	 * Garbage collection hook for the local repository, called after cleanup.
	 */
	protected void gc(ScmRepository repository, File localRoot) {
		
		// This default method never runs gc - subclasses may implement it
	}
	
	
	@Override
	public abstract List<String> getObjectIdsInRange(ScmRepository currentRepository, ScmFileSet currentFileSet, String fromRef, String toRef, String branch,
			boolean compareMergeBase, boolean fromInclusive, boolean toInclusive) throws ScmException;
	
	@Override
	public abstract String getBranchHead(ScmRepository repository, String branch, boolean remote, String remoteName) throws ScmException;
	
	public abstract List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName, boolean recursive, boolean ignoreMerges, boolean includeMarkedRefs) throws ScmException;
	
	public abstract boolean updateServerInfo(File repoDir, String fromUrl, String masterUrl) throws IOException;
 	
	public abstract ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean recursive, boolean determineChangedFiles) throws ScmException;

	@Override
	public List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository, ScmFileSet fileSet, List<String> refs, String presetBranchName, boolean ignoreMerges, boolean includeMarkedRefs) throws ScmException {
		// Delegates with recursive set to false.
		return getChangeLogForRefs(repository, fileSet, refs,  presetBranchName, false, ignoreMerges, includeMarkedRefs);
	}

	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
		
	}
	
	
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		
	}

	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		
	}
	

	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
	}
	
	public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		return null;		
	}

	public void ping(ScmRepository repository) throws ScmException {
		
	}
	
	/**
	 * Finds merge base of two git refs
	 */
	protected abstract List<String> findMergeBase(File forkDir, String left, String right) throws ScmException;

	/**
	 * Exact, case-sensitive comparison against each symbol's name; name must not be null.
	 */
	private static boolean containsBranch(List<ScmSymbol> branches, String name) {
		for (ScmSymbol branch : branches) {
			if (name.equals(branch.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Updates the working copy by running a checkout.
	 */
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		
		// just call to ordinary checkout!
		checkOut(repository, fileSet, recursive, tag, handler);
	}
	
	
    @Override
    public String getDefaultBranchOrTag(boolean branch) {
        // "master" is the default branch; "HEAD" is the default when a tag or ref is asked for.
        return branch ? "master" : "HEAD";
    }
    
    /**
     * One shared set, returned as-is by getReservedNames, so all callers see the same instance.
     */
    private static final Set<String> reservedNames = new HashSet<String>(Arrays.asList("master"));
    
    @Override
    public Set<String> getReservedNames() {
    	return reservedNames;
    }
    
    /**
     * Example: ("refs/heads/feature", "refs/heads/") gives "feature". A blank remainder such as
     * from "refs/heads/" gives null, as do a null ref and a ref with another prefix.
     */
    public static String getRefWithoutPrefix(String ref, String prefix) {
    	if (ref != null && ref.startsWith(prefix)) {
    		String name = StringUtils.removeStart(ref, prefix);
    		if (StringUtils.isBlank(name)) {
    			// empty ref name
    			name = null;
    		}
    		return name;
    	}
    	return null;
    }
    
    /**
     * @param ref
     * @return returns the branch name from the "refs/heads/name" or null if "ref" is invalid
     */
    public static String getBranchName(String ref) {
    	return getRefWithoutPrefix(ref, "refs/heads/");
    }
    
    /**
     * @param ref
     * @return  returns the tag name from the "refs/tags/name" or null if "ref" is invalid
     */
    public static String getTagName(String ref) {
    	return getRefWithoutPrefix(ref, "refs/tags/");
    }
    
    /**
     * True only when the ref starts with "refs/heads/" and has a non-blank name after it.
     */
    public static boolean isBranch(String ref) {
    	return getBranchName(ref) != null;
    }
    
    /**
     * True only when the ref starts with "refs/tags/" and has a non-blank name after it.
     */
    public static boolean isTag(String ref) {
    	return getTagName(ref) != null;
    }
    
    
    /**
     * Sets the remote refs in the parent repository for every local branch of the repository
     * to the head of the same branch in the parent repository.
     */
    protected void initializeCbRemoteRefs(ScmRepository repository, ScmRepository parentRepository) throws ScmException {
    	// For each local branch of the repository, the remote name is derived with a null source
    	// branch. Inside the parent's directory, that remote's ref for the branch is then set to
    	// the parent's own local head of the same name.
    	List<ScmSymbol> branches = listLocalBranches(repository, null);
    	for (ScmSymbol branch : branches) {
    		String branchName = branch.getName();
    		String repo = getRemoteNameForRepository(repository, null, branchName);
    		setRemoteTo(new File(getRepoPath(parentRepository)), repo, branchName, getBranchHead(parentRepository, branchName, false, null));
    	}
    }

    /**
     * Sets the ref of the given remote and branch in the repository to the given head.
     */
    protected abstract void setRemoteTo(File repoDir, String remoteName, String branch, String head) throws ScmException;
	
	/**
	 * Fetches the branch from the remote URL into the repository.
	 */
	public abstract void fetch(File repoDir, String remoteUrl, String branch) throws ScmException;
	

	protected abstract List<String> cherry(File forkDir, String upstream, String branch) throws ScmException;
	
	public ScmProvider.DiffCapabilities getDiffCapabilities() {
		return new ScmProvider.DiffCapabilities(false, true, false);
	}

	protected void setVar(File repo, String varName, String value, boolean global) {
		
	}
	
	protected String getVar(File repo, String varName, boolean global) {
		return null;
	}

	@Override
	protected boolean isUrlNeedsPublicAccess(String urlPrefix) {
		return StringUtils.startsWithIgnoreCase(urlPrefix, GitTransportType.GIT.name());
	}
}

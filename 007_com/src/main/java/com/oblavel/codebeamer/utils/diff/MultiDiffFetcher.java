/*
 * Fetches unified diffs for many requests, each naming a repository, a file and a pair of
 * revisions, and returns a map from each request to its diff text or "N/A". diff() groups requests
 * by repository id and checks browse permission once per group. It then builds Callable tasks: one
 * per file, or, when changeset fetching is on and the repository supports it, one combined task
 * for files sharing the same repository, revisions and merge flag. The tasks run on the configured
 * executor, or in the calling thread when parallel loading is off. Every task writes into the one
 * synchronized map that diff() creates and returns, and per-request diffs go through an optional
 * cache keyed by the request object.
 */
package com.oblavel.codebeamer.utils.diff;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.utils.ExecutorUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.support.ExecutorServiceAdapter;

/**
 * Fetches multiple diffs from SCM and returns them as strings.
 * Supports parallel execution by implementing jobs as {@link Callable}s and using executors.
 *
 */
public class MultiDiffFetcher {

    public static final Logger logger = Logger.getLogger(MultiDiffFetcher.class);
    /**
     * Stored instead of a diff when the repository is missing or not browsable, when a fetch
     * throws an SCM or encoding error, or when a file is absent from a parsed changeset diff.
     */
    static final String DIFF_NOT_AVAILABLE = "N/A";

	@Autowired
	ScmRepositoryManager scmRepositoryManager;

	/**
	 * Keyed by OneFileDiff instances. When null, fetchOneDiff neither reads nor writes it, so
	 * every call goes to the SCM.
	 */
	@Autowired
	@Qualifier("diffCache")
	private Cache cache;

	/**
	 * Executor we use to fetch diffs in parallel, set via {@link #setExecutor(TaskExecutor)}.
	 */
	ExecutorService executorService;

	/** Use executor that does not process tasks asynchronously */
	private static final ExecutorService SYNC_EXECUTOR = new ExecutorServiceAdapter(new SyncTaskExecutor());
	
	/**
	 * Whether diffs are fetched in parallel using {@link #executorService};
	 * otherwise they are fetched one after the other in the calling thread.
	 */
	private boolean enableParallelLoading = true;

	/**
	 * Whether diffs can be fetched by changeset, if the repository supports it.
	 */
	private boolean fetchDiffsByChangesets = true;

	public void setEnableParallelLoading(boolean enableParallelLoading) {
		this.enableParallelLoading = enableParallelLoading;
	}

	public void setFetchDiffsByChangesets(boolean fetchDiffsByChangesets) {
		this.fetchDiffsByChangesets = fetchDiffsByChangesets;
	}

	/**
	 * Parallel loading runs on this adapter, so this setter has to be called before diff()
	 * whenever enableParallelLoading is true.
	 */
	public void setExecutor(TaskExecutor executor) {
		this.executorService = new ExecutorServiceAdapter(executor);
	}
	
	protected MultiDiffFetcher() {
	}
	
	/**
	 * Identifies one diff request. equals and hashCode cover all five fields, so the same object
	 * serves as cache key, result-map key and, with filePath set to null, changeset grouping key.
	 */
	public static class OneFileDiff implements Cloneable {
		// part of diff identity, serves as cache key
		private Integer repositoryId;
		private String filePath;
		private String revOld;
		private String revNew;
		/**
		 * The four-argument constructor passes FALSE; the value goes unchanged to
		 * scmRepositoryManager.diff.
		 */
		private Boolean noMerges = Boolean.FALSE;

		public OneFileDiff(Integer repositoryId, String filePath, String revOld, String revNew) {
			this(repositoryId, filePath,  revOld,  revNew, Boolean.FALSE);
		}

		public OneFileDiff(Integer repositoryId, String filePath, String revOld, String revNew, Boolean noMerges) {
			this.repositoryId = repositoryId;
			this.filePath = filePath;
			this.revOld = revOld;
			this.revNew = revNew;
			this.noMerges = noMerges;
		}

		public Integer getRepositoryId() {
			return repositoryId;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getRevOld() {
			return revOld;
		}

		public String getRevNew() {
			return revNew;
		}

		public Boolean getNoMerges() {
			return noMerges;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		@Override
		public int hashCode() {
			// Must hash exactly the fields equals compares; letting the two drift apart would
			// break cache hits, result lookups and changeset grouping.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
			result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
			result = prime * result + ((revNew == null) ? 0 : revNew.hashCode());
			result = prime * result + ((revOld == null) ? 0 : revOld.hashCode());
			result = prime * result + ((noMerges == null) ? 0 : noMerges.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			// Compares exact classes rather than using instanceof, so an instance of a subclass
			// never equals a plain OneFileDiff.
			if (getClass() != obj.getClass()) {
				return false;
			}

			OneFileDiff other = (OneFileDiff) obj;
			if (filePath == null) {
				if (other.filePath != null) {
					return false;
				}
			} else if (!filePath.equals(other.filePath)) {
				return false;
			}

			if (repositoryId == null) {
				if (other.repositoryId != null) {
					return false;
				}
			} else if (!repositoryId.equals(other.repositoryId)) {
				return false;
			}

			if (revNew == null) {
				if (other.revNew != null) {
					return false;
				}
			} else if (!revNew.equals(other.revNew)) {
				return false;
			}

			if (revOld == null) {
				if (other.revOld != null) {
					return false;
				}
			} else if (!revOld.equals(other.revOld)) {
				return false;
			}

			if (noMerges == null) {
				if (other.noMerges != null) {
					return false;
				}
			} else if (!noMerges.equals(other.noMerges)) {
				return false;
			}

			return true;
		}

		/**
		 * A shallow copy is enough because all fields are immutable boxed values or strings.
		 * groupDiffsByChangeset relies on it to null filePath on the copy without touching the
		 * caller's request.
		 */
		@Override
		protected OneFileDiff clone() {
			try {
				return (OneFileDiff) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new CodebeamerRuntimeException(ex);
			}
		}
	}
	
	/**
	 * Returns the repository only if it is found and the user is either null (no check at all) or
	 * has the browse permission. A null result makes the caller mark all of that repository's
	 * requests as "N/A".
	 */
	private ScmRepositoryDto getRepositoryAndCheckPermission(UserDto user,
			Integer repositoryId) {
		ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
		if (repo != null) {
			if (user == null || scmRepositoryManager.hasUserPermission(user, repo, new EntityPermission[] {ScmRepositoryPermission.scm_repository_browse})) {
				return repo;
			} else {
			    logger.debug("User <" + user + "> has no permission to browse repository " + repo + ", so diff is not rendered.");
			}
		}
		
		return null;
	}
	
	private String fetchOneDiff(ScmRepositoryDto repo, OneFileDiff diffParam, boolean includeHeader) throws ScmException, UnsupportedEncodingException {
	    if (logger.isDebugEnabled()) {
	        logger.debug("Fetching diff for " + diffParam);
	    }
		// A cache hit returns at once without contacting the SCM.
		Element element = cache == null ? null : cache.get(diffParam);
		
		if (element != null) {
			String result = (String) element.getObjectValue();
			logger.debug("Found diff in cache");
			return result;
		}

		DiffOutputStream dst = new DiffOutputStream();
		// With includeHeader true, as changeset tasks set it, the output carries per-file headers
		// that the multi-file parser splits on.
		scmRepositoryManager.diff(repo, diffParam.filePath, diffParam.revOld, diffParam.revNew, dst, includeHeader, diffParam.noMerges);
		
		// Decoded with the character encoding configured for the repository type's name. An
		// unknown encoding throws here, before anything is cached.
		String rawDiff = dst.toString(Config.getSCCCharaterEncoding(repo.getType().getName()));
		
		if (logger.isDebugEnabled()) {
		    logger.debug("Diff found (shortened): <" + StringUtils.abbreviate(rawDiff, 300) + ">");
		}

		if (cache != null) {
			// Only diffs that were fetched and decoded without an exception reach the cache;
			// failed fetches are retried on the next call.
			cache.put(new Element(diffParam, rawDiff));
		}
		
		return rawDiff;
	}

	/**
	 * Null or empty input gives an empty immutable map. Otherwise the returned map is synchronized
	 * because worker threads put into it concurrently, and its iteration order follows the order
	 * of the puts, not the input order.
	 */
	public Map<OneFileDiff, String> diff(UserDto user, Collection<OneFileDiff> diffsToQuery) {
		if (diffsToQuery == null || diffsToQuery.isEmpty()) {
			return Collections.emptyMap();
		}

		logger.info("Fetching diffs for #" + diffsToQuery.size() + " diffs, using threads=" + enableParallelLoading + ", " + executorService);
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching:" + diffsToQuery);
		}

		Map<OneFileDiff, String> result = new LinkedHashMap<OneFileDiff, String>(diffsToQuery.size());
		result = Collections.synchronizedMap(result);

		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffsToQuery.size());
		// Grouping first means permission and diff capabilities are looked up once per repository,
		// not once per file.
		Map<Integer, List<OneFileDiff>> diffsByRepositories = groupDiffsByRepository(diffsToQuery);
		
		for (Map.Entry<Integer, List<OneFileDiff>> diffsByRepo : diffsByRepositories.entrySet()) {
			Integer repositoryId = diffsByRepo.getKey();
			List<OneFileDiff> diffParams = diffsByRepo.getValue();
			
			// For a denied or missing repository, "N/A" entries are put into the result here,
			// before any task runs.
			tasks.addAll(buildFetchTasksByRepository(user, repositoryId, diffParams, result));			
		}
 
		// blocks here until all tasks have completed
		executeTasksAndWaitForComplete(tasks);
			
		// Entries whose tasks did not finish, for example after an interruption, are simply absent
		// from the map.
		return result;
	}

	private Collection<Callable<Void>> buildFetchTasksByRepository(UserDto user, Integer repositoryId, List<OneFileDiff> diffParams, Map<OneFileDiff, String> result) {
	    if (logger.isDebugEnabled()) {
	        logger.debug("Fetching diffs for repository #" + repositoryId + ", diffs=" + diffParams);
	    }
		
		ScmRepositoryDto repo = getRepositoryAndCheckPermission(user, repositoryId);
		
		if (repo == null) {
			logger.debug("User has no permission to browse repository (or repository not found), returning empty diffs");
			for (OneFileDiff diffParam : diffParams) {
				result.put(diffParam, MultiDiffFetcher.DIFF_NOT_AVAILABLE);
			}
			return Collections.emptyList();
		}

		ScmProvider.DiffCapabilities diffCaps = scmRepositoryManager.getDiffCapabilities(repo);
		
		// Both the switch and the repository's capability must allow it; otherwise every file gets
		// its own task.
		if (fetchDiffsByChangesets && diffCaps.isSupportsDiffForChangeset()) {
			return buildTasksToFetchByChangesets(repo, diffCaps, diffParams, result);
        }
        
		// perform one-by-one diff
		if (fetchDiffsByChangesets) {
	        logger.debug("Repository " + repo + " does not support diffs-by-changeset, executing diffs-by file");
	    } else {
	        logger.debug("Fetching by change-sets is turned off");
	    }

		return buildTasksToFetchByFile(repo, diffParams, result);
	}

	/**
	 * Fetches one diff and always stores a value for its key when fetching fails with an SCM or
	 * encoding error. It is an inner class so that it can use the outer fetchOneDiff and cache.
	 */
	class DiffFetcherTask implements Callable<Void> {
		protected ScmRepositoryDto repository;
		protected OneFileDiff diffParam;
		protected final Map<OneFileDiff, String> result;
		protected boolean includeHeader = false;

		public DiffFetcherTask(ScmRepositoryDto repository, OneFileDiff diffParam, Map<OneFileDiff, String> result) {
			this.repository = repository;
			this.diffParam = diffParam;
			this.result = result;
		}

		public Void call() throws Exception {
			// Stays "N/A" when one of the two caught exceptions is thrown; any other exception
			// escapes from call before anything is stored.
			String diff = DIFF_NOT_AVAILABLE;
			try {
				diff = fetchOneDiff(repository, diffParam, includeHeader);
			} catch (ScmException ex) {
				logger.warn("Exception getting diff for " + diffParam, ex);
			} catch (UnsupportedEncodingException ex) {
				logger.warn("Maybe an invalid character encoding in general.xml for an SCM repository?", ex);
			}

			// no generic exception handler because store diff overridden by callbacks that may throw
			try {
				// storeDiff can be overridden and may throw. On failure, "N/A" is stored under
				// this task's own diffParam.
				storeDiff(diff);
			} catch (Exception ex) {
				logger.warn("Could no store diff", ex);
				result.put(diffParam, DIFF_NOT_AVAILABLE);
			}
			return null;
		}

		protected void storeDiff(String diff) throws Exception {
			result.put(diffParam, diff);
		}

		@Override
		public String toString() {
			return "DiffFetcherTask[repository=" + repository + ", diffParams=" + diffParam + "]";
		}
	}

	/**
	 * Fetches one big diff for multiple files.
	 */
	private final class DiffFetcherTaskForChangeset extends DiffFetcherTask {
		/**
		 * The real per-file requests. The inherited diffParam is the group key whose filePath is
		 * null, so fetchOneDiff asks for the whole changeset and caches the combined diff under
		 * that key.
		 */
		private final List<OneFileDiff> diffsInChangeset;
		private ScmProvider.DiffCapabilities diffCaps;

		private DiffFetcherTaskForChangeset(ScmRepositoryDto repository,
				ScmProvider.DiffCapabilities diffCaps, OneFileDiff diffParam,
				Map<OneFileDiff, String> result,
				List<OneFileDiff> diffsInChangeset) {
		
			super(repository, diffParam, result);
			
			this.diffsInChangeset = diffsInChangeset;
			this.diffCaps = diffCaps;
			
			// usually must be done, as there are multiple files in a changeset,
			// and callers won't be able to distinguish between files without file name
			this.includeHeader = true;
		}

		@Override
		public Void call() throws Exception {
			if (logger.isDebugEnabled()) {
				logger.debug("Fetching multiple diffs in a changeset:" + diffParam);
			}
			return super.call();
		}
		
		@Override
		protected void storeDiff(String diff) throws Exception {
			if (logger.isDebugEnabled()) {
				logger.debug("Diff for changeset <" + diffParam + ">\n<" + StringUtils.abbreviate(diff, 300) + ">");
			}

			// Results are looked up by exact getFilePath(), so the prefix-removal setting from the
			// capabilities decides whether parsed names match request paths.
			UniDiffParserMultiFiles parser = new UniDiffParserMultiFiles();
			
			try {
			    parser.setRemoveFileNamePrefix(diffCaps.isFileNameHasPrefix());
			    parser.setCollectFileContent(true);
			    parser.parse(diff);
			} catch (Throwable th) {
			    // Catches Throwable, so errors raised by the parser also lead to the fallback
			    // rather than escaping the task.
			    logger.warn("Failed to parse unidiff <" + diff + ">", th);
			    
			    // the changeset diff could not be parsed, fetch each file separately
			    fallbackToOneByOneFetching();
			    // The fallback runs one DiffFetcherTask per file, one after another in this same
			    // worker thread. Each uses its own per-file cache entry and stores its own result.
			    return;
			}
			
			for (OneFileDiff param: diffsInChangeset) {
				String fileName = param.getFilePath();
				// For example, if the group requested a.txt and b.txt but the parsed map holds
				// only a.txt, then a.txt gets its section and b.txt gets "N/A".
				String diffPartForFile = parser.getFilesToContent().get(fileName);
				
				if (diffPartForFile == null) {
					logger.warn("Diff part not found in parsed unidiff for file <" + fileName + ">");
					diffPartForFile = DIFF_NOT_AVAILABLE;
				}
				
				result.put(param, diffPartForFile);
			}
		}

		private void fallbackToOneByOneFetching() throws Exception {
			for (OneFileDiff param: diffsInChangeset) {
				DiffFetcherTask task = new DiffFetcherTask(repository, param, result);
				task.call();
			}
		}
	}
	
	private Collection<Callable<Void>> buildTasksToFetchByChangesets(ScmRepositoryDto repo, ScmProvider.DiffCapabilities diffCaps, 
			List<OneFileDiff> diffParams, Map<OneFileDiff, String> result) {
		
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffParams.size());
		Map<OneFileDiff, List<OneFileDiff>> diffsByChangeset = groupDiffsByChangeset(diffParams);
		
		if (logger.isDebugEnabled()) {
            logger.debug("Diff params grouped by changeset:" + diffsByChangeset);
        }
		
		for (Map.Entry<OneFileDiff, List<OneFileDiff>> entry : diffsByChangeset.entrySet()) {
			OneFileDiff changeSetDiffParams = entry.getKey();
			List<OneFileDiff> diffsInChangeset = entry.getValue();
			if (diffsInChangeset == null || diffsInChangeset.isEmpty()) {
				continue;
			}
			
			// A group with one file gets a plain per-file task, avoiding the header parse and
			// caching under the real file key.
			if (diffsInChangeset.size() == 1) {
				tasks.addAll(buildTasksToFetchByFile(repo, diffsInChangeset, result));
			} else {
				tasks.add(new DiffFetcherTaskForChangeset(repo, diffCaps, changeSetDiffParams, result, diffsInChangeset));
			}
		}

		return tasks;
	}

	private List<Callable<Void>> buildTasksToFetchByFile(ScmRepositoryDto repository, 
			Collection<OneFileDiff> diffsToQuery, Map<OneFileDiff, String> result) {
		
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffsToQuery.size());
		
		for (OneFileDiff diffParam : diffsToQuery) {
			Callable<Void> fetchOneDiffTask = new DiffFetcherTask(repository, diffParam, result);
			tasks.add(fetchOneDiffTask);
		}
		
		return tasks;
	}
	
	/**
	 * Collects diffs into lists per key in a HashMap. Order between groups is therefore
	 * unspecified, while each list keeps the input order.
	 */
	abstract class DiffsGrouper<T> {
		
		public Map<T, List<OneFileDiff>> groupDiffs(Collection<OneFileDiff> diffs) {
			Map<T, List<OneFileDiff>> grouped = new HashMap<T, List<OneFileDiff>>();

			for (OneFileDiff diffParam: diffs) {
				T key = getKey(diffParam);
				List<OneFileDiff> group = grouped.get(key);
				if (group == null) {
					group = new ArrayList<OneFileDiff>();
					grouped.put(key, group);
				}
				group.add(diffParam);
			}
			
			return grouped;
		}

		protected abstract T getKey(OneFileDiff diff);
	}
	
	private Map<OneFileDiff, List<OneFileDiff>> groupDiffsByChangeset(Collection<OneFileDiff> diffsToQuery) {
		return new DiffsGrouper<OneFileDiff>() {

			@Override
			protected OneFileDiff getKey(OneFileDiff diff) {
				// For example, (repo 5, a.txt, r1, r2) and (repo 5, b.txt, r1, r2) both map to (5,
				// null, r1, r2) and form one group. A request for r1 to r3, or with a different
				// noMerges value, lands in its own group.
				OneFileDiff key = diff.clone();
				key.filePath = null;
				return key;
			}
		}.groupDiffs(diffsToQuery);
	}
	
	private Map<Integer, List<OneFileDiff>> groupDiffsByRepository(Collection<OneFileDiff> diffsToQuery) {
		return new DiffsGrouper<Integer>() {
			
			@Override
			protected Integer getKey(OneFileDiff diff) {
				return diff.getRepositoryId();
			}
		}.groupDiffs(diffsToQuery);
	}
	
	private void executeTasksAndWaitForComplete(List<Callable<Void>> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		
		// SYNC_EXECUTOR runs each task in the calling thread, so diff() still returns with results
		// filled in when parallel loading is off.
		ExecutorService executor = enableParallelLoading ? executorService : SYNC_EXECUTOR;
		try {
			ExecutorUtils.invokeAllAndAvoidSaturation(executor, tasks);
		} catch (InterruptedException ex) {
			// Interruption is logged and not rethrown, so diff() returns whatever results were
			// stored by then.
			logger.warn("Some of the diffs may have not been computed", ex);
		}
	}
}

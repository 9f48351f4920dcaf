package com.oblavel.codebeamer.utils.diff;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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
 * This fetcher tries to speed up things by fetching diffs by change-sets and caching.
 */
public class MultiDiffFetcher {
	public static final Logger logger = Logger.getLogger(MultiDiffFetcher.class);
	
	static final String DIFF_NOT_AVAILABLE = "N/A";
	@Autowired
	ScmRepositoryManager scmRepositoryManager;
	@Autowired @Qualifier("diffCache")
	private Cache cache;
	
	ExecutorService executorService;
	private static final ExecutorService SYNC_EXECUTOR = new ExecutorServiceAdapter(new SyncTaskExecutor());
	/**
	 * enables/disable parallel loading of diffs
	 */
	private boolean enableParallelLoading = true;
	/**
	 * enables/disables fetching diffs in "by change set" manner: one shot per changeset.
	 * i.e. we export a diff for a whole change set and then parse the diff to assign files to individual files.
	 */
	private boolean fetchDiffsByChangesets = true;

	public void setEnableParallelLoading(boolean enableParallelLoading) {
		this.enableParallelLoading = enableParallelLoading;
	}

	public void setFetchDiffsByChangesets(boolean fetchDiffsByChangesets) {
		this.fetchDiffsByChangesets = fetchDiffsByChangesets;
	}

	public void setExecutor(TaskExecutor executor) {
		this.executorService = new ExecutorServiceAdapter(executor);
	}

	protected MultiDiffFetcher() {
	}

	/**
	 * a diff between two revision of a file
	 */
	public static class OneFileDiff implements Cloneable {
		private Integer repositoryId;
		private String filePath;
		private String revOld;
		private String revNew;
		
		/**
		 * 
		 * @param repositoryId
		 * @param filePath
		 * @param revOld the string rep. of the less-revision
		 * @param revNew the string rep. of the higher-revision.
		 */
		public OneFileDiff(Integer repositoryId, String filePath, String revOld, String revNew) {
			this.repositoryId = repositoryId;
			this.filePath = filePath;
			this.revOld = revOld;
			this.revNew = revNew;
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
		
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
			result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
			result = prime * result + ((revNew == null) ? 0 : revNew.hashCode());
			result = prime * result + ((revOld == null) ? 0 : revOld.hashCode());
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
			if (getClass() != obj.getClass()) {
				return false;
			}
			OneFileDiff other = (OneFileDiff) obj;
			if (this.filePath == null) {
				if (other.filePath != null) {
					return false;
				}
			} else if (!this.filePath.equals(other.filePath)) {
				return false;
			}
			if (this.repositoryId == null) {
				if (other.repositoryId != null) {
					return false;
				}
			} else if (!this.repositoryId.equals(other.repositoryId)) {
				return false;
			}
			if (this.revNew == null) {
				if (other.revNew != null) {
					return false;
				}
			} else if (!this.revNew.equals(other.revNew)) {
				return false;
			}
			if (this.revOld == null) {
				if (other.revOld != null) {
					return false;
				}
			} else if (!this.revOld.equals(other.revOld)) {
				return false;
			}
			return true;
		}
		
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
	 * returns the asked repo if the given user has permissions to browse it,
	 * otherwise returns null.
	 * @param user
	 * @param repositoryId
	 * @return a scm repo, or null if user has no permissions to view it, or repo not found.
	 */
	private ScmRepositoryDto getRepositoryAndCheckPermission(UserDto user, Integer repositoryId) {
		ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
		if (repo != null) {
			// A null user skips the browse permission check and gets the repository whenever
			// findById returns one.
			if (user==null || scmRepositoryManager.hasUserPermission(user, repo, new String[] {"scm_repository_browse"})) {
				return repo;
			}
			else {
				logger.debug("User <" + user + "> has no permission to browse repository " + repo + ", so diff is not rendered.");
			}
		}
		return null;
	}
	
	/**
	 * you must already have an instance of repository to browse it, so just pass it.
	 * @param repo the repository
	 * @param diffParam
	 * @param includeHeader true means generate diff with --- +++ lines, false means generate only @@<> lines.
	 * @return the raw diff, taken from the cache if present
	 * @throws ScmException
	 * @throws UnsupportedEncodingException
	 */
	private String fetchOneDiff(ScmRepositoryDto repo, OneFileDiff diffParam, boolean includeHeader) throws ScmException, UnsupportedEncodingException {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching diff for "+diffParam);
		}
		// The cache key is the whole OneFileDiff, so a per-file diff and a change-set diff with a
		// null path are cached separately.
		Element element = (cache == null) ? null : cache.get(diffParam);
		if (element != null) {
			String result = (String) element.getObjectValue();
			logger.debug("Found diff in cache");
			return result;
		}

		DiffOutputStream dst = new DiffOutputStream();
		scmRepositoryManager.diff(repo, diffParam.filePath, diffParam.revOld, diffParam.revNew, dst, includeHeader/* has header */);
		// The bytes are decoded with the encoding configured for this repository type; an unknown
		// name raises UnsupportedEncodingException.
		String rawDiff = dst.toString(Config.getSCCCharaterEncoding(repo.getType()));
		if (logger.isDebugEnabled()) {
			logger.debug("Diff found (shortened): <"+StringUtils.abbreviate(rawDiff, 300)+">");
		}
		if (cache!=null) {
			// Only successful fetches are cached; an exception thrown above skips this put, so a
			// failed diff is retried on the next call.
			cache.put(new Element(diffParam, rawDiff));
		}
		return rawDiff;
	}
	
	/**
	 * returns diffs for the given file revisions. returned map is in arbitrary order!
	 * 
	 * @param user
	 * @param diffsToQuery
	 * @return
	 */
	public Map<OneFileDiff, String> diff(UserDto user, Collection<OneFileDiff> diffsToQuery) {
		if (diffsToQuery==null || diffsToQuery.isEmpty()) {
			return Collections.emptyMap();
		}
		logger.info("Fetching diffs for #"+diffsToQuery.size() + " diffs, using threads="+enableParallelLoading+", "+this.executorService);
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching:"+diffsToQuery);
		}
		
		// Insertion order only reflects the order in which tasks store results, and with parallel
		// loading that order is arbitrary.
		Map<OneFileDiff, String> result = new LinkedHashMap<OneFileDiff, String>(diffsToQuery.size()); // not synchronized, preserve insertion order
		
		// tasks may fill the map from several threads
		result = Collections.synchronizedMap(result); // sync
		
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffsToQuery.size());

		Map<Integer, List<OneFileDiff>> diffsByRepositories = groupDiffsByRepository(diffsToQuery);
		for (Map.Entry<Integer, List<OneFileDiff>> diffsByRepo : diffsByRepositories.entrySet()) {
			Integer repositoryId = diffsByRepo.getKey();
			List<OneFileDiff> diffParams = diffsByRepo.getValue();
			tasks.addAll(buildFetchTasksByRepository(user, repositoryId, diffParams, result));
		}
		
		// execute generated tasks in arbitrary order
		executeTasksAndWaitForComplete(tasks);
		
		return result;
	}

	private Collection<Callable<Void>> buildFetchTasksByRepository(
			UserDto user, Integer repositoryId, List<OneFileDiff> diffParams,
			Map<OneFileDiff, String> result) {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching diffs for repository #"+repositoryId + ", diffs="+diffParams);
		}
		ScmRepositoryDto repo = getRepositoryAndCheckPermission(user, repositoryId);
		// it means user has no permission to browse repo, so ignore all files.
		if (repo == null) {
			logger.debug("User has no permission to browse repository (or repository not found), returning empty diffs");
			for (OneFileDiff diffParam : diffParams) {
				result.put(diffParam, DIFF_NOT_AVAILABLE/*no diff*/);
			}
			return Collections.emptyList();
		}
		
		ScmProvider.DiffCapabilities diffCaps = scmRepositoryManager.getDiffCapabilities(repo);
		// Change-set fetching needs both the switch and provider support; otherwise each file is
		// fetched separately.
		if (fetchDiffsByChangesets && diffCaps.isSupportsDiffForChangeset()) {
			// yes, fetch diffs by changesets
			return buildTasksToFetchByChangesets(repo, diffCaps, diffParams, result);
		}
		else {
			if (fetchDiffsByChangesets) {
				logger.debug("Repository "+repo+" does not support diffs-by-changeset, executing diffs-by file");
			}
			else {
				logger.debug("Fetching by change-sets is turned off");
			}
			return buildTasksToFetchByFile(repo, diffParams, result);
		}
	}

	/**
	 * fetches a full diff for a single file-change.
	 */
	class DiffFetcherTask implements Callable<Void> {
		protected ScmRepositoryDto repository;
		protected OneFileDiff diffParam;
		protected final Map<OneFileDiff, String> result;
		/** whether to include diff header ( --- +++ lines) or generate a diff only with changes */
		protected boolean includeHeader = false;
		
		public DiffFetcherTask(ScmRepositoryDto repository, OneFileDiff diffParam,
				Map<OneFileDiff, String> result) {
			super();
			this.repository = repository;
			this.diffParam = diffParam;
			this.result = result;
		}

		@Override
		public Void call() throws Exception {
			// N/A stays as the result if the fetch throws, so every param ends up with a value in
			// the map.
			String diff = DIFF_NOT_AVAILABLE;
			try {
				diff = fetchOneDiff(this.repository, diffParam, includeHeader);
			}
			catch (ScmException ex) {
				logger.warn("Exception getting diff for "+ diffParam, ex);
			}
			catch (UnsupportedEncodingException ex) {
				logger.warn("Maybe an invalid character encoding in general.xml for an SCM repository?", ex);
			}
			try {
				storeDiff(diff);
			}
			catch (Exception ex) {
				logger.warn("Could no store diff", ex);
				// If storing fails, the param is still given N/A so the caller never sees a
				// missing entry.
				result.put(this.diffParam, DIFF_NOT_AVAILABLE);
			}
			return null;
		}
		
		/**
		 * associates the specific fetched file diff (gotten as a string from the SCM) to the result map.
		 * @param diff
		 * @throws Exception
		 */
		protected void storeDiff(String diff) throws Exception {
			result.put(diffParam, diff);
		}

		@Override
		public String toString() {
			return "DiffFetcherTask[repository="+this.repository+", diffParams="+diffParam+"]";
		}
	}
	
	/**
	 * should be used for multi-file diffs: i.e. if a change-set on a file contains diffs on other files.
	 * diffParam is the change-set key (file path is null), the diffs of the single files are stored
	 * in the result map under their own params from diffsInChangeset.
	 */
	private final class DiffFetcherTaskForChangeset extends DiffFetcherTask {
		private final List<OneFileDiff> diffsInChangeset;
		private ScmProvider.DiffCapabilities diffCaps;

		private DiffFetcherTaskForChangeset(ScmRepositoryDto repository, ScmProvider.DiffCapabilities diffCaps,
				OneFileDiff diffParam, Map<OneFileDiff, String> result, List<OneFileDiff> diffsInChangeset) {
			super(repository, diffParam, result);
			this.diffsInChangeset = diffsInChangeset;
			this.diffCaps = diffCaps;
			// A change-set diff must keep its --- +++ headers, because the parser splits the
			// combined diff into files by those lines.
			this.includeHeader = true;
		}

		@Override
		public Void call() throws Exception {
			if (logger.isDebugEnabled()) { 
				logger.debug("Fetching multiple diffs in a changeset:"+diffParam); 
			}
			
			return super.call();
		}

		/**
		 * assumes super class has fetched a multi-file diff, parses the diff
		 * (using UniDiffParserMultiFiles) and associate file-diff to corresponding diffParam.
		 */
		@Override
		protected void storeDiff(String diff) throws Exception {
			if (logger.isDebugEnabled()) {
				logger.debug("Diff for changeset <"+diffParam+">\n<"+StringUtils.abbreviate(diff, 300)+">");
			}
			UniDiffParserMultiFiles parser = new UniDiffParserMultiFiles();
			try {
				//-remove the file name prefix if the repository's diffs have one
				parser.setRemoveFileNamePrefix(diffCaps.isFileNameHasPrefix());
				parser.setCollectFileContent(true);
				//-we have to parse a simple UNI diff and associate fileName -> content
				parser.parse(diff);
			}
			catch (Throwable th) {
				logger.warn("Failed to parse unidiff <" + diff+">", th);
				// If parsing fails, every file in the change set is fetched one by one on this
				// same thread, inside the current task.
				fallbackToOneByOneFetching();
				return;
			}
			//-assign diff to different files in a change-set
			for (OneFileDiff param : diffsInChangeset) {
				String fileName = param.getFilePath();
				// Lookup is by exact path, so the parser's prefix removal has to produce the same
				// path strings the callers passed in.
				String diffPartForFile = (String) parser.getFilesToContent().get(fileName);
				if (diffPartForFile == null) {
					logger.warn("Diff part not found in parsed unidiff for file <"+fileName+">");
					diffPartForFile = DIFF_NOT_AVAILABLE;
				}
				result.put(param, diffPartForFile);
			}
		}
		
		/**
		 * in case #parse failed, give up with by-change-set optimizations, fallback to diffs one-by-one
		 * @throws Exception
		 */
		private void fallbackToOneByOneFetching() throws Exception {
			for (OneFileDiff param : diffsInChangeset) {
				DiffFetcherTask task = new DiffFetcherTask(repository, param, result);
				task.call();
			}
		}
	}
	
	private Collection<Callable<Void>> buildTasksToFetchByChangesets(ScmRepositoryDto repo, ScmProvider.DiffCapabilities diffCaps,
			List<OneFileDiff> diffParams, Map<OneFileDiff, String> result) {
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffParams.size());
		
		// fetch diffs by change set:
		// only one shot per a call: i.e. if a change-set on a file contains diffs on other files.
		
		// group diff params by change set, and generate one diff-call for the whole change-set 
		Map<OneFileDiff, List<OneFileDiff>> diffsByChangeset = groupDiffsByChangeset(diffParams);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Diff params grouped by changeset:"+diffsByChangeset);
		}
		//-iterate all change sets
		for (Map.Entry<OneFileDiff, List<OneFileDiff>> entry : diffsByChangeset.entrySet()) {
			OneFileDiff changeSetDiffParams = entry.getKey();
			List<OneFileDiff> diffsInChangeset = entry.getValue();
			if (diffsInChangeset==null || diffsInChangeset.isEmpty()) {
				// nothing to do
				continue;
			}
			
			// A group of one file gains nothing from a change-set diff, so it is fetched as a
			// plain per-file diff.
			if (diffsInChangeset.size()==1) {
				// plain call, without wasting cycles
				tasks.addAll(buildTasksToFetchByFile(repo, diffsInChangeset, result));
				continue;
				
			}
			
			// add tasks to get all diffs in the changeset
			DiffFetcherTaskForChangeset task = new DiffFetcherTaskForChangeset(repo/*supposed to be same for diffParams */, diffCaps, changeSetDiffParams, result, diffsInChangeset);
			tasks.add(task);
		}
		return tasks;
	}

	private List<Callable<Void>> buildTasksToFetchByFile(ScmRepositoryDto repository, Collection<OneFileDiff> diffsToQuery,
			Map<OneFileDiff, String> result) {
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(diffsToQuery.size());
		for (OneFileDiff diffParam : diffsToQuery) {
			Callable<Void> fetchOneDiffTask = new DiffFetcherTask(repository, diffParam, result);
			tasks.add(fetchOneDiffTask);
		}
		return tasks;
	}
	
	/**
	 * splits diffs in groups: diffs with the same key (returned by #getKey) belong to the same group.
	 */
	abstract class DiffsGrouper<T> {
		public Map<T, List<OneFileDiff>> groupDiffs(Collection<OneFileDiff> diffs) {
			// Group order follows HashMap iteration, so it is arbitrary.
			Map<T, List<OneFileDiff>> grouped = new HashMap<T, List<OneFileDiff>>();
			for (OneFileDiff diffParam : diffs) {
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
				// The cached OneFileDiff is cloned so that clearing filePath on the key never
				// changes the caller's object.
				OneFileDiff key = diff.clone();
				//-group by all but fileName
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
	
	/**
	 * submits tasks for execution to executor {@link MultiDiffFetcher#executorService} and waits for all of them to complete.
	 * depending on {@link #enableParallelLoading}, tasks are run in current thread sequentially or submitted to executor (parallel).
	 * @param tasks
	 */
	private void executeTasksAndWaitForComplete(List<Callable<Void>> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}

		// With parallel loading off, tasks run one after another on the calling thread.
		ExecutorService executor = enableParallelLoading ? executorService : SYNC_EXECUTOR;
		try {
			ExecutorUtils.invokeAllAndAvoidSaturation(executor, tasks);
		} catch (InterruptedException ex) {
			logger.warn("Some of the diffs may have not been computed", ex);
		}
	}
}

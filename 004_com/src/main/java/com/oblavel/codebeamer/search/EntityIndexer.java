/*
 * Builds and updates a Lucene search index from database entities, switching between incremental
 * updates and a full rebuild on a weekly schedule. indexEntities runs one type-specific indexer
 * per entity kind, handing each the shared IndexWriter, the incremental flag, its DAO and the
 * servlet context; then it optimizes after a full rebuild, closes the writer, logs timing and
 * memory, and writes a properties file. getIndexWriter decides the mode: once the scheduled
 * weekday and hour have passed and the index directory exists, it reopens the writer in create
 * mode, which clears incrementalIndexing and records lastFullIndexAt. The writer field is opened
 * lazily and released by close, which also removes the directory lock.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityLabelDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.springframework.web.context.ServletContextAware;

public class EntityIndexer implements ServletContextAware {
	protected static final Logger logger = Logger.getLogger(EntityIndexer.class);

	/**
	 * DAO singletons shared by every instance; each is passed to its matching per-type indexer.
	 */
	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();
	private static final BuildDao buildDao = BuildDaoImpl.getInstance();
	private static final EntityLabelDao entityLabelDao = EntityLabelDaoImpl.getInstance();
	private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();

	/**
	 * Weekday, as a Calendar DAY_OF_WEEK constant, and hour of day that getNextFullIndexingAfter
	 * uses to schedule the next full rebuild; the defaults are Sunday at hour 5.
	 */
	private int fullIndexingDay = Calendar.SUNDAY;
	private int fullIndexingHour = 5;
	/**
	 * Set whenever a writer is opened in overwrite mode; written to the properties file as
	 * "Unknown" while null.
	 */
	private Date lastFullIndexAt;
	/**
	 * Cached full-rebuild threshold; null means getNextFullIndexingAfter recomputes it, and
	 * shouldDoFullReindex nulls it once the threshold has passed.
	 */
	protected Date nextFullIndexingAfter;

	/**
	 * Resolved lazily by getSearchDir and shared by all instances.
	 */
	private static File searchDir;

	/**
	 * False only from the moment a writer is opened in overwrite mode until a run with no type
	 * filter finishes and sets it back to true.
	 */
	boolean incrementalIndexing = true;
	/**
	 * The one writer reused by all indexers in a run; null until getIndexWriter opens it and again
	 * after close.
	 */
	private IndexWriter indexWriter = null;
	private ServletContext servletContext;

	EntityIndexer() {
	}

	public EntityIndexer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Index all entities.
	 * 
	 * @throws IOException
	 */
	public void indexAll() throws IOException {
		// A null class selects every entity kind in indexEntities.
		indexEntities(null);
	}

	/**
	 * Reindex all the entities of the given type. If the clazz is null, then
	 * all the entities are reindexed.
	 */
	protected void indexEntities(Class clazz) throws IOException {
		SafeStopWatch stopWatch = new SafeStopWatch("indexEntities(" + clazz + ")");
		stopWatch.start("indexing");
		// Heap in use (total minus free) before indexing, compared with the same figure at the end
		// for the log; garbage collection can make the difference negative.
		long memStart = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

		// Calling isIncrementalIndexing opens the writer, which may switch to a full rebuild; in
		// that case the requested type is dropped so every entity kind is reindexed.
		if (!isIncrementalIndexing()) {
			// just a paranoid check, to do full-reindex, if clazz parameter is null
			clazz = null;
		}
		int docsBegin = 0;
		int docsEnd = 0;
		
		// The count comes from the search reader, not the writer, and is -1 when no searcher
		// exists; any failure leaves it at 0 because it only feeds the log.
		try {
			docsBegin = numDocs();
		} catch (Throwable ex) {
			// not a big problem
			logger.debug(ex.getMessage(), ex);
		}
		if (docsBegin < 0) {
			docsBegin = 0;
		}

		try {
			// Each block runs when no type was requested or the requested DTO class matches;
			// artifacts are also reindexed when WikiPageDto is requested.
			if (clazz == null || clazz.equals(UserDto.class)) {
				indexUsers();
			}
			if (clazz == null || clazz.equals(ProjectDto.class)) {
				indexProjects();
			}
			if (clazz == null || clazz.equals(ScmRepositoryDto.class)) {
				indexRepositories();
			}
			if (clazz == null || clazz.equals(TrackerItemDto.class)) {
				indexTrackerItems();
			}
			if (clazz == null || clazz.equals(ForumPostDto.class)) {
				indexForumPosts();
			}
			if (clazz == null || clazz.equals(BuildDto.class)) {
				indexBuilds();
			}
			if (clazz == null || clazz.equals(LabelDto.class)) {
				indexEntityLabels();
			}
			if (clazz == null || clazz.equals(ScmChangeSetDto.class)) {
				indexScmCommits();
			}
			if (clazz == null || clazz.equals(ArtifactDto.class) || clazz.equals(WikiPageDto.class)) {
				indexArtifacts();
			}

			try {
				// Measured after all indexers but before the finally block closes the writer; if
				// search is unavailable, docsEnd stays 0.
				docsEnd = numDocs();
			} catch (IndexSearcherFactory.SearchNotAvailableException e) {
				// no big problem 
				logger.debug("No index available", e);
			}
		} finally {
			// optimize and close open indexes
			if (!isIncrementalIndexing()) {
				// The indexing section of the stopwatch is stopped and a separate optimize section
				// started, so the logged details show both durations.
				try {
					stopWatch.stop();
					stopWatch.start("optimize");
					logger.debug("Running optimize for indexes after full reindex");
					getIndexWriter().optimize();
				} catch (Throwable th) {
					// lucene can raise many exceptions here
					// no big problem if we fail to optimize, so let's ignore exceptions here
					logger.info("Index optimize() failed", th);
				}
			}
			// Close and Unlock to have the IndexWriter unlocked for sure
			close();
		}

		// Reached only when indexing and close finished without throwing, so a failed run logs
		// nothing here and writes no properties file.
		logIndexingMemoryAndPerformance(stopWatch, memStart, docsBegin, docsEnd);
		// The stored document count is the end count, which is 0 when the searcher was
		// unavailable.
		storeProperties(docsEnd);

		if (clazz == null) {
			// set the switch back to incremental update, we finished a full-reindex
			logger.info("Switching back to incremental indexing, because all artifacts are reindexed");
			this.incrementalIndexing = true;
		}
	}

	protected void indexRepositories() throws IOException {
		ScmRepositoryIndexer indexer = new ScmRepositoryIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), scmRepositoryDao, servletContext);
	}

	private void logIndexingMemoryAndPerformance(SafeStopWatch stopWatch, long memStart, int docsBegin,
			int docsEnd) {
		stopWatch.stop();

		long memEnd = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(1);

		String memDiffString = null;
		// Differences above 1024 KB are shown in MB with one decimal, e.g. 3,000,000 bytes gives
		// 2929 KB, logged as 2.9 MB; smaller or negative differences stay in KB.
		long memDiffInKb = (memEnd - memStart) / 1024;
		if (memDiffInKb > 1024) {
			fmt.setMinimumFractionDigits(1);
			memDiffString = fmt.format(memDiffInKb / 1024d) + " MB";
		} else {
			memDiffString = fmt.format(memDiffInKb) + " KB";
		}

		NumberFormat timeFormat = NumberFormat.getInstance();
		timeFormat.setMaximumFractionDigits(1);
		timeFormat.setMinimumFractionDigits(1);

		// The same formatter is switched to whole numbers for the document counts, printed as
		// begin/end (difference), e.g. 1200/1250 (50).
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumFractionDigits(0);

		// Total time is the stopwatch total formatted as hours:minutes:seconds; prettyPrint
		// appends the per-section timings.
		logger.info("Memory diff: " + memDiffString + ", total time: " + DurationFormatUtils.formatDurationHMS(stopWatch.getTotalTimeMillis())
		        + ", " + fmt.format(docsBegin) + "/" + fmt.format(docsEnd) + " (" + fmt.format(docsEnd - docsBegin)
		        + ") docs. \nDetails:" + stopWatch.prettyPrint());
	}

	protected void indexUsers() throws IOException {
		// Each index method creates a fresh type-specific indexer and passes the shared writer and
		// the current mode; isIncrementalIndexing opens the writer first if it is closed.
		UserIndexer indexer = new UserIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), userDao, servletContext);
	}

	protected void indexProjects() throws IOException {
		ProjectIndexer indexer = new ProjectIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), projectDao, servletContext);
	}

	protected void indexTrackerItems() throws IOException {
		// The tracker-item indexer also receives the current full-reindex decision; evaluating it
		// resets the schedule whenever it returns true.
		TrackerItemIndexer indexer = new TrackerItemIndexer(shouldDoFullReindex());
		indexer.index(getIndexWriter(), isIncrementalIndexing(), trackerItemDao, servletContext);
	}

	protected void indexForumPosts() throws IOException {
		ForumPostIndexer indexer = new ForumPostIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), forumPostDao, servletContext);
	}

	protected void indexBuilds() throws IOException {
		BuildIndexer indexer = new BuildIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), buildDao, servletContext);
	}

	protected void indexEntityLabels() throws IOException {
		EntityLabelIndexer indexer = new EntityLabelIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), entityLabelDao, servletContext);
	}

	protected void indexScmCommits() throws IOException {
		ScmChangeSetIndexer indexer = new ScmChangeSetIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), scmChangeSetDao, servletContext);
	}

	protected void indexArtifacts() throws IOException {
		ArtifactIndexer indexer = new ArtifactIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), artifactDao, servletContext);
	}

	protected synchronized IndexWriter getIndexWriter() throws IOException {
		// Checked on every call; once it returns true it pushes the threshold forward, so only the
		// first call after the threshold reopens the writer in create mode.
		boolean fullReindex = shouldDoFullReindex();
		if (indexWriter == null || fullReindex) {
			try {
				this.indexWriter = createIndexWriter(fullReindex);
			} catch (IOException ex) {
				logger.info("Creating an index-writer has failed, recreating lucene indexes", ex);

				try {
					this.indexWriter = createIndexWriter(true);
				} catch (Throwable failure) {
					logger.warn(
							"Failed to recreate indexes from scratch. Cleaning index dir out completely and retrying index creation.", failure);
					FileUtils.deleteQuietly(getIndexDir());
					this.indexWriter = createIndexWriter(true);
				}
			}
		}
		return indexWriter;
	}

	protected synchronized IndexWriter createIndexWriter(boolean overwriteIndex) throws IOException {
		// Any open writer is closed and unlocked first, so only one writer from this instance
		// holds the directory.
		close();

		File indexDir = getIndexDir();
		Analyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();

		// Overwrite mode is the only place that switches to full indexing and records the rebuild
		// time.
		if (overwriteIndex) {
			// if we're starting a full indexing, create the index folder
			logger.info("Full indexing");

			this.incrementalIndexing = false;
			lastFullIndexAt = new Date();

			indexDir.mkdirs();
		}

		FSDirectory fsDirectory = FSDirectory.open(indexDir);
		IndexWriterConfig config = new IndexWriterConfig(Indexer.LUCENE_VERSION, analyzer);
		// CREATE discards existing index contents; CREATE_OR_APPEND keeps them and creates a new
		// index when none exists.
		if (overwriteIndex) {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		} else {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		}

		this.indexWriter = new IndexWriter(fsDirectory, config);
		MergePolicy policy = this.indexWriter.getConfig().getMergePolicy();
		// Only a log-based merge policy receives the configured compound-file ratio; any other
		// policy keeps its defaults.
		if (policy != null && LogMergePolicy.class.isInstance(policy)) {
			((LogMergePolicy) policy).setNoCFSRatio(Config.getSearchConfig().getLuceneCfsRatio());
		}

		return this.indexWriter;
	}

	/**
	 * Clears a write lock on the index directory when one is present; close calls it after every
	 * writer close.
	 */
	public synchronized void unlockIndexingDirectory() throws IOException {
		FSDirectory dir = FSDirectory.open(getIndexDir());
		if (IndexWriter.isLocked(dir)) {
			IndexWriter.unlock(dir);
		}
	}

	protected synchronized void close() throws IOException {
		if (indexWriter != null) {
			// The unlock in finally runs even if closing throws; the field is cleared only after a
			// successful close.
			try {
				indexWriter.close();
			} finally {
				unlockIndexingDirectory();
			}
			indexWriter = null;
		}
	}

	/**
	 * Delete documents by the specified search terms.
	 * 
	 * @param terms
	 *            the search terms to delete by
	 */
	protected int deleteDocuments(Term... terms) throws IOException {
		// -1 tells the caller that no terms were given and the index was not touched.
		int deleted = -1;
		if (terms != null && terms.length > 0) {
			IndexWriter writer = getIndexWriter();
			try {
				// The deleted count is the difference of writer document counts around the commit,
				// e.g. 120 before and 115 after gives 5.
				int docCount = writer.numDocs();

				writer.deleteDocuments(terms);
				writer.commit();

				deleted = docCount - writer.numDocs();
				logger.info("Deleted " + NumberFormat.getInstance().format(deleted) + " documents by " + Arrays.asList(terms));
			} finally {
				// The writer is always closed afterwards, so the next caller reopens it and
				// re-evaluates the mode.
				close();
			}
		}
		return deleted;
	}

	public int numDocs() throws IndexSearcherFactory.SearchNotAvailableException {
		int numDocs = -1;
		// Counts come from the shared searcher's reader; -1 means no searcher exists.
		if (IndexSearcherFactory.getIndexSearcher() != null) {
			numDocs = IndexSearcherFactory.getIndexSearcher().getIndexReader().numDocs();
		}

		if (logger.isDebugEnabled())
			logger.debug("Number of documents in index:" + numDocs);
		return numDocs;
	}

	/**
	 * Delete the stored index properties and recreate the index from scratch.
	 */
	public void deleteAllDocuments() {
		// Cleared first; the create-mode open below sets it again, so it stays null only when that
		// open fails.
		lastFullIndexAt = null;

		try {
			close();
			getPropertiesFile().delete();
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}
		try {
			// Opening in create mode empties the index and switches to full indexing; the writer
			// is left open for the next run, and errors are only logged.
			createIndexWriter(true);
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	public static File getIndexDir() {
		File file = new File(getSearchDir(), "index");
		return file;
	}

	protected static File getSearchDir() {
		// Resolved once from the repository directory and cached statically; the directory is
		// recreated on every call if it has gone missing.
		if (searchDir == null) {
			File repositoryDir = CBPaths.getInstance().getRepositoryDir();
			searchDir = new File(repositoryDir, "search");
		}
		if (!searchDir.isDirectory()) {
			searchDir.mkdirs();
		}
		return searchDir;
	}

	protected boolean isIncrementalIndexing() throws IOException {
		// first we have to create the index-writer, 
		// then we will be able to know 
		// whether it's incremental index or not
		getIndexWriter();
		return incrementalIndexing;
	}

	protected boolean shouldDoFullReindex() {
		boolean fullReindex = false;
		File indexDir = getIndexDir();
		// A full rebuild is due only when the index directory already exists and the current time
		// is past the threshold; without a directory the writer opens in create-or-append mode
		// instead.
		if (indexDir.isDirectory()) {
			Date now = new Date();
			Date indexingAfter = getNextFullIndexingAfter();

			boolean isAfter = now.after(indexingAfter);
			logger.debug(now + " is after " + indexingAfter + ": " + isAfter);
			
			if (isAfter) {
				nextFullIndexingAfter = null; // we're above the threshold, calculate a
												// new one next time
				fullReindex = true;
			}
		}
		return fullReindex;
	}

	public int getFullIndexingDay() {
		return fullIndexingDay;
	}

	public void setFullIndexingDay(int fullIndexingDay) {
		this.fullIndexingDay = fullIndexingDay;
	}

	public int getFullIndexingHour() {
		return fullIndexingHour;
	}

	public void setFullIndexingHour(int fullIndexingHour) {
		this.fullIndexingHour = fullIndexingHour;
	}

	public Date getLastFullIndexingAt() {
		return lastFullIndexAt;
	}

	public Date getNextFullIndexingAfter() {
		// The threshold is the next configured weekday at the configured hour, at least one day
		// ahead: from Wednesday 10:30 with Sunday and hour 5, truncation gives Wednesday 10:00,
		// the hour becomes 05:00, and days are added until Sunday 05:00; on a Sunday itself the
		// result is the following Sunday.
		if (nextFullIndexingAfter == null) {
			Calendar nextExecution = Calendar.getInstance();
			nextExecution = DateUtils.truncate(nextExecution, Calendar.HOUR_OF_DAY);
			nextExecution.set(Calendar.HOUR_OF_DAY, fullIndexingHour);

			do {
				nextExecution.add(Calendar.DAY_OF_YEAR, 1);
			} while (nextExecution.get(Calendar.DAY_OF_WEEK) != getFullIndexingDay());

			nextFullIndexingAfter = nextExecution.getTime();
		}
		return nextFullIndexingAfter;
	}

	private File getPropertiesFile() {
		return new File(getSearchDir(), "properties");
	}

	/**
	 * Writes the end document count, the last full rebuild time or Unknown, and the next threshold
	 * as a Java properties file, replacing the previous one; write failures are only logged.
	 */
	private void storeProperties(int docs) {
		Properties properties = new Properties();

		Date lastIndexingAt = getLastFullIndexingAt();

		properties.setProperty("documents", Integer.toString(docs));
		properties.setProperty("lastFullIndexingAt", lastIndexingAt == null ? "Unknown" : lastIndexingAt.toString());
		// This call may compute and cache the threshold if it is currently null.
		properties.setProperty("nextFullIndexingAfter", getNextFullIndexingAfter().toString());

		File propFile = getPropertiesFile();
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(propFile));
			properties.store(outputStream, null);
		} catch (IOException ex) {
			logger.warn("Cannot write properties: " + ex.getMessage(), ex);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		// Container callback that replaces any context given to the constructor; the context is
		// handed on to every per-type indexer.
		this.servletContext = servletContext;
	}

}

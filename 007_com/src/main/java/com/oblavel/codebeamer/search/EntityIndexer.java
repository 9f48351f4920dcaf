/*
 * Builds and maintains a Lucene search index on disk, in the "index" directory under the
 * repository's "search" directory, and fills it with users, projects, labels, wiki pages,
 * trackers, baselines, artifacts, tracker items and reports through one indexer per type.
 * indexEntities asks shouldDoFullReindex whether this run is incremental or full, opens one
 * IndexWriter and hands it to each selected indexer in turn. It then closes the writer, logs
 * statistics and writes the document count and schedule to a properties file. The methods that
 * touch the writer are synchronized on the instance and share the incrementalIndexing flag, the
 * document count captured when a writer closes, and the date of the next full indexing.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityLabelDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BaselineItemDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.springframework.web.context.ServletContextAware;

/**
 * Creates {@link IndexWriter}s for the entities in the search index.
 * Provides points for indexing and reindexing these entities.
 */
public class EntityIndexer implements ServletContextAware {
	protected static final Logger logger = Logger.getLogger(EntityIndexer.class);

	/** used  to index users into search index */
	private static final UserDao			userDao			= UserDaoImpl.getInstance();
	/** used to index projects into search index */
	private static final ProjectDao			projectDao		= ProjectDaoImpl.getInstance();
	/** used to index tracker items into search index */
	private static final TrackerItemDao		trackerItemDao	= TrackerItemDaoImpl.getInstance();
	/** used to index entity labels into search index */
	private static final EntityLabelDao		entityLabelDao	= EntityLabelDaoImpl.getInstance();
	/** used by child classes to index wikis, reports, trackers, baselines, etc. */
	private static final ArtifactDao		artifactDao		= ArtifactDaoImpl.getInstance();
	/**
	 * Supplies the repository directory under which getSearchDir places the "search" directory.
	 */
	private static final CBPaths cbPath = CBPaths.getInstance();

	/** day of the week, values are from {@link java.util.Calendar}: SUNDAY(1), MONDAY(2) */
	private int fullIndexingDay		= 1;		// default: sunday
	/**
	 * Hour of day (0-23), applied with Calendar.HOUR_OF_DAY when the next full indexing time is
	 * computed.
	 */
	private int fullIndexingHour	= 5;		// default: 5 in the morning on sunday

	/** remembers the total number of documents overall */
	private int numDocs;
	/**
	 * Set when createIndexWriter opens an index in overwrite mode, and written as "Unknown" to the
	 * properties file while it is null.
	 */
	private Date lastFullIndexAt;
	/**
	 * Computed lazily by getNextFullIndexingAfter; setting it to null makes the next call compute
	 * a new weekly slot, and setting it to a past time makes shouldDoFullReindex ask for a full
	 * run.
	 */
	protected Date nextFullIndexingAfter;

	/**
	 * Static, so all instances share it; resolved lazily by getSearchDir and replaceable through
	 * setSearchDir.
	 */
	private static File searchDir;
	/**
	 * Holds the most recent full-or-incremental decision, as set by shouldDoFullReindex and
	 * createIndexWriter, and is reset to true after a run that covered every type.
	 */
	boolean			incrementalIndexing			= true;

	/**
	 * Handed to every type-specific indexer; set by the constructor or by Spring through
	 * setServletContext.
	 */
	private ServletContext servletContext;

	/**
	 * Leaves servletContext null until setServletContext is called.
	 */
	EntityIndexer() {

	}

	public EntityIndexer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Create indexes for all entities.
	 */
	public void indexAll() throws IOException {
		// A null class selects every entity type.
		indexEntities(null);
	}

	/**
	 * Limits logIndex to one call in ten writer openings unless the index is being overwritten.
	 */
	private int incrementalIndexingCounter = 0;

	/**
	 * Indexes the entities of the given type into the index writer.
	 *
	 * Synchronized, as the deletes below: the index takes one writer at a time (its write lock), so the indexing job's run
	 * and the reindex page's emptying of the index wait for each other.
	 *
	 * @param clazz the type of DTO that needs to be reindexed, or null, for all types
	 */
	@SuppressWarnings("rawtypes")
	protected synchronized void indexEntities(Class clazz) throws IOException {
		SafeStopWatch stopWatch = new SafeStopWatch("indexEntities(" + clazz + ")");
		stopWatch.start();

		// Heap in use before the run; the logged difference is measured against this value.
		long memStart = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		boolean incremental = isIncrementalIndexing();
		// A full run ignores the requested type and indexes everything. Clearing the schedule
		// makes storeProperties compute the following weekly slot.
		if (!incremental) {
			clazz = null;
			nextFullIndexingAfter = null;
		}
		// Passing true opens the writer with OpenMode.CREATE, so a full run starts from an empty
		// index.
		IndexWriter indexWriter = getIndexWriter(!incremental);
		if (indexWriter == null) {
			logger.error("Could not open index-writer");
			return;
		}

		// Document count before indexing, used to log how many documents the run added.
		int docsBegin = indexWriter.numDocs();
		if (docsBegin < 0) {
			docsBegin = 0;
		}
		try {
			// All selected indexers write through the same open writer, in this fixed order.
			if (clazz == null || clazz.equals(UserDto.class)) {			// USERS
				indexUsers(indexWriter, incremental);
			}
			if (clazz == null || clazz.equals(ProjectDto.class)) {		// PROJECTS
				indexProjects(indexWriter, incremental);
			}
			if (clazz == null || clazz.equals(LabelDto.class)) {		// LABELS
				indexEntityLabels(indexWriter, incremental);
			}
			if (clazz == null || WikiPageDto.class.isAssignableFrom(clazz)) {		// WIKIS
				indexWikiPages(indexWriter, incremental);
			}
			if (clazz == null || TrackerDto.class.isAssignableFrom(clazz)) {		// TRACKERS
				indexTrackers(indexWriter, incremental);
			}
			if (clazz == null || BaselineItemDto.class.isAssignableFrom(clazz)) {	// BASELINES
				indexBaselines(indexWriter, incremental);
			}
			// This condition is the same as the one for reports, so a class assignable to
			// ArtifactDto runs both the artifact and the report indexers.
			if (clazz == null || ArtifactDto.class.isAssignableFrom(clazz)) {		// ARTIFACTS
				indexArtifacts(indexWriter, incremental);
			}
			if (clazz == null || TrackerItemDto.class.isAssignableFrom(clazz)) {	// TRACKERITEMS
				indexTrackerItems(indexWriter, incremental);
			}
			if (clazz == null || ArtifactDto.class.isAssignableFrom(clazz)) {		// Reports
				indexReports(indexWriter, incremental);
			}
		} finally {
			// Closing the writer triggers the override in createIndexWriter, which stores numDocs.
			// If the close fails, the directory state is logged and the exception propagates,
			// which skips the statistics, the properties file and the flag reset.
			try {
				indexWriter.close();
			} catch (IOException ex) {
				logIndex();
				throw ex;
			}
		}

		// Must follow the close, because numDocs is only refreshed there.
		logIndexingMemoryAndPerformance(stopWatch, memStart, docsBegin, incremental);
		storeProperties();

		// The class is null here either because every type was requested or because a full run
		// forced it to null.
		if (clazz == null) {
			// we finished indexing by reindexing all artifacts
			logger.info("Switching back to incremental indexing, because all artifacts are reindexed");
			incrementalIndexing = true;
		}
	}

	/**
	 * Logs the change in used heap, the elapsed time and the document counts; for example, 1,000
	 * documents before and 1,250 after log as "1,000/1,250 (250)".
	 */
	private void logIndexingMemoryAndPerformance(SafeStopWatch stopWatch, long memStart, int docsBegin, boolean incremental) {
		stopWatch.stop();
		long memEnd = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

		NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
		String  memDiffString = Common.byteCountToDisplaySize(memEnd - memStart, Locale.US);
		logger.info("Memory diff: " + memDiffString + " elapsed: " + stopWatch.printTasksGrouped(true) + " incremental: " + incremental + " " + fmt.format(docsBegin) + "/" + fmt.format(numDocs) + " (" + fmt.format(numDocs - docsBegin) + ") docs. \nDetails:" + stopWatch.prettyPrint());
	}

	/**
	 * Each index method builds a fresh indexer per call and passes the shared writer, the matching
	 * DAO and the servlet context; subclasses can override these methods.
	 */
	protected void indexUsers(IndexWriter indexWriter, boolean incremental) throws IOException {
		UserIndexer indexer = new UserIndexer();
		indexer.index(indexWriter, incremental, userDao, servletContext);
	}

	protected void indexProjects(IndexWriter indexWriter, boolean incremental) throws IOException {
		ProjectIndexer indexer = new ProjectIndexer();
		indexer.index(indexWriter, incremental, projectDao, servletContext);
	}

	protected void indexTrackerItems(IndexWriter indexWriter, boolean incremental) throws IOException {
		// Evaluates the schedule again at the moment tracker items are reached, which also
		// rewrites incrementalIndexing.
		TrackerItemIndexer indexer = new TrackerItemIndexer(shouldDoFullReindex());
		indexer.index(indexWriter, incremental, trackerItemDao, servletContext);
	}

	protected void indexEntityLabels(IndexWriter indexWriter, boolean incremental) throws IOException {
		EntityLabelIndexer indexer = new EntityLabelIndexer();
		indexer.index(indexWriter, incremental, entityLabelDao, servletContext);
	}

	protected void indexArtifacts(IndexWriter indexWriter, boolean incremental) throws IOException {
		ArtifactIndexer indexer = new ArtifactIndexer();
		indexer.index(indexWriter, incremental, artifactDao, servletContext);
	}

	protected void indexWikiPages(IndexWriter indexWriter, boolean incremental) throws IOException {
		WikiPageIndexer indexer = new WikiPageIndexer();
		indexer.index(indexWriter, incremental, artifactDao, servletContext);
	}

	protected void indexTrackers(IndexWriter indexWriter, boolean incremental) throws IOException {
		TrackerIndexer indexer = new TrackerIndexer();
		indexer.index(indexWriter, incremental, artifactDao, servletContext);
	}

	protected void indexBaselines(IndexWriter indexWriter, boolean incremental) throws IOException {
		BaselineIndexer indexer = new BaselineIndexer();
		indexer.index(indexWriter, incremental, artifactDao, servletContext);
	}

	protected void indexReports(IndexWriter indexWriter, boolean incremental) throws IOException {
		ReportIndexer indexer = new ReportIndexer();
		indexer.index(indexWriter, incremental, artifactDao, servletContext);
	}

	/**
	 * Returns the {@link IndexWriter} be used for adding new documents.
	 * Don't forget to close the returned {@link IndexWriter}, so other updates can be done immediately.
	 *
	 * @return the newly created {@link IndexWriter}.
	 */
	protected synchronized IndexWriter getIndexWriter() throws IOException {
		// Overwrites the index when the weekly slot has passed or no committed index exists.
		boolean fullReindex = shouldDoFullReindex();

		return getIndexWriter(fullReindex);
	}

	/**
	 * Returns the {@link IndexWriter} be used for adding new documents.
	 * Don't forget to close the returned {@link IndexWriter}, so other updates can be done immediately.
	 *
	 * @param recreateIndex the recreate index parameter for indexWriter constructor
	 * @return the newly created {@link IndexWriter}.
	 */
	protected synchronized IndexWriter getIndexWriter(boolean recreateIndex) throws IOException {
		// Tries three times: first in the requested mode; after an IOException, recreating the
		// index; after any failure of that, deleting the whole index directory and creating it
		// once more. An exception from the last attempt propagates to the caller.
		IndexWriter indexWriter = null;
		try {
			indexWriter = createIndexWriter(recreateIndex);
		} catch (IOException ex) {
			logger.info("Creating an index-writer has failed, recreating lucene indexes", ex);
			try {
				indexWriter = createIndexWriter(true);
			} catch (Throwable failure) {
				logger.warn("Failed to recreate indexes from scratch. " +
						"Cleaning index dir out completely and retrying index creation.", failure);
				// Delete the index files before IndexWriter tries to re-create them.
				FileUtils.deleteQuietly(getIndexDir());
				indexWriter = createIndexWriter(true);
			}
		}

		return indexWriter;
	}

	/**
	 * Diagnostic log of the index directory: usable space, whether a file can be created in it,
	 * and the file count (-1 when listing fails).
	 */
	protected static void logIndex() {
		File indexDir = getIndexDir();

		logger.info("Index-dir: " + indexDir);
		if (indexDir != null) {
			long usableSpace = indexDir.getUsableSpace();
			String usableSpaceAsString = Common.byteCountToDisplaySize(usableSpace, Locale.US);
			File[] files = indexDir.listFiles();
			logger.info(usableSpaceAsString + " usable space under: " + indexDir.getAbsolutePath() + ", can-write: " + canWrite(indexDir) + ", files: " + (files == null ? -1 : files.length));
		}
	}

	/**
	 * Checks that the directory is writable by creating a marker file and deleting it again. A
	 * leftover marker is deleted first, so that createNewFile does not return false just because
	 * the file already exists.
	 */
	private static boolean canWrite(File dir) {
		boolean canCreate = false;
		File file = new File(dir, "codebeamer-write.lock");
		file.delete();
		try {
			canCreate = file.createNewFile();
		} catch (IOException ex) {
			logger.fatal("Could not create <" + file.getAbsolutePath() + ">", ex);

			return canCreate;
		} finally {
			file.delete();
		}

		return canCreate;
	}

	/**
	 * Opens a writer on the index directory with the configured analyzer and lock factory.
	 */
	protected synchronized IndexWriter createIndexWriter(boolean overwriteIndex) throws IOException {
		File indexDir = getIndexDir();
		Analyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
		// A missing directory forces overwrite mode, which also marks the run as full and stamps
		// lastFullIndexAt.
		if (overwriteIndex || !indexDir.exists()) {
			overwriteIndex = true;
			indexDir.mkdirs();
			long usableSpace = indexDir.getUsableSpace();
			logger.info("Full indexing, " + Common.byteCountToDisplaySize(usableSpace, Locale.US) + " usable space under: " + indexDir.getAbsolutePath());
			incrementalIndexing = false;
			lastFullIndexAt = new Date();
		}

		// Post-increment: the first call sees 0 and logs, the counter resets to 1, calls two to
		// ten see 1 to 9, and the eleventh sees 10 and logs again. An overwrite skips the
		// increment and resets the count.
		if (overwriteIndex || (incrementalIndexingCounter++ % 10) == 0) {
			incrementalIndexingCounter = 1;
			logIndex();
		}

		// Throws an IOException, which getIndexWriter answers with its recreate-and-wipe fallback.
		if (!canWrite(indexDir)) {
			String msg = "Cannot write: " + indexDir.getAbsolutePath();
			logger.fatal(msg);

			throw new IOException(msg);
		}

		FSDirectory fsDirectory = FSDirectory.open(indexDir.toPath(), Config.getSearchConfig().getLockFactory());
		IndexWriterConfig config = new IndexWriterConfig(analyzer);
		// CREATE discards the existing documents, while CREATE_OR_APPEND keeps them.
		if (overwriteIndex) {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		} else {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		}
		// Every writer from here, including those opened for deletes, copies its document count
		// into numDocs on close; numDocs() and storeProperties read that value.
		IndexWriter indexWriter = new IndexWriter(fsDirectory, config) {
			@Override
			public void close() throws CorruptIndexException, IOException {
				EntityIndexer.this.numDocs = numDocs();
				super.close();
			}
		};

		// you can make trade off between performance(commit time), number of index files and memory usage
		// in Lucene using IndexWriter configuration method: setNoCFSRatio
		MergePolicy policy = indexWriter.getConfig().getMergePolicy();
		// The configured compound-file ratio is applied only when the merge policy is a
		// LogMergePolicy; any other policy keeps its own setting.
		if (policy != null && LogMergePolicy.class.isInstance(policy)) {
			((LogMergePolicy)policy).setNoCFSRatio(Config.getSearchConfig().getLuceneCfsRatio());
		}

		// When tests are running, logs the call stack of whoever opened the writer.
		if(Config.isRunningTests()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(out);

			new Exception("opening index writer with trace: \n").printStackTrace(printStream);
			String trace = new String(out.toByteArray(), StandardCharsets.UTF_8);
			logger.info(trace);
		}
		return indexWriter;
	}

	/**
	 * Returns -1 when no terms are given. Otherwise it opens the existing index without
	 * overwriting it, deletes, commits and returns the drop in document count; for example, 500
	 * before and 480 after returns 20.
	 */
	protected synchronized int deleteDocuments(Term... terms) throws IOException {
		int deleted = -1;
		if (terms != null && terms.length > 0) {
			IndexWriter writer = getIndexWriter(false);
			try {
				int numDocsBeforeDelete = writer.numDocs();
				writer.deleteDocuments(terms);
				writer.commit();
				NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
				int numDocsAfterDelete = writer.numDocs();
				deleted = numDocsBeforeDelete - numDocsAfterDelete;
				logger.info("Deleted " + fmt.format(deleted) + " (" + numDocsBeforeDelete + "-" + numDocsAfterDelete + ") documents by " + Arrays.asList(terms));
			} finally {
				writer.close();
			}
		}

		return deleted;
	}

	/**
	 * @return the number of documents in the index.
	 */
	public int numDocs() throws IndexSearcherFactory.SearchNotAvailableException {
		// Value captured when a writer last closed, and 0 if no writer has closed in this
		// instance.
		return numDocs;
	}

	/**
	 * Empties the index by opening and closing a writer in CREATE mode and removes the properties
	 * file. Setting the next full indexing time to now makes the following shouldDoFullReindex
	 * call request a full run.
	 */
	public synchronized void deleteAllDocuments() throws IOException {
		lastFullIndexAt = null;
		nextFullIndexingAfter = new Date();
		getPropertiesFile().delete();
		IndexWriter indexWriter = createIndexWriter(true);
		indexWriter.close();
	}

	public static File getIndexDir() {
		return new File(getSearchDir(),  "index");
	}

	/**
	 * Recreates the directory whenever it is missing, not only on first use.
	 */
	protected static File getSearchDir() {
		if (searchDir == null) {
			File repositoryDir = cbPath.getRepositoryDir();
			searchDir = new File(repositoryDir, "search");
		}
		if (!searchDir.isDirectory()) {
			searchDir.mkdirs();
		}
		return searchDir;
	}

	/**
	 * Moves both the index directory and the properties file, because both are resolved under this
	 * directory.
	 */
	protected static void setSearchDir (File dir) {
		searchDir = dir;
	}

	/**
	 * Should the indexing be an incremental one
	 */
	protected boolean isIncrementalIndexing() {
		return !shouldDoFullReindex();
	}

	/**
	 * Should the indexing be a fully new
	 *
	 * @return true if the indexing should recreate the indexes from scratch.
	 */
	protected boolean shouldDoFullReindex()  {
		// SegmentInfos.getLastCommitGeneration returns -1 when the listed files hold no commit, so
		// an empty or missing directory takes the else branch. The result is also stored in
		// incrementalIndexing.
		File indexDir = getIndexDir();
		// With no index (no commit in the index directory) a full reindex is always required, whatever the schedule says.
		if (indexDir.isDirectory() && SegmentInfos.getLastCommitGeneration(indexDir.list()) >= 0) {
			Date now = new Date();
			Date indexingAfter = getNextFullIndexingAfter();
			boolean isAfter = now.after(indexingAfter);
			logger.debug(now + " is after " + indexingAfter + ": " + isAfter);
			if (isAfter) {
				incrementalIndexing = false;
				return true;
			} else {
				incrementalIndexing = true;
				return false;
			}
		} else {
			incrementalIndexing = false;
			return true;
		}
	}

	public int getFullIndexingDay() {
		return fullIndexingDay;
	}

	/**
	 * Takes effect only when the next full indexing time is next computed, that is, while
	 * nextFullIndexingAfter is null.
	 */
	public void setFullIndexingDay(int fullIndexingDay) {
		this.fullIndexingDay = fullIndexingDay;
	}

	public int getFullIndexingHour() {
		return fullIndexingHour;
	}

	/**
	 * Same rule as the day: an already computed next date is not changed.
	 */
	public void setFullIndexingHour(int fullIndexingHour) {
		this.fullIndexingHour = fullIndexingHour;
	}

	public Date getLastFullIndexingAt() {
		return lastFullIndexAt;
	}

	/**
	 * Truncates the current time to the hour, sets the configured hour, then advances at least one
	 * day until the weekday matches. For example, on Wednesday at 14:30 with day 1 and hour 5, the
	 * result is Sunday at 05:00; on Sunday at 03:00 it is the following Sunday, not the same day.
	 */
	public Date getNextFullIndexingAfter() {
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

	/**
	 * The properties file sits beside the index directory, not inside it.
	 */
	private File getPropertiesFile() {
		return new File(getSearchDir(),  "properties");
	}

	/**
	 * Writes documents, lastFullIndexingAt and nextFullIndexingAfter. Calling
	 * getNextFullIndexingAfter here recomputes the schedule after a full run has cleared it. Write
	 * failures are logged, not thrown.
	 */
	private void storeProperties() {
		Properties properties = new Properties();
		Date lastIndexingAt = getLastFullIndexingAt();
		properties.setProperty("documents", Integer.toString(numDocs));
		properties.setProperty("lastFullIndexingAt", lastIndexingAt == null ? "Unknown":lastIndexingAt.toString());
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
				} catch (IOException e) {
					// nothing
				}
			}
		}
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}

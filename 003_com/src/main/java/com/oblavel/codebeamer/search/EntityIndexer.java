/*
 * Builds and maintains a Lucene search index of the application's entities. It runs one
 * type-specific indexer per entity kind, and all of them share a single lazily opened IndexWriter
 * on the repository's "search/index" directory. indexEntities chooses which indexers run, closes
 * the writer, logs the memory, time and document-count changes, and then writes a properties
 * summary. getIndexWriter chooses between incremental and full indexing: an index past its weekly
 * rebuild time is removed first, and if opening the existing index throws, a new empty one is
 * created and incremental mode is turned off. The schedule dates are static and shared by all
 * instances, while the writer and the incremental flag belong to each instance.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityLabelDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemAttachmentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public class EntityIndexer {

	protected static final Logger logger = Logger.getLogger(EntityIndexer.class);

	/**
	 * DAO singletons shared by every instance; each indexX method passes exactly one of them to
	 * its matching indexer.
	 */
	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final TrackerItemCommentDao trackerItemCommentDao = TrackerItemCommentDaoImpl.getInstance();
	private static final TrackerItemAttachmentDao trackerItemAttachmentDao = TrackerItemAttachmentDaoImpl.getInstance();

	private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();

	private static final BuildDao buildDao = BuildDaoImpl.getInstance();

	private static final EntityLabelDao entityLabelDao = EntityLabelDaoImpl.getInstance();

	private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();

	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	private static final ArtifactCommentDao artifactCommentDao = ArtifactCommentDaoImpl.getInstance();


	/**
	 * Day of week for the scheduled full rebuild, read through getFullIndexingDay so a subclass
	 * can supply another day.
	 */
	private static final int LAST_FULL_INDEX_DAY = Calendar.SUNDAY;


	/**
	 * Hour of day, on a 24-hour clock, at which the rebuild becomes due; setIndexingCalendarFields
	 * zeroes the smaller time fields.
	 */
	private static final int LAST_FULL_INDEX_HOUR = 5;

	/**
	 * Set only when getIndexWriter falls back to creating a new index, and cleared by
	 * deleteAllDocuments; storeProperties reports it, or "Unknown" when it is null.
	 */
	private static Date lastFullIndexAt;
	/**
	 * Cached rebuild cutoff, computed lazily; checkForReIndexing clears it after removing the
	 * index so the next cutoff is computed from the new current time.
	 */
	private static Date nextFullIndexingAfter;

	/**
	 * Resolved once from the repository directory, then reused.
	 */
	private File searchDir;

	/**
	 * Starts true and is only ever set false, in getIndexWriter's fallback path, so once an
	 * instance rebuilds from scratch it stays in full mode.
	 */
	private boolean incrementalIndexing = true;

	/**
	 * Null whenever no writer is open; close and deleteDocuments reset it so getIndexWriter opens
	 * a new one.
	 */
	private IndexWriter indexWriter = null;
	private ServletContext servletContext;

	protected EntityIndexer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Indexes all entity types.
	 * @throws IOException 
	 */
	protected void indexAll() throws IOException {
		indexEntities(null);
	}

	/**
	 * A null clazz runs every indexer; otherwise only the indexers matching that DTO class run.
	 * The incremental check opens the writer first, so the rebuild check happens before any
	 * filtering.
	 */
	protected void indexEntities(Class clazz) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		long beginTime = System.currentTimeMillis();
		long memStart = runtime.totalMemory() - runtime.freeMemory();

		// A freshly created index must receive every type, so the type filter is dropped;
		// otherwise a single-type run would leave the new index missing all other entities.
		if (!isIncrementalIndexing()) {
			clazz = null;
		}

		int docsBegin = 0;

		try {
			// numDocs opens its own read-only searcher; failures here only spoil the log figure,
			// so they are swallowed.
			docsBegin = numDocs();
		} catch (Throwable ex) {
			// ignore exception.
		}

		// numDocs returns -1 when there is no index directory; clamping keeps the logged
		// difference from being off by one.
		if (docsBegin < 0) {
			docsBegin = 0;
		}

		try {
		if ((clazz == null) || clazz.equals(UserDto.class)) {
			indexUsers();
		}

		if ((clazz == null) || clazz.equals(ProjectDto.class)) {
			indexProjects();
		}

		if ((clazz == null) || clazz.equals(TrackerItemDto.class)) {
			indexTrackerItems();
		}

		if ((clazz == null) || clazz.equals(TrackerItemCommentDto.class)) {
			indexTrackerItemComments();
		}

		if ((clazz == null) || clazz.equals(TrackerItemAttachmentDto.class)) {
			indexTrackerItemAttachments();
		}

		if ((clazz == null) || clazz.equals(ForumPostDto.class)) {
			indexForumPosts();
		}

		if ((clazz == null) || clazz.equals(BuildDto.class)) {
			indexBuilds();
		}

		if ((clazz == null) || clazz.equals(LabelDto.class)) {
			indexEntityLabels();
		}

		if ((clazz == null) || clazz.equals(ScmChangeSetDto.class)) {
			indexScmCommits();
		}

		// Wiki pages and their comments are handled by the artifact indexers, so either DTO class
		// triggers the same run.
		if ((clazz == null) || clazz.equals(ArtifactDto.class) || clazz.equals(WikiPageDto.class)) {
			indexArtifacts();
		}

		if ((clazz == null) || clazz.equals(ArtifactCommentDto.class) || clazz.equals(WikiPageCommentDto.class)) {
			indexArtifactComments();
		}


		} finally {
			// Closing in finally releases the writer even if an indexer throws; in that case the
			// exception propagates and the logging and properties steps below are skipped.
			close();
		}

		// Counted after close, so the searcher sees everything the writer wrote.
		int docsEnd = numDocs();
		long memEnd = runtime.totalMemory() - runtime.freeMemory();
		long endTime = System.currentTimeMillis();

		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(1);

		String memDiffString = null;
		// The difference can be negative if garbage collection ran in between. For example, 3072
		// KB prints as "3.0 MB", while 512 KB stays "512 KB".
		long memDiffInKb = (memEnd - memStart) / 1024L;

		if (memDiffInKb > 1024) {
			fmt.setMinimumFractionDigits(1);
			memDiffString = fmt.format((double) memDiffInKb / 1024.0) + " MB";
		} else {
			memDiffString = fmt.format(memDiffInKb) + " KB";
		}

		NumberFormat timeFormat = NumberFormat.getInstance();
		timeFormat.setMaximumFractionDigits(1);
		timeFormat.setMinimumFractionDigits(1);

		String durationString = null;
		// Whole seconds only. For example, 150 s prints "2.5 min.", while exactly 60 s still
		// prints "60.0 sec.".
		long runTimeInSec = ((endTime - beginTime) / 1000);

		if (runTimeInSec > 60) {
			durationString = timeFormat.format(runTimeInSec / 60.0) + " min.";
		} else {
			durationString = timeFormat.format(runTimeInSec) + " sec.";
		}


		// The formatter is reset to whole numbers for the document counts.
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumFractionDigits(0);
		logger.info("Memory diff: " + memDiffString + " " + durationString + " " + fmt.format(docsBegin) + "/" + fmt.format(docsEnd) + " (" + fmt.format(docsEnd - docsBegin) + ") docs.");

		storeProperties();
	}

	/**
	 * Each indexX method creates a new indexer and hands it the shared writer, the current
	 * incremental flag, its DAO and the servlet context; the writer argument is evaluated first,
	 * so any rebuild decision is already made.
	 */
	protected void indexUsers() throws IOException {
		UserIndexer indexer = new UserIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), userDao, servletContext);
	}

	protected void indexProjects() throws IOException {
		ProjectIndexer indexer = new ProjectIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), projectDao, servletContext);
	}

	protected void indexTrackerItems() throws IOException {
		TrackerItemIndexer indexer = new TrackerItemIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), trackerItemDao, servletContext);
	}

	protected void indexTrackerItemAttachments() throws IOException {
		TrackerItemAttachmentIndexer indexer = new TrackerItemAttachmentIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), trackerItemAttachmentDao, servletContext);
	}

	protected void indexTrackerItemComments() throws IOException {
		TrackerItemCommentIndexer indexer = new TrackerItemCommentIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), trackerItemCommentDao, servletContext);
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

	protected void indexArtifactComments() throws IOException {
		ArtifactCommentIndexer indexer = new ArtifactCommentIndexer();
		indexer.index(getIndexWriter(), isIncrementalIndexing(), artifactCommentDao, servletContext);
	}

	protected IndexWriter getIndexWriter() throws IOException {
		if (indexWriter == null) {
			File indexDir = getIndexDir();
			// Runs before the open so an overdue index directory is gone and the open below fails
			// into the rebuild path.
			checkForReIndexing(indexDir);

			Analyzer analyzer = Config.getSearchAnalyzer();

			try {
				// create=false opens an existing index only; MaxFieldLength(10000) caps how many
				// terms each field contributes.
				indexWriter = new IndexWriter(indexDir, analyzer, false, new IndexWriter.MaxFieldLength(10000));
			} catch (IOException ex) {

				// A FileNotFoundException just means no index exists yet; any other IOException is
				// treated as a broken index, and the whole search directory, including the
				// properties file, is removed.
				if (!(ex instanceof FileNotFoundException)) {
					logger.error(ex.getMessage(), ex);
					deleteAllDocuments(); // remove directory
				}

				// The index is missing or broken: rebuild it completely.
				logger.info("Full indexing");

				incrementalIndexing = false;
				// Re-set after deleteAllDocuments cleared it, so the properties file records this
				// rebuild.
				lastFullIndexAt = new Date();

				// The directory may have just been deleted, and create=true below writes into it.
				indexDir.mkdirs();
				indexWriter = new IndexWriter(indexDir, analyzer, true, new IndexWriter.MaxFieldLength(10000));
			}
		}

		return indexWriter;
	}

	protected void close() throws IOException {
		if (indexWriter != null) {
			indexWriter.close();
			indexWriter = null;
		}

	}

	/**
	 * Commits and then closes the shared writer in every case and clears the field, so a later
	 * getIndexWriter opens a new one. The result is the drop in document
	 * count; it stays -1 if deletion throws.
	 */
	protected int deleteDocuments(Term term) throws IOException {
		int deleted = -1;
		// Opening the writer here may itself trigger the scheduled rebuild check or create a new
		// index.
		IndexWriter writer = getIndexWriter();

		try {
			int docCount = writer.numDocs();
			writer.deleteDocuments(term);
			writer.commit();

			// A worked example: 120 documents before and 115 after the commit give 5.
			deleted  = docCount - writer.numDocs();

			logger.info("Deleted " + NumberFormat.getInstance().format(deleted) + " documents using term " + term);
		} finally {
			writer.close();
			indexWriter = null;
		}

		return deleted;
	}

	/**
	 * Returns -1 when the index directory does not exist; otherwise it opens and closes a new
	 * read-only searcher, so only committed changes count.
	 */
	public int numDocs() throws IOException {
		IndexSearcher indexSearcher = getIndexSearcher();
		int numDocs = -1;

		if (indexSearcher != null) {
			try {
				numDocs = indexSearcher.getIndexReader().numDocs();
			} finally {
				closeIndexSearcher(indexSearcher);
			}
		}

		return numDocs;
	}

	/**
	 * Lets IOExceptions pass silently, leaving any files that could not be removed in place.
	 */
	protected void deleteAllDocuments() {
		lastFullIndexAt = null;
		try {
			close();
 			FileUtils.deleteDirectory(getSearchDir());
		} catch (IOException ex) {
			// ignore IOException
		}
	}

	/**
	 * Returns null, after logging an error, when the index directory is absent; a non-null
	 * searcher must be released with closeIndexSearcher.
	 */
	public IndexSearcher getIndexSearcher() throws IOException {

		IndexSearcher searcher = null;
		File indexDir = getIndexDir();

		if (indexDir.isDirectory()) {
			FSDirectory dir = FSDirectory.getDirectory(indexDir);
			IndexReader reader = IndexReader.open(dir, true); // read-only=true

			searcher = new ReadOnlyIndexSearcher(reader);
		}

		if (searcher == null) {
			logger.error("Couldn't get searcher for index");
		}

		return searcher;

	}

	public static void closeIndexSearcher(IndexSearcher searcher) throws IOException {
		if (searcher != null) {
			searcher.close();
		}
	}

	protected File getIndexDir() {
		return new File(getSearchDir(), "index");
	}


	/**
	 * Recreates the directory on every call if it is missing, so callers after deleteAllDocuments
	 * get it back.
	 */
	protected File getSearchDir() {
		if (searchDir == null) {
			File repositoryDir = CBPaths.getInstance().getRepositoryDir();
			searchDir = new File(repositoryDir, "search");
		}

		if (!searchDir.isDirectory()) {
			searchDir.mkdirs();
		}

		return searchDir;
	}

	/**
	 * Every call may therefore open the writer and run the rebuild check, holding the writer open
	 * until close is called.
	 */
	protected boolean isIncrementalIndexing() throws IOException {
		getIndexWriter(); // Needs for the set incrementalIndexing. it will be set if the index folder removed

		return incrementalIndexing;
	}

	/**
	 * Does nothing when no index exists. Otherwise, with a cutoff of Sunday 05:00, a call at
	 * Sunday 05:01 removes the directory, and getIndexWriter then rebuilds from scratch.
	 */
	protected void checkForReIndexing(File indexDir) {
		if (indexDir.isDirectory()) {
			Date now = new Date();
			Date indexingAfter = getNextFullIndexingAfter();

			boolean isAfter = now.after(indexingAfter);
			logger.debug(now + " is after " + indexingAfter + ": " + isAfter);

			if (isAfter) {
				nextFullIndexingAfter = null;
				Common.rmdir(indexDir);
			}
		}
	}

	protected int getFullIndexingDay() {
		return LAST_FULL_INDEX_DAY;
	}

	/**
	 * Moves the given date to exactly 05:00:00.000 without changing the day.
	 */
	protected void setIndexingCalendarFields(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, LAST_FULL_INDEX_HOUR);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public Date getLastFullIndexingAt() {
		return lastFullIndexAt;
	}

	/**
	 * Counting starts from tomorrow, so the result is always 1 to 7 days ahead and never today.
	 * For example, Sunday 03:00 yields the following Sunday 05:00, and any Saturday yields the
	 * next day at 05:00.
	 */
	public Date getNextFullIndexingAfter() {
		if (nextFullIndexingAfter == null) {
			// Find the next full indexing day
			Calendar nextExecution = Calendar.getInstance();
			do {
				nextExecution.add(Calendar.DAY_OF_YEAR, 1); // Add 1 days
			} while (nextExecution.get(Calendar.DAY_OF_WEEK) != getFullIndexingDay());

			setIndexingCalendarFields(nextExecution);
			nextFullIndexingAfter = nextExecution.getTime();
		}
		return nextFullIndexingAfter;
	}

	private File getPropertiesFile() {
		return new File(getSearchDir(), "properties");
	}

	/**
	 * Records the document count (-1 without an index), the last full indexing date and the next
	 * cutoff; computing the cutoff here may also cache it. Write failures are only logged as
	 * warnings.
	 */
	private void storeProperties() {
		Properties properties = new Properties();

		int docs = -1;

		try {
			docs = numDocs();
		} catch (IOException ex) {
			// ignore exception,
		}

		Date lastIndexingAt = getLastFullIndexingAt();

		properties.setProperty("documents", Integer.toString(docs));
		properties.setProperty("lastFullIndexingAt", lastIndexingAt == null ? "Unknown" : lastIndexingAt.toString());
		properties.setProperty("nextFullIndexingAfter", getNextFullIndexingAfter().toString());

		File propFile = getPropertiesFile();

		BufferedOutputStream outputStream = null;

		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(propFile));
			properties.store(outputStream, null);
		} catch (IOException ex) {
			logger.warn("Cannot write properties: " + ex.getMessage());
		} finally {

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					// Ignore as exception
				}
			}

		}
	}
}

package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.config.WarnLowDiskSpace;
import com.oblavel.codebeamer.persistence.dao.impl.MiscellaneousDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SqlProcessListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.Version;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.ServletContextAware;

/**
 * The Lucene document indexer service.
 *
 */
public class Indexer extends StopWatchStatefulJob implements ServletContextAware {

	static private final Logger logger = Logger.getLogger(Indexer.class);

	public static final Version LUCENE_VERSION = Version.LUCENE_5_5_0;

	private static final String JOB_DATA = "data";

	/**
	 * Shared singleton; doExecute records its timestamps on it, whichever job object runs.
	 */
	private static final Indexer instance = new Indexer();

	private Date runningSince = null;

	private Date lastExecution;

	private ServletContext servletContext;

	@Autowired
	private EntityIndexer entityIndexer;

	static public Indexer getInstance() {
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doExecute(JobExecutionContext context) {
		logger.info("Starting indexing");

		// The original priority is kept so the finally block can restore it on the scheduler
		// thread.
		int threadPriority = Thread.currentThread().getPriority();
		try {
			// Lower the priority of the thread, when indexing entries, so the users will get their responses
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			JobDataMap jobDataMap = context.getMergedJobDataMap();
			Object data = jobDataMap == null ? null : jobDataMap.get(JOB_DATA);

			// Index
			instance.lastExecution = new Date();
			instance.runningSince = instance.lastExecution;

			try {
				// The job payload decides the action: Term[] or Term deletes documents, and
				// anything else does an entity index, limited to a Class when one is given,
				// otherwise all with a null class.
				if (data instanceof Term[]) {
					entityIndexer.deleteDocuments((Term[]) data);
				}
				else if (data instanceof Term){
					entityIndexer.deleteDocuments((Term) data);
				}
				else {
					Class cls = data instanceof Class ? (Class) data : null;
					entityIndexer.indexEntities(cls);
				}

			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
				
				// During indexing we may found that the DB process list disappeared / or any other problem came up and we have an exception
				// In this time we try to find what kind of SQL commands are running (if any)
				try {
					// On failure, any SQL commands still running are logged to help diagnose the
					// error.
					List<SqlProcessListDto> resultSqls = MiscellaneousDaoImpl.getInstance().findProcessListResult();
					if (!resultSqls.isEmpty()) {
						logger.info(resultSqls.size() + " SQL commands are running");
						for (SqlProcessListDto sqlCmd : resultSqls) {
							logger.info("Command " + sqlCmd.getId() + " is running for " + sqlCmd.getTime() + " seconds <" + sqlCmd.getInfo() + ">");
						}
					}
				} catch (Exception e) {
					logger.error(ex.getMessage(), ex);
				}
			}
		} finally {
			// Reset the priority -> that was really lowered when indexing
			Thread.currentThread().setPriority(threadPriority);

			// Refresh, update the reader count
			try {
				// Runs whether indexing succeeded or failed, so searchers pick up whatever changes
				// were written.
				IndexSearcherFactory.refresh();
			} catch (IOException ex) {
				logger.error(ex.toString(), ex);
			}
		}

		// Left set if the finally block throws, so getInfo would still report the indexer as
		// running.
		instance.runningSince = null;

		logger.info("Indexing completed");

		WarnLowDiskSpace.getInstance().warnLowDiskSpaceInEmail();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Index the artifacts using a DTO class id
	 *
	 * @param clazz A DTO class id
	 */
	public void indexArtifacts(Class clazz) {
		if (clazz != null) {
			indexArtifactAndFireTrigger(clazz);
		}
	}

	/**
	 * Index the artifacts in the application
	 */
	public void indexArtifacts() {
		// The Date payload is not a Term or Class, so the job does a full index with a null class.
		indexArtifactAndFireTrigger(new Date());
	}

	/**
	 * Delete a Enity by the field name and id
	 *
	 * @param type A field name
	 * @param id The Integer ID of the DTO object
	 */
	public void deleteByTypeAndId(String type, Integer id) {
		// Delete the entity from the index

		Term term = new Term(type, id.toString());
		indexArtifactAndFireTrigger(term);
	}

	/**
	 * Delete a number of objects by its class type and ids using an OR relation between the ids.
	 *
	 * @param type A class DTO type id.
	 * @param ids A list of IDs.
	 */
	public void delete(int type, Collection<Integer> ids) {
		String field = Fields.of(type);
		// A type with no mapped field, a null id list or an empty id list is silently ignored;
		// null ids are skipped below.
		if (field == null || ids == null || ids.size() <= 0) {
			return;
		}

		List<Term> terms = new ArrayList<Term>(ids.size());
		for (Integer id : ids) {
			if (id == null) {
				continue;
			}

			Term term = new Term(field, id.toString());
			terms.add(term);
		}

		indexArtifactAndFireTrigger(terms.toArray(new Term[terms.size()]));
	}

	/**
	 * Delete an {@link IdentifiableDto} by its id.
	 *
	 * @param dto {@link IdentifiableDto}
	 */
	public void delete(IdentifiableDto dto) {
		if (dto == null || dto.getId() == null) {
			// The Throwable is created only to log the caller's stack trace.
			Throwable ex = new Throwable();
			PrintWriter pw = new PrintWriter(new StringWriter());
			ex.printStackTrace(pw);
			logger.error("Cannot delete by unset dto" + (dto == null ? "" : "-id"), ex);
			pw.close();
			return;
		}

		// Delete the entity from the index
		String id = dto.getId().toString();
		Term term = null;

		if (dto instanceof ProjectDto) {
			term = new Term("project_id", id);
		}
		else if (dto instanceof TrackerDto) {
        	term = new Term("tracker_id", id);
        }
        else if (dto instanceof TrackerItemDto) {
            term = new Term("issue_id", id);
        }
        else if (dto instanceof ArtifactDto) {
        	term = new Term("artifact_id", id);
        }
        else {
        	term = IdentifiableDtoIndexer.getTermByIdentifiableDto(dto);
        }

		indexArtifactAndFireTrigger(term);
	}

	private void indexArtifactAndFireTrigger(Object object) {
		// Inside a transaction, indexing waits until commit so the job reads committed data and a
		// rollback queues nothing.
		if (TransactionSupport.canAddTransactionSynchronization()) {
			IndexAfterCommit indexWriter = new IndexAfterCommit(object);
			TransactionSynchronizationManager.registerSynchronization(indexWriter);
		} else {
			doIndexArtifactAndFireTrigger(object);
		}
	}

	/**
	 * Start the Indexer job immediately
	 */
	private void doIndexArtifactAndFireTrigger(Object object) {
		try {
			// Each call starts a separate immediate job run carrying its payload under JOB_DATA.
			ScheduleStarter scheduleStarter = new ScheduleStarter(servletContext);

			Map<String, Object> newData = new HashMap<String, Object>();
			newData.put(JOB_DATA, object);

			scheduleStarter.runJobNow(Indexer.class, newData);
		} catch (SchedulerException ex) {
			logger.error("Failed to index object: <" + object + ">", ex);
		}
	}

	/**
	 * Reindex all
	 */
	public void reindex()
		throws IOException {
		// The searcher manager is closed before deleting documents, and the next acquire opens a
		// new manager over the emptied index.
		IndexSearcherFactory.close();
		entityIndexer.deleteAllDocuments();
		indexArtifacts();
	}

	/**
	 * Get the indexer info
	 *
	 * @return {@link IndexerInfo}
	 */
	public IndexerInfo getInfo() {
		IndexerInfo info = new IndexerInfo();
		info.setRunning(runningSince != null);

		// Set the last execution
		info.setLastExecution(lastExecution);
		info.setNextFullIndexingAfter(entityIndexer.getNextFullIndexingAfter());

		// Get the number of indexed documents
		try {
			// If search is not available, the document count stays null.
			info.setDocuments((long) entityIndexer.numDocs());
		} catch (IndexSearcherFactory.SearchNotAvailableException e) {
			logger.debug(e.getMessage(), e);
		}

		return info;
	}

	protected class IndexAfterCommit extends TransactionSynchronizationAdapter {

		private Object param;

		public IndexAfterCommit(Object param) {
			this.param = param;
		}

		@Override
		public void afterCommit() {
			// param is cleared after the first run, so repeated afterCommit callbacks do nothing.
			if (param == null) {
				return;
			}
			try {
				doIndexArtifactAndFireTrigger(param);
			} catch (Throwable t) {
				logger.warn("Indexing(" + param + ") after commit failed", t);
			} finally {
				param = null;
			}
		}
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setEntityIndexer(EntityIndexer entityIndexer) {
		this.entityIndexer = entityIndexer;
	}

}

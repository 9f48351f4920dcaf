package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.manager.util.ProgressMonitor.State;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.utils.TeeWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that can run (with added logging) synchronizing a repository with the SCM.
 *
 */
public abstract class AbstractRepositorySynchJob implements Job, Runnable {
	/**
	 * Logger shared by the static helpers and by printException, which logs SCM failures as
	 * warnings and everything else as errors.
	 */
	private static final Logger log = Logger.getLogger(AbstractRepositorySynchJob.class);

	/**
	 * TODO: is it really needed?
	 */
	public static final boolean PARSE_SOURCE_FILES = false;
	protected Indexer indexer;
	@Autowired
	protected ScmRepositoryManager scmRepositoryManager;
	protected ScmChangeSetDao scmChangeSetDao;
	private EventMulticaster eventMulticaster;

	/**
	 * Always wraps outputBuffered (alone or through a tee), so everything printed can be returned
	 * later by getOutputCaptured.
	 */
	protected PrintWriter out;
	private UserDto user;
	private StringWriter outputBuffered = new StringWriter();

	/**
	 * Exposed to Quartz as the job result in execute, so callers polling the scheduler read this
	 * object's progress monitors while the job runs.
	 */
	protected RepositorySynchState repositorySynchState = new RepositorySynchState();
	/**
	 * When true, run() fires the Synchronized event after every run, successful or failed.
	 */
	protected boolean fireNotificationEvent = true;
	protected ScmRepositoryDto repository;
	protected boolean runSuccessful;
	private boolean forceScanChangeLog = false;

	/**
	 * Required for JobRunShell#run()
	 */
	public AbstractRepositorySynchJob() {}

	@SuppressWarnings("unchecked")
	public AbstractRepositorySynchJob(ScmRepositoryDto repository, PrintWriter out, UserDto user) {
		// Must run before the other fields are used: a null writer still yields a working
		// PrintWriter into the capture buffer.
		setOut(out);
		setRepository(repository);
		this.user = user;
	}

	/**
	 * Quartz entry point. Only the "repository" entry of the merged data map is read here, so
	 * other entries added by buildJobDataMap are not applied by this method.
	 */
	@Override
	public final void execute(JobExecutionContext context) throws JobExecutionException {
		//expose the synchronization state through the job execution context
		context.setResult(repositorySynchState);

		// the repository is passed in the merged job data map
		ScmRepositoryDto dto = (ScmRepositoryDto)context.getMergedJobDataMap().get("repository");

		// Overwrites any repository given to the constructor with the one from the job data map.
		setRepository(dto);
		run();
	}

	/**
	 * Insertion-ordered map copied into the Quartz JobDetail by BackgroundRunner; subclasses add
	 * their own keys on top of these three.
	 */
	public Map buildJobDataMap() {
		Map jobData = new LinkedHashMap();
		jobData.put("repository", getRepository());
		jobData.put("out", getOut());
		jobData.put("user", getUser());
		return jobData;
	}

	@Override
	public final void run() {
		// Reset first, so a job instance that is run again cannot report the previous run's
		// outcome.
		runSuccessful = false;
		try {
			//run with the lowest thread priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			runSuccessful = runInternal();
		} catch (Throwable th) {
			printException("Unexpected exception", th);
			runSuccessful = false;
		} finally {
			// Restores normal rather than the previous priority, since the thread may be pooled
			// and reused.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		// The event is sent after the finally block, with the priority already restored.
		if (fireNotificationEvent) {
			fireRepositorySynchronizedEvent(runSuccessful);
		}
	}

	protected abstract boolean runInternal() throws Exception;

	/**
	 * Synchronize the repository with the SCM.
	 */
	protected boolean synchronizeWithSCM() {
		ProgressMonitor progress = repositorySynchState.getSCMCheckout();
		try {
			progress.setState(State.RUNNING);
			return doSynchronizeWithSCM();
		} catch (Throwable ex) {
			String msg = "Couldn't synchronize with repository (" + repository + ")";
			printException(msg, ex);
		} finally {
			progress.setState(State.FINISHED);
		}
		return false;
	}

	/**
	 * Do actual synchronization with repository
	 */
	protected abstract boolean doSynchronizeWithSCM() throws ScmException;

	/**
	 * Reads SCM history into the reading-history monitor. Failures are logged and printed but not
	 * rethrown, so the caller continues as if it succeeded.
	 */
	protected void scanChangeLog() {
		ProgressMonitor progress = repositorySynchState.getReadingSCMHistory();
		try {
			progress.setState(State.RUNNING);
			out.println("<P>");
			out.println("<STRONG>Reading SCM History...</STRONG>");
			out.flush();
			scmRepositoryManager.scanChangeLog(getRepository(), out, progress, forceScanChangeLog);
		} catch (Throwable ex) {
			log.error("Couldn't parse repository history (" + getRepository() + ")", ex);
			printlnBold(StringEscapeUtils.escapeHtml(ex.toString()));
		} finally {
			progress.setState(State.FINISHED);
		}
		// Written on both success and failure paths, after the monitor is finished.
		out.println("</BR>");
	}

	protected void printException(String msg, Throwable ex) {
		if (ex instanceof ScmException) {
			log.warn(ex.getClass() + "; " + msg, ex);
		} else {
			log.error(ex.getClass() + "; " + msg, ex);
		}
		// Exception text is HTML-escaped because the output is shown as HTML.
		out.println("<pre>" + StringEscapeUtils.escapeHtml(ex.toString()) + "</pre>");
		out.flush();

	}

	/**
	 * The message is not escaped here; callers must escape untrusted text.
	 */
	protected void printlnBold(String msg) {
		out.println("<BR><STRONG>" + msg + "</STRONG><BR>");
		out.flush();
	}

	public PrintWriter getOut() {
		return out;
	}

	/**
	 * Given a writer, output goes both to it and to the capture buffer via the tee; given null,
	 * only to the buffer.
	 */
	public final void setOut(PrintWriter out) {
		if (out == null) {
			this.out = new PrintWriter(outputBuffered);
		} else {
			this.out = new PrintWriter(new TeeWriter(out, outputBuffered));
		}
	}

	public String getOutputCaptured() {
		// Flushes first so text still held in the PrintWriter is included.
		out.flush();
		return outputBuffered.toString();
	}

	public final UserDto getUser() {
		return user;
	}

	public final void setUser(UserDto user) {
		this.user = user;
		repositorySynchState.setUser(user);
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	/**
	 * Uses the repository's project, so repository must be non-null when this fires.
	 */
	protected final void fireRepositorySynchronizedEvent(boolean success) {
		//publishes an event to notify about the repository (re-)synchronization
		eventMulticaster.fire(ScmRepositoryManager.Synchronized,
				new BaseEvent<>(false, repository, repository.getProject(), user, null, getResult(success)));
	}

	protected abstract SCMSynchResult getResult(boolean success);

	protected void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public boolean isRunSuccessful() {
		return runSuccessful;
	}

	public abstract String getDisplayName();


	/**
	 * find if there are any syncs or creations running on the selected repo.
	 * @param servletContext context to locate synch/create jobs on
	 * @param repo repo to find job
	 * @return the state of repository synchronization if it is running for the repository, or NULL if no job is running.
	 */
	public static RepositorySynchState getSynchronizationsRunning(ServletContext servletContext, ScmRepositoryDto repo) {
		// Checks the synchronization job first; a creation job is only looked up by name when no
		// synchronization is running for the repository.
		log.debug("Checking if repository synchronization is in progress for " + repo);
		RepositorySynchState repoSynchState = RepositorySyncJob.getState(servletContext, repo);
		if (repoSynchState != null) {
			log.debug("Repository synchronization is running");
			return repoSynchState;
		}

		repoSynchState = CreateRepositoryJob.getState(servletContext,repo.getName());
		if (repoSynchState != null) {
			log.debug("The repository is being created");
		}
		return repoSynchState;
	}

	/**
	 * find if a sync or creation job running on the selected repo has unfinished subtasks.
	 * @param context context to locate synch/create jobs on
	 * @param repository repo to find job
	 * @return true if a job running on the repo has unfinished subtasks.
	 *         false if all subtasks are finished, or there is no job on the repo.
	 */
	public static boolean hasNotFinishedSubtasks(ServletContext context, ScmRepositoryDto repository) {
		RepositorySynchState repoSynchState = getSynchronizationsRunning(context, repository);

		//nothing is running
		if (repoSynchState == null) {
			return false;
		}

		// Null subtasks are treated the same as all finished.
		List<ProgressMonitor> subTasks = repoSynchState.getSubTasks();
		//no subtasks
		if (subTasks == null) {
			return false;
		}

		//look into subtasks if all finished
		for (ProgressMonitor pm : subTasks) {
			// Any monitor not FINISHED counts, including ones never started.
			if (pm.getState() != State.FINISHED) {
				return true;
			}
		}
		return false;
	}

	public boolean isForceScanChangeLog() {
		return forceScanChangeLog;
	}

	public void setForceScanChangeLog(boolean forceScanChangeLog) {
		this.forceScanChangeLog = forceScanChangeLog;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}

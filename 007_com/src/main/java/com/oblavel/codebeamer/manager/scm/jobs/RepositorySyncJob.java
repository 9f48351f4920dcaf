/*
 * Synchronizes an existing repository with its SCM in the background. It can first load a dump
 * file, then synchronizes through ScmRepositoryManager and reads history depending on the
 * synchronization method, recording each step's progress in repositorySynchState.
 * synchronizeRepository is the entry from a request: it loads the repository, gives it a default
 * synchronization method, checks permission and schedules the job. Scheduling goes through a
 * BackgroundRunner keyed by repository id, which refuses a second run for the same id. When the
 * scheduler calls execute, the repository comes from the job data map and run then calls
 * runInternal.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.manager.util.ProgressMonitor.State;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Job that can run (with added logging) synchronizing a repository with the SCM.
 *
 */
public class RepositorySyncJob extends AbstractRepositorySynchJob {
	private static final Logger log = Logger.getLogger(RepositorySyncJob.class);
	private boolean forceParseSourceFiles;
	/**
	 * Only reported by getDumpFile while the file exists.
	 */
	private File dumpFile = null;

	/**
	 * Required for JobRunShell#run()
	 */
	public RepositorySyncJob() {
	}

	@SuppressWarnings("unchecked")
	public RepositorySyncJob(UserDto user, ScmRepositoryDto repository, PrintWriter out, boolean forceParseSourceFiles) {
		// A null out makes the base class buffer output only.
		super(repository, out, user);
		this.forceParseSourceFiles = forceParseSourceFiles;
	}

	@Override
	protected boolean runInternal() throws ScmException {
		// Only a stored repository with an id can be synchronized; returning false makes run fire
		// a failure event.
		if (repository == null || repository.getId() == null) {
			out.println("No repository is available");
			log.error("No repository is available");
			return false;
		}

		ProgressMonitor progress = repositorySynchState.getCreateRepositoryAndImportDump();
		if (getDumpFile() != null) {
			progress.setState(State.RUNNING);
			// dumpFile is non-null here because getDumpFile returned it.
			out.println("Loading repository from dump file <" + dumpFile.getName() + ">, size:" + getDumpFile().length());
			out.flush();

			try {
				scmRepositoryManager.loadDump(getUser(), repository, getDumpFile(), progress);
			} catch (Throwable ex) {
				String msg = "Failed to import dump file to repository <" + repository + ">, dump: <" + dumpFile + ">";
				log.warn(msg, ex);
				// The wrapped exception reaches run, which prints it; synchronization never
				// starts.
				throw new CodebeamerRuntimeException(msg + ", reason:" + ex.getMessage(), ex);
			}
		}
		// Also reached when there is no dump, so this subtask ends up FINISHED.
		progress.setState(State.FINISHED);

		// The name is escaped because the output is HTML.
		out.println("Synchronizing Repository \"<STRONG>" + StringEscapeUtils.escapeHtml(repository.getName()) + "</STRONG>\"...<BR>");
		out.flush();

		log.debug("Synchronizing repository (repository: " + repository + ")");
		// Returns false when doSynchronizeWithSCM threw; the error is already printed.
		boolean synchSuccess = super.synchronizeWithSCM();
		if (!synchSuccess) {
			log.warn("No synchronization was done (repository: " + repository + "), stop processing.");
			return false;
		}

		SafeStopWatch watch = new SafeStopWatch();
		watch.start("scanChangeLog");
		// History is read only when a synchronization method is set and there is no template id;
		// scan_change_log skips it, any other method scans.
		if (repository.getSynchronizationMethod() != null && repository.getTemplateId() == null) {
			if ("scan_change_log".equals(repository.getSynchronizationMethod())) {
				log.debug("Repository log is already scanned, skipping");
			} else {
				scanChangeLog();

				// Clean-up runs only for unmanaged repositories of the SUBVERSION type whose
				// method is not clone.
				if (!repository.isManagedRepository()
						&& repository.getType().equals(TrackerTypeDto.SUBVERSION)
						&& !"clone".equals(repository.getSynchronizationMethod())) {
					scmRepositoryManager.cleanUp(repository);
				}
			}
		}
		// The stopwatch times only the history step.
		watch.stop();
		log.info("Synchronized repository (" + repository + ") elapsed: " + watch.printTasksGrouped(true));
		return true;
	}

	@Override
	protected boolean doSynchronizeWithSCM() throws ScmException {
		// The checkout monitor is passed on, while synchronizeWithSCM sets it RUNNING and then
		// FINISHED around this call.
		scmRepositoryManager.synchronize(getRepository(), out, repositorySynchState.getSCMCheckout());
		return true;
	}

	/**
	 * TODO: is it really needed?
	 */
	public void setForceParseSourceFiles(boolean forceParseSourceFiles) {
		this.forceParseSourceFiles = forceParseSourceFiles;
	}

	@Override
	protected SCMSynchResult getResult(boolean success) {
		// Source code is always reported as present for a synchronization.
		return new SCMSynchResult(SCMSynchResult.CAUSE.SCM_SYNCHRONIZATION, success, getOutputCaptured(), true, repositorySynchState);
	}

	@Override
	public String getDisplayName() {
		// The name is escaped because the display name is shown in HTML messages.
		return "SCM synchronization for repository <b>" + StringEscapeUtils.escapeHtml(getRepository().getName()) + "</b>";
	}

	/**
	 * Starts the synchronization of the repository in background, if the user is allowed to.
	 * @param request
	 * @param user
	 * @param repositoryId
	 * @param dump dump file to load into the repository, may be null
	 * @return the repository, or null if no repository id was given or the repository was not found
	 */
	public static ScmRepositoryDto synchronizeRepository(HttpServletRequest request, UserDto user, Integer repositoryId, File dump) {
		if (repositoryId == null) {
			 //not set for synchro, skipping
			log.info("Skipping null repo");
			return null;
		}

		ScmRepositoryManager scmRepositoryManager = ControllerUtils.getSpringBean(request, null, ScmRepositoryManager.class);
		ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
		if (repo == null) {
			return null;
		}

		// Repositories without a method default to scan_change_log with a full history import; a
		// ReadOnlyDto is replaced by its clone before the setters run.
		if (repo.getSynchronizationMethod() == null) {
			if (repo instanceof ReadOnlyDto) {
				repo = repo.clone();
			}
			repo.setSynchronizationMethod("scan_change_log");
			repo.setIncrementalHistoryImport(false);
		}
		// When not permitted, no job is scheduled but the repository is still returned, so the
		// return value does not show whether a run started.
		if (scmRepositoryManager.canSynchronizeRepository(user, repo)) {
			ServletContext servletContext = request.getSession().getServletContext();
			RepositorySyncJob job = new RepositorySyncJob(user, repo, null, true);
			job.setDumpFile(dump);
			BackgroundRunner runner = createBackgroundRunner(servletContext, repo);
			// Returns false when a job for this id is running or scheduling fails; the runner has
			// already warned the user.
			boolean started = runner.runInBackground(job, request);
			log.info("Repository synchronization is " + (started ? "started" : "failed to start") + " for repository:" + repo);
		} else {
			log.info("Can not synchronize repository, user:" + user + ", repository:" + repo);
		}
		return repo;
	}

	@Override
	public Map buildJobDataMap() {
		Map map = super.buildJobDataMap();
		map.put("forceParseSourceFiles", forceParseSourceFiles);
		if (getDumpFile() != null) {
			// Only an existing dump is passed, as an absolute path string.
			map.put("dumpFile", getDumpFile().getAbsolutePath());
		}
		return map;
	}

	public void setDumpFile(File dumpFile) {
		this.dumpFile = dumpFile;
	}

	public File getDumpFile() {
		// A dump deleted after being set yields null, so runInternal skips loading it.
		if (dumpFile != null && dumpFile.exists()) {
			return dumpFile;
		}
		return null;
	}

	private static BackgroundRunner createBackgroundRunner(ServletContext servletContext, final ScmRepositoryDto repository) {
		return new BackgroundRunner<RepositorySyncJob>(servletContext, RepositorySyncJob.class) {
			@Override
			protected String getJobName() {
				// For repository id 42 the name ends in RepositorySyncJob- repository #42.
				return RepositorySyncJob.class.getName() + "- repository #" + repository.getId();
			}
		};
	}

	/**
	 * find job running on a repository
	 * @return the state of repository synchronization if it is running, or NULL if no job is running.
	 */
	public static RepositorySynchState getState(ServletContext servletContext, ScmRepositoryDto repository) {
		// Null when no synchronization job is running for this repository id.
		return createBackgroundRunner(servletContext, repository).getState();
	}

}

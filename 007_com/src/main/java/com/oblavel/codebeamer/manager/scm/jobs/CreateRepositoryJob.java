/*
 * Creates the SCM repository for a newly set-up project from the settings in a CreateProjectForm,
 * then checks it out and reads its history, writing HTML progress to out and subtask states into
 * repositorySynchState. The base run calls runInternal, which goes through
 * createRepositoryForProject. That method either registers an existing repository or builds a new
 * one from an uploaded dump or a template project. It then calls synchronizeWithSCM, creates the
 * source directory and scans the change log. Background runs go through a BackgroundRunner keyed
 * by repository name, so a second creation for the same name is refused while one runs, and
 * getState reads its state through the same key.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.manager.util.ProgressMonitor.State;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;

public class CreateRepositoryJob extends AbstractRepositorySynchJob implements Job, Runnable {
	
	private static final Logger logger = Logger.getLogger(CreateRepositoryJob.class);
	/**
	 * The no-argument constructor leaves this null, so setForm must be called before run, since
	 * nearly every step reads it.
	 */
	private CreateProjectForm form;

	/**
	 * Required for JobRunShell#run()
	 */
	public CreateRepositoryJob() {
	}

	/**
	 * No repository is set here, because createRepositoryForProject builds a new one; setUser also
	 * copies the user into repositorySynchState, and a null out means output is only buffered.
	 */
	public CreateRepositoryJob(CreateProjectForm form, ProjectDto project, PrintWriter out, UserDto user) {
		this.form = form;
		this.form.setProjectDto(project);
		setOut(out);
		setUser(user);
	}

	@Override
	protected boolean runInternal() throws Exception {
		boolean success = false;
		try {
			success = createRepositoryForProject();
		} finally {
			// Flushing in finally pushes whatever was written so far even when creation throws;
			// the exception then reaches run, which prints it and marks the run failed.
			out.flush();
		}
		return success;
	}

	private boolean createRepositoryForProject() throws Exception {
		try {
			boolean hasRepository = form.isWithSourceCode();
			if (!hasRepository) {
				logger.warn("Should not happen: project has no repository, it is unnecessary to start this job!");
				// Returning false makes run fire the synchronized event with success false.
				return false;
			}

			// This overwrites any repository that execute took from the job data map.
			repository = new ScmRepositoryDto();
			form.saveToRepository(repository);
			repository.setCreatedBy(getUser());

	        ProjectDto project = form.getProjectDto();
	        repository.setProject(project);

			// Managed repositories have no synch method and import their history incrementally
			if (repository.getType() != null && repository.isManagedRepository()) {
				repository.setSynchronizationMethod(null);
				repository.setIncrementalHistoryImport(true);
	        }

	        File upl = form.getUploadFile(getUser());
			ScmRepositoryController controller = scmRepositoryManager.getController(this.repository);
	        // FINISHED is set in finally, so the subtask ends even on an early return or
	        // exception, which hasNotFinishedSubtasks relies on.
	        ProgressMonitor progress = repositorySynchState.getCreateRepositoryAndImportDump();
			progress.setState(State.RUNNING);
			try {
				//TODO: move this code to scmRepositoryManager.create
				out.println("<strong>Copying files from repository . . . </strong>");
				out.flush();
				// An existing repository is registered without a dump file; createNewRepository
				// prints its own failures and returns false.
				if (!form.isCreateNewRepository()) {
					scmRepositoryManager.create(getUser(), this.repository, null);
				} else if (!createNewRepository(upl, controller, progress)) {
					return false;
				}
			} finally {
				progress.setState(State.FINISHED);
			}

			boolean success = synchronizeWithSCM();
			// synchronizeWithSCM has already printed any error, so this stops before the source
			// directory and history scan.
			if (!success) {
				return false;
			}

			File defaultProjectSourceDir = controller.getRepositorySourceDir(this.repository);
			// forceMkdir also creates missing parent directories.
			FileUtils.forceMkdir(defaultProjectSourceDir);

			// scanChangeLog catches and prints its own errors, so a history failure still lets
			// this method return true.
			super.scanChangeLog();
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on every exit path, including the early returns and exceptions, so the upload
			// conversation is always dropped.
			UploadStorage.getInstance().removeConversation(getUser(), form.getUploadConversationId());
		}

		return true;
	}

	private boolean createNewRepository(File dumpFile, ScmRepositoryController controller, ProgressMonitor progressMonitor) {
        try {
			String repositoryURL = "file://" + new File(controller.getRepositoryDir(), repository.getName()).getAbsolutePath().replace('\\', '/');
			repository.setRepositoryURL(repositoryURL);

			// These credentials are later passed to copyScmDirectoryStructure.
			form.setUser(String.valueOf(getUser().getId()));
			form.setPassword("#"); //placeholder password for server-side copying
			form.setCommitOnlyWithRole(true);

			ScmRepositoryDto templateRepo = null;
			if (form.isSourceCopied()) {
				Integer templateProjId = form.getTemplateProjId();
				List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(getUser(), templateProjId);
				// A template is used only when the template project has exactly one repository and
				// it is SVN; otherwise templateRepo stays null.
				if (repos != null && repos.size() == 1 && ScmRepositoryType.svn.name().equals(repos.get(0).getType().getName())) {
					templateRepo = repos.get(0);
				}
			}

			scmRepositoryManager.create(getUser(), this.repository, dumpFile, false, templateRepo, null, progressMonitor);

			if (form.isSourceCopied()) {
				List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(getUser(), form.getTemplateProjId());
				// The structure is copied from the first repository of the template project,
				// whatever its count or type.
				if (repos != null && repos.size() > 0) {
					scmRepositoryManager.copyScmDirectoryStructure(repos.get(0), repository, form.getUser(), form.getPassword());
				}
			}
			return true;
        } catch (Throwable bex) {
			// Any Throwable is printed and logged, and false stops createRepositoryForProject.
			printException(bex.toString(), bex);
        }
		return false;
	}

	/**
	 * Check out the repository, unless it is a managed SVN repository.
	 */
	@Override
	protected boolean doSynchronizeWithSCM() throws ScmException {
		ScmRepositoryDto repo = getRepository();
        if (!repository.isManagedRepository() || !ScmRepositoryType.svn.name().equals(repository.getType().getName())) {
			// Checkout failures propagate as ScmException, which synchronizeWithSCM turns into
			// false; otherwise the result is true.
			scmRepositoryManager.checkout(repo, out, null);
		}
		return true;
	}

	public void setForm(CreateProjectForm form) {
		this.form = form;
	}

	@Override
	protected SCMSynchResult getResult(boolean success) {
		// The captured output holds everything written to out during the run.
		return new SCMSynchResult(SCMSynchResult.CAUSE.PROJECT_CREATION, success, getOutputCaptured(), form.isWithSourceCode(), repositorySynchState);
	}

	@Override
	public String getDisplayName() {
		return "Creating and setting up " + form.getRepositoryName() + " repository.";
	}

	/**
	 * Run job in background
	 */
	public static boolean runInBackground(HttpServletRequest request, CreateProjectForm form, CreateRepositoryJob job) {
		ServletContext servletContext = request.getSession().getServletContext();
		// Returns false when a job for the same repository name is running or scheduling fails.
		BackgroundRunner runner = createBackgroundRunner(servletContext, form.getRepositoryName());
		return runner.runInBackground(job, request);
	}

	@Override
	public Map buildJobDataMap() {
		Map map = super.buildJobDataMap();
		// The form is added so the scheduler's JobDetail data map carries it next to the base
		// entries.
		map.put("form", form);
		return map;
	}

	private static BackgroundRunner createBackgroundRunner(ServletContext servletContext, final String repositoryName) {
		BackgroundRunner runner = new BackgroundRunner<CreateRepositoryJob>(servletContext, CreateRepositoryJob.class) {
			@Override
			protected String getJobName() {
				// For repository demo the name is
				// com.oblavel.codebeamer.manager.scm.jobs.CreateRepositoryJob- repository with
				// name:demo.
				return CreateRepositoryJob.class.getName() + "- repository with name:" + repositoryName;
			}
		};
		return runner;
	}

	/**
	 * find job running on a repository
	 * @return the state of repository creation if it is running, or NULL if no job is running.
	 */
	public static RepositorySynchState getState(ServletContext servletContext, final String repositoryName) {
		// A new runner is built only to compute the same job name; the result is null when no job
		// with that name is running.
		return createBackgroundRunner(servletContext, repositoryName).getState();
	}
}

/*
 * Creates the SCM repository of a newly created project from the project form, then checks it out
 * and reads its history, as one background job. setupProjectRepository builds the repository
 * record from the form and marks managed repositories for incremental import. It then either
 * creates a new repository, optionally from an uploaded dump and a template project's repository,
 * or registers an existing one, tracking that step in the shared state's monitor. After a
 * successful checkout it makes sure the source directory exists and scans the change log. The
 * uploaded file is destroyed at the end whatever the outcome, and static helpers schedule the job
 * keyed by project id and read its state.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.FlowPersistedMultipartFile;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;

/**
* Job for creating and setting up the SCM repository of a new project
 */
public class CreateRepositoryJob extends AbstractRepositorySynchJob implements Job, Runnable {
    private static final Logger logger = Logger.getLogger(CreateRepositoryJob.class);

    /**
     * Holds the user's settings for the new repository; the background runner copies it into the
     * job data map under "form".
     */
    private CreateProjectForm form;

    public CreateRepositoryJob() {
        super();
    }

    public CreateRepositoryJob(CreateProjectForm form, ProjectDto project, PrintWriter out, UserDto user) {
        this.form = form;
        // The project is stored on the form, and saveToRepository and getProjectDto later take it
        // from there; setUser also records the user on the shared state.
        form.setProjectDto(project);
        setOut(out);
        setUser(user);
    }

    /** {@inheritDoc} */
    protected boolean runInternal() throws Exception {
        boolean success = false;
        try {
            success = setupProjectRepository();
        } finally {
            // Flushed even when setup throws, so the partial log reaches the writer before run
            // reports the exception.
            out.flush();
        }
        return success;
    }

    private boolean setupProjectRepository() throws Exception {
        try {
        try {
            boolean hasRepository = form.isWithSourceCode();
            // Without source code nothing is created and the job reports failure.
            if ( ! hasRepository ) {
                logger.warn("Should not happen: project has no repository, it is unnecessary to start this job!");
                return false;
            }

            this.repository = new ScmRepositoryDto();

            form.saveToRepository(repository);
            repository.setCreatedBy(this.getUser());
            ProjectDto project = form.getProjectDto();
            repository.setProject(project);
            // Managed repositories get no synchronization method and incremental history import,
            // but only when a type is set.
            if (repository.getType() != null && repository.isManagedRepository()) {
                repository.setSynchronizationMethod(null);
                repository.setIncrementalHistoryImport(true);
            }

            FlowPersistedMultipartFile formFile = form.getUploadFile();
            // An empty upload counts as no upload, so no dump file is passed on for import.
            if (null != formFile && formFile.getSize() <= 0) {
                formFile = null;
            }

            ScmRepositoryController controller = this.scmRepositoryManager.getController(repository);
            ProgressMonitor progress = this.repositorySynchState.getCreateRepositoryAndImportDump();
            progress.setState(ProgressMonitor.State.RUNNING);
            try {
                this.out.println("<strong>Copying files from repository . . . </strong>");
                this.out.flush();
                // A new repository is created on the server, possibly seeded from the upload or a
                // template; otherwise only the record of an existing repository is created.
                if (form.isCreateNewRepository()) {
                    if (!createNewRepository(formFile, controller, progress)) {
                        return false;
                    }
                } else {
                    this.scmRepositoryManager.create( this.getUser(), repository);
                }
            } finally {
                // The creation monitor is FINISHED even after a failed creation or an exception,
                // so progress readers never see it stuck in RUNNING.
                progress.setState(ProgressMonitor.State.FINISHED);
            }

            // Checks out through doSynchronizeWithSCM and tracks it with the checkout monitor; the
            // history scan runs only when this returns true.
            boolean success = synchronizeWithSCM();
            if (success) {
                File defaultProjectSourceDir = controller.getRepositorySourceDir(repository);
                // forceMkdir throws an IOException if the directory cannot be created; that
                // reaches run, which prints it and fires the event with failure.
                FileUtils.forceMkdir(defaultProjectSourceDir);

                super.scanChangeLog();

                return true;

            }

            return false;

        } catch (Exception ex) {
            throw ex;
        }
        } finally {
            // This outer finally also runs on the early false returns, so the uploaded file is
            // destroyed on every path.
            if ( form.getUploadFile() != null )
                form.getUploadFile().destroy();
        }
    }

    private boolean createNewRepository(FlowPersistedMultipartFile formFile, ScmRepositoryController controller, ProgressMonitor progressMonitor) {
        try {
            String repositoryURL = "file://" +
                    new File(controller.getRepositoryDir(), repository.getName()).getAbsolutePath().replace('\\', '/');
            repository.setRepositoryURL(repositoryURL);
            // These form credentials are the values later passed to copyScmDirectoryStructure.
            this.form.setUser(String.valueOf(getUser().getId()));
            this.form.setPassword("#");
            this.form.setCommitOnlyWithRole(true);
            ScmRepositoryDto templateRepo = null;
            // A template repository is used for creation only when the template project has
            // exactly one repository and it is of type svn.
            if (this.form.isSourceCopied()) {
                // NumberUtils.createInteger returns null for a null id and throws
                // NumberFormatException for a non-numeric one; that exception is caught below.
                Integer templateProjId = NumberUtils.createInteger(this.form.getTemplateProjId());
                List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(getUser(), templateProjId);
                if (repos!=null && repos.size()==1 && ScmRepositoryType.svn.name().equals(repos.get(0).getType().getName()) ) {
                    templateRepo = repos.get(0);
                }
            }
            File dumpFile = null;
            if (formFile != null) {
                dumpFile = formFile.getPersistedFile();
            }
            scmRepositoryManager.create( this.getUser(), repository, dumpFile, templateRepo, progressMonitor);

            // Looks up repositories of the template project and copies the directory structure
            // from the first one found.
            if ( form.isSourceCopied() ) {
                Integer templateProjId = NumberUtils.createInteger(this.form.getTemplateProjId());
                List<ScmRepositoryDto> repos = scmRepositoryManager.findByProject(getUser(), templateProjId);
                if ( repos != null && repos.size() > 0 )
                    this.scmRepositoryManager.copyScmDirectoryStructure(repos.get(0), repository, this.form.getUser(), this.form.getPassword());
            }

            return true;
        } catch (Throwable bex) {
            printException(bex.toString(), bex);
            return false;
        }
    }

    /** {@inheritDoc} */
    protected boolean doSynchronizeWithSCM() throws ScmException {
        // Passes no progress monitor to the checkout; synchronizeWithSCM already drives the
        // checkout monitor around this call.
        this.scmRepositoryManager.checkout(getRepository(), this.out, null);
        return true;
    }


    public void setForm(CreateProjectForm form) {
        this.form = form;
    }

    /** {@inheritDoc} */
    @Override
    protected SCMSynchResult getResult(boolean success) {
        // The result carries the full captured log and whether the form asked for source code.
        return new SCMSynchResult(SCMSynchResult.CAUSE.PROJECT_CREATION,
                success,
                this.getOutputCaptured(), form
                .isWithSourceCode(),
                repositorySynchState);
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName() {
        return "Creating and setting up "+ form.getRepositoryName() +" repository.";
    }

    /**
     * Run this job in background, this means that the job will be started and the method returns immediately.
     *
     * @param servletContext the servlet context
     * @param request the http servlet request
     * @param out the output writer
     * @param form the create project form
     * @param user the user who invoked this job
     * @param project the project the repository is created for
     * @return true if the job could be queued, false otherwise
     */
    public static boolean runInBackground(ServletContext servletContext, HttpServletRequest request, PrintWriter out,
            CreateProjectForm form, UserDto user, ProjectDto project) {
        CreateRepositoryJob job = new CreateRepositoryJob(form, project, out, user);
        BackgroundRunner runner = createBackgroundRunner();
        // The project is the job target, so the job name, and with it the already-running check,
        // is per project.
        return runner.runInBackground(job, project, servletContext, request);
    }

    private static BackgroundRunner createBackgroundRunner() {
        // Adds the form to the data map and names the job after the target id; getState builds the
        // same runner, so both sides compute the same name.
        BackgroundRunner runner = new BackgroundRunner<CreateRepositoryJob>(){
            @Override
            public Map getJobDataMap(CreateRepositoryJob job) {
                Map map = super.getJobDataMap(job);
                map.put("form", job.form);
                return map;
            }

            @Override
            protected String getJobName(IdentifiableDto jobTarget) {
                return CreateRepositoryJob.class.getName() + "-" + jobTarget.getId();
            }
        };
        return runner;
    }


    public static RepositorySynchState getState(ServletContext servletContext, ProjectDto project) {
        BackgroundRunner runner = createBackgroundRunner();
        // Returns null when no creation job for this project is executing.
        return (RepositorySynchState) runner.getState(servletContext, project, CreateRepositoryJob.class);
    }

}

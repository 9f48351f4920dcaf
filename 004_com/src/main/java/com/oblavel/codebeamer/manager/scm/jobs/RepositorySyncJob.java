package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.scm.ScmException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * This job synchronizes an SCM repository and scans its change log.
 * It can be run in the background as a Quartz job or directly.
 */

public class RepositorySyncJob extends AbstractRepositorySynchJob implements Runnable {
    private static final Logger log = Logger.getLogger(RepositorySyncJob.class);

    private boolean forceParseSourceFiles;
	private boolean hasSCMChanges;

    public RepositorySyncJob() {
        super();
    }

    public RepositorySyncJob(UserDto user, ScmRepositoryDto repository, PrintWriter out, boolean forceParseSourceFiles, Date lastRunDate) {
        super(repository, out, user);

        this.forceParseSourceFiles = forceParseSourceFiles;
    }

    /** {@inheritDoc} */
    protected boolean runInternal() {
        // Both a repository and its id are needed; otherwise nothing is synchronized and false is
        // returned.
        if ( this.repository != null && this.repository.getId() != null ) {

            this.out.println("Synchronizing Repository \"<STRONG>"+ StringEscapeUtils.escapeHtml(repository.getName()) +"</STRONG>\"...<BR>");
            this.out.flush();
            long beginTime = System.currentTimeMillis();
            log.debug("Synchronizing repository (repository: " + this.repository + ")");

            boolean synchSuccess = super.synchronizeWithSCM();
            if(!synchSuccess) {
                log.warn("No synchronization was done (repository: " + this.repository +"), stop processing.");
                return false;
            }

            // History is scanned only for repositories that have a synchronization method and no
            // parent.
            if ( repository.getSynchronizationMethod() != null && repository.getParentId() == null ) {
                super.scanChangeLog();
                hasSCMChanges = repositorySynchState.getReadingSCMHistory().getCounter() > 0;
            }

            long endTime = System.currentTimeMillis();
            // Seconds are counted by integer division, so 1999 ms shows as 1 sec.
            log.info("Synchronized repository (" + this.repository + ") elapsed: " + NumberFormat.getInstance().format((endTime - beginTime)/1000) + " sec.");

            return true;
        } else {
            this.out.println("No repository is available");
            log.error("No repository is available");

            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doSynchronizeWithSCM() throws ScmException {
		// Progress is reported through the checkout monitor that synchronizeWithSCM sets RUNNING
		// and FINISHED.
		this.scmRepositoryManager.synchronize(this.getRepository(), this.out, this.repositorySynchState.getSCMCheckout());
		return true;
    }

    public void setForceParseSourceFiles(boolean forceParseSourceFiles) {
        this.forceParseSourceFiles = forceParseSourceFiles;
    }

    /** {@inheritDoc} */
    @Override
    protected SCMSynchResult getResult(boolean success) {
        return new SCMSynchResult(SCMSynchResult.CAUSE.SCM_SYNCHRONIZATION, success, this.getOutputCaptured(), true, repositorySynchState);
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName() {
        return "SCM synchronization for repository <b>"+ StringEscapeUtils.escapeHtml(getRepository().getName()) +"</b>";
    }

    /**
     * Synchronizes the repository in the current thread (called from the build job).
     *
     * @return the hasSCMChanges flag of the job
     * @throws IOException
     */
    public static boolean repositorySyncForBuild(final UserDto user, final ScmRepositoryDto repo, final PrintWriter out, final boolean forceParseSourceFiles, final Date lastRunDate, final ApplicationContext ctx) throws IOException {
        // Overrides the result cause to BUILD so listeners can tell a build sync from others.
        RepositorySyncJob job = new RepositorySyncJob(user, repo, out, forceParseSourceFiles, lastRunDate) {
            @Override
            protected SCMSynchResult getResult(boolean success) {
                return new SCMSynchResult(SCMSynchResult.CAUSE.BUILD, success, this.getOutputCaptured(), true, repositorySynchState);
            }
        };
        ControllerUtils.autoWire(job, ctx);

        job.run();

		return job.hasSCMChanges;
    }


    /**
	 * Run this job in background, this means that the job will be started and the method returns immediately.
	 * @param servletContext the servlet context
	 * @param request the http servlet request
	 * @param user the user who invoked this synchronization
	 * @param repository the repository to synchronize
	 * @param out the output writer
	 * @param forceParseSourceFiles passed to the job as its forceParseSourceFiles setting
	 * @return true if the synchronization could be queued, false otherwise
	 */
	public static boolean runInBackground(ServletContext servletContext, HttpServletRequest request, UserDto user, ScmRepositoryDto repository,
			PrintWriter out, boolean forceParseSourceFiles) {
		RepositorySyncJob job = new RepositorySyncJob(user, repository, out, forceParseSourceFiles, null);
		BackgroundRunner runner = createBackgroundRunner();
		return runner.runInBackground(job, repository, servletContext, request);
	}


	private static BackgroundRunner createBackgroundRunner() {
		// The job name is the class name plus the repository id, which keeps one sync per
		// repository.
		BackgroundRunner runner = new BackgroundRunner<RepositorySyncJob>(){
			@Override
			public Map getJobDataMap(RepositorySyncJob job) {
				Map map = super.getJobDataMap(job);
				map.put("forceParseSourceFiles", job.forceParseSourceFiles);
				return map;
			}

			@Override
			protected String getJobName(IdentifiableDto jobTarget) {
				return RepositorySyncJob.class.getName() + "-" + jobTarget.getId();
			}
		};
		return runner;
	}


	public static RepositorySynchState getState(ServletContext servletContext, ScmRepositoryDto repository) {
		return (RepositorySynchState) createBackgroundRunner().getState(servletContext, repository, RepositorySyncJob.class);
	}

}

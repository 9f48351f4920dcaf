/*
 * Runs one repository synchronization, either as a Quartz job or directly as a Runnable, and
 * reports how it went as an event. execute takes the repository from the job data map and calls
 * run. run lowers the thread priority, hands the work to the subclass's runInternal, then fires a
 * Synchronized event carrying the subclass's result. Subclasses build their work from
 * synchronizeWithSCM and scanChangeLog, which wrap the abstract doSynchronizeWithSCM and the
 * manager's change-log scan in progress monitors kept in the shared repositorySynchState. All HTML
 * progress text goes through out, which also feeds an in-memory buffer, so the captured log can be
 * put into the result.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.utils.TeeWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This job contains the common code for synchronizing the repository
 */
public abstract class AbstractRepositorySynchJob implements Job, Runnable {
    private static final Logger log = Logger.getLogger(AbstractRepositorySynchJob.class);

    protected ScmChangeSetDao scmChangeSetDao;
	protected Indexer indexer;

    /**
     * Set only through setOut, and every print helper writes to it, so it has to be set before run
     * or either scan step is called.
     */
    protected PrintWriter out;
	
	/**
	 * Receives every character written through out, whether or not a caller writer was given, so
	 * getOutputCaptured returns the whole log.
	 */
	private StringWriter outputBuffered = new StringWriter();
	
    protected ScmRepositoryDto repository;

    private UserDto user;

    @Autowired
    protected ScmRepositoryManager scmRepositoryManager;

    /**
     * Holds the progress monitor of each phase; execute publishes it as the Quartz result, so
     * getState lookups from other threads read it while the job runs.
     */
    protected RepositorySynchState repositorySynchState = new RepositorySynchState();

	private EventMulticaster eventMulticaster;

    /**
     * When false, run skips the Synchronized event on both success and failure.
     */
    protected boolean fireNotificationEvent = true;

    public AbstractRepositorySynchJob() {
    	super();
    }

    public AbstractRepositorySynchJob(ScmRepositoryDto repository, PrintWriter out, UserDto user) {
        super();
        setOut(out);
        setRepository(repository);
        this.user = user;
    }

    final public void execute(JobExecutionContext context) throws JobExecutionException {
        // Set before any work starts, so a lookup of the running job already finds the live state.
        context.setResult(repositorySynchState);

        // The repository is read from the job data map under the key BackgroundRunner writes, and
        // it replaces any repository given to a constructor.
        ScmRepositoryDto repository = (ScmRepositoryDto) context.getJobDetail().getJobDataMap().get("repository");
        this.setRepository(repository);
        run();
    }


	public final void run() {
        boolean success = false;
        try {
            // Lowered so the sync yields CPU to other threads; the finally restores normal
            // priority because the same thread may be reused afterwards.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            success = runInternal();
        } catch (Throwable th) {
            printException("Unexpected exception", th);
            success = false; //for safety
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }

        if (fireNotificationEvent) {
            fireRepositorySynchronizedEvent(success);
        }
    }

    protected abstract boolean runInternal() throws Exception;

    /**
     * Synchronizes with the SCM, tracking the progress of the checkout.
     * @return true on success, false if the synchronization failed
     */
    protected boolean synchronizeWithSCM() {
        // The checkout monitor goes to RUNNING and then always to FINISHED, even on failure; any
        // throwable is logged and printed and the method returns false.
        ProgressMonitor progress = repositorySynchState.getSCMCheckout();
        try {
            progress.setState(ProgressMonitor.State.RUNNING);
            return doSynchronizeWithSCM();
        } catch (Throwable ex) {
            String msg = "Couldn't synchronize with repository (" + repository + ")";
            printException(msg, ex );
        } finally {
            progress.setState(ProgressMonitor.State.FINISHED);
        }
        return false;
    }

    /**
     * fetches from SCM.
     * @return success true on success, false otherwise
     * @throws ScmException
     */
    protected abstract boolean doSynchronizeWithSCM() throws ScmException;


    /**
     * Scans the SCM change log.
     */
    protected void scanChangeLog() {
        ProgressMonitor progress = repositorySynchState.getReadingSCMHistory();
        try {
            progress.setState(ProgressMonitor.State.RUNNING);
            out.println("<P>");
            out.println("<STRONG>Reading SCM History...</STRONG>");
            out.flush();
            // The manager reports scan progress into this monitor, and RepositorySyncJob reads its
            // counter to decide whether there were changes.
            scmRepositoryManager.scanChangeLog(getRepository(), out, progress);
        } catch(Throwable ex) {
            log.error("Couldn't parse repository history ("+ getRepository() +")", ex);
             printlnBold(StringEscapeUtils.escapeHtml(ex.toString()));
        } finally {
            progress.setState(ProgressMonitor.State.FINISHED);
        }
        out.println("</BR>");
    }

    protected void printException(String msg, Throwable ex) {
        // ScmException is logged as a warning and anything else as an error; the text is
        // HTML-escaped before it goes into the pre block.
        if (ex instanceof ScmException) {
            log.warn(ex.getClass() + "; " + msg, ex);
        } else {
            log.error(ex.getClass() + "; " + msg, ex);
        }
        out.println("<pre>"+ StringEscapeUtils.escapeHtml(ex.toString()) +"</pre>");
        out.flush();
    }

    protected void printlnBold(String msg) {
        out.println("<BR><STRONG>"+ msg +"</STRONG><BR>");
        out.flush();
    }

    public PrintWriter getOut() {
        return out;
    }

    /**
     * A null writer sends output only to the buffer; otherwise the caller's writer and the buffer
     * are both wrapped in a TeeWriter.
     */
    final public void setOut(PrintWriter out) {
        if (null == out) {
            this.out = new PrintWriter(outputBuffered);
        } else {
            this.out = new PrintWriter(new TeeWriter(out, this.outputBuffered));
        }
    }

    public String getOutputCaptured() {
        // Flushes first, so text still held in out's buffer reaches outputBuffered.
        out.flush();
        return outputBuffered.toString();
    }

    /**
     * The user who started the synchronization, may be null.
     */
    final public UserDto getUser() {
        return this.user;
    }

    final public void setUser(UserDto user) {
        this.user = user;
        // Also stored on the state, so readers of a running job's state can see who started it.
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
	
	final protected void fireRepositorySynchronizedEvent(boolean success) {
		// Needs the multicaster to be set and the repository to be non-null; getResult is called
		// here, after all the work, so the captured output is complete.
		eventMulticaster.fire(ScmRepositoryManager.Synchronized,
				new BaseEvent<>(false, repository, repository.getProject(), user, null, getResult(success)));
	}

    /**
     * @return Never null
     */
	protected abstract SCMSynchResult getResult(boolean success);

    protected void setRepository(ScmRepositoryDto repository) {
    	this.repository = repository;
    }

    protected ScmRepositoryDto getRepository() {
    	return this.repository;
    }

    /**
     * checks if there's a RepositorySyncJob running for the given repo, or a CreateRepositoryJob for its project
     * @return progress states, null if synch is not running
     */
    public static RepositorySynchState getSynchronizationsRunning(ServletContext servletContext, ScmRepositoryDto repo) {
    	// A running sync for the repository is checked first, then a creation job for its project;
    	// one lookup is keyed by the repository id and the other by the project id.
    	log.debug("Checking if repository synchronization is in progress for " + repo);
    	RepositorySynchState repoSynchState = RepositorySyncJob.getState(servletContext, repo);
        if (null != repoSynchState) {
    		log.debug("Repository synchronization is running");
        	return repoSynchState;
        }

    	repoSynchState = CreateRepositoryJob.getState(servletContext, repo.getProject());
        if (null != repoSynchState) {
    		log.debug("Project is still being created and repository is being synchronized");
        }
        return repoSynchState;
    }

    /**
     * returns true if the job (repository sync or createProject job) has not finished subtasks
     */
    public static boolean hasNotFinishedSubtasks(ServletContext context, ScmRepositoryDto repository) {
        // Returns true as soon as one sub-task monitor is not FINISHED; for example, checkout
        // FINISHED and history RUNNING gives true. No running job, or null sub-tasks, gives false.
        RepositorySynchState repoSynchState = getSynchronizationsRunning(context, repository);
        if ( repoSynchState != null ) {
            List<ProgressMonitor> subTasks = repoSynchState.getSubTasks();
            if ( subTasks != null ) {
                for (ProgressMonitor pm : subTasks) {
                    if ( pm.getState() != ProgressMonitor.State.FINISHED )
                        return true;
                }
            }
        }
        return false;
    }

    public abstract String getDisplayName();


}

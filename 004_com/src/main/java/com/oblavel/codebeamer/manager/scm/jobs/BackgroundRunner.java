/*
 * Starts an AbstractRepositorySynchJob subclass once through the Quartz scheduler, refuses to
 * start a second one for the same target, and looks up the state of a running one. Each job is
 * matched by a JobDetail named by the subclass's getJobName for the target, in the DEFAULT group.
 * Running checks and state lookups therefore find a job only when they build the same name. The
 * job's repository, writer and user are copied into the job data map, which subclasses extend,
 * because the scheduler runs a new instance of the job class that reads its inputs from that map.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

/**
* Schedules a synchronization with SCM in the background.
 */
abstract class BackgroundRunner<T extends AbstractRepositorySynchJob> {
    private static final Logger logger = Logger.getLogger(BackgroundRunner.class);

    public BackgroundRunner() {
    }



    /**
     * The "repository" key is the one AbstractRepositorySynchJob.execute reads back; the map is
     * raw, so values of any type can be added.
     */
    public Map getJobDataMap(T job) {
        Map jobData = new HashMap();
        jobData.put("repository", job.getRepository());
        jobData.put("out", job.getOut());
        jobData.put("user", job.getUser());
        return jobData;
    }

    public boolean isRunning(ServletContext servletContext, T job, IdentifiableDto jobTarget) throws SchedulerException {
        JobExecutionContext context = findJobExecutionContext(servletContext, job.getClass(), jobTarget);
        return context != null;
    }

    private JobExecutionContext findJobExecutionContext(ServletContext servletContext,
            Class<? extends Job> jobClass, IdentifiableDto jobTarget) throws SchedulerException {
        // A new JobDetail with the same name and group is built only to match against the jobs
        // currently executing.
        JobDetail jobDetail = getJobDetail(jobClass, jobTarget);
        ScheduleStarter scheduleStarter = new ScheduleStarter(servletContext);
        JobExecutionContext context = scheduleStarter.findJobExecutionContext(jobDetail);
        return context;
    }

    /**
     * Returns false, with a warning shown on the request when there is one, if a job with the same
     * name is already executing. The data map is filled and the job started only after that check.
     * On SchedulerException the job's writer is closed and false is returned.
     */
    public boolean runInBackground(T job, IdentifiableDto jobTarget, ServletContext servletContext, HttpServletRequest request) {
        try {
            JobDetail jobDetail = getJobDetail(job.getClass(), jobTarget);
            ScheduleStarter scheduleStarter = new ScheduleStarter(servletContext);
            JobExecutionContext context = scheduleStarter.findJobExecutionContext(jobDetail);
            if ( context != null ) {
                logger.warn("Job "+ job.getDisplayName() + " is already running, skipping run");
                if ( request != null ) {
                    String msg = job.getDisplayName() + " is already running, please wait";
                    GlobalMessages.getInstance(request).warn(msg);
                }
                return false;
            }
            jobDetail.getJobDataMap().putAll(getJobDataMap(job));
            runNowInBackground(servletContext, jobDetail);
            return true;
        } catch (SchedulerException ex) {
            String msg = "Scheduling "+ job.getDisplayName() +" job has failed!";
            logger.warn(msg, ex);
            if ( request != null ) {
                GlobalMessages.getInstance(request).error( msg + "<br/>Cause:" + ex.getMessage(), ex );
            }
            if ( job.getOut() != null ) {
                job.getOut().close();
            }
        }
        return false;
    }

    protected abstract String getJobName(IdentifiableDto jobTarget);


    private static void runNowInBackground(ServletContext servletContext, JobDetail jobDetail) throws SchedulerException {
        logger.info("Scheduling job for running now:" + jobDetail);
        ScheduleStarter scheduleStarter = new ScheduleStarter(servletContext);
        scheduleStarter.runJobOnce( jobDetail);
    }

    private JobDetail getJobDetail(Class jobClass, IdentifiableDto project) {
        String jobName = getJobName(project);
        // The group is fixed, so the name alone separates jobs; for example, a project with id 5
        // gives the name ending in "CreateRepositoryJob-5".
        JobDetail jobDetail = new JobDetail(jobName, "DEFAULT" , jobClass);
        return jobDetail;
    }

    /**
     * Returns the object the running job set as its result, or null if none is executing;
     * scheduler errors are turned into a CodebeamerRuntimeException.
     */
    public Object getState(ServletContext servletContext, IdentifiableDto identifiable, Class jobClass) {
        JobExecutionContext ctx;
        try {
            ctx = findJobExecutionContext(servletContext, jobClass, identifiable);
            if ( ctx == null ) {
                return null;
            }
            return ctx.getResult();
        } catch (SchedulerException ex) {
            logger.warn("Can not determine if job is running for " + identifiable + ", because exception.", ex);
            throw new CodebeamerRuntimeException(ex);
        }
    }
}

/*
 * Registers job classes with one scheduler shared by the whole process through a static field,
 * which getScheduler creates on first use, fits with an AutowiringSpringBeanJobFactory for the
 * servlet context of that first call, and starts. Each job and its trigger are named after the job
 * class's full name in the default group, so there is one schedule per class and setting it up
 * again replaces the old one. An instance carries a servlet context plus optional extra job data
 * that is copied into each job it schedules. Instance methods return early, or return null, when
 * getScheduler yields no scheduler, and shutdownScheduler clears the field so the next
 * getScheduler builds a fresh one.
 */
package com.oblavel.codebeamer.utils.scheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleStarter {
  private static final Logger logger = Logger.getLogger(ScheduleStarter.class);

  /**
   * The one shared scheduler; null until the first getScheduler call and again after a successful
   * shutdownScheduler.
   */
  private static Scheduler _scheduler = null;

  private ServletContext context;
  /**
   * Extra entries for the job data of each job set up by setupPeriodicalJob; they are added after
   * the "servletContext" entry, so a key of that name here replaces it.
   */
  private Map      jobDataMap;

  public ScheduleStarter(HttpServletRequest request) {
    this(request.getSession().getServletContext());
  }

  public ScheduleStarter(ServletContext context) {
    this.context = context;
  }

  public Map getJobDataMap() {
    return jobDataMap;
  }

  public void setJobDataMap(Map jobDataMap) {
    this.jobDataMap = jobDataMap;
  }

  public void setupPeriodicalJob(Class<? extends Job> jobClass, long period, boolean runNow) throws SchedulerException {
    // The period serves as the delay too, both in seconds: a period of 60 first fires 60 seconds
    // from now, then every 60 seconds.
    setupPeriodicalJob(jobClass, new Date(), period, period, runNow);
  }

  public void setupPeriodicalJob(Class<? extends Job> jobClass, long delay, long period, boolean runNow) throws SchedulerException {
    setupPeriodicalJob(jobClass, new Date(), delay, period, runNow);
  }

  /**
   * Delay and period are in seconds; a null start_at or a period of zero or less still removes the
   * existing trigger but schedules nothing, which makes such a call a way to stop a job.
   */
  public void setupPeriodicalJob(Class<? extends Job> jobClass, Date start_at, long delay, long period, boolean runNow) throws SchedulerException {
    Scheduler scheduler = getScheduler(context);
    if (scheduler == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Setting up periodical build for <" + jobClass + "> job, will start at <" + start_at + ">, delay=" + delay + ", period=" + period + ", runNow=" + runNow);
    }

    String trigger_name = getTriggerName(jobClass);
    String job_name = getJobName(jobClass);

    // Drops the trigger left by an earlier call for the same class, so each call replaces the
    // schedule instead of adding a second; false when there was none.
    boolean unscheduled = scheduler.unscheduleJob(trigger_name, Scheduler.DEFAULT_GROUP);
    logger.info(trigger_name + " unscheduled: " + unscheduled);

    if ((start_at != null) && (period > 0L)) {
      Calendar startAt = Calendar.getInstance();
      startAt.setTime(start_at);

      // Example: start_at now and delay 30 gives a first fire 30 seconds from now.
      startAt.add(Calendar.SECOND, (int)delay);
      // No end time and unlimited repeats; the interval goes from seconds to milliseconds, so
      // period 60 repeats every 60000 ms.
      Trigger trigger = new SimpleTrigger(trigger_name, Scheduler.DEFAULT_GROUP, startAt.getTime(), null, SimpleTrigger.REPEAT_INDEFINITELY, period * 1000L);
      JobDetail jobDetail = new JobDetail(job_name, Scheduler.DEFAULT_GROUP, jobClass);

      JobDataMap jobData = jobDetail.getJobDataMap();
      // AutowiringSpringBeanJobFactory.newJob copies job data into bean properties, so a job with
      // a servletContext property receives this context.
      jobData.put("servletContext", context);
      if (jobDataMap != null) {
        jobData.putAll(jobDataMap);
      }

      scheduler.scheduleJob(jobDetail, trigger);
      logger.info("Execute " + trigger_name + " at: " + trigger.getNextFireTime());

      // Fires one extra run straight away through a trigger that is not stored, independent of the
      // scheduled first fire time.
      if (runNow) {
        runJobNow(jobClass);
      }
    } else {
      logger.info(trigger_name + " is not started, because period is " + period + ", start date is:" + start_at);
    }
  }
  
  private String getJobName(Class<? extends Job> jobClass) {
    return jobClass.getName();
  }
  
  private String getTriggerName(Class<? extends Job> jobClass) {
    return jobClass.getName();
  }

  private void runJobNow(Class<? extends Job> jobClass) throws SchedulerException {
     Scheduler scheduler = getScheduler(context);
     if (scheduler == null) {
       return;
     }
     String job_name = getJobName(jobClass);
     // Fires the stored job once with a trigger that is not stored; the job keeps its own job data
     // for that run.
     scheduler.triggerJobWithVolatileTrigger(job_name, Scheduler.DEFAULT_GROUP);
  }

  /**
   * Data is passed with the one-off trigger only when newData is non-empty; then the job must
   * already be scheduled, otherwise nothing runs. The stored job keeps its own data.
   */
  public void runJobNow(Class<? extends Job> jobClass, Map newData) throws SchedulerException {
    Scheduler scheduler = getScheduler(context);
    if (scheduler == null) {
      return;
    }
    
    if (newData != null && !newData.isEmpty()) {
      // Null when the class was never scheduled, in which case the given data has no job to run
      // with and is dropped.
      JobDetail jobDetail = scheduler.getJobDetail(getJobName(jobClass), Scheduler.DEFAULT_GROUP);
      if (jobDetail == null) {
        logger.info("Can not find scheduled job :" + jobClass + ", skipping.");
        return;
      }
      
      // Per newJob in the job factory, trigger data is applied after job data, so keys in newData
      // win over the stored ones for this run only.
      scheduler.triggerJobWithVolatileTrigger(jobDetail.getName(), jobDetail.getGroup(), new JobDataMap(newData));
      return;
    }
    
    // Null or empty data falls back to a plain immediate run.
    runJobNow(jobClass);
  }
  
  /**
   * Null when there is no scheduler or no trigger for the class, for example if it was never set
   * up or its period was zero or less.
   */
  public Date getNextScheduleTime(Class<? extends Job> jobClass) throws SchedulerException {
    Scheduler scheduler = getScheduler(context);
    String trigger_name = getTriggerName(jobClass);
    
    Trigger trigger = null;
    if (scheduler != null) {
      trigger = scheduler.getTrigger(trigger_name, Scheduler.DEFAULT_GROUP);
    }
    
    return trigger == null ? null : trigger.getNextFireTime();
  }

  /**
   * Durability lets the job be stored without any trigger and keeps it stored after it runs;
   * addJob with replace true overwrites a stored job of the same name and group, and triggerJob
   * then runs it immediately.
   */
  public void runJobOnce(JobDetail jobDetail) throws SchedulerException {
     Scheduler scheduler = getScheduler(context);
     if (scheduler == null) {
       return;
     }
     
     jobDetail.setDurability(true);
     scheduler.addJob(jobDetail, true);
     scheduler.triggerJob(jobDetail.getName(), jobDetail.getGroup());
  }
  
  public JobExecutionContext findJobExecutionContext(JobDetail jobDetail) throws SchedulerException {
    Scheduler scheduler = getScheduler(context);
    if (scheduler == null) {
      return null;
    }
    
    try {
      // Looks only at jobs running at this moment and matches by JobDetail equality; null when no
      // such run is in progress.
      for (Object object : scheduler.getCurrentlyExecutingJobs()) {
        JobExecutionContext ctx = (JobExecutionContext)object;
        
        if (jobDetail.equals(ctx.getJobDetail())) {
          return ctx;
        }
      }
    
    } catch (SchedulerException ex) {
      logger.warn("Can not find job execution-context for " + jobDetail, ex);
      throw ex;
    }
    
    return null;
  }

  /**
   * After a shutdown the field is cleared so the next getScheduler creates and starts a new
   * scheduler; if shutdown throws, the old scheduler stays in the field.
   */
  public static void shutdownScheduler() {
    if (_scheduler != null) {
      try {
        _scheduler.shutdown();
        
        try {
          Thread.sleep(1000);
        } catch (Exception ex) {
          // ignore
        }
        _scheduler = null;

      } catch (SchedulerException e) {
        logger.error("SchedulerException", e);
      }
    }
  }

  /**
   * The servlet context is used only when the scheduler is first created; later calls ignore their
   * argument. On failure the error is only logged, so the result can be null.
   */
  public static Scheduler getScheduler(ServletContext servletContext) {
    if (_scheduler == null) {
      try {
        logger.info("Starting/creating scheduler");

        _scheduler = StdSchedulerFactory.getDefaultScheduler();

        // auto-wiring
        AutowiringSpringBeanJobFactory jobFactory = new AutowiringSpringBeanJobFactory();
        jobFactory.setServletContext(servletContext);
        // Set before start so every job instance the scheduler creates goes through the autowiring
        // factory.
        _scheduler.setJobFactory(jobFactory);

        _scheduler.start();

      } catch (SchedulerException ex) {
        logger.error("SchedulerException", ex);
      }
    }
    
    return _scheduler;
  }

  public Scheduler getScheduler() {
    return getScheduler(context);
  }

  public static Scheduler getScheduler(HttpServletRequest request) {
    return getScheduler(request.getSession().getServletContext());
  }
}

/*
 * Runs periodic monitoring with Quartz. init schedules three repeating jobs on the monitoring
 * scheduler, each starting one minute later, and each job class calls back into the single static
 * instance. One job lets every ScheduledDataCollector bean collect data. Another gathers lists
 * from every MonitoringDataProvider bean and stores them through MonitoringDao. The third deletes
 * data older than the configured time to live. Because the jobs use the static instance, its
 * autowired fields must be set on that object before the first trigger fires.
 */
package com.oblavel.codebeamer.controller.support.monitoring;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.monitoring.provider.MonitoringDataProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.ScheduledDataCollector;
import com.oblavel.codebeamer.persistence.dao.MonitoringDao;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class MonitoringSupport {

    private static final Logger logger = Logger.getLogger(MonitoringSupport.class);

    /**
     * Created eagerly and returned by getInstance; the nested jobs reach the DAO and the context
     * only through this object.
     */
    private static final MonitoringSupport instance = new MonitoringSupport();

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private MonitoringDao monitoringDao;
    @Autowired
    @Qualifier("monitoringQuartzScheduler")
    private Scheduler monitoringScheduler;

    public MonitoringSupport() {

    }

    public void init() {
	{
	    // Repeats every 5 s without end (a repeat count of -1). All three triggers start one
	    // minute after init.
	    SimpleTrigger scheduledTrigger = new SimpleTrigger();
	    scheduledTrigger.setRepeatInterval(5 * 1000);
	    scheduledTrigger.setRepeatCount(-1);
	    Calendar scheduledStart = Calendar.getInstance();
	    scheduledStart.add(Calendar.MINUTE, 1);
	    scheduledTrigger.setStartTime(scheduledStart.getTime());
	    scheduledTrigger.setName("monitoring-scheduled-info-gathering");

	    // Job and trigger share a name. Scheduling it again raises ObjectAlreadyExistsException,
	    // which is only logged, so calling init a second time keeps the existing job.
	    JobDetail scheduledJob = new JobDetail("monitoring-scheduled-info-gathering", MonitoringScheduledDataCollectorJob.class);

	    try {
		monitoringScheduler.scheduleJob(scheduledJob, scheduledTrigger);
	    } catch(ObjectAlreadyExistsException e) {
		logger.debug("Monitoring job (monitoring-scheduled-info-gathering) is already registered");
	    } catch(SchedulerException e) {
		logger.error("It is not possible to start monitoring job: " + e.getMessage(), e);
	    }
	}
	{
	    SimpleTrigger gatherTrigger = new SimpleTrigger();
	    // The interval is gatherInterval seconds converted to milliseconds; the default 60 gives
	    // 60,000 ms. The value is read once here, so a later change does not reach this trigger
	    // while it stays registered.
	    gatherTrigger.setRepeatInterval(1000 * Config.getMonitoringConfig().getGatherInterval());
	    gatherTrigger.setRepeatCount(-1);
	    Calendar gatherStart = Calendar.getInstance();
	    gatherStart.add(Calendar.MINUTE, 1);
	    gatherTrigger.setStartTime(gatherStart.getTime());
	    gatherTrigger.setName("monitoring-info-gathering");

	    JobDetail gatherJob = new JobDetail("monitoring-info-gathering", MonitoringJob.class);

	    try {
		monitoringScheduler.scheduleJob(gatherJob, gatherTrigger);
	    } catch(ObjectAlreadyExistsException e) {
		logger.debug("Monitoring job (monitoring-info-gathering) is already registered");
	    } catch(SchedulerException e) {
		logger.error("It is not possible to start monitoring job: " + e.getMessage(), e);
	    }
	}
	{
	    SimpleTrigger removerTrigger = new SimpleTrigger();
	    // 8 * 60 * 60 * 1000 = 28,800,000 ms, so cleanup runs every eight hours.
	    removerTrigger.setRepeatInterval(8 * 60 * 60 * 1000);
	    removerTrigger.setRepeatCount(-1);
	    Calendar removerStart = Calendar.getInstance();
	    removerStart.add(Calendar.MINUTE, 1);
	    removerTrigger.setStartTime(removerStart.getTime());
	    removerTrigger.setName("monitoring-info-removing");

	    JobDetail removerJob = new JobDetail("monitoring-info-removing", MonitoringRemoverJob.class);

	    try {
		monitoringScheduler.scheduleJob(removerJob, removerTrigger);
	    } catch(ObjectAlreadyExistsException e) {
		logger.debug("Monitoring job (monitoring-info-removing) is already registered");
	    } catch(SchedulerException e) {
		logger.error("It is not possible to start monitoring job: " + e.getMessage(), e);
	    }
	}
    }

    public List<MonitoringLogDto> findMonitoringLogs(String type, Date fromDate, Date toDate) {
	return monitoringDao.findMonitoringLogs(type, fromDate, toDate);
    }

    private void saveMonitoringData() {
	// One timestamp is taken up front and passed to every provider, so all providers see the same
	// time for one run.
	Date currentDate = new Date();
	Map<String, MonitoringDataProvider> monitoringDataProviders = applicationContext.getBeansOfType(MonitoringDataProvider.class);

	if(monitoringDataProviders != null) {
	    List<MonitoringLogDto> monitoringLogsToSave = new LinkedList<MonitoringLogDto>();
	    for(MonitoringDataProvider currentBean : monitoringDataProviders.values()) {
		List<MonitoringLogDto> currentMonitoringData = currentBean.getMonitoringData(currentDate);
		// A provider may return null, which adds nothing. The combined list is saved in one call
		// even when it is empty.
		if(currentMonitoringData != null) {
		    monitoringLogsToSave.addAll(currentMonitoringData);
		}
	    }
	    monitoringDao.saveMonitoringLogs(monitoringLogsToSave);
	}
    }

    private void removeOldData() {
	Calendar to = Calendar.getInstance();
	// The cutoff is now minus timeToLive days; with the default 3, data from before three days ago
	// is removed. The config caps this at 30 days.
	to.add(Calendar.DATE, (-1) * Config.getMonitoringConfig().getTimeToLive());

	monitoringDao.removeOldData(to.getTime());
    }

    private void collectScheduledData() {
	Map<String, ScheduledDataCollector> scheduledDataProviders = applicationContext.getBeansOfType(ScheduledDataCollector.class);

	if(scheduledDataProviders != null) {
	    for(ScheduledDataCollector currentBean : scheduledDataProviders.values()) {
		// Collectors run one after another, so an exception from one ends the loop for the rest in
		// that run.
		currentBean.collectScheduledData();
	    }
	}
    }

    /**
     * Returns with the {@link MonitoringSupport} instance.
     * 
     * @return with the {@link MonitoringSupport}'s instance
     */
    public static MonitoringSupport getInstance() {
	return instance;
    }

    public static class MonitoringJob implements Job {

	public MonitoringJob() {

	}

	@Override
	public void execute(JobExecutionContext context) {
	    // Quartz creates a new job object for each run through the no-arg constructor, so state
	    // lives only in the static instance.
	    getInstance().saveMonitoringData();
	}

    }

    public static class MonitoringRemoverJob implements Job {

	public MonitoringRemoverJob() {

	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
	    getInstance().removeOldData();
	}

    }

    public static class MonitoringScheduledDataCollectorJob implements Job {

	public MonitoringScheduledDataCollectorJob() {

	}

	@Override
	public void execute(JobExecutionContext context) {
	    getInstance().collectScheduledData();
	}


    }

}

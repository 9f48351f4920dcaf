package com.oblavel.codebeamer.utils.scheduler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

/**
 * A job of the application's Quartz 1.8 schedulers runs, made by AutowiringSpringBeanJobFactory and wired by bean
 * name from the application context.
 */
class QuartzJobFactoryTest extends ApplicationContextTestBase {

	/**
	 * Quartz makes the job instance itself, so the test reads the results through static fields.
	 * The field is volatile because the scheduler's thread writes it.
	 */
	private static final CountDownLatch ran = new CountDownLatch(1);
	private static volatile UserDao wired;

	public static class WiredJob implements Job {
		private UserDao userDao;

		/**
		 * The property name must match the bean name, since wiring is by name through this setter.
		 */
		public void setUserDao(UserDao userDao) {
			this.userDao = userDao;
		}

		@Override
		public void execute(JobExecutionContext context) {
			wired = userDao;
			ran.countDown();
		}
	}

	@Test
	void scheduledJobRunsWired() throws Exception {
		Scheduler scheduler = (Scheduler) getBean("monitoringQuartzScheduler");
		// The trigger fires once, right away.
		scheduler.scheduleJob(new JobDetail("quartz-job-factory-test", WiredJob.class), new SimpleTrigger("quartz-job-factory-test", new Date()));

		// The bounded wait makes a job that never fires fail the test instead of hanging it.
		assertTrue(ran.await(30, TimeUnit.SECONDS), "the job did not run");
		assertNotNull(wired);
	}
}

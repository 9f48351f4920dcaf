package com.oblavel.codebeamer.servlet.admin.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;

import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * This class implements the removal of UserSessionDto records which are older than the configured age.
 *
 * <b>Nota bene:</b> this class must implement the StatefulJob interface to avoid concurrent executions of the job.
 */
public class UserSessionHistoryPurger implements StatefulJob {

	/** The DAO to be used to get/modify the UserSessionDto records. */
	private UserSessionDao userSessionDao;

	/**
	 * @param userSessionDao the userSessionDao to set
	 */
	public void setUserSessionDao(UserSessionDao userSessionDao) {
		this.userSessionDao = userSessionDao;
	}

	/**
	 * If the configured expiration age is greater than 0, the job purges all the records being older than that many days
	 */
	@Override
	public void execute(JobExecutionContext content) throws JobExecutionException {
		int expirationAge = Config.getUserSessionHistoryExpiration();

		//Do not run at all if the expiration is 0 or negative
		if (expirationAge > 0) {
			try {
				// Truncated to midnight, so with an age of 30 the cutoff is today 00:00 minus 30
				// days and the time of day when the job runs makes no difference.
				Calendar cal = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
				cal.add(Calendar.DATE, - expirationAge);

				//Delete all records which are older than the calculated date
				userSessionDao.deleteSessionsOlderThan(cal.getTime());
			} catch (Throwable ex) {
				// Every failure, including Errors, is wrapped so the scheduler sees a failed job.
				throw new JobExecutionException("UserSessionHistoryPurger() failed", ex);
			}
		}
	}

}

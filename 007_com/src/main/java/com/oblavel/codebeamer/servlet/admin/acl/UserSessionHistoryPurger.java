package com.oblavel.codebeamer.servlet.admin.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import java.util.Date;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Clears Old Session Info lines from DB
 */
public class UserSessionHistoryPurger extends StopWatchStatefulJob {

    private static Logger logger = Logger.getLogger(UserSessionHistoryPurger.class);

    private UserSessionDao userSessionDao;

    @Override
    public void doExecute(JobExecutionContext context) throws JobExecutionException {
        // A value of zero or below turns purging off, so no session history is ever deleted.
        int expirationAge = Config.getUserSessionHistoryExpiration();
        if (expirationAge <= 0) {
            return;
        }
        try {
            // Any failure, including runtime errors, is wrapped so the scheduler sees the run as
            // failed.
            userSessionDao.deleteSessionsOlderThan(getDeleteFromDate(expirationAge));
        } catch (Throwable ex) {
            throw new JobExecutionException("UserSessionHistoryPurger() failed", ex);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the first day to delete older than "days" days from today.
     *
     * @param days the number of days to keep the history
     * @return the first day from which old timestamps should be deleted
     */
    private Date getDeleteFromDate(int days) {
        // Counts from midnight today, so with days=30 run at any hour on the 31st, the cutoff is
        // midnight on the 1st; whole days are kept.
        return new DateTime()
                .withTimeAtStartOfDay()
                .minusDays(days)
                .toDate();
    }

    /**
     * @param userSessionDao the userSessionDao to set
     */
    public void setUserSessionDao(UserSessionDao userSessionDao) {
        this.userSessionDao = userSessionDao;
    }

}

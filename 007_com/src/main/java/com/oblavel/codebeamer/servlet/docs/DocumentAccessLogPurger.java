package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job to clean up the Document Access Log entries that are not needed anymore.<p/>
 * In {@link Config#getDocumentAccessLogExpiration()} we define a period for which the entries will be kept in the database.
 * After the corresponding amount of days have passed, the entries are deleted by this job.
 */
public class DocumentAccessLogPurger extends StopWatchStatefulJob {
    
    private static Logger logger = Logger.getLogger(DocumentAccessLogPurger.class);
    
    private ArtifactDao artifactDao;

    @Override
    public void doExecute(JobExecutionContext content) throws JobExecutionException {
        // Negative and zero value means that no deletion should happen, so we do not even start it
        int expirationAge = Config.getDocumentAccessLogExpiration();

        if (expirationAge <= 0) { 
            return;
        }
        try {
            artifactDao.removeAccessLogEntriesBefore(getDeleteFromDate(expirationAge));
            return;
        } catch (Throwable ex) {
            throw new JobExecutionException("DocumentAccessLogPurger.execute() failed", ex);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * @param expirationAge number of days for which the entries are kept
     * @return the date where we want to delete from the database all the older entries.
     */
    private Date getDeleteFromDate(int expirationAge) {
        // Cut to midnight, so every run on the same day removes the same range. For example, with
        // 30 days at 14:20 on the 31st, the cutoff is 00:00 on the 1st.
        return DateUtils.truncate(new DateTime().minusDays(expirationAge).toDate(), Calendar.DAY_OF_MONTH);
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

}

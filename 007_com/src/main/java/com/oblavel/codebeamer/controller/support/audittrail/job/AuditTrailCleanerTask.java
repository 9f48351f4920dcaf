/*
 * Scheduled Quartz job that purges old audit trail entries. It computes a cutoff date from the
 * configured retention in days, then passes that cutoff and a fixed list of event type names to
 * the audit trail DAO's removal of old entries. It then logs how many entries were deleted. Any
 * failure is caught and logged, so nothing is thrown out of the job.
 */
package com.oblavel.codebeamer.controller.support.audittrail.job;

import com.oblavel.codebeamer.config.AuditConfig;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dao.impl.AuditTrailDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;

public class AuditTrailCleanerTask extends StopWatchStatefulJob {

	private static final Logger logger = Logger.getLogger(AuditTrailCleanerTask.class);

	@Override
	public void doExecute(final JobExecutionContext context) {
		try {
		    final Date removeFrom = getAuditTrailRemoveFromDate(AuditConfig.getAuditTrailRemoveInDays());
		    final AuditTrailDao auditTrailDao = AuditTrailDaoImpl.getInstance();
		    final int deletedAuditEntries = auditTrailDao.removeOldEntries(removeFrom,  getAuditTrailEventTypes());

		    logger.info(MessageFormatterUtil.format("Remove old audit entires, {} entries deleted", deletedAuditEntries));
		} catch (Throwable ex) {
			// Failures caused by an IOException, either directly or as the immediate cause, are
			// logged as warnings. Everything else, including Errors, is logged as an error.
			if (ex instanceof IOException || ex.getCause() instanceof IOException) {
				logger.warn(ex.getMessage(), ex);
			} else {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	private Date getAuditTrailRemoveFromDate(final int auditTrailRemoveInDays) {
		// The cutoff keeps the current time of day. With a retention of 30 days, a run yields the
		// instant exactly 30 days before it started.
		return new DateTime().minusDays(auditTrailRemoveInDays).toDate();
	}

	private List<String> getAuditTrailEventTypes() {
		// Only these thirteen *_LOG event type names are passed as the filter for removal.
		final List<String> eventTypes = new ArrayList<>();
		eventTypes.add(AuditTrailEventType.USER_LOGIN_LOG.name());
		eventTypes.add(AuditTrailEventType.USER_LOGOUT_LOG.name());
		eventTypes.add(AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG.name());
		eventTypes.add(AuditTrailEventType.ARTIFACT_CREATE_LOG.name());
		eventTypes.add(AuditTrailEventType.ARTIFACT_UPDATE_LOG.name());
		eventTypes.add(AuditTrailEventType.ARTIFACT_REMOVE_LOG.name());
		eventTypes.add(AuditTrailEventType.ARTIFACT_RESTORE_LOG.name());
		eventTypes.add(AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG.name());
		eventTypes.add(AuditTrailEventType.TRACKER_ITEM_CREATE_LOG.name());
		eventTypes.add(AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG.name());
		eventTypes.add(AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG.name());
		eventTypes.add(AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG.name());
		eventTypes.add(AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG.name());
		return eventTypes;
	}

}

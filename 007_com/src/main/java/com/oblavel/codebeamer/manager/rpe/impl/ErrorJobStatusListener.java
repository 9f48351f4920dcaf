/*
 * Handles failed report jobs. For an ERROR, INTERRUPTED or UNKNOWN job status it logs a warning,
 * moves the report item to the tracker's matching Error or Interrupted status option and stores
 * the change through the item DAO.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.oblavel.codebeamer.controller.support.rpe.job.RPEJobStatus;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob.ListenerParam;
import com.oblavel.codebeamer.manager.rpe.RPEReportStatus;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ErrorJobStatusListener implements RPEStatusChangeListener {

	private static final Logger logger = Logger.getLogger(ErrorJobStatusListener.class);

	@Autowired
	private TrackerItemDao trackerItemDao;


	@Override
	public boolean support(RPEJobStatus newStatus, Map<ListenerParam, Object> params) {
		return newStatus == RPEJobStatus.ERROR || newStatus == RPEJobStatus.INTERRUPTED || newStatus == RPEJobStatus.UNKNOWN;
	}

	@Override
	public void send(TrackerItemDto item, RPEJobStatus newStatus, Map<ListenerParam, Object> params) throws Exception {
		logger.warn(String.format("Job status is %s, item id: %s. Close report item.", newStatus.toString().toLowerCase(), item.getId()));

		// set status field to the matching Error or Interrupted value
		RPEReportStatus rpeReportStatus = RPEReportStatus.ERROR;
		// UNKNOWN is folded into ERROR because the report status enum has no unknown value. The
		// default branch keeps the initial ERROR, though support() lets only these three statuses
		// through.
		switch (newStatus) {
		case UNKNOWN:
		case ERROR:
			rpeReportStatus = RPEReportStatus.ERROR;
			break;
		case INTERRUPTED:
			rpeReportStatus = RPEReportStatus.INTERRUPTED;
			break;
		default:
			break;
		}
		// Resolves the option by name on the item's own tracker. For example, INTERRUPTED looks
		// for an option named "Interrupted" ignoring case, and the result is null if no option
		// matches.
		TrackerChoiceOptionDto closed = RPEUtil.findStatus(rpeReportStatus, item.getTracker(), TrackerItemFieldHandler.getInstance());
		TrackerItemDto updatedItem = item.clone();
		updatedItem.setStatus(closed);
		this.trackerItemDao.update(updatedItem);
	}


}

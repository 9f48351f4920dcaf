/*
 * Logs at info level that a report job went idle, with the report item's id, and changes no item
 * state or status field. RunningJobStatusListener also accepts the IDLE status.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.oblavel.codebeamer.controller.support.rpe.job.RPEJobStatus;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob.ListenerParam;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Map;

import org.apache.log4j.Logger;

public class IdleJobStatusListener implements RPEStatusChangeListener {

	private static final Logger logger = Logger.getLogger(IdleJobStatusListener.class);

	@Override
	public boolean support(RPEJobStatus newStatus, Map<ListenerParam, Object> params) {
		return newStatus == RPEJobStatus.IDLE;
	}

	@Override
	public void send(TrackerItemDto item, RPEJobStatus newStatus, Map<ListenerParam, Object> params) throws Exception {
		logger.info(String.format("Job status is idle, item id: %s.", item.getId()));
	}

}

/*
 * Logs at info level that a report job is idle or running, with the lower-cased status and the
 * item id, and leaves the item untouched.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.oblavel.codebeamer.controller.support.rpe.job.RPEJobStatus;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob.ListenerParam;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Map;

import org.apache.log4j.Logger;

public class RunningJobStatusListener implements RPEStatusChangeListener {

	private static final Logger logger = Logger.getLogger(RunningJobStatusListener.class);


	@Override
	public boolean support(RPEJobStatus newStatus, Map<ListenerParam, Object> params) {
		// IDLE is accepted here as well as by IdleJobStatusListener, so both qualify for that
		// status.
		return newStatus == RPEJobStatus.IDLE || newStatus == RPEJobStatus.RUNNING;
	}
	
	@Override
	public void send(TrackerItemDto item, RPEJobStatus newStatus, Map<ListenerParam, Object> params) throws Exception {
		logger.info(String.format("Job status is %s, item id: %s.", newStatus.toString().toLowerCase(), item.getId()));
	}

}

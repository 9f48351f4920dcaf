package com.oblavel.codebeamer.manager.rpe.impl;

import com.oblavel.codebeamer.controller.support.rpe.job.RPEJobStatus;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob.ListenerParam;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Map;

/**
 * Reacts to a report job's status change. A caller checks support() first and calls send() only
 * when it returns true.
 */
public interface RPEStatusChangeListener {

	/**
	 * Check whether the given listener is the supported one.
	 * 
	 * @param newStatus
	 * @param params
	 * @return
	 */
	boolean support(RPEJobStatus newStatus, Map<ListenerParam, Object> params);

	/**
	 * Handle the new job status of the given report item.
	 * 
	 * @param item
	 * @param newStatus
	 * @param params
	 * @throws Exception
	 */
	void send(TrackerItemDto item, RPEJobStatus newStatus, Map<ListenerParam, Object> params) throws Exception;
}

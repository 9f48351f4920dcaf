package com.oblavel.codebeamer.manager.rpe;

import com.oblavel.codebeamer.controller.reportablerest.model.item.WorkItemRoot;
import com.oblavel.codebeamer.controller.reportablerest.model.report.ReportRoot;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface definition for RPE service
 *
 */
public interface RPEService {

	/**
	 * Start report generation
	 *
	 * @param request
	 * @param currentUser
	 * @param itemId
	 * @throws RPEException
	 */
	void startReportGeneration(HttpServletRequest request, UserDto currentUser, Integer itemId) throws RPEException;

	/**
	 * Report schema
	 * 
	 * @return
	 */
	ReportRoot obtainReportSchema();

	/**
	 * 
	 * @param currentUser
	 * @param reportId
	 * @param startAt
	 * @param maxResults
	 * @param request
	 * @return
	 * @throws RPEException
	 */
	ReportRoot runReport(UserDto currentUser, Integer reportId, Integer startAt, Integer maxResults, HttpServletRequest request) throws RPEException;

	/**
	 * the tracker schema
	 * 
	 * @param currentUser
	 * @param trackerId
	 * @return
	 */
	WorkItemRoot obtainTrackerSchema(UserDto currentUser, Integer trackerId);
	
	/**
	 * 
	 * @param currentUser
	 * @param itemId
	 * @param request
	 * @return
	 */
	WorkItemRoot obtainItemData(UserDto currentUser, Integer itemId, HttpServletRequest request);
	
}

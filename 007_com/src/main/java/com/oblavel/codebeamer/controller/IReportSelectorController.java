/*
 * Contract for controllers that answer a report selector with a JSON view, built from a cbQL
 * query, report id and project, tracker and release ids.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;

import javax.servlet.http.HttpServletRequest;

public interface IReportSelectorController {

	JsonView showReportSelectorResult(HttpServletRequest request, String cbQL, Integer reportId,
			Integer projectId, Integer trackerId, Integer releaseId) throws Exception;

}

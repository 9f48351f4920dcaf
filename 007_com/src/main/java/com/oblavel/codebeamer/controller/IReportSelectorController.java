package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller that returns the report selector result as a JSON view.
 */
public interface IReportSelectorController {

	JsonView showReportSelectorResult(HttpServletRequest request, String ff_projectName, Integer ff_testCaseTrackerId,
			Integer ff_releaseTrackerId, Integer ff_testRunTrackerId, Integer ff_testConfigurationsListId) throws Exception;

}

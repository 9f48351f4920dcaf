/*
 * Builds relative URLs for four AJAX table endpoints under /ajax/table, with one overloaded
 * generateUrl per command type that copies the command's filter values into query parameters. Each
 * method appends the controller path and an endpoint, then writes every parameter in a fixed order
 * as "&name=value". When the command's getter returns null, the value is left empty, so the set of
 * parameters never depends on which fields are filled. Three of the endpoints also get a fixed
 * sort on column 0, ascending. The class holds no instance state, only string constants.
 */
package com.oblavel.codebeamer.wiki.plugins.ajax;

import com.oblavel.codebeamer.controller.support.shared.SortingDirection;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean. With only static constants and no fields, one shared instance can
 * serve concurrent callers without synchronization.
 */
@Component
public class AjaxUrlGenerator {

	/**
	 * Prefix for all four endpoint paths. Each generateUrl appends one of the four endpoint
	 * constants below to it to form the request path.
	 */
	private static final String CONTROLLER_PATH = "/ajax/table";
	private static final String TEST_RUNS_BY_CONFIGURATION = "/testRunsByConfiguration.spr";
	private static final String TEST_CASES_BY_LAST_RUN = "/testCasesByLastRunResult.spr";
	private static final String TEST_RUNS_TEST_SET = "/testRunsByTestSet.spr";
	private static final String TEST_RUNS_BY_ASSIGNEE = "/testRunsByAssignee.spr";
	/**
	 * Query parameter names. Several are reused across methods, so renaming one changes the URL of
	 * every endpoint that emits it.
	 */
	private static final String PROJECT_ID = "projectId";
	private static final String CONFIGURATION_STATUS_ID = "configurationStatusId";
	private static final String CONFIGURATION_NAME = "configurationName";
	private static final String TEST_RUN_FROM_DATE = "testRunFromDate";
	private static final String TEST_RUN_TO_DATE = "testRunToDate";
	private static final String TEST_RUN_TRACKER_ID = "testRunTrackerId";
	private static final String SORT_COLUMN_INDEX = "sortColumnIndex";
	private static final String SORTING_DIRECTION = "sortingDirection";
	private static final String CONFIGURATION_ID = "configurationId";
	private static final String STATUS_FILTER = "statusFilter";
	private static final String BUILD = "build";
	private static final String TRACKER_ID = "trackerId";
	private static final String RELEASE_ID = "releaseId";
	private static final String TEST_SET_ID = "testSetId";
	private static final String TEST_SET_STATUS_ID = "testSetStatusId";
	private static final String USER_ID = "userId";
	/**
	 * Holds the key testRunStatusId, which the assignee URL emits for the command's test run
	 * status.
	 */
	private static final String TEST_RUN_ID = "testRunStatusId";
	private static final String SHOW_INACTIVE_USERS = "showInactiveUsers";

	/**
	 * Example: projectId 5, configurationName "A&B" and all other fields null give
	 * /ajax/table/testRunsByConfiguration.spr?&projectId=5&configurationStatusId=&configurationName=A%26B&testRunFromDate=&testRunToDate=&testRunTrackerId=&sortColumnIndex=0&sortingDirection=
	 * followed by the ascending direction's name.
	 */
	public String generateUrl(TestRunsByConfigurationCommand command) {
		StringBuilder builder = new StringBuilder();
		builder.append(CONTROLLER_PATH);
		builder.append(TEST_RUNS_BY_CONFIGURATION);
		builder.append("?");

		// Every parameter, including the first, is prefixed with "&", so the query string always
		// begins with "?&".
		builder.append("&");
		builder.append(PROJECT_ID).append("=");
		// A null value still emits "projectId=" with an empty value rather than dropping the
		// parameter.
		if (command.getProjectId() != null) {
			builder.append(command.getProjectId());
		}

		builder.append("&");
		builder.append(CONFIGURATION_STATUS_ID).append("=");
		if (command.getConfigurationStatusId() != null) {
			builder.append(command.getConfigurationStatusId());
		}

		builder.append("&");
		builder.append(CONFIGURATION_NAME).append("=");
		if (command.getConfigurationName() != null) {
			// The name is URL encoded as UTF-8, so its characters cannot split the query string.
			try {
				builder.append(URLEncoder.encode(command.getConfigurationName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		builder.append("&");
		builder.append(TEST_RUN_FROM_DATE).append("=");
		if (command.getTestRunFromDate() != null) {
			// The date is appended as its string form without URL encoding, so that form is
			// exactly what the server receives.
			builder.append(command.getTestRunFromDate());
		}

		builder.append("&");
		builder.append(TEST_RUN_TO_DATE).append("=");
		if (command.getTestRunToDate() != null) {
			builder.append(command.getTestRunToDate());
		}

		builder.append("&");
		builder.append(TEST_RUN_TRACKER_ID).append("=");
		if (command.getTestRunTrackerId() != null) {
			builder.append(command.getTestRunTrackerId());
		}

		builder.append("&");
		// The sort is always column 0 ascending and is not taken from the command.
		builder.append(SORT_COLUMN_INDEX).append("=").append("0");

		builder.append("&");
		builder.append(SORTING_DIRECTION).append("=").append(SortingDirection.ASC.getName());

		return builder.toString();
	}

	/**
	 * Unlike the other three methods, this one emits no sortColumnIndex or sortingDirection
	 * parameters.
	 */
	public String generateUrl(TestCasesByLastRunResultCommand command) {
		StringBuilder builder = new StringBuilder();
		builder.append(CONTROLLER_PATH);
		builder.append(TEST_CASES_BY_LAST_RUN);
		builder.append("?");

		builder.append("&");
		builder.append(PROJECT_ID).append("=");
		if (command.getProjectId() != null) {
			builder.append(command.getProjectId());
		}

		builder.append("&");
		builder.append(RELEASE_ID).append("=");
		if (command.getReleaseId() != null) {
			builder.append(command.getReleaseId());
		}

		builder.append("&");
		builder.append(CONFIGURATION_ID).append("=");
		if (command.getConfigurationId() != null) {
			// Multiple ids are joined by commas without encoding, so ids 3 and 7 become
			// configurationId=3,7.
			builder.append(StringUtils.join(command.getConfigurationId(), ','));
		}

		builder.append("&");
		builder.append(STATUS_FILTER).append("=");
		if (command.getStatusFilter() != null) {
			builder.append(command.getStatusFilter());
		}

		builder.append("&");
		builder.append(BUILD).append("=");
		if (command.getBuild() != null) {
			builder.append(command.getBuild());
		}

		builder.append("&");
		builder.append(TRACKER_ID).append("=");
		if (command.getTrackerId() != null) {
			builder.append(StringUtils.join(command.getTrackerId(), ','));
		}

		return builder.toString();
	}

	public String generateUrl(TestRunsByTestSetCommand command) {
		StringBuilder builder = new StringBuilder();
		builder.append(CONTROLLER_PATH);
		builder.append(TEST_RUNS_TEST_SET);
		builder.append("?");

		builder.append("&");
		builder.append(PROJECT_ID).append("=");
		if (command.getProjectId() != null) {
			builder.append(command.getProjectId());
		}

		builder.append("&");
		builder.append(TEST_SET_ID).append("=");
		if (command.getTestSetId() != null) {
			builder.append(command.getTestSetId());
		}

		builder.append("&");
		builder.append(TEST_SET_STATUS_ID).append("=");
		if (command.getTestSetStatusId() != null) {
			builder.append(command.getTestSetStatusId());
		}

		builder.append("&");
		builder.append(TRACKER_ID).append("=");
		if (command.getTrackerId() != null) {
			builder.append(StringUtils.join(command.getTrackerId(), ','));
		}

		builder.append("&");
		builder.append(SORT_COLUMN_INDEX).append("=").append("0");

		builder.append("&");
		builder.append(SORTING_DIRECTION).append("=").append(SortingDirection.ASC.getName());

		return builder.toString();
	}

	/**
	 * Emits the most parameters of the four: assignee, status, date range, both tracker ids and
	 * the inactive-user flag, followed by the fixed sort.
	 */
	public String generateUrl(TestRunsByAssigneeCommand command) {
		StringBuilder builder = new StringBuilder();
		builder.append(CONTROLLER_PATH);
		builder.append(TEST_RUNS_BY_ASSIGNEE);
		builder.append("?");

		builder.append("&");
		builder.append(PROJECT_ID).append("=");
		if (command.getProjectId() != null) {
			builder.append(command.getProjectId());
		}

		builder.append("&");
		builder.append(USER_ID).append("=");
		if (command.getUserId() != null) {
			builder.append(command.getUserId());
		}

		builder.append("&");
		builder.append(TEST_RUN_ID).append("=");
		if (command.getTestRunStatusId() != null) {
			builder.append(command.getTestRunStatusId());
		}

		builder.append("&");
		builder.append(TEST_RUN_FROM_DATE).append("=");
		if (command.getTestRunFromDate() != null) {
			builder.append(command.getTestRunFromDate());
		}

		builder.append("&");
		builder.append(TEST_RUN_TO_DATE).append("=");
		if (command.getTestRunToDate() != null) {
			builder.append(command.getTestRunToDate());
		}

		builder.append("&");
		builder.append(TEST_RUN_TRACKER_ID).append("=");
		if (command.getTestRunTrackerId() != null) {
			builder.append(command.getTestRunTrackerId());
		}

		builder.append("&");
		builder.append(TRACKER_ID).append("=");
		if (command.getTrackerId() != null) {
			builder.append(StringUtils.join(command.getTrackerId(), ','));
		}

		builder.append("&");
		// Always present as the literal true or false, since the flag is a primitive and has no
		// null case.
		builder.append(SHOW_INACTIVE_USERS).append("=").append(Boolean.valueOf(command.isShowInactiveUsers()).toString());

		builder.append("&");
		builder.append(SORT_COLUMN_INDEX).append("=").append("0");

		builder.append("&");
		builder.append(SORTING_DIRECTION).append("=").append(SortingDirection.ASC.getName());

		return builder.toString();
	}
}

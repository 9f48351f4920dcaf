/*
 * Serves four GET endpoints, each of which returns an HTML table fragment of test-management
 * statistics. Every handler follows the same path: it takes the current user from the request,
 * copies the request parameters into a command object, and asks the chart data calculator for
 * counts per coverage status. It then turns those counts into a Velocity context, renders it to a
 * string with the request locale, and answers with status 200. Three handlers share the support
 * component's row building, its sorting and one template. The last-run-result handler puts its raw
 * counts into its own context and uses a separate template.
 */
package com.oblavel.codebeamer.ajax.wikiplugin;

import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.TemplateRenderer.Parameters;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AjaxTableRenderingController {

	/**
	 * Source of the per-status counts; each handler passes it the current user together with its
	 * command.
	 */
	private final ChartDataCalculator chartDataCalculator;
	private final TemplateRenderer templateRenderer;
	private final AjaxTableRenderingSupport ajaxTableRenderingSupport;

	/**
	 * Spring injects all three collaborators through this constructor, so the fields can stay
	 * final.
	 */
	@Autowired
	public AjaxTableRenderingController(final ChartDataCalculator chartDataCalculator, final TemplateRenderer templateRenderer, final AjaxTableRenderingSupport ajaxTableRenderingSupport) {
		this.chartDataCalculator = chartDataCalculator;
		this.templateRenderer = templateRenderer;
		this.ajaxTableRenderingSupport = ajaxTableRenderingSupport;
	}

	@RequestMapping(value = "/ajax/table/testRunsByConfiguration.spr", method = RequestMethod.GET)
	public ResponseEntity<String> renderTableForTestRunsByConfigurationPlugin(HttpServletRequest request,
			@RequestParam("projectId") Integer projectId, @RequestParam("configurationStatusId") Integer configurationStatusId,
			@RequestParam("configurationName") String configurationName,
			@RequestParam("testRunFromDate") String testRunFromDate,
			@RequestParam("testRunToDate") String testRunToDate, @RequestParam("testRunTrackerId") Integer testRunTrackerId,
			@RequestParam("sortColumnIndex") Integer sortColumnIndex,
			@RequestParam("sortingDirection") String sortingDir) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TestRunsByConfigurationCommand command = new TestRunsByConfigurationCommand();
		command.setProjectId(projectId);
		command.setConfigurationStatusId(configurationStatusId);
		command.setConfigurationName(configurationName);
		command.setTestRunFromDate(testRunFromDate);
		command.setTestRunToDate(testRunToDate);
		command.setTestRunTrackerId(testRunTrackerId);

		// Each key, such as a configuration, maps a coverage status to its count; statuses absent
		// from an inner map are shown as zero by the support's row builder.
		final Map<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>> data = chartDataCalculator
				.getTestRunsByConfiguration(user, command);

		// Rows are built and sorted here, and the request's context path is prefixed to each
		// linkable key's URL so links resolve under the application's deployment path.
		VelocityContext velocityContext =ajaxTableRenderingSupport.computeContextForCoverageStatusStatistics(data, sortColumnIndex, sortingDir, request.getContextPath());

		final String html = templateRenderer.renderTemplateOnPath("test-plugin-dto-to-status-mapping-table.vm", velocityContext,
				new Parameters(request.getLocale(), false));
		return new ResponseEntity<String>(html, HttpStatus.OK);
	}

	/**
	 * configurationId and trackerId arrive as comma-separated text rather than integers, so
	 * several IDs can be sent in one parameter.
	 */
	@RequestMapping(value = "/ajax/table/testCasesByLastRunResult.spr", method = RequestMethod.GET)
	public ResponseEntity<String> renderTableForTestCasesByLastRunResultPlugin(HttpServletRequest request,
			@RequestParam("projectId") Integer projectId, @RequestParam("configurationId") String configurationId,
			@RequestParam("statusFilter") String statusFilter,
			@RequestParam("build") String build,
			@RequestParam("trackerId") String trackerId,
			@RequestParam("releaseId") Integer releaseId) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// Pieces that the support cannot turn into an Integer are dropped, so the command receives
		// only numeric IDs.
		final List<Integer> configurationIds = ajaxTableRenderingSupport.parseList(configurationId);
		final List<Integer> trackerIds = ajaxTableRenderingSupport.parseList(trackerId);

		TestCasesByLastRunResultCommand command = new TestCasesByLastRunResultCommand();
		command.setProjectId(projectId);
		command.setConfigurationId(configurationIds);
		command.setStatusFilter(statusFilter);
		command.setBuild(build);
		command.setTrackerId(trackerIds);
		command.setReleaseId(releaseId);

        // The result is a single status-to-count map rather than a per-object table, so the
        // support's row building and sorting do not apply here.
        Map<TestCoverageItem.CoverageStatus, Integer> results = chartDataCalculator.getTestRunCountByResult(user, command);

        // The template reads the counts under the key "data"; this endpoint takes no sort
        // parameters, so the context carries no sort settings.
        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("data", results);
		final String html = templateRenderer.renderTemplateOnPath("testCasesByLastRunResult-plugin-table.vm", velocityContext,
				new Parameters(request.getLocale(), false));

		return new ResponseEntity<String>(html, HttpStatus.OK);
	}

	/**
	 * This handler shares its Java method name with the configuration handler; the two are
	 * separate overloads because their parameter lists differ, and Spring routes to each by its
	 * own URL.
	 */
	@RequestMapping(value = "/ajax/table/testRunsByTestSet.spr", method = RequestMethod.GET)
	public ResponseEntity<String> renderTableForTestRunsByConfigurationPlugin(HttpServletRequest request,
			@RequestParam("projectId") Integer projectId, @RequestParam("testSetId") Integer testSetId,
			@RequestParam("testSetStatusId") Integer testSetStatusId, @RequestParam("trackerId") String trackerId,
			@RequestParam("sortColumnIndex") Integer sortColumnIndex,
			@RequestParam("sortingDirection") String sortingDir) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		final List<Integer> trackerIds = ajaxTableRenderingSupport.parseList(trackerId);

		TestRunsByTestSetCommand command = new TestRunsByTestSetCommand();
		command.setProjectId(projectId);
		command.setTestSetId(testSetId);
		command.setTestSetStatusId(testSetStatusId);
		command.setTrackerId(trackerIds);

		final Map<TrackerItemDto, Map<TestCoverageItem.CoverageStatus, Integer>> data = chartDataCalculator
				.getTestRunsByTestSet(user, command);

		// Java generics are invariant, so a map keyed by TrackerItemDto cannot be passed where a
		// NamedDto-keyed map is expected; copying each entry into a new map sized to the source
		// widens the key type without changing any counts.
		Map<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>> convertedData = new HashMap<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>>(
				data.size());
		// The HashMap drops whatever key order the calculator produced, which does no harm because
		// the rows are sorted afterwards.
		for (TrackerItemDto trackerItemDto : data.keySet()) {
			convertedData.put(trackerItemDto, data.get(trackerItemDto));
		}

		VelocityContext velocityContext =ajaxTableRenderingSupport.computeContextForCoverageStatusStatistics(convertedData, sortColumnIndex, sortingDir, request.getContextPath());
		final String html = templateRenderer.renderTemplateOnPath("test-plugin-dto-to-status-mapping-table.vm", velocityContext,
				new Parameters(request.getLocale(), false));
		return new ResponseEntity<String>(html, HttpStatus.OK);
	}

	/**
	 * showInactiveUsers is a primitive boolean, so Spring must convert it to true or false; it
	 * cannot bind null.
	 */
	@RequestMapping(value = "/ajax/table/testRunsByAssignee.spr", method = RequestMethod.GET)
	public ResponseEntity<String> renderTableForTestRunsByAssigneePlugin(HttpServletRequest request,
			@RequestParam("projectId") Integer projectId, @RequestParam("userId") Integer userId,
			@RequestParam("testRunStatusId") Integer testRunStatusId,
			@RequestParam("showInactiveUsers") boolean showInactiveUsers,
			@RequestParam("trackerId") String trackerId, @RequestParam("testRunFromDate") String testRunFromDate,
			@RequestParam("testRunToDate") String testRunToDate, @RequestParam("sortColumnIndex") Integer sortColumnIndex,
			@RequestParam("sortingDirection") String sortingDir) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final List<Integer> trackerIds = ajaxTableRenderingSupport.parseList(trackerId);

		TestRunsByAssigneeCommand command = new TestRunsByAssigneeCommand();
		command.setProjectId(projectId);
		command.setUserId(userId);
		command.setTestRunStatusId(testRunStatusId);
		command.setTrackerId(trackerIds);
		command.setTestRunFromDate(testRunFromDate);
		command.setTestRunToDate(testRunToDate);
		command.setShowInactiveUsers(showInactiveUsers);

		final Map<UserDto, Map<TestCoverageItem.CoverageStatus, Integer>> data = chartDataCalculator
				.getTestRunsByAssignee(user, command);

		// This is the same key widening as in the test-set handler, here from UserDto keys to
		// NamedDto.
		Map<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>> convertedData = new HashMap<NamedDto, Map<TestCoverageItem.CoverageStatus, Integer>>(
				data.size());
		for (UserDto userDto : data.keySet()) {
			convertedData.put(userDto, data.get(userDto));
		}

		// An assignee row gets a link only if its UserDto is a ReferableDto; otherwise its URL
		// stays empty.
		VelocityContext velocityContext =ajaxTableRenderingSupport.computeContextForCoverageStatusStatistics(convertedData, sortColumnIndex, sortingDir, request.getContextPath());
		final String html = templateRenderer.renderTemplateOnPath("test-plugin-dto-to-status-mapping-table.vm", velocityContext,
				new Parameters(request.getLocale(), false));
		return new ResponseEntity<String>(html, HttpStatus.OK);
	}
	
}

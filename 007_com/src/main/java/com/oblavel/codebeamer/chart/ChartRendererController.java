/*
 * Serves chart requests by dispatching to renderer objects. Spring's MultiActionController
 * resolves each request to one of the public handler methods, which all have the (request,
 * response) signature it expects. Each method builds a new renderer for its chart type and returns
 * the ModelAndView that the renderer's renderAsView produces. The controller has no fields, so
 * nothing is kept between calls. The response argument is never used, and all output goes through
 * the returned view.
 */
package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.chart.renderer.AbstractChartRendererTemplate;
import com.oblavel.codebeamer.chart.renderer.ArtifactActivityTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.ArtifactCountTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.CodeBeamerResourceTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.IssueCountTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.ProjectActivityTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.RequirementCoverageRenderer;
import com.oblavel.codebeamer.chart.renderer.TestCasesByLastRunResultRenderer;
import com.oblavel.codebeamer.chart.renderer.TestRunsByAssigneeRenderer;
import com.oblavel.codebeamer.chart.renderer.TestRunsByConfigurationRenderer;
import com.oblavel.codebeamer.chart.renderer.TestRunsByTestSetRenderer;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.IssueCountByFieldChartRenderer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Controller that renders each chart with its chart renderer implementation.
 */
public class ChartRendererController extends MultiActionController {

	/**
	 * Renders the artifact activity trend chart.
	 */
	public ModelAndView artifactActivityTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		// A new renderer per call means nothing built for one request is reused by another.
		AbstractChartRendererTemplate renderer = new ArtifactActivityTrendsRenderer();
		// Only the request is handed to the renderer, and its ModelAndView is returned unchanged.
		return renderer.renderAsView(request);
	}

	/**
	 * Renders the artifact count trend chart.
	 */
	public ModelAndView artifactCountTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new ArtifactCountTrendsRenderer();
		return renderer.renderAsView(request);
	}

	/**
	 * Renders the issue count trend chart.
	 */
	public ModelAndView issueCountTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		// The pattern is the same for each trend chart; only the concrete renderer class differs.
		AbstractChartRendererTemplate renderer = new IssueCountTrendsRenderer();
		return renderer.renderAsView(request);
	}

	/**
	 * Renders the codebeamer resources trend chart.
	 */
	public ModelAndView codeBeamerResourceTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new CodeBeamerResourceTrendsRenderer();
		return renderer.renderAsView(request);
	}

	/**
	 * Renders the issue count grouped by field chart
	 */
	public ModelAndView issueCountByField(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This renderer is declared by its own concrete type instead of
		// AbstractChartRendererTemplate. The method also declares Exception rather than
		// IOException, so the dispatcher must be prepared for any checked exception here.
		IssueCountByFieldChartRenderer renderer = new IssueCountByFieldChartRenderer();
		return renderer.renderAsView(request);
	}

	/**
	 * Renders the project activity trend chart.
	 */
	public ModelAndView projectActivityTrends(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new ProjectActivityTrendsRenderer();
		return renderer.renderAsView(request);
	}
	
	/**
	 * Renders the requirement coverage status chart.
	 */
	public ModelAndView requirementCoverage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// To add a chart, add a public method with this same signature and a new renderer, since
		// MultiActionController only dispatches to methods of that shape.
		AbstractChartRendererTemplate renderer = new RequirementCoverageRenderer();
		return renderer.renderAsView(request);
	}
	
	/**
	 * Renders the test cases by last run result chart.
	 */
	public ModelAndView testCasesByLastRunResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new TestCasesByLastRunResultRenderer();
		return renderer.renderAsView(request);
	}
	
	/**
	 * Renders the test runs by configuration chart, with a fresh renderer per call as above.
	 */
	public ModelAndView testRunsByConfiguration(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new TestRunsByConfigurationRenderer();
		return renderer.renderAsView(request);
	}
	
	/**
	 * Renders the test runs by test set chart, with a fresh renderer per call.
	 */
	public ModelAndView testRunsByTestSet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new TestRunsByTestSetRenderer();
		return renderer.renderAsView(request);
	}
	
	/**
	 * Renders the test runs by assignee chart, with a fresh renderer per call.
	 */
	public ModelAndView testRunsByAssignee(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new TestRunsByAssigneeRenderer();
		return renderer.renderAsView(request);
	}

}

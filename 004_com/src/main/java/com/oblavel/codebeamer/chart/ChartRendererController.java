/*
 * Maps chart requests to chart renderers: MultiActionController dispatches each request to one of
 * these public handler methods by name, and each method builds a new renderer and returns the view
 * that renderer's renderAsView produces from the request. No state is kept in the controller, so
 * requests do not share renderer objects.
 */
package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.chart.renderer.AbstractChartRendererTemplate;
import com.oblavel.codebeamer.chart.renderer.ArtifactActivityTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.ArtifactCountTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.CodeBeamerResourceTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.IssueCountTrendsRenderer;
import com.oblavel.codebeamer.chart.renderer.ProjectActivityTrendsRenderer;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.IssueCountByFieldChartRenderer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Renders charts as views.
 */
public class ChartRendererController extends MultiActionController {
	/**
	 * A new renderer is built on each call, so request data never leaks between calls; the unused
	 * response parameter is kept because MultiActionController only recognises handlers taking
	 * both request and response.
	 */
	public ModelAndView artifactActivityTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new ArtifactActivityTrendsRenderer();
		return renderer.renderAsView( request );
	}

	public ModelAndView artifactCountTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new ArtifactCountTrendsRenderer();
		return renderer.renderAsView( request );
	}

	public ModelAndView issueCountTrends(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AbstractChartRendererTemplate renderer = new IssueCountTrendsRenderer();
		return renderer.renderAsView( request );
	}

	public ModelAndView codeBeamerResourceTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new CodeBeamerResourceTrendsRenderer();
		return renderer.renderAsView( request );
	}

	/**
	 * Typed as its concrete class rather than the template and declared to throw Exception, so any
	 * checked exception from its renderAsView passes out to the controller's exception handling.
	 */
	public ModelAndView issueCountByField( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		IssueCountByFieldChartRenderer renderer = new IssueCountByFieldChartRenderer();
		return renderer.renderAsView( request );
	}

	public ModelAndView projectActivityTrends( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		AbstractChartRendererTemplate renderer = new ProjectActivityTrendsRenderer();
		return renderer.renderAsView( request );
	}
}

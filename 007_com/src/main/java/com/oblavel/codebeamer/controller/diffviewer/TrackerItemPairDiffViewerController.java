/*
 * Maps the page that compares one field across a pair of tracker item revisions, plus its AJAX
 * revision-list endpoint. Before rendering, the page request carries fieldId as an extra field;
 * otherwise both handlers delegate unchanged to the inherited diff viewer logic with a
 * TrackerItemPairDiffViewerCommand.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.ajax.JsonView;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TrackerItemPairDiffViewerController extends AbstractDiffViewerController<TrackerItemPairDiffViewerCommand>{

	/**
	 * Used both as the AJAX request mapping and as the URL returned to the base class.
	 */
	private static final String GET_REVISIONS_AJAX_URL = "/ajax/proj/tracker/compareTrackerItemPairRevisions.spr";

	@Override
	@RequestMapping("/proj/trackers/compareTrackerItemPairRevisions.spr")
	protected ModelAndView showDiffPage(HttpServletRequest request, HttpServletResponse response, TrackerItemPairDiffViewerCommand command, BindingResult bindErrors) throws Exception {
		// add extra page parameters
		request.setAttribute("extraFields", Collections.singletonMap("fieldId", command.getFieldId()));

		return super.showDiffPage(request, response, command, bindErrors);
	}

	@Override
	protected String getRevisionsAjaxUrl() {
		return GET_REVISIONS_AJAX_URL;
	}

	@Override
	@RequestMapping(GET_REVISIONS_AJAX_URL)
	public JsonView getRevisions(HttpServletRequest request, HttpServletResponse response, TrackerItemPairDiffViewerCommand command, BindingResult bindErrors) throws Exception {
		return super.getRevisions(request, response, command, bindErrors);
	}

}

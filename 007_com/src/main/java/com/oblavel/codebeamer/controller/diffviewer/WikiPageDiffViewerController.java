/*
 * Maps the wiki page comparison page and its revisions AJAX endpoint onto the generic diff viewer
 * controller, with WikiPageDiffViewerCommand as the bound command. Both overrides only add request
 * mappings and then delegate to the base class.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.ajax.JsonView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class WikiPageDiffViewerController extends AbstractDiffViewerController<WikiPageDiffViewerCommand> {
	
	/**
	 * One constant serves both the mapping of getRevisions and the URL returned by
	 * getRevisionsAjaxUrl, so the two always match.
	 */
	private static final String GET_REVISIONS_AJAX_URL = "/ajax/proj/wiki/compareWikiPageRevisions.spr";

	@RequestMapping("/proj/wiki/compareWikiPageRevisions")
	@Override
	protected ModelAndView showDiffPage(HttpServletRequest request, HttpServletResponse response, WikiPageDiffViewerCommand command, BindingResult bindErrors) throws Exception {
		// Binding of doc_id and the revisions into the command happens before this call.
		return super.showDiffPage(request, response, command, bindErrors);
	}

	@Override
	protected String getRevisionsAjaxUrl() {
		return GET_REVISIONS_AJAX_URL;
	}
	
	/**
	 * Only this annotation sets the endpoint; the work is done by the base getRevisions.
	 */
	@RequestMapping(GET_REVISIONS_AJAX_URL)
	@Override
	public JsonView getRevisions(HttpServletRequest request, HttpServletResponse response, WikiPageDiffViewerCommand command, BindingResult bindErrors) throws Exception {
		return super.getRevisions(request, response, command, bindErrors);
	}

}

/*
 * Spring MVC controller for two GET pages that draw charts by building a wiki plugin tag,
 * converting it to HTML with the wiki processor, and placing that HTML in the model as
 * "graphHtmlMarkup" for a JSP view. The workflow page checks tracker access before rendering. The
 * dependency page builds the plugin tag and a link back to itself from the same optional
 * parameters.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController {
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

    @Autowired
    private TrackerManager trackerManager;

    @RequestMapping(value="/proj/tracker/workflowGraph.spr", method=RequestMethod.GET)
	public String displayTransitionsGraph(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, Model model) throws AccessRightsException {
    	UserDto user = ControllerUtils.getCurrentUser(request);

    	TrackerDto tracker = trackerManager.findById(user, trackerId);
    	// A null lookup result counts as no access, so the exception is thrown before any markup
    	// is rendered or the model is filled.
    	if (tracker == null) {
    		throw new AccessRightsException(user + " has no access to tracker: " + trackerId);
    	}

		String wikiMarkup = "[{TrackerStateTransitionChart trackerId=" + trackerId + "}]";
	    String result = wikiMarkupProcessor.transformToHtml(request, wikiMarkup, "W");
		model.addAttribute("graphHtmlMarkup", result);
		model.addAttribute("tracker", tracker);

		return "/bugs/tracker/workflowGraph.jsp";
	}

    @RequestMapping(value="/proj/tracker/itemDependencyGraph.spr", method=RequestMethod.GET)
	public String displayTrackerItemDependencyGraph(HttpServletRequest request, @RequestParam("task_id") Integer taskId, @RequestParam(value="revision", required=false) Integer revision,
			@RequestParam(value="distance", required=false) Integer distance, @RequestParam(value="references", required=false) String references,
			Model model) {

		// The URL points back to this same mapping and is built in step with the plugin tag, so it
		// carries the same parameters and is handed to the plugin as chartUrl.
		StringBuilder chartUrl = new StringBuilder(128).append(request.getContextPath()).append("/proj/tracker/itemDependencyGraph.spr?task_id=").append(taskId);
		StringBuilder wikiMarkup = new StringBuilder(128).append("[{TrackerItemDependencyGraph itemId=").append(taskId);
		if (revision != null) {
			chartUrl.append("&revision=").append(revision);
			wikiMarkup.append(" revision=").append(revision);
		}
		if (distance != null) {
			chartUrl.append("&distance=").append(distance);
			wikiMarkup.append(" distance=").append(distance);
		}
		if (StringUtils.isNotBlank(references)) {
			// Quotes, brackets and braces are removed so the value cannot end the quoted attribute
			// or the [{ }] tag, e.g. "['12','15']" becomes "12,15".
			String referenceList = StringUtils.replaceChars(references, "'[]{}", "");
			chartUrl.append("&references=").append(referenceList);
			wikiMarkup.append(" references='").append(referenceList).append("'");
		}
		// The URL is appended last so that it already holds every optional parameter added above.
		wikiMarkup.append(" chartUrl='").append(chartUrl).append("'}]");

	    String graphHtmlMarkup = wikiMarkupProcessor.transformToHtml(request, wikiMarkup.toString(), "W");
		model.addAttribute("graphHtmlMarkup", graphHtmlMarkup);

		return "/bugs/itemDependencyGraph.jsp";
	}
}

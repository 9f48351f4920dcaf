/*
 * Serves the page that starts a Word-to-wiki import for a wiki page, but only when that import is
 * enabled and the caller is not a robot. It passes the page id, the context path and a localized
 * processing message to the JSP as request attributes; in every other case the handler returns
 * null.
 */
package com.oblavel.codebeamer.controller.importexport.wiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.WikiPageActionMenuBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ImportWikiPageController {

	@Autowired
	@Qualifier("wikiPageActionMenuBuilder")
	private WikiPageActionMenuBuilder builder;

	@Autowired
	private MessageSource messageSource;

	@RequestMapping(value="/proj/wiki/import.spr", method = RequestMethod.GET)
    public String importWikiPage(HttpServletRequest request, HttpServletResponse response, @RequestParam Integer wikiPageId) {
		boolean isImportEnabled = builder.isWordToWikiImportEnabled();
    	// denyIfRobot is called even when import is disabled, because both values are read before
    	// the check.
    	boolean isRobot = ControllerUtils.denyIfRobot(request, response, true);

    	if (!isRobot && isImportEnabled) {
	    	request.setAttribute("wikiPageId", wikiPageId.toString());
	    	request.setAttribute("contextUrl", request.getContextPath());
	    	// The message key is resolved with the request locale and no arguments.
	    	request.setAttribute("processingMessage", messageSource.getMessage("wiki.import.processing", null, request.getLocale()));

	    	return "/wikispace/importWikiPage.jsp";
    	}

    	return null;
    }
}

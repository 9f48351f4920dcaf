/*
 * Serves one GET ajax endpoint that returns an HTML tooltip for an interwiki link. The constructor
 * rejects null collaborators, and each request either passes the link to the support object for
 * its description or returns a localized error text with status 500.
 */
package com.oblavel.codebeamer.controller.shared;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.TooltipControllerSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This class handles the displaying the tooltips for the interwikilink.
 *
 */
@Controller
public class TooltipController {

    /**
     * Validate.notNull fills %s with the collaborator's name and throws when the argument is null.
     */
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

    private final TooltipControllerSupport tooltipControllerSupport;
    private final LocalizedTextRetriever localizedTextRetriever;

    @Autowired
    public TooltipController(TooltipControllerSupport tooltipControllerSupport, LocalizedTextRetriever localizedTextRetriever) {
        // Checking before assignment makes a missing collaborator fail when the controller is
        // built, not on its first request.
        Validate.notNull(tooltipControllerSupport, NULL_MESSAGE_FORMAT, "tooltipControllerSupport");
        Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
        this.tooltipControllerSupport = tooltipControllerSupport;
        this.localizedTextRetriever = localizedTextRetriever;
    }

    /**
     * Returns an html tooltip for an interWikiLink field
     *
     * @param request
     * @return 500 when the argument interWikiLink is blank or there is no current user to execute the logic
     */
    @RequestMapping(value = "/ajax/tooltip/getDescription.spr", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
    public ResponseEntity<String> getDescriptionForInterWikiLink(HttpServletRequest request, @RequestParam("interWikiLink") String interWikiLink, @RequestParam(value = "revision", required = false) Integer revision) {
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	// A blank link (null, empty or whitespace only) or no current user both count as failure
    	// and skip the support call entirely.
    	boolean failed = StringUtils.isBlank(interWikiLink) || user==null;
        // The same failed flag picks both the body and the status. On failure the body is the
        // "ajax.tooltip.error" text with an English default. Otherwise a missing bound revision
        // falls back to Common.tryToCreateInteger on the raw "revision" parameter.
        return new ResponseEntity<String>(
        		failed ?
        				localizedTextRetriever.getText(request.getLocale(), "ajax.tooltip.error", "Sorry, we couldn't load this tooltip."):
        				tooltipControllerSupport.getDescription(request, interWikiLink, revision!=null?revision:Common.tryToCreateInteger(request.getParameter("revision")))
        		, failed ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK);
    }
}

/*
 * Serves an HTML fragment previewing one tracker item for an AJAX GET. It looks the item up as the
 * current user, puts its fields and the item itself on the request, renders a JSP into a string,
 * and returns that string as the body of a JsonView marked text/html.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewController;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AjaxPreviewController {

    @Autowired
    private TrackerItemManager trackerItemManager;

    @RequestMapping(value = "/trackers/ajax/getTrackerItemPreview.spr", method = RequestMethod.GET)
    public JsonView getTrackerItemPreview(HttpServletRequest request, @RequestParam("issue_id") Integer issueId) {
        JsonView view = new JsonView();
        view.setContentType("text/html");
        // The body starts empty, so an id that findById does not resolve gives an empty text/html
        // response rather than an error.
        view.setJson("");

        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto issue = trackerItemManager.findById(user, issueId);
        if (issue != null) {
            // The request attributes set here and on the next line are placed before renderJSP
            // runs, so the page is rendered with them.
            DocumentViewController.addFieldsToRequest(issue.getTracker().getId(), issue, request);
            request.setAttribute("issue", issue);
            final String rendered = ControllerUtils.renderJSP(request, "/bugs/trackerItemPreview.jsp");
            view.setJson(rendered);
        }

        return view;
    }
}

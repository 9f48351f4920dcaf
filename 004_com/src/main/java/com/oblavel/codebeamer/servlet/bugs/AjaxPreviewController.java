/*
 * Serves an AJAX GET that renders one tracker item through a JSP into an HTML string and returns
 * it as the body of a JsonView. The item is looked up as the current user. When the lookup yields
 * null, the view keeps its empty-string body, so the caller gets empty content instead of an
 * error.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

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

    /**
     * Render a tracker item to HTML and send it as JSON data
     */
    @RequestMapping(value = "/trackers/ajax/getTrackerItemPreview.spr", method = RequestMethod.GET)
    public JsonView getTrackerItemPreview(final HttpServletRequest request,
            @RequestParam("issue_id") Integer issueId) {
        JsonView view = new JsonView();
        view.setContentType("text/html");
        // The body defaults to empty so that a missing item still produces a valid, empty
        // response.
        view.setJson("");

        //render to HTML
        final UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto issue = trackerItemManager.findById(user, issueId);
        if(issue != null) {
            //set up request
            DocumentViewController.addFieldsToRequest(issue.getTracker().getId(), request);
            request.setAttribute("issue", issue);

            String rendered = ControllerUtils.renderJSP(request, "/bugs/trackerItemPreview.jsp");
            view.setJson(rendered);
        }

        return view;
    }

}

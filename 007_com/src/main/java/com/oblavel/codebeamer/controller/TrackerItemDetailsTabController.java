/*
 * Serves three tabs of a tracker item's details page as JSP fragments: source changesets, item
 * history and all history. Each handler runs the same steps in the same order. It resolves the
 * current user, loads the item through checkAccess, and looks up the requested revision through
 * the inherited trackerItemMenuUtils. It then builds the model with an inherited helper and
 * returns the fragment's view with that model. An access failure aborts before any revision lookup
 * or model building.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller implementing tabs of the tracker item details as HTML fragments.
 */
@Controller
public class TrackerItemDetailsTabController extends TrackerItemDetailsController {

    /**
     * Returns JSP for Source view tab of Bug / Requirement / Task
     */
    @RequestMapping(value = "/itemdetails/scmHistory.spr", method = RequestMethod.GET)
    public ModelAndView getScmHistory(
            HttpServletRequest request,
            @RequestParam Integer itemId) throws AccessRightsException {

        UserDto user = ControllerUtils.getCurrentUser(request);
        // Throws AccessRightsException when the item cannot be loaded, so no fragment is rendered.
        TrackerItemDto trackerItem = checkAccess(user, itemId);

        // The revision is resolved from the request and passed on unchecked, so the model helper
        // receives whatever is returned, possibly null.
        TrackerItemRevisionDto revision = trackerItemMenuUtils.findRevision(request, itemId, user);

        // Unlike the two history helpers, this one takes the user first and the request last.
        Map<String, Object> model = getScmHistoryModel(user, trackerItem, revision, request);

        return new ModelAndView("/scm/includes/changesets.jsp", model);
    }

    /**
     * Returns JSP for History tab of Bug / Requirement / Task
     */
    @RequestMapping(value = "/itemdetails/itemHistory.spr", method = RequestMethod.GET)
    public ModelAndView getItemHistory(
            HttpServletRequest request,
            @RequestParam Integer itemId) throws AccessRightsException {

        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto trackerItem = checkAccess(user, itemId);

        TrackerItemRevisionDto revision = trackerItemMenuUtils.findRevision(request, itemId, user);

        Map<String, Object> model = getItemHistoryModel(request, user, trackerItem, revision);

        return new ModelAndView("/bugs/itemHistory.jsp", model);
    }

    /**
     * Returns JSP for the All History tab of Bug / Requirement / Task
     */
    @RequestMapping(value = "/itemdetails/allHistory.spr", method = RequestMethod.GET)
    public ModelAndView getAllHistory(
            HttpServletRequest request,
            @RequestParam Integer itemId) throws AccessRightsException {

        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto trackerItem = checkAccess(user, itemId);

        TrackerItemRevisionDto revision = trackerItemMenuUtils.findRevision(request, itemId, user);

        Map<String, Object> model = getAllHistoryModel(request, user, trackerItem, revision);

        return new ModelAndView("/bugs/itemAllHistory.jsp", model);
    }

    /**
     * A null from findById, whether the item is missing or not visible to the user, is reported
     * the same way: as missing view permission naming the user.
     */
    private TrackerItemDto checkAccess(UserDto user, Integer itemId) throws AccessRightsException {
        TrackerItemDto trackerItem = trackerItemManager.findById(user, itemId);
        if (trackerItem == null) {
            throw new AccessRightsException("User " + user + " has no permission for viewing this item.");
        }
        return trackerItem;
    }
}

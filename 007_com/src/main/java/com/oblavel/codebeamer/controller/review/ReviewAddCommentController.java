/*
 * Serves the review comment overlay by reusing the tracker item attachment controller it extends.
 * The page request checks the user's permission and loads the item, swapped for a given revision
 * when one is found. It fills the model with the parent's reference data before showing the shared
 * add-attachment page. The POST handler checks permission again and hands the submission to the
 * parent's onSubmit. After saving, comments on items that have a parent are redirected to a
 * popup-closing page that points at the review feedback page.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReviewAddCommentController extends AddAttachmentController {

    private static final String VIEW = "/bugs/addAttachment.jsp";

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ReviewControllerSupport reviewControllerSupport;

    /**
     * No method is given, so this handles every request to the path except POSTs, which the more
     * specific mapping below takes.
     */
    @RequestMapping("/proj/review/addAttachment.spr")
    public String showCommentOverlay(HttpServletRequest request,
            @ModelAttribute("command") AddAttachmentCommand command,
            @RequestParam(value = "revision", required = false) Integer revision, Model model)
            throws Exception {

        UserDto user = ControllerUtils.getCurrentUser(request);
        // Runs first, before any item is read or any model attribute is set.
        reviewControllerSupport.checkPermissionUserGroupPermission(user);

        // find the TrackerItemDto
        TrackerItemDto issue = trackerItemManager.findById(user, command.getTask_id());

        // An unknown task id leaves issue and revision out of the model, but the page is still
        // rendered.
        if (issue != null) {
            // if revision is needed then replace the latest revision with the specified
            TrackerItemRevisionDto itemRevision = trackerItemManager.getTrackerItemDao().findRevision(user, command.getTask_id(),
                    revision);
            // When a revision is found, its item state replaces the latest one; otherwise the
            // current item is shown.
            model.addAttribute("issue", itemRevision == null ? issue : itemRevision.getDto());
            // The raw parameter, trimmed and null when blank, is passed on instead of the bound
            // revision number.
            model.addAttribute("revision", StringUtils.trimToNull(request.getParameter("revision")));
        }

        // The parent's reference data is merged in, with null passed as the errors argument.
        model.addAllAttributes(super.referenceData(request, command, null));
        model.addAttribute("command", command);

        return VIEW;

    }

    @RequestMapping(value = "/proj/review/addAttachment.spr", method = RequestMethod.POST)
    protected ModelAndView addComment(HttpServletRequest request, HttpServletResponse response,
            @ModelAttribute("command") AddAttachmentCommand command, BindingResult errors, Model model) throws Exception {

        // The parent's onSubmit takes a BindException, so one is made for the command under the
        // binding's object name.
        BindException bindException = new BindException(command, errors.getObjectName());

        UserDto user = ControllerUtils.getCurrentUser(request);
        // Repeated here because the submission can be posted without first opening the overlay.
        reviewControllerSupport.checkPermissionUserGroupPermission(user);

        return super.onSubmit(request, response, command, bindException);
    }

    @Override
    protected String getForwardURL(String url) {
        return super.getForwardURL(url);
    }

    @Override
    protected String getForwardURL(HttpServletRequest request, TrackerItemDto item) {
        // Only items with a parent get the review redirect, and the parent's id fills the feedback
        // page parameter, so parent 42 yields ...redviewId=42. The noReload and callback pairs are
        // not encoded inside targetURL, so in the built URL they read as parameters of the
        // popup-closing page.
        if (item != null && item.getParent() != null) {
            return "/menu/closeInlinePopup.jsp?targetURL=/proj/review/feedback.spr?redviewId=" + item.getParent().getId()
                    + "&noReload=false&callback=refreshAfterComment";
        }

        return super.getForwardURL(request, item);
    }

}

/*
 * Spring controller for a popup that adds a comment to a tracker item in the document view,
 * reusing the attachment logic of its superclass. showCommentOverlay fills the model with the item
 * (or one of its revisions), its attachments and a fresh command bound to the item id, then
 * renders the dialog JSP. addComment runs the superclass validation on the posted command. If that
 * fails, it rebuilds the model and shows the dialog again; otherwise it hands off to the
 * superclass onSubmit, where getForwardURL can pick the popup-closing page.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Shows the "add comment" popup window, based on AddAttachmentController
 *
 */
@Controller
public class DocumentViewCommentController extends AddAttachmentController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Both the first display and the re-display after failed validation use this JSP, and
	 * addComment checks the posted viewName against it.
	 */
	private static final String VIEW = "/bugs/tracker/documentViewAddComment.jsp";

	@RequestMapping(value = "/proj/tracker/docview/showCommentDialog.spr")
	public String showCommentOverlay(final HttpServletRequest request, @RequestParam("issue_id") Integer issueId, @RequestParam(value = "paragraphId", required = false) String paragraphId, @RequestParam(value = "revision", required = false) Integer revision, final Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		populateModel(request, issueId, paragraphId, revision, model, user);

		AddAttachmentCommand cmd = new AddAttachmentCommand();
		cmd.setTask_id(issueId);
		// The superclass supplies its reference data for the new command with no errors object,
		// and every entry is merged into the model.
		model.addAllAttributes(super.referenceData(request, cmd, null));
		model.addAttribute("command", cmd);
		return VIEW;
	}

	private void populateModel(final HttpServletRequest request, Integer issueId, String paragraphId, Integer revision, final Model model, UserDto user) {
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		TrackerItemRevisionDto itemRevision = trackerItemManager.getTrackerItemDao().findRevision(user, issueId, revision);

		List<TrackerItemAttachmentGroup> attachments = TrackerItemManager.getAttachments(itemRevision, request.getLocale(), false);

		// If no revision DTO is found, the current item is shown instead.
		model.addAttribute("issue", itemRevision == null ? issue : itemRevision.getDto());
		model.addAttribute("paragraphId", paragraphId);
		model.addAttribute("attachments", attachments);
		// This is read from the raw request parameter, so a blank value becomes null. When
		// addComment re-displays the dialog it passes a null revision, yet this attribute still
		// reflects any revision parameter on that request.
		model.addAttribute("revision", StringUtils.trimToNull(request.getParameter("revision")));
	}

	/**
	 * @see AddAttachmentController#getForwardURL(HttpServletRequest, TrackerItemDto)
	 */
	@Override
	protected String getForwardURL(HttpServletRequest request, TrackerItemDto ti) {
		// With no item there is no tracker to return to, so the superclass decides where to go.
		if (ti == null) {
			return super.getForwardURL(request, ti);
		} else {
			// For example, a tracker with id 42 gives
			// "/menu/closeInlinePopup.jsp?targetURL=/tracker/42?view_id=-11".
			return "/menu/closeInlinePopup.jsp?targetURL=/tracker/" + ti.getTracker().getId() + "?view_id=-11";
		}
	}

	@RequestMapping(value = "proj/tracker/docview/addAttachment.spr", method = RequestMethod.POST)
	protected ModelAndView addComment(final HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "viewName" , required = false) String viewName, final AddAttachmentCommand command, final Model model, final BindingResult errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// validation
		final BindException bindException = new BindException(command, errors.getObjectName());
		// The command is wrapped under the binding's object name, so errors that the superclass
		// records can be read back through bindException.
		super.onBindAndValidate(request, command, bindException);

		if (bindException.hasErrors()) {
			// The paragraph id and revision are passed as null, so the re-displayed dialog loses
			// the paragraph it was opened for.
			populateModel(request, command.getTask_id(), null, null, model, user);
			model.addAttribute("command", command);
			return new ModelAndView(VIEW);
		}

		// actual processing
		ModelAndView ret = super.onSubmit(request, response, command, bindException);
		// only this dialog's own view may replace the view chosen by onSubmit
		if (VIEW.equals(viewName)) {
			ret.setViewName(viewName);
		}
		return ret;
	}
}

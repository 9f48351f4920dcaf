/*
 * Serves the comment and attachment dialog for a document view tracker item, and handles the
 * dialog's POST. showCommentOverlay loads the item and fills the model through populateModel: the
 * issue or its revision, the filtered attachments and the comment permission flag. It then adds
 * the inherited reference data, the default attachment visibility and the review comment types,
 * and returns the JSP. addComment runs the inherited onBindAndValidate. On errors it rebuilds the
 * same model and shows the first error as a global message; otherwise it delegates to the
 * inherited onSubmit. getForwardURL replaces the inherited forward target with a popup-closing URL
 * whose callback depends on the commentForReject parameter.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReviewCommentType;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;
import com.oblavel.codebeamer.utils.Common;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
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

/**
 * Rendering tracker comment dialogs for document view tracker items.
 */
@Controller
public class DocumentViewCommentController extends AddAttachmentController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	/**
	 * Besides being the dialog's own view, this is the only viewName that addComment accepts from
	 * the request.
	 */
	private static final String VIEW = "/bugs/tracker/docview/documentViewAddComment.jsp";

	@RequestMapping("/proj/tracker/docview/showCommentDialog.spr")
	public String showCommentOverlay(HttpServletRequest request, @ModelAttribute("command") AddAttachmentCommand command, @RequestParam(value="paragraphId", required=false) String paragraphId, @RequestParam(value="revision", required=false) Integer revision, Model model) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemDto item = cache.getTrackerItem(command.getTask_id());

		// If findById returns null for this user, populateModel adds nothing, and only the
		// reference data, command, visibility and comment types reach the view.
		populateModel(request, command.getTask_id(), paragraphId, revision, model, user);

		model.addAllAttributes(super.referenceData(request, command, null));
		// The command is put back after the reference data, so the model's "command" entry is this
		// bound object even if the reference map holds one under the same name.
		model.addAttribute("command", command);

		// Add the attachment datafield information
		Set<String> visibility = addAttachmentSupport.getVisibility(TrackerItemFieldHandler.getInstance(cache), item, AddAttachmentSupport.DEFAULT_VISIBILITY);
		// The visibility is only set when it is non-empty: a set of two entries becomes a single
		// comma-joined string in the set's iteration order. The value is stored both on the
		// command and as the defaultVisibility request attribute.
		if (visibility != null && visibility.size() > 0) {
			command.setVisibility(StringUtils.join(visibility, ','));
			request.setAttribute("defaultVisibility", command.getVisibility());
		}

		// Add the paragraph comment types
		model.addAttribute("commentTypes", ReviewCommentType.values());

		return VIEW;
	}

	/**
	 * Populate model with the required information for the dialog.
	 */
	private void populateModel(HttpServletRequest request, Integer issueId, String paragraphId, Integer revision, Model model, final UserDto user) {
		// The issue is looked up through the manager with the user's rights; everything below is
		// skipped when it is not found.
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		if (issue != null) {
			// A null revision is passed straight to findRevision. A null result leaves the
			// attachments empty.
			TrackerItemRevisionDto itemRevision = trackerItemManager.getTrackerItemDao().findRevision(user, issueId, revision);
			Collection<TrackerItemAttachmentGroup> attachments = Collections.emptyList();
			// When the revision is a review-type item, attachments come only from the review path.
			// If the issue's tracker is not the review item tracker, the attachments stay empty
			// and the else branch is not taken.
			if (itemRevision != null && itemRevision.getDto().isA(TrackerTypeDto.REVIEW)) {
				TrackerDto reviewItemTracker = reviewSupport.getReviewItemTracker();
				if (issue.getTracker().equals(reviewItemTracker)) {
					// A single review item built from the revision is resolved, and only the first
					// resolved entry supplies attachments; an empty result keeps the list empty.
					List<ReviewItemDto> resolved = reviewControllerSupport.resolveReviewItems(user, Collections.singletonList(new ReviewItemDto(itemRevision.getDto())), null, true);

					if (CollectionUtils.isNotEmpty(resolved)) {
						attachments = reviewSupport.getAttachments(request, resolved.get(0));
					}
				}
			} else if (itemRevision != null) {
				attachments = TrackerItemManager.getAttachments(itemRevision, request.getLocale(), false);
			}
			// The review comment filter runs on every path, including the empty list.
			attachments = reviewSupport.filterReviewComments(attachments);
			// The revision's DTO is shown when a revision was found; otherwise the current issue
			// is shown.
			model.addAttribute("issue", itemRevision == null ? issue : itemRevision.getDto());
			model.addAttribute("paragraphId", paragraphId);
			model.addAttribute("attachments", attachments);
			// Taken from the raw request parameter rather than the revision argument, so after a
			// failed POST (where populateModel gets null) a revision parameter in the request
			// still reaches the view.
			model.addAttribute("revision", StringUtils.trimToNull(request.getParameter("revision")));

			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			// Access bits are computed for the issue's tracker and tested against
			// issue_comment_add.
			int access = fieldHandler.getEntityCache().getAccess(issue.getTracker());
			boolean canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
			model.addAttribute("canAddCommentsAttachments", canAddCommentsAttachments);
		}
	}

	/**
	 * Return the URL where should we redirect the user after adding an comment.
	 */
	@Override
	protected String getForwardURL(HttpServletRequest request, TrackerItemDto item) {
		if (item == null) {
			return super.getForwardURL(request, item);
		}

		// Only a commentForReject parameter that parses to true selects rejectItemWithComment; a
		// missing or unparsable value gives refreshAfterComment.
		boolean commentForReject = (Boolean.TRUE == Common.tryToCreateBoolean(request.getParameter("commentForReject")));
		String callback = commentForReject ? "rejectItemWithComment" : "refreshAfterComment";
		// For tracker id 42 without reject this yields
		// /menu/closeInlinePopup.jsp?targetURL=/tracker/42?view_id=-11&noReload=true&callback=refreshAfterComment.
		return "/menu/closeInlinePopup.jsp?targetURL=/tracker/" + item.getTracker().getId() + "?view_id=-11&noReload=true&callback=" + callback;
	}

	@RequestMapping(value="proj/tracker/docview/addAttachment.spr", method=RequestMethod.POST)
	protected ModelAndView addComment(HttpServletRequest request, HttpServletResponse response, @RequestParam(value="viewName", required=false) String viewName, @ModelAttribute("command") AddAttachmentCommand command, BindingResult errors, Model model) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// A new BindException on the same command and object name collects the errors that the
		// inherited validation reports.
		final BindException bindException = new BindException(command, errors.getObjectName());

		super.onBindAndValidate(request, command, bindException);

		if (bindException.hasErrors()) {
			// On error the model is rebuilt with null paragraphId and revision, so findRevision
			// receives a null revision.
			populateModel(request, command.getTask_id(), null, null, model, user);
			model.addAllAttributes(super.referenceData(request, command, null));
			model.addAttribute("command", command);

			// Show attachment upload errors as global messages
			if (CollectionUtils.isNotEmpty(bindException.getAllErrors())) {
				// Only the code of the first error is shown as a global message; the other errors
				// are not surfaced this way.
				GlobalMessages.getInstance(request).error(bindException.getAllErrors().get(0).getCode());
			}
			return new ModelAndView(VIEW);
		}

		// onSubmit is reached only when validation recorded no errors.
		ModelAndView ret = super.onSubmit(request, response, command, bindException);
		
		// A viewName supplied in the request replaces the view chosen by onSubmit only when it is
		// this dialog's own view; any other view, forward or redirect target is not taken.
		if (VIEW.equals(viewName)) {
			ret.setViewName(viewName);
		}

		return ret;
	}
}

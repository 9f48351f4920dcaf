/*
 * Sets one review comment status on every review item of a review in a single action. There are
 * two routes: an AJAX POST that applies any given status, and a comment dialog (GET to show it,
 * POST to submit it) that rejects every item and adds the entered comment to each. Both write
 * routes check the user-group permission and that the user is moderator or reviewer of the review.
 * They then share updateReviewItemCommentStatuses, which runs all item updates inside one
 * transaction callback. populateModel prepares the comment view both for first display and for
 * redisplay after validation errors.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto.ReviewCommentStatus;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BatchReviewItemUpdateController extends AddAttachmentController {

    /**
     * Used both as the request mapping of rejectAllWithComment and as the postCommentUrl model
     * attribute, so the dialog form posts back to this controller.
     */
    private static final String POST_COMMENT_URL = "/proj/review/rejectAllWithComment.spr";

    private static final String COMMENT_VIEW = "/bugs/tracker/docview/documentViewAddComment.jsp";

    @Autowired
    private ReviewControllerSupport reviewControllerSupport;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ReviewSupport reviewSupport;

    @Autowired
    private AddAttachmentSupport addAttachmentSupport;

    /**
     * Returns a JSON map. An id for which findById returns null answers success true with nothing
     * changed. A user who is neither moderator nor reviewer gets success false plus an error text.
     */
    @RequestMapping(value = "/ajax/review/batchUpdateReviewItem.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> batchUpdateReviewItems(HttpServletRequest request, HttpServletResponse response,
        @RequestParam("reviewId") Integer reviewId, @RequestParam("state") ReviewCommentStatus state) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        reviewControllerSupport.checkPermissionUserGroupPermission(user);

        TrackerItemDto review = trackerItemManager.findById(user, reviewId);

        if (review == null) {
            return JsonView.SUCCESS_TRUE_MAP;
        }

        ReviewDto reviewDto = new ReviewDto(review);
        if (!reviewDto.isModerator(user) && !reviewDto.isReviewer(user)) {
            // The error is put into a new HashMap copied from SUCCESS_FALSE_MAP, so the shared
            // constant map itself is never written to.
            Map<String, Object> result = new HashMap<String, Object>(JsonView.SUCCESS_FALSE_MAP);
            result.put("error", "User " + user + " has no permission to access the review");
            return result;
        }

        // A null command means no comment text is added; each readable item only receives the
        // status comment.
        updateReviewItemCommentStatuses(request, response, reviewDto, state, null);

        return JsonView.SUCCESS_TRUE_MAP;
    }

    /**
     * Loads the item named by the command's task_id from the per-user EntityCache and fills the
     * shared comment view, titled with the reject-all message key.
     */
    @RequestMapping(value = "/proj/review/showRejectAllCommentDialog.spr", method = RequestMethod.GET)
    public String showCommentOverlay(HttpServletRequest request, @ModelAttribute("command") AddAttachmentCommand command, Model model)
        throws Exception {

        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(command.getTask_id());

        populateModel(request, user, item, command, model);
        model.addAttribute("pageTitle", "review.rejectAll.comment.title");

        return COMMENT_VIEW;
    }

    @RequestMapping(value = POST_COMMENT_URL, method = RequestMethod.POST)
    public String rejectAllWithComment(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("command") AddAttachmentCommand command, BindingResult errors, Model model) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        reviewControllerSupport.checkPermissionUserGroupPermission(user);
        TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(command.getTask_id());

        // The Spring BindingResult is wrapped in a BindException because the superclass validation
        // reports its errors through that type.
        BindException bindException = new BindException(command, errors.getObjectName());
        super.onBindAndValidate(request, command, bindException);

        if (bindException.hasErrors()) {
            populateModel(request, user, item, command, model);
            // Only the code of the first error is shown as a global message, and the dialog is
            // rendered again with its model rebuilt.
            GlobalMessages.getInstance(request).error(bindException.getAllErrors().get(0).getCode());
            return COMMENT_VIEW;
        }

        ReviewDto reviewDto = new ReviewDto(item);
        if (!reviewDto.isModerator(user) && !reviewDto.isReviewer(user)) {
            // A user without a review role just gets the popup closed, without reload or callback,
            // so no item is touched.
            return "forward:/menu/closeInlinePopup.jsp?targetURL=&noReload=true";
        }

        updateReviewItemCommentStatuses(request, response, reviewDto, ReviewCommentStatus.REJECTED, command);

        // The refreshAfterRejectAll callback lets the opening page refresh after the popup closes.
        return "forward:/menu/closeInlinePopup.jsp?targetURL=&noReload=true&callback=refreshAfterRejectAll";
    }

    /**
     * The review items are fetched before the transaction starts. Inside it, each item is skipped
     * when its wrapped original item is null or not readable by the user. Otherwise the optional
     * comment is added first and then the status comment for the given state.
     */
    private void updateReviewItemCommentStatuses(final HttpServletRequest request, final HttpServletResponse response, final ReviewDto reviewDto, final ReviewCommentStatus state,
        final AddAttachmentCommand addAttachmentCommand) throws AccessRightsException {

        final UserDto user = ControllerUtils.getCurrentUser(request);
        final List<TrackerItemDto> reviewItems = reviewSupport.reviewItemsInReview(user, reviewDto);
        final TrackerItemFieldHandler trackerItemFieldHandler = TrackerItemFieldHandler.getInstance(user);

        trackerItemManager.doInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {

                for (TrackerItemDto reviewItem : reviewItems) {
                    final TrackerItemReferenceWrapperDto originalItem = ReviewItemDto.getReviewItem(reviewItem);
                    if (originalItem != null && trackerItemFieldHandler.isReadable(originalItem.getOriginalTrackerItem())) {
                        if (addAttachmentCommand != null) {
                            // The qualified super is required because inside the anonymous
                            // callback a plain super would refer to the anonymous class's own
                            // superclass, not AddAttachmentController.
                            BatchReviewItemUpdateController.super.addCommentToItem(request, response, user, reviewItem, addAttachmentCommand);
                        }
                        reviewControllerSupport.addReviewStatusComment(request, user, reviewItem.getId(), state);
                    }
                }
                return null;
            }
        });

    }

    private void populateModel(HttpServletRequest request, UserDto user, TrackerItemDto item, AddAttachmentCommand command, Model model) throws Exception {
        // Starts from the superclass reference data, built here without an errors object, then
        // adds the dialog-specific attributes on top.
        model.addAllAttributes(super.referenceData(request, command, null));
        model.addAttribute("command", command);

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        // Whether the user may add comments is judged by the issue_comment_add permission on the
        // review item itself.
        boolean canAddCommentsAttachments = fieldHandler.checkUserItemPermission(item, TrackerPermission.issue_comment_add);
        model.addAttribute("canAddCommentsAttachments", Boolean.valueOf(canAddCommentsAttachments));

        // A non-empty visibility set is joined with commas into the command, for example {"a","b"}
        // becomes "a,b", and is also exposed as defaultVisibility. A null or empty set leaves the
        // command's visibility unchanged.
        Set<String> visibility = addAttachmentSupport.getVisibility(fieldHandler, item, AddAttachmentSupport.DEFAULT_VISIBILITY);
        if (visibility != null && !visibility.isEmpty()) {
            command.setVisibility(StringUtils.join(visibility, ','));
            model.addAttribute("defaultVisibility", command.getVisibility());
        }

        model.addAttribute("postCommentUrl", POST_COMMENT_URL);
        // The existing comment list is hidden because the dialog only collects one new comment for
        // all items.
        model.addAttribute("hideCommentList", Boolean.TRUE);
    }
}

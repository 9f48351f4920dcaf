/*
 * Checks the create-review flow form one step at a time. Each problem is recorded as an error
 * message in the Web Flow message context instead of being thrown. validateSelectItems checks the
 * selection that fits the review type and the review name, and it asks CreateReviewSupport for the
 * item count only when the required selection is present; validatePreviewSelectionWithName always
 * asks for it. validateAddReviewers checks reviewers, moderators, their licenses and the signature
 * count. The count and reviewer checks read the current request through RequestContextHolder, so
 * they must run inside an active flow request on the same thread.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.message.MessageResolver;
import org.springframework.binding.validation.ValidationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.RequestContextHolder;

/**
 * Validation logic for {@link CreateReviewForm}
 * 
 */
@Component
public class CreateReviewFormValidator {

    /**
     * Shared service used for the item count, for resolving reviewer ids to users and for finding
     * users who lack the needed license features.
     */
    @Autowired
    private CreateReviewSupport createReviewSupport;

    /**
     * Errors are added, not returned, and several can build up in one call, for example an empty
     * tracker list, a missing baseline and an empty name together.
     */
    public void validateSelectItems(CreateReviewForm form, ValidationContext context) {
        MessageContext messages = context.getMessageContext();

        // Set when the type's required selection is missing, so that the count lookup in
        // validateItemCounts is skipped in that case.
        boolean emptyIdList = false;

        // Review types without a case here get no selection check, and trackerItemReview has only
        // its baseline checked, so both still go on to the item count.
        switch (form.getReviewType()) {
        case trackerReview:
            if (CollectionUtils.isEmpty(form.getTrackerIds())) {
                messages.addMessage(new MessageBuilder().error().source("trackerIds")
                        .code("review.flow.step1.tracker.mandatory").defaultText("Please select at least one Tracker").build());
                emptyIdList = true;
            }
            // The baseline check runs even when no tracker is selected, so both errors can appear
            // at once.
            validateBaselineId(form, messages);

            break;
        case releaseReview:
            if (CollectionUtils.isEmpty(form.getReleaseIds())) {
                messages.addMessage(new MessageBuilder().error().source("releaseIds")
                        .code("review.flow.step1.release.mandatory").defaultText("Please select at least one Release").build());
                emptyIdList = true;
            }
            break;
        case reportReview:
            // The report needs only a non-null query id; no empty or zero check is made here.
            if (null == form.getCbqlId()) {
                messages.addMessage(new MessageBuilder().error().source("cbqlId").code("review.flow.step1.report.mandatory")
                        .defaultText("Please select a Report").build());
                emptyIdList = true;
            }
            break;

        case trackerItemReview:
            validateBaselineId(form, messages);
            break;
        }

        // The name is checked for every review type; a blank but non-empty name such as a single
        // space passes, because isEmpty only rejects null and the empty string.
        if (StringUtils.isEmpty(form.getReviewName())) {
            messages.addMessage(new MessageBuilder().error().source("reviewName").code("review.flow.step1.reviewName.mandatory")
                    .defaultText("Review name is mandatory").build());
        }

        if (!emptyIdList) {
            validateItemCounts(form, context);
        }
    }

    /**
     * Only requires a target tracker id to be present; nothing else about the tracker is checked
     * here.
     */
    public void validateSelectTargetTracker(CreateReviewForm form, ValidationContext context) {
        MessageContext messages = context.getMessageContext();

        if (form.getTargetTrackerId() == null) {
            messages.addMessage(new MessageBuilder().error().source("targetTrackerId")
                    .code("review.flow.step1.targetTrackerId.mandatory").defaultText("Target Tracker is mandatory").build());
        }
    }

    /**
     * Gets the number of items the form would put into the review through the flow's external
     * context. Only an exact 0 adds the error, so a null count adds nothing. The message has no
     * source field and no default text, so it is shown as a general error resolved from its code
     * alone.
     */
    private void validateItemCounts(CreateReviewForm form, ValidationContext context) {
        RequestContext requestContext = RequestContextHolder.getRequestContext();
        Integer reviewItemCount = createReviewSupport.getReviewStats(requestContext.getExternalContext(), form);
        if (Integer.valueOf(0).equals(reviewItemCount)) {

            context.getMessageContext().addMessage(
                    new MessageBuilder().error().code("review.flow.no.items.selected").build());
        }
    }

    /**
     * Applies only to reviews built from a baseline difference; there, a null id and the id 0 both
     * count as no baseline selected, and any other id passes.
     */
    private void validateBaselineId(CreateReviewForm form, MessageContext messages) {
        if (form.isFromBaselineDifference() && (form.getBaselineId() == null || form.getBaselineId().equals(0))) {
            messages.addMessage(new MessageBuilder().error().source("baselineId").code("review.flow.step1.baseline.mandatory")
                    .defaultText("Please select a baseline").build());
        }
    }

    /**
     * Unlike validateSelectItems, this runs the item count check whatever the selection holds.
     */
    public void validatePreviewSelectionWithName(CreateReviewForm form, ValidationContext context) {
        MessageContext messages = context.getMessageContext();

        if (StringUtils.isEmpty(form.getReviewName())) {
            messages.addMessage(new MessageBuilder().error().source("reviewName").code("review.flow.step1.reviewName.mandatory")
                    .defaultText("Review name is mandatory").build());
        }
        
        validateItemCounts(form, context);
    }

    /**
     * Empty reviewer or moderator strings are reported but do not stop the later checks; the
     * license check skips an empty id string by itself.
     */
    public void validateAddReviewers(CreateReviewForm form, ValidationContext validationContext) {
        MessageContext messages = validationContext.getMessageContext();

        if (StringUtils.isEmpty(form.getReviewers())) {
            messages.addMessage(new MessageBuilder().error().source("reviewers").code("review.flow.reviewers.empty.errror")
                    .defaultText("Please select at least one reviewer").build());
        }

        if (StringUtils.isEmpty(form.getModerators())) {
            messages.addMessage(new MessageBuilder().error().source("moderators").code("review.flow.moderators.empty.errror")
                    .defaultText("Please select at least one moderator").build());
        }

        RequestContext requestContext = RequestContextHolder.getRequestContext();
        // The native request is cast to a servlet request to read the logged-in user, whom the
        // support lookups take as their first argument.
        HttpServletRequest request = (HttpServletRequest) requestContext.getExternalContext().getNativeRequest();
        UserDto user = ControllerUtils.getCurrentUser(request);
        // Moderators are checked against the reviews feature only, and reviewers against both
        // reviews and documentReview, each under its own field and message code.
        validateReviewAssignees(messages, user, form.getModerators(), Arrays.asList("reviews"), "moderators", "review.flow.stpe1.moderators.no.license");
        validateReviewAssignees(messages, user, form.getReviewers(), Arrays.asList("reviews","documentReview"), "reviewers", "review.flow.stpe1.reviewers.no.license");

        // Null means no minimum was given, and the range check is skipped.
        if (form.getMinimumSignaturesRequired() != null) {
            int minimumSignatures = form.getMinimumSignaturesRequired();
            List<UserDto> users = createReviewSupport.getUsers(user, form.getReviewers());
            // The accepted range is 0 up to the number of resolved reviewers, inclusive: with 3
            // reviewers, 0 to 3 pass, while -1 or 4 add the error.
            if (minimumSignatures < 0 || minimumSignatures > users.size()) {
                messages.addMessage(new MessageBuilder().error().source("minimumSignaturesRequired").code("review.flow.minimumSignaturesRequired.error")
                    .defaultText("The number of signatures required must be between 0 and the number of selected reviewers").build());
            }
        }
    }

    /**
     * Adds at most one error for the field, carrying the names of every user the support reports
     * as lacking a license.
     */
    private void validateReviewAssignees(MessageContext messages, UserDto user, String userIds, List<String> licenseFeatureKeys,
            String fieldName, String errorCode) {
        if (!StringUtils.isEmpty(userIds)) {
            List<UserDto> usersWithoutLicense = createReviewSupport.getUsersWithoutLicense(user, userIds, licenseFeatureKeys);
            if (!usersWithoutLicense.isEmpty()) {
                // The names set is wrapped in a one-element array, so join renders that set's own
                // string form as the single message argument.
                MessageResolver resolver = new MessageBuilder().error().source(fieldName)
                        .defaultText("Some of the selected users has no Reviews license")
                        .code(errorCode)
                        .arg(StringUtils.join(new SortedSet[] {PersistenceUtils.grabNames(usersWithoutLicense)}))
                        .build();
                messages.addMessage(resolver);
            }
        }
    }

}

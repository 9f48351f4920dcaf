/*
 * Closes a review and, inside one transaction, moves the tracker items the reviewer picked to new
 * statuses, then stores the chosen status mapping on the review. closeReviewWithStatusUpdate
 * drives the flow: reviewSupport closes the review, CompleteReviewConfiguration.fromForm turns the
 * form into per-tracker status mappings, and updateItemStatuses changes each picked item and
 * attaches a generated wiki comment to it. saveCompleteReviewConfiguration then reloads the review
 * and records who closed and signed it. validateStatusChanges is a separate check that drops
 * choices whose target status the item's workflow cannot reach, and both paths ignore entries
 * marked DoNotChange.
 */
package com.oblavel.codebeamer.controller.review.complete;

import static com.oblavel.codebeamer.controller.review.complete.ReviewStatusChangeOption.DoNotChange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.complete.CompleteReviewConfiguration.StatusMapping;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemManager.ActionOptions;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewConfigArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@Component
public class ReviewItemStatusUpdater {

    @Autowired
    private ReviewSupport reviewSupport;

    @Autowired(required=true)
    private TransactionSupport transactionSupport;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private ArtifactDao artifactDao;

    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;

    private static final Logger logger = Logger.getLogger(ReviewItemStatusUpdater.class);


    public void closeReviewWithStatusUpdate(final HttpServletRequest request,final ReviewDto review, final CompleteReviewForm form)  {
        try {
            // The attribute is raised for the whole transaction and put back to FALSE in the
            // finally block, so it is cleared whether the work succeeds or throws.
            request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
            transactionSupport.doInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    UserDto user = ControllerUtils.getCurrentUser(request);

                    // trimToNull makes a blank signature null, so "   " is passed as no signature
                    // at all.
                    reviewSupport.closeReview(
                                form.getReviewId(),
                                user,
                                request,
                                StringUtils.trimToNull(form.getBaselineSignature()),
                                form.getComment());

                    CompleteReviewConfiguration configuration = CompleteReviewConfiguration.fromForm(form);
                    // Item updates run after the review is closed, and the configuration is saved
                    // last, so a failure in either step surfaces from the same transaction call.
                    updateItemStatuses(request, review, form, user, configuration);

                    saveCompleteReviewConfiguration(request, user, form, configuration);

                    return null;
                }});
        } catch (Exception ex) {
            // Any failure from closing, updating or saving lands here and is handed to
            // TransactionSupport to be passed on to the caller.
            TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
            TransactionSupport.reThrow(ex);
        } finally {
            request.setAttribute("ignoreMissingFieldValues", Boolean.FALSE);
        }
    }

    /**
     * aim:
     *      Filter out that reviewItems, which can't modify their linked-one, because it is not possible to switch into that status.
     *
     *      Exclude all of changes which either are DoNotChange option, either at least one workflow transition not exist towards the target.
     * @param request
     * @param user
     * @param itemsToChange
     * @param config
     * @param transactionValidator
     * @return
     */
    public Map<Integer, ReviewStatusChangeOption> validateStatusChanges(
            HttpServletRequest request,UserDto user,
            Map<Integer, ReviewStatusChangeOption> itemsToChange,
            CompleteReviewConfiguration config,
            boolean transactionValidator) {

        // A LinkedHashMap keeps the entries in the order of the input map, so the caller gets the
        // surviving choices in their original order.
        Map<Integer, ReviewStatusChangeOption> result = new LinkedHashMap<>();
        if (itemsToChange==null || itemsToChange.isEmpty()) {return result;}


        TrackerItemFieldHandler fieldHandler =TrackerItemFieldHandler.getInstance(user);
        // All items are loaded in one call; an id that findById does not return gives null from
        // the lookup below.
        List<TrackerItemDto> items = trackerItemManager.findById(user, itemsToChange.keySet());
        Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);


        for (Entry<Integer, ReviewStatusChangeOption> entry : itemsToChange.entrySet()) {
            // never reach that items at this list, which have DoNotChange option
            if (DoNotChange == entry.getValue()) {continue;}

            TrackerItemDto item = lookup.get(entry.getKey());
            // An unknown item, or one whose tracker has no workflow, is kept without any check
            // because there is no transition that could block it.
            if (item==null || !item.getTracker().isUsingWorkflow()) {
                result.put(entry.getKey(), entry.getValue());
                continue;
            }
            // check, which status would be the destination of the item
            if (transactionValidator) {
                // With transactionValidator set, the manager decides which transition would run
                // for a clone carrying the target status, leaving the loaded item unchanged; if no
                // target status resolves, the entry is dropped rather than kept.
                TrackerChoiceOptionDto targetStatus = getTargetStatus(fieldHandler, config.getStatusMappingByTracker(), itemsToChange, item);

                if (targetStatus != null) {
                    TrackerItemDto clone = new TrackerItemDto(item);
                    clone.setStatus(targetStatus);

                    try {
                        WorkflowTransitionDto transition = trackerItemManager.getTransitionToExecute(request, user, item.getTracker(), clone, item, fieldHandler, null);
                        if (transition != null) {
                            result.put(entry.getKey(), entry.getValue());
                        }
                    } catch (AccessRightsException| IllegalArgumentException e) {}


                }
            } else {

                // Without transactionValidator, only the stored workflow transitions are
                // consulted, with no permission or field checks.
                boolean hasTransitionToTarget = hasTransitionToTarget(item, config, entry.getValue());
                if (hasTransitionToTarget) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }


    /**
     * Form-based entry point: DoNotChange entries are removed first, and the form's
     * executeOnlyValidTransitions flag selects which validation mode is used.
     */
    public Map<Integer, ReviewStatusChangeOption> validateStatusChanges(HttpServletRequest request, UserDto user,CompleteReviewForm form) {
        CompleteReviewConfiguration configuration = CompleteReviewConfiguration.fromForm(form);
        Map<Integer, ReviewStatusChangeOption> statusChanges = form.getStatusChanges();
        // A form with no status changes yields an empty map.
        if (statusChanges == null) {return Collections.emptyMap();}

        Map<Integer, ReviewStatusChangeOption> itemsToChange = getItemsToChange(statusChanges);
        return validateStatusChanges(request, user, itemsToChange, configuration, form.isExecuteOnlyValidTransitions());
    }

    private boolean hasTransitionToTarget(TrackerItemDto item, CompleteReviewConfiguration config, ReviewStatusChangeOption changeMode) {
        Integer trackerId = item.getTracker().getId();
        Integer targetStatusId = config.getTargetStatusId(trackerId, changeMode);
        // A tracker with no mapping for this option returns true, so the item counts as reachable,
        // unlike the transactionValidator path, which drops it.
        if (targetStatusId==null) {
            // it means in that tracker not exist a mapping, considering that is the changeMode status
            return true;
        }

        List<WorkflowTransitionDto> transitions = getTransitionsToTarget(item, trackerId, targetStatusId);
        return CollectionUtils.isNotEmpty(transitions);
    }

    /**
     * Return Transitions, which are accepting to define a target status option for selected item
     */
    private List<WorkflowTransitionDto> getTransitionsToTarget(TrackerItemDto item, Integer trackerId, Integer targetStatusId) {
        // An item with no status is looked up with a null source status.
        Integer currentStatusId = item.getStatus() == null ? null : item.getStatus().getId();
        return workflowTransitionDao.findBySourceAndDestination(trackerId, currentStatusId, targetStatusId, true);
    }

    /**
     * Locate the items, which need to modify their status base on user's choice.
     * @param request
     * @param review
     * @param form
     * @param user
     * @param configuration
     */
    private void updateItemStatuses(final HttpServletRequest request, ReviewDto review, final CompleteReviewForm form, final UserDto user, CompleteReviewConfiguration configuration) {
        Map<Integer, ReviewStatusChangeOption> statusChanges = form.getStatusChanges();
        // A form without status changes leaves every item untouched; only the review close and
        // configuration save happen.
        if (statusChanges == null) {return;}
        List<TrackerItemDto> updatedItems;
        Map<Integer, StatusMapping> statusMappingsByTracker = configuration.getStatusMappingByTracker();


        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);


        Map<Integer, ReviewStatusChangeOption> itemsToChange = getItemsToChange(statusChanges);
        if (itemsToChange.isEmpty()) {return;}

        // Only items that findById returns are visited, so ids it does not return are skipped
        // without notice.
        List<TrackerItemDto> items = trackerItemManager.findById(user, itemsToChange.keySet());
        updatedItems = new ArrayList<>();
        // One timestamp is shared by every changed item and, through buildItemComment, by every
        // generated comment in this call.
        Date now = new Date();

        // The comment text depends only on the review, so it is resolved once for all items.
        String commentText = getCommentText(request, review);

        for (TrackerItemDto item : items) {

            // Changes go onto a copy so the loaded item stays as it was for the warning logged on
            // failure.
            TrackerItemDto clone = new TrackerItemDto(item);

            // if it has no mapping -> just skip it
            if (!statusMappingsByTracker.containsKey(clone.getTracker().getId())) {
                continue;
            }
            //get the target status of it

            TrackerChoiceOptionDto status = getTargetStatus(fieldHandler, statusMappingsByTracker, itemsToChange, clone);

            // apply changes in data
            if (status!=null) {
                // applyChanges must run before addAttachment, because the comment takes its
                // creation time from the clone's modified date.
                applyChanges(user, clone,status, now);
                addAttachment(request, commentText, clone);

                TrackerDto tracker = clone.getTracker();

                ActionData action = new ActionData<>(request);
                // EnumSet holds each constant once, so the repeated NO_PERMISSION_CHECK collapses
                // and a single remove clears it.
                EnumSet<ActionOptions> options = EnumSet.of(

                        ActionOptions.NO_PERMISSION_CHECK,
                        ActionOptions.NO_REFERENCE_VALIDATION,
                        ActionOptions.DONT_LOCK,
                        ActionOptions.DONT_DISTRIBUTE,
                        ActionOptions.DONT_INDEX,
                        ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES,
                        ActionOptions.NO_PERMISSION_CHECK,
                        ActionOptions.IGNORE_INVALID_TRANSITION
                );
                // Example: a workflow tracker with no transition to the target and
                // executeOnlyValidTransitions false keeps IGNORE_INVALID_TRANSITION; with the flag
                // true it loses both that option and NO_PERMISSION_CHECK; a tracker without
                // workflow keeps every option.
                if (tracker.isUsingWorkflow()) {
                    List<WorkflowTransitionDto> transitions = getTransitionsToTarget(clone, tracker.getId(), status.getId());
                    if (CollectionUtils.isNotEmpty(transitions) || form.isExecuteOnlyValidTransitions()) {
                        options.remove(ActionOptions.IGNORE_INVALID_TRANSITION);
                        if (form.isExecuteOnlyValidTransitions()) {
                            options.remove(ActionOptions.NO_PERMISSION_CHECK);
                        }
                    }
                }

                // A failed update is only logged and the loop moves on to the next item; the
                // comment artifact for this item has already been created by then.
                try {
                    action.setData(options);
                    trackerItemManager.update(user, clone, action);
                } catch (IllegalArgumentException | AccessRightsException | ChangeVetoedException|TimeoutException e) {
                    logger.warn("Review <" + review + "> couldn't update the status of item: <" + item + ">", e);
                }

                updatedItems.add(clone);
            }
        }
    }

    /**
     * Status, modification time and modifier are set only on the clone; nothing is saved until
     * trackerItemManager.update.
     */
    private void applyChanges(UserDto user, TrackerItemDto clone, TrackerChoiceOptionDto status, Date now) {
        clone.setStatus(status);
        clone.setModifiedAt(now);
        clone.setModifier(user);
    }

    /**
     * Resolves the target status for one item: tracker id gives the mapping, the item's chosen
     * option gives a status id, and the status field of the tracker gives the choice option; a
     * missing mapping or id returns null.
     */
    private TrackerChoiceOptionDto getTargetStatus(TrackerItemFieldHandler fieldHandler, Map<Integer, StatusMapping> statusMappingsByTracker, Map<Integer, ReviewStatusChangeOption> itemsToChangeOption, TrackerItemDto clone) {
        StatusMapping mapping = statusMappingsByTracker.get(clone.getTracker().getId());
        if (mapping==null) {return null;}

        // If the item id is absent from the option map, get returns null and that null is what the
        // mapping receives.
        Integer statusId = mapping.getTargetStatusId(itemsToChangeOption.get(clone.getId()));

        TrackerChoiceOptionDto status = null;
        if (statusId != null) {
            status = fieldHandler.getFieldChoiceOption(clone.getTracker(), TrackerItemFieldHandler.STATUS_LABEL_ID, statusId);
        }

        return status;
    }

    private Map<Integer, ReviewStatusChangeOption> getItemsToChange(Map<Integer, ReviewStatusChangeOption> statusChanges) {
        // filter out that items, who are needed the same status
        Map<Integer, ReviewStatusChangeOption> itemsToChange = Maps.filterEntries(statusChanges, new Predicate<Entry<Integer, ReviewStatusChangeOption>>() {
            @Override
            public boolean apply(Entry<Integer, ReviewStatusChangeOption> entry) {
                return entry.getValue() != DoNotChange;
            }
        });
        return itemsToChange;
    }

    /**
     * Creates the ReviewConfig artifact of the review in the review project, if the review has one.
     * @param reviewDto
     * @param user
     * @param request
     */
    private void createReviewConfig(ReviewDto reviewDto, UserDto user, HttpServletRequest request)
            throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

        // Nothing is created when the review carries no config.
        ReviewConfigArtifactDto config = reviewDto.getReviewConfig();
        if (config != null) {
            // The config is always placed in the review project, whatever project it had before.
            config.setProject(reviewSupport.getReviewProject());
            artifactManager.create(user,config,null,request);

            reviewDto.setReviewConfig(config);
        }
    }


    /**
     * Stores the configuration in the review, sets its close attributes and saves it.
     * @param closedBy
     * @param form
     * @param configuration
     */
    private void saveCompleteReviewConfiguration(HttpServletRequest request, UserDto closedBy, CompleteReviewForm form, CompleteReviewConfiguration configuration)
            throws JsonProcessingException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, TimeoutException {

        // The review is read again by id instead of using the caller's object, so the state
        // written by closeReview is the base for these changes.
        ReviewDto review = new ReviewDto(trackerItemManager.findById(closedBy, form.getReviewId()));
        // The configuration is written into the reloaded review before the close attributes, and
        // everything is persisted by the single update at the end.
        configuration.storeConfig(review);



        setUpReviewCloseAttributes(request, review, form,closedBy);
        createReviewConfig(review,closedBy,request);
        // Passing null action data means none of the update options used for items are applied
        // here.
        trackerItemManager.update(closedBy, review, null);

    }

    /**
     * Builds a wiki comment for the item, saves it as an artifact at once, and adds it to the
     * item's attachments so the following item update carries it.
     */
    private void addAttachment(HttpServletRequest request, String commentText, TrackerItemDto item) {
        // The owner is taken from the request rather than from the user passed to
        // updateItemStatuses.
        UserDto user = ControllerUtils.getCurrentUser(request);

        List<? extends ArtifactDto> existing = item.getAttachments();
        ArtifactDto comment = buildItemComment(user, item, commentText);


        CodeBeamerWikiContext wikiContext = null;
        // Markup is processed only for a non-blank description in wiki format, and the same
        // context is needed after saving, so it stays null otherwise.
        if (StringUtils.isNotBlank(comment.getDescription()) && WikiMarkupProcessor.isWikiFormat(comment.getDescriptionFormat())) {
            wikiContext = new CodeBeamerWikiContext(request, comment.getProject(), comment, user);
            comment.setDescription(wikiMarkupProcessor.processBeforeSaving(request, comment.getDescription(), wikiContext));
        }
        List<ArtifactDto> attachments = new ArrayList<>();
        // The name is built from the current time in milliseconds.
        String commentName = "Comment-" + System.currentTimeMillis();
        comment.setName(commentName);

        // The artifact is persisted before the item update, so it exists even if that update later
        // fails and is logged.
        artifactDao.create(comment);

        if (wikiContext != null) {
            wikiMarkupProcessor.processAfterSaving(request, 80, comment.getDescription(), wikiContext);
        }
        attachments.add(comment);
        // Existing attachments are copied into a new list rather than changed in place, then the
        // merged list is sorted case-insensitively; an item with none gets a one-element list.
        if (existing!=null && existing.size()>0) {
            List<ArtifactDto> newAttachments = new ArrayList<>(existing);
            newAttachments.addAll(attachments);
            DtoComparator.IgnoreCase.sort(newAttachments);
            item.setAttachments(newAttachments);
        } else {
            DtoComparator.IgnoreCase.sort(attachments);

            item.setAttachments(attachments);
        }
    }

    private ArtifactDto buildItemComment(UserDto user, TrackerItemDto item, String commentText) {
        //creates an entity for attachment
        ArtifactDto comment = new ArtifactDto();
        // comment artifact type
        comment.setTypeId(15);
        comment.setProject(item.getProject());
        comment.setOwner(user);
        // Uses the clone's modified date, which applyChanges has just set to the shared timestamp.
        comment.setCreatedAt(item.getModifiedAt());
        comment.setDescription(commentText);
        // wiki description format
        comment.setDescriptionFormat("W");
        return comment;
    }

    private String getCommentText(HttpServletRequest request, ReviewDto reviewDto) {
        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
        // The review's interwiki link fills the message's argument, so each comment points back to
        // the review.
        return messageResolver.getMessage("review.done.issue.comment.description", reviewDto.getInterwikiLink());
    }


    /**
     * Modify the values of attributes. (every of active review should have a linked ReviewConfig, while it is closed.)
     */
    private void setUpReviewCloseAttributes(HttpServletRequest request, ReviewDto review, CompleteReviewForm form,UserDto user)
            throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, IllegalArgumentException, TimeoutException {

        // One timestamp serves as both the signing and the closing time, so the two are always
        // equal when a signature is given.
        Date signed = new Date();

        // A review without a config gets a new one in the review project, and it is created
        // straight away.
        if (review.getReviewConfig() == null) {
            review.setReviewConfig(new ReviewConfigArtifactDto(reviewSupport.getReviewProject()));

            createReviewConfig(review,user,request);
        }
        // Signing is recorded only when a non-blank baseline signature was entered, matching the
        // null that trimToNull passed to closeReview.
        if (StringUtils.isNotBlank(form.getBaselineSignature())) {
            review.setSignedBy(user.getId());
            review.setSignedAt(signed);
        }


        // Closer and close time are set whether or not the review was signed.
        review.setClosedBy(user.getId());
        review.setClosedAt(signed);


    }
}

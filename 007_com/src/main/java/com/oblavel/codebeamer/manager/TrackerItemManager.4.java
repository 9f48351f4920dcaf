package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.util.HtmlUtils;

@WorkflowAction(value="selfUpdates",  iconUrl="/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener,
        ScheduledJobManager.Extension, FilterHandler<TrackerItemDto>
{
    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    /**
     * Creating an item of any of these types makes cached test coverage stale, so create clears
     * the TestRunManager cache afterwards.
     */
    private static List<TrackerTypeDto> TYPES_INVALIDATING_COVERAGE = Arrays.asList(TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC);


    public enum ActionOptions
    {
        /** Do not perform the permission and license checks */
        NO_PERMISSION_CHECK,
        /** When an invalid transition is provided, just do not execute it instead of throwing an exception */
        IGNORE_INVALID_TRANSITION,
        /** Do not perform the transaction lock */
        DONT_LOCK,
        /** The affected parents should not be calculated */
        DONT_AGGREGATE,
        /** The distribution rule must not be run with the side effects on the child items*/
        DONT_DISTRIBUTE,
        /**
         * The tracker item must not be scheduled for indexing
         */
        DONT_INDEX,
        /**
         * No Notification should be propagated by the executed action
         */
        NO_NOTIFICATION,
        /**
         * Referencing values must not be validated
         */
        NO_REFERENCE_VALIDATION,
        /**
         * Missing values for hidden fields are ignored
         */
        IGNORE_MISSING_HIDDEN_FIELD_VALUES,
        /**
         * No e-mail should be sent by the executed action
         */
        DONT_SEND_EMAIL,

        /**
         * Allows the edit to be executed via a merge
         */
        ALLOW_EDIT_VIA_MERGE,

        /** The transition to run should NOT be performed */
        DONT_RUN_TRANSITION,

        /**
         * Edit of the target and source item(s)
         */
        MASS_EDIT,
    }

    protected UserManager userManager;

    protected ArtifactManager artifactManager;

    protected TrackerManager trackerManager;

    protected TrackerItemDaoImpl trackerItemDao;

    protected EntityReferenceDao entityReferenceDao;

    protected RuleEngine ruleEngine;

    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;


    /**
     * Creates a new entity. Its Id will be set automatically.
     *
     * @param item
     *            The tracker item to be created
     * @param actionData
     *            It may contain attachments, the request and other values (may be null)
     */
    public void create(final UserDto loader, TrackerItemDto item, final ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException
    {
        final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
        final EnumSet<ActionOptions> options = getOptions(actionData);

        // validate returning false, documented here as the anonymous case, makes create a silent
        // no-op rather than an error, and it happens before any lock is taken.
        if (!validate(loader, item, true)) {
            log.warn("Ignoring create() by anonymous user");
            return;
        }
        // validate the parent
        trackerItemDao.checkParent(item);

        // The id is cleared before locking and again after the checks, so a caller-supplied id can
        // never make the create act on an existing row.
        item.setId(null);

        final boolean validateReferences = !options.contains(ActionOptions.NO_REFERENCE_VALIDATION);
        // The branch is locked before any check and released in the finally block, so every exit,
        // including the early exceptions, unlocks it. With DONT_LOCK, root stays null and
        // unlockBranch receives null.
        final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);

        try {
            if (item.getTracker() == null || item.getTracker().getId() == null) {
                String msg = "Tracker must be provided";
                log.error(msg);
                throw new IllegalArgumentException(msg);
            }
            final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(loader);

            final TrackerDto tracker = resolver.getEntityCache().getTracker(item.getTracker());
            if (tracker == null || !resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
                String errmsg = "User " + loader + " has no permission to add items to " + item.getTracker();
                throw new AccessRightsException(errmsg);
            }

            if (artifactManager.isLockedByAnotherUser(loader, tracker.getId())) {
                throw new AccessRightsException(
                        getText(request, "document.lockedBy.info", "{0} currently locked by {1}", tracker,
                                artifactManager.getLocker(loader, tracker.getId())));
            }

            // check if the tracker is still below the license limit
            if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
                trackerManager.checkUserLicense(request, loader, tracker, 1);
            }

            item.setId(null);
            item.setTracker(tracker);

            if (item.getTracker().isTestCase()){
                validateTestCase(item, loader, request);
            }

            // Only a system administrator may name another user as submitter; for everyone else,
            // and whenever no submitter id is given, the loader becomes the submitter.
            if (item.getSubmitter() == null || item.getSubmitter().getId() == null || !userManager.isSystemAdministrator(loader)) {
                item.setSubmitter(loader);
            }

            // check the choice options related to this tracker
            resolver.checkItemChoices(item);

            TrackerItemDto parent = item.getParentItem();
            if (parent != null) {
                List<TrackerItemDto> children = Collections.singletonList(item);

                List<TrackerLayoutLabelDto> _fields = resolver.getBasicLayout(parent.getTracker().getId()).getFields();
                for (TrackerLayoutLabelDto field : _fields)
                    if (field.getDistributionRuleId() != null
                            && field.getFormula() == null
                            && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()))
                    {
                        DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                        // A distribution rule only fills a field the caller left empty, and a veto
                        // from the rule is swallowed, so an explicit value is never overwritten
                        // and creation goes on without the default.
                        if (dflt != null && DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0)
                            try {
                                dflt.distribute(parent, field, children);
                            } catch (ChangeVetoedException e) {/* just ignore it */}

                    }
            }

            // With exactly one initial transition, its target status is preset here. With several,
            // the status stays empty and getTransitionToExecute decides inside the transaction.
            // With none, the user may not create the item at all.
            if (tracker.isUsingWorkflow() && (item.getStatus() == null || item.getStatus().getId() == null)) {
                List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, loader, item);

                if (initialTransitions == null || initialTransitions.isEmpty()) {
                    String errmsg = "User " + loader + " has no permission to execute the initial state transition on " + item.getTracker();
                    throw new AccessRightsException(errmsg);
                } else if (initialTransitions.size() == 1) {
                    item.setStatus(initialTransitions.get(0).getToStatus());
                }
            }
            try {
                // Everything from layout resolution to aggregation runs in one transaction, so a
                // veto, a missing mandatory value or a failed save rolls back the item, its
                // attachments and its references together.
                doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {

                        TrackerLayoutDto layout = null;
                        List<WorkflowActionCall> actions = null;

                        final WorkflowTransitionDto transition = getTransitionToExecute(request, loader, tracker, item, null, resolver, options);
                        if (transition != null) {
                            // layout is assigned inside the constructor argument list so the same
                            // transition layout is used both for the property comparison and later
                            // for field checks and events.
                            TrackerItemUpdateDto submit = new TrackerItemUpdateDto(
                                    layout = resolver.getTransitionLayout(tracker.getId(), transition),
                                    null, item, transition,
                                    TrackerItemPropertyComparator.compare(layout.getFields(), item, null));
                            actions = getActionCalls(loader, submit, resolver);
                        } else
                        {
                            // check if the user can edit the created item/document
                            if (!resolver.isEditable(item, layout = getLayoutToCheck(tracker, item, null, resolver))) {
                                log.warn(item + " not editable by user " + loader);
                                throw new AccessRightsException(getText(request, "issue.not.editable.by.user",
                                        "{0} not editable by user {1}", item, loader));
                            }
                        }
                        // The Created event is fired twice: first with true before anything is
                        // stored, so a listener can veto by returning a message, and again with
                        // false after the item is saved.
                        String message = eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, loader, request, actionData));
                        if (message != null) {
                            log.warn("Create of [" + item + "] denied: " + message);
                            throw new ChangeVetoedException(message);
                        }
                        if (transition != null) {
                            if ((message = beforeTransition(new WorkflowEvent<WorkflowTransitionDto>(true, transition, item, loader, request, actionData, layout, resolver), actions)) != null) {
                                log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
                                throw new ChangeVetoedException(message);
                            }

                            // The target status is set only after beforeTransition succeeds, so a
                            // vetoed transition never leaves the item in the new state.
                            item.setStatus(transition.getToStatus());
                        }

                        DependsOnHierarchy depends = new DependsOnHierarchy(layout);
                        Set<String> errors = new LinkedHashSet<String>();

                        List<TrackerLayoutLabelDto> fields = layout.getFields();
                        // The ignoreMissingFieldValues request attribute turns off every mandatory
                        // check, while IGNORE_MISSING_HIDDEN_FIELD_VALUES only covers hidden
                        // fields.
                        boolean ignoreMissingValues =
                                request != null && Boolean.TRUE.equals(request.getAttribute("ignoreMissingFieldValues"));
                        for (TrackerLayoutLabelDto field : fields) {
                            // Fields whose default was restored, or which doCheck excludes, are
                            // not validated. A null from restoreDefaultValue is the condition for
                            // checking the caller's value.
                            if ((TrackerItemFieldHandler.doCheck(field, true) && restoreDefaultValue(layout, field, item, null, transition, resolver, false) == null)) {
                                if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
                                    if (Boolean.TRUE.equals(field.getRequired()) && !ignoreMissingValues
                                            && !(Boolean.TRUE.equals(field.getHidden()) && options.contains(ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES)))
                                        errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", HtmlUtils.htmlEscape(getName(request, field))));
                                } else if (rejectFieldUpdate(item, layout, field, transition, resolver)) {
                                    try {
                                        field.setValue(item, null);
                                        log.warn("Rejected initial value for inaccessible field: " + field);
                                    } catch(Exception ex){
                                        log.error("Unable to set initial value of inaccessible field: " + field, ex);
                                    }
                                } else {
                                    checkFieldValue(request, loader, item, null, layout, field, depends, transition, resolver, errors, validateReferences);
                                }
                            }
                        }
                        // All field errors are collected first and reported together, joined with
                        // HTML line breaks, so the user sees every missing or invalid value at
                        // once.
                        if (!errors.isEmpty()) {
                            throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
                        }

                        // The transition guard is evaluated only after the field values are final,
                        // so it sees the same values that will be stored.
                        if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION))
                            checkTransitionGuard(request, transition, item);

                        clearSensitiveTransientFields(request, layout.getFields(), item);

                        // Attachments are added before the item is stored, so the item's links can
                        // be rewritten with the attachment ids afterwards.
                        List<ArtifactDto> attachmentList = addAttachments(loader, item, actionData);
                        // Before create Tracker Item we process the wiki text
                        final CodeBeamerWikiContext wikiContext = processBeforeSaving(request, loader, item, fields);

                        trackerItemDao.create(item);

                        // Unresolved status-based references are updated right after the insert,
                        // once the item has an id.
                        trackerItemStatusBasedReferenceDao.updateUnresolvedReferenceHierarchy(loader, item, null);
                        // the links may be rewritten with the attachment IDs, then the item is saved again
                        boolean isUpdated = updateNonImageLinksWithIDs(item, attachmentList, loader);
                        // A second update is issued only when link rewriting changed the item,
                        // which avoids an extra write in the usual case.
                        if(isUpdated)
                            trackerItemDao.update(item);
                        // Create Tracker Item first, and then we process the wiki text for references
                        if (wikiContext != null) {
                            // References are extracted only after saving, because the item needs
                            // its id to be the source of the references.
                            processAfterSaving(item, fields, wikiContext);
                        }

                        // The new item is scheduled before the after-create event and the
                        // transition's after-actions run.
                        schedule(loader, tracker, Collections.singleton(item), false);

                        eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, loader, request, actionData));

                        if (transition != null)
                            afterTransition(
                                    new WorkflowEvent<WorkflowTransitionDto>(false, transition, item, loader, request, actionData, layout, resolver), actions);

                        // The parent is re-aggregated inside the same transaction; for Worklog
                        // trackers a null field list is passed, so no field list limits the
                        // aggregation.
                        if (parent != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
                            // for Worklog trackers no field list is passed
                            List<TrackerLayoutLabelDto> fieldsToAggregate = TrackerTypeDto.WORKLOG.isInstance(tracker) ? null : fields;
                            aggregate(loader, parent.getId(), fieldsToAggregate, true, request);
                        }
                        return null;
                    }
                });
            } catch (Exception ex) {
                // Known checked exceptions are rethrown with their own type so callers can still
                // catch them; anything else goes through reThrow.
                TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
                TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
                TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
                TransactionSupport.reThrow(ex);
            }
        } finally {
            unlockBranch(root);
        }
        // The coverage cache is cleared only after the branch is unlocked and only when no
        // exception escaped, so a failed create leaves the cache untouched.
        if (item.isA(TYPES_INVALIDATING_COVERAGE)) {
            testRunManager.clearCache();
        }
    }

    /**
     * A test case's step table is checked before any permission-sensitive or persistent work; an
     * invalid table aborts the create.
     */
    private void validateTestCase(final TrackerItemDto item, final UserDto loader, final HttpServletRequest request) {
        final TestCase testCaseWrapper = TestCase.cast(item, loader, applicationContext);
        testCaseWrapper.validateTestStepTable(request);
    }

    /**
     * Process Wiki Markup, before the Tracker Item stored in DB
     *
     * @param request the HTTPRequest
     * @param loader the current User
     * @param item the Tracker Item
     * @param fields the fields of the Tracker
     * @return Wiki Context which will be used in {@link #processAfterSaving(TrackerItemDto, List, CodeBeamerWikiContext)}
     */
    protected CodeBeamerWikiContext processBeforeSaving(HttpServletRequest request, UserDto loader, TrackerItemDto item, List<TrackerLayoutLabelDto> fields) {
        // The context is created lazily, only when some field actually holds wiki text, so a null
        // return means nothing was processed and no references need extracting.
        CodeBeamerWikiContext wikiContext = null;

        //Process description
        if(StringUtils.isNotBlank(item.getDescription()) && WikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
            wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
            item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
        }

        for (TrackerLayoutLabelDto field : fields) {
            // Formula fields are skipped because their values are computed, not entered as markup.
            if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
                // input type 10: wiki text
                if(field.isUserDefined() && field.getInputType() == 10) {
                    int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
                    String wikiMarkup = item.getCustomField(idx);
                    if(StringUtils.isNotBlank(wikiMarkup)) {
                        if(wikiContext == null) {
                            wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
                        }

                        item.setCustomField(idx, wikiMarkupProcessor.processBeforeSaving(request, wikiMarkup, wikiContext));
                    }
                }else if(field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    // Table cells are processed column by column and row by row, and each
                    // non-blank wiki cell is replaced in place through setTableCell using its
                    // table, row and column index.
                    if (columns != null && columns.size() > 0) {
                        int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId());
                        for (TrackerLayoutLabelDto column: columns) {
                            if(column.getCompiledFormula() == null) {
                                int colIdx = column.getTableColumnIndex();

                                if(column.getInputType() == 10) {
                                    // The cell values of a column come back as a list with one
                                    // entry per row, so the list index is the row index.
                                    List<String> columnValues = (List<String>) column.getValue(item);
                                    if (columnValues != null && columnValues.size() > 0) {
                                        for (int rowIdx = 0; rowIdx < columnValues.size(); rowIdx++) {
                                            String wikiMarkup = columnValues.get(rowIdx);
                                            if (StringUtils.isNotBlank(wikiMarkup)) {
                                                if(wikiContext == null) {
                                                    wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
                                                }

                                                item.setTableCell(tableIdx, rowIdx, colIdx, wikiMarkupProcessor.processBeforeSaving(request, wikiMarkup, wikiContext));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return wikiContext;
    }

    /**
     * Process Wiki Markup after the Tracker Item stored in DB
     *
     * @param item the Tracker Item
     * @param fields the fields of the Tracker
     * @param wikiContext the Wiki Context {@link #processBeforeSaving(HttpServletRequest, UserDto, TrackerItemDto, List)}
     */
    protected void processAfterSaving(TrackerItemDto item, List<TrackerLayoutLabelDto> fields, CodeBeamerWikiContext wikiContext) {
        // Field ids are collected even when wikiContext is null, so setEntityReferences receives
        // the full field list with no references, which clears the references stored for those
        // fields.
        List<Integer> fieldIds = new ArrayList<Integer>();
        List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>();

        // 80: the description field
        fieldIds.add(Integer.valueOf(80));
        if(wikiContext != null && WikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
            entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, 80, item.getDescription()));
        }
        for (TrackerLayoutLabelDto field : fields) {
            if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
                if(field.isUserDefined() && field.getInputType() == 10){
                    fieldIds.add(field.getId());

                    if(wikiContext != null) {
                        int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
                        entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, field.getId(), item.getCustomField(idx)));
                    }
                } else if(field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    if (columns != null && columns.size() > 0) {
                        for (TrackerLayoutLabelDto column: columns) {
                            if(column.getCompiledFormula() == null) {
                                if(column.getInputType() == 10) {
                                    fieldIds.add(column.getId());

                                    if(wikiContext != null) {
                                        List<String> columnValues = (List<String>) column.getValue(item);
                                        if (columnValues != null && columnValues.size() > 0) {
                                            // All rows of a wiki column are joined with spaces and
                                            // scanned as one text, so references are recorded per
                                            // column, not per cell.
                                            entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, column.getId(), StringUtils.join(columnValues, ' ')));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // References are stored against the item's current version.
        entityReferenceDao.setEntityReferences(VersionReferenceDto.of(item), fieldIds, entityReferences);
    }

}

/*
 * Compares a copied tracker item with its original field by field, and copies selected field
 * values between the two. diff pairs the copy's status-layout fields with the original's fields,
 * by name or through an explicit mapping. It drops ignored ids and table columns, then reads each
 * value only when the field is in the relevant layout. It decides per field kind whether the
 * values differ and hands each result, with access flags, rendered HTML and a compatibility check,
 * to the diff factory. sync applies the fields chosen by a command in each direction within one
 * transaction through updateModifiedFields, optionally reverts attachments, and then clears
 * suspected links.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemManager.ActionOptions;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Support services for syncing copy of issue with the original.
 */
@Component
public class IssueDiffMergeSupport {

    /**
     * Base field ids left out of every diff; diff works on a per-call copy of this list, from
     * which callers can remove ids through ignoredFieldsRelaxed.
     */
    protected static final List<Integer> ignoredFields = Lists.newArrayList(88, 84, 79, 29, 85, 4, 6, 81,
            74, 75, 0, 76, 34, 35, 36, 1);
    /**
     * Extra ids dropped only when the two items resolve to different trackers; relaxing does not
     * apply to these.
     */
    private static final List<Integer> ignoreFieldsDifferentTrackers = Lists.newArrayList(7,
            76, 1, 1);

    private static final Logger logger = Logger.getLogger(IssueDiffMergeSupport.class);

    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;
    @Autowired
    private AssociationManager associationManager;
    @Autowired
    private EntityReferenceManager entityReferenceManager;
    @Autowired
    private ArtifactManager artifactManager;

    /**
     * Builds each TrackerItemFieldDiff from the values and flags diff computes for one field pair.
     */
    @Autowired
    private TrackerItemFieldDiffFactory trackerItemFieldDiffFactory;

    /**
     * Passes no relaxed ids, revisions or mapping, so current status layouts decide which values
     * are read and fields pair by name alone.
     */
    public TrackerItemFieldDiffResult diff(HttpServletRequest request, UserDto user, TrackerItemDto copy, TrackerItemDto original) {
        return diff(request, user, copy, original, null, null, null, null);
    }

    /**
     * Yields one entry per paired field that was processed without an exception; a field whose
     * processing throws is logged and left out of the result.
     */
    public TrackerItemFieldDiffResult diff(HttpServletRequest request, UserDto user, TrackerItemDto copy, TrackerItemDto original, Collection<Integer> ignoredFieldsRelaxed, TrackerItemRevisionDto copyRevision, TrackerItemRevisionDto originalRevision, TrackerItemFieldMapping fieldMapping) {
        if (logger.isDebugEnabled()) {
            logger.debug("Computing diff of copy:<" + copy + "> and original:<" + original + ">");
        }

        // Missing items give an empty result instead of an exception.
        if (copy == null || original == null) { return new TrackerItemFieldDiffResult(Collections.<TrackerItemFieldDiff> emptyList()); }

        ProjectDto project = ControllerUtils.getCurrentProject(request);

        // Works on a copy so that removeAll does not shrink the shared static list; e.g. relaxed
        // [34] keeps 34 in the diff for this call only.
        List<Integer> fieldsToIgnore = new ArrayList<Integer>(ignoredFields);

        if (ignoredFieldsRelaxed != null) {
            fieldsToIgnore.removeAll(ignoredFieldsRelaxed);
        }

        List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> fields = findCommonFields(user, copy, original, fieldMapping);

        // Besides ignored ids, this also removes table-column fields, so a table is compared only
        // as a whole.
        fields = filterFields(fields, fieldsToIgnore);

        TrackerDto copyTracker = copy.getTracker();
        // A branch tracker is replaced by the tracker it was branched from, so a copy on a branch
        // of the original's tracker counts as the same tracker and keeps the fields in the extra
        // ignore list.
        if (copyTracker.isBranch()) {
            copyTracker = EntityCache.getInstance(user).getTracker(((BranchDto) copyTracker).getTrackerIdOfBranch());
        }

        TrackerDto originalTracker = original.getTracker();
        if (originalTracker.isBranch()) {
            originalTracker = EntityCache.getInstance(user).getTracker(((BranchDto) originalTracker).getTrackerIdOfBranch());
        }
        if (!copyTracker.equals(originalTracker)) {
            fields = filterFields(fields, ignoreFieldsDifferentTrackers);
        }

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        // These current status layouts drive the access checks; the basic layouts below supply the
        // labels handed to the factory.
        TrackerLayoutDto copyLayout = getStatusLayout(copy, fieldHandler);
        TrackerLayoutDto originalLayout = getStatusLayout(original, fieldHandler);

        TrackerLayoutDto copyBasicLayout = fieldHandler.getBasicLayout(copy.getTracker().getId());
        TrackerLayoutDto originalBasicLayout = fieldHandler.getBasicLayout(original.getTracker().getId());


        Map<Integer, TrackerLayoutLabelDto> fieldsInOriginalTrackerLayout;
        Map<Integer, TrackerLayoutLabelDto> fieldsInCopyTrackerLayout;

        // Only when both revisions are given are the layouts taken as of each revision's
        // modification time; a single revision is ignored.
        if (copyRevision != null && originalRevision != null) {
            TrackerLayoutDto trackerLayoutForOriginalItem = getStatusLayout(fieldHandler, originalRevision);
            fieldsInOriginalTrackerLayout =  trackerLayoutForOriginalItem.getMapTable();

            // A historical layout with no fields, null or empty, falls back to the current layout
            // for the revision's tracker and status.
            if (fieldsInOriginalTrackerLayout == null || (fieldsInOriginalTrackerLayout != null && fieldsInOriginalTrackerLayout.isEmpty())) {
                trackerLayoutForOriginalItem = getLatestStatusLayout(fieldHandler, originalRevision);
                fieldsInOriginalTrackerLayout =  trackerLayoutForOriginalItem.getMapTable();
            }


            TrackerLayoutDto trackerLayoutForCopyItem = getStatusLayout(fieldHandler, copyRevision);
            fieldsInCopyTrackerLayout =  trackerLayoutForCopyItem.getMapTable();

            if (fieldsInCopyTrackerLayout == null || (fieldsInCopyTrackerLayout != null && fieldsInCopyTrackerLayout.isEmpty())) {
                trackerLayoutForCopyItem = getLatestStatusLayout(fieldHandler, copyRevision);
                fieldsInCopyTrackerLayout =  trackerLayoutForCopyItem.getMapTable();
            }
        } else {
            // Without revisions, the current status layouts decide which fields count as present.
            TrackerLayoutDto trackerLayoutForOriginalItem = getStatusLayout(original, fieldHandler);
            fieldsInOriginalTrackerLayout =  trackerLayoutForOriginalItem.getMapTable();
            fieldsInCopyTrackerLayout = copyLayout.getMapTable();
        }

        List<TrackerItemFieldDiff> diff = new ArrayList<TrackerItemFieldDiff>();

        Pair<TrackerItemDto, TrackerItemDto> trackerItemPair = Pair.of(copy, original);

        for (Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> pair : fields) {
            if (logger.isDebugEnabled()) {
                logger.debug("Computing diff of fields: " + pair);
            }

            // Any Throwable, including a ClassCastException from a value of an unexpected type,
            // only skips this field.
            try {
                // A field absent from the chosen layout reads as null even if the item holds a
                // value.
                Object copyValue = getValue(fieldsInCopyTrackerLayout, pair.getLeft(), copy);
                Object originalValue = getValue(fieldsInOriginalTrackerLayout, pair.getRight(), original);
                // Keeps the unconverted value for the compatibility check, since the branches
                // below may replace originalValue with string forms.
                Object rawOriginalValue = originalValue;

                boolean different = false;
                // Access comes from the current status layouts, at level 2 on each side and level
                // 1 on the copy side.
                boolean editable = fieldHandler.hasAccess(copy, copyLayout, pair.getLeft(), 2);
                boolean rightEditable = fieldHandler.hasAccess(original, originalLayout, pair.getRight(), 2);
                boolean readable = fieldHandler.hasAccess(copy, copyLayout, pair.getLeft(), 1);

                // Before comparing, the original text goes through the attachment-relinking
                // rewriter with the copy as constraint entity; originalValue itself stays
                // unrewritten and is what gets rendered and returned.
                if (isWikiMarkup(pair.getLeft()) && (copyValue != null && originalValue != null)) {
                    String resolvedOriginalValue = resolveMissingAttachmentReferences(request, copy, original, (String) originalValue);

                    // TODO wiki link can be the same but actually different - how to handle?
                    // if it is a wiki link and hidden document?
                    if (!resolvedOriginalValue.equals(copyValue)) {
                        different = true;
                    }
                } else if (isTableField(pair.getLeft()) && (copyValue != null && originalValue != null)) {
                    // Tables are flattened to text, one line per Object[] row joined with commas,
                    // e.g. rows [a,b] and [c] give "a,b\nc\n"; these strings are also what the
                    // factory receives.
                    originalValue = getTableFieldAsString(originalValue);
                    copyValue = getTableFieldAsString(copyValue);
                    if (!originalValue.equals(copyValue)) {
                        different = true;
                    }
                } else if (isDynamicChoice(pair.getLeft()) && (copyValue != null && originalValue != null)) {
                    // Non-list dynamic values fall through to equals.
                    if (copyValue instanceof List) {
                        List rawCopyList = (List) copyValue;
                        // Only the first element is checked, so the list is assumed to be
                        // homogeneous; any other list is compared as it is.
                        if (!rawCopyList.isEmpty() && rawCopyList.get(0) instanceof VersionedReferableDto && rawCopyList.get(0) instanceof NamedDto) {
                            List<String> copyValueAsString = new ArrayList<String>();
                            List<String> originalValueAsString = new ArrayList<String>();
                            List<NamedDto> copyList = (List<NamedDto>) copyValue;
                            List<NamedDto> originalList = (List<NamedDto>) originalValue;
                            Map<Integer, NamedDto> copyLookup = PersistenceUtils.createLookupMap(copyList);
                            Map<Integer, NamedDto> originalLookup = PersistenceUtils.createLookupMap(originalList);
                            // find removed
                            for (NamedDto wrapper : originalList) {
                                VersionedReferableDto versionReferableWrapper = (VersionedReferableDto) wrapper;
                                NamedDto valueInCopy = copyLookup.get(wrapper.getId());
                                VersionedReferableDto valueInCopyReferableWrapper = (VersionedReferableDto) valueInCopy;
                                // An original entry counts as changed if the copy lacks its id or
                                // holds it at another version, e.g. id 5 at version 2 against id 5
                                // at version 3.
                                if (valueInCopy == null || !valueInCopy.getId().equals(wrapper.getId()) || !valueInCopyReferableWrapper.getVersion().equals(versionReferableWrapper.getVersion())) {
                                    different = true;
                                }
                                // Display strings are built for every entry whether or not it
                                // differs, and they replace both values once the loops finish.
                                String interwiki = versionReferableWrapper.getInterwikiLinkVersioned(versionReferableWrapper.getVersion());
                                originalValueAsString.add(interwiki + " " + wrapper.getName());
                            }
                            // find added
                            for (NamedDto wrapper : copyList) {
                                // This pass only checks presence by id; version mismatches were
                                // already caught in the first loop.
                                IdentifiableDto valueInOriginal = originalLookup.get(wrapper.getId());
                                if (valueInOriginal == null) {
                                    different = true;
                                }
                                VersionedReferableDto versionReferableWrapper = (VersionedReferableDto) wrapper;
                                String interwiki = versionReferableWrapper.getInterwikiLinkVersioned(versionReferableWrapper.getVersion());
                                copyValueAsString.add(interwiki + " " + wrapper.getName());
                            }
                            originalValue = originalValueAsString;
                            copyValue = copyValueAsString;
                        } else if (!copyValue.equals(originalValue)) {
                            different = true;
                        }
                    } else if (!copyValue.equals(originalValue)) {
                        different = true;
                    }
                } else if (isBooleanField(pair.getLeft())) {
                    // This branch runs even when a value is null; null counts as false, so a
                    // missing value and false are not reported as different.
                    originalValue = getBooleanFieldAsBoolean(originalValue);
                    copyValue = getBooleanFieldAsBoolean(copyValue);
                    different = originalValue != copyValue;
                } else if (copyValue != null || originalValue != null) {
                    if (copyValue == null || !copyValue.equals(originalValue)) {
                        different = true;
                    }
                }

                // Tests whether the original's raw value would satisfy the copy field's reference
                // filters.
                boolean isCompatible = checkFieldCompatibility(pair.getLeft(), rawOriginalValue);


                String copyHtml = null;
                String originalHtml = null;

                // HTML is rendered for wiki fields whenever a value exists, each in its own item's
                // context, regardless of whether the values differ.
                if (isWikiMarkup(pair.getLeft())) {
                    if (copyValue != null) {
                        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, copy, user);
                        copyHtml = getWikiAsHtml(copyValue, wikiContext);
                    }
                    if (originalValue != null) {
                        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, original, user);
                        originalHtml = getWikiAsHtml(originalValue, wikiContext);
                    }
                }

                // Labels are looked up by id in the basic layouts; the pair given to the factory
                // holds the original's label first and the copy's second, the reverse of the field
                // pair.
                TrackerLayoutLabelDto right = copyBasicLayout.getField(pair.getLeft().getId());
                TrackerLayoutLabelDto left = originalBasicLayout.getField(pair.getRight().getId());

                TrackerItemFieldDiff fieldDiff = trackerItemFieldDiffFactory.createInstance(user, trackerItemPair, Pair.of(left, right), copyValue, originalValue, copyHtml, originalHtml, different, editable, rightEditable, readable, isCompatible);
                diff.add(fieldDiff);
            } catch (Throwable th) {
                logger.info("Failed to compute diff of fields:" + pair, th);
            }
        }
        return new TrackerItemFieldDiffResult(diff);
    }

    /**
     * Membership is checked by field id only; a present field can still yield null.
     */
    private Object getValue(Map<Integer, TrackerLayoutLabelDto> fieldsInTrackerLayout, TrackerLayoutLabelDto field, TrackerItemDto trackerItem) {
        Object result = null;
        if (fieldsInTrackerLayout.containsKey(field.getId())) {
            result = field.getValue(trackerItem);
        }
        return result;
    }

    /**
     * Gives the current layout for the tracker and status stored in the revision snapshot; a
     * missing status passes null.
     */
    private TrackerLayoutDto getLatestStatusLayout(TrackerItemFieldHandler fieldHandler, TrackerItemRevisionDto revision) {
        return fieldHandler.getStatusLayout(revision.getDto().getTracker().getId(),
                revision.getDto().getStatus() != null ? revision.getDto().getStatus().getId() : null);
    }

    /**
     * Gives the layout that applied at the snapshot's modification time.
     */
    private TrackerLayoutDto getStatusLayout(TrackerItemFieldHandler fieldHandler, TrackerItemRevisionDto revision) {
        return fieldHandler.getStatusLayoutAt(revision.getDto().getTracker().getId(),
                                              revision.getDto().getStatus() != null ? revision.getDto().getStatus().getId() : null,
                                              revision.getDto().getModifiedAt());
    }


    /**
     * Null becomes FALSE; a value that is not a Boolean throws, and diff's per-field catch handles
     * it.
     */
    private Boolean getBooleanFieldAsBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        } else {
            return (Boolean) value;
        }
    }

    /**
     * Null gives an empty string; list elements that are not Object[] rows add nothing; any
     * non-list value uses toString.
     */
    private String getTableFieldAsString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof List) {
            List table = (List) value;
            StringBuilder result = new StringBuilder();
            for (Object obj : table) {
                if (obj instanceof Object[]) {
                    Object[] row = (Object[]) obj;
                    result.append(StringUtils.join(row, ",")).append("\n");
                }
            }
            return result.toString();
        } else {
            return value.toString();
        }
    }

    /**
     * Only reference fields are filtered; when no handler or predicate exists the value passes. A
     * collection passes only if every element satisfies the predicate, so an empty collection
     * passes.
     */
    public boolean checkFieldCompatibility(TrackerLayoutLabelDto field, Object value) {
        Integer referenceType = field.getReferenceType();
        if (referenceType != null) {
            FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);

            FilterPredicate<?> predicate = handler != null ? handler.getPredicate(field.getReferenceFilters()) : null;
            Object valueToCheck = getFieldValueToEvaluateForCompatibility(field, value);

            if (predicate != null) {
                if (valueToCheck instanceof Collection) {
                    for (Object object : ((Collection) valueToCheck)) {
                        if (!((FilterPredicate) predicate).evaluate(object)) {
                            return false;
                        }
                    }
                } else if (!((FilterPredicate) predicate).evaluate(valueToCheck)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Dynamic-choice branch items are replaced by their branch original item, so filters see the
     * item the branch came from; for a list, only the first element's original is returned, and
     * the remaining elements are not evaluated.
     */
    private Object getFieldValueToEvaluateForCompatibility(TrackerLayoutLabelDto field, Object value) {
        if (!field.isDynamicChoice()) {
            return value;
        }

        if (value instanceof TrackerItemDto) {
            TrackerItemDto item = (TrackerItemDto)value;
            if (item.isBranchItem()) {
                return item.getBranchOriginalItem();
            }
        } else if (value instanceof List && !((List)value).isEmpty() && ((List)value).get(0) instanceof TrackerItemDto) {
            TrackerItemDto item = (TrackerItemDto)((List)value).get(0);
            if (item.isBranchItem()) {
                return item.getBranchOriginalItem();
            }
        }

        return value;
    }

    /**
     * Recognized by one fixed field id or one input type; a null field or id gives false.
     */
    private boolean isWikiMarkup(TrackerLayoutLabelDto field) {

        return field != null && field.getId() != null && (field.getId().equals(80) || field.getInputType() == 10);
    }

    private boolean isTableField(TrackerLayoutLabelDto field) {
        return field != null && field.isTable();
    }

    public boolean isBooleanField(TrackerLayoutLabelDto field) {
        return field != null && field.isBooleanField();
    }
    public boolean isDynamicChoice(TrackerLayoutLabelDto field) {
        return field != null && field.isDynamicChoice();
    }

    /**
     * Renders the value's toString with format "W" and both flags false.
     */
    private String getWikiAsHtml(Object markup, CodeBeamerWikiContext wikiContext) {
        return wikiMarkupProcessor.transformToHtml(markup.toString(), "W", false, false, wikiContext);
    }

    /**
     * Stops at the first differing entry; an empty list gives false.
     */
    public boolean hasDifferentField(List<TrackerItemFieldDiff> diff) {
        for (TrackerItemFieldDiff fieldDiff : diff) {
            if (fieldDiff.isDifferent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs both update directions and any attachment revert in one transaction; suspected links
     * are cleared only after that transaction call returns.
     */
    public void sync(final HttpServletRequest request, final UserDto user, final TrackerItemDto copy, final TrackerItemDto original, final IssueDiffCommand command) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

        // These two options apply to every sync; reverting adds more below.
        EnumSet<ActionOptions> actions = EnumSet.of(ActionOptions.IGNORE_INVALID_TRANSITION, ActionOptions.ALLOW_EDIT_VIA_MERGE );

        if (request != null) {
            // Set on the request before any update so that the managers called later can read it;
            // a null request is allowed and skips this.
            request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
        }

        if (command.isRevert()) {
            //when reverting issue no email, workflow transition is needed
            actions.add(ActionOptions.DONT_RUN_TRANSITION);
            actions.add(ActionOptions.IGNORE_INVALID_TRANSITION);
            actions.add(ActionOptions.NO_REFERENCE_VALIDATION);
            actions.add(ActionOptions.NO_NOTIFICATION);
            actions.add(ActionOptions.DONT_SEND_EMAIL);
        }

        // One ActionData is shared by both updates and by attachment removal.
        final ActionData<Set<ActionOptions>> actionData = new ActionData<Set<ActionOptions>>(request, actions);

        trackerItemManager.doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                // Kept so that revertAttachments works on the copy holding the values just
                // applied, or on the untouched copy.
                final TrackerItemDto updatedCopy;
                if (CollectionUtils.isNotEmpty(command.getOriginalToCopyFieldIds())) {
                    updatedCopy = updateModifiedFields(request, user, copy, original, command.getOriginalToCopyFieldIds(), command.isRevert());
                    // Original-to-copy runs first, writing original values into the copy.
                    trackerItemManager.update(user, updatedCopy, actionData);
                } else{
                    updatedCopy = copy;
                }
                if (CollectionUtils.isNotEmpty(command.getCopyToOriginalFieldIds())) {
                    // This direction reads from the copy argument as passed in, with the roles
                    // swapped so that the original is the item written.
                    TrackerItemDto updatedOriginal = updateModifiedFields(request, user, original, copy, command.getCopyToOriginalFieldIds(), command.isRevert());
                    trackerItemManager.update(user, updatedOriginal, actionData);
                }

                // Attachments are reverted only in revert mode, inside the same transaction as the
                // field updates.
                if (command.isRevert()) {
                    revertAttachments(request, user, updatedCopy, original, actionData);
                }
                return null;
            }
        });

        if (command.getAssociationId() != null) {
            // With an association id, clearing goes through that association and the command's
            // reset flag; otherwise it uses the two item ids.
            associationManager.clearSuspectedLinks(user, command.getAssociationId(), request, command.isResetSuspected(), actionData);
        } else {
            associationManager.clearSuspectedLinks(user, copy.getId(), original.getId());
        }
    }

    /**
     * Writes fieldIds from the source item into the target item; copy is the target and original
     * the source, and sync also calls it with the roles swapped. Nulls or no ids return the target
     * unchanged.
     */
    public TrackerItemDto updateModifiedFields(HttpServletRequest request, UserDto user, TrackerItemDto copy, TrackerItemDto original, List<Integer> fieldIds, boolean isRevert) throws ParseException {
        if (copy == null || fieldIds == null || fieldIds.isEmpty()) {
            return copy;
        }

        if (ReadOnlyTrackerItemDto.class.isInstance(copy)) {
            // A read-only target is cloned, so the caller must use the returned instance.
            copy = copy.clone();
        }

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        // Fields are resolved by id in the target's current status layout.
        TrackerLayoutDto layout = getStatusLayout(copy, fieldHandler);

        for (Integer fieldId : fieldIds) {
            TrackerLayoutLabelDto field = layout.getField(fieldId);

            if (isWikiMarkup(field)) {
                Object originalValue = field.getValue(original);
                Object resolvedValue = null;

                // Revert copies wiki text as-is; otherwise attachment links are rewritten, element
                // by element for a list of strings.
                if (isRevert) {
                    resolvedValue = originalValue;
                } else if (originalValue instanceof List) {
                    List resolvedValueList = new ArrayList();
                    for (Object value : (List) originalValue) {
                        resolvedValueList.add(resolveMissingAttachmentReferences(request, copy, original, (String) value));
                    }
                    resolvedValue = resolvedValueList;
                } else {
                    resolvedValue = resolveMissingAttachmentReferences(request, copy, original, (String) originalValue);
                }

                field.setValue(copy, resolvedValue);
            } else {
                List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>();
                // Non-wiki fields go through the manager's field copy using the target layout on
                // both sides, and table references are rechecked after each field.
                trackerItemManager.copyFieldValue(user, original, layout, field, copy, layout, field, fieldHandler, null, changes);
                trackerItemManager.checkTableReferencesAfterCopyItem(user, TrackerItemFieldHandler.getInstance(user), copy);
            }
        }

        return copy;
    }



    /**
     * Builds the ordered field pairs that diff walks through.
     */
    private List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> findCommonFields(UserDto user, TrackerItemDto copy, TrackerItemDto original, TrackerItemFieldMapping fieldMapping) {
        if (copy == null || original == null) {
            return Collections.emptyList();
        }

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        TrackerLayoutDto copyLayout = getStatusLayout(copy, fieldHandler);
        TrackerLayoutDto originalLayout = getStatusLayout(original, fieldHandler);

        List<TrackerLayoutLabelDto> copyFields = copyLayout.getFlatFieldList();
        List<TrackerLayoutLabelDto> commonFields = new ArrayList<TrackerLayoutLabelDto>(copyFields);

        commonFields.retainAll(copyFields);
        // Offset order sets the order of the diff entries.
        Collections.sort(commonFields, new TrackerLayoutLabelDto.OffsetComparator());

        List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> fields = new ArrayList<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>>();

        for (TrackerLayoutLabelDto field : commonFields) {
            // Name matching is the default; a mapping entry overrides it, and a field listed as
            // lost is dropped even if a same-named field exists.
            TrackerLayoutLabelDto right = originalLayout.getFieldByName(field.getName());
            if (fieldMapping != null && fieldMapping.getMapping().containsKey(field)) {
                right = fieldMapping.getMapping().get(field);
            } else if (fieldMapping != null && fieldMapping.getLost().contains(field)) {
                right = null;
            }

            if (right != null) {
                fields.add(Pair.of(field, right));
            }
        }
        return fields;
    }

    /**
     * Looks up the layout for the item's tracker and current status; a missing status passes null
     * and a null item gives null.
     */
    private TrackerLayoutDto getStatusLayout(TrackerItemDto issue, TrackerItemFieldHandler fieldHandler) {
        if (issue == null) {
            return null;
        }

        return fieldHandler.getStatusLayout(issue.getTracker().getId(), issue.getStatus() != null ? issue.getStatus().getId() : null);
    }

    /**
     * Keeps pairs whose copy-side id is not listed and that are not table columns; the filtered
     * view is copied into a new list.
     */
    private List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> filterFields(List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> fields, final List<Integer> filteredIds) {
        List<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> result = Lists.newArrayList(Collections2.filter(fields, new Predicate<Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto>>() {

            @Override
            public boolean apply(Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> pair) {
                return !filteredIds.contains(pair.getLeft().getId()) && !pair.getLeft().isTableColumn();
            }
        }));
        return result;
    }

    /**
     * Rewrites wiki text taken from the original for use on the copy, with versioned links, the
     * copy as constraint entity and no check that the attachment exists on the target.
     */
    private String resolveMissingAttachmentReferences(HttpServletRequest request, TrackerItemDto copy, TrackerItemDto original, String text) {
        AttachmentsRelinkingWikiMarkupRewriter.RewriteConfig rewriteConfig = new AttachmentsRelinkingWikiMarkupRewriter.RewriteConfig(original);
        rewriteConfig.setCheckIfAttachmentExistsOnTarget(false);
        rewriteConfig.setUseVersionedLinks(true);
        rewriteConfig.setAttachmentConstraintEntity(copy);

        AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, rewriteConfig);
        return rewriter.rewrite(text);
    }

    /**
     * Makes the copy's attachments match the original's: those found only on the original are
     * restored and those found only on the copy are removed.
     */
    private void revertAttachments(final HttpServletRequest request, final UserDto user, final TrackerItemDto copy, final TrackerItemDto original, final ActionData<Set<ActionOptions>> actionData) {
        artifactManager.doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                List<? extends ArtifactDto> copyArtifacts = copy.getAttachments();
                List<? extends ArtifactDto> originalArtifacts = original.getAttachments();
                List<ArtifactDto> artifactsToRestore = new ArrayList<ArtifactDto>();
                List<ArtifactDto> artifactsToDelete = new ArrayList<ArtifactDto>();

                // Membership uses ArtifactDto equality; a null original list marks every copy
                // attachment for deletion.
                if (copyArtifacts != null) {
                    if (originalArtifacts != null) {
                        for (ArtifactDto artifact : copyArtifacts) {
                            if (!originalArtifacts.contains(artifact)) {
                                artifactsToDelete.add(artifact);
                            }
                        }
                    } else {
                        artifactsToDelete.addAll(copyArtifacts);
                    }
                }

                // A null copy list marks every original attachment for restoring.
                if (originalArtifacts != null) {
                    if (copyArtifacts != null) {
                        for (ArtifactDto artifact : originalArtifacts) {
                            if (!copyArtifacts.contains(artifact)) {
                                artifactsToRestore.add(artifact);
                            }
                        }
                    } else {
                        artifactsToRestore.addAll(originalArtifacts);
                    }
                }

                if (CollectionUtils.isNotEmpty(artifactsToRestore)) {
                    // Restoring happens before deletion, and both run in the artifact manager's
                    // transaction.
                    artifactManager.restore(user, PersistenceUtils.grabIds(artifactsToRestore), request);
                }

                if (CollectionUtils.isNotEmpty(artifactsToDelete)) {
                    trackerItemManager.removeAttachments(user, copy.getId(), artifactsToDelete, actionData);
                }
                return null;
            }
        });
    }
}

package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.Common;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * Manages issues/bugs (tracker items).
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://wiki.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension,
FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    public enum ActionOptions {
        NO_PERMISSION_CHECK,
        IGNORE_INVALID_TRANSITION,
        DONT_LOCK,
        DONT_AGGREGATE,
        DONT_DISTRIBUTE,
        DONT_INDEX,
        NO_NOTIFICATION,
        NO_REFERENCE_VALIDATION,
        /** Don't require values for hidden mandatory fields */
        IGNORE_MISSING_HIDDEN_FIELD_VALUES,
        DONT_SEND_EMAIL,
        ALLOW_EDIT_VIA_MERGE,
        DONT_RUN_TRANSITION,
        MASS_EDIT,
    };

    protected WorkflowTransitionDao workflowTransitionDao;

    protected TrackerItemHistoryDao trackerItemHistoryDao;

    protected RuleEngine ruleEngine;

    @WorkflowAction(value = "issueAttachmentPurger", iconUrl = "/images/File-deselected.gif", helpUrl = "https://wiki.example/wiki/816629")
    @ActionCall(WorkflowPhase.After)
    public void removeAllAttachments(UserDto user, TrackerItemDto item, ActionData<?> context) throws ActionWarning {
        if (item != null && item.getId() != null) {
            try {
                List<? extends ArtifactDto> attachments = item.getAttachments();
                if (attachments != null && attachments.size() > 0) {
                    List<ArtifactDto> obsolete = new ArrayList<ArtifactDto>(attachments.size());
                    for (ArtifactDto attachment : attachments) {
                        if (attachment.getFileSize() != null && attachment.getFileSize() > 0) obsolete.add(attachment);
                    }
                    removeAttachments(user, item.getId(), obsolete, context);
                }
            } catch (Throwable ex) {
                throw new ActionWarning(ex);
            }
        }
    }

    private List<TrackerItemHistoryEntryDto> verifyModifications(HttpServletRequest request, UserDto user, List<TrackerItemHistoryEntryDto> changes,
        TrackerItemFieldHandler resolver, TrackerItemDto item, final TrackerItemDto oldItem, TrackerLayoutDto layout, WorkflowTransitionDto transition,
        boolean skipPermissionCheck, boolean validateReferences, EnumSet<ActionOptions> options) throws AccessRightsException, IllegalArgumentException {
        List<TrackerItemHistoryEntryDto> accepted = new ArrayList<TrackerItemHistoryEntryDto>(changes.size() + 1);

        for (TrackerLayoutLabelDto field : layout.getFields()) {
            TrackerItemHistoryEntryDto restored = restoreDefaultValue(layout, field, item, oldItem, transition, resolver, skipPermissionCheck);
            if (restored != null) {
                // The restored entry is taken out of the incoming changes so the field is not
                // validated and recorded twice; it is only kept when the restored value differs
                // from the old item's value.
                if (changes.size() > 0) changes.remove(restored);
                if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(oldItem), true) != 0) accepted.add(restored);
            }
        }

        DependsOnHierarchy depends = new DependsOnHierarchy(layout);
        Set<String> errors = new LinkedHashSet<String>(changes.size());

        Set<Integer> checked = null;
        // Fields touched by the changes are tracked only when the status changes, so the final
        // pass can re-validate every untouched field against the new status; with an unchanged
        // status the final pass checks only mandatory values.
        if (!IdentifiableDto.equals(item.getStatus(), oldItem.getStatus())) checked = new HashSet<Integer>(changes.size());

        Set<Integer> tables = null;
        for (TrackerItemHistoryEntryDto modification : changes) {
            TrackerLayoutLabelDto field = modification.getField();
            // Writeable system fields bypass the access check. A rejected change is silently
            // reverted to the old value instead of failing the whole update.
            if (!field.writeableSystemField() && !skipPermissionCheck && rejectFieldUpdate(oldItem, layout, field, transition, resolver)) {
                log.warn("Rejecting modification of field <" + field + "> from <" + modification.getOldValue() + "> to <" + modification.getNewValue() + "> on item-id: "
                        + item.getId());

                // Flags on the request that clearing suspected links on this field did not
                // succeed, because its change was rejected.
                addClearSuspectedLinksFieldIdAttribute(request, field);

                try {
                    // Reverting can fail for odd field types; the failure is only logged, so the
                    // rejected value may stay on the item.
                    field.setValue(item, field.getValue(oldItem));
                } catch (Exception ex) {
                    log.error("Unable to revert change on inaccessible field: " + field, ex);
                }
            } else {
                // Check if the user has permission to close an item
                if (field != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && item.isClosed() && transition == null
                        && (!skipPermissionCheck && resolver.getUser() != null) && !resolver.checkUserItemPermission(item, TrackerPermission.issue_close)) {
                    throw new AccessRightsException(getText(request, "issue.close.permission.denied", "User {0} has no permission to close {1}", resolver.getUser().getName(), item));
                }

                // Every cell of a table arrives as a separate change; after the table itself is
                // seen, later cells of the same table index are not validated again.
                if (!field.isTableCell() || tables == null || !tables.contains(field.getTableIndex())) {
                    // We have to validate only the first call to checkFieldValue() of a table field.
                    checkFieldValue(request, user, item, oldItem, layout, field, depends, transition, resolver, errors, validateReferences);
                }

                // A whole-table change is not recorded itself; the individual cell changes that
                // follow stand for it in the history.
                if (field.isTable()) { // table modification will be marked only by the changes on the next cell field
                    if (tables == null) tables = new TreeSet<Integer>();
                    tables.add(field.getTableIndex());
                } else {
                    accepted.add(modification);
                }
            }

            // Rejected fields are also marked as checked, so the final pass does not validate
            // their reverted values again.
            if (checked != null && field != null && field.getId() != null) checked.add(field.getId());
        }

        // Make sure all mandatory fields have a value and field values are correct
        final boolean ignoreMissingValues = request != null && Boolean.TRUE.equals(request.getAttribute("ignoreMissingFieldValues"));
        for (TrackerLayoutLabelDto field : layout.getFields()) {

            if (TrackerItemPropertyComparator.doCompare(field)) {

                if (Boolean.TRUE.equals(field.getRequired()) && DtoComparator.CaseSensitive.compare(field.getValue(item), (Object) null) == 0) {
                    boolean wasNullBefore = DtoComparator.CaseSensitive.compare(field.getValue(oldItem), (Object) null) == 0;
                    // A missing mandatory value is tolerated when permissions are skipped and the
                    // field was already empty or missing values are ignored, when it was already
                    // empty and missing values are ignored, or when the field is hidden and the
                    // option allows empty hidden fields.
                    if ((skipPermissionCheck && (wasNullBefore || ignoreMissingValues)) ||
                            (wasNullBefore && ignoreMissingValues) ||
                            // field is hidden, but ActionOptions says to ignore missing hidden field values
                            (Boolean.TRUE.equals(field.getHidden()) && options.contains(ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES)))
                        continue;
                    errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", HtmlUtils.htmlEscape(getName(request, field))));
                }

                // With no status change, or a field already validated in the loop above, no
                // further value check is needed.
                if (checked == null || checked.contains(field.getId())) continue;

                checkFieldValue(request, user, item, oldItem, layout, field, depends, transition, resolver, errors, validateReferences);
            }
        }

        // All messages are collected first so the user sees every problem at once; duplicates
        // collapse because the set is ordered and unique.
        if (errors.size() > 0) throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));

        return accepted;
    }

    private void addClearSuspectedLinksFieldIdAttribute(HttpServletRequest request, TrackerLayoutLabelDto field) {
        if (request != null) {
            Object clearSuspectedLinksFieldIdAttribute = request.getAttribute("clearSuspectedLinksFieldId");
            if (clearSuspectedLinksFieldIdAttribute != null && field != null && field.getId() != null) {
                // The attribute may be a string or a number; a value that does not parse to an
                // integer is ignored.
                Integer clearSuspectedLinksFieldId = Common.tryToCreateInteger(String.valueOf(clearSuspectedLinksFieldIdAttribute));
                if (clearSuspectedLinksFieldId != null && clearSuspectedLinksFieldId.intValue() == field.getId().intValue()) {
                    request.setAttribute("clearSuspectedLinksFieldIdSuccess", Boolean.FALSE);
                }
            }
        }
    }

    private TrackerItemHistoryEntryDto restoreDefaultValue(TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerItemDto item, TrackerItemDto oldItem,
        WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, boolean skipPermissionCheck) {
        TrackerItemHistoryEntryDto diff = null;
        // Only updateable fields with a non-blank default are candidates for restoring.
        if (TrackerItemFieldHandler.doCheck(field, false) && isUpdateable(oldItem, field) && StringUtils.isNotBlank(field.getDefaultValue())) {
            Object currentValue = field.getValue(item);
            boolean valueIsNull = DtoComparator.CaseSensitive.compare(currentValue, (Object) null) == 0;
            // The default is applied when the value is empty and the field is mandatory or not
            // writable by the user, or when a new item (no old item) has a field the user may not
            // set.
            if ((valueIsNull && (// mandatory field is not set
            Boolean.TRUE.equals(field.getRequired()) || (!skipPermissionCheck && !resolver.hasAccess(item, layout, field, // field is not accessible by the user
                    2))))
                    // new item has to be initialized
                    || (oldItem == null && !skipPermissionCheck && rejectFieldUpdate(item, layout, field, transition, resolver))) {

                try {
                    Object defaultValue = getDefaultValue(item, field, resolver);
                    if (DtoComparator.CaseSensitive.compare(currentValue, defaultValue, true) != 0) {
                        field.setValue(item, defaultValue);
                        if (log.isDebugEnabled()) log.debug("Changed " + item + " field <" + field + "> value from <" + currentValue + "> to default value <" + defaultValue
                                + ">");
                    }

                    // The entry is built even when the value already equals the default, so
                    // callers always get a record for a restored field. The version is the old
                    // version plus one, or 1 for a new item.
                    diff = new TrackerItemHistoryEntryDto(item, // issue
                            (oldItem != null ? oldItem.getVersion() : 0) + 1, // version
                            field, // affected field
                            StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, field.getValue(oldItem))), // old value
                            StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, defaultValue))); // new value
                } catch (Throwable ex) {
                    log.error("Unable to (re-)set default value for field: " + field, ex);
                }
            }
        }
        return diff;
    }

    public Object getLastFieldValueInPreviousStatus(TrackerItemDto item, TrackerLayoutLabelDto field, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
        Object result = null;
        if (item != null && field != null) {
            // Inside a transition the current value is used as is; only outside one is the history
            // consulted.
            if (transition != null) {
                result = field.getValue(item);
            } else {
                // The literal "null" is the fallback marker passed to the history lookup; getting
                // it back means no earlier value was found, so the current value is used.
                String lastHistoricValue = trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), field.getId(), "null");
                if ("null".equals(lastHistoricValue)) {
                    result = field.getValue(item);
                } else {
                    result = resolver.decodeFieldValue(field, lastHistoricValue);
                }
            }
        }
        return result;
    }

    public Object getDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemFieldHandler resolver) {
        Object defaultValue = null;
        // Returns null when any argument is null.
        if (item != null && field != null && resolver != null) {
            defaultValue = resolver.getDefaultValue(field);
        }
        return defaultValue;
    }

    public void setDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, boolean force, TrackerItemFieldHandler resolver) {
        Object defaultValue = getDefaultValue(item, field, resolver);
        // Without force a null default leaves the field untouched; with force the field is
        // cleared. Failures are only logged.
        if (force || defaultValue != null) {
            try {
                setFieldValue(item, field, defaultValue);
            } catch (Throwable ex) {
                log.error("Setting <" + item + "> field <" + field + "> value <" + defaultValue + "> failed", ex);
            }
        }
    }

    protected void setFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, Object value) throws Exception {
        if (item != null && field != null) {
            // Dates of built-in fields are cut to whole minutes, e.g. 10:42:37.512 becomes
            // 10:42:00.000; user-defined date fields keep full precision.
            if (value instanceof Date && !field.isUserDefined()) value = DateUtils.truncate((Date) value, Calendar.MINUTE);
            field.setValue(item, value);
        }
    }

    protected boolean rejectFieldUpdate(TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, WorkflowTransitionDto transition,
        TrackerItemFieldHandler resolver) {
        // Access level 2 is the one checked here for writing; a field the user can write is never
        // rejected.
        if (field != null && !resolver.hasAccess(item, layout, field, 2)) {
            // Field change is not allowed by the layout...
            if (isUpdateable(item, field)) { // ... but at least it is updateable
                if (transition != null) {
                    // The status field is never rejected within a transition, since the transition
                    // itself sets it.
                    if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) return false;

                    // then it could be allowed by a transition self-update
                    List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(resolver.getUser(), item.getTracker(), transition, true);
                    if (actions != null && actions.size() > 0) {
                        for (WorkflowActionDto action : actions) {
                            // A "selfUpdates" action on the transition that lists this field
                            // permits the update despite layout restrictions.
                            if (action != null && "selfUpdates".equals(action.getName()) && action.getFieldUpdates() != null && action.getFieldUpdates().contains(field))
                                return false;
                        }
                    }
                }

                if (item.getParent() != null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && field.getDistributionRuleId() != null) {
                    // finally it could be allowed by a distribution from a parent
                    DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                    if (rule != null) {
                        try {
                            // The parent's rule is run on a blank item; if the result equals the
                            // item's value, the value came from the parent and is accepted.
                            TrackerItemDto check = new TrackerItemDto();
                            rule.distribute(item.getParentItem(), field, Collections.singletonList(check));
                            if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(check)) == 0) return false;
                        } catch (Throwable e) {
                            // ignore exception from distribute
                        }
                    }
                }
            }

            // Fields that fall outside the handler's check are never rejected, even if not
            // accessible.
            return TrackerItemFieldHandler.doCheck(field, true);
        }

        return false;
    }

    /**
     * Get the possible values of an item field, based on the values of the fields it depends on.
     */
    public List<?> getPossibleTrackerItemFieldValues(UserDto user, TrackerDto tracker, TrackerLayoutDto layout, TrackerItemDto item, TrackerLayoutLabelDto field) {
        // The empty list is immutable; it is only replaced when possible values are found.
        List<Object> result = Collections.emptyList();

        if (tracker != null && tracker.getId() != null && layout != null && field != null) {
            if (!(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) && item != null) {
                // The item must belong to the given tracker, otherwise its field values would not
                // match this layout.
                if (!IdentifiableDto.equals(tracker, item.getTracker())) throw new IllegalArgumentException("The context must be a " + tracker + " item");

                TrackerLayoutLabelDto dependsOn = layout.getField(field.getDependsOn());
                if (dependsOn != null) {
                    TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                    DependsOnHierarchy hierarchy = new DependsOnHierarchy(layout);

                    // Get dependent field values
                    Map<Integer, String> params = new HashMap<Integer, String>(8);
                    // Values of every field in the dependency chain are gathered, keyed by field
                    // id, each at most once and never the field itself.
                    for (Integer fieldId : hierarchy.getDependencyChain(field.getId(), true)) {
                        TrackerLayoutLabelDto other = layout.getField(fieldId);
                        if (other != null && !IdentifiableDto.equals(other, field) && !params.containsKey(other.getId())) {
                            Object value = resolver.getItemFieldValue(user, item, layout, other);
                            if (value != null) {
                                if (value instanceof Collection) {
                                    Collection<?> values = (Collection<?>) value;
                                    if (values.size() > 0) {
                                        Set<String> valueSet = new HashSet<String>(values.size());
                                        for (Object object : values) {
                                            if (object instanceof IdentifiableDto) {
                                                // Reference values are reduced to bare reference ids
                                                // so they match the stored combination keys;
                                                // multiple values are joined with commas, e.g.
                                                // "12,15".
                                                String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(ReferenceHandlerSupport
                                                        .getReferenceId(((IdentifiableDto) object))));
                                                if (valStr != null) valueSet.add(valStr);
                                            } else if (object != null) {
                                                valueSet.add(object.toString());
                                            }
                                        }
                                        if (valueSet.size() > 0) params.put(other.getId(), StringUtils.join(valueSet, ','));
                                    }
                                } else if (value instanceof IdentifiableDto) {
                                    String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(ReferenceHandlerSupport
                                            .getReferenceId(((IdentifiableDto) value))));
                                    if (valStr != null) params.put(other.getId(), valStr);
                                } else {
                                    String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(value.toString()));
                                    if (valStr != null) params.put(other.getId(), valStr);
                                }
                            }
                        }
                    }
                    Set<String> possible = getPossibleValues(resolver, tracker, layout, field, dependsOn, hierarchy, params);
                    if (possible.size() > 0) {
                        result = new ArrayList<Object>(possible.size());

                        if (field.isBooleanField()) {
                            Boolean[] options = { Boolean.TRUE, Boolean.FALSE };
                            for (Boolean option : options) {
                                // "*" in the possible set means any value is allowed.
                                if (possible.contains("*") || possible.contains(option.toString())) {
                                    result.add(option);
                                }
                            }
                        } else if (field.isCountryField()) {
                            if (possible.contains("*")) {
                                for (String countryCode : Locale.getISOCountries()) {
                                    result.add(countryCode);
                                }
                            } else {
                                result.addAll(possible);
                            }
                        } else if (field.isLanguageField()) {
                            if (possible.contains("*")) {
                                for (String languageCode : Locale.getISOLanguages()) {
                                    result.add(languageCode);
                                }
                            } else {
                                result.addAll(possible);
                            }
                        } else if (TrackerItemFieldHandler.fieldIsReference(field)) {
                            // "*" cannot be resolved to a reference, so it is dropped; ids that do
                            // not resolve are skipped.
                            possible.remove("*");
                            for (String refId : possible) {
                                NamedDto dto = resolver.resolveFieldValue(field.getId(), refId);
                                if (dto != null) result.add(dto);
                            }
                        } else if (field.isChoiceField()) {
                            Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field);
                            if (optionMap != null && optionMap.size() > 0) {
                                for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
                                    // Only integer option keys are real choice options.
                                    if ((option.getKey() instanceof Integer) && (possible.contains("*") || possible.contains(option.getKey().toString()))) {
                                        result.add(option.getValue());
                                    }
                                }
                            }
                        }

                        // ensuring that the filters are working. Filters can make the possible field values stricter.
                        if ((result.size() > 0) && (field.isUserReferenceField() || field.isChoiceField()) && StringUtils.isNotBlank(field.getFilter())) {
                            try {
                                List<? extends NamedDto> allowed = resolver.decodeChoiceValues(field, field.getFilter());
                                if (allowed != null && allowed.size() > 0) {
                                    Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                                    List<String> violations = new ArrayList<String>();
                                    Iterator<?> it = result.iterator();
                                    while (it.hasNext()) {
                                        // Each candidate is checked against the filter; a
                                        // candidate producing any violation is removed, and the
                                        // list is cleared for the next one.
                                        checkFieldValue(null, item, field, it.next(), allowed, false, resolver, projRoleMembers, violations, null);
                                        if (violations.size() > 0) {
                                            violations.clear();
                                            it.remove();
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                                log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public Set<String> getPossibleValues(UserDto user, TrackerDto tracker, Integer fieldId, String context) {
        Set<String> result = Collections.emptySet();

        // The context has the form "fieldId=value,value;fieldId=value", e.g. "3=1,2;7=5".
        if (tracker != null && tracker.getId() != null && fieldId != null && context != null && context.length() > 0) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

            TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
            TrackerLayoutLabelDto field = layout.getField(fieldId);
            TrackerLayoutLabelDto dependsOn = null;
            if (field != null && (dependsOn = layout.getField(field.getDependsOn())) != null) {
                // Get parameters
                Map<Integer, String> params = new HashMap<Integer, String>(8);
                StringTokenizer parser = new StringTokenizer(context, ";");
                while (parser.hasMoreTokens()) {
                    String param = StringUtils.trimToNull(parser.nextToken());
                    if (param != null) {
                        int sep = param.indexOf('=');
                        // Tokens without "=" or with an empty key are skipped; a non-numeric key
                        // throws from NumberUtils.
                        if (sep > 0) {
                            Integer fldKey = NumberUtils.createInteger(StringUtils.trimToNull(param.substring(0, sep)));
                            String values = StringUtils.trimToNull(param.substring(sep + 1));
                            if (fldKey != null && values != null) {
                                Set<String> valueSet = new HashSet<String>();
                                StringTokenizer valueParser = new StringTokenizer(values, ",");
                                while (valueParser.hasMoreTokens()) {
                                    String value = StringUtils.trimToNull(valueParser.nextToken());
                                    if (value != null) valueSet.add(FieldValueCombinations.stripReference(value));
                                }
                                // Duplicate values collapse because they pass through a set before
                                // joining.
                                params.put(fldKey, StringUtils.join(valueSet, ','));
                            }
                        }
                    }
                }
                // Without any usable parameter the empty set is returned.
                if (params.size() > 0) result = getPossibleValues(resolver, tracker, layout, field, dependsOn, new DependsOnHierarchy(layout), params);
            }
        }

        return result;
    }

}

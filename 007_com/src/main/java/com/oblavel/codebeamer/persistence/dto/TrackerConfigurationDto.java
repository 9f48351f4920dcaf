/*
 * Holds the full configuration of one tracker on top of its layout: views, permissions, workflow
 * transitions, choice options, value combinations, escalation rules, notifications, items and
 * branches. Most members are plain accessors. The per-field maps (choice options, choice mappings,
 * value combinations) are created lazily by their keyed setters, and their keyed getters accept a
 * null map or a null field id. Choice options are found by id and by lower-cased name in the same
 * inner map, which both getChoiceOption and clone rely on. clone() rebuilds most nested
 * collections so the copy can be edited without touching this instance, and newTrackerItem builds
 * items from a read-only template kept here.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TrackerConfigurationDto extends TrackerLayoutDto {

    private TrackerDto templateTracker;

    private List<TrackerViewDto> trackerViews;
    private List<AccessPermissionDto> trackerPermissions;

    private List<WorkflowTransitionDto> transitions;

    // choiceFieldValues is a Map: FieldId -> ChoiceOption values
    private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues;

    // Map: FieldId -> choice value mapping
    private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldMapping;

    // Map: FieldId -> <fieldId, value> Set
    private Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations;

    private Map<String, List<TrackerItemEscalationRuleDto>> escalationRules;

    private Collection<TrackerNotificationDto> notifications;

    /**
     * Typed as Object; removeTrackerItem and removeTrackerItems act on it only when it holds a
     * Collection and return false otherwise.
     */
    private Object trackerItems;

    private List<TrackerItemRevisionDto> trackerItemRevisions;

    private Map<LabelValueBean, Set<TrackerDto>> referringTrackers;

    private Collection<? extends AssociationTypeDto> associationTypes;

    private boolean dataOnly;

    /**
     * When set through setNewItemTemplate this is either null or a ReadOnlyDto; newTrackerItem
     * clones it for each new item.
     */
    private TrackerItemDto newItemTemplate;

    private TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter;

    /** Tracker attached stored queries */
    private List<ArtifactDto> trackerQueries;

    /** Tracker attached branches */
    private List<TrackerConfigurationDto> branches;

    /** Constructor */
    public TrackerConfigurationDto() {}

    /** Constructor */
    public TrackerConfigurationDto(final TrackerDto tracker) {
        super(tracker, null);
    }

    /** Constructor */
    public TrackerConfigurationDto(final TrackerLayoutDto layout) {
        super(layout);

        if (layout instanceof TrackerConfigurationDto) {
            final TrackerConfigurationDto other = (TrackerConfigurationDto) layout;

            // Only a TrackerConfigurationDto source contributes choice options, and its map is
            // shared by reference because the getter returns the field itself, so later edits to
            // the inner maps of either instance show in both.
            this.choiceFieldValues = other.getChoiceFieldValues();
        }
    }

    /**
     * See super.clone() - cloned dto does not share nested instances with original one
     */
    @Override
    @SuppressWarnings({ "UseSpecificCatch", "PMD.CloneMethodMustImplementCloneable" })
    public TrackerConfigurationDto clone() {
        // Fields not rebuilt below (template tracker, tracker items, item revisions, association
        // types, new item template, deferred id setter, stored queries, data-only flag) keep
        // whatever super.clone() gives them.
        final TrackerConfigurationDto copy = (TrackerConfigurationDto) super.clone();

        if (this.trackerViews != null) {
            // Each list is rebuilt in the same order with cloned elements; null elements stay null
            // rather than being skipped, so sizes and positions match the original.
            copy.trackerViews = new ArrayList<TrackerViewDto>(this.trackerViews.size());
            for (TrackerViewDto trackerView : this.trackerViews) {
                copy.trackerViews.add(trackerView != null ? trackerView.clone() : null);
            }
        }

        if (this.trackerPermissions != null) {
            copy.trackerPermissions = new ArrayList<AccessPermissionDto>(this.trackerPermissions.size());
            for (AccessPermissionDto trackerPermission : this.trackerPermissions) {
                copy.trackerPermissions.add(trackerPermission != null ? trackerPermission.clone() : null);
            }
        }

        if (this.transitions != null) {
            copy.transitions = new ArrayList<WorkflowTransitionDto>(this.transitions.size());
            for (WorkflowTransitionDto transition : this.transitions) {
                copy.transitions.add(transition != null ? transition.clone() : null);
            }
        }

        if (this.choiceFieldValues != null) {
            copy.choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(this.choiceFieldValues.size());
            for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : this.choiceFieldValues.entrySet()) {
                Map<Object, TrackerChoiceOptionDto> choices = entry.getValue();

                if (choices != null) {
                    final Map<Object, TrackerChoiceOptionDto> _choices = new LinkedHashMap<Object, TrackerChoiceOptionDto>(choices.size());
                    for (Map.Entry<Object, TrackerChoiceOptionDto> option : choices.entrySet()) {
                        // only name-keyed entries are copied, the clone is indexed by id and by name key
                        if ((option.getKey() instanceof String) && (option.getValue() != null)) {
                            // One clone serves both keys, so id and name lookups on the copy
                            // return the same instance; e.g. {3 -> A, "open" -> A} becomes {3 ->
                            // A', "open" -> A'}, with A' put under 3 first.
                            final TrackerChoiceOptionDto value = option.getValue().clone();
                            _choices.put(value.getId(), value);
                            _choices.put(option.getKey(), value);
                        }
                    }

                    // A null inner map is carried over as null under the same field id.
                    choices = _choices;
                }

                copy.choiceFieldValues.put(entry.getKey(), choices);
            }
        }

        if (this.choiceFieldMapping != null) {
            copy.choiceFieldMapping = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(this.choiceFieldMapping.size());
            for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : this.choiceFieldMapping.entrySet()) {
                Map<Object, TrackerChoiceOptionDto> mapping = entry.getValue();

                if (mapping != null) {
                    final Map<Object, TrackerChoiceOptionDto> _mapping = new LinkedHashMap<Object, TrackerChoiceOptionDto>(mapping.size());
                    for (Map.Entry<Object, TrackerChoiceOptionDto> option : mapping.entrySet()) {
                        // Unlike choiceFieldValues, every key is kept and each value is cloned on
                        // its own, so two keys that shared one option in the original point to two
                        // distinct clones in the copy.
                        _mapping.put(option.getKey(), option.getValue() != null ? option.getValue().clone() : null);
                    }

                    mapping = _mapping;
                }

                copy.choiceFieldMapping.put(entry.getKey(), mapping);
            }
        }

        if (this.fieldValueCombinations != null) {
            copy.fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>(this.fieldValueCombinations.size());
            for (Map.Entry<Integer, Set<Map<Integer, String>>> entry : this.fieldValueCombinations.entrySet()) {
                Set<Map<Integer, String>> combis = entry.getValue();
                if (combis != null) {
                    final Set<Map<Integer, String>> _combis = new HashSet<Map<Integer, String>>(combis.size());
                    for (final Map<Integer, String> combi : combis) {
                        // Each combination map is copied shallowly; its Integer keys and String
                        // values are immutable, so the copies are independent of the original.
                        _combis.add(new HashMap<Integer, String>(combi));
                    }

                    combis = _combis;
                }

                copy.fieldValueCombinations.put(entry.getKey(), combis);
            }
        }

        if (this.escalationRules != null) {
            copy.escalationRules = new HashMap<String, List<TrackerItemEscalationRuleDto>>(this.escalationRules.size());
            for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> entry : this.escalationRules.entrySet()) {
                List<TrackerItemEscalationRuleDto> rules = entry.getValue();

                if (rules != null) {
                    final List<TrackerItemEscalationRuleDto> _rules = new ArrayList<TrackerItemEscalationRuleDto>(rules.size());
                    for (final TrackerItemEscalationRuleDto rule : rules) {
                        _rules.add(rule != null ? rule.clone() : null);
                    }

                    rules = _rules;
                }

                copy.escalationRules.put(entry.getKey(), rules);
            }
        }

        if (this.notifications != null) {
            copy.notifications = new ArrayList<TrackerNotificationDto>(this.notifications.size());
            for(final TrackerNotificationDto notification : this.notifications) {
                copy.notifications.add(notification != null ? notification.clone() : null);
            }
        }

        if (this.referringTrackers != null) {
            copy.referringTrackers = new HashMap<LabelValueBean, Set<TrackerDto>>(this.referringTrackers.size());
            for (Map.Entry<LabelValueBean, Set<TrackerDto>> entry : this.referringTrackers.entrySet()) {
                final Set<TrackerDto> trackers = entry.getValue();
                // Keys get new LabelValueBean instances and each set is a new HashSet, but the
                // TrackerDto elements inside the sets are shared with the original.
                copy.referringTrackers.put(new LabelValueBean(entry.getKey()), trackers != null ? new HashSet<TrackerDto>(trackers) : trackers);
            }
        }

        if (this.branches != null) {
            copy.branches = new ArrayList<TrackerConfigurationDto>();
            for(final TrackerConfigurationDto branch : this.branches) {
                // Each branch configuration is cloned recursively by this same method, so its own
                // nested collections are rebuilt too.
                copy.branches.add(branch.clone());
            }
        }

        return copy;
    }

    public TrackerDto getTemplateTracker() {
        return templateTracker;
    }
    public void setTemplateTracker(TrackerDto templateTracker) {
        this.templateTracker = templateTracker;
    }

    /*
     * Tracker Views
     */
    public List<TrackerViewDto> getTrackerViews() { return this.trackerViews; }
    public void setTrackerViews(List<TrackerViewDto> trackerViews) { this.trackerViews = trackerViews; }

    /*
     * Permissions
     */
    public List<AccessPermissionDto> getTrackerPermissions() { return this.trackerPermissions; }
    public void setTrackerPermissions(List<AccessPermissionDto> trackerPermissions) { this.trackerPermissions = trackerPermissions; }

    /*
     * Workflow Transitions
     */
    public List<WorkflowTransitionDto> getTransitions() {
        return this.transitions;
    }
    public void setTransitions(List<WorkflowTransitionDto> transitions) {
        this.transitions = transitions;
    }

    /*
     * Choice field options
     */
    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceFieldValues() {
        return choiceFieldValues;
    }
    public void setChoiceFieldValues(Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues) {
        this.choiceFieldValues = choiceFieldValues;
    }

    public Map<Object, TrackerChoiceOptionDto> getChoiceOptions(Integer fieldId) {
        // Returns null when there is no choice map, the field id is null, or the field has no
        // options stored.
        return (choiceFieldValues != null && fieldId != null) ? choiceFieldValues.get(fieldId) : null;
    }
    public void setChoiceOptions(Integer fieldId, Map<Object, TrackerChoiceOptionDto> choiceOptions) {
        if (fieldId == null) {
            return;
        }

        // Null or empty options remove the field's entry instead of storing an empty map, so
        // getChoiceOptions returns null for that field afterwards; the outer map is never created
        // just to remove from it.
        if (choiceOptions != null && choiceOptions.size() > 0) {
            // Lazily initialize and fill up the field value map
            if (choiceFieldValues == null) {
                choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>();
            }
            choiceFieldValues.put(fieldId, choiceOptions);
        } else if (choiceFieldValues != null) {
            choiceFieldValues.remove(fieldId);
        }
    }


    public TrackerChoiceOptionDto getChoiceOption(final Integer fieldId, final Integer optionId, final String optionName) {

        TrackerChoiceOptionDto result = null;

      // With neither id nor name there is nothing to match, so the result stays null.
      if (optionId != null || optionName != null) {
        final Map<Object, TrackerChoiceOptionDto> choiceOptions = getChoiceOptions(fieldId);
        if (choiceOptions != null && choiceOptions.size() > 0) {
          if (optionId != null) {
            result = choiceOptions.get(optionId);
          }
          // fall back to the lower-cased name key if the id did not match the given name
          if (optionName != null && (result == null || !StringUtils.equalsIgnoreCase(result.getName(), optionName))) {
            // The name lookup replaces the id match outright: if id 3 maps to an option named
            // "Closed" while optionName is "Open", the key "open" is looked up, and when that key
            // is absent the result is null even though id 3 matched.
            result = choiceOptions.get(optionName.toLowerCase());
          }
        }
      }

      return result;
    }


    public TrackerChoiceOptionDto getChoiceOption(Integer fieldId, Integer optionId) {
      return getChoiceOption(fieldId, optionId, null);
    }

    public TrackerChoiceOptionDto getChoiceOption(Integer fieldId, IdentifiableDto option) {
      // Options that are not NamedDto are matched by id only; a null option gives null without
      // consulting the maps.
      return option != null ? getChoiceOption(fieldId, option.getId(), option instanceof NamedDto ? ((NamedDto) option).getName() : null) : null;
    }


    /*
     * Choice field mapping
     */
    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceFieldMapping() {
        return choiceFieldMapping;
    }
    public void setChoiceFieldMapping(Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldMapping) {
        this.choiceFieldMapping = choiceFieldMapping;
    }

    public Map<Object, TrackerChoiceOptionDto> getChoiceValueMapping(Integer fieldId) {
        // A null outer map or null field id yields an empty map, but an existing outer map with no
        // entry for the field yields null, so callers must handle both.
        return (choiceFieldMapping != null && fieldId != null) ? choiceFieldMapping.get(fieldId) : Collections.EMPTY_MAP;
    }
    public void setChoiceValueMapping(Integer fieldId, Map<Object, TrackerChoiceOptionDto> mapping) {
        if (fieldId == null) {
            return;
        }

        // Same rule as setChoiceOptions: a null or empty mapping removes the field's entry instead
        // of storing it.
        if (mapping != null && mapping.size() > 0) {
            // Lazily initialize and fill up the field value map
            if (choiceFieldMapping == null) {
                choiceFieldMapping = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>();
            }
            choiceFieldMapping.put(fieldId, mapping);
        } else if (choiceFieldMapping != null) {
            choiceFieldMapping.remove(fieldId);
        }
    }

    /*
     * Field value combinations
     */
    public Map<Integer, Set<Map<Integer, String>>> getFieldValueCombinations() {
        return fieldValueCombinations;
    }
    public void setFieldValueCombinations(Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations) {
        this.fieldValueCombinations = fieldValueCombinations;
    }

    public Set<Map<Integer, String>> getValueCombinations(Integer fieldId) {
        return (fieldValueCombinations != null && fieldId != null) ? fieldValueCombinations.get(fieldId) : null;
    }
    /**
     * Returns the set previously stored for the field, or null. Unlike the choice setters, an
     * empty set is stored; only null removes the entry.
     */
    public Set<Map<Integer, String>> setValueCombinations(Integer fieldId, Set<Map<Integer, String>> valCombinations) {
        Set<Map<Integer, String>> result = null;
        if (fieldId != null) {
            if (valCombinations != null) {
                // Lazily initialize and fill up the combi map
                if (fieldValueCombinations == null) {
                    fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>();
                }
                result = fieldValueCombinations.put(fieldId, valCombinations);
            } else if (fieldValueCombinations != null) {
                result = fieldValueCombinations.remove(fieldId);
            }
        }
        return result;
    }

    /*
     * Escalation rules
     */
    public Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules() {
        return escalationRules;
    }
    public void setEscalationRules(Map<String, List<TrackerItemEscalationRuleDto>> escalationRules) {
        this.escalationRules = escalationRules;
    }

    /*
     * Notifications
     */
    public Collection<TrackerNotificationDto> getNotifications() { return notifications; }
    public void setNotifications(Collection<TrackerNotificationDto> notifications) { this.notifications = notifications; }

    /*
     * TrackerItems
     */
    /**
     * @return the tracker items, might be null if not set.
     */
    public Object getTrackerItems() {
        return trackerItems;
    }
    public void setTrackerItems(Object trackerItems) {
        this.trackerItems = trackerItems;
    }

    public boolean removeTrackerItem(TrackerItemDto item) {
        // Returns false without error when the items are not held as a Collection, for example
        // when none are set.
        return (trackerItems instanceof Collection) ? ((Collection<?>) trackerItems).remove(item) : false;
    }
    public boolean removeTrackerItems(Collection<? extends TrackerItemDto> items) {
        // Evaluates as (items non-empty and trackerItems is a Collection) ? removeAll : false, so
        // a null or empty argument never touches the stored items.
        return (items != null && items.size() > 0) && (trackerItems instanceof Collection) ? ((Collection<?>) trackerItems).removeAll(items) : false;
    }

    /**
     * @return collection with tracker item revisions, if no revision is set it is {@code null}
     */
    public List<TrackerItemRevisionDto> getTrackerItemRevisions() {
        return trackerItemRevisions;
    }
    public void setTrackerItemRevisions(List<TrackerItemRevisionDto> trackerItemRevisions) {
        this.trackerItemRevisions = trackerItemRevisions;
    }

    /**
     * Obtains the status specific settings of a field, creating them if missing
     * @param field Field
     * @param statusId Status ID
     * @return Field-specific default record
     */
    public TrackerLayoutLabelDto getStatusSpecificSettings(TrackerLayoutLabelDto field, Integer statusId) {
        // Get-or-create over two levels, status id first and then field id: missing maps are
        // created and registered before use, and a missing record is created with the field id and
        // status id and stored, so later calls for the same pair return the same instance. Returns
        // null only for a null field or a field without id.
        TrackerLayoutLabelDto result = null;

        if (field != null && field.getId() != null) {
            Map<Integer, TrackerLayoutLabelDto> defaultsPerField = null;
            Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField = getDefaultsPerStatusAndField();
            if (defaultsPerStatusAndField == null) {
                // The new outer map is both passed to the setter and kept in the local variable,
                // so the put below writes into that same instance.
                setDefaultsPerStatusAndField(defaultsPerStatusAndField = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>());
            } else {
                defaultsPerField = defaultsPerStatusAndField.get(statusId);
            }
            if (defaultsPerField == null) {
                defaultsPerStatusAndField.put(statusId, defaultsPerField = new HashMap<Integer, TrackerLayoutLabelDto>());
            } else {
                result = defaultsPerField.get(field.getId());
            }
            if (result == null) {
                result = new TrackerLayoutLabelDto();
                result.setId(field.getId());
                result.setStatusId(statusId);

                defaultsPerField.put(field.getId(), result);
            }
        }

        return result;
    }

    public String getFieldDefaultValue(TrackerLayoutLabelDto field, Integer statusId) {
        String result = null;
        if (field != null && field.getId() != null) {
            // Only reads; unlike setFieldDefaultValue it creates no record for a missing field and
            // status pair.
            TrackerLayoutLabelDto defaults = getDefaultsPerField(statusId).get(field.getId());
            if (defaults != null) {
                result = defaults.getDefaultValue();
            }
        }
        return result;
    }

    public void setFieldDefaultValue(TrackerLayoutLabelDto field, Integer statusId, String defaultValue) {
        if (field != null && field.getId() != null) {
            // Goes through getStatusSpecificSettings, so a record for this field and status is
            // created first when missing.
            getStatusSpecificSettings(field, statusId).setDefaultValue(defaultValue);
        }
    }

    public void setFieldAccessPerms(TrackerLayoutLabelDto field, Integer statusId, Collection<? extends AccessPermissionDto> accessPerms) {
        if (field != null && field.getId() != null) {
            getStatusSpecificSettings(field, statusId).setAccessPermissions(accessPerms);
        }
    }

    /*
     * Referring fields data
     */
    public Set<LabelValueBean> getReferences() {
        // Returns a live view of the map's keys, not a copy, so changes to the map show through
        // it; null when no referring trackers are set.
        return this.referringTrackers != null ? this.referringTrackers.keySet() : null;
    }

    public Set<Map.Entry<LabelValueBean, Set<TrackerDto>>> getReferringTrackerEntries() {
        return this.referringTrackers != null ? this.referringTrackers.entrySet() : null;
    }

    public Map<LabelValueBean, Set<TrackerDto>> getReferringTrackers() {
        return referringTrackers;
    }
    public void setReferringTrackers(Map<LabelValueBean, Set<TrackerDto>> referringTrackers) { this.referringTrackers = referringTrackers; }

    public Collection<? extends AssociationTypeDto> getAssociationTypes() {
        return associationTypes;
    }
    public void setAssociationTypes(Collection<? extends AssociationTypeDto> associationTypes) {
        this.associationTypes = associationTypes;
    }

    public boolean isDataOnly() {
    	return this.dataOnly;
    }
    public void setDataOnly(boolean dataOnly) {
    	this.dataOnly = dataOnly;
    }

    public TrackerItemDto getNewItemTemplate() {
        return newItemTemplate;
    }

    public void setNewItemTemplate(TrackerItemDto newItemTemplate) {
        // Wrapped in a ReadOnlyTrackerItemDto unless it already is a ReadOnlyDto, so a template is
        // never wrapped twice and the stored value is always null or a ReadOnlyDto.
        this.newItemTemplate = (newItemTemplate != null) ? (newItemTemplate instanceof ReadOnlyDto) ? newItemTemplate : new ReadOnlyTrackerItemDto(newItemTemplate) : null;
    }

    public TrackerItemDto newTrackerItem() {
        // Each call starts from a clone of the template, or from a blank item when none is set,
        // and then assigns this configuration's tracker.
        TrackerItemDto result = (newItemTemplate != null) ? newItemTemplate.clone() : new TrackerItemDto();
        result.setTracker(getTracker());
        return result;
    }

    public void setTrackerQueries(List<ArtifactDto> trackerQueries) {
        this.trackerQueries = trackerQueries;
    }
    public List<ArtifactDto> getTrackerQueries() {
        return trackerQueries;
    }

    /**
     * Sets branches of this
     * @param branches
     */
    public void setBranches(List<TrackerConfigurationDto> branches) {
        this.branches = branches;
    }

    /**
     * @return List with configurations of branches or null if not set
     */
    public List<TrackerConfigurationDto> getBranches() {
        return this.branches;
    }

    public BranchDto getBranch() {
        // Expects the tracker to be set; a branch tracker is returned cast to BranchDto, and any
        // other tracker gives null.
        return getTracker().isBranch() ? (BranchDto) getTracker() : null;
    }

    public TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> getDeferredItemIdSetter() {
        return deferredItemIdSetter;
    }

    public void setDeferredItemIdSetter(TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter) {
        this.deferredItemIdSetter = deferredItemIdSetter;
    }
}

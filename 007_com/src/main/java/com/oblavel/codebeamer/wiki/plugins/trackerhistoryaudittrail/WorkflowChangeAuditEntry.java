/*
 * Builds an audit entry that describes how one workflow transition changed between an old and a
 * new snapshot. The constructor picks one of two shapes: if the old snapshot is missing or
 * deleted, the entry holds a single creation change and the new name. Otherwise it uses the old
 * name and the field-by-field differences from findConfigurationChanges. The entry is also marked
 * as inherited when the transition belongs to a tracker other than the one being audited.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class WorkflowChangeAuditEntry extends AbstractAuditEntry {

	private static final String PREDICATE_EXPRESSION = "predicateExpression";

	private String transitionName;

	public WorkflowChangeAuditEntry(WorkflowTransitionDto oldDto, WorkflowTransitionDto newDto, Integer trackerId) {
		super(newDto);

		if (newDto.getGenericReferenceId() == null) {
			setGenericId(-1);
		}

		// A deletedLevel above zero on the old snapshot counts the same as no old snapshot, so a
		// transition that reappears after deletion is reported as created.
		if (oldDto == null || oldDto.getDeletedLevel() > 0) {
			List<ConfigurationChange> configurationChanges = new ArrayList<>(1);
			configurationChanges.add(new ConfigurationChange(ConfigurationChange.ChangeAction.TRANSITION_CREATED, null, null, null));
			setConfigurationChanges(configurationChanges);
			transitionName = newDto.getName();
		} else {
			//If it has been updated or deleted then the display name is the old name
			transitionName = oldDto.getName();
			setConfigurationChanges(findConfigurationChanges(oldDto, newDto));
		}

		// Both ids are compared through intValue, so the Integer objects themselves are not
		// compared by identity. trackerId must not be null, or unboxing throws.
		if (newDto != null && newDto.getTracker().getId().intValue() != trackerId.intValue()) {
			//It's inherited
			setInheritedEntry(true);
		}
	}

	/**
	 * Turns a null collection into an empty one, so a null list and an empty list compare as equal
	 * and print the same way.
	 */
	private Collection getCollection(Collection collection) {
		return MoreObjects.firstNonNull(collection, CollectionUtils.EMPTY_COLLECTION);
	}

	/**
	 * A missing expression attribute becomes "", so an absent expression and an empty one do not
	 * count as a change.
	 */
	private String getPredicateExpression(Object expression) {
		return expression == null ? "" : expression.toString();
	}

	/**
	 * Compares each scalar property with the base-class helpers and keeps their results, which may
	 * be null. Collections are compared separately, and entries are added only when they differ.
	 * The null entries are removed at the end, so an unchanged transition yields an empty list.
	 */
	private List<ConfigurationChange> findConfigurationChanges(WorkflowTransitionDto oldDto, WorkflowTransitionDto newDto) {
		List<ConfigurationChange> changes = new ArrayList<>();

		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_NAME_UPDATED, oldDto.getName(), newDto.getName()));
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_TO_STATE_UPDATED, oldDto.getToStatusName(), newDto.getToStatusName()));
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_FROM_STATE_UPDATED, oldDto.getFromStatusName(), newDto.getFromStatusName()));
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_DESCRIPTION_UPDATED, oldDto.getDescription(), newDto.getDescription()));
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_CONDITION_UPDATED, oldDto.getPredicateId(), newDto.getPredicateId()));
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_CONDITION_EXPRESSION_UPDATED, getPredicateExpression(oldDto.getAttribute(PREDICATE_EXPRESSION)), getPredicateExpression(newDto.getAttribute(PREDICATE_EXPRESSION))));
		// Guards are compared by name only, and a missing guard counts as "".
		changes.add(findStringChange(ConfigurationChange.ChangeAction.TRANSITION_GUARD_UPDATED, oldDto.getGuard() == null ? "" : oldDto.getGuard().getName(), newDto.getGuard() == null ? "" : newDto.getGuard().getName()));
		changes.add(findBooleanChange(ConfigurationChange.ChangeAction.TRANSITION_VISIBILITY_UPDATED, oldDto.getHidden(), newDto.getHidden()));

		// isEqualCollection ignores order but counts duplicates: [a, b] against [b, a] is no
		// change, while [a, a] against [a] is a change.
		if (!CollectionUtils.isEqualCollection(getCollection(oldDto.getActions()), getCollection(newDto.getActions()))) {
			changes.add(new ConfigurationChange(ConfigurationChange.ChangeAction.TRANSITION_ACTIONS_UPDATED, getCollection(oldDto.getActions()).toString(), getCollection(newDto.getActions()).toString(), null));
		}

		if (!AccessPermissionDto.equalSets(getCollection(oldDto.getAccessPermissions()), getCollection(newDto.getAccessPermissions()))) {
			changes.add(new ConfigurationChange(ConfigurationChange.ChangeAction.TRANSITION_ACCESS_PERMISSIONS_UPDATED, getCollection(oldDto.getAccessPermissions()).toString(), getCollection(newDto.getAccessPermissions()).toString(), null));
		}

		// Deletion is found by comparing deletedLevel values. The old and new values are then
		// cleared, so the entry records only that the transition was deleted, not the level
		// numbers.
		ConfigurationChange transitionDeletedChange = findIntegerChange(ConfigurationChange.ChangeAction.TRANSITION_DELETED, oldDto.getDeletedLevel(), newDto.getDeletedLevel());
		if (transitionDeletedChange != null) {
			transitionDeletedChange.setOldValue(null);
			transitionDeletedChange.setNewValue(null);

			changes.add(transitionDeletedChange);
		}

		//Only the actual (non-null) changes are kept
		return Lists.newArrayList(Collections2.filter(changes, Predicates.notNull()));
	}

	public String getTransitionName() {
		return transitionName;
	}
}

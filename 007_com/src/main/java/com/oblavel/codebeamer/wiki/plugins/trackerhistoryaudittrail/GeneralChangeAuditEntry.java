/*
 * Audit entry for a tracker's own settings. With no old DTO it records tracker creation. Otherwise
 * it compares name, key, description, default layout name, visibility, template flag, workflow
 * flag and template id, and keeps only the settings that differ.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.ConfigurationChange.ChangeAction;

import java.util.ArrayList;
import java.util.List;

public class GeneralChangeAuditEntry extends AbstractAuditEntry {

	public GeneralChangeAuditEntry(TrackerDto oldDto, TrackerDto newDto) {
		// With no tracker id, the entry is never marked inherited.
		this(oldDto, newDto, null);
	}

	public GeneralChangeAuditEntry(TrackerDto oldDto, TrackerDto newDto, Integer trackerId) {
		super(newDto);
		if (oldDto == null) {
			List<ConfigurationChange> configurationChanges = new ArrayList<ConfigurationChange>(1);
			configurationChanges.add(new ConfigurationChange(ChangeAction.TRACKER_CREATED, null, null, null));
			setConfigurationChanges(configurationChanges);
		} else {
			setConfigurationChanges(findConfigurationChanges(oldDto, newDto));
		}

		// The entry is inherited when the changed tracker's id differs from the given one.
		if (newDto != null && trackerId != null && newDto.getId().intValue() != trackerId.intValue()) {
			setInheritedEntry(true);
		}
	}

	private List<ConfigurationChange> findConfigurationChanges(TrackerDto oldDto, TrackerDto newDto) {
		List<ConfigurationChange> changes = new ArrayList<ConfigurationChange>();
		// Each helper returns null for an unchanged value, and the nulls are filtered out at the
		// end, so the result keeps the order of these lines.
		changes.add(findStringChange(ChangeAction.TRACKER_NAME_UPDATED, oldDto.getName(), newDto.getName()));
		changes.add(findStringChange(ChangeAction.TRACKER_KEY_NAME_UPDATED, oldDto.getKeyName(), newDto.getKeyName()));
		changes.add(findStringChange(ChangeAction.TRACKER_DESCRIPTION_UPDATED, oldDto.getDescription(), newDto.getDescription()));
		// Both trackers need a default layout, since it is dereferenced for its name.
		changes.add(findStringChange(ChangeAction.TRACKER_DEFAULT_LAYOUT_UPDATED, oldDto.getDefaultLayout().getName(), newDto.getDefaultLayout().getName()));
		changes.add(findBooleanChange(ChangeAction.TRACKER_VISIBILITY_UPDATED, oldDto.getVisible(), newDto.getVisible()));
		changes.add(findBooleanChange(ChangeAction.TRACKER_AVAILABLE_AS_TEMPLATE_UPDATED, new Boolean(oldDto.isTemplate()), new Boolean(newDto.isTemplate())));
		changes.add(findBooleanChange(ChangeAction.TRACKER_WORKFLOW_ACTIVE_UPDATED, new Boolean(oldDto.isUsingWorkflow()), new Boolean(newDto.isUsingWorkflow())));
		changes.add(findIntegerChange(ChangeAction.TRACKER_TEMPLATE_UPDATED, getTemplateId(oldDto), getTemplateId(newDto)));
		return Lists.newArrayList(Collections2.filter(changes, Predicates.notNull()));
	}

	private Integer getTemplateId(TrackerDto tracker) {
		// Negative ids count as no template, so -1 to null is no change, while -1 to 7 is reported
		// as "" to "7".
		return tracker.getTemplateId() != null && tracker.getTemplateId() >= 0 ? tracker.getTemplateId() : null;
	}
}

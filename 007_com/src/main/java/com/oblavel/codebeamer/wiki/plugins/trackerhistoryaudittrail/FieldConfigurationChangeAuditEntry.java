/*
 * Audit entry for how one tracker field's configuration changed. A missing or deleted old field
 * yields a single field-created change. Otherwise the service builds configuration maps for both
 * DTOs, each field-configuration action tests the maps for a difference, and each action that
 * finds one becomes a change with values taken from the DTOs. Values that point at other fields
 * are then replaced by field names from the layout valid at each DTO's modification time.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.ConfigurationChange.ChangeAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FieldConfigurationChangeAuditEntry extends AbstractAuditEntry {
	private String fieldLabel;

	public FieldConfigurationChangeAuditEntry(HttpServletRequest request, TrackerFieldDto oldDto, TrackerFieldDto newDto, Integer trackerId) {
		super(newDto);
		// A deleted level above zero counts as creation, and the label then comes from the new
		// DTO.
		if (oldDto == null || oldDto.getDeletedLevel() > 0) {
			List<ConfigurationChange> configurationChanges = new ArrayList<ConfigurationChange>(1);
			configurationChanges.add(new ConfigurationChange(ChangeAction.FIELD_CREATED, null, null, null));
			setConfigurationChanges(configurationChanges);
			this.fieldLabel = newDto.getConfiguration().getLabel();
		} else {
			this.fieldLabel = oldDto.getConfiguration().getLabel();
			setConfigurationChanges(findConfigurationChanges(request, oldDto, newDto));
		}
		// trackerId must be non-null here; a field configured on a tracker other than the given
		// one is flagged as inherited.
		if (newDto != null && newDto.getConfiguration().getTrackerId().intValue() != trackerId.intValue()) {
			setInheritedEntry(true);
		}
	}

	private List<ConfigurationChange> findConfigurationChanges(HttpServletRequest request, TrackerFieldDto oldDto, TrackerFieldDto newDto) {
		List<ConfigurationChange> changes = new ArrayList<>();

		// Both beans come from the service class's static context, which has to be set before any
		// entry is diffed.
		TrackerHistoryAuditService trackerHistoryAuditService = (TrackerHistoryAuditService) TrackerHistoryAuditService.context.getBean("trackerHistoryAuditService");
		SimpleMessageResolver messageResolver = (SimpleMessageResolver) TrackerHistoryAuditService.context.getBean("simpleMessageResolver");

		Map<String, Object> oldFieldConfig = trackerHistoryAuditService.getFieldConfig(request, oldDto);
		Map<String, Object> newFieldConfig = trackerHistoryAuditService.getFieldConfig(request, newDto);

		Map<String, Object> data = new HashMap<>();
		// This one map, holding both configurations, is passed to every change created below.
		data.put("oldFieldConfig", oldFieldConfig);
		data.put("newFieldConfig", newFieldConfig);

		// Changes follow the enum's declaration order, limited to field-configuration actions.
		for (ChangeAction changeAction : ChangeAction.values()) {
			if (changeAction.getChangeActionType() == ChangeActionType.TRACKER_FIELD_CONFIGURATION && changeAction.isDifferent(oldFieldConfig, newFieldConfig)) {
				ConfigurationChange change = new ConfigurationChange(changeAction,
						changeAction.obtainValue(oldDto, messageResolver),
						changeAction.obtainValue(newDto, messageResolver), data);
				if (changeAction == ChangeAction.FIELD_DEPENDS_ON_UPDATED || changeAction == ChangeAction.FIELD_SAME_ACCESS_AS_FIELD_UPDATED) {
					updateFieldConfigurationChange(change, newDto, oldDto);
				}

				changes.add(change);
			}
		}

		return changes;
	}

	private void updateFieldConfigurationChange(ConfigurationChange change, TrackerFieldDto newDto, TrackerFieldDto oldDto) {
		if (change != null) {
			// Each side is resolved on its own: e.g. old "12" becomes the name of field 12 in the
			// old tracker's layout at the old DTO's modification time, while a side that yields no
			// integer keeps its text.
			Integer oldValue = Common.tryToCreateInteger(change.getOldValue());
			Integer newValue = Common.tryToCreateInteger(change.getNewValue());
			if (oldValue != null) {
				BasicLayoutDto layout = TrackerHistoryAuditService.getBasicLayoutAt(oldDto.getConfiguration().getTrackerId(), oldDto.getLastModifiedAt());
				change.setOldValue(layout.getField(oldValue).getName());
			}
			if (newValue != null) {
				BasicLayoutDto layout = TrackerHistoryAuditService.getBasicLayoutAt(newDto.getConfiguration().getTrackerId(), newDto.getLastModifiedAt());
				change.setNewValue(layout.getField(newValue).getName());
			}
		}
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String label) {
		this.fieldLabel = label;
	}
}

/*
 * Finds the fields a tracker requires in its default status that have no default value.
 * getMandatoryFields walks the tracker's basic layout and checks each field against the layout of
 * the default status, which is the status field's default value or else the first status choice
 * option. The public check and the per-tracker map then strip the name and description fields, so
 * only other required fields are reported. getFieldConfigUrl links to the page where these field
 * properties are configured.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class WordImportSupport {

    /**
     * True when some required field other than name and description lacks a default; a null
     * tracker yields an empty list and so false.
     */
    public boolean hasTrackerMandatoryFields(UserDto user, TrackerDto tracker) {
        List<TrackerLayoutLabelDto> fields = getMandatoryFields(user, tracker);
        removeNameAndDescription(fields);

        return (fields != null && !fields.isEmpty());
    }

    public Map<TrackerDto, List<TrackerLayoutLabelDto>> getMandatoryFieldsForTrackers(UserDto user, List<TrackerDto> trackers) {
        Map<TrackerDto, List<TrackerLayoutLabelDto>> result = new HashMap<>();
        // Trackers with no remaining mandatory fields are left out, so an empty map means none of
        // them has such fields.
        for (TrackerDto tracker : trackers) {
            List<TrackerLayoutLabelDto> mandatoryFields = getMandatoryFields(user, tracker);
            removeNameAndDescription(mandatoryFields);

            if (!mandatoryFields.isEmpty()) {
                result.put(tracker, mandatoryFields);
            }
        }

        return result;
    }

    private void removeNameAndDescription(List<TrackerLayoutLabelDto> mandatoryFields) {
        // Filters the list in place; null entries and entries with a null id are removed too.
        Iterables.removeIf(mandatoryFields, new Predicate<TrackerLayoutLabelDto>() {
            @Override
            public boolean apply(TrackerLayoutLabelDto input) {
                if (input == null || input.getId() == null) {
                    return true;
                }

                int id = input.getId();
                // field ids of the description and the name (summary)
                return id == 80 || id == 3;
            }
        });
    }

    public List<TrackerLayoutLabelDto> getMandatoryFields(UserDto user, TrackerDto tracker) {
        // A fresh mutable list is returned on every path so callers can filter it in place.
        List<TrackerLayoutLabelDto> mandatoryFields = new ArrayList<>();
        if (tracker == null) {
            return mandatoryFields;
        }

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        BasicLayoutDto layout = resolver.getBasicLayout(tracker.getId());
        NamedDto defaultStatus = getDefaultStatus(resolver, tracker);
        // With no default status, null is passed as the status id; a missing status layout yields
        // the empty list.
        TrackerLayoutDto defaultStatusLayout = resolver.getStatusLayout(tracker.getId(),
                defaultStatus != null ? defaultStatus.getId() : null);
        if (defaultStatusLayout == null) {
            return mandatoryFields;
        }

        // check the required checkbox, except if a default value exists
        for (TrackerLayoutLabelDto field : layout.getFields()) {
            // Required flag and default come from the status layout, but the field added is the
            // basic layout's instance.
            TrackerLayoutLabelDto defaultStatusField = defaultStatusLayout.getField(field.getId());
            if (defaultStatusField != null && Boolean.TRUE.equals(defaultStatusField.getRequired())) {
                // Any non-null default is enough to leave the field out.
                boolean hasDefaultValue = defaultStatusField.getDefaultValue() != null;
                if (!hasDefaultValue) {
                    mandatoryFields.add(field);
                }
            }
        }

        return mandatoryFields;
    }

    public NamedDto getDefaultStatus(TrackerItemFieldHandler resolver, TrackerDto tracker) {
        // Unlike getMandatoryFields, the tracker is used directly here, so it must not be null.
        BasicLayoutDto layout = resolver.getBasicLayout(tracker.getId());

        // 7 is the status field id
        NamedDto defaultStatus = (NamedDto) resolver.getDefaultValue(layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID));
        if (defaultStatus == null) {
            // Options come from a map's values, so the first option follows that map's iteration
            // order.
            List<TrackerChoiceOptionDto> statusOptions = new ArrayList<>(resolver.getFieldChoiceOptions(tracker,
                    Integer.valueOf(7)).values());
            if (!statusOptions.isEmpty()) {
                defaultStatus = statusOptions.get(0);
            }
        }

        return defaultStatus;
    }

    public String getFieldConfigUrl(String contextPath, TrackerDto tracker) {
        if (contextPath == null || tracker == null) {
            // Either null returns the placeholder anchor "#" instead of a URL.
            return "#"; // prevent possible exception
        }
        // E.g. context path /cb and tracker id 12 give
        // /cb/proj/tracker/configuration.spr?tracker_id=12&orgDitchnetTabPaneId=tracker-customize-field-properties.
        return contextPath + "/proj/tracker/configuration.spr?tracker_id=" + tracker.getId()
                + "&orgDitchnetTabPaneId=tracker-customize-field-properties";
    }

}

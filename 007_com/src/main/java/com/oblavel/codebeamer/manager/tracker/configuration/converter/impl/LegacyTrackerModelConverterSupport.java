package com.oblavel.codebeamer.manager.tracker.configuration.converter.impl;

import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldConverter;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemFieldDetailConverter;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerBasicInformationModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerFieldModel;
import com.oblavel.codebeamer.manager.tracker.configuration.TrackerConfigurationManager.LegacyTrackerLayoutModel;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts a tracker and its layout, as read from the database, into the REST configuration models.
 */
@Component
public class LegacyTrackerModelConverterSupport {

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerItemFieldConverter itemFieldConverter;

	/**
	 * The description is the tracker's own, null if it has none.
	 */
	public TrackerBasicInformationModel convertBasicInfo(UserDto user, TrackerDto tracker) {
		return new TrackerBasicInformationModel(tracker.getId(), tracker.getName(), tracker.getKeyName(), tracker.getDescription(), tracker.getTypeId());
	}

	/**
	 * One model per field of the layout model, in its order.
	 */
	public List<TrackerFieldModel> convertFields(UserDto user, LegacyTrackerLayoutModel layout) {
		// A new detail converter per call, built from the injected DAO and field converter.
		TrackerItemFieldDetailConverter converter = new TrackerItemFieldDetailConverter(trackerLayoutDao, itemFieldConverter);
		List<TrackerFieldModel> result = new ArrayList<TrackerFieldModel>(layout.fields().size());
		for (TrackerLayoutLabelDto field : layout.fields()) {
			// Stays null, not empty, for a field with no entry in choiceOptions.
			List<ChoiceOptionReferenceModel> options = null;
			// Looked up by the field object, so the key must be this same or an equal field.
			List<TrackerChoiceOptionDto> choiceOptions = layout.choiceOptions().get(field);
			if (choiceOptions != null) {
				options = new ArrayList<ChoiceOptionReferenceModel>(choiceOptions.size());
				for (TrackerChoiceOptionDto option : choiceOptions) {
					// Each option reference carries the field's tracker and field ids along with
					// its own id and name.
					options.add(new ChoiceOptionReferenceModel(field.getTrackerId(), field.getId(), option.getId(), option.getName()));
				}
			}
			// The type and the value combinations are null for fields without an entry in those
			// maps.
			result.add(new TrackerFieldModel(converter.convert(field), layout.globalTypesPerField().get(field.getId()), options,
					layout.valueCombinations().get(field.getId())));
		}
		return result;
	}
}

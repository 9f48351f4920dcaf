package com.oblavel.codebeamer.manager.tracker.configuration;

import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerBasicInformationModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerConfigurationModel;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.tracker.configuration.converter.impl.LegacyTrackerModelConverterSupport;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the configuration of a tracker (basic information and fields) from its current layout.
 */
@Component
public class TrackerConfigurationManager {

	/**
	 * A tracker layout in the form the converter reads: input type per field id, fields with status-specific
	 * permissions, status-specific defaults (field id to status id to field), the fields, the choice options of each
	 * field, and the value combinations of each dependent field (by field id).
	 */
	public static record LegacyTrackerLayoutModel(Map<Integer, Integer> globalTypesPerField,
			List<TrackerLayoutLabelDto> fieldPerms,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific,
			List<TrackerLayoutLabelDto> fields,
			Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choiceOptions,
			Map<Integer, Set<Map<Integer, String>>> valueCombinations) {

		public LegacyTrackerLayoutModel() {
			// Starts with empty mutable collections that getTrackerConfiguration fills;
			// choiceOptions keeps insertion order.
			this(new HashMap<>(), new ArrayList<>(), new HashMap<>(), new ArrayList<>(), new LinkedHashMap<>(), new HashMap<>());
		}
	}

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	@Autowired
	private LegacyTrackerModelConverterSupport converter;

	/**
	 * @throws IllegalArgumentException if the user cannot read the tracker
	 */
	public TrackerConfigurationModel getTrackerConfiguration(HttpServletRequest request, UserDto user, Integer trackerId) {
		// A null result covers both a missing tracker and one this user cannot read.
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new IllegalArgumentException("Tracker " + trackerId + " is not found or not readable");
		}
		TrackerBasicInformationModel basicInfo = converter.convertBasicInfo(user, tracker);
		// The tracker's own description wins; only when it has none is the locale-specific one
		// used.
		if (basicInfo.description() == null) {
			basicInfo = new TrackerBasicInformationModel.Builder(basicInfo).setDescription(trackerManager.getDescription(request.getLocale(), tracker)).build();
		}

		BasicLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		LegacyTrackerLayoutModel model = new LegacyTrackerLayoutModel();
		model.globalTypesPerField().putAll(layout.getGlobalTypes());
		// One timestamp for all fields, so every field's options are read as of the same moment.
		Date now = new Date();
		for (TrackerLayoutLabelDto field : layout.getFlatFieldList()) {
			Map<Object, TrackerChoiceOptionDto> options = trackerLayoutDao.getFieldChoiceOptionsAt(tracker, field.getId(), now);
			// Fields without options get no map entry, which the converter turns into null
			// options.
			if (options != null && !options.isEmpty()) {
				model.choiceOptions().put(field, new ArrayList<TrackerChoiceOptionDto>(options.values()));
			}
			if (field.getDependsOn() != null) {
				// Combinations of the field it depends on and the field itself, in that order.
				model.valueCombinations().put(field.getId(), trackerFieldDao.getValueCombinations(trackerId, Arrays.asList(field.getDependsOn(), field.getId())));
			}
			// Fields keep the flat field list order, and the converter keeps it in the result.
			model.fields().add(field);
		}

		return new TrackerConfigurationModel.Builder()
				.setBasicInformation(basicInfo)
				.setFields(converter.convertFields(user, model))
				.build();
	}
}

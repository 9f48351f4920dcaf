/*
 * Builds REST reference models for a tracker item's custom fields, one model per readable field
 * that has a value, typed by what the layout label says the field is. The map-based entry walks
 * the given custom field indexes and resolves each one to its layout label. It reads the value
 * from the item and hands label and value to the single-field conversion, dropping every null
 * result. Scalar values are cast to the Java type the field kind requires, and language and
 * country values are split from comma-separated text. Member and choice values are decoded through
 * TrackerItemFieldHandler, then converted by AssigneeConverter or TrackerItemFieldConverter.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AssigneeReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.BoolCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.ChoiceCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.ColorCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.CountryCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.DateCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.DecimalCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.DurationCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.IntegerCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.LanguageCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.MemberCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.TextCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.UrlCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.WikiTextCustomFieldReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter for {@link AbstractCustomFieldReferenceModel}
 */
@Component
public class TrackerItemCustomFieldConverter {

	/**
	 * Converts the decoded values of member-choice fields into assignee reference models.
	 */
	private AssigneeConverter assigneeConverter;
	/**
	 * Converts the decoded values of general choice fields into reference models.
	 */
	private TrackerItemFieldConverter trackerItemFieldConverter;

	@Autowired
	public TrackerItemCustomFieldConverter(AssigneeConverter assigneeConverter, TrackerItemFieldConverter trackerItemFieldConverter) {
		this.assigneeConverter = assigneeConverter;
		this.trackerItemFieldConverter = trackerItemFieldConverter;
	}

	/**
	 * @param trackerLayout
	 * @param trackerItem
	 * @param customFields - map which contains the mapping for the custom field index and its value
	 * @return List of {@link AbstractCustomFieldReferenceModel} custom field models for the tracker item
	 */
	public List<AbstractCustomFieldReferenceModel> convertToReference(AccessChecker accessChecker,
			TrackerLayoutDto trackerLayout, TrackerItemDto trackerItem, Map<Integer, String> customFields) throws IllegalArgumentException {
		// A null or empty map yields an immutable empty list rather than null.
		if (MapUtils.isEmpty(customFields)) {
			return Collections.emptyList();
		}

		// Only the keys are used: each is a custom field index, and the value comes from the item
		// through its label, not from the map. Unreadable fields, fields without a value and
		// labels that resolve to null all become null and are filtered out, so the result may be
		// shorter than the map. trackerLayout must be non-null here.
		return customFields.keySet()
				.stream()
				.map(customFieldIndex -> convertToReference(accessChecker, getLabelDto(trackerLayout, customFieldIndex), trackerItem))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * @param trackerLayoutLabel - custom field
	 * @param fieldValue - trackerItem's custom field's value
	 * @return {@link AbstractCustomFieldReferenceModel} custom field model for the tracker item
	 * @throws IllegalArgumentException
	 */
	public AbstractCustomFieldReferenceModel convertToReference(AccessChecker accessChecker,
			TrackerLayoutLabelDto trackerLayoutLabel, Object fieldValue) {
		// Returns null rather than throwing for a missing label, a null value or no read access,
		// so callers can filter those fields out.
		if (trackerLayoutLabel == null || fieldValue == null || !accessChecker.hasReadAccess(trackerLayoutLabel)) {
			return null;
		}

		Integer trackerId = trackerLayoutLabel.getTrackerId();
		Integer fieldId = trackerLayoutLabel.getId();
		String label = trackerLayoutLabel.getLabel();

		// The checks run in this order and the first true predicate picks the model, so reordering
		// them changes the result for any label where several predicates hold. The cast calls
		// throw IllegalArgumentException when the stored value has another runtime type, e.g. an
		// Integer reaching the decimal branch, which requires Double.
		if (trackerLayoutLabel.isWikiTextField()) {
			return new WikiTextCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, String.class));
		}
		if (trackerLayoutLabel.isTextField()) {
			return new TextCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, String.class));
		}
		if (trackerLayoutLabel.isIntegerField()) {
			return new IntegerCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, Integer.class));
		}
		if (trackerLayoutLabel.isDecimalField()) {
			return new DecimalCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, Double.class));
		}
		if (trackerLayoutLabel.isDateField()) {
			return new DateCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, Date.class));
		}
		if (trackerLayoutLabel.isColorField()) {
			return new ColorCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, String.class));
		}
		if (trackerLayoutLabel.isDurationField()) {
			return new DurationCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, Long.class));
		}
		if (trackerLayoutLabel.isBooleanField()) {
			return new BoolCustomFieldReferenceModel(trackerId, fieldId, label, cast(fieldValue, Boolean.class));
		}
		if (trackerLayoutLabel.isLanguageField()) {
			// Comma-separated text becomes a trimmed list, and blank text gives null instead of a
			// list.
			return new LanguageCustomFieldReferenceModel(trackerId, fieldId, label, split(cast(fieldValue, String.class), ","));
		}
		if (trackerLayoutLabel.isCountryField()) {
			return new CountryCustomFieldReferenceModel(trackerId, fieldId, label, split(cast(fieldValue, String.class), ","));
		}
		// The member-choice check runs before the general choice check, and both decode the value
		// as a String.
		if (trackerLayoutLabel.isMemberChoice()) {
			return new MemberCustomFieldReferenceModel(trackerId, fieldId, label,
					resolveMembers(trackerLayoutLabel, fieldValue));
		}
		if (trackerLayoutLabel.isChoiceField()) {
			return new ChoiceCustomFieldReferenceModel(trackerId, fieldId, label,
					resolveChoiceOptions(trackerLayoutLabel, fieldValue));
		}
		if (trackerLayoutLabel.isUrlField()) {
			// Unlike the other branches, any value type is accepted here and turned into text with
			// String.valueOf.
			return new UrlCustomFieldReferenceModel(trackerId, fieldId, label, String.valueOf(fieldValue));
		}

		// Reached only when no field kind above matched. The exception propagates out of the
		// map-based method and aborts the whole list.
		throw new IllegalArgumentException(trackerLayoutLabel.getTypeName() + " type of field cannot be converted");
	}

	private List<AssigneeReferenceFieldModel> resolveMembers(TrackerLayoutLabelDto trackerLayoutLabel, Object fieldValue) {
		// The decoded named DTOs are handed to AssigneeConverter as they are.
		return assigneeConverter.convert(decodeChoiceValues(trackerLayoutLabel, fieldValue));
	}

	private List<? extends AbstractReferenceModel> resolveChoiceOptions(TrackerLayoutLabelDto trackerLayoutLabel,
			Object fieldValue) {
		// Choice option models need the tracker and field id. TrackerItemFieldConverter returns
		// null, not an empty list, when nothing decodes.
		return trackerItemFieldConverter.convertToReference(trackerLayoutLabel.getTrackerId(), trackerLayoutLabel.getId(),
				decodeChoiceValues(trackerLayoutLabel, fieldValue));
	}

	/**
	 * 
	 * Uses the {@link TrackerItemFieldHandler#decodeChoiceValues(TrackerLayoutLabelDto, String)} method to decode the <tt>fieldValue</tt>.
	 * 
	 * @param trackerLayoutLabel - custom field
	 * @param fieldValue - assumed {@link String}
	 * @return decoded values of choice field
	 */
	private List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto trackerLayoutLabel,
			Object fieldValue) {
		// The value must be a String, or null, which passes the cast as null. Decoding is done by
		// the shared TrackerItemFieldHandler instance.
		return TrackerItemFieldHandler.getInstance().decodeChoiceValues(trackerLayoutLabel, cast(fieldValue, String.class));
	}

	private AbstractCustomFieldReferenceModel convertToReference(AccessChecker accessChecker, TrackerLayoutLabelDto trackerLayoutLabel,
			TrackerItemDto trackerItem) {
		// A null label or item gives null, which the map-based method filters out.
		if (trackerLayoutLabel == null || trackerItem == null) {
			return null;
		}

		// The label reads its own field's value from the item. The result then goes through the
		// access and null checks of the public overload.
		Object fieldValue = trackerLayoutLabel.getValue(trackerItem);
		return convertToReference(accessChecker, trackerLayoutLabel, fieldValue);
	}

	private TrackerLayoutLabelDto getLabelDto(TrackerLayoutDto trackerLayout, Integer customFieldIndex) {
		// Converts the custom field index to a layout field id, then looks that field up in the
		// layout.
		return trackerLayout.getField(TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex));
	}

	private List<String> split(String string, String delimiters) {
		// Null, empty or whitespace-only text returns null, not an empty list.
		if (StringUtils.isBlank(string)) {
			return null;
		}
		// Splits on commas only, drops empty tokens, then trims and discards blank pieces: " en,
		// ,de " gives ["en", "de"].
		return Arrays.stream(StringUtils.split(string, ","))
			.map(StringUtils::trimToNull)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private <T> T cast(Object object, Class<?> clazz) {
		// Null passes through unchanged, so a missing value stays null in the model.
		if (object == null)
			return null;

		// Checks the runtime class, so subclasses of clazz are accepted. For example, a Long given
		// where Integer is required fails with "Value(class java.lang.Long) must be class
		// java.lang.Integer type."
		if (!clazz.isAssignableFrom(object.getClass())) {
			throw new IllegalArgumentException("Value(" + object.getClass() + ") must be " + clazz + " type.");
		}
		// The result type T is inferred from the call site and is not checked against clazz, so
		// the check above is what keeps the constructor argument's type correct.
		return (T) object;
	}
}

/*
 * Builds the REST v2 field model that matches a tracker field definition, choosing one model
 * subclass from the field's kind and filling it with the shared metadata plus type-specific data.
 * That data is one of: numeric bounds parsed from the field's string min/max, table columns
 * converted recursively through convert itself, allowed member types, or choice options. Choice
 * options are loaded per tracker through TrackerLayoutDao and turned into reference models by
 * TrackerItemFieldConverter. Choice fields with reference filters are split further by the entity
 * types those filters name. getOption reuses the same option loading to look up a single option by
 * id.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.AbstractFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.BoolFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.ColorFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.CountryFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.DateFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.DecimalFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.DurationFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.IntegerFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.LanguageFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.MemberFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.MemberType;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.OptionChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.ProjectChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.RepositoryChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.TableFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.TextFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.TrackerChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.TrackerItemChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.UrlFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.UserChoiceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.UserFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.WikiTextFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemFieldDetailConverter {

	/**
	 * Source of each tracker's choice options, queried by getChoiceOptionDtos on every option
	 * lookup.
	 */
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Turns the loaded option dtos into reference models for getOptions.
	 */
	private TrackerItemFieldConverter itemFieldConverter;

	public TrackerItemFieldDetailConverter(TrackerLayoutDao trackerLayoutDao, TrackerItemFieldConverter itemFieldConverter) {
		this.trackerLayoutDao = trackerLayoutDao;
		this.itemFieldConverter = itemFieldConverter;
	}

	/**
	 * Returns null for null input and throws IllegalArgumentException when no branch matches, such
	 * as a choice field whose filters name none of the five reference types tested below.
	 */
	public AbstractFieldModel convert(TrackerLayoutLabelDto field) {
		if (field == null) {
			return null;
		}

		final Integer id = field.getId();
		final String name = field.getName();
		final String title = field.getTitle();
		final String description = field.getDescription();
		final String formula = field.getFormula();
		final Boolean hidden = field.getHidden();
		final Boolean multipleSelection = field.getMultipleSelection();

		// The first matching test decides the model, so reordering these branches can change the
		// result for a field that passes more than one test.
		if (field.isWikiTextField()) {
			return new WikiTextFieldModel(id, title, name, description, hidden, getMinIntegerValue(field), getMaxIntegerValue(field), formula);
		} else if (field.isTextField()) {
			return new TextFieldModel(id, title, name, description, hidden, getMinIntegerValue(field), getMaxIntegerValue(field), formula);
		} else if (field.isIntegerField()) {
			return new IntegerFieldModel(id, title, name, description, hidden, getMinIntegerValue(field), getMaxIntegerValue(field), formula);
		} else if (field.isDecimalField()) {
			return new DecimalFieldModel(id, title, name, description, hidden, getMinDoubleValue(field), getMaxDoubleValue(field), formula);
		} else if (field.isDateField()) {
			return new DateFieldModel(id, title, name, description, hidden, formula);
		} else if (field.isColorField()) {
			return new ColorFieldModel(id, title, name, description, hidden, formula);
		} else if (field.isDurationField()) {
			// Unlike the text and number branches, duration passes min and max through as the raw
			// strings.
			return new DurationFieldModel(id, title, name, description, hidden, field.getMinValue(), field.getMaxValue(), formula);
		} else if (field.isBooleanField()) {
			return new BoolFieldModel(id, title, name, description, hidden, formula);
		} else if (field.isLanguageField()) {
			return new LanguageFieldModel(id, title, name, description, hidden, formula);
		} else if (field.isCountryField()) {
			return new CountryFieldModel(id, title, name, description, hidden, formula);
		} else if (field.isUrlField()) {
			// This branch passes no formula to the model.
			return new UrlFieldModel(id, title, name, description, hidden);
		} else if (field.isTable()) {
			// Columns go back through convert, so one column of an unsupported type makes the
			// whole table conversion throw.
			return new TableFieldModel(id, title, name, description, hidden, getColumns(field));
		} else if (field.isUserReferenceField() && TrackerLayoutLabelDto.isUserReferenceField(field.getId())) {
			return new UserFieldModel(id, title, name, description, hidden, multipleSelection);
		} else if (field.isMemberChoice() && field.getMemberType() != null) {
			return new MemberFieldModel(id, title, name, description, hidden, multipleSelection, getSupportedMemberTypes(field));
		} else if (field.isChoiceField() && CollectionUtils.isEmpty(field.getReferenceFilters())) {
			return new OptionChoiceFieldModel(id, title, name, description, hidden, multipleSelection, getOptions(field));
		} else if (field.isChoiceField() && isUserChoiceField(field.getReferenceFilters())) {
			return new UserChoiceFieldModel(id, title, name, description, hidden, multipleSelection);
		} else if (field.isChoiceField() && isProjectChoiceField(field.getReferenceFilters())) {
			return new ProjectChoiceFieldModel(id, title, name, description, hidden, multipleSelection);
		} else if (field.isChoiceField() && isTrackerChoiceField(field.getReferenceFilters())) {
			return new TrackerChoiceFieldModel(id, title, name, description, hidden, multipleSelection);
		} else if (field.isChoiceField() && isTrackerItemChoiceField(field.getReferenceFilters())) {
			return new TrackerItemChoiceFieldModel(id, title, name, description, hidden, multipleSelection);
		} else if (field.isChoiceField() && isRepositoryChoiceField(field.getReferenceFilters())) {
			return new RepositoryChoiceFieldModel(id, title, name, description, hidden, multipleSelection);
		} else {
			throw new IllegalArgumentException(field.getName() + " - " + field.getTypeName() + " type of field cannot be converted");
		}
	}

	/**
	 * Loads every option of the field on each call and returns the first whose id equals optionId,
	 * or an empty Optional if none does or if optionId is null.
	 */
	public Optional<ChoiceOptionReferenceModel> getOption(TrackerLayoutLabelDto field, Integer optionId) {
		return getOptions(field).stream().filter(o -> o.getId().equals(optionId)).findFirst();
	}

	/**
	 * A null or empty column list gives an empty list, never null.
	 */
	private List<AbstractFieldModel> getColumns(TrackerLayoutLabelDto field) {
		if (CollectionUtils.isEmpty(field.getTableColumns())) {
			return Collections.emptyList();
		}

		return field.getTableColumns().stream().map(this::convert).collect(Collectors.toList());
	}

	private boolean isUserChoiceField(Collection<? extends ReferenceFilterDto> referenceFilters) {
		return isChoiceTypeOF(referenceFilters, EntityCache.USER_TYPE);
	}

	private boolean isProjectChoiceField(Collection<? extends ReferenceFilterDto> referenceFilters) {
		return isChoiceTypeOF(referenceFilters, EntityCache.PROJECT_TYPE);
	}

	private boolean isTrackerChoiceField(Collection<? extends ReferenceFilterDto> referenceFilters) {
		return isChoiceTypeOF(referenceFilters, EntityCache.TRACKER_TYPE);
	}

	private boolean isTrackerItemChoiceField(Collection<? extends ReferenceFilterDto> referenceFilters) {
		return isChoiceTypeOF(referenceFilters, EntityCache.TRACKER_ITEM_TYPE);
	}

	private boolean isRepositoryChoiceField(Collection<? extends ReferenceFilterDto> referenceFilters) {
		return isChoiceTypeOF(referenceFilters, EntityCache.REPOSITORY_TYPE);
	}

	/**
	 * True when at least one filter carries the given type id; a null or empty collection gives
	 * false.
	 */
	private boolean isChoiceTypeOF(Collection<? extends ReferenceFilterDto> referenceFilters, Integer type) {
		if (CollectionUtils.isEmpty(referenceFilters)) {
			return false;
		}
		return referenceFilters.stream()
				.map(ReferenceFilterDto::getTypeId)
				.filter(id -> id.equals(type))
				.findFirst()
				.isPresent();
	}

	/**
	 * A null result from the converter becomes an empty list, so callers such as getOption can
	 * stream it without a null check.
	 */
	private List<ChoiceOptionReferenceModel> getOptions(TrackerLayoutLabelDto field) {
		List<ChoiceOptionReferenceModel> options = itemFieldConverter.convertToReference(field.getTracker(), field.getId(), getChoiceOptionDtos(field));
		return options != null ? options : Collections.emptyList();
	}

	private List<TrackerChoiceOptionDto> getChoiceOptionDtos(TrackerLayoutLabelDto field) {
		// The DAO result is keyed by field id, and the raw cast reads that entry as a map of
		// options; a missing entry yields null, which the emptiness check below treats like an
		// empty map.
		Map<Object, TrackerChoiceOptionDto> optionField = (Map) trackerLayoutDao.getTrackerChoiceOptions(field.getTracker()).get(field.getId());

		if (MapUtils.isEmpty(optionField)) {
			return Collections.emptyList();
		}

		// Copying through a HashSet drops values that are equal dtos, so an option stored under
		// two keys appears once. The set has no order, so the sort by id that follows makes the
		// result stable, for example ids 7, 2, 5 come out as 2, 5, 7.
		List<TrackerChoiceOptionDto> options = Lists.newArrayList(new HashSet<>(optionField.values()));
		Collections.sort(options, Comparator.comparing(IdentifiableDto::getId));
		return options;
	}

	/**
	 * Keeps the MemberType constants, in declaration order, whose bit the field allows.
	 */
	private List<MemberType> getSupportedMemberTypes(TrackerLayoutLabelDto field) {
		return Arrays.asList(MemberType.values())
				.stream()
				.filter(t -> field.allowsMemberType(t.getMemberTypeBit()))
				.collect(Collectors.toList());
	}

	/**
	 * Decimal fields use double bounds; a bound that is missing or cannot be parsed becomes null
	 * rather than failing the conversion.
	 */
	private Double getMinDoubleValue(TrackerLayoutLabelDto field) {
		return createDouble(field.getMinValue());
	}

	private Double getMaxDoubleValue(TrackerLayoutLabelDto field) {
		return createDouble(field.getMaxValue());
	}

	/**
	 * Blank or non-numeric text gives null, meaning no bound, so " " and "abc" both give null
	 * while "2.5" gives 2.5.
	 */
	private Double createDouble(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		if (NumberUtils.isCreatable(value)) {
			return NumberUtils.createDouble(value);
		}
		return null;
	}

	/**
	 * Used by the wiki text, text and integer branches, which share integer bounds.
	 */
	private Integer getMinIntegerValue(TrackerLayoutLabelDto field) {
		return createInteger(field.getMinValue());
	}

	private Integer getMaxIntegerValue(TrackerLayoutLabelDto field) {
		return createInteger(field.getMaxValue());
	}

	/**
	 * Same null rules as createDouble; "10" gives 10 and a blank string gives null.
	 */
	private Integer createInteger(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		if (NumberUtils.isCreatable(value)) {
			return NumberUtils.createInteger(value);
		}
		return null;
	}
}

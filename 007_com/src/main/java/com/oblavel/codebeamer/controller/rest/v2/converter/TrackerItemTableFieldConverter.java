/*
 * Builds read-side reference models for every table field of a tracker item. The layout's fields
 * are filtered to tables, and each table's stored rows are read from the item. Every cell is
 * converted by the custom field converter with the caller's access checker. Tables that yield no
 * rows are left out of the result.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.TableCustomFieldReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemTableFieldConverter {

	private TrackerItemCustomFieldConverter customFieldConverter;

	@Autowired
	public TrackerItemTableFieldConverter(TrackerItemCustomFieldConverter customFieldConverter) {
		super();
		this.customFieldConverter = customFieldConverter;
	}

	public List<AbstractCustomFieldReferenceModel> convertToReference(AccessChecker checker, TrackerLayoutDto layout, TrackerItemDto itemDto) {
		return layout
				.getFields()
				.stream()
				.filter(TrackerLayoutLabelDto::isTable)
				.map(f -> getReferenceModel(checker, itemDto, f))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Returns null for a table with no stored rows, which convertToReference then filters out. A
	 * table whose rows all convert to empty lists is still kept.
	 */
	private TableCustomFieldReferenceModel getReferenceModel(AccessChecker checker, TrackerItemDto itemDto, TrackerLayoutLabelDto field) {
		List<List<AbstractCustomFieldReferenceModel>> tableRows = converRowsToReference(checker, itemDto, field);
		if (CollectionUtils.isEmpty(tableRows)) {
			return null;
		}
		return new TableCustomFieldReferenceModel(itemDto.getTracker().getId(), field.getId(), field.getName(), tableRows);
	}

	private List<List<AbstractCustomFieldReferenceModel>> converRowsToReference(AccessChecker checker, TrackerItemDto itemDto, TrackerLayoutLabelDto field) {
		return getRows(itemDto, field)
				.stream()
				.map(r -> converColumnsToReference(checker, field, r))
				.collect(Collectors.toList());
	}

	/**
	 * Each cell is read by the column's own table column index, not by its position in the column
	 * list. Cells the custom field converter turns into null are dropped, so a row can hold fewer
	 * references than there are columns.
	 */
	private List<AbstractCustomFieldReferenceModel> converColumnsToReference(AccessChecker checker, TrackerLayoutLabelDto field, Object[] row) {
		return field
				.getTableColumns()
				.stream()
				.map(c -> customFieldConverter.convertToReference(checker, c, row[c.getTableColumnIndex()]))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * A table field's value is taken to be a list of row arrays. The cast is unchecked, so a value
	 * of another type fails only later, when a row is read.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getRows(TrackerItemDto itemDto, TrackerLayoutLabelDto field) {
		return (List<Object[]>) field.getValue(itemDto);
	}

}

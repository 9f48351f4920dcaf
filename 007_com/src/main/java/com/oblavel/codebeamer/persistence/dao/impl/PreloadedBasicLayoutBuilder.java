package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.util.List;
import java.util.Map;

/**
 * Generates a {@link BasicLayoutDto} from preset declared fields, reference filters, field defaults and
 * field permissions instead of loading them.
 * 
 */
public class PreloadedBasicLayoutBuilder extends BasicLayoutBuilder {

	/**
	 * These lists are held as given and returned as is by the overrides below.
	 */
	private List<TrackerLayoutLabelDto> declaredFields;
	private Map<Integer, List<ReferenceFilterDto>> referenceFiltersPerField;
	private List<TrackerLayoutLabelDto> fieldDflts;

	private List<TrackerFieldAccessPermissionDto> fieldPerms;

	/**
	 * An instance of the layout generator.
	 * @param tracker is the target tracker
	 * @param template is the layout to use as a template
	 * @param trackerFieldDao is the DAO for the native field defaults
	 * @param declaredFields are the declared fields for the current(!) tracker/choice option
	 * @param referenceFiltersPerField are the reference filters per field id
	 * @param fieldDflts are the field default settings
	 * @param fieldPerms are the field access permissions
	 */
	public PreloadedBasicLayoutBuilder(TrackerDto tracker, BasicLayoutDto template, TrackerFieldDaoImpl trackerFieldDao,
			List<TrackerLayoutLabelDto> declaredFields, Map<Integer, List<ReferenceFilterDto>> referenceFiltersPerField,
			List<TrackerLayoutLabelDto> fieldDflts, List<TrackerFieldAccessPermissionDto> fieldPerms) {
		super(tracker, template, trackerFieldDao);

		this.declaredFields = declaredFields;
		this.referenceFiltersPerField = referenceFiltersPerField;
		this.fieldDflts = fieldDflts;
		this.fieldPerms = fieldPerms;
	}

	/**
	 * Returns the preset list instead of loading declared fields, so the builder works on exactly
	 * what the caller passed in.
	 */
	@Override
	protected List<TrackerLayoutLabelDto> getDeclaredFields() {
		return declaredFields;
	}

	@Override
	protected Map<Integer, List<ReferenceFilterDto>> getReferenceFiltersPerField() {
		return referenceFiltersPerField;
	}

	/**
	 * Returns the preset defaults; null is returned as is if that was passed in.
	 */
	@Override
	protected List<TrackerLayoutLabelDto> getFieldDefaults() {
		return fieldDflts;
	}

	@Override
	protected List<TrackerFieldAccessPermissionDto> getFieldPermissions() {
		return fieldPerms;
	}

}

/*
 * Describes one column of the import data source: an id, a display description, a mandatory flag,
 * a data type, a list of value converters and a group-data flag. setDataType and setGroupData
 * return this, so they can be chained right after construction. getMessageCode here returns the
 * description unchanged, and subclasses override it to build a message key.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.importer.converters.IImportValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A field of the data source.
 */
public class ImportField implements Serializable {

	/*
	 * Attributes
	 */
	private String id;
	/**
	 * Protected so that subclasses can replace the constructor-supplied text, as
	 * ImportAccountField does with a resolved message.
	 */
	protected String description;
	private boolean isMandatory;
	private DataType dataType = DataType.Other;
	/**
	 * Returned directly by the getter, so callers and subclasses add converters to this same list
	 * in place.
	 */
	private List<IImportValueConverter<?, ?>> availableImportValueConverters = new ArrayList<>();
	private boolean groupData = false;

	/*
	 * Constructor
	 */
	public ImportField(String id, String description, boolean isMandatory) {
		this.id = id;
		this.description = description;
		this.isMandatory = isMandatory;
	}

	/*
	 * Getters / Setters
	 */

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public DataType getDataType() {
		// Never returns null: after setDataType(null) callers still get Other.
		return dataType == null ? DataType.Other : dataType;
	}

	public ImportField setDataType(DataType dataType) {
		this.dataType = dataType;
		return this;
	}

	public List<IImportValueConverter<?, ?>> getAvailableImportValueConverters() {
		return availableImportValueConverters;
	}

	public void setAvailableImportValueConverters(List<IImportValueConverter<?, ?>> availableImportValueConverters) {
		this.availableImportValueConverters = availableImportValueConverters;
	}

	@Override
	public String toString() {
		// Prints every field by reflection except the converter list.
		return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.setExcludeFieldNames("availableImportValueConverters").build();
	}

	public boolean isGroupData() {
		return groupData;
	}

	public ImportField setGroupData(boolean groupData) {
		this.groupData = groupData;
		return this;
	}

	public String getMessageCode() {
		return description;
	}

}

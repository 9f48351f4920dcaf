package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Export configuration for a single attribute.
 *
 */
public class AttributeExportConfiguration extends ExportConfiguration
{
	private DataTypeExportConfiguration dataType;
	/**
	 * Set only by setUsed(); nothing shown ever resets it to false.
	 */
	private boolean used;

	/**
	 * Creates a configuration from a {@link TrackerLayoutLabelDto}.
	 *
	 * @param field The tracker item field to export.
	 * @param id Unique ID.
	 * @param name Attribute name.
	 * @param dataType Attribute's data type. It can be dedicated to this attribute, or
	 * 		it can be shared with other attributes of the same type.
	 */
	public AttributeExportConfiguration(TrackerLayoutLabelDto field, String id, String name,
			DataTypeExportConfiguration dataType)
	{
		super(field.getAdminInfo(), id);
		setName(name);
		// The description is copied only when there is no admin info.
		if (field.getAdminInfo() == null)
		{
			setDescription(field.getDescription());
		}
		this.dataType = dataType;

		// EDITABLE depends only on the field ID, not on the field's own settings.
		setBoolean(AttributeImportConfiguration.EDITABLE, TrackerLayoutLabelDto.isEditableAtAll(field.getId()));
		setBoolean(AttributeImportConfiguration.MULTIPLE, field.getMultipleSelection());
	}

	/**
	 * Creates a configuration from an existing, imported one.
	 *
	 * @param attribute Existing, imported attribute configuration.
	 * @param dataType Previously resolved data type configuration.
	 */
	public AttributeExportConfiguration(AttributeImportConfiguration attribute,
			DataTypeExportConfiguration dataType)
	{
		super(attribute);
		this.dataType = dataType;

		setBoolean(AttributeImportConfiguration.EDITABLE, attribute.getBoolean(AttributeImportConfiguration.EDITABLE));
	}

	/**
	 * Merges another attribute instance to this one.
	 *
	 * @param field Another attribute definition to merge to this one.
	 * @return This instance.
	 */
	public AttributeExportConfiguration merge(TrackerLayoutLabelDto field)
	{
		// Runs before the null check, so the data type receives null fields as well; its merge
		// ignores them.
		dataType.merge(field);
		if (field != null)
		{
			// Flags only ever change from false to true: once a merged field is editable or
			// multi-valued, the flag stays set.
			if (TrackerLayoutLabelDto.isEditableAtAll(field.getId()))
			{
				setBoolean(AttributeImportConfiguration.EDITABLE, Boolean.TRUE);
			}
			if (Boolean.TRUE.equals(field.getMultipleSelection()))
			{
				setBoolean(AttributeImportConfiguration.MULTIPLE, Boolean.TRUE);
			}
		}

		return this;
	}

	/**
	 * Converts this attribute to a {@link TrackerLayoutLabelDto} instance.
	 *
	 * @return a choice field if this attribute's type is the enumeration type (6),
	 * 		otherwise a custom field.
	 */
	public TrackerLayoutLabelDto toField()
	{
		// Type 6 is the enumeration type (see DataTypeExportConfiguration.isEnumType), so it gets
		// a choice field ID; any other type gets a custom field ID. Both use index 0.
		final TrackerLayoutLabelDto result = new TrackerLayoutLabelDto(
			getType() == 6
				? TrackerLayoutLabelDto.getChoiceFieldId(0)
				: TrackerLayoutLabelDto.getCustomFieldId(0));
		result.setName(getName());
		result.setInputType(getType());
		result.setMultipleSelection(getMultiple());
		return result;
	}

	/**
	 * Returns the data type configuration instance.
	 */
	public DataTypeExportConfiguration getDataType()
	{
		return dataType;
	}

	/**
	 * Returns this attribute's type ID.
	 */
	public int getType()
	{
		return dataType.getType();
	}

	/**
	 * Returns the ReqIF type class for this attribute.
	 */
	public String getReqIFTypeClass()
	{
		return dataType.getReqIFTypeClass();
	}

	/**
	 * Returns whether this attribute is editable.
	 */
	public Boolean getEditable()
	{
		return getBoolean(AttributeImportConfiguration.EDITABLE);
	}

	/**
	 * Returns whether this attribute supports multiple values.
	 */
	public Boolean getMultiple()
	{
		return getBoolean(AttributeImportConfiguration.MULTIPLE);
	}

	/**
	 * Returns this attribute's default value.
	 */
	public Object getDefaultValue()
	{
		return getAttribute(AttributeImportConfiguration.DFLTVAL);
	}

	/**
	 * Sets this attribute's default value.
	 */
	public void setDefaultValue(final String dfltValue)
	{
		setAttribute(AttributeImportConfiguration.DFLTVAL, dfltValue);
	}

	/**
	 * Sets this attribute's default value (for enumeration types only!).
	 *
	 * @param options Selected options.
	 * @param mapping Options mapping.
	 */
	public void setDefaultValues(final Collection<? extends NamedDto> options,
			final Map<Integer, TrackerChoiceOptionDto> mapping)
	{
		// Does nothing unless the type is an enumeration and both inputs are non-empty; any
		// existing default is left as it is.
		if (dataType.isEnumType() && options != null && options.size() > 0
				&& mapping != null && mapping.size() > 0)
		{
			final List<String> enumValueIds = new ArrayList<String>(options.size());
			for (final NamedDto option : options)
			{
				if (option != null && option.getId() != null)
				{
					final TrackerChoiceOptionDto enumValue = mapping.get(option.getId());
					if (enumValue != null)
					{
						final String enumValueId = DataTypeExportConfiguration.getReqIFId(enumValue);
						// Skips options whose ReqIF ID is not a literal of this data type, so the
						// default can only hold known literal IDs.
						if (enumValueId != null && dataType.getEnumValueIds().contains(enumValueId))
						{
							enumValueIds.add(enumValueId);
						}
					}
				}
			}
			// Writes the default only if at least one ID matched, so a default with no matches
			// does not clear an earlier one.
			if (enumValueIds.size() > 0)
			{
				// Unlike setDefaultValue, this stores a List of IDs, so getDefaultValue may return
				// either a String or a List.
				setAttribute(AttributeImportConfiguration.DFLTVAL, enumValueIds);
			}
		}
	}

	/**
	 * Returns whether the current attribute is used by any tracker or not.
	 */
	public boolean isUsed()
	{
		return used;
	}

	/**
	 * Marks this attribute as used.
	 *
	 * @return This instance.
	 */
	public AttributeExportConfiguration setUsed()
	{
		this.used = true;
		return this;
	}
}

package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Export configuration for a data type.
 *
 */
public class DataTypeExportConfiguration extends ExportConfiguration
{
	public final static Logger logger = Logger.getLogger(DataTypeExportConfiguration.class);

   	/** ReqIF data type classes, indexed by codeBeamer data type ID (<code>null</code> if there is no equivalent). */
	public final static String[] REQIF_TYPE_CLASS = new String[] {
		"STRING",
		"INTEGER",
		"REAL",
		"DATE",
		"BOOLEAN",
		"STRING",
		"ENUMERATION",
		null,
		"STRING",
		"STRING",
		"XHTML",
		"INTEGER",
		null,
		"STRING",
	};

	private int type;
	private Map<String, TrackerChoiceOptionDto> enumMap;

	/**
	 * Creates a data type configuration from a {@link TrackerLayoutLabelDto}.
	 *
	 * @param field The tracker item field to export.
	 * @param id ID of a data type. It can be dedicated to an attribute, or
	 * 		it can be shared with other attributes of the same type.
	 * @param type Data type ID in codeBeamer format.
	 * @param options All enumeration values, if type is enumeration.
	 */
	public DataTypeExportConfiguration(final TrackerLayoutLabelDto field, final String id, final int type,
			final Map<?, TrackerChoiceOptionDto> options)
	{
		super(field.getAdminInfo(), id);
		if (field.getAdminInfo() == null)
		{
			setName(field.getName());
			setDescription(field.getDescription());
		}
		this.type = type;

		setAttribute(AttributeImportConfiguration.MIN, field.getMinValue());
		setAttribute(AttributeImportConfiguration.MAX, field.getMaxValue());
		if (field.isChoiceField() && options != null && options.size() > 0)
		{
			// The base ID is the data type ID without its last 5 characters
			final String baseId = StringUtils.substring(id, 0, -5);
			// Sized at half the option count: when the map is keyed by both Integer and other
			// keys, about half the entries are skipped below.
			enumMap = new LinkedHashMap<String, TrackerChoiceOptionDto>(1 + options.size() / 2);
			for (final Map.Entry<?, TrackerChoiceOptionDto> entry : options.entrySet())
			{
				// Only Integer keys are used; entries with other key types are skipped so that
				// each option is not added twice.
				if (entry.getKey() instanceof Integer)
				{
					addEnumValue(getEnumValue(baseId, entry.getValue()));
				}
			}
		}
	}

	/**
	 * Creates a data type configuration from an existing, imported one.
	 *
	 * @param attribute Existing, imported attribute configuration.
	 */
	public DataTypeExportConfiguration(final AttributeImportConfiguration attribute)
	{
		super(attribute, attribute.getReqIFType());

		final Integer typeId = attribute.getInteger(AttributeImportConfiguration.TYPE);
		// A missing or out-of-range type falls back to 0, which maps to STRING.
		this.type = typeId != null && typeId >= 0 && typeId < REQIF_TYPE_CLASS.length
			? typeId : 0;

		final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options = attribute.getOptions();
		if (options != null && options.size() > 0)
		{
			enumMap = new LinkedHashMap<String, TrackerChoiceOptionDto>(options.size());
			for (final ImportConfiguration<TrackerChoiceOptionDto> option : options)
			{
				addEnumValue(getEnumValue(option));
			}
		}
	}

	/**
	 * Merges another attribute instance to this one.
	 *
	 * @param field Another attribute definition to merge to this one.
	 * @return This instance.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DataTypeExportConfiguration merge(final TrackerLayoutLabelDto field)
	{
		if (field != null)
		{
			if (StringUtils.isNotBlank(field.getMinValue()))
			{
				if (StringUtils.isBlank(getMinValue()))
				{
					// this.min is empty, simply set the value
					setAttribute(AttributeImportConfiguration.MIN, field.getMinValue());
				}
				else
				{
					// compare min values
					try
					{
						// Decoded with type 2 regardless of this data type. Values that cannot be
						// decoded or compared are ignored, and the current minimum stays.
						final Comparable fieldMin = TrackerLayoutLabelDto.decodeString(null, field.getMinValue(), 2);
						final Comparable minValue = TrackerLayoutLabelDto.decodeString(null, getMinValue(), 2);
						// Keeps the smaller minimum, so the merged range covers every merged
						// field.
						if (fieldMin.compareTo(minValue) < 0)
						{
							setAttribute(AttributeImportConfiguration.MIN, field.getMinValue());
						}
					}
					catch (final Exception ignored) {}
				}
			}
			if (StringUtils.isNotBlank(field.getMaxValue()))
			{
				if (StringUtils.isBlank(getMaxValue()))
				{
					// this.max is empty, simply set the value
					setAttribute(AttributeImportConfiguration.MAX, field.getMaxValue());
				}
				else
				{
					// compare max values
					try
					{
						final Comparable fieldMax = TrackerLayoutLabelDto.decodeString(null, field.getMaxValue(), 2);
						final Comparable maxValue = TrackerLayoutLabelDto.decodeString(null, getMaxValue(), 2);
						// Keeps the larger maximum, in the same way as the minimum above.
						if (fieldMax.compareTo(maxValue) > 0)
						{
							setAttribute(AttributeImportConfiguration.MAX, field.getMaxValue());
						}
					}
					catch (final Exception ignored) {}
				}
			}
		}
		return this;
	}

	/**
	 * Returns the ReqIF data type class for the given codeBeamer data type.
	 *
	 * @param typeId Tracker layout field data type ID.
	 * @return One of the following: {@code STRING}, {@code INTEGER}, {@code REAL},
	 * 		{@code DATE}, {@code BOOLEAN}, {@code ENUMERATION}, {@code XHTML} or
	 * 		{@code null} for types without equivalent or unknown types.
	 */
	public static String getReqIFTypeClass(final int typeId)
	{
		// Negative or too-large IDs return null instead of throwing
		// ArrayIndexOutOfBoundsException.
		return typeId >= 0 && typeId < REQIF_TYPE_CLASS.length ? REQIF_TYPE_CLASS[typeId] : null;
	}

	/**
	 * Returns the ReqIF data type class for this data type.
	 *
	 * @return One of the following: {@code STRING}, {@code INTEGER}, {@code REAL},
	 * 		{@code DATE}, {@code BOOLEAN}, {@code ENUMERATION}, {@code XHTML} or
	 * 		{@code null} for types without equivalent or unknown types.
	 */
	public String getReqIFTypeClass()
	{
		return getReqIFTypeClass(type);
	}

	/**
	 * Returns the data type in codeBeamer format.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Returns the data type's minimum value.
	 */
	public String getMinValue()
	{
		return getString(AttributeImportConfiguration.MIN);
	}

	/**
	 * Returns the data type's maximum value.
	 */
	public String getMaxValue()
	{
		return getString(AttributeImportConfiguration.MAX);
	}

	/**
	 * Returns the data type's decimal precision.
	 */
	public String getAccuracy()
	{
		return getString(AttributeImportConfiguration.ACCURACY);
	}

	/**
	 * Returns whether the current type is an enumeration type.
	 */
	public boolean isEnumType()
	{
		return type == 6;
	}

	/**
	 * Returns all enumeration literal value IDs. If there are no enumeration values,
	 * then it returns an empty set.
	 */
	public Set<String> getEnumValueIds()
	{
		return enumMap != null ? enumMap.keySet() : Collections.<String>emptySet();
	}

	/**
	 * Returns all enumeration literal values as tracker choice option instances.
	 *
	 * @return The literal options or <code>null</code> if no enumeration values
	 * 		have been initialized.
	 */
	public Collection<TrackerChoiceOptionDto> getEnumValues()
	{
		return enumMap != null ? enumMap.values() : null;
	}

	/**
	 * Returns an enumeration literal value for a unique ReqIF enumeration ID.
	 *
	 * @param reqIFId The unique ReqIF enumeration identifier.
	 * @return The enumeration option or <code>null</code> if there is no option
	 * 		for the given <code>id</code> or the current data type has no
	 * 		enumeration values at all.
	 */
	public TrackerChoiceOptionDto getEnumValue(final String reqIFId)
	{
		return enumMap != null && reqIFId != null ? enumMap.get(reqIFId) : null;
	}

	/**
	 * Returns an enumeration literal value for a unique name, compared case-insensitively.
	 *
	 * @param name The unique enumeration option name.
	 * @return The enumeration option or <code>null</code> if there is no option
	 * 		for the given <code>name</code> or the current data type has no
	 * 		enumeration values at all.
	 */
	public TrackerChoiceOptionDto getEnumValueByName(final String name)
	{
		if (name != null && enumMap != null && enumMap.size() > 0)
		{
			for (final TrackerChoiceOptionDto enumValue : enumMap.values())
			{
				// Linear scan; the first literal whose name matches case-insensitively wins.
				if (NamedDto.compareStringIgnoreCase(enumValue.getName(), name) == 0)
				{
					return enumValue;
				}
			}
		}
		return null;
	}

	/**
	 * Finds and returns all metadata for an enumeration literal. The method works like an
	 * <em>upsert</em>. If this data type configuration does not have a conforming enumeration
	 * literal, then this method automatically creates one.
	 */
	public TrackerChoiceOptionDto getEnumValue(final TrackerChoiceOptionDto option)
	{
		TrackerChoiceOptionDto result = null;

		if (isEnumType() && option != null && option.getId() != null && option.getName() != null)
		{
			// The assignment also sets the result when a literal with the same name already
			// exists; in that case nothing new is added.
			if ((result = getEnumValueByName(option.getName())) == null)
			{
				// Create a new literal value from the given option
				int maxId = 0;
				if (enumMap != null && enumMap.size() > 0)
				{
					for (final TrackerChoiceOptionDto enumValue : enumMap.values())
					{
						if (enumValue.getId() != null && enumValue.getId() > maxId)
						{
							maxId = enumValue.getId();
						}
					}
				}

				// The base ID is this type's ReqIF ID without its last 5 characters, as in the
				// constructor.
				result = getEnumValue(StringUtils.substring(
						getReqIFId(), 0, -5), option);
				// The new option ID is the largest existing ID plus one, so with literals 1, 2 and
				// 5 the new one gets 6. With no literals it gets 1.
				result.setId(++maxId);

				addEnumValue(result);
			}
		}

		return result;
	}

	/**
	 * Adds a new literal value to the current enumeration data type. The specified option will be
	 * added, if its ReqIF ID and name are not <code>null</code> and the given ReqIF ID
	 * or name does not exist in this enumeration.
	 *
	 * @param enumValue Enumeration literal.
	 * @return <code>true</code> if the given enumeration value has been added to this
	 * 		enumeration data type or <code>false</code> if not.
	 */
	public boolean addEnumValue(final TrackerChoiceOptionDto enumValue)
	{
		final String reqIFId = DataTypeExportConfiguration.getReqIFId(enumValue);
		// Rejects a duplicate ReqIF ID, and also a duplicate name compared case-insensitively, so
		// names stay unique within the enumeration.
		if (reqIFId == null || enumValue == null || enumValue.getName() == null
			|| (enumMap != null && (enumMap.containsKey(reqIFId)
			|| getEnumValueByName(enumValue.getName()) != null)))
		{
			return false;
		}

		if (enumMap == null)
		{
			enumMap = new LinkedHashMap<String, TrackerChoiceOptionDto>();
		}

		enumMap.put(getReqIFId(enumValue), enumValue);
		return true;
	}

	/**
	 * Returns the ReqIF ID for the specified enumeration option.
	 */
	public static String getReqIFId(final TrackerChoiceOptionDto enumValue)
	{
		return enumValue != null ? enumValue.getString("id") : null;
	}

	/**
	 * Returns the parsed ReqIF last modified date for the specified enumeration
	 * literal value.
	 */
	public static Date getReqIFTimeStamp(final TrackerChoiceOptionDto enumValue)
	{
		Date result = null;
		if (enumValue != null)
		{
			try
			{
				result = enumValue.getDate("ts");
			}
			catch (final Throwable ignored) {}
		}
		return result;
	}

	/**
	 * Returns the enumeration data type literal value for a ReqIF enumeration specification.
	 */
	public static TrackerChoiceOptionDto getEnumValue(final ImportConfiguration<TrackerChoiceOptionDto> option)
	{
		final TrackerChoiceOptionDto result = new TrackerChoiceOptionDto();
		// Copies the ReqIF ID and timestamp from the option. The name and description prefer the
		// ReqIF values and fall back to the option's own.
		result.setString("id", option.getReqIFId());
		result.setName(StringUtils.defaultIfEmpty(option.getReqIFName(), option.getName()));
		result.setDescription(StringUtils.defaultIfEmpty(option.getReqIFDesc(), option.getDescription()));
		result.setId(AttributeImportConfiguration.getReqIFValue(option));
		result.setStyle(AttributeImportConfiguration.getReqIFColor(option));
		result.setAttribute("ts", option.getReqIFTimeStamp());
		return result;
	}

	/**
	 * Returns a special enumeration data type literal value for the specified base ID.
	 * The result option's ReqIF ID has the format <base-id>-<id>, where id is the
	 * option's admin info ID, or the option's own ID if it has no admin info.
	 */
	public static TrackerChoiceOptionDto getEnumValue(final String baseId, final TrackerChoiceOptionDto option)
	{
		// Starts from a copy of the option, then overrides "id". For example, base "DT-abc" and
		// admin info ID 42 give "DT-abc-42".
		final TrackerChoiceOptionDto result = new TrackerChoiceOptionDto(option);
		final ArtifactDto adminInfo = option.getAdminInfo();
		if (adminInfo != null)
		{
			result.setAttribute("id", baseId + "-" + adminInfo.getId());
			result.setAttribute("ts", adminInfo.getLastModifiedAt());
		}
		else
		{
			// Without admin info, no "ts" timestamp is set.
			result.setAttribute("id", baseId + "-" + option.getId());
		}
		return result;
	}
}

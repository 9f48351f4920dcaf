package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Import configuration for a specification attribute.
 *
 */
public class AttributeImportConfiguration extends ImportConfiguration<TrackerLayoutLabelDto>
{
	public static final String TYPE = "type";
	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String ACCURACY = "accuracy";
	public static final String DFLTVAL = "default";
	public static final String EDITABLE = "edit";
	public static final String MULTIPLE = "multi";

	/** Enumeration data type attribute property (literal value, only for ReqIF mappings). */
	public static final String VALUE = "value";

	/** Enumeration data type attribute property (multi-valued, only for ReqIF mappings). */
	public static final String VALUES = "values";

	/** Enumeration data type attribute property (color value, only for ReqIF mappings). */
	public static final String COLOR = "color";

	/**
	 * Stays null when there are no options; getOptions and getOption return null in that case.
	 */
	private Map<String, ImportConfiguration<TrackerChoiceOptionDto>> optionMap = null;

	/**
	 * Default constructor.
	 */
	public AttributeImportConfiguration()
	{
		super();
	}

	/**
	 * Creates a configuration with a name and a description.
	 *
	 * @param name Attribute name.
	 * @param description Attribute description.
	 */
	public AttributeImportConfiguration(final String name, final String description)
	{
		super(name, description);
	}

	/**
	 * Creates a configuration from an attribute specification.
	 *
	 * @param specification DTO that contains readonly attribute specification.
	 */
	public AttributeImportConfiguration(final TrackerLayoutLabelDto specification)
	{
		super(specification);
	}

	/**
	 * Creates a configuration from an attribute specification and its options.
	 *
	 * @param specification DTO that contains readonly attribute specification.
	 * @param options Enum value choices.
	 */
	public AttributeImportConfiguration(final TrackerLayoutLabelDto specification,
			final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options)
	{
		super(specification);

		setOptions(options);
	}

	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.manager.reqif.ImportConfiguration#clone()
	 */
	@Override
	public AttributeImportConfiguration clone()
	{
		final AttributeImportConfiguration copy = (AttributeImportConfiguration) super.clone();
		if (optionMap != null)
		{
			// Gives the copy its own map, so adding or removing options on the copy does not
			// change this instance.
			copy.optionMap = new LinkedHashMap<String, ImportConfiguration<TrackerChoiceOptionDto>>(optionMap.size());
			if (optionMap.size() > 0)
			{
    			for (final ImportConfiguration<TrackerChoiceOptionDto> option : optionMap.values())
    			{
    				// Each option is cloned and added through addOption, so the copy never shares
    				// option objects with the original.
    				copy.addOption(option.clone());
    			}
			}
		}
		return copy;
	}

	/**
	 * Returns this attribute's related ReqIF metadata.
	 */
	public Map<String, Object> getReqIFType()
	{
		return getReqIFType(getReqIFData(this));
	}

	/**
	 * Returns all option mappings or <code>null</code> if there are none.
	 */
	public Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> getOptions()
	{
		return optionMap != null ? optionMap.values() : null;
	}

	/**
	 * Disposes current and sets new option mappings for this attribute.
	 */
	public void setOptions(final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options)
	{
		// Called first so that an empty or null argument leaves the map null and not just empty.
		clearOptions();

		if (options != null && options.size() > 0)
		{
			optionMap = new LinkedHashMap<String, ImportConfiguration<TrackerChoiceOptionDto>>(options.size());
			for (final ImportConfiguration<TrackerChoiceOptionDto> option : options)
			{
				if (option != null && option.getName() != null)
				{
					// Keyed by name: with duplicate names the later option replaces the earlier
					// one, though it keeps the first one's position. Unnamed options are dropped.
					optionMap.put(option.getName(), option);
				}
			}
		}
	}

	/**
	 * Returns the option mapping for the given name or <code>null</code> if there is no option found
	 * with that name.
	 */
	public ImportConfiguration<TrackerChoiceOptionDto> getOption(final String name)
	{
		return optionMap != null ? optionMap.get(name) : null;
	}

	/**
	 * Adds the specified option mapping to the current list of mappings.
	 *
	 * @return <code>true</code> if the option has been added to the list
	 * <code>false</code> if another mapping already exist with the same name.
	 */
	public boolean addOption(final ImportConfiguration<TrackerChoiceOptionDto> option)
	{
		// Unlike setOptions, a name that is already present is rejected, and the first option is
		// kept.
		if (option == null || option.getName() == null || (optionMap != null
			&& optionMap.containsKey(option.getName())))
		{
			return false;
		}

		if (optionMap == null)
		{
			optionMap = new LinkedHashMap<String, ImportConfiguration<TrackerChoiceOptionDto>>();
		}

		optionMap.put(option.getName(), option);
		return true;
	}

	/**
	 * Unlinks and returns the option mapping for the given name or <code>null</code> if there is
	 * no option found with that name.
	 */
	public ImportConfiguration<TrackerChoiceOptionDto> removeOption(final String name)
	{
		return optionMap != null ? optionMap.remove(name) : null;
	}

	/**
	 * Clears this object references.
	 */
	public void clearOptions()
	{
		if (optionMap != null)
		{
			optionMap.clear();
			optionMap = null;
		}
	}

	/**
	 * Clears the option mappings.
	 */
	public void clear()
	{
		clearOptions();
	}

	/**
	 * Applies the given mapping and its option mappings to this configuration.
	 */
	public void apply(final AttributeImportConfiguration mapping)
	{
		if (mapping != null)
		{
			super.apply(mapping);

			final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options = mapping.getOptions();
			if (options != null && options.size() > 0)
			{
				for (final ImportConfiguration<TrackerChoiceOptionDto> option : options)
				{
					if (option != null && option.getName() != null)
					{
						// Only options that already exist here by name are updated; options found
						// only in the mapping are ignored and never added.
						final ImportConfiguration<TrackerChoiceOptionDto> ours = getOption(option.getName());
						if (ours != null)
						{
							ours.apply(option);
						}
					}
				}
			}
		}
	}

	/**
	 * Performs various tests on the current configuration of enumeration options. Currently it
	 * tests for missing and duplicated target values.
	 *
	 * @param path Path to the enum field attribute. It is not mandatory, but error messages will
	 * 		contain this path.
	 * @param errors Error message cache. Error messages will be stored as "<path>.<option-name>: key"
	 */
	public void validate(String path, final Map<String, String> errors)
	{
		if (getName() != null)
		{
			final String suffix = "." + getName();
			// Appends the name only if the path does not already end with it. A null path becomes
			// "null.<name>", since StringUtils.endsWith returns false for null.
			if (!StringUtils.endsWith(path, suffix))
			{
				path = path + suffix;
			}
    		final Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> options = getOptions();
    		if (options != null && options.size() > 0)
    		{
    			// IDs and names share one set, so a target whose ID equals another target's name
    			// also counts as a duplicate.
    			final Set<Object> targets = new HashSet<Object>(options.size());
    			for (final ImportConfiguration<TrackerChoiceOptionDto> option : options)
    			{
    				if (option != null && option.getName() != null)
    				{
	    				final TrackerChoiceOptionDto target = option.getTarget();
	    				if (target == null || (target.getId() == null && target.getName() == null))
	    				{
	    					errors.put(path + "." + option.getName(), "import.option.target.missing");
	    				}
	    				else if (target.getId() != null && !targets.add(target.getId()))
	    				{
	    					errors.put(path + "." + option.getName(), "import.option.target.duplicate");
	    				}
	    				else if (target.getName() != null && !targets.add(target.getName()))
	    				{
	    					errors.put(path + "." + option.getName(), "import.option.target.duplicate");
	    				}
    				}
    			}
    		}
		}
	}

	/**
	 * Returns all attribute properties for the given ReqIF metadata.
	 *
	 * @param reqIFData ReqIF import metadata or <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getReqIFType(final Map<String, Object> reqIFData)
	{
		// Throws ClassCastException if the "type" entry is not a Map.
		return reqIFData != null ? (Map<String, Object>) reqIFData.get(TYPE) : null;
	}

	/**
	 * Returns the ReqIF enumeration value for the given ReqIF metadata.
	 *
	 * @param reqIFData ReqIF import metadata or <code>null</code>.
	 */
	public static Integer getReqIFValue(final Map<String, Object> reqIFData)
	{
		return reqIFData != null ? AttributedDto.toInteger(reqIFData.get(VALUE)) : null;
	}

	/**
	 * Returns the ReqIF enumeration value for the given <code>option</code> mapping.
	 *
	 * @param option Option mapping.
	 */
	public static Integer getReqIFValue(final ImportConfiguration<TrackerChoiceOptionDto> option)
	{
		return getReqIFValue(getReqIFData(option));
	}

	/**
	 * Returns the ReqIF enumeration value color for the given <code>reqIFData</code>.
	 *
	 * @param reqIFData ReqIF import metadata or <code>null</code>.
	 */
	public static String getReqIFColor(final Map<String, Object> reqIFData)
	{
		return reqIFData != null ? AttributedDto.toString(reqIFData.get(COLOR)) : null;
	}

	/**
	 * Returns the ReqIF enumeration value color for the given <code>option</code> mapping.
	 *
	 * @param option Option mapping.
	 */
	public static String getReqIFColor(final ImportConfiguration<TrackerChoiceOptionDto> option)
	{
		return getReqIFColor(getReqIFData(option));
	}
}

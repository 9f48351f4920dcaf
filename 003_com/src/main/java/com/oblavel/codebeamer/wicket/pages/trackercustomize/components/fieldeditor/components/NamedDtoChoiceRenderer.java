/*
 * Renders NamedDto choices by name, using the id converted to a string as the option value; a null
 * choice gets the configured null display and id values, which stay null when the no-argument
 * constructor is used.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import org.apache.wicket.markup.html.form.IChoiceRenderer;

public class NamedDtoChoiceRenderer<T extends NamedDto> implements IChoiceRenderer<T>
{
	protected Object nullDisplayValue;
	protected String nullIdValue;

	public NamedDtoChoiceRenderer()
	{}

	public NamedDtoChoiceRenderer(Object nullDisplayValue, String nullIdValue)
	{
		this.nullDisplayValue = nullDisplayValue;
		this.nullIdValue = nullIdValue;
	}

	public Object getDisplayValue(T object)
	{
		if (object == null)
		{
			return nullDisplayValue;
		}
		return object.getName();
	}

	public String getIdValue(NamedDto object, int index)
	{
		if (object == null)
		{
			return nullIdValue;
		}
		return String.valueOf(object.getId());
	}
}

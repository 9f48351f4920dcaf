/*
 * Panel holding one text input under the id "input". The constructor builds that input through the
 * overridable createTextField, so subclasses can swap in another component type. The input's title
 * attribute is bound to the tooltip field through a PropertyModel, and the field is read again at
 * each render. If inputFieldConverter is set, it replaces Wicket's default converter for the
 * input.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.form.AbstractTextComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.convert.IConverter;

public class TextFieldEditor<T> extends Panel {
	/**
	 * Read by the title PropertyModel on every render, so changing it after construction still
	 * shows up.
	 */
	protected String tooltip = "Enter text!";
	protected AbstractTextComponent<T> input = null;
	/**
	 * Checked on every getConverter call, so it can be set after construction; null falls back to
	 * the type's normal converter.
	 */
	protected IConverter inputFieldConverter = null;

	public TextFieldEditor(String id, TrackerLayoutLabelDto field, IModel<?> model) {
		super(id);

		// createTextField runs inside this constructor, so an override runs before the subclass's
		// own fields are initialised.
		add(input = createTextField("input", model, field));
		input.setOutputMarkupId(true);
		input.add(new AttributeModifier("title", new PropertyModel(this, "tooltip")));
	}

	protected AbstractTextComponent<T> createTextField(String id, IModel<?> model, TrackerLayoutLabelDto field) {
		AbstractTextComponent<T> comp = (AbstractTextComponent<T>)new TextField<T>(id, (IModel<T>) model) {

			@Override
			public IConverter getConverter(final Class<?> type) {
				if (inputFieldConverter != null) {
					return inputFieldConverter;
				} else {
					return super.getConverter(type);
				}
			}
		};
		// A null or negative cols value becomes 0, and 0 adds no attributes; for example cols=40
		// gives size="40" and maxlength="40", limiting input to the visible width.
		final int cols = Math.max(0, field.getCols()==null?0:field.getCols());
		if (cols != 0) {
			comp.add(new SimpleAttributeModifier("size", String.valueOf(cols)));
			comp.add(new SimpleAttributeModifier("maxlength", String.valueOf(cols)));
		}
		return comp;
	}


	@Override
	public String toString() {
		return "TextFieldEditor[" + super.toString() + "]";
	}

}

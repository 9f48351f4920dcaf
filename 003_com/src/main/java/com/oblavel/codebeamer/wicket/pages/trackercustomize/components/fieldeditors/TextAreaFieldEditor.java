/*
 * Multi-line editor for a tracker field that reuses the TextFieldEditor panel but replaces its
 * input with a TextArea. The superclass constructor calls createTextField, and this override is
 * what makes that call produce a text area. isTextArea is the test a caller should apply first,
 * because createTextField throws for any field that fails it.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.form.AbstractTextComponent;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.model.IModel;

public class TextAreaFieldEditor<T> extends TextFieldEditor<T>{

	public TextAreaFieldEditor(String id, TrackerLayoutLabelDto field, IModel<T> model) {
		super(id, field, model);
	}

	/**
	 * A field is multi-line only when rows is set and greater than 1, so null, 0 or 1 rows all
	 * give false.
	 */
	public static boolean isTextArea(TrackerLayoutLabelDto field) {
		final boolean multiline = field.getRows() !=null && field.getRows() > 1;
		return multiline;
	}

	@Override
	protected AbstractTextComponent<T> createTextField(String id, IModel<?> model, TrackerLayoutLabelDto field) {
		if (!isTextArea(field)) {
			throw new IllegalStateException("This is not a TextArea !");
		}

		// This TextArea does not get the superclass's getConverter override, so
		// inputFieldConverter has no effect on it.
		AbstractTextComponent<T> comp = (AbstractTextComponent<T>)new TextArea(id, model);
		final int rows = Math.max(0, field.getRows()==null?0:field.getRows());
		// A null or negative cols value becomes 0, and unlike the single-line editor a 0 is still
		// written as cols="0".
		final int cols = Math.max(0, field.getCols()==null?0:field.getCols());
		comp.add(new SimpleAttributeModifier("rows", String.valueOf(rows)));
		comp.add(new SimpleAttributeModifier("cols", String.valueOf(cols)));
		return comp;
	}

	@Override
	public String toString() {
		return "TextAreaFieldEditor[" + super.toString() + "]";
	}

}

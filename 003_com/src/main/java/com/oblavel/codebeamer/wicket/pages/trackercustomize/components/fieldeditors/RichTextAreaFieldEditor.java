/*
 * Text area editor that fixes the field to 50 columns and 10 rows and, before each render, adds a
 * JavaScript header contribution from the RichTextAreaFieldEditor.js template filled with the
 * input's markup id.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.HashMap;

import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.form.AbstractTextComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.template.TextTemplateHeaderContributor;

/**
 * See also: {@link FieldEditorFactory#YUI_RICH_TEXT_EDITOR_ENABLED}
 *
 */
public class RichTextAreaFieldEditor<T> extends TextAreaFieldEditor<T> {


	public RichTextAreaFieldEditor(String id, TrackerLayoutLabelDto field, IModel<T> model) {
		super(id, field, model);

		// Makes Wicket render the markup id that onBeforeRender hands to the script template, so
		// the two match.
		input.setOutputMarkupId(true);
	}

	@Override
	protected AbstractTextComponent<T> createTextField(String id, IModel<?> model, TrackerLayoutLabelDto field) {

		// Writes the size onto the field object itself, so the field keeps 50 by 10 after this
		// editor is built.
		field.setCols(50);
		field.setRows(10);
		return super.createTextField(id, model, field);
	}

	@Override
	protected void onBeforeRender() {

		final HashMap<String, Object> variables = new HashMap<String, Object>();
		variables.put("markupId", input.getMarkupId());

		add(TextTemplateHeaderContributor.forJavaScript(RichTextAreaFieldEditor.class, "RichTextAreaFieldEditor.js", new Model(variables)));

		super.onBeforeRender();
	}
}

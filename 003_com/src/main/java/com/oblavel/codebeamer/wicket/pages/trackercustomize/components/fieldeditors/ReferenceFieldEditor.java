package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.components.jsp.ChooseReferences;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * A wrapper panel for {@link ChooseReferences}
 *
 */
public class ReferenceFieldEditor extends Panel {

	private ChooseReferences chooseReferences;

	/**
	 * The model is not passed on; the selection comes from the ChooseReferences attributes.
	 */
	public ReferenceFieldEditor(String id, final TrackerLayoutLabelDto field, IModel<?> model) {
		super(id);
		add(chooseReferences = new ChooseReferences("chooseReferences") {
			@Override
			protected void onBeforeRender() {

				// set the field attributes before each render
				attributes.label = field;
				// The field is copied into the attributes on every render, so changes to the field
				// object show up on the next render.
				attributes.forceMultiSelect = field.getMultipleSelection();
				super.onBeforeRender();
			}
		});
	}

	@Override
	protected void onBeforeRender() {
		// reset the selected ids before each render
		chooseReferences.getAttributes().ids = "";
		super.onBeforeRender();
	}
}

package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.components.jsp.UserSelector;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class UserFieldEditor extends Panel {

	public UserFieldEditor(String id, final TrackerLayoutLabelDto field, IModel<String> model) {
		super(id);

		add(new UserSelector("userSelector", model) {

			@Override
			protected void onBeforeRender() {
				// The field's getMultipleSelection value is stored as singleSelect negated and
				// refreshed before every render.
				Boolean multipleSelection = field.getMultipleSelection();
				super.getAttributes().singleSelect = multipleSelection == null ? null : Boolean.valueOf(!multipleSelection.booleanValue());
				if (super.getAttributes().singleSelect == null) {
					//Default to single selection when the field does not specify it
					super.getAttributes().singleSelect = Boolean.TRUE;
				}

				// Attributes must be set before the parent render runs so the selector renders
				// with them.
				super.onBeforeRender();
			}
		});
	}

}

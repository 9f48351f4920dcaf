/*
 * Wraps one Ajax checkbox bound to a WikiTreeNodeSelectionModel, so each click writes straight
 * into the shared page selection. The checkbox is hidden when the model reports the node as not
 * selectable.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Editable panel containing a checkbox.
 */
public class CheckboxEditablePanel extends Panel {

	private static final Logger logger = Logger.getLogger(CheckboxEditablePanel.class);

	private AjaxCheckBox checkbox;

	public CheckboxEditablePanel(String id, final WikiTreeNodeSelectionModel model) {
		super(id, model);

		checkbox = new AjaxCheckBox("checkbox", model) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				logger.debug("Ajax-checkbox change on " + target + ", new value:" + model.getObject());
				// Adds the checkbox to the Ajax response so the browser shows the state now held
				// by the model.
				target.addComponent(this);
			}
		};
		add(checkbox);

		setCheckboxVisible(model.isSelectable());
	}

	public void setCheckboxVisible(boolean visible) {
		checkbox.setVisible(visible);
	}
}

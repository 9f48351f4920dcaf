/*
 * A reorder control bound to a SelectedWikiPagesModel that moves the model's focused pages. It
 * registers Ajax listeners for both focus changes and selected-list changes, each re-rendering
 * this control so its enabled directions stay current. onMove delegates to the model's
 * moveFocused, whose list change event triggers the repaints.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components;

import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.ReorderControl;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.FocusedPageChangedEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedPagesListChangeEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.utils.events.OnAjaxListener;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;

/**
 * Responsible for listener management 
 */
public class ReorderControlForWikiPagesSelectionList extends ReorderControl {

	public ReorderControlForWikiPagesSelectionList(String id, IModel<SelectedWikiPagesModel> model) {
		super(id, model);
		setDirectionsStyle(STYLE.LIST_STYLE);
		
		// Focus changes alter which directions are enabled, so the control is re-rendered on them
		// as well as on list changes.
		getModel().addFocusedPageChangedListener(OnAjaxListener.updateComponents(FocusedPageChangedEvent.class, ReorderControlForWikiPagesSelectionList.this));
		getModel().addSelectedPageListChangeListener(OnAjaxListener.updateComponents(SelectedPagesListChangeEvent.class, ReorderControlForWikiPagesSelectionList.this));
	}

	private SelectedWikiPagesModel getModel() {
		return (SelectedWikiPagesModel) getDefaultModelObject();
	}

	@Override
	protected void onMove(IReorderControlModel.Direction dir, AjaxRequestTarget target) {
		// The model fires a list change event only if a page actually moved, and that event
		// re-renders this control and the listening list.
		getModel().moveFocused(dir);
	}
}

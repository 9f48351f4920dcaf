/*
 * Direction control in list style that moves the focused pages within a SelectedWikiPagesModel. It
 * subscribes to both focus-change and selected-list-change events, so Ajax re-renders it whenever
 * either changes. The model passed in must hold a SelectedWikiPagesModel, because getModel casts
 * the default model object.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components;

import com.oblavel.codebeamer.wicket.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.components.reorder.ReorderControl;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.FocusedPageChangedEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedPagesListChangeEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.utils.events.OnAjaxListener;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.IModel;

/**
 * A control, which will modify the input model and will move focused page elements
 */
public class ReorderControlForWikiPagesSelectionList extends ReorderControl {
	public ReorderControlForWikiPagesSelectionList(String id, IModel<SelectedWikiPagesModel> model) {
		super(id, model);
		setDirectionsStyle(STYLE.LIST_STYLE);
		//update the control if model changes
		getModel().addFocusedPageChangedListener(OnAjaxListener.updateComponents(FocusedPageChangedEvent.class, this));
		getModel().addSelectedPageListChangeListener(OnAjaxListener.updateComponents(SelectedPagesListChangeEvent.class, this));
	}

	private SelectedWikiPagesModel getModel() {
		return (SelectedWikiPagesModel) getDefaultModelObject();
	}

	@Override
	protected void onMove(IReorderControlModel.Direction dir, AjaxRequestTarget target) {
		// The reorder itself is delegated entirely to the model, which moves whichever pages are
		// focused.
		getModel().moveFocused(dir);
	}
}

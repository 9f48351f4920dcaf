/*
 * Tabbed panel whose tab links are Ajax buttons that submit a given form before switching tabs.
 * Each button hands its link id and index to the panel's onSubmit or onError hook. The tab changes
 * only when that hook returns true, and the whole panel is then re-rendered through the Ajax
 * target, which is why its markup id is output. By default a valid submit switches tabs and a
 * failed validation stays on the current tab.
 */
package com.oblavel.codebeamer.wicket.components.tabs;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.extensions.markup.html.tabs.TabbedPanel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;

/**
 * 
 * TabbedPanel allows to use ajax button as tabs menu and submit the form
 *
 */
public class AjaxFormSubmitTabbedPanel extends TabbedPanel {

	private IModel<String> model;
	private Form<?> formToSubmit;

	public AjaxFormSubmitTabbedPanel(String id, List<ITab> tabs, IModel<String> model, Form<?> submittedForm) {
		super(id, tabs);
		this.setOutputMarkupId(true);
		this.model = model;
		this.formToSubmit = submittedForm;
	}

	@Override
	protected WebMarkupContainer newLink(String linkId, final int index) {
		 // Every tab button is built with the same model and submits the same form.
		 return new AjaxButton(linkId, model, (Form) formToSubmit) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				if(AjaxFormSubmitTabbedPanel.this.onSubmit(target, form, linkId, index)) {
					switchToTab(target, linkId, index);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				if (AjaxFormSubmitTabbedPanel.this.onError(target, form, linkId, index)) {
					switchToTab(target, linkId, index);
				}
			}
		};
	}

	/**
	 * switch to the sleceted tab index
	 * @param target
	 * @param link
	 * @param index
	 */
	protected void switchToTab(AjaxRequestTarget target, String link, int index) {
		AjaxFormSubmitTabbedPanel.this.setSelectedTab(index);
		// With a null target there is no Ajax response to add the panel to, so only the selected
		// index changes.
		if (target != null) {
			target.addComponent(AjaxFormSubmitTabbedPanel.this);
		}
	}

	protected boolean onSubmit(AjaxRequestTarget target, Form<?> form, String link, int index) {
		return true;
	}

	protected boolean onError(AjaxRequestTarget target, Form<?> form, String link, int index) {
		return false;
	}

}

/*
 * Adapts a tab so that subclasses only supply a component. getPanel wraps whatever getComponent
 * returns in a WrapPanel, and the WrapPanel asks for that content with the id it passes to
 * createContent.
 */
package com.oblavel.codebeamer.wicket.components.tabs;

import com.oblavel.codebeamer.wicket.components.WrapPanel;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class AbstractComponentTab extends AbstractTab {
	public static final String CONTENT_ID = "content";

	public AbstractComponentTab(IModel<String> title) {
		super(title);
	}

	@Override
	public Panel getPanel(String panelId) {
		return new WrapPanel(panelId) {
			@Override
			protected Component createContent(String id) {
				return AbstractComponentTab.this.getComponent(id);
			}
		};
	}

	protected abstract Component getComponent(String id);

}

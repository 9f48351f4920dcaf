/*
 * Builds a panel with one child, made by the subclass's createContent under the id "content" while
 * the constructor runs, before subclass fields are set.
 */
package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class WrapPanel extends Panel {

	public static final String CONTENT_ID = "content";

	public WrapPanel(String id) {
		super(id);
		add(createContent(CONTENT_ID));
	}

	protected abstract Component createContent(String wicketId);

}

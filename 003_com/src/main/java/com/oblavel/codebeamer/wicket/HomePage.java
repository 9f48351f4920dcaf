/*
 * Home page that adds a label with the current user's name, but on every render redirects the
 * response to index.jsp under the application's context path.
 */
package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.wicket.layout.MasterLayout;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;

/**
 * Homepage
 */
public class HomePage extends MasterLayout	{

	public HomePage() {
		body.add(new Label("userName", getUser().getName()));
	}
	
	@Override protected void onBeforeRender() {
		// redirect to the index page
		getResponse().redirect(getContextPath() + "/index.jsp");
		// The redirect is issued before the superclass's render preparation runs.
		super.onBeforeRender();
	}
	
	public String getPageTitle() {
		return "Home page";
	}

	public String getModule() {
		return "wikispace";
	}
}

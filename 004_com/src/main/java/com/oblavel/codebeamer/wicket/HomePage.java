/*
 * Home page that, before rendering, only redirects to index.jsp under the servlet context path.
 */
package com.oblavel.codebeamer.wicket;

import org.apache.wicket.markup.html.WebPage;

public class HomePage extends WebPage
{
	public HomePage()
	{
		super();
	}

	@Override
	protected void onBeforeRender()
	{
		String cp = CBWicketApplication.get().getContextPath();
		getResponse().redirect(cp + "/index.jsp");
		super.onBeforeRender();
	}
}

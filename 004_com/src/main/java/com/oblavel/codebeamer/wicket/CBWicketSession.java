/*
 * Per-user Wicket session, created by CBWicketApplication.newSession. It holds the wiki structure
 * tree state and a checkbox selection, each created once per session and returned as the same
 * mutable object, so changes persist across pages.
 */
package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxSelection;

import org.apache.wicket.Request;
import org.apache.wicket.markup.html.tree.DefaultTreeState;
import org.apache.wicket.protocol.http.WebSession;

public class CBWicketSession extends WebSession
{
	public CBWicketSession(Request request)
	{
		super(request);
	}

	private DefaultTreeState wikiStructureTreeState = new DefaultTreeState();

	public DefaultTreeState getWikiStructureTreeState()
	{
		return wikiStructureTreeState;
	}
	private CheckboxSelection checkboxSelection = new CheckboxSelection();

	public CheckboxSelection getCheckboxSelection() {
		return checkboxSelection;
	}

}

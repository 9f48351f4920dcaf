/*
 * Shows every currently selected wiki page rendered in full, one after the other, on a page built
 * for printing or saving as HTML. The list of pages is rebuilt from the shared selection model
 * before each render. Pages are reached through createLinkTo, which lets the user in only when the
 * selection check passes.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ExportAsPDFButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiRenderingLabel;
import com.oblavel.codebeamer.wiki.plugins.ExportWikiPluginCommand;

import java.util.ArrayList;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;

public class WikiExportToHTMLPage extends MasterLayout {
	private ListView<WikiPageDto> pagesList;
	private SelectedWikiPagesModel selectedWikiPagesModel;

	public WikiExportToHTMLPage(Page previousPage, ExportWikiPluginCommand exportWikiPluginCommand, SelectedWikiPagesModel selectedWikiPagesModel) {
		this.selectedWikiPagesModel = selectedWikiPagesModel;

		// Returns to whichever page built this one, normally the export markup page.
		body.add(new Link("goBackLink") {
			@Override
			public void onClick() {
				setResponsePage(previousPage);
			}			
		});
		
		
		pagesList = new ListView<WikiPageDto>("pagesList") {

			@Override
			protected void populateItem(final ListItem<WikiPageDto> item) {
				
				item.add(new WikiRenderingLabel("pageRender", item.getModel()));
			
			}
		};
		
		body.add(pagesList);
	}

	@Override
	protected void onBeforeRender() {
		// Copies the selection into a new list so the list view iterates a snapshot instead of the
		// live selection.
		ArrayList<WikiPageDto> pages = new ArrayList<WikiPageDto>(selectedWikiPagesModel.getSelectedPages());
		pagesList.setModel(new Model(pages));

		// The model is set before super because the list view builds its items while super runs;
		// set later, the items would show the old selection.
		super.onBeforeRender();
	}

	@Override
	public String getPageTitle() {
		return "Exporting Wiki pages as HTML";
	}

	@Override
	public String getModule() {
		return "wikispace";
	}
	
	@Override
	protected Component createActionMenuBar(String id) {
		Component menubar = super.createActionMenuBar(id);
		// Marks the menu bar with the noPrint class so the stylesheet can keep it out of printed
		// output.
		menubar.add(new AddCSSClassBehavior("noPrint"));
		return menubar;
	}
	
	public static Component createLinkTo(final Page previousPage, String id, 
			ExportWikiPluginCommand exportWikiPluginCommand,
			final SelectedWikiPagesModel selectedWikiPagesModel) {
		// The target page is built once, when the link is made, not per click; it still shows the
		// selection of the moment it renders, because it reads the selection in onBeforeRender.
		final Page page = new WikiExportToHTMLPage(previousPage, exportWikiPluginCommand, selectedWikiPagesModel);
		Link link = new Link(id) {			
			@Override
			public void onClick() {
				// Navigation happens only when this check returns true; otherwise the click leaves
				// the user on the current page.
				if (ExportAsPDFButton.checkIfNoPagesSelected(selectedWikiPagesModel)) {
					setResponsePage(page);
				}
			}			
		};
		
		return link;
	}
}

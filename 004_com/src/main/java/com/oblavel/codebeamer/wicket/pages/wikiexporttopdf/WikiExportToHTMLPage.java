/*
 * Shows each selected wiki page rendered in sequence, with a link back to the page that opened it.
 * The list is refilled from the shared selection model on every render. createLinkTo builds the
 * target page once, when the link is created, and opens it only when
 * ExportAsPDFButton.checkIfNoPagesSelected returns true for the selection.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ExportAsPDFButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiRenderingLabel;
import com.oblavel.codebeamer.wiki.plugins.command.ExportWikiPluginCommand;

import java.util.ArrayList;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;

/**
 * This page displays the HTML rendering of the selected wiki pages
 */
public class WikiExportToHTMLPage extends MasterLayout {

	/**
	 * Shared with the page that opened this one, so later changes to the selection show on the
	 * next render.
	 */
	private SelectedWikiPagesModel selectedWikiPagesModel;

	private ListView<VersionReferenceDto<WikiPageDto>> pagesList;

	public WikiExportToHTMLPage(final Page previousPage, ExportWikiPluginCommand exportWikiPluginCommand, final SelectedWikiPagesModel selectedWikiPagesModel) {
		this.selectedWikiPagesModel = selectedWikiPagesModel;

		body.add(new Link<Void>("goBackLink") {
			@Override
			public void onClick() {
				setResponsePage(previousPage);
			}
		});

		pagesList = new ListView<VersionReferenceDto<WikiPageDto>>("pagesList") {

			@Override
			protected void populateItem(ListItem<VersionReferenceDto<WikiPageDto>> item) {
				// Each list item renders its page through WikiRenderingLabel, using the item's
				// model.
				item.add(new WikiRenderingLabel("pageRender", item.getModel()));
			}
		};
		body.add(pagesList);
	}

	@Override
	protected void onBeforeRender() {
		// Copied into a new list on each render: the ListView gets a List snapshot of whatever
		// getSelectedPages holds right now.
		ArrayList<VersionReferenceDto<WikiPageDto>> pages = new ArrayList<>(selectedWikiPagesModel.getSelectedPages());
		// Set before super.onBeforeRender so the ListView builds its items from this fresh list.
		pagesList.setModel(new Model<>(pages));
		super.onBeforeRender();
	}

	@Override
	public String getPageTitle() {
		return getMessage("wiki.WikiExportToPDF.export.to.html.page.title", "Exporting Wiki pages as HTML");
	}

	@Override
	public String getModule() {
		return "wikispace";
	}
	
	@Override
	protected Component createActionMenuBar(String id) {
		Component menubar = super.createActionMenuBar(id);
		// Tags the menu bar with the noPrint class so it can be left out when the page is printed.
		menubar.add(new AddCSSClassBehavior("noPrint"));
		return menubar;
	}

	public static Component createLinkTo(final Page previousPage, String id, final ExportWikiPluginCommand exportWikiPluginCommand, final SelectedWikiPagesModel selectedWikiPagesModel) {
		// One page instance is built up front and reused for every click on this link.
		final WikiExportToHTMLPage page = new WikiExportToHTMLPage(previousPage, exportWikiPluginCommand, selectedWikiPagesModel);
		Link<Void> link = new Link<Void>(id) {
			@Override
			public void onClick() {
				if (ExportAsPDFButton.checkIfNoPagesSelected(selectedWikiPagesModel)) {
					setResponsePage(page);
				}
			}
		};
		return link;
	}

}

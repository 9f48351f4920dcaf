/*
 * Page that shows a wiki tree table on the left of a split panel and the selected page's rendered
 * content on the right. The start page id comes from the project's wiki homepage or from the
 * doc_id parameter. Clicking a node puts its WikiPageNode content into the shared wikiDetailsModel
 * and refreshes only the details label over Ajax. The tree state and checkbox selection come from
 * the session, so a node that is already selected when the page is built has its content shown
 * straight away.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.components.SplitPanel;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxSelection;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiPageNode;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiStructureModelLocator;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.tree.ITreeState;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class WikiStructureBrowser extends MasterLayout {
	private static final Logger logger = Logger.getLogger(WikiStructureBrowser.class);

	private Integer startingWikiId = null;
	private WikiBrowserTreeTable tree;
	private WikiRenderingLabel wikiDetails;
	/**
	 * Shared between the tree's click handler, which sets it, and the details label, which renders
	 * it.
	 */
	private IModel<WikiPageDto> wikiDetailsModel = new Model<WikiPageDto>();
	private CheckboxSelection checkboxSelection;
	private SplitPanel wikiTreeTableAndDetails;

	public WikiStructureBrowser() {
		startingWikiId = getProject().getWikiHomepageId();
		buildPage();
	}

	public WikiStructureBrowser(PageParameters params) {
		// The start page is read from the doc_id request parameter.
		startingWikiId = params.getInt("doc_id");

		buildPage();
	}

	private void buildPage() {
		String title = String.format("Showing wiki page with id=%s", startingWikiId);
		if (getProject() != null) {
			title += String.format(" of project '%s'", getProject().getName());
		}
		body.add(new Label("title", title));

		// add tree and details panel
		wikiTreeTableAndDetails = new SplitPanel("wikiTreeTableAndDetails") {
			@Override
			public Component createLeftPanelContent(String id) {
				return createTreeTable(id);
			}

			@Override
			public Component createRightPanelContent(String id) {
				// Kept in a field because the tree's click handler adds this label to the Ajax
				// target.
				wikiDetails = new WikiRenderingLabel(id, wikiDetailsModel);
				wikiDetails.setEmptyMarkup("<div class='information'>Please select a Wiki node</div>");
				return wikiDetails;
			}
		};
		body.add(wikiTreeTableAndDetails);
	}

	@Override
	public String getPageTitle() {
		return "Showing wiki page with id=" + startingWikiId + (getProject() != null ? " of project " + getProject().getName() : "");
	}

	@Override
	public String getModule() {
		return "wikispace";
	}

	private WikiBrowserTreeTable createTreeTable(String id) {
		checkboxSelection = getSession().getCheckboxSelection();

		tree = new WikiBrowserTreeTable(id, createTreeModel(), checkboxSelection) {
			@Override
			protected void onNodeLinkClicked(AjaxRequestTarget target, TreeNode node) {
				super.onNodeLinkClicked(target, node);

				logger.debug("Node link clicked: " + node);
				showSelectedWikiNode(node);
				// Only the details label is redrawn. The label enables its markup id so it can be
				// replaced over Ajax.
				target.addComponent(wikiDetails);
			}

			protected ITreeState newTreeState() {
				// The state is taken from the session, so expansion and selection carry over
				// between page instances.
				return WikiStructureBrowser.this.getSession().getWikiStructureTreeState();
			}
		};

		// Restores the details for a node that is already selected in the session tree state.
		// Single selection means the first node is the only one.
		if (!tree.getTreeState().getSelectedNodes().isEmpty()) {
			TreeNode selectedNode = (TreeNode) tree.getTreeState().getSelectedNodes().iterator().next();
			showSelectedWikiNode(selectedNode);
		}

		return tree;
	}

	protected void showSelectedWikiNode(TreeNode node) {
		// Cleared first so any node that is not a WikiPageNode leaves the label showing its empty
		// markup.
		wikiDetailsModel.setObject(null);
		if (node instanceof WikiPageNode) {
			WikiPageNode wikiPageNode = (WikiPageNode) node;
			wikiDetailsModel.setObject(wikiPageNode.getContent());
		}
	}

	private IModel createTreeModel() {
		WikiStructureModelLocator model = new WikiStructureModelLocator();
		// The locator is given the start id, which the tree uses as the root of the structure.
		model.setStartingWikiId(startingWikiId);
		return model;
	}
}

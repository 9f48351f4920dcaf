/*
 * Shows a wiki page hierarchy in a split panel, with a tree table on the left and the selected
 * page's rendered content on the right. The start page is either the current project's wiki
 * homepage or the page given by the "doc_id" and optional "revision" request parameters. Clicking
 * a node puts that node's page reference into a shared model and re-renders only the details label
 * through AJAX. Tree state and checkbox selection are taken from the session, so a selection
 * already held there is shown again when the page is built.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.components.SplitPanel;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxSelection;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiPageNode;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiStructureModelLocator;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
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

    private VersionReferenceDto<WikiPageDto> startingWikiId;

    private WikiBrowserTreeTable tree;
    private WikiRenderingLabel wikiDetails;
    /**
     * This model is shared by the tree and the WikiRenderingLabel. A null value means no page is
     * selected, and the label then renders its empty markup.
     */
    private IModel<VersionReferenceDto<WikiPageDto>> wikiDetailsModel = new Model<VersionReferenceDto<WikiPageDto>>();
    private CheckboxSelection checkboxSelection;
    private SplitPanel wikiTreeTableAndDetails;

    /**
     * Direct link of the Project wiki homepage for the current Project context.
     */
    public WikiStructureBrowser() {
        // Needs a project context, because the start page is that project's wiki homepage and no
        // revision is given.
        this.startingWikiId = new VersionReferenceDto<WikiPageDto>(EntityCache.ARTIFACT_TYPE, getProject().getWikiHomepageId(), null);
        buildPage();
    }

    /**
     * Starts at the wiki page given by the "doc_id" and "revision" parameters.
     */
    public WikiStructureBrowser(PageParameters params) {
        Integer pageId = params.getInt("doc_id");
        // A missing or blank revision becomes null through trimToNull and createInteger. A value
        // of " 3 " becomes 3.
        Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(params.getString("revision")));
        this.startingWikiId = new VersionReferenceDto<WikiPageDto>(EntityCache.ARTIFACT_TYPE, pageId, revision);
        buildPage();
    }

    /**
     * Both constructors call this only after startingWikiId is set, because the page title is
     * built from it.
     */
    private void buildPage() {
        String title = getPageTitle();
        body.add(new Label("title", title));

        wikiTreeTableAndDetails = new SplitPanel("wikiTreeTableAndDetails") {

            @Override
            public Component createLeftPanelContent(String id) {
                return createTreeTable(id);
            }

            @Override
            public Component createRightPanelContent(String id) {
                // Kept in a field so the tree's click handler can add this label to the AJAX
                // target.
                wikiDetails = new WikiRenderingLabel(id, wikiDetailsModel);
                String message = WikiStructureBrowser.this.getMessage("wiki.WikiStructureBrowser.select.a.wiki.node");
                // Shown when the model holds no page reference, so the user is asked to pick a
                // node.
                wikiDetails.setEmptyMarkup(String.format("<div class='information'>%s</div>", message));
                return wikiDetails;
            }
        };

        body.add(wikiTreeTableAndDetails);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.wicket.CBWicketPage#getPageTitle()
     */
    @Override
    public String getPageTitle() {
        String title;
        // Without a project, a title variant that names only the wiki page is used.
        if (getProject() == null) {
            title = getMessage("wiki.WikiStructureBrowser.title.title.show.wiki.page.without.project", startingWikiId);
        } else {
            title = getMessage("wiki.WikiStructureBrowser.title.title.show.wiki.page.with.project", startingWikiId, getProject().getName());
        }

        return title;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.wicket.CBWicketPage#getModule()
     */
    @Override
    public String getModule() {
        return "wikispace";
    }


    private WikiBrowserTreeTable createTreeTable(String id) {
        // The same session-held selection object is handed to the checkbox column, so ticked rows
        // persist across requests.
        checkboxSelection = getSession().getCheckboxSelection();
        tree = new WikiBrowserTreeTable(id, createTreeModel(), checkboxSelection, getSimpleMessageResolver()) {
            @Override
            protected void onNodeLinkClicked(AjaxRequestTarget target, TreeNode node) {
                // The superclass call runs first so the tree's own selection handling completes
                // before the details panel changes.
                super.onNodeLinkClicked(target, node);
                logger.debug("Node link clicked: " + node);

                // show the content of the newly selected wiki node
                showSelectedWikiNode(node);
                // Only the details label is refreshed. It sets an output markup id, which lets
                // AJAX replace it.
                target.addComponent(wikiDetails);
            }

            // Returning the session's tree state instead of a new one keeps expanded, collapsed
            // and selected nodes between page instances.
            protected ITreeState newTreeState() {
            	// store the tree-state (expanded/collapsed nodes) in the session!
                return WikiStructureBrowser.this.getSession().getWikiStructureTreeState();
            }
        };

        // show the node already selected in the tree state
        if (!tree.getTreeState().getSelectedNodes().isEmpty()) {
            // Multiple selection is disabled, so the first selected node is the only one.
            TreeNode selectedNode = (TreeNode) tree.getTreeState().getSelectedNodes().iterator().next();
            showSelectedWikiNode(selectedNode);
        }

        return tree;
    }

    /**
     * Show the content of the given wiki node in the details panel
     * @param node - e.g. the selected table row
     */
    protected void showSelectedWikiNode(TreeNode node) {
        // Clearing first means a click on a node that is not a WikiPageNode empties the details
        // panel instead of leaving the previous page.
        wikiDetailsModel.setObject(null);
        if (node instanceof WikiPageNode) {
            WikiPageNode wikiPageNode = (WikiPageNode) node;
            wikiDetailsModel.setObject(wikiPageNode.getContent());
        }
    }

    /**
     * The locator gets the starting page reference so the tree can be built from that page.
     */
    private IModel createTreeModel() {
        WikiStructureModelLocator model = new WikiStructureModelLocator();
        model.setStartingWikiId(startingWikiId);
        return model;
    }
}

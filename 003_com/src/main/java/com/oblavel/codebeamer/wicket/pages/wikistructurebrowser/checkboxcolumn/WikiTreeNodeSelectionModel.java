package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiPageNode;

import java.io.Serializable;

import javax.swing.tree.TreeNode;

import org.apache.wicket.model.IModel;

/**
 * Tree node wiki page selection represented as a model.
 */
public class WikiTreeNodeSelectionModel implements IModel<Boolean>, Serializable {
	/**
	 * Storage for the global selection state
	 */
	private IWikiPageSelection selection;
	/**
	 * The represented wiki page
	 */
	private WikiPageDto wiki;

	private boolean selectable = false;

	public WikiTreeNodeSelectionModel() {
	}

	/**
	 * C'tor.
	 *
	 * @param selection storage for selected nodes
	 * @param node represented tree node
	 */
	public WikiTreeNodeSelectionModel(IWikiPageSelection selection, TreeNode node) {
		this.selection = selection;
		// Nodes that are not wiki pages leave wiki null and selectable false, so the checkbox has
		// no state for them.
		if (node instanceof WikiPageNode) {
			WikiPageNode wn = (WikiPageNode)node;
			this.wiki = wn.getWikiPage();
			this.selectable = wn.isSelectable();
		}
	}

	@Override
	public Boolean getObject() {
		// Null rather than false tells the caller there is no page behind this node; a selection
		// is never touched then.
		if (wiki == null) {
			return null;
		}
		return selection.isSelected(wiki);
	}

	@Override
	public void setObject(Boolean object) {
		// Writes for nodes without a page are dropped silently.
		if (wiki != null) {
			selection.setSelected(wiki, object);
		}
	}

	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public void detach() {

	}

}

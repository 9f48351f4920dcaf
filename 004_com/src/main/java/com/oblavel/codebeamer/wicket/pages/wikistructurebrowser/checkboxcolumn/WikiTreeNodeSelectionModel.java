/*
 * Adapts one tree node to a Boolean model for a checkbox, so that reads and writes go to the
 * shared IWikiPageSelection under the node's wiki page reference. Only a WikiPageNode supplies a
 * reference and a selectable flag; any other node leaves both unset.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiPageNode;

import java.io.Serializable;

import javax.swing.tree.TreeNode;

import org.apache.wicket.model.IModel;

public class WikiTreeNodeSelectionModel implements IModel<Boolean>, Serializable {

	private IWikiPageSelection selection;

	private VersionReferenceDto<WikiPageDto> wiki;

	/**
	 * Stays false for nodes that are not WikiPageNode and after the no-argument constructor, which
	 * hides the checkbox.
	 */
	private boolean selectable = false;

	public WikiTreeNodeSelectionModel() {
	}

	public WikiTreeNodeSelectionModel(IWikiPageSelection selection, TreeNode node) {
		this.selection = selection;
		if (node instanceof WikiPageNode) {
			WikiPageNode wn = (WikiPageNode) node;
			this.wiki =wn.getContent();

			this.selectable = wn.isSelectable();
		}
	}

	@Override
	public Boolean getObject() {
		// Gives null rather than false when no page is bound, without touching the selection,
		// which may itself be null.
		if (wiki == null) {
			return null;
		}
		return selection.isSelected(wiki);
	}

	@Override
	public void setObject(Boolean object) {
		// Writes for nodes without a page reference are dropped.
		if (wiki != null) {
			selection.setSelected(wiki, object);
		}
	}

	@Override
	public void detach() {
	}

	public boolean isSelectable() {
		return selectable;
	}
}

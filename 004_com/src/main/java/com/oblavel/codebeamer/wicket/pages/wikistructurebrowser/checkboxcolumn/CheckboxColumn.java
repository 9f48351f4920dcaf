/*
 * Supplies a tree-table column whose cells are checkbox panels, each bound through its own
 * WikiTreeNodeSelectionModel to the one IWikiPageSelection passed in. Cells are cached per tree
 * node, so rendering the same node again returns the same component with the same markup id.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IRenderable;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyRenderableColumn;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CheckboxColumn extends PropertyRenderableColumn {

	private IWikiPageSelection wikiPageSelection;

	// Keyed by TreeNode, so node equals and hashCode decide reuse; for AbstractWikiRefNode that
	// means page reference plus ancestor path.
	private Map<TreeNode, Component> cells = new HashMap<>();

	public CheckboxColumn(ColumnLocation location, String header, String propertyExpression,
			IWikiPageSelection checkboxSelection) {
		super(location, header, propertyExpression);
		wikiPageSelection = checkboxSelection;
	}

	@Override
	public Component newCell(MarkupContainer parent, String id, final TreeNode node, int level) {
		Component comp = cells.get(node);
		if (comp != null) {
			return comp;
		}

		comp = new CheckboxEditablePanel(id, new WikiTreeNodeSelectionModel(wikiPageSelection, node));

		// A markup id is needed for the checkbox's Ajax round trip to re-render this cell.
		comp.setOutputMarkupId(true);
		cells.put(node, comp);

		return comp;
	}

	// Returns null, leaving all rendering to the component-based newCell above.
	@Override
	public IRenderable newCell(TreeNode node, int level) {
		return null;
	}


}

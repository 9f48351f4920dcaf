/*
 * Wicket tree table for browsing wiki page structure, restricted to one selected node at a time
 * with Ajax links that fall back to normal requests. The second constructor builds three default
 * columns: the tree column, a description column and a checkbox column tied to a shared
 * CheckboxSelection. Nodes that are WikiTreeNode instances supply their own icon.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.oblavel.codebeamer.wicket.components.RawHTMLTreeColumn;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxColumn;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxSelection;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiTreeNode;

import javax.swing.tree.TreeNode;

import org.apache.wicket.ResourceReference;
import org.apache.wicket.extensions.markup.html.tree.DefaultAbstractTree;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IColumn;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyRenderableColumn;
import org.apache.wicket.extensions.markup.html.tree.table.TreeTable;
import org.apache.wicket.model.IModel;

public class WikiBrowserTreeTable extends TreeTable {

	public WikiBrowserTreeTable(String id, IModel rootNodeModel, IColumn[] columns) {
		super(id, rootNodeModel, columns);

		// Only one node can be selected at a time, so code that reads the selected nodes gets at
		// most one.
		getTreeState().setAllowSelectMultiple(false);
		// Node links use Ajax when the browser supports it and otherwise issue a normal request.
		setLinkType(DefaultAbstractTree.LinkType.AJAX_FALLBACK);
	}

	public WikiBrowserTreeTable(String id, IModel rootNodeModel, CheckboxSelection checkboxSelection) {
		this(id, rootNodeModel, createDefaultColumns(checkboxSelection));
	}

	public static IColumn[] createDefaultColumns(CheckboxSelection checkboxSelection) {
		// The tree column takes a proportional share of 6 and shows the "name" property, and the
		// description column is fixed at 10em. The checkbox column is 4em, has no property
		// expression and reads and writes the given CheckboxSelection.
		IColumn[] columns = new IColumn[] {
				new RawHTMLTreeColumn(new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 6, ColumnLocation.Unit.PROPORTIONAL),
						"Wiki page structure",
						"name"),
				new PropertyRenderableColumn(new ColumnLocation(ColumnLocation.Alignment.RIGHT, 10, ColumnLocation.Unit.EM),
						"Description",
						"description"),
				new CheckboxColumn(new ColumnLocation(ColumnLocation.Alignment.RIGHT, 4, ColumnLocation.Unit.EM),
						"Select!",
						null,
						checkboxSelection),
			};

		return columns;
	}

	@Override
	protected ResourceReference getNodeIcon(TreeNode node) {
	    if (node instanceof WikiTreeNode) {
	        String icon = ((WikiTreeNode) node).getIcon();
	        // The node's icon string is used as the name of a resource reference. Other node types
	        // get the default tree icon.
	        return new ResourceReference(icon);
	    }
	    return super.getNodeIcon(node);
	}
}

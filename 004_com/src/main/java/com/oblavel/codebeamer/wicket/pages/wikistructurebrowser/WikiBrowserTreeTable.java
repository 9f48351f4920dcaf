/*
 * Shows a wiki page hierarchy as a Wicket tree table where only one row can be selected and node
 * links use AJAX that falls back to plain links. Callers either pass their own columns or use the
 * default set: a page-structure tree column rendered as raw HTML, a description column and a
 * checkbox column backed by a shared CheckboxSelection. Node icons come from each WikiTreeNode's
 * own icon path.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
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

    /**
     * The tree state exists once the superclass constructor returns, so selection and link
     * settings are applied to it afterwards.
     */
    public WikiBrowserTreeTable(String id, IModel model, IColumn[] columns) {
        super(id, model, columns);
        // set only one node could be selected
        getTreeState().setAllowSelectMultiple(false);

        // use AJAX links that fall back to normal links without JavaScript
        setLinkType(DefaultAbstractTree.LinkType.AJAX_FALLBACK);
    }

    /**
     * Builds the default columns first, then passes them to the main constructor so both paths
     * share the same tree setup.
     */
    public WikiBrowserTreeTable(String id, IModel model, CheckboxSelection checkboxSelection, SimpleMessageResolver messageResolver) {
        this(id, model, createDefaultColumns(checkboxSelection, messageResolver));
    }

    /**
     * The tree column uses proportional width 6, so it takes the space left after the two
     * right-aligned fixed columns of 10em and 4em. Header texts are resolved through the message
     * resolver.
     */
    public static IColumn[] createDefaultColumns(CheckboxSelection checkboxSelection, SimpleMessageResolver messageResolver) {
        IColumn[] columns = new IColumn[]{
                new RawHTMLTreeColumn(
                        new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 6, ColumnLocation.Unit.PROPORTIONAL), messageResolver.getMessage("wiki.WikiBrowserTreeTable.column.wiki.page.structure"), "name"),
                new PropertyRenderableColumn(
                        new ColumnLocation(ColumnLocation.Alignment.RIGHT, 10, ColumnLocation.Unit.EM), messageResolver.getMessage("wiki.WikiBrowserTreeTable.column.wiki.description"), "description"),
                new CheckboxColumn(
                        new ColumnLocation(ColumnLocation.Alignment.RIGHT, 4, ColumnLocation.Unit.EM), messageResolver.getMessage("wiki.WikiBrowserTreeTable.column.select"), null, checkboxSelection)
        };
        return columns;
    }


    /* (non-Javadoc)
     * @see org.apache.wicket.extensions.markup.html.tree.DefaultAbstractTree#getNodeIcon(javax.swing.tree.TreeNode)
     */
    @Override
    protected ResourceReference getNodeIcon(TreeNode node) {
        // A WikiTreeNode supplies its icon as a resource name. Any other node type gets the
        // default icon of the superclass.
        if (node instanceof WikiTreeNode) {
            WikiTreeNode wikiTreeNode = (WikiTreeNode) node;
            String icon = wikiTreeNode.getIcon();
            return new ResourceReference(icon);
        }
        return super.getNodeIcon(node);
    }
}

package com.oblavel.codebeamer.wicket.components;

import javax.swing.tree.TreeNode;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyTreeColumn;
import org.apache.wicket.markup.html.basic.Label;

/**
 * Tree column that shows the node's property as HTML: the text is not escaped.
 */
public class RawHTMLTreeColumn extends PropertyTreeColumn {

	public RawHTMLTreeColumn(ColumnLocation location, String header, String propertyExpression) {
		super(location, header, propertyExpression);
	}

	@Override
	public Component newCell(MarkupContainer parent, String id, TreeNode node, int level) {
		Component cell = super.newCell(parent, id, node, level);
		// A cell that is not a container is returned unchanged.
		if (cell instanceof MarkupContainer) {
			((MarkupContainer) cell).visitChildren(Label.class, new Component.IVisitor<Label>() {
				public Object component(Label label) {
					// Every nested Label renders its property value unescaped as markup, not only
					// direct children.
					label.setEscapeModelStrings(false);
					return CONTINUE_TRAVERSAL;
				}
			});
		}
		return cell;
	}
}

package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyTreeColumn;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A column type that renders a {@link CheckBox} to the left of a cell containing a node.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CheckboxTreeColumn extends PropertyTreeColumn {

	// Cells are cached per node, the same way as in CheckboxColumn, so the label swap runs only
	// once per node.
	private Map<TreeNode,Component> cells = new HashMap<TreeNode,Component>();

	public CheckboxTreeColumn(ColumnLocation location, String header, String propertyExpression) {
		super(location, header, propertyExpression);
	}

	public static Label findNodeLinkLabel(Component cell) {
		WebMarkupContainer frag = (WebMarkupContainer) cell;
		// This path depends on the markup built by the parent column; the cast fails if that
		// component is not a Label.
		Label label = (Label) frag.get("nodeLink:label");
		return label;
	}

	/**
	 * Wraps the label component created by the parent class in a
	 * {@link CheckboxPanel} containing a {@link CheckBox} and the original label.
	 *
	 * @see PropertyTreeColumn#newCell(MarkupContainer, String, TreeNode, int)
	 */
	@Override
	public Component newCell(MarkupContainer parent, String _id, final TreeNode node, int level) {
		// Returning the cached cell stops the label from being wrapped a second time.
		Component cell = cells.get(node);
		if(cell != null){
			return cell;
		}

		cell = super.newCell(parent, _id, node, level);
		cells.put(node, cell);

		Label label = findNodeLinkLabel(cell);
		if (label != null) {
			// The label must be detached before the panel re-adds it under the same id in the same
			// parent.
			parent = label.getParent();
			parent.remove(label);

			Component replacement = createReplacement(parent, label, node);

			parent.add(replacement);
		}

		return cell;
	}

	// This is an override hook; the default wraps the label in a CheckboxPanel that takes over the
	// label's id.
	protected Component createReplacement(MarkupContainer parent, Label label, TreeNode node) {
		CheckboxPanel checkboxPanel = new CheckboxPanel(label.getId(), label, node, this);
		checkboxPanel.add(label);

		// hook to allow label customization
		initLabel(label, node);

		return checkboxPanel;
	}

	protected void initLabel(Label label, TreeNode node) {
		// noop
	}

	/**
	 * Panel containing a {@link CheckBox} and a label.
	 */
	public class CheckboxPanel extends Panel {

		CheckBox checkbox;
		Label label;

		public CheckboxPanel(String id, Label label, TreeNode node, CheckboxTreeColumn ct) {
			super(id);

			this.checkbox = ct.createCheckbox("checkbox", node);
			// A null checkbox from a subclass is swapped for a hidden one, so the markup still
			// finds a "checkbox" child.
			if (checkbox == null) {
				checkbox = new CheckBox("checkbox");
				checkbox.setVisible(false);
			}
			add(checkbox);

			add(label);

			add(createComponentAfterLabel("placeHolderAfterLabel", node));
		}
	}

	/**
	 * Creates a {@link CheckBox} for the specified node.
	 */
	protected CheckBox createCheckbox(String id, TreeNode node) {
		return new CheckBox(id);
	}

	// The default is a hidden empty panel, so the markup slot always exists.
	protected Component createComponentAfterLabel(String id, TreeNode node) {
		Panel placeHolder = new Panel(id);
		placeHolder.setVisible(false);
		return placeHolder;
	}

}

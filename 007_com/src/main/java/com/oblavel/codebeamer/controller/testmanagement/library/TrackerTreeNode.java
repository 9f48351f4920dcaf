/*
 * Holds one selectable tree entry for a tracker or other describable entity, as used by the test
 * library tree. Its id and label come from the entity. Its icon URL and background color are read
 * once from ColoredEntityIconProvider when the node is built. A count and an optional branch
 * hierarchy are carried along for display.
 */
package com.oblavel.codebeamer.controller.testmanagement.library;

import com.oblavel.codebeamer.ajax.tree.SelectableTreeNode;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.List;

public class TrackerTreeNode extends SelectableTreeNode {

	private final String iconUrl;
	private final String iconBgColor;
	/**
	 * Stays 0 when the single-argument constructor is used.
	 */
	private final int total;
	/**
	 * This list is the only mutable state; it stays null until setBranchHierarchy is called.
	 */
	private List<BranchNode> branchHierarchy;

	public TrackerTreeNode(final DescribeableDto dto, final int total) {
		// The entity's id must not be null, because its string form becomes the node id.
		super(dto.getId().toString(), dto.getName());
		final ColoredEntityIconProvider provider = ColoredEntityIconProvider.getInstance();
		this.iconUrl = provider.getIconUrl(dto);
		this.iconBgColor = provider.getIconBgColor(dto);
		this.total = total;
	}

	public TrackerTreeNode(final DescribeableDto dto) {
		this(dto, 0);
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public final int getTotal() {
		return total;
	}

	public List<BranchNode> getBranchHierarchy() {
		return branchHierarchy;
	}

	public void setBranchHierarchy(List<BranchNode> branchHierarchy) {
		this.branchHierarchy = branchHierarchy;
	}

}

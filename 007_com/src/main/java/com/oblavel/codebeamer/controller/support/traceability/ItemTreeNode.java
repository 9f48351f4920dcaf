/*
 * Builds traceability trees of tracker items. Each node copies the item and link attributes of a
 * ReferenceItem head, keeps the tracker parameter list of its level, and holds its child nodes. A
 * null head marks the root, which createEmptyTreeWithParameter builds with an empty child list,
 * optionally headed by a starting item. countLeaves walks the subtree recursively, and getNodeId
 * gives the head item's id, or null for the root. The grouping and non-matching flags are set only
 * after construction.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.controller.testmanagement.coverage.CoverageTreeNode;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class ItemTreeNode implements CoverageTreeNode {
	/**
	 * Being null, a root node gets a null head, null reference and association types, and every
	 * link flag false.
	 */
	private static final ReferenceItem ROOT_MARK = null;



	/**
	 * Copies each attribute out of the ReferenceItem instead of keeping it, with null defaults for
	 * a root; both lists are stored as passed.
	 */
	public ItemTreeNode(ReferenceItem head, List<TrackerParameter> trackerParameter, List<ItemTreeNode> children) {
		this.head = head == null ? null : head.getItem();
		this.referenceType = head == null ? null : head.getReferenceType();
		this.association = head == null ? null : head.getAssociationType();
		this.isOutgoing = head == null ? false : head.isOutgoing();
		this.isPropagateSuspect = head == null ? false : head.isPropagateSuspect();
		this.isReverseSuspect = head == null ? false : head.isReverseSuspect();
		this.isSuspected = head == null ? false : head.isSuspected();
		this.trackerParameter = trackerParameter;
		this.children = children;
	}

	public static ItemTreeNode createEmptyTreeWithParameter(List<TrackerParameter> trackerParameter) {
		return createEmptyTreeWithParameter(trackerParameter, null);
	}

	public static ItemTreeNode createEmptyTreeWithParameter(List<TrackerParameter> trackerParameter, TrackerItemDto initialTrackerItem) {
		ReferenceItem referenceItem = ROOT_MARK;

		if (initialTrackerItem != null) {
			// A given starting item becomes a COMBINED reference with no association and all flags
			// false, and so becomes the root's head.
			referenceItem = new ReferenceItem(initialTrackerItem, ReferenceItemManager.ReferenceType.COMBINED);
		}

		// The child list is mutable so that children can be added after creation.
		return new ItemTreeNode(referenceItem, trackerParameter, new ArrayList<>());
	}

	/**
	 * Count the subtree result leaves.
	 * @return number of leaves
	 */
	public int countLeaves() {
		int sum = 0;
		// A node with null or empty children counts as one leaf. An empty root returns 1, and a
		// root with two children, one of them having three leaf children, returns 1 + 3 = 4.
		if (CollectionUtils.isNotEmpty(children)) {
			for (ItemTreeNode subTree : children) {
				sum += subTree.countLeaves();
			}
		} else {
			sum = 1;
		}
		return sum;
	}

	public TrackerItemDto getHead() {
		return head;
	}

	@Override
	public List<ItemTreeNode> getChildren() {
		return children;
	}

	/**
	 * Returns only the first parameter and fails on a null or empty list.
	 */
	public TrackerParameter getTrackerParameter() {
		return trackerParameter.get(0);
	}

	public List<TrackerParameter> getTrackerParameters() {
		return trackerParameter;
	}

	public ReferenceItemManager.ReferenceType getReferenceType() {
		return referenceType;
	}

	public AssociationTypeDto getAssociation() {
		return association;
	}

	public boolean isSuspected() {
		return isSuspected;
	}

	public boolean isOutgoing() {
		return isOutgoing;
	}

	public void setOutgoing(boolean outgoing) {
		isOutgoing = outgoing;
	}

	public boolean isPropagateSuspect() {
		return isPropagateSuspect;
	}

	public void setPropagateSuspect(boolean propagateSuspect) {
		isPropagateSuspect = propagateSuspect;
	}

	public boolean isReverseSuspect() {
		return isReverseSuspect;
	}

	public void setReverseSuspect(boolean reverseSuspect) {
		isReverseSuspect = reverseSuspect;
	}

	/**
	 * Turns the node into a root-like node with the given parameters and a new empty child list;
	 * referenceType and the outgoing, propagate and reverse flags keep their values.
	 */
	public void clear(List<TrackerParameter> firstParam) {
		this.head = null;
		this.association = null;
		this.isSuspected = false;
		this.trackerParameter = firstParam;
		this.children = new ArrayList<>();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ItemTree{");
		sb.append("head=").append(head).append(", children=").append(children);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public Integer getNodeId() {
		// A root node has a null head and so no id.
		if (head == null) {
			return null;
		}

		return head.getId();
	}

	@Override
	public boolean isGroupingNode() {
		return groupingNode;
	}

	public void setGroupingNode(boolean groupingNode) {
		this.groupingNode = groupingNode;
	}

	public boolean isNonMatchingNode() {
		return nonMatchingNode;
	}

	public void setNonMatchingNode(boolean nonMatchingNode) {
		this.nonMatchingNode = nonMatchingNode;
	}

	private TrackerItemDto head;
	private ReferenceItemManager.ReferenceType referenceType;
	private AssociationTypeDto association;
	private boolean isOutgoing;
	private boolean isPropagateSuspect;
	private boolean isReverseSuspect;
	private boolean isSuspected;
	private List<TrackerParameter> trackerParameter;
	private List<ItemTreeNode> children;
	private boolean nonMatchingNode;
	private boolean groupingNode;
}

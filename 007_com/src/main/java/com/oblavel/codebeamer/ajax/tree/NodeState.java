/*
 * An immutable set of three flags (opened, closed and selected) for a jsTree node, with shared
 * constants for the opened, closed and all-false cases. The constructor accepts any combination of
 * the flags.
 */
package com.oblavel.codebeamer.ajax.tree;

public class NodeState {

    private final boolean opened, closed, selected;

	/**
	 * Because every field is final, one constant can be shared by any number of nodes.
	 */
	public static final NodeState openedState = new NodeState(true, false, false);
	public static final NodeState closedState = new NodeState(false, true, false);
	public static final NodeState undefinedState = new NodeState(false, false, false);

	/**
	 * @param opened
	 * @param closed
	 * @param selected
	 */
	public NodeState(boolean opened, boolean closed, boolean selected) {
		this.opened = opened;
		this.closed = closed;
		this.selected = selected;
	}

	/**
	 * @return the opened
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	public boolean isSelected() {
		return selected;
	}

}

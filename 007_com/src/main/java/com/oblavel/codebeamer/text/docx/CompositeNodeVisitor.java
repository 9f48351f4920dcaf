/*
 * Fans each enter and leave call out to a list of NodeVisitors in list order, so several visitors
 * can share one traversal; subclasses can replace, extend or shrink that list.
 */
package com.oblavel.codebeamer.text.docx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import com.oblavel.codebeamer.text.docx.Traversals.NodeVisitor;

/**
 * Composite {@link NodeVisitor}.
 */
public class CompositeNodeVisitor implements NodeVisitor {

	protected List<NodeVisitor> visitors = new ArrayList<NodeVisitor>();

	public CompositeNodeVisitor() {
		super();
	}

	public CompositeNodeVisitor(final List<NodeVisitor> visitors) {
		super();
		// A null or empty argument gets a fresh empty list, so enter and leave then do nothing;
		// any other list is stored as given, not copied, so later changes to it reach this
		// visitor.
		this.visitors = CollectionUtils.isEmpty(visitors)?new ArrayList<NodeVisitor>(0): visitors;
	}

	public void enter(final Object o, final Traversals traversals) {
		for (NodeVisitor visitor : visitors) {
			visitor.enter(o, traversals);
		}
	}

	public void leave(final Object o, final Traversals traversals) {
		for (NodeVisitor visitor : visitors) {
			visitor.leave(o, traversals);
		}
	}

	protected void setVisitors(final List<NodeVisitor> visitors) {
		this.visitors = visitors;
	}

	protected void addVisitor(final NodeVisitor visitor) {
		this.visitors.add(visitor);
	}

	protected boolean removeVisitor(final NodeVisitor visitor) {
		return this.visitors.remove(visitor);
	}

}

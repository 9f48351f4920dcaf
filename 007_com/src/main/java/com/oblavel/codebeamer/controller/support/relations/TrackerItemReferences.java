/*
 * Holds one item's incoming and outgoing reference RelationItems as two sets, fixed at
 * construction. The getters return the same set instances that were passed in, so any change made
 * through them is seen by every holder.
 */
package com.oblavel.codebeamer.controller.support.relations;

import java.util.Set;

/**
 * Consists of two sets of reference data, incoming and outgoing.
 *
 */
public class TrackerItemReferences {

	private final Set<RelationItem> incomingReferences;
	private final Set<RelationItem> outgoingReferences;

	public TrackerItemReferences(final Set<RelationItem> incomingReferences, final Set<RelationItem> outgoingReferences) {
		this.incomingReferences = incomingReferences;
		this.outgoingReferences = outgoingReferences;
	}

	public Set<RelationItem> getIncomingReferences() {
		return incomingReferences;
	}

	public Set<RelationItem> getOutgoingReferences() {
		return outgoingReferences;
	}

}

/*
 * Mutable record of one tracker item reached by tracing references, with its reference type,
 * association type, link direction and suspect flags; ItemTreeNode copies these values into each
 * node it builds. The three constructors fill fewer fields each, leaving the rest null or false.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

public final class ReferenceItem {

	public ReferenceItem(TrackerItemDto item, ReferenceItemManager.ReferenceType referenceType, AssociationTypeDto associationType, boolean isOutgoing, boolean isPropagateSuspect, boolean isReverseSuspect, boolean isSuspected) {
		this.item = item;
		this.referenceType = referenceType;
		this.associationType = associationType;
		this.isOutgoing = isOutgoing;
		this.isPropagateSuspect = isPropagateSuspect;
		this.isReverseSuspect = isReverseSuspect;
		this.isSuspected = isSuspected;
	}

	/**
	 * Outgoing, propagate-suspect and reverse-suspect all start false here.
	 */
	public ReferenceItem(TrackerItemDto item, ReferenceItemManager.ReferenceType referenceType, AssociationTypeDto associationType, boolean isSuspected) {
		this.item = item;
		this.referenceType = referenceType;
		this.associationType = associationType;
		this.isOutgoing = false;
		this.isSuspected = isSuspected;
	}

	/**
	 * Used for an item with no association link, such as the COMBINED starting item of an empty
	 * tree; all flags are false.
	 */
	public ReferenceItem(TrackerItemDto item, ReferenceItemManager.ReferenceType referenceType) {
		this.item = item;
		this.referenceType = referenceType;
		this.associationType = null;
		this.isOutgoing = false;
		this.isSuspected = false;
	}

	public TrackerItemDto getItem() {
		return item;
	}

	public AssociationTypeDto getAssociationType() {
		return associationType;
	}

	public ReferenceItemManager.ReferenceType getReferenceType() {
		return referenceType;
	}

	public boolean isOutgoing() {
		return isOutgoing;
	}

	public void setOutgoing(boolean outgoing) {
		isOutgoing = outgoing;
	}

	public boolean isSuspected() {
		return isSuspected;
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
	 * Replaces the reference type; the association type can be given only through a constructor.
	 */
	public void setAssociationType(ReferenceItemManager.ReferenceType referenceType) {
		this.referenceType = referenceType;
	}

	private TrackerItemDto item;
	private ReferenceItemManager.ReferenceType referenceType;
	private AssociationTypeDto associationType;
	private boolean isOutgoing;
	/**
	 * These two start false so that constructors which don't take them leave them false.
	 */
	private boolean isPropagateSuspect = false;
	private boolean isReverseSuspect = false;
	private boolean isSuspected;
}

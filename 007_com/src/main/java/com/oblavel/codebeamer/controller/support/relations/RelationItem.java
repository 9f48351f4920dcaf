package com.oblavel.codebeamer.controller.support.relations;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Objects;

/**
 * One relation of an item (the origin) to another entity: an association, a reference through a
 * field, or the item itself (identity). For an incoming reference the referring item is the
 * origin; the target is always the entity at the other end.
 */
public class RelationItem {
	private final BaseDto origin;
	private final BaseDto item;
	private final TrackerItemReferenceWrapperDto wrapper;
	private final TrackerItemReferenceWrapperDto incomingWrapper;
	private final Type type;
	private final Boolean incoming;
	private final AssociationDto association;
	private final TrackerLayoutLabelDto field;
	private String description;

	public RelationItem(BaseDto origin, BaseDto item, Type type, Boolean incoming, AssociationDto association, TrackerLayoutLabelDto field) {
		// For rows without reference wrappers; both wrappers stay null.
		this(origin, item, null, null, type, incoming, association, field);
	}

	public RelationItem(BaseDto origin, BaseDto item, TrackerItemReferenceWrapperDto wrapper, TrackerItemReferenceWrapperDto incomingWrapper,
			Type type, Boolean incoming, AssociationDto association, TrackerLayoutLabelDto field) {
		this.origin = origin;
		this.item = item;
		this.wrapper = wrapper;
		this.incomingWrapper = incomingWrapper;
		this.type = type;
		this.incoming = incoming;
		this.association = association;
		this.field = field;
	}

	public BaseDto getOrigin() {
		return origin;
	}

	public BaseDto getItem() {
		return item;
	}

	/**
	 * @return the entity at the other end: the referring item (origin) of an incoming reference, else the item
	 */
	public BaseDto getTarget() {
		// Only references swap ends; an incoming association still returns item.
		return type == Type.REFERENCE && isIncoming() ? origin : item;
	}

	public TrackerItemReferenceWrapperDto getWrapper() {
		return wrapper;
	}

	public TrackerItemReferenceWrapperDto getIncomingWrapper() {
		return incomingWrapper;
	}

	public Type getType() {
		return type;
	}

	public boolean isAssociation() {
		return type == Type.ASSOCIATION;
	}

	public boolean isReference() {
		return type == Type.REFERENCE;
	}

	/**
	 * @return true for an incoming relation; identity rows (no direction) are not incoming
	 */
	public boolean isIncoming() {
		// A null direction, as for identity rows, counts as not incoming.
		return Boolean.TRUE.equals(incoming);
	}

	public AssociationDto getAssociationObject() {
		// Returns null for references and identity rows even when an association was passed in.
		return isAssociation() ? association : null;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	/**
	 * @return the URL of a URL association (no item), else an empty string
	 */
	public String getUrl() {
		// Any present item gives "", even with an association; no item and no association also
		// gives "".
		return item == null && association != null ? association.getUrl() : "";
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RelationItem that = (RelationItem) o;
		// wrapper, incomingWrapper and description are left out, so rows differing only there are
		// equal and hash the same.
		return type == that.type
				&& Objects.equals(origin, that.origin)
				&& Objects.equals(item, that.item)
				&& Objects.equals(incoming, that.incoming)
				&& Objects.equals(association, that.association)
				&& Objects.equals(field, that.field);
	}

	@Override
	public int hashCode() {
		return Objects.hash(origin, item, type, incoming, association, field);
	}

	@Override
	public String toString() {
		// Identity rows get no arrow; incoming rows show " -> this", all others " <- this".
		return "RelationItem{" + type + ": " + item + (type == Type.IDENTITY ? "" : (isIncoming() ? " -> this" : " <- this")) + '}';
	}
}

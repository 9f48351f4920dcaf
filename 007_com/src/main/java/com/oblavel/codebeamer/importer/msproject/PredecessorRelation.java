package com.oblavel.codebeamer.importer.msproject;

import java.io.Serializable;

import net.sf.mpxj.RelationType;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Hold predecessors relations for two objects.
 *
 * When the objects are TrackerItems (Task rows), use for keeping predecessors relations
 * before the referenced object is saved.
 *
 * @param <T> the Type of predecessor (Row-Idx, Task-Id, TrackerItemDto-Id)
 */
public class PredecessorRelation<T extends Serializable> implements Serializable {

	/**
	 * Depending on context this holds a row index, an MS-Project task id or a tracker item id.
	 */
	private T predecessor;

	private RelationType relationType;

	public PredecessorRelation(T predecessor, RelationType relationType) {
		this.predecessor = predecessor;
		this.relationType = relationType;
	}

	/**
	 * Get the ROW, or TrackerItem (pred) index which is preceding this task.
	 */
	public T getPredecessor() {
		return predecessor;
	}

	/**
	 * The relation type (FS, SS, FF, SF).
	 */
	public RelationType getRelationType() {
		return relationType;
	}


	/**
	 * Factory that lets the type argument be inferred from the predecessor value.
	 */
	public static <X extends Serializable> PredecessorRelation<X> of(X pred, RelationType relationType) {
		return new PredecessorRelation<X>(pred, relationType);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}

package com.oblavel.codebeamer.controller.doors;

import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.Collections;

/**
 * A single paragraph, i.e. a single level of the Doors outline hierarchy.
 * Instances of this class keep track of their number of children in the memory,
 * which helps constructing paragraph IDs.
 */
public class Paragraph extends ReleaseId {

	private int children;

	public Paragraph() {
		// The root has an empty number path.
		super(Collections.<Integer>emptyList());
	}

	public Paragraph(Paragraph parent) {
		// Child numbers start at 1 and increase with each child created from the same parent, so
		// siblings get 1, 2, 3 and so on. This is not thread safe.
		super(parent, Integer.valueOf(++(parent.children)));
	}

}

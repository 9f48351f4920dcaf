package com.oblavel.codebeamer.controller.reportablerest.model.report;

import com.oblavel.codebeamer.controller.reportablerest.model.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The field values of a report row, in column order.
 */
public class Attributes {

	/**
	 * Starts empty and is returned live, so values are added to it in column order.
	 */
	private List<Attribute> attribute = new ArrayList<Attribute>();

	public List<Attribute> getAttribute() {
		return attribute;
	}

	public void setAttribute(List<Attribute> attribute) {
		this.attribute = attribute;
	}
}

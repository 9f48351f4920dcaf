/*
 * Holds one step as a list of CellValue row values, which XML wraps as a rowValues element holding
 * rowValue children. Equality and hashing depend only on that list and its order.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class TestCaseRunStep {

	@JacksonXmlElementWrapper(localName = "rowValues")
	@JacksonXmlProperty(localName = "rowValue")
	private List<CellValue> rowValues = new ArrayList<>();

	public List<CellValue> getRowValues() {
		return rowValues;
	}

	/**
	 * Stores the given list itself, null included, so later changes by the caller affect this
	 * step.
	 */
	public void setRowValues(List<CellValue> rowValues) {
		this.rowValues = rowValues;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof TestCaseRunStep)) {
			return false;
		}

		final TestCaseRunStep that = (TestCaseRunStep) o;

		return Objects.equals(rowValues, that.rowValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rowValues);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("rowValues", rowValues)
				.toString();
	}
}

/*
 * Serializable, value-style copy of a POI picture anchor together with the name of its sheet, so
 * an anchor can outlive the workbook and serve as a sorted map key. Both copy constructors go
 * through copyAnchor, which moves the nine anchor properties through the ClientAnchor setters.
 * equals and hashCode use every field, while compareTo orders by sheet, then top-left cell, then
 * bottom-right cell, then offsets. isInCell tests whether a cell lies inside the anchor's
 * inclusive column and row range.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Sheet;

public class ClientAnchorData implements ClientAnchor, Serializable, Comparable<ClientAnchorData> {
	private String sheetName;
	private int col1;
	private int row1;
	private int col2;
	private int row2;
	private int dx1;
	private int dy1;
	private int dx2;
	private int dy2;
	private AnchorType anchorType;

	public ClientAnchorData() {
	}

	/**
	 * The sheet is needed only for its name; the anchor values are copied, so later changes to the
	 * POI anchor do not affect this object.
	 */
	public ClientAnchorData (Sheet sheet, ClientAnchor other) {
		sheetName = sheet.getSheetName();
		copyAnchor(other, this);
	}

	public ClientAnchorData (ClientAnchorData other) {
		sheetName = other.sheetName;
		ClientAnchorData.copyAnchor(other, this);
	}
	/**
	 * Works between any two ClientAnchor implementations and returns the target, so it can copy in
	 * either direction.
	 */
	static private ClientAnchor copyAnchor (ClientAnchor from, ClientAnchor to) {
		to.setCol1(from.getCol1());
		to.setCol2(from.getCol2());
		to.setRow1(from.getRow1());
		to.setRow2(from.getRow2());
		to.setDx1(from.getDx1());
		to.setDx2(from.getDx2());
		to.setDy1(from.getDy1());
		to.setDy2(from.getDy2());
		to.setAnchorType(from.getAnchorType());
		return to;
	}

	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	@Override
	public short getCol1() {
		// The ClientAnchor interface returns columns as short, so the stored int is narrowed only
		// on read.
		return (short) col1;
	}
	@Override
	public void setCol1(int col1) {
		this.col1 = col1;
	}

	@Override
	public short getCol2() {
		return (short) col2;
	}
	@Override
	public void setCol2(int col2) {
		this.col2 = col2;
	}

	@Override
	public int getRow1() {
		return row1;
	}
	@Override
	public void setRow1(int row1) {
		this.row1 = row1;
	}
	@Override
	public int getRow2() {
		return row2;
	}
	@Override
	public void setRow2(int row2) {
		this.row2 = row2;
	}
	@Override
	public int getDx1() {
		return dx1;
	}
	@Override
	public void setDx1(int dx1) {
		this.dx1 = dx1;
	}
	@Override
	public int getDy1() {
		return dy1;
	}
	@Override
	public void setDy1(int dy1) {
		this.dy1 = dy1;
	}
	@Override
	public int getDx2() {
		return dx2;
	}
	@Override
	public void setDx2(int dx2) {
		this.dx2 = dx2;
	}
	@Override
	public int getDy2() {
		return dy2;
	}
	@Override
	public void setDy2(int dy2) {
		this.dy2 = dy2;
	}
	@Override
	public AnchorType getAnchorType() {
		return anchorType;
	}
	@Override
	public void setAnchorType(AnchorType anchorType) {
		this.anchorType = anchorType;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@Override
	public int hashCode() {
		// Uses the same ten fields that equals compares, so equal anchors hash alike.
		return Objects.hash(anchorType, col1, col2, dx1, dx2, dy1, dy2, row1, row2, sheetName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClientAnchorData other = (ClientAnchorData) obj;
		return anchorType == other.anchorType && col1 == other.col1 && col2 == other.col2 && dx1 == other.dx1
				&& dx2 == other.dx2 && dy1 == other.dy1 && dy2 == other.dy2 && row1 == other.row1 && row2 == other.row2
				&& Objects.equals(sheetName, other.sheetName);
	}

	public boolean isInCell (String sheetNameFilter, int col, int row) {
		// sheetNameFilter == null means no filter (not sheet-specific information)
		if (sheetNameFilter != null && !sheetNameFilter.equals(sheetName))
			return false;

		// Both bounds are inclusive: an anchor with col1=2, col2=4, row1=5, row2=5 covers cells
		// (2,5), (3,5) and (4,5) but not (5,5) or (3,6).
		return isInColumn(col) && isInRow(row);
	}

	public boolean isInRow(int row) {
		return row1 <= row && row <= row2;
	}

	public boolean isInColumn(int col) {
		return col1 <= col && col <= col2;
	}

	@Override
	public int compareTo(ClientAnchorData o) {
		// The ordering ignores anchorType, so two anchors that differ only in type count as the
		// same key in a sorted map.
		return ComparisonChain.start()
				.compare(sheetName, o.sheetName)
				.compare(col1, o.col1)
				.compare(row1, o.row1)
				.compare(col2, o.col2)
				.compare(row2, o.row2)
				.compare(dx1, o.dx1)
				.compare(dy1, o.dy1)
				.compare(dx2, o.dx2)
				.compare(dy2, o.dy2)
				.result();
	}
}

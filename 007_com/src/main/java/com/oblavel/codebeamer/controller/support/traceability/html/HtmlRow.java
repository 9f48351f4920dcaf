/*
 * Holds one table row as the ordered cells that HtmlSupport sliced between row-end marks; the list
 * reference is kept as passed.
 */
package com.oblavel.codebeamer.controller.support.traceability.html;

import java.util.List;

public class HtmlRow {
	private final List<HtmlCell> cells;

	public HtmlRow(List<HtmlCell> cells) {
		this.cells = cells;
	}

	public List<HtmlCell> getCells() {
		return cells;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("HtmlRow{");
		sb.append("cells=").append(cells);
		sb.append('}');
		return sb.toString();
	}
}

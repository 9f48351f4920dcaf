package com.oblavel.codebeamer.flow.importer.converters;

import com.oblavel.codebeamer.text.html.HtmlCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * 
 * Traverse of HTML and visit tables.
 * 
 */
public class HtmlTableParser {

	private static final Logger logger = Logger.getLogger(HtmlTableParser.class);

	/**
	 * Stop after first table.
	 */
	private boolean onlyVisitFirst = false;

	/**
	 * @return Stop after first table.
	 */
	public boolean isOnlyVisitFirst() {
		return onlyVisitFirst;
	}

	/**
	 * @param onlyVisitFirst Stop after first table.
	 */
	public HtmlTableParser setOnlyVisitFirst(final boolean onlyVisitFirst) {
		this.onlyVisitFirst = onlyVisitFirst;
		return this;
	}


	/**
	 * Parse tables from HTML.
	 */

	public void parseTablesFromHtml(final String html) {

		if (StringUtils.isBlank(html)) {
			return;
		}

		// Jsoup accepts fragments and wraps them in a full document, so a bare table string is
		// enough.
		final Document doc = Jsoup.parse(html);
		final NodeVisitor visitor = new NodeVisitor() {

			// Counts every table met in document order, nested ones included; it is never reset
			// during one parse.
			int tableIdx = 0;

			// Nested tables push a new entry, so an inner table's cells never mix into the outer
			// row being collected.
			private Stack<Table> tables = new Stack<Table>();

			private Table getTable() {
				return tables.peek();
			}

			class Table {
				public Table(Node table) {
					this.table = table;
				}

				Node table;

				List<Node> ths = new ArrayList<Node>();
				List<Node> tds = new ArrayList<Node>();

			}

			@Override
			public void head(final Node node, final int depth) {
				final String name = node.nodeName();

				if(logger.isDebugEnabled()){logger.debug("Entering " + name + ": " + node);}

				if (name.equals("table")) {
					// Counted before the onlyVisitFirst check, so the second table's head is what
					// turns the filter on.
					tableIdx++;
					tables.push(new Table(node));
				}

				// From the second table onward every later node is ignored, including nodes after
				// the second table ends.
				if (onlyVisitFirst && tableIdx > 1) {
					return; // stay on the first table only
				}

				// A new row starts with empty lists; th and td nodes then collect until the row's
				// tail.
				if (name.equals("tr")){
					getTable().ths.clear();
					getTable().tds.clear();
				} else if (name.equals("th")) {
					getTable().ths.add(node);
				} else if (name.equals("td")){
					getTable().tds.add(node);
				}
			}

			@Override
			public void tail(final Node node, final int depth) {
				final String name = node.nodeName();

				if(logger.isDebugEnabled()){logger.debug("Leaving " + name);}

				if (onlyVisitFirst && tableIdx > 1) {
					return; // stay on the first table only
				}

				if (name.equals("table")) {
					tables.pop();
				}

				// Rows are reported on exit, once all cells are collected. A row with both th and
				// td triggers both callbacks, headers first. An empty row triggers neither.
				if (name.equals("tr")) {

					final List<Node> ths = getTable().ths;
					if(!ths.isEmpty()) {
						visitTableHeaders(getTable().table, ths);
					}

					final List<Node> tds = getTable().tds;
					if(!tds.isEmpty()) {
						visitTableRow(getTable().table, node, tds);
					}
				}
			}
		};
		NodeTraversor.traverse(visitor, doc);

		return;
	}

	/**
	 * Notify about table headers.
	 */
	public void visitTableHeaders(final Node table, final List<Node> ths) {
		return;
	}

	/**
	 * Notify about table row. The default implementation does nothing.
	 * 
	 * Important: do not keep references to the passed list, because it is
	 * cleared and reused for the next row.
	 */
	public void visitTableRow(final Node table, final Node tr, final List<Node> tds) {
		return;
	}

	protected List<String> extractTextFromNodes(final List<Node> tds) {
		final List<String> row = new ArrayList<String>();
		for (final Node td : tds) {
			final String text = getTdText(td);
			row.add(text);
		}
		return row;
	}

	protected static String getTdText(final Node td) {
		return HtmlCleaner.htmlToText(td, false);
	}

}

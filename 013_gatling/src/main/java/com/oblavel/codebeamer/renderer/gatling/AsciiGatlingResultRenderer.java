/*
 * Prints the parsed stats as a Unicode box-drawn text table: a grouping row, the column-name row,
 * then one rule-separated row per stats entry, laid out to a chosen width. Argument index 1 is the
 * stats file path; an optional index 2 sets the width.
 */
package com.oblavel.codebeamer.renderer.gatling;

import com.oblavel.codebeamer.renderer.gatling.parser.Row;
import com.oblavel.codebeamer.renderer.gatling.parser.StatsJsonParser;

import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciithemes.u8.U8_Grids;
import de.vandermeer.skb.interfaces.transformers.textformat.TextAlignment;

import java.io.File;
import java.io.FileNotFoundException;

public class AsciiGatlingResultRenderer implements ResultRenderer {

    @Override
    public String render(String[] args) throws Exception {
        File statsFile = getStatsFile(args);
        StatsJsonParser statsJsonParser = new StatsJsonParser();
        int tableWidth = getTableWidth(args);

        AsciiTable at = new AsciiTable();
        at.getContext().setGrid(U8_Grids.borderDoubleLight());

        at.addRule();
        // Thirteen cells to match the thirteen columns; AsciiTable merges a null cell into the
        // next cell to its right, so Requests covers Name, Executions covers Total to Cnt/s, and
        // Response Time covers Min to Std Dev.
        at.addRow(
            "Requests", null, null, null,
            "Executions", null, null, null, null, null, null, null,
            "Response Time (ms)").setTextAlignment(TextAlignment.CENTER);
        at.addRule();

        at.addRow(statsJsonParser.getHeaderRow().getCols()).setTextAlignment(TextAlignment.CENTER);
        for (Row row : statsJsonParser.parser(statsFile)) {
            at.addRule();
            // All values are right-aligned, then the first cell, the request name, is set back to
            // left alignment.
            at.addRow(row.getCols()).setTextAlignment(TextAlignment.RIGHT).setPaddingLeftRight(1).getCells().get(0).getContext().setTextAlignment(TextAlignment.LEFT);
        }
        at.addRule();

        return at.render(tableWidth);
    }

    private File getStatsFile(String[] args) throws FileNotFoundException {
        File statsFile = new File(args[1]);
        if (statsFile.exists())
            return statsFile;
        else
            throw new FileNotFoundException("File cannot be found");
    }

    private static int getTableWidth(String[] args) {
        // The width is read only when exactly three arguments are given, so [TABLE, stats.json,
        // 200] gives 200 and anything else gives 150; non-numeric text throws
        // NumberFormatException.
        if (args.length == 3) {
            return Integer.valueOf(args[2]);
        }
        return 150;
    }
}

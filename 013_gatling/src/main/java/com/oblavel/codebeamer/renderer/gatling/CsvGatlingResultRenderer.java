/*
 * Writes the parsed stats as CSV text with Apache Commons CSV: the thirteen header names form the
 * first record, then comes one record per stats entry. Argument index 1 is the stats file path.
 */
package com.oblavel.codebeamer.renderer.gatling;

import com.oblavel.codebeamer.renderer.gatling.parser.Row;
import com.oblavel.codebeamer.renderer.gatling.parser.StatsJsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvGatlingResultRenderer implements ResultRenderer {

    @Override
    public String render(String[] args) throws Exception {
        StatsJsonParser statsJsonParser = new StatsJsonParser();
        // Because the format carries a header, the printer writes these names as the first record
        // when it is created.
        CSVFormat format = CSVFormat.Builder.create().setHeader(statsJsonParser.getHeaderRow().getColsAsArray()).build();
        StringWriter out = new StringWriter();

        // Closing the printer flushes it into the StringWriter, which is why the text is read only
        // after this block.
        try (CSVPrinter printer = new CSVPrinter(out, format)) {
            for (Row row : statsJsonParser.parser(getStatsFile(args))) {
                printer.printRecord(row.getColsAsObjectArray());
            }
        }

        return out.toString();
    }

    private File getStatsFile(String[] args) throws FileNotFoundException {
        File statsFile = new File(args[1]);
        if (statsFile.exists())
            return statsFile;
        else
            throw new FileNotFoundException("File cannot be found");
    }
}

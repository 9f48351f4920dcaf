/*
 * Turns a stats JSON file into table rows with thirteen fixed columns. The static header row sets
 * the column names and their order. Each data row takes its keys from that row by position, so
 * renderers can fetch a value with getCol("Mean"). Each entry under the top-level contents node
 * yields one row, with all three request counts but only the total figure of every other metric.
 */
package com.oblavel.codebeamer.renderer.gatling.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatsJsonParser {
    /**
     * Used only for the requests-per-second value and always gives three decimals, e.g. 12.3456
     * becomes 12.346 and 5 becomes 5.000; the separator symbols follow the default locale.
     */
    private static final DecimalFormat df = new DecimalFormat("0.000");
    /**
     * Key and display text are identical, so getCols() on this row yields the printed titles;
     * index 0 is Name and index 12 is Std Dev.
     */
    private static final Row headerRowData = new Row()
        .add("Name", "Name")
        .add("Total", "Total")
        .add("OK", "OK")
        .add("KO", "KO")
        .add("Cnt/s", "Cnt/s")
        .add("Min", "Min")
        .add("Max", "Max")
        .add("Mean", "Mean")
        .add("50th pct", "50th pct")
        .add("75th pct", "75th pct")
        .add("95th pct", "95th pct")
        .add("99th pct", "99th pct")
        .add("Std Dev", "Std Dev");

    /**
     * Reads the whole file into a tree before building rows; read or JSON syntax errors pass to
     * the caller.
     */
    public List<Row> parser(File statsFile) throws Exception {
        return getRows(new ObjectMapper().readTree(statsFile));
    }

    public Row getHeaderRow() {
        return headerRowData;
    }

    private List<Row> getRows(JsonNode tree) {
        List<Row> rows = new ArrayList<>();

        JsonNode contents = tree.get("contents");
        // Iterating an object node visits its field values in document order, so rows follow the
        // file's entry order; contents must be present.
        for (JsonNode result : contents) {

            JsonNode stats = result.get("stats");
            String name = stats.get("name").asText();
            Result numberOfRequest            = new Result(stats.get("numberOfRequests"));            // Total, OK, KO
            Result meanNumberOfRequestsPerSecond = new Result(stats.get("meanNumberOfRequestsPerSecond")); // Total | Cnt/s
            Result minResponseTime            = new Result(stats.get("minResponseTime"));             // Total | Min
            Result maxResponseTime            = new Result(stats.get("maxResponseTime"));             // Total | Max
            Result meanResponseTime           = new Result(stats.get("meanResponseTime"));            // Total | Mean
            Result percentiles1               = new Result(stats.get("percentiles1"));                // Total | 50th pct
            Result percentiles2               = new Result(stats.get("percentiles2"));                // Total | 75th pct
            Result percentiles3               = new Result(stats.get("percentiles3"));                // Total | 95th pct
            Result percentiles4               = new Result(stats.get("percentiles4"));                // Total | 99th pct
            Result standardDeviation          = new Result(stats.get("standardDeviation"));            // Total | Std Dev

            // Cnt/s is the only reformatted value: its text total is parsed to a double and
            // rounded by df, while every other metric keeps its JSON text.
            Row row = new Row()
                .add(headerRowData.getCols().get(0), name)
                .add(headerRowData.getCols().get(1), numberOfRequest.getTotal())
                .add(headerRowData.getCols().get(2), numberOfRequest.getOk())
                .add(headerRowData.getCols().get(3), numberOfRequest.getKo())
                .add(headerRowData.getCols().get(4), df.format( Double.valueOf(meanNumberOfRequestsPerSecond.getTotal())))
                .add(headerRowData.getCols().get(5), minResponseTime.getTotal())
                .add(headerRowData.getCols().get(6), maxResponseTime.getTotal())
                .add(headerRowData.getCols().get(7), meanResponseTime.getTotal())
                .add(headerRowData.getCols().get(8), percentiles1.getTotal())
                .add(headerRowData.getCols().get(9), percentiles2.getTotal())
                .add(headerRowData.getCols().get(10), percentiles3.getTotal())
                .add(headerRowData.getCols().get(11), percentiles4.getTotal())
                .add(headerRowData.getCols().get(12), standardDeviation.getTotal());

            rows.add(row);
        }

        return rows;
    }

    static class Result {
        private String total;
        private String ok;
        private String ko;

        public Result() {

        }

        /**
         * Every metric node must carry total, ok and ko children; asText gives a number's text
         * form, e.g. 250 becomes "250".
         */
        public Result(JsonNode node) {
            this(node.get("total").asText(), node.get("ok").asText(), node.get("ko").asText());
        }

        public Result(String total, String ok, String ko) {
            this.total = total;
            this.ok = ok;
            this.ko = ko;
        }

        public String getTotal() {
            return total;
        }

        public String getOk() {
            return ok;
        }

        public void setOk(String ok) {
            this.ok = ok;
        }

        public String getKo() {
            return ko;
        }

        public void setKo(String ko) {
            this.ko = ko;
        }
    }
}

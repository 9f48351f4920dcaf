package com.oblavel.codebeamer.renderer.gatling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatlingResultRendererTest {

    @TempDir
    Path dir;

    private static String stat(int total, int ok, int ko) {
        return "{\"total\":" + total + ",\"ok\":" + ok + ",\"ko\":" + ko + "}";
    }

    /** One request entry; the response-time figures are base, base+1, ... in field order. */
    private static String request(String name, int total, int ok, int ko, String perSecond, int base) {
        return "\"" + name + "\":{\"type\":\"REQUEST\",\"stats\":{\"name\":\"" + name + "\""
            + ",\"numberOfRequests\":" + stat(total, ok, ko)
            + ",\"meanNumberOfRequestsPerSecond\":{\"total\":" + perSecond + ",\"ok\":0,\"ko\":0}"
            + ",\"minResponseTime\":" + stat(base, 0, 0)
            + ",\"maxResponseTime\":" + stat(base + 1, 0, 0)
            + ",\"meanResponseTime\":" + stat(base + 2, 0, 0)
            + ",\"percentiles1\":" + stat(base + 3, 0, 0)
            + ",\"percentiles2\":" + stat(base + 4, 0, 0)
            + ",\"percentiles3\":" + stat(base + 5, 0, 0)
            + ",\"percentiles4\":" + stat(base + 6, 0, 0)
            + ",\"standardDeviation\":" + stat(base + 7, 0, 0) + "}}";
    }

    private Path stats(String file, String... requests) throws Exception {
        return Files.writeString(dir.resolve(file),
            "{\"type\":\"GROUP\",\"name\":\"All Requests\",\"contents\":{" + String.join(",", requests) + "}}");
    }

    /**
     * System.out is swapped to capture the output and restored in finally, even when main throws.
     */
    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            GatlingResultRenderer.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void csvPrintsHeaderAndOneRecordPerRequest() throws Exception {
        // "0.3336" requests per second is printed with three decimals as 0.334.
        Path f = stats("s.json", request("login", 10, 9, 1, "12.5", 100), request("search", 3, 3, 0, "0.3336", 10));

        // Records end in \r\n; the final line separator comes after the last record.
        assertEquals("Name,Total,OK,KO,Cnt/s,Min,Max,Mean,50th pct,75th pct,95th pct,99th pct,Std Dev\r\n"
            + "login,10,9,1,12.500,100,101,102,103,104,105,106,107\r\n"
            + "search,3,3,0,0.334,10,11,12,13,14,15,16,17\r\n"
            + System.lineSeparator(), run("CSV", f.toString()));
    }

    @Test
    void tableRendersGroupHeaderColumnsAndRows() throws Exception {
        Path f = stats("s.json", request("login", 10, 9, 1, "12.5", 100), request("search", 3, 3, 0, "2", 10));

        String out = run("table", f.toString());

        String[] lines = out.split("\\R");
        assertTrue(lines[1].matches("│ +Requests +│ +Executions +│ +Response Time \\(ms\\) +│"), lines[1]);
        assertTrue(lines[5].matches("│ login +│ +10 │ +9 │ +1 │ +12\\.500 │ +100 │ +101 │ +102 │ +103 │ +104 │ +105 │ +106 │ +107 │"), lines[5]);
        assertTrue(lines[7].matches("│ search +│ +3 │ +3 │ +0 │ +2\\.000 │ +10 │ +11 │ +12 │ +13 │ +14 │ +15 │ +16 │ +17 │"), lines[7]);
        // Without a third argument the table is 150 characters wide.
        assertEquals(150, lines[0].length());
    }

    @Test
    void tableTakesWidthFromThirdArgument() throws Exception {
        Path f = stats("s.json", request("login", 10, 9, 1, "1", 100));

        assertEquals(120, run("TABLE", f.toString(), "120").split("\\R")[0].length());
    }

    @Test
    void htmlComparesLabelledRunsInThreeCharts() throws Exception {
        Path before = stats("a.json", request("login", 10, 9, 1, "1", 100), request("search", 3, 3, 0, "1", 10));
        Path after = stats("b.json", request("search", 4, 4, 0, "1", 20), request("logout", 2, 2, 0, "1", 30));

        // Arguments come as label and file pairs. All whitespace is removed, which turns "table
        // border" into "tableborder".
        String out = run("HTML", "before", before.toString(), "after", after.toString()).replaceAll("\\s+", "");

        String head = "<tr><th>Name</th><th>before</th><th>after</th></tr>";
        // Mean is base+2: 102, 12, 22, 32. Rows follow first appearance across files, and a name
        // missing from a run gets an empty cell.
        assertTrue(out.contains("<h2>Mean</h2><tableborder=\"1\">" + head
            + "<tr><td>login</td><td>102</td><td></td></tr>"
            + "<tr><td>search</td><td>12</td><td>22</td></tr>"
            + "<tr><td>logout</td><td></td><td>32</td></tr></table>"), out);
        // 95th pct is percentiles3, base+5, and 99th pct is percentiles4, base+6.
        assertTrue(out.contains("<h2>95thpct</h2><tableborder=\"1\">" + head
            + "<tr><td>login</td><td>105</td><td></td></tr>"
            + "<tr><td>search</td><td>15</td><td>25</td></tr>"
            + "<tr><td>logout</td><td></td><td>35</td></tr></table>"), out);
        assertTrue(out.contains("<h2>99thpct</h2><tableborder=\"1\">" + head
            + "<tr><td>login</td><td>106</td><td></td></tr>"
            + "<tr><td>search</td><td>16</td><td>26</td></tr>"
            + "<tr><td>logout</td><td></td><td>36</td></tr></table>"), out);
    }

    @Test
    void htmlKeepsFirstFileOfARepeatedLabel() throws Exception {
        Path first = stats("a.json", request("login", 1, 1, 0, "1", 100));
        Path second = stats("b.json", request("login", 1, 1, 0, "1", 200));

        String out = run("HTML", "run", first.toString(), "run", second.toString()).replaceAll("\\s+", "");

        // Only the first file's value, 100+2, appears for the repeated label.
        assertTrue(out.contains("<tr><th>Name</th><th>run</th></tr><tr><td>login</td><td>102</td></tr>"), out);
    }

    @Test
    void unknownTypeIsRejected() {
        // The type is matched case-insensitively (CSV, table, TABLE, HTML), yet PDF is still
        // rejected.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run("PDF", "x.json"));
        assertEquals("'PDF' is not supported", e.getMessage());
    }

    @Test
    void missingStatsFileIsReported() {
        String missing = dir.resolve("none.json").toString();

        assertEquals("File cannot be found",
            assertThrows(FileNotFoundException.class, () -> run("CSV", missing)).getMessage());
        assertEquals("File cannot be found",
            assertThrows(FileNotFoundException.class, () -> run("TABLE", missing)).getMessage());
        // HTML wraps the I/O failure in a RuntimeException, where CSV and TABLE throw
        // FileNotFoundException directly.
        RuntimeException html = assertThrows(RuntimeException.class, () -> run("HTML", "a", missing));
        assertTrue(html.getCause() instanceof java.io.IOException, String.valueOf(html.getCause()));
    }
}

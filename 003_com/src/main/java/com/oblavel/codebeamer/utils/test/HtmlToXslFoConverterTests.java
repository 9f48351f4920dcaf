/*
 * Renders fixed HTML samples through HtmlToXslFoConverter and checks that each yields a valid PDF
 * whose text begins with the sample's title. onSetUp builds nine title and HTML pairs in a fixed
 * order; each test picks one by index, exports it with exportHtmlToPdf, and checks the bytes with
 * assertValidPdf and extractTextFromPdf, which come from the base class. testCombined joins all
 * samples into one document. exportHtml is the single route to the converter, and with saveToFile
 * set it also copies each result to a temporary file.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.htmltoxslfoconverter.HtmlToXslFoConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.util.FileCopyUtils;

public class HtmlToXslFoConverterTests extends AbstractCodeBeamerTests {

    /**
     * Off by default; when true, every exported document is written to the temp directory and its
     * path printed, so the rendered output can be opened and checked by eye.
     */
    private boolean saveToFile = false;

    /**
     * Pair of a section title and its HTML fragment; the title is also what the extracted PDF text
     * is expected to start with.
     */
    private class TestCaseData {
        private String title;
        private String html;
        public TestCaseData(String title, String html) {
            this.title = title;
            this.html = html;
        }
        public String getTitle() {
            return title;
        }
        public String getHtml() {
            return html;
        }
    }

    /**
     * Raw list of TestCaseData whose indices 0 to 8 follow the order of the add calls in onSetUp;
     * the tests fetch by those fixed indices, so inserting or reordering samples changes which
     * sample each test checks.
     */
    private List testDataList = new ArrayList();

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        String html = null;

        //
        // 1. basic formatting

        html = "You should see this text as normal, meaning without any text decoration." +
            "<br/>" +
            "<i>You should see this text as italic.</i>" +
            "<br/>" +
            "<b>You should see this text as bold.</b>" +
            "<br/>" +
            "<b><i>You should see this text as bold italic.</i></b>" +
            "<br/>" +
            "<strong>You should see this text as strong.</strong>" +
            "<br/>" +
            "<em>You should see this text as emphasis.</em>" +
            "<br/>" +
            "<h1>You should see this text as heading 1.</h1>" +
            "<h2>You should see this text as heading 2.</h2>" +
            "<h3>You should see this text as heading 3.</h3>" +
            "You should see a horizontal ruler here: <hr/>";

        // Index 0. Each sample states in its own text what should appear, so a saved document can
        // be checked by reading it.
        testDataList.add(new TestCaseData("Basic Formatting", html));

        //
        // 2. I18n

        html =
            "<p>You should see English characters here:<br/>'" + StringEscapeUtils.escapeHtml(TestObjectFactory.createEnglishCharacters()) + "'</p>" +
            "<p>You should see Chinese characters here:<br/>'" + StringEscapeUtils.escapeHtml(TestObjectFactory.createChineseCharacters()) + "'</p>" +
            "<p>You should see German characters here:<br/>'" + StringEscapeUtils.escapeHtml(TestObjectFactory.createGermanCharacters()) + "'</p>" +
            "<p>You should see Hungarian characters here:<br/>'" + StringEscapeUtils.escapeHtml(TestObjectFactory.createHungarianCharacters()) + "'</p>" +
            "<p>You should see Japanese characters here:<br/>'" + StringEscapeUtils.escapeHtml(TestObjectFactory.createJapaneseCharacters()) + "'</p>";

        // Index 1. escapeHtml turns each non-ASCII character into an HTML entity, so the converter
        // has to decode entities back into the original characters.
        testDataList.add(new TestCaseData("I18n", html));

        //
        // 3. Preformatted

        html =
            "You should see preformatted text of 3 lines here:" +
                "<pre>" +
                    "This is the first line.\n" +
                    " This is the second line with a space char in the first position.\n" +
                    "  This is the last line with 2 space chars in the start positions." +
                "</pre>";

        // Index 2. Lines two and three begin with one and two spaces, so the sample checks that
        // pre keeps leading whitespace and line breaks.
        testDataList.add(new TestCaseData("Preformatted", html));

        //
        // 4. Unordered Lists

        html =
            "You should see an unordered list of 3 items here:" +
            "<ul>" +
                "<li>Art Blakey</li>" +
                "<li>John Coltrane</li>" +
                "<li>Oscar Peterson</li>" +
            "</ul>";

        // Index 3; the next sample, index 4, is its ordered counterpart.
        testDataList.add(new TestCaseData("Unordered List", html));

        //
        // 5. Ordered List

        html =
            "You should see an ordered list of 3 items here:" +
            "<ol>" +
                "<li>First</li>" +
                "<li>Second</li>" +
                "<li>Third</li>" +
            "</ol>";

        testDataList.add(new TestCaseData("Ordered List", html));

        //
        // 6. Tables

        html =
            "You should see 3x2 table without header here:" +
            "<table>" +
                "<tr>" +
                    "<td>Cell (1,1)</td><td>Cell (1,2)</td><td>Cell (1,3)</td>" +
                "</tr>" +
                "<tr>" +
                    "<td>Cell (2,1)</td><td>Cell (2,2)</td><td>Cell (2,3)</td>" +
                "</tr>" +
            "</table>" +
            "...and a 2x2 table with header here:" +
            "<table>" +
                "<tr>" +
                    "<th>Column A</th><th>Column B</th>" +
                "</tr>" +
                "<tr>" +
                    "<td>Cell (1,1)</td><td>Cell (2,2)</td>" +
                "</tr>" +
            "</table>" +
            "...and a table with colspans and rowspans: " +
            "<table>" +
                "<tr>" +
                    "<td rowspan=\"2\">2x1</td><td colspan=\"3\">1x3</td>" +
                 "</tr>" +
                "<tr>" +
                    "<td colspan=\"2\">1x2</td><td>1x1</td>" +
                "</tr>" +
            "</table>";

        // Index 5. In the third table the first row has a two-row cell plus a three-column cell,
        // four columns in all; the second row needs only three, 1x2 plus 1x1, because the first
        // column is still taken by the rowspan.
        testDataList.add(new TestCaseData("Tables", html));

        //
        // 7. Internal Static Images

        html =
            "You should see a GIF with relative URL here: <img src=\"/cb/images/IL_Logo_120x40.gif\"><br/>" +
            "and a PNG with relative URL here: <img src=\"/cb/images/add.png\">.";

        // Index 6. Image paths here are relative to the site root, unlike the absolute URLs of the
        // next sample.
        testDataList.add(new TestCaseData("Internal Static Images", html));

        //
        // 8. External Static Images

        html =
            "You should see a GIF with absolute URL here: <img src=\"http://www.vendor.example/images/vendor_logo.gif\"><br/>" +
            "...a JPEG with absolute URL here: <img src=\"http://www.vendor.example/images/logos/nb-day-200.jpg\"><br/>" +
            "...and a PNG with absolute URL here: <img src=\"http://www.libpng.org/pub/png/images/new-red.png\">.";

        // Index 7. All three sources are absolute URLs on outside hosts.
        testDataList.add(new TestCaseData("External Static Images", html));

        //
        // 9. URLs

        html =
            "You should see an internal (was relative) URL here: <a href=\"/cb/listProjects.spr\">Link to the Projects Tab</a>" +
            "...and an external (was absolute) URL here: <a href=\"http://www.vendor.example\">Link to Vendor dot Example</a>.";

        // Index 8, the last; it mixes a root-relative link and an absolute one.
        testDataList.add(new TestCaseData("URLs", html));
    }

    public void testBasicFormatting() throws Exception {
        // Index 0 matches the first add call in onSetUp.
        TestCaseData testData = (TestCaseData)testDataList.get(0);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        // Only the start of the text is checked, so the title is expected ahead of the body; the
        // body text itself is not compared.
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testI18n() throws Exception {
        // Only validity and the leading title are asserted; whether the non-Latin characters
        // survive is left to inspecting a saved file.
        TestCaseData testData = (TestCaseData)testDataList.get(1);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testPreformatted() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(2);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testUnorderedLists() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(3);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testOrderedLists() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(4);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testTables() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(5);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testInternalStaticImages() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(6);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testExternalStaticImages() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(7);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testUrls() throws Exception {
        TestCaseData testData = (TestCaseData)testDataList.get(8);
        byte[] pdfBytes = exportHtmlToPdf(testData.getTitle(), testData.getHtml());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith(testData.getTitle()));
    }

    public void testCombined() throws Exception {
        // Each sample gets its own h1 heading carrying its title, in list order, under the overall
        // title "Combined"; only that overall title is checked at the start.
        StringBuffer buffer = new StringBuffer();
        Iterator it = testDataList.iterator();
        while (it.hasNext()) {
            TestCaseData testData = (TestCaseData)it.next();
            buffer.append("<h1>" + testData.getTitle() + "</h1>");
            buffer.append(testData.getHtml());
        }
        byte[] pdfBytes = exportHtmlToPdf("Combined", buffer.toString());
        assertValidPdf(pdfBytes);
        String extractedText = extractTextFromPdf(pdfBytes);
        assertTrue(extractedText.startsWith("Combined"));
    }

    /**
     * Thin wrappers that fix the content type; exportHtml derives the temp file suffix from the
     * same value.
     */
    protected byte[] exportHtmlToPdf(String title, String html) throws Exception {
        return exportHtml("application/pdf", title, html);
    }

    protected byte[] exportHtmlToRtf(String title, String html) throws Exception {
        return exportHtml("application/rtf", title, html);
    }

    protected byte[] exportHtml(String contentType, String title, String html) throws Exception {
        // A fresh converter and an in-memory stream are created per call, and the whole document
        // is collected before the bytes are taken.
        HtmlToXslFoConverter converter = new HtmlToXslFoConverter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.export(MockObjectFactory.createHttpServletRequest(), out, null, contentType, title, html);
        byte[] bytes = out.toByteArray();

        if (saveToFile) {
            // Any content type other than application/pdf gets the .rtf suffix; the prefix starts
            // with the current milliseconds, which keeps it above the three-character minimum
            // createTempFile requires.
            File file = File.createTempFile(System.currentTimeMillis() + "-" + title, contentType.equals("application/pdf") ? ".pdf" : ".rtf");
            System.out.println("Writing \"" + contentType + "\" type output to \"" + file.getAbsolutePath() + "\"");
            FileCopyUtils.copy(bytes, file);
        }

        // The bytes are returned whether or not a copy was saved.
        return bytes;
    }

}

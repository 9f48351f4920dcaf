/*
 * Exercises the wiki page export controller from end to end. Each test writes one page of wiki
 * markup that covers one feature: text formatting, international characters, preformatted blocks,
 * lists, tables, images, plugins, charts or interwiki references. It stores the page through the
 * wiki page manager and exports it. Every export goes through export(List, String), which joins
 * the page ids into one comma-separated wikiPageId parameter, adds format, header and footer
 * parameters and calls the controller directly. The tests then require a non-empty body that
 * passes assertValidPdf, and the rendered layout is never inspected. Attachments and project
 * documents that the markup refers to are created by helpers after the page and before the export.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.ExportWikiPageController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Test class for ExportWikiPageController built on AbstractControllerTests, which supplies the
 * populated user, project and artifact fixtures, the wikiPageManager, artifactManager and DAO
 * fields used by the helpers, and assertValidPdf.
 */
public class ExportWikiPageControllerTests extends AbstractControllerTests {
    /**
     * Controller under test, assigned only through setController, so every export call depends on
     * that setter having run before the test method.
     */
    private ExportWikiPageController controller;

    /** When set, each exported document is also written to a temporary file. */
    private boolean saveToFile = false;

    /**
     * Receives the controller instance that export() drives; this class never constructs one
     * itself.
     */
    public void setController(ExportWikiPageController controller) {
        this.controller = controller;
    }

    /**
     * Checks that several pages can be combined into one exported document, with all their ids
     * sent in a single request.
     */
    public void testMultiplePagesExport() throws Exception {
        // Untyped list of page ids; export(List, String) only calls toString on each entry while
        // building the parameter.
        List pages = new ArrayList();

        // Three separate pages are stored first, so the list holds three ids, for example [101,
        // 102, 103], which export turns into the single parameter value 101,102,103.
        pages.add(createWikiPage("Page1 content").getId());
        pages.add(createWikiPage("Page2 content").getId());
        pages.add(createWikiPage("Page3 content").getId());

        // Uses the list overload directly, because exportToPdf accepts only one id.
        MockHttpServletResponse responsePdf = export(pages, "pdf");
        // A positive content length shows that the controller wrote bytes into the mock response;
        // assertValidPdf then checks those same bytes.
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());

    }

    /**
     * Covers italic (''), bold (__), combined bold italic, headings with one to three ! marks and
     * a ---- ruler on one page.
     */
    public void testBasicFormatting() throws Exception {

        // Inside the Java literal each \\\\ becomes two backslash characters in the markup, placed
        // between the sentences that share one markup line, while \n ends the lines for the
        // headings and the ruler.
        String wikiMarkup =
            ( "You should see this text as normal, meaning without any text decoration.\\\\" +
              "''You should see this text as italic.''\\\\" +
              "__You should see this text as bold.__\\\\" +
              "__''You should see this text as bold italic.''__\\\\" +
              "__You should see this text as strong.__\n" +               
              "! You should see this text as heading 1.\n" +
              "!!You should see this text as heading 2.\n" +
              "!!!You should see this text as heading 3.\n" +
              "You should see a horizontal ruler here:\n" +
            "----" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        // Single-page path: exportToPdf wraps the id in a one-item list, so the request carries
        // wikiPageId with just that id.
        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Each sample string from TestObjectFactory is placed between single quotes, so its first and
     * last characters can be told apart from the surrounding text in the output.
     */
    public void testI18n() throws Exception {

        // createWikiPage encodes this whole text as UTF-8 bytes instead of the platform default
        // encoding, so the non-ASCII samples reach the page manager as UTF-8.
        String wikiMarkup =
            ( "You should see English characters here:\\\\'" + TestObjectFactory.createEnglishCharacters()   + "'\n\n" +
              "You should see Chinese characters here:\\\\'"  + TestObjectFactory.createChineseCharacters()   + "'\n\n" +
              "You should see German characters here:\\\\'"   + TestObjectFactory.createGermanCharacters()    + "'\n\n" +
              "You should see Hungarian characters here:\\\\'" + TestObjectFactory.createHungarianCharacters() + "'\n\n" +
              "You should see Japanese characters here:\\\\'" + TestObjectFactory.createJapaneseCharacters() + "'" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        // Only the length and PDF validity are asserted; whether the glyphs actually appear can
        // only be seen by opening a file written with saveToFile switched on.
        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Preformatted block between {{{ and }}}; the second and third lines begin with one and two
     * spaces, so leading whitespace is part of the exported content.
     */
    public void testPreformatted() throws Exception {

        String wikiMarkup =
            ( "You should see preformatted text of 3 lines here:\n" +
              "{{{\n" +
              "This is the first line.\n" +
              " This is the second line with a space char in the first position.\n" +
              "  This is the last line with 2 space chars in the start positions.\n" +
              "}}}" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Unordered list in which the number of * marks gives the depth, reaching three levels under
     * the first item.
     */
    public void testUnorderedLists() throws Exception {

        String wikiMarkup =
            ( "You should see an unordered list of 3 items, with 2 subitems for each, and 3 sub-sub items for the first, here:\n" +
              "* Art Blakey\n" +
              "** A Night in Tunisia\n" +
              "*** Sincerely Diana\n" +
              "*** So Tired\n" +
              "*** Yama\n" +
              "** Moanin'\n" +
              "* John Coltrane\n" +
              "** A Love Supreme\n" +
              "** Blue Train\n" +
              "* Oscar Peterson\n" +
              "** Nighttrain\n" +
            "** Oscar Peterson Plays the Cole Porter Songbook" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Ordered counterpart of testUnorderedLists: # marks give the depth, with the same three-level
     * shape under the first item.
     */
    public void testOrderedLists() throws Exception {

        String wikiMarkup =
            ( "You should see an ordered list of 3 items, with 2 subitems for each, and 3 sub-sub items for the first, here:\n" +
              "# Telemann, Georg Philipp\n" +
              "## Concertos\n" +
              "### Flute\n" +
              "### Oboe\n" +
              "### Violin\n" +
              "## Essercizii Musici\n" +
              "# Bach, Johann Sebastian\n" +
              "## Brandenburg Concertos\n" +
              "## Toccata and Fugue in D minor for Organ\n" +
              "# Handel, George Frideric\n" +
              "## Sonatas for Flute or Recorder and Harpsichord\n" +
            "## Water Music" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Two tables whose rows start with |; the second table's first row uses || cells as its header
     * row.
     */
    public void testTables() throws Exception {

        String wikiMarkup =
            ( "You should see 3x2 table without header here:\n" +
              "|Cell (1,1)|Cell (1,2)|Cell (1,3)\n" +
              "|Cell (2,1)|Cell (2,2)|Cell (2,3)\n" +
              "...and a 2x2 table with header here:\n" +
              "||Column A||Column B\n" +
            "|Cell (1,1)|Cell (2,2)");

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Image references inside [! !] name files attached to the page itself; nosuchjpg.jpg is never
     * attached, so the export must still yield a valid PDF with one reference left unresolved.
     */
    public void testPageAttachmentImages() throws Exception {

        String wikiMarkup =
            ( "You should see a GIF attachment here: [!testgif.gif!]\\\\" +
              "...a JPEG attachment here: [!testjpg.jpg!]\\\\" +
              "...and a PNG attachment here: [!testpng.png!]\\\\" +
            "...and an illegal reference here: [!nosuchjpg.jpg!]." );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        // Order matters: the page must exist first because each attachment takes its DTO as
        // artifact, and all attachments are stored before exportToPdf so the references have
        // content to point at.
        createWikiPageAttachment(wikiPage, "testgif.gif", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testgif.gif"));
        createWikiPageAttachment(wikiPage, "testpng.png", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testpng.png"));
        createWikiPageAttachment(wikiPage, "testjpg.jpg", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testjpg.jpg"));

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Same image set as testPageAttachmentImages, but the references begin with / and name project
     * documents instead of page attachments.
     */
    public void tesDocumentManagerImages() throws Exception {

        String wikiMarkup =
            ( "You should see a GIF from Documents here: [!/testgif.gif!]\\\\" +
              "...a JPEG from Documents here: [!/testjpg.jpg!]\\\\" +
              "...and a PNG from Documents here: [!/testpng.png!]\\\\" +
            "...and an illegal reference here: [!/nosuchjpg.jpg!]." );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        // The documents are created in the page's own project, so the /name references and the
        // documents share one project; nosuchjpg.jpg again has no document behind it.
        createDocument(wikiPage.getProject(), "testgif.gif", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testgif.gif"));
        createDocument(wikiPage.getProject(), "testpng.png", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testpng.png"));
        createDocument(wikiPage.getProject(), "testjpg.jpg", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testjpg.jpg"));

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Images given as absolute URLs; nothing local is created for them, and the test only requires
     * that the export still produces a valid, non-empty PDF.
     */
    public void testExternalImages() throws Exception {

        String wikiMarkup =
            ( "You should see a GIF with absolute URL here: [http://www.vendor.example/images/company_logo.gif]\\\\" +
              "...a JPEG with absolute URL here: [http://www.vendor.example/images/logos/nb-day-200.jpg]\\\\" +
            "...and a PNG with absolute URL here: [http://www.libpng.org/pub/png/images/new-red.png]." );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Depends on the fixture data: it looks up the populated project's reports as the populated
     * user before building any markup.
     */
    public void testReportPlugin() throws Exception {

        // artifact type 5 selects the project's reports
        List reports = ArtifactManager.getInstance().findByProjectAndType(findPopulatedUser(), findPopulatedProject().getId(), new Integer(5));

        // When the populated project has no report, the body is skipped and the test passes
        // without exporting anything.
        if (!reports.isEmpty()) {

            // Embeds the first report found and also id 1234567890, which the markup text calls
            // non-existing, so a single export covers both a resolvable report and one that is not
            // among the found reports.
            String wikiMarkup =
                ("You should see a report result set here:\\\\\n" +
                 "[{ReportPlugin id=" + ((ArtifactDto)reports.get(0)).getId() + "}]\\\\\n" +
                 "...and a non-existing report result set here:\\\\\n" +
                "[{ReportPlugin id=1234567890}]");

            WikiPageDto wikiPage = createWikiPage(wikiMarkup);

            MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
            assertTrue(responsePdf.getContentLength() > 0);
            assertValidPdf(responsePdf.getContentAsByteArray());
        }
    }

    /**
     * The ExcelPlugin src value names a page attachment, so the test stores the spreadsheet under
     * exactly that name, testxls.xls.
     */
    public void testExcelPlugin() throws Exception {

        String wikiMarkup =
            ("You should see an Excel spreadsheet here:\\\\\n" +
             "[{ExcelPlugin src='testxls.xls'}]");

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        // Attached after the page is stored and before the export, following the same order as the
        // image attachment test.
        createWikiPageAttachment(wikiPage, "testxls.xls", getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testxls.xls"));

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Puts horizontal, vertical, directed acyclic, explorer, UML class, sequence and mind map
     * graph plugins on one page, so a single export renders all of them together.
     */
    public void testChartPlugins() throws Exception {

        // The assertions cannot tell which plugin rendered; a failure here only shows that the
        // combined page did not export to a non-empty, valid PDF.
        String wikiMarkup =
              ( "!!Basic\n\n" +
                "!Horizontal graph\n\n" +
                "[{ HorizontalGraphPlugin title='Uses'\n\n" +
                  "(Action class[:color:red]\n\t" +
                    "(ProjectManager[Service layer][:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(ProjectDao[Persistence Layer][:color:#3C78B5][:background:#D8E4F1])\n\t\t" +
                      "(Security[ACL][:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n\t" +
                    "(ArtifactManager[Service layer][:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(ArtifactDao[Persistence Layer][:color:#3C78B5][:background:#D8E4F1]\n\t\t\t" +
                        "(File System[:color:#777777][:background:#DDDDDD])\n\t\t\t" +
                        "(RDBMS[:color:#777777][:background:#DDDDDD])\n\t\t" +
                      ")\n\t\t" +
                      "(Security[ACL][:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n" +
                  ")\n" +
                "}]\n\n" +
                "!Vertical graph\n\n" +
                "[{ VerticalGraphPlugin title='Class Hierarchy'\n\n" +
                  "(BaseDao[Each Dao must extend this][:color:red]\n\t" +
                    "(EntityDao[Persists entities][:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(ArtifactDao[:color:#3C78B5][:background:#D8E4F1]\n\t\t\t" +
                      "(Documents[:color:#777777][:background:#DDDDDD])\n\t\t\t" +
                      "(Wiki pages[:color:#777777][:background:#DDDDDD])\n\t\t" +
                      ")\n\t\t" +
                      "(ProjectDao[:color:#3C78B5][:background:#D8E4F1])\n\t\t" +
                      "(UserDao[:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n\t" +
                    "(TemporalDao[Persists timestamped components][:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(ArtifactSample[:color:#3C78B5][:background:#D8E4F1])\n\t\t" +
                      "(IssueSample[:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n" +
                  ")\n" +
                "}]\n\n" +
                "!Directed acyclic graph\n\n" +
                "[{ DirectedAcyclicGraphPlugin title='Project Steps'\n\n" +
                  "(\n" +
                    "(Separate Tasks[:status:done][:color:#777777][:background:#DDDDDD])\n" +
                    "(Develop Business Core[:depend:Separate Tasks][:color:red])\n" +
                    "(Develop Web Frontend[:depend:Separate Tasks][:status:done][:color:#777777][:background:#DDDDDD])\n" +
                    "(Deploy Components[:depend:Develop Business Core][:depend:Develop Web Frontend][:color:#009900][:background:#DDFFDD])\n" +
                    "(Milestone[:depend:Develop Business Core][:date:2.14.2006])\n" +
                  ")\n" +
                "}]\n\n" +
                "!Explorer graph\n\n" +
                "[{ ExplorerGraphPlugin title='Dependencies'\n\n" +
                  "(My Project[:color:red]\n\t" +
                    "(Microkernel[POJO wiring][:color:#009900][:background:#DDFFDD]\n\t\t" +
                    "(Spring IoC[Lightweight container][:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n\t" +
                    "(Persistence[RDBMS access][:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(Hibernate[ORM mapping][:color:#3C78B5][:background:#D8E4F1]\n\t\t\t" +
                      "(EHCache[Entity caching][:color:#777777][:background:#DDDDDD])\n\t\t" +
                      ")\n\t\t " +
                    "(Spring AOP[Templates and transactions][:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n" +
                  ")\n" +
                "}]\n\n" +
                "!!UML\n\n" +
                "!UML class diagram\n\n" +
                "[{UMLGraphPlugin title='UML Party'\n\n" +
                  "(\n" +
                    "(Order<<interface>>\n\t" +
                    "[add(LineItem item)]\n\t" +
                    "[submit(return succeeded:Boolean)]\n\t" +
                    "[getTotalPrice(return Double)]\n" +
                    ")\n\n" +
                    "(LineItem\n\t" +
                    "[+name:String]\n\t" +
                    "[+price:Double=0]\n\t" +
                    "[getName(return String)]\n\t" +
                    "[getPrice(return Double)]\n" +
                    ")\n\n" +
                    "(Book\n\t" +
                    "[:extends:LineItem]\n" +
                    ")\n\n" +
                    "(Cd\n\t" +
                    "[:extends:LineItem]\n" +
                    ")\n\n" +
                    "(AbstractOrder\n\t" +
                    "[+lineItems:LineItemt#0..*]\n\t" +
                    "[:implements:Order]\n" +
                    ")\n\n" +
                    "(BookOrder\n\t" +
                    "[addBook(in book:Book)]\n\t" +
                    "[:extends:AbstractOrder]\n" +
                    ")\n\n" +
                    "(CdOrder\n\t" +
                    "[addCd(in cd:Cd)]\n\t" +
                    "[:extends:AbstractOrder]\n" +
                    ")\n" +
                  ")\n" +
                "}]\n\n" +
                "!UML sequence diagram\n\n" +
                "[{SequencePlugin title='Sequence'\n\n" +
                  "DisplayUserAction.getUser -> UserPojo {\n\t" +
                    "UserManager.findUserById -> UserPojo {\n\t\t" +
                    "UserDaoImpl.findUserById -> UserPojo {\n\t\t\t\t" +
                    "JDBC.executeQuery -> ResultSet;\n\t\t" +
                    "}\n\t" +
                  "}\n" +
                "}\n" +
                "}]\n\n" +
                "!!Mindmap\n\n" +
                "!Mindmap\n\n" +
                "[{MindMapGraphPlugin title='New version'\n\n" +
                  "(New version[:color:red]\n\t" +
                    "(New features[:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(RDBMS agnostic persistence[Vendor independence][:color:#3C78B5][:background:#D8E4F1]\n\t\t\t" +
                      "(Oracle support[:color:#777777])\n\t\t\t" +
                      "(PostgreSQL support[:color:#777777])\n\t\t" +
                      ")\n\t\t" +
                      "(JCR support[Java Content Repository][:color:#3C78B5][:background:#D8E4F1])\n\t\t" +
                      "(Portlet interface[:color:#3C78B5][:background:#D8E4F1])\n\t" +
                    ")\n\t" +
                    "(Enhanced features[:color:#009900][:background:#DDFFDD]\n\t\t" +
                      "(Reporting[:color:#3C78B5][:background:#D8E4F1]\n\t\t\t" +
                      "(Visuals[Charts and graphs][:color:#777777])\n\t\t\t" +
                      "(Performance improvements[:color:#777777])\n\t\t" +
                    ")\n\t" +
                  ")\n" +
                ")\n" +
              "}]" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Data chart plugins, each with its own body: either named series followed by * point lines,
     * or a :Name|Type header row followed by comma-separated value rows.
     */
    public void testGraphPlugins() throws Exception {

        // As in testChartPlugins, all charts share one page and one export, so the two assertions
        // judge them together rather than one by one.
        String wikiMarkup =
            ( "!Gantt chart\n\n" +
                "[{ GanttChartPlugin title='Development Project Plan' yaxislabel='Phases'\n\n" +
                ":Name|String, Start|Month, End|Month, Percentage Coding\n" +
                "* 'Design', 3-2006, 4-2006, 0.7\n" +
                "* 'Implementation', 4-2006, 6-2006, 0\n" +
                "\n" +
                "Testing\n" +
                "* 'Test case planning', 4-2006, 5-2006, 1.0\n" +
                "\n" +
                "Coding\n" +
                "* 'Integration testing', 5-2006, 6-2006, 0.1\n" +
                "\n" +
                "Testing\n" +
                "* 'Test execution', 6-2006, 8-2006, 0\n" +
                "}]\n\n" +
                "!Pie chart\n\n" +
                "[{ PieChartPlugin title='Unit tests' threed='true'\n\n" +
                "Successful, 22\n" +
                "Failure, 13\n" +
                "Error, 2\n" +
                "}]\n\n" +
                "!Polar chart\n\n" +
                "[{ PolarChartPlugin title='Database Performance Comparison'\n\n" +
                "MySQL\n" +
                "* 60, 290\n" +
                "* 23, -120\n" +
                "* -45, 90\n" +
                "\n" +
                "PostgreSQL\n" +
                "* -10, 200\n" +
                "* -12, -30\n" +
                "* 13, 140\n" +
                "}]\n\n" +
                "!Scatter plot chart\n\n" +
                "[{ ScatterPlotChartPlugin title='System downtime'\n\n" +
                "Accounting\n" +
                "* 10, 20\n" +
                "* 22, 30\n" +
                "* 33, 45\n" +
                "\n" +
                "Reporting\n" +
                "* 60, 10\n" +
                "* 23, 42\n" +
                "* 45, 29\n" +
                "}]\n\n" +
                "!Stacked area chart\n\n" +
                "[{ StackedXYAreaChartPlugin title='Issues Over Time' legend='true'\n\n" +
                ":Date|Day|MM/dd/yyyy,Blocking,Critical,Minor,Cosmetic\n" +
                "03/22/2006,9,17,13,16\n" +
                "03/23/2006,4,8,14,19\n" +
                "03/24/2006,7,11,11,12\n" +
                "03/25/2006,5,6,11,6\n" +
                "03/28/2006,0,1,6,3\n" +
                "}]\n\n" +
                "!Time series chart\n\n" +
                "[{ TimeSeriesChartPlugin title='Contributors Over Time'\n\n" +
                "Programmers\n" +
                "* 10/7/2006, 22\n" +
                "* 12/6/2006, 30\n" +
                "* 11/1/2006, 49\n" +
                "\n" +
                "Managers\n" +
                "* 10/9/2006, 2\n" +
                "* 12/13/2006, 4\n" +
                "* 11/8/2006, 2\n" +
                "\n" +
                "Testers\n" +
                "* 10/3/2006, 3\n" +
                "* 12/22/2006, 8\n" +
                "* 11/7/2006, 12\n" +
                "}]\n\n" +
                "! Area chart\n\n" +
                "[{ XYAreaChartPlugin title='Commits By Team'\n\n" +
                "Team A\n" +
                "* 10, 20\n" +
                "* 12, 30\n" +
                "* 13, 45\n" +
                "* 40, 10\n" +
                "\n" +
                "Team B\n" +
                "* 60, 10\n" +
                "* 23, 12\n" +
                "* 45, 50\n" +
                "}]\n\n" +
                "!Line chart\n\n" +
                "[{ XYLineChartPlugin title='System Response Time'\n\n" +
                "Queries\n" +
                "* 10, 20\n" +
                "* 20, 30\n" +
                "* 30, 45\n" +
                "\n" +
                "Report Generator\n" +
                "* 10, 40\n" +
                "* 20, 20\n" +
                "* 30, 10\n" +
                "}]\n\n" +
                "!Step area chart\n\n" +
                "[{ XYStepAreaChartPlugin title='Lines-of-Code Over Weeks'\n\n" +
                "LOC\n" +
                "* 1, 7545\n" +
                "* 2, 8987\n" +
                "* 3, 7788\n" +
                "* 4, 8544\n" +
                "* 5, 10344\n" +
                "}]\n\n" +
                "!Bar chart\n\n" +
                "[{ BarChartPlugin title='Number-of-classes By Package' threed=true orientation=horizontal\n\n" +
                ":Package|String, Classes\n" +
                "persistence, 32\n" +
                "remoting, 16\n" +
                "utils, 23\n" +
                "}]\n\n" +
                "!Stacked bar chart\n\n" +
                "[{ StackedBarChartPlugin title='Issues By Version' threed=true orientation=horizontal\n\n" +
                ":Version|String, 0.7-pre, 0.9-rc1, 1.0-final\n" +
                "Fatal, 10, 6, 1\n" +
                "Major, 23, 11, 4\n" +
                "Minor, 15, 3, 6\n" +
                "}]\n\n" +
                "!Waterfall chart\n\n" +
                "[{ WaterfallChartPlugin title='Timeframes'\n\n" +
                ":Phase|String, Requirements Capture, Analysis, Design, Implementation, Testing, Total\n" +
                "Manweeks, 1, 2, 4, 3, 2, 13\n" +
                "}]\n\n" +
                "!Multiple pie chart\n\n" +
                "[{ MultiplePieChartPlugin title='Number of classes' legend='false' height=400\n\n" +
                ":Country|String, V1, V2, V3\n" +
                "Abstract, 7, 7, 4\n" +
                "Interface, 5, 9, 3\n" +
                "Concrete, 15, 26, 22\n" +
                "}]\n\n" +
                "!Bubble chart\n\n" +
                "[{ BubbleChartPlugin title='Bubble Chart' seriespaint='red,orange'\n\n" +
                "Norway, 10, 10\n" +
                "*3, 4, 2\n" +
                "*4, 5, 2.5\n" +
                "*5, 6, 2.7\n" +
                "\n" +
                "France, 15, 15\n" +
                "* 1, 14, 5\n" +
                "* 3, 12, 7\n" +
                "* 2, 11, 8\n" +
                "}]\n\n" +
                "!Spider web\n\n" +
                "[{ SpiderWebChartPlugin title='Radar Plot' direction='clockwise' webfilled='true'\n" +
                "   headpercent='0.02' axislabelgap='0.1' interiorgap='0.2'\n\n" +
                ":Country|String, Value, Angle, Height, Weight, Coverage\n" +
                "Italy, 10, 10, 40, 30, 50\n" +
                "Norway, 20, 50, 3, 66, 76\n" +
                "France, 15, 100, 20, 56, 100\n" +
                "\n" +
                "}]" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Covers external URLs, internal CB: paths and interwiki prefixes, each once plainly and once
     * with an alias written before |.
     */
    public void testReferences() throws Exception {

        // Most ids come from the populated fixtures, so those references point at stored entities;
        // FTC and SRC use the fixed id 123, which is not looked up anywhere.
        String wikiMarkup =
            ( "You should see an external URL reference here: [http://www.vendor.example]\\\\\n" +
              "...an aliased external URL reference here: [My external website|http://www.vendor.example]\\\\\n" +
              "...an internal URL reference here: [CB:/history.do]\\\\\n" +
              "...and an aliased internal URL reference here: [My navigation history|CB:/history.do]\\\\\n" +              
              "...a PROJ interwiki reference here: [PROJ:" + findPopulatedProject().getId() + "]\\\\\n" +
              "...an aliased PROJ interwiki reference here: [My project|PROJ:" + findPopulatedProject().getId() + "]\\\\\n" +
              "...a DIR interwiki reference here: [DIR:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...an aliased DIR interwiki reference here: [My directory|DIR:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...a DOC interwiki reference here: [DOC:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...an aliased DOC interwiki reference here: [My document|DOC:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...a NOTES interwiki reference here: [NOTES:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...an aliased NOTES interwiki reference here: [My wiki notes|NOTES:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...a WIKIPAGE interwiki reference here: [WIKIPAGE:" + findPopulatedProjectWikiPage().getId() + "]\\\\\n" +
              "...an aliased WIKIPAGE interwiki reference here: [My wiki page|WIKIPAGE:" + findPopulatedProjectWikiPage().getId() + "]\\\\\n" +
              "...a TRACKER interwiki reference here: [TRACKER:" + findPopulatedTracker().getId() + "]\\\\\n" +
              "...an aliased TRACKER interwiki reference here: [My tracker|TRACKER:" + findPopulatedTracker().getId() + "]\\\\\n" +
              "...a TASK interwiki reference here: [TASK:" + findPopulatedTrackerItem().getId() + "]\\\\\n" +
              "...an aliased TASK interwiki reference here: [My task|TASK:" + findPopulatedTrackerItem().getId() + "]\\\\\n" +
              "...a REPORT interwiki reference here: [REPORT:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...an aliased REPORT interwiki reference here: [My report|REPORT:" + findPopulatedArtifact().getId() + "]\\\\\n" +
              "...a FORUM interwiki reference here: [FORUM:" + findPopulatedForum().getId() + "]\\\\\n" +
              "...an aliased FORUM interwiki reference here: [My forum|FORUM:" + findPopulatedForum().getId() + "]\\\\\n" +
              "...a FTC interwiki reference here: [FTC:123]\\\\\n" +
              "...an aliased FTC interwiki reference here: [My forum topic|FTC:123]\\\\\n" +
              "...a SRC interwiki reference here: [SRC:123]\\\\\n" +
              "...an aliased SRC interwiki reference here: [My source code|SRC:123]\\\\\n" +
              "...a USER interwiki reference here: [USER:" + findPopulatedUser().getId() + "]\\\\\n" +
            "...an aliased USER interwiki reference here: [My user account|USER:" + findPopulatedUser().getId() + "]" );

        WikiPageDto wikiPage = createWikiPage(wikiMarkup);

        MockHttpServletResponse responsePdf = exportToPdf(wikiPage.getId());
        assertTrue(responsePdf.getContentLength() > 0);
        assertValidPdf(responsePdf.getContentAsByteArray());
    }

    /**
     * Shortcut used by every single-page test: exports one page in PDF format.
     */
    protected MockHttpServletResponse exportToPdf(Integer wikiPageId) throws Exception {
        return export(wikiPageId, "pdf");
    }

   /**
    * RTF counterpart of exportToPdf; the format string goes to the controller unchanged as the
    * format parameter.
    */
   protected MockHttpServletResponse exportToRtf(Integer wikiPageId) throws Exception {
        return export(wikiPageId, "rtf");
    }

    /**
     * Wraps one id in a single-item list, so the single-page and multi-page exports share one
     * request builder.
     */
    protected MockHttpServletResponse export(Integer wikiPageId, String format) throws Exception {
        return export(PersistenceUtils.createSingleItemList(wikiPageId), format);
    }

    /**
     * Builds the export request, sends it straight to the controller and returns the mock response
     * that holds the exported bytes.
     */
    protected MockHttpServletResponse export(List wikiPageIdList, String format) throws Exception {
        // The request carries the populated user, the same user that createWikiPage uses to store
        // the pages being exported.
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        // The export is requested as a GET, and every input is added below as a request parameter.
        request.setMethod("GET");
        // Joins the ids with commas, prepending a comma only once the buffer is non-empty: [5, 9,
        // 12] gives 5,9,12 with no leading or trailing comma, and an empty list gives an empty
        // string.
        StringBuffer idList = new StringBuffer();
        for (Iterator it = wikiPageIdList.iterator(); it.hasNext(); ) {
            idList.append(((idList.length() != 0) ? "," : "") + it.next().toString());
        }

        // wikiPageId holds the whole comma-separated list as one parameter value, not one value
        // per id.
        request.addParameter("wikiPageId", idList.toString());
        request.addParameter("format", format);
        // Every export sends these fixed header and footer texts, so no test runs without them.
        request.addParameter("footer", "SAMPLE FOOTER TEXT");
        request.addParameter("header", "SAMPLE HEADER TEXT");
        // Called directly on the controller without any dispatcher in between; the mock response
        // collects whatever the controller writes.
        ModelAndView mav = controller.handleRequest(request, response);

        // The test expects null, meaning no view is returned and the document has to be in the
        // response body itself.
        assertNull(mav);

        // Optional output controlled by saveToFile, which is off by default, so normal runs write
        // no files.
        if (saveToFile) {

            // The millisecond prefix keeps file names apart across runs, and the suffix reuses the
            // requested format, so an rtf export ends in .rtf; createTempFile also inserts its own
            // random part between the prefix and the suffix.
            final File pdfFile = File.createTempFile(System.currentTimeMillis() + "-WikiPageExport", "." + format);
            System.out.println("Writing PDF to \"" + pdfFile.getAbsolutePath() + "\"");
            // Copies the whole response body as it is; the response is still returned afterwards
            // for the caller's assertions.
            FileCopyUtils.copy(response.getContentAsByteArray(), pdfFile);
        }

        return response;
    }

    /**
     * Creates and stores a wiki page whose content is the given markup, acting as the populated
     * user; the manager's checked exceptions pass straight to the calling test.
     */
    protected WikiPageDto createWikiPage(String wikiMarkup) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, UnsupportedEncodingException, IllegalArgumentException, ChangeVetoedException {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        // Starts from the factory's default page and only overrides the project, so every page
        // created here lands in the populated project.
        WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
        wikiPage.setProject(findPopulatedProject());

        // The markup goes in as a UTF-8 byte stream inside ActionData, together with a description
        // text and the mock request built above.
        wikiPageManager.create(findPopulatedUser(),
                               wikiPage,
                               new ActionData("Creating test page",
                                              "W",
                                              new ByteArrayInputStream(wikiMarkup.getBytes("UTF-8")),
                                              request));
        // Returns the same instance that was passed to create; the tests call getId on it, so they
        // rely on create setting the id on this object.
        return wikiPage;
    }

    /**
     * Stores a file as a comment of the given page: the comment holds the file name and the
     * submitter, and the bytes are saved separately as its blob.
     */
    protected WikiPageCommentDto createWikiPageAttachment(WikiPageDto wikiPage, String filename, InputStream in) {
        final WikiPageCommentDto wikiPageComment = TestObjectFactory.createWikiPageComment();
        // setArtifact links the comment to the page, and the file name is the name that the tests'
        // [!name!] and src= references use.
        wikiPageComment.setArtifact(wikiPage);
        wikiPageComment.setFilename(filename);
        wikiPageComment.setSubmitter(findPopulatedUser());
        // The comment is created before its content is saved, and saveArtifactCommentBlob then
        // receives that comment object to store the blob under.
        wikiPageCommentDao.create(wikiPageComment);

        // Wraps the caller's stream in a BinaryStreamDto; the tests pass a fresh resource stream
        // for each call and do not use it again.
        final BinaryStreamDto binaryStream = BinaryStreamDtoHelper.createFromStream(in);

        binaryContentDao.saveArtifactCommentBlob(wikiPageComment, binaryStream);

        return wikiPageComment;
    }

    /**
     * Creates a project document named after the file, using the stream as its content, and
     * returns the artifact DTO.
     */
    protected ArtifactDto createDocument(ProjectDto project, String filename, InputStream in) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        final ArtifactDto artifact = TestObjectFactory.createArtifact();
        artifact.setProject(project);
        artifact.setName(filename);

        // Acts as the project's creator instead of the populated user and passes a null request in
        // ActionData, unlike createWikiPage.
        artifactManager.create(project.getCreatedBy(), artifact, new ActionData("Creating test document", "W", in, null));
        return artifact;
    }
}

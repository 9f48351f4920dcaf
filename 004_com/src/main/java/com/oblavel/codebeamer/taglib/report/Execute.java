package com.oblavel.codebeamer.taglib.report;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.report.MergedTrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.Report;
import com.oblavel.codebeamer.servlet.report.ReportColumn;
import com.oblavel.codebeamer.servlet.report.ReportQuery;
import com.oblavel.codebeamer.servlet.report.TrackerReportQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.xml.sax.SAXException;

/**
 * Custom tag to execute reports
 */
public class Execute extends TagSupport {

    private static final Logger log = Logger.getLogger(Execute.class);

    /** URL Parameter for the current page in a list */
    public static final String PAGE_NO = "page-";

    /** URL Parameter for the page size */
    public static final String PAGE_SIZE = "pagesize";

    /** Minimum page size of the report */
    public static final int MIN_PAGE_SIZE = 15;

    /** Maximum page size of the report */
    public static final int MAX_PAGE_SIZE = 500;

    /** Internal id to decide which document to get */
    private Integer doc_id = null;

    /** The revision of the document */
    private Integer revision = null;

    /**
     * Gets the document body, parses it and stores in the pageContext, so the results can be displayed!<br/>
     * This method is called internally
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            process(pageContext.getOut());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JspException(e.getMessage());
        }


        return super.doStartTag();
    }

    /**
     * Get the document, parse it into report attributes
     *
     * @param out Ignored at the moment
     *
     * @throws IOException If an IO error occurred
     * @throws SAXException If an XML parsing error occurred
     */
    private void process(JspWriter out) throws IOException, SAXException {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        final UserDto user = (UserDto) request.getUserPrincipal();

        final ArtifactManager artifactManager = ArtifactManager.getInstance();
        final ArtifactRevision<ArtifactDto> found = artifactManager.findRevision(user, doc_id, revision);
        // A missing or inaccessible revision and a non-report artifact take the same warning
        // branch below.
        final ArtifactDto doc = (found != null ? found.getDto() : null);
        // type id 5: report artifact
        if (doc != null && doc.getTypeId().intValue() == 5) {
            final BinaryStreamDto definition = artifactManager.getContent(user, found, ArtifactManager.SILENTLY);
            final InputStream inputStream = definition != null ? definition.getInputStream() : null;
            if (inputStream != null) {
                final Report report = new Report(new InputStreamReader(inputStream, "UTF-8"), MergedTrackerReportQuery.class);

                // clean task list navigation
                NavigationList taskNavigationList = (NavigationList) pageContext.getSession().getAttribute("taskNavigationList");
                if (taskNavigationList == null) {
                    taskNavigationList = new NavigationList();
                    pageContext.getSession().setAttribute("taskNavigationList", taskNavigationList);
                } else {
                    taskNavigationList.clear();
                }

                // Queries are numbered from 1; request parameters "page-N", "sort-N" and "dir-N"
                // address the Nth query.
                int i = 1;
                for (ReportQuery query : report.getQueries()) {
                    // Assumes every query parsed with MergedTrackerReportQuery is a
                    // TrackerReportQuery; otherwise a ClassCastException reaches doStartTag.
                    TrackerReportQuery rq = (TrackerReportQuery) query;

                    // Page size is clamped to 15..500 and defaults to 200 for merged reports, 50
                    // otherwise; e.g. "pagesize=5" gives 15, "pagesize=abc" gives 50.
                    int pageSize = Math.max(MIN_PAGE_SIZE,
                            Math.min(MAX_PAGE_SIZE, NumberUtils.toInt(request.getParameter(PAGE_SIZE), (report.isMerged() ? 200 : 50))));
                    // Non-numeric or values below 1 become page 1.
                    int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(PAGE_NO + i), 1));

                    // An empty page carrying only number, size and sort; rows are not loaded here.
                    final PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize, (List<TrackerItemDto>) Collections.EMPTY_LIST, 0);

                    final String sortCriterion = StringUtils.trimToNull(request.getParameter("sort-" + i));
                    if (sortCriterion != null) {
                        page.setSortCriterion(sortCriterion);
                        // Any direction other than "desc" (ignoring case), including none, sorts
                        // ascending.
                        page.setSortDirection(StringUtils.equalsIgnoreCase(request.getParameter("dir-" + i), "desc") ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
                    }

                    rq.setUser(user);
                    rq.setPage(page);

                    i++;
                }

                pageContext.setAttribute("report", report);
                pageContext.setAttribute("reportQueries", report.getQueries());

                // A merged report's columns are read from its first query, so that query must have
                // selected columns.
                if (report.isMerged()) {
                    List<ReportQuery> queries = report.getQueries();
                    if (queries != null && !queries.isEmpty()) {
                        List<ReportColumn> selectedColumns = queries.get(0).getSelectedColumns();
                        if (selectedColumns == null || selectedColumns.size() < 1) {
                            log.error("Report (id: " + doc_id + ") doesn't have any selected columns.");
                        }
                    } else {
                        log.error("No query is available");
                    }
                }

                // 51: report request type in the history
                History.add(user, 51, doc.getId(), revision, doc.getProject() != null ? doc.getProject().getId() : null);
            } else {
                log.warn("Report " + found + " has no body !");
            }
        } else {
            log.warn("Document id=" + doc_id + " is not a report or not accessible for user " + user);
        }
    }

    /**
     * sets internal id to decide which document to get
     *
     * @param docId container document id
     */
    public void setDoc_id(Integer docId) {
        this.doc_id = docId;
    }

    /**
     * Set the document revision id, if null then it will be the head revision.
     *
     * @param revision Document revision id. If null then use the HEAD.
     */
    public void setRevision(Integer revision) {
        // Zero and negative revisions are normalised to null, which means the head revision.
        this.revision = (revision == null || revision <= 0 ? null : revision);
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        super.release();
        init();
    }

    /** Reset this tag */
    private void init() {
        // Only doc_id is reset; revision survives release and carries over to the next reuse of
        // this tag instance.
        doc_id = null;
    }
}

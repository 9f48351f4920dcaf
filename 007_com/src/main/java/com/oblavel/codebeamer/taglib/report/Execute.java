/*
 * Renders nothing itself but prepares a stored report for the page. It loads the requested
 * revision of a document for the requesting user and, only when the document has type id 5 and a
 * content stream, parses that stream as UTF-8 into a Report built with merged tracker queries.
 * Each query then gets the user and an empty page that carries only the page number, page size and
 * sort settings, taken from request parameters indexed by the query's 1-based position. The report
 * and its queries are stored as page attributes and a history entry is recorded; every other
 * outcome only logs a warning.
 */
package com.oblavel.codebeamer.taglib.report;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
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

public class Execute extends TagSupport {
    private static final Logger log = Logger.getLogger(Execute.class);

    /**
     * Prefix for the per-query page number parameter: the first query reads "page-1", the second
     * "page-2", and so on.
     */
    public static final String PAGE_NO = "page-";
    public static final String PAGE_SIZE = "pagesize";

    /**
     * Bounds applied to any requested page size, whether it comes from the request or from the
     * default.
     */
    public static final int MIN_PAGE_SIZE = 15;
    public static final int MAX_PAGE_SIZE = 500;

    private Integer doc_id = null;
    private Integer revision = null;

    @Override
    public int doStartTag() throws JspException {
        try {
            // Any failure in process, including a parse error or a failed cast, is logged with its
            // stack trace and then rethrown as a JspException that carries only the message.
            process(pageContext.getOut());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JspException(e.getMessage());
        }
        // TagSupport's default is SKIP_BODY, so the tag body is never evaluated.
        return super.doStartTag();
    }

    private void process(final JspWriter out) throws IOException, SAXException {
        final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        final UserDto user = (UserDto)request.getUserPrincipal();

        final ArtifactManager artifactManager = ArtifactManager.getInstance();
        final ArtifactRevision<ArtifactDto> found  = artifactManager.findRevision(user, doc_id, revision);

        final ArtifactDto doc = found != null ? found.getDto() : null;
        // A missing or inaccessible document, or one whose type id is not 5, sets no attributes
        // and adds no history entry.
        if (doc != null && doc.getTypeId().intValue() == 5) {
            final BinaryStreamDto content = artifactManager.getContent(user, found, ArtifactManager.SILENTLY);
            final InputStream inputStream = content != null ? content.getInputStream() : null;
            if (inputStream != null) {

                final Report report = new Report(new InputStreamReader(inputStream, "UTF-8"), MergedTrackerReportQuery.class);

                int i = 1;
                for (ReportQuery query : report.getQueries()) {
                    // The cast requires every parsed query to be a TrackerReportQuery; any other
                    // type throws and surfaces through doStartTag.
                    final TrackerReportQuery rq = (TrackerReportQuery)query;
                    // The single pagesize parameter applies to every query. Absent or non-numeric
                    // gives 200 for merged reports and 50 otherwise; "10" is raised to 15 and
                    // "1000" is lowered to 500.
                    int pageSize = Math.max(MIN_PAGE_SIZE, Math.min(MAX_PAGE_SIZE, NumberUtils.toInt(request.getParameter(PAGE_SIZE), report.isMerged() ? 200 : 50)));
                    // A missing, non-numeric, zero or negative page number becomes 1.
                    int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(PAGE_NO + i), 1));

                    // The page starts with no items and a total of 0.
                    final PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize, Collections.EMPTY_LIST, 0);

                    // A blank sort parameter leaves the page unsorted. Only a "dir-N" value equal
                    // to "desc", in any case, sorts descending; any other value sorts ascending.
                    String sortCriterion = StringUtils.trimToNull(request.getParameter("sort-" + i));
                    if (sortCriterion != null) {
                        page.setSortCriterion(sortCriterion);
                        page.setSortDirection(StringUtils.equalsIgnoreCase(request.getParameter("dir-" + i), "desc") ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
                    }

                    rq.setUser(user);
                    rq.setPage(page);
                    i++;
                }

                // The two-argument setAttribute stores these in page scope.
                pageContext.setAttribute("report", report);
                pageContext.setAttribute("reportQueries", report.getQueries());

                // For merged reports only the first query's selected columns are checked. A
                // missing check result is logged and the report is still exposed.
                if (report.isMerged()) {
                    final List<ReportQuery> queries = report.getQueries();
                    if (queries != null && !queries.isEmpty()) {
						final List<ReportColumn> selectedColumns = queries.get(0).getSelectedColumns();
                        if (selectedColumns == null || selectedColumns.size() < 1) {
                            log.error("Report (id: " + doc_id + ") doesn't have any selected columns.");
                        }
                    } else {
                        log.error("No query is available");
                    }
                }
                // The project id is null when the document has no project; the revision may be
                // null after setRevision normalises it.
                History.add(user, 51, doc.getId(), revision, doc.getProject() != null ? doc.getProject().getId() : null);
            } else {
                log.warn("Report " + found  + " has no body !");
            }
        } else {
            log.warn("Document id=" + doc_id + " is not a report or not accessible for user " + user);
        }
    }

    public void setDoc_id(Integer docId) {
        this.doc_id = docId;
    }

    public void setRevision(Integer revision) {
        // Null, zero and negative revisions are all stored as null before being passed to
        // findRevision.
        this.revision = revision != null && revision.intValue() > 0 ? revision : null;
    }

    @Override
    public void release() {
        super.release();
        init();
    }

    private void init() {
        this.doc_id = null;
    }
}

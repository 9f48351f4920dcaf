package com.oblavel.codebeamer.taglib.report;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.report.MergedTrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.Report;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * Custom tag to print report details
 */
public class Info extends TagSupport {

    /**
     * Logs under the Execute logger name.
     */
    private static final Logger log = Logger.getLogger(Execute.class);

    /** Internal id to decide which document to get */
    private Integer doc_id = null;

    /** The revision of the document */
    private Integer revision = null;

    /** Name of attribute, which will store the result as the instance of ArtifactDto */
    private String var = null;

    /** Name of attribute, which will store the result as the instance of all reference options */
    private String refTypeVar = null;

    /**
     * Scope of attributes with the two attribute predefined above
     * Default is page scope.
     */
    private String scope = null;

    /**
     * Gets the document body, parses it partially and stores in the pageContext, so only the specificed info parameters
     * can be displayed.
     *
     * @return Always returns with SKIP_BODY
     */
    @Override
    public int doStartTag() throws JspException {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        final UserDto user = (UserDto) request.getUserPrincipal();

        final ArtifactManager artifactManager = ArtifactManager.getInstance();
        final ArtifactRevision<ArtifactDto> found = artifactManager.findRevision(user, doc_id, revision);
        final ArtifactDto doc = (found != null ? found.getDto() : null);
        // type id 5: report artifact
        if (doc != null && doc.getTypeId().intValue() == 5) {
            final BinaryStreamDto definition = artifactManager.getContent(user, found, ArtifactManager.SILENTLY);
            final InputStream inputStream = (definition != null ? definition.getInputStream() : null);
            if (inputStream != null) {
                // Parse and lookup failures are only logged, so the report attributes may be
                // absent while var is still set.
                try {
                    final Report report = new Report(new InputStreamReader(inputStream, "UTF-8"), MergedTrackerReportQuery.class);
                    // A null scope falls back to page scope.
                    pageContext.setAttribute("report", report, Util.getScope(scope));
                    pageContext.setAttribute("reportQueries", report.getQueries(), Util.getScope(scope));

                    if (refTypeVar != null) {
                        List<LabelValueBean> refTypes = new ArrayList<LabelValueBean>(TrackerManager.getInstance().getReferenceTypes(user, request.getLocale(), report.getTrackerIds(), false, true, "issue.references.all.label").keySet());
                        if (refTypes.size() > 0) {
                            // The first reference type is dropped, so the stored list has one
                            // element fewer.
                            refTypes = refTypes.subList(1, refTypes.size());
                        }

                        pageContext.setAttribute(refTypeVar, refTypes, Util.getScope(scope));
                    }
                } catch (Exception ex) {
                    //we won't be so critical. Just log a warning and let callers deal with it
                    log.warn("Report " + found + " has an invalid body !", ex);
                }
            } else {
                log.warn("Report " + found + " has no body !");
            }
            
            if (var != null) {
                pageContext.setAttribute(var, doc, Util.getScope(scope));
            }
        } else {
            log.warn("Document id=" + doc_id + " is not a report or not accessible for user " + user);
        }

        return super.doStartTag();
    }

    /**
     * Sets internal id to decide which document to get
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
        this.revision = (revision == null || revision <= 0 ? null : revision);
    }

    /**
     * Name of attribute, which will store the report ArtifactDto result as the instance of ArtifactDto
     * The other report objects can be accessed through this object only.
     *
     * @param var Name of variable
     */
    public void setVar(String var) {
        this.var = var;
    }

    /**
     * Name of attribute, which will store the report referenceTypes result as a List of label value objects
     * Please note that the returned list will have one element less than the returned list from getReferenceTypes,
     * because this method drops the first item.
     *
     * <p><b>Note:</b></p>
     * If not set then the reference types will not be stored.
     *
     * @param var The name of attribute, which will store the list of all reference options
     */
    public void setRefTypes(String var) {
        refTypeVar = var;
    }

    /**
     * Scope of attributes with the two attribute predefined above
     * Default is page scope.
     *
     * @param scope
     */
    public void setScope(String scope) {
        // Throws NullPointerException if scope is null.
        this.scope = scope.trim();
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        super.release();
        init();
    }

    /** Reset this tag */
    private void init() {
        doc_id = null;
        revision = null;
        var = null;
        refTypeVar = null;
        scope = null;
    }
}

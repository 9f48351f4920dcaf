/*
 * Exposes a stored report and its metadata to a JSP without running any queries. It looks up the
 * requested revision of the document for the requesting user and, only when that revision has type
 * id 5, parses its UTF-8 content into a Report. The report and its queries are stored under fixed
 * names, and optionally a list of reference types for the report's trackers is stored too. Scope
 * names are resolved through JSTL's Util.getScope, and the document itself is exposed under var
 * whenever the type check passes.
 */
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
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * Retrieves the information of a report (document id).
 *
 */
public class Info extends TagSupport {

	private static final Logger log = Logger.getLogger(Execute.class);

	private Integer doc_id = null;

	private Integer revision = null;

	private String var = null;

	private String refTypeVar = null;

	private String scope = null;


	@Override
	public int doStartTag() throws JspException {
		final HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
		final UserDto user = (UserDto)request.getUserPrincipal();

		final ArtifactManager artifactManager = ArtifactManager.getInstance();

		final ArtifactRevision<ArtifactDto> found  = artifactManager.findRevision(user, doc_id, revision);
		ArtifactDto doc = found != null ? found.getDto() : null;
		// A missing document, or one with a type id other than 5, only logs a warning and sets
		// none of the variables.
		if (doc != null && doc.getTypeId().intValue() == 5) {
			final BinaryStreamDto content = artifactManager.getContent(user, found, ArtifactManager.SILENTLY);
			InputStream inputStream = content != null ? content.getInputStream() : null;

			if (inputStream != null) {
				try {
					Report report = new Report(new InputStreamReader(inputStream, "UTF-8"), MergedTrackerReportQuery.class);
					pageContext.setAttribute("report", report, Util.getScope(scope));
					pageContext.setAttribute("reportQueries", report.getQueries(), Util.getScope(scope));

					if (refTypeVar != null) {
						// The reference types are the key set of the map returned for the report's
						// tracker ids. Those keys are copied into a list so that the first one can
						// be cut off.
						List<LabelValueBean> refTypes = new ArrayList<LabelValueBean>(TrackerManager.getInstance().getReferenceTypes(user, request.getLocale(), report.getTrackerIds(),
							false, EnumSet.allOf(TrackerManager.SpecialTrackerFilter.class), "issue.references.all.label").keySet());

						// Three keys leave two entries, and a single key leaves an empty list.
						if (refTypes.size() > 0) { // Skip "All" ref type
							refTypes = refTypes.subList(1, refTypes.size());
						}

						pageContext.setAttribute(refTypeVar, refTypes, Util.getScope(scope));
					}
				} catch (Exception ex) {
					log.warn("Report " + found  + " has an invalid body !", ex);
				}
			} else {
				log.warn("Report " + found  + " has no body !");
			}
			// The document is exposed even when its body is missing or fails to parse, so pages
			// can still show its details.
			if (var != null) {
				pageContext.setAttribute(var, doc, Util.getScope(scope));
			}
		} else {
			log.warn("Document id=" + doc_id + " is not a report or not accessible for user " + user);
		}
		return super.doStartTag();
	}

	public void setDoc_id(Integer doc_id) {
		this.doc_id = doc_id;
	}

	public void setRevision(Integer revision) {
		// Null, zero and negative revisions are all stored as null before being passed to
		// findRevision.
		this.revision = revision != null && revision.intValue() > 0 ? revision : null;
	}

	public void setVar(String var) {
		this.var = var;
	}

    /**
     * Set the variable name for the reference types.
     * @param var
     */
    public void setRefTypes(String var) {
    	this.refTypeVar = var;
	}

	public void setScope(String scope) {
		this.scope = scope.trim();
	}

	@Override
	public void release() {
		super.release();
		init();
	}

	/**
	 * Clears every attribute so that a pooled tag instance does not carry values into its next
	 * use.
	 */
	private void init() {
		this.doc_id = null;
		this.revision = null;
		this.var = null;
		this.refTypeVar = null;
		this.scope = null;
	}
}

/*
 * Chooses the Struts forward for one step of a report form based on which submit button was
 * pressed. It first marks the page as documents or queries depending on whether the form carries a
 * directory id. On cancel it releases the user's soft lock on the report and, when a directory id
 * is present, redirects there. In all other cases it copies the request parameters into request
 * attributes and resolves the chosen forward name, falling back to "success".
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.manager.ArtifactManager;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportStepAction extends Action {
	private static final Logger log = Logger.getLogger(ReportStepAction.class);
		
	public ActionForward execute (ActionMapping mapping,
	                              ActionForm form,
	                              HttpServletRequest request,
	                              HttpServletResponse response)
	throws Exception {

		AddUpdateTrackerReportForm report = (AddUpdateTrackerReportForm) form;
		String forwarder = "success";
		
		// A non-null directory id means the report lives under documents; without one it is shown
		// as a query.
		request.setAttribute("module", report.getDir_id() != null ? "docs" : "queries");
		request.setAttribute("moduleCSSClass", report.getDir_id() != null ? "documentsModule" : "reportModule");
		
		/* Cancel button ? */
		if (isCancelled(request)) {
			forwarder = "cancel";
			
			if (report.getDoc_id() != null) {
				try {
					// Unlock failures are only logged, so cancelling still goes ahead even if the
					// lock cannot be released.
					ArtifactManager.getInstance().unlock(report.getUser(), Integer.valueOf(report.getDoc_id()), false);
				}
				catch(Throwable ex) {						
					log.warn("Releasing soft lock of " + report.getUser() + " on report #" + report.getDoc_id() + " failed", ex);
				}	
			}	
			
			if (report.getDir_id() != null) {
				// This redirect returns early, skipping the parameter copy and the forward lookup
				// below.
				return new ActionForward("/dir/" + report.getDir_id(), true);
			}
		}
		else if (request.getParameter("PREVIOUS") != null ) {
			forwarder = "previous";
		}
		else if (request.getParameter("NEXT") != null) {
			forwarder = "next";
		}
		else if (request.getParameter("DETAILS") != null) {
			forwarder = "details";
		}
		else if (request.getParameter("INFO") != null) {
			forwarder = "info";
		}
		else if (request.getParameter("ITEMFILTER") != null) {
			forwarder = "filter";
		}
		else if (request.getParameter("SHORT") != null) {
			forwarder = "short";
		}
		else if (request.getParameter("LONG") != null) {
			forwarder = "long";
		}
		else if (request.getParameter("BROWSE") != null) {
			forwarder = "browse";
		}
		else if (request.getParameter("DELETE") != null) {
			forwarder = "delete";
		}
		else if (request.getParameter("NEW") != null) {
			forwarder = "new";
		}
		else if ("/proj/report/edit".equals(mapping.getPath()) || "/proj/report/new".equals(mapping.getPath())) {
			// the form of a stored report (edit.do?doc_id, its menu's Edit) starts from its stored values, a new one's
			// (new.do?proj_id) with its project
			report.setInitialValues(request.getParameter("doc_id"));
		}

		// getParameter returns only the first value, so a multi-valued parameter is copied as a
		// single attribute.
		Enumeration parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String paramName = (String) parameterNames.nextElement();
			String paramValue = request.getParameter(paramName);
			request.setAttribute(paramName, paramValue);
		}

		ActionForward forw = mapping.findForward(forwarder);
		// A step name without a configured forward falls back to "success" rather than returning
		// null.
		if (forw == null) {
			log.info("Forwarder <" + forwarder + "> not found");
			
			forw = mapping.findForward("success");
		}
		if (log.isDebugEnabled()) {
			log.debug("Forward - " + "name: " + forw.getName() +
				" path: <" + forw.getPath() + ">");
		}
		return forw;
	}
}

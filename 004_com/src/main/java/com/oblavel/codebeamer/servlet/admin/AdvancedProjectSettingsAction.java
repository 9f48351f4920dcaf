package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Advanced Project Settings action.
 */
public class AdvancedProjectSettingsAction extends AutowiringAction {

	private ProjectPreferencesDao projectPreferencesDao;

	/**
	 * Main method of this action.
	 *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param request The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 */
	@Override
	public ActionForward doExecute(
                     ActionMapping mapping,
                     ActionForm form,
                     HttpServletRequest request,
                     HttpServletResponse response) {

		DynaActionForm tform = (DynaActionForm)form;

		ProjectDto project = null;
		// get the project from the projId parameter to handle the project advanced settings
		try {			
			// A missing, empty or non-numeric proj_id falls into the catch and selects the current
			// project. Only the ID is set on the DTO built here.
			Integer projectId = Integer.valueOf(tform.getString("proj_id"));
			project = new ProjectDto();
			project.setId(projectId);
		} catch (Throwable ex) {
			// projId parameter is not available or not valid get the current project
			project = ControllerUtils.getCurrentProject(request);
		}

		// getForwarder() returns "" when no button parameter is present. A null forward from that
		// or any other name is handled like a cancel below.
		ActionForward forw = mapping.findForward(getForwarder(request));

		if (isCancelled(request) || forw == null) {
			final String name = "cancel";
			forw = new ActionForward(name, project.getUrlLink(), true);
		} else {
			// Only "save" and "next" persist. "back" and "delete" just redirect with the project
			// ID.
			if (forw.getName().equals("save") || forw.getName().equals("next")) {
				saveSettings(request, project.getId(), tform);
			}
			String path = forw.getPath();
			// Appends the ID with the right separator, e.g. "/admin.do" becomes
			// "/admin.do?proj_id=12" and "/admin.do?a=1" becomes "/admin.do?a=1&proj_id=12".
			path += (path.indexOf('?')==-1 ? '?' : '&') + "proj_id=" + project.getId();
			// The configured forward is shared between requests, so the per-request path goes on a
			// new instance.
			forw = new ActionForward(forw.getName(), path,forw.getRedirect());
		}
		return forw;
	}

	/**
	 * Save the advanced settings to the DB
	 * 
	 * @param request  the servlet request
	 * @param projectId  ID of the project
	 * @param form  the Struts Dyna action form
	 */
	protected void saveSettings(HttpServletRequest request, Integer projectId, DynaActionForm form) {
		String c_macro = form.getString("c_macro").trim();

		String[] pckName = request.getParameterValues("package_name");
		String[] pckUrl = request.getParameterValues("package_url");

		Boolean xref = (Boolean)form.get("xref");
		Boolean sourceCodeSymbols = (Boolean)form.get("sourceCodeSymbols");

		StringBuilder pckUrlStr = new StringBuilder();
		// Names and URLs pair up by index, so both arrays must be present and pckUrl at least as
		// long as pckName. Rows with a blank name or blank URL are dropped. Each kept row becomes
		// "name\tURL\n".
		for (int i=0;i<pckName.length;i++) {
			String pnm = pckName[i].trim();
			if (pnm.length() == 0) continue;
			String pcku = pckUrl[i].trim();
			if (pcku.length() == 0) continue;
			pckUrlStr.append(pnm+"\t"+pcku+"\n");
		}

		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(projectId);
		// Boolean.TRUE.equals maps a null (unchecked) form value to false.
		preferences.setXref(Boolean.TRUE.equals(xref));		
		preferences.setSourceCodeSymbols(Boolean.TRUE.equals(sourceCodeSymbols));
		preferences.setPackageURL(pckUrlStr.toString());
		preferences.setMacros(c_macro);
		projectPreferencesDao.update(preferences);
	}

	/**
	 * @param req  the servlet request
	 * @return the name of the forward 
	 */
	protected String getForwarder(HttpServletRequest req) {
		if (isCancelled(req)) {
			return "cancel";
		}
		// Cancel was checked above. Otherwise the first button parameter in enumeration order
		// decides.
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String param = (String)e.nextElement();
			if (param.equals("DELETE")) {
				return "delete";
			}
			if (param.equals("NEXT")) {
				return "next";
			}
			if (param.equals("BACK")) {
				return "back";
			}
			if (param.equals("SAVE")) {
				return "save";
			}
		}
		return "";
	}


	/**
	 * Spring setter injection.
	 * 
	 * @param projectPreferencesDao
	 */
	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}
	
}

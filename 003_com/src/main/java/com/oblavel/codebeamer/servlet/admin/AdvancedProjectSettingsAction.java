/*
 * Handles the submit of a project's advanced settings form. doExecute resolves the project from
 * the proj_id form field or from the current project, and getForwarder picks a forward name from
 * the submit button's parameter. For save or next, saveSettings writes the cross-reference and
 * symbol flags, the package URL list and the macros into the project's preferences through the
 * injected DAO. Other forwards get proj_id appended to their path, while a cancel, or a name with
 * no forward, redirects to the project's link.
 */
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

public class AdvancedProjectSettingsAction extends AutowiringAction {

	private ProjectPreferencesDao projectPreferencesDao;

	public AdvancedProjectSettingsAction() {
		super();
	}

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		DynaActionForm tform = (DynaActionForm) form;

		ProjectDto project = null;
		try {
			// A missing or non-numeric proj_id throws here and falls back to the request's current
			// project; the new ProjectDto carries only the id.
			Integer projectId = Integer.valueOf(tform.getString("proj_id"));
			project = new ProjectDto();
			project.setId(projectId);
		} catch (Throwable ex) {
			project = ControllerUtils.getCurrentProject(request);
		}

		ActionForward forw = mapping.findForward(getForwarder(request));
		// getForwarder returns an empty name when no known button parameter is present; if the
		// mapping has no forward for that name, control takes the cancel redirect below.
		if (!isCancelled(request) && forw != null) {
			if (forw.getName().equals("save") || forw.getName().equals("next")) {
				saveSettings(request, project.getId(), tform);
			}

			// add the proj_id parameter to the path of the next action
			String path = forw.getPath();
			// Keeps any existing query string: /settings.do becomes /settings.do?proj_id=7, and
			// /x.do?a=1 becomes /x.do?a=1&proj_id=7.
			path += (path.indexOf('?') == -1 ? '?' : '&') + "proj_id=" + project.getId();
			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		} else {
			// cancel handling
			String name = "cancel";
			forw = new ActionForward(name, project.getUrlLink(), true);
		}

		return forw;
	}

	protected void saveSettings(HttpServletRequest request, Integer projectId, DynaActionForm form) {

		String c_macro = form.getString("c_macro").trim();

		String[] pckName = request.getParameterValues("package_name");
		String[] pckUrl = request.getParameterValues("package_url");

		Boolean xref = (Boolean) form.get("xref");
		Boolean sourceCodeSymbols = (Boolean) form.get("sourceCodeSymbols");

		//line separated list of package names and urls separated by tabs
		StringBuilder pckUrlStr = new StringBuilder();
		// Names and URLs are paired by index, and a row is kept only when both trimmed values are
		// non-empty, giving lines like name<TAB>url<NEWLINE>.
		for (int i = 0; i < pckName.length; i++) {
			String pnm = pckName[i].trim();
			if (pnm.length() != 0) {
				String pcku = pckUrl[i].trim();
				if (pcku.length() != 0) {
					pckUrlStr.append(pnm + "\t" + pcku + "\n");
				}
			}
		}

		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(projectId);

		// Boolean.TRUE.equals turns a null checkbox value into false.
		preferences.setXref(Boolean.TRUE.equals(xref));
		preferences.setSourceCodeSymbols(Boolean.TRUE.equals(sourceCodeSymbols));
		preferences.setPackageURL(pckUrlStr.toString());
		preferences.setMacros(c_macro);

		projectPreferencesDao.update(preferences);
	}

	protected String getForwarder(HttpServletRequest req) {
		if (isCancelled(req)) {
			return "cancel";
		}
		// The first matching parameter in the request's enumeration order decides, so a request
		// with several button names gets whichever the container lists first.
		for (@SuppressWarnings("rawtypes")
		Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String param = (String) e.nextElement();
			if (param.equals("DELETE")) {
				return "delete";
			} else if (param.equals("NEXT")) {
				return "next";
			} else if (param.equals("BACK")) {
				return "back";
			} else if (param.equals("SAVE")) {
				return "save";
			}
		}

		return "";
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}
}

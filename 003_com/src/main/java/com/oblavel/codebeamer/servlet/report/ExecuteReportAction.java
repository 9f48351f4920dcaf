/*
 * Logs a view of the report document named by the doc_id request parameter into the user's
 * navigation history, then forwards to the success mapping.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExecuteReportAction extends AutowiringAction {

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Integer.valueOf throws NumberFormatException when doc_id is absent or not a number, so
		// no history entry is written.
		Integer doc_id = Integer.valueOf(request.getParameter("doc_id"));
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// Without a current project the entry gets a null project id rather than failing.
		History.add(user, 51, doc_id, (project != null) ? project.getId() : null);
		return mapping.findForward("success");
	}

}

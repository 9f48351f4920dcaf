/*
 * Starts a background source-control synchronization of the current project and redirects. It goes
 * to the project's sources page when ProjectSynchJob.runInBackground returns true, and to the
 * project admin page when it returns false. When no current project is resolved, it adds a global
 * message and redirects to the context root.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.admin.project.ProjectSynchJob;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectSync extends AutowiringServlet
{
	private GlobalMessages globalMessages;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		UserDto user = ControllerUtils.getCurrentUser(request);

		String url;
		if (project != null) {
			if (ProjectSynchJob.runInBackground(getServletContext(), request, user, project, null, true)) {
				url = request.getContextPath() + "/proj/sources.do?proj_id=" + project.getId();
			} else {
				url = request.getContextPath() + "/proj/admin.do?proj_id=" + project.getId();
			}
		} else {
			// The message is stored through globalMessages, which is injected through its setter,
			// so it can still be shown after the redirect.
			globalMessages.addMessage(0, "Can not start SCM synchronization, because project is unknown, or user has no access to this project!");

			url = request.getContextPath();
		}

		// Every branch ends in a redirect; the servlet never writes a response body itself.
		response.sendRedirect(url);
	}

	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}

}

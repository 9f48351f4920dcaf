/*
 * Lists every project with its administrators for the system admin and deletes the projects
 * selected on that list. The controller is also its own View: onSubmit returns a ModelAndView
 * pointing at this object, so Spring calls render. render reads the bound ProjectListForm under
 * "command", deletes each chosen project through ProjectManager and streams one progress line per
 * project to the browser. After rendering, the response is flushed and the ACL cache is reset,
 * whether or not rendering failed. projectDao, projectManager and cbPaths come in through setters
 * and must be set before requests arrive.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class ListAndDeleteProjectsController extends SimpleFormController implements View  {

	/**
	 * Command object: projectId holds the selected ids bound from the request, and successView is
	 * the continue link on the result page, "/" by default.
	 */
	class ProjectListForm {
		private String successView = "/";
		private List<Integer> projectId = new ArrayList<Integer>();

		public String getSuccessView() {
			return successView;
		}
		public void setSuccessView(String successView) {
			this.successView = successView;
		}
		public List<Integer> getProjectId() {
			return projectId;
		}
		public void setProjectId(List<Integer> projectId) {
			this.projectId = projectId;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}


	private static final Logger logger = Logger.getLogger(ListAndDeleteProjectsController.class);

	private ProjectDao projectDao;
	private ProjectManager projectManager;
	private CBPaths cbPaths;

	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return new ProjectListForm();
	}

	/**
	 * Model for the list page: all projects, plus the administrators found for exactly those
	 * projects under projectAdmins.
	 */
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map model = new HashMap();

		List<ProjectDto> projects = projectDao.findAll();		//all objects
		model.put("projects", projects);
		model.put("projectAdmins", projectManager.findAdministratorUsers(projects));

		return model;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Only a form submission or a request on the list path itself is processed; a request
		// arriving here on any other mapped path is redirected to /sysadmin/projectsList.spr.
		String servletPath = request.getServletPath();
		if (isFormSubmission(request) || "/sysadmin/projectsList.spr".equals(servletPath)) {
			return super.handleRequestInternal(request, response);
		} else {
			return new ModelAndView("redirect:/sysadmin/projectsList.spr");
		}
	}

	@Override
	protected ModelAndView onSubmit(Object command, BindException errors) throws Exception {
		// errors.getModel() holds the bound command under its name, which render reads back as
		// "command".
		ModelAndView mav = new ModelAndView(this, errors.getModel());
		return mav;
	}

	public String getContentType() {
		return Config.getContentType();
	}


	/**
	 * Deletion runs inside renderContent, so each project's result is written as soon as it is
	 * known.
	 */
	public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ProjectListForm form = (ProjectListForm) model.get("command");

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Collection<ProjectDto> projects = projectDao.findById(form.getProjectId());

		AbstractSimplePageView view = new AbstractSimplePageView(false) {

			@Override
			protected void renderContent(Map model, PrintWriter out,
					HttpServletRequest request, HttpServletResponse response)
					throws IOException {

				// The status line before each delete and the result after it are both flushed to
				// the client, so a multi-project delete shows progress instead of one late page.
				// Names are HTML-escaped, so a project called A<B is shown as A&lt;B.
				for (ProjectDto project : projects) {
					logger.info("Deleting project: <" + project.getName() + "> proj_id: " + project.getId());
					String projectNameEscaped = StringEscapeUtils.escapeHtml(project.getName());
					out.println("Deleting project \"<strong>" + projectNameEscaped + "</strong>\"&nbsp;...<br />");
					out.flush();
					response.flushBuffer();
					String proj_dir = cbPaths.getProjectsDir() + File.separatorChar + project.getId();
					proj_dir = proj_dir.replace('\\','/');		// use forward slashes
					if (processDelete(request, user, project.getId())) {
						out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has been deleted.</p>");
					} else {
						out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has not been deleted. Check your system log.</p>");
					}
					out.flush();
					response.flushBuffer();
				}
			}
		};
		// The continue link is form.getSuccessView(); the finally block runs even if rendering
		// throws.
		try {
			view.setContentType(getContentType())
				.setPageTitle("Deleting Project(s)")
				.setContinueUrl(form.getSuccessView())
				.render(model, request, response);
		} finally {
			response.flushBuffer();

			//the ACL caches may still contain the deleted projects
			Acl.resetCache();
		}
	}

	/**
	 * Returns false instead of throwing, so one failed project does not stop the rest. Vetoed
	 * changes are logged as warnings; anything else is logged as an error with its stack trace.
	 */
	private boolean processDelete(HttpServletRequest request, final UserDto user, Integer projectId) {
		boolean successful = true;
		try {
			projectManager.delete(user, projectId, new ActionData(request));
		} catch (ChangeVetoedException ex) {
			logger.warn(ex.getMessage());
			successful = false;
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			successful = false;
		}

		// Runs after every attempt, success or not, so the request is no longer tied to a project
		// that may just have been deleted.
		ControllerUtils.setCurrentProject(request, null);
		return successful;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}

}

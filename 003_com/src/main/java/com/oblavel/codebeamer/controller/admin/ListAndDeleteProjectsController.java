/*
 * Spring form controller through which a system administrator deletes projects, and which also
 * serves as its own View. Showing the form on /sysadmin/projectsList.spr puts all projects and
 * their administrators into the model via referenceData; non-submission requests to other paths
 * are redirected there. On submit, the bound ProjectListForm holds the chosen ids, and onSubmit
 * returns a ModelAndView whose view is this controller, so render streams an HTML progress page
 * while each project is deleted through ProjectManager. After the loop the ACL cache is reset and
 * a Continue link leads to the form's successView.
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
import com.oblavel.codebeamer.taglib.UrlVersioned;

import java.io.File;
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

public class ListAndDeleteProjectsController extends SimpleFormController implements View {

	private static final Logger logger = Logger.getLogger(ListAndDeleteProjectsController.class);

	private ProjectDao projectDao;
	private ProjectManager projectManager;
	private CBPaths cbPaths;

	/**
	 * Non-static inner form; projectId and successView are filled by Spring data binding from the
	 * submitted request.
	 */
	class ProjectListForm {

		public ProjectListForm() {
		}

		/**
		 * With the default "/", the Continue link points at the context root.
		 */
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

	/**
	 * Returns the backing object
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return new ProjectListForm();
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map model = new HashMap();
		List<ProjectDto> projects = projectDao.findAll();
		model.put("projects", projects);
		model.put("projectAdmins", projectManager.findAdministratorUsers(projects));
		
		return model;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String servletPath = request.getServletPath();

		// not a post and not the correct servlet path
		if (!isFormSubmission(request) && !"/sysadmin/projectsList.spr".equals(servletPath)) {
			return new ModelAndView("redirect:/sysadmin/projectsList.spr");
		}

		return super.handleRequestInternal(request, response);
	}

	@Override
	protected ModelAndView onSubmit(Object command, BindException errors) throws Exception {
		// errors.getModel() carries the bound form under the command name, which render reads back
		// as "command".
		ModelAndView mav = new ModelAndView(this, errors.getModel());
		return mav;
	}

	public String getContentType() {
		return Config.getContentType();
	}

	/**
	 * @inheritDoc
	 */
	public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());

		// Relies on the default command name "command"; renaming the command would make this null.
		ProjectListForm form = (ProjectListForm) model.get("command");

		UserDto user = ControllerUtils.getCurrentUser(request);

		PrintWriter out = response.getWriter();

		// header
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
		out.println("<html>");
		out.println("<head>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + UrlVersioned.buildUrl(request, "/stylesheet/CB-Style.css") + "\" title=\"Style\">");
		out.println("<title>Deleting Project(s)</title>");
		out.println("</head>");
		out.println("<body>");

		// Only the ids bound from the submitted form are looked up and deleted.
		Collection<ProjectDto> projects = projectDao.findById(form.getProjectId());

		for (ProjectDto project : projects) {
			logger.info("Deleting project: <" + project.getName() + "> proj_id: " + project.getId());

			// Names are HTML-escaped before being written, so markup in a project name is shown as
			// text.
			String projectNameEscaped = StringEscapeUtils.escapeHtml(project.getName());
			out.println("Deleting project \"<strong>" + projectNameEscaped + "</strong>\"&nbsp;...<br />");
			// Flushing both writer and response sends the line to the browser before the possibly
			// slow delete starts.
			out.flush();
			response.flushBuffer();

			String proj_dir = cbPaths.getProjectsDir() + File.separatorChar + project.getId();
			proj_dir = proj_dir.replace('\\', '/');

			// A failed delete is reported on the page and the loop goes on with the next project.
			if (processDelete(request, user, project.getId())) {
				out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has been deleted.</p>");
			} else {
				out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has not been deleted. Check your system log.</p>");
			}
			out.flush();
			response.flushBuffer();
		}

		// Reset once, after all deletions, rather than once per project.
		Acl.resetCache();

		// footer
		out.println("<p><a href=\"" + StringEscapeUtils.escapeHtml(response.encodeRedirectURL(request.getContextPath() + form.getSuccessView())) + "\">Continue</a></p>");
		out.println("</body>");
		out.println("</html>");

		out.flush();
		response.flushBuffer();
	}

	/**
	 * Returns false on any failure: vetoed changes are logged at warn without a stack trace,
	 * anything else at error with one.
	 */
	private boolean processDelete(HttpServletRequest request, UserDto user, Integer projectId) {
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

		// Runs on both outcomes, so the current project is cleared even when the delete failed.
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

/*
 * Lists every project for the system admin and, on submit, processes the selected projects while
 * streaming progress as an HTML page. A project not yet flagged deleted is only flagged (removed),
 * and one already flagged is deleted through ProjectManager. onSubmit returns the controller
 * itself as the View, so render does the work. render takes a static lock, makes the entity cache
 * include flagged projects, and refuses the batch if a flagged project has derived trackers;
 * otherwise it writes one progress entry per project. Ids can also come from a comma-separated
 * file in the home directory.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.util.HtmlUtils;

public class ListAndDeleteProjectsController extends SimpleFormController implements View {

	private static final Logger logger = Logger.getLogger(ListAndDeleteProjectsController.class);

	public static final String MY_URL = "/sysadmin/projectsList.spr";
	public static final String USER_HOME = "/user";
	public static final String PROJECT_ID_LIST_FILE = "project-ids-to-delete";

	/**
	 * Prevents concurrent project deletions.
	 */
	private static final ReentrantLock projectDeleteLock = new ReentrantLock();

	private ProjectDao projectDao;

	private ProjectManager projectManager;

	private CBPaths cbPaths;

	@Autowired
	private UserDao userDao;

	private TrackerDao trackerDao;

	/**
	 * This is the command object: the selected ids are bound to projectId from the request, and
	 * render may replace them with ids read from the file.
	 */
	class ProjectListForm {
		private List<Integer> projectId = new ArrayList<Integer>();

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

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return new ProjectListForm();
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map model = new HashMap<>();
		List<ProjectDto> projects = projectDao.findAll();
		model.put("projects", projects);
		// Each project's creator is replaced with the user loaded by id from UserDao.
		for(ProjectDto project:projects) {
			if (project.getCreatedBy() != null) {
				// reload the creator from the dao
				UserDto createdBy = userDao.findById(project.getCreatedBy().getId());
				project.setCreatedBy(createdBy);
			}
		}
		model.put("projectAdmins", projectManager.findAdministratorUsers(projects));
		model.put("showActions", Config.isSystemAdminAllowedToTakeProjectOwnership());
		// Reports whether the id file currently exists in the home directory.
		model.put("isFileToDelete", getProjectIdListFile().exists());

		return model;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String servletPath = request.getServletPath();

		// A non-submission request on any other mapped path is redirected to MY_URL, while a
		// submission is handled on whatever path it was posted to.
		if (!isFormSubmission(request) && !MY_URL.equals(servletPath)) {
			return new ModelAndView("redirect:" + MY_URL);
		}
		return super.handleRequestInternal(request, response);
	}

	@Override
	protected ModelAndView onSubmit(Object command, BindException errors) throws Exception {
		// Returns this controller as the View, so the processing happens in render with the bound
		// form available in the model as command.
		return new ModelAndView(this, errors.getModel());
	}

	@Override
	public String getContentType() {
		return Config.getContentType();
	}

	@Override
	public void render(Map model, final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		// tryLock does not wait: if another deletion holds the lock, this request goes to the
		// project browser with a warning. The lock is static, so it is shared by all instances of
		// this controller.
		boolean successLock = projectDeleteLock.tryLock();
		if (!successLock) {
			GlobalMessages.getInstance(request).warn("sysadmin.project.delete.inprogress");
			response.sendRedirect(request.getContextPath() + "/projects/browse.spr");
		}
		else {
			EntityCache optionsCache = null;
			EnumSet<EntityCache.Option> options = null;
			try {
				final ProjectListForm form = (ProjectListForm) model.get("command");
				final UserDto user = ControllerUtils.getCurrentUser(request);
				final EntityCache cache = EntityCache.getInstance(user);
				// With IgnoreDeletedFlag set, project lookups also return projects already flagged
				// deleted, which the delete stage needs. The options that were in place before are
				// kept and restored afterwards.
				options = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag));
				optionsCache = cache;

				GlobalMessages gm = GlobalMessages.getInstance(request);
				// read the project ids from the file when requested by the button
				if (!StringUtils.isBlank(request.getParameter("deleteButtonFromFile"))) {
					form.setProjectId(getProjectIdsFromFile(gm));
				}

				List<ProjectDto> allProjects = projectDao.findById(form.getProjectId());

				List<ProjectDto> projectsWithTemplate = new ArrayList<>();
				// Only projects already flagged deleted are checked. If any of them still has
				// derived trackers, no project of the batch is processed and the list page shows
				// their names.
				for (ProjectDto project : allProjects) {
					if (project.isDeleted()) {
						List<TrackerDto> derivedTrackers = projectManager.findDerivedTrackers(project);
						if (derivedTrackers.size() > 0) {
							projectsWithTemplate.add(project);
						}
					}
				}

				if (!projectsWithTemplate.isEmpty()) {
					String names = StringUtils.join(PersistenceUtils.grabNames(projectsWithTemplate), ", ");
					gm.warn("sysadmin.project.usead.as.template.hint", names);
					response.sendRedirect(request.getContextPath() + ListAndDeleteProjectsController.MY_URL);
				}
				else {
					try {
						new AbstractSimplePageView(false) {
							@Override
							protected void renderContent(Map _model, PrintWriter out, HttpServletRequest _request, HttpServletResponse _response) throws IOException {
								List<ProjectDto> projects = null;

								projects = projectDao.findById(form.getProjectId());

								for (ProjectDto project : projects) {
									// Already flagged projects are deleted and the others are only
									// flagged, matching the branches in processDelete.
									String action = project.isDeleted() ? "Deleting" : "Removing";
									String doneIt = project.isDeleted() ? "deleted" : "removed";
									logger.info(action + " project: <" + project.getName() + "> proj_id: " + project.getId());
									String projectNameEscaped = StringEscapeUtils.escapeHtml(project.getName());
									out.println(action + " project \"<strong>" + projectNameEscaped + "</strong>\"&nbsp;...<br />");

									// Flushing after each entry lets the browser show progress
									// while a long deletion is still running.
									out.flush();
									_response.flushBuffer();

									String proj_dir = cbPaths.getProjectsDir() + File.separatorChar + project.getId();
									proj_dir = proj_dir.replace('\\', '/');
									if (processDelete(_request, user, project)) {
										out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has been " + doneIt + ".</p>");
									}
									else {
										out.print("<p>Project&nbsp;\"<strong>" + projectNameEscaped + "</strong>\"&nbsp;has not been " + doneIt + ". Check your system log.</p>");
									}

									out.flush();
									_response.flushBuffer();
								}
							}
						}.setContentType(getContentType())
								.setPageTitle("Deleting Project(s)")
								.setContinueUrl(USER_HOME)
								.render(model, request, response);
					}
					finally {
						cache.setOptions(EntityCache.PROJECT_TYPE, options);
						response.flushBuffer();
					}
				}
			}
			finally {
				if (optionsCache != null) {
					optionsCache.setOptions(EntityCache.PROJECT_TYPE, options);
				}
				// Released in the outer finally, so an exception anywhere in the batch still frees
				// the lock for the next deletion.
				projectDeleteLock.unlock();
			}
		}

	}

	/**
	 * Reads comma separated project ids like : 234,2345,345,45,4,5,5,4.
	 * Whitespace trimming is done
	 */
	private List<Integer> getProjectIdsFromFile(GlobalMessages gm) {
		List<Integer> projectIds = new ArrayList<>();
		final File projectIdFile = getProjectIdListFile();
		// A missing or unreadable file yields an empty list, so nothing is deleted and no message
		// is shown.
		if (!projectIdFile.exists() || !projectIdFile.canRead()) {
			return projectIds;
		}
		try {
			List<String> invalidIds = new ArrayList<>();
			List<String> lines = Files.readAllLines(projectIdFile.toPath(), StandardCharsets.UTF_8);
			if (lines != null) {
				for (final String line : lines) {
					StringTokenizer tokenizer = new StringTokenizer(line, ",");
					while (tokenizer.hasMoreElements()) {
						String val = tokenizer.nextToken().trim(); //WS trim again for line endings or even more WS.
						// A null result from tryToCreateInteger marks the trimmed token as
						// invalid.
						Integer currentId = Common.tryToCreateInteger(val);
						if (currentId != null) {
							projectIds.add(currentId);
						}
						else {
							invalidIds.add(val);
						}
					}
				}
			}
			// The result is all or nothing: one invalid token drops every id. For example, "12,
			// 7,x" collects [12, 7] with invalid [x], so the result is empty, while "12, 7" gives
			// [12, 7]. StringTokenizer skips the empty token between the commas in "12,,7".
			if (invalidIds.isEmpty()) {
				return projectIds;
			}
			gm.error("Some of the project's ids are invalid, NO projects are deleted, please correct:" + HtmlUtils.htmlEscape(invalidIds.toString()));
			return Collections.emptyList();

		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A read or parse failure also returns an empty list, after logging and showing the
			// escaped message.
			gm.error("No projects are deleted because an error happend " + HtmlUtils.htmlEscape(e.getMessage()));
			return Collections.emptyList();
		}
	}

	public static File getProjectIdListFile() {
		// Static, so it needs no controller instance; it resolves the fixed file name against the
		// home directory from CBPaths.getInstance().
		return new File(CBPaths.getInstance().getCBHomeDir(), PROJECT_ID_LIST_FILE);
	}

	/**
	 * @return true on success
	 */
	private boolean processDelete(HttpServletRequest request, UserDto user, ProjectDto project) {
		// Returns false, after logging, when the delete or the update throws anything.
		boolean successful = true;
		try {
			if (project.isDeleted()) {
				projectManager.delete(user, project.getId(), new ActionData<ProjectDto>(request));
				// clear the current project selection if it was the deleted project
				if (IdentifiableDto.equals(project, ControllerUtils.getCurrentProject(request))) {
					ControllerUtils.setCurrentProject(request, null);
				}
			} else {
				// The flag is set on a clone and the clone is passed to update, so the loaded
				// instance itself is not modified.
				project = project.clone();
				project.setDeleted(true);
				projectManager.update(user, project, new ActionData<ProjectDto>(request));
			}
		} catch (Throwable ex) {
			logger.error(ex.getMessage(),ex);
		    successful = false;
		}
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

	public final TrackerDao getTrackerDao() {
		return trackerDao;
	}

	public final void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}
}

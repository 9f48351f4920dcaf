/*
 * Creates the source repository and initial data for a newly created project, run in the
 * background through BackgroundRunner or as a Quartz job. runInternal calls
 * setupProjectRepository, which does most of the work. That method saves the project preferences
 * and may create a managed SCM repository and synchronize with it. It then expands an uploaded
 * archive, collects local directories and parses the gathered source directories. A finally block
 * then adds the default build, reports, document repository, ACL reset and indexing whatever the
 * setup result. The form, user, sysadmin flag and top-directory list come from the constructor or
 * the setters, and the DAOs and managers must be injected through setters before running.
 */
package com.oblavel.codebeamer.servlet.admin.project;

import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.FlowPersistedMultipartFile;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.build.Report;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.springframework.web.context.ServletContextAware;

public class CreateProjectRepositoryJob extends AbstractProjectSynchJob implements Job, Runnable, ServletContextAware {

	private static final Logger log = Logger.getLogger(CreateProjectRepositoryJob.class);

	private ProjectPreferencesDao projectPreferencesDao;
	private BuildDao buildDao;
	private ProjectManager projectManager;

	private ServletContext servletContext;

	/**
	 * Holds the user's choices for the creation; setupProjectRepository writes user, password and
	 * commit-with-role back into it when it creates a new repository.
	 */
	private CreateProjectForm form;
	private boolean sysadmin;
	private String contextPath;
	/**
	 * Comma-separated list of local directory paths that addLocalDirs checks and adds to the parse
	 * list.
	 */
	private String project_top_dir;

	public CreateProjectRepositoryJob() {
		super();
	}

	public CreateProjectRepositoryJob(CreateProjectForm form, ProjectDto project, final PrintWriter out, UserDto user, boolean sysadmin, String contextPath, String project_top_dir) {
		this.form = form;
		this.project = project;
		setOut(out);
		setUser(user);
		this.sysadmin = sysadmin;
		this.contextPath = contextPath;
		this.project_top_dir = project_top_dir;
	}

	/**
	 * Returns project directory
	 */
	private String getProjectDir() {
		// Project files live under the projects directory in a folder named by the project id;
		// setupProjectRepository deletes and recreates it on each run.
		return CBPaths.getInstance().getProjectsDir() + File.separatorChar + project.getId();
	}

	@Override
	protected boolean runInternal() throws Exception {
		boolean success = false;

		// The finally block runs even when setup returns false or throws, so a project that failed
		// to get its source still gets its default build, daily reports, document repository, ACL
		// reset and artifact indexing.
		try {
			success = setupProjectRepository();
		} finally {
			// add a default build
			addDefaultBuild();

			// create necessary project reports
			Report.createDailyProjectReports(null, project.getId());

			out.flush();

			// initialize document repository
			DocumentScc documentScc = DocumentScc.getInstance("db");

			// A document repository failure is only logged as a warning, so the remaining steps
			// and the returned result are unaffected.
			try {
				documentScc.init(project);
			} catch (DocumentSccException e) {
				log.warn(e);
			}

			// reset the ACL cache
			Acl.resetCache();
			
			// index the new artifacts
			indexer.indexArtifacts();
		}

		return success;
	}

	private boolean setupProjectRepository() throws Exception {
		boolean withSourceCode = (form.isWithSourceCode());
		fireNotificationEvent = withSourceCode;

		List<String> dirsToParse = new ArrayList<String>();

		FlowPersistedMultipartFile formFile = form.getUploadFile();

		// An upload of zero or negative size counts as no upload, so later checks only need a null
		// test.
		if (formFile!=null && formFile.getSize() <= 0) {
			formFile = null;
		}

		// For the uploadZip source the MIME type is looked up from the lowercased file name and
		// must contain zip or tar; for example application/x-gzip passes, while an unknown name
		// gives null, which StringUtils.contains treats as no match, so it is rejected before
		// anything on disk changes.
		if (form.getSourceType().equals("uploadZip") && formFile != null) {
			final String filename = formFile.getOriginalFilename();
			final String mimeType = servletContext.getMimeType(filename.toLowerCase());
			if (!(StringUtils.contains(mimeType, "zip") || StringUtils.contains(mimeType, "tar"))) {
				printlnBold(StringEscapeUtils.escapeHtml("Unsupported MIME type, \"" + filename + "\""));
				return false;
			}
		}

		String sourceOutputDir = getProjectDir() + File.separatorChar + "src";
		// Earlier content of the project directory is removed, so the source directory starts
		// empty.
		FileUtils.deleteQuietly(new File(getProjectDir()));
		FileUtils.forceMkdir(new File(sourceOutputDir));

		// create the project prefs.
		setPreferences();

		// Also counts bytes fed to an SCM repository through repositorySetup.load, so the limit
		// is checked before that load.
		long uploadSize = formFile == null ? 0 : formFile.getSize();

		final int limit = getUploadLimit();
		// A negative limit means no limit and sysadmins skip the check; a limit of zero rejects
		// any non-empty upload. For example a download limit of 100 gives 102400 bytes, so a
		// 200000-byte upload is refused.
		if (!sysadmin && limit >= 0 && uploadSize > limit) {
			printlnBold("You tried to upload " + NumberFormat.getInstance().format(uploadSize) + " bytes but you are authorized only up to " + NumberFormat.getInstance().format(limit) + " bytes!<P>" +
					"<A HREF=\"mailto:support@company.example\">Please contact us</A>" + "<P>");
			return false;
		}

		ManagedRespositoryConfiguration repositorySetup = null;

		if (StringUtils.isNotBlank(form.getType())) {
			out.println("<strong>Copying files from repository . . . </strong>");
			out.flush();

			// For a new managed repository the stored credentials become the current user's id and
			// the placeholder "#", and commits require a role; the uploaded archive, if any, is
			// loaded into the repository before createProject runs.
			if (form.isCreateNewRepository()) {
				repositorySetup = ManagedRespositoryConfiguration.getInstance(project.getId(), form.getType());
				try {
					//create source repository
					form.setUser(String.valueOf(getUser().getId()));
					form.setPassword("#");
					form.setCommitOnlyWithRole(true);

					if (formFile != null) {
						repositorySetup.load(formFile.getInputStream());
					}
					// The template project id is parsed only when source is copied; otherwise
					// createProject receives null.
					Integer templateProjId = null;
					if (form.isSourceCopied()) {
						templateProjId = NumberUtils.createInteger(form.getTemplateProjId());
					}
					repositorySetup.createProject(form, templateProjId);

					// Preferences are read back after createProject so the repository URL the form
					// then holds is saved over the value setPreferences stored.
					ProjectPreferencesDto pp = projectPreferencesDao.findByProjectId(project.getId());
					pp.getRepository().setRepositoryURL(form.getRepository());
					projectPreferencesDao.update(pp);

					if (form.isSourceCopied()) {
						// copy the directory structure into the new project
						projectManager.copyScmDirectoryStructure(templateProjId, project.getId(), form.getUser(), form.getPassword());
					}
					// When no source package was given, a top-level entry named trunk in the new
					// repository becomes the source package; other layouts leave it blank.
					if (StringUtils.isBlank(pp.getRepository().getSourcePackage())) {
						final String TRUNK = "trunk";
						final List<ScmDirEntry> entries = scmProjectManager.list(project.getId(), null);
						for (ScmDirEntry entry : entries) {
							if (TRUNK.equals(entry.getName())) {
								pp.getRepository().setSourcePackage(TRUNK);
								projectPreferencesDao.update(pp);
								break;
							}
						}
					}
				} catch (Throwable bex) {
					printException(bex.toString(), bex);
					return false;
				}
			}

			// A failed SCM synchronization stops the setup before any upload is expanded or
			// sources are parsed.
			final boolean success = synchronizeWithSCM();
			if (!success) {
				return false;
			}

			// After synchronization the parse target becomes the project's SCM source directory,
			// with the src folder passed as the default.
			sourceOutputDir = scmProjectManager.getProjectSourceDir(project.getId(), new File(sourceOutputDir)).getAbsolutePath();
			dirsToParse.add(sourceOutputDir);
		}

		// process file upload
		if (formFile != null && withSourceCode && !StringUtils.equals(form.getType(), form.getSourceType())) {
			File outdir = new File(sourceOutputDir);
			dirsToParse.add(outdir.getAbsolutePath());

			InputStream inputStream = formFile.getInputStream();

			final String fileName = formFile.getOriginalFilename().toLowerCase();
			final String mimeType = servletContext.getMimeType(fileName);

			// Archives whose MIME type contains gzip or gtar are unwrapped first; expandStream is
			// then told to read a tar stream when the MIME type contains tar.
			if (StringUtils.contains(mimeType, "gzip") || StringUtils.contains(mimeType, "gtar")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			Common.expandStream(outdir, inputStream, null, StringUtils.contains(mimeType, "tar"));
			inputStream.close();
		}

		// handle any local directories that need to be parsed
		addLocalDirs(dirsToParse);

		// With source code requested but no SCM directory, upload or valid local directory to
		// read, the setup fails here.
		if (withSourceCode && dirsToParse.isEmpty()) {
			printlnBold("You didn't specify anything to copy!");
			return false;
		}

		// The change log is scanned only when an SCM type was chosen.
		if (form.getType()!=null && form.getType().length()!=0) {
			super.scanChangeLog();
		}

		try {
			if (withSourceCode) {
				reparseProjectSourceFiles(dirsToParse);
			}
		} finally {
			// The import-and-parse monitor is marked finished even if parsing throws, so progress
			// readers see that stage end.
			projectSynchState.getImportAndParse().setState(ProgressMonitor.State.FINISHED);
		}

		return true;
	}

	@Override
	protected boolean doSynchronizeWithSCM() throws ScmException {
		// Project creation uses a full checkout, reporting progress on the state's SCM checkout
		// monitor, and reports success unless an ScmException is thrown.
		scmProjectManager.checkout(project.getId(), out, projectSynchState.getSCMCheckout());

		return true;
	}

	private void addLocalDirs(List<String> dirsToPars) {
		// Entries are split on commas and trimmed; a path that is missing, not a directory or
		// unreadable is reported in bold and skipped, and an empty string adds nothing.
		StringTokenizer st = new StringTokenizer(project_top_dir, ",", false);

		while (st.hasMoreTokens()) {
			String dn = st.nextToken().trim();
			File fd = new File(dn);

			if (!fd.exists()) {
				printlnBold(dn + " does not exist!");

			} else if (!fd.isDirectory()) {
				printlnBold(dn + " is not a directory!");

			} else if (!fd.canRead()) {
				printlnBold(dn + " is not readable!");

			} else {
				dirsToPars.add(dn);
			}
		}
	}

	/**
	 * Returns the user's upload limit in bytes, derived from the user's download limit.
	 */
	private int getUploadLimit() {
		// Positive limits are multiplied by 1024, for example 500 becomes 512000; zero and
		// negative values pass through unchanged, and the caller treats a negative result as no
		// limit.
		int limit = getUser().getDownloadLimit();

		if (limit > 0) {
			limit = limit * 1024;
		}

		log.debug("User [" + getUser() + "] upload limit: " + NumberFormat.getInstance().format(limit));

		return limit;
	}

	private void setPreferences() {
		boolean commit_needs_role = form.isCommitOnlyWithRole();
		boolean commit_only_with_task_id = form.isCommitOnlyWithTaskId();
		boolean isXref = form.isXref();
		boolean isParseSourceCodeSymbols = form.isSourceCodeSymbols();

		String userName = form.getUser();
		String password = form.getPassword();

		// A repository state of 1 replaces the form credentials with the current user's id and the
		// placeholder "#", the same values used when a managed repository is created.
		if (form.getRepositoryState() == 1) {
			userName = String.valueOf(getUser().getId());
			password = "#";
		}

		ProjectPreferencesDto preferences = new ProjectPreferencesDto();

		preferences.setProject(project);
		preferences.setSourceFileGroups(form.getFileGroups());
		preferences.setIgnoredSourceDirs(form.getIgnoredDirs());

		preferences.setPackageURL("java.\thttp://java.sun.com/j2se/1.3/docs/api/\n" +
				"javax.\thttp://java.sun.com/j2se/1.3/docs/api/\n" +
		"javax.\thttp://java.sun.com/j2ee/j2sdkee/techdocs/api/");

		preferences.setMacros(StringUtils.trimToEmpty(form.getC_macro()));
		preferences.setXref(isXref);
		preferences.setSourceCodeSymbols(isParseSourceCodeSymbols);

		String scmType = form.getType();

		// Repository settings are stored only when an SCM type is given; without one the saved
		// preferences have no repository.
		if (scmType!=null) {
			ScmRepositoryDto repository = new ScmRepositoryDto();

			preferences.setRepository(repository);

			repository.setHost(form.getHost());
			repository.setProtocol(form.getProtocol());

			// A missing or non-numeric port is ignored, leaving the port unset.
			try {
				repository.setPort(new Integer(form.getPort()));
			} catch (Exception ex) {
			}

			repository.setUser(userName);
			repository.setPassword(password);
			repository.setRepositoryURL(form.getRepository());
			repository.setSourcePackage(form.getPackage());
			repository.setTag(form.getTag());

			// New repositories are synchronized by update and import their history incrementally.
			repository.setSynchronizationMethod("update");

			repository.setCommitNeedsRole(commit_needs_role);
			repository.setCommitOnlyWithTaskId(commit_only_with_task_id);
			repository.setIncrementalHistoryImport(true);
		}

		projectPreferencesDao.update(preferences);
	}

	/**
	 * Adds a default daily build configuration
	 */
	protected void addDefaultBuild(){
		// The fixed values describe the project statistics build, run on the server with
		// statistics on and no build after commit.
		BuildDto build = new BuildDto();

		build.setProject(project);
		build.setName("Project Statistic");
		build.setDescription("Collects project daily statistic.");
		build.setSynchronization(Boolean.TRUE);
		build.setServerRun("Y");
		build.setLevel(new Integer(1));
		build.setBuildFileName("/config/ant/dail-proj-stat.xml");
		build.setCreatedBy(getUser());
		build.setRunStats(Boolean.TRUE);
		build.setDelayAfterCommit(new Integer(300));
		build.setBuildAfterCommit(Boolean.FALSE);
		build.setStatus(Boolean.TRUE);

		buildDao.create(build);
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	public void setBuildDao(BuildDao buildDao) {
		this.buildDao = buildDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}


	@Override
	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setForm(CreateProjectForm form) {
		this.form = form;
	}

	public void setSysadmin(boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setProject_top_dir(String projectTopDir) {
		project_top_dir = projectTopDir;
	}

	@Override
	protected SCMSynchResult getResult(boolean success) {
		// The result is tagged as a project creation and records whether source code was
		// requested.
		return new SCMSynchResult(SCMSynchResult.CAUSE.PROJECT_CREATION, success, getOutputCaptured(), form.isWithSourceCode(), projectSynchState);
	}

	public static boolean runInBackground(ServletContext servletContext, HttpServletRequest request, PrintWriter out, CreateProjectForm form, UserDto user, String project_top_dir, ProjectDto project) {
		// The sysadmin role and context path are taken from the request here so the job does not
		// need the request later.
		boolean sysadmin = request.isUserInRole("sysadmin");
		final String contextPath = request.getContextPath();

		final CreateProjectRepositoryJob job = new CreateProjectRepositoryJob(form, project, out, user, sysadmin, contextPath, project_top_dir);
		BackgroundRunner runner = new BackgroundRunner(job) {
			@Override
			public Map getJobDataMap() {
				// The extra map keys match the setters setForm, setSysadmin, setContextPath and
				// setProject_top_dir, carrying the values a job built with the no-argument
				// constructor needs.
				final Map map = super.getJobDataMap();
				map.put("form", job.form);
				map.put("sysadmin", job.sysadmin);
				map.put("contextPath", job.contextPath);
				map.put("project_top_dir", job.project_top_dir);
				return map;
			}
		};
		return runner.runInBackground(servletContext, request);
	}

	public static ProjectSynchState getState(ServletContext servletContext, ProjectDto project) {
		// State is looked up by project and by this job class, so it stays separate from a
		// synchronization job's state.
		return BackgroundRunner.getState(servletContext, project, CreateProjectRepositoryJob.class);
	}
}

/*
 * Brings an existing project up to date with its SCM repository, either in the background through
 * BackgroundRunner or synchronously for a build. runInternal synchronizes, scans the change log
 * and checks the last commit date to decide whether sources changed. It reparses the project
 * source directory when they did or when parsing is forced, then indexes new artifacts. The
 * hasSCMChanges field carries that decision out to projectSyncForBuild after the run.
 */
package com.oblavel.codebeamer.servlet.admin.project;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class ProjectSynchJob extends AbstractProjectSynchJob implements Runnable {
	private static final Logger log = Logger.getLogger(ProjectSynchJob.class);

	private boolean forceParseSourceFiles;

	/**
	 * Set by runInternal after the change log scan; stays false if the run stops earlier.
	 */
	private boolean hasSCMChanges;

	public ProjectSynchJob() {
		super();
	}

	public ProjectSynchJob(UserDto user, ProjectDto project, final PrintWriter out, boolean forceParseSourceFiles) {
		super(project, out, user);
		this.forceParseSourceFiles = forceParseSourceFiles;
	}

	@Override
	protected boolean runInternal() {
		// Without a saved project there is nothing to synchronize, so the job reports it and
		// fails.
		if (project == null || project.getId() == null) {
			out.println("No project is available");
			log.error("No project is available");
			return false;
		}

		out.println("Synchronizing Project \"<STRONG>" +
				StringEscapeUtils.escapeHtml(project.getName()) +
		"</STRONG>\"...<BR>");
		out.flush();

		long beginTime = System.currentTimeMillis();
		log.debug("Synchronizing project (project: " + project + ")");

		// A failed synchronization ends the run before the change log scan, leaving hasSCMChanges
		// false.
		final boolean synchSuccess = super.synchronizeWithSCM();
		if (!synchSuccess) {
			log.warn("No synchronization was done (project: " + project + "), stop processing.");
			return false;
		}

		scanChangeLog();

		final Date yesterday = PersistenceUtils.getToday(-1);
		// Changes count only when the newest stored change set is after the getToday(-1) date; a
		// project with no change sets counts as unchanged.
		final Date lastCommitDate = getLastCommitDate();
		// check for changes in the source since yesterday
		hasSCMChanges = lastCommitDate != null && lastCommitDate.after(yesterday);
		log.info("SCM reposity (project: " + project + ") had some changes since last synchronization: " + hasSCMChanges + " last commit: " + lastCommitDate);

		// if found something, parse the whole subtree
		if (hasSCMChanges || forceParseSourceFiles) {
			// The whole source directory is reparsed, not only changed files; an IOException is
			// only logged, and the run still indexes and reports success.
			try {
				final String projectDir = getProjectSourceDirectory();

				final List dirs = new ArrayList();
				dirs.add(projectDir);

				reparseProjectSourceFiles(dirs);
			} catch (final IOException ex) {
				log.warn("Could not parse changed source files", ex);
			}
		}

		final long endTime = System.currentTimeMillis();
		// Elapsed time is logged in whole seconds, for example 2999 ms logs as 2.
		log.info("Synchronized project (project: " + project + ") elapsed: " +NumberFormat.getInstance().format((endTime-beginTime)/1000) + " sec.");

		// index the new artifacts
		indexer.indexArtifacts();

		return true;
	}

	@Override
	protected boolean doSynchronizeWithSCM() throws ScmException {
		// Existing projects are updated with scmProjectManager.synchronize rather than the
		// checkout used at creation, reporting progress on the SCM checkout monitor.
		scmProjectManager.synchronize(project.getId(), out, projectSynchState.getSCMCheckout());
		return true;
	}

	private Date getLastCommitDate() {
		final Date lastCommit = scmChangeSetDao.findLastChangeSetDateByProject(project.getId());
		return lastCommit;
	}

	/**
	 * The SCM source directory under the project's src folder is used unless the project has a
	 * non-blank top directory, which then wins; backslashes become slashes, so C:\work\src is
	 * returned as C:/work/src.
	 */
	private String getProjectSourceDirectory() {
		final String projectDir = CBPaths.getInstance().getProjectsDir() + File.separatorChar + project.getId();
		final String defaultDir = projectDir + File.separatorChar + "src";

		String srcDir = scmProjectManager.getProjectSourceDir(project.getId(), new File(defaultDir)).getAbsolutePath();
		String topDir = StringUtils.trimToEmpty(project.getTopDirectory());

		topDir = topDir.replace('\\', '/');
		srcDir = srcDir.replace('\\', '/');

		if (StringUtils.isNotBlank(topDir)) {
			srcDir = topDir;
		}

		return srcDir;
	}

	public void setForceParseSourceFiles(boolean forceParseSourceFiles) {
		this.forceParseSourceFiles = forceParseSourceFiles;
	}

	@Override
	protected SCMSynchResult getResult(boolean success) {
		return new SCMSynchResult(SCMSynchResult.CAUSE.SCM_SYNCHRONIZATION, success, getOutputCaptured(), true, projectSynchState);
	}

	public static boolean projectSyncForBuild(UserDto user, ProjectDto project, PrintWriter out, boolean forceParseSourceFiles, ApplicationContext ctx) throws IOException {
		// The anonymous subclass only changes the result cause to BUILD.
		ProjectSynchJob job = new ProjectSynchJob(user, project, out, forceParseSourceFiles) {
			@Override
			protected SCMSynchResult getResult(boolean success) {
				return new SCMSynchResult(SCMSynchResult.CAUSE.BUILD, success, getOutputCaptured(), true, projectSynchState);
			}
		};
		// Dependencies are wired from the given application context and run is called on this
		// thread, so the method returns only after synchronization ends.
		ControllerUtils.autoWire(job, ctx);
		job.run();
		return job.hasSCMChanges;
	}

	public static boolean runInBackground(ServletContext servletContext, HttpServletRequest request, UserDto user, ProjectDto project, PrintWriter out, boolean forceParseSourceFiles) {
		ProjectSynchJob job = new ProjectSynchJob(user, project, out, forceParseSourceFiles);
		BackgroundRunner runner = new BackgroundRunner(job) {
			@Override
			public Map getJobDataMap() {
				final Map map = super.getJobDataMap();
				// The key matches setForceParseSourceFiles, so the flag reaches a job built with
				// the no-argument constructor.
				map.put("forceParseSourceFiles", job.forceParseSourceFiles);
				return map;
			}
		};
		return runner.runInBackground(servletContext, request);
	}

	public static ProjectSynchState getState(ServletContext servletContext, ProjectDto project) {
		return BackgroundRunner.getState(servletContext, project, ProjectSynchJob.class);
	}
}

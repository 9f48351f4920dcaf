/*
 * Runs an Ant build for a build definition and turns its result into a build log, writing HTML
 * progress lines to an optional stream as it goes. The build method checks that the build is
 * enabled and picks a user if none was given. It then resolves the repository's source directory
 * and its project's directory, makes sure both exist and are writable, and passes them to
 * AntLauncher. A single shared instance holds the collaborators, which the setters inject and
 * which must be set before build is called. Build returns null when the build is disabled or has
 * no repository.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.build.ant.AntLauncher;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for building Ant scripts.
 *
 */
public class AntBuilder {

	private static final Logger log = Logger.getLogger(AntBuilder.class);

	private UserManager userManager;
	private ScmRepositoryManager scmRepositoryManager;
	private AntLauncher antLauncher;
	private CBPaths cbPaths;

	/**
	 * Eager singleton: every caller of getInstance shares the same injected managers, launcher and
	 * paths.
	 */
	private static final AntBuilder instance = new AntBuilder();

	public static AntBuilder getInstance() {
		return instance;
	}


	/**
	 * Returns the unsaved log for a finished launch, or null when nothing ran; request and
	 * startDate are not read here.
	 */
	public BuildLogDto build(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
			PrintStream out, BuildDto build, UserDto user, Calendar startDate) throws IOException {

		println(response, out, "<strong>Starting build</strong>: " + StringEscapeUtils.escapeHtml(build.toString()) + "<br/>");

		// A null status also counts as disabled, because Boolean.TRUE.equals(null) is false.
		if (!Boolean.TRUE.equals(build.getStatus())) {
			println(response, out, "<b>Cannot execute disabled build  " + StringEscapeUtils.escapeHtml(build.toString()) + "</b>");
			log.info("Build " + build + " is not enabled");
			return null;
		}

		user = ensureUserPresent(build.getProject().getId(), user);

		ScmRepositoryDto repository = build.getRepository();
		if (repository != null) {
			// resolve the project and source directories of the build
			ScmRepositoryController controller = scmRepositoryManager.getController(repository);
			// For example, a projects dir of "/data/projects" and project id 12 give
			// "/data/projects/12" on Unix.
			String projectDir = cbPaths.getProjectsDir() + File.separatorChar + repository.getProject().getId();
			String srcDir = controller.getRepositorySourceDir(repository).getAbsolutePath();
			// Only the source path is normalized, so "C:\repo\src" becomes "C:/repo/src";
			// projectDir keeps the platform separator.
			srcDir = srcDir.replace('\\', '/');

			// An IOException here aborts the build before Ant is launched.
			ensureDirectoryExistsAndWritable(srcDir);
			ensureDirectoryExistsAndWritable(projectDir);

			// Build script
			println(response, out, "<br/><strong>Performing main build script...</strong><br/>");

			Map<String, String> userDefinedProperties = AntLauncher.parseProperties(build.getProperties());
			// A null build file name becomes the empty string, while targets and properties are
			// parsed from the build's stored strings.
			BuildResult mainBuildResult = antLauncher.launch(servletContext, out, StringUtils.trimToEmpty(build.getBuildFileName()), AntLauncher.parseTargets(build.getTargets()), build.getProject(), user, srcDir, projectDir, userDefinedProperties, build.getLevel());
			BuildLogDto buildLog = createBuildLog(build, user, mainBuildResult);

			println(response, out, "<br/><strong>Done.</strong>");
			return buildLog;
		}

		return null;
	}

	private BuildLogDto createBuildLog(BuildDto build, UserDto user, BuildResult buildResult) {
		BuildLogDto buildLog = new BuildLogDto();
		buildLog.setBuild(build);
		buildLog.setStartDate(buildResult.getStartDate());
		buildLog.setEndDate(buildResult.getEndDate());
		buildLog.setStatus(buildResult.getStatus());
		// Blank or whitespace-only output is stored as null rather than as an empty string.
		buildLog.setStdErr(StringUtils.trimToNull(buildResult.getError()));
		buildLog.setStdOut(StringUtils.trimToNull(buildResult.getOutput()));
		buildLog.setStartedByUser(user);
		return buildLog;
	}

	private void ensureDirectoryExistsAndWritable(String dirName) throws IOException {
		File dir = new File(dirName);
		// Creates a missing directory along with its parents; an existing directory must already
		// be writable.
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				File parentFile = dir.getParentFile();
				throw new IOException("Couldn't create <" + dir.getAbsolutePath() + "> <" + parentFile.getAbsolutePath() + "> canWrite: " + parentFile.canWrite());
			}
		} else if (!dir.canWrite()) {
			throw new IOException("Cannot write in <" + dir.getAbsolutePath() + ">");
		}
	}

	/**
	 * Falls back to the project's first admin, then to the first system admin, so the launch gets
	 * a user.
	 */
	private UserDto ensureUserPresent(Integer projectId, UserDto user) {
		if (user == null) {
			log.warn("User is null, but this should never happen");

	        // get project admins for project
        	List<UserDto> admins = userManager.findProjectAdminsByProjectId(projectId);
        	if (!admins.isEmpty()) {
        		user = admins.get(0);
        	}

        	if (user == null) {
	    	    List<UserDto> sysAdmins = userManager.findSysAdmins();
				user = sysAdmins.get(0);
			}
		}
		return user;
	}

	/**
	 * Flushes both the stream and the servlet response so the browser shows progress during a long
	 * build; a null stream prints nothing, and flush errors are swallowed.
	 */
	private void println(HttpServletResponse response, PrintStream out, String message) {
		if (out != null) {
			try {
				out.println(message);
				out.flush();
				if (response != null) {
					response.flushBuffer();
				}
			} catch (IOException ex) {
				// ignored
			}
		}
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setAntLauncher(AntLauncher antLauncher) {
		this.antLauncher = antLauncher;
	}

	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}
}

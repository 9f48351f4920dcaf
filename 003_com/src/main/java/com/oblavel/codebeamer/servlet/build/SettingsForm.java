/*
 * Backs the Struts form for creating or editing a build of the current project, storing every
 * field through the dynamic set/get map under shared keys. reset runs first: it seeds defaults and
 * copies build_id and forward from the request. setInitValues then fills the fields from the
 * stored build, or from new-build defaults, and always rebuilds the forum and XML build-file
 * option lists. validate runs after the superclass checks. It rejects a duplicate name for a new
 * build and, for a distributed SCM, a build file that does not lie inside the permitted directory.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.Startup;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Settings form for editing a build.
 */
public class SettingsForm extends DynaTrimValidatorForm {
	private static final Logger log = Logger.getLogger(SettingsForm.class);

	/** Forum DAO instance */
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();

	/** Source file DAO instance */
	private static final SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();

	/** Build DAO instance */
	private static final BuildDao buildDao = BuildDaoImpl.getInstance();

	/** SCM Project manager instance */
	private static final ScmProjectManager scmProjectManager = ScmProjectManager.getInstance();

	/**
	 * Creates the forum list of the project
	 */
	private void createForumList(ProjectDto project) {
		List forumCollection = new ArrayList();
		// The first entry, labelled "--" with the value "NULL", lets the user leave the
		// notification forum unset.
		forumCollection.add(new LabelValueBean("--", "NULL"));
		List<ForumDto> data = forumDao.findByProjectId(project.getId());
		for (ForumDto forum : data) {
			forumCollection.add(new LabelValueBean(forum.getName(), forum.getId().toString()));
		}
		set("forumCollection", forumCollection);
	}

	/**
	 * Creates file list
	 *
	 */
	private void createXmlFilesList(ProjectDto project) {
		List<LabelValueBean> xmlFiles = new ArrayList<LabelValueBean>();

		// The DAO match on ".xml" is not taken as proof of the suffix, so the loop below checks
		// endsWith again.
		List<SourceFileDto> data = sourceFileDao.findByProjectIdsAndFileNameLike(PersistenceUtils.createSingleItemList(project.getId()), ".xml");

		for (SourceFileDto file : data) {
			// stripStart removes any leading run of '.' and '/' characters, not the literal prefix
			// "./". For example, "./build/a.xml" becomes "build/a.xml" and "../x.xml" becomes
			// "x.xml".
			String path = StringUtils.stripStart(file.getPath(), "./");
			File f = new File(path);
			if (!f.isHidden() && path.endsWith(".xml")) {
				xmlFiles.add(new LabelValueBean(path, path));
			}
		}
		// Sorting happens before the fixed entry is inserted, so that entry stays at index 0.
		// setInitValues relies on index 1 being the first real project file.
		Collections.sort(xmlFiles, new CompareToIgnoreCase());

		xmlFiles.add(0, new LabelValueBean("Statistical Build", "/config/ant/dail-proj-stat.xml"));
		set("xmlFileCollection", xmlFiles);
	}

	/**
	 * We are trying to read the ANT_OPTS environment variable as a System property. 
	 */
	protected void setDefaultProperties() {
		// retrieve the ANT_OPTS environment object
		String sys_prop = System.getProperty("ANT_OPTS");
		// The value is read as a Java system property named ANT_OPTS; when that property is absent
		// the form's properties field is left unchanged.
		if (sys_prop != null) {
			// we created the properties from the sys_prop
			String properties = "";
			// we make a search for "-D" prefix
			int off = -1;
			// Each pass takes the text from just after the first "-D" up to the next " -D", then
			// slices from that space onward. For example, "-Da=1 -Db=2" yields "a=1", then "b=2",
			// producing "a=1\nb=2". Text before the first "-D" is skipped.
			while ((off = sys_prop.indexOf("-D")) != -1) {

				// if we found the occurence of "-D" prefix, we have to find the next one
				int endoff = sys_prop.indexOf(" -D", off + 2);

				// if it was the last "-D" prefix, we do not found the next one,
				// use all string to the end
				if (endoff == -1) {
					endoff = sys_prop.length();
				}

				// from found index to the next one we  append to the properties
				properties += sys_prop.substring(off + 2, endoff).trim() + "\n";

				// we reach the end of the sys_prop
				if (endoff == sys_prop.length()) {
					// we have to terminate from the while ... lop now
					sys_prop = "";
				} else {
					// string slice from the next "-D" prefix to the end
					sys_prop = sys_prop.substring(endoff + 1);
				}
			}

			// cut from the end all trailing whitespaces 
			properties = properties.trim();

			// if the properties length is not 0, we set the values into formdata
			if (properties.length() != 0) {
				set("properties", properties);
			}
		}
	}

	public void setInitValues(HttpServletRequest request) {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		BuildDto build = null;
		// NumberUtils.toInt returns 0 for a missing or non-numeric id, so such a request is
		// treated as creating a new build.
		int buildId = NumberUtils.toInt(StringUtils.trimToNull(getString("build_id")));
		if (buildId > 0) {
			build = buildDao.findById(Integer.valueOf(buildId));
			// When an id is given but no build exists, the new-build defaults below are applied
			// instead.
			if (build == null) {
				log.warn("Couldn't find build for id: " + buildId);
			}
		}

		if (build != null) {
			set("name", build.getName());
			set("description", build.getDescription());
			set("descriptionFormat", build.getDescriptionFormat());
			set("targets", build.getTargets());
			set("properties", build.getProperties());
			set("classpath", build.getClassPath());
			if (build.getSynchronization() != null) {
				set("synchronization", build.getSynchronization());
			}
			if (build.getRunStats() != null) {
				set("metrics_run", build.getRunStats());
			}
			if (build.getBuildAfterCommit() != null) {
				set("server_run_after_commit", build.getBuildAfterCommit());
			}
			// The stored codes Y and N map to the form values "period" and "every". Any other
			// value passes through unchanged, and null becomes the empty string.
			String server_run = StringUtils.trimToEmpty(build.getServerRun());
			if (server_run.equalsIgnoreCase("Y")) {
				server_run = "period";
			} else if (server_run.equalsIgnoreCase("N")) {
				server_run = "every";
			}
			set("server_run", server_run);
			log.debug("server_run: " + server_run);

			if (build.getLevel() != null) {
				set("level", build.getLevel().toString());
			}
			set("build_filename", build.getBuildFileName());
			// The interval is stored in seconds and shown in whole hours; integer division
			// truncates, so 5400 becomes 1.
			if (build.getBuildInterval() != null) {
				Number interval = build.getBuildInterval();
				// compute in hours
				int iv = interval.intValue() / 3600;
				set("build_interval", Integer.toString(iv));
				log.debug("build_interval: " + build.getBuildInterval());
			}

			// The delay is stored in seconds and shown in whole minutes, so 90 becomes 1.
			if (build.getDelayAfterCommit() != null) {
				Number interval = build.getDelayAfterCommit();
				// compute in minutes
				set("delay_after_commit", Integer.toString(interval.intValue() / 60));
				log.debug("delay_after_commit: " + build.getDelayAfterCommit());
			}

			if (build.getStatus() != null) {
				set("status", build.getStatus());
			}

			if (build.getSuccessNotificationForumId() != null) {
				set("success_notif_forum_id", build.getSuccessNotificationForumId().toString());
			}
			if (build.getFailureNotificationForumId() != null) {
				set("failed_notif_forum_id", build.getFailureNotificationForumId().toString());
			}
		} else {
			set("server_run", "period");
			set("status", Boolean.TRUE);
			set("level", Integer.toString(1));

			setDefaultProperties();
		}

		createForumList(project);
		createXmlFilesList(project);
		// The test uses buildId, not build, so an id that matched no build gets defaults but no
		// preselected build file.
		if (buildId <= 0) {
			// if creating a new build select the second build file (the first one is the statistical build)
			List files = (List) get("xmlFileCollection");
			// A size above 1 means at least one real XML file follows the fixed first entry.
			if (files.size() > 1) {
				LabelValueBean lv = (LabelValueBean) files.get(1);
				set("build_filename", lv.getValue());
			}
		}
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		try {
			// Throwable is caught so that a failed scheduler lookup only logs and never aborts the
			// form reset.
			request.setAttribute("startBuildDate", Startup.getNextScheduledBuildExecutionTime());
		} catch (Throwable ex) {
			log.error(ex.toString(), ex);
		}

		// get the build id and forward attributes
		String build_id = (String) request.getAttribute("build_id");
		// A request attribute takes precedence over a request parameter of the same name.
		if (build_id == null) {
			build_id = request.getParameter("build_id");
		}
		if (build_id != null) {
			set("build_id", build_id);
		}
		String forward = (String) request.getAttribute("forward");
		if (forward == null) {
			forward = request.getParameter("forward");
		}

		// forward is stored only when a build_id was found.
		if (build_id != null) {
			set("forward", forward);
		}

		set("status", Boolean.FALSE);
		set("synchronization", Boolean.FALSE);
		set("build_interval", "1");
		set("delay_after_commit", "5");
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = super.validate(mapping, request);
		int buildId = NumberUtils.toInt(StringUtils.trimToNull(getString("build_id")));
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		//compose the error message

		if (errors.isEmpty() && buildId <= 0) {
			// The duplicate-name check runs only for a new build and only when the superclass
			// validation passed.
			String newBuildName = getString("name");
			//check if this name exist(if the name is new)
			List<BuildDto> builds = buildDao.findByProjectId(project.getId());
			for (BuildDto build : builds) {
				// The comparison is exact and case-sensitive. Null entries are skipped, and each
				// matching build adds its own message.
				if (build != null && build.getName().equals(newBuildName)) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("build.admin.name.exists", newBuildName));
				}
			}
		}

		if (errors.isEmpty()) {
			try {
				boolean distributed = false;
				String buildFileName = (String) get("build_filename");

				distributed = scmProjectManager.isDistributed(project.getId());

				// If SCM is distributed
				if (project != null && distributed) {
					// A blank file name skips the location check entirely.
					buildFileName = StringUtils.trimToNull(buildFileName);
					if (buildFileName != null) {
						File buildFile = new File(buildFileName);
						// A name that is not an existing file as given (absolute, or relative to
						// the working directory) is resolved against the project source directory
						// and must lie inside it.
						if (!buildFile.isFile()) {
							File sourceDir = new File(scmProjectManager.getProjectSourceDir(project.getId()), ".");
							buildFile = new File(sourceDir, buildFileName);
							if (!buildFile.isFile() || !isUnder(buildFile, sourceDir)) {
								errors.add("build_filename", new ActionMessage("build.file.missing", buildFileName));
							}
						} else {
							// A name that already points to an existing file is accepted only if
							// it lies under the repository directory.
							File minBasePath = CBPaths.getInstance().getRepositoryDir();
							if (!isUnder(buildFile, minBasePath)) {
								errors.add("build_filename", new ActionMessage("build.file.missing", buildFileName));
							}
						}
					}
				}
			} catch (ScmException ex) {
				// An ScmException is only logged, so validation then returns without having
				// checked the file location.
				log.error(ex);
			}
		}

		return errors;
	}

	private static boolean isUnder(File file, File base) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." segments and symbolic links. Appending the separator
			// stops a sibling such as "/data/repository/x.xml" from matching the base
			// "/data/repo".
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			// A path that cannot be resolved is treated as lying outside the base.
			return false;
		}
	}

}

/*
 * Checks a project-creation form and records failures in Spring's Errors, sometimes also clearing
 * or trimming form fields so that the redisplayed form drops rejected input. validate runs the
 * licence check first and runs the field checks only if it passes. The field checks add their own
 * errors in turn, so one submission can collect several errors. ProjectDao, ProjectManager,
 * ScmProjectManager and the minimum name length must all be injected through the setters before
 * validate is called.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.struts.DateRange;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Validates project creation.
 */
public class CreateProjectValidator implements Validator {
	private static final Logger logger = Logger.getLogger(CreateProjectValidator.class);
	/**
	 * Accepts one or more characters and rejects any name containing a question mark, tab,
	 * carriage return, line feed, double quote, angle bracket or semicolon.
	 */
	public static final Pattern NamePattern = Pattern.compile("^[^?\\t\\r\\n\"<>;]+$");

	private ProjectDao projectDao;
	private ProjectManager projectManager;
	private ScmProjectManager scmProjectManager;
	/**
	 * Left at the default 0, the length check in validateProjectName can never fail.
	 */
	private int projectNameMinimumLength;

	@Override
	public boolean supports(Class target) {
		// Also true when the given class is a supertype of CreateProjectForm, not only for
		// CreateProjectForm itself.
		return target.isAssignableFrom(CreateProjectForm.class);
	}

	@Override
	public void validate(Object target, Errors errors) {

		// A licence failure adds only a global error and skips every field check.
		if (validateLicence(target, errors)) {
			validateProjectName(target, errors);
			validateProjectDescription(target, errors);
			validateDates(target, errors);
			validateProjectSourceDir(target, errors);
			validateUploadFile(target, errors);
			validateSCMCopySource(target, errors);
		}
	}

	private void validateProjectSourceDir(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;

		if (form.getSourceType().equals("localDir")) {

			// An empty location is rejected here, but the File checks below still run on it and
			// may add a second error.
			ValidationUtils.rejectIfEmpty(errors, "sourceCodeLocation", "proj.admin.source.location");

			if (form.getSourceType().equals("localDir")) {
				File srcdir = new File(form.getSourceCodeLocation());
				if (!srcdir.exists()) {
					errors.rejectValue("sourceCodeLocation", "error.dir.not.exists", new Object[] { srcdir.getAbsolutePath() },
							srcdir.getAbsolutePath());
					// Each rejection blanks the location so the form does not show the bad path
					// again.
					form.setSourceCodeLocation(StringUtils.EMPTY);
				} else if (!srcdir.isDirectory()) {
					errors.rejectValue("sourceCodeLocation", "error.is.not.directory", new Object[] { srcdir.getAbsolutePath() },
							srcdir.getAbsolutePath());
					form.setSourceCodeLocation(StringUtils.EMPTY);
				} else if (!srcdir.canRead()) {
					errors.rejectValue("sourceCodeLocation", "error.file.cannot.read", new Object[] { srcdir.getAbsolutePath() },
							srcdir.getAbsolutePath());
					form.setSourceCodeLocation(StringUtils.EMPTY);
				} else {
					// The source directory must neither be inside nor contain the installation directory
					File instdir = new File(CBPaths.getInstance().getCbInstallDir());
					try {
						String srcCanDirName = srcdir.getCanonicalPath();
						// A trailing separator is added to both paths so that the prefix tests
						// compare whole directory names: "/opt/cb2/" does not start with
						// "/opt/cb/", although "/opt/cb2" starts with "/opt/cb".
						if (!srcCanDirName.endsWith(File.separator))
							srcCanDirName += File.separator;

						String insCanDirName = instdir.getCanonicalPath() + File.separatorChar;
						logger.debug("Source Dir: <" + srcCanDirName + "> install dir: <" + insCanDirName + ">");
						// Catches a source directory inside the installation directory.
						if (srcCanDirName.startsWith(insCanDirName)) {
							errors.rejectValue("sourceCodeLocation", "error.invalid.sub.installation.directory",
									new Object[] { srcdir.getAbsolutePath() }, srcdir.getAbsolutePath());
							form.setSourceCodeLocation(StringUtils.EMPTY);
						} else if (insCanDirName.startsWith(srcCanDirName)) {
							errors.rejectValue("sourceCodeLocation", "error.invalid.sub.installation.directory",
									new Object[] { srcdir.getAbsolutePath() }, srcdir.getAbsolutePath());
							form.setSourceCodeLocation(StringUtils.EMPTY);
						}
					} catch (IOException ex) {
						// If canonical paths cannot be resolved, only a log entry is written and
						// the location is not rejected.
						logger.error("IOException: " + ex.getMessage());
					}
				}
			}
		}
	}

	public void validateProjectName(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;
		// A blank name becomes null, and StringUtils.length(null) is 0, so a blank name fails any
		// minimum above 0. For example, with a minimum of 3, "  ab " trims to "ab", whose length
		// of 2 is rejected.
		String projName = StringUtils.trimToNull(form.getName());
		if (StringUtils.length(projName) < projectNameMinimumLength) {
			Integer length = Integer.valueOf(projectNameMinimumLength);
			errors.rejectValue("name", "proj.name.atleast", new Object[] { length }, "Project name must is too short.");
		}

		if (projName != null && !NamePattern.matcher(projName).matches()) {
			errors.rejectValue("name", "proj.name.invalid", new Object[] { projName }, "Project name contains illegal characters");
		}

		// Runs even after the earlier name errors, so a short or invalid name can collect up to
		// three errors on the "name" field.
		ProjectDto project = projectDao.findByName(projName);
		if (project != null) {
			errors.rejectValue("name", "proj.create.exists", new Object[] { projName }, projName);
		}

		String projectKeyName = StringUtils.trimToNull(form.getKeyName());
		// The key name is optional; only a non-blank value is checked for an existing project.
		if (projectKeyName != null) {
			project = projectDao.findByKeyName(null, projectKeyName);
			if (project != null) {
				errors.rejectValue("keyName", "proj.key_name.exists", new Object[] { projectKeyName }, projectKeyName);
			}
		}
	}

	public void validateProjectDescription(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;
		String projDesc = form.getDescription();
		if (StringUtils.trimToNull(projDesc) == null) {
			errors.rejectValue("description", "errors.required", new Object[] { "\"Description\"" }, "\"Description\" is required");
		}
	}

	private void validateDates(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;
		DateRange dateRange = new DateRange(form.getStartDate(), form.getCloseDate(), form.getUserDto());
		// On success, the form's dates are replaced by the begin and end dates that DateRange
		// returns, so later steps see those values.
		if (!dateRange.isRangeValid()) {
			errors.rejectValue("startDate", "errors.start.close.date", "Wrong start or end date.");
		} else {
			form.setStartDate(dateRange.getBeginDate());
			form.setCloseDate(dateRange.getEndDate());
		}
	}

	private boolean validateLicence(Object target, Errors errors) {
		try {
			// A breached licence limit shows up as an IllegalArgumentException. Its message is
			// used both as the error code and as the default message.
			projectManager.checkLicencedNumProjects();
			return true;
		} catch (IllegalArgumentException ex) {
			errors.reject(ex.getMessage(), ex.getMessage());
		}
		return false;
	}

	private void validateUploadFile(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;

		if (form.getSourceType().equals("uploadZip")) {

			// A null upload file passes without an error; only a present file with a missing name
			// or content type is reported.
			if (form.getUploadFile() != null) {
				String filename = form.getUploadFile().getOriginalFilename();
				String contentType = form.getUploadFile().getContentType();

				if (StringUtils.isNotBlank(filename) && contentType != null) {
					// The content type is matched by substring, so for example "application/zip"
					// and "application/x-tar" both pass, while "text/plain" is rejected.
					if (contentType.indexOf("zip") == -1 && contentType.indexOf("tar") == -1) {
						errors.rejectValue("multipartFile", "errors.upload.mimetipe", "Wrong mime-type given.");
					}
				} else {
					errors.rejectValue("multipartFile", "errors.required", new Object[] { "\"Filename\"" },
							"\"Filename\" to upload is required");
				}
			}
		}
	}

	private void validateSCMCopySource(Object target, Errors errors) {
		CreateProjectForm form = (CreateProjectForm) target;

		// Only checked when the form asks to copy from a template project.
		if (form.isSourceCopied() && form.getTemplateProjId() != null) {
			Integer projectId = NumberUtils.createInteger(form.getTemplateProjId());

			boolean removeSCMStructure = false;
			try {

				ScmRepositoryDto repository = scmProjectManager.findRepository(projectId);

				// Both a missing repository and one that is not locally managed lead to the same
				// rejection.
				if (repository == null || !repository.isLocalManagedRepository()) {
					ProjectDto source = projectDao.findById(projectId);
					errors.rejectValue("selectedComponentTypes", "proj.create.unmanaged.scm.source", new Object[] { source.getName() },
							"Source SCM repository of project " + projectId + " is not locally managed");
					logger.info("Unmanaged source SCM repository of project [" + projectId + "]");
					removeSCMStructure = true;
				}
			} catch (ScmException ex) {
				// Reaching the repository can throw an ScmException, which is reported as an
				// invalid source rather than an unmanaged one.
				ProjectDto source = projectDao.findById(projectId);
				errors.rejectValue("selectedComponentTypes", "proj.create.invalid.scm.source", new Object[] { source.getName() },
						"Source SCM repository of project \"" + source.getName() + "\" is invalid");
				logger.warn("Invalid source SCM repository of project [" + projectId + "]", ex);
				removeSCMStructure = true;
			}

			if (removeSCMStructure) {
				// Drop the SCM component type from the selection
				String[] components = form.getSelectedComponentTypes();
				// ArrayUtils.removeElement returns a new array without the first matching element,
				// or the same contents if there is no match.
				components = (String[]) ArrayUtils.removeElement(components, String.valueOf(7));
				form.setSelectedComponentTypes(components);
			}
		}

	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

	public void setProjectNameMinimumLength(int projectNameMinimumLength) {
		this.projectNameMinimumLength = projectNameMinimumLength;
	}

}

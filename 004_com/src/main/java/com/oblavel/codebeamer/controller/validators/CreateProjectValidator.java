/*
 * Validates a CreateProjectForm through Spring's Validator contract. validate first asks the
 * project manager whether the licence allows another project. Only if it does are the other checks
 * run: the name and key are checked for length, characters and uniqueness, the description must
 * not be blank, the date range must be valid, and the SCM copy source is checked. Problems are
 * recorded in Errors instead of being thrown. The SCM check also changes the form itself by
 * clearing sourceCopied. Collaborators come through setters, and scmRepositoryManager may also be
 * autowired.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * 
 * Project creation form validator.
 */
public class CreateProjectValidator implements Validator {

	private static final Logger logger = Logger.getLogger(CreateProjectValidator.class);

	/**
	 * Accepts any non-empty name without question marks, tabs, line breaks, double quotes, angle
	 * brackets or semicolons. For example, "My Project" matches and "a;b" does not.
	 */
	public static final Pattern NamePattern= Pattern.compile("^[^?\\t\\r\\n\"<>;]+$");
	
	private ProjectDao projectDao;
	private ProjectManager projectManager;
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	private int projectNameMinimumLength;
	
	public boolean supports(Class target) {
		// The direction matters: this is true when target is CreateProjectForm or one of its
		// supertypes.
		return target.isAssignableFrom(CreateProjectForm.class);
	}

	public void validate(Object target, Errors errors) {
		// When the licence check fails, no field check runs, so only the global licence error is
		// reported.
		if(validateLicence(target, errors)) {
			CreateProjectForm form = (CreateProjectForm) target;

			validateProjectName(form, errors);
			validateProjectDescription(form, errors);
			validateDates(form, errors);
			validateSCMCopySource(form, errors);
		}
	}

	public void validateProjectName(CreateProjectForm form, Errors errors) {
		final String projName      = StringUtils.trimToNull(form.getName());
		
		// StringUtils.length gives 0 for null, so a blank name fails whenever the minimum is above
		// zero. With a minimum of 3, "ab" fails too.
		if (StringUtils.length(projName) < projectNameMinimumLength) {
			Integer length = Integer.valueOf(projectNameMinimumLength);
			errors.rejectValue( "name", "proj.name.atleast", new Object[]{length}, "Project name must is too short.");
		}

		if(projName!=null && !NamePattern.matcher(projName).matches()) {
			errors.rejectValue("name", "proj.name.invalid", new Object[]{projName}, "Project name contains illegal characters");
		}
		
		// The uniqueness lookup runs even after earlier failures, so a single name can collect
		// several errors.
		ProjectDto project = projectDao.findByName(projName);
		if (project != null ) {
			errors.rejectValue("name", "proj.create.exists", new Object[]{projName}, projName);
		}

		final String projectKeyName = StringUtils.trimToNull(form.getKeyName());
		
		if(projectKeyName!=null){
			project = projectDao.findByKeyName(null, projectKeyName);
			if (project != null ) {
				errors.rejectValue("keyName", "proj.key_name.exists", new Object[]{projectKeyName}, projectKeyName);
			}

			// A key made only of digits, such as "123", is rejected, so a key must contain at
			// least one non-digit.
			if ( StringUtils.isNumeric(projectKeyName)) {
				errors.rejectValue("keyName", "proj.key_name.no.integer", new Object[]{projectKeyName}, projectKeyName);
			}
		}
	}

	public void validateProjectDescription(CreateProjectForm form, Errors errors) {
		final String projDesc    = form.getDescription();
        if( StringUtils.trimToNull(projDesc)== null ){
            errors.rejectValue("description", "errors.required", new Object[]{"\"Description\""}, "\"Description\" is required");
        }
	}

	private void validateDates(CreateProjectForm form, Errors errors) {
		// Both dates are parsed with the form's user. A bad range is reported on the startDate
		// field only.
		DateRange dateRange = new DateRange(FancyDate.getInstance(form.getStartDate(), form.getUserDto(), null),
				FancyDate.getInstance(form.getCloseDate(), form.getUserDto(), null)
				);
		if( !dateRange.isRangeValid() ){
			errors.rejectValue("startDate", "errors.start.close.date", "Wrong start or end date.");
		}
	}

	/**
	 * Validates licencing constraints for the project creation
	 * @param target
	 * @param errors
	 */
	private boolean validateLicence(Object target, Errors errors) {
		//check licence
		try {
			projectManager.checkLicencedNumProjects();
		} catch (IllegalArgumentException ex) {
			// The exception message serves as both the error code and the default message.
			errors.reject(ex.getMessage(), ex.getMessage());
			return false;
		}

		return true;
	}

	private void validateSCMCopySource(CreateProjectForm form, Errors errors) {
		if (form.isSourceCopied() && form.getTemplateProjId()!=null) {
			// The template project id is also passed as the id for the SCM repository lookup.
			Integer projectId = NumberUtils.createInteger(form.getTemplateProjId());
			boolean removeSCMStructure=false;

			ScmRepositoryDto repository = scmRepositoryManager.findById(projectId);
			if (repository == null || !repository.isLocalManagedRepository()) {
				ProjectDto source = projectDao.findById(projectId);
				errors.rejectValue("sourceCopied", "proj.create.unmanaged.scm.source", new Object[] { source.getName() }, "Source SCM repository of project " + projectId + " is not locally managed");

				logger.info("Unmanaged source SCM repository of project ["+projectId+"]");
				removeSCMStructure=true;
			}
			// The form is changed in place, so after this error it no longer asks for a source
			// copy.
			if (removeSCMStructure) {
				form.setSourceCopied(false);
			}
		}
	}

	/**
	 * @param projectDao the projectDao to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * @param projectManager the projectManager to set
	 */
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
	
	/**
	 * @param scmRepositoryManager the scmRepositoryManager to set
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}
	
	
	public void setProjectNameMinimumLength(int projectNameMinimumLength) {
		this.projectNameMinimumLength = projectNameMinimumLength;
	}
	

}

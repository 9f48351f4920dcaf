/*
 * Checks a new-project form and records each problem as a field error in Spring's Errors instead
 * of stopping at the first one. validate runs four checks in a fixed order: name and key, then
 * dates, then source copy, then category. Name and key are checked for length, characters and
 * uniqueness through the project DAO, and deleted projects are reported under their own codes. The
 * source-copy check can also change the form by switching copying off.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * {@link Validator} implementation for a new project creation.
 *
 */
public class CreateProjectValidator implements Validator {

    /**
     * These are reserved category names. validateCategory compares against them exactly and
     * case-sensitively, so "recent" is accepted.
     */
    public static final String RECENT = "Recent";
    public static final String UNCATEGORIZED = "Uncategorized";

    private static final Logger logger = Logger.getLogger(CreateProjectValidator.class);

    // only reject those project names that cause problems
    private static final Pattern NamePattern = Pattern.compile("^[^?\\t\\r\\n\"<>;]+$");

    /**
     * Because it is used with matches(), the whole key must be 1 to 20 letters, digits,
     * underscores or hyphens in either case. "ABC_1" passes, while a 21-character key fails.
     */
    private static final Pattern KeyNamePattern = Pattern.compile("^[A-Z0-9_-]{1,20}", Pattern.CASE_INSENSITIVE);

    /**
     * Finds existing projects by name or key for the uniqueness checks, and by id for the source
     * project's name in the copy check.
     */
    @Autowired
    protected ProjectDao projectDao;

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    /** Min length of a project name. */
    @Value("3")
    private int projectNameMinimumLength;

    /**
     * Return if this class supports the validation of the given {@code CreateProjectForm} class.
     *
     * @param target the class of the object that is to be validated
     * @return {@code true} if the {@code com.oblavel.codebeamer.flow.form.CreateProjectForm} type is
     * assignable to the supplied class,
     * {@code false} otherwise.
     */
    public boolean supports(final Class target) {
        // Returns true when target is CreateProjectForm itself or one of its supertypes, because
        // the test is made on the given class.
        return target.isAssignableFrom(CreateProjectForm.class);
    }

    /**
     * There is no early return, so one call can record errors on several fields. A target that is
     * not a CreateProjectForm makes the cast throw ClassCastException.
     */
    public void validate(final Object target, final Errors errors) {
        final CreateProjectForm form = (CreateProjectForm) target;

        validateProjectName(form.getName(), form.getKeyName(), errors);
        validateDates(form.getStartDate(), form.getCloseDate(), form.getUserDto(), errors);
        validateSCMCopySource(form, errors);
        validateCategory(form.getCategory(), errors);
    }

    protected void validateCategory(String category, Errors errors) {
        // Null becomes empty and outer blanks are removed, so " Recent " is rejected and a missing
        // category passes.
        category = StringUtils.trimToEmpty(category);
        if (category.equals(UNCATEGORIZED) || category.equals(RECENT)) {
            errors.rejectValue("category", "proj.category.reserved", new Object[] { category }, "'Recent' and 'Uncategorized' cannot be used as category name.");
        }
    }

    protected void validateProjectName(final String projectName, final String projectKeyName, final Errors errors) {
        // StringUtils.length counts the null from a blank name as 0, so a missing name fails the
        // length check. With the minimum of 3, "ab" (length 2) is rejected.
        final String projName = StringUtils.trimToNull(projectName);
        if (StringUtils.length(projName) < projectNameMinimumLength) {
            final Integer length = projectNameMinimumLength;
            errors.rejectValue("name", "proj.name.atleast", new Object[] { length }, "Project name is too short.");
        }

        if (projName != null && !NamePattern.matcher(projName).matches()) {
            errors.rejectValue("name", "proj.name.invalid", new Object[] { projName }, "Project name contains illegal characters");
        }

        // The uniqueness lookup runs even when the name was already rejected above, so one name
        // can collect several errors.
        ProjectDto project = projectDao.findByName(null, projName, null, null);
        checkIfProjectNameIsUnique(projName, project, errors);

        final String keyName = StringUtils.trimToNull(projectKeyName);
        if (keyName != null) {
            project = projectDao.findByName(null, null, keyName, null);
            checkIfProjectKeyIsUnique(keyName, project, errors);

            // An all-digit key such as "123" gets its own code before the pattern is tried, so it
            // never also gets the no-match error.
            if (StringUtils.isNumeric(keyName)) {
                errors.rejectValue("keyName", "proj.key_name.no.integer", new Object[] { keyName }, keyName);
            } else if (!KeyNamePattern.matcher(keyName).matches()) {
                errors.rejectValue("keyName", "proj.key_name.nomatch", new Object[] { keyName }, keyName);
            }
        }
    }

    /**
     * Any existing project rejects the name. A deleted project is reported with a separate code,
     * so its name stays taken after removal.
     */
    protected void checkIfProjectNameIsUnique(final String projName, final ProjectDto project, final Errors errors) {
        if (project != null) {
            errors.rejectValue("name", (project.isDeleted() ? "proj.name.removed" : "proj.create.exists"), new Object[] { projName }, projName);
        }
    }

    protected void checkIfProjectKeyIsUnique(final String keyName, final ProjectDto project, final Errors errors) {
        if (project != null) {
            errors.rejectValue("keyName", project.isDeleted() ? "proj.key_name.removed" : "proj.key_name.exists", new Object[] { keyName }, keyName);
        }
    }

    /**
     * Validates the given dates. They must fulfill the following requirements:
     * <li>both dates are either NULL, or they are valid date,
     * <li>if not NULL, the end date is > the start date
     *
     * @param startDate
     * @param closeDate
     * @param userDto
     * @param errors
     */
    protected void validateDates(final String startDate, final String closeDate, final UserDto userDto, final Errors errors) {
        // Each string is turned into a FancyDate with the form's user, and DateRange judges the
        // pair. A failure is always recorded on startDate, even when the close date is the one at
        // fault.
        final DateRange dateRange = new DateRange(
                FancyDate.getInstance(startDate, userDto, null),
                FancyDate.getInstance(closeDate, userDto, null));

        if (!dateRange.isRangeValid()) {
            errors.rejectValue("startDate", "errors.start.close.date", "Wrong start or end date.");
        }
    }

    private void validateSCMCopySource(CreateProjectForm form, Errors errors) {
        if (form.isSourceCopied() && form.getTemplateProjId() != null) {
            Integer projectId = form.getTemplateProjId();
            boolean removeSCMStructure = false;

            final ScmRepositoryDto repository = scmRepositoryManager.findById(projectId);
            // A missing or not locally managed repository rejects the copy. The rejection names
            // the source project in its arguments and logs the project id.
            if (repository == null || !repository.isLocalManagedRepository()) {
                final ProjectDto source = projectDao.findById(projectId);
                errors.rejectValue("sourceCopied", "proj.create.unmanaged.scm.source", new Object[] { source.getName() }, "Source SCM repository of project " + projectId + " is not locally managed");
                logger.info("Unmanaged source SCM repository of project [" + projectId + "]");
                removeSCMStructure = true;
            }

            // This changes the submitted form itself, so code that reads the form after validation
            // sees copying turned off.
            if (removeSCMStructure) {
                form.setSourceCopied(false);
            }
        }
    }

    public void setProjectDao(final ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setScmRepositoryManager(final ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

    /**
     * Replaces the injected minimum of 3 used by the name length check.
     */
    public void setProjectNameMinimumLength(int projectNameMinimumLength) {
        this.projectNameMinimumLength = projectNameMinimumLength;
    }
}

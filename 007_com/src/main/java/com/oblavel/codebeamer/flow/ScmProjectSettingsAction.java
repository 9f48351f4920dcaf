/*
 * Runs the SCM project settings web flow. createFormObject builds and fills the form, and
 * setupForm marks the view as blocked while a repository creation job holds state for the form's
 * repository name. Saving checks that the license enables the "scm" module and sets the sync
 * options on the form. It then copies the form into a new repository DTO and either creates a
 * managed repository or updates or inserts an existing one. Last, it starts a sync job unless an
 * uploaded dump was used. The public event method turns any failure into a global error message
 * and the "no" event.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.scm.jobs.CreateRepositoryJob;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySyncJob;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.MessageSource;
import org.springframework.validation.DataBinder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * A cotroller for the 'scmProjectSettings' web-flow
 */
public class ScmProjectSettingsAction extends AbstractScmProjectSettingsAction<ScmProjectSettingsForm> {

	private static final Logger logger = Logger.getLogger(ScmProjectSettingsAction.class);

	/**
	 * Flow name stored on every form created in createFormObject.
	 */
	private final String flowDef = "scmProjectSettings";

	private LicenseCode licenseCode;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ScmRepositoryDao scmRepositoryDao;

	protected ScmProjectSettingsForm getScmProjectSettingsForm(RequestContext context) throws Exception {
		return getFormObject(context);
	}

	/**
	 * Wraps the protected save so that any Throwable, including errors, is logged and shown to the
	 * user instead of escaping the flow; on success the saved project becomes the current project.
	 */
	public Event saveScmProjectSettings(RequestContext context) throws Exception {
		HttpServletRequest request = getRequest(context);
		ScmProjectSettingsForm form = getScmProjectSettingsForm(context);

		UserDto currUser = getUser(context);

		try {
			saveScmProjectSettings(request, form, currUser);
		} catch (Throwable ex) {
			logger.warn("Failed to save SCM setttings of " + form, ex);

			GlobalMessages gm = GlobalMessages.getInstance(request);

			// use getCause if available
			Throwable th = (ex.getCause() == null ? ex : ex.getCause());
			// The cause is preferred when present, so the message shown comes from the underlying
			// failure rather than its wrapper.
			gm.error("errors.message", GlobalMessages.getMessage(th, false));

			return no();
		}

		// With no servlet request there is nowhere to store the current project, so this step is
		// skipped.
		if (request != null) {
			ControllerUtils.setCurrentProject(request, projectDao.findById(form.getProjectId()));
		}

		return yes();
	}

	/**
	 * Returns null without touching anything when the license lacks the "scm" module; otherwise
	 * returns the DTO built from the form, which also stays on the form via setRepositoryDto.
	 */
	protected ScmRepositoryDto saveScmProjectSettings(HttpServletRequest request, ScmProjectSettingsForm form, UserDto user) throws Exception {
		ProjectDto project = projectDao.findById(form.getProjectId());
		if (!licenseCode.isEnabled("scm")) {
			logger.warn("Module 'SCM' is not enabled in " + licenseCode.getType() + ": Ignoring SCM Settings");
			return null;
		}

		// The repository is given the clone, not the instance returned by findById.
		project = project.clone();

		ScmRepositoryDto repository = new ScmRepositoryDto();

		boolean isPerforce = (ScmRepositoryType.perforce.name().equals(form.getType()));

		// Linking an existing non-Perforce repository means a checkout once, later updates, sync
		// on and no incremental history import. A new repository or any Perforce one gets
		// commit-only-with-role, incremental import, no sync mode and sync off.
		if (!form.isCreateNewRepository() && !isPerforce) {
			form.setIncrementaHistoryImport(false);
			form.setSyncMode("checkout_once_update_later");
			form.setSynchronization(true);
		} else {
			form.setCommitOnlyWithRole(true);
			form.setIncrementaHistoryImport(true);
			form.setSyncMode(null);
			form.setSynchronization(false);
		}

		repository.setProject(project);

		// Managed repositories must not keep the user name or password typed into the form, so
		// the form is copied first to determine the repository kind, and both are cleared before
		// the final copy into the DTO.
		form.saveToRepository(repository);
		if (repository.isLocalManagedRepository()) {
			// Do not store any creditentials if provider is managed
			form.setUser(null);
			form.setPassword(null);
		}

		form.saveToRepository(repository);
		form.setRepositoryDto(repository);

		boolean synchronize = true;

		// Create, update or insert happen only when an issue type id is set; without one the DTO
		// is just synchronized.
		if (repository.getIssueTypeId() != null) {
			ScmRepositoryController controller = getScmRepositoryManager().getController(repository);
			if (form.isCreateNewRepository()) {
				if (!repository.isLocalManagedRepository()) {
					// Non-managed new repositories get the user id and a "#" password as
					// credentials, written to both form and DTO.
					form.setUser(user.getId().toString());
					form.setPassword("#");
					repository.setUser(form.getUser());
					repository.setPassword(form.getPassword());
				}
				repository.setRepositoryURL("file://" + new File(controller.getRepositoryDir(), repository.getName()).getAbsolutePath().replace('\\', '/'));
				repository.setCommitNeedsRole(true);

				File dump = form.getUploadFile(user);
				getScmRepositoryManager().create(user, repository, dump, true, null, request, null);

				// A repository created from an uploaded dump is not synchronized afterwards.
				if (dump != null) {
					synchronize = false;
				}
			} else {
				// Matched by id among the project's repositories; a match is updated through the
				// controller, otherwise a new row is inserted.
				ScmRepositoryDto old = findExistingRepository(user, project, repository);
				if (old != null) {
					controller.update(repository, old);
				} else {
					scmRepositoryDao.create(repository);
				}
			}
		}

		if (synchronize) {
			RepositorySyncJob.synchronizeRepository(request, user, repository.getId(), null);
		}

		return repository;
	}

	/**
	 * Linear scan of the repositories the user can see in the project; returns null when no id
	 * matches.
	 */
	private ScmRepositoryDto findExistingRepository(UserDto user, ProjectDto project, ScmRepositoryDto repository) {
		List<ScmRepositoryDto> repos = getScmRepositoryManager().findByProject(user, project.getId());
		for (ScmRepositoryDto repo : repos) {
			if (repo.getId().equals(repository.getId())) {
				return repo;
			}
		}

		return null;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

    @Override
    public Event setupForm(RequestContext context) throws Exception {
    	ScmProjectSettingsForm projectForm = getScmProjectSettingsForm(context);
    	projectForm.setScmRepositoryManager(getScmRepositoryManager());

    	ServletContext servletContext = (ServletContext)  context.getExternalContext().getNativeContext();
    	// A non-null state means a creation job is registered under this repository name, so the
    	// view gets flowBlocked=true.
    	RepositorySynchState state = CreateRepositoryJob.getState(servletContext, projectForm.getRepositoryName());
    	if (state != null) {
    		context.getViewScope().put("flowBlocked", true);
    	}

    	projectForm.determineIfScmTypeManageable();

		return super.setupForm(context);
	}

    /**
     * Gives the new form the repository manager, form name, current user and flow name before the
     * available SCM systems and project data are loaded.
     */
    @Override
    protected Object createFormObject(RequestContext context) throws Exception {
        ScmProjectSettingsForm scmForm = new ScmProjectSettingsForm();
        scmForm.setScmRepositoryManager(getScmRepositoryManager());

        scmForm.setFlowForm(getFormObjectName());
        UserDto currUser = getUser(context);
        scmForm.setUserDto(currUser);
        scmForm.setFlowDef(flowDef);
       	scmForm.initAvailableScmSystems(getScmRepositoryManager(), super.getRequest(context), messageSource);
        scmForm.init(context, projectDao);
        return scmForm;
    }

	@Override
	protected void initBinder(RequestContext context, DataBinder binder) {
		// Trims every bound String; the false flag keeps empty input as an empty string instead of
		// null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

}

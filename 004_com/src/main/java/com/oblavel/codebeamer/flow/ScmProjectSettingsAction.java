/*
 * Web flow action that edits a project's SCM repository settings. createFormObject prepares the
 * form with the SCM systems on offer, and setupForm blocks the view while a repository creation
 * job state exists for the project. saveScmProjectSettings copies the form into a new
 * ScmRepositoryDto and then takes one of two paths. For an existing repository it updates the
 * matching project repository or stores a new record. Otherwise it creates a managed repository
 * under the controller's repository directory, using any uploaded dump.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.scm.jobs.CreateRepositoryJob;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.DataBinder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.ScopeType;

public class ScmProjectSettingsAction extends AbstractScmProjectSettingsAction {
	private static final Logger logger = Logger.getLogger(ScmProjectSettingsAction.class);

	/**
	 * Flow definition name passed to each new form.
	 */
	private final String flowDef = "scmProjectSettings";
	
	private LicenseCode licenseCode;

	@Autowired
	private ProjectPreferencesDao projectPreferencesDao;

	@Autowired
	private ProjectDao projectDao;
	
	/**
	 * Saves the settings and then, for servlet requests only, makes the form's project the current
	 * project of the request.
	 */
	public Event saveScmProjectSettings(RequestContext context) throws Exception {
		ScmProjectSettingsForm form = (ScmProjectSettingsForm) getFormObject(context);
		UserDto currUser = (UserDto) context.getExternalContext().getCurrentUser();
		saveScmProjectSettings(form, currUser);
		
		Object nativeContex = context.getExternalContext().getNativeRequest();
		if (nativeContex instanceof HttpServletRequest) {
			final HttpServletRequest request = (HttpServletRequest)nativeContex;
			ControllerUtils.setCurrentProject(request, projectDao.findById(Integer.valueOf(form.getProjectId())));
		}

		return yes();
	}

	protected void saveScmProjectSettings(final ScmProjectSettingsForm form, final UserDto user) throws Exception {
		ProjectDto project = projectDao.findById(Integer.valueOf(form.getProjectId()));

		// When the SCM module is not licensed, nothing is saved, though the project has already
		// been loaded.
		if (!licenseCode.isEnabled("scm")) {
			logger.warn("Module 'SCM' is not enabled in " + licenseCode.getType() + ": Ignoring SCM Settings");
			return;
		}
		project = (ProjectDto)project.clone();

		ScmRepositoryDto repository = new ScmRepositoryDto();
		// A new repository requires a role to commit, imports history incrementally and has no
		// sync mode. An existing one is synchronized with "checkout_once_update_later" and imports
		// no incremental history.
		if (form.isCreateNewRepository()) {
			form.setCommitOnlyWithRole(true);
			form.setIncrementaHistoryImport(true);
			form.setSyncMode(null);
			form.setSynchronization(false);
		} else {
			form.setIncrementaHistoryImport(false);
			form.setSyncMode("checkout_once_update_later");
			form.setSynchronization(true);
		}

		repository.setProject(project);
		// A locally managed repository keeps no credentials, so they are cleared before they reach
		// the URL and the repository; the form is copied first to determine the repository kind.
		form.saveToRepository(repository);
		if (repository.isLocalManagedRepository()) {
			form.setUser(null);
			form.setPassword(null);
		}

		form.saveToRepository(repository);

		// The URL combines the form's repository address with the credentials that remain after
		// the local-repository clearing above.
		repository.setRepositoryURL(getRepoUrl(form.getRepository(), form.getUser(), form.getPassword()));
		repository.setSynchronizationMethod(form.getSyncMode());
		repository.setPublicRead(form.isPublicRead());

		File dump = null;
		// A dump file is used only when a non-empty upload is present.
		if (form.getUploadFile() != null && !form.getUploadFile().isEmpty()) {
			dump = form.getUploadFile().getPersistedFile();
		}

		// The form keeps the repository even when no type is set; in that case nothing is
		// persisted.
		form.setRepositoryDto(repository);
		if (repository.getType() == null)
			return;

		ScmRepositoryController controller = getScmRepositoryManager().getController(repository);
		if (!form.isCreateNewRepository()) {
			List<ScmRepositoryDto> repos = getScmRepositoryManager().findByProject(user, project.getId());
			ScmRepositoryDto old = null;
			// Finds the stored project repository with the same id. A match is updated through the
			// SCM controller; otherwise a new record is created through the DAO.
			for (ScmRepositoryDto repo: repos) {
				if (repo.getId().equals(repository.getId())) {
					old = repo;
					break;
				}
			}
			repository.setUser(form.getUser());
			repository.setPassword(form.getPassword());
			
			if (old != null) {
				controller.update(repository, old);
			} else {
				ScmRepositoryDaoImpl.getInstance().create(repository); 
			}
		} else {
			if (!repository.isLocalManagedRepository()) {
				// A non-local new repository gets the acting user's id as its user and "#" as its
				// password.
				form.setUser(user.getId().toString());
				form.setPassword("#");
				repository.setUser(form.getUser());
				repository.setPassword(form.getPassword());
			}
			repository.setRepositoryURL("file://" + new File(controller.getRepositoryDir(), repository.getName()).getAbsolutePath().replace('\\', '/'));		
			repository.setCommitNeedsRole(true);
			getScmRepositoryManager().create(user, repository, dump, null, null);
		}
	}

	/**
	 * On entrance of existingRepoForm - the createNewRepository must always be false
	 */
	public Event initExistingRepositoryForm(final RequestContext context) throws Exception {
		// Forces the existing-repository path so that a later save does not create a new
		// repository.
		final ScmProjectSettingsForm form = (ScmProjectSettingsForm) getFormObject(context);
		form.setCreateNewRepository(false);
		return success();
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Prepares the form before delegating to the base setup.
	 */
	@Override
	public Event setupForm(final RequestContext context) throws Exception {

		final ScmProjectSettingsForm projectForm = (ScmProjectSettingsForm) this.getFormObject(context);

		projectForm.setScmRepositoryManager(this.getScmRepositoryManager());

		final ProjectDto project = this.projectDao.findById(Integer.valueOf(projectForm.getProjectId()));
		final ServletContext servletContext = (ServletContext) context.getExternalContext().getNativeContext();

		final RepositorySynchState state = CreateRepositoryJob.getState(servletContext, project);
		if (state != null) {
			// A non-null creation job state means a repository creation for this project is under
			// way, so the view is flagged as blocked.
			context.getViewScope().put("flowBlocked", new Boolean(true));
		}

		// attribute names and manageability only when an SCM system type is defined
		final String type = projectForm.getType();
		if (!StringUtils.isEmpty(type)) {
			projectForm.setAttributeNames(getAttributeNames(type));
			projectForm.setManageable(isManageable(type));
		}

		return super.setupForm(context);
	}

	@Override
	public Event bindAndValidate(RequestContext context) throws Exception {
		Event event = super.bindAndValidate(context);
		
		return event;
	}
	
	protected Object createFormObject(RequestContext context) throws Exception {
		ScmProjectSettingsForm scmForm = new ScmProjectSettingsForm();
		scmForm.setScmRepositoryManager(getScmRepositoryManager());
		scmForm.setFlowForm(getFormObjectName());
		UserDto currUser = (UserDto) context.getExternalContext().getCurrentUser();
		scmForm.setUserDto(currUser);
		
		scmForm.setFlowDef(flowDef);
		Map<String, String> availableScmSystems = getAvailableScmSystems();
		scmForm.setAvailableScmSystems(availableScmSystems);
		
		// The default type is the first entry marked "true" in the map's iteration order; with no
		// such entry, the type stays unset.
		if (null != availableScmSystems) {
			for (String scmType : availableScmSystems.keySet()) {
				if ("true".equals(availableScmSystems.get(scmType))) {
					// default type is the first enabled SCM
					scmForm.setType(scmType);
					break;
				}
			}
		}
		
		// Loads the project-specific values through the two DAOs once the defaults above are set.
		scmForm.init(context, projectPreferencesDao, projectDao);
		return scmForm;
	}

	@Override
	public Event resetForm(RequestContext context) throws Exception {
		return super.resetForm(context);
	}

	protected void initBinder(RequestContext context, DataBinder binder) {
		// Trims every bound string; the false flag keeps an empty string as empty rather than
		// turning it into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	public void setFormErrorsScope(ScopeType errorsScope) {
		super.setFormErrorsScope(errorsScope);
	}

	/**
	 * Delegates to ScmUtils to build the repository URL with the given credentials.
	 */
	private String getRepoUrl(final String url, final String userName, final String password) {
		return ScmUtils.getRepoUrl(url, userName, password);
	}
}

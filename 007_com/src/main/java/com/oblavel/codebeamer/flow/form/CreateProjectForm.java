package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.reqif.ProjectImportConfiguration;
import com.oblavel.codebeamer.manager.scm.jobs.CreateRepositoryJob;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.security.util.RemoteConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Project Create Form
 */
public class CreateProjectForm extends ScmProjectSettingsForm {

	/** Define if the project will be created in a background job. */
	private boolean createProjectInBackgroundJob = true;

	/**
	 * Placeholder entry meaning "no demo pack". getKindOfNewProject compares against it to tell a
	 * real pack from no choice.
	 */
	public static final String NO_TEMPLATE = "--";

	/**
	 * Name
	 */
	private String name;

	/**
	 * Project key - very short name used in URLs.
	 */
	private String keyName;

	/**
	 * Alternative project key - set via import mostly
	 */
	private String externalKeyName;

	/**
	 * Description
	 */
	private String description;

	public static enum KindOfNewProject {
		clean {
			@Override
			protected boolean isAvailable(CreateProjectForm form) {
				return true;
			}
		},
		template {
			@Override
			protected boolean isAvailable(CreateProjectForm form) {
				// Template is available either when a template id is already chosen or when at
				// least one template project is listed.
				return form.getTemplateProjId() != null
						|| (form.getTemplateProjects() != null && form.getTemplateProjects().size() > 0);
			}
		},
		uploadedTemplate {
			@Override
			protected boolean isAvailable(CreateProjectForm form) {
				return true;
			}
		},
		demo {
			@Override
			protected boolean isAvailable(CreateProjectForm form) {
				// Demo is offered only when demo pack names were supplied. NO_TEMPLATE is inserted
				// into that list on set, so any list passed through the setter is non-empty.
				return form.getDemoDataPackNames() != null && !form.getDemoDataPackNames().isEmpty();
			}
		};

		protected abstract boolean isAvailable(CreateProjectForm form);
	}

	/**
	 * Public access flag
	 */
	private boolean publicAccess = false;
	/**
	 * CategoryOther (follows)
	 */
	private String categoryOther;

	/**
	 * Ignored directories
	 */
	private String ignoredDirs;

	/**
	 * Class path
	 */
	private String classpath;

	/**
	 * Defines
	 */
	private String c_macro;

	/**
	 * Category (specific project type). Only the items from categories are allowed to select
	 */
	private String category;

	/**
	 * VCPP project
	 */
	private boolean vcpp = false;

	/**
	 * Current status
	 */
	private String status = "";

	/**
	 * ScmProject name filter
	 */
	private String scmProjectNameFilter = "";

	/**
	 * id of project to use as template
	 */
	private Integer templateProjId = null;

	/**
	 * start_date
	 */
	private String start_date = null;

	/**
	 * close_date
	 */
	private String close_date = null;

	private ProjectDto projectDto = null;

	/**
	 * Create Xref data
	 */
	private boolean xref = false;

	/** Indicates if the import has to parse the source code symbols (like functions, classes etc.) */
	private boolean sourceCodeSymbols = false;

	/** Indicates that the project has to be created as a template project */
	private boolean template = false;

	/**
	 * Copy source
	 */
	private boolean sourceCopied;

	/**
	 * In case of managed repositories the already created repository.
	 */
	private ScmRepositoryDto managedRepository;

	/**
	 * List of projects that can be used as template for project creation.
	 */
	private List<ProjectDto> templateProjects = Collections.emptyList();

	/**
	 * For ReqIf import connection information is collected here.
	 */
	private RemoteConnection remoteConnection;

	private ProjectImportConfiguration importConfiguration;

	private String importConfigJSON;

	/**
	 * Defaults to importing all assets.
	 */
	private boolean importAllAssets = true;
	private boolean showImportAllAssets;

	/** Upload conversation id of the project template. */
	protected String templateUploadConversationId = UploadStorage.newConversationId();

	/**
	 * Wiki page generation is on unless turned off.
	 */
	private boolean generateWikiPages = true;

	/**
	 * Optional injection. When it is absent, setTemplateProjId uses a fixed English default name.
	 */
	@Autowired(required = false)
	private transient SimpleMessageResolver simpleMessageResolver;

	/**
	 * Starts as clean, which isAvailable always accepts.
	 */
	private KindOfNewProject kindOfNewProject = KindOfNewProject.clean;

	private String demoDataPack = null;

	/**
	 * List of pre-defined demo data packs to be installed into the new project.
	 */
	private List<String> demoDataPackNames = null;

	private ComponentsToCopySelection componentsToCopySelection = null;

	/** Name of the component for the SCM structure created for the project. */
	public final static String SCM_STRUCTURE_COMPONENT = "SCM Structure";

	private ProjectConfiguration reqifProjectConfiguration;

	/**
	 * Creates the form without a default SCM type.
	 */
	public CreateProjectForm() {
		// Overrides the superclass default so no SCM type is preselected for a new project.
		defaultScmType=null;
	}

	public boolean isCreateProjectInBackgroundJob() {
		return createProjectInBackgroundJob;
	}

	public void setCreateProjectInBackgroundJob(boolean createProjectInBackgroundJob) {
		this.createProjectInBackgroundJob = createProjectInBackgroundJob;
	}

	public ProjectDto getProjectDto() {
		return projectDto;
	}

	public void setProjectDto(ProjectDto projectDto) {
		this.projectDto = projectDto;
	}

	/**
	 * Sets project flag
	 * 
	 * @param v true for VCPP project
	 */
	public void setVcpp(boolean v) {
		vcpp = v;
	}

	/**
	 * Reports project flag
	 * 
	 * @return true for VCPP project, false otherwise
	 */
	public boolean getVcpp() {
		return vcpp;
	}

	/**
	 * Sets ignored directories
	 * 
	 * @param ign comma-separated list
	 */
	public void setIgnoredDirs(String ign) {
		ignoredDirs = StringUtils.trimToNull(ign);
	}

	/**
	 * Reports ignored directories
	 * 
	 * @return ignored directories
	 */
	public String getIgnoredDirs() {
		return ignoredDirs;
	}

	/**
	 * Sets target repository. See {@link #getRepositoryState()}.
	 * 
	 * @param r target repository
	 */
	public void setTargetRepository(int r) {
		setRepositoryState(r);
	}

	/**
	 * Reports repository
	 * 
	 * @return repository
	 */
	public int getTargetRepository() {
		return getRepositoryState();
	}

	/**
	 * Reports name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets name
	 * 
	 * @param t new project name
	 */
	public void setName(String t) {
		// Blank or whitespace-only names become null. Every call also recomputes the default
		// repository name from the new name, so setting the name afterwards overrides a repository
		// name set earlier.
		this.name = StringUtils.trimToNull(t);

		// Set the default repository name.
		this.setRepositoryName(this.getDefaultRepositoryName(this.name, false));
	}

	/**
	 * @return the keyName
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * @param keyName the keyName to set
	 */
	public void setKeyName(String keyName) {
		// The first key name set here also becomes the external key name unless one was already
		// present. Later calls change only keyName, so externalKeyName keeps that first value.
		if (externalKeyName == null) {
			externalKeyName = keyName;
		}
		this.keyName = keyName;
	}

	public String getExternalKeyName() {
		return externalKeyName;
	}

	public void setExternalKeyName(String externalKeyName) {
		this.externalKeyName = externalKeyName;
	}

	/**
	 * Reports description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets description
	 * 
	 * @param d description
	 */
	public void setDescription(String d) {
		description = StringUtils.trimToNull(d);
	}

	/**
	 * Reports provided categories
	 * 
	 * @return categories
	 */
	public String[] getCategories() {
		List<String> categories = new ArrayList<String>(ProjectController.categories);
		// Remove the "Scrum" category if the sprint burndown plugin is not present in the jars
		try {
			// The second argument is false, so the class is only looked up and not initialized.
			// Its absence is the only thing checked.
			ClassUtils.getClass("com.esast.cb.wiki.SprintBurndownPlugin", false);
		} catch (ClassNotFoundException ex) {
			// The list is a copy, so removing here does not change ProjectController.categories.
			categories.remove("Scrum");
		}
		return categories.toArray(new String[categories.size()]);
	}

	/**
	 * Reports categoryOther (follows)
	 * 
	 * @return categoryOther (follows)
	 */
	public String getCategoryOther() {
		return categoryOther;
	}

	/**
	 * Sets categoryOther
	 * 
	 * @param d categoryOther
	 */
	public void setCategoryOther(String d) {
		categoryOther = StringUtils.trimToNull(d);
	}

	/**
	 * Reports category (specific project type)
	 * 
	 * @return category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets category
	 * 
	 * @param t category
	 */
	public void setCategory(String t) {
		category = t;
	}

	/**
	 * Reports public access flag
	 * 
	 * @return public access
	 */
	public boolean getPublicAccess() {
		return publicAccess;
	}

	/**
	 * Sets public access flag
	 * 
	 * @param p access flag
	 */
	public void setPublicAccess(boolean p) {
		publicAccess = p;
	}

	/**
	 * Reports class path
	 * 
	 * @return class path
	 */
	public String getClassPath() {
		return classpath;
	}

	/**
	 * Sets class path
	 * 
	 * @param s class path
	 */
	public void setClassPath(String s) {
		classpath = StringUtils.trimToNull(s);
	}

	/**
	 * Reports defines
	 * 
	 * @return defines
	 */
	public String getC_macro() {
		return c_macro;
	}

	/**
	 * Sets defines
	 * 
	 * @param s defines
	 */
	public void setC_macro(String s) {
		c_macro = StringUtils.trimToNull(s);
	}

	/**
	 * Sets start date
	 * 
	 * @param d start date
	 */
	public void setStartDate(String d) {
		start_date = StringUtils.trimToNull(d);
	}

	/**
	 * Reports start date
	 * 
	 * @return start date
	 */
	public String getStartDate() {
		return start_date;
	}

	/**
	 * Sets closing date
	 * 
	 * @param d closing date
	 */
	public void setCloseDate(String d) {
		close_date = StringUtils.trimToNull(d);
	}

	/**
	 * Reports closing date
	 * 
	 * @return closing date
	 */
	public String getCloseDate() {
		return close_date;
	}

	/**
	 * Resets fields of a bean instance
	 */
	public void resetFields() {
		// setName trims "" to null, so the name ends up null and the repository name is rederived
		// from it.
		setName("");
		setDescription("");
		setDescriptionFormat("W");
		setScmPackage("");
		setType(null);
		setRepositoryState(0);
		start_date = null;
		close_date = null;
	}

	/**
	 * Reports the filter to apply when searching projects with an ScmRepository
	 * 
	 * @return the expected project name
	 */
	public String getScmProjectNameFilter() {
		return scmProjectNameFilter;
	}

	/**
	 * Sets the filter to apply when searching projects with an ScmRepository
	 * 
	 * @param string the expected project name
	 */
	public void setScmProjectNameFilter(String string) {
		this.scmProjectNameFilter = StringUtils.trimToNull(string);
	}

	/**
	 * Define new Project status
	 * 
	 * @param s - the string with the status
	 */
	public void setStatus(String s) {
		status = StringUtils.trimToNull(s);
	}

	/**
	 * Reports the status
	 * 
	 * @return status
	 */
	public String getStatus() {
		return status;
	}

	public void setTemplateProjects(List<ProjectDto> templateProjects) {
		this.templateProjects = templateProjects;
	}

	/**
	 * Reports the list of projects that can be used as template for project creation.
	 * 
	 * @return list of projects.
	 */
	public List<ProjectDto> getTemplateProjects() {
		// Never returns null, so availability checks can call size() directly.
		return templateProjects != null ? templateProjects : Collections.<ProjectDto> emptyList();
	}

	/**
	 * Reports the template project id.
	 * 
	 * @return null if no template is selected or the project id
	 */
	public Integer getTemplateProjId() {
		return templateProjId;
	}

	/**
	 * @return the template project the new project is based on.
	 */
	public ProjectDto getTemplateProject() {
		return ProjectManager.getInstance().findById(null, templateProjId);
	}

	/**
	 * Sets the template project id.
	 * 
	 * @param id the project id, or null for no project
	 */
	public void setTemplateProjId(Integer id) {
		Integer oldTemplateProjId = this.templateProjId;
		// Ids of zero or below count as "no template" and are stored as null. A call with 0 and a
		// later call with null are therefore the same selection, and neither triggers the side
		// effects below.
		this.templateProjId = id != null && id > 0 ? id : null;
		// Side effects run only when the selection actually changes, so re-submitting the same id
		// keeps the user's component selection and typed name.
		if (IdentifiableDto.compareInteger(oldTemplateProjId, templateProjId) != 0) {
			// A component selection belongs to the previous template, so it is dropped whenever
			// the template changes.
			clearComponentSelection();
			ProjectDto templateProject = getTemplateProject();
			if (templateProject != null) {
				// Name and description are only prefilled when empty. A value the user typed is
				// never overwritten by the template's.
				if (StringUtils.isEmpty(name)) {
					if (simpleMessageResolver != null) {
						// The localized message gets the template name as its argument. The
						// fallback below is used when no resolver was injected.
						name = simpleMessageResolver.getMessage("project.name.default.for.template", templateProject.getName());
					} else {
						name = "Copy of " + templateProject.getName();
					}
				}
				if (StringUtils.isEmpty(description)) {
					// The description format is copied together with the description, so the text
					// is rendered in the template's format.
					description = templateProject.getDescription();
					setDescriptionFormat(templateProject.getDescriptionFormat());
				}
			}
		}
	}

	/**
	 * Reports source code symbols extraction settings.
	 * 
	 * @return source code symbols extraction settings.
	 */
	public boolean isSourceCodeSymbols() {
		return this.sourceCodeSymbols;
	}

	/**
	 * Sets source code symbols extraction settings.
	 */
	public void setSourceCodeSymbols(boolean parseSourceCodeSymbols) {
		this.sourceCodeSymbols = parseSourceCodeSymbols;
	}

	/**
	 * Reports xref flag
	 * 
	 * @return xref flag
	 */
	public boolean isXref() {
		return xref;
	}

	/**
	 * Sets xref flag
	 * 
	 * @param v xref flag
	 */
	public void setXref(boolean v) {
		xref = v;
	}

	/**
	 * Reports if an SCM type is set
	 * 
	 * @return true if an SCM type is set
	 */
	public boolean isWithSourceCode() {
		// Source code is considered present as soon as any non-blank SCM type is set.
		return StringUtils.isNotBlank(getType());
	}

	/**
	 * Answers if a ReqIf import is to be done.
	 * 
	 * @return true if a ReqIf import is to be done.
	 */
	public boolean isReqifImport() {
		// Any non-null import configuration means a ReqIf import will run.
		return importConfiguration != null;
	}

	/**
	 * Accepts a {@link LicenseCode} and ignores it.
	 * 
	 * @param licenseCode the assigned license code.
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
	}

	/**
	 * Answers if the created project have to be a template project.
	 * 
	 * @return true if the created project have to be a template project
	 */
	public boolean isTemplate() {
		return this.template;
	}

	/**
	 * Sets the indicator if the created project have to be a template project.
	 * 
	 * @param template true if the created project have to be a template project
	 */
	public void setTemplate(boolean template) {
		this.template = template;
	}

	/**
	 * Returns copy source
	 * 
	 * @return copy source
	 */
	public boolean isSourceCopied() {
		return sourceCopied;
	}

	/**
	 * Sets copy source flag
	 * 
	 * @param copy flag
	 */
	public void setSourceCopied(boolean copy) {
		sourceCopied = copy;
	}

	/**
	 * Remember the managed repository during creation.
	 * 
	 * @param managedRepository the repository that was created.
	 */
	public void setManagedRepository(ScmRepositoryDto managedRepository) {
		this.managedRepository = managedRepository;
	}

	/**
	 * Reports the managed repository.
	 * 
	 * @return the repository that was created.
	 */
	public ScmRepositoryDto getManagedRepository() {
		return managedRepository;
	}

	/**
	 * @param kindOfNewProject the kind of New project.
	 */
	public void setKindOfNewProject(KindOfNewProject kindOfNewProject) {
		// Fields are reset only when the kind really changes. Selecting the same kind again keeps
		// the entered data.
		if (this.kindOfNewProject != kindOfNewProject) {
			// resetFields goes through setName, so the repository name is reset to its default as
			// well.
			resetFields();
		}
		this.kindOfNewProject = kindOfNewProject;
	}

	/**
	 * Reports the kindOfNewProject (never return null).
	 * 
	 * @return the kindOfNewProject
	 */
	public KindOfNewProject getKindOfNewProject() {
		// This getter can change the stored kind. A kind that is no longer available falls back to
		// clean, so callers never get a kind the form cannot offer. An uploadedTemplate choice
		// with a real demo pack selected (anything but NO_TEMPLATE) is switched to demo.
		if (!kindOfNewProject.isAvailable(this)) {
			// Clean is always available, so this fallback always leaves a usable kind.
			kindOfNewProject = KindOfNewProject.clean;
		} else if (kindOfNewProject == KindOfNewProject.uploadedTemplate
				&& getDemoDataPack() != null
				&& !getDemoDataPack().equals(NO_TEMPLATE)) {
			// Only uploadedTemplate is turned into demo here. Any other available kind keeps its
			// value even if a demo pack is set.
			kindOfNewProject = KindOfNewProject.demo;
		}
		return kindOfNewProject;
	}

	/**
	 * @return name of variants that are available for a new project.
	 */
	public Map<String, Object> getKindOfNewProjectsAvailable() {
		// Only available kinds are added, each mapped to TRUE. An absent key means the kind is not
		// available.
		Map<String, Object> kindOfNewProjectsAvailable = new HashMap<String, Object>();
		for (KindOfNewProject kind : KindOfNewProject.values()) {
			if (kind.isAvailable(this)) {
				kindOfNewProjectsAvailable.put(kind.name(), Boolean.TRUE);
			}
		}
		return kindOfNewProjectsAvailable;
	}

	/**
	 * @return the remoteConnection
	 */
	public RemoteConnection getRemoteConnection() {
		// Created lazily so callers, such as form binding, always get an object to fill in.
		if (remoteConnection == null) {
			remoteConnection = new RemoteConnection();
		}
		return remoteConnection;
	}

	/**
	 * @param remoteConnection the remoteConnection to set
	 */
	public void setRemoteConnection(RemoteConnection remoteConnection) {
		this.remoteConnection = remoteConnection;
	}

	/**
	 * Get the uniqueId of the selected DemoDataPack
	 * 
	 * @return uniqueId of the selected DemoDataPack
	 */
	public String getDemoDataPack() {
		return demoDataPack;
	}

	/**
	 * Set the uniqueId of the selected DemoDataPack
	 * 
	 * @param demoDataPack uniqueId of the selected DemoDataPack
	 */
	public void setDemoDataPack(String demoDataPack) {
		this.demoDataPack = demoDataPack;
	}

	/**
	 * Get the list of Demo data packs names.
	 * 
	 * @return list of Demo data packs names or null if it was not filled.
	 */
	public List<String> getDemoDataPackNames() {
		return demoDataPackNames;
	}

	/**
	 * Set the list of Demo data packs names.
	 * 
	 * @param demoDataPackNames List of Demo data packs names.
	 */
	public void setDemoDataPackNames(List<String> demoDataPackNames) {
		// NO_TEMPLATE is put at index 0 at most once, so it is always the first entry. The given
		// list itself is modified and must allow add.
		if (!demoDataPackNames.contains(NO_TEMPLATE)) {
			demoDataPackNames.add(0, NO_TEMPLATE);
		}
		this.demoDataPackNames = demoDataPackNames;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Sets the user selection of components we selected to copy from the template project.
	 * 
	 * @param componentsToCopySelection the user selection of components to copy.
	 */
	public void setComponentsToCopySelection(ComponentsToCopySelection componentsToCopySelection) {
		this.componentsToCopySelection = componentsToCopySelection;
	}

	/**
	 * @return the user selection of components to copy; or null, if the selection has not yet been made.
	 */
	public ComponentsToCopySelection getComponentsToCopySelection() {
		return componentsToCopySelection;
	}

	/**
	 * Removes any saved component selection.
	 */
	public void clearComponentSelection() {
		// Also called whenever the template project id changes.
		componentsToCopySelection = null;
	}

	/**
	 * Removes SCM related information from the form.
	 */
	public void clearScmInformation() {
		// The repository, its name and the SCM type are cleared together, so isWithSourceCode
		// becomes false.
		this.setRepository(null);
		this.setRepositoryName(null);
		this.setType(null);
	}

	/**
	 * Runs the {@link CreateRepositoryJob}, in a background job if the project is created in a background job.
	 * 
	 * @param request current request
	 * @param user current user created repository
	 * @param project newly created project
	 * @return the newly created repository, or null if the job runs in background or was not successful
	 */
	public ScmRepositoryDto runCreateRepositoryJob(HttpServletRequest request, UserDto user, ProjectDto project, boolean forceScanChangeLog) {
		// create a new job instance
		CreateRepositoryJob job = new CreateRepositoryJob(this, project, null, user);
		job.setForceScanChangeLog(forceScanChangeLog);

		// In background mode no repository is available yet, so the method falls through and
		// returns null.
		if (isCreateProjectInBackgroundJob()) {
			CreateRepositoryJob.runInBackground(request, this, job);
		} else {
			// autowire the job
			ControllerUtils.autoWire(job, ControllerUtils.getSpringDispatcherServletContext(request));

			job.run();
			// A failed synchronous run also yields null, so callers cannot tell failure from
			// background mode by the return value.
			if (job.isRunSuccessful()) {
				return job.getRepository();
			}
		}

		return null;
	}

	/**
	 * Sets New Project Configuration for all native form fields
	 * 
	 * @param config project
	 */
	public void setProjectConfiguration(ProjectDto config) {
		// The DTO is kept as well as copied into the fields. Each setter below applies its own
		// trimming and derived values, for example the repository name from setName.
		this.setProjectDto(config);
		this.setName(config.getName());
		this.setKeyName(config.getKeyName());
		this.setDescription(config.getDescription());
		this.setDescriptionFormat(config.getDescriptionFormat());
		this.setTemplate(config.isTemplate());
		this.setStatus(config.getStatus());
		// The pseudo-categories "Recent" and "Uncategorized" are not copied. The form keeps its
		// current category in that case.
		if (!"Recent".equals(config.getCategory()) && !"Uncategorized".equals(config.getCategory())) {
			this.setCategory(config.getCategory());
		}
	}

	public ProjectImportConfiguration getImportConfiguration() {
		return importConfiguration;
	}

	public void setImportConfiguration(ProjectImportConfiguration importConfiguration) {
		this.importConfiguration = importConfiguration;
	}

	public String getImportConfigJSON() {
		return importConfigJSON;
	}

	public void setImportConfigJSON(String importConfigJSON) {
		this.importConfigJSON = importConfigJSON;
	}

	public boolean isImportAllAssets() {
		return importAllAssets;
	}

	public void setImportAllAssets(boolean importAllAssets) {
		this.importAllAssets = importAllAssets;
	}

	public boolean isShowImportAllAssets() {
		return showImportAllAssets;
	}

	public void setShowImportAllAssets(boolean showImportAllAssets) {
		this.showImportAllAssets = showImportAllAssets;
	}

	/**
	 * Get the uplod file for the template. Note, there can be other conversations on the server.
	 * 
	 * @return File on remote path. It is not sure, that the file exist.
	 */
	public File getTemplateUploadFile(UserDto _user) {
		// The file path is built from the template conversation, not the superclass's default
		// conversation.
		return super.getUploadFile(_user, getTemplateUploadConversationId());
	}

	/**
	 * Also removes the template upload conversation.
	 */
	@Override
	public void destroyUploadedFile(UserDto user) {
		// The template upload conversation is separate from the one handled by the superclass, so
		// both are removed.
		UploadStorage.getInstance().removeConversation(user, templateUploadConversationId);
		super.destroyUploadedFile(user);
	}

	public String getTemplateUploadConversationId() {
		return templateUploadConversationId;
	}

	public void setTemplateUploadConversationId(String templateUploadConversationId) {
		this.templateUploadConversationId = templateUploadConversationId;
	}

	public boolean isGenerateWikiPages() {
		return generateWikiPages;
	}

	public void setGenerateWikiPages(boolean generateWikiPages) {
		this.generateWikiPages = generateWikiPages;
	}

	public String getGeneralSettingsTemplateName() {
		// Demo uses the pack id and template uses the template project's name. Any other kind, or
		// a blank value, gives null.
		if (this.kindOfNewProject == KindOfNewProject.demo && !StringUtils.isBlank(getDemoDataPack())) {
			return getDemoDataPack();
		} else if (this.kindOfNewProject == KindOfNewProject.template
				&& getTemplateProject() != null
				&& !StringUtils.isBlank(getTemplateProject().getName())) {
			return getTemplateProject().getName();
		}
		return null;
	}

	public float getConfirmDialogFileSizeLimit() {
		return Config.getProjectImportConfirmDialogFileSizeLimit();
	}

	public ProjectConfiguration getReqifProjectConfiguration() {
		return reqifProjectConfiguration;
	}

	public void setReqifProjectConfiguration(ProjectConfiguration reqifProjectConfiguration) {
		this.reqifProjectConfiguration = reqifProjectConfiguration;
	}

}

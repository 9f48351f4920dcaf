/*
 * Drives the multi-step web flow that creates a project, using one CreateProjectForm held by the
 * flow as the shared state between steps. setupProjectTemplates and selectComponentsToCopy offer
 * template projects and the components that can be copied from them. setupProjectFormTemplate
 * previews an uploaded, demo or default template, which may be a ReqIF file or a project template.
 * For ReqIF, showImportConfiguration, bindAndValidateImportConfiguration and initReqifPreview
 * build and store an import configuration and a preview on the form. createProject then reads all
 * of this and creates the project inside a single transaction, passing some flags to the project
 * manager through request attributes.
 */
package com.oblavel.codebeamer.flow;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage.UploadConversation;
import com.oblavel.codebeamer.controller.reqif.ReqIFController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.flow.form.ComponentsToCopySelection;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.flow.form.CreateProjectForm.KindOfNewProject;
import com.oblavel.codebeamer.flow.importer.ReqifPreviewDecorator;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.DemoDataLoaderManager;
import com.oblavel.codebeamer.manager.DemoDataLoaderManager.DemoDataPack;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectManager.CopyMode;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.reqif.ProjectImportConfiguration;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.JsonImportExport.ProjectImportExportOption;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.TransactionAborted;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;
import org.springframework.validation.DataBinder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action for Create Project.
 */
public class CreateProjectAction extends AbstractScmProjectSettingsAction<CreateProjectForm> {

	private static final Logger logger = Logger.getLogger( CreateProjectAction.class );

	/** The name of the flow. */
	private final String flowDef = "createProject";
	
	/**
	 * Use this as the selected project id for components (only valid for Trackers)
	 * to copy the Tracker Hierarchy.
	 */
	public static final Integer COPY_TRACKER_HIERARCHY_COMPONENT_ID = -1;

	/**
	 * Goes through the overridden getFormObject, so every fetch of the form also re-injects the
	 * SCM manager, license code and demo pack names.
	 */
	protected final CreateProjectForm getProjectForm(RequestContext context) throws Exception {
		return getFormObject(context);
	}

	/**
	 * Used only by getUser, which reloads the request principal from the database.
	 */
	@Autowired
	private UserDao userDao;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private WorkingSetManager workingSetManager;

	/**
	 * Handed to every form instance in initProjectForm.
	 */
	@Autowired
	private LicenseCode licenseCode;

	/**
	 * Loads the template project's artifacts that getComponents groups into components.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ScmRepositoryDao scmRepositoryDao;

	/**
	 * Supplies the demo pack names and files, the Default-Project fallback template, and the demo
	 * data loading.
	 */
	@Autowired
	private DemoDataLoaderManager demoDataLoaderManager;

    @Autowired
    private MessageSource messageSource;
    
    /**
     * Handles ReqIF uploads: detecting them, showing and validating their import configuration,
     * and importing them into a ProjectConfiguration.
     */
    @Autowired
    private ReqIFController reqIFController;
    
    /**
     * Previews and imports project templates, either from the upload conversation or from a file.
     */
    @Autowired
    private ProjectController projectController;

    /**
     * Destroys the file when the "back" in the first page of project creation is clicked.
     * 
     * @param context
     *            the web Flow context
     * @return the next state Event (always a success)
     */
    public Event destroyUploadedFile(RequestContext context) throws Exception {
        // getProjectForm re-initialises the form, and getUser reloads the user from the database
        // before the upload is destroyed.
        final CreateProjectForm projectForm = getProjectForm(context);

        projectForm.destroyUploadedFile(getUser(context));

        return success();
    }

	/**
	 * Does no work and always signals success, so the flow transition that calls it just proceeds.
	 */
	public Event createScmProjectList(RequestContext context) throws Exception {
		return success();
	}

	@SuppressWarnings("unchecked")
	public Event setupProjectTemplates(RequestContext context) throws Exception {
		HttpServletRequest request = getRequest(context);
		UserDto user = ControllerUtils.getCurrentUser(request);
		CreateProjectForm form = getProjectForm(context);

		// The criterion compares the flags column, masked with the Template bit, against that bit.
		// Only projects with the Template flag set match, whatever their other flag bits are.
		final Criteria template = new Criteria();
        /*
         * query the projects
         */
		template.add(new Criterion(projectManager.getDatabaseProvider().getCheckBitsClause("flags",
				ProjectDto.Flag.Template.bit()) + " = " + ProjectDto.Flag.Template.bit()));

		// add projects where the Template flag is set for the template selection
		List<ProjectDto> templateProjects = new ArrayList<ProjectDto>(); 
		List<ProjectDto> userProjects = projectDao.findByCriteria(user, template);
		// A null or empty result leaves templateProjects as an empty list, never null, so the view
		// always gets a list.
		if (userProjects != null && userProjects.size() > 0) {
			if (userProjects.size() > 1) {
				// The sort uses the request locale's name order and runs only when there is more
				// than one project to order.
				Collections.sort(userProjects, new NamedDto.NameComparator(request.getLocale(), false));
			}
			templateProjects.addAll(userProjects);
		}

		form.setTemplateProjects(templateProjects);
		// Clears any earlier project on the form, so the later template preview and the creation
		// step start without it.
		form.setProjectDto(null);
		return success();
	}

	public Event setDefaultManagedRepositoryName(RequestContext context) throws Exception {
		final CreateProjectForm projectForm = getProjectForm(context);
		// A repository name is proposed only when the user chose to copy the template's source
		// code information. Otherwise the form is left untouched.
		if (projectForm == null || !projectForm.isSourceCopied()) {
			//nothing to do if there is no such project or "Source Code Information" is not copied
			return success();
		} 
		final Integer projectId = projectForm.getTemplateProjId(); 
		if (projectId == null) {
			return success();
		}
		// The lookup uses the template project id as its key, and a missing repository ends the
		// step without a proposed name.
		final ScmRepositoryDto repository = getScmRepositoryManager().findById(projectId);
		if(repository == null) { 
			return success();
		}
		// Takes the text after the last slash of the repository's string form. A string with no
		// slash gives an empty name, and the step ends there.
		final String name = StringUtils.substringAfterLast(repository.toString(), "/");
		if (StringUtils.isEmpty(name)) { 
			return success();
		}
		// Every character other than an ASCII letter, digit or hyphen becomes an underscore, then
		// the result is lowercased. For example "My.Repo-1" becomes "copy_of_my_repo-1".
		projectForm.setRepositoryName("copy_of_" + name.replaceAll("[^a-zA-Z0-9\\-]", "_").toLowerCase());
		
		return success();
	}	
	

	@Override
    protected CreateProjectForm getFormObject(RequestContext context) throws Exception {
        // The superclass form is re-initialised on every call, so code that reads the form always
        // sees current injected managers and pack names.
        CreateProjectForm projectForm = super.getFormObject(context);
        initProjectForm(projectForm, context);
        return projectForm;
    }

	private void initProjectForm(CreateProjectForm projectForm, RequestContext context) { 
		HttpServletRequest request = getRequest(context);

		// These injections repeat on every form access. They are not saved state, so they must
		// stay cheap.
		projectForm.setScmRepositoryManager(getScmRepositoryManager());
		projectForm.setLicenseCode(licenseCode);
		projectForm.setDemoDataPackNames(demoDataLoaderManager.getDemoDataPackNames(request));

        // Default-Project is not offered as a choice, because getTemplate uses it on its own as
        // the template for a clean project that has no uploaded file.
        projectForm.getDemoDataPackNames().remove("Default-Project");
	}

	@Override
	public Event setupForm(RequestContext context) throws Exception {
		CreateProjectForm form = getProjectForm(context);
		
		initProjectForm(form, context);
		
		// Recomputes whether the SCM type can be managed, and clears the template list so
		// setupProjectTemplates has to load it again.
		form.determineIfScmTypeManageable();
		form.setTemplateProjects(null);
		
		return super.setupForm(context);
	}

	@Override
    protected Object createFormObject(RequestContext context) throws Exception {
        CreateProjectForm projectForm = new CreateProjectForm();
        
        initProjectForm(projectForm, context);

        // The creator is taken from the external context's current user, not reloaded through
        // getUser.
        UserDto currUser = ((UserDto) context.getExternalContext().getCurrentUser());
        projectForm.setUserDto(currUser);
        projectForm.setFlowForm(getFormObjectName());
        projectForm.setFlowDef(flowDef);
		projectForm.initAvailableScmSystems(getScmRepositoryManager(), getRequest(context), messageSource);
        // New forms start as a clean project. getTemplate and setupProjectFormTemplate branch on
        // this kind.
        projectForm.setKindOfNewProject(KindOfNewProject.clean);

        return projectForm;
    }

	@Override
	protected void initBinder(RequestContext context, DataBinder binder) {
		// StringTrimmerEditor(false) trims every bound String but keeps empty input as an empty
		// string rather than turning it into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	public Event resetForm(RequestContext context) throws Exception {
		CreateProjectForm projectForm = getProjectForm(context);
		if (projectForm != null) {
			// Resets the form's fields and drops the cached template list before the superclass
			// reset runs.
			projectForm.resetFields();
			projectForm.setTemplateProjects(null);
		}
		
		return super.resetForm(context);
	}

   /**
	* Represents a component of project
	*/
	public static class Component extends NamedDto {

		/**
		 * When true, the component and all its entities are preselected for inheritance as well as
		 * copying in createDefaultComponentsToCopySelection.
		 */
		private boolean canInherit;
		/**
		 * When true, the component is preselected for copying from the template.
		 */
		private boolean checked;

		public Component(Integer id, String name, boolean canInherit, boolean checked) {
			super(id, name);
			this.checked  = checked;
			this.canInherit = canInherit;
		}

		public boolean isCanInherit() {
			return canInherit;
		}

		public boolean isChecked() {
			return checked;
		}

		@Override
		public String toString() {
			// Prints every field of the component by reflection, which is useful for logging
			// selections.
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Type ids passed to findByScopeAndName, which limit the artifacts that getComponents loads
	 * from the template project.
	 */
	private static final List<Integer> componentArtifacts = Collections.unmodifiableList(Arrays.asList(new Integer[] {
		2,
		5,
		16
	}));

	/**
	 * Returns an ordered map of components of project. Each component is mapped
	 * to the entities which compose it, or to null if it has none.
	 * 
	 * @param request
	 * @param projectId
	 * @param user
	 * @return Return a Map where the key is the component and the value is the
	 *         entities or null if no entity
	 */
	public Map<Component, List<? extends ReferableDto>> getComponents(HttpServletRequest request, Integer projectId, UserDto user) {

		// A missing project id yields an immutable empty map, so callers must not add to the
		// result in that case.
		if (projectId == null) {
			return Collections.emptyMap();
		}

		NamedDto.NameComparator comparator = new NamedDto.NameComparator(request.getLocale(), false);
		// Insertion order is display order: Wiki Pages, Documents, Folder Structure, Trackers,
		// CMDB, Reports, Calendars, Members. A component is skipped when getComponent returns
		// null.
		Map<Component, List<? extends ReferableDto>> components = new LinkedHashMap<Component, List<? extends ReferableDto>>();
		// Groups are keyed by the id of the component that will read them, so each component finds
		// its entities with artifactGroups.get(component.getId()).
		Map<Integer, List<ArtifactDto>> artifactGroups = new HashMap<Integer, List<ArtifactDto>>(8);
		List<ArtifactDto> artifacts = artifactDao.findByScopeAndName(user, projectId, null, null, Boolean.FALSE, false, componentArtifacts);

		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {

				Integer groupId = null;
				if (artifact instanceof TrackerDto) {
					// The tracker is cloned so that the localized name set below goes on the copy,
					// not on the loaded instance. Category trackers go to the group the CMDB
					// component reads, and all other trackers go to TRACKER_TYPE.
					TrackerDto tracker = (TrackerDto) artifact.clone();
					groupId = tracker.isCategory() 
							? Integer.valueOf(50) 
							: EntityCache.TRACKER_TYPE;
					tracker.setName(trackerManager.getName(request.getLocale(), tracker));
					artifact = tracker;
				} else if (artifact.isA(5)) {
					// Artifacts matching isA(5) go to group 51, which the Reports component reads.
					// All remaining artifacts go to the Documents group.
					groupId = 51;
				} else {
					groupId = EntityCache.ARTIFACT_TYPE;
				}

				List<ArtifactDto> group = artifactGroups.get(groupId);
				if (group == null) {
					// create the empty list of artifacts of the
					// specified group type
					artifactGroups.put(groupId, group = new ArrayList<ArtifactDto>());
				}
				group.add(artifact);
			}

			for (List<ArtifactDto> group : artifactGroups.values()) {
				// Each group is sorted by localized name, and a group with one element is left as
				// it is.
				if (group.size() > 1) {
					Collections.sort(group, comparator); // order by name
				}
			}
		}

		/**
		 * Wiki Pages
		 */
		Component wikiPages = getComponent(52, "Wiki Pages", "wikispace", false, false);
		if (wikiPages != null) {
			// Wiki Pages has no entity list, so it can only be selected as a whole.
			components.put(wikiPages, null);
		}

		/**
		 * Documents
		 */
		Component documents = getComponent(EntityCache.ARTIFACT_TYPE, "Documents", "documents", false, false);
		if (documents != null) {
			components.put(documents, artifactGroups.get(documents.getId()));
		}
		
		/**
		 * Folder Structure of Trackers.
		 */
		Component trackerHierarchy = getComponent(COPY_TRACKER_HIERARCHY_COMPONENT_ID, 
				"Folder Structure", "trackers", false, true);
		// Keyed by COPY_TRACKER_HIERARCHY_COMPONENT_ID (-1), so the selection maps carry "-1" for
		// the folder structure choice. It has no entity list.
		components.put(trackerHierarchy, null);
		
		/**
		 * Trackers
		 */
		Component trackers = getComponent(EntityCache.TRACKER_TYPE, "Trackers", "trackers", true, true);
		if (trackers != null) {
			List<ArtifactDto> _trackers = artifactGroups.get(trackers.getId());
			if(_trackers != null) {
				// Keeps non-tracker entries and every tracker except those whose issue type is
				// FORUM_POST, so forum trackers are never offered for copying.
				Predicate<? super ArtifactDto> p = new Predicate<ArtifactDto>() {

					@Override
					public boolean apply(ArtifactDto input) {
						if(!(input instanceof TrackerDto)) {
							return true;
						}
						TrackerDto tracker = (TrackerDto) input;
						if(tracker.getIssueTypeId() == TrackerTypeDto.FORUM_POST.getId()) {
							return false;
						}
						return true;
					}
					
				};
				// Copies the filtered view into a new list, so the map holds a concrete list
				// rather than a live filter over the group.
				_trackers = Lists.newArrayList(Collections2.filter(_trackers,p));
			}
			// The list may be null when the template has no trackers. The selection builder then
			// adds no per-item entries for this component.
			components.put(trackers, _trackers);
		}

		/**
		 * CMDB Trackers
		 */
		Component cmdb = getComponent(50, "CMDB", "CMDB", true, true);
		if (cmdb != null) {
			components.put(cmdb, artifactGroups.get(cmdb.getId()));
		}

		/**
		 * Reports
		 */
		Component reports = getComponent(51, "Reports", "reports", false, false);
		if (reports != null) {
			components.put(reports, artifactGroups.get(reports.getId()));
		}

		/**
		 * Calendars
		 */
		Component calendar = getComponent(9, "Calendars", null, false, true);
		// Calendars and Members pass no license feature, so getComponent always creates them.
		if (calendar != null) {
			components.put(calendar, null);
		}

		Component members = getComponent(EntityCache.USER_TYPE, "Members", null, false, true);
		if (members != null) {
			components.put(members, null);
		}

		return components;
	}

	private Component getComponent(Integer id, String label, String licenseRequired, boolean canInherit, boolean checked) {

		Component component = null;
		// Returns null only when a license code exists, a feature is named, and that feature is
		// disabled. For example, "CMDB" on a license without it gives no CMDB component.
		if (projectManager.getLicenseCode() == null || licenseRequired == null
				|| projectManager.getLicenseCode().isEnabled(licenseRequired)) {
			component = new Component(id, label, canInherit, checked);
		}

		return component;
	}

    /**
     * Assemble the list of artifact to copy when creating new project from a template
     * 
     * @param context
     *            the web Flow context
     * @return the event to be signaled
     */
    @SuppressWarnings("unchecked")
	public Event selectComponentsToCopy(RequestContext context) throws Exception {
		final HttpServletRequest request = getRequest(context);
		final UserDto user = getUser(context);
		final CreateProjectForm projectForm = getProjectForm(context);
		final Integer templateProjectId = projectForm.getTemplateProjId();
		Set<Entry<Component, List<? extends ReferableDto>>> components = Collections.emptySet();
		ProjectDto templateProject = null;
		// Without a template id, or when the template project is not found, the view gets an empty
		// component set and a null templateProject.
		if (templateProjectId != null) {
			templateProject = projectManager.findById(user, templateProjectId);
		}
		if (templateProject != null) {
			components = getComponents(request, templateProjectId, user).entrySet();
			// An existing selection is kept, so going back to this page preserves the user's
			// choices. Only the first visit builds the defaults.
			if (projectForm.getComponentsToCopySelection() == null) {
				projectForm.setComponentsToCopySelection(createDefaultComponentsToCopySelection(components));
			}
		}
		request.setAttribute("components", components);
		request.setAttribute("templateProject", templateProject);
		return success();
	}

    protected Map<Integer, Map<Integer, CopyMode>> getTemplateComponents(CreateProjectForm form) {
		Map<Integer, Map<Integer, CopyMode>> templateComponents = null;
		// The result stays null for any kind other than template, and also when no selection
		// exists, which per the existing comment means all components are copied.
		if (form.getKindOfNewProject() == KindOfNewProject.template && form.getTemplateProjId() != null) {
			//if the project is not created by template, then templateComponents = null
			//otherwise from the selection parse the components to copy unless null
			//in this case it will copy all the components
			templateComponents = form.getComponentsToCopySelection() == null ?
					null : form.getComponentsToCopySelection().getSelectedComponentsMap();
			if (templateComponents != null) {
				// A side effect: sourceCopied is set true only when the entry under key 7 maps
				// some item to CopyMode.COPY. setDefaultManagedRepositoryName reads this flag.
				Map<Integer, CopyMode> sourceToCopy = templateComponents.get(7);
				form.setSourceCopied(sourceToCopy != null && sourceToCopy.containsValue(CopyMode.COPY));
			}
		}
		return templateComponents;
	}

	/**
	 * Selects all components to be copied into the new project.
	 * 
	 * @param components
	 *            the list of {@link CreateProjectAction.Component}
	 * @return the {@link ComponentsToCopySelection} object to be set in the form
	 */
	private ComponentsToCopySelection createDefaultComponentsToCopySelection(
			Set<Entry<Component, List<? extends ReferableDto>>> components) {

		// Keys are component ids as strings. For example, checked and inheritable Trackers with
		// trackers 10 and 11 add their id to copyFromTemplate and defaultInherit, and map it to
		// ["10","11"] in both item maps.
		ComponentsToCopySelection selection = new ComponentsToCopySelection();
		List<String> copyFromTemplate = new ArrayList<String>();
		List<String> defaultInherit = new ArrayList<String>();

		for (Entry<Component, List<? extends ReferableDto>> entry : components) {
			Component component = entry.getKey();
			String key = String.valueOf(component.getId());
			if (component.isChecked()) {
				copyFromTemplate.add(key);
				if (component.isCanInherit()) {
					defaultInherit.add(key);
				}
			}

			List<? extends ReferableDto> entitiesForComponent = entry.getValue();
			// Components with a null list (Wiki Pages, Folder Structure, Calendars, Members) get
			// no per-item entries. An unchecked Documents component with document 20 still maps to
			// ["20"] to copy and to an empty array to inherit.
			if (entitiesForComponent != null) {
				List<String> itemsToCopy = new ArrayList<String>();
				List<String> itemsToInherit = new ArrayList<String>();
				for (ReferableDto entity : entitiesForComponent) {
					// Each entity must be an IdentifiableDto; otherwise the cast throws
					// ClassCastException.
					String entityId = String.valueOf(((IdentifiableDto) entity).getId());
					itemsToCopy.add(entityId);
					if (component.isCanInherit()) {
						itemsToInherit.add(entityId);
					}
				}
				selection.getItemsToCopy().put(key, itemsToCopy.toArray(new String[0]));
				selection.getItemsToInherit().put(key, itemsToInherit.toArray(new String[0]));
			}
		}
		selection.setCopyFromTemplate(copyFromTemplate.toArray(new String[0]));
		selection.setDefaultInherit(defaultInherit.toArray(new String[0]));

		return selection;
	}

    @Override
	protected UserDto getUser(RequestContext context) {
		HttpServletRequest request = getRequest(context);
		// Returns null when the request has no principal. Otherwise it reloads the user by id, so
		// the flow works with the stored state rather than the session copy.
		UserDto user = (UserDto) request.getUserPrincipal();
		if (user != null) {
			user = userDao.findById(user.getId());
		}

		return user;
	}

	@Override
	public Event bindAndValidate(RequestContext context) throws Exception {
		// Only delegates to the superclass, with no extra binding or validation.
		return super.bindAndValidate(context);
	}

    public Event createProject(final RequestContext context) throws Exception {
        try {
            // Database creation, the working set update, the repository job start and the demo
            // data load all run in one transaction, so an exception in any of them rolls back all
            // of them.
            return projectManager.doInTransaction(new TransactionCallback<Event>() {
                @Override
                public Event doInTransaction(TransactionStatus transaction) throws Exception {
                    final CreateProjectForm form = getProjectForm(context);
                    final HttpServletRequest request = getRequest(context);
                    final UserDto user = getUser(context);

                    if (user == null) {
                        // Without a logged-in user, the step signals no() and creates nothing.
                        logger.warn("No user given in request.");
                        return no();
                    }

                    ProjectDto projectDto;
                    try {
                        projectDto = createProjectDatabase(request, user, transaction, form);
                    } catch (Throwable ex) {
                        // On failure, a ProjectConfiguration left on the form is swapped for a
                        // plain ProjectDto copy. ChangeVetoedException is rethrown unwrapped, and
                        // anything else is logged and wrapped in CodebeamerRuntimeException.
                        if (form.getProjectDto() instanceof ProjectConfiguration) {
                            // just catch the exception here, as we know that we cannot save the ProjectConfiguration
                            // as a Project
                            // but the inner exceptions will trigger rollback
                            form.setProjectDto(new ProjectDto(form.getProjectDto()));
                        }

                        if (ex instanceof ChangeVetoedException) {
                            // let's rethrow it as we don't want to wrap that in CodebeamerRuntimeException
                            // this will enable us to catch it below
                            throw ex;
                        }

                        logger.error(Throwables.getStackTraceAsString(ex));
                        throw new CodebeamerRuntimeException(ex);
                    }

                    // Only a project that received an id counts as created. A null project or a
                    // null id signals no().
                    if (projectDto != null && projectDto.getId() != null) {
                        workingSetManager.setConfiguration(user, 1);

                        // The repository job is started only when the form asks for source code.
                        if (form.isWithSourceCode()) {
                            form.runCreateRepositoryJob(request, user, projectDto, false);
                        } else {
                            logger.info("Project has no repository, so not running background jobs");
                        }

                        // Demo data is loaded into the new project only for the demo kind, using
                        // the pack chosen on the form.
                        if (form.getKindOfNewProject() == KindOfNewProject.demo) {
                            populateDemoProject(projectDto, form, context);
                        }

                        // The created plain project is stored on the form for the views that
                        // follow.
                        form.setProjectDto(projectDto);
                        return yes();
                    } else {
                        return no();
                    }
                }
            });
        } catch (TransactionAborted e) {
            // an exception thrown inside the transaction is wrapped into a TransactionAborted,
            // so we need to extract the original exception and rethrow that

            if (e.getCause() != null && e.getCause() instanceof ChangeVetoedException) {
                // we can handle this, e.g. Validation
                throw (ChangeVetoedException) e.getCause();
            } else {
                // Any abort that was not caused by a ChangeVetoedException is rethrown as the
                // TransactionAborted itself.
                throw e;
            }
        }
    }

    /**
     * Load the demo data into the new project.
     * 
     * @param project
     *            the new project
     * @param form
     *            the {@link CreateProjectForm}
     */
    private void populateDemoProject(ProjectDto project, CreateProjectForm form, RequestContext context) throws IOException {
        HttpServletRequest request = getRequest(context);
        // getUser reloads the user once more here rather than taking the one createProject already
        // loaded.
        UserDto user = getUser(context);

        this.demoDataLoaderManager.loadDemoDataPack(user, project, form.getDemoDataPack(), request);
    }

    private File getTemplate(HttpServletRequest request, UserDto user, CreateProjectForm form) {
        // Demo projects use the chosen pack's file, and every other kind uses the uploaded file.
        // Only a clean project with no file falls back to the Default-Project pack, so a
        // template-kind project may get null.
        File result = (form.getKindOfNewProject() == KindOfNewProject.demo)
                ? this.demoDataLoaderManager.getDemoDataPackFile(request, form.getDemoDataPack())
                : form.getTemplateUploadFile(user);
        
        if (result == null && form.getKindOfNewProject() == KindOfNewProject.clean) {
        	result = this.demoDataLoaderManager.getDemoDataPackFile(request, "Default-Project");
        }
                
        return result;
    }
	
	private ProjectDto createProjectDatabase(HttpServletRequest request, UserDto user, TransactionStatus transaction, CreateProjectForm form)
			throws Exception {
		// The upload conversation is found by the id the form stored during upload, and it is
		// searched for a template before the file system is.
		UploadConversation upload =
		        UploadStorage.getInstance().getConversation(user, form.getTemplateUploadConversationId(), request);

		// init DTO
		ProjectDto project = form.getProjectDto();

		ProjectConfiguration projectConfig = null;

		// Computed before creation, so its side effect on sourceCopied happens here, before
		// sourceCopied is set false further down.
		Map<Integer, Map<Integer, CopyMode>> templateComponents = getTemplateComponents(form);
		
		// The ReqIF path reuses the configuration built by initReqifPreview when it exists.
		// Otherwise it imports now, inside this transaction.
		if (form.getImportConfiguration() != null) {
		    // in this case we have already imported the templates into the configuration
		    
		    if (form.getReqifProjectConfiguration() != null) {
		        // if the reqifProjectConfiguration is set, then copy the created project, we will continue with that one
		        projectConfig = form.getReqifProjectConfiguration();
		    } else {
		        // we have not created an extra config, let's do it now
		        projectConfig = reqIFController.importProjectConfiguration(request,user, transaction, upload, form.getTemplateProjId(), templateComponents, form.getImportConfiguration());
		    }
		} else {
		    ProjectImportExportOption projectImportExportOption = new ProjectImportExportOption();
		    // Leaving import-all unchecked makes the import skip content. Wiki pages are skipped
		    // separately whenever wiki generation is off.
		    if (!form.isImportAllAssets()) {
		        projectImportExportOption.skipContent();
		    }

		    projectImportExportOption.setSkipWikiPages(!form.isGenerateWikiPages());

		    // The upload is tried first. The file from getTemplate is used only when the upload
		    // holds no project template.
		    projectConfig = projectController.importProjectTemplate(upload, projectImportExportOption);
		    if (projectConfig == null) {
		        // no template in the upload, try to find the file in the file system
		        // either specified by the user or by the system
                File template = getTemplate(request, user, form);
                if (template != null) {
                    projectConfig = projectController.importProjectTemplate(template, projectImportExportOption);
                }
		    }

            // The referenceFieldProjection attribute set below is removed again in the finally
            // block around projectManager.create.
            if (projectConfig != null) {
                // Trackers the new project inherits from the template project, indexed by name,
                // are used to link the imported trackers to their template trackers.
                Map<String, TrackerDto> templateTrackers = NamedDto.createLookupMap(
                        projectManager.getTrackersToInherit(user, form.getTemplateProjId(), getTemplateComponents(form)));
                if (templateTrackers != null && templateTrackers.size() > 0) {
                    // An imported tracker with no template tracker is matched by its own name. For
                    // example, imported "Bugs" links to the template's "Bugs". A template tracker
                    // from another project is replaced by the template project's tracker with the
                    // same name.
                    for (TrackerConfigurationDto importedTracker : projectConfig.getTrackers()) {
                        final TrackerDto templateTracker = importedTracker.getTemplateTracker();
                        if (templateTracker == null) {
                            // try to match by the name of the imported tracker
                            importedTracker.setTemplateTracker(templateTrackers.get(importedTracker.getTracker().getName()));
                        } else if (templateTracker.getProject() != project && templateTrackers.containsKey(templateTracker.getName())) { // template tracker not resolved
                            // resolve reference in template trackers
                            importedTracker.setTemplateTracker(templateTrackers.get(templateTracker.getName()));
                        }
                    }
                }
                
                // turn off reference field projection while the project is created
                request.setAttribute("referenceFieldProjection", Boolean.FALSE);
            }
		}

		if (projectConfig != null) {
			// Name and description from the form replace the configuration's values only when they
			// are not blank. The key name is always taken from the form, trimmed, with blank
			// becoming null.
			if (StringUtils.isNotBlank(form.getName())) {
				projectConfig.setName(form.getName());
			}
			if (StringUtils.isNotBlank(form.getDescription())) {
				projectConfig.setDescription(form.getDescription());
			}
			projectConfig.setKeyName(StringUtils.trimToNull(form.getKeyName()));
	        ArtifactDto projectHomePage = projectConfig.getWikiHomePage();
	        if (projectHomePage != null) {
	        	// Renames the wiki home page with the localized "cb.welcome.title" message, filled
	        	// in with the project's name.
	        	projectHomePage.setName(messageSource.getMessage("cb.welcome.title", new Object[] { projectConfig.getName() }, request.getLocale()));
	        }
			// The repository name is saved and restored around setProjectConfiguration, so the
			// form's value is the same after that call as before it.
			final String repoName = form.getRepositoryName();
			form.setProjectConfiguration(new ProjectDto(projectConfig));
			form.setRepositoryName(repoName);
			project = projectConfig;
		} else if (project == null) {
			project = new ProjectDto();
		}

		// These assignments run on every path and copy the form values as they are, onto either
		// the configuration or a plain ProjectDto.
		project.setName(form.getName());
		project.setKeyName(form.getKeyName());
		project.setDescription(form.getDescription());
		project.setDescriptionFormat(StringUtils.trimToNull(form.getDescriptionFormat()));
		project.setStatus(StringUtils.trimToNull(form.getStatus()));
		// A non-blank "other" category wins. For example "  R&D " becomes "R&D", while blank input
		// falls back to the selected category.
		String category = StringUtils.trimToEmpty(form.getCategoryOther());
		if (category.length() == 0) {
			category = form.getCategory();
		}
		project.setCategory(StringUtils.trimToNull(category));
		// parseDate yields null for a missing or unparsable date, so a bad date leaves the
		// project's date unset instead of failing.
		project.setStartDate(parseDate(form.getStartDate(), user, request));
		project.setEndDate(parseDate(form.getCloseDate(), user, request));
		project.setTemplate(form.isTemplate());
		
		form.setSourceCopied(false);

		// Default wiki pages are suppressed only when the import-all option was shown and wiki
		// generation was unchecked.
		if (form.isShowImportAllAssets() && !form.isGenerateWikiPages()) {
			request.setAttribute("CREATE_DEFAULT_WIKI_PAGES_ATTR", Boolean.FALSE);
		} else {
			request.setAttribute("CREATE_DEFAULT_WIKI_PAGES_ATTR", Boolean.TRUE);
		}

		try {
			projectManager.create(user, project, new ActionData(request), form.getTemplateProjId(), templateComponents);
		} finally {
			// The finally block removes the projection flag even when creation throws, so it
			// cannot affect later processing of this request.
			request.removeAttribute("referenceFieldProjection");
		}
		
		// return a plain ProjectDto instead of the ProjectConfiguration
		return (project instanceof ProjectConfiguration) ? new ProjectDto(project) : project;
	}

	/**
	 * Any Throwable from parsing, including one caused by a null date string, is logged at debug
	 * level and turns into null.
	 */
	protected Date parseDate(String date, UserDto user, HttpServletRequest request) {
		try {
            return FancyDate.getInstance(date, user, request.getLocale());
        } catch (Throwable ex) {
        	logger.debug("Ignored date:" + date, ex);
        }
		return null;
	}

    public Event clearScmInformation(RequestContext context) throws Exception {
        // Delegates to the form to clear its SCM fields, then always signals success.
        CreateProjectForm form = getProjectForm(context);
        form.clearScmInformation();
        return success();
    }

    /**
     * Prepare the Smart Template before showing project attributes
     * 
     * @param context
     * @return
     * @throws Exception
     */
    public Event setupProjectFormTemplate(RequestContext context) throws Exception {
        final CreateProjectForm form = getProjectForm(context);
        final HttpServletRequest request = getRequest(context);
        final UserDto user = ControllerUtils.getCurrentUser(request);
		final GlobalMessages messages = GlobalMessages.getInstance(request);

        // The template is resolved before the form is reset, using the kind and the upload or pack
        // currently chosen.
        final File template = getTemplate(request, user, form);
        
        //reset project attributes
        form.setProjectDto(null);
        // Drops any configuration from an earlier ReqIF preview, so createProjectDatabase cannot
        // reuse a stale one.
        form.setReqifProjectConfiguration(null);
        
        // offer importing all assets only for demo data or for a clean project with a non-default smart template
        if (form.getKindOfNewProject() == KindOfNewProject.clean
                && template != null
                && !DemoDataLoaderManager.isDefaultProjectTemplate(template.getName())) {
        	
        	form.setShowImportAllAssets(true);
        } else if (form.getKindOfNewProject() == KindOfNewProject.demo) {
        	form.setShowImportAllAssets(true);
        }
        else {
        	form.setShowImportAllAssets(false);
        }
        
        // check form properties
        if (form.getKindOfNewProject() != KindOfNewProject.clean
                && form.getKindOfNewProject() != KindOfNewProject.template) {

        	// For demo projects, an existing but empty pack file produces a warning and no().
        	// Otherwise the name is made unique and the pack's default description is copied to
        	// the form.
        	if (form.getKindOfNewProject() == KindOfNewProject.demo) {
                String demoName = form.getDemoDataPack();
                
                if (isDemoDataEmpty(demoName, request)) {
                	messages.warn("project.template.missing.demo.file", demoName);
					//empty demo is not an error, but we got nothing
                	return no();
                }
            	form.setName(DemoDataLoaderManager.ensureNotExistingProjectName(projectDao, demoName));

            	DemoDataPack demoDataPack = demoDataLoaderManager.getDemoDataPack(demoName, request);
            	if (demoDataPack != null) {
            		form.setDescription(demoDataPack.getDefaultProjectDescription());
            	}

            	// A demo kind without a pack file stops with an error message instead of trying an
            	// import.
            	if (template == null) {
            		messages.error("project.template.import.failed.from.template", 
            				projectManager.getText(request, "project.template.missing.smart.template", 
            						"no Smart Template selected."));
            		return no();
                }
            }
            else if (form.getKindOfNewProject() == KindOfNewProject.uploadedTemplate) {
				// An uploaded-template kind needs a file. Without one the step ends with an error
				// message.
				if (template == null) {
					messages.error("project.template.missing.file");
					return no();
				}
			} 
			else {
				// Any other kind skips the preview and continues.
				return yes();
			}

		} else if (template == null) {
			// Clean and template kinds without any template file continue without a preview. A
			// clean project normally has the Default-Project file here.
			return yes();
		}

		// we should have a template now that we want to import,
		// let's do that and return with it
		try {
		    ProjectDto project = null;
			// try with ReqIF first
            UploadConversation upload = UploadStorage.getInstance().getConversation(user, form.getTemplateUploadConversationId(), request);
		    // ReqIF is tried first. A configuration found here is only stored on the form, and the
		    // real import happens in later steps.
		    ProjectImportConfiguration importCfg = reqIFController.getImportConfiguration(upload);
		    if (importCfg != null) {
		        // we have an importer, cool
		        // let's put it to the form, and import in another step
		        form.setImportConfiguration(importCfg);
		        
                // do not copy WikiPages'content when importing from ReqIF
                form.setShowImportAllAssets(false);
                
                // initialize ProjectDTO
                project = new ProjectDto(null, importCfg.getName());
                // The preview project gets the ReqIF configuration's name and description, and the
                // option to import all assets is hidden.
                project.setDescription(importCfg.getDescription());
		    } else {
		        // no, it is not a ReqIF, let's try with project template
		        project = projectController.previewProjectTemplate(upload);
		        // Then the upload is read as a project template. If it is not one, the file from
		        // getTemplate is read instead.
		        if (project == null) {
		            // still no luck, let's try the template we have found in the file system
		            project = projectController.previewProjectTemplate(template);
		            // The default template's name is cleared so the name submitted by the user
		            // fills it.
		            if (project != null && DemoDataLoaderManager.isDefaultProjectTemplate(template.getName())) {
		            	//name will be filled from req.param so null it now
		            	project.setName(null);
		            }
		        }
		    }
		    
		    // The previewed project goes onto the form. Its name, and its key when present, are
		    // made unique against existing projects.
		    if (project != null) {
		        form.setProjectConfiguration(project);
		        // change the name and key to not conflict with an existing one
		        form.setName(DemoDataLoaderManager.ensureNotExistingProjectName(projectDao, form.getName()));
		        if (form.getKeyName() != null) {
		        	form.setKeyName(DemoDataLoaderManager.ensureNotExistingProjectKey(projectDao, form.getKeyName()));
		        }
				return yes();
		    } else {
				messages.error("project.template.import.failed.from.template",
						projectManager.getText(request, "project.template.unrecognized",
								"The uploaded file is neither a project template, nor a ReqIF file/archive."));
		        return no();
		    }
		} catch (final JsonParseException jsonex) {
			// A parse failure is logged as a warning, and its message is shown to the user.
			logger.warn("Could not import ProjectConfiguration from template", jsonex);
			messages.error("project.template.import.failed.from.template", jsonex.getMessage());
		} catch(FileAlreadyExistsException ex) {
			logger.error("Could not import ProjectConfiguration from template", ex);
			// The message names the two clashing files reported by the exception.
			messages.error("project.reqIF.import.multiple.reqif", ex.getFile(), ex.getOtherFile());
		} catch (Exception ex) {
			logger.error("Could not import ProjectConfiguration from template", ex);
			messages.error("project.template.import.failed.from.template", ex.getMessage());
		}
		// Every caught exception ends here with no(), after its message has been added.
		return no();
    }

    /**
     * Check if a demo data loaded from given file is empty.
     * 
     * @param demoName
     *        the name (without path) of the file to check
     * @return true if the file exists and its length is zero, otherwise false
     */
    private boolean isDemoDataEmpty(String demoName, HttpServletRequest request) {
		// A missing file counts as not empty, so only an existing file of zero length stops the
		// demo setup.
		File file = demoDataLoaderManager.getDemoDataPackFile(request, demoName);
		return file != null && file.length() == 0L;
	}

    /**
     * Show the import configuration page
     * 
     * @param context
     * @return
     * @throws Exception
     */
    public Event showImportConfiguration(RequestContext context) throws Exception {
        final HttpServletRequest request = getRequest(context);
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final CreateProjectForm form = getProjectForm(context);
        
        ProjectImportConfiguration config = form.getImportConfiguration();
        if (config != null) {
            // The controller prepares the configuration page and can place a "reqIF" map on the
            // request.
            reqIFController.showImportConfiguration(request,user, form.getTemplateProjId(), getTemplateComponents(form), config);
            
            // if the ReqIF controller have set an object on the request, 
            // we want it to be available on the whole flow (need to copy it to viewscope)
            
            @SuppressWarnings("unchecked")
            Map<String, Object> reqIF = (Map<String, Object>) request.getAttribute("reqIF");
            if (reqIF != null) {
                // Request attributes end with this request, so the map is copied into view scope
                // to keep it available across the page's later requests.
                context.getViewScope().put("reqIF", reqIF);
            }

            // reset the config, as we do not want to get back to this page
            form.setImportConfiguration(null);
        }

        return success();
    }

	@SuppressWarnings("unchecked")
	public Event initReqifPreview(RequestContext context) throws Exception {
		// Without an import configuration on the form, this step returns error() and builds no
		// preview.
		final HttpServletRequest request = getRequest(context);
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final CreateProjectForm form = getProjectForm(context);
		
		ProjectImportConfiguration config = form.getImportConfiguration();
        if (config != null) {
    		Map<Integer, Map<Integer, CopyMode>> templateComponents = getTemplateComponents(form);
    		
    		UploadConversation upload = UploadStorage.getInstance().getConversation(user, form.getTemplateUploadConversationId(), request);
    		// The import gets a null transaction and a clone of the configuration, so the form's
    		// configuration is not changed by building the preview.
    		ProjectConfiguration projectConfig = reqIFController.importProjectConfiguration(
    				request, user, null, upload, form.getTemplateProjId(), templateComponents, config.clone()
    		);

			Set<Integer> excludedFields = new HashSet<>();
    		excludedFields.add(88);
			excludedFields.add(76);
			excludedFields.add(82);
			excludedFields.add(79);

			ReqifPreviewDecorator decorator = new ReqifPreviewDecorator();
			Map<TrackerConfigurationDto, List<TrackerItemDto>> trackerlist = new HashMap<>();
			Collection<? extends TrackerConfigurationDto> trackers = projectConfig.getTrackers();
			for (TrackerConfigurationDto tracker : trackers) {
				// Each tracker is cloned so the fields removed below disappear only from the
				// preview, not from the stored projectConfig.
				TrackerConfigurationDto trackerConfig = tracker.clone();
				// Fields that are not editable, pseudo fields, fields without a property, and the
				// four excluded ids are all dropped from the preview layout.
				for (Iterator<TrackerLayoutLabelDto> iterator = trackerConfig.getFields().iterator(); iterator.hasNext();) {
					TrackerLayoutLabelDto trackerLayoutLabelDto = iterator.next();
					if(TrackerLayoutLabelDto.notEditableFields.contains(trackerLayoutLabelDto.getId())) {
						iterator.remove();
						continue;
					}
					if(TrackerLayoutLabelDto.pseudoFields.contains(trackerLayoutLabelDto.getId())) {
						iterator.remove();
						continue;
					}
					if(StringUtils.isBlank(trackerLayoutLabelDto.getProperty())) {
						iterator.remove();
						continue;
					}
					if (excludedFields.contains(trackerLayoutLabelDto.getId())) {
						iterator.remove();
					}
				}
				
				// field 3 first, then field 80, then custom fields, then the rest by id
				Collections.sort(trackerConfig.getFields(),new Comparator<TrackerLayoutLabelDto>() {

					@Override
					public int compare(TrackerLayoutLabelDto field1, TrackerLayoutLabelDto field2) {
						// For example, ids [5, 80, 10002, 1003, 3] sort to [3, 80, 10002, 1003,
						// 5]. Two ids in the same band fall through to a plain id comparison.
						if(3 == field1.getId().intValue()) {
							return -1;
						}
						if(80 == field1.getId().intValue()) {
							return 3 == field2.getId().intValue() ? 1 : -1;
						}
						if(3 == field2.getId().intValue()) {
							return 1;
						}
						if(80 == field2.getId().intValue()) {
							return 1;
						}
						
						if(field1.getId().intValue() >= 10001 && field2.getId().intValue() < 10001) {
							return -1;
						}
						if(field2.getId().intValue() >= 10001 && field1.getId().intValue() < 10001) {
							return 1;
						}
						
						if(field1.getId().intValue() >= 1002 && field2.getId().intValue() < 1002) {
							return -1;
						}
						if(field2.getId().intValue() >= 1002 && field1.getId().intValue() < 1002) {
							return 1;
						}
						
						return Integer.compare(field1.getId(), field2.getId());
					}
				});
				decorator.addReqifLayout(trackerConfig);
				
				List<TrackerItemDto> trackerItems = new LinkedList<>();
				TrackerDto currentTracker = trackerConfig.getTracker();
				// The item tree of the original tracker is flattened depth-first, so each parent
				// comes just before its children.
				addChildren(trackerItems, (Collection) tracker.getTrackerItems());
				// The name shows the total item count before trimming. For example, 120 items give
				// "Reqs (120)", but only the first 50 are kept below.
				currentTracker.setName(currentTracker.getName() + " (" + trackerItems.size() + ")");
					
				int limit = 50;
				if(trackerItems.size() > limit) {
						// Clearing the subList trims the list in place to the first 50 items.
						trackerItems.subList(limit, trackerItems.size()).clear();
				}
				trackerlist.put(trackerConfig, trackerItems);
			}
			
			context.getViewScope().put("reqifDecorator", decorator);
			context.getViewScope().put("reqifTrackerlist", trackerlist);
			// Stored so createProjectDatabase reuses this configuration instead of importing the
			// ReqIF data again.
			form.setReqifProjectConfiguration(projectConfig);

			return success();
		}
        return error();
	}

	/**
	 * Appends items in pre-order. A null collection adds nothing, and elements that are not
	 * TrackerItemDto are skipped along with their subtrees.
	 */
	private void addChildren(List<TrackerItemDto> trackerItems, Collection<TrackerItemDto> list) {
		if(list != null) {
			for(Object object : list) {
				if(object instanceof TrackerItemDto) {
					TrackerItemDto trackerItemDto = (TrackerItemDto) object;
					trackerItems.add(trackerItemDto);
					addChildren(trackerItems,trackerItemDto.getChildren());
				}
			}
		}
	}

	public Event bindAndValidateImportConfiguration(RequestContext context) throws Exception {
		final HttpServletRequest request = getRequest(context);
        final CreateProjectForm form = getProjectForm(context);
        String configJSON = form.getImportConfigJSON();
        if (StringUtils.isNotBlank(configJSON)) {
            try {
                // On success the parsed configuration replaces the one cleared in
                // showImportConfiguration, which initReqifPreview needs.
                form.setImportConfiguration(reqIFController.parseAndValidateImportConfiguration(request, configJSON));
            } catch (final Throwable ex) {
                // Any failure, including a parse error, is shown as a field error on
                // importConfigJSON and signals error().
                getFormErrors(context).rejectValue("importConfigJSON", "errors.message", new Object[] { ex.getMessage() }, ex.getMessage());
                return error();
            } finally {
                // The raw JSON is cleared whether parsing succeeds or fails, so a later submit
                // does not parse it again.
                form.setImportConfigJSON(null);
            }
        }
        // Blank JSON leaves the current configuration unchanged and still signals success.
        return success();
    }
	
}

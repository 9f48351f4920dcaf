/*
 * Web-flow form action for project creation: it builds and prepares a CreateProjectForm, proposes
 * a repository name, and finally stores the project and starts creating its repository.
 * createFormObject and setupForm hand the form the injected SCM and project managers, and
 * setupForm also hands over the license code, so the setters must run before the flow does.
 * createProject reads the form, writes the form's extensions into the configured file groups,
 * builds a ProjectDto in createProjectDatabase and passes it to ProjectManager.create. It then
 * either starts repository creation in the background or runs a job the form already holds.
 * createProject returns no when there is no user or the project got no id, otherwise yes; the
 * other event methods return success.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.flow.form.CreateProjectForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.servlet.admin.project.CreateProjectRepositoryJob;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.DataBinder;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action for project creation.
 */
public class CreateProjectAction extends FormAction {

	private static final Logger	logger		= Logger.getLogger(CreateProjectAction.class);
	/**
	 * Stored on every new form by createFormObject.
	 */
	private final String	flowDef	=	"createProject";
		
	/**
	 * Used only to reload the request's user in createProject.
	 */
	private UserDao userDao;	
	
	private ScmManager scmManager;
	
	private ProjectManager projectManager;
	
	/**
	 * Used only to find the template project's repository when a default copy name is proposed.
	 */
	private ScmProjectManager scmProjectManager;

	/**
	 * Converts the home page text before it is stored on the project.
	 */
	private WikiMarkupProcessor wikiMarkupProcessor;
	
	/**
	 * Its configuration for the user is reset once the project exists.
	 */
	private WorkingSetManager workingSetManager;
	
	/**
	 * Handed to the form only in setupForm, not in createFormObject.
	 */
	private LicenseCode licenseCode;
	
	/**
	 * Destroy multipart file on navigating
	 */
	public Event destroyMultipartOnNavigate(RequestContext context) throws Exception {
		// Releases the multipart file held by the form so that navigating away does not keep it.
		CreateProjectForm projectForm = (CreateProjectForm)getFormObject(context);
		projectForm.destroyMultipartFile();
		
		return success();
	}
	
	/**
	 * Create the scm project list of the form.
	 */
	public Event createScmProjectList(RequestContext context) throws Exception {
		CreateProjectForm projectForm = (CreateProjectForm)getFormObject(context);
		projectForm.createScmProjectList();
		
		return success();
	}

	/**
	 * Generate a default name for new managed repository. The default is based on project
	 * name. The non alphanumerics characters will be replaced with "_" character.
	 */
	public Event setDefaultManagedRepositoryName(RequestContext context) throws Exception {
		// A copied source forces the SVN type and, if a template is chosen, proposes a name from
		// the template repository; only if the name is still blank is one built from the project
		// name. Characters other than letters, digits and hyphens become "_" and the result is
		// lowercased, e.g. a repository ending "/My Repo.v2" gives "copy_of_my_repo_v2" and
		// project "Web App 2" gives "web_app_2".
		CreateProjectForm projectForm = (CreateProjectForm)getFormObject(context);
		if (projectForm != null) {
			
			if (projectForm.isSourceCopied()) {
				//override the SCM type setting with managed SVN option to copy the repo
				projectForm.setType(SupportedScmType.SVN.getName());
				
				//set the default name for the repository based on the template project
				String projectId = projectForm.getTemplateProjId();
				// "-1" is the no-template value, the same fallback createProjectDatabase uses when
				// it parses the id.
				if (projectId != null && !StringUtils.equals(projectId, "-1")) {
					ScmRepositoryDto repository = scmProjectManager.findRepository(NumberUtils.createInteger(projectId));
					// The name is the text after the last "/" of the repository's string form;
					// without a "/" it is empty and no copy name is set.
					String name = StringUtils.substringAfterLast(repository.toString(), "/");
					if (!StringUtils.isEmpty(name)) {
						projectForm.setRepositoryName("copy_of_" + name.replaceAll("[^a-zA-Z0-9\\-]", "_").toLowerCase());
					}
				}
			}
			
			//only set it if the user didn't set anything
			if (StringUtils.trimToNull(projectForm.getRepositoryName()) == null) {
				String newName = projectForm.getName();
				newName = newName.replaceAll("[^a-zA-Z0-9\\-]", "_").toLowerCase();
				projectForm.setRepositoryName(newName);
			}
		}
		return success();
	}
	
	/** {@inheritDoc} */
	public Event setupForm(RequestContext context) throws Exception {
		// Injects the managers and the license code into the form before FormAction's own setup
		// runs.
		CreateProjectForm projectForm = (CreateProjectForm)getFormObject(context);
		projectForm.setScmManager(scmManager);
		projectForm.setProjectManager(projectManager);
		projectForm.setLicenseCode(licenseCode);
		
		return super.setupForm(context);
	}
	
	/** {@inheritDoc} */
	public Event bindAndValidate(RequestContext context) throws Exception {
		// Delegates unchanged; kept as an override point for extra checks after binding.
		Event event = super.bindAndValidate(context);

		return event;
	}
	
	/** {@inheritDoc} */
	protected Object createFormObject(RequestContext context) throws Exception {
		CreateProjectForm projectForm = new CreateProjectForm();
		projectForm.setScmManager(scmManager);
		projectForm.setProjectManager(projectManager);
		
		// The flow's current user, the form object name and flowDef are stored on the form for
		// later steps.
		UserDto currUser = (UserDto) context.getExternalContext().getCurrentUser();
		projectForm.setUserDto(currUser);
		projectForm.setFlowForm(this.getFormObjectName());
		projectForm.setFlowDef(flowDef);
		
		return projectForm;
	}
	
	public Event initExistingRepositoryForm(RequestContext context) throws Exception {
		CreateProjectForm form = (CreateProjectForm)getFormObject(context);
		// Switches the form to the mode that uses an existing repository instead of creating a new
		// one.
		form.setCreateNewRepository(false);
		return success();
	}
	
	/** {@inheritDoc} */
	protected void initBinder(RequestContext context, DataBinder binder) {
		// Trims every bound String; with false, an all-blank input stays an empty string instead
		// of becoming null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));    			
	}
	
	/** {@inheritDoc} */
	public Event resetForm(RequestContext context) throws Exception {
		CreateProjectForm projectForm = (CreateProjectForm)getFormObject(context);
		if (projectForm != null) {
			// Clears the form's own fields before FormAction resets the form.
			projectForm.resetFields();
		}
		
		return super.resetForm(context);
	}
	
	/**
	 * Create project in codeBeamer's database and start creating its repository.
	 * 
	 * @param context the request context
	 */
	public Event createProject(RequestContext context) throws Exception {		
		CreateProjectForm form = (CreateProjectForm)getFormObject(context);
		
		// get the access to the Request to determine the user
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();        			
		// The user comes from the servlet request principal, not from the flow's current user used
		// in createFormObject.
		UserDto user = (UserDto) request.getUserPrincipal();        				
		
		if (user == null) {
			logger.warn("No user given in request.");
			return no();
		}		
		// reload the user object from the database
		user = userDao.findById(user.getId());

		String projectName = form.getName();
		String description = form.getDescription();
		String descriptionFormat = form.getDescriptionFormat();
		String status = form.getStatus();
		// A non-blank "other" category wins over the selected one, e.g. " Tools " becomes "Tools";
		// a blank one falls back to getCategory.
		String category = StringUtils.trimToEmpty(form.getCategoryOther());
		if (category.length() == 0) {
			category = form.getCategory();
		} 
		String homepage = form.getHomePage();
		
		// Adjusted file groups
		fixFileGroups(form);		
		
		// A top directory is used only for the "localDir" source type; otherwise it stays an empty
		// string.
		String project_top_dir = "";
		if (form.getSourceType().equals("localDir")) {
			project_top_dir = form.getSourceCodeLocation();
		}
		
		ProjectDto projectDto = null;
		// Both checked exceptions are passed up unchanged to the caller.
		try {
			projectDto = createProjectDatabase(request, user, projectName, form.getKeyName(), 
					status, category, description, descriptionFormat, project_top_dir, homepage, form.getType(), 
					form.getTemplateProjId(), form.getStartDate(), form.getCloseDate(), form);
		} catch (AccessRightsException ex) {
			// pass up so it can be shown
			throw ex;
		} catch (ChangeVetoedException ex) {
			//TODO: show a jsp error page with the exception message
			throw ex;
		}
		
		if (projectDto == null || projectDto.getId() == null) {
			// something went wrong
			return no();
		}
		
		// reset the work configuration to show working sets, projects and trackers
		workingSetManager.setConfiguration(user, 1);
		
		// Without a job on the form, a new background job is started with the servlet context.
		// Otherwise the form's job gets the new project and runs on the calling thread before yes
		// is returned.
		if (form.getCreateProjectJob() == null) {
			CreateProjectRepositoryJob.runInBackground((ServletContext)context.getExternalContext().getNativeContext()
					, request
					, null
					, form
					, user
					, project_top_dir
					, projectDto
					);
		} else {
			CreateProjectRepositoryJob job = form.getCreateProjectJob();
			if (job != null) {
				job.setProject(projectDto);
				job.run();
			}
		}
		
		// Keeps the created project on the form for later flow states.
		form.setProjectDto(projectDto);
		return yes();
	}

	/**
	 * Modifies the file extensions defined in form.
	 * 
	 * @param form the form
	 */
	@SuppressWarnings("unchecked")
    private void fixFileGroups(CreateProjectForm form) {
		// Writes the extension text that the form holds for each group type onto the FileGroupDto
		// objects returned by Config.getFileGroup. A type missing from the form's map leaves that
		// group with null extensions.
		Vector file_group = Config.getFileGroup();
		Map<String, String> extensions = form.getExtension(); 

        for (Enumeration e = file_group.elements(); e.hasMoreElements();) {
        	FileGroupDto fg = (FileGroupDto) e.nextElement();
        	
        	String fg_type = fg.getType();
        	String ext = extensions.get(fg_type);

			fg_type = fg_type.replace('*','_');
			fg.setExtensions(ext);
        }
	}
	
	/**
	 * Optional text fields go through trimToNull, so blank input is stored as null. Backslashes in
	 * the directory become slashes, e.g. "C:\src\app" becomes "C:/src/app".
	 */
	private ProjectDto createProjectDatabase(HttpServletRequest request
			, UserDto user
			, String projName
			, String projKeyName
			, String status
			, String category
			, String description
			, String descriptionFormat
			, String projectDir
			, String homepage
			, String scm_type
			, String template_proj_id
			, String startDate
			, String endDate
			, CreateProjectForm form
			) throws AccessRightsException, ChangeVetoedException {
		ProjectDto project = new ProjectDto();
		project.setName(projName);
		project.setKeyName(projKeyName);
		project.setDescription(description);
		project.setDescriptionFormat(StringUtils.trimToNull(descriptionFormat));
		project.setTopDirectory(projectDir.replace('\\', '/'));
		project.setStatus(StringUtils.trimToNull(status));
	    // The home page is converted by the wiki processor in a context built from the request,
	    // the new project and the user before it is trimmed.
	    CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, project, user);
	    project.setHomePage(StringUtils.trimToNull(wikiMarkupProcessor.processBeforeSaving(request, homepage,wikiContext)));
		project.setCategory(StringUtils.trimToNull(category));
		project.setSyncOptions(scm_type);
		
		// Dates are parsed for the user, and any Throwable is ignored, which leaves the date
		// unset.
		try {
			project.setStartDate(FancyDate.getInstance(startDate, user));
		} catch (Throwable ex) { // ignores the exception
		}
		try {
			project.setEndDate(FancyDate.getInstance(endDate, user));
		} catch (Throwable ex) { // ignores the exception
		}
		
		// A missing or non-numeric id falls back to -1, e.g. "abc" gives -1. With -1 the component
		// map is null; otherwise the map holds the components picked on the form.
		Integer templateProjectId = Integer.valueOf(NumberUtils.toInt(template_proj_id, -1));
		projectManager.create(user, project, new ActionData(request), templateProjectId, templateProjectId == -1 ? null : getSelectedComponentsMap(form));
		return project;
	}
	
	/**
	 * Maps each parseable component type id to null and skips the rest, e.g. ["3", "x", "7"] gives
	 * {3=null, 7=null}.
	 */
	private Map<Integer, Collection<Integer>> getSelectedComponentsMap(CreateProjectForm form) {
		Map<Integer, Collection<Integer>> selectedComponents = new HashMap<Integer, Collection<Integer>>();
		for (String selectedComponentId : form.getSelectedComponentTypes()) {
			int id = NumberUtils.toInt(selectedComponentId, -1);
			if (id != -1) {
				selectedComponents.put(id, null);
			}
		}
		return selectedComponents;
	}

	/**
	 * The setters below are for dependency injection and must all be called before the flow runs.
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
	
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
	
}

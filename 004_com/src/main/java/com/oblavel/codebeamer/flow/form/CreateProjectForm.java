/*
 * Gathers the settings for a new project on top of the SCM settings inherited from
 * ScmProjectSettingsForm. The constructor seeds the ignored directories and the extension map from
 * Config, and several text setters trim their input. The list of components to take from a
 * template is built lazily and filtered by the license code. bindFromRequest,
 * setComponentCopyAction and setSourceCopied then change the action of each component, and
 * isSourceCopied reads back the action of the SCM Structure entry. setLicenseCode must be called
 * before the first getComponentsFormTemplate call, and setProjectManager before getUserProjects.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.flow.form.CreateProjectForm.ComponentsFromTemplate.Action;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.beans.PropertyValue;
import org.springframework.webflow.core.collection.ParameterMap;

public class CreateProjectForm extends ScmProjectSettingsForm {

	/**
	 * This is the id given to the "None" entry in getUserProjects, and templateProjId starts with
	 * the same text.
	 */
	public static final String invalidTemplateProjectId = "-1";
	/**
	 * These transient collaborators are not serialized, so a deserialized form has them as null. A
	 * null licenseCode disables license filtering, and projectManager must be set again before
	 * getUserProjects.
	 */
	private transient LicenseCode licenseCode;
	private transient ProjectManager projectManager;

	private boolean createProjectInBackgroundJob = true;

	private String name;
	private String keyName;

	private String description;
	private boolean publicAccess = false;
	private String categoryOther;
	private String ignoredDirs;
	private String classpath;
	private String c_macro;
	private String category;
	/**
	 * Maps each file group type to its extension string. The constructor fills it from Config.
	 */
	private Map<String, String> extension = new HashMap<String, String>();
	private boolean vcpp = false;
	private String status = "";
	private String scmProjectNameFilter = "";
	private String templateProjId = "-1";
	private String start_date = null;
	private String close_date = null;
	private ProjectDto projectDto = null;
	private boolean xref = false;
	private boolean sourceCodeSymbols = false;
	private boolean template = false;
	private ScmRepositoryDto managedRepository;

	/**
	 * Stays null until getComponentsFormTemplate builds it. After that the cached list is reused,
	 * so later license changes don't alter it.
	 */
	private List<ComponentsFromTemplate> componentsFormTemplate;
	public static final String SCM_STRUCTURE_COMPONENT = "SCM Structure";

	/**
	 * Describes one template component: a label, a numeric id, the action to apply (copy unless
	 * changed), and whether inheriting is offered.
	 */
	public static class ComponentsFromTemplate implements Serializable {
		private String label;
		private Integer id;

		public ComponentsFromTemplate(String label, Integer id) {
			super();
			this.label = label;
			this.id = id;
		}

		/**
		 * bindFromRequest maps request values to constants with Action.valueOf by exact name, so
		 * renaming a constant changes which values are accepted.
		 */
		public enum Action implements Serializable  {
			copy, inherit,initWithDefaults;
			
			public String getName(){
				return name();
			}
		};

		private Action action = Action.copy;

		public Action getAction() {
			return action;
		}
		public void setAction(Action action) {
			this.action = action;
		}

		private boolean canInherit = false;
		public boolean isCanInherit() {
			return canInherit;
		}

		public void setCanInherit(boolean canInherit) {
			this.canInherit = canInherit;
		}

		public String getLabel() {
			return label;
		}
		public Integer getId() {
			return id;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * setIgnoredDirs trims its argument, so Config.getIgnoredDirs must not return null. If two
	 * file groups share a type, the later one overwrites the earlier one in the map.
	 */
	public CreateProjectForm() {
		setIgnoredDirs(Config.getIgnoredDirs());

		Vector file_group = Config.getFileGroup();
		Enumeration e = file_group.elements();
		while (e.hasMoreElements()) {
			// Each element of the raw Vector is cast, so an element of any other class throws
			// ClassCastException.
			FileGroupDto fg = (FileGroupDto) e.nextElement();
			extension.put(fg.getType(), fg.getExtensions());
		}
	}

	/**
	 * @return whether the project should be created in a background job
	 */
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

	public void setVcpp(boolean v) {
		vcpp = v;
	}

	public boolean getVcpp() {
		return vcpp;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map getExtension() {
		return extension;
	}

	public List getFileGroups() {
		return Config.getFileGroup();
	}

	/**
	 * Calling trim makes this setter throw NullPointerException on null, like the other trimming
	 * setters.
	 */
	public void setIgnoredDirs(String ign) {
		ignoredDirs = ign.trim();
	}

	public String getIgnoredDirs() {
		return ignoredDirs;
	}

	/**
	 * Pure aliases for the repository state kept by the superclass.
	 */
	public void setTargetRepository(int r) {
		setRepositoryState(r);
	}

	public int getTargetRepository() {
		return getRepositoryState();
	}

	public String getName() {
		return name;
	}

	public void setName(String t) {
		// The repository name is recomputed from the trimmed name, so each name change overwrites
		// any repository name set earlier.
		this.name = t.trim();
		setRepositoryName(getDefaultRepositoryName(name, false));
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String d) {
		description = d.trim();
	}

	/**
	 * Each call returns a fresh array, so callers may change it without affecting later calls.
	 */
	public String[] getCategories() {
		return new String[] { "Communications", "Collaborative", "Database", "Desktop", "Education", "Internet",
				"Multimedia", "Office", "Printing", "Scrum", "System Development", "Editors", "Other", };
	}

	public String getCategoryOther() {
		return categoryOther;
	}

	public void setCategoryOther(String d) {
		this.categoryOther = d.trim();
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String t) {
		category = t;
	}

	public boolean getPublicAccess() {
		return publicAccess;
	}

	public void setPublicAccess(boolean p) {
		publicAccess = p;
	}

	public String getClassPath() {
		return classpath;
	}

	public void setClassPath(String s) {
		classpath = s.trim();
	}

	public String getC_macro() {
		return c_macro;
	}

	public void setC_macro(String s) {
		c_macro = s.trim();
	}

	public void setStartDate(String d) {
		// Blank input is stored as null, and resetFields sets both dates to null the same way.
		start_date = StringUtils.trimToNull(d);
	}

	public String getStartDate() {
		return start_date;
	}

	public void setCloseDate(String d) {
		close_date = StringUtils.trimToNull(d);
	}

	public String getCloseDate() {
		return close_date;
	}

	/**
	 * Only the listed fields are reset. setName("") also resets the repository name. Category,
	 * flags and component actions keep their values. An upload file, if present, is destroyed.
	 */
	public void resetFields() {
		setName("");
		setDescription("");
		setDescriptionFormat("W");
		setPackage("");
		setType(null);
		setRepositoryState(0);
		start_date = null;
		close_date = null;

		if(getUploadFile() != null) {
			getUploadFile().destroy();
		}
	}

	public String getScmProjectNameFilter() {
		return scmProjectNameFilter;
	}

	public void setScmProjectNameFilter(String string) {
		scmProjectNameFilter = string.trim();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String s) {
		status = s.trim();
	}

	/**
	 * Builds the template choices. The "None" entry always comes first with projectId "-1" and
	 * scmStructureCloneable "false". Then comes each template project returned for the current
	 * user, in the order findAll returns them. Every value map holds both keys as strings.
	 */
	public Collection<PropertyValue> getUserProjects() {
		Collection<PropertyValue> userProjects = new ArrayList<PropertyValue>();
		Map<String, Object> none = new HashMap<String, Object>();
		none.put("projectId", invalidTemplateProjectId); // 'None' doesn't have
															// real project id.
		none.put("scmStructureCloneable", Boolean.FALSE.toString());
		userProjects.add(new PropertyValue("None", none));

		for (ProjectDto project : projectManager.findAll(getUserDto())) {
			// Projects that are not templates are skipped.
			if (!project.isTemplate()) {
				continue;
			}
			List<ScmRepositoryDto> repos = getScmRepositoryManager().findByProject(null, project.getId());
			Boolean scmStructureCloneable  = Boolean.FALSE;
			// A template is cloneable only when it has exactly one repository and that
			// repository's type equals svn's name. Two svn repositories, or one repository of
			// another type, give false.
			if (repos.size() == 1 && repos.get(0).getType().equals(ScmRepositoryType.svn.name())) {
				scmStructureCloneable  = Boolean.TRUE;
			}

			Map<String, String> p = new HashMap<String, String>();
			p.put("scmStructureCloneable", scmStructureCloneable.toString());
			p.put("projectId", project.getId().toString());
			PropertyValue v = new PropertyValue(project.getName(), p);
			userProjects.add(v);
		}
		return userProjects;
	}

	public String getTemplateProjId() {
		return templateProjId;
	}

	public void setTemplateProjId(String id) {
		// Blank input is stored as null, not as invalidTemplateProjectId.
		this.templateProjId = StringUtils.trimToNull(id);
	}

	public boolean isSourceCodeSymbols() {
		return this.sourceCodeSymbols;
	}

	public void setSourceCodeSymbols(boolean parseSourceCodeSymbols) {
		this.sourceCodeSymbols = parseSourceCodeSymbols;
	}

	public boolean isXref() {
		return xref;
	}

	public void setXref(boolean v) {
		xref = v;
	}

	public List<ComponentsFromTemplate> getComponentsFormTemplate() {
		// The list keeps the order of the calls below. With no license code all ten entries are
		// added. Otherwise each entry whose license key is disabled is left out, but Calendars and
		// Members need no license and are always present.
		if (componentsFormTemplate == null) {
			componentsFormTemplate = new ArrayList<ComponentsFromTemplate>();
			addValue(componentsFormTemplate, "Wiki Pages", 52, "wikispace", Action.initWithDefaults);
			addValue(componentsFormTemplate, "Documents", 5, "documents", Action.initWithDefaults);
			// Only Trackers and CMDB are offered inheritance.
			addValue(componentsFormTemplate, "Trackers", 3, "trackers", Action.copy, true);
			addValue(componentsFormTemplate, "CMDB", 50, "CMDB",  Action.initWithDefaults, true);
			addValue(componentsFormTemplate, "Reports", 51, "reports", Action.initWithDefaults);
			addValue(componentsFormTemplate, "Forums", 4, "forums", Action.copy);
			addValue(componentsFormTemplate, "Chats", 53, "chats", Action.initWithDefaults);
			addValue(componentsFormTemplate, "SCM Structure", 7, "scm", Action.initWithDefaults);
			addValue(componentsFormTemplate, "Calendars", 9, null, Action.copy);
			addValue(componentsFormTemplate, "Members", 1, null, Action.copy);
		}
		return componentsFormTemplate;
	}

	private ComponentsFromTemplate addValue(List<ComponentsFromTemplate> values, String label, int id,
			String licenseRequired, Action defaultAction, boolean canInherit) {
		// The other overload returns null when the component was skipped for licensing, so
		// canInherit is set only on entries that were added.
		ComponentsFromTemplate comp = addValue(values, label, id, licenseRequired, defaultAction);
		if (comp != null) {
			comp.setCanInherit(canInherit);
		}
		return comp;
	}

	private ComponentsFromTemplate addValue(List<ComponentsFromTemplate> values, String label, int id,
			String licenseRequired, Action defaultAction) {
		ComponentsFromTemplate comp = null;
		// An entry is added when there is no license code, when it needs no license, or when its
		// license key is enabled.
		if (licenseCode == null || licenseRequired == null || licenseCode.isEnabled(licenseRequired)) {
			comp = new ComponentsFromTemplate(label, id);
			comp.setAction(defaultAction);
			values.add(comp);
		}
		return comp;
	}

	private ComponentsFromTemplate findComponentsFromTemplate(String compoName) {
		// Matching is by exact, case-sensitive label, and the first match wins. This call also
		// triggers the lazy build of the list.
		for (final ComponentsFromTemplate compo : getComponentsFormTemplate()) {
			if (compo.getLabel().equals(compoName)) {
				return compo;
			}
		}
		return null;
	}

	// Binds the copy action of each component from the
	// 'componentsFromTemplate_<component name>' request parameters.
	public void bindFromRequest(final ParameterMap requestParameters) {
		final String PREFIX = "componentsFromTemplate_";
		for (final Object key : requestParameters.asMap().keySet()) {
			final String param = key.toString();
			if (param.startsWith(PREFIX)) {
				// For example, componentsFromTemplate_Trackers=inherit sets the Trackers entry to
				// inherit. A value that names no constant makes Action.valueOf throw
				// IllegalArgumentException. A component name that matches no entry is ignored.
				final String compoName = param.substring(PREFIX.length());
				final String value = requestParameters.get(param);
				final Action action = Action.valueOf(value);
				setComponentCopyAction(compoName, action);
			}
		}
	}

	/**
	 * @param compoName
	 *            = case-sensitive name of a component
	 * @param action
	 */
	public void setComponentCopyAction(String compoName, Action action) {
		final ComponentsFromTemplate compo = findComponentsFromTemplate(compoName);
		// Unknown or license-filtered names are silently ignored.
		if (compo != null) {
			compo.setAction(action);
		}
	}

	/**
	 * Returns false when the SCM Structure entry is missing or when its action is inherit or
	 * initWithDefaults. Since its default is initWithDefaults, the result is false until copy is
	 * chosen.
	 */
	public boolean isSourceCopied() {
		final ComponentsFromTemplate compo = findComponentsFromTemplate(SCM_STRUCTURE_COMPONENT);
		if (compo == null) {
			return false;
		} else {
			return Action.copy.equals(compo.getAction());
		}
	}

	public void setSourceCopied(boolean copy) {
		// false maps to initWithDefaults, never to inherit.
		setComponentCopyAction(SCM_STRUCTURE_COMPONENT, copy ? Action.copy : Action.initWithDefaults);
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public boolean isWithSourceCode() {
		// True when the superclass type is non-blank.
		return StringUtils.isNotBlank(getType());
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode= licenseCode;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	/**
	 * @param managedRepository the managedRepository to set
	 */
	public void setManagedRepository(ScmRepositoryDto managedRepository) {
		this.managedRepository = managedRepository;
	}

	/**
	 * @return the managedRepository
	 */
	public ScmRepositoryDto getManagedRepository() {
		return managedRepository;
	}

	@Override
	public String toString() {
		// By default ReflectionToStringBuilder leaves out transient fields, so licenseCode and
		// projectManager are not printed.
		return ReflectionToStringBuilder.toString(this);
	}
}

/*
 * Serves project administration over Spring MVC: the settings page and its save handler, component
 * selection for new projects, template export and import as JSON or Smile inside zip files, a REST
 * surface for projects, roles, role members and permissions, the members pages with their join,
 * approve and invite flows, and baseline selection. Most handlers take the current user from the
 * request and load the project through the per-user EntityCache or ProjectManager. They check a
 * ProjectPermission, then either fill a Spring Model and return a JSP path or return DTOs that the
 * ResponseView machinery serializes. REST paths are resolved through getProject, getRole and
 * getProjectRole, which accept an id or a name and throw ResourceNotFoundException when nothing
 * matches. Handlers that switch EntityCache options put the previous options back in a finally
 * block, and popup flows end by closing the popup and going back to a checked referrer.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.form.EditRoleForm;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.project.BaselineFilterType;
import com.oblavel.codebeamer.controller.project.ProjectProperties;
import com.oblavel.codebeamer.controller.saas.SaasCommand;
import com.oblavel.codebeamer.controller.saas.SaasManager;
import com.oblavel.codebeamer.controller.support.DefaultBaselineKey;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.RequestViewParameterHandler;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.validators.EditProjectValidator;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.event.impl.DefaultUserListener;
import com.oblavel.codebeamer.ldap.LdapManager;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProjectLicenseException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectManager.CopyMode;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.LazyList;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import info.bliki.commons.validator.routines.EmailValidator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ProjectController extends AbstractJsonController {
	/**
	 * One static Smile ObjectMapper serves both directions. exportProjectAsTemplate writes binary
	 * templates with it, and getJsonParser reads .bson and .smile files with it, so a binary
	 * export is read back by the same codec.
	 */
	protected static final ObjectMapper smileMapper = new ObjectMapper(new SmileFactory());
	/**
	 * Suffixes that make getJsonParser pick the Smile parser. The export writes Smile data under a
	 * .bson entry name, so listing .bson here is what lets a binary export be imported again.
	 */
	private static final String[] smileSuffixes = new String[] { ".bson", ".smile" };
	/**
	 * A file whose lower-cased name ends in one of these suffixes is read directly as a template.
	 * Any other file is opened as a zip and scanned for the first entry with one of these
	 * suffixes, so "Proj.JSON" matches but "proj.json.txt" does not.
	 */
	private static final String[] templateSuffixes = new String[] { ".json", ".bson", ".smile" };

	/**
	 * Model attribute names under which the LDAP and email invitation handlers place their error
	 * text for the add-members page; those handlers write the same strings as literals.
	 */
	protected static final String LDAP_ERROR_MESSAGE = "ldapErrorMessage";
	protected static final String EMAIL_ERROR_MESSAGE = "emailErrorMessage";
	public static final Logger logger = Logger.getLogger(ProjectController.class);
	/**
	 * Project attribute key for the chosen icon. It holds either a predefined icon name or, after
	 * an upload in updateSettings, the id of the uploaded icon document as a string.
	 */
	private static final String PREDEFINED_ICON = "predefinedIcon";
	public static final String PROJECT_STATUS = "projectStatus";

	/**
	 * Project attributes edited on the settings page. Each fieldName is at once the request
	 * parameter name, the project attribute key and the model attribute name, so showSettings and
	 * updateSettings can copy values in a loop without a mapping table.
	 */
	public enum CustomAttribute {
		ESTIMATED_BUDGET("estimatedBudget"),
		ESTIMATED_COST("estimatedCost"),
		ESTIMATED_TIME("estimatedTime"),
		SPENT_BUDGET("spentBudget"),
		SPENT_TIME("spentTime");

		private final String fieldName;

		CustomAttribute(final String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return this.fieldName;
		}
	}

	/**
	 * Document folder that holds uploaded project icons. showSettings lists it and updateSettings
	 * finds or creates it, both through the same literal path rather than this instance field.
	 */
	public final String PROJECT_ICON_FOLDER = ".codeBeamer/Project Icons";
	public static final String TRACKER_ICON_FOLDER = ".codeBeamer/Tracker Icons";
	
	/**
	 * One selectable row of the component page rendered by getComponents, carrying whether the
	 * component may be inherited and whether its box starts checked.
	 */
	public static class Component extends NamedDto {
		private boolean canInherit, checked;
		public Component(final Integer id, final String name, final boolean canInherit, final boolean checked) {
			super(id, name);
			this.checked = checked;
			this.canInherit = canInherit;
		}
		public boolean isCanInherit() {
			return canInherit;
		}

		/**
		 * Returns a ready HTML attribute fragment rather than a boolean so the JSP can print it
		 * straight into the checkbox tag, e.g. checked="checked", or nothing when unchecked.
		 */
		public String getChecked() {
			return checked ? "checked=\"checked\"" : "";
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}
		
	/**
	 * Artifact type ids passed to findByScopeAndName in getComponents; they limit which project
	 * artifacts are loaded and grouped into components.
	 */
	public static final List<Integer> componentArtifacts = Collections.unmodifiableList(Arrays.asList(2, 5, 16));
	
	/**
	 * Options for the status filter on the members page. The entry -1 stands for any status:
	 * showMembers turns a negative status id into null, which means no status restriction. The
	 * entry 0 is shown as Resigned.
	 */
	public static final List<ReadOnlyNamedDto> memberStatus = Collections.unmodifiableList(Arrays.asList(
			// status
			new ReadOnlyNamedDto(-1, "Any"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_SUBMITTED, "Submitted"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_REJECTED, "Rejected"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_ACCEPTED, "Accepted"), 
			new ReadOnlyNamedDto(0, "Resigned")));

	/**
	 * Keys of the predefined project categories. Labels shown to users come from
	 * "project.category.<key>.label", and normalizeCategory maps such a label back to its key so
	 * stored categories stay locale-neutral.
	 */
	public static final List<String> categories = Collections.unmodifiableList(Arrays.asList(
			// categories
			"Communications", "Collaborative", "Database", "Desktop", "Education", "Internet", 
			"Multimedia", "Office", "Printing", "Scrum", "System Development", "Editors", "Other"));

	/**
	 * Member page layout used when none is requested; showMembers uses the same value as a
	 * literal.
	 */
	public static final String DEFAULT_MEMBER_LAYOUT = "settings";

	private static final int MAXIMUM_USERS = 0;
	/**
	 * Shared decorator for role tables that gives each row the HTML id "role_" plus the role id,
	 * e.g. "role_7", so page scripts can find a row. It reads the row from getCurrentRowObject and
	 * so expects each row object to be a ProjectRole.
	 */
	public static final TableDecorator TABLE_DECORATOR = new TableDecorator() {
		@Override
		public String addRowId() {
			final ProjectRole role = (ProjectRole)getCurrentRowObject();
			return "role_" + role.getId();
		}
	};

	/** Injected */
	@Autowired
	private SearchManager searchManager;
	/** Injected */
	@Autowired
	private ProjectManager projectManager;
	/** Injected */
	@Autowired
	private ProjectDao projectDao;
	/** Injected */
	@Autowired
	private ArtifactDao artifactDao;
	/** Injected */
	@Autowired
	private UserManager userManager;
	/** Injected */
	@Autowired
	private UserDao userDao;
	/** Injected */
	@Autowired
	private RoleDaoImpl roleDao;
	/** Injected */
	@Autowired
	private EntityReferenceResolver entityReferenceResolver;
	/** Injected */
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;
	/** Injected */
	@Autowired
	private EditProjectValidator editProjectValidator;
	/** Injected */
	@Autowired
	private SaasManager saasManager;
	/** Injected */
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private ScheduledJobManager scheduledJobManager;
	
	/** Injected */
	@Autowired
	private DefaultTemplateFileLoader helper;
	/** Injected */
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/** Injected */
	@Autowired
	private BaselineRenderer baselineRenderer;
	
	@Autowired
	protected LdapManager ldapManager;
	
	/** Injected */
	@Autowired private RequestParameterValidator<String, BaselineFilterType> baselineFilterTypeValidator;
	
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Checks project administration through ProjectManager.hasUserPermission rather than the
	 * EntityCache, and hands back the current user so callers can reuse it. The denial message
	 * names the user, or "--" when there is no user.
	 */
	private UserDto checkUserIsProjectAdministrator(final HttpServletRequest request, final ProjectDto project) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		if (!this.projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.project_admin })) {
			throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
		}
		return user;
	}
	
	/**
	 * Renders the component selection step of project creation as an HTML fragment inside a
	 * JsonView. Artifacts of the project are grouped by a group id that matches the Component ids
	 * built below, sorted by name, and passed to components.jsp as the entry set of an ordered
	 * map. An unknown or invisible project gives an empty body.
	 */
	@RequestMapping(value = "/proj/ajax/getComponents.spr", method = RequestMethod.GET)
	public JsonView getComponents(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		String result = "";
		final ProjectDto project = this.projectManager.findById(user, projectId);
		if (project != null) {
			final NamedDto.NameComparator comparator = new NamedDto.NameComparator(request.getLocale(), false);
			final Map<Component, List<? extends ReferableDto>> components = new LinkedHashMap<>();
			// Group id to artifacts. Keys are the repository type, the tracker type, 50 for
			// category trackers, 51 for artifacts that pass isA(5), and the artifact type for the
			// rest; these same numbers are the ids of the Components created below, which is how
			// each component finds its list.
			final Map<Integer, List<ArtifactDto>> artifactGroups = new HashMap<>(8);
			// get all artifacts from the current project
			final List<ArtifactDto> artifacts = this.artifactDao.findByScopeAndName(
					user, projectId, null, null, Boolean.FALSE, false, componentArtifacts);
			// With no artifacts every group stays empty, and the components below get null item
			// lists.
			if (artifacts != null && artifacts.size() > 0) {
				final EntityCache cache = EntityCache.getInstance(user);
				for (ArtifactDto artifact : artifacts) {
					Integer groupId = null;
					if (artifact instanceof TrackerDto) {
						final TrackerDto tracker = (TrackerDto) artifact.clone(); // clone since I want to change the name
						// Repository-typed trackers are grouped only when the cache reports a
						// locally managed repository; otherwise groupId stays null and the tracker
						// is dropped from the page.
						if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
							final ScmRepositoryDto repository = cache.getRepository(tracker.getId());
							if (repository != null && repository.isLocalManagedRepository()) {
								groupId = EntityCache.REPOSITORY_TYPE;
							}
						}
						else {
							// Category trackers go to group 50, the id of the CMDB component
							// below, and keep their names. Other trackers are renamed to their
							// localized "tracker.<name>.label" text on the clone, so the later
							// sort and the page both use the displayed name.
							groupId = tracker.isCategory() ? Integer.valueOf(50) : EntityCache.TRACKER_TYPE;
							tracker.setName(this.projectManager.getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
						}
						artifact = tracker;
					}
					else if (artifact.isA(5)) {
						groupId = 51;
					}
					else {
						groupId = EntityCache.ARTIFACT_TYPE;
					}
					// groupId is null only for repository trackers that were rejected above.
					if (groupId != null) {
						List<ArtifactDto> group = artifactGroups.get(groupId);
						if (group == null) {
							artifactGroups.put(groupId, group = new ArrayList<ArtifactDto>());
						}
						group.add(artifact);
					}
				}
				// Groups are sorted with a locale-aware name comparator; single-entry groups need
				// no sort.
				for (final List<ArtifactDto> group : artifactGroups.values()) {
					if (group.size() > 1) {
						Collections.sort(group, comparator);
					}
				}
			}
			// Components are inserted in page order into a LinkedHashMap: wiki, documents,
			// trackers, CMDB, reports, SCM, calendars, members. getComponent returns null when the
			// license lacks the required option, which leaves that component out. A null value
			// means the component has no item list.
			Component wikiPages = getComponent(52, "Wiki Pages", "wikispace", false, false);
			if (wikiPages != null) {
				components.put(wikiPages, null);
			}
			final Component documents = getComponent(EntityCache.ARTIFACT_TYPE, "Documents", "documents", false, false);
			if (documents != null) {
				components.put(documents, artifactGroups.get(documents.getId()));
			}
			final Component trackers = getComponent(EntityCache.TRACKER_TYPE, "Trackers", "trackers", true, true);
			if (trackers != null) {
				components.put(trackers, artifactGroups.get(trackers.getId()));
			}
			final Component cmdb = getComponent(50, "CMDB", "CMDB", true, true);
			if (cmdb != null) {
				components.put(cmdb, artifactGroups.get(cmdb.getId()));
			}
			final Component reports = getComponent(51, "Reports", "reports", false, false);
			if (reports != null) {
				components.put(reports, artifactGroups.get(reports.getId()));
			}
			final Component repositories = getComponent(EntityCache.REPOSITORY_TYPE, "SCM Structure", "scm", false, false);
			if (repositories != null) {
				components.put(repositories, artifactGroups.get(repositories.getId()));
			}
			final Component calendar = getComponent(9, "Calendars", null, false, true);
			if (calendar != null) {
				components.put(calendar, null);
			}
			final Component members = getComponent(EntityCache.USER_TYPE, "Members", null, false, true);
			if (members != null) {
				components.put(members, null);
			}
			
			// The entry set goes to the JSP as a request attribute, and the rendered HTML travels
			// in a JsonView marked text/html so the caller can insert it directly.
			request.setAttribute("components", components.entrySet());
			result = ControllerUtils.renderJSP(request, "/admin/project/create/components.jsp");
		}

		final JsonView view = new JsonView(result);
		view.setContentType("text/html");
		return view;
	}
	
	/**
	 * Build the component defined by the parameters
	 * @param id
	 * @param label 
	 * @param licenseRequired The license option the component requires, or null if it needs none
	 * @param canInherit True if the component can be inherited.
	 * @param checked True if checked by default.
	 * @return the component if allowed by the license
	 */
	private Component getComponent(final Integer id, final String label, final String licenseRequired, final boolean canInherit, final boolean checked) {
		// A component is allowed when there is no license code at all, when it needs no option, or
		// when the license enables the named option. With a null license code every component is
		// offered.
		Component component = null;
		if (this.projectManager.getLicenseCode() == null || licenseRequired == null || this.projectManager.getLicenseCode().isEnabled(licenseRequired)) {
			component = new Component(id, label, canInherit, checked);
		}
		return component;
	}

	/**
	 * Read component selection from the request
	 *
	 * @param request
	 * @return A component type id -> component instance id -> CopyMode (instance id = ProjectManager.ALL refers to all)
	 */
	public static Map<Integer, Map<Integer, CopyMode>> getSelectedComponentsMap(final HttpServletRequest request) {
		// all components grouped by component type
		Map<Integer, Map<Integer, CopyMode>> selectedComponents = Collections.emptyMap();
		// Builds component type to item to CopyMode from the form. For components=[3,4],
		// copyFromTemplate=[3], defaultInherit=[3], componentItems[3]=[10,11], itemsToCopy[3]=[10]
		// and itemsToInherit[3]=[10], type 4 maps to DONT_COPY and type 3 to {ALL: LINK, 10: LINK,
		// 11: DONT}. Without a components parameter the result is an empty immutable map.
		String[] components = request.getParameterValues("components");
		if (components != null && components.length > 0) {
			// read component type IDs from request
			final Set<Integer> componentTypes = PersistenceUtils.grabIdSet(Arrays.asList(components));

			// component types (IDs) that are selected for copy
			Set<Integer> selectedTypes = Collections.emptySet();
			// Types listed in copyFromTemplate get per-item handling; types in components but not
			// here end up as DONT_COPY.
			String[] selected = request.getParameterValues("copyFromTemplate");
			if (selected != null && selected.length > 0) {
				selectedTypes = PersistenceUtils.grabIdSet(Arrays.asList(selected));
			}

			// component types (IDs) that are selected for inherit
			Set<Integer> inheritedTypes = Collections.emptySet();
			String[] inherited = request.getParameterValues("defaultInherit");
			if (inherited != null && inherited.length > 0) {
				inheritedTypes = PersistenceUtils.grabIdSet(Arrays.asList(inherited));
			}

			// setup the component type ID -> copy mode mapping
			selectedComponents = new HashMap<>(componentTypes.size());

			// grab each component type
			for (Integer componentType : componentTypes) {
				// The shared ProjectManager constants are used as values and are not changed here,
				// so callers must not modify the returned inner maps of these defaults.
				Map<Integer, CopyMode> itemsToCopy = ProjectManager.DONT_COPY;

				// component items selected for copy?
				if (selectedTypes.contains(componentType)) {

					// collect all items of this component type
					String[] allItems = request.getParameterValues("componentItems[" + componentType + "]");
					// With no item list for the type, the whole type is linked when it is also in
					// defaultInherit and copied otherwise, using the LINK_ALL and COPY_ALL
					// constants.
					if (allItems != null && allItems.length > 0) {
						Set<Integer> allItemIds = PersistenceUtils.grabIdSet(Arrays.asList(allItems));

						// collect all items selected for copy...
						Set<Integer> selectedItems = Collections.emptySet();
						if ((selected = request.getParameterValues("itemsToCopy[" + componentType + "]")) != null && selected.length > 0) {
							selectedItems = PersistenceUtils.grabIdSet(Arrays.asList(selected));
						}

						// collect all items to be inherited, if any
						Set<Integer> inheritedItems = Collections.emptySet();
						if ((inherited = request.getParameterValues("itemsToInherit[" + componentType + "]")) != null && inherited.length > 0) {
							inheritedItems = PersistenceUtils.grabIdSet(Arrays.asList(inherited));
						}

						// construct the map
						itemsToCopy = new HashMap<>(allItemIds.size() + 1);
						// first add a constant to indicate, whether new items should be inherited
						itemsToCopy.put(ProjectManager.ALL, inheritedTypes.contains(componentType) ? CopyMode.LINK : CopyMode.COPY);
						// The ALL entry written just before decides what happens to items not
						// listed, such as items added later: LINK when the type is marked for
						// inheritance, else COPY.
						for (Integer itemId : allItemIds) {
							// An item is LINK only when it is both selected and marked for
							// inheritance, COPY when only selected, and DONT when not selected; an
							// item marked for inheritance but not selected is still DONT.
							itemsToCopy.put(itemId, selectedItems.contains(itemId) ? (inheritedItems.contains(itemId) ? CopyMode.LINK : CopyMode.COPY) : CopyMode.DONT);
						}
					}
					else if (inheritedTypes.contains(componentType)) {
						// no items selected, inherit them all
						itemsToCopy = ProjectManager.LINK_ALL;
					}
					else {
						// all items are to be copied
						itemsToCopy = ProjectManager.COPY_ALL;
					}
				}
				// put the items selected for copy under the component type
				selectedComponents.put(componentType, itemsToCopy);
			}
		}
		return selectedComponents;
	}

	/**
	 * Get Export Configuration of the specified Project.
	 * @param request
	 * @param projectId
	 * @return the requested Export Configuration in JSON
	 * @throws Exception if anything goes wrong
	 */
	@RequestMapping(value = "/proj/ajax/exportConfiguration.spr", method = RequestMethod.GET)
	@ResponseView("ProjectExportConfiguration")
	public ProjectConfiguration getExportConfiguration(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) throws Exception {
		// Loads the project with the current user's visibility and returns its configuration,
		// serialized through the ProjectExportConfiguration view.
		UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = this.projectManager.findById(user, projectId);
		return this.projectManager.getConfiguration(user, project);
	}

	@RequestMapping(value = "/project/{projIdOrName}/exportConfiguration", method = RequestMethod.GET)
	@ResponseView("ProjectExportConfiguration")
	public ProjectConfiguration getExportConfiguration(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Same result as the proj_id variant, but the path segment may be an id or a name;
		// getProject throws ResourceNotFoundException when neither matches.
		final ProjectDto project = getProject(request, projIdOrName);
		return this.projectManager.getConfiguration(user, project);
	}

	/** @see #showSettings(HttpServletRequest, Integer, String, Model)  */
	@RequestMapping(value = "/proj/admin.spr", method = RequestMethod.GET)
	public String showAdmin(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam(value = "options", required = false) final String options, final Model model) throws AccessRightsException {
		return showSettings(request, projectId, options, model);
	}

	/**
	 * Applies the EntityCache options decoded from the options parameter only while the project is
	 * loaded and checked, so options like IgnoreDeletedFlag let a deleted project be administered.
	 * setOptions returns the previous options, which the finally block puts back for later uses of
	 * the same per-user cache.
	 */
	@RequestMapping(value = "/proj/admin/settings.spr", method = RequestMethod.GET)
	public String showSettings(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam(value = "options", required = false) final String options, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final EnumSet<EntityCache.Option> orig = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSetHandler.decode(EntityCache.Option.class, options));
		try {
			final ProjectDto project = cache.getProject(projectId);
			// The admin check runs with the decoded options active, against the project as loaded
			// under them.
			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
			}
			return showSettings(request, user, project, options, model);
		} finally {
			cache.setOptions(EntityCache.PROJECT_TYPE, orig);
		}
	}

	/**
	 * Fills the model of the settings page. It is also called by updateSettings to show the
	 * edited, unsaved clone after a failed check, so everything it reads comes from the project
	 * argument and not from storage.
	 */
	protected String showSettings(final HttpServletRequest request, final UserDto user, final ProjectDto project, final String options, final Model model) {
		model.addAttribute("project", project);
		model.addAttribute("options", options);

		// Display a list of the possible membership roles
		addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);

		// default project role
		model.addAttribute("defaultMemberRole", projectManager.getProjectRole(user, project.getId(), project.getDefaultMemberRoleId()));

		// Propagation codes shared with updateSettings: "*" lets anyone join without approval and
		// "A" lets anyone apply with approval.
		model.addAttribute("ANYBODY_CAN_JOIN_WITHOUT_APPROVAL", "*");
		model.addAttribute("ANYBODY_CAN_JOIN_WITH_APPROVAL", "A");

		// getting scheduled jobs
		model.addAttribute("scheduledJobs", toJSONString(scheduledJobManager.describeJobs(request.getLocale(), project)));

		// A new upload conversation id is created only when the model holds none yet.
		if (!model.asMap().containsKey("uploadConversationId")) {
			model.addAttribute("uploadConversationId", UploadStorage.newConversationId());
		}

		// The menu section is best effort: any failure, including a missing toolMenuRenderer bean,
		// is ignored, and the page is then shown without menuItems and selectedItems.
		try {
			final ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
			if (toolMenuRenderer != null) {
				final List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
				final Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
				final Map<String, Boolean> selectedItems = new HashMap(menuItems.size());
				for (final ActionItem menuItem : menuItems) {
					// Each configurable tab is marked selected unless its id is in the project's
					// disabled set, e.g. with disabled {"wiki"} the entry wiki maps to false and
					// every other tab to true.
					selectedItems.put(menuItem.getId(), !disabledItems.contains(menuItem.getId()));
				}
				model.addAttribute("menuItems", menuItems);
				model.addAttribute("selectedItems", selectedItems);
			}
		} catch (Exception e) {
			// ignore
		}

		// Ids of documents in the icon folder are turned into strings so the JSP can compare them
		// with the predefinedIcon attribute, which updateSettings stores as
		// upload.getId().toString().
		final List<ArtifactDto> uploadedProjectIcons = helper.getDirContents(request, ".codeBeamer/Project Icons", null);
		final List<String> uploadedProjectImageIds = new ArrayList<String>();
		CollectionUtils.collect(PersistenceUtils.grabIds(new Collection[]{uploadedProjectIcons}), new Transformer() {
			@Override
			public Object transform(Object number) {
				return number == null ? null : number.toString();
			}
		}, uploadedProjectImageIds);
		model.addAttribute("uploadedIconIds", uploadedProjectImageIds);

		// A project without a chosen icon is shown with "icon_globe".
		Object selectedIcon = project.getAttribute("predefinedIcon");
		selectedIcon = selectedIcon == null ? "icon_globe" : selectedIcon;
		if (selectedIcon != null) {
			model.addAttribute("selectedIcon", selectedIcon);
		}

		final Object projectStatus = project.getAttribute("projectStatus");
		if (projectStatus != null) {
			model.addAttribute("projectStatus", projectStatus);
		}

		// Only custom attributes that are set reach the model, so the page can tell an unset value
		// from an empty one.
		for (final CustomAttribute attribute : CustomAttribute.values()) {
			final String fieldName = attribute.getFieldName();
			final Object value = project.getAttribute(fieldName);
			if (value != null) {
				model.addAttribute(fieldName, value);
			}
		}

		// Association types are prepared with the NamedDto view and the request locale and
		// embedded as a JSON string for the page script.
		model.addAttribute("assocTypes", toJSONString(ResponseViewHandler.prepare(AssociationDaoImpl.getInstance().findTypes(),
				"NamedDto",
				user, request, request.getLocale(),
				projectManager.getMessageSource())));

		model.addAttribute("trackerItemFilters", TrackerItemFlagsOption.LIST);

		final List<String> predefinedIcons = ProjectProperties.getPredefinedIconNames(applicationContext);
		model.addAttribute("predefinedIcons", predefinedIcons);

		// Derived trackers are looked up only for deleted projects.
		if (project.isDeleted()) {
			final List<TrackerDto> derivedTrackers = projectManager.findDerivedTrackers(project);
			model.addAttribute("derivedTrackers", derivedTrackers);
		}
		model.addAttribute("roleTableDecorator", TABLE_DECORATOR);

		final EntityCache cache = EntityCache.getInstance(user);
		// Groups and the membership group constraints are offered only when the license enables
		// userGroups and the user may view account roles.
		if (userManager.getLicenseCode().isEnabled("userGroups") && cache.hasPermission(UserPermission.account_role_view)) {
			final List<UserGroup> groups = userManager.getUserGroups();
			model.addAttribute("groups", groups);

			final List<Integer> groupConstraints = project.getMembersipGroupConstraints();
			// The map is keyed and valued by the same group id so the view can test membership by
			// key lookup; a project without constraints (null) gives an empty map.
			final Map<Integer, Integer> groupConstraintLookup = new HashMap<Integer, Integer>();
			for (final Integer groupId : groupConstraints != null ? groupConstraints : Collections.<Integer>emptyList()) {
				groupConstraintLookup.put(groupId, groupId);
			}
			model.addAttribute("groupConstraintLookup", groupConstraintLookup);
		}

		try {
			// The license check uses no user; a ProjectLicenseException only adds an error
			// message, so the settings stay reachable for a project outside its license.
			projectManager.checkLicense(null, project);
		} catch (final ProjectLicenseException ex) {
			GlobalMessages.getLocalMessages(request).error(ex);
		}

		model.addAttribute("hasBranchingLicense", branchSupport.hasBranchingLicense());

		model.addAttribute("wikiNavigationBarVisible", project.isWikiNavigationBarVisible());

		return "/admin/project/main.jsp";
	}

	/**
	 * Saves the settings form. Unless _cancel was posted, it decodes the cache options, checks
	 * project_admin, clones the project, applies each posted field, runs the checks, stores
	 * uploaded icons, updates the project and reloads the page. Any exception becomes an error
	 * message. A cancel on a deleted project stays on the settings page; any other cancel
	 * redirects to the project.
	 */
	@RequestMapping(value="/proj/admin/settings.spr", method=RequestMethod.POST)
	public String updateSettings(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam("version") final Integer version,
			@RequestParam(value="options", required=false) final String options, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		// The project is read before the cancel check with the cache's current options, because
		// both branches use it.
		ProjectDto project = cache.getProject(projectId);

		if (request.getParameter("_cancel") == null) {
			final EnumSet<EntityCache.Option> orig = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSetHandler.decode(EntityCache.Option.class, options));
			try {
				if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
					throw new AccessRightsException(projectManager
							.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
				}
				// Changes go to a clone so the cached instance stays untouched until the update
				// succeeds. The posted version replaces the loaded one, so the manager receives
				// the version the form was built from.
				project = project.clone();
				project.setVersion(version);
				// Rule for the fields below: an absent parameter keeps the current value, and a
				// present one is trimmed, with blank clearing the field. The name is the
				// exception: a blank name is ignored.
				String name = StringUtils.trimToNull(request.getParameter("name"));
				if (name != null) {
					project.setName(name);
				}
				String keyName = request.getParameter("keyName");
				if (keyName != null) {
					project.setKeyName(StringUtils.trimToNull(keyName));
				}
				String description = request.getParameter("description");
				if (description != null) {
					project.setDescription(StringUtils.trimToNull(description));
				}
				String descriptionFormat = request.getParameter("descriptionFormat");
				if (descriptionFormat != null) {
					project.setDescriptionFormat(StringUtils.trimToNull(descriptionFormat));
				}
				String category = request.getParameter("category");
				if (category != null) {
					// normalizeCategory turns a localized category label back into its predefined
					// key and keeps any other text as a custom category.
					project.setCategory(normalizeCategory(request.getLocale(), category));
				}
				String status = request.getParameter("status");
				if (status != null) {
					project.setStatus(StringUtils.trimToNull(status));
				}
				String startDate = request.getParameter("startDate");
				if (startDate != null) {
					project.setStartDate(FancyDate.getInstance(StringUtils.trimToNull(startDate), user, request.getLocale()));
				}
				String endDate = request.getParameter("endDate");
				if (endDate != null) {
					project.setEndDate(FancyDate.getInstance(StringUtils.trimToNull(endDate), user, request.getLocale()));
				}
				String defaultMemberRoleStr = request.getParameter("defaultMemberRoleId");
				if (defaultMemberRoleStr != null) {
					// The posted role id is resolved against this project's roles, so an id of a
					// role not defined here, or a blank value, leaves the project without a
					// default member role.
					ProjectRole defaultMemberRole = projectManager.getProjectRole(user, projectId, NumberUtils.createInteger(StringUtils.trimToNull(defaultMemberRoleStr)));
					project.setDefaultMemberRoleId(defaultMemberRole != null ? defaultMemberRole.getId() : null);
				}
				String propagation = request.getParameter("propagation");
				if (propagation != null) {
					// Only "*" and "A" are kept; any other posted value, including an empty one,
					// stores null.
					if ("*".equals(propagation)) {
						project.setPropagation("*");
					} else if ("A".equals(propagation)) {
						project.setPropagation("A");
					} else {
						// any other value means no automatic joining
						project.setPropagation(null);
					}
				}

				// The parameter name is spelled as the form sends it. The value is a comma list of
				// group ids, and entries that NumberUtils.isNumber rejects are dropped, e.g.
				// "3,x,5" gives [3, 5] and "" gives an empty list, which removes all constraints.
				String membershipGroupConstaints = request.getParameter("membersipGroupConstraints");
				if (membershipGroupConstaints != null) {
					String[] groupIds = membershipGroupConstaints.split(",");
					List<Integer> validGroupIds = new ArrayList<Integer>();
					for (String groupId : groupIds) {
						if (NumberUtils.isNumber(groupId)) {
							validGroupIds.add(Integer.valueOf(groupId));
						}
					}
					project.setMembersipGroupConstraints(validGroupIds);
				}

				// A blank predefinedIcon keeps the stored icon, so this field can change the icon
				// but never remove it.
				String predefinedIcon = StringUtils.trimToNull(request.getParameter("predefinedIcon"));
				if (predefinedIcon != null) {
					project.setAttribute("predefinedIcon", predefinedIcon);
				}
				String projectStatus = StringUtils.trimToNull(request.getParameter("projectStatus"));
				if (projectStatus != null) {
					project.setAttribute("projectStatus", projectStatus);
				}
				// Choosing the "alert" project status requires a non-blank status parameter. The
				// IllegalArgumentException is caught below, shown as an error, and the project is
				// not saved.
				if (projectStatus != null) {
					if (projectStatus.equals("alert") && StringUtils.trimToNull(status) == null) {
						throw new IllegalArgumentException(projectManager.getText(request, "project.admin.validation.description", "Description is mandatory if Alert status is selected!"));
					}
				}
				String scheduledJobs = StringUtils.trimToNull(request.getParameter("scheduledJobs"));
				if (scheduledJobs != null) {
					// The jobs are stored at this point, ahead of the checks further down and
					// ahead of projectManager.update.
					scheduledJobManager.setJobs(project, parseJSON(scheduledJobs));
				}

				for (final CustomAttribute attribute : CustomAttribute.values()) {
					final String fieldName = attribute.getFieldName();
					final String value = StringUtils.trim(request.getParameter(fieldName));
					// Four of the five custom attributes must pass StringUtils.isNumeric, which
					// accepts only digits: "12" passes, while "-1", "1.5" and " 3" (before
					// trimming) do not; the empty string counts as numeric. estimatedCost is not
					// checked.
					if (fieldName.equals("estimatedTime") || fieldName.equals("spentTime") || fieldName.equals("estimatedBudget") || fieldName.equals("spentBudget")) {
						if (!StringUtils.isNumeric(value)) {
							throw new IllegalArgumentException(projectManager.getText(request, "project.admin.validation.times", "Estimated and spent time must be valid integers!"));
						}
					}
					// An emptied field is stored as "" because trim keeps empty strings, so a
					// cleared value is saved rather than removed.
					if (value != null) {
						project.setAttribute(fieldName, value);
					}
				}

				// Open joining ("A" or "*") needs a default member role and a non-blank
				// description. Each missing one adds its own error, and the save is skipped while
				// the page is shown again with the edited values.
				boolean doUpdate = true;
				if ("A".equals(project.getPropagation()) || "*".equals(project.getPropagation())) {
					if (project.getDefaultMemberRoleId() == null) {
						GlobalMessages.getLocalMessages(request).error("project.assignNewMembersToRole.required");
						doUpdate = false;
					}
					if (StringUtils.trimToNull(project.getDescription()) == null) {
						GlobalMessages.getLocalMessages(request).error("project.participationConditions.required");
						doUpdate = false;
					}
				}

				// These come from checkboxes, so an absent parameter means false. A project is
				// marked deleted by the box or by the REMOVE button, and RESTORE wins over both.
				project.setTemplate(Boolean.parseBoolean(request.getParameter("template")));
				project.setClosed(Boolean.parseBoolean(request.getParameter("closed")));
				project.setDeleted((Boolean.parseBoolean(request.getParameter("deleted")) || request.getParameter("REMOVE") != null) && request.getParameter("RESTORE") == null);

				try {
					final ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
					if (toolMenuRenderer != null) {
						final String[] selectedItems = request.getParameterValues("menuItems");
						final List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
						// Menu ids not configurable on this page are kept. If the disabled set is
						// non-empty, the configurable ids are first taken out of it, then every
						// tab that was not posted in menuItems is added back. An empty set is
						// replaced with a new HashSet before the first add.
						Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
						if (disabledItems.size() > 0) {
							for (final ActionItem menuItem : menuItems) {
								disabledItems.remove(menuItem.getId());
							}
						}
						for (final ActionItem menuItem : menuItems) {
							if (!ArrayUtils.contains(selectedItems, menuItem.getId())) {
								if (disabledItems.isEmpty()) {
									disabledItems = new HashSet(4);
								}
								disabledItems.add(menuItem.getId());
							}
						}
						// The disabled ids are stored as one comma-joined string, e.g.
						// "wiki,reports", or null when none are disabled.
						project.setUnusedBlb1(disabledItems.size() > 0 ? StringUtils.join(disabledItems, ',') : null);
					}
				} catch (final Exception e) {
					// ignore
				}

				final String wikiNavigationBarVisible = StringUtils.trimToNull(request.getParameter("wikiNavigationBarVisible"));
				project.setWikiNavigationBarVisible(wikiNavigationBarVisible != null ? Boolean.TRUE : Boolean.FALSE);

				// The validator reads the request by itself. Uploaded icons are stored only when
				// it passes, and its result is combined with the propagation checks afterwards.
				final boolean valid = editProjectValidator.validateBasicProjectFields(request, projectId);
				if (valid) {
					String uploadConversationId = request.getParameter("uploadConversationId");
					if (uploadConversationId != null) {
						// Each uploaded file becomes a document (type id 1) in the icon folder,
						// and predefinedIcon is set to its id, so with several uploads the last
						// one created wins. A failed file is logged and skipped, and the
						// conversation is disposed once the loop ends.
						final ArtifactDto iconDIrectory = helper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Project Icons");
						final UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user,
								uploadConversationId,
								request);
						if (uploads != null && !uploads.isEmpty()) {
							final Map<String, File> filesMap = uploads.getFilesMap();
							for (Map.Entry<String, File> entry : filesMap.entrySet()) {
								final ArtifactDto upload = new ArtifactDto();
								upload.setName(entry.getKey());
								upload.setProject(iconDIrectory.getProject());
								upload.setParent(iconDIrectory);
								upload.setTypeId(1);
								try {
									artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);

									project.setAttribute("predefinedIcon", upload.getId().toString());

								} catch (Exception e) {
									logger.warn(e);
								}
							}
							uploads.dispose();
						}
					}
				}
				doUpdate = valid && doUpdate;

				if (!doUpdate) {
					// The page is rebuilt from the edited clone so the user sees what they
					// entered, not the stored values.
					return showSettings(request, user, project, options, model);
				}

				try {
					// On success the session's current project is replaced with the saved clone. A
					// failure becomes an error message; in both cases the page is reloaded below
					// from the cache.
					projectManager.update(user, project, new ActionData<>(request));
					ControllerUtils.setCurrentProject(request, project);
					GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
				} catch (Exception ex) {
					GlobalMessages.getInstance(request).error("errors.message", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
				}
			} catch (Exception ex) {
				GlobalMessages.getInstance(request).error("errors.message", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
			} finally {
				cache.setOptions(EntityCache.PROJECT_TYPE, orig);
			}

			// IgnoreDeletedFlag is the default here so a project that this save just marked
			// deleted can still be loaded and shown.
			return showSettings(request, projectId, StringUtils.defaultIfEmpty(options, EntityCache.Option.IgnoreDeletedFlag.name()), model);
		}
		// Cancelling on a deleted project keeps the user on its settings page with a flag for the
		// view, because redirecting to the project's own URL is not attempted for deleted
		// projects.
		if (project.isDeleted()) {
			model.addAttribute("deletedProjectCancelled", Boolean.TRUE);
			return showSettings(request, projectId, StringUtils.defaultIfEmpty(options, EntityCache.Option.IgnoreDeletedFlag.name()), model);
		}
		return "redirect:" + project.getUrlLink();
	}

	/**
	 * Builds category options as localized label (escaped for JavaScript) and key, ordered with a
	 * Collator for the given locale, so accented labels sort as that language expects.
	 */
	public List<LabelValueBean> getProjectCategories(final Locale locale) {
		final List<LabelValueBean> result = new ArrayList<LabelValueBean>(categories.size());
		for (final String category : categories) {
			result.add(new LabelValueBean(StringEscapeUtils.escapeJavaScript(projectManager.getText(locale, "project.category." + category + ".label", category)), category));
		}
		// Sort by localized label
		Collections.sort(result, new Comparator<LabelValueBean>() {
			Collator collator = Collator.getInstance(locale);

			@Override
			public int compare(final LabelValueBean category1, final LabelValueBean category2) {
				return collator.compare(category1.getLabel(), category2.getLabel());
			}
		});
		return result;
	}

	public List<DescribeableDto> getProjectPermissions(final Locale locale) {
		return usersAndGroupsController.getPermissions(locale, ProjectPermission.class, ProjectPermission.values());
	}

	/**
	 * Maps a category label to its predefined key, ignoring case; e.g. if
	 * "project.category.Scrum.label" reads "scrum" in the locale, then "SCRUM" gives "Scrum". Text
	 * that matches no label is returned trimmed as a custom category, and blank text gives null.
	 * When a key has no translation, the key itself is the label, so English keys match too.
	 */
	protected String normalizeCategory(Locale locale, String category) {
		category = StringUtils.trimToNull(category);
		if (category != null) {
			for (final String predefined : categories) {
				if (StringUtils.equalsIgnoreCase(category, projectManager.getText(locale, "project.category." + predefined + ".label", predefined))) {
					category = predefined;
					break;
				}
			}
		}
		return category;
	}

	/**
	 * Streams the project configuration as a zip with one JSON or Smile entry, inside a
	 * transaction. The admin check runs before anything is written. Once writing has started,
	 * failures are only logged and no error response is produced, so the client receives whatever
	 * was written so far.
	 */
	@RequestMapping(value = "/proj/admin/exportAsTemplate.spr", method = {RequestMethod.POST}, produces = "application/zip")
	public void exportProjectAsTemplate(HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "proj_id") Integer projectId,
			@RequestParam(value = "binary", required = false) Boolean binary,
			@RequestParam(value = "options", required = false) final String options,
			@RequestParam(value = "selectedTrackers", required = false) final String selectedTrackers) throws IOException, AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (project != null && cache.hasPermission(project, ProjectPermission.project_admin)) {
			try {
				projectManager.doInTransaction(new TransactionCallback<ProjectConfiguration>() {

					@Override
					public ProjectConfiguration doInTransaction(TransactionStatus transaction) throws Exception {
						// The options parameter is JSON cast to ProjectImportExportOption, and
						// associations are always exported. Only when trackers are to be skipped
						// is selectedTrackers parsed into the list of trackers to keep; values
						// that are not integers are dropped, e.g. "4,x,7" gives [4, 7]. Otherwise
						// the list stays null.
						final JsonImportExport.ProjectImportExportOption exportProperties = castJSON(parseJSON(options), JsonImportExport.ProjectImportExportOption.class);
						List<Integer> selectedTrackerIds = null;
						if (exportProperties != null) {
							exportProperties.setSkipAssosiations(false); // Disable fields that should never skip when exporting a project.
							if (exportProperties.isSkipTrackers()) {
								final String[] trackerParts = selectedTrackers != null ? selectedTrackers.split(",") : new String[0];
								selectedTrackerIds = new ArrayList<Integer>();
								if (trackerParts != null) {
									for (String trackerPart : trackerParts) {
										Integer currentId = Common.tryToCreateInteger(trackerPart);
										if (currentId != null) {
											selectedTrackerIds.add(currentId);
										}
									}
								}
							}
						}
						final ProjectConfiguration configuration = projectManager.getConfiguration(user, project, selectedTrackerIds);
						// Spaces, slashes and backslashes in the project name become underscores,
						// so "My Proj/A" downloads as "My_Proj_A.zip" with the entry
						// "My_Proj_A.json".
						String fileName = StringUtils.replaceEach(project.getName(), new String[] { " ", "/", "\\" }, new String[] { "_", "_", "_" });

						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-type", "application/zip");
						response.setHeader("Content-disposition", "attachment; filename=" + fileName + ".zip");

						// The zip wraps the servlet output stream and is finished and flushed, not
						// closed, leaving the response stream itself to the container.
						ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
						try {
							zip.setMethod(ZipOutputStream.DEFLATED);
							// A binary export writes Smile data but names the entry .bson;
							// smileSuffixes lists .bson so that such a file is read back with the
							// Smile parser.
							zip.putNextEntry(new ZipEntry(fileName + (Boolean.TRUE.equals(binary) ? ".bson" : ".json")));
							try {
								JsonGenerator generator;
								if (Boolean.TRUE.equals(binary)) {
									generator = smileMapper.getFactory().createGenerator(zip).setCodec(smileMapper);
								} else {
									generator = new JsonFactory().createGenerator(zip).useDefaultPrettyPrinter().setCodec(jsonMapper);
								}
								// With AUTO_CLOSE_TARGET off, closing the generator does not close
								// the zip, so the entry can still be closed and the zip finished
								// afterwards.
								generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
								try {
									// Closing runs innermost first: exporter, generator, zip
									// entry, then finish and flush of the zip. Failures while
									// closing the entry or finishing are logged, not thrown.
									final JsonImportExport exporter = new JsonImportExport(generator, "project", ControllerUtils.getApplicationContext(request.getServletContext()));
									exporter.setUser(user);
									exporter.setProjectImportExportOption(exportProperties);
									try {
										exporter.writeProjectConfiguration(configuration);
									} finally {
										IOUtils.closeQuietly(exporter);
									}
								} finally {
									IOUtils.closeQuietly(generator);
								}
							} finally {
								try {
									zip.closeEntry();
								} catch (Exception e) {
									logger.warn("Closing Zip entry failed: " + fileName + (Boolean.TRUE.equals(binary) ? ".bson" : ".json"), e);
								}
							}
						} finally {
							try {
								zip.finish();
							} catch (Exception e) {
								logger.warn("Finishing zip failed!", e);
							}
							try {
								zip.flush();
							} catch (Exception e) {
								logger.warn("Flushing zip failed!", e);
							}
						}

						// The transaction's return value is not used by the caller.
						return configuration;
					}
				});
			} catch (Exception e) {
				logger.warn("Failed to create ZIP file for porject: " + project.toString(), e);
			}
		} else {
			// A missing project and a missing permission both end here with the same localized
			// denial.
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
		}
	}

	/**
	 * Reads only the project header of a template file, for preview. Names ending in a template
	 * suffix are parsed directly; anything else is tried as a zip, and the first entry with a
	 * template suffix is read. A file that is not a zip gives null, since the ZipException is
	 * swallowed.
	 */
	public ProjectDto previewProjectTemplate(File template) throws Exception {
		ProjectDto result = null;
		if (template != null) {
			String fileName = StringUtils.trimToEmpty(template.getName()).toLowerCase();
			if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
				result = readProject(fileName, new FileInputStream(template));
			} else {
				try {
					ZipFile zip = new ZipFile(template);
					try {
						for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
							ZipEntry entry = entries.nextElement();
							fileName = StringUtils.trimToEmpty(entry.getName()).toLowerCase();
							if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
								result = readProject(fileName, zip.getInputStream(entry));
								break;
							}
						}
					} finally {
						zip.close();
					}
				} catch (ZipException e) {
					// Not a zip file.
				}
			}
		}
		return result;
	}

	/**
	 * For each uploaded file the original upload name is tested first, because stored files may
	 * carry other names; otherwise the stored file goes through the File variant, which checks its
	 * own name and then tries it as a zip. The first file that yields a project ends the search.
	 */
	public ProjectDto previewProjectTemplate(UploadStorage.UploadConversation upload) throws Exception {
		ProjectDto result = null;
		if (upload != null) {
			Map<String, File> files = upload.getFilesMap();
			if (files != null && files.size() > 0) {
				for (Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, File> file = iter.next();
					String fileName = StringUtils.trimToEmpty(file.getKey()).toLowerCase();
					if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
						result = readProject(fileName, new FileInputStream(file.getValue()));
						break;
					}
					result = previewProjectTemplate(file.getValue());
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Picks Smile for names ending in .bson or .smile and plain JSON for the rest, attaching the
	 * matching mapper as codec. Callers pass lower-cased names, so the suffix test is
	 * case-sensitive here.
	 */
	protected JsonParser getJsonParser(String fileName, InputStream input) throws JsonParseException, IOException {
		JsonParser parser = null;
		if (StringUtils.endsWithAny(fileName, smileSuffixes)) {
			parser = smileMapper.getFactory().createParser(input);
			parser.setCodec(smileMapper);
		} else {
			parser = new JsonFactory().createParser(input);
			parser.setCodec(jsonMapper);
		}
		return parser;
	}

	/**
	 * Closes the importer, the parser and the input in that order; the input is closed even when
	 * creating the parser fails.
	 */
	private ProjectDto readProject(String name, InputStream input) throws IOException {
		ProjectDto project = null;
		try {
			JsonParser parser = getJsonParser(name, input);
			try {
				JsonImportExport importer = new JsonImportExport(parser, "project", applicationContext);
				try {
					project = importer.nextProject();
				} finally {
					importer.close();
				}
			} finally {
				parser.close();
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return project;
	}

	/**
	 * Same file handling as previewProjectTemplate, but reads the full ProjectConfiguration and
	 * passes the skip options to the importer.
	 */
	public ProjectConfiguration importProjectTemplate(File template, final JsonImportExport.ProjectImportExportOption skip) throws Exception {
		ProjectConfiguration result = null;
		if (template != null) {
			String fileName = StringUtils.trimToEmpty(template.getName()).toLowerCase();
			if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
				result = readProjectConfiguration(fileName, new FileInputStream(template), skip);
			} else {
				try {
					ZipFile zip = new ZipFile(template);
					try {
						for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
							ZipEntry entry = entries.nextElement();
							fileName = StringUtils.trimToEmpty(entry.getName()).toLowerCase();
							if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
								result = readProjectConfiguration(fileName, zip.getInputStream(entry), skip);
								break;
							}
						}
					} finally {
						zip.close();
					}
				} catch (ZipException e) {
					// Not a zip file.
				}
			}
		}
		return result;
	}

	/**
	 * Upload variant: the original name is tested first, then the stored file is handed to the
	 * File variant; the first file that yields a configuration wins.
	 */
	public ProjectConfiguration importProjectTemplate(UploadStorage.UploadConversation upload, final JsonImportExport.ProjectImportExportOption skip) throws Exception {
		ProjectConfiguration result = null;
		if (upload != null) {
			Map<String, File> files = upload.getFilesMap();
			if (files != null && files.size() > 0) {
				for (Iterator<Map.Entry<String, File>> iter = files.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, File> file = iter.next();
					String fileName = StringUtils.trimToEmpty(file.getKey()).toLowerCase();
					if (StringUtils.endsWithAny(fileName, templateSuffixes)) {
						result = readProjectConfiguration(fileName, new FileInputStream(file.getValue()), skip);
						break;
					}
					result = importProjectTemplate(file.getValue(), skip);
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Closes the importer, the parser and the input in that order, the input even when parsing
	 * fails early.
	 */
	private ProjectConfiguration readProjectConfiguration(String name, InputStream input, final JsonImportExport.ProjectImportExportOption skip) throws IOException {
		ProjectConfiguration config = null;
		try {
			JsonParser parser = getJsonParser(name, input);
			try {
				JsonImportExport importer = new JsonImportExport(parser, "project", skip, applicationContext);
				try {
					config = importer.nextProjectConfiguration();
				} finally {
					importer.close();
				}
			} finally {
				parser.close();
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return config;
	}

	/**
	 * Return list of roles configured on the server.
	 */
	@RequestMapping(value = "/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getRoles(HttpServletRequest request) {
		// Returns every role on the server; this method performs no permission check of its own.
		return roleDao.findAll();
	}

	/**
	 * Create a role
	 */
	@RequestMapping(value = "/role", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public RoleDto createRole(HttpServletRequest request, @RequestView("RoleDetails") RoleDto role) throws AccessRightsException {
		// Only system administrators get past the first line. The call is idempotent by name:
		// getRole first looks for the posted name as an id, then as an exact name, then as a raw
		// or localized label, and only when all fail does roleDao.getRole make a role with the
		// posted description. A name such as "5" therefore returns the role with id 5 if one
		// exists.
		usersAndGroupsController.checkUserIsSystemAdministrator(request);
		if (role == null || StringUtils.isBlank(role.getName())) {
			throw new IllegalArgumentException("role.name is null");
		}

		RoleDto result = null;
		try {
			result = getRole(request, role.getName());
		} catch (ResourceNotFoundException ex) {
			result = roleDao.getRole(role.getName(), role.getDescription());
		}
		return result;
	}

	/**
	 * Update a role
	 */
	@RequestMapping(value = "/role", method = RequestMethod.PUT)
	@ResponseView
	public void updateRole(HttpServletRequest request, @RequestView("RoleDetails") RoleDto role) throws AccessRightsException {
		usersAndGroupsController.checkUserIsSystemAdministrator(request);
		// A role without an id gives 404 here rather than a create, so creating goes through POST
		// only.
		if (role == null || role.getId() == null) {
			throw new ResourceNotFoundException("/role");
		}

		roleDao.update(role);
	}

	/**
	 * Delete a role
	 *
	 * @param roleIdOrName may be the id of the role or the actual role name
	 */
	@RequestMapping(value = "/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRole(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		usersAndGroupsController.checkUserIsSystemAdministrator(request);

		// getRole throws ResourceNotFoundException for an unknown id or name, so a missing role is
		// a 404 and never reaches the delete.
		RoleDto role = getRole(request, roleIdOrName);

		roleDao.delete(role.getId());
	}

	/**
	 * Get one role.
	 *
	 * @param roleIdOrName may be the id of the role or the actual role name
	 */
	@RequestMapping(value = "/role/{roleIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView(value = "RoleDetails")
	public RoleDto getRole(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName) {
		// Resolution order: a numeric value is tried as an id, then the text is tried as an exact
		// name, then every role is compared case-insensitively by raw name and by its
		// "role.<name>.label" text in the request locale. E.g. "developer" finds a role named
		// "Developer". If all fail, ResourceNotFoundException is thrown.
		RoleDto role = null;
		try {
			role = roleDao.findById(Integer.valueOf(roleIdOrName));
		} catch (NumberFormatException ex) {
			// Not a number,
			role = null;
		}
		if (role == null) {
			role = roleDao.findByName(roleIdOrName);
		}
		if (role == null) {
			//Testing for localized value
			for (RoleDto check : roleDao.findAll()) {
				String localName = projectManager.getText(request.getLocale(), "role." + check.getName() + ".label", check.getName());
				if (StringUtils.equalsIgnoreCase(roleIdOrName, check.getName()) || StringUtils.equalsIgnoreCase(roleIdOrName, localName)) {
					role = check;
					break;
				}
			}
		}

		if (role == null) {
			throw new ResourceNotFoundException("/role/" + roleIdOrName);
		}

		return role;
	}

	/**
	 * Returns the json schema for use with a Role dto.
	 */
	@RequestMapping(value = "/role/schema", method = RequestMethod.GET)
	@ResponseView(value = "RoleDetails")
	public Class<RoleDto> describeRole(HttpServletRequest request) {
		// Returns the class itself; the RoleDetails view decides what is rendered for it.
		return RoleDto.class;
	}

	/**
	 * Fetch all the projects, which are accessible by the user.
	 */
	@RequestMapping(value = "/proj/ajax/projects.spr", method = RequestMethod.GET)
	@ResponseView("NamedDto")
	public List<ProjectDto> getAllUserProjects(HttpServletRequest request, @RequestParam(value = "currentFirst", required = false) Boolean currentFirst) {
		// Lists the current user's projects. With currentFirst=true and more than one project, the
		// session's current project is moved to the front if it is in the list, which relies on
		// ProjectDto equality.
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ProjectDto> projects = getUserProjects(user, user, Boolean.FALSE);
		if (projects != null && projects.size() > 1 && Boolean.TRUE.equals(currentFirst)) {
			ProjectDto current = ControllerUtils.getCurrentProject(request);
			if (current != null && projects.remove(current)) {
				projects.add(0, current); //Adding project to the front
			}
		}
		return projects;
	}

	@RequestMapping(value = "/proj/ajax/projectsWithCategory.spr", method = RequestMethod.POST)
	@ResponseView("NamedDto")
	public List<ProjectDto> getUserProjectsWithCategory(HttpServletRequest request, @RequestBody JsonNode categoryArray) {
		// The body is an array of objects with a "category" field, e.g. [{"category":"Scrum"}].
		// Projects without a category or with one not listed are removed. An empty or non-array
		// body, or one with no usable category, returns all projects.
		List<ProjectDto> projects = getAllUserProjects(request, Boolean.FALSE);
		if (projects != null && projects.size() > 0 && categoryArray != null && categoryArray.isArray() && categoryArray.size() > 0) {
			Set<String> categories = new TreeSet<String>();
			for (Iterator<JsonNode> cit = categoryArray.elements(); cit.hasNext();) {
				String category = getString(cit.next(), "category");
				if (category != null) {
					categories.add(category);
				}
			}
			if (categories.size() > 0) {
				for (Iterator<ProjectDto> pit = projects.iterator(); pit.hasNext();) {
					ProjectDto project = pit.next();
					if (project.getCategory() == null || !categories.contains(project.getCategory())) {
						pit.remove();
					}
				}
			}
		}
		return projects;
	}

	@RequestMapping(value = "/projects", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getProjects(HttpServletRequest request,
			@RequestParam(value = "category", required = false) String category,
			@RequestParam(value = "filter", required = false) String filter) throws IndexSearcherFactory.SearchNotAvailableException {
		// The filter text is run through the search index first; no hits returns an empty list at
		// once instead of querying projects. The category is normalized to its key. With neither
		// criterion, findAll returns everything the user may see.
		UserDto user = ControllerUtils.getCurrentUser(request);

		Criteria criteria = new Criteria();

		if ((filter = StringUtils.trimToNull(filter)) != null) {
			final String[] fields = { "text", "text", "text" };
			final Collection<Integer> projectIds = searchManager.search(filter, ProjectDto.class, fields, null);
			if (projectIds == null || projectIds.isEmpty()) {
				return Collections.emptyList();
			} else {
				criteria.add(Restrictions.in("project.proj_id", projectIds));
			}
		}

		if ((category = StringUtils.trimToNull(category)) != null) {
			criteria.add(Restrictions.eq("project.topic", normalizeCategory(request.getLocale(), category)));
		}

		List<ProjectDto> projects;
		if (criteria.hasCriteria()) {
			projects = projectDao.findByCriteria(user, criteria);
		} else {
			projects = projectManager.findAll(user);
		}

		return projects;
	}

	@RequestMapping(value = "/projects/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getProjectsPage(HttpServletRequest request, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "category", required = false) String category,
			@RequestParam(value = "filter", required = false) String filter) throws IndexSearcherFactory.SearchNotAvailableException {
		// Page number and size are clamped: pageNo 0 becomes 1, pagesize 1000 becomes 500, 0
		// becomes 1, and a missing pagesize gives 100.
		List<ProjectDto> projects = getProjects(request, category, filter);
		return PaginatedDtoList.getPage(projects, new PaginatedDtoList<ProjectDto>(Math.max(1, pageNo),
					(pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100), null, 0));
	}

	@RequestMapping(value = "/projects/qualifier/{qualifier:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> findQualifiedProjects(HttpServletRequest request, @PathVariable("qualifier") String qualifier) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		return projectManager.findProjects(user, qualifier);
	}

	@RequestMapping(value = "/projects/user/{userIdOrName}/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getProjectsWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		// The subject user and the permission are resolved from path text that may be ids or
		// names; the lookup is made on behalf of the current user.
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectPermission perm = getProjectPermission(request, permissionIdOrName);
		return this.projectManager.findByUserAndPermissions(currentUser, user, perm);
	}

	@RequestMapping(value = "/projects/user/{userIdOrName}/permission/{permissionIdOrName}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getProjectsWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName
			, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		List<ProjectDto> projectDtos = getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName);
		PaginatedDtoList<ProjectDto> paginatedList = new PaginatedDtoList<>(
				Math.max(1, pageNo),
				// Page size is clamped to 1..500, default is 100
				pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
		return PaginatedDtoList.getPage(projectDtos, paginatedList);
	}

	/**
	 * Lists projects of the given user, as visible to the current user.
	 *
	 * To see all past projects of a given user, (soft) deleted projects must be fetched as well (with deleted=true).
	 *
	 * @param deleted - true: fetch deleted projects as well, false (default): fetch not deleted projects only
	 * @return the list of projects
	 */
	@RequestMapping(value = "/user/{userIdOrName}/projects", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getUserProjects(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		return getUserProjects(currentUser, user, deleted);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getUserProjectsPage(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		List<ProjectDto> projects = getUserProjects(request, userIdOrName, deleted);
		PaginatedDtoList<ProjectDto> paginatedList = new PaginatedDtoList<>(
				Math.max(1, pageNo),
				// Page size is clamped to 1..500, default is 100
				pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
		return PaginatedDtoList.getPage(projects, paginatedList);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getUserProjectsWithPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		return getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/permission/{permissionIdOrName}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getUserProjectsWithPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName
			, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		return getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/roles", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRoles")
	public Set<Map.Entry<ProjectDto, List<RoleDto>>> getUserProjectRoles(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		// direct=true asks only for roles assigned to the user directly; a missing or false flag
		// includes inherited ones.
		Map<ProjectDto, List<RoleDto>> userProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, user, null, Boolean.TRUE.equals(direct));
		return userProjectRoles.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/roles/history", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRolesHistory")
	public Set<Map.Entry<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getUserProjectRolesHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> historyMap = this.projectManager.getPrincipalProjectRolesHistory(currentUser, user, null, null);
		// Each project's inner map is replaced by its entry set so the view can serialize pairs;
		// LinkedHashMap keeps the manager's project order.
		Map<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> setMap = new LinkedHashMap<>(historyMap.size());
		for (Map.Entry<ProjectDto, Map<RoleDto, List<ArtifactDto>>> entry : historyMap.entrySet()) {
			setMap.put(entry.getKey(), entry.getValue().entrySet());
		}
		return setMap.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getUserProjectRoles(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, List<RoleDto>> userProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, user, Collections.singletonList(projectDto), Boolean.TRUE.equals(direct));
		// A project where the user has no roles gives an empty list instead of null.
		List<RoleDto> projectProjectRoles = userProjectRoles.get(projectDto);
		return projectProjectRoles != null ? projectProjectRoles : Collections.emptyList();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getUserProjectRolesHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<RoleDto, List<ArtifactDto>> userProjectRolesHistory = this.projectManager.getProjectMemberRolesHistory(currentUser, projectDto, ReferenceDto.of(user));
		return userProjectRolesHistory.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView()
	public void grantUserProjectRole(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		// The role is resolved within the project, so a role not defined there gives 404 before
		// anything is granted.
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		grantProjectRole(request, projectRole, user, comment);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView()
	public void revokeUserProjectRole(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		revokeProjectRole(request, projectRole, user, comment);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getUserProjectRoleHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		return this.projectManager.getProjectMemberRoleHistory(currentUser, projectRole.getProject(), ReferenceDto.of(user), projectRole.getType());
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<Map.Entry<ProjectDto, Set<ProjectPermission>>> getUserProjectPermissions(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> userProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, user, null, Boolean.TRUE.equals(direct));
		return userProjectPermissions.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<ProjectPermission> getUserProjectPermissions(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> userProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, user, Collections.singletonList(projectDto), Boolean.TRUE.equals(direct));
		Set<ProjectPermission> projectPermissions = userProjectPermissions.get(projectDto);
		return projectPermissions != null ? projectPermissions : Collections.emptySet();
	}

	/**
	 * Gets all SUBJECT's projects available to USER.
	 */
	public List<ProjectDto> getUserProjects(UserDto user, UserDto subject, Boolean deleted) {
		// Lists the subject's projects as visible to the requesting user. Deleted projects are
		// included only when deleted is TRUE, by turning on IgnoreDeletedFlag for the project type
		// during the lookup.
		EntityCache cache = EntityCache.getInstance(user);
		List<ProjectDto> list = Collections.emptyList();
		EnumSet<EntityCache.Option> old = null;
		
		if (Boolean.TRUE.equals(deleted)) {
			old = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		}
		
		try {
			list = projectManager.findAll(subject);
			
			// When someone else's projects are asked for, the list is narrowed to the projects the
			// requesting user may see.
			if (!IdentifiableDto.equals(user, subject)) {
				// Restrict to the projects visible to the requesting user
				list = projectManager.findById(user, list);
			}
		} finally {
			cache.setOptions(EntityCache.PROJECT_TYPE, old);
		}
		
		return list;
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/roles", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRoles")
	public Set<Map.Entry<ProjectDto, List<RoleDto>>> getAllGroupProjectRoles(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		// Group roles are always asked for as direct assignments (true).
		Map<ProjectDto, List<RoleDto>> groupProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, group, null, true);
		return groupProjectRoles.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/roles/history", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRolesHistory")
	public Set<Map.Entry<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getGroupProjectRolesHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> historyMap = this.projectManager.getPrincipalProjectRolesHistory(currentUser, group, null, null);
		Map<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> setMap = new LinkedHashMap<>(historyMap.size());
		for (Map.Entry<ProjectDto, Map<RoleDto, List<ArtifactDto>>> entry : historyMap.entrySet()) {
			setMap.put(entry.getKey(), entry.getValue().entrySet());
		}
		return setMap.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getGroupProjectRoles(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, List<RoleDto>> groupProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, group, Collections.singletonList(projectDto), true);
		List<RoleDto> projectProjectRoles = groupProjectRoles.get(projectDto);
		return projectProjectRoles != null ? projectProjectRoles : Collections.emptyList();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getGroupProjectRolesHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		// Group history is keyed by a reference to the group's attributes artifact, not to the
		// group object itself.
		Map<RoleDto, List<ArtifactDto>> groupProjectRolesHistory = this.projectManager.getProjectMemberRolesHistory(currentUser, projectDto, ReferenceDto.of(group.getAttributes()));
		return groupProjectRolesHistory.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView()
	public void grantGroupProjectRole(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		grantProjectRole(request, projectRole, group, comment);
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView()
	public void revokeGroupProjectRole(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		revokeProjectRole(request, projectRole, group, comment);
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getGroupProjectRoleHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		return this.projectManager.getProjectMemberRoleHistory(currentUser, projectRole.getProject(), ReferenceDto.of(group.getAttributes()), projectRole.getType());
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<Map.Entry<ProjectDto, Set<ProjectPermission>>> getAllGroupProjectPermissions(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> groupProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, group, null, true);
		return groupProjectPermissions.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<ProjectPermission> getGroupProjectPermissions(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> groupProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, group, Collections.singletonList(projectDto), true);
		Set<ProjectPermission> projectPermissions = groupProjectPermissions.get(projectDto);
		return projectPermissions != null ? projectPermissions : Collections.emptySet();
	}

	@RequestMapping(value = "/project/schema", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public Class<ProjectDto> describeProject(HttpServletRequest request) {
		return ProjectDto.class;
	}

	@RequestMapping(value = "/project", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectDto createProject(HttpServletRequest request, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Returns the same instance that was passed to create.
		projectManager.create(user, project, new ActionData(request));
		return project;
	}

	@RequestMapping(value = "/project", method = RequestMethod.PUT)
	@ResponseView
	public void updateProject(HttpServletRequest request, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		projectManager.update(user, project, new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public ProjectDto getProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = null;
		try {
			// A numeric path is taken as an id only, so a project whose name is all digits can't
			// be found by that name. Non-numeric text is tried as the project name, then as the
			// key name; if nothing matches, ResourceNotFoundException is thrown.
			project = EntityCache.getInstance(user).getProject(Integer.valueOf(projIdOrName));
		} catch (NumberFormatException ex) {
			if ((project = projectManager.findByName(user, projIdOrName)) == null) {
				project = projectDao.findByKeyName(user, projIdOrName);
			}
		}
		if (project == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName);
		}
		return project;
	}

	@RequestMapping(value = "/project/{projIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		projectManager.delete(user, project.getId(), new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectDto cloneProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto template = getProject(request, projIdOrName);
		// The existing project named in the path serves as the template for the new one described
		// in the body.
		projectManager.create(user, project, new ActionData(request), template.getId(), null);
		return project;
	}

	@RequestMapping(value = "/project/{projIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public List<ProjectDto> getProjectHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		// A null history from the DAO becomes an empty list.
		PaginatedDtoList<ProjectDto> history = projectDao.getRevisionHistory(user, project.getId(), null, null);
		return history != null ? history.getList() : Collections.<ProjectDto> emptyList();
	}

	/**
	 * Converts wiki markup in the context of the project; a null project or blank markup gives ""
	 * without calling the processor.
	 */
	public String transformToHtml(HttpServletRequest request, ProjectDto project, String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String html = "";
		if (project != null && StringUtils.isNotBlank(markup)) {
			html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, false, project, null, user, request.getLocale());
		}
		return html;
	}

	/**
	 * Wiki to html conversion.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	public @ResponseBody String transformProjectMarkupToHtml(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestBody String markup) {
		return transformToHtml(request, getProject(request, projIdOrName), markup);
	}

	/**
	 * Returns all project permissions.
	 */
	@RequestMapping(value = "/project/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectPermissions(HttpServletRequest request) {
		// Lists every permission value, including deprecated ones that editRole leaves out.
		return EnumSet.allOf(ProjectPermission.class);
	}

	/**
	 * Returns the project permission identified by its id or name.
	 */
	@RequestMapping(value = "/project/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public ProjectPermission getProjectPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		// Trims the value, tries it as an id and always as a name, and lets
		// RequestViewParameterHandler match it, with the request locale for localized names. A
		// blank or unknown value gives 404.
		ProjectPermission permission = null;

		if ((permissionIdOrName = StringUtils.trimToNull(permissionIdOrName)) != null) {
			Integer permissionId = null;
			try {
				permissionId = Integer.valueOf(permissionIdOrName);
			} catch (Throwable ex) {
				permissionId = null;
			}
			permission = RequestViewParameterHandler.resolveEntityPermission(ProjectPermission.class, permissionId, permissionIdOrName, request.getLocale(), ControllerUtils.getMessageSource(request));
		}
		if (permission == null) {
			throw new ResourceNotFoundException("/project/permission/" + permissionIdOrName);
		}
		return permission;
	}

	@RequestMapping(value = "/project/role/schema", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public Class<ProjectManager.ProjectRoleImpl> describeProjectRole(HttpServletRequest request) {
		return ProjectManager.ProjectRoleImpl.class;
	}

	@RequestMapping(value = "/project/role/history/schema", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public Class<ArtifactDto> describeProjectMemberRoleHistory(HttpServletRequest request) {
		return ArtifactDto.class;
	}

	/**
	 * Returns the defined user roles for the specified project.
	 *
	 * @param request
	 *            the current request, used to localize the role names
	 * @param projectId
	 *            the id of the project
	 * @return the localized roles defined in the specified project
	 */
	@RequestMapping(value = "/proj/ajax/definedRoles.spr", method = RequestMethod.GET)
	@ResponseView("DescribeableDto")
	public List<RoleDto> getDefinedRoles(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) {
		// Role names are localized through RoleDecorator before being returned.
		return new RoleDecorator(request).localize(projectManager.getDefinedRoles(projectId), true);
	}

	/**
	 * Returns defined project roles.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView("ProjectRoleOverview")
	public List<ProjectRole> getProjectRoles(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		// Project roles are listed only to project administrators.
		ProjectDto project = getProject(request, projIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, project);

		return projectManager.getProjectRoles(user, project.getId());
	}

	/**
	 * Converts the specified status to a membership status code, or to null for any status.
	 *
	 * @param status
	 *            a code or name of the selected membership status.
	 */
	public Integer getMembershipStatus(Locale locale, String status, Integer defaultStatus) {
		// Turns a status code or name into a membership status. "2" gives 2 with no range check.
		// "Any" in the request locale or in English gives null, meaning every status. Other text
		// is compared with "project.member.status.<i>" in both locales for i from 0 up to
		// MEMBERSHIP_ACCEPTED. Blank or unmatched text returns defaultStatus.
		Integer result = defaultStatus;
		if ((status = StringUtils.trimToNull(status)) != null) {
			if (StringUtils.isNumeric(status)) {
				result = Integer.valueOf(status);
			} else {
				final String localAny = projectManager.getText(locale, "project.member.status.Any", "Any");
				final String englishAny = projectManager.getText(Locale.ENGLISH, "project.member.status.Any", "Any");
				if (StringUtils.equalsIgnoreCase(status, localAny) || StringUtils.equalsIgnoreCase(status, englishAny)) {
					result = null; // any status
				} else {
					for (int i = 0; i <= ProjectDao.MEMBERSHIP_ACCEPTED; ++i) {
						String localStatus = projectManager.getText(locale, "project.member.status." + i, "");
						String englishStatus = projectManager.getText(Locale.ENGLISH, "project.member.status." + i, "");
						if (StringUtils.equalsIgnoreCase(status, localStatus) || StringUtils.equalsIgnoreCase(status, englishStatus)) {
							result = Integer.valueOf(i);
							break;
						}
					}
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/project/{projIdOrName}/roles/members", method = RequestMethod.GET)
	@ResponseView("ProjectRoleMembers")
	public Set<Map.Entry<RoleDto, List<? extends Principal>>> getProjectRoleMember(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
					@RequestParam(value = "status", required = false) String status) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		// Viewing role members requires member_role_view; by default only accepted members are
		// listed.
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null ? user.getName() : "--")));
		}
		Map<RoleDto, List<? extends Principal>> result = projectManager.getProjectRoleMembers(user, project, null, getMembershipStatus(request.getLocale(), status, ProjectDao.MEMBERSHIP_ACCEPTED));
		return result.entrySet();
	}

	/**
	 * Returns members and their role history that ever
	 * belonged to the members of the specified project.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/roles/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleMemberHistory")
	public Set<Map.Entry<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>>> getProjectRoleMembersHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);

		final Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> found = projectManager.getProjectRoleMembersHistory(user, project);
		final Map<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>> result = new LinkedHashMap<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>>(found.size());
		for (Map.Entry<RoleDto, Map<? extends Principal, List<ArtifactDto>>> entry: found.entrySet()) {
			// The raw Set cast gets the wildcard entry set past generic type checking.
			result.put(entry.getKey(), (Set) entry.getValue().entrySet());
		}
		return result.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/members", method = RequestMethod.GET)
	@ResponseView("ProjectMembers")
	public Set<Map.Entry<UserDto, Set<RoleDto>>> getProjectMembers(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
					@RequestParam(value = "direct", required = false) Boolean direct) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.members_view})) {
			// just ordinary user without extra permissions!!!
			throw new AccessRightsException();
		}

		// direct=true is turned into false for the last argument. Users allowed to see members but
		// not roles still get the member list, with each role set replaced by null in the returned
		// map.
		final Map<UserDto, Set<RoleDto>> members = projectManager.findMembersAndRoles(project, null, null, !Boolean.TRUE.equals(direct));

		// member roles are hidden for ordinary users!!!
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.member_role_view})) {
			for (Map.Entry<UserDto, Set<RoleDto>> member: members.entrySet()) {
				member.setValue(null);
			}
		}
		return members.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectMembersRoleHistory")
	public Set<Map.Entry<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getProjectMembersRoleHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);

		final Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> found = projectManager.getProjectRoleMembersHistory(user, project);
		// Turns role to member to revisions into member to role to revisions. Members are sorted
		// by name, and two principals with equal names compare as equal, so their entries end up
		// under one key. The inner TreeMap has no comparator and orders roles by RoleDto's natural
		// order.
		final Map<Principal, Map<RoleDto, List<ArtifactDto>>> history = new TreeMap<Principal, Map<RoleDto, List<ArtifactDto>>>(new Comparator<Principal>() {

					@Override
					public int compare(Principal member1, Principal member2) {
						return NamedDto.compareString(member1.getName(), member2.getName());
					}
				});

		for (Map.Entry<RoleDto, Map<? extends Principal, List<ArtifactDto>>> role: found.entrySet()) {
			for (Map.Entry<? extends Principal, List<ArtifactDto>> member: role.getValue().entrySet()) {
				Map<RoleDto, List<ArtifactDto>> roles = history.get(member.getKey());
				if (roles == null) {
					history.put(member.getKey(), roles = new TreeMap<RoleDto, List<ArtifactDto>>());
				}
				roles.put(role.getKey(), member.getValue());
			}
		}
		final Map<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> result = new LinkedHashMap<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>(history.size());
		for (Map.Entry<Principal, Map<RoleDto, List<ArtifactDto>>> entry: history.entrySet()) {
			result.put(entry.getKey(), entry.getValue().entrySet());
		}
		return result.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectRole createProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		// Creating a project role requires project administration; the role itself is looked up or
		// resolved by getRole, and no description or template is given.
		ProjectDto project = getProject(request, projIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, project);

		RoleDto role = getRole(request, roleIdOrName);
		return projectManager.createRole(user, project, role, null, permissions, null, new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{templateIdOrName}/clone/{roleIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectRole cloneProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("templateIdOrName") String templateIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		// The clone takes the template's description and stereotype and applies the posted
		// permission set.
		ProjectRole template = getProjectRole(request, projIdOrName, templateIdOrName);
		ProjectDto project = template.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);

		RoleDto role = getRole(request, roleIdOrName);
		return projectManager.createRole(user, project, role, template.getShortDescription(), permissions, template.getType(), new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void updateProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		ProjectRole subject = getProjectRole(request, projIdOrName, roleIdOrName);
		ProjectDto project = subject.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);
		projectManager.updateRole(user, project, subject.getType(), null, permissions, new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException, ChangeVetoedException {
		ProjectRole subject = getProjectRole(request, projIdOrName, roleIdOrName);
		ProjectDto project = subject.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);
		projectManager.deleteRole(user, project, subject.getType(), new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public ProjectRole getProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		RoleDto role = getRole(request, roleIdOrName);

		// The role must be defined in the project; otherwise the path gives 404.
		ProjectRole result = projectManager.getProjectRole(user, project.getId(), role.getId());
		if (result == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/role/" + roleIdOrName);
		}
		return result;
	}

	/**
	 * Returns the change history of the specified project role.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public List<ProjectRole> getProjectRoleHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, projectRole.getProject());

		return projectManager.getProjectRoleHistory(user, projectRole);
	}

	/**
	 * Returns the permissions of the specified project role.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		checkUserIsProjectAdministrator(request, projectRole.getProject());
		return projectRole.getPermissions();
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param status
	 *            the membership status (defaults to accepted members only)
	 * @return list of members for the project role
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members", method = RequestMethod.GET)
	@ResponseView
	public List<? extends Principal> getProjectRoleMembers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @RequestParam(value = "status", required = false) final String status)
					throws AccessRightsException {
		// Checks member_role_view, then resolves the members with the requested status, accepted
		// by default, sorted by UserComparator.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		if (!this.projectManager.hasUserPermission(user, projectRole.getProject(), new EntityPermission[]{ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null) ? user.getName() : "--"));
		}

		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();
		final Integer statusId = this.getMembershipStatus(request.getLocale(), status, ProjectDao.MEMBERSHIP_ACCEPTED);
		// The inner map is keyed by member references; a role without members gives null here,
		// which is passed on to resolvePrincipals as is.
		final Map<ReferenceDto<?>, Integer> roleMemberAssocs = this.projectDao
				.getProjectRoleMemberAssociations(project.getId(), Collections.singletonList(role.getId()), statusId).get(role.getId());
		final List<? extends Principal> roleMembers = userManager.resolvePrincipals(user, ((roleMemberAssocs != null) ? roleMemberAssocs.keySet() : null),
				null, new UserComparator());

		return roleMembers;
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param members
	 *            the role members to set (users and/or groups)
	 * @throws AccessRightsException
	 *             if the user does not have permission to modify the project role
	 * @throws IllegalArgumentException
	 *             if the arguments are invalid
	 * @throws ChangeVetoedException
	 *             if the modification was vetoed
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectRoleMembers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @RequestView final List<Principal> members)
					throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		// No permission check is made in this method; setProjectRoleMembers receives the current
		// user.
		this.projectManager.setProjectRoleMembers(user, projectRole.getProject(), projectRole.getType(), members, new ActionData(request));
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return set of role member -> artifact revisions history entries
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberHistory")
	public Set<Map.Entry<? extends Principal, List<ArtifactDto>>> getProjectRoleMembersHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		final Map<? extends Principal, List<ArtifactDto>> result = this.projectManager.getProjectRoleMembersHistory(user, projectRole.getProject(),
				projectRole.getType());
		// The raw cast lets the wildcard entry set pass as the declared return type.
		return (Set) result.entrySet();
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of users having the requested role in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/users", method = RequestMethod.GET)
	@ResponseView("UserOverview")
	public List<UserDto> getProjectRoleUsers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName) throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		if (!this.projectManager.hasUserPermission(user, projectRole.getProject(), new EntityPermission[]{ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null) ? user.getName() : "--"));
		}

		// Users come straight from the resolved ProjectRole after the permission check.
		return projectRole.getUsers();
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param pageNo
	 *            the requested page number - starting from 1
	 * @param pageSize
	 *            the maximum number of rows in the page, defaults to 100
	 * @return list of users having the requested role in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 * @see PaginatedDtoList#getPage
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/users/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("UserOverviewPage")
	public PaginatedDtoList<UserDto> getProjectRoleUsersPage(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("pageNo") final int pageNo,
			@RequestParam(value = "pagesize", required = false) final Integer pageSize) throws AccessRightsException {

		final List<UserDto> users = this.getProjectRoleUsers(request, projIdOrName, roleIdOrName);

		return PaginatedDtoList.getPage(users, new PaginatedDtoList<>(Math.max(1, pageNo),
				(pageSize != null) ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addProjectRoleUser(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		// The project-first routes below delegate to the user-first and group-first handlers
		// above, passing the arguments in those handlers' own order (principal, project, role).
		this.grantUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeProjectRoleUser(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectRoleUserHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRoleHistory(request, userIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * Adds a group to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the group
	 * @param groupIdOrName
	 *            the ID or name of the group to add
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addProjectRoleGroup(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Removes a group from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the group
	 * @param groupIdOrName
	 *            the ID or name of the group to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeProjectRoleGroup(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectRoleGroupHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRoleHistory(request, groupIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param direct
	 *            if true, then only the directly assigned roles will be given (as opposed to inherited)
	 * @return list of roles the user has been assigned to in the project
	 * @see #getUserProjectRoles(HttpServletRequest, String, String, Boolean)
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getProjectUserRoles(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @RequestParam(value = "direct", required = false) final Boolean direct) {

		return this.getUserProjectRoles(request, userIdOrName, projIdOrName, direct);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @return map of project role -> artifact revisions history of the user in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the user or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getProjectUserRolesHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("userIdOrName") final String userIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRolesHistory(request, userIdOrName, projIdOrName);
	}

	/**
	 * Assign a user to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the user
	 * @param userIdOrName
	 *            the ID or name of the user to assign
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void grantProjectUserRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Unassign a user from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the user
	 * @param userIdOrName
	 *            the ID or name of the user to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void revokeProjectUserRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the user or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectUserRoleHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRoleHistory(request, userIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param direct
	 *            if true, then only the directly assigned permissions will be given (as opposed to inherited)
	 * @return set of project permissions the user has in the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectUserPermissions(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @RequestParam(value = "direct", required = false) final Boolean direct) {

		return this.getUserProjectPermissions(request, userIdOrName, projIdOrName, direct);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return list of roles the group has been assigned to in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project or its members
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getProjectGroupRoles(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName) throws AccessRightsException {

		return this.getGroupProjectRoles(request, groupIdOrName, projIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return map of project role -> artifact revisions history of the group in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the group or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getProjectGroupRolesHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRolesHistory(request, groupIdOrName, projIdOrName);
	}

	/**
	 * Assign a group to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the group
	 * @param groupIdOrName
	 *            the ID or name of the group to add
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void grantProjectGroupRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Unassign a group from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the group
	 * @param groupIdOrName
	 *            the ID or name of the group to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void revokeProjectGroupRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the group or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectGroupRoleHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRoleHistory(request, groupIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return set of project permissions the group has in the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectGroupPermissions(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName) throws AccessRightsException {

		return this.getGroupProjectPermissions(request, groupIdOrName, projIdOrName);
	}

	/**
	 * Displays the list of roles in the project, together with the number of members of each role.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projectId
	 *            the ID of the project to query for project roles
	 * @param model
	 *            the web model
	 * @return the name of the JSP to display
	 * @throws AccessRightsException
	 *             if the user is not allowed to administer the project
	 */
	@RequestMapping(value = "/proj/admin/roles.spr", method = RequestMethod.GET)
	public String showRoles(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, final Model model)
			throws AccessRightsException {

		// Shows the role table of the project to project administrators, using addRoleInfo for the
		// sorted roles and the member counts.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
			throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", ((user != null) ? user.getName() : "--")));
		}

		model.addAttribute("project", project);
		this.addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);
		model.addAttribute("roleTableDecorator", ProjectController.TABLE_DECORATOR);

		return "/admin/project/roles.jsp";
	}

	/**
	 * @param locale
	 *            the locale to use for building the human readable names
	 * @param model
	 *            the web model
	 * @param user
	 *            the user loading the roles
	 * @param project
	 *            the project in question
	 * @param statusId
	 *            the membership status, e.g. {@link ProjectDao#MEMBERSHIP_ACCEPTED}
	 * @param withoutProjectAdmin
	 *            whether to leave out the project admin role or not
	 * @return the member map of the roles
	 */
	protected Map<Integer, Map<ReferenceDto<?>, Integer>> addRoleInfo(final Locale locale, final Model model, final UserDto user, final ProjectDto project,
			final Integer statusId, final boolean withoutProjectAdmin) {
		// Loads the project roles and their member associations for the given status and puts four
		// attributes in the model: roles sorted by localized name, which roles hold project_admin,
		// member count per role, and the number of distinct members. It returns the raw
		// associations so callers can reuse them without a second query.
		final List<ProjectRole> roles = this.projectManager.getProjectRoles(user, project.getId());
		final Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = this.projectDao.getProjectRoleMemberAssociations(project.getId(), null, statusId);
		final List<NamedDto> roleNames = new ArrayList<>(roles.size());
		final Map<Integer, ProjectRole> roleLookupMap = new HashMap<>(roles.size());
		final Map<Integer, Integer> roleMemberCounts = new HashMap<>(roleMembers.size());
		// A principal in several roles is counted once here, e.g. roles A {u1, u2} and B {u2, g1}
		// give counts A=2, B=2 and projMembers=3.
		final Set<ReferenceDto<?>> allProjMembers = new HashSet<>(128);
		final Map<Integer, Boolean> projectAdminRoles = new HashMap<>();
		for (final ProjectRole role : roles) {
			final Map<Integer, Boolean> memberGrants = new TreeMap<>();
			final Map<ReferenceDto<?>, Integer> members = roleMembers.get(role.getId());
			if ((members != null) && (members.size() > 0)) {
				for (final ReferenceDto<?> member : members.keySet()) {
					if ((member != null) && (member.getId() != null) && !EntityCache.USER_TYPE.equals(member.getTypeId())) {
						memberGrants.put(member.getId(), Boolean.TRUE);
					}
				}
				allProjMembers.addAll(members.keySet());
			}
			roleLookupMap.put(role.getId(), role);
			roleMemberCounts.put(role.getId(), (members != null) ? members.size() : 0);
			// With withoutProjectAdmin the role named "Project Admin" is left out of roleNames,
			// and since roles is rebuilt from roleNames it disappears from the model list too,
			// though its member count stays.
			if (!withoutProjectAdmin || !"Project Admin".equals(role.getName())) {
				roleNames.add(new NamedDto(role.getId(), this.projectManager.getText(locale, "role." + role.getName() + ".label", role.getName())));
			}

			final Set<ProjectPermission> permissions = role.getPermissions();
			projectAdminRoles.put(role.getId(), permissions.contains(ProjectPermission.project_admin));
		}
		Collections.sort(roleNames, new NamedDto.NameComparator(locale, false));
		// The roles list is cleared and refilled in sorted order; editRole reads this list from
		// the model and takes its first entry as the default template.
		roles.clear();
		for (final NamedDto role : roleNames) {
			roles.add(roleLookupMap.get(role.getId()));
		}
		model.addAttribute("roles", roles);
		model.addAttribute("projectAdminRoles", projectAdminRoles);
		model.addAttribute("roleMembers", roleMemberCounts);
		model.addAttribute("projMembers", Integer.valueOf(allProjMembers.size()));
		return roleMembers;
	}

	@RequestMapping(value="/proj/admin/editRole.spr", method = RequestMethod.GET)
	public String editRole(HttpServletRequest request, @RequestParam("proj_id")  Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "templateId", required = false) Integer templateId,
			@ModelAttribute("command") EditRoleForm form,
			Model model) {
		// Builds the role editor. The attributes come from the model when crudRole shows the page
		// again after a failure, otherwise from roleId. A new role gets the role list and a
		// template: templateId when given, or else the first role by localized name.
		UserDto user = ControllerUtils.getCurrentUser(request);

		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);

		boolean editable = cache.hasPermission(project, ProjectPermission.project_admin);

		RoleDto stereotype = null;

		ArtifactDto attributes = null;
		if (model.containsAttribute("role")) {
			attributes = (ArtifactDto)model.asMap().get("role");
		} else if (roleId != null) {
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole != null) {
				stereotype = projectRole.getType();
				attributes = projectRole.getAttributes();
			}
		}

		ArtifactDto template = null;
		if (attributes == null || attributes.getId() == null) {
			addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);

			if (templateId != null) {
				ProjectRole templateRole = projectManager.getProjectRole(user, projectId, templateId);
				if (templateRole != null) {
					template = templateRole.getAttributes();
				}
			} else {
				@SuppressWarnings("unchecked")
				List<ProjectRole> roles = (List<ProjectRole>)model.asMap().get("roles");
				if (roles != null && roles.size() > 0) {
					ProjectRole templateRole = roles.get(0);
					templateId = templateRole.getId();
					template = templateRole.getAttributes();
				}
			}
		}

        // Permission bits are carried in the status id of the role attributes artifact; an
        // existing role uses its own, a new role its template's, and with neither all boxes start
        // unchecked.
        int bitmask = 0;
		if (attributes != null) {
			// The role named "Project Admin" is shown read-only.
			editable = editable && !"Project Admin".equals(attributes.getName());

			if (attributes.getStatus() != null && attributes.getStatus().getId() != null) {
				bitmask = attributes.getStatus().getId();
			}
		} else if (template != null && template.getStatus() != null && template.getStatus().getId() != null) {
			bitmask = template.getStatus().getId();
		}

        ProjectPermission[] supportedPermissions = ProjectPermission.values();
		Map<NamedDto, Boolean> permissions = new LinkedHashMap<NamedDto, Boolean>(supportedPermissions.length);
		// Permission constants marked @Deprecated are not offered. Any reflection failure silently
		// drops that permission from the list.
		for (ProjectPermission permission : supportedPermissions) {
        	// deprecated permissions are not offered for editing
        	try {
        		Field field = ProjectPermission.class.getField(permission.name());
        		if (!field.isAnnotationPresent(Deprecated.class)) {
        			permissions.put(new NamedDto(permission.bit(), permission.name()), permission.check(bitmask));
        		}
			} catch (Throwable e) {}
		}

        List<ArtifactDto> history = Collections.emptyList();
        // Revisions are loaded only when the attributes have a version above 1.
        if (attributes != null && attributes.getId() != null && attributes.getVersion() > 1) {
        	history = artifactDao.getRevisionHistory(null, attributes.getId(), attributes.getVersion() - 1, null).getList();
        }

        // An existing role shows its localized stereotype name; a new one shows the posted name.
        String name;
        if (stereotype != null) {
			name = projectManager.getText(request, "role." + stereotype.getName() + ".label", StringUtils.defaultString(stereotype.getName()));
        } else {
        	name = request.getParameter("name");
        }

        // For an existing role the description falls back from the project role's own text to the
        // stereotype's text and then to the "role.<name>.tooltip" message, which may be empty.
        String description = request.getParameter("description");
        if (stereotype != null && (description = attributes.getDescription()) == null && (description = stereotype.getDescription()) == null) {
        	description = projectManager.getText(request, "role." + stereotype.getName() + ".tooltip", "");
        }

		model.addAttribute("actionType", roleId == null ? "create" : "edit");
		model.addAttribute("project", project);
		model.addAttribute("role",  attributes);
		model.addAttribute("name", name);
		model.addAttribute("description", description);
		model.addAttribute("templateId", templateId);
		model.addAttribute("permissions", permissions.entrySet());
		model.addAttribute("history", history);
		model.addAttribute("editable", Boolean.valueOf(editable));

		// initialize the form from the resolved name and description
		if (form.getName() == null) {
			// The form is filled only when it has no name yet, so a page shown again after a
			// failed POST keeps what the user typed.
			form.setName(name);
			form.setDescription(description);

			model.addAttribute("command", form);
		}

		return "/admin/project/editRole.jsp";
	}

	/**
	 * Spring calls this before each handler of this controller, so a fresh EditRoleForm sits under
	 * "command" unless a handler replaces it, as showNewMembers does with AddMembersCommand.
	 */
	@ModelAttribute("command")
	public final EditRoleForm getForm() {
		return new EditRoleForm();
	}

	/**
	 * Creates, redefines or deletes a project role. A cancel redirects to the members page at
	 * once. Binding errors are HTML-escaped into messages and the editor is shown again. Otherwise
	 * the admin check runs, and the DELETE parameter removes the role, while any other submit
	 * saves name, description and permissions.
	 */
	@RequestMapping(value="/proj/admin/editRole.spr", method = RequestMethod.POST)
	public String crudRole(HttpServletRequest request, @RequestParam("proj_id")  Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "description", required = false) String description,
			@RequestParam(value = "permission", required = false)  String[] permissions,
			@RequestParam(value = "templateId", required = false) Integer templateId,
			@ModelAttribute("command") @Valid EditRoleForm form, BindingResult result,
			Model model) throws AccessRightsException {
		if (request.getParameter("_cancel") == null) {
			if (result.hasErrors()) {
				for (FieldError error : result.getFieldErrors()) {
				    GlobalMessages.getLocalMessages(request).error(HtmlUtils.htmlEscape(error.getDefaultMessage()));
				}

				return editRole(request, projectId, roleId, templateId, form, model);
			}

			UserDto user = ControllerUtils.getCurrentUser(request);

			EntityCache cache = EntityCache.getInstance(user);

			ProjectDto project = cache.getProject(projectId);

			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
			}

			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			try {
				ActionData info = new ActionData<>(request);

				if (request.getParameter("DELETE") == null) {
					RoleDto role = roleDao.findById(roleId);

					name = StringUtils.trimToNull(name);
					description = StringUtils.trimToNull(description);

					if (name == null) {
						throw new IllegalArgumentException(projectManager.getText(request, "role.name.required", "Name is required."));
					} else {
						// Rename rule: if this project alone uses the role, a new name renames the
						// role itself on a clone with its description cleared, unless the name
						// equals the raw or localized current name. If another role already has
						// that name, DuplicateKeyException switches to that role. If the role is
						// shared, the name is resolved via getRoleByLocalName instead. E.g.
						// renaming an unshared "Tester" to "QA" renames it, unless "QA" exists.
						Set<Integer> usedBy = projectDao.findProjectIdsUsingRole(role != null ? role.getId() : null);
						if (usedBy.size() == 1 && usedBy.contains(projectId)) {
							String localName = projectManager.getText(request, "role." + role.getName() + ".label", role.getName());

							if (!StringUtils.equals(name, role.getName()) && !StringUtils.equals(name, localName)) {
								role = (RoleDto) role.clone();//don't touch the original
								role.setName(name);
								role.setDescription(null);

								try {
									roleDao.update(role);
								} catch (DuplicateKeyException ex) {
									// the name is already taken: resolve the existing role by its name
									role = getRoleByLocalName(request.getLocale(), name);
								}
							}
						} else {
							// the role is shared, so resolve the role by its (local) name instead of renaming it
							role = getRoleByLocalName(request.getLocale(), name);
						}
					}

					// A description equal to the role's stored description or to its localized
					// tooltip is dropped, so default text is not saved as a project-specific
					// description.
					if (description != null && (description.equals(role.getDescription()) || description.equals(projectManager.getText(request, "role." + role.getName() + ".tooltip", role.getDescription())))) {
						description = null;
					}

					// The posted bit values are ORed, with values that are not numbers counting as
					// 0, e.g. "1" and "4" give 5, and the result is decoded into a permission set.
					// No boxes checked gives an empty set.
					EnumSet<ProjectPermission> rolePermissions = EnumSet.noneOf(ProjectPermission.class);
					if (permissions != null && permissions.length > 0) {
						int bitmask=0;
						for (String permbit:permissions) {
							bitmask |= NumberUtils.toInt(permbit, 0);
						}

						rolePermissions = EnumSetHandler.decode(ProjectPermission.class, bitmask);
					}

					// No existing project role means create, with the template resolved from
					// templateId; otherwise the project role is redefined in place.
					if (projectRole == null) {
						projectManager.createRole(user, project, role, description, rolePermissions, roleDao.findById(templateId), info);
					} else {
						projectManager.redefineRole(user, projectRole, role, description, rolePermissions, info);
					}
				} else if (projectRole != null) {
					projectManager.deleteRole(user, project, projectRole.getType(), info);
				}
			} catch (Throwable ex) {
				// Expected failures are shown without logging; everything else is also logged. In
				// both cases the editor is shown again with the project role's attributes when
				// there is one.
				if (!(ex instanceof IllegalArgumentException || ex instanceof AccessRightsException || ex instanceof ChangeVetoedException)) {
					logger.error("crudRole() failed", ex);
				}

			    GlobalMessages.getLocalMessages(request).error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());

			    if (projectRole != null) {
			    	model.addAttribute("role", projectRole.getAttributes());
			    }

			    return editRole(request, projectId, roleId, templateId, form, model);
			}
		}

		return "redirect:/proj/members.spr?proj_id=" + projectId;
	}

	@RequestMapping(value = "/proj/admin/deleteRoleFromMembersPage.spr", method = RequestMethod.GET)
	public String deleteRoleFromMembersPage(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam(value = "role_id") Integer roleId,
			Model model) throws AccessRightsException {

		// Deletes a role from the members page. Failures are swallowed, unexpected ones logged,
		// and the user is sent back to a local referrer or to the members page.
		UserDto user = ControllerUtils.getCurrentUser(request);

		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);

		if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
		}

		ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
		try {

			projectManager.deleteRole(user, project, projectRole.getType(), null);
		} catch (Exception ex) {
			if (!(ex instanceof IllegalArgumentException || ex instanceof AccessRightsException || ex instanceof ChangeVetoedException)) {
				logger.error("crudRole() failed", ex);
			}
		}

		return "redirect:" + StringUtils.defaultIfEmpty(getLocalReferer(request), "/proj/members.spr?proj_id=" + projectId);
	}

	/**
	 * Returns the referer header only when it points to this server: either it has no scheme and
	 * no authority, like "/proj/members.spr?proj_id=3", or its host equals the request's server
	 * name ignoring case. The port is not compared. A host-less value with a scheme, like
	 * "mailto:x", and text that isn't a valid URI give null.
	 */
	private static String getLocalReferer(HttpServletRequest request) {
		String referer = request.getHeader("referer");
		if (StringUtils.isNotEmpty(referer)) {
			try {
				URI uri = new URI(referer);
				String host = uri.getHost();
				if (host == null ? (uri.getScheme() == null && uri.getRawAuthority() == null) : host.equalsIgnoreCase(request.getServerName())) {
					return referer;
				}
			} catch (URISyntaxException ex) {
				// not a usable location
			}
		}
		return null;
	}

	/**
	 * Returns the permission states for a provided project role in a select revision of the role.
	 */
	@RequestMapping(value = "/proj/admin/rolePermissions.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Boolean> getRolePermissions(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam("role_id") Integer roleId, @RequestParam("revision") Integer revision) {
		// Returns permission states at one revision of the role's attributes, keyed by each
		// permission's bit as a string. The map is empty when the user is not a project admin, the
		// role is unknown or the revision is missing.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		Map<String, Boolean> result = Collections.emptyMap();

		if (cache.hasPermission(project, ProjectPermission.project_admin)) {
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole != null) {
				@SuppressWarnings("unchecked")
				ArtifactRevision<ArtifactDto> roleAttributesRevision = (ArtifactRevision) artifactDao.findRevision(projectRole.getAttributes().getId(), revision);
				if (roleAttributesRevision != null && roleAttributesRevision.getDto() != null) {
					int bitmask = 0;
					if (roleAttributesRevision.getDto().getStatus() != null && roleAttributesRevision.getDto().getStatus().getId() != null) {
						bitmask = roleAttributesRevision.getDto().getStatus().getId();
					}

			        ProjectPermission[] supportedPermissions = ProjectPermission.values();
					result = new LinkedHashMap<String, Boolean>(supportedPermissions.length);
					for (ProjectPermission permission : supportedPermissions) {
						result.put(String.valueOf(permission.bit()), permission.check(bitmask));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Resolves a role name in this order: exact stored name, the "role.<name>.label" text in the
	 * given locale, the same text in English, and finally roleDao.getRole(name, null). A blank
	 * name throws IllegalArgumentException first.
	 */
	protected RoleDto getRoleByLocalName(final Locale locale, String name) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException(userManager.getText(locale, "docs.document.name.required", "Name is required."));
		}

		RoleDto role = roleDao.findByName(name);
		if (role == null) {
			List<RoleDto> roles = roleDao.findAll();

			for (RoleDto check : roles) {
				if (StringUtils.equalsIgnoreCase(name, projectManager.getText(locale, "role." + check.getName() + ".label", check.getName()))) {
					role = check;
					break;
				}
			}

			if (role == null) {
				for (RoleDto check : roles) {
					if (StringUtils.equalsIgnoreCase(name, projectManager.getText(Locale.ENGLISH, "role." + check.getName() + ".label", check.getName()))) {
						role = check;
						break;
					}
				}

				if (role == null) {
					role = roleDao.getRole(name, null);
				}
			}
		}

		return role;
	}

    /**
     * Shows the members page. A status can be chosen only by users with members_admin; everyone
     * else sees accepted members. A negative status, e.g. -1 from memberStatus, becomes null and
     * means every status. The layout is "vcard", "list" or, for anything else, the default
     * settings view.
     */
    @RequestMapping(value = "/proj/members.spr", method = RequestMethod.GET)
	public String showMembers(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "status_id", required = false) Integer statusId,
        	@RequestParam(value = "layout", required = false) String memberLayout,
            @RequestParam(value = "memberFilter", required = false) String memberFilter,
			Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_view)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, user != null ? user.getName()
					: "--"));
		}
		if (statusId == null || !cache.hasPermission(project, ProjectPermission.members_admin)) {
			statusId = ProjectDao.MEMBERSHIP_ACCEPTED;
		} else if (statusId < 0) {
			statusId = null;
		}

		Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = addRoleInfo(request.getLocale(), model, user, project, statusId, false);
        if (memberLayout == null) {
            memberLayout = "settings";
        }
        if (StringUtils.equalsIgnoreCase(memberLayout, "vcard")) {
    		UserComparator sorter = new UserComparator();
    		Map<RoleDto, List<? extends Principal>> membersPerRole = new LinkedHashMap<RoleDto, List<? extends Principal>>(roleMembers.size());
    		// vcard shows one role when roleId names a role that has members, and otherwise every
    		// role with members, each resolved and filtered by memberFilter.
    		if (roleId != null && roleMembers.containsKey(roleId)) {
    			membersPerRole.put(roleDao.findById(roleId), userManager.resolvePrincipals(user, roleMembers.get(roleId).keySet(), memberFilter, sorter));
    		} else {
    			for (Map.Entry<Integer, Map<ReferenceDto<?>, Integer>> role: roleMembers.entrySet()) {
    				membersPerRole.put(roleDao.findById(role.getKey()), userManager.resolvePrincipals(user, role.getValue().keySet(), memberFilter, sorter));
    			}
    		}

    		// Group members of the shown groups are counted so each group card can show its size.
    		Set<Integer> memberGroupIds = new TreeSet<Integer>();
    		for (List<? extends Principal> members: membersPerRole.values()) {
    			for (Principal member: members) {
    				if (member instanceof UserGroup) {
    					memberGroupIds.add(((UserGroup)member).getId());
    				}
    			}
    		}

    		Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(memberGroupIds);
    		Map<Integer, Integer> groupMemberCount = new HashMap<Integer, Integer>(memberGroupIds.size());
    		for (Integer memberGroupId: memberGroupIds) {
    			Set<Integer> memberIds = groupMembers.get(memberGroupId);
    			groupMemberCount.put(memberGroupId, memberIds != null ? memberIds.size() : 0);
    		}
    		model.addAttribute("membersPerRole", membersPerRole.entrySet());
    		model.addAttribute("groupMemberCount", groupMemberCount);
        } else if (StringUtils.equalsIgnoreCase(memberLayout, "list")) {
            // list is paginated, 100 rows by default, sorted by name ascending unless the request
            // chose another sort.
            PaginatedDtoList<? extends Principal> page = ControllerUtils.getCurrentPage(request, 100);
            if (StringUtils.isBlank(page.getSortCriterion())) {
                page.setSortCriterion("name");
                page.setSortDirection(SortOrderEnum.ASCENDING);
            }

            List<? extends Principal> members = userManager.resolvePrincipals(user, getMembers(roleMembers, roleId), memberFilter, new UserComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
            page = PaginatedDtoList.getPage(members, page);
            ControllerUtils.setCurrentPage(request, page);
            model.addAttribute("members", page);
        } else {
    		// The default layout splits members into groups and users, sorted by name, and
    		// attaches to each its role associations and resolved roles.
    		List<? extends Principal> members = userManager.resolvePrincipals(user, getMembers(roleMembers, roleId), memberFilter, new UserComparator("name", false));
    		Map<Integer, UserGroup> groups = new LinkedHashMap<Integer, UserGroup>(16);
    		Map<Integer, UserDto> users = new LinkedHashMap<Integer, UserDto>(members.size());

    		for (Principal member: members) {
    			if (member instanceof UserGroup) {
    				UserGroup group = (UserGroup)member;
    				groups.put(group.getId(), group);
    			} else if (member instanceof UserDto) {
    				UserDto _user = (UserDto)member;
    				users.put(_user.getId(), _user);
    			}
    		}

    		Map<Integer, Map<Integer, ArtifactDto>> groupAssocs = new LinkedHashMap<Integer, Map<Integer, ArtifactDto>>(groups.size());
    		Map<Integer, List<RoleDto>> groupRoles = new LinkedHashMap<Integer, List<RoleDto>>(groups.size());
    		Map<Integer, Map<Integer, ArtifactDto>> userAssocs = new LinkedHashMap<Integer, Map<Integer, ArtifactDto>>(users.size());
    		Map<Integer, List<RoleDto>> userRoles = new LinkedHashMap<Integer, List<RoleDto>>(users.size());

    		for (Map.Entry<ReferenceDto<?>, Map<Integer, ArtifactDto>> entry : projectManager.getMemberRoleAssociations(roleMembers).entrySet()) {
    			ReferenceDto<?> member = entry.getKey();
    			Map<Integer, ArtifactDto> assocs = entry.getValue();
    			List<RoleDto> roles = roleDao.findById(assocs.keySet());

    			// A reference belongs to a group when its type is ARTIFACT_TYPE and to a user when
    			// it is USER_TYPE. Only members kept after memberFilter are included.
    			if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId()) && groups.containsKey(member.getId())) {
    				groupAssocs.put(member.getId(), assocs);
    				groupRoles.put(member.getId(), roles);
    			} else if (EntityCache.USER_TYPE.equals(member.getTypeId()) && users.containsKey(member.getId())) {
    				userAssocs.put(member.getId(), assocs);
    				userRoles.put(member.getId(), roles);
    			}
    		}

    		Map<Integer, String> userLinks = new LinkedHashMap<Integer, String>(users.size());
    		for(Map.Entry<Integer, UserDto> entry: users.entrySet()) {
    			try {
    				// A user whose link can't be written gets no entry, and the page falls back
    				// for that user.
    				userLinks.put(entry.getKey(), UserLink.write(request, null, entry.getValue()));
    			} catch (IOException ex) {
    				// no link for this user
    			}
    		}

    		model.addAttribute("userGroups", groups);
    		model.addAttribute("userGroupRoles", groupRoles);
    		model.addAttribute("userGroupAssocs", groupAssocs);
    		model.addAttribute("userGroupTypeId", EntityCache.ARTIFACT_TYPE);

    		model.addAttribute("users", users);
    		model.addAttribute("userLinks", userLinks);
    		model.addAttribute("userRoles", userRoles);
    		model.addAttribute("userAssocs", userAssocs);
    		model.addAttribute("userTypeId", EntityCache.USER_TYPE);
    		model.addAttribute("assocStatusRejectedId", ProjectDao.MEMBERSHIP_REJECTED);
    		model.addAttribute("assocStatusSubmittedId", ProjectDao.MEMBERSHIP_SUBMITTED);

            model.addAttribute("editMemberRoleUrl", "/proj/editMemberRoles.spr?proj_id=" + project.getId());
            model.addAttribute("removeRoleUrl", "/proj/admin/deleteRoleFromMembersPage.spr?proj_id=" + project.getId());
        }

		model.addAttribute("project", project);
		model.addAttribute("roleId", roleId);
		model.addAttribute("statusId", statusId);
		model.addAttribute("memberFilter", memberFilter);
        model.addAttribute("memberLayout", memberLayout);
		model.addAttribute("memberStatus", memberStatus);

		model.addAttribute("canViewRoles", cache.hasPermission(project, ProjectPermission.member_role_view));
		model.addAttribute("canViewMembers", cache.hasPermission(project, ProjectPermission.members_view));
		model.addAttribute("canAdminMembers", cache.hasPermission(project, ProjectPermission.members_admin));
        model.addAttribute("isProjectAdmin", cache.hasPermission(project, ProjectPermission.project_admin));
		model.addAttribute("canViewCompany", cache.hasPermission(UserPermission.account_company_view));
		model.addAttribute("canViewEmail", cache.hasPermission(UserPermission.account_email_view));
		model.addAttribute("canViewPhone", cache.hasPermission(UserPermission.account_phone_view));
		model.addAttribute("canViewAddress", cache.hasPermission(UserPermission.account_address_view));
		model.addAttribute("canViewGroups", cache.hasPermission(UserPermission.account_role_view));
		// Disabled, closed and deleted projects all count as disabled for the page.
		model.addAttribute("projectIsDisabled", Boolean.valueOf(Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()));
		model.addAttribute("projectAdmins", getProjectAdmins(project));
        return "/admin/project/members.jsp";
    }

    /**
     * Maps the project's administrators by user id for the page.
     */
    private Map<Integer, UserDto> getProjectAdmins(ProjectDto project) {
        Map<Integer, Set<UserDto>> administratorUsers = projectManager.findAdministratorUsers(Collections.singletonList(project));
        Map<Integer, UserDto> projectAdmins = new HashMap<>();
        for (UserDto admin : administratorUsers.get(project.getId())) {
            projectAdmins.put(admin.getId(), admin);
        }
        return projectAdmins;
    }

	/**
	 * The members page's Export Members (MembersPageActionsMenuBuilder): the project's accepted members (groups and users,
	 * by name) with their roles as a spreadsheet, for a signed-in user who may see the members.
	 */
	@RequestMapping(value = "/proj/exportMembers.spr", method = RequestMethod.GET)
	public void exportMembers(HttpServletRequest request, HttpServletResponse response, @RequestParam("proj_id") Integer projectId)
			throws IOException, AccessRightsException {
		// Writes the accepted members and their role names to an xlsx download. Anonymous users
		// are refused even with members_view. The email column appears only with
		// account_email_view and stays empty for groups.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		if (Config.isAnonymousUser(user) || !cache.hasPermission(project, ProjectPermission.members_view)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, user != null ? user.getName() : "--"));
		}
		Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = projectDao.getProjectRoleMemberAssociations(project.getId(), null, ProjectDao.MEMBERSHIP_ACCEPTED);
		Map<String, List<RoleDto>> memberRoles = new HashMap<>();
		for (Map.Entry<ReferenceDto<?>, Map<Integer, ArtifactDto>> entry : projectManager.getMemberRoleAssociations(roleMembers).entrySet()) {
			// Keys join type id and member id, "<typeId>:<id>", so a user and a group with the
			// same numeric id don't collide.
			memberRoles.put(entry.getKey().getTypeId() + ":" + entry.getKey().getId(), roleDao.findById(entry.getValue().keySet()));
		}
		boolean canViewEmail = cache.hasPermission(UserPermission.account_email_view);

		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue(projectManager.getText(request, "project.member.label", "Member"));
		header.createCell(1).setCellValue(projectManager.getText(request, "project.roles.label", "Roles"));
		if (canViewEmail) {
			header.createCell(2).setCellValue(projectManager.getText(request, "user.email.label", "Email"));
		}
		for (Principal member : userManager.resolvePrincipals(user, getMembers(roleMembers, null), null, new UserComparator("name", false))) {
			boolean group = member instanceof UserGroup;
			List<String> roles = new ArrayList<>();
			for (RoleDto role : memberRoles.getOrDefault((group ? EntityCache.ARTIFACT_TYPE : EntityCache.USER_TYPE) + ":"
					+ (group ? ((UserGroup) member).getId() : ((UserDto) member).getId()), Collections.<RoleDto>emptyList())) {
				roles.add(role.getName());
			}
			// Each member goes to the row after the last one, starting below the header in row 0.
			Row row = sheet.createRow(sheet.getLastRowNum() + 1);
			row.createCell(0).setCellValue(member.getName());
			row.createCell(1).setCellValue(StringUtils.join(roles, ", "));
			if (canViewEmail && !group) {
				row.createCell(2).setCellValue(StringUtils.defaultString(((UserDto) member).getEmail()));
			}
		}
		// The workbook is built in memory first so the download can send its exact length.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		workbook.write(content);
		workbook.close();
		DownloadUtils.downloadBinaryContent(request, response, "members.xlsx", content.size(), new ByteArrayInputStream(content.toByteArray()));
	}

    /**
     * A roleId that names a role with members returns that role's own key set, backed by the map;
     * any other roleId, or null, returns the union of all roles' members.
     */
    private Set<ReferenceDto<?>> getMembers(Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers, Integer roleId) {
        Set<ReferenceDto<?>> result = null;
        if (roleId != null && roleMembers.containsKey(roleId)) {
            result = roleMembers.get(roleId).keySet();
        } else {
            result = new HashSet<>(128);
            for (Map<ReferenceDto<?>, Integer> role: roleMembers.values()) {
                result.addAll(role.keySet());
            }
        }
        return result;
    }

    /**
	 * Open a popup to request membership on the given project.
	 *
	 * @param join if 'true' then this is a join request, if 'false' then your request will be to be taken off the project; if missing, a join
	 *        request is assumed
	 */
	@RequestMapping(value = "/proj/applyMembership.spr", method = RequestMethod.GET)
	public String applyForProjectMembership(HttpServletRequest request,
			@RequestParam("targetProjectId") Integer projectId,
			@RequestParam(value = "join", required = false) Boolean join,
			Model model) {
		final String referer = request.getHeader("referer");
		return applyForProjectMembership(request, projectId, join, referer, model);
	}

	/**
	 * Shows the join or leave popup. The page is rendered in every case; an unavailable project, a
	 * project that doesn't allow joining, or open joining without a default role only adds an
	 * error. join defaults to true.
	 */
	private String applyForProjectMembership(HttpServletRequest request, Integer projectId, Boolean join, final String referrer, Model model) {
		ProjectDto project = projectManager.findById(null, projectId);
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			GlobalMessages.getLocalMessages(request).error("error.project.closed");
		} else if (StringUtils.equalsIgnoreCase(project.getPropagation(), "A")
				|| StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
			if (project.getDefaultMemberRoleId() == null) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.join.role");
			}
		} else {
			GlobalMessages.getLocalMessages(request).error("error.project.cannot.join");
		}

		model.addAttribute("referrer", referrer);
		model.addAttribute("project", project);
		model.addAttribute("join", join != null ? join : true);
		return "/admin/project/applyMembership.jsp";
	}

	/**
	 * Processes the request to join a project.
	 *
	 * @param join if 'false' then the user leaves the project
	 * @param referrer address to go back to
	 * @param comment comment of the request, required
	 */
	@RequestMapping(value = "/proj/applyMembership.spr", method = RequestMethod.POST)
	public String submitProjectMembership(HttpServletRequest request,
			@RequestParam("targetProjectId") Integer projectId,
			@RequestParam(value = "join", required = false) Boolean join,
			@RequestParam(value = "referrer", required = false) String referrer,
			@RequestParam(value = "comment", required = false) String comment,
			Model model) {

		// Handles the join or leave popup submit. A comment is required even for leaving. Leaving
		// calls leaveProject and ignores its redirect; joining checks availability, propagation
		// and default role in that order, and each failure adds a message. Most paths end by
		// closing the popup.
		if (request.getParameter("_cancel") == null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			ProjectDto project = projectManager.findById(null, projectId);
			if (StringUtils.isEmpty(comment)) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.comment");
				return applyForProjectMembership(request, projectId, join, referrer, model);
			} else if (Boolean.FALSE.equals(join)) {
				// a request to leave the project
				leaveProject(request, projectId, referrer, comment, model);
			} else if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
				GlobalMessages.getLocalMessages(request).error("error.project.closed");
			} else if (!StringUtils.equalsIgnoreCase(project.getPropagation(), "A")
					&& !StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
				GlobalMessages.getLocalMessages(request).error("error.project.cannot.join");
			} else if (project.getDefaultMemberRoleId() == null) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.join.role");
			} else {
				try {
					ActionData options = new ActionData(request);
					options.setComment(StringUtils.trimToNull(comment));

					// With "*" the user joins at once with the default role, bypassing the
					// permission check, and is redirected to the project instead of closing the
					// popup.
					if (StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
						// auto join: the default member role is assigned at once
						options.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK));
						projectManager.setProjectMemberRoles(user, project, user, Collections.singletonList(project.getDefaultMemberRoleId()), options);
						projectManager.firePostJoinRequested(user, request, project, "Auto Join\n\n" + comment);
						return "redirect:" + project.getUrlLink();
					} else if (projectDao.getPendingProjectApplications(user).containsKey(project.getId())) {
						// a repeated request: the one sent before still waits for approval
						GlobalMessages.getLocalMessages(request).info("project.browser.join.request.pending.message");
					} else {
						// With "A" a new approval request is made only if none is pending for this
						// project; a repeated request only gets an info message.
						projectManager.addJoinRequestForApproval(user, project, options);
						GlobalMessages.getLocalMessages(request).info("project.browser.join.request.sent.message");
					}
				} catch (Exception ex) {
					GlobalMessages.getLocalMessages(request).warn(HtmlUtils.htmlEscape(ex.getMessage()));
				}
			}
		}

		// Close popup
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Accept or reject a project member's application for a given role.
	 *
	 * @param roleId application role
	 * @param memberTypeId type of the applicant, EntityCache.ARTIFACT_TYPE for a group, otherwise a user
	 * @param memberId application maker's id
	 * @param accept whether to accept the application ('true') or reject it ('false')
	 * @throws AccessRightsException if the user has no sufficient permissions
	 */
	@RequestMapping(value = "/proj/approveMembership.spr", method = RequestMethod.GET)
	public String approveProjectMembership(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("role_id") Integer roleId,
			@RequestParam(value = "member_type", required = false) Integer memberTypeId,
			@RequestParam("member_id") Integer memberId,
			@RequestParam("accept") boolean accept,
			Model model) throws AccessRightsException {

		// Shows the confirm page for accepting or rejecting an application. A member type equal to
		// ARTIFACT_TYPE means a group; anything else, including none, means a user. A referrer and
		// comment already in the model, from a failed POST, are kept.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", user != null ? user.getName() : "--"));
		}

		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		if (member == null) {
			throw new IllegalArgumentException("Illegal member specification");
		}
		ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
		if (projectRole == null) {
			throw new IllegalArgumentException("Illegal project role");
		}

		model.addAttribute("project", project);
		model.addAttribute("role", projectRole.getType());
		model.addAttribute("member", member);
		model.addAttribute("isGroup", (member instanceof UserGroup));
		model.addAttribute("accept", accept);
		if (!model.containsAttribute("referrer")) {
			model.addAttribute("referrer", request.getHeader("referer"));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}
		return "/admin/project/approveMembership.jsp";
	}

	/**
	 * Accept or reject a project member's application.
	 *
	 * @param roleId application role
	 * @param memberTypeId type of the application maker, EntityCache.ARTIFACT_TYPE for a group, otherwise a user
	 * @param memberId application maker's id
	 * @param referrer address to redirect back the user on commit
	 * @param comment a comment to put on the application in any case
	 * @throws AccessRightsException if the user has no sufficient permissions
	 */
	@RequestMapping(value = "/proj/approveMembership.spr", method = RequestMethod.POST)
	public String acceptProjectMembership(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("role_id") Integer roleId,
			@RequestParam(value = "member_type", required = false) Integer memberTypeId,
			@RequestParam("member_id") Integer memberId,
			@RequestParam("accept") boolean accept,
			@RequestParam(value = "referrer", required = false) String referrer,
			@RequestParam(value = "comment", required = false) String comment,
			Model model) throws AccessRightsException {
		// Acts only when the member's association for this role is in SUBMITTED state; otherwise
		// the popup just closes. Accepting sets the roles to the applied one plus those already
		// accepted, e.g. accepted {Dev} and pending {Tester} become {Dev, Tester}. Rejecting marks
		// the association REJECTED with the comment. Join events are fired only for users.
		if (request.getParameter("_cancel") == null) {

			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);

			ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", user != null ? user.getName() : "--"));
			}

			Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
			if (member == null) {
				throw new IllegalArgumentException("Illegal member specification");
			}
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole == null) {
				throw new IllegalArgumentException("Illegal project role");
			}

			ReferenceDto<?> memberRef = ProjectManager.getReference(member);
			Map<Integer, ArtifactDto> roleAssocs = (Map) projectManager.getProjectMemberAssociations(projectId, Collections.singletonList(memberRef)).get(memberRef);
			ArtifactDto application = roleAssocs != null ? roleAssocs.get(projectRole.getId()) : null;

			if (application != null && application.getStatus() != null && ProjectDao.MEMBERSHIP_SUBMITTED.equals(application.getStatus().getId())) {
				try {
					if (accept) {
						// the applied role plus the roles already accepted
						Set<Integer> roles = new TreeSet<Integer>();
						// Other pending or rejected applications are left out of the new role set.
						for (Map.Entry<Integer, ArtifactDto> roleAssoc: roleAssocs.entrySet()) {
							ArtifactDto assoc = roleAssoc.getValue();
							if (IdentifiableDto.equals(assoc, application) || (assoc.getStatus() != null && ProjectDao.MEMBERSHIP_ACCEPTED.equals(assoc.getStatus().getId()))) {
								roles.add(roleAssoc.getKey());
							}
						}
						projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData(comment, null, request));
						if (member instanceof UserDto) {
							projectManager.firePostJoinAccepted(user, request, project, comment, (UserDto) member);
						}
					} else {
						application = application.clone();
						application.setLastModifiedBy(user);
						application.setStatus(new ArtifactStatusDto(ProjectDao.MEMBERSHIP_REJECTED, null));
						application.setComment(StringUtils.trimToNull(comment));
						artifactDao.update(application, null);
						if (member instanceof UserDto) {
							projectManager.firePostJoinRejected(user, request, project, comment, (UserDto) member);
						}
					}
				} catch (Exception ex) {
					GlobalMessages.getLocalMessages(request).error(ex);

					model.addAttribute("comment", comment);
					model.addAttribute("referrer", referrer);
					return approveProjectMembership(request, projectId, roleId, memberTypeId, memberId, accept, model);
				}
			}
		}

		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Returns the view that closes the current popup window and goes back to the referrer URL.
	 * In case the referrer URL is empty, it goes back to the project members page, or to the browse projects page
	 * if there is no project.
	 *
	 * @param request
	 * @param referrer
	 * @param projectId
	 *
	 * @return
	 */
	public String closePopupAndGoBackToReferrerOrProject(HttpServletRequest request, String referrer, Integer projectId) {
		// The target is URL-encoded because it travels as a query parameter of the popup closing
		// page.
		String target = getBackURL(request, referrer, projectId);
		return "/menu/closeInlinePopup.jsp?targetURL=" + URLCoder.encode(target);
	}

	/**
	 * Calculate back URL.
	 *
	 * @param request {@link HttpServletRequest}
	 * @param referrer referrer URL parameter
	 * @param projectId project ID
	 * @return back URL
	 */
	private String getBackURL(HttpServletRequest request, String referrer, Integer projectId) {
		// The referrer goes through safeReferrerURL; a blank result falls back to the members
		// page, or to the project browser when there is no project.
		String target = ControllerUtils.safeReferrerURL(referrer, request);
		if (StringUtils.isBlank(target)) {
			target = (projectId == null) ? "/projects/browse.spr" : "/proj/members.spr?proj_id=" + projectId;
		}
		return target;
	}

	/**
	 * Object containing the values entered into the Add Member form.
	 *
	 */
	public static class AddMembersCommand {
		/**
		 * The list is prefilled with seven empty invitation forms in the constructor so the page
		 * can show seven rows.
		 */
		private List<SaasCommand> inviteUsers = new LazyList<SaasCommand>(new ArrayList<SaasCommand>(7), FactoryUtils.instantiateFactory(SaasCommand.class));
		private String comment = "";

		public AddMembersCommand() {
			// Create default "Invite User" forms
			int size = 7;
			while (inviteUsers.size() < size) {
				inviteUsers.add(new SaasCommand());
			}
		}

		public List<SaasCommand> getInviteUsers() {
			return inviteUsers;
		}


		public void setInviteUsers(List<SaasCommand> inviteUsers) {
			this.inviteUsers = inviteUsers;
		}


		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}


		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}





	}

	/**
	 * Renders the "Add Members" page where the project admin can assign roles to users and groups.
	 *
	 * @param request
	 * @param projectId
	 * @param roleId
	 * @param groupId
	 * @param referrer
	 * @param showParam
	 * @param command
	 * @param model
	 *
	 * @return
	 *
	 * @throws AccessRightsException If the current user does not have the permission to administer the project members.
	 */
	@RequestMapping(value = "/proj/addMembers.spr", method = RequestMethod.GET)
	public String showNewMembers(HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "role_id", required = false) Integer roleId,
	/* */@RequestParam(value = "groupId", required = false) Integer groupId,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */@RequestParam(value = "showParam", required = false) String showParam,
	/* */AddMembersCommand command,
	/* */Model model)
			throws AccessRightsException {

		// Builds the add-members popup. It collects existing members by type, offers groups only
		// with the userGroups license and account_role_view, and offers activated users who are
		// not yet members. A users-only list is used when groupId names a known group.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
					null,
					((user != null) ? user.getName() : "--")));
		}

		model.addAttribute("inviteOnly", saasManager.isSaasEnabled() && !saasManager.isSaasAdmin(user));

		final Set<Integer> existingMemberUserIds = new TreeSet<Integer>();
		final Set<Integer> existingMemberGroupIds = new TreeSet<Integer>();
		// Users not in the project's admin role don't get the "Project Admin" role offered.
		final Map<Integer, Map<ReferenceDto<?>, Integer>> rolesAndMembers = addRoleInfo(request.getLocale(), model,
				user, project, ProjectDao.MEMBERSHIP_ACCEPTED,
				!cache.isUserInProjectAdminRole(projectId));

		if ((rolesAndMembers != null) && (rolesAndMembers.size() > 0)) {
			for (final Map<ReferenceDto<?>, Integer> memberAssocs : rolesAndMembers.values()) {
				if ((memberAssocs != null) && (memberAssocs.size() > 0)) {
					for (final ReferenceDto<?> member : memberAssocs.keySet()) {
						if ((member != null) && (member.getId() != null)) {
							if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
								existingMemberUserIds.add(member.getId());
							} else {
								existingMemberGroupIds.add(member.getId());
							}
						}
					}
				}
			}
		}

		List<UserDto> users = null;
		List<UserGroup> groups;
		Map<Integer, Set<Integer>> groupMembers = Collections.emptyMap();
		if (userManager.getLicenseCode().isEnabled("userGroups") && cache.hasPermission(UserPermission.account_role_view)) {
			groups = userManager.getUserGroups();
			groupMembers = userDao.getGroupMembers(groups);
		} else {
			groups = Collections.emptyList();
		}

		if ((groups != null) && (groups.size() > 0)) {
			// Sort the groups by their localized names and count their members that are not yet project members.
			final Map<String, UserGroup> groupsByName = new TreeMap<String, UserGroup>(Collator.getInstance(request.getLocale()));
			final Map<Integer, Integer> groupMemberCounts = new HashMap<Integer, Integer>(groupMembers.size());
			// Group sizes shown here count only members not yet in the project, taken from a copy
			// so groupMembers stays intact.
			for (final UserGroup group : groups) {
				Set<Integer> members = groupMembers.get(group.getId());
				if ((members != null) && (members.size() > 0)) {
					members = new HashSet<Integer>(members);
					members.removeAll(existingMemberUserIds);
				}

				groupMemberCounts.put(group.getId(), (members != null) ? members.size() : 0);
				groupsByName.put(userManager.getText(request.getLocale(), "group." + group.getName() + ".label", group.getName()), group);
			}

			model.addAttribute("groups", groupsByName.values());
			model.addAttribute("groupMembers", groupMemberCounts);

			if (cache.hasPermission(UserPermission.account_role_view)) {
				final List<UserGroup> tempGroups = new ArrayList<UserGroup>(groupsByName.size());
				for (final UserGroup group : groupsByName.values()) {
					if (!existingMemberGroupIds.contains(group.getId())) {
						tempGroups.add(group);
					}
				}

				groups = tempGroups; // We don't need to offer groups that are already members!
			} else {
				groups = Collections.emptyList();
			}

			if ((groupId != null) && groupMembers.containsKey(groupId)) {
				users = userDao.findById(user, groupMembers.get(groupId));
			} else {
				users = userDao.findAll();
			}
		} else {
			users = userDao.findAll();
		}


		// Only activated users can be added to the project roles!
		if (users.size() > 0) {
			final Iterator<UserDto> it = users.iterator();
			while (it.hasNext()) {
				final UserDto candidate = it.next();
				if (!candidate.isActivated() || existingMemberUserIds.contains(candidate.getId())) {
					it.remove();
				}
			}
			if (users.size() > 1) {
				Collections.sort(users, new UserComparator());
			}
		}


		final Map<String, String> candidates = new LinkedHashMap<String, String>(users.size());
		final Map<String, String> groupCandidates = new LinkedHashMap<String, String>(groups.size());
		for (final UserGroup group : groups) {
			final Set<Integer> members = groupMembers.get(group.getId());
			// Candidate keys carry a type prefix, "5-" for groups and "1-" for users, and
			// addNewMembers decodes them with decodeInterwikiLink. A group label shows the full
			// member count, e.g. "Testers (12)".
			groupCandidates.put("5-" + group.getId(), userManager.getText(request.getLocale(), "group." + group.getName() + ".label", group.getName()) + " (" + ((members != null) ? members.size() : 0) + ")");
		}
		for (final UserDto candidate : users) {
			final String realName = candidate.getRealName();
			candidates.put("1-" + candidate.getId(), ((realName != null) ? (candidate.getName() + " - " + realName) : candidate.getName()));
		}

		model.addAttribute("project", project);
		model.addAttribute("roleId", roleId);
		model.addAttribute("groupId", groupId);
		model.addAttribute("referrer", StringUtils.defaultString(referrer, request.getHeader("referer")));
		model.addAttribute("groupCandidates", groupCandidates);
		model.addAttribute("showParam", showParam);
		if (candidates.size() >= 0) {
			model.addAttribute("tooManyCandidates", Boolean.TRUE);
		} else {
			model.addAttribute("candidates", candidates.entrySet());
		}

		if (cache.hasPermission(UserPermission.account_role_view)) {
			model.addAttribute("hasGroupViewPermission", Boolean.TRUE);
		}

		if (roleId != null) {
			model.addAttribute("selectedRoles", Collections.singletonMap(roleId, Boolean.TRUE));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}
		model.addAttribute("command", command);
		// When registration is set to "sysadmin", only users with account_admin may create
		// accounts from this page.
		final boolean canCreateNewAccount = !"sysadmin".equals(Config.getRegistration()) || cache.hasPermission(UserPermission.account_admin);
		model.addAttribute("canCreateNewAccount", canCreateNewAccount);
		pupulateLdapProperties(model, request);

		return "/admin/project/addOrInviteMembers.jsp";
	}

	/**
	 * Processes the submitted "Add Members" form: assigns the selected roles to the selected users and groups,
	 * or invites the entered users in SaaS mode.
	 *
	 * @param request
	 * @param projectId
	 * @param memberIds project's members (user or group) references
	 * @param roleIds role IDs
	 * @param groupId user group ID
	 * @param filter
	 * @param referrer
	 * @param showParam
	 * @param command
	 * @param model
	 *
	 * @return
	 *
	 * @throws AccessRightsException If the current user does not have the permission to administer the project members.
	 */
	@RequestMapping(value = "/proj/addMembers.spr", method = RequestMethod.POST)
	public String addNewMembers(HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member", required = false) String[] memberIds,
	/* */@RequestParam(value = "role_id", required = false) String[] roleIds,
	/* */@RequestParam(value = "groupId", required = false) Integer groupId,
	/* */@RequestParam(value = "filter", required = false) String filter,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */@RequestParam(value = "showParam", required = false) String showParam,
	/* */AddMembersCommand command,
	/* */Model model)
			throws AccessRightsException {

		// Assigns the chosen roles to members. At least one role is required. In SaaS mode, for
		// non-admins, users are invited from the forms; otherwise the posted member keys are
		// decoded into users and groups. The form is shown again with its choices kept when roles
		// or members are missing or saving fails.
		if (request.getParameter("_cancel") == null) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final EntityCache cache = EntityCache.getInstance(user);
			final ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
						null,
						((user != null) ? user.getName() : "--")));
			}

			String comment = command.getComment();
			// A comment equal to the placeholder tooltip text counts as no comment.
			if ((comment != null) && StringUtils.equalsIgnoreCase(comment, projectManager.getText(request, "project.newMember.comment.tooltip", ""))) {
				comment = null;
			}
			final Set<Integer> roles = PersistenceUtils.grabIdSet((Collection<?>) ((roleIds != null) ? Arrays.asList(roleIds) : null));
			final GlobalMessages localMessages = GlobalMessages.getLocalMessages(request);
			if ((roles == null) || roles.isEmpty()) {
				localMessages.error(projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
				storeForm(memberIds, roles, command, model);
				return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
			}

			final Map<Principal, Set<Integer>> membersAndRoles = new HashMap<Principal, Set<Integer>>(20);
			List<UserDto> invited = null;
			// Invitations are sent before the empty-member check below, and each invited user
			// receives the selected roles.
			if (saasManager.isSaasEnabled() && !saasManager.isSaasAdmin(user)) {
				invited = saasManager.inviteUsers(user, project, command.getInviteUsers().toArray(new SaasCommand[0]), comment, request);
				for (final UserDto invitedUser : invited) {
					membersAndRoles.put(invitedUser, roles);
				}
			} else {
				if ((memberIds != null) && (memberIds.length > 0)) {
					for (final String memberId : memberIds) {
						final ReferenceDto<?> memberRef = entityReferenceResolver.decodeInterwikiLink(memberId);
						if ((memberRef != null) && (memberRef.getId() != null)) {
							final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberRef.getTypeId()) ? userManager.getUserGroup(memberRef.getId()) : cache.getUser(memberRef.getId());
							if (member != null) {
								membersAndRoles.put(member, roles);
							}
						}
					}
				}
			}
			if (membersAndRoles.isEmpty()) {
				localMessages.error(projectManager.getText(request, "project.members.required", "There must be at least one project member selected"));
				storeForm(memberIds, roles, command, model);
				return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
			} else if (localMessages.isEmpty()) {
				try {
					// Saving happens only if no local message has been recorded so far in this
					// request.
					projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(comment, null, request));
				} catch (Exception ex) {
					localMessages.error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
					storeForm(memberIds, roles, command, model);
					return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
				}
			}
			// After a successful save the invited addresses are listed, comma-separated, in one
			// info message.
			if ((invited != null) && !invited.isEmpty()) {
				final StringBuffer emails = new StringBuffer(100);
				for (final UserDto invitedUser : invited) {
					if (emails.length() > 0) {
						emails.append(", ");
					}
					emails.append(invitedUser.getEmail());
				}
				GlobalMessages.getInstance(request).info("project.newMember.invite.successfully.invited", emails.toString());
			}
		}
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Stores form values
	 * 
	 * @param memberIds
	 * @param roles
	 * @param command
	 * @param model
	 */
	private void storeForm(final String[] memberIds, final Set<Integer> roles, AddMembersCommand command, Model model) {
		// Keeps the chosen roles and members as lookup maps so the page shown again can keep them
		// checked.
		populateSelectedRoles(roles, model);
		if ((memberIds != null) && (memberIds.length > 0)) {
			final Map<String, Boolean> selectedMembers = new HashMap<String, Boolean>(memberIds.length);
			for (final String memberId : memberIds) {
				if (memberId != null) {
					selectedMembers.put(memberId, Boolean.TRUE);
				}
			}
			model.addAttribute("selectedMembers", selectedMembers);
		}
		model.addAttribute("command", command);
	}

	/**
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member ID
	 * @param isReadOnly whether the roles are shown read-only
	 * @param model model
	 * @return view name
	 * @throws AccessRightsException in case of access rights condition
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/editMemberRoles.spr", method = RequestMethod.GET)
	public String showMemberRoles(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam(value = "isReadOnly", required = false) boolean isReadOnly,
	/* */Model model)
			throws AccessRightsException {
		// Shows a member's roles. Both members_view and member_role_view are passed to one
		// hasPermission call. Roles are sorted by localized name with a Collator, so two roles
		// with the same label keep only one entry. Editing additionally requires members_admin and
		// a request that isn't read-only.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_view, ProjectPermission.member_role_view)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
					null,
					((user != null) ? user.getName() : "--")));
		}

		final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		if (member == null) {
			throw new IllegalArgumentException("Illegal member specification");
		}
		final Map<String, RoleDto> roles = new TreeMap<String, RoleDto>(Collator.getInstance(request.getLocale()));
		for (final RoleDto role : projectManager.getDefinedRoles(projectId)) {
			roles.put(projectManager.getText(request.getLocale(), "role." + role.getName() + ".label", role.getName()), role);
		}

		final ReferenceDto<ReferableDto> memberRef = new ReferenceDto<ReferableDto>(memberTypeId, memberId);
		final Map<Integer, ArtifactDto> memberRoles = (Map) (projectManager.getProjectMemberAssociations(projectId, Collections.singletonList(memberRef))).get(memberRef);

		model.addAttribute("project", project);
		model.addAttribute("roles", new ArrayList<RoleDto>(roles.values()));
		model.addAttribute("member", member);
		model.addAttribute("memberRoles", memberRoles);
		model.addAttribute("isGroup", Boolean.valueOf(member instanceof UserGroup));
		model.addAttribute("canEdit", Boolean.valueOf(!isReadOnly && cache.hasPermission(project, ProjectPermission.members_admin)));
		model.addAttribute("isAdmin", Boolean.valueOf(cache.isProjectAdmin(projectId)));
		model.addAttribute("hasAdminRole", Boolean.valueOf(cache.isUserInProjectAdminRole(projectId)));
		if (!model.containsAttribute("referrer")) {
			model.addAttribute("referrer", request.getHeader("referer"));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}

		return "/admin/project/memberRoles.jsp";
	}

	/**
	 * Renders the history of a member's role association as HTML.
	 *
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member ID
	 * @param roleId role ID
	 * @return view containing the rendered history, or empty content
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/admin/memberHistory.spr", method = RequestMethod.GET)
	public JsonView getMemberHistory(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam("role_id") Integer roleId) {
		// Renders the history of one member's role association as HTML inside a JsonView; without
		// members_admin or without such an association the body is empty.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		String result = "";
		if (cache.hasPermission(project, ProjectPermission.members_admin)) {
			final ReferenceDto<ReferableDto> member = new ReferenceDto<ReferableDto>(memberTypeId, memberId);
			final Map<Integer, Integer> roles = (Map) (projectDao.getProjectMemberAssociations(projectId, Collections.singletonList(member))).get(member);
			final Integer attrId = (roles != null) ? roles.get(roleId) : null;
			if (attrId != null) {
				final List<ArtifactDto> history = artifactDao.getRevisionHistory(null, attrId, null, null).getList();
				request.setAttribute("history", history);
				result = ControllerUtils.renderJSP(request, "/admin/project/memberHistory.jsp");
			}
		}

		final JsonView view = new JsonView(result);
		view.setContentType("text/html");
		return view;
	}

	/**
	 * Sets the association between a member (user or group) and the selected roles
	 *
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member Id
	 * @param roleId array of selected role Id
	 * @param comment change comment
	 * @param referrer referrer URL
	 * @param model model
	 * @return view name
	 * @throws AccessRightsException in case of access rights condition
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/setMemberRoles.spr", method = RequestMethod.POST)
	public String setMemberRoles(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam(value = "role_id", required = false) String[] roleId,
	/* */@RequestParam(value = "comment", required = false) String comment,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */Model model)
			throws AccessRightsException {
		// Replaces a member's roles with the checked ones; none checked passes an empty list. An
		// AccessRightsException wrapped as the cause is shown directly, and any failure shows the
		// role page again with the comment and referrer kept.
		if (request.getParameter("_cancel") == null) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final EntityCache cache = EntityCache.getInstance(user);
			final ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
						null,
						((user != null) ? user.getName() : "--")));
			}

			try {
				final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
				final List<String> roles = (roleId != null) ? Arrays.asList(roleId) : Collections.EMPTY_LIST;
				projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData(comment, null, request));
			} catch (Exception ex) {
				if ((ex.getCause() != null) && (ex.getCause() instanceof AccessRightsException)) {
					GlobalMessages.getLocalMessages(request).error(ex.getCause());
				} else {
					GlobalMessages.getLocalMessages(request).error(ex);
				}
				model.addAttribute("comment", comment);
				model.addAttribute("referrer", referrer);
				return showMemberRoles(request, projectId, memberTypeId, memberId, false, model);
			}
		}
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Set member roles in a project
	 *
	 * @return success=true/false
	 */
	@RequestMapping(value = "/ajax/proj/setMemberRole.spr", method = RequestMethod.POST)
	public JsonView setMemberRoleAjax(HttpServletRequest request,
									  @RequestParam("proj_id") Integer projectId,
									  @RequestParam(value = "member_type", required=false) Integer memberTypeId,
									  @RequestParam("member_id") Integer memberId,
									  @RequestParam("role_ids") String roleIds[]) {
		// AJAX variant returning {"success":true} or {"success":false}. A missing members_admin
		// permission gives false without a message; a wrapped AccessRightsException adds its
		// message.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			return new JsonView("{\"success\":false}");
		}
		try {
			Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
			List<String> roles = roleIds != null ? Arrays.asList(roleIds) : Collections.EMPTY_LIST;
			projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData<>(null, null, request));
		} catch (Exception ex) {
			if (ex.getCause() != null && ex.getCause() instanceof AccessRightsException) {
				return getAccessRightJsonView(ex);
			}
	        return new JsonView("{\"success\":false}");
	    }
		return new JsonView("{\"success\":true}");
	}

	private JsonView getAccessRightJsonView(Exception ex){
		// The message is JSON-quoted so quotes and control characters can't break the literal,
		// e.g. He said "no" becomes He said \"no\". A null message becomes the text "null".
		String message = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(ex.getCause().getMessage())));
		return new JsonView("{\"success\":false, \"message\": \"" + message + "\"}");
	}

	/**
	 * Remove a member from a project
	 *
	 * @return return to back to the "proj/members" page
	 */
	@RequestMapping(value = "/proj/removeMember.spr", method = RequestMethod.GET)
	public String removeMember(HttpServletRequest request,
							   @RequestParam("proj_id") Integer projectId,
							   @RequestParam(value = "member_type", required = false) Integer memberTypeId,
							   @RequestParam("member_id") Integer memberId, Model model) throws AccessRightsException {
		// Removes a member by setting its roles to null. This handler checks no permission itself;
		// an AccessRightsException from the manager is rethrown after being added as a message,
		// and other failures only add the message.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		try {
			projectManager.setProjectMemberRoles(user, project, member, null, new ActionData<Object>(request));
		} catch (Exception ex) {
			GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
			if (ex instanceof AccessRightsException) {
				throw (AccessRightsException)ex;
			}
		}
		return "redirect:" + StringUtils.defaultIfEmpty(request.getHeader("referer"), "/proj/members.spr?proj_id=" + projectId);
	}

	/**
	 * Remove a member from a project
	 *
	 * @return success=true/false
	 */
	@RequestMapping(value = "/ajax/proj/removeMember.spr", method = RequestMethod.POST)
	public JsonView removeMemberAjax(HttpServletRequest request,
									 @RequestParam("proj_id") Integer projectId,
									 @RequestParam(value = "member_type", required = false) Integer memberTypeId,
									 @RequestParam("member_id") Integer memberId) {
		// AJAX removal with the same JSON replies as setMemberRoleAjax.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		try {
			projectManager.setProjectMemberRoles(user, project, member, null, new ActionData<Object>(request));
		} catch (Exception ex) {
			if (ex.getCause() != null && ex.getCause() instanceof AccessRightsException) {
				return getAccessRightJsonView(ex);
			}
			return new JsonView("{\"success\":false}");
		}
		return new JsonView("{\"success\":true}");
	}

	/**
	 * Leave a project
	 * @return redirect back to the given URL
	 */
	@RequestMapping(value = "/proj/leaveProject.spr", method = RequestMethod.POST)
	public String leaveProject(HttpServletRequest request,
							   @RequestParam("proj_id") Integer projectId,
							   @RequestParam(value = "referrer", required = false) String referrer,
							   @RequestParam(value = "comment", required = false) String comment,
							   Model model) {
		// Removes the current user from the project, bypassing the permission check so a member
		// may leave without admin rights. The redirect uses the checked referrer, or the project
		// browser when it is blank.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		ActionData<Set<ProjectManager.ActionOptions>> options = new ActionData<>(request);
		options.setComment(StringUtils.trimToNull(comment));
		options.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK));
		try {
			projectManager.setProjectMemberRoles(user, project, user, null, options);
		}catch (Exception ex){
			GlobalMessages.getLocalMessages(request).error(ex);
		}
		return "redirect:" + getBackURL(request, referrer, null);
	}

	/**
	 * Show a list of baseline for the given project
	 *
	 * @return the JSP to show all baselines of a project
	 */
	@RequestMapping(value = "/proj/baselines.spr", method = RequestMethod.GET)
	public String showProjectBaselines(HttpServletRequest request,
									   HttpServletResponse response,
									   @RequestParam(value = "proj_id", required = false) Integer projectId,
									   @RequestParam(value = "create_new_baseline", required = false)boolean createNewBaseline,
									   @RequestParam(value = "compare_with", required = false) Integer compareWith,
									   @RequestParam(value = "baseline1", required = false) Integer baseline1,
									   @RequestParam(value = "baseline2", required = false) Integer baseline2,
									   @RequestParam(value = "baselineFilterType", required = false) String baselineFilterTypeAsString,
									   @RequestParam(value = "artifactType", required = false) Integer artifactType,
									   Model model,
									   Locale locale) {
		// A baseline filter is validated before translation. No filter, ALL or ARTIFACT_BASELINE
		// lists baselines through findBaselineTagsByTypeId with the optional artifact type; other
		// filters list project baselines. Without proj_id the session's current project is used.
		BaselineFilterType baselineFilterType = null;
		if (baselineFilterTypeAsString != null) {
			baselineFilterTypeValidator.validate(request, response, baselineFilterTypeAsString);
			baselineFilterType = baselineFilterTypeValidator.translate(baselineFilterTypeAsString);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectId != null ? projectManager.findById(user, projectId):  ControllerUtils.getCurrentProject(request);
      List<ArtifactDto> baselines = (baselineFilterType == null || baselineFilterType.equals(BaselineFilterType.ALL) || baselineFilterType.equals(BaselineFilterType.ARTIFACT_BASELINE))
			? artifactManager.findBaselineTagsByTypeId(request, user, project, artifactType) : artifactManager.findProjectBaselineTags(request, user, project);

		model.addAttribute("user", user);
		model.addAttribute("locale", locale);

		// baselines and completedBaselines get separate wrapped lists built from the same
		// baselines.
		model.addAttribute("baselines", ArtifactRevision.wrap(baselines));
		model.addAttribute("completedBaselines", ArtifactRevision.wrap(baselines));

		model.addAttribute("createNewBaseline", Boolean.valueOf(createNewBaseline));
		model.addAttribute("isBaselineCreationRunning", Boolean.FALSE);

		model.addAttribute("compareWith", compareWith);
		model.addAttribute("baseline1", baseline1);
		model.addAttribute("baseline2", baseline2);
		model.addAttribute("isComparisonPage", Boolean.valueOf(baseline1 != null && baseline2 != null));
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));

		return "/admin/project/baselines.jsp";
	}

	/**
	 * Show a list of baseline for the given project
	 *
	 * @return the JSP to show all baselines of a project
	 */
	@RequestMapping(value = "/proj/ajax/baselines.spr", method = RequestMethod.GET)
	public String showProjectBaselineSelector(HttpServletRequest request,
												@RequestParam(value = "proj_id", required = false) Integer projectId,
												@RequestParam(value = "baseline_param_name", required = false) String baselineParamName,
												@RequestParam(value = "selection_side", required = false) String selectionSide,
												Model model,
												Locale locale) {
		// Without proj_id the session's current project is used, and every baseline tag of the
		// project is offered for selection.
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectId != null ? projectManager.findById(user, projectId):  ControllerUtils.getCurrentProject(request);
		List<ArtifactDto> baselines = artifactManager.findBaselineTags(request, user, project, null);

		model.addAttribute("user", user);
		model.addAttribute("locale", locale);
		model.addAttribute("project", project);
		model.addAttribute("baselines", baselines);
		model.addAttribute("completedBaselines", baselines);
		model.addAttribute("baselineParamName", baselineParamName);
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));
		if (selectionSide != null) {
			model.addAttribute("selectionSide",selectionSide);
		}
		return "/admin/project/selectDefaultBaseline.jsp";
	}

	/**
	 * Set the default baseline for the given session
	 *
	 * @return success=true, if the baseline was set for the given session
	 */
	@RequestMapping(value = "/proj/ajax/default/baseline.spr", method = RequestMethod.POST)
	public JsonView setDefaultBaselineForSession(HttpServletRequest request,
												 @RequestParam(value = "baseline_id", required = false) Integer baselineId) {
		// Stores the chosen baseline id in the HTTP session under DEFAULT_BASELINE_KEY. Any
		// failure, or an artifact that doesn't qualify, returns {"success":false} and leaves the
		// session as it was.
		UserDto user = ControllerUtils.getCurrentUser(request);
		JsonView result = new JsonView("{\"success\":false}");
		try {
			ArtifactDto baseline = artifactManager.findById(user, baselineId);
			// only artifacts of type 12 are accepted as default baseline
			if (baseline != null && baseline.isA(12)) {
				request.getSession().setAttribute(DefaultBaselineKey.DEFAULT_BASELINE_KEY.getName(), baselineId);
				result = new JsonView("{\"success\":true}");
			}
		}
		catch (Exception ex) {
			result = new JsonView("{\"success\":false}");
		}

		return result;
	}

	/**
	 * Grant the given {@link ProjectRole} principal on the given project.
	 */
	protected void grantProjectRole(final HttpServletRequest request, final ProjectRole projectRole, Principal principal, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Grants through the manager on behalf of the current user, with the optional comment as
		// history text.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();

		projectManager.grantProjectRole(user, project, role, principal, new ActionData<>(comment, "", request));
	}

	/**
	 * Revoke the given {@link ProjectRole} principal on the given project.
	 */
	protected void revokeProjectRole(final HttpServletRequest request, final ProjectRole projectRole, Principal principal, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Revokes through the manager on behalf of the current user, with the optional comment as
		// history text.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();
		
		projectManager.revokeProjectRole(user, project, role, principal, new ActionData<>(comment, "", request));
	}

	/**
	 * Builds the editor configuration for a project reference filter: qualifiers as localized
	 * label and value pairs sorted with a Collator, project permissions as id, name and tooltip,
	 * and the projects as read-only named entries. Permissions of other kinds are skipped.
	 * getProjectReferenceFilters reads back the shape produced here.
	 */
	protected Map<String, Object> getProjectReferenceConfig(final Locale locale, final Set<ProjectDto> projects, final Set<EntityPermission> permissions, final Set<String> qualifiers) {
		List<LabelValueBean> qualifierList = Collections.emptyList();
		if (qualifiers != null && qualifiers.size() > 0) {
			qualifierList = new ArrayList<LabelValueBean>(qualifiers.size());
			
			for (String qualifier : qualifiers) {
				qualifierList.add(new LabelValueBean(projectManager.getText(locale, "project.category." + qualifier + ".label", qualifier), qualifier));
			}
			
			if (qualifierList.size() > 1) {
				Collections.sort(qualifierList, new Comparator<LabelValueBean>() {
					Collator collator = Collator.getInstance(locale);
						
					@Override
					public int compare(final LabelValueBean category1, final LabelValueBean category2) {
						return this.collator.compare(category1.getLabel(), category2.getLabel());
					}
				});
			}
		}
		
		List<Map<String, Object>> permissionList = Collections.emptyList();
		if (permissions != null && permissions.size() > 0) {
			permissionList = new ArrayList<Map<String, Object>>(permissions.size());
			
			for (EntityPermission permission : permissions) {
				if (permission instanceof ProjectPermission) {
					final Map<String, Object> permissionInfo = new HashMap<String, Object>(4);
					permissionInfo.put("id", permission.bit());
					permissionInfo.put("name", projectManager.getText(locale, "permission." + permission.name() + ".label", permission.name()));
					permissionInfo.put("title", projectManager.getText(locale, "permission." + permission.name() + ".tooltip", ""));
					permissionList.add(permissionInfo);
				}
			}
		}
		
		List<NamedDto> projectList = Collections.emptyList();
		if (projects != null && projects.size() > 0) {
			projectList = new ArrayList<NamedDto>(projects.size());
			
			for (ProjectDto project : projects) {
				projectList.add(new ReadOnlyNamedDto(project));
			}
		}
		
		Map<String, Object> config = new HashMap<String, Object>(4);
		config.put("qualifiers", qualifierList);
		config.put("permissions", permissionList);
		config.put("projects", projectList);
		return config;
	}

	/**
	 * Turns an editor configuration into reference filters. Permission ids are ORed and decoded
	 * into permission names, then category values are added as normalized keys. If projects are
	 * listed, the result holds one filter with the joined qualifiers, if any, plus one filter per
	 * project id above 0. Without projects it is a single filter, and a null config gives a single
	 * unrestricted project filter.
	 */
	protected Collection<? extends ReferenceFilterDto> getProjectReferenceFilters(final Locale locale, final JsonNode config) {
		List<ReferenceFilterDto> references = Collections.emptyList();
			
		if (config != null) {
			final Set<String> qualifiers = new LinkedHashSet<String>();
			final JsonNode permissions = config.get("permissions");
			if (permissions != null && permissions.isArray() && permissions.size() > 0) {
				long bitmask = 0L;
				for (final Iterator<JsonNode> it = permissions.iterator(); it.hasNext();) {
					final JsonNode permission = it.next();
					if (permission != null && permission.has("id")) {
						bitmask |= permission.get("id").asInt();
					}
				}
				
				for (ProjectPermission permission : EnumSetHandler.decode(ProjectPermission.class, bitmask)) {
					qualifiers.add(permission.name());
				}
			}
			final JsonNode qualifiers_ = config.get("qualifiers");
			if (qualifiers_ != null && qualifiers_.isArray() && qualifiers_.size() > 0) {
				for (final Iterator<JsonNode> it = qualifiers_.iterator(); it.hasNext();) {
					final JsonNode qualifier = it.next();
					if (qualifier != null && qualifier.has("value")) {
						final String category = normalizeCategory(locale, qualifier.get("value").asText());
						if (category != null) {
							qualifiers.add(category);
						}
					}
				}
			}
		
			final JsonNode projects = config.get("projects");
			if (projects != null && projects.isArray() && projects.size() > 0) {
				// E.g. {"qualifiers":[{"value":"Scrum"}],"projects":[{"id":12},{"id":0}]} gives a
				// filter named "Scrum" and a project filter for 12; id 0 is skipped.
				references = new ArrayList<ReferenceFilterDto>((qualifiers.size() > 0 ? 1 : 0) + projects.size());
				if (qualifiers.size() > 0) {
					references.add(new ReferenceFilterDto(null, StringUtils.join(qualifiers, ","), EntityCache.PROJECT_TYPE, null, null));
				}
				for (final Iterator<JsonNode> it = projects.iterator(); it.hasNext();) {
					final JsonNode project = it.next();
					if (project != null && project.has("id")) {
						final int projId = project.get("id").asInt(); 
						if (projId > 0) {
							references.add(new ReferenceFilterDto(null, null, EntityCache.PROJECT_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, Integer.valueOf(projId)), null));
						}
					}
				}
			} else {
				references = Collections.singletonList(new ReferenceFilterDto(null, (qualifiers.isEmpty() ? null : StringUtils.join(qualifiers, ",")), EntityCache.PROJECT_TYPE, null, null));
			}
		} else {
			references = Collections.singletonList(new ReferenceFilterDto(null, null, EntityCache.PROJECT_TYPE, null, null));
		}
		
		return references;
	}

	/**
	 * Describes the project's members for the member filter editor. A role is marked selected when
	 * qualifiers contain its id as a string, e.g. "3". Permission entries are built as in
	 * getProjectReferenceConfig.
	 */
	protected Map<String, Object> getProjectMembersConfig(final HttpServletRequest request, final ProjectDto project, final Set<EntityPermission> permissions, final Set<String> qualifiers) {
		List<Map<String, Object>> roleList = Collections.emptyList();
		final List<RoleDto> roles = getDefinedRoles(request, project.getId());
		if (roles != null && roles.size() > 0) {
			roleList = new ArrayList<Map<String, Object>>(roles.size());
			
			for (RoleDto role : roles) {
				final Map<String, Object> roleInfo = new HashMap<String, Object>(4);
				roleInfo.put("id", role.getId());
				roleInfo.put("name", role.getName());
				roleInfo.put("description", role.getDescription());
				roleInfo.put("selected", (qualifiers != null && qualifiers.contains(role.getId().toString())));
				roleList.add(roleInfo);
			}
		}
		
		List<Map<String, Object>> permissionList = Collections.emptyList();
		if (permissions != null && permissions.size() > 0) {
			permissionList = new ArrayList<Map<String, Object>>(permissions.size());
			
			for (EntityPermission permission : permissions) {
				if (permission instanceof ProjectPermission) {
					final Map<String, Object> permissionInfo = new HashMap<String, Object>(4);
					permissionInfo.put("id", permission.bit());
					permissionInfo.put("name", projectManager.getText(request, "permission." + permission.name() + ".label", permission.name()));
					permissionInfo.put("title", projectManager.getText(request, "permission." + permission.name() + ".tooltip", ""));
					permissionList.add(permissionInfo);
				}
			}
		}
		
		final Map<String, Object> memberConfig = new HashMap<String, Object>(8);
		memberConfig.put("id", project.getId());
		memberConfig.put("name", project.getName());
		memberConfig.put("roles", roleList);
		memberConfig.put("permissions", permissionList);
		return memberConfig;
	}

	/**
	 * Builds a user filter scoped to the project node's id, named by the selected role ids
	 * followed by the decoded permission names, e.g. roles
	 * [{"id":3,"selected":true},{"id":4,"selected":false}] give "3". A node without id gives null.
	 */
	protected ReferenceFilterDto getProjectMembersFilter(final Locale locale, final JsonNode project) {
		ReferenceFilterDto projectMembersReference = null;
		
		if (project != null && project.has("id")) {
			projectMembersReference = new ReferenceFilterDto(null, null, EntityCache.USER_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, Integer.valueOf(project.get("id").asInt())), null);
			
			final Set<String> qualifiers = new LinkedHashSet<String>();
			final JsonNode roles = project.get("roles");
			if (roles != null && roles.isArray() && roles.size() > 0) {
				for (final Iterator<JsonNode> it = roles.iterator(); it.hasNext();) {
					final JsonNode role = it.next();
					if (role != null && role.has("id") && role.has("selected") && role.get("selected").asBoolean()) {
						qualifiers.add(role.get("id").asText());
					}
				}
			}
			
			final JsonNode permissions = project.get("permissions");
			if (permissions != null && permissions.isArray() && permissions.size() > 0) {
				long bitmask = 0L;
				for (final Iterator<JsonNode> it = permissions.iterator(); it.hasNext();) {
					final JsonNode permission = it.next();
					if (permission != null && permission.has("id")) {
						bitmask |= permission.get("id").asInt();
					}
				}
				
				for (ProjectPermission permission : EnumSetHandler.decode(ProjectPermission.class, bitmask)) {
					qualifiers.add(permission.name());
				}
			}
			
			if (qualifiers.size() > 0) {
				projectMembersReference.setName(StringUtils.join(qualifiers, ","));
			}
		}
		
		return projectMembersReference;
	}

    @RequestMapping(value = "/ajax/proj/ldapMembers.spr", method = RequestMethod.POST)
    public String findLdapUsers(HttpServletRequest request, Model model, Locale locale, @RequestParam(value="filterParam", required=true) String filterParam) {
        // Searches LDAP with the posted filter and renders the result list together with the LDAP
        // settings and the license count.
        UserDto user = ControllerUtils.getCurrentUser(request);
        model.addAttribute("user", user);
        model.addAttribute("locale", locale);

        model.addAttribute("ldapUsers", ldapManager.findUsers(filterParam));
        pupulateLdapProperties(model, request);

        return "/admin/project/ldapMembers.jsp";
    }

    /**
     * Adds LDAP users to the project. Checks run in order: the project is usable, a role is
     * chosen, users are chosen, licenses suffice. Each failure shows the add-members page with
     * ldapErrorMessage. Accounts are then created, the roles set, and notifications sent when
     * asked.
     */
    @RequestMapping(value = "/proj/addLdapMembers.spr", method = RequestMethod.POST)
    public String addLdapMembers(HttpServletRequest request, Model model, @ModelAttribute("selectedLdapUsersModel") AddLdapMembersCommand ldapUserSelection, Locale locale) throws AccessRightsException {
        model.addAttribute("selectedTabId", "inviteLdapMembers");

        model.addAttribute("notificationComment", ldapUserSelection.getNotificationComment());
        model.addAttribute("notificationEnabled", ldapUserSelection.getNotificationEnabled());
        UserDto user = ControllerUtils.getCurrentUser(request);
        EntityCache cache = EntityCache.getInstance(user);
        ProjectDto project = cache.getProject(ldapUserSelection.getProjectId());
        if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "error.project.closed", null));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }
        if (ldapUserSelection.getRoleId() == null || ldapUserSelection.getRoleId().isEmpty()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }
        populateSelectedRoles(ldapUserSelection.getRoleId(), model);

        if (ldapUserSelection.getUserSelected() == null || ldapUserSelection.getUserSelected().isEmpty()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "project.members.required", "There must be at least one project member selected"));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        //check for insufficient licenses
        int newUserCount = 0;
        // Only names without an existing account need a new license.
        for (String username : ldapUserSelection.getUserSelected()) {
            UserDto existing = userDao.findByName(username);
            if (existing == null) {
                newUserCount++;
            }
        }
        int availableNamedLicenseNumber = getAvailableNamedLicenseNumber(request);
        // The license limit is enforced only when the count is above 0; -1 (a floating license)
        // and 0 both skip it. E.g. 3 new users with 2 licenses left is refused.
        if (availableNamedLicenseNumber > 0 && newUserCount > availableNamedLicenseNumber) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "project.newMember.invite.licaense.error", null, newUserCount, availableNamedLicenseNumber));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        List<UserDto> users = ldapManager.createUsers(request, ldapUserSelection.getProjectId(), ldapUserSelection.getUserSelected());
        boolean sendNotification = ldapUserSelection.getNotificationEnabled() == null ? false : ldapUserSelection.getNotificationEnabled();
        Map<Principal, List<Integer>> membersAndRoles = new HashMap<Principal, List<Integer>>(20);
        for (UserDto userDto : users) {
            membersAndRoles.put(userDto, ldapUserSelection.getRoleId());
        }
        try {
            projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(null, null, request));
            if(sendNotification) {
                for (UserDto userDto : users) {
                    sendNotificationEmail(request, null, userDto, project, user, ldapUserSelection.getNotificationComment());
                }
            }
        } catch(Exception ex) {
            model.addAttribute("ldapErrorMessage", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        // A blank referer leaves the popup with an empty target URL.
        return "/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(ldapUserSelection.getReferer()) ? URLCoder.encode(ldapUserSelection.getReferer()) : "");
    }

    /**
     * Turns role ids into a checked-role lookup for the page; null or empty ids add nothing.
     */
    private void populateSelectedRoles(Collection<Integer> roleIds, Model model) {
        if(roleIds != null && roleIds.size() > 0) {
            Map<Integer, Boolean> selectedRoles = new HashMap<Integer, Boolean>(roleIds.size());
            for (Integer role : roleIds) {
                selectedRoles.put(role, Boolean.TRUE);
            }
            model.addAttribute("selectedRoles", selectedRoles);
        }
    }

    /**
     * Invites people by email. Addresses are split on commas, blank ones dropped and invalid ones
     * reported. Addresses of active users reuse the first matching account; the rest become
     * inactive accounts named by their address and get an invitation mail. Roles are then set for
     * all of them.
     */
    @RequestMapping(value = "/proj/inviteViaEmail.spr", method = RequestMethod.POST)
    public String inviteViaEmail(HttpServletRequest request, Model model, @ModelAttribute("selectedEmailUsers") InviteViaEmailCommand inviteViaEmailCommand, Locale locale) throws AccessRightsException {
        model.addAttribute("selectedTabId", "inviteEmailMembers");
        model.addAttribute("emailComment", inviteViaEmailCommand.getEmailComment());
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = projectManager.findById(user, inviteViaEmailCommand.getProjectId());

        if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "error.project.closed", null));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }
        if (!projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.members_admin })) {
            throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, user != null ? user.getName() : "--"));
        }

        if (inviteViaEmailCommand.getRoleId() == null || inviteViaEmailCommand.getRoleId().isEmpty()) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }
        populateSelectedRoles(inviteViaEmailCommand.getRoleId(), model);

        Map<String, String> emailErrors = new HashMap<String, String>();
        model.addAttribute("emailErrors", emailErrors);
        // StringUtils.split merges adjacent commas, so "a@x,,b@y" gives two entries; entries of
        // only spaces are removed below.
        String[] userEmails = StringUtils.split(inviteViaEmailCommand.getAddedEmails() == null ? "" : inviteViaEmailCommand.getAddedEmails(), ",");

        List<String> validEmails = new ArrayList<String>(Arrays.asList(userEmails));

        Iterator<String> iterator = validEmails.iterator();
        boolean allEmailsAreValid = true;
        while (iterator.hasNext()) {
            String email = iterator.next();
            if (StringUtils.isBlank(email)) {
                iterator.remove();
            } else if (!EmailValidator.getInstance().isValid(email)) {
                emailErrors.put(email, projectManager.getText(request, "project.newMember.invite.email.error", null));
                allEmailsAreValid = false;
            }
        }
        model.addAttribute("userEmails", validEmails);

        if(validEmails.size() == 0) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.email.empty", "There must be at least one email address added!"));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        } else if(!allEmailsAreValid) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.emails.error", null));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        } else {
            logger.info("inviting users via email: " + inviteViaEmailCommand.getAddedEmails());
        }

        List<UserDto> users = new ArrayList<UserDto>();

        ActionData actionData = new ActionData<>(null);
        actionData.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission, UserManager.Option.DontSendEmails));

        //check if user or users with provided emails already exist
        Iterator<String> emailIterator = validEmails.iterator();
        // Addresses that already have an active account are taken out of the list, so the license
        // check below counts only new accounts.
        while(emailIterator.hasNext()) {
            String email = emailIterator.next();
            List<UserDto> activeUsersByEmail = userManager.findActiveUsersByEmail(email);
            if(activeUsersByEmail.size() > 0) {
                users.add(activeUsersByEmail.get(0));
                emailIterator.remove();
            }
        }

        //check for insufficient licenses, and create users if all fit in the little space left
        int availableNamedLicenseNumber = getAvailableNamedLicenseNumber(request);
        // As in addLdapMembers, the limit applies only when the available count is above 0.
        if (availableNamedLicenseNumber > 0 && validEmails.size() > availableNamedLicenseNumber) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.licaense.error", null, validEmails.size(), availableNamedLicenseNumber));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }

        // Accounts are created without the user-admin check and without the usual mails, since an
        // invitation mail follows. A failed address is logged and skipped, and the remaining ones
        // are still invited.
        for (String userEmail : validEmails) {
            try {
                UserDto emailUser = new UserDto();
                emailUser.setName(userEmail);
                emailUser.setEmail(userEmail);
                emailUser.setStatus("inactivation");
                userManager.create(user, emailUser, null, null, actionData);
                users.add(emailUser);
                sendInvitationEmail(request, emailUser, project, user, inviteViaEmailCommand.getEmailComment());
                logger.info("Account <" + emailUser + "> created!");

            } catch(Exception ex) {
                logger.warn("Account cannot be created for email: <" + userEmail + ">!", ex);
            }
        }

        Map<UserDto, List<Integer>> membersAndRoles = new HashMap<UserDto, List<Integer>>(20);
        for (UserDto userDto : users) {
            membersAndRoles.put(userDto, inviteViaEmailCommand.getRoleId());
        }
        try {
            projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(null, null, request));
        } catch(Exception ex) {
            model.addAttribute("emailErrorMessage", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }

        return "/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(inviteViaEmailCommand.getReferer()) ? URLCoder.encode(inviteViaEmailCommand.getReferer()) : "");
    }

    /**
     * Creates a 15-character activation code of letters and digits from SecureRandom and an expiry
     * date the configured number of days ahead. Both are stored as "<code>;<date>" in the user's
     * ACTIVATION_PARAMS preference, and the mail gets an activation link with the code and the
     * address.
     */
    public void sendInvitationEmail(HttpServletRequest request, UserDto user, ProjectDto project, UserDto invitingUser, String inviteMessage) {
        Map<String, Object> data = new HashMap<String, Object>();

        // activation code, generated with a cryptographically strong generator
        String randomAscii = RandomStringUtils.random(15, 0, 0, true, true, null, new SecureRandom());
        Calendar expireDate = Calendar.getInstance();
        expireDate.setTime(new Date());
        expireDate.add(Calendar.DATE, Config.getInviteByEmailTimeoutInDays());
        String formattedExpireDate = ActivateUserController.EXPIRE_DATE_FORMAT.format(expireDate.getTime());

        // The preferences are copied into a new map before the activation entry is added.
        Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
        preferences.put(UserSetting.ACTIVATION_PARAMS.getId(), randomAscii + ";" + formattedExpireDate);
        userDao.setUserPreferences(user.getId(), preferences);

        data.put("activationLink", Config.getCodeBeamerBaseUrl(true) + "/activateUser.spr?code=" + randomAscii + "&email=" + user.getEmail());
        sendNotificationEmail(request, data, user, project, invitingUser, inviteMessage);
    }

    /**
     * Mails an invitation to one user through the user_invite_notification templates. The template
     * sees a copy of the user marked activated, plus the project, the inviting user and the
     * trimmed message. The sender address comes from the registration notification setting.
     */
    public void sendNotificationEmail(HttpServletRequest request, Map<String, Object> emailModel, UserDto user, ProjectDto project, UserDto invitingUser, String inviteMessage) {
        UserDto toUser = new UserDto(user);
        toUser.setActivated(true);
        if(emailModel == null) {
            emailModel = new HashMap<String, Object>();
        }
        emailModel.put("user", toUser);
        emailModel.put("project", project);
        emailModel.put("invitingUser", invitingUser);
        emailModel.put("inviteMessage", StringUtils.trimToNull(inviteMessage));
        Set to = new HashSet<UserDto>(Arrays.asList(user));
        UserDto originator = new UserDto();

        originator.setEmail(Config.getRegistrationNotificationSender());
        DefaultUserListener.sendNotificationEmail(originator, to, "user_invite_notification_script.groovy","user_invite_notification_email_subject.vm", "user_invite_notification_email_body.vm",
                user, request.getRemoteAddr(), true, emailModel);
    }

    /**
     * Counts the named licenses still available among the current user's and the default user licenses
     * @param request
     * @return number of available named licenses, or -1 if any of these licenses is floating
     */
    protected int getAvailableNamedLicenseNumber(HttpServletRequest request) {
        // Merges the current user's licenses with the default user licenses, where defaults win on
        // equal keys. Any floating license makes the result -1 at once; otherwise the available
        // seats of the named licenses are summed, e.g. 3 + 2 gives 5. Without named licenses the
        // result is 0.
        int availableLicenseCount = 0;

        Map<String, UserLicenseType> userLicenses = new HashMap<String, UserLicenseType>();
        userLicenses.putAll(ControllerUtils.getCurrentUserLicenses(request));
        userLicenses.putAll(userManager.getDefaultUserLicense(true));
        if( userLicenses != null && userLicenses.size() > 0) {
            Map<String, UserLicenseType> licenseToCheck = new HashMap<String, UserLicenseType>(userLicenses.size());
            for (Map.Entry<String, UserLicenseType> userLicense : userLicenses.entrySet()) {
                if ((userLicense.getKey() != null) && (userLicense.getValue() != null)) {
                    if (userLicense.getValue().kindOf(LicenseKind.FLOATING)) {
                        availableLicenseCount = -1;
                        return availableLicenseCount;
                    }

                    if (userLicense.getValue().kindOf(LicenseKind.NAMED)) {
                        licenseToCheck.put(userLicense.getKey(), userLicense.getValue());
                    }
                }
            }

            if (licenseToCheck.size() > 0) {
                Map<String, LicenseUsers> licenseUsers = userManager.getUsersPerProductLicense(null);
                for (Map.Entry<String, UserLicenseType> userLicense : licenseToCheck.entrySet()) {
                    UserLicenseType type = userLicense.getValue();
                    LicenseUsers users = licenseUsers.get(userLicense.getKey());
                    if (users != null) {
                        availableLicenseCount += users.getAvailable(type);
                    }
                }
            }
        }

        return availableLicenseCount;
    }

    /**
     * Copies the LDAP settings and the available license count into the model for the add-members
     * page.
     */
    private void pupulateLdapProperties(Model model, HttpServletRequest request) {
        model.addAttribute("ldapEnabled", ldapManager.isLdapAuthenticationEnabled());
        model.addAttribute("usernameMapped", ldapManager.isNameMapped());
        model.addAttribute("emailMapped", ldapManager.isEmailAddressMapped());
        model.addAttribute("firstNameMapped", ldapManager.isFirstNameMapped());
        model.addAttribute("lastNameMapped", ldapManager.isLastNameMapped());
        model.addAttribute("ldapServerUrl", ldapManager.getLdapUrl());
        model.addAttribute("ldapUserBase", ldapManager.getLdapUserBase());

        model.addAttribute("availableLicense", getAvailableNamedLicenseNumber(request));
    }

    /**
     * Form object of the email invitation tab; addedEmails is a comma-separated list and roleId
     * holds the chosen role ids.
     */
    public static class InviteViaEmailCommand {
        private String addedEmails;
        private Integer projectId;
        private String emailComment;
        private String referer;
        private List<Integer> roleId;

        public Integer getProjectId() {
            return projectId;
        }

        public void setProjectId(Integer projectId) {
            this.projectId = projectId;
        }

        public String getReferer() {
            return referer;
        }

        public void setReferer(String referer) {
            this.referer = referer;
        }

        public List<Integer> getRoleId() {
            return roleId;
        }

        public void setRoleId(List<Integer> roleId) {
            this.roleId = roleId;
        }

        public String getAddedEmails() {
            return addedEmails;
        }

        public void setAddedEmails(String addedEmails) {
            this.addedEmails = addedEmails;
        }

        public String getEmailComment() {
            return emailComment;
        }

        public void setEmailComment(String emailComment) {
            this.emailComment = emailComment;
        }
    }

    /**
     * Form object of the LDAP tab; userSelected holds LDAP user names that are created as accounts
     * if missing.
     */
    public static class AddLdapMembersCommand {
        private List<String> userSelected;
        private List<Integer> roleId;
        private Integer projectId;
        private String referer;
        private String notificationComment;
        private Boolean notificationEnabled;

        public List<Integer> getRoleId() {
            return roleId;
        }

        public void setRoleId(List<Integer> roleId) {
            this.roleId = roleId;
        }

        public List<String> getUserSelected() {
            return userSelected;
        }

        public void setUserSelected(List<String> userSelected) {
            this.userSelected = userSelected;
        }

        public Integer getProjectId() {
            return projectId;
        }

        public void setProjectId(Integer projectId) {
            this.projectId = projectId;
        }

        public String getReferer() {
            return referer;
        }

        public void setReferer(String referer) {
            this.referer = referer;
        }

        public String getNotificationComment() {
            return notificationComment;
        }

        public void setNotificationComment(String notificationComment) {
            this.notificationComment = notificationComment;
        }

        public Boolean getNotificationEnabled() {
            return notificationEnabled;
        }

        public void setNotificationEnabled(Boolean notificationEnabled) {
            this.notificationEnabled = notificationEnabled;
        }
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.controller.AbstractJsonController#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Returns the leading part of the navigation history that History keeps for this request and
     * user, rendered with the NavigationHistoryDto view.
     */
    @RequestMapping(value="/ajax/history.spr", method=RequestMethod.GET)
    @ResponseView("NavigationHistoryDto")
    public List<NavigationHistoryDto> getUserHistory(HttpServletRequest request, @RequestParam("size") Integer size) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // The size parameter is used as an exclusive end index; a value larger than the length
        // of the history list is cut down to fit.
        List<NavigationHistoryDto> history = History.list(request, user);
        return history.subList(0, Math.min(size, history.size()));
    }
}

/*
 * Lets a user configure what a tracker's reference field points to: a static choice list, users,
 * projects, trackers, tracker items or SCM repositories. When the form is first shown,
 * onBindOnNewForm decodes the saved JSON filter list from the request and spreads it back into the
 * command's selections. referenceData then builds the form model: localized reference types,
 * trackers and repositories grouped per project, filter views per tracker, permissions and tracker
 * types. onSubmit turns the command back into a ReferenceFilterDto list, and returns it
 * JSON-encoded with a localized summary rather than storing it. decodeReferenceFilters and
 * encodeReferenceFilters read and write the same JSON array format, so saved filters round-trip.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.LinkedReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.ui.view.table.PermissionDecorator;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class ReferenceFieldConfigController extends CancellableFormController {
	
	/**
	 * Used only by the static decode and encode helpers, which log JSON failures here and then
	 * carry on with an empty result.
	 */
	public static final Logger logger = Logger.getLogger(ReferenceFieldConfigController.class);

	/**
	 * Pseudo filter to get items only in defined projects.
	 */
	public static final ReadOnlyNamedDto NO_FILTER = new ReadOnlyNamedDto(null, "Open");

	/**
	 * Pseudo reference for static choice list.
	 */
	public static final ReadOnlyNamedDto STATIC_REF = new ReadOnlyNamedDto(0, "tracker.reference.choose.static");

	/**
	 * Pseudo reference to a set of users.
	 */
	public static final ReadOnlyNamedDto USERS_REF = new ReadOnlyNamedDto(EntityCache.USER_TYPE, "tracker.reference.choose.users");

	/**
	 * Pseudo reference to a set of projects.
	 */
	public static final ReadOnlyNamedDto PROJS_REF = new ReadOnlyNamedDto(EntityCache.PROJECT_TYPE, "tracker.reference.choose.projects");

	/**
	 * Pseudo trackers reference.
	 */
	public static final ReadOnlyNamedDto TRACK_REF = new ReadOnlyNamedDto(EntityCache.TRACKER_TYPE, "tracker.reference.choose.trackers");

	/**
	 * Pseudo repositories reference.
	 */
	public static final ReadOnlyNamedDto REPOS_REF = new ReadOnlyNamedDto(EntityCache.REPOSITORY_TYPE, "tracker.reference.choose.repositories");

	/**
	 * Pseudo items reference.
	 */
	public static final ReadOnlyNamedDto ITEMS_REF = new ReadOnlyNamedDto(EntityCache.TRACKER_ITEM_TYPE, "tracker.reference.choose.items");

	/**
	 * All reference types.
	 */
	public static final List<ReadOnlyNamedDto> REF_TYPES = Collections.unmodifiableList(Arrays.asList(STATIC_REF, USERS_REF, PROJS_REF, TRACK_REF, ITEMS_REF, REPOS_REF));

	/**
	 * Supplies repository controllers (for type names), the repositories a user may see, and
	 * lookup by id; consulted only when licensing offers "scm".
	 */
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Provides the trackers visible to a user, lookup by id, tracker types, and the localized type
	 * text used for sorting them.
	 */
	private TrackerManager trackerManager;
	/**
	 * Resolves saved filter names to views when restoring, and lists each tracker's filter views
	 * for the form.
	 */
	private TrackerViewDao trackerViewDao;
	/**
	 * Decides whether a saved qualifier token is a permission name or a category, and lists
	 * permissions per group type.
	 */
	private PermissionDao permissionDao;

	/**
	 * Each lookup passes a default message, so a missing key falls back to the raw name or an
	 * English text instead of failing.
	 */
	private MessageSource messageSource;

	/**
	 * A null license code means no license gating, so repository references stay available.
	 */
	private LicenseCode licenseCode;

	/**
	 * Constructor. 
	 */
	public ReferenceFieldConfigController() {
		// Binding on a new form makes Spring call onBindOnNewForm before the first display, which
		// is how earlier saved filters get restored into the command.
		this.setCommandClass(ReferenceFieldConfigCommand.class);
		this.setBindOnNewForm(true);
	}
	
	/**
	 * Setter injection; every collaborator except licenseCode is dereferenced without a null
	 * check, so each must be set before requests are handled.
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Rebuilds the command's selections from the "referenceFilters" parameter. Projects, trackers,
	 * views, repositories and qualifier tokens are collected into sets across all filters, then
	 * written to the command according to the last filter's reference type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object form) throws Exception {
		final ReferenceFieldConfigCommand command =  (ReferenceFieldConfigCommand) form;

		// Singleton whose entity cache resolves the ids stored in the filters.
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();

		super.onBindOnNewForm(request, form);
		
		// The parameter is URL-decoded as UTF-8 before parsing; blank or malformed JSON yields an
		// empty list, so the whole block below is skipped.
		Collection<? extends ReferenceFilterDto> referenceFilters = decodeReferenceFilters(URLDecoder.decode(request.getParameter("referenceFilters"), "UTF-8"));
		if ((referenceFilters != null) && (referenceFilters.size() > 0)) { // has saved filters
			// Used only through getId, which maps a referenced object to a project id; a reference
			// whose project id is null is ignored, so it adds no tracker or repository either.
			final GroupHierarchy.ProjectIdPredicate projectIdPredicate = new GroupHierarchy.ProjectIdPredicate(Collections.EMPTY_LIST); // get only project ID
			final Set<Integer> selectedProjects = new TreeSet<Integer>();
			final Set<Integer> selectedTrackers = new TreeSet<Integer>();
			// Not final because, for tracker and item references, it is replaced below by the set
			// of numeric type ids.
			Set<String> selectedCategories = new TreeSet<String>();
			final Set<String> selectedPermissions = new TreeSet<String>();
			final Set<Integer> selectedRepositories = new TreeSet<Integer>();
			// Keyed by tracker id, so each tracker keeps one view and a later filter for the same
			// tracker overwrites an earlier one.
			final Map<Integer,Integer> selectedViews = new HashMap<Integer,Integer>();
			// Must run before the loop, because getReference().getDto() below reads the objects
			// resolved here.
			resolver.getEntityCache().resolveHolderRefs(referenceFilters, false); // resolve referenced ids to objects
			for (final ReferenceFilterDto referenceFilter : referenceFilters) {
				// Overwritten on every pass, so the last filter's type wins; onSubmit writes every
				// filter of one submission with the same type.
				command.setRefTypeId(referenceFilter.getTypeId());
				if (referenceFilter.getReference() != null) {
					final ReferableDto domain = referenceFilter.getReference().getDto();
					final Integer projId = projectIdPredicate.getId(domain);
					if (projId != null) {
						selectedProjects.add(projId);
						if (domain instanceof TrackerDto) {
							final TrackerDto tracker = (TrackerDto)domain;
							selectedTrackers.add(tracker.getId());
							// A saved view may be given by name or by id; a name is looked up
							// among the tracker's views, and only a resolved id is kept.
							NamedDto filter = referenceFilter.getFilter();
							if (filter != null && filter.getName() != null) { //resolve filter name to id
								filter = trackerViewDao.findByName(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, filter.getName());
							}
							if (filter != null && filter.getId() != null) {
								selectedViews.put(tracker.getId(), filter.getId());
							}
						} else if (domain instanceof ScmRepositoryDto) {
							final ScmRepositoryDto repository = (ScmRepositoryDto)domain;
							selectedRepositories.add(repository.getId());
						}
					}

				}
				// The name holds comma-separated qualifiers, as onSubmit joins them. Blank tokens
				// are dropped, names known to permissionDao become permissions, and everything
				// else becomes a category. For example, "p1, 42" with p1 a permission gives
				// permissions {p1} and categories {42}.
				if (StringUtils.isNotBlank(referenceFilter.getName())) {
					final StringTokenizer parser = new StringTokenizer(referenceFilter.getName(), ",");
					while (parser.hasMoreTokens()) {
						String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							if (permissionDao.findByName(token) != null) {
								selectedPermissions.add(token);
							} else {
								selectedCategories.add(token);
							}
						}
					}
				}
			}
			// The TreeSets give sorted arrays with duplicates removed, even when several filters
			// named the same project.
			command.setSelectedProjects(selectedProjects.toArray(new Integer[selectedProjects.size()]));
			command.setSelectedTrackers(selectedTrackers.toArray(new Integer[selectedTrackers.size()]));
			command.setSelectedPermissions(selectedPermissions.toArray(new String[selectedPermissions.size()]));
			command.setSelectedTrackerFilter(selectedViews);

			switch (command.getRefTypeId()) {
			// Categories are joined back into the free-text qualifier; onSubmit saves it as one
			// comma-joined entry, so "x, y" is tokenized into x and y here and rejoined as "x, y".
			case 2: // projects: permissions + qualifier
				command.setProjectQualifier(StringUtils.join(selectedCategories, ", "));
				break;
			case 3: // trackers
			case 9: { // tracker items
				// replace any tracker type names with IDs
				if (selectedCategories.size() > 0) {
					Set<String> typeIds = new HashSet<String>(selectedCategories.size());
					final TrackerTypeDto.DefaultTypes[] types = TrackerTypeDto.DefaultTypes.values();
					for (String category : selectedCategories) {
						int typeId = NumberUtils.toInt(category);
						if (typeId == 0) { // maybe textual name
							for (final TrackerTypeDto.DefaultTypes type : types) {
								if ((type.getId() == typeId) || StringUtils.equalsIgnoreCase(type.name(), category) || StringUtils.equalsIgnoreCase(type.toString(), category)) {
									typeId = type.getId();
									break;
								}
							}
						}
						// Ids above 100 set the CMDB type flag and ids 1 to 100 the tracker type
						// flag; a mix of categories can set both.
						if (typeId > 100) {
							command.setOnlyCMDBWithType(true);
						} else if (typeId > 0) {
							command.setOnlyTrackersWithType(true);
						}
						typeIds.add(Integer.toString(typeId));
					}
					selectedCategories = typeIds;
				}
				// The permission checkbox is ticked exactly when at least one saved token matched
				// a permission name.
				command.setOnlyTrackersWithPermission(selectedPermissions.size() > 0);
				command.setSelectedTrackerTypes(selectedCategories.toArray(new String[selectedCategories.size()]));
				break;
			}
			case 18: // repositories
				// Repository categories are kept as plain type strings, with no id conversion.
				command.setOnlyRepositoriesWithType(selectedCategories.size() > 0);
				command.setOnlyRepositoriesWithPermission(selectedPermissions.size() > 0);
				command.setSelectedRepositoryTypes(selectedCategories.toArray(new String[selectedCategories.size()]));
				command.setSelectedRepositories(selectedRepositories.toArray(new Integer[selectedRepositories.size()]));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds the data the form view renders. Earlier selected trackers, repositories and projects
	 * that the current user cannot see are added back, so an existing configuration is still shown
	 * in full.
	 */
	protected Map referenceData(HttpServletRequest request, Object form, Errors errors) throws Exception {
		final ReferenceFieldConfigCommand command = (ReferenceFieldConfigCommand) form;

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();

		final TrackerLayoutDto layout = resolver.getBasicLayout(command.getTracker_id());
		// The field is null when the tracker has no basic layout.
		final TrackerLayoutLabelDto field = layout != null ? layout.getField(command.getFieldId()) : null;

		final NamedDto.NameComparator comparator = new NamedDto.NameComparator(locale, false); // sorts names in "AZ" order
		final PermissionDecorator permissionDecorator = new PermissionDecorator(request);

		// Every reference type is offered with a localized label, except repositories when a
		// license code exists and does not enable "scm".
		List<ReadOnlyNamedDto> referenceTypes = new ArrayList(REF_TYPES.size());
		for (final ReadOnlyNamedDto refType : REF_TYPES) {
			if ((licenseCode == null) || !REPOS_REF.equals(refType) || (licenseCode != null && licenseCode.isEnabled("scm"))) {
				referenceTypes.add(new ReadOnlyNamedDto(refType.getId(), messageSource.getMessage(refType.getName(), null, refType.getName(), locale)));
			}
		}

		// Trackers the user may see, plus any selected ids not among them, loaded with a null
		// user; the list is copied before addAll so the list returned by findAll is left
		// unchanged.
		List<TrackerDto> trackers = trackerManager.findAll(user);
		if ((command.getSelectedTrackers() != null) && (command.getSelectedTrackers().length > 0)) {
			Set<Integer> trackerIds = new HashSet<Integer>(Arrays.asList(command.getSelectedTrackers()));
			trackerIds.removeAll(PersistenceUtils.grabIds(trackers)); // remove items included yet
			final List<TrackerDto> additional = trackerManager.findById(null, trackerIds); // also load not permitted items, that was earlier selected
			if ((additional != null) && (additional.size() > 0)) {
				trackers = new ArrayList(trackers);
				trackers.addAll(additional);
			}
		}

		// Keys are ProjectDto objects, so project order follows ProjectDto's natural ordering.
		final Map<ProjectDto, List<NamedDto>> trackersPerProject = new TreeMap<ProjectDto, List<NamedDto>>();
		final Map<Integer,List<NamedDto>> trackerFilters = new HashMap<Integer,List<NamedDto>>();
		for (final TrackerDto tracker : trackers) {
			final ProjectDto project = tracker.getProject();
			List<NamedDto> listPerProject = trackersPerProject.get(project);
			if (listPerProject == null) {
				trackersPerProject.put(project, listPerProject = new ArrayList<NamedDto>());
			}
			// The label key is "tracker.<name>.label" and falls back to the tracker name.
			listPerProject.add(new NamedDto(tracker.getId(), messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale)));

			// One DAO query per tracker. NO_FILTER, whose id is null, is placed first, so the form
			// offers "Open" ahead of the saved views.
			final List<TrackerViewDto> views = trackerViewDao.findAll(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS);
			final List<NamedDto> filters = new ArrayList<NamedDto>(1 + views.size());
			filters.add(NO_FILTER);
			filters.addAll(views);
			trackerFilters.put(tracker.getId(), filters);
		}

		// Selected projects with no listed tracker are added with an empty list, so they still
		// appear and stay checked.
		if ((command.getSelectedProjects() != null) && (command.getSelectedProjects().length > 0)) {
			Set<Integer> projectIds = new HashSet<Integer>(Arrays.asList(command.getSelectedProjects()));
			projectIds.removeAll(PersistenceUtils.grabIds(trackersPerProject.keySet())); // remove items included yet
			final List<ProjectDto> additional = resolver.getEntityCache().get(ProjectDto.class, EntityCache.PROJECT_TYPE, projectIds);
			if ((additional != null) && (additional.size() > 0)) {
				for (final ProjectDto project : additional) { // also load projects, that was earlier selected
					trackersPerProject.put(project, Collections.EMPTY_LIST);
				}
			}
		}
		// The size check also keeps the immutable EMPTY_LIST values from being passed to sort.
		for (final List<NamedDto> trackerList : trackersPerProject.values()) {
			if (trackerList.size() > 1) {
				Collections.sort(trackerList, comparator); // sort tracker names as "AZ"
			}
		}

		// Defaults are empty, so the repository model keys exist even when "scm" is not licensed.
		List<String> repositoryTypes = Collections.emptyList();
		List<PermissionDto> repositoryPermissions = Collections.emptyList();
		Map<ProjectDto, List<ScmRepositoryDto>> repositoriesPerProject = new TreeMap<ProjectDto, List<ScmRepositoryDto>>();
		if ((licenseCode == null) || licenseCode.isEnabled("scm")) {
			repositoryPermissions = getLocalizedPermissions(EntityCache.REPOSITORY_TYPE, permissionDecorator);
	
			repositoryTypes = new ArrayList<String>();
			for (final ScmRepositoryController controller : scmRepositoryManager.getRepositoryControllers()) {
				repositoryTypes.add(controller.getType());
			}

			// Same approach as for trackers: visible repositories plus earlier selected ones, with
			// the list copied before it is extended.
			List<ScmRepositoryDto> repositories = scmRepositoryManager.findAll(user);
			if ((command.getSelectedRepositories() != null) && (command.getSelectedRepositories().length > 0)) {
				Set<Integer> repositoryIds = new HashSet<Integer>(Arrays.asList(command.getSelectedRepositories()));
				repositoryIds.removeAll(PersistenceUtils.grabIds(repositories)); // remove items included yet
				final List<ScmRepositoryDto> additional = scmRepositoryManager.findById(null, repositoryIds); // also load not permitted items, that was earlier selected
				if ((additional != null) && (additional.size() > 0)) {
					repositories = new ArrayList(repositories);
					repositories.addAll(additional);
				}
			}

			for (final ScmRepositoryDto repository : repositories) {
				final ProjectDto project = repository.getProject();
				List<ScmRepositoryDto> listPerProject = repositoriesPerProject.get(project);
				if (listPerProject == null) {
					repositoriesPerProject.put(project, listPerProject = new ArrayList<ScmRepositoryDto>());
				}
				listPerProject.add(repository);
			}

			// Repeats the project backfill for the repository grouping, since it is keyed
			// separately from the tracker grouping.
			if ((command.getSelectedProjects() != null) && (command.getSelectedProjects().length > 0)) {
				Set<Integer> projectIds = new HashSet<Integer>(Arrays.asList(command.getSelectedProjects()));
				projectIds.removeAll(PersistenceUtils.grabIds(repositoriesPerProject.keySet())); // remove items included yet
				final List<ProjectDto> additional = resolver.getEntityCache().get(ProjectDto.class, EntityCache.PROJECT_TYPE, projectIds);
				if ((additional != null) && (additional.size() > 0)) {
					for (final ProjectDto project : additional) { // also load projects, that was earlier selected
						repositoriesPerProject.put(project, Collections.EMPTY_LIST);
					}
				}
			}
		}

		final Map<String,Object> model = new HashMap<String,Object>();
		model.put("tracker", resolver.getEntityCache().getTracker(command.getTracker_id()));
		model.put("field", field);
		model.put("referenceTypes", referenceTypes);
		// Passed as a set so the view can test membership; an empty set when nothing is selected.
		model.put("selectedProjects", (command.getSelectedProjects() == null) ? Collections.EMPTY_SET : new HashSet(Arrays.asList(command.getSelectedProjects())));
		model.put("userPermissions", getLocalizedPermissions(EntityCache.USER_TYPE, permissionDecorator));
		model.put("projectPermissions", getLocalizedPermissions(EntityCache.PROJECT_TYPE, permissionDecorator));
		model.put("trackerPermissions", getLocalizedPermissions(EntityCache.TRACKER_TYPE, permissionDecorator));
		model.put("trackersPerProject", trackersPerProject.entrySet());
		model.put("trackerFilters", trackerFilters);
		// The same lookup gives CMDB category types with true and ordinary tracker types with
		// false.
		model.put("categoryTypes", getTrackerTypes(locale, true));
		model.put("trackerTypes", getTrackerTypes(locale, false));
		model.put("repositoryTypes", repositoryTypes);
		model.put("repositoryPermissions", repositoryPermissions);		
		model.put("repositoriesPerProject", repositoriesPerProject.entrySet());

		return model;
	}

	/**
	 * Validates the selections for tracker, item and repository references, then builds the filter
	 * list. It returns the success view with the JSON, a JavaScript-escaped description and a
	 * static-choice flag, so the caller can store them with the field.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object form, BindException errors) throws Exception {
		final ReferenceFieldConfigCommand command = (ReferenceFieldConfigCommand) form;

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();

		final List<ReferenceFilterDto> referenceFilters = new ArrayList<ReferenceFilterDto>();
		boolean staticChoices = false;
		// Trackers and items need at least one project; otherwise the error is registered and the
		// form is shown again with the current input.
		if ((command.getRefTypeId() == 3) || (command.getRefTypeId() == 9)) { // trackers or tracker items
			final Integer[] projectIds = command.getSelectedProjects();
			if ((projectIds == null) || (projectIds.length == 0)) {
				errors.reject("tracker.reference.choose.projects.required", "Please select at least one project!");
				return showForm(request, response, errors);
			}
			final Integer[] trackerIds = command.getSelectedTrackers();
			final List<TrackerDto> trackers = (trackerIds == null) ? null : resolver.getEntityCache().get(TrackerDto.class, EntityCache.TRACKER_TYPE, Arrays.asList(trackerIds));

			// add filters for trackers
			if ((trackers != null) && (trackers.size() > 0)) {
				for (final TrackerDto tracker : trackers) {
					// One filter per selected tracker, with a TRACKER_TYPE reference and no name.
					ReferenceFilterDto filter = new ReferenceFilterDto(tracker.getId(), null, command.getRefTypeId(), new ReferenceDto(EntityCache.TRACKER_TYPE, tracker.getId()), null);
					// Only item references carry the chosen view, stored by id with a null name;
					// describeReferenceFilters later loads the view by that id.
					if (command.getRefTypeId() == 9) {
						final Integer filterId = command.getSelectedTrackerFilter(tracker.getId());
						if (filterId != null)
							filter.setFilter(new NamedDto(filterId, null));
					}
					referenceFilters.add(filter);
				}
			}

			// add a filter with qualifiers
			final List<String> qualifiers = new ArrayList<String>();
			// Permissions are added only when their checkbox is ticked, and types only when either
			// type checkbox is ticked. For example, permission p with type 42 gives "p,42",
			// attached to each selected project; two projects plus one tracker therefore yield
			// three filters.
			if (command.isOnlyTrackersWithPermission() && (command.getSelectedPermissions() != null) && (command.getSelectedPermissions().length > 0)) {
				for (final String permission : command.getSelectedPermissions()) {
					qualifiers.add(permission);
				}
			}
			if ((command.isOnlyCMDBWithType() || command.isOnlyTrackersWithType()) && (command.getSelectedTrackerTypes() != null)) {
				for (final String trackerType : command.getSelectedTrackerTypes()) {
					qualifiers.add(trackerType);
				}
			}
			if (qualifiers.size() > 0) {
				final String typesOrPermissions = StringUtils.join(qualifiers, ",");
				for (final Integer projectId : projectIds) {
					referenceFilters.add(new ReferenceFilterDto(projectId, typesOrPermissions, command.getRefTypeId(), new ReferenceDto(EntityCache.PROJECT_TYPE, projectId), null));
				}
			}
		} else if (command.getRefTypeId() == 18) { // repositories
			// Repositories follow the same pattern as trackers: at least one project, one filter
			// per repository, then a qualifier filter per project.
			Integer[] projectIds = command.getSelectedProjects();
			if ((projectIds == null) || (projectIds.length == 0)) {
				errors.reject("tracker.reference.choose.projects.required", "Please select at least one project!");
				return showForm(request, response, errors);
			}
			final Integer[] repositoryIds = command.getSelectedRepositories();
			final List<ScmRepositoryDto> repositories = (repositoryIds == null) ? null : resolver.getEntityCache().get(ScmRepositoryDto.class, EntityCache.REPOSITORY_TYPE, Arrays.asList(repositoryIds));

			// add filters for repositories
			if ((repositories != null) && (repositories.size() > 0)) {
				for (final ScmRepositoryDto repository : repositories) {
					referenceFilters.add(new ReferenceFilterDto(repository.getId(), null, command.getRefTypeId(), new ReferenceDto(EntityCache.REPOSITORY_TYPE, repository.getId()), null));
				}
			}

			// add a filter with qualifiers
			final List<String> qualifiers = new ArrayList<String>();
			if (command.isOnlyRepositoriesWithPermission() && (command.getSelectedPermissions() != null) && (command.getSelectedPermissions().length > 0)) {
				for (final String permission : command.getSelectedPermissions()) {
					qualifiers.add(permission);
				}
			}
			if (command.isOnlyRepositoriesWithType() && (command.getSelectedRepositoryTypes() != null)) {
				for (final String repositoryType : command.getSelectedRepositoryTypes()) {
					qualifiers.add(repositoryType);
				}
			}
			if (qualifiers.size() > 0) {
				final String typesOrPermissions = StringUtils.join(qualifiers, ",");
				for (final Integer projectId : projectIds) {
					referenceFilters.add(new ReferenceFilterDto(projectId, typesOrPermissions, command.getRefTypeId(), new ReferenceDto(EntityCache.PROJECT_TYPE, projectId), null));
				}
			}
		} else {
			// Every other type produces a single filter with no reference, so only its type and
			// optional name are saved.
			final ReferenceFilterDto staticChoice = new ReferenceFilterDto(null, null, command.getRefTypeId(), null, null);

			if (command.getRefTypeId() == 0) { // static choices: just set a flag, will fill it out by user in "field edit" tab
				// The flag marks a static list, whose values are entered in the field editor; the
				// staticChoices model entry reports it.
				staticChoice.setFlags(2);
				staticChoices = true;
			} else if (command.getRefTypeId() == 2) { // projects: permissions + qualifier
				final List<String> qualifiers = new ArrayList<String>();
				// permissions
				if ((command.getSelectedPermissions() != null) && (command.getSelectedPermissions().length > 0)) {
					for (final String permission : command.getSelectedPermissions()) {
						qualifiers.add(permission);
					}
				}
				// qualifier
				final String qualifier = StringUtils.trimToNull(command.getProjectQualifier());
				if (qualifier != null) {
					qualifiers.add(qualifier);
				}
				if (qualifiers.size() > 0) {
					staticChoice.setName(StringUtils.join(qualifiers, ","));
				}
			}

			referenceFilters.add(staticChoice);
		}

		final Map<String,Object> model = new HashMap(8);
		model.put("command", command);
		model.put("referenceFilters", encodeReferenceFilters(referenceFilters));
		// The description is escaped so it can sit inside a JavaScript string literal in the
		// success view.
		model.put("referenceDescription", StringEscapeUtils.escapeJavaScript(describeReferenceFilters(messageSource, request.getLocale(), referenceFilters)));
		model.put("referenceFiltersSelected", Boolean.TRUE);
		model.put("staticChoices", staticChoices);
		return new ModelAndView(getSuccessView(), model);
	}

	@SuppressWarnings("unchecked")
	protected List<PermissionDto> getLocalizedPermissions(final Integer groupTypeId, final PermissionDecorator decorator) {
		List<PermissionDto> result = Collections.emptyList();
		final List<PermissionDto> permissions = permissionDao.findByGroupTypeId(groupTypeId);
		if ((permissions != null) && (permissions.size() > 0)) {
			result = new ArrayList<PermissionDto>(permissions.size());
			for (final PermissionDto permission : permissions) {
				result.add(decorator.localize(permission));
			}
			Collections.sort(result, new DescribeableDto.DescriptionComparator());
		}
		return result;
	}
	
	/**
	 * Sorts in place the list returned by trackerManager, by the localized "tracker.type.<name>"
	 * text and not the raw name; the sort is skipped for fewer than two types or a null locale.
	 */
	protected List<TrackerTypeDto> getTrackerTypes(final Locale locale, final boolean cmdb) {
		final List<TrackerTypeDto> types = trackerManager.findTrackerTypes(cmdb);
		if ((types != null) && (types.size() > 1) && (locale != null)) {
			Collections.sort(types, new NamedDto.NameComparator(locale, false) {
				@Override
				protected int collateStrings(String s1, String s2) {
					return super.collateStrings(trackerManager.getText(locale, "tracker.type." + s1, s1), trackerManager.getText(locale, "tracker.type." + s2, s2));
				}
			});
		}
		return types;
	}

	/**
	 * Creates a short description of reference filters.
	 * @param messageSource  the message source for i18n
	 * @param locale  user's locale
	 * @param referenceFilters  list of reference filters to describe
	 * @return the reference description
	 */
	public static String describeReferenceFilters(final MessageSource messageSource, final Locale locale, final Collection<? extends ReferenceFilterDto> referenceFilters) {
		if ((referenceFilters != null) && (referenceFilters.size() > 0)) {
			// Only the first filter with a positive type id is described. Static filters (type 0)
			// and null entries are skipped, so a purely static configuration falls through to the
			// "Choice list" text at the end.
			for (final ReferenceFilterDto filter : referenceFilters) { // refer only to the first valid filter
				if ((filter != null) && (filter.getTypeId() != null) && (filter.getTypeId() > 0)) {
					final ReferenceDto<?> ref = filter.getReference();
					// The referenced object comes from the entity cache by type and id; with no
					// reference it stays null.
					final NamedDto domain = ((ref == null) ? null : EntityCache.getInstance(null).get(ref.getTypeId(), ref.getId()));
	
					// Item references get a detailed text; an item filter whose object cannot be
					// found goes to the general branch and is described by the ITEMS_REF label.
					if (EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && (domain != null)) { // an item reference to a tracker (any filter) or one or more projects
						if (domain instanceof TrackerDto) {
							final TrackerDto tracker = (TrackerDto) domain;
							NamedDto view = filter.getFilter();
							// A view stored by id only, as onSubmit writes it, is loaded so its
							// name can be shown; with no view the NO_FILTER label is used.
							if ((view != null) && StringUtils.isBlank(view.getName())) {
								view = TrackerViewDaoImpl.getInstance().findById(view.getId());
							}
							if (view == null) {
								view = NO_FILTER;
							}
							final StringBuilder buf = new StringBuilder(80);
							// Produces text such as "Proj: <view label> <tracker label>", each
							// label localized with the raw name as fallback.
							buf.append(tracker.getProject().getName()).append(": ");
							buf.append(messageSource.getMessage("tracker.view." + view.getName() + ".label", null, view.getName(), locale)).append(" ");
							buf.append(messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale));
							return buf.toString();
						} else if (domain instanceof ProjectDto) {
							final StringBuilder buf = new StringBuilder(80);
							buf.append(domain.getName()).append(": ");
							buf.append(messageSource.getMessage("tracker.view." + NO_FILTER.getName() + ".label", null, NO_FILTER.getName(), locale)).append(" ");
							if (StringUtils.isBlank(filter.getName())) {
								buf.append(messageSource.getMessage(ITEMS_REF.getName(), null, "Items/Issues", locale));
							} else {
								boolean typeAdded = false;
								// Tokens are turned into ids by grabIds, and only ids that match a
								// DefaultTypes entry are printed, each followed by ", ".
								for (final Integer typeId : PersistenceUtils.grabIds(Arrays.asList(filter.getName().split(",")))) {
									final TrackerTypeDto.DefaultTypes type = TrackerTypeDto.DefaultTypes.findById(typeId);
									if (type != null) {
										buf.append(messageSource.getMessage("tracker.type." + type + ".plural", null, type + "s", locale)).append(", ");
										typeAdded = true;
									}
								}
								// Removes the last two characters, the trailing ", "; if no type
								// matched, nothing is removed and the text ends after the view
								// label.
								if (typeAdded) {
									buf.delete(buf.length() - 2, buf.length()); // remove the trailing separator
								}
							}
							return buf.toString();
						}
					} else {
						// Reference types such as users, projects or repositories are described by
						// their static localized name.
						for (final ReadOnlyNamedDto refType : REF_TYPES) { // describe it by static name in "general" case
							if (refType.getId().equals(filter.getTypeId())) {
								return messageSource.getMessage(refType.getName(), null, refType.getName(), locale);
							}
						}
						// describe any special object reference
						final String type = EntityReferenceManager.getReferencedObjectsGeneralType(filter.getTypeId()) + ".label";
						final String desc = EntityReferenceManager.getReferencedObjectsType(filter.getTypeId());
						return messageSource.getMessage(type, null, desc, locale);
					}
				}
			}
		}
		return messageSource.getMessage("tracker.field.assocType.none", null, "Choice list", locale);
	}

	/**
	 * Extracts reference filter array from JSON encoded string returned by browser.
	 * @param encoded  JSON encoded reference filter array
	 * @return the decoded reference filters
	 */
	public static Collection<? extends ReferenceFilterDto> decodeReferenceFilters(final String encoded) {
		Collection<? extends ReferenceFilterDto> decoded = Collections.emptyList();
		final String json = StringUtils.trimToNull(encoded);
		if (json != null) {
			try {
				ObjectMapper jsonMapper = new ObjectMapper();
				jsonMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				final ReferenceFilterDto[] filters = jsonMapper.readValue(json, ReferenceFilterDto[].class);
				if ((filters != null) && (filters.length > 0)) {
					decoded = new ArrayList(Arrays.asList(filters));
				}
			} catch (Exception ex) {
				logger.error("decodeReferenceFilters(" + json + ") failed", ex);
			}
		}
		return decoded;
	}

	/**
	 * Encode the reference filters used to track the modifier.
	 * @param values  list of reference filters to encode
	 * @return String  JSON data containing the filters
	 */
	public static String encodeReferenceFilters(final Collection<? extends ReferenceFilterDto> values) {
		// Linked filters are written as plain clones. Any other filter whose reference holds a
		// resolved object is cloned with a bare type-and-id reference, so the JSON carries only
		// ids and the caller's objects are not changed.
		if ((values != null) && (values.size() > 0)) {
			final List<ReferenceFilterDto> cleanList = new ArrayList<ReferenceFilterDto>(values.size());
			for (ReferenceFilterDto value : values) {
				if (value instanceof LinkedReferenceFilterDto) {
					cleanList.add(value.clone()); // report linked filters as original one
				} else if (value != null) {
					final ReferenceDto<?> domain = value.getReference();
					if ((domain != null) && (domain.getDto() != null)) { // create a clean object
						value = value.clone();
						value.setReference(new ReferenceDto(domain.getTypeId(), domain.getId()));
					}
					// Filters without a resolved object are added as they are; null entries are
					// dropped.
					cleanList.add(value);
				}
			}
			if (cleanList.size() > 0) {
				try {
					ObjectMapper jsonMapper = new ObjectMapper();
					return jsonMapper.writeValueAsString(cleanList.toArray(new ReferenceFilterDto[cleanList.size()]));
				} catch (Exception ex) {
					logger.error("encodeReferenceFilters() failed", ex);
				}
			}
		}
		// Empty or null input, a list of only nulls, or a serialization failure all give "", which
		// decodeReferenceFilters reads back as an empty list.
		return "";
	}
}

package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskField;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.controller.servicedesk.TrackerServiceDeskSettings;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.hierarchy.HierarchyRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
	public static final Logger logger = Logger.getLogger(TrackerController.class);


	/**
	 * The first 11 entries of ALL_TYPES are the simple non-reference field types; changing the
	 * order of ALL_TYPES changes what this list and the two below contain.
	 */
	public static final List<Integer> SIMPLE_TYPES = Collections.unmodifiableList(ALL_TYPES.subList(0, 11)); // Simple non-reference types

	/**
	 * Entries 11 and 12 of ALL_TYPES; the sublist end is exclusive, so this holds exactly two
	 * types.
	 */
	public static final List<Integer> CHOICE_TYPES = Collections.unmodifiableList(ALL_TYPES.subList(11, 13));	// Choice types

	/**
	 * Entries 0 to 12, which is SIMPLE_TYPES followed by CHOICE_TYPES, so these three bounds must
	 * stay in step.
	 */
	public static final List<Integer> COLUMN_TYPES = Collections.unmodifiableList(ALL_TYPES.subList(0, 13)); // All types allowed for columns

	@Autowired
	private ProjectController projectController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private InboxDao inboxDao;

	@Autowired
	private RuleEngine ruleEngine;

	@Autowired
	private ServiceDeskSupport serviceDeskSupport;

	@Autowired
	private LicenseCode licenseCode;

	/**
	 * Sets the service desk model attributes for a tracker. "serviceDeskEnabled" is always set;
	 * the others are set only when service desk is enabled.
	 */
	protected void addServiceDeskAttributes(final UserDto user, final TrackerDto tracker, final Model model) {
		final boolean serviceDeskEnabled = serviceDeskSupport.isServiceDeskEnabled(tracker);

		model.addAttribute("serviceDeskEnabled", serviceDeskEnabled);
		if (serviceDeskEnabled) {
			// Keeps an upload conversation id the caller already put in the model, so files
			// uploaded within that conversation stay attached to it.
			if (!model.asMap().containsKey("uploadConversationId")) {
				model.addAttribute("uploadConversationId", UploadStorage.newConversationId());
			}

			// When loading or reading the settings fails, a warning is logged and the page still
			// renders. Attributes added before the failing call stay in the model, and the later
			// ones are simply missing.
			try {
				final TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, tracker);
				model.addAttribute("showOnServiceDesk", serviceDeskSupport.isServiceDeskTracker(tracker));
				model.addAttribute("titleOnServiceDesk", settings.getTitle());
				model.addAttribute("descriptionOnServiceDesk", settings.getDescription());
				model.addAttribute("serviceDeskIconId", settings.getImageId());
				model.addAttribute("colorCode", settings.getColorCode());

				model.addAttribute("licenseDisabled", !licenseCode.isEnabled("serviceDesk"));
			} catch (final Exception e) {
				logger.warn("Couldn't parse some attributes", e);
			}
		}
	}

	/**
	 * Builds the redirect target for the Cancel button, as "redirect:" plus a path that depends on
	 * whether the tracker is saved, is a branch, or has a parent category.
	 */
	protected String cancelTrackerConfiguration(final TrackerDto tracker, final HttpServletRequest request) {
		// determine where to go back if the admin clicks on "Cancel" button
		// for an existing tracker: back to the tracker page
		// for a new tracker in a tracker category: back to that category
		// for a new tracker in a project: back to the project
		String forward = null;
		// When no tracker is given, the current project is taken from the request, so the request
		// must carry one.
		if (tracker == null) {
			// Handle tracker NULL the same way as if tracker is not saved
			forward = "/project/" + ControllerUtils.getCurrentProject(request).getId() + "/tracker";
		} else {
			// A tracker counts as saved only when its id is positive; a null, zero or negative id
			// is handled as a new tracker.
			if (tracker.getId() != null && tracker.getId().intValue() > 0) {
				if (tracker.isBranch()) {
					// branch
					forward = BranchDto.narrow(tracker).getUrlLink();
				} else {
					// existing tracker
					forward = tracker.getUrlLink();
				}
			} else if (tracker.getParent() != null && tracker.getParent().getId() != null) {
				// new tracker in a tracker category
				forward = "/dir/" + tracker.getParent().getId();
			} else if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
				// new repository
				forward = "/proj/" + tracker.getProject().getId() + "/scm/repositories";
			} else {
				// new tracker in a project
				forward = "/project/" + tracker.getProject().getId() + "/tracker";
			}
		}
		// If the tracker is new and has neither a parent category nor a repository type, its
		// project must not be null here.
		return "redirect:" + forward;
	}

	/**
	 * Shows the tracker create/update page
	 */
	protected String showTrackerDetails(final HttpServletRequest request, final UserDto user, final TrackerDto tracker,
			final Model model, boolean writeAccess) {
		// Prepares the tracker create/update page. The tracker's project and default layout are
		// read without null checks, so both must be set.
		List<TrackerTypeDto> types = getAvailableTypes(request.getLocale(), tracker, writeAccess);

		InboxDto inbox = inboxDao.findByTracker(tracker);

		String url = request.getContextPath() + "/proj/tracker/editTracker.spr?";
		// The edit URL names the most specific known owner: the tracker id if it has one, else the
		// parent category, else the project. With none of these the URL ends in a bare "?".
		if (tracker.getId() != null) {
			url += "tracker_id=" + tracker.getId();
		} else if (tracker.getParent() != null && tracker.getParent().getId() != null) {
			url += "dir_id=" + tracker.getParent().getId();
		} else if (tracker.getProject() != null) {
			url += "proj_id=" + tracker.getProject().getId();
		}

		String action = null;
		if (tracker.getId() != null) {
			action = trackerManager.getText(request, "tracker.settings.title", "General");
		} else if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			action = trackerManager.getText(request, "scm.repository.creation.title", "Create New Repository");
		} else if (tracker.isCategory()) {
			action = trackerManager.getText(request, "cmdb.category.create.title", "Add New Category");
		} else {
			action = trackerManager.getText(request, "tracker.create.title", "Add New Tracker");
		}

		// Copied into a new list because retainAll changes the list, which leaves only the layouts
		// that may be set as default.
		List<NamedDto> viewLayouts = new ArrayList<NamedDto>(trackerViewManager.getViewLayouts(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE));
		viewLayouts.retainAll(TrackerViewDto.LAYOUTS_THAT_CAN_BE_SET_AS_DEFAULT);

		String templateTrackerName = "";
		if (tracker.getTemplateId() != null) {
			final TrackerDto templateTrackerDto = trackerManager.findById(user, tracker.getTemplateId());
			// Escaped because this name is rendered into HTML; the tracker name below is escaped
			// for the same reason.
			templateTrackerName = StringEscapeUtils.escapeHtml(trackerManager.getName(request.getLocale(),
					templateTrackerDto));
		}

		model.addAttribute("action", action);
		model.addAttribute("tracker", tracker);
		model.addAttribute("inbox", inbox);
		model.addAttribute("newTracker", Boolean.valueOf(tracker.getId() == null));
		model.addAttribute("projectName", tracker.getProject().getName());
		model.addAttribute("trackerPath", trackerManager.getPath(request.getLocale(), tracker));
		model.addAttribute("trackerName", StringEscapeUtils.escapeHtml(trackerManager.getName(request.getLocale(), tracker)));
		model.addAttribute("trackerDesc", trackerManager.getDescription(request.getLocale(), tracker));
		model.addAttribute("trackerEditUrl", url);
		model.addAttribute("availableTypes", types);
		model.addAttribute("availableTemplates", getAvailableTemplates(request.getLocale(), user, tracker, types));
		model.addAttribute("availableInboxes", getAvailableInboxes(tracker, inbox));
		model.addAttribute("workflowDisabled", Boolean.FALSE);
		model.addAttribute("trackerDefaultLayoutName", tracker.getDefaultLayout().getName());
		model.addAttribute("trackerViewLayouts", viewLayouts);
		model.addAttribute("teamTrackerTypeId", TrackerTypeDto.TEAM.getId());
		model.addAttribute("templateTrackerName", templateTrackerName);

		// An upload conversation id already in the model, for example from a failed submit that
		// shows this page again, is kept.
		if (!model.asMap().containsKey("uploadConversationId")) {
			model.addAttribute("uploadConversationId", UploadStorage.newConversationId());
		}

		int derivedTrackerCount = 0;
		int derivedDeletedCount = 0;
		// For a new tracker the id passed here is null. The counts stay 0 unless a node with
		// children is found.
		NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		if (node != null && node.hasChildren()) {
			final NodeHierarchy.NodeIdCollector derivedTrackerIds = new NodeHierarchy.NodeIdCollector();
			// Collects the ids of all trackers derived from this one; deleted derived trackers are
			// included and counted on their own. Example: 5 derived, 2 of them deleted, gives
			// counts 5 and 2.
			node.traverseDown(derivedTrackerIds, false);
			final List<TrackerDto> derivedTrackers = trackerDao.findById(derivedTrackerIds);
			request.setAttribute("derivedTrackers", derivedTrackers);
			if (derivedTrackers != null && derivedTrackers.size() > 0) {
				derivedTrackerCount = derivedTrackers.size();
				for (TrackerDto derivedTracker : derivedTrackers) {
					if (derivedTracker.isDeleted()) {
						++derivedDeletedCount;
					}
				}
			}
		}
		request.setAttribute("derivedTrackerCount", derivedTrackerCount);
		request.setAttribute("derivedDeletedCount", derivedDeletedCount);

		addMetaInfo(request.getLocale(), tracker, model);

		if (tracker.isBranch()) {
			// A branch points to its parent branch; for a first-level branch that is null, so the
			// tracker it was branched from is used instead.
			Integer originalTrackerId = BranchDto.narrow(tracker).getParentBranch();
			if(originalTrackerId == null) {
				originalTrackerId = BranchDto.getTrackerIdOfBranch(tracker);
			}

			TrackerDto originalTracker = EntityCache.getInstance(user).getTracker(originalTrackerId);
			// The original tracker may be absent from the cache for this user, in which case no
			// original tracker attributes are set.
			if(originalTracker != null) {

				String originalTrackerName = KeyAndIdUtils.getBranchNameWithTrackerName(request, user, originalTracker, false);
				request.setAttribute("originalTrackerName", originalTrackerName);
				request.setAttribute("originalTracker", originalTracker);
			}
		}

		return "/bugs/tracker/addUpdDelTracker.jsp";
	}

	/**
	 * Prepares the field configuration page: the visible fields as JSON, the type, permission and
	 * option lists, and the AJAX endpoint URLs, which are tied to the tracker revision.
	 */
	protected String showTrackerFieldConfig(final HttpServletRequest request, final UserDto user,
			final ArtifactRevision<TrackerDto> trackerRevision, final BasicLayoutDto layout, final Model model) {

		Locale locale = request.getLocale();
		TrackerDto tracker = trackerRevision.getDto();
		List<TrackerLayoutLabelDto> fields = layout.getFields();

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		DocumentListDecorator documentDecorator = new DocumentListDecorator(request);

		List<Map<String, Object>> fieldsJSON = new ArrayList<Map<String,Object>>(fields.size());
		List<String> typeNames = new ArrayList<String>(TrackerLayoutLabelDto.fieldTypeName.length);

		// Keyed by field id, so each field gets its own service desk settings, or null when it has
		// none. If loading the settings fails, the map stays empty and the page still renders.
		final Map<Integer, ServiceDeskField> serviceDeskFields = new HashMap<Integer, ServiceDeskField>();
		try {
			final TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, tracker);
			if (settings.getFields() != null) {
				for (ServiceDeskField serviceDeskField : settings.getFields()) {
					serviceDeskFields.put(serviceDeskField.getId(), serviceDeskField);
				}
			}
		} catch (final Exception e) {
			logger.warn("Couldn't parse service desk settings", e);
		}

		for (TrackerLayoutLabelDto field : fields) {
			// Hidden fields are left out of the JSON completely, and so are their table columns.
			if (isHidden(field)) {
				continue;
			}
			Map<String, Object> fieldConfig = getFieldConfig(request, user, tracker, layout, field, decorator, documentDecorator, serviceDeskFields.get(field.getId()));
			fieldsJSON.add(fieldConfig);

			if (field.isTable()) {
				// A table field always gets a "columns" entry, an empty list when it has no
				// columns. Columns never get service desk settings.
				List<Map<String, Object>> columnsJSON = Collections.emptyList();
				List<TrackerLayoutLabelDto> columns = field.getTableColumns();

				if (columns != null && columns.size() > 0) {
					columnsJSON = new ArrayList<Map<String,Object>>(columns.size());
					for (TrackerLayoutLabelDto column: columns) {
						Map<String, Object> columnConfig = getFieldConfig(request, user, tracker, layout, column, decorator, documentDecorator, null);
						columnsJSON.add(columnConfig);
					}
				}
				fieldConfig.put("columns", columnsJSON);
			}
		}

		// The type labels follow the order of fieldTypeName, so a type's code works as an index
		// into this list.
		for (String typeName: TrackerLayoutLabelDto.fieldTypeName) {
			typeNames.add(trackerManager.getText(locale, "tracker.field.valueType." + typeName + ".label", typeName));
		}

		Collection<HierarchyRule> hierarchyRules = this.ruleEngine.getRules();
		Map<String, Map<String, List<? extends HierarchyRule>>> ruleClasses = getRuleClasses(layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID), hierarchyRules);
		List<TrackerTypeDto> allowedTrackerTypes = new ArrayList<TrackerTypeDto>(TrackerTypeDto.TYPES);
		// Review trackers are offered in no tracker type list on this page. The repository list
		// below uses all types.
		allowedTrackerTypes.removeAll(Arrays.asList(TrackerTypeDto.REVIEW));

		model.addAttribute("fieldsJSON", toJSONString(fieldsJSON));
		model.addAttribute("layoutUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/fieldConfiguration.spr?tracker_id="));
		model.addAttribute("optionUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/choiceOption.spr?tracker_id="));
		model.addAttribute("optionsUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/choiceFieldOptions.spr?tracker_id="));
		model.addAttribute("refConfUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/referenceFieldConfig.spr?tracker_id="));
		model.addAttribute("projectOfTrackerUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/getProjectIdOfTracker.spr?tracker_id="));
		model.addAttribute("combisUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/referencesAndFieldValueCombinations.spr?tracker_id="));
		model.addAttribute("itemRefFldRefsUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/referencesBetweenTrackerItemReferenceFields.spr?tracker_id="));
		model.addAttribute("fieldValidationUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/validateFieldConfiguration.spr?tracker_id="));
		model.addAttribute("checkFieldValuesUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/countTrackerItemsWithFieldValues.spr?tracker_id="));
		model.addAttribute("nextCustomFieldIdUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/nextCustomFieldId.spr?tracker_id="));
		model.addAttribute("infoLinkUrl", "https://wiki.example/wiki/23424#section-Combined+choice+fields");
		model.addAttribute("projectsUrl", request.getContextPath() + "/proj/ajax/projects.spr?currentFirst=true");
		model.addAttribute("projectRolesUrl", request.getContextPath() + "/proj/ajax/definedRoles.spr");
		model.addAttribute("projectTrackersUrl", request.getContextPath() + "/trackers/ajax/projectTrackers.spr");
		model.addAttribute("referringTrackersUrl", request.getContextPath() + "/trackers/ajax/referencingTrackers.spr");
		model.addAttribute("trackerFiltersUrl", request.getContextPath() + "/trackers/ajax/getTrackerFilters.spr");
		model.addAttribute("trackerViewUrl", request.getContextPath() + "/trackers/ajax/view.spr");
		model.addAttribute("trackerFields", fields);
		model.addAttribute("trackerFieldOptionsUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/choiceOptions.spr?tracker_id="));
		model.addAttribute("allTypes", COLUMN_TYPES);
		model.addAttribute("simpleTypes", SIMPLE_TYPES);
		model.addAttribute("choiceTypes", CHOICE_TYPES);
		model.addAttribute("fieldTypeNames", typeNames);
		model.addAttribute("referenceTypes", REF_TYPES);
		model.addAttribute("hierarchyRules", hierarchyRules);
		// Assumes getRuleClasses always returns both the "aggregation" and the "distribution"
		// keys; if one is missing, this line throws a NullPointerException.
		model.addAttribute("aggregationClasses", ruleClasses.get("aggregation").entrySet());
		model.addAttribute("distributionClasses", ruleClasses.get("distribution").entrySet());
		model.addAttribute("optionFlags", getFlagsList(locale));
		model.addAttribute("userGroups", usersAndGroupsController.getUserGroups(locale));
		model.addAttribute("userPermissions", usersAndGroupsController.getPermissions(locale, UserPermission.class, UserPermission.values()));
		model.addAttribute("projectCategories", projectController.getProjectCategories(locale));
		model.addAttribute("projectPermissions", projectController.getProjectPermissions(locale));
		model.addAttribute("trackerPermissions", usersAndGroupsController.getPermissions(locale, TrackerPermission.class, TrackerPermission.values()));
		model.addAttribute("trackerTypes", getTrackerTypes(locale, EntityCache.TRACKER_TYPE, allowedTrackerTypes));
		model.addAttribute("repositoryPermissions", usersAndGroupsController.getPermissions(locale, ScmRepositoryPermission.class, ScmRepositoryPermission.values()));
		model.addAttribute("basicRepositoryPermissions", usersAndGroupsController.getPermissions(locale,
				ScmRepositoryPermission.class, new ScmRepositoryPermission[] {
				ScmRepositoryPermission.scm_repository_admin, ScmRepositoryPermission.scm_repository_browse,
				ScmRepositoryPermission.scm_repository_clone,
				ScmRepositoryPermission.scm_repository_push, ScmRepositoryPermission.scm_repository_fork }));
		model.addAttribute("repositoryTypes", getTrackerTypes(locale, EntityCache.REPOSITORY_TYPE, TrackerTypeDto.TYPES));
		model.addAttribute("trackerItemFilters", TrackerItemFlagsOption.LIST);
		model.addAttribute("defaultAccessCtrl", Integer.valueOf(2));
		model.addAttribute("accessControlTypes", getFieldAccessControlTypes(locale));
		model.addAttribute("workflowStates", trackerManager.getTransitionTargetStates(tracker));

		// Option lists already in the model are kept and are neither rebuilt nor overwritten.
		if (!model.containsAttribute("dateOptions")) {
			model.addAttribute("dateOptions", toJSONString(ResponseViewHandler.prepare(getDateOptions(request.getLocale()).entrySet(), "DateOptions", user, request, request.getLocale(),
					trackerItemManager.getMessageSource())));
		}

		if (!model.containsAttribute("countryOptions")) {
			model.addAttribute("countryOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getCountries(request.getLocale()).entrySet(), "CountryOptions", user, request,
					request.getLocale(), trackerManager.getMessageSource())));
		}

		if (!model.containsAttribute("languageOptions")) {
			// The language options are prepared under the same "CountryOptions" name as the
			// countries.
			model.addAttribute("languageOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getLanguages(request.getLocale()).entrySet(), "CountryOptions", user, request,
					request.getLocale(), trackerManager.getMessageSource())));
		}

		if (!model.containsAttribute("projectRoles")) {
			model.addAttribute("projectRoles", toJSONString(projectController.getDefinedRoles(request, tracker.getProject().getId())));
		}

		return "/bugs/tracker/adminFieldConfig.jsp";
	}

}

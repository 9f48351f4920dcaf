package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private StateTransitionComponent stateTransitionComponent;

	public String showTrackerPermissions(HttpServletRequest request, UserDto user, TrackerDto tracker, Model model) {
		List<DescribeableDto> permissions = null;
		boolean isRepository = false;

		// Repository-typed trackers use SCM repository permissions instead of tracker permissions.
		if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			List<ScmRepositoryPermission> visiblePermissions = null;

			// Restrict the shown permissions to the visible ones, if the model provides them
			if (model.containsAttribute("visiblePermissions")) {
				// Only ScmRepositoryPermission elements are expected under this attribute; the
				// cast is unchecked, so a wrong element type fails later, not here.
				visiblePermissions = (List<ScmRepositoryPermission>) model.asMap().get("visiblePermissions");
				permissions = usersAndGroupsController.getPermissions(request.getLocale(), ScmRepositoryPermission.class, visiblePermissions.toArray(new ScmRepositoryPermission[visiblePermissions.size()]));
			} else {
				permissions = usersAndGroupsController.getPermissions(request.getLocale(), ScmRepositoryPermission.class, ScmRepositoryPermission.values());
			}

			isRepository = true;
			// Passing visiblePermissions keeps the restricted set in its given order; null falls
			// back to the default repository ordering.
			permissions = orderRepositoryPermissions(permissions, visiblePermissions);

		} else {
			permissions = orderTrackerPermissions(usersAndGroupsController.getPermissions(request.getLocale(), TrackerPermission.class,
					TrackerPermission.values()));
		}

		model.addAttribute("tracker", tracker);
		model.addAttribute("isRepository", isRepository);
		// Pseudo-entry so the tracker creator (object owner) can be granted permissions like a
		// role.
		model.addAttribute("trackerOwnerField", new ReadOnlyNamedDto(AclCache.OBJECT_OWNER,
				trackerManager.getText(request, "tracker.createdBy.label", "Created by")));
		model.addAttribute("trackerAccessJSON", toJSONString(describeAccessPermissions(artifactManager.getAccessPermissions(tracker.getId()))));
		model.addAttribute("trackerPermissionDep", permissions);
		model.addAttribute("adminPermissions", TrackerPermission.getProjectAdminAccess());
		model.addAttribute("trackerPermissionsUrl",
				new StringBuilder(128).append(request.getContextPath()).append( "/trackers/ajax/permissions.spr?").
				append("tracker_id").append("=").append(tracker.getId()).toString());
		// Looks up the role by its literal name, so renaming that role changes what this returns.
		model.addAttribute("projAdminRoleId", roleDao.findByName("Project Admin").getId());

		// Callers may pre-fill projectRoles; only compute it when absent.
		if (!model.containsAttribute("projectRoles")) {
			model.addAttribute("projectRoles", toJSONString(projectController.getDefinedRoles(request, tracker.getProject().getId())));
		}

		return "/bugs/tracker/adminPermissions.jsp";
	}

	/**
	 * Reorders the given list in place and returns that same list. Null or single-element input
	 * comes back untouched. The base order is the declaration order of TrackerPermission, but
	 * view, add and edit are pulled forward to positions 0, 2 and 4.
	 */
	public static List<DescribeableDto> orderTrackerPermissions(List<DescribeableDto> descriptions) {
		if (descriptions != null && descriptions.size() > 1) {
			Map<Integer, DescribeableDto> lookup= PersistenceUtils.createLookupMap(descriptions);
			// The lookup map keeps the descriptions keyed by permission bit, so the list can be
			// emptied and refilled in the wanted order.
			descriptions.clear();

			for (TrackerPermission permission : TrackerPermission.values()) {
				DescribeableDto description = lookup.get(permission.bit());
				if (description != null) {
					// add(index) needs at least that many elements already in the list, or it
					// throws IndexOutOfBoundsException. Index 0 is always valid; indexes 2 and 4
					// depend on enough earlier permissions having been added first.
					if (permission == TrackerPermission.issue_view) {
						descriptions.add(0,description);
					} else if (permission == TrackerPermission.issue_add) {
						descriptions.add(2, description);
					} else if (permission == TrackerPermission.issue_edit) {
						descriptions.add(4, description);
					} else {
						descriptions.add(description);
					}
				}
			}
		}

		return descriptions;
	}

	/**
	 * Reorders in place and returns the same list. With visiblePermissions given, the result
	 * follows that list's order and drops descriptions not in it. Without it, enum order is used,
	 * with fixed insert positions for selected permissions.
	 */
	public static List<DescribeableDto> orderRepositoryPermissions(List<DescribeableDto> descriptions, List<ScmRepositoryPermission> visiblePermissions) {
		if (descriptions != null && descriptions.size() > 1) {
			Map<Integer, DescribeableDto> lookup= PersistenceUtils.createLookupMap(descriptions);
			descriptions.clear();

			// Caller-supplied visibility wins: no special positions apply here.
			if (visiblePermissions != null) {
				for (ScmRepositoryPermission permission : visiblePermissions) {
					DescribeableDto description = lookup.get(permission.bit());
					if (description != null) {
						descriptions.add(description);
					}
				}
			} else {
				for (ScmRepositoryPermission permission : ScmRepositoryPermission.values()) {
					DescribeableDto description = lookup.get(permission.bit());
					if (description != null) {
						// These inserts shift each other. For example, push added at 1 and then
						// clone added at 1 gives [admin, clone, push, ...]. Later inserts at 2, 3
						// and 4 land relative to that. Swapping the enum order or these indexes
						// changes the final layout.
						if (permission == ScmRepositoryPermission.scm_repository_admin) {
							descriptions.add(0,description);
						} else if (permission == ScmRepositoryPermission.scm_repository_push) {
							descriptions.add(1, description);
						} else if (permission == ScmRepositoryPermission.scm_repository_clone) {
							descriptions.add(1, description);
						} else if (permission == ScmRepositoryPermission.scm_repository_fork) {
							descriptions.add(3, description);
						} else if (permission == ScmRepositoryPermission.scm_repository_create_remote_branch) {
							descriptions.add(4, description);
						} else if (permission == ScmRepositoryPermission.scm_repository_update_changeset_own) {
							descriptions.add(2, description);
						} else {
							descriptions.add(description);
						}
					}
				}
			}
		}

		return descriptions;
	}

	/**
	 * Renders a form to edit tracker state transitions.
	 *
	 * @param trackerRevision the tracker to edit
	 * @return the JSP to dispatch to
	 */
	protected String showTrackerStateTransitions(HttpServletRequest request, UserDto user, ArtifactRevision<TrackerDto> trackerRevision, Model model) {
		TrackerDto tracker = trackerRevision.getDto();

		// Without workflow no attributes are added, but the same JSP is still returned.
		if (tracker.isUsingWorkflow()) { // Render the page only if workflow is enabled
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerRevisionAndEvent(trackerRevision, null);
			// An empty list, not null, so the page always receives a JSON array.
			List<Map<String,Object>> transitionsJSON = Collections.emptyList();

			if (transitions.size() > 0) {
				DocumentListDecorator decorator = new DocumentListDecorator(request);
				TrackerItemFieldValueDecorator valueDecorator = new TrackerItemFieldValueDecorator(request);

				transitionsJSON = new ArrayList<>(transitions.size());
				// Any case of "desc" in the ascend parameter means descending; anything else,
				// including absent, sorts ascending.
				sortTransitions(transitions, request.getParameter("order_by"), StringUtils.equalsIgnoreCase("DESC", request.getParameter("ascend")));

				for (WorkflowTransitionDto transition : transitions) {
					// The decorator must be positioned on the current row before
					// describeTransition reads from it.
					decorator.initRow(transition, 0, 0);
					transitionsJSON.add(describeTransition(request, user, tracker, transition, decorator, valueDecorator));
				}
			}

			List<TrackerChoiceOptionDto> statusOptions = trackerManager.findTrackerRevisionFieldChoiceOptions(trackerRevision, TrackerItemFieldHandler.STATUS_LABEL_ID);

			model.addAttribute("tracker", tracker);
			model.addAttribute("transitions", transitions);
			model.addAttribute("transValidationUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/stateTransition.spr?tracker_id="));
			model.addAttribute("transitionsUrl", trackerRevision.getUrlLink(request.getContextPath(), "/trackers/ajax/stateTransitions.spr?tracker_id="));
			model.addAttribute("transitionsJSON", toJSONString(transitionsJSON));
			model.addAttribute("projectRolesUrl", request.getContextPath() + "/proj/ajax/definedRoles.spr");
			model.addAttribute("projectTrackersUrl", request.getContextPath() + "/trackers/ajax/projectTrackers.spr");
			model.addAttribute("referringTrackersUrl", request.getContextPath() + "/trackers/ajax/referencingTrackers.spr");
			model.addAttribute("trackerFiltersUrl", request.getContextPath() + "/trackers/ajax/getTrackerFilters.spr");
			model.addAttribute("trackerViewUrl", request.getContextPath() + "/trackers/ajax/view.spr");
			model.addAttribute("trackerFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/updatableFields.spr");
			model.addAttribute("newItemFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/initialFields.spr");
			model.addAttribute("transitionFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/readableFields.spr");
			model.addAttribute("exprValidationUrl", request.getContextPath() + "/trackers/ajax/validateFieldConfiguration.spr?tracker_id=" + tracker.getId());
			model.addAttribute("fieldOptionsUrl", request.getContextPath() + "/trackers/ajax/choiceOptions.spr");
			model.addAttribute("statusOptions", statusOptions);
			model.addAttribute("statusOptionsJSON", NamedDto.getNames(statusOptions, false));
			model.addAttribute("workflowEvents", toJSONString(getWorkflowEvents(request)));
			model.addAttribute("transitionPredicates", toJSONString(getTransitionPredicates(request, user, tracker)));
			model.addAttribute("actionClasses", toJSONString(getApplicableWorkflowActions(request, user, tracker)));
			model.addAttribute("fieldUpdateOps", toJSONString(describeFieldUpdateOps(request)));
			model.addAttribute("referenceTypesJSON", toJSONString(describeRefTypes(request, user, tracker)));
			model.addAttribute("associationTypes", toJSONString(ResponseViewHandler.prepare(associationDao.findTypes(), "NamedDto", user, request, request.getLocale(), trackerManager.getMessageSource())));
			// Script actions need both the experimental setting and a system administrator.
			model.addAttribute("canScriptActions", Config.isExperimentalAdvancedTrackerNotificationSupport() && resolver.getEntityCache().isSystemAdmin());

			// These option lists are only built when the caller has not already supplied them.
			if (!model.containsAttribute("dateOptions")) {
				model.addAttribute("dateOptions", toJSONString(ResponseViewHandler.prepare(getDateOptions(request.getLocale()).entrySet(), "DateOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource())));
			}
			if (!model.containsAttribute("countryOptions")) {
				model.addAttribute("countryOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getCountries(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerManager.getMessageSource())));
			}
			if (!model.containsAttribute("languageOptions")) {
				model.addAttribute("languageOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getLanguages(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerManager.getMessageSource())));
			}

			if (!model.containsAttribute("memberFields")) {
				model.addAttribute("memberFields", resolver.getMemberFields(tracker.getId()));
			}
			if (!model.containsAttribute("projectRoles")) {
				model.addAttribute("projectRoles", toJSONString(projectController.getDefinedRoles(request, tracker.getProject().getId())));
			}

			try {
				// A baseline revision is identified by the baseline id; otherwise the tracker's
				// version number is used.
				Integer revision = trackerRevision.getBaseline() != null ? trackerRevision.getBaseline().getId() : trackerRevision.getVersion();
				// A missing, blank or non-numeric distance becomes 0.
				int distance = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("distance")), 0);
				CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, null, null, user);

				model.addAttribute("stateTransitionChart", stateTransitionComponent.generateStateTransitionDiagram(
						wikiContext, request, user, tracker, distance, MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(), false, trackerRevision, revision, false));
				model.addAttribute("trackerRevision", revision);
			} catch (Throwable ex) {
				logger.warn("Creating StateTransitionChart failed", ex);
			}
			model.addAttribute("executeAsEnabled", Config.isExecuteAsEnabled());
		}

		return "adminTransitions.jsp";
	}

	/**
	 * Renders a form to edit a tracker transition.
	 *
	 * @param tracker the tracker of the transition
	 * @param transition the transition to edit, or null for a new one
	 * @return the JSP to dispatch to
	 */
	public String showStateTransition(HttpServletRequest request, UserDto user, TrackerDto tracker, WorkflowTransitionDto transition, String referrer, Model model) {
		// Builds the validation URL and the form URL, both scoped to the tracker. The form URL
		// also carries the transition id when editing an existing transition.
		StringBuilder validationUrl = new StringBuilder(255);
		StringBuilder transitionUrl = new StringBuilder(256);

		validationUrl.append(request.getContextPath()).append("/trackers/ajax/stateTransition.spr?").append("tracker_id").append("=").append(tracker.getId());
		transitionUrl.append(request.getContextPath()).append("/proj/tracker/stateTransition.spr?").append("tracker_id").append("=").append(tracker.getId());

		if (transition != null) {
			transitionUrl.append("&transitionId=").append(transition.getId());
		} else {
			// A new transition is bound to this tracker so the decorator and JSON description have
			// a tracker to resolve fields against.
			transition = new WorkflowTransitionDto();
			transition.setTracker(tracker);
		}

		// The check fails with an exception if the user may not administer the tracker
		try {
			trackerManager.isUserAdministrator(user, tracker);
			model.addAttribute("canAdminTracker", Boolean.TRUE);
		} catch (Throwable ex) {
			model.addAttribute("canAdminTracker", Boolean.FALSE);
		}

		DocumentListDecorator decorator = new DocumentListDecorator(request);
		// Position the decorator on the transition before it is described below.
		decorator.initRow(transition, 0, 0);

		model.addAttribute("tracker", tracker);
		model.addAttribute("transition", transition);
		model.addAttribute("transValidationUrl", validationUrl.toString());
		model.addAttribute("transitionUrl", transitionUrl.toString());
		model.addAttribute("transitionJSON", toJSONString(describeTransition(request, user, tracker, transition, decorator, new TrackerItemFieldValueDecorator(request))));
		model.addAttribute("projectRolesUrl", request.getContextPath() + "/proj/ajax/definedRoles.spr");
		model.addAttribute("projectTrackersUrl", request.getContextPath() + "/trackers/ajax/projectTrackers.spr");
		model.addAttribute("referringTrackersUrl", request.getContextPath() + "/trackers/ajax/referencingTrackers.spr");
		model.addAttribute("trackerFiltersUrl", request.getContextPath() + "/trackers/ajax/getTrackerFilters.spr");
		model.addAttribute("trackerViewUrl", request.getContextPath() + "/trackers/ajax/view.spr");
		model.addAttribute("trackerFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/updatableFields.spr");
		model.addAttribute("newItemFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/initialFields.spr");
		model.addAttribute("transitionFieldsUrl", request.getContextPath() + "/trackers/ajax/transition/readableFields.spr");
		model.addAttribute("exprValidationUrl", request.getContextPath() + "/trackers/ajax/validateFieldConfiguration.spr?tracker_id=" + tracker.getId());
		model.addAttribute("fieldOptionsUrl", request.getContextPath() + "/trackers/ajax/choiceOptions.spr");
		model.addAttribute("statusOptions", trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID));
		model.addAttribute("workflowEvents", toJSONString(getWorkflowEvents(request)));
		model.addAttribute("transitionPredicates", toJSONString(getTransitionPredicates(request, user, tracker)));
		model.addAttribute("actionClasses", toJSONString(getApplicableWorkflowActions(request, user, tracker)));
		model.addAttribute("canScriptActions", Config.isExperimentalAdvancedTrackerNotificationSupport() && EntityCache.getInstance(user).isSystemAdmin());
		model.addAttribute("referenceTypesJSON", toJSONString(describeRefTypes(request, user, tracker)));
		model.addAttribute("associationTypes", toJSONString(ResponseViewHandler.prepare(associationDao.findTypes(), "NamedDto", user, request, request.getLocale(), trackerManager.getMessageSource())));
		model.addAttribute("fieldUpdateOps", toJSONString(describeFieldUpdateOps(request)));
		model.addAttribute("dateOptions", toJSONString(ResponseViewHandler.prepare(getDateOptions(request.getLocale()).entrySet(), "DateOptions", user, request, request.getLocale(), trackerManager.getMessageSource())));
		model.addAttribute("countryOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getCountries(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerManager.getMessageSource())));
		model.addAttribute("languageOptions", toJSONString(ResponseViewHandler.prepare(CountryOptions.getLanguages(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerManager.getMessageSource())));
		model.addAttribute("memberFields", TrackerItemFieldHandler.getInstance(user).getMemberFields(tracker.getId()));
		model.addAttribute("projectRoles", toJSONString(projectController.getDefinedRoles(request, tracker.getProject().getId())));
		// Literal marker the form uses for "no value".
		model.addAttribute("unsetValue", "NULL");
		// An empty or null referrer falls back to the HTTP Referer header.
		model.addAttribute("referrer", StringUtils.defaultIfEmpty(referrer, request.getHeader("referer")));
		// Popup mode is detected only from the explicit referrer prefix, not from the header
		// fallback.
		model.addAttribute("popup", StringUtils.startsWith(referrer, "window.opener:"));

		addMetaInfo(request.getLocale(), tracker, model);

		return "/bugs/tracker/editTransition.jsp";
	}

}

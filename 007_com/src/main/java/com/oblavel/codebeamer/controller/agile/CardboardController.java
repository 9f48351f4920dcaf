/*
 * Serves the agile cardboard: a full board page for a tracker or tracker-item subject, HTML
 * fragments of the card lanes for AJAX refreshes, single-field updates of a card, a re-rendered
 * card with its new position, and workflow pre-checks. Page and lane requests share one flow. They
 * resolve the subject or run a CbQL query, build a model map with CardboardModelBuilder (and
 * usually a populator for the subject), and copy that map into request attributes through
 * populateRequest. A JSP then reads those attributes. Fragments are rendered to a string and
 * returned inside a JsonView with text/html content type.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.IReportSelectorController;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.FieldHandler;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.FieldHandlerFactory;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateGrouper;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardGroupKey;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CardboardController implements IReportSelectorController {

	private static final Logger logger = Logger.getLogger(CardboardController.class);

	private static final String USER_IDS = "userIds";

	private static final String ROLE_IDS = "roleIds";

	/**
	 * View name returned by getCardboardView for the full board page. The AJAX endpoints render
	 * lane or card JSPs to strings instead.
	 */
	private static final String CARDBOARD_JSP = "/agile/cardboard.jsp";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private CardboardSupport cardboardSupport;

	@Autowired
	private CardboardModelBuilder cardboardModelBuilder;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private PlannerSupport plannerSupport;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private CategoryColoringSupport categoryColoringSupport;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private CbQLManager cbQLManager;

	@Autowired
	private VersionControllerSupport versionControllerSupport;

	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;

	/**
	 * Gives every request a fresh, empty CardboardForm as the "command" model attribute.
	 * getCardboardView fills in only its swimlanes value.
	 */
	@ModelAttribute("command")
	public final CardboardForm getForm() {
		return new CardboardForm();
	}

	/**
	 * Runs a CbQL query for the report selector and returns the rendered lanes fragment. A tracker
	 * or release context narrows the query and caps the number of cards.
	 */
	@Override
	@RequestMapping(value = "/proj/tracker/showCardboard.spr", method = RequestMethod.POST)
	public JsonView showReportSelectorResult(HttpServletRequest request,
			@RequestParam(required = false) String cbQL,
			@RequestParam(required = false) Integer reportId,
			@RequestParam(required = false) Integer projectId,
			@RequestParam(required = false) Integer trackerId,
			@RequestParam(required = false) Integer releaseId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// A blank query falls back to the default CbQL for the given project and tracker, which
		// may both be null.
		if (StringUtils.isBlank(cbQL)) {
			cbQL = cbQLManager.getDefaultCbQLForContext(projectId, trackerId);
		}

		TrackerDto contextTracker = null;
		TrackerItemDto release = null;
		// trackerId takes precedence, so releaseId is ignored when both are sent. A tracker or
		// release that findById does not return ends the request with JsonView.FALSE before any
		// query runs.
		if (trackerId != null) {
			contextTracker = trackerManager.findById(user, trackerId);
			if (contextTracker == null) {
				return JsonView.FALSE;
			}
		} else if (releaseId != null) {
			release = trackerItemManager.findById(user, releaseId);
			if (release == null) {
				return JsonView.FALSE;
			}

			// Exposes the release as the "subject" request attribute, which the lanes JSP can
			// read.
			request.setAttribute("subject", release);
			contextTracker = release.getTracker();
			boolean recursive = false;
			// Any failure while checking recursion is swallowed, and the query then covers only
			// the given release.
			try {
				recursive = cardboardSupport.isRecursive(user, contextTracker.getId());
			} catch (Throwable ignored) {
			}

			// releaseIds goes straight into "ReleaseID IN (...)". It holds either the single id or
			// the id string that ReportSelectorSupport builds for the release and its descendants.
			String releaseIds = releaseId.toString();
			if (recursive) {
				ReportSelectorSupport reportSelectorSupport = ReportSelectorSupport.getInstance();
				releaseIds = reportSelectorSupport.getRecursiveReleaseIds(user, releaseId);
			}

			// A tracker filter wins over a project filter; the project filter applies only when no
			// tracker filter was sent. Both pass through toIdList, so only integer tokens reach
			// the query. For example, "12, x,7" becomes "tracker.id IN(12,7) AND ".
			String projectAndTrackerIdPart = "";
			if (request.getParameter("filterTrackerIds") != null) {
				projectAndTrackerIdPart += "tracker.id IN("
						+ toIdList(request.getParameter("filterTrackerIds")) + ") AND ";
			}
			if (projectAndTrackerIdPart.isEmpty() && request.getParameter("filterProjectIds") != null) {
				projectAndTrackerIdPart += "project.id IN("
						+ toIdList(request.getParameter("filterProjectIds")) + ") AND ";
			}

			// The prefix ends with " AND " so the user's own conditions can follow it. For release
			// 5 with no recursion and no filters, it reads "type NOT IN (TestRun) AND ReleaseID IN
			// (5) AND ".
			String additionalCbQL = projectAndTrackerIdPart + "type NOT IN (TestRun) AND ReleaseID IN ("
					+ releaseIds + ") AND ";

			// StringUtils.replace inserts the prefix after every occurrence of "WHERE". Without a
			// WHERE, the prefix is prepended to the whole query, which is then expected to be a
			// bare condition.
			if (StringUtils.contains(cbQL, "WHERE")) {
				cbQL = StringUtils.replace(cbQL, "WHERE", "WHERE " + additionalCbQL);
			} else {
				cbQL = additionalCbQL + cbQL;
			}

		}

		// The following does not allow the cardboard to show more than 500 cards

		int maximumCards = Math.min(500,
				contextTracker != null ?
				cardboardSupport.getCardNumber(user, contextTracker.getId()).intValue()
				: 500);

		// For example, a tracker whose card number is 100 queries 101 items, while a release or
		// project context queries 501.
		maximumCards++; // One additional is needed

		QueriesResult result = null;
		// For a release context with a grouped query, releaseId is added as a 'Release' column in
		// front of the selected fields and the existing grouping. Rank ordering is appended if no
		// ORDER BY exists. replaceAll rewrites every "SELECT " and " GROUP BY " occurrence, not
		// just the first.
		if (releaseId != null && release != null && cbQL.contains(" GROUP BY ")) {
			cbQL = cbQL.replaceAll("SELECT ", "SELECT releaseId as 'Release', ");
			cbQL = cbQL.replaceAll(" GROUP BY ", " GROUP BY 'Release',");

			List<TrackerItemDto> releaseOrder = new ArrayList<>();
			releaseOrder.add(release);

			if (!cbQL.contains(" ORDER BY ")) {
				cbQL += " ORDER BY rank ";
			}

			// release is only set when trackerId was null, so the "trackerId != null" argument
			// here is always false. releaseOrder passes the single release to the query manager.
			result = cbQLManager.runQuery(
					request, cbQL,
					new CbQLManager.PagingParams(maximumCards),
					false,
					trackerId != null,
					releaseOrder, true, null, null);
		} else {
			// A tracker context uses the variant that also takes the tracker id. Everything else
			// uses the plain paged query.
			result = trackerId != null ?
					cbQLManager.runQueryWithHiddenTrackerItems(request, cbQL,
							new CbQLManager.PagingParams(maximumCards),
							trackerId) :
					cbQLManager.runQuery(request, cbQL,
							new CbQLManager.PagingParams(maximumCards));
		}

		// A query error does not change the response status. It is stored as "errorMessage" and
		// the lanes fragment is still rendered, so the JSP has to show the message.
		if (result.getErrorMessage() != null) {
			request.setAttribute("errorMessage", result.getErrorMessage());
		} else {
			List<TrackerItemDto> items = result.getTrackerItems().getList();

			// Release results are re-sorted by VersionControllerSupport only when the query has no
			// ORDER BY or GROUP BY in any letter case. The earlier grouping check matches " GROUP
			// BY " case-sensitively and appends " ORDER BY rank ", so that path always skips this
			// sort.
			if (releaseId != null &&
					!StringUtils.contains(cbQL.toUpperCase(), "ORDER BY") &&
					!StringUtils.contains(cbQL.toUpperCase(), "GROUP BY")) {
				items = versionControllerSupport.sortIssues(release, items, false, user, true, true);
			}

			try {
				// The query's groups go into the common model; no populator is passed here.
				// trackerCardboard lets the JSP tell a tracker board from a release or project
				// board.
				Map<String, Object> model = cardboardModelBuilder.populateCommonModel(request, user, items,
						contextTracker, result.getGroups(), null);
				model.putAll(cardboardModelBuilder.populateInitModel(request, items, contextTracker));
				model.put("trackerCardboard", trackerId != null);
				populateRequest(request, model);

			} catch (Throwable e) {
				// Any failure while building the model becomes "errorMessage" and a warning log
				// entry. The fragment below is then rendered from whatever attributes were already
				// set.
				request.setAttribute("errorMessage", e.getMessage());
				logger.warn(e.getMessage(), e);
			}
		}

		JsonView view = new JsonView("");
		view.setContentType("text/html");

		// Success and error both reach this render. The HTML travels as the JsonView payload.
		String rendered = ControllerUtils.renderJSP(request, "/agile/includes/cardboardLanes.jsp");
		view.setJson(rendered);
		return view;
	}

	/**
	 * Mapped only when the tracker_id parameter is present. It stores view_id as a request
	 * attribute and then delegates, passing the tracker id where getCardboardView expects task_id.
	 */
	@RequestMapping(value = "/cardboard/trackerCardboard.spr", method = RequestMethod.GET, params = "tracker_id")
	public String getCardboardViewForTracker(HttpServletRequest request, @ModelAttribute("command") CardboardForm form,
			@RequestParam("tracker_id") Integer subjectId,
			@RequestParam(value = "view_id", required = false) Integer viewId,
			@RequestParam(value = "roleIds", required = false) List<Integer> roleIds,
			@RequestParam(value = "userIds", required = false) List<Integer> userIds,
			@RequestParam(value = "swimlanes", required = false) String swimlanes,
			@RequestParam(value = "modifiedIn", required = false) String modifiedIn,
			@RequestParam(value = "typeIds", required = false) List<Integer> typeIds,
			@RequestParam(value = "domains", required = false) List<String> domains,
			@RequestParam(value = "teams", required = false) List<String> teams) throws Exception {

		if (viewId != null) {
			request.setAttribute("viewId", viewId);
		}
		return getCardboardView(request, form, subjectId, roleIds, userIds, swimlanes, modifiedIn, typeIds, domains, teams);
	}

	/**
	 * Renders the full board page for the subject that findSubject resolves from task_id. A
	 * tracker subject also gets its views, choice fields, branch and default view. An unresolvable
	 * id raises AccessRightsException rather than returning a view.
	 */
	@RequestMapping(value = "/cardboard/cardboard.spr", method = RequestMethod.GET)
	public String getCardboardView(HttpServletRequest request, @ModelAttribute("command") CardboardForm form,
			@RequestParam("task_id") Integer subjectId,
			@RequestParam(value = "roleIds", required = false) List<Integer> roleIds,
			@RequestParam(value = "userIds", required = false) List<Integer> userIds,
			@RequestParam(value = "swimlanes", required = false) String swimlanes,
			@RequestParam(value = "modifiedIn", required = false) String modifiedIn,
			@RequestParam(value = "typeIds", required = false) List<Integer> typeIds,
			@RequestParam(value = "domains", required = false) List<String> domains,
			@RequestParam(value = "teams", required = false) List<String> teams) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String, Object> model = new HashMap<String, Object>();
		List<TrackerItemDto> filtered;

		IdentifiableDto subject = cardboardSupport.findSubject(user, subjectId);
		if (subject != null) {
			TrackerDto tracker = null;
			@SuppressWarnings("rawtypes")
			AbstractCardboardModelPopulator populator = AbstractCardboardModelPopulator.getPopulator(subject, user, cardboardSupport, plannerSupport);
			// For a tracker-item subject the issue list starts empty. Filtering, the common and
			// init models and the quick filter options therefore receive no items from this
			// method. Other subjects load their issues through the populator.
			List<TrackerItemDto> issues = subject instanceof TrackerItemDto ? new ArrayList<TrackerItemDto>() : populator.getIssues();
			// A tracker-item subject passes its own id to filterIssues as the scope; other
			// subjects pass null.
			Integer filterSubjectId = TrackerItemDto.class.isInstance(subject) ? subject.getId() : null;
			filtered = cardboardSupport.filterIssues(user, populator, issues, roleIds, userIds, filterSubjectId, modifiedIn, typeIds, domains, teams);
			model.putAll(cardboardModelBuilder.populateCommonModel(request, user, filtered, populator.getTracker(), null, populator));
			model.putAll(cardboardModelBuilder.populateInitModel(request, issues, populator.getTracker()));
			model.putAll(populator.getSwimlaneOptions(request));
			// Quick filter options are built from the unfiltered issues, so filter choices do not
			// shrink as filters are applied.
			model.putAll(cardboardModelBuilder.addQuickFilterOptions(request, user, issues, TrackerItemDto.class.isInstance(subject) ? (TrackerItemDto)subject : null));

			// The views list is looked up with subjectId as the tracker id, and only for
			// populators whose type is "tracker".
			if (populator.getType().equals("tracker")) {
				List<TrackerViewDto> views = trackerViewManager.findByTracker(user, subjectId);
				model.put("views", views);
				model.put("tracker", subject);
			}
			model.put("categoryColoringSupport", categoryColoringSupport);

			if (TrackerDto.class.isInstance(subject)) {
				// The live Guava filtered view is copied into an ArrayList so that remove and
				// add(0, ...) can reorder it. The first field whose id is the priority label id is
				// moved to the front, and the rest keep their order.
				List<TrackerLayoutLabelDto> choiceFields = new ArrayList<TrackerLayoutLabelDto>(getChoiceFields(user, subjectId));
				TrackerLayoutLabelDto priority = null;
				for (TrackerLayoutLabelDto field : choiceFields) {
					if (field.getId().equals(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
						priority = field;
						break;
					}
				}

				if (priority != null) {
					choiceFields.remove(priority);
					choiceFields.add(0, priority);
				}

				model.put("choiceFields", choiceFields);

				// A branchId parameter that resolves to a tracker wins. A tracker that is itself a
				// branch is used only when no branchId parameter parses. A branchId that parses
				// but finds no tracker leaves no branch in the model.
				tracker = (TrackerDto)subject;
				BranchDto branchDto = null;
				Integer branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
				if (branchId != null) {
					TrackerDto branch = trackerManager.findById(user, branchId);
					if (branch != null) {
						branchDto = BranchDto.narrow(branch);
					}
				} else if (tracker.isBranch()) {
					branchDto = BranchDto.narrow(tracker);
				}

				if (branchDto != null) {
					model.put("branch", branchDto);
				}
			} else {
				// For item subjects the tracker comes from the item. Any exception here leaves
				// tracker null, which keeps the default view at ATV_ALL_ITEMS below.
				try {
					TrackerItemDto release = (TrackerItemDto)subject;
					tracker = release.getTracker();
				} catch (Exception e) {
					// Do nothing
				}
			}

			// Planner versions for the subject lead to the trackers that reference them, grouped
			// by project. These are flattened into comma-separated id strings under
			// "filterProjectIds" and "filterTrackerIds", the same parameter names
			// showReportSelectorResult reads.
			List<TrackerItemDto> versions;
			if (TrackerDto.class.isInstance(subject)) {
				versions = plannerSupport.findPlannerVersions(user, (TrackerDto)subject);
			} else {
				versions = plannerSupport.findPlannerVersions(user, (TrackerItemDto)subject);
			}
			Map<ProjectDto, List<TrackerDto>> trackersByProject = plannerSupport.collectReferencingTrackersByProjectFilteredByAllowedTypes(user, versions);

			List<Integer> filterProjectIds = new ArrayList<Integer>();
			List<Integer> filterTrackerIds = new ArrayList<Integer>();
			for (Map.Entry<ProjectDto, List<TrackerDto>> entry : trackersByProject.entrySet()) {
				filterProjectIds.add(entry.getKey().getId());

				for (TrackerDto filterTracker : entry.getValue()) {
					filterTrackerIds.add(filterTracker.getId());
				}
			}
			model.put("filterProjectIds", StringUtils.join(filterProjectIds, ','));
			model.put("filterTrackerIds", StringUtils.join(filterTrackerIds, ','));

			// The default view starts as ATV_ALL_ITEMS and is replaced by the tracker's default
			// view when a tracker is known and has one. The "defaultViewId" request attribute is
			// set only when a tracker is known.
			Integer defaultViewId = TrackerViewManager.ATV_ALL_ITEMS;
			if (tracker != null) {
				defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
				if (defaultViewId == null) {
					defaultViewId = TrackerViewManager.ATV_ALL_ITEMS;
				}

				request.setAttribute("defaultViewId", defaultViewId);
			}

			// A view_id parameter that parses to an integer overrides the default view in the
			// model. Otherwise the default is used.
			Integer viewId = Common.tryToCreateInteger(request.getParameter("view_id"));
			model.put("viewId", viewId != null ? viewId : defaultViewId);

			populateRequest(request, model);
			// Swimlanes go only into the form, not the model, so the page reads them through the
			// "command" attribute.
			form.setSwimlanes(swimlanes);

			return CARDBOARD_JSP;
		} else {
			// subject id is not supported
			logger.warn("Cardboard is not supported for ID " + subjectId + ".");
			// The localized message fills in the user's name (or the text "null" with no user),
			// the localized word for an item, and the requested id.
			throw new AccessRightsException(
					trackerManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}",
							user != null ? user.getName() : "null",
									trackerManager.getText(request, "tracker.type.Item", "Item"),
									subjectId));
		}
	}

	/**
	 * Takes the tracker's layout with a null status and keeps the readable choice fields.
	 * Template, assigned-to and any field named exactly "Team" are excluded. The result is a Guava
	 * view over the layout's field list, not a copy.
	 */
	private Collection<TrackerLayoutLabelDto> getChoiceFields(UserDto user, Integer trackerId) {
		final List<Integer> excludedFieldIds = Arrays.asList(TrackerItemFieldHandler.TEMPLATE_LABEL_ID,
				TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = fieldHandler.getStatusLayout(trackerId, null); // get default layout for tracker
		TrackerLayoutDto readableFields = fieldHandler.filterFields(layout, null, 1); // filter non-readable fields with default access
		Collection<TrackerLayoutLabelDto> choiceFields = Collections2.filter(readableFields.getFields(), new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto field) {
				if (field.isChoiceField() && !excludedFieldIds.contains(field.getId()) && (!field.getName().equals("Team"))) {
					return true;
				}
				return false;
			}
		});
		return choiceFields;
	}

	/**
	 * Re-renders the lanes fragment for a subject after quick filters change. Unlike
	 * getCardboardView, issues are loaded through the populator for every subject type. An
	 * unresolvable subject adds no model, but the fragment is still rendered and returned.
	 */
	@RequestMapping(value = "/proj/tracker/quickFilterCardboardView.spr", method = RequestMethod.GET)
	public JsonView quickFilterCardboardView(HttpServletRequest request,
			@RequestParam(value = "roleIds", required = false) List<Integer> roleIds,
			@RequestParam(value = "userIds", required = false) List<Integer> userIds,
			@RequestParam("subjectId") Integer subjectId,
			@RequestParam("swimlanes") String swimlanes,
			@RequestParam(value = "releaseId", required = false) Integer releaseId,
			@RequestParam(value = "modifiedIn", required = false) String modifiedIn,
			@RequestParam(value = "typeIds", required = false) List<Integer> typeIds,
			@RequestParam(value = "domains", required = false) List<String> domains,
			@RequestParam(value = "teams", required = false) List<String> teams,
			@RequestParam(value = "view_id", required = false) Integer viewId) throws Exception {

		JsonView view = new JsonView("");
		view.setContentType("text/html");

		List<TrackerItemDto> filtered;
		UserDto user = ControllerUtils.getCurrentUser(request);

		IdentifiableDto subject = cardboardSupport.findSubject(user, subjectId);
		if (subject != null) {
			AbstractCardboardModelPopulator<?> populator;
			populator = AbstractCardboardModelPopulator.getPopulator(subject, user,
					cardboardSupport, plannerSupport);
			if (subject instanceof TrackerDto) {
				((TrackerCardboardModelPopulator) populator).setViewId(viewId);
			}
			List<TrackerItemDto> issues = populator.getIssues();
			// For a tracker-item subject, the item's own id replaces any releaseId parameter as
			// the filter scope.
			releaseId = TrackerItemDto.class.isInstance(subject) ? subject.getId() : releaseId;
			filtered = cardboardSupport.filterIssues(user, populator, issues, roleIds, userIds, releaseId, modifiedIn,
					typeIds, domains, teams);

			Map<String, Object> model = cardboardModelBuilder.populateCommonModel(request, user, filtered,
					populator.getTracker(), null, populator);
			model.putAll(cardboardModelBuilder.populateInitModel(request, issues, populator.getTracker()));

			boolean isTrackerCardboard = populator.getType().equals("tracker");
			model.put("trackerCardboard", isTrackerCardboard);

			populateRequest(request, model);
		}

		String rendered = ControllerUtils.renderJSP(request, "/agile/includes/cardboardLanes.jsp");
		view.setJson(rendered);
		return view;
	}

	/**
	 * Splits on commas, trims each token, keeps tokens that parse as integers, and joins them
	 * again. StringUtils.split drops empty tokens, so " 3,,abc, 9 " yields "3,9". Input with no
	 * valid ids yields "", giving "IN()" in the query. Callers only pass non-null values.
	 */
	private static String toIdList(String ids) {
		List<Integer> result = new ArrayList<Integer>();
		for (String id : StringUtils.split(ids, ',')) {
			Integer parsed = Common.tryToCreateInteger(StringUtils.trim(id));
			if (parsed != null) {
				result.add(parsed);
			}
		}
		return StringUtils.join(result, ',');
	}

	private void populateRequest(HttpServletRequest request, Map<String, Object> model) {
		// Each model entry becomes a request attribute under the same key, replacing any attribute
		// already stored under that name, such as "viewId" set by getCardboardViewForTracker.
		for (String key : model.keySet()) {
			request.setAttribute(key, model.get(key));
		}
	}

	/**
	 * Sets one field of a card to the value identified by valueId through the matching
	 * FieldHandler. A missing fieldId means the status field. Failures return HTTP 500 with a
	 * plain message body.
	 */
	@RequestMapping(value = "/ajax/cardboard/updateField.spr", method = RequestMethod.POST)
	public JsonView updateField(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("issue_id") Integer issueId,
			@RequestParam(value = "fieldId", required = false) Integer fieldId,
			@RequestParam("valueId") Integer valueId,
			@RequestParam("releaseId") Integer releaseId,
			@RequestParam(value = "swimlanes", required = false) String swimlanes) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		if (fieldId == null) {
			fieldId = TrackerItemFieldHandler.STATUS_LABEL_ID;
		}

		TrackerItemDto card = trackerItemManager.findById(user, issueId);
		if (card != null) {
			if (card instanceof ReadOnlyTrackerItemDto) {
				// A read-only instance from findById is cloned, so the handler updates the clone
				// rather than that instance.
				card = card.clone();
			}

			try {
				FieldHandler handler = FieldHandlerFactory.createHandlerForField(fieldId);
				handler.updateFieldValue(request, user, card, valueId);

				// The card is recorded in the user's navigation history once the handler has run.
				History.add(user, card);

				// the card must have ended up in the requested status
				if (fieldId.equals(TrackerItemFieldHandler.STATUS_LABEL_ID)
						&& card.getStatus() != null && !card.getStatus().getId().equals(valueId)) {
					// A null status skips this check. Throwing here routes the mismatch into the
					// catch below, so the client receives a 500 with this message.
					throw new IllegalArgumentException("Couldn't update the field");
				}

				return new JsonView("{\"success\":true}");
			} catch (Exception ex) {
				// The exception message is returned as the raw body, not wrapped in a JSON object,
				// together with status 500.
				logger.warn(ex.getMessage(), ex);

				response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
				String json = ex.getMessage();
				return new JsonView(json);
			}
		} else {
			// A card that findById does not return also yields 500, with a localized not-found
			// message that includes the issue id.
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			String message = resolver.getMessage("tracker.view.layout.cardboard.story.not.found", issueId);

			return new JsonView(message);
		}
	}

	/**
	 * Returns JSON with the re-rendered card, its column, swimlane group and affected relatives.
	 * It also checks the card against the role, user and type filters. An unknown card returns
	 * JsonView.TRUE instead.
	 */
	@RequestMapping(value = "/ajax/cardboard/getCardInfo.spr", method = RequestMethod.GET)
	public JsonView getCardInfo(HttpServletRequest request, @RequestParam("issue_id") Integer issueId,
			@RequestParam("releaseId") Integer scopeId,
			@RequestParam("userIds") List<Integer> userIds, @RequestParam("roleIds") List<Integer> roleIds,
			@RequestParam(value = "typeIds", required = false) List<Integer> typeIds,
			@RequestParam(value = "swimlanes", required = false) String swimlanes) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto card = trackerItemManager.findById(user, issueId);
		if (card != null) {
			Map<String, Object> answer = getCardInfoAfterUpdate(request, scopeId, user, card, swimlanes);

			// No populator is passed, and the modified-in, domain and team filters are null, so
			// only scope, role, user and type filters apply. The "matchesFilterByRole" key is
			// added only when the card is filtered out; its absence means the card matched.
			List<TrackerItemDto> filtered = cardboardSupport.filterIssues(user, null, Collections.singletonList(card),
					roleIds, userIds, scopeId, null, typeIds, null, null);
			if (filtered.isEmpty()) {
				answer.put("matchesFilterByRole", Boolean.FALSE);
			}
			ObjectMapper jsonMapper = new ObjectMapper();
			try {
				return new JsonView(jsonMapper.writeValueAsString(answer));
			} catch (Exception ex) {
				String json = ex.getMessage();
				return new JsonView(json);
			}
		}

		return JsonView.TRUE;
	}

	@RequestMapping(value = "/ajax/cardboard/getDeniedWorkflows.spr", method = RequestMethod.GET, produces = "application/json")
	public JsonView getDeniedWorkflows(HttpServletRequest request,
			@RequestParam("issue_id") Integer issueId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// An unknown issue yields an empty JSON array; otherwise CardboardSupport builds the JSON
		// string.
		TrackerItemDto trackerItem = trackerItemManager.findById(user, issueId);
		String json = "[]";
		if (trackerItem != null) {
			json = cardboardSupport.getDeniedWorkflowTransitions(request, user, trackerItem);
		}

		return new JsonView(json);
	}

	@RequestMapping(value = "/ajax/cardboard/hasEmptyFieldRequired.spr", method = RequestMethod.GET, produces = "application/json")
	public JsonView hasEmptyFieldRequired(HttpServletRequest request,
			@RequestParam("issue_id") Integer issueId,
			@RequestParam(value = "status_id", required = false) Integer statusId,
			@RequestParam(value = "transition_id", required = false) Integer transitionId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		boolean hasEmpty = false;
		// status_id takes precedence over transition_id. An unknown issue always answers
		// hasEmptyField false.
		if (issue != null) {
			if (statusId != null) {
				hasEmpty = hasEmptyFieldRequiredByStatus(user, issue, statusId);
			} else {
				hasEmpty = hasEmptyFieldRequiredByTransition(user, issue, transitionId);
			}
		}

		return hasEmpty ? new JsonView("{\"hasEmptyField\": true}") : new JsonView("{\"hasEmptyField\": false}");
	}

	/**
	 * Delegates unchanged to hasEmptyFieldRequired for the given target status.
	 */
	public boolean hasEmptyFieldRequiredByStatus(UserDto user, TrackerItemDto issue, Integer statusId) {
		if (hasEmptyFieldRequired(user, issue, statusId)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasEmptyFieldRequiredByTransition(UserDto user, TrackerItemDto issue, Integer transitionId) {
		// The transition is looked up within the issue's tracker. A transition without a target
		// status answers false; otherwise the required fields of the target status layout are
		// checked.
		WorkflowTransitionDto transition = workflowTransitionDao.findById(issue.getTracker().getId(), transitionId);
		if (transition.getToStatus() != null && hasEmptyFieldRequired(user, issue, transition.getToStatusId())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the layout the issue's tracker has for the given status. It returns true at the first
	 * field marked required whose value on the issue is null. A null required flag counts as not
	 * required, and only a null value counts as empty.
	 */
	private boolean hasEmptyFieldRequired(UserDto user, TrackerItemDto issue, Integer statusId) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getStatusLayout(issue.getTracker().getId(), statusId);
		List<TrackerLayoutLabelDto> allWritableFields = layout.getFields();
		for (TrackerLayoutLabelDto field : allWritableFields) {
			if (field.getRequired() != null && field.getRequired() && field.getValue(issue) == null) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> getCardInfoAfterUpdate(HttpServletRequest request, Integer scopeId,
			UserDto user, TrackerItemDto card, String swimlanes) throws Exception {
		Map<String, Object> answer = new HashMap<String, Object>();
		// The card is reloaded by id so that the rendered card and status reflect what is stored
		// after an update.
		card = trackerItemManager.findById(user, card.getId());
		Map<Integer, Map<String, Object>> affectedIssues = findAffectedIssues(user, card);

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		decorator.initForTrackerItem(card);

		IdentifiableDto subject = cardboardSupport.findSubject(user, scopeId);
		@SuppressWarnings("rawtypes")
		AbstractCardboardModelPopulator populator = AbstractCardboardModelPopulator.getPopulator(subject, user, cardboardSupport, plannerSupport);
		List<CardboardColumnConfig> columns = cardboardSupport.getColumns(request, populator.getTracker());

		CardboardColumnConfig column = cardboardSupport.getColumn(columns, card);
		// indexOf on the column list gives the card's zero-based column position, or -1 when
		// getColumn returns a column not in the list.
		int columnIndex = new ArrayList<CardboardColumnConfig>(columns).indexOf(column);

		// Stays -2 when no swimlanes value is given, and is passed to card.jsp as "groupIndex".
		int groupIndex = -2;

		// Date-based grouping fields map the card's date to a date bucket. Other fields use the
		// group key of the first value. An empty value list or a null first value falls to the
		// unset case, whose label differs for assigned-to and whose group id comes from the unset
		// DTO for that swimlane kind.
		if (StringUtils.trimToNull(swimlanes) != null) {
			Integer groupingFieldId = cardboardSupport.getGroupingFieldId(swimlanes);
			FieldHandler fieldHandler = FieldHandlerFactory.createHandlerForField(groupingFieldId);
			List<? extends NamedDto> value = null;
			if (cardboardSupport.isDateBased(groupingFieldId)) {
				DateTime date = cardboardSupport.getDate(card, groupingFieldId);
				CardboardGroupKey dateGroup = CardboardDateGrouper.getGroup(request, date);
				groupIndex = dateGroup.getGroupId();
				answer.put("group", dateGroup.getName());
			} else if ((value = fieldHandler.getFieldValue(user, card)) != null && !value.isEmpty()
					&& value.get(0) != null) {
				answer.put("group", CardboardGroupKey.from(value.get(0)).getName());
				groupIndex = CardboardGroupKey.from(value.get(0)).getGroupId();
			} else {
				SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
				String unsetLabel = messageResolver.getMessage("tracker.transition.unset.status");
				if (groupingFieldId.equals(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID)) {
					unsetLabel = messageResolver.getMessage("issue.assignedTo.none");
				}

				answer.put("group", unsetLabel);

				CardboardSupport.SwimlanesBy swimlanesBy = cardboardSupport.getSwimlanesBy(swimlanes);
				groupIndex = CardboardGroupKey.from(cardboardSupport.getUnsetDto(request, swimlanesBy)).getGroupId();
			}

			// Set only for the modified-at grouping field, alongside the group computed above.
			if (cardboardSupport.isModifiedAtField(groupingFieldId)) {
				answer.put("forceUseRenderedGroupId", Boolean.TRUE);
			}
		}

		// "affected" is added only when some parent or descendant was collected.
		if (!affectedIssues.isEmpty()) {
			answer.put("affected", affectedIssues);
		}

		answer.put("column", columnIndex);

		// These attributes are what card.jsp renders from. They must be set before renderJSP
		// below.
		request.setAttribute("story", card);
		request.setAttribute("isEditable", Boolean.TRUE);
		request.setAttribute("groupIndex", groupIndex);
		request.setAttribute("cardboardSupport", cardboardSupport);
		request.setAttribute("swimlanes", swimlanes);
		request.setAttribute("color", categoryColoringSupport.resolveColor(card));
		request.setAttribute("colorItem", categoryColoringSupport.getCategoryParent(card));
		// Defaults to false without a subject. Otherwise the populator writes its attributes into
		// a scratch map, and only its "recursive" entry is used.
		Boolean recursive = Boolean.FALSE;
		if (subject != null) {
			Map<String, Object> model = new HashMap<String, Object>();
			populator.addSpecificAttributes(model);
			recursive = (Boolean) model.get("recursive");
		}
		request.setAttribute("recursive", recursive);

		String rendered = ControllerUtils.renderJSP(request, "/agile/includes/card.jsp");
		answer.put("rendered", rendered.trim());

		// -1 stands for a card without status, matching the convention in findAffectedIssues.
		answer.put("statusId", card.getStatus() == null ? Integer.valueOf(-1) : card.getStatus().getId());
		answer.put("cardId", card.getId());
		answer.put("storyPoints", card.getStoryPoints());
		return answer;
	}

	/**
	 * Collects the status id and icon background color of related items, keyed by item id.
	 * Descendants are included for user stories or trackers that distribute status, and all
	 * parents for user stories or trackers that aggregate status. An item found in both lists
	 * keeps the parent entry. A null descendant list is skipped.
	 */
	private Map<Integer, Map<String, Object>> findAffectedIssues(UserDto user, TrackerItemDto card) {
		Map<Integer, Map<String, Object>> result = new HashMap<Integer, Map<String, Object>>();
		TrackerItemFieldHandler fieldResolver = TrackerItemFieldHandler.getInstance(user);
		if (card.isA(TrackerTypeDto.USERSTORY) || cardboardSupport.isStatusDistributed(card.getTracker(), fieldResolver)) {
			List<TrackerItemDto> children = cardboardSupport.getDescendants(card);
			if (children != null) {
				for (TrackerItemDto child : children) {
					Map<String, Object> itemMap = new HashMap<String, Object>();
					itemMap.put("statusId", child.getStatus() == null ? Integer.valueOf(-1) : child.getStatus().getId());
					itemMap.put("bgColor", coloredEntityIconProvider.getIconBgColor(child));
					result.put(child.getId(), itemMap);
				}
			}
		}

		if (card.isA(TrackerTypeDto.USERSTORY) || cardboardSupport.isStatusAggregated(card.getTracker(), fieldResolver)) {
			List<TrackerItemDto> parents = cardboardSupport.getAllParents(card);
			for (TrackerItemDto parent : parents) {
				Map<String, Object> itemMap = new HashMap<String, Object>();
				itemMap.put("statusId", parent.getStatus() == null ? Integer.valueOf(-1) : parent.getStatus().getId());
				itemMap.put("bgColor", coloredEntityIconProvider.getIconBgColor(parent));
				result.put(parent.getId(), itemMap);
			}
		}
		return result;
	}

}

/*
 * Serves the tracker document view: the mapped handlers return HTML rendered from JSPs, or small
 * JSON payloads, wrapped in a JsonView. The rendering handlers first call populateModel to fill
 * request attributes with field layouts, choice options, editability maps and test steps. They
 * then reshape the shared "paragraphs" request attribute before rendering. The full view can drop
 * closed items, limit depth with computeMaximumDepth and keepOnlyFirstLevels, and page the result;
 * the subtree view cuts the entries under one item and its ancestors. Every later step reads
 * "paragraphs" from the request, so populateModel must run before them. The depth budget comes
 * from maxIssues, which is read once when the class loads.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.manager.TestingManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.search.IndexSearcherFactory.SearchNotAvailableException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Apart from the injected collaborators the controller holds no instance state; everything a
 * request needs travels in request attributes.
 */
@Controller
public class DocumentViewController {

	/**
	 * The default max number of tracker items that can be fetched to the document view at one time
	 */
	 public static final int DEFAULT_PAGE_SIZE = 150;
	
	/**
	 * Used only for warnings when search is unavailable or a JSON body cannot be set.
	 */
	private static Logger logger = Logger.getLogger(DocumentViewController.class);

	private static final String STORY_POINTS_FIELD_NAME = "Story Points";

	/**
	 * Labels matched against field.getLabel() in isVisible, in addition to the id whitelist below.
	 */
	private static final String[] visibleFieldsByName = { "Pre-Action", "Post-Action", STORY_POINTS_FIELD_NAME };

	/**
	 * Whitelist of field ids that isVisible accepts; layout fields outside it, and outside the
	 * label list above, are dropped from layoutList and writableFields.
	 */
	public static final Integer[] visibleFields = { TrackerItemFieldHandler.CATEGORY_LABEL_ID,
			TrackerItemFieldHandler.STATUS_LABEL_ID, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
			TrackerItemFieldHandler.PRIORITY_LABEL_ID, TrackerItemFieldHandler.VERSION_LABEL_ID,
			TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID, TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID };

	/**
	 * The maximum number of items displayed.
	 * <p>
	 * The user can change the default to different value with the <code>-DdocumentViewMaxIssues=xxx</code> property.
	 */
	private static final int MAXIMUM_ISSUES_DISPLAYED = 150;

	/**
	 * Read once at class initialisation, so changing the system property later has no effect; a
	 * non-numeric value makes Integer.valueOf throw while the class initialises.
	 */
	private static final int maxIssues = getMaximumIssuesDisplayed();

	/**
	 * Its setupRequest is the first step of populateModel, before anything reads "paragraphs".
	 */
	@Autowired
	private BrowseTrackerAction action;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	private TestingManager testingManager;
	
	@Autowired
	private TreeControllerSupport treeControllerSupport;

	/**
	 * Builds the redirect from trackerId alone; the request is not read.
	 */
	@RequestMapping(value = { "/trackers/documentView/create.spr" }, method = RequestMethod.GET)
	public String openInCreateMode(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId) {
		return "redirect:/tracker/" + trackerId + "?view_id=-11&mode=create";
	}

	/**
	 * Example: with -DdocumentViewMaxIssues=300 this returns 300; without the property it parses
	 * the default "150".
	 */
	private static int getMaximumIssuesDisplayed() {
		return Integer.valueOf(System.getProperty("documentViewMaxIssues", Integer.toString(MAXIMUM_ISSUES_DISPLAYED)));
	}

	/**
	 * Pipeline: populateModel, then optional removal of closed items, then an optional depth
	 * limit, then slicing one page from showFrom. It ends by rendering either the full document
	 * view or only the rows template, depending on fragment.
	 */
	@RequestMapping(value = { "/trackers/ajax/getDocumentView.spr" }, method = RequestMethod.GET)
	public JsonView getDocumentViewRendered(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(value = "pageSize", required = false) Integer pageSize,
			@RequestParam(value = "showFrom", required = false, defaultValue = "0") Integer showFrom,
			@RequestParam(value = "fragment", required = false) boolean fragment, final HttpServletResponse response) {
		// The body starts empty so that the SearchNotAvailableException path still returns a
		// valid, empty HTML response.
		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");

		try {
			// Must come first: every step below reads attributes, above all "paragraphs", that
			// exist only after this call.
			populateModel(request, trackerId);

			UserDto user = ControllerUtils.getCurrentUser(request);

			// add information if it is required to mark the suspected issues
			request.setAttribute("markSuspected", treeControllerSupport.getMarkSuspectedLinks(user));

			// filter closed items if not necessary to show them
			if (treeControllerSupport.getShowOnlyOpen(user)) {
				// Assumes populateModel left a non-null "paragraphs" set; the loop dereferences it
				// directly.
				Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request
						.getAttribute("paragraphs");
				List<Entry<ReleaseId, TrackerItemDto>> filtered = new ArrayList<>();
				for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
					TrackerItemDto dto = entry.getValue();
					if (!dto.isClosed()) {
						filtered.add(entry);
					}
				}
				// Rewrapped in a LinkedHashSet so the kept entries stay in document order for the
				// depth and paging steps.
				request.setAttribute("paragraphs", new LinkedHashSet<>(filtered));
			}
			
			// Skip down levels due to maximum display and prevent too many paragraphs
			if (!treeControllerSupport.getShowAllInDocView(user)) {
				// When both user options are on, this reads the already filtered set, so the depth
				// budget counts only open items.
				Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request.getAttribute("paragraphs");
				// find the initial number of levels to show in document view
				int subtreeDepth = computeMaximumDepth(paragraphs, 2);
				// remove lower levels
				Map<ReleaseId, ReleaseId> truncatedParagraphs = new HashMap<>();
				// Keeps entries whose level (numbers.size() + 1) is at most 2 + subtreeDepth - 1.
				// Example: depth 3 keeps entries with one to three numbers, while entries with
				// four numbers only mark their kept parents in truncatedParagraphs.
				Set<Entry<ReleaseId, TrackerItemDto>> firstLevels = keepOnlyFirstLevels(trackerId, paragraphs, truncatedParagraphs, subtreeDepth, 2);
				request.setAttribute("paragraphs", firstLevels);
				// True exactly when the depth cut dropped at least one entry.
				request.setAttribute("someLevelsRemoved", paragraphs.size() > firstLevels.size());
				request.setAttribute("truncatedParagraphs", truncatedParagraphs);
				// Set only on this branch; when the user shows all levels the JSP gets no
				// loadedLevels.
				request.setAttribute("loadedLevels", subtreeDepth);
			}

			// Show defined pageSize or the default PAGE_SIZE
			// and filter for paginated loading going 'from' number
			if (pageSize == null) {
				pageSize = DEFAULT_PAGE_SIZE;
			}

			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request.getAttribute("paragraphs");
			// Copied to a list so a page can be cut by index in the set's iteration order.
			List<Entry<ReleaseId, TrackerItemDto>> subList = new ArrayList<>(paragraphs);

			// determine "to"-index to avoid exceeding subList size
			int to = Math.min(showFrom + pageSize, subList.size());
			subList = subList.subList(showFrom, to);

			// Check to understand if there are more pages or not
			if (subList.size() == pageSize) {
				request.setAttribute("hasMorePages", Boolean.TRUE);
			}
			request.setAttribute("pageSize", pageSize);
			// The end index of this page, which the client can send back as the next showFrom.
			request.setAttribute("startFrom", to);
			// From here "paragraphs" is a List, not a Set, so code that runs after this must not
			// cast it to Set.
			request.setAttribute("paragraphs", subList);

			request.setAttribute("officeEditEnabled", Config.getOfficeEditConfig().isEnabled());

			// fragment selects the rows-only template; otherwise the whole document view page is
			// rendered from the same attributes.
			if (fragment) {
				String rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/docview/documentViewRows.jsp");
				view.setJson(rendered);
			}
			else {
				String rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/documentView.jsp");
				view.setJson(rendered);
			}
		} catch (SearchNotAvailableException ex) {
			// Logged and swallowed; the caller receives the view with its empty body.
			logger.warn(ex);
		}
		return view;
	}

	/**
	 * Expects a JSON body with "modifiedIn", "tracker_id" and a comma-separated "issue_ids". It
	 * answers {"matched":[{"id":..,"diffable":..}]} for the listed items modified in the chosen
	 * date range.
	 */
	@RequestMapping(value = { "/trackers/ajax/filterByDate.spr" }, method = RequestMethod.POST)
	public JsonView filterByModificationDate(final HttpServletRequest request, @RequestBody final Map<String, String> body)
			throws JsonGenerationException, JsonMappingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		String modifiedIn = body.get("modifiedIn");

		// trackerId stays null when the value is blank or not numeric. NumberUtils.isNumber also
		// accepts forms such as "1.5", for which Integer.valueOf then throws
		// NumberFormatException.
		Integer trackerId = null;
		String trackerIdString = body.get("tracker_id");
		if (StringUtils.isNotBlank(trackerIdString) && NumberUtils.isNumber(trackerIdString)) {
			trackerId = Integer.valueOf(trackerIdString);
		}

		List<Integer> ids = new ArrayList<>();
		String idsString = body.get("issue_ids");
		if (StringUtils.isNotBlank(idsString)) {
			// Blank and non-numeric parts are skipped. Example: "12,,abc,15" yields [12, 15].
			String[] idStringList = idsString.split(",");
			for (String idString : idStringList) {
				if (StringUtils.isNotBlank(idString) && NumberUtils.isNumber(idString)) {
					ids.add(Integer.valueOf(idString));
				}
			}
		}

		List<Map<String, Object>> diffable = new ArrayList<>();
		// An unknown or missing modifiedIn gives a null filter, and the response is then
		// {"matched":[]}.
		CardboardDateFilter dateFilter = CardboardSupport.DATE_OPTIONS.get(modifiedIn);
		if (dateFilter != null) {
			Criteria criteria = new Criteria();
			criteria.add(0, Restrictions.eq("TASK.type_id", trackerId));
			criteria.add(1, Restrictions.in("TASK.id", ids.toArray()));
			// The range is half-open, from startDate inclusive to endDate exclusive; a null
			// endDate leaves it unbounded above.
			Date startDate = dateFilter.getStartDate();
			Date endDate = dateFilter.getEndDate();
			criteria.add(Restrictions.ge("TASK.modified_at", startDate));
			if (endDate != null) {
				criteria.add(Restrictions.lt("TASK.modified_at", endDate));
			}
			
			List<TrackerItemDto> matched = trackerItemManager.findByCriteria(user, criteria);
			for (TrackerItemDto item : matched) {
				Map<String, Object> params = new HashMap<>();
				params.put("id", item.getId());
				// diffable is true when the modification timestamp differs from the submission
				// timestamp, compared with Date.equals.
				params.put("diffable", !item.getSubmittedAt().equals(item.getModifiedAt()));
				diffable.add(params);
			}
		}

		// JSON response 
		ObjectMapper mapper = new ObjectMapper();
		// Example output for one unchanged item: {"matched":[{"id":7,"diffable":false}]}.
		String json = mapper.writeValueAsString(Collections.singletonMap("matched", diffable));
		return new JsonView(json);
	}

	/**
	 * Order matters: setupRequest comes before addMainIssuePermissions and addStepsToRequest
	 * because both read "paragraphs". addFieldsToRequest gets a null issue, so it works from
	 * tracker-level layouts.
	 */
	private void populateModel(final HttpServletRequest request, final Integer trackerId) throws SearchNotAvailableException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		action.setupRequest(request, trackerId);

		// Passing null as the issue selects the tracker layout and skips choiceFieldValues.
		addFieldsToRequest(trackerId, null, request);

		addChoicesToRequest(trackerId, request);

		addMainIssuePermissions(user, trackerId, request);

		// Test steps are loaded only when the testing manager supports test management for this
		// tracker, so "testSteps" is absent otherwise.
		if (testingManager.supportsTestManagement(user, tracker)) {
			addStepsToRequest(request, user);
		}

		request.setAttribute("mode", request.getParameter("mode"));
	}

	/**
	 * For each paragraph item, marks the summary, description and test steps as editable when the
	 * item's layout contains field 3, field 80 or a field labelled "Test Steps". If "paragraphs"
	 * or the tracker is null, it returns before setting any of the three maps.
	 */
	private void addMainIssuePermissions(UserDto user, Integer trackerId, HttpServletRequest request) {
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request.getAttribute("paragraphs");
		if (paragraphs == null) {
			return;
		}

		Map<TrackerItemDto, Boolean> descriptionEditable = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> summaryEditable = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> testStepsEditable = new HashMap<TrackerItemDto, Boolean>();

		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		// Fallback layout for trackers without workflow and for items without a status.
		ReadOnlyLayoutDto layout = handler.getTrackerLayout(trackerId, 2);

		// in some cases, the tracker can be null
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			return;
		}

		// Per-call cache keyed by the status DTO, so the status layout is looked up and filtered
		// once per distinct status. It relies on NamedDto equality.
		Map<NamedDto, TrackerLayoutDto> statusLayouts = new HashMap<NamedDto, TrackerLayoutDto>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
			TrackerItemDto item = entry.getValue();
			TrackerLayoutDto itemLayout = null;

			// Workflow trackers use the layout of the item's status; the others use the shared
			// tracker layout fetched above.
			if (tracker.isUsingWorkflow() && item.getStatus() != null) {
				if (statusLayouts.containsKey(item.getStatus())) {
					itemLayout = statusLayouts.get(item.getStatus());
				}
				else {
					itemLayout = handler.getStatusLayout(trackerId, item.getStatus().getId());
					itemLayout = handler.filterFields(itemLayout, item, 2);
					statusLayouts.put(item.getStatus(), itemLayout);
				}
			}
			else {
				itemLayout = layout;
			}

			// Editability is decided only by whether the layout returns the field, not by its
			// value.
			summaryEditable.put(item, itemLayout.getField(3) != null);
			descriptionEditable.put(item, itemLayout.getField(80) != null);
			testStepsEditable.put(item, itemLayout.getFieldByName("Test Steps") != null);
		}

		request.setAttribute("descriptionEditable", descriptionEditable);
		request.setAttribute("summaryEditable", summaryEditable);
		request.setAttribute("testStepsEditable", testStepsEditable);
	}

	/**
	 * Maps every non-folder item to its test steps; folders get no entry. When "paragraphs" is
	 * absent, "testSteps" is not set.
	 */
	@SuppressWarnings("unchecked")
	private void addStepsToRequest(HttpServletRequest request, UserDto user) {
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>)request.getAttribute("paragraphs");
		if (paragraphs != null) {
			Map<TrackerItemDto, List<TestStep>> stepMap = new HashMap<TrackerItemDto, List<TestStep>>();
			for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
				TrackerItemDto item = entry.getValue();

				if (!item.isFolder()) {
					TestCase testCase = new TestCase<TrackerItemDto>(item, user, applicationContext);
					List<TestStep> steps = testCase.getTestSteps();
					// Both branches store a list, so a non-folder item's entry is never null; an
					// item without steps gets an immutable empty list.
					if (!steps.isEmpty()) {
						stepMap.put(item, steps);
					} else {
						stepMap.put(item, Collections.<TestStep> emptyList());
					}
				}
			}
			request.setAttribute("testSteps", stepMap);
		}
	}

	/**
	 * Keeps only TrackerItems that are within a given number of levels, preventing
	 * to load an infinite tree.
	 * @param paragraphs full list of paragraphs
	 * @param truncatedParagraphs list of paragraphs that have been truncated (have lower levels)
	 * @param maxLevels how many levels to keep including or counting after parentLevel
	 * @param parentLevel the parent level
	 * @return the truncated paragraph list
	 */
	private Set<Entry<ReleaseId, TrackerItemDto>> keepOnlyFirstLevels(Integer trackerId, Set<Entry<ReleaseId, TrackerItemDto>> paragraphs,
			Map<ReleaseId, ReleaseId> truncatedParagraphs, int maxLevels, int parentLevel) {
		// LinkedHashSet because we want to keep the order!
		LinkedHashSet<Entry<ReleaseId, TrackerItemDto>> firstLevels = new LinkedHashSet<>();

		// Keep releaseIds of levels to know which one has their children truncated
		Set<String> releaseIdsAdded = new HashSet<>();

		// Relies on document order, with a parent before its children, so a parent's release
		// string is already in releaseIdsAdded when its first child is met.
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
			// Level is the number count plus one, so a top entry with one number has level 2,
			// matching the parentLevel of 2 used for the whole tracker.
			int level = entry.getKey().getNumbers().size() + 1;
			// Example: parentLevel 2 and maxLevels 2 keep levels 2 and 3; level 4 entries are
			// dropped, and only their parents get recorded.
			if (level <= parentLevel + maxLevels - 1) {
				firstLevels.add(entry);
				releaseIdsAdded.add(entry.getKey().getRelease());
			}
			else if (truncatedParagraphs != null && level == parentLevel + maxLevels) {
				String release = entry.getKey().getRelease();
				// The parent release is the string before the last dot, e.g. "a.b.c" gives "a.b";
				// a release without a dot has no parent to flag.
				int k = release.lastIndexOf(".");
				if (k >= 0) {
					String parentRelease = release.substring(0, k);
					// A parent is flagged only if it was kept, so entries whose parents were
					// themselves dropped never add a key.
					if (releaseIdsAdded.contains(parentRelease)) {
						ReleaseId rid = new ReleaseId(parentRelease);
						truncatedParagraphs.put(rid, rid);
					}
				}
			}
		}
		return firstLevels;
	}

	/**
	 * Same URL as the full view, but Spring selects this handler when an issue_id parameter is
	 * present. It renders only the subtree rooted at that item, with no closed-item filter and no
	 * paging.
	 */
	@RequestMapping(value = { "/trackers/ajax/getDocumentView.spr" }, method = RequestMethod.GET, params = { "issue_id" })
	public JsonView getDocumentViewPartRendered(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("issue_id") final Integer issueId, final HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");

		try {
			populateModel(request, trackerId);

			TrackerDto tracker = trackerManager.findById(user, trackerId);
			// check if the root item is in the tracker
			TrackerItemDto rootItem = trackerItemManager.findById(user, issueId);
			// A root item from another tracker only sets a flag for the JSP; a missing root item
			// sets nothing.
			if (rootItem != null && !rootItem.getTracker().equals(tracker)) {
				request.setAttribute("rootItemNotInTracker", Boolean.TRUE);
			}

			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request
					.getAttribute("paragraphs");
			// Computed on the full paragraph set before it is replaced, so the ancestors are still
			// available.
			List<Entry<ReleaseId, TrackerItemDto>> pathToRoot = findPathToRoot(issueId, paragraphs);

			ReleaseId rootReleaseId = null;
			LinkedHashSet<Entry<ReleaseId, TrackerItemDto>> subtree = new LinkedHashSet<>();

			// find the subtree of the rootId, must preserve order
			for (Entry<ReleaseId, TrackerItemDto> paragraph : paragraphs) {
				TrackerItemDto issue = paragraph.getValue();
				ReleaseId releaseId = paragraph.getKey();
				if (issue.getId().equals(issueId)) {
					rootReleaseId = releaseId;
					subtree.add(paragraph);
				}
				else {
					if (rootReleaseId == null) {
						continue;
					}
					if (releaseId.getNumbers().size() <= rootReleaseId.getNumbers().size()) {
						break;
					}
					subtree.add(paragraph);
				}
			}

			// The default of 2 applies only when the root was not found; the subtree is then empty
			// and computeMaximumDepth returns 2.
			int rootLevel = 2;
			if (rootReleaseId != null) {
				// Same level formula as keepOnlyFirstLevels, so the root's own entry is level 0 in
				// computeMaximumDepth.
				rootLevel = rootReleaseId.getNumbers().size() + 1;
			}

			// limit levels displayed in document view
			int subtreeDepth = computeMaximumDepth(subtree, rootLevel);
			Map<ReleaseId, ReleaseId> truncatedParagraphs = new HashMap<>();
			Set<Entry<ReleaseId, TrackerItemDto>> firstLevels = keepOnlyFirstLevels(trackerId, subtree, truncatedParagraphs, subtreeDepth, rootLevel);

			request.setAttribute("paragraphs", firstLevels);
			request.setAttribute("subtreeRoot", issueId);
			request.setAttribute("pathToRoot", pathToRoot);
			// True when the depth cut removed at least one descendant of the root.
			request.setAttribute("someLevelsRemoved", subtree.size() > firstLevels.size());
			request.setAttribute("truncatedParagraphs", truncatedParagraphs);

			// add information if it is required to mark the suspected items
			request.setAttribute("markSuspected", treeControllerSupport.getMarkSuspectedLinks(ControllerUtils.getCurrentUser(request)));

			String rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/documentView.jsp");
			view.setJson(rendered);
		} catch (SearchNotAvailableException e) {
			logger.warn(e);
		}

		return view;
	}

	/**
	 * Find the max depth allowing max maxIssues issues to be displayed
	 */
	private int computeMaximumDepth(Set<Entry<ReleaseId, TrackerItemDto>> subtree, int rootLevel) {
		// Precondition: every entry lies between rootLevel and 249 levels below it; a shallower
		// entry gives a negative index and a deeper one overruns the array, and both throw.
		int[] countsByLevel = new int[250]; // at most 250 levels
		for (Entry<ReleaseId, TrackerItemDto> entry : subtree) {
			int level = entry.getKey().getNumbers().size() + 1 - rootLevel; // level starts at 0
			countsByLevel[level]++;
		}

		// The first two relative levels are always kept, even if they alone exceed maxIssues.
		int maxDepth = 2; // 2: Roots and Children 
		int sum = countsByLevel[0] + countsByLevel[1];
		// Adds deeper levels while each one is non-empty and the running total stays within
		// maxIssues. Example: counts [10, 60, 70, 20] with maxIssues 150 give sum 70, then 140
		// with depth 3; adding 20 would make 160, so the result is 3.
		for (int i=2; i < countsByLevel.length; i++) {
			int count = countsByLevel[i];
			if (count == 0 || sum + count > maxIssues) {
				break; // Reached an empty level or too many issues, stop here
			}
			maxDepth = i + 1;
			sum += count;
		}
		return maxDepth;
	}

	/**
	 * Returns the ancestors of issueId in top-down order, or an empty list if the issue is not
	 * among the paragraphs.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> findPathToRoot(Integer issueId,
			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs) {
		List<Entry<ReleaseId, TrackerItemDto>> entryList = new ArrayList<>(paragraphs);
		List<Entry<ReleaseId, TrackerItemDto>> result = new ArrayList<>();

		int issueIndex = -1;
		ReleaseId issueReleaseId = null;
		for (int i = 0; i < entryList.size(); i++) {
			Entry<ReleaseId, TrackerItemDto> entry = entryList.get(i);
			if (entry.getValue().getId().equals(issueId)) {
				issueIndex = i;
				issueReleaseId = entry.getKey();
				break;
			}
		}

		if (issueIndex != -1) {
			// Walks backwards from the issue. An earlier entry is an ancestor when it has fewer
			// numbers and its release plus "." is a prefix of the issue's release; the dot keeps
			// "1" from matching "10.2".
			for (int i = issueIndex - 1; i>=0; i--) {
				Entry<ReleaseId, TrackerItemDto> entry = entryList.get(i);
				ReleaseId releaseId = entry.getKey();
				if (releaseId.getNumbers().size() < issueReleaseId.getNumbers().size() &&
						issueReleaseId.getRelease().startsWith(releaseId.getRelease() + ".")) {
					// Inserting at index 0 while walking backwards leaves the outermost ancestor
					// first.
					result.add(0, entry);
				}
			}
		}

		return result;
	}

	/**
	 * Adds the fields attributes into request to show and edit fields on the page.
	 */
	public static void addFieldsToRequest(Integer trackerId, TrackerItemDto issue, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		TrackerLayoutDto layout = issue == null ? fieldHandler.getTrackerLayout(trackerId, 1) : fieldHandler
				.getItemLayout(issue);

		List<TrackerLayoutLabelDto> allFields = layout.getFields();
		List<TrackerLayoutLabelDto> fields = filterNotVisibleFields(allFields);
		request.setAttribute("layoutList", fields);

		boolean multipleVersions = false;
		boolean multipleTypes = false;

		TrackerLayoutDto writableLayout = null;
		// Both maps are local to this call and start empty, so each lookup in them misses and the
		// layout is fetched from the handler.
		Map<Integer, TrackerLayoutDto> statusLayouts = new HashMap<Integer, TrackerLayoutDto>();
		Map<Integer, TrackerLayoutDto> trackerLayouts = new HashMap<Integer, TrackerLayoutDto>();
		if (issue != null && issue.getTracker().isUsingWorkflow() && issue.getStatus() != null) {
			Integer statusId = issue.getStatus().getId();
			TrackerLayoutDto statusLayout = statusLayouts.get(statusId);
			if (statusLayout == null) {
				statusLayout = fieldHandler.getStatusLayout(trackerId, issue.getStatus().getId());
				if (statusLayout != null) {
					statusLayouts.put(statusId, statusLayout);
				}
			}
			if (statusLayout != null) {
				statusLayout = fieldHandler.filterFields(statusLayout, issue, 2);
				writableLayout = statusLayout;
			}
		}

		// Also reached for workflow items whose status has no layout.
		if (writableLayout == null) { // no status writable fields, use tracker
			writableLayout = trackerLayouts.get(trackerId);
			if (writableLayout == null) {
				writableLayout = fieldHandler.getTrackerLayout(trackerId, 2);
				trackerLayouts.put(trackerId, writableLayout);
			}
		}

		List<TrackerLayoutLabelDto> allWritableFields = writableLayout.getFields();
		List<TrackerLayoutLabelDto> writableFields = new ArrayList<TrackerLayoutLabelDto>();

		// Reset to FALSE first, so the attribute is always present and turns TRUE only when field
		// 80 is marked required.
		request.setAttribute("descriptionRequired", Boolean.FALSE);
		if (allWritableFields != null) {
			for (TrackerLayoutLabelDto field : allWritableFields) {

				// Checked before the visibility filter, so a required field 80 sets the flag even
				// when it is not in the visible lists.
				if (field.getId().equals(80) && field.getRequired() != null && field.getRequired()) {
					request.setAttribute("descriptionRequired", Boolean.TRUE);
				}

				// Invisible fields are skipped before the status, version and category checks, so
				// they cannot set those flags.
				if (isVisible(field)) {
					writableFields.add(field);
				} else {
					continue;
				}

				if (field.getId().equals(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
					// Only ever set to TRUE here; when the status field is not writable the
					// attribute stays unset.
					request.setAttribute("statusEditable", Boolean.TRUE);
				}

				if (field.getId().equals(TrackerItemFieldHandler.VERSION_LABEL_ID)) {
					if (field.getMultipleSelection() != null && field.getMultipleSelection()) {
						multipleVersions = true;
					}
				} else if (field.getId().equals(TrackerItemFieldHandler.CATEGORY_LABEL_ID)) {
					if (field.getMultipleSelection() != null && field.getMultipleSelection()) {
						multipleTypes = true;
					}
				}
			}
		}

		if (issue != null) {
			Map<Integer, Object> choiceFieldValues = new HashMap<Integer, Object>();
			for (TrackerLayoutLabelDto field : fields) {
				if (field.isChoiceField()) {
					Object o = field.getValue(issue);
					if (o != null) {
						// Single-select fields whose value arrives as a list are reduced to the
						// first element, so the JSP gets a single option.
						if ((field.getMultipleSelection() == null || !field.getMultipleSelection()) && List.class.isInstance(o)) {
							o = ((List<?>) o).get(0);
						}
						choiceFieldValues.put(field.getId(), o);
					}
				}
			}

			request.setAttribute("choiceFieldValues", choiceFieldValues);
		}

		request.setAttribute("writableFields", writableFields);

		request.setAttribute("multipleVersions", multipleVersions);
		request.setAttribute("multipleTypes", multipleTypes);
	}

	/**
	 * Visible means the id is in visibleFields or the label is in visibleFieldsByName.
	 */
	private static boolean isVisible(TrackerLayoutLabelDto field) {
		List<Integer> visibleIds = Arrays.asList(visibleFields);
		return visibleIds.contains(field.getId()) || Arrays.asList(visibleFieldsByName).contains(field.getLabel());
	}

	/**
	 * Sets "versionIds" and the localised "choiceOptions". For trackers without workflow whose
	 * status is not required, it adds a "--" status option under key -1 so the status can be left
	 * empty.
	 */
	protected void addChoicesToRequest(Integer trackerId, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = fieldHandler.getEntityCache().getTracker(trackerId);
		// getCurrentValue for the reference fields

		ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();
		String versionIds = referenceHandlerSupport.getCurrentValue(trackerId, TrackerItemFieldHandler.VERSION_LABEL_ID);
		request.setAttribute("versionIds", versionIds);

		Map<Integer, Map<Integer, TrackerChoiceOptionDto>> choiceOptions = filterChoiceOptions(fieldHandler.getChoiceOptions(tracker), request.getLocale());
		Map<Integer, TrackerChoiceOptionDto> statusOptions = choiceOptions.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null && !tracker.isUsingWorkflow()) {
			// Reads the required flag of field 7 from the status layout fetched with a null
			// status; null counts as not required.
			Boolean required = fieldHandler.getStatusLayout(tracker.getId(), null).getField(7).getRequired();
			if (required == null || !required) { // status is not required, so it can be empty
				statusOptions.put(
						-1,
						new TrackerChoiceOptionDto(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, -1, "--"));
			}
		}

		request.setAttribute("choiceOptions", choiceOptions);
	}

	/**
	 * Returns null for null input. The outer TreeMap orders fields by id, and each inner
	 * LinkedHashMap keeps the source option order. Options with non-Integer keys are dropped.
	 */
	private Map<Integer, Map<Integer, TrackerChoiceOptionDto>> filterChoiceOptions(Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions, Locale locale) {
		if (choiceOptions == null)
			return null;

		Map<Integer, Map<Integer, TrackerChoiceOptionDto>> result = new TreeMap<Integer, Map<Integer, TrackerChoiceOptionDto>>();
		for (Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : choiceOptions.entrySet()) {
			Map<Integer, TrackerChoiceOptionDto> filtered = new LinkedHashMap<Integer, TrackerChoiceOptionDto>();

			for (Entry<Object, TrackerChoiceOptionDto> e : entry.getValue().entrySet()) {
				if (e.getKey() instanceof Integer) {
					// The localised name is set on the clone from clone(), not on the option read
					// from the source map.
					TrackerChoiceOptionDto localized = e.getValue().clone();
					localized.setName(getLocalizedChoiceName(locale, localized.getName()));

					filtered.put((Integer) e.getKey(), localized);
				}
			}

			result.put(entry.getKey(), filtered);
		}
		return result;
	}

	/**
	 * Returns defaultValue when the tracker layout, its field with CATEGORY_LABEL_ID, or a
	 * non-empty value is missing. Both branches return option names in the sorted set's order:
	 * names=false joins them as they are, names=true joins their localised labels.
	 */
	public static String computeTypeIdsOrNames(HttpServletRequest request, TrackerItemDto issue, TrackerItemFieldHandler fieldHandler, boolean names,
			String defaultValue) {
		ReadOnlyLayoutDto layout = fieldHandler.getTrackerLayout(issue.getTracker().getId());
		if (layout == null) {
			return defaultValue;
		}

		TrackerLayoutLabelDto f = layout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
		if (f == null) {
			return defaultValue;
		}

		Object o = f.getValue(issue);
		if (o != null) {
			@SuppressWarnings("unchecked")
			List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>) o;
			if (!options.isEmpty()) {
				SortedSet<String> nameList = PersistenceUtils.grabNames(options);
				if (!names) {
					return StringUtils.join(nameList, ",");
				}

				List<String> result = new ArrayList<String>();
				Locale locale = request.getLocale();
				for (String name : nameList) {
					// Looks up "tracker.choice.<name>.label" for the request locale, falling back
					// to the raw name.
					String localized = TrackerItemManager.getInstance().getText(locale, "tracker.choice." + name + ".label", name);
					result.add(localized);
				}
				return StringUtils.join(result, ",");
			}
		}

		return defaultValue;
	}

	public String computeVersionNames(TrackerItemDto issue) {
		@SuppressWarnings("unchecked")
		List<? extends NamedDto> versions = issue.getVersions();
		return computeNamesString(versions);
	}

	/**
	 * Gives "" for null or empty input, otherwise the comma-joined names from grabNames.
	 */
	private String computeNamesString(List<? extends NamedDto> dtos) {
		return dtos != null && !dtos.isEmpty() ? StringUtils.join(PersistenceUtils.grabNames(dtos), ",") : "";
	}

	public String computeVersionsString(TrackerItemDto issue) {
		@SuppressWarnings("unchecked")
		List<? extends NamedDto> versions = issue.getVersions();
		return computeIdsString(versions);
	}

	/**
	 * Formats each DTO as "<groupType>-<id>" joined by commas; null input gives "" and an empty
	 * list gives an empty join.
	 */
	private String computeIdsString(List<? extends NamedDto> dtos) {
		if (dtos == null) {
			return "";
		}
		List<String> idsWithGroupType = new ArrayList<String>();
		for (NamedDto dto : dtos) {
			Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
			idsWithGroupType.add(groupType + "-" + dto.getId());
		}
		return StringUtils.join(idsWithGroupType, ",");
	}

	/**
	 * An empty or null name shows as "--"; otherwise the "tracker.choice.<name>.label" text is
	 * used, falling back to the name itself.
	 */
	private String getLocalizedChoiceName(Locale locale, String choiceName) {
		if (StringUtils.isEmpty(choiceName)) {
			return "--";
		}
		return trackerItemManager.getText(locale, "tracker.choice." + choiceName + ".label", choiceName);
	}

	/**
	 * A null list gives an immutable empty list; otherwise a new list of only the isVisible
	 * fields, in their original order.
	 */
	private static List<TrackerLayoutLabelDto> filterNotVisibleFields(final List<TrackerLayoutLabelDto> fields) {
		if (fields == null) {
			return Collections.emptyList();
		}

		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		for (TrackerLayoutLabelDto field : fields) {
			if (isVisible(field)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Thin wrapper that asks getFieldAccessMap about access level 3.
	 */
	public Map<Integer, Boolean> getEditable(final TrackerLayoutDto layout, final TrackerItemDto item, final UserDto user) {
		Map<Integer, Boolean> editable = getFieldAccessMap(layout, item, user, 3);

		return editable;
	}

	/**
	 * Returns an immutable empty map when the layout or its field list is null. Otherwise it maps
	 * each field id to hasAccess for the given level, and a repeated id keeps its last answer.
	 */
	public Map<Integer, Boolean> getFieldAccessMap(final TrackerLayoutDto layout, final TrackerItemDto item, final UserDto user, int access) {
		Map<Integer, Boolean> result = Collections.emptyMap();

		if (layout != null && layout.getFields() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			result = new HashMap<Integer, Boolean>(layout.getFields().size());

			for (TrackerLayoutLabelDto field : layout.getFields()) {
				result.put(field.getId(), resolver.hasAccess(item, layout, field, access));
			}
		}

		return result;
	}

	/**
	 * For each requested field that has a filter in the status layout, maps each comma-separated
	 * option id in that filter to the option name. Example: filter "4,7" yields {"4": name, "7":
	 * name} for the options found. When the status layout is null, the view is returned with no
	 * JSON object.
	 */
	@RequestMapping(value = { "/trackers/ajax/getPossibleValuesForStatus.spr" }, method = RequestMethod.GET)
	public JsonView getPossibleValuesForStatus(final HttpServletRequest request, @RequestParam("trackerId") final Integer trackerId,
			@RequestParam("status") final Integer status, @RequestParam("fieldIds") final Integer[] fieldIds) {
		JsonView view = new JsonView();
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		ReadOnlyLayoutDto layout = fieldHandler.getStatusLayout(trackerId, status);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		if (layout != null) {
			Map<Integer, Map<String, String>> filters = new HashMap<Integer, Map<String, String>>();

			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto field = layout.getField(fieldId);
				String filter = field != null ? field.getFilter() : null;

				// Fields that are missing from the layout or have no filter are left out of the
				// response rather than mapped to an empty map.
				if (filter != null) {
					Map<String, String> idsToValues = new HashMap<String, String>();

					String[] keys = { filter };
					if (filter.contains(",")) {
						keys = filter.split(",");
					}
					for (String key : keys) {
						// Each key must parse as an integer, otherwise Integer.valueOf throws; ids
						// with no matching option are skipped.
						TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) fieldHandler.getFieldChoiceOptions(tracker, fieldId).get(Integer.valueOf(key));

						if (option != null) {
							idsToValues.put(key, option.getName());
						}
					}

					filters.put(fieldId, idsToValues);
				}
			}

			try {
				// A failure here is only logged, and the view is returned without the filters.
				view.setJsonObject(filters);
			} catch (Exception e) {
				logger.warn(e);
			}
		}

		return view;
	}
}

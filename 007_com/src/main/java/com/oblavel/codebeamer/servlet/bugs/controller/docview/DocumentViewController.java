/*
 * Serves the tracker document view, a numbered outline of items keyed by ReleaseId paragraph
 * numbers, as rendered HTML wrapped in JsonView responses, plus small AJAX endpoints for paragraph
 * lookup, pinning a root, status changes and status-dependent choice filters. A render request
 * first fills the model (populateModel, or buildSubtreeModel for one branch of the outline), then
 * reads the paragraphs back, drops closed items if the user asked for that, and cuts a page by
 * showFrom, showTo or a centred issue. getCompleteIssues then reloads the page's items and adds
 * per-item permission, test-step and branch-badge attributes before one of four JSPs is rendered.
 * All steps share state through request attributes, above all "paragraphs", which is read by
 * getParagraphs and later replaced with the subtree or page. The model must therefore be built
 * before any paging or rendering step runs.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.IReportSelectorController;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerManager.SpecialTrackerFilter;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.trackeritems.DisplaytagTrackerItemsSupport;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.search.IndexSearcherFactory.SearchNotAvailableException;
import com.oblavel.codebeamer.servlet.bugs.BrowseTrackerAction;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;
import com.oblavel.codebeamer.servlet.bugs.docview.AverageRatingFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.BranchItemStatusFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.docview.ReferenceFilterOption;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.text.html.ConversionContext;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

/**
 * Controller for document view
 */
@Controller
public class DocumentViewController implements IReportSelectorController {

	/**
	 * JSP targets: the plain centre panel and its row fragment, and the extended view and its row
	 * fragment; the handlers pick one from the extended flag, the revision and the fragment flag.
	 */
	private static final String DOCUMENT_VIEW_FRAGMENT_JSP = "/bugs/tracker/docview/documentViewRows.jsp";
    private static final String EXTENDED_DOCUMENT_VIEW_JSP =  "/bugs/tracker/docview/extendedDocumentView.jsp";
    private static final String EXTENDED_DOCUMENT_VIEW_FRAGMENT_JSP =  "/bugs/tracker/docview/extendedDocumentViewRows.jsp";
    private static final String DOCUMENT_VIEW_JSP =  "/bugs/tracker/docview/documentViewCenterPanel.jsp";
	/**
	 * Used only as the default when no pageSize is sent; a larger requested pageSize is passed
	 * through unchanged, so this is not an upper bound.
	 */
	public static final int MAXIMUM_PAGE_SIZE = 50;

	private static Logger logger = Logger.getLogger(DocumentViewController.class);

	/**
	 * Fields matched by label rather than by id; isVisible accepts a field whose label is in this
	 * array even when its id is not in visibleFields.
	 */
	private static final String STORY_POINTS_FIELD_NAME = "Story Points";
    private static final String[] visibleFieldsByName = {"Pre-Action", "Post-Action", STORY_POINTS_FIELD_NAME};
    /**
     * Ids of built-in fields that isVisible accepts; addFieldsToRequest uses it to narrow both the
     * layout list and the writable field list shown in the document view.
     */
    public static final Integer[] visibleFields = {TrackerItemFieldHandler.CATEGORY_LABEL_ID,
	 		TrackerItemFieldHandler.STATUS_LABEL_ID,
	 		TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
	 		TrackerItemFieldHandler.PRIORITY_LABEL_ID,
			TrackerItemFieldHandler.VERSION_LABEL_ID,
	 		TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
			TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID
	};

	/**
	 * setupRequest prepares the request for a tracker and is called before paragraphs are read
	 * back from the request attribute.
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
	private UserDao userDao;
	@Autowired
	private ObjectRatingDao objectRatingDao;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private ArtifactDao artifactDao;
	@Autowired
	private ArtifactManager artifactManager;
	/**
	 * Supplies CbQL slicing, the rating and branch-status filters, filter criteria, test steps per
	 * item, items affected by a status change and storage of the pinned root.
	 */
	@Autowired
	private DocumentViewSupport documentViewSupport;
	@Autowired
	private  TrackerDiffMergeSupport trackerDiffMergeSupport;
	@Autowired
	private BranchSupport branchSupport;
	@Autowired
	private TrackerItemDao trackerItemDao;
	/**
	 * Loads the extended view's column configuration, including mandatory fields, for a tracker
	 * and optional report.
	 */
	@Autowired
	private ExtendedViewSupport extendedViewSupport;

	@Autowired
	private CbQLManager cbQLManager;

	/**
	 * Gives the user's tree preferences (show only open, mark suspected links, show paragraph id)
	 * and builds the property maps sent back after a status change.
	 */
	@Autowired
	private TreeControllerSupport treeControllerSupport;

	/**
	 * Renders the document view of a report selector result.
	 * Returns JsonView.FALSE if the tracker cannot be found.
	 */
	@Override
	@RequestMapping(value = "/proj/tracker/showDocumentView.spr", method = RequestMethod.POST)
	public JsonView showReportSelectorResult(HttpServletRequest request,
			String cbQL,
			Integer reportId,
			Integer projectId,
			Integer trackerId,
			Integer releaseId) throws JsonParseException, JsonMappingException, IOException, AccessRightsException, CodebeamerException {
		// The tracker is looked up with the current user; a null result stops the request before
		// any parameter is parsed.
		TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), trackerId);
		if (tracker == null) {
			return JsonView.FALSE;
		}
		// subtreeRoot stays null when the parameter is missing or empty; a value of -1 is later
		// treated like null when buildSubtree is decided.
		Integer subtreeRoot = null;
		if (!StringUtils.isEmpty(request.getParameter("subtreeRoot"))){
			subtreeRoot = Common.tryToCreateInteger(request.getParameter("subtreeRoot"));
		}

		// One builder is set up once and reused for both the main query and the reference-filter
		// query, so both see the same subtree root and parent loading.
		TrackerOutlineBuilder outlineBuilder = new TrackerOutlineBuilder(request, true);
		outlineBuilder.setLoadParents(true);
		outlineBuilder.setSubTreeRoot(subtreeRoot);

		UserDto user = ControllerUtils.getCurrentUser(request);

		// The CbQL string is first reduced by documentViewSupport.sliceCbQL; the result maps each
		// paragraph number to its item, in outline order.
		Map<ReleaseId, TrackerItemDto> paragraphs = outlineBuilder.getParagraphsWithoutBaseline(trackerId, false, documentViewSupport.sliceCbQL(cbQL));

		// The three optional filters run in a fixed order, rating, then reference, then branch
		// status, each narrowing the result of the one before it. Enum names are converted with
		// valueOf, so an unknown name throws IllegalArgumentException out of the handler.
		boolean hasExtraFiltering = !StringUtils.isEmpty(request.getParameter("ratingFilters"))
				|| !StringUtils.isEmpty(request.getParameter("referenceFilter")) || !StringUtils.isEmpty(request.getParameter("branchStatusFilters"));
		if (hasExtraFiltering) {
			DocumentViewFilterForm filterForm = new DocumentViewFilterForm();
			String ratingFilters = request.getParameter("ratingFilters");
			String referenceFilter = request.getParameter("referenceFilter");
			String branchStatusFilters = request.getParameter("branchStatusFilters");

			if (!StringUtils.isEmpty(ratingFilters)) {
				// StringUtils.split treats adjacent commas as one separator, so "X,,Y" yields two
				// names; each must match an AverageRatingInterval constant exactly.
				String[] ratingFilterArray = StringUtils.split(ratingFilters, ',');
				List<AverageRatingFilter.AverageRatingInterval> ratingFilterList = new ArrayList<AverageRatingFilter.AverageRatingInterval>();
				for (String ratingFilter : ratingFilterArray) {
					ratingFilterList.add(AverageRatingFilter.AverageRatingInterval.valueOf(ratingFilter));
				}
				filterForm.setRatingFilters(ratingFilterList);
				// At this point filterForm holds only the rating filters.
				paragraphs = documentViewSupport.filterByAverageRating(request, paragraphs, filterForm);
			}
			if (!StringUtils.isEmpty(referenceFilter)) {
				filterForm.setReferenceFilter(ReferenceFilterOption.valueOf(referenceFilter));
				// filterForm may already carry the rating filters when the criteria are built, so
				// both settings can reach getFilterCriteria.
				Criteria filterCriteria = documentViewSupport.getFilterCriteria(request, filterForm);
				// The reference filter loads matching paragraphs from a fresh outline query. Only
				// the paragraphs computed so far whose items are in that result are kept. The
				// branch status filter below then works on that restricted set.
				Map<ReleaseId, TrackerItemDto> referenceParagraphs = outlineBuilder.getParagraphsWithoutBaseline(trackerId, false, filterCriteria);
				// Only item ids are compared, so the match does not depend on the reference query
				// giving the same paragraph numbers; null items are skipped.
				Set<Integer> referenceItemIds = new LinkedHashSet<Integer>();
				for (TrackerItemDto referenceItem : referenceParagraphs.values()) {
					if (referenceItem != null) {
						referenceItemIds.add(referenceItem.getId());
					}
				}
				// A LinkedHashMap keeps the current outline order. Example: current {1→A, 1.1→B,
				// 2→C} and the reference query returns A and C, so the result is {1→A, 2→C}.
				Map<ReleaseId, TrackerItemDto> restricted = new LinkedHashMap<ReleaseId, TrackerItemDto>();
				for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
					if (entry.getValue() != null && referenceItemIds.contains(entry.getValue().getId())) {
						restricted.put(entry.getKey(), entry.getValue());
					}
				}
				paragraphs = restricted;
			}
			// The branch passed on is the current tracker read from the user's EntityCache; the
			// filter names again go through valueOf.
			if (StringUtils.isNotEmpty(branchStatusFilters)) {
				String[] branchStatusFilterArray = StringUtils.split(branchStatusFilters, ',');
				List<BranchItemStatusFilter> branchStatusFilterList = new ArrayList<BranchItemStatusFilter>();
				for (String filter : branchStatusFilterArray) {
					branchStatusFilterList.add(BranchItemStatusFilter.valueOf(filter));
				}
				TrackerDto branch = EntityCache.getInstance(user).getTracker(trackerId);
				paragraphs = documentViewSupport.filterByBranchItemStatus(request, paragraphs, branch, branchStatusFilterList);
			}
		}

		// totalCount is the size of the fully filtered map, not of the page that is rendered
		// later.
		request.setAttribute("paragraphs", paragraphs.entrySet());
		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		request.setAttribute("totalCount", paragraphs.size());
		request.setAttribute("cbQL", cbQL);

		// pageSize, showFrom and showTo are parsed with Integer.valueOf, so a non-numeric value
		// throws NumberFormatException, unlike issue_id below.
		String pageSizeParam = request.getParameter("pageSize");
		Integer pageSize =  StringUtils.isBlank(pageSizeParam)? null : Integer.valueOf(pageSizeParam);
		String showFromIdParam = request.getParameter("showFrom");
		Integer showFromId =  StringUtils.isBlank(showFromIdParam)? null : Integer.valueOf(showFromIdParam);
		String showToIdParam = request.getParameter("showTo");
		Integer showToId =  StringUtils.isBlank(showToIdParam)? null : Integer.valueOf(showToIdParam);
		String fragmentParam = request.getParameter("fragment");
		// Boolean.valueOf is true only for "true" in any letter case; any other non-blank text
		// gives false.
		boolean fragment = StringUtils.isBlank(fragmentParam)? false : Boolean.valueOf(fragmentParam);
		Integer issueId = Common.tryToCreateInteger(request.getParameter("issue_id"));
		// Example: subtreeRoot=-1 or no subtreeRoot renders the whole tracker; subtreeRoot=42
		// renders only that branch of the outline.
		boolean buildSubtree = subtreeRoot != null && !subtreeRoot.equals(-1);
		// With issue_id the page is centred on that item and showFrom, showTo, fragment and
		// comparedBaselineId are not used; without it the view is paged. Both paths pass a null
		// revision.
		if (issueId != null) {
			return getDocumentViewPartRendered(request, trackerId, issueId, null, buildSubtree, subtreeRoot, pageSize, null, reportId);
		} else {
			Integer comparedBaselineId = Common.tryToCreateInteger(request.getParameter("comparedBaselineId"));
			return getDocumentViewRendered(request, trackerId, pageSize, showFromId, showToId, fragment, comparedBaselineId, buildSubtree, subtreeRoot, null, reportId);
		}
	}

	/**
	 * Builds one blank new-item row for the extended view and returns it as {"html": ...}.
	 */
	@RequestMapping(value = "/trackers/documentView/newEditor.spr", method = RequestMethod.GET)
	public JsonView getNewEditor(HttpServletRequest request, Integer projectId, Integer trackerId, @RequestParam(value="reportId", required=false) Integer reportId) throws CodebeamerException, JsonProcessingException {
		TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), trackerId);
		if (tracker == null) {
			return JsonView.FALSE;
		}

		// The overlay parameters make the wrapped request report this tracker and extended=true,
		// which addExtendedDocViewAttributes later checks through getParameter("extended").
		AddUpdateTaskCommand form = new AddUpdateTaskCommand();
		Map<String, String> params = new HashMap<String, String>();
		params.put("tracker_id", tracker.getId().toString());
		params.put("extended", "true");

		// The mapper, not the raw request, is handed to the form reset, item initialisation, the
		// permission step and the JSP render, so each of these sees the overlay parameters.
		TimeRecordingController.HttpServletRequestMapper requestMapper = new TimeRecordingController.HttpServletRequestMapper(request, params);
		UserDto user = ControllerUtils.getCurrentUser(request);
		form.reset(null, requestMapper, true);

		TrackerItemEditingContext editingContext = trackerItemManager.initializeNewItem(requestMapper, user, form.getTrackerItem(), true);
		// The new item becomes a single paragraph numbered "1"; singletonMap gives a fixed
		// one-entry set.
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = Collections.singletonMap(new ReleaseId("1"), editingContext.getItem()).entrySet();

		request.setAttribute("paragraphs", paragraphs);
		// Also runs addExtendedDocViewAttributes, which builds the field forms and selectedFields
		// that the extended JSP needs.
		addMainIssuePermissions(requestMapper, user, trackerId, paragraphs, reportId);
		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		request.setAttribute("tracker", tracker);
		request.setAttribute("task", form.getTrackerItem());

		String jsp = EXTENDED_DOCUMENT_VIEW_JSP;

		String rendered = ControllerUtils.renderJSP(requestMapper, jsp);
		Map<String, String> result = Collections.singletonMap("html", rendered);

		// The rendered HTML is wrapped in a one-key map and serialised with a new ObjectMapper on
		// each call.
		return new JsonView(new ObjectMapper().writeValueAsString(result));
	}

	@RequestMapping(value = "/trackers/documentView/create.spr", method = RequestMethod.GET)
	public String openInCreateMode(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) {
		// Redirects to the tracker page with a fixed view id and create mode; no lookup or access
		// check on the tracker happens here.
		return "redirect:/tracker/" + trackerId + "?view_id=-11&mode=create";
	}

	@RequestMapping(value = "/trackers/ajax/getParagraphIdsForItems.spr", method = RequestMethod.GET)
	@ResponseBody
	public Map<Integer, String> getParagraphIdsForItems(HttpServletRequest request,
			@RequestParam("tracker_id")  Integer trackerId,
			@RequestParam("itemIds")  List<Integer> itemIds) throws SearchNotAvailableException, AccessRightsException {
		// Returns null without touching the request when the document view is not available for
		// this tracker and user.
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean docViewAvailable = isDocViewAvailable(request, trackerId, user);
		if (!docViewAvailable) {
			return null;
		}
		// The paragraphs used here are the ones setupRequest leaves on the request, without the
		// show-only-open filter applied by the render handlers.
		action.setupRequest(request, trackerId);

		Map<Integer, String> result = new HashMap<Integer, String>();
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = getParagraphs(request);
		if (paragraphs != null) {
			for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
				TrackerItemDto item = entry.getValue();
				// Example: itemIds [5, 9] over paragraphs {1→#5, 2.1→#9, 3→#7} gives {5: "1", 9:
				// "2.1"}; requested ids not in the outline are simply absent.
				if (item != null && itemIds.contains(item.getId())) {
					result.put(item.getId(), entry.getKey().toString());
				}
			}
		}
		return result;
	}

	/**
	 * The report's stored setting is read first and a resizeableColumns request parameter
	 * overrides it. Example: report true and parameter "false" gives false. The result can be null
	 * when the report stores no value and no parameter is sent, so callers test for null.
	 */
	private Boolean isResizableColumns(HttpServletRequest request, UserDto user, Integer reportId) {
		Boolean resizeableColumns = Boolean.FALSE;
		if (reportId != null) {
			CbQLDto report = cbQLManager.findById(user, reportId);
			if (report != null) {
				resizeableColumns = report.getResizeableColumns();
			}
		}
		Boolean resizeableColumnsFromRequest = Common.tryToCreateBoolean(request.getParameter("resizeableColumns"));
		if(resizeableColumnsFromRequest != null) {
			resizeableColumns = resizeableColumnsFromRequest;
		}
		return resizeableColumns;
	}

	/**
	 * Renders one page of the document view. The page runs after showFrom or ends before showTo,
	 * and is the first page when neither is given.
	 */
	@RequestMapping(value = "/trackers/ajax/getDocumentView.spr", method = RequestMethod.GET)
	public JsonView getDocumentViewRendered(HttpServletRequest request,
			@RequestParam("tracker_id")  Integer trackerId,
			@RequestParam(value="pageSize", required=false) Integer pageSize,
			@RequestParam(value="showFrom", required=false) Integer showFromId,
			@RequestParam(value="showTo", required=false) Integer showToId,
			@RequestParam(value="fragment", required=false) boolean fragment,
			@RequestParam(value="comparedBaselineId", required=false) Integer comparedBaselineId,
			@RequestParam(value="buildSubtree", required=false) boolean buildSubtree,
			@RequestParam(value="subtreeRoot", required=false) Integer subtreeRoot,
			@RequestParam(value="revision", required=false) Integer revision,
			@RequestParam(value="reportId", required=false) Integer reportId
			) throws JsonParseException, JsonMappingException, IOException, AccessRightsException, CodebeamerException {
		// A tracker that fails isDocViewAvailable gets a small JSON failure body instead of HTML.
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean docViewAvailable = isDocViewAvailable(request, trackerId, user);
		if (!docViewAvailable) {
			return new JsonView("{\"success\":false}");
		}
		// The view starts as an empty HTML body and is returned as it is on the early exits and
		// when search is not available.
		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");
		try {

			// Both branches call populateModel; the subtree branch then replaces "paragraphs" with
			// the subtree, so all paging below stays inside the subtree.
			if (buildSubtree) {
				buildSubtreeModel(request, trackerId, subtreeRoot, comparedBaselineId);
			} else {
				populateModel(request, trackerId);
			}

			if (pageSize == null) {
				pageSize = MAXIMUM_PAGE_SIZE;
			}
			// Reads the paragraphs left on the request by the model step and drops closed items if
			// the user chose to see only open ones.
			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = getFilteredParagraphs(request, user);
			if (paragraphs == null) {
				return view;
			}

			// showTo wins over showFrom. Example with 120 paragraphs and pageSize 50: showTo at
			// index 30 gives indices 0 to 29, and showFrom at index 49 gives indices 50 to 99.
			List<Entry<ReleaseId, TrackerItemDto>> page = null;
			if (showToId != null) {
				List<Entry<ReleaseId, TrackerItemDto>> previousPage = getPreviousPage(paragraphs, showToId, pageSize);
				page = previousPage;
			} else {
				List<Entry<ReleaseId, TrackerItemDto>> nextPage = getNextPage(paragraphs, showFromId, pageSize);
				page = nextPage;
			}
			// Replaces the outline entries with fully loaded items and adds permission, test-step
			// and branch-badge attributes; for a revision the entries come back unchanged.
			page = getCompleteIssues(request, user, trackerId, revision, page, reportId);

			TrackerDto tracker = trackerManager.findById(user, trackerId);
			// getCompleteIssues returns early for a revision without adding branch badges, so they
			// are added here for that case.
			if (revision != null) {
				List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
				for (Entry<ReleaseId, TrackerItemDto> entry : page) {
					items.add(entry.getValue());
				}
				addBranchBadgeRelatedAttributes(request, user, items, tracker);
			}

			request.setAttribute("pageSize", pageSize);
			// The page replaces the full set under "paragraphs" so the JSP renders only this page;
			// the LinkedHashSet keeps page order.
			request.setAttribute("paragraphs", new LinkedHashSet<Entry<ReleaseId, TrackerItemDto>>(page));
			// An empty page is rendered with the centre panel at once, without first or last
			// markers and without baseline attributes.
			if (page.isEmpty()) {
				String rendered = ControllerUtils.renderJSP(request, DOCUMENT_VIEW_JSP);
				view.setJson(rendered);
				return view;
			}
			// firstItem and lastItem are taken from the whole filtered set, not from the page.
			List<Entry<ReleaseId, TrackerItemDto>> sortedParagraphs = new ArrayList<Entry<ReleaseId, TrackerItemDto>>(paragraphs);

			Entry<ReleaseId, TrackerItemDto> lastItem = sortedParagraphs.get(paragraphs.size() - 1);
			Entry<ReleaseId, TrackerItemDto> firstItem = sortedParagraphs.get(0);

			request.setAttribute("firstItem", firstItem);
			request.setAttribute("lastItem", lastItem);

			// Always sets changedInBaseline, as an empty map when no baseline is compared.
			addCompareBaselineAttributes(request, user, trackerId, comparedBaselineId);

			Boolean extended = Common.tryToCreateBoolean(request.getParameter("extended"));
			// The extended JSP needs three things together: a tracker type that supports the edit
			// view, no revision and extended=true. Otherwise the fragment flag chooses between the
			// full panel and the row fragment.
			if(tracker.getType().isDocEditView() && revision == null &&  (extended != null && extended == true)) {
				Boolean resizeableColumns = isResizableColumns(request, user, reportId);
				request.setAttribute("resizeableColumns", resizeableColumns);
				if (resizeableColumns != null && resizeableColumns) {
					// selectedFields was stored by addExtendedDocViewAttributes during
					// getCompleteIssues, which ran above under the same extended=true condition.
					request.setAttribute("fieldWidths", DisplaytagTrackerItemsSupport.getPercentagesOfColumns(user, reportId, (List<TrackerLayoutLabelDto>)request.getAttribute("selectedFields"), true));
				}
				String jsp = fragment? EXTENDED_DOCUMENT_VIEW_FRAGMENT_JSP : EXTENDED_DOCUMENT_VIEW_JSP;
				String rendered = ControllerUtils.renderJSP(request, jsp);
				view.setJson(rendered);
				return view;
			} else if(!fragment) {
				String rendered = ControllerUtils.renderJSP(request, DOCUMENT_VIEW_JSP);
				view.setJson(rendered);
				return view;
			} else {
				String rendered = ControllerUtils.renderJSP(request, DOCUMENT_VIEW_FRAGMENT_JSP);
				view.setJson(rendered);
				return view;
			}
		} catch (SearchNotAvailableException ex) {
			logger.warn(ex);
		}
		return view;
	}

	/**
	 * The params condition makes this mapping take requests that carry issue_id, while the mapping
	 * without it handles the rest of the same URL.
	 */
	@RequestMapping(value = "/trackers/ajax/getDocumentView.spr", method = RequestMethod.GET, params = "issue_id")
	public JsonView getDocumentViewPartRendered(HttpServletRequest request,
			@RequestParam("tracker_id")  Integer trackerId,
			@RequestParam("issue_id")  Integer issueId,
			@RequestParam(value="comparedBaselineId", required=false) Integer comparedBaselineId,
			@RequestParam(value="buildSubtree", required=false) boolean buildSubtree,
			@RequestParam(value="subtreeRoot", required=false) Integer subtreeRoot,
			@RequestParam(value="pageSize", required=false) Integer pageSize,
			@RequestParam(value="revision", required=false) Integer revision,
			@RequestParam(value="reportId", required=false) Integer reportId
			) throws JsonParseException, JsonMappingException, IOException, AccessRightsException, CodebeamerException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean docViewAvailable = isDocViewAvailable(request, trackerId, user);
		if (!docViewAvailable) {
			return new JsonView("{\"success\":false}");
		}
		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson("");
		if (buildSubtree) {
			buildSubtreeModel(request, trackerId, subtreeRoot, comparedBaselineId);
		} else {
			populateModel(request, trackerId);
		}
		// Copies the filtered set into a list so it can be indexed; in the non-subtree path no
		// baseline attributes are added in this handler.
		List<Entry<ReleaseId,TrackerItemDto>> paragraphs = new ArrayList<Entry<ReleaseId,TrackerItemDto>>(getFilteredParagraphs(request, user));

		// Null when the issue is not among the paragraphs; getVisiblePage then falls back to the
		// start of the document.
		Entry<ReleaseId,TrackerItemDto> item = findParagraphByIssueId(paragraphs, issueId);
		if (pageSize == null) {
			pageSize = MAXIMUM_PAGE_SIZE;
		}
		List<Entry<ReleaseId,TrackerItemDto>> page = null;
		page = getVisiblePage(pageSize, paragraphs, item);
		// firstItem and lastItem are set only for a non-empty page and come from the whole
		// filtered list.
		if (CollectionUtils.isNotEmpty(page)) {
			page = getCompleteIssues(request, user, trackerId, revision, page, reportId);
			Entry<ReleaseId, TrackerItemDto> lastItem = paragraphs.get(paragraphs.size() - 1);
			Entry<ReleaseId, TrackerItemDto> firstItem = paragraphs.get(0);

			request.setAttribute("firstItem", firstItem);
			request.setAttribute("lastItem", lastItem);
		}


		request.setAttribute("pageSize", pageSize);
		request.setAttribute("paragraphs", new LinkedHashSet<Entry<ReleaseId, TrackerItemDto>>(page));

		// Unlike the paged handler, the tracker type is not consulted; extended=true alone adds
		// the extended attributes and column widths.
		Boolean extended = Common.tryToCreateBoolean(request.getParameter("extended"));
		if(extended != null && extended == true) {
			Boolean resizeableColumns = isResizableColumns(request, user, reportId);
			request.setAttribute("resizeableColumns", resizeableColumns);
			if (resizeableColumns != null && resizeableColumns) {
				request.setAttribute("fieldWidths", DisplaytagTrackerItemsSupport.getPercentagesOfColumns(user, reportId, (List<TrackerLayoutLabelDto>)request.getAttribute("selectedFields"), true));
			}
		}
		// The extended JSP is used only for extended=true without a revision; this handler never
		// renders the row fragment.
		String jsp =  revision == null && Boolean.TRUE == extended ? EXTENDED_DOCUMENT_VIEW_JSP : DOCUMENT_VIEW_JSP;
		String rendered = ControllerUtils.renderJSP(request, jsp);
		view.setJson(rendered);
		return view;
	}

	/**
	 * Returns a window centred on the selected entry, or the first pageSize entries when it is
	 * absent. Example with 100 entries and pageSize 50: index 10 gives 0 to 34, and index 60 gives
	 * 35 to 84. The result is a subList view over the list that is passed in.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> getVisiblePage(Integer pageSize, List<Entry<ReleaseId, TrackerItemDto>> paragraphs, Entry<ReleaseId, TrackerItemDto> selectedItem) {
		if(CollectionUtils.isEmpty(paragraphs)) {
			return Collections.emptyList();
		}
		int index = paragraphs.indexOf(selectedItem);
		List<Entry<ReleaseId, TrackerItemDto>> page;
		if(index >= 0) {
			// Integer division with an exclusive end gives at most 2 × halfSize entries, so an odd
			// pageSize of 5 yields a window of 4: from index-2 through index+1.
			int halfSize = pageSize /2;
			int startIndex = (index - halfSize) < 0 ? 0 : index - halfSize;
			int endIndex = (index + halfSize) >= paragraphs.size() ? paragraphs.size() : index + halfSize;
			page = paragraphs.subList(startIndex, endIndex);
		} else {
			page = paragraphs.subList(0, Math.min(pageSize, paragraphs.size()));
		}
		return page;
	}


	/**
	 * Loads the complete items for a page in page order and stores per-item attributes on the
	 * request. Entries whose item the manager does not return are dropped from the page.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> getCompleteIssues(HttpServletRequest request, UserDto user, Integer trackerId, Integer revision, List<Entry<ReleaseId, TrackerItemDto>> page, Integer reportId)
			throws JsonParseException, JsonMappingException, IOException, CodebeamerException {
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// For a revision the revision DTOs are loaded only to supply test steps, and only for
		// test-case trackers with test management. The original page entries are returned
		// unchanged.
		if (revision != null) {
			List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
			for (Entry<ReleaseId, TrackerItemDto> entry : page) {
				items.add(entry.getValue());
			}
			List<TrackerItemRevisionDto> itemRevisions = trackerItemDao.findRevisions(items);
			List<TrackerItemDto> itemsWithTestStepField = new ArrayList<TrackerItemDto>();
			for (TrackerItemRevisionDto itemRevision : itemRevisions) {
				itemsWithTestStepField.add(itemRevision.getDto());
			}
			if (testingManager.supportsTestManagement(user, tracker) && tracker.isTestCase()) {
				addStepsToRequest(request, itemsWithTestStepField, user);
			}
			return page;
		}

		// Maps item id to paragraph number in page order; if one item appears twice, the
		// LinkedHashMap keeps its first position but the later paragraph number.
		Map<Integer, ReleaseId> idsByRelease = new LinkedHashMap<Integer, ReleaseId>();
		for (Entry<ReleaseId, TrackerItemDto> entry : page) {
			idsByRelease.put(entry.getValue().getId(), entry.getKey());
		}

		// All page items are fetched in one call and matched back by id through a lookup map.
		List<TrackerItemDto> completeItems = trackerItemManager.findById(user, idsByRelease.keySet());
		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(completeItems);
		Map<ReleaseId, TrackerItemDto> result = new LinkedHashMap<ReleaseId, TrackerItemDto>();
		for (Integer id : idsByRelease.keySet()) {
			if (lookup.containsKey(id)) {
				result.put(idsByRelease.get(id), lookup.get(id));
			}
		}

		// Permissions and the extended attributes are computed on the freshly loaded items, keyed
		// by those DTO instances.
		Integer trackerIdForPermissionCheck = tracker.getId();
		addMainIssuePermissions(request, user, trackerIdForPermissionCheck, result.entrySet(), reportId);

		// Here any tracker with test management gets test steps; the revision path also requires a
		// test-case tracker.
		if (testingManager.supportsTestManagement(user, tracker)) {
			addStepsToRequest(request, result.values(), user);
		}

		// Badges use completeItems in the order findById returned them.
		addBranchBadgeRelatedAttributes(request, user, completeItems, tracker);
		return new ArrayList<Entry<ReleaseId, TrackerItemDto>>(result.entrySet());
	}


	/**
	 * Adds branch-only attributes. Badge lists are computed only when the user's
	 * SHOW_BRANCH_BADGES preference is missing or "true", while sourceBranch and targetBranch are
	 * always set for a branch.
	 */
	private void addBranchBadgeRelatedAttributes(HttpServletRequest request, UserDto user,  List<TrackerItemDto> items, TrackerDto tracker) throws JsonParseException, JsonMappingException, IOException {
		if (tracker.isBranch()) {
			Map<Integer, String> userSettings = userDao.getUserPreferences(user.getId(), Collections.singletonList(UserSetting.SHOW_BRANCH_BADGES.getId()));
			boolean showBranchBadges = true;

			if (userSettings.get(UserSetting.SHOW_BRANCH_BADGES.getId()) != null) {
				showBranchBadges = Boolean.valueOf(userSettings.get(UserSetting.SHOW_BRANCH_BADGES.getId()));
			}

			if (showBranchBadges) {
				List<TrackerItemDto> divergedOnMaster = trackerDiffMergeSupport.getItemsDivergedOnMaster(user, items);
				List<TrackerItemDto> divergedOnBranch =trackerDiffMergeSupport.getItemsDivergedOnBranch(user, items);
				List<TrackerItemDto> createdOnBranch = trackerDiffMergeSupport.getItemsCreatedOnBranch(user, items, tracker);

				// Items seen as diverged on both sides but with no field that differs are removed
				// from both lists, so they show no divergence badge; removeAll needs the lists
				// returned by the support class to be mutable.
				Set<TrackerItemDto> itemsWithNoDifferentField = trackerDiffMergeSupport.getItemsWithNoDifferentField(request, divergedOnBranch, divergedOnMaster);
				if (CollectionUtils.isNotEmpty(itemsWithNoDifferentField)) {
					divergedOnBranch.removeAll(itemsWithNoDifferentField);
					divergedOnMaster.removeAll(itemsWithNoDifferentField);
				}
				request.setAttribute("divergedOnBranch", divergedOnBranch);
				request.setAttribute("divergedOnMaster", divergedOnMaster);
				request.setAttribute("createdOnBranch", createdOnBranch);
			}

			request.setAttribute("sourceBranch", tracker);
			BranchDto branch = BranchDto.narrow(tracker);

			// The target is the parent branch when one is set, otherwise the tracker id from
			// getTrackerIdOfBranch, resolved through the user's EntityCache.
			Integer parentTrackerId = branch.getParentBranch() != null ? branch.getParentBranch() : branch.getTrackerIdOfBranch();
			request.setAttribute("targetBranch", EntityCache.getInstance(user).getTracker(parentTrackerId));
		}

	}

	/**
	 * issueId is the subtree root. The full model is built first and the subtree is then cut out
	 * of the filtered paragraphs.
	 */
	private void buildSubtreeModel(HttpServletRequest request, Integer trackerId, Integer issueId, Integer comparedBaselineId) throws SearchNotAvailableException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		populateModel(request, trackerId);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		TrackerItemDto rootItem = trackerItemManager.findById(user, issueId);
		// A root that is missing or in another tracker only raises a flag for the JSP; the subtree
		// is still computed.
		if (rootItem == null || !rootItem.getTracker().equals(tracker)) {
			request.setAttribute("rootItemNotInTracker", Boolean.TRUE);
		}


		Set<Entry<ReleaseId,TrackerItemDto>> paragraphs = getFilteredParagraphs(request, user);

		// The path to the root is found over the full filtered set, because the ancestors lie
		// outside the subtree that replaces it next.
		List<Entry<ReleaseId, TrackerItemDto>> pathToRoot = findPathToRoot(issueId, paragraphs);

		// Overwrites "paragraphs", so every later getFilteredParagraphs call in this request sees
		// only the subtree.
		LinkedHashSet<Entry<ReleaseId,TrackerItemDto>> subtree = TreeControllerSupport.filterItemsForSubtreeRoot(paragraphs, issueId);
		request.setAttribute("paragraphs", subtree);

		// Replaces the value set by populateModel, and uses trackerId itself rather than the
		// branch's origin tracker.
		boolean showReferingItems = trackerManager.findReferencingTrackers(user, trackerId, EnumSet.of(SpecialTrackerFilter.Children, SpecialTrackerFilter.Invisible), true).size() > 0;
		request.setAttribute("showReferingItems", showReferingItems);
		request.setAttribute("subtreeRoot", issueId);
		request.setAttribute("pathToRoot", pathToRoot);
		request.setAttribute("markSuspected", treeControllerSupport.getMarkSuspectedLinks(ControllerUtils.getCurrentUser(request)));
		addCompareBaselineAttributes(request, user, trackerId, comparedBaselineId);

		request.setAttribute("buildSubtree", Boolean.TRUE);
	}

	/**
	 * getParagraphs never yields null, so the result is at worst an empty set; filterClosed
	 * expects a non-null item in every entry.
	 */
	private Set<Entry<ReleaseId, TrackerItemDto>> getFilteredParagraphs(HttpServletRequest request, UserDto user) {
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = getParagraphs(request);
		boolean showOnlyOpen =  treeControllerSupport.getShowOnlyOpen(user);
		if (showOnlyOpen) {
			paragraphs = new LinkedHashSet<Entry<ReleaseId, TrackerItemDto>>(filterClosed(paragraphs));
		}
		return paragraphs;
	}

	/**
	 * Returns up to pageSize entries before the showTo item, not including it. Example: showTo at
	 * index 30 with pageSize 50 gives from = max(0, -20) = 0, so entries 0 to 29. An unknown id
	 * gives the first page.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> getPreviousPage(Set<Entry<ReleaseId, TrackerItemDto>> paragraphs, Integer showTo, Integer pageSize) {
		List<Entry<ReleaseId, TrackerItemDto>> subList = new ArrayList<Entry<ReleaseId, TrackerItemDto>>(paragraphs);
		Entry<ReleaseId, TrackerItemDto> item = findParagraphByIssueId(subList, showTo);
		int index = subList.indexOf(item);
		if(index < 0) {
			int firstPageSize = Math.min(subList.size(), pageSize);
			return subList.subList(0, firstPageSize);
		}
		final int from = Math.max(0, index-pageSize);
		subList = subList.subList(from, index);
		return subList;
	}


	/**
	 * Linear scan that returns the first entry whose item id equals id, or null; every entry must
	 * hold a non-null item.
	 */
	private Entry<ReleaseId, TrackerItemDto> findParagraphByIssueId(List<Entry<ReleaseId, TrackerItemDto>> paragraphList, final Integer id) {
		Entry<ReleaseId, TrackerItemDto> item =  (Entry<ReleaseId, TrackerItemDto>) CollectionUtils.find(paragraphList, new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				Entry<ReleaseId, TrackerItemDto> entry = (Entry<ReleaseId, TrackerItemDto>) object;
				return entry.getValue().getId().equals(id);
			}
		});
		return item;
	}

	/**
	 * Starts just after the showFrom item. An unknown showFrom makes indexOf(null) return -1, so
	 * index becomes 0 and the page starts at the top; the end is clamped to the list size.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> getNextPage(Set<Entry<ReleaseId, TrackerItemDto>> paragraphs, final Integer showFrom, Integer pageSize) {
		if (paragraphs != null) {
			int index = 0;
			List<Entry<ReleaseId, TrackerItemDto>> subList = new ArrayList<Entry<ReleaseId, TrackerItemDto>>(paragraphs);
			if (showFrom != null) {
				 Entry<ReleaseId, TrackerItemDto> item =  (Entry<ReleaseId, TrackerItemDto>) CollectionUtils.find(subList, new Predicate() {
					@Override
					public boolean evaluate(Object object) {
						Entry<ReleaseId, TrackerItemDto> entry = (Entry<ReleaseId, TrackerItemDto>) object;
						return entry.getValue().getId().equals(showFrom);
					}
				});
				index = subList.indexOf(item) + 1;
			}
			int to = Math.min(index + pageSize, subList.size());
			subList = subList.subList(index, to);
			return subList;
		}
		return null;
	}

	/**
	 * A null pinnedItemId is passed through as it is; the response is {"success": true|false} from
	 * the save.
	 */
	@RequestMapping(value = "/ajax/tracker/pinRoot.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Boolean> setPinnedRoot(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam(value="pinnedItemId", required=false) Integer pinnedItemId) throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean result = documentViewSupport.savePinnedRoot(user, trackerId, pinnedItemId);
		return Collections.singletonMap("success", result);
	}


	/**
	 * Keeps the entries whose item is neither resolved nor closed, in their original order.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> filterClosed(Set<Entry<ReleaseId, TrackerItemDto>> paragraphs) {
		List<Entry<ReleaseId, TrackerItemDto>> filtered = new ArrayList<Entry<ReleaseId, TrackerItemDto>>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
			TrackerItemDto dto = entry.getValue();
			if (!dto.isResolvedOrClosed()) {
				filtered.add(entry);
			}
		}
		return filtered;
	}

	/**
	 * changedInBaseline is a TreeMap, ordered by key, and stays empty without a baseline. With
	 * one, the tracker revision for comparedBaselineId supplies the baseline that is compared with
	 * the head baseline, and the baseline itself is also stored.
	 */
	private void addCompareBaselineAttributes(HttpServletRequest request, UserDto user, Integer trackerId, Integer comparedBaselineId) {
		Map<Integer, DocumentViewDiff.ParagraphDiff> changedInBaseline = new TreeMap<Integer, DocumentViewDiff.ParagraphDiff>();
		if (comparedBaselineId != null) {
			ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(user, trackerId, comparedBaselineId);
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			Baseline head = artifactManager.getHeadBaseline(request, tracker);
			Baseline baseline = trackerRevision.getBaseline();
			changedInBaseline = trackerManager.getTrackerBaselineDiff(trackerId, head, baseline);
			request.setAttribute("comparedBaseline", baseline);
		}
		request.setAttribute("changedInBaseline", changedInBaseline);
	}

	/**
	 * All three must hold: the user agent is not a robot, the tracker is found and has an outline,
	 * and the trackerDocumentView licence is enabled. Example: a robot request gets false even
	 * with a licence.
	 */
	protected boolean isDocViewAvailable(HttpServletRequest request, Integer trackerId, UserDto user) {
		boolean hasDocViewLicense = hasDocViewLicense();

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		boolean hasOutline = (tracker != null) && trackerManager.hasOutline(trackerId);

		if (!UserAgent.isRobot(request) && hasOutline && hasDocViewLicense) {
			return true;
		}
		return false;
	}

	/**
	 * Unchecked read of the shared "paragraphs" attribute; an absent attribute yields an immutable
	 * empty set.
	 */
	private Set<Entry<ReleaseId, TrackerItemDto>> getParagraphs(HttpServletRequest request) {
		Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = (Set<Entry<ReleaseId, TrackerItemDto>>) request.getAttribute("paragraphs");
		if (paragraphs == null) {
			return Collections.emptySet();
		}
		return paragraphs;
	}

	/**
	 * False unless the user's ENABLE_RATING preference is stored; a stored value counts only when
	 * it is "true" in any letter case.
	 */
	private Boolean getEnableRating(UserDto user) {
		Boolean enableRating = Boolean.FALSE;
		Map<Integer, String> userPreferences = userDao.getUserPreferences(user.getId(), Collections.singletonList(UserSetting.ENABLE_RATING.getId()));
		if (userPreferences != null && userPreferences.get(UserSetting.ENABLE_RATING.getId()) != null) {
			enableRating = Boolean.valueOf(userPreferences.get(UserSetting.ENABLE_RATING.getId()));
		}
		return enableRating;
	}

	/**
	 * Runs one workflow transition on an item and returns the affected items as JSON, or a JSON
	 * error.
	 */
	@RequestMapping(value = "/ajax/documentView/executeTransition.spr", method = RequestMethod.POST)
	public JsonView executeTransition(HttpServletRequest request,
			@RequestParam("task_id") Integer issueId,
			@RequestParam("transition_id") Integer transitionId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, issueId);
		if (item != null) {
			if (item instanceof ReadOnlyTrackerItemDto) { // read-only instances are cloned before they are modified
				item = item.clone();
			}
			// The transition is looked up in the item's own tracker, so a transition id from
			// another tracker is not found.
			WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
			try {
				if (transition != null) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					// checkTransition may return a different transition or null; null falls
					// through to the generic failure message.
					if ((transition = trackerItemManager.checkTransition(request, user, item, transition, resolver)) != null) {
						item.setStatus(transition.getToStatus());
						ActionData actionData = new ActionData(request);
						// Test sets and test runs are updated without reference validation.
						if (item.isA(Arrays.asList(TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN))) {
							actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION));
						}
						trackerItemManager.update(user, item, actionData);
						Map<String, Object> result = getPropertiesAfterStatusUpdate(request, item, resolver);
						return new JsonView(new ObjectMapper().writeValueAsString(result));
					}
				}
			} catch (Exception ex) {
				// Any exception, including a failed update, is logged and its message returned as
				// the error text.
				logger.warn("exception when trying to execute transition <" + transition + "> on item <" + item + ">" , ex);
				return sendError(ex.getMessage());
			}
		}
		// Reached when the item or transition is missing or the transition is rejected; the
		// message key falls back to the English text.
		return sendError(SimpleMessageResolver.getInstance(request).getMessage("tracker.view.layout.document.transition.execution.failed.message", new Object[0], "Couldn't execute the transition"));
	}

	@RequestMapping(value = "/ajax/documentView/updateStatus.spr", method = RequestMethod.POST)
	public JsonView updateStatus(HttpServletRequest request,
			@RequestParam("task_id") Integer issueId,
			@RequestParam("statusId") Integer statusId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, issueId);
		if (item != null) {
			try {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The status is resolved as a choice option of the built-in status field of the item's
			// tracker; no workflow transition is checked here.
			NamedDto status = resolver.getFieldChoiceOption(item.getTracker(), TrackerItemFieldHandler.STATUS_LABEL_ID, statusId);
			// Unlike executeTransition, the item is always cloned before the status is set.
			item = item.clone();
			item.setStatus(status);
			trackerItemManager.update(user, item, new ActionData(request));
			Map<String, Object> result = getPropertiesAfterStatusUpdate(request, item, resolver);
			return new JsonView(new ObjectMapper().writeValueAsString(result));
			} catch (Exception e) {
				logger.warn("couldn't update status of " + issueId + " to " + statusId, e);
				return sendError(e.getMessage());
			}
		}
		return sendError(SimpleMessageResolver.getInstance(request).getMessage("tracker.view.layout.document.update.status.failed.message", new Object[0], "Couldn't update the status"));
	}

	/**
	 * Builds {"success": true, "id": item id, "affectedIssues": [...]}, with one property map for
	 * each item in the set returned for the status change.
	 */
	private Map<String, Object> getPropertiesAfterStatusUpdate(HttpServletRequest request, TrackerItemDto item, TrackerItemFieldHandler resolver) {
		Map<String, Object> result = new HashMap<String, Object>();
		Set<TrackerItemDto> affectedIssues = documentViewSupport.findAffectedIssuesByStatus(Collections.singletonList(item), resolver);
		List<Map<String,String>> affectedIssueProperties = new ArrayList<Map<String,String>>();
		for (TrackerItemDto affected : affectedIssues) {
			Map<String,String> itemProperties = treeControllerSupport.getMapForTrackerItem(request, affected);
			// Stored as a string, "true" or "false", because the property map holds only strings.
			itemProperties.put("isResolvedOrClosed", Boolean.toString(affected.isResolvedOrClosed()));
			affectedIssueProperties.add(itemProperties);
		}
		result.put("success", Boolean.TRUE);
		result.put("id", item.getId());
		result.put("affectedIssues", affectedIssueProperties);
		return result;
	}

	/**
	 * escapeJava escapes quotes, backslashes and control characters so the message fits inside the
	 * JSON string; for example He said "no" becomes He said \"no\". A null message shows as the
	 * text null.
	 */
	private JsonView sendError(String message) {
		return new JsonView("{\"success\":false, \"error\": \"" + StringEscapeUtils.escapeJava(message) + "\"}");
	}

	/**
	 * Fills the request for a full-tracker render. setupRequest runs first because the rating step
	 * below reads the paragraphs it leaves on the request.
	 */
	private void populateModel(HttpServletRequest request, Integer trackerId) throws SearchNotAvailableException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		action.setupRequest(request, trackerId);
		addFieldsToRequest(trackerId, null, request);
		addChoicesToRequest(trackerId, request);
		Boolean enableRating = getEnableRating(user);
		request.setAttribute("enableRating", enableRating);
		Boolean compactMode = UserSetting.DOCUMENT_VIEW_COMPACT_MODE.getBoolean(user, Boolean.FALSE);
		request.setAttribute("compactMode", compactMode);
		// Ratings are loaded only when enabled, for all paragraphs on the request, not just the
		// page.
		if (enableRating) {
			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs = getParagraphs(request);
			List<Integer> items = new ArrayList<Integer>();
			for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
				items.add(entry.getValue().getId());
			}
			List<ObjectRatingStatsDto> stats = objectRatingDao.findRatingForItems(PersistenceUtils.grabIds(items), -1);
			Map<Integer, Integer> ratings = new HashMap<Integer, Integer>();
			for (ObjectRatingStatsDto stat : stats) {
				// The average is floored, so 3.7 becomes 3; the map is keyed by the id from each
				// stats row.
				ratings.put(stat.getId(), (int)Math.floor(stat.getAverageRating()));
			}
			request.setAttribute("ratings", ratings);
		}
		request.setAttribute("officeEditEnabled", Config.getOfficeEditConfig().isEnabled());
		request.setAttribute("hasDocViewLicense", hasDocViewLicense());
		// dndSupported is set only when the ie value is 0 or at least 11; a value of 10 leaves the
		// attribute unset rather than false.
		double ie = UserAgent.get(request).ie;
		if(ie == 0 || ie >= 11) {
			request.setAttribute("dndSupported", Boolean.TRUE);
		}
		// For a branch, the test-management and referencing-tracker checks use the tracker the
		// branch belongs to.
		TrackerDto trackerOfBranch = tracker.isBranch() ? branchSupport.findTrackerOfBranch(user, tracker) : tracker;
		request.setAttribute("isRequirementOrStoryTracker", TestLibrarySupport.supportsTestManagement(trackerOfBranch));
		boolean showReferingItems = trackerManager.findReferencingTrackers(user, trackerOfBranch.getId(), EnumSet.of(SpecialTrackerFilter.Children, SpecialTrackerFilter.Invisible), true).size() > 0;
		request.setAttribute("showReferingItems", showReferingItems);
		request.setAttribute("markSuspected", treeControllerSupport.getMarkSuspectedLinks(user));
		request.setAttribute("reqifMode", Boolean.TRUE);
		request.setAttribute("showOnlyOpen", treeControllerSupport.getShowOnlyOpen(user));
		// The branch attribute is set only when the tracker passes both the isA check and
		// isBranch.
		if(tracker.isA(new int[]{36}) && tracker.isBranch()) {
			request.setAttribute("branch", BranchDto.narrow(tracker));
		}
		Boolean showParagraphId =  treeControllerSupport.getShowParagraphId(user);
		// A null preference counts as false.
		request.setAttribute("showParagraphId", Boolean.TRUE == showParagraphId);
	}

	/**
	 * Builds one map per flag (editable, required, locked and so on) keyed by item DTO, so later
	 * lookups must use the same DTO instances. It ends by adding the extended attributes.
	 */
	private void addMainIssuePermissions(HttpServletRequest request, UserDto user, Integer trackerId, Set<Entry<ReleaseId, TrackerItemDto>> paragraphs,
			Integer reportId) throws CodebeamerException {
		if (paragraphs == null) {
			return;
		}
		Map<TrackerItemDto, Boolean> descriptionEditable = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> summaryEditable = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> summaryRequired = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> testStepsEditable = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> hasEmptyRequiredField = new HashMap<TrackerItemDto, Boolean>();
		Map<TrackerItemDto, Boolean> locked = new HashMap<TrackerItemDto, Boolean>();
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);

		ReadOnlyLayoutDto layout = handler.getTrackerLayout(trackerId, 2);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
        if(tracker == null){
        	return;
        }
		Map<NamedDto, TrackerLayoutDto> statusLayouts = new HashMap<NamedDto, TrackerLayoutDto>();
		for(Entry<ReleaseId, TrackerItemDto> entry: paragraphs){
			TrackerItemDto item = entry.getValue();
			// Layout choice: the item's own layout if any; otherwise, for workflow trackers with a
			// status, the status layout, looked up once per status in this call; otherwise the
			// tracker layout.
			TrackerLayoutDto itemLayout = handler.getItemLayout(item);
			if (itemLayout == null) {
				if (tracker.isUsingWorkflow() && item.getStatus() != null) {
					if (statusLayouts.containsKey(item.getStatus())) {
						itemLayout = statusLayouts.get(item.getStatus());
					} else {
						itemLayout = handler.getStatusLayout(trackerId, item.getStatus().getId());
						statusLayouts.put(item.getStatus(), itemLayout);
					}
				} else {
					itemLayout = layout;
				}
			}
			// Editability comes from the filtered writable layout, while required flags and
			// empty-field checks use the unfiltered item layout.
			TrackerLayoutDto writableLayout = handler.filterFields(itemLayout, item, 2);
			TrackerLayoutLabelDto summaryField = itemLayout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID);

			summaryEditable.put(item, writableLayout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID) != null);
			descriptionEditable.put(item, writableLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID) != null);
			// Test steps count as editable only when a writable field is labelled exactly "Test
			// Steps" and the item is still open.
			testStepsEditable.put(item, writableLayout.getFieldByName("Test Steps") != null && !item.isResolvedOrClosed());
			hasEmptyRequiredField.put(item, haEmptyRequiredFields(itemLayout, item));
			summaryRequired.put(item, (summaryField != null) && (summaryField.getRequired() != null && summaryField.getRequired()));
			// One lock query per item on the page.
			locked.put(item, trackerItemManager.isLockedByAnotherUser(user, item.getId()));
		}
		request.setAttribute("descriptionEditable", descriptionEditable);
		request.setAttribute("summaryEditable", summaryEditable);
		request.setAttribute("testStepsEditable", testStepsEditable);
		request.setAttribute("hasEmptyRequiredField", hasEmptyRequiredField);
		request.setAttribute("summaryRequired", summaryRequired);
		request.setAttribute("locked", locked);
		addExtendedDocViewAttributes(request, paragraphs, handler, tracker, reportId);
	}

	/**
	 * Runs only for extended=true. It stores the configured columns, builds one field form per
	 * item and sets canAdmin.
	 */
	private void addExtendedDocViewAttributes(HttpServletRequest request,
			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs,
			TrackerItemFieldHandler fieldHandler,
			TrackerDto tracker, Integer reportId) throws CodebeamerException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Boolean extended = Common.tryToCreateBoolean(request.getParameter("extended"));
		if (extended != null && extended == true) {

			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
			ReadOnlyLayoutDto layout = handler.getTrackerLayout(tracker.getId());
			request.setAttribute("extended", extended);
			ExtendedDocumentViewConfiguration extendedConfiguration = extendedViewSupport.loadConfigurationWithMandatoryFields(request, tracker, reportId);

			List<TrackerLayoutLabelDto> selectedFields = new ArrayList<TrackerLayoutLabelDto>();
			// selectedFields keeps the configuration's order; ids missing from the tracker layout
			// are dropped, and id 80 is looked up as 3.
			for (Integer fieldId : extendedConfiguration.getFieldIds()) {
				if (fieldId !=null && fieldId.equals(80)) {
					fieldId = 3;
				}
				TrackerLayoutLabelDto field = layout.getField(fieldId);
				if (field != null) {
					selectedFields.add(field);
				}
			}

			request.setAttribute("extendedConfiguration", extendedConfiguration);
			request.setAttribute("selectedFields", selectedFields);
			Map<TrackerItemDto, AddUpdateTaskCommand> addUpdateTaskForms = initializeFieldForms(request, paragraphs, tracker);
			request.setAttribute("addUpdateTaskForms", addUpdateTaskForms);

			// canAdmin depends only on whether isUserAdministrator throws AccessRightsException;
			// its return value is not read.
			boolean canAdmin = true;
			try {
				trackerManager.isUserAdministrator(user, tracker);
			} catch (AccessRightsException ex) {
				canAdmin = false;
			}
			request.setAttribute("canAdmin", canAdmin);
		}
	}

	/**
	 * Initializes AddUpdateTask forms for each item in paragraphs, but checks the current editings (formValues) for each forms
	 */
	private Map<TrackerItemDto, AddUpdateTaskCommand> initializeFieldForms(HttpServletRequest request,
			Set<Entry<ReleaseId, TrackerItemDto>> paragraphs,
			TrackerDto tracker) throws CodebeamerException {
		// Unsaved edits from the browser, keyed by item id. Example: {"12": {"summary": "New"}}
		// marks item 12 dirty and sets its form name to "New".
		Map<Integer, Map<String, String>> formValues = getFormValuesFromRequest(request);
		Map<Integer, TrackerItemDto> dirtyItems = new HashMap<Integer, TrackerItemDto>();
		Map<TrackerItemDto, AddUpdateTaskCommand> addUpdateTaskForms = new HashMap<TrackerItemDto, AddUpdateTaskCommand>();
		Map<TrackerItemDto, String> editedDescriptions = new HashMap<TrackerItemDto, String>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs) {
			AddUpdateTaskCommand form = new AddUpdateTaskCommand();
			Map<String, String> params = new HashMap<String, String>(8);
			Integer taskId = entry.getValue().getId();
			params.put("tracker_id", tracker.getId().toString());
			if(taskId != null) {
				params.put("task_id", taskId.toString());
			}
			// Items with pending edits get those values laid over the base parameters and are
			// listed in dirtyItems.
			if (formValues.containsKey(taskId)) {
				params.putAll(formValues.get(taskId));
				dirtyItems.put(taskId, entry.getValue());
			}

			// The parameters are bound into a reset form through a Spring data binder; the binding
			// target is the same form object.
			TimeRecordingController.HttpServletRequestMapper requestMapper = new TimeRecordingController.HttpServletRequestMapper(request, params);
			form.reset(null, requestMapper, true);
			ExtendedServletRequestDataBinder binder = new ExtendedServletRequestDataBinder(form);
			form.initBinder(binder, new ServletWebRequest(requestMapper));
			binder.bind(requestMapper);
			BindingResult result = binder.getBindingResult();
			form = (AddUpdateTaskCommand) result.getTarget();

			// These values are applied after binding, so they always win over anything the binder
			// set.
			if (params.containsKey("storyPoints")) {
				Integer points = Common.tryToCreateInteger(params.get("storyPoints"));
				form.getTrackerItem().setStoryPoints(points);
			}

			if (params.containsKey("summary")) {
				form.getTrackerItem().setName(params.get("summary"));
			}


			if (params.containsKey("uploadConversationId")) {
				form.setUploadConversationId(params.get("uploadConversationId"));
			}
			// The HTML description is converted to wiki markup for the form, while the original
			// HTML is kept in editedDescriptions for rendering.
			if (params.containsKey("descriptionHtml")) {
				String descriptionHtml = params.get("descriptionHtml");
				UserDto user = ControllerUtils.getCurrentUser(request);
				String wiki = new HtmlToWikiConverter().convertHtmlToWiki(descriptionHtml, new ConversionContext(request, user, entry.getValue()));
				form.getTrackerItem().setDescription(wiki);
				editedDescriptions.put(entry.getValue(), descriptionHtml);
			}

			// References are read from the same parameters and written onto the form's item, using
			// the tracker of the paragraph's item.
			ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();
			referenceHandlerSupport.processRequest(requestMapper);
			referenceHandlerSupport.saveReferencesToTrackerItem(requestMapper, entry.getValue().getTracker().getId(), form.getTrackerItem(), form.getLayoutList());

			addUpdateTaskForms.put(entry.getValue(), form);
		}
		request.setAttribute("dirtyItems", dirtyItems);
		request.setAttribute("editedDescriptions", editedDescriptions);
		return addUpdateTaskForms;
	}

	/**
	 * Missing parameter gives an immutable empty map. Malformed JSON is logged and gives an empty
	 * HashMap, so the render goes on with no pending edits. Jackson turns the string keys into
	 * Integer keys.
	 */
	private Map<Integer, Map<String, String>> getFormValuesFromRequest(HttpServletRequest request) {
		if (request.getParameter("formValues") != null)	 {
			Map<Integer, Map<String, String>> formValues = new HashMap<Integer, Map<String, String>>();
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<Map<Integer, Map<String, String>>> valueType = new TypeReference<Map<Integer, Map<String, String>>>() {};
			try {
				formValues = mapper.readValue(request.getParameter("formValues"), valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse browser settings", e);
			}
			return formValues;
		}
		return Collections.emptyMap();
	}

	/**
	 * TRUE as soon as one field marked required returns null for the item; an empty string is not
	 * treated as missing.
	 */
	private Boolean haEmptyRequiredFields(TrackerLayoutDto itemLayout, TrackerItemDto item) {
		List<TrackerLayoutLabelDto> fields = itemLayout.getFields();
		for (TrackerLayoutLabelDto field : fields) {
			if (field.getRequired() != null && field.getRequired() == true) {
				if (field.getValue(item) == null) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Overwrites any earlier testSteps attribute with the steps for these items.
	 */
	private void addStepsToRequest(HttpServletRequest request, Collection<TrackerItemDto> items, UserDto user) {
		Map<TrackerItemDto, List<TestStep>> stepMap = documentViewSupport.getTestStepsPerItem(user, items);
		request.setAttribute("testSteps", stepMap);
	}

	private boolean hasDocViewLicense() {
		boolean hasDocViewLicense = trackerViewManager.getLicenseCode().isEnabled("trackerDocumentView");
		return hasDocViewLicense;
	}

	/**
	 * Returns the ancestors of the issue, root first, without the issue itself. Example over 1,
	 * 1.1, 1.2, 1.2.1, 2 with the issue at 1.2.1: scanning back keeps 1.2, skips 1.1 because
	 * "1.2.1" does not start with "1.1.", and keeps 1, giving [1, 1.2]. An issue not in the set
	 * gives an empty list.
	 */
	private List<Entry<ReleaseId, TrackerItemDto>> findPathToRoot(Integer issueId, Set<Entry<ReleaseId, TrackerItemDto>> paragraphs) {
		List<Entry<ReleaseId, TrackerItemDto>> entryList = new ArrayList<Entry<ReleaseId, TrackerItemDto>>(paragraphs);
		List<Entry<ReleaseId, TrackerItemDto>> result = new ArrayList<Entry<ReleaseId, TrackerItemDto>>();
		int issueIndex = -1;
		ReleaseId issueReleaseId = null;
		for (int i = 0; i < entryList.size(); i++) {
			Entry<ReleaseId, TrackerItemDto> entry = entryList.get(i);
			if (entry.getValue().getId().equals(issueId) ) {
				issueIndex = i;
				issueReleaseId = entry.getKey();
				break;
			}
		}
		if (issueIndex != -1) {
			for (int i = issueIndex - 1; i >= 0; i--) {
				Entry<ReleaseId, TrackerItemDto> entry = entryList.get(i);
				ReleaseId releaseId = entry.getKey();
				// An ancestor must have fewer levels and be a dotted prefix; the trailing dot
				// stops 1.1 from matching 1.10.
				if (releaseId.getNumbers().size() < issueReleaseId.getNumbers().size()) {
					if (issueReleaseId.getRelease().startsWith(releaseId.getRelease() + ".")) {
						result.add(0, entry);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Without an issue the tracker layout is used; with one, the item's layout. layoutList gets
	 * the visible fields, and writableFields gets the visible fields of the writable layout.
	 */
	public static void addFieldsToRequest(Integer trackerId, TrackerItemDto issue, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler =  TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = (issue == null) ? fieldHandler.getTrackerLayout(trackerId, 1) : fieldHandler.getItemLayout(issue);
		List<TrackerLayoutLabelDto> allFields = layout.getFields();
		List<TrackerLayoutLabelDto> fields = filterNotVisibleFields(allFields);
		request.setAttribute("layoutList", fields);

		boolean multipleVersions = false;
		boolean multipleTypes = false;
		TrackerLayoutDto writableLayout = null;

		// Both caches are new for each call, so they only stop the same layout from being fetched
		// twice within this call.
		Map<Integer, TrackerLayoutDto> statusLayouts = new HashMap<Integer, TrackerLayoutDto>();
		Map<Integer, TrackerLayoutDto> trackerLayouts = new HashMap<Integer, TrackerLayoutDto>();

		if (issue != null) {
			if (issue.getTracker().isUsingWorkflow() && issue.getStatus() != null) {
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
		}
		// When no status layout applies, the tracker's writable layout is used.
		if (writableLayout == null) {
			writableLayout = trackerLayouts.get(trackerId);
			if (writableLayout == null) {
				writableLayout = fieldHandler.getTrackerLayout(trackerId, 2);
				trackerLayouts.put(trackerId, writableLayout);
			}
		}

		List<TrackerLayoutLabelDto> allWritableFields = writableLayout.getFields();
		List<TrackerLayoutLabelDto> writableFields = new ArrayList<TrackerLayoutLabelDto>();
		request.setAttribute("descriptionRequired", Boolean.FALSE);
		if (allWritableFields != null) {
			for (TrackerLayoutLabelDto field : allWritableFields) {
				if (field.getId().equals(80)
					&& (field.getRequired() != null && field.getRequired())) {
					request.setAttribute("descriptionRequired", Boolean.TRUE);
				}
				// statusEditable is only ever set to TRUE here, never reset, so an absent
				// attribute means not editable.
				if (isVisible(field)) {
					writableFields.add(field);
					if (field.getId().equals(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
						request.setAttribute("statusEditable", Boolean.TRUE);
					}
					if (field.getId().equals(TrackerItemFieldHandler.VERSION_LABEL_ID)) {
						if (field.getMultipleSelection() !=null && field.getMultipleSelection() == true) {
							multipleVersions = true;
						}
					} else if (field.getId().equals(TrackerItemFieldHandler.CATEGORY_LABEL_ID)) {
						if (field.getMultipleSelection() != null && field.getMultipleSelection() == true) {
							multipleTypes = true;
						}
					}
				}
			}
		}
		// Single-select choice values given as a list are reduced to their first element, for
		// example [Open] to Open; multi-select values are kept as lists.
		if (issue != null) {
			Map<Integer, Object> choiceFieldValues = new HashMap<Integer, Object>();
			for (TrackerLayoutLabelDto field : fields) {
				if (field.isChoiceField()) {
					Object o = field.getValue(issue);
					if (o != null) {
						if (field.getMultipleSelection() == null || !field.getMultipleSelection()) {
							if (List.class.isInstance(o)) {
								o = ((List<?>)o).get(0);
							}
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
	 * A field is visible when its id is in visibleFields or its label is in visibleFieldsByName.
	 */
	private static boolean isVisible(TrackerLayoutLabelDto field) {
		List<Integer> visibleIds = Arrays.asList(visibleFields);
		return visibleIds.contains(field.getId()) || Arrays.asList(visibleFieldsByName).contains(field.getLabel());
	}

	/**
	 * Stores versionIds and choiceOptions, the localized options per field.
	 */
	protected void addChoicesToRequest(Integer trackerId, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = fieldHandler.getEntityCache().getTracker(trackerId);
		ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();
		String versionIds = referenceHandlerSupport.getCurrentValue(trackerId, TrackerItemFieldHandler.VERSION_LABEL_ID);
		request.setAttribute("versionIds", versionIds);

		Map<Integer, Map<Integer, TrackerChoiceOptionDto>> choiceOptions = filterChoiceOptions(fieldHandler.getChoiceOptions(tracker), request.getLocale());
		Map<Integer, TrackerChoiceOptionDto> statusOptions = choiceOptions.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		// Trackers without workflow whose status field is not required get an extra "--" status
		// option under key -1, placed last.
		if (statusOptions != null && !tracker.isUsingWorkflow()) {
			Boolean required = fieldHandler.getStatusLayout(tracker.getId(), null).getField(TrackerLayoutLabelDto.STATUS_LABEL_ID).getRequired();
			if (required == null || !required) {
				 statusOptions.put(-1, new TrackerChoiceOptionDto(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, -1, "--"));
			}
		}

		request.setAttribute("choiceOptions", choiceOptions);
	}

	/**
	 * Builds a TreeMap ordered by field id. Options keep their source order and only those with
	 * Integer keys are kept; each is cloned and the clone gets the localized name. A null input
	 * returns null.
	 */
	private Map<Integer, Map<Integer, TrackerChoiceOptionDto>> filterChoiceOptions(Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions, Locale locale) {
		if(choiceOptions==null) {
			return null;
		}
		Map<Integer, Map<Integer, TrackerChoiceOptionDto>> result = new TreeMap<Integer, Map<Integer, TrackerChoiceOptionDto>>();
		for (Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : choiceOptions.entrySet()) {
			Map<Integer, TrackerChoiceOptionDto> filtered = new LinkedHashMap<Integer, TrackerChoiceOptionDto>();
			for (Entry<Object, TrackerChoiceOptionDto> e : entry.getValue().entrySet()) {
				if (e.getKey() instanceof Integer) {
					TrackerChoiceOptionDto localized = e.getValue().clone();
					localized.setName(getLocalizedChoiceName(locale, localized.getName()));
					filtered.put((Integer)e.getKey(), localized);
				}
			}
			result.put(entry.getKey(), filtered);
		}
		return result;
	}

	/**
	 * Despite the flag name, names=false returns the raw category names and names=true returns
	 * localized labels, both sorted and comma-joined. Example: [Bug, Task] gives "Bug,Task". The
	 * default is returned when there is no layout, no category field or no value.
	 */
	public static String computeTypeIdsOrNames(HttpServletRequest request, TrackerItemDto issue, TrackerItemFieldHandler fieldHandler, boolean names, String defaultValue) {
		ReadOnlyLayoutDto layout = fieldHandler.getTrackerLayout(issue.getTracker().getId());
		if (layout == null) {
			return defaultValue;
		}
		TrackerLayoutLabelDto f = layout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID.intValue());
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
					// The label key is built as "tracker.choice." + name + ".label", and the raw
					// name is the fallback.
					String localized = TrackerItemManager.getInstance().getText(locale, "tracker.choice." + name + ".label", name);
					result.add(localized);
				}
				return StringUtils.join(result, ",");
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the issue's version names sorted and comma-joined, or "" when there are none.
	 */
	public String computeVersionNames(TrackerItemDto issue) {
		@SuppressWarnings("unchecked")
		List<? extends NamedDto> versions = (List<? extends NamedDto>) issue.getVersions();
		return computeNamesString(versions);
	}

	private String computeNamesString(List<? extends NamedDto> dtos) {
		if (dtos == null || dtos.isEmpty()) {
			return "";
		}
		return StringUtils.join(PersistenceUtils.grabNames(dtos), ",");
	}

	public String computeVersionsString(TrackerItemDto issue) {
		@SuppressWarnings("unchecked")
		List<? extends NamedDto> versions = (List<? extends NamedDto>) issue.getVersions();
		return computeIdsString(versions);
	}


	/**
	 * Each entry becomes groupType-id, joined by commas; a null list gives "" while an empty list
	 * joins to "".
	 */
	private String computeIdsString(List<? extends NamedDto> dtos) {
		if(dtos==null){
			return "";
		}
		List<String> idsWithGroupType = new ArrayList<String>();
		for(NamedDto dto :dtos){
			Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
			idsWithGroupType.add (groupType + "-" + dto.getId());
		}
		return StringUtils.join(idsWithGroupType, ",");
	}

	/**
	 * An empty or null choice name is shown as "--"; otherwise the localized label is used,
	 * falling back to the name.
	 */
	private String getLocalizedChoiceName(Locale locale, String choiceName) {
		if (StringUtils.isEmpty(choiceName)) {
			return "--";
		}
		return trackerItemManager.getText(locale, "tracker.choice." + choiceName + ".label", choiceName);
	}

	/**
	 * A null field list gives an immutable empty list.
	 */
	private static List<TrackerLayoutLabelDto> filterNotVisibleFields(List<TrackerLayoutLabelDto> fields) {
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
	 * Same as getFieldAccessMap with access level 3.
	 */
	public Map<Integer, Boolean> getEditable(TrackerLayoutDto layout, TrackerItemDto item, UserDto user) {
		return getFieldAccessMap(layout, item, user, 3);
	}

	/**
	 * Maps each layout field id to the resolver's hasAccess result for the given level; without a
	 * layout or fields it returns an immutable empty map.
	 */
	public Map<Integer, Boolean> getFieldAccessMap(TrackerLayoutDto layout, TrackerItemDto item, UserDto user, int access) {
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
	 * Returns, for each requested field that has a filter in the status layout, a map from option
	 * id to option name.
	 */
	@RequestMapping(value = "/trackers/ajax/getPossibleValuesForStatus.spr", method = RequestMethod.GET)
	public JsonView getPossibleValuesForStatus(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId,
			@RequestParam("status") Integer status, @RequestParam("fieldIds") Integer[] fieldIds) {
		JsonView view = new JsonView();
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler =  TrackerItemFieldHandler.getInstance(user);
		ReadOnlyLayoutDto layout = fieldHandler.getStatusLayout(trackerId, status);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (layout != null) {
			Map<Integer, Map<String, String>> filters = new HashMap<Integer, Map<String,String>>();
			for (Integer fieldId : fieldIds) {
				// getField is called for every requested id. Ids that are not in the status layout
				// are skipped.
				TrackerLayoutLabelDto layoutField = layout.getField(fieldId);
				if (layoutField == null) {
					continue;
				}
				// A filter is a comma list of option ids. Example: "1,4" gives keys "1" and "4",
				// each resolved to its option name, and ids with no option are skipped. A
				// non-numeric key throws NumberFormatException, and fields with no filter are left
				// out.
				String filter = layoutField.getFilter();
				if (filter != null) {
					Map<String, String> idsToValues = new HashMap<String, String>();
					String[] keys = new String[] {filter};
					if (filter.contains(",")) {
						keys = filter.split(",");
					}
					for (String key : keys) {
						TrackerChoiceOptionDto option = fieldHandler.getFieldChoiceOptions(tracker, fieldId).get(Integer.valueOf(key));
						if (option == null) {
							continue;
						}
						idsToValues.put(key, option.getName());
					}
					filters.put(fieldId, idsToValues);
				}
			}
			try {
				// A serialisation failure is only logged; with no status layout the response is
				// the empty view.
				view.setJsonObject(filters);
			} catch (Exception e) {
				logger.warn(e);
			}
		}
		return view;
	}
}

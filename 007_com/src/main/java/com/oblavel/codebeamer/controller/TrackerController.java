package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.bugs.TrackerNotificationController;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.controller.support.IntelligentTableViewSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.trackeritems.DisplaytagTrackerItemsSupport;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.table.ParagraphDiffDecorator;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	private final static String SERVICE_DESK_ICON_ID = "serviceDeskIconId";
	private final static String COLOR_CODE = "colorCode";
	private final static String DESCRIPTION_ON_SERVICE_DESK = "descriptionOnServiceDesk";
	private final static String TITLE_ON_SERVICE_DESK = "titleOnServiceDesk";
	private final static String SHOW_ON_SERVICE_DESK = "showOnServiceDesk";
	private final static String CUSTOM_TRACKER_KB_URL = "https://kb.example/wiki/23424#section-Combined+choice+fields";

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	public static final List<Integer> ALL_TYPES = Collections.unmodifiableList(Arrays.asList(
			0, 1, 2, 3, 13, 11, 4, 8, 9, 10, 14, 6, 5, 7));


	/**
	 * These sublists are picked by position in ALL_TYPES, so the order of ALL_TYPES decides
	 * membership. Indexes 0 to 10 are the simple types, 11 and 12 (6 and 5) are the choice types,
	 * and the first 13 are the column types, which leaves the last entry (7) out of every sublist.
	 * Inserting or reordering an entry in ALL_TYPES silently moves types between these groups.
	 */
	public final static List<Integer> SIMPLE_TYPES =  Collections.unmodifiableList(TrackerController.ALL_TYPES.subList(0, 11));

	public final static List<Integer> CHOICE_TYPES =  Collections.unmodifiableList(TrackerController.ALL_TYPES.subList(11, 13));

	public final static List<Integer> COLUMN_TYPES =  Collections.unmodifiableList(TrackerController.ALL_TYPES.subList(0, 13));

	public final static Integer[] ACTION_CONDITION_TYPES = { TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER };

	public static final List<ReadOnlyNamedDto> REF_TYPES = Collections.unmodifiableList(Arrays.asList(
			new ReadOnlyNamedDto(0, "tracker.reference.choose.static"),
			new ReadOnlyNamedDto(EntityCache.USER_TYPE, "tracker.reference.choose.users"),
			new ReadOnlyNamedDto(EntityCache.PROJECT_TYPE, "tracker.reference.choose.projects"),
			new ReadOnlyNamedDto(EntityCache.TRACKER_TYPE, "tracker.reference.choose.trackers"),
			new ReadOnlyNamedDto(EntityCache.TRACKER_ITEM_TYPE, "tracker.reference.choose.items"),
			new ReadOnlyNamedDto(EntityCache.REPOSITORY_TYPE, "tracker.reference.choose.repositories")
	));

	public static final List<ReadOnlyNamedDto> FIELD_ACL_TYPES = Collections.unmodifiableList(Arrays.asList(
			new ReadOnlyNamedDto(0, "unrestricted"),
			new ReadOnlyNamedDto(1, "single"),
			new ReadOnlyNamedDto(2, "perStatus"),
			new ReadOnlyNamedDto(3, "sameAs")
	));

	/**
	 * The map is final, but it and its inner maps are mutable HashMap subclasses, so callers can
	 * still change the entries. Keys follow the property-path form, e.g. "tableColumn[0,3]" is
	 * column 3 of table 0.
	 */
	public static final Map<TrackerTypeDto, Map<String, String>> builtInReferenceFieldNamesByTrackerType =
			new HashMap<TrackerTypeDto, Map<String, String>>() {{
				put(TrackerTypeDto.TESTSET, new HashMap<String, String>() {{
					put("platforms", "Possible Run Configurations");
					put("choiceList[0]", "Possible Run Releases");
					put("table[0]", "Test Cases");
					put("tableColumn[0,0]", "Test Case");
					put("tableColumn[0,1]", "Active");
					put("tableColumn[0,2]", "Stop on Failure");
					put("tableColumn[0,3]", "Result");
					put("customField[0]", "Sequential");
					put("customField[1]", "Test Parameters");
				}});
				put(TrackerTypeDto.TESTRUN, new HashMap<String, String>() {{
					put("subjects", "Test Set");
					put("platforms", "Test Configuration");
					put("table[0]", "Test Cases");
					put("tableColumn[0,0]", "Test Case");
					put("tableColumn[0,1]", "Active");
					put("tableColumn[0,2]", "Stop on Failure");
					put("tableColumn[0,3]", "Result");
					put("table[1]", "Test Step Results");
					put("tableColumn[1,0]", "Action");
					put("tableColumn[1,1]", "Expected result");
					put("tableColumn[1,2]", "Critical");
					put("tableColumn[1,3]", "Actual result");
					put("tableColumn[1,4]", "Result");
				}});
				put(TrackerTypeDto.TESTCASE, new HashMap<String, String>() {{
					put("tableColumn[0,3]", "Id");
					put("table[0]", "Test Steps");
					put("tableColumn[0,0]", "Action");
					put("tableColumn[0,1]", "Expected result");
					put("tableColumn[0,2]", "Critical");
					put("customField[1]", "Post-Action");
					put("customField[0]", "Pre-Action");
					put("customField[2]", "Test Parameters");
				}});
			}};

	public static final int flag1 = 1;

	public static final int flag2 = 2;

	private static final int MAX_IMAGE_WIDTH = 128;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;
	@Autowired
	private ProjectController projectController;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private TrackerDao trackerDao;
	@Autowired
	private TrackerLayoutDaoImpl trackerLayoutDao;
	@Autowired
	private TrackerFieldDao trackerFieldDao;
	@Autowired
	private TrackerViewDao trackerViewDao;
	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	@Autowired
	private WorkflowActionPluginManager workflowActionPluginManager;
	@Autowired
	private TrackerItemEscalationManager trackerItemEscalationManager;
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;
	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;
	@Autowired
	private InboxDao inboxDao;
	@Autowired
	private AssociationDao associationDao;
	@Autowired
	private EntityReferenceManager entityReferenceManager;
	@Autowired
	private TrackerNotificationController trackerNotificationController;
	@Autowired
	private IssueStatusStyles issueStatusStyles;
	@Autowired
	private EntityResolver entityResolver;
	@Autowired
	private RuleEngine ruleEngine;
	@Autowired
	private RoleDao roleDao;
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	@Autowired
	private DefaultTemplateFileLoader fileUploadHelper;
	@Autowired
	private ServiceDeskSupport serviceDeskSupport;
	@Autowired
	private RiskMatrixDiagramManager riskMatrixDiagramManager;
	@Autowired
	private ObjectRatingDao objectRatingDao;
	@Autowired
	private LicenseCode licenseCode;
	@Autowired
	private ParagraphDiffDecorator paragraphDiffDecorator;
	@Autowired
	private UserDao userDao;
	@Autowired
	private StateTransitionComponent stateTransitionComponent;
	@Autowired
	protected TemplateRenderer templateRenderer;
	@Autowired
	protected ClassDiagramComponent classDiagramComponent;
	@Autowired
	protected CbQLManager cbQLManager;
	@Autowired
	protected QueryConditionWidgetSupport queryConditionWidgetSupport;
	@Autowired
	protected DtoFieldRenderers trackerItemFieldRenderers;
	@Autowired
	private SearchManager searchManager;
	@Autowired
	private TrackerHistoryAuditService trackerHistoryAuditService;
	@Autowired
	private BranchSupport branchSupport;
	@Autowired
	private DefaultTemplateFileLoader helper;
	@Autowired
	@Qualifier("IntelligentTableView")
	private IntelligentTableViewSupport intelligentTableViewSupport;

	/**
	 * Renders the tracker items selected by a CbQL query (or a saved report) as an HTML table.
	 *
	 * @param cbQL      CB Query Language statement, the context's default query is used when blank
	 * @param reportId  optional saved report whose settings are applied
	 * @param projectId project context for the default query
	 * @param trackerId the tracker whose items are shown
	 * @param releaseId release context
	 */
	@Override
	@RequestMapping(value = "/proj/tracker/showTrackerItems.spr", method = RequestMethod.POST)
	public JsonView showReportSelectorResult(final HttpServletRequest request
			, @RequestParam(required = false) String cbQL, @RequestParam(required = false) Integer reportId
			, @RequestParam(required = false) Integer projectId, @RequestParam(required = false) Integer trackerId, @RequestParam(required = false) Integer releaseId)
	{

		final UserDto user = ControllerUtils.getCurrentUser(request);

		if (reportId != null) {
			CbQLDto report = cbQLManager.findById(user, reportId);
			if (report != null) {
				final CbQLIntelligentTableViewConfigurationDto config = report.getIntelligentTableViewConfig();
				// The intelligent table view is used only when the saved report has a config whose
				// rendering method is not DISABLED and the statement has no GROUP BY, matched
				// case-insensitively. It returns before the blank-statement default below is
				// applied, so a blank cbQL reaches the renderer unchanged.
				if (config != null && !config.getRenderingMethod().equals(CbQLIntelligentTableViewConfigurationDto.RenderingMethod.DISABLED) && !StringUtils.containsIgnoreCase(cbQL, "GROUP BY")) {
					return intelligentTableViewSupport.render(request, trackerId, report, cbQL, request.getParameter("intelligentTableViewConfiguration"));
				}
			}
		}

		if (StringUtils.isBlank(cbQL)) {
			cbQL = cbQLManager.getDefaultCbQLForContext(projectId, trackerId);
		}

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			return JsonView.FALSE;
		}

		Map<String, Object> model = new HashMap<String, Object>();
		boolean filterEnabled = false;
		List<Integer> filteredList = null;
		// A non-blank filter turns filtering on even if the search below fails or finds nothing.
		// In both cases the query is skipped and an empty page is shown, not the unfiltered items.
		if (trackerId != null && StringUtils.isNotBlank(request.getParameter("filter"))) {
			filterEnabled = true;
			try {
				filteredList = searchManager.getTasksWithPatterns(request.getParameter("filter"), trackerId);
				if (filteredList != null && !filteredList.isEmpty()) {
					// With matches 5 and 9 this gives "item.id IN (5,9) AND ". It is added right
					// after WHERE so it is ANDed with the existing condition.
					String additionalCbQL = "item.id IN (" + StringUtils.join(filteredList, ',') + ") AND ";
					if (StringUtils.contains(cbQL, "WHERE")) {
						// This is a case-sensitive match and replaces every occurrence of "WHERE"
						// in the statement, not only the first.
						cbQL = StringUtils.replace(cbQL, "WHERE", "WHERE " + additionalCbQL);
					} else {
						// Without a WHERE the restriction is put in front of the whole statement
						// as it stands.
						cbQL = additionalCbQL + cbQL;
					}
				}
			} catch (Throwable e) {
				TrackerController.logger.warn(e);
			}
		}

		// This is the empty first page kept when the query is skipped, so the view always gets a
		// non-null list.
		PaginatedDtoList<TrackerItemDto> items = new PaginatedDtoList<TrackerItemDto>(1, 1, new ArrayList<TrackerItemDto>(), 0);
		QueriesResult result = null;
		// result stays null when the filter matched nothing. The else branch below still runs then
		// and builds the table with a null result.
		if (!filterEnabled || (filterEnabled && filteredList != null && !filteredList.isEmpty())) {
			result = cbQLManager.runQueryWithHiddenTrackerItems(request, cbQL, new CbQLManager.PagingParams(request), trackerId);
			items = result.getTrackerItems();
		}

		if (result != null && StringUtils.isNotBlank(result.getErrorMessage())) {
			model.put("errorMessage", result.getErrorMessage());
		} else {
			// The report is looked up again here because the earlier lookup is scoped to the
			// reportId block.
			CbQLDto report = reportId != null ? cbQLManager.findById(user, reportId) : null;
			List<TrackerLayoutLabelDto> layoutList;
			if (report != null) {
				layoutList = cbQLManager.getQueryLayout(request, report, user, request.getLocale(), trackerId);
			} else {
				Integer layoutTrackerId = trackerId;
				ReadOnlyLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(layoutTrackerId, 1);
				layoutList = trackerViewManager.getTrackerViewFields(user, request.getLocale(), tracker, null, layout, true);
			}

			String fields = request.getParameter("fields");
			// An explicit field list overrides the report or tracker layout. If parsing fails, the
			// layout chosen above is kept.
			if (StringUtils.isNotBlank(fields)) {
				try {
					layoutList = queryConditionWidgetSupport.parseLayout(request, fields, user, request.getLocale(), trackerId);
				} catch (Throwable e) {
					logger.warn("Cannot parse layout list.", e);
				}
			}

			// Request parameters override the report's setting. Without a report and without the
			// parameter, columns are not resizeable.
			Boolean resizeableColumns = report != null ? report.getResizeableColumns() : Boolean.FALSE;
			Boolean resizeableColumnsFromRequest = Common.tryToCreateBoolean(request.getParameter("resizeableColumns"));
			if (resizeableColumnsFromRequest != null) {
				resizeableColumns = resizeableColumnsFromRequest;
			}

			QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(
					trackerItemFieldRenderers, result, null, request, true
			);
			decorator.setResizeableColumns(resizeableColumns == null ? false : resizeableColumns);
			if (resizeableColumns != null && resizeableColumns.equals(Boolean.TRUE)) {
				// Saved column widths are applied only when resizing is on.
				decorator.setColumnWidths(DisplaytagTrackerItemsSupport.getPercentagesOfColumns(user, reportId, layoutList, false));
			}

			// This follows the same precedence as resizeableColumns: the request parameter first,
			// then the report, then false.
			Boolean sprintHistory = report != null ? report.getSprintHistory() : Boolean.FALSE;
			Boolean sprintHistoryFromRequest = Common.tryToCreateBoolean(request.getParameter("sprintHistory"));
			if (sprintHistoryFromRequest != null) {
				sprintHistory = sprintHistoryFromRequest;
			}

			// sprint history decoration
			if (Boolean.TRUE.equals(sprintHistory)) {
				// Reference-field history is loaded only for the ids on the current page.
				Map<Integer, List<VersionReferenceDto>> releaseFieldValues = trackerItemManager.getReferenceFieldHistory(
						user, PersistenceUtils.grabIds(true, items.getList()), 31, true
				);
				decorator.setReleaseFieldValues(releaseFieldValues);
				decorator.setSprintHistory(true);
			}

			model.put("excludedParams", "cbQl fields format");
			model.put("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
			model.put("decorator", decorator);
			model.put("resizeableColumns", resizeableColumns);
			model.put("reportId", reportId);
			model.put("layoutList", layoutList);
			model.put("items", items);
			model.put("selectable", Boolean.TRUE);
			model.put("skipMarginDiv", Boolean.TRUE);
			model.put("forceOpenInNewWindow", "_blank".equals(UserSettingSupport.getNewBrowserWindowTarget(user)));
			model.put("browseTrackerMode", Boolean.TRUE);
			model.put("buildRelations", Boolean.TRUE);
			model.put("inlineEdit", Boolean.TRUE);
		}

		if (tracker.isBranch()) {
			model.put("branch", BranchDto.narrow(tracker));
		}

		// The JSP reads these values as request attributes, so they must be copied before
		// rendering.
		for (String key : model.keySet()) {
			request.setAttribute(key, model.get(key));
		}

		JsonView jsonView = new JsonView("");
		// The body is the rendered HTML fragment rather than JSON, hence the text/html content
		// type.
		jsonView.setContentType("text/html");

		String rendered = ControllerUtils.renderJSP(request, "/queries/queryResult.jsp");
		jsonView.setJson(rendered);

		return jsonView;
	}

	/**
	 * A predicate that selects the layout fields that may be shown. Subclasses narrow the set
	 * further by overriding apply and delegating to super for the cases they do not handle.
	 */
	public static class VisibleFields implements FilterPredicate<TrackerLayoutLabelDto> {
		private boolean excludeStatus;
		public VisibleFields(boolean excludeStatus) {
			this.excludeStatus = excludeStatus;
		}

		@Override
		public final boolean evaluate(final Object object) {
			// Both the general field predicate and apply must accept the field. The object is cast
			// without a check, so it must be a TrackerLayoutLabelDto.
			return TrackerItemFieldHandler.FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto)object);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			// A null field or a field without an id is always rejected.
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					// fields that are never visible
					case 0:
					case 1:
					case 72:
					case 73:
					case 78:
					case 79:
					case 81:
					case 85:
					case 87:
						break;
					// This id is the only one controlled by the constructor flag. It is excluded
					// when excludeStatus is true.
					case 7:
						result = !excludeStatus;
						break;
					default:
						// Table fields and pseudo fields are hidden. All other ids are shown.
						result = !field.isTable() && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
						break;
				}
			}
			return result;
		}
	}

	/**
	 * Narrows VisibleFields to fields that may also be set. The excludeStatus rule still applies
	 * through super.apply.
	 */
	public static class SetableFields extends VisibleFields {
		public SetableFields(boolean excludeStatus) {
			super(excludeStatus);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					// fields that cannot be set
					case 4:
					case 6:
					case 11:
					case 12:
					case 18:
					case 29:
					case 74:
					case 75:
					case 76:
						break;
					// This id is accepted even though VisibleFields alone might reject it.
					case 83:
						result = true;
						break;
					default:
						// All remaining ids are settable exactly when they are visible.
						result = super.apply(field);
						break;
				}
			}
			return result;
		}
	}

	/**
	 * Narrows SetableFields further by dropping the ids that may not change during a workflow
	 * transition.
	 */
	public static class FieldsUpdatableOnTransition extends SetableFields {
		public FieldsUpdatableOnTransition(boolean excludeStatus) {
			super(excludeStatus);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					// fields that cannot be updated on a transition
					case 3:
					case 84:
						break;
					default:
						// Everything else falls back to the settable and visible rules, including
						// the status flag.
						result = super.apply(field);
						break;
				}
			}
			return result;
		}
	}

}

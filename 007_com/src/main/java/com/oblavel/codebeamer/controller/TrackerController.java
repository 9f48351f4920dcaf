package com.oblavel.codebeamer.controller;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.bugs.TrackerNotificationController;
import com.oblavel.codebeamer.controller.bugs.TrackerViewCreationType;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.importexport.wiki.WikiToDocxExporter;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskField;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.controller.servicedesk.TrackerServiceDeskSettings;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.IntelligentTableViewSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.RequestViewParameterHandler;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.controller.support.riskmatrix.config.RiskMatrixConfig;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.HierarchyRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.trackeritems.DisplaytagTrackerItemsSupport;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.manager.workflow.WorkFlowActionReferenceSettings;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.navigation.History;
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
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerFieldDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto.Kind;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionHolder;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff.Type;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.ParagraphDiffDecorator;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.velocitytool.UserPhotoTool;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditAccessException;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditData;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditTrailPluginParameters;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Request handlers that build choice option lists, choice option markup, context-dependent field values and item
 * revision diffs.
 * <p>
 * Tracker Rest API implementation.
 * <p>
 * This exposes category trackers through REST endpoints. Most endpoints resolve the category
 * first, which turns a plain tracker id into a 404.
 * <p>
 * Tracker controller for basic tracker-related operations
 * <p>
 * Controller that supply json object to tracker config pages.
 */
@Controller
@SuppressWarnings("unchecked")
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

	/**
	 * Returns whether the field should be hidden or not.
	 */
	public static boolean isHidden(TrackerLayoutLabelDto field) {
		// A null field or a field without an id counts as hidden. Id 83 is always shown, even if
		// it is a pseudo field; the listed ids are always hidden; any other id is hidden only when
		// it is in the pseudo field set.
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 1:
				case 18:
				case 78:
				case 79:
				case 84:
				case 85:
				case 87:
					return true;
				case 83:
					return false;
				default:
					return TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
			}
		}

		//By default every field is hidden.
		return true;
	}

	/**
	 * Returns whether the field should be usable for listing data or not.
	 */
	public static boolean isListable(TrackerLayoutLabelDto field) {
		// A null field or a null id is not listable. The listed ids are never listable, and every
		// other id is.
		boolean result = false;
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 79:
				case 80:
				case 83:
				case 84:
				case 88:
					break;
				default:
					result = true;
					break;
			}
		}

		return result;
	}

	/**
	 * Returns whether the field is computable from other fields or not
	 */
	public static boolean isComputable(TrackerLayoutLabelDto field) {
		// A null field or a null id is not computable. The listed built-in ids always count as
		// computable. Other fields count only when they are user defined, a user defined choice
		// field or a table column.
		boolean result = false;

		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 2:
				case 5:
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 15:
				case 16:
				case 19:
				case 31:
				case 32:
					result = true;
					break;
				default:
					result = field.isUserDefined() || field.isUserDefinedChoiceField() || field.isTableColumn();
			}
		}

		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getTrackerStateTransitionDiagram.spr", method = RequestMethod.GET)
	public JsonView getTrackerStateTransitionDiagram(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showObsolete", required = false) Boolean showObsolete,
			@RequestParam(value = "readOnly", required = false) Boolean readOnly)
			throws PluginException {

		// If the revision cannot be found or is not a tracker, the caller gets a plain text
		// message as HTML, not an error status.
		UserDto user = ControllerUtils.getCurrentUser(request);
		String rendered = "";
		ArtifactRevision tracker = artifactManager.findRevision(user,
				trackerId, revision);

		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			// The distance is read again from the raw request parameter, so the bound distance
			// argument is not used. A blank or non-numeric value becomes 0.
			int newDistance = NumberUtils.toInt(StringUtils
					.trimToNull(request.getParameter("distance")), 0);
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(
					request, null, null, user);
			rendered = stateTransitionComponent
					.generateStateTransitionDiagram(wikiContext, request, user,
							(TrackerDto) tracker.getDto(), newDistance,
							MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(),
							readOnly != null ? readOnly : false, tracker,
							revision, showObsolete != null ? showObsolete
									: false);
		} else {
			rendered = user + " has no access to tracker: " + trackerId;
		}

		JsonView view = new JsonView(rendered);
		view.setContentType("text/html");
		return view;
	}

	public static String getTrackerStateTransitionChartWikiMarkup(
			Integer trackerId, Integer revision, Integer distance) {
		// With a null tracker id the result is an empty string, not a partial tag. For example,
		// trackerId=5, revision=2 and a null distance give "[{TrackerStateTransitionChart
		// trackerId=5 revision=2}]".
		String result = "";

		if (trackerId != null) {
			StringBuilder wikiMarkup = new StringBuilder(80);
			wikiMarkup.append("[{TrackerStateTransitionChart trackerId=")
					.append(trackerId);

			if (revision != null) {
				wikiMarkup.append(" revision=").append(revision);
			}

			if (distance != null) {
				wikiMarkup.append(" distance=").append(distance);
			}

			wikiMarkup.append("}]");

			result = wikiMarkup.toString();
		}

		return result;
	}

	@RequestMapping(value = "/proj/tracker/workflowGraph.spr", method = RequestMethod.GET)
	public String displayTransitionsGraph(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showObselete", required = false) Boolean showObselete,
			Model model) throws AccessRightsException, PluginException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision found = artifactManager.findRevision(user, trackerId,
				revision);
		if (found != null && found.getDto() instanceof TrackerDto) {
			TrackerDto tracker = (TrackerDto) found.getDto();
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(
					request, null, null, user);
			String result = stateTransitionComponent
					.generateStateTransitionDiagram(wikiContext, request, user,
							tracker, distance == null ? 0 : distance,
							MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(),
							true, found, revision, false);
			boolean canCustomize = true;

			// isUserAdministrator is used only for its exception. When it throws, customisation is
			// turned off instead of the page failing.
			try {
				trackerManager.isUserAdministrator(user, tracker);
			} catch (AccessRightsException e) {
				canCustomize = false;
			}

			model.addAttribute("graphHtmlMarkup", result);
			model.addAttribute("tracker", tracker);
			model.addAttribute("canCustomize", canCustomize);

			// The back link opens the document view when the tracker's default layout is the
			// document layout. Otherwise it opens the top-level items view.
			boolean isDocumentViewDefault = tracker.getDefaultLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT);

			model.addAttribute("trackerLink", tracker.getUrlLink()
					+ "?view_id="
					+ (isDocumentViewDefault ? TrackerViewManager.ATV_DOCUMENT_VIEW : TrackerViewManager.ATV_OPEN_TOPLEVEL_ITEMS));

			model.addAttribute("trackerDefaultViewTypeName", tracker.getDefaultLayout().getName() + "View");
			model.addAttribute("showObselete", showObselete == null ? Boolean.FALSE : showObselete);

			return "/bugs/tracker/workflowGraph.jsp";
		} else {
			// A missing revision or one that is not a tracker is reported as an access failure.
			throw new AccessRightsException(user + " has no access to tracker: "
					+ trackerId);
		}
	}

	@RequestMapping(value = "/proj/tracker/itemDependencyGraph.spr", method = RequestMethod.GET)
	public String displayTrackerItemDependencyGraph(HttpServletRequest request,
			@RequestParam("task_id") Integer taskId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "references", required = false) String references,
			Model model) {
		// The chart URL and the wiki markup are built in step, so the plugin can link back to this
		// same page with the same parameters.
		StringBuilder chartUrl = new StringBuilder(128).append(request.getContextPath())
				.append("/proj/tracker/itemDependencyGraph.spr?task_id=").append(taskId);
		StringBuilder wikiMarkup = new StringBuilder(128).append("[{TrackerItemDependencyGraph itemId=").append(taskId);

		if (revision != null) {
			chartUrl.append("&revision=").append(revision);
			wikiMarkup.append(" revision=").append(revision);
		}

		if (distance != null) {
			chartUrl.append("&distance=").append(distance);
			wikiMarkup.append(" distance=").append(distance);
		}

		if (StringUtils.isNotBlank(references)) {
			// The URL copy of references is URL-encoded. The markup copy below instead has quotes,
			// braces and brackets removed, so the value cannot close the quoted argument or the
			// plugin tag. For example, "a'b{c}" becomes "abc".
			chartUrl.append("&references=").append(encodeUrlParameter(references));
			wikiMarkup.append(" references='").append(StringUtils.replaceChars(references, "'{}[]", "")).append("'");
		}

		wikiMarkup.append(" chartUrl='").append(chartUrl).append("'}]");


		String graphHtmlMarkup = wikiMarkupProcessor.transformToHtml(request, wikiMarkup.toString(), "W");

		model.addAttribute("graphHtmlMarkup", graphHtmlMarkup);

		return "/bugs/itemDependencyGraph.jsp";
	}

	private static String encodeUrlParameter(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so this exception is rethrown
			// unchecked rather than declared.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@RequestMapping(value = "/proj/tracker/classDiagramSave.spr", method = RequestMethod.POST)
	@ResponseBody
	public String saveClassDiagram(
			@RequestParam(value = "proj_id", required = true) Integer projectId,
			HttpServletRequest request,
			@RequestParam(value = "selectedTrackers", required = true) String selectedTrackers) {

		// The selection is saved only if it is one integer, or a comma list of at least two
		// entries that all parse as integers. For example, "3" and "3,4" are saved, while "3,x" is
		// not.
		String selectedTrackersParameter = selectedTrackers == null ? ""
				: selectedTrackers;
		boolean save = false;
		if (projectId != null
				&& StringUtils.isNotEmpty(selectedTrackersParameter)) {
			Integer onlyOne = Common
					.tryToCreateInteger(selectedTrackersParameter);
			if (onlyOne != null) {
				save = true;
			} else {
				String[] trackers = selectedTrackersParameter.split(",");
				if (trackers.length > 1) {
					save = true;
					for (String tracker : trackers) {
						if (Common.tryToCreateInteger(tracker) == null) {
							save = false;
							break;
						}
					}
				}
			}
		}
		if (save) {
			StringBuilder newSavedProjects = new StringBuilder();
			// The preference holds one entry per project in the form "projectId=trackerIds",
			// separated by ";". For example, "1=3,4;2=7".
			String projectSeparator = ";";
			Integer userId = ControllerUtils.getCurrentUser(request).getId();
			String list = userDao.getUserPreferences(
					userId,
					Arrays
							.asList(UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
									.getId())).get(
					UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
							.getId());

			// The current project's entry is replaced in place, and the other entries are kept in
			// order. If no entry exists, one is appended. For example, "1=3,4;2=7" with project 2
			// and "8,9" becomes "1=3,4;2=8,9".
			if (StringUtils.isNotEmpty(list)) {
				String[] savedProjects = list.split(projectSeparator);
				boolean first = true;
				boolean newAdded = false;
				for (String savedProject : savedProjects) {
					String savedProjectId = savedProject.split("=")[0];
					if (first) {
						first = false;
					} else {
						newSavedProjects.append(projectSeparator);
					}
					if (projectId.equals(Common
							.tryToCreateInteger(savedProjectId))) {
						newSavedProjects.append(projectId).append("=").append(
								selectedTrackersParameter);
						newAdded = true;
					} else {
						newSavedProjects.append(savedProject);
					}
				}
				if (newAdded == false) {
					if (first == false) {
						newSavedProjects.append(projectSeparator);
					}
					newSavedProjects.append(projectId).append("=").append(
							selectedTrackersParameter);
				}
			} else {
				newSavedProjects.append(projectId).append("=").append(
						selectedTrackersParameter);
			}

			// newSavedProjects is captured by the anonymous map subclass, so it must stay
			// effectively final.
			userDao
					.setUserPreferences(
							userId,
							new HashMap<Integer, String>() {
								{
									put(
											UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
													.getId(), newSavedProjects
													.toString());
								}
							});
		}
		// "Saved" is returned even when the input was rejected and nothing was written.
		return "Saved";
	}

	@RequestMapping(value = "/proj/tracker/classDiagram.spr", method = RequestMethod.GET)
	public String displayClassDiagram(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) Integer projectId,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showHidden", required = false) Boolean showHidden,
			Model model) throws PluginException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = null;
		TrackerDto initialTracker = null;

		// When a tracker id is given, its project replaces any proj_id from the request.
		if (trackerId != null) {
			initialTracker = trackerManager.findById(user, trackerId);
			if (initialTracker != null) {
				project = initialTracker.getProject();
				projectId = project.getId();
			}
		} else {
			project = EntityCache.getInstance(user).getProject(projectId);
		}

		boolean defaultList = false;
		Set<Integer> savedSelectedVisibleTrackers = new HashSet<Integer>();
		String list = userDao.getUserPreferences(
				user.getId(),
				Arrays
						.asList(UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
								.getId())).get(
				UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
						.getId());
		// Only the entry whose id matches the current project is used. A stored value that fails
		// to parse is logged and ends as an empty selection.
		if (StringUtils.isNotEmpty(list)) {
			String currentSavedProject = null;
			String[] savedProjects = list.split(";");
			for (String savedProject : savedProjects) {
				String savedProjectId = savedProject.split("=")[0];
				if (projectId.equals(Common.tryToCreateInteger(savedProjectId))) {
					currentSavedProject = savedProject;
					break;
				}
			}
			if (StringUtils.isNotEmpty(currentSavedProject)) {
				String trackerList = currentSavedProject.split("=")[1];
				if (StringUtils.isNotEmpty(trackerList)) {
					try {
						savedSelectedVisibleTrackers = new HashSet<Integer>(
								CollectionUtils.collect(Arrays.asList(trackerList.split(",")), new Transformer() {

									@Override
									public Object transform(Object input) {
										return Common.tryToCreateInteger((String)input);
									}
								}));
					}
					catch (Exception ex) {
						logger.warn("Error occurred when tried to load and parse selected tracker list for tracker configuration diagram from user preferences!", ex);
					}
				}
			}
		} else {
			// No stored preference at all marks the selection as the default list.
			defaultList = true;
		}

		new TrackerSimpleLayoutDecorator(request);
		String mxGraphHtmlMarkup = "";
		List<TrackerDto> trackers = new ArrayList<TrackerDto>();

		// Tracker mode shows only the requested tracker. Otherwise all trackers of a project that
		// is not deleted are shown.
		if (initialTracker != null) {
			trackers.add(initialTracker);
		} else if (project != null && !project.isDeleted()) {
			trackers = trackerManager.findByProject(user, project, true);
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request,
				null, null, user);

		mxGraphHtmlMarkup = classDiagramComponent.generateClassDiagram(wikiContext, request,
				project, trackerId, trackers, defaultList, savedSelectedVisibleTrackers,
				MxGraphPlugin.TemplateType.TRACKER_CONFIGURATION.getTemplateName(), false);
		// This check runs after diagram generation, on the set as it then stands. A default list
		// of more than 20 trackers, or a set holding only -1, is sent to the view as an empty
		// selection.
		if (defaultList && savedSelectedVisibleTrackers.size() > 20
				|| savedSelectedVisibleTrackers.size() == 1
				&& savedSelectedVisibleTrackers.contains(-1)) {
			savedSelectedVisibleTrackers = Collections.emptySet();
		}

		model.addAttribute("selectedVisibleTrackers",
				savedSelectedVisibleTrackers);
		model.addAttribute("trackerMode", trackerId != null ? Boolean.TRUE
				: Boolean.FALSE);

		model.addAttribute("project", project);
		model.addAttribute("graphHtmlMarkup", mxGraphHtmlMarkup);
		model.addAttribute("projectId", project.getId());
		model.addAttribute("contextpath", request.getContextPath());

		String trackerName = "";
		if (trackerId != null) {
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			if (tracker != null) {
				trackerName = tracker.getName();
			}
		}

		model.addAttribute("trackerName", trackerName);

		return "/bugs/classDiagram.jsp";
	}

	/**
	 * Page for creating new tracker.
	 */
	@RequestMapping(value = "/proj/tracker/newTracker.spr", method = RequestMethod.GET)
	public String newTracker(HttpServletRequest request, @RequestParam(value = "proj_id", required = false)
				Integer projectId, @RequestParam(value = "dir_id", required = false)
				Integer parentId, @RequestParam(value = "type", required = false)
				String typeIdOrName, Model model)
				throws AccessRightsException {
			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);
			ProjectDto project = cache.getProject(projectId);
			// A missing or empty type falls back to the issue type. A value that valueOf cannot
			// resolve is rejected.
			TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.defaultIfEmpty(typeIdOrName, TrackerTypeDto.ISSUE.getName()));

			if (type == null) {
				throw new IllegalArgumentException("Invalid tracker type: " + typeIdOrName);
			}

			ArtifactDto parent = cache.getArtifact(parentId);
			// A found parent must be a directory, and its project then replaces the one from
			// proj_id.
			if (parent != null) {
				// 2 is the directory artifact type
				if (!parent.isA(2)) {
					throw new IllegalArgumentException(trackerManager.getText(request, "error.is.not.directory", "\"{0}\" is not a directory.", artifactManager.getPath(parent)));
				}
				project = parent.getProject();
			}
			else if (parentId != null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}", (user != null ? user.getName() : "null"), trackerManager.getText(request, "document.directory.label", "Directory"), parentId));
			}

			// The tracker is a new in-memory default that has not been stored yet. The details
			// page is shown in edit mode.
			TrackerDto tracker = new TrackerDto();
			tracker.setProject(project);
			tracker.setParent(parent);
			tracker.setType(type);
			tracker.setDescriptionFormat("W");
			tracker.setVisible(Boolean.TRUE);
			tracker.setUsingWorkflow(true);
			model.addAttribute("canAdminTracker", Boolean.TRUE);

			return showTrackerDetails(request, user, trackerManager.isUserAdministrator(user, tracker), model, true);
		}

	@RequestMapping(value = "/proj/cmdb/newCategory.spr", method = RequestMethod.GET)
	public String newCategory(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) Integer projectId,
			@RequestParam(value = "dir_id", required = false) Integer parentId,
			@RequestParam(value = "type", required = false) String typeIdOrName, Model model)
			throws AccessRightsException {
		// The CMDB variant defaults to the config item type and accepts only category types. It
		// then reuses newTracker with the type name.
		TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.defaultIfEmpty(typeIdOrName, TrackerTypeDto.CONFIG_ITEM.getName()));

		if (!TrackerTypeDto.isCategoryType(type)) {
			throw new IllegalArgumentException("Invalid CMDB category type: " + typeIdOrName);
		}

		return newTracker(request, projectId, parentId, type.getName(), model);
	}

	/**
	 * Page for editing existing Tracker settings.
	 */
	@RequestMapping(value = "/proj/tracker/editTracker.spr", method = RequestMethod.GET)
	public String editTracker(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = true) Integer trackerId, Model model)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The tracker is loaded before the administrator check. That check decides the value
		// passed to the details page.
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		model.addAttribute("showTrackerBreadCrumbs", Boolean.TRUE);
		model.addAttribute("canAdminTracker", Boolean.TRUE);

		return showTrackerDetails(request, user, trackerManager.isUserAdministrator(user, tracker), model, true);
	}

	@RequestMapping(value = "/proj/tracker/editTracker.spr", method = RequestMethod.POST)
	public String crudTracker(HttpServletRequest request
			, @RequestParam(value = "tracker_id", required = false) Integer trackerId
			, @RequestParam(value = "proj_id", required = false) Integer projectId
			, @RequestParam(value = "dir_id", required = false) Integer parentId
			, @RequestParam(value = "type", required = false) String typeIdOrName
			, Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// A null type leaves the current type alone further down, so an edit without a "type"
		// parameter keeps the tracker's type.
		TrackerTypeDto type = TrackerTypeDto.valueOf(typeIdOrName);

		TrackerDto tracker = new TrackerDto();
		// An id means edit or delete. Otherwise a new tracker goes under a directory when dir_id
		// is given, else directly under the project.
		if (trackerId != null) {
			tracker.setId(trackerId);
		} else if (parentId != null) {
			ArtifactDto parent = EntityCache.getInstance(user).getArtifact(parentId);

			if (parent == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user != null ? user.getName() : "null",
						trackerManager.getText(request, "document.directory.label", "Directory"), parentId));
			}
			// 2: directory artifact type
			if (!parent.isA(2)) {
				throw new IllegalArgumentException(
						trackerManager.getText(request, "error.is.not.directory", "\"{0}\" is not a directory.",
								artifactManager.getPath(parent)));
			}
			tracker.setType(type);
			tracker.setParent(parent);
			tracker.setProject(parent.getProject());
		} else {
			tracker.setType(type);
			tracker.setProject(projectManager.findById(user, projectId));
		}

		if (request.getParameter("_cancel") == null) {
			tracker = trackerManager.isUserAdministrator(user, tracker);
			model.addAttribute("canAdminTracker", Boolean.TRUE);

			try {
				if (request.getParameter("DELETE") != null) {
					trackerManager.remove(user, trackerId, request);
					tracker = (TrackerDto) tracker.clone();
					tracker.setId(null);
					return String.format("redirect:/project/%s/tracker", tracker.getProject().getId());
				}

				TrackerDto orig = tracker;
				boolean validated = true;
				if (tracker.getId() != null) {
					// Edits work on a clone so that orig keeps the stored values; the name
					// comparison below relies on them.
					tracker = (TrackerDto) orig.clone();
					tracker.setLastModifiedBy(user);
					tracker.setLastModifiedAt(new Date());
				} else {
					tracker.setCreatedBy(user);
					tracker.setCreatedAt(new Date());
				}
				// templates
				TrackerDto template = trackerManager
						.findById(user, NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("templateTrackerId"))));
				if (template != null) {
					// Only existing trackers are checked for type compatibility. A new tracker
					// simply takes the template's type.
					if (tracker.getId() != null && !TrackerTypeDto.isCompatible(tracker.getType(), template.getType())) {
						GlobalMessages.getLocalMessages(request).error("tracker.template.incompatible");
						validated = false;
					} else {
						tracker.setTemplateId(template.getId());
						tracker.setType(template.getType());
					}
				} else {
					// Without a template, any earlier template link is cleared on every save.
					tracker.setTemplateId(null);
					if (type != null) {
						if (tracker.getId() != null && !TrackerTypeDto.isCompatible(tracker.getType(), type)) {
							GlobalMessages.getLocalMessages(request).error("tracker.type.incompatible");
							validated = false;
						} else {
							tracker.setType(type);
						}
					}
				}
				String name = StringUtils.trimToNull(request.getParameter("name"));
				if (name != null) {
					if (tracker.getId() != null) {
						// The form shows the localized name. If the user left it unchanged, the
						// stored name is kept instead of that translated text, so the name keeps
						// following the viewer's locale.
						String localName = trackerManager.getName(request.getLocale(), orig);
						if (StringUtils.equals(name, localName))
							name = orig.getName(); // we did not change text, re-use original name.
					}
					tracker.setName(name);
				}
				if (StringUtils.isBlank(tracker.getName())) {
					GlobalMessages.getLocalMessages(request).error("errors.required", trackerManager.getText(request, "tracker.name.label", "Name"));
					validated = false;
				}
				String keyName = StringUtils.trimToNull(request.getParameter("keyName"));
				if (keyName != null)
					tracker.setKeyName(keyName);
				if (StringUtils.isBlank(tracker.getKeyName())) {
					GlobalMessages.getLocalMessages(request).error("errors.required",
							trackerManager.getText(request, "tracker.keyName.label", "Key (short name)"));
					validated = false;
				}
				tracker.setDefaultLayout(TrackerViewDto.getLayoutByName(request.getParameter("defaultLayout")));

				String descriptionFormat = request.getParameter("descriptionFormat");
				if (descriptionFormat != null)
					tracker.setDescriptionFormat(StringUtils.trimToNull(descriptionFormat));

				String description = request.getParameter("description");
				if (description != null) {
					if ((description = StringUtils.trimToNull(description)) != null) {
						// The default description is computed on a clone with no description,
						// leaving the real tracker untouched.
						TrackerDto trackerWithDefaultDesc = (TrackerDto) tracker.clone();
						trackerWithDefaultDesc.setDescription(null);
						String defaultDescription = trackerManager.getDescription(request.getLocale(), trackerWithDefaultDesc);
						// Text equal to the locale default is stored as null, together with a null
						// format, so the default stays locale dependent instead of being frozen as
						// literal text.
						if (StringUtils.equals(description, defaultDescription)) {
							description = null;
							tracker.setDescriptionFormat(null);
						}
					}
					tracker.setDescription(description);
				}

				String color = StringUtils.trimToEmpty(request.getParameter("color"));
				tracker.setColor(color);

				// This checks the effective description, so a null description passes whenever the
				// manager supplies a default for this tracker.
				if (StringUtils.isBlank(trackerManager.getDescription(request.getLocale(), tracker))) {
					GlobalMessages.getLocalMessages(request).error("errors.required",
							trackerManager.getText(request, "tracker.description.label", "Description"));
					validated = false;
				}

				tracker.setTemplate(Boolean.parseBoolean(request.getParameter("template")));
				tracker.setUsingWorkflow(Boolean.parseBoolean(request.getParameter("usingWorkflow")));
				// Visibility is the negation of the "visible" parameter. "visible=true" makes the
				// tracker hidden, and a missing parameter makes it visible.
				tracker.setVisible(BooleanUtils.negate(Boolean.valueOf(request.getParameter("visible"))));

				// Resetting the icon skips the upload below, so an icon uploaded in the same
				// request is ignored.
				boolean resetDefaultIcon = (request.getParameter("resetDefaultIcon") != null);
				if (resetDefaultIcon)
					tracker.setIcon(null);

				// The icon is only validated and stored once the other fields passed, so no icon
				// artifact is created for a form that is rejected anyway.
				if (validated && !resetDefaultIcon) {
					String uploadConversationId = request.getParameter("uploadConversationId");
					boolean iconValid = validateTrackerIcon(request, user, uploadConversationId);
					if (iconValid && uploadConversationId != null) {
						// Icons go into a shared document directory that is found or created on
						// first use.
						ArtifactDto iconDirectory = helper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Tracker Icons");

						UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user, uploadConversationId, request);
						if (uploads != null && !uploads.isEmpty()) {
							Map<String, File> filesMap = uploads.getFilesMap();
							// Only one icon is kept: the first file that can be stored wins. A
							// failing file is logged and the next one is tried, and the loop ends
							// after the first success.
							for (Map.Entry<String, File> entry : filesMap.entrySet()) {
								ArtifactDto upload = new ArtifactDto();
								upload.setName(entry.getKey());
								upload.setProject(iconDirectory.getProject());
								upload.setParent(iconDirectory);
								// 1: document artifact type
								upload.setTypeId(1);
								try {
									artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);
									tracker.setIcon(upload.getId());
								} catch (Exception e) {
									logger.warn(e);
									continue;
								}
								break;
							}
							// The upload conversation is disposed only when it held files. It is
							// disposed whether or not any file was stored.
							uploads.dispose();
						}
					}
					// A failed icon check rejects the whole form even if every other field was
					// valid.
					validated = validated && iconValid;
				}

				if (validated) {
					// Create or update, inbox changes and history run in one transaction; see the
					// helper below.
					crudTracker(request, user, tracker, template);

					GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
					
                    // The audit cache for this tracker is cleared after a successful save, so it
                    // is rebuilt from the new configuration.
                    this.trackerHistoryAuditService.clearCache(tracker.getId());
					return "redirect:/proj/tracker/configuration.spr?tracker_id=" + tracker.getId();
				} else {
					return rejectTrackerConfiguration(request, user, trackerId, tracker, model);
				}
			} catch (Throwable ex) {
				logger.warn(ex);
				GlobalMessages.getLocalMessages(request).error("errors.message", ex.getMessage());
				return rejectTrackerConfiguration(request, user, trackerId, tracker, model);
			}
		} else {
			// On cancel the tracker is read back from the cache, so nothing built from the request
			// is kept.
			tracker = EntityCache.getInstance(user).getTracker(tracker.getId());
			return cancelTrackerConfiguration(tracker, request);
		}

	}

    @RequestMapping(value="/proj/tracker/resetRatings.spr", method=RequestMethod.POST)
    public JsonView resetRatings(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam(value = "view_id", required=false) Integer viewId) throws JsonProcessingException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerDto tracker = this.trackerManager.findById(user, trackerId);


        Map<String, Object> result = new HashMap<String, Object>();
        // The default is failure, which is what the caller gets when the tracker is not found or
        // not accessible.
        result.put("success", Boolean.FALSE);

        if (tracker != null) {
            // Without a view all items of the tracker are reset. With a view only the items that
            // view selects are reset.
            TrackerViewDto view = viewId == null ? null : this.trackerViewManager.findById(user, viewId);

            List<TrackerItemDto> issues = view == null
                    ? this.trackerItemManager.findByTracker(user, Collections.singletonList(trackerId), null)
                    : this.trackerItemManager.findByTrackerAndView(user, tracker, view);

            if (issues.isEmpty()) {
                result.put("success", Boolean.TRUE);
                result.put("noChange", Boolean.TRUE);
                result.put("message", "tracker.reset.ratings.no.items.message");
            }

            this.objectRatingDao.deleteEntityRatings(user, EntityCache.TRACKER_ITEM_TYPE, issues);
            result.put("success", Boolean.TRUE);
        }

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(result);
        return new JsonView(json);
    }

	protected String rejectTrackerConfiguration(HttpServletRequest request, UserDto user, Integer trackerId, TrackerDto tracker, Model model) {
		// The session cache is reset before the rejected form is shown again, so no entities
		// modified during the failed attempt are reused.
		SessionCache.reset();
		// A clone may have lost its id. It is restored so the page shows the existing tracker,
		// except for read-only instances, which must not be changed.
		if (trackerId != null && tracker.getId() == null && !(tracker instanceof ReadOnlyDto))
			tracker.setId(trackerId);

		model.addAttribute("showTrackerBreadCrumbs", Boolean.TRUE);
		return showTrackerDetails(request, user, tracker, model, false);
	}

	@ResponseView
    @RequestMapping(value="/trackers/ajax/riskMatrixConfig.spr", method=RequestMethod.POST)
    public void updateRiskMatrixConfig(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
            @RequestParam("reverse_axis") Boolean reverseAxis, @RequestBody JsonNode colorData) throws AccessRightsException {
	    final UserDto user = ControllerUtils.getCurrentUser(request);
	    TrackerDto tracker = this.trackerManager.findById(user, trackerId);
	    if (tracker == null) {
            // A tracker that is missing or not visible to the user is reported as an access
            // violation.
            throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
                    "User \"{0}\" has no permission to access {1} with id = {2}",
                    user != null ? user.getName() : "null",
                    trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
	    }
        try {
            // Any failure while saving is turned into an IllegalArgumentException carrying a
            // localized message.
            this.riskMatrixDiagramManager.saveConfiguration(user, tracker, reverseAxis, colorData);
        } catch (Throwable ex) {
            throw new IllegalArgumentException(
                    trackerManager.getText(request, "tracker.riskManagement.config.save.failure", "Could not save Risk management configuration."));
        }
	}

    @RequestMapping(value = "/proj/tracker/trackerServiceDeskConfig.spr", method = RequestMethod.POST)
	public String updateTrackerServiceDeskConfig(HttpServletRequest request
			, @RequestParam("tracker_id") Integer trackerId
			, @RequestParam("title") String title
			, @RequestParam("description") String description
			, @RequestParam(value="enabled", required=false) Boolean enabled
			, @RequestParam("removeImage") boolean removeImage
			, @RequestParam("colorCode") String colorCode
			, Model model
			) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, ParseException, JsonGenerationException, JsonMappingException, IOException {
	    final UserDto user = ControllerUtils.getCurrentUser(request);
	    TrackerDto tracker = this.trackerManager.findById(user, trackerId);
		
		// Cancel is checked before anything is loaded into settings, so it discards all submitted
		// values.
		if (request.getParameter("_cancel") != null) {
			return cancelTrackerConfiguration(tracker, request);
		}

		// An unchecked checkbox sends no parameter, so a missing value means disabled.
		if (enabled == null) {
		    enabled = Boolean.FALSE;
		}
		if (tracker != null) {
		    // The settings are changed on a clone, leaving the cached tracker instance unmodified.
		    tracker = (TrackerDto)tracker.clone();
		    TrackerServiceDeskSettings serviceDeskSettings = this.serviceDeskSupport.loadSettings(user, tracker);
		    serviceDeskSettings.setTitle(title);
		    serviceDeskSettings.setDescription(description);
		    serviceDeskSettings.setColorCode(colorCode);		    
		    // removeImage is applied before the upload, so a new image in the same request still
		    // replaces it.
		    if (removeImage) {
		        serviceDeskSettings.setImageId(null);
		    }
		    String uploadConversationId = request.getParameter("uploadConversationId");
		    if (uploadConversationId != null) {
                ArtifactDto iconDirectory = this.fileUploadHelper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Tracker Icons");

                UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user, uploadConversationId, request);
                if (uploads != null && !uploads.isEmpty()) {
                    Map<String, File> filesMap = uploads.getFilesMap();
                    // Unlike the tracker icon, every file is tried here. Each success overwrites
                    // the image id, so the last stored file in the map's iteration order is kept.
                    for (Map.Entry<String, File> entry : filesMap.entrySet()) {
                        ArtifactDto upload = new ArtifactDto();
                        upload.setName(entry.getKey());
                        upload.setProject(iconDirectory.getProject());
                        upload.setParent(iconDirectory);
                        upload.setTypeId(1);
                        try {
                            artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);
                            serviceDeskSettings.setImageId(upload.getId());
                        } catch (Exception e) {
                            logger.warn(e);
                        }
                    }
                    uploads.dispose();
                }
            }      
		    // A fresh clone is passed to both service desk calls.
		    TrackerDto clone = (TrackerDto)tracker.clone();
		    this.serviceDeskSupport.saveTrackerSettings(user, clone, serviceDeskSettings);
		    this.serviceDeskSupport.enableServiceDesk(user, clone, enabled);
		}

		GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
		return "redirect:/proj/tracker/configuration.spr?tracker_id=" + tracker.getId();

	}

	 protected void crudTracker(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final TrackerDto template)
	            throws Exception {
	        try {
	            // Everything inside the callback commits or rolls back together.
	            trackerManager.doInTransaction(new TransactionCallback<Void>() {
	                @Override
	                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        // A blank or missing inboxId gives a null inbox.
                        InboxDto inbox = inboxDao.findById(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("inboxId"))));
                        if (tracker.getId() == null) {
                            boolean isInheritanceChecked = Boolean.parseBoolean(request.getParameter("inheritanceConfig"));
                            // With a template but no inheritance, the template link is removed
                            // from the new tracker. The template id is handed to creation through
                            // a request attribute instead, so its configuration can still be used
                            // without the lasting link.
                            if (template != null && !isInheritanceChecked) {
                                tracker.setTemplateId(null);
                                request.setAttribute("templateTrackerId", template.getId());
                            }
                            trackerManager.create(user, tracker, request);
                            // The creation time is used as the time of the inbox assignment.
                            setTrackerInbox(user, tracker.getCreatedAt(), tracker, inbox);
                        } else {                    
                            trackerManager.update(user, tracker, request);
                            // Inbox changes are made only for trackers that allow an inbox, and
                            // only when the selection really changed.
                            if (isInboxAllowed(tracker)) {
                                InboxDto current = inboxDao.findByTracker(tracker);
                                if (!IdentifiableDto.equals(current, inbox)) {
                                    // The old inbox is detached from the tracker before the new
                                    // one is attached, both at the modification time.
                                    setTrackerInbox(user, tracker.getLastModifiedAt(), null, current);
                                    setTrackerInbox(user, tracker.getLastModifiedAt(), tracker, inbox);
                                }
                            }
                        }
                        // The tracker is added to the user's navigation history after both create
                        // and update.
                        History.add(user, EntityCache.TRACKER_TYPE, tracker.getId(), null, tracker.getProject().getId());
	                    return null;
	                }
	            });
	        } catch (Exception ex) {
	            // The transaction wraps checked exceptions. These four declared types are
	            // unwrapped in this order, and anything else is rethrown as is.
	            TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
	            TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
	            TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
	            TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
	            TransactionSupport.reThrow(ex);
	        }
	    }

	 @RequestMapping(value = "/proj/tracker/layout.spr", method = RequestMethod.GET)
	    public String getTrackerLayout(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
	            @RequestParam(value = "revision", required = false) Integer revision, Model model) throws AccessRightsException {
	        UserDto user = ControllerUtils.getCurrentUser(request);
	        // A null revision asks for the current state of the tracker.
	        ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
	        // An id that resolves to an artifact that is not a tracker is reported like a missing
	        // one, as access denied.
	        if (tracker != null && tracker.getDto() instanceof TrackerDto) {
	            TrackerDto dto = (TrackerDto) tracker.getDto();
	            model.addAttribute("tracker", dto);
	            addMetaInfo(request.getLocale(), dto, model);
	            return showTrackerFieldConfig(request, user, tracker, trackerManager.getBasicLayout(tracker), model);
	        } else {
	            throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
	                    "User \"{0}\" has no permission to access {1} with id = {2}",
	                    user != null ? user.getName() : "null",
	                    trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
	        }
	    }

	@RequestMapping(value = { "/trackers/ajax/fieldConfiguration.spr" }, method = { RequestMethod.POST })
	@ResponseView
	public void setTrackerLayout(HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestBody JsonNode fieldConfigs) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The returned tracker is the one used for every write below; the call is made with the
		// current user and an id-only TrackerDto.
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, new TrackerDto(trackerId, null));
		final TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);

		// Initial capacity only: room for about eight permission entries per decoded field
		// configuration, so a request of 5 fields starts at 40.
		final List<TrackerLayoutLabelDto> fieldPerms = new ArrayList<TrackerLayoutLabelDto>(fieldConfigs.size() * 8);
		final Map<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceOptions = new HashMap<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>>();
		final Map<TrackerLayoutLabelDto,JsonNode> valueCombis = new HashMap<TrackerLayoutLabelDto,JsonNode>();
		final Map<Integer,Map<Integer,TrackerLayoutLabelDto>> statusSpecific = new HashMap<Integer,Map<Integer,TrackerLayoutLabelDto>>();
		final Map<TrackerLayoutLabelDto,ServiceDeskField> serviceDeskFieldSettings = new HashMap<TrackerLayoutLabelDto,ServiceDeskField>();
		final List<TrackerLayoutLabelDto> fields = decodeFieldConfigurations(request, user, tracker, layout, fieldConfigs, fieldPerms, choiceOptions, valueCombis, statusSpecific, serviceDeskFieldSettings);
		if (fields.size() > 0) {
			for (TrackerLayoutLabelDto field: layout.getFields()) {
				// Hidden fields are not part of the request, so they are carried over from the
				// current layout; without this they would be missing from the new layout built
				// from this list.
				if (isHidden(field)) {
					fields.add(field);
				}
			}

			try {
				// Read before the transaction so it still holds the choice options as they were.
				// It is used to find new status options, to update items after option changes, and
				// afterwards to report options that became deleted.
				final Map<Integer,Map<Object,TrackerChoiceOptionDto>> oldChoiceMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				trackerManager.doInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						TrackerLayoutDto newLayout = new TrackerLayoutDto(tracker, fields);

						List<TrackerLayoutLabelDto> defaults = null;
						if (statusSpecific.size() > 0) {
							// Capacity is one slot per field for each status, e.g. 3 statuses and
							// 20 fields gives 60; defaults stays null when there are no
							// status-specific values.
							defaults = new ArrayList<TrackerLayoutLabelDto>(statusSpecific.size() * fields.size());
							for (Map<Integer,TrackerLayoutLabelDto> perStatus: statusSpecific.values()) {
								defaults.addAll(perStatus.values());
							}
						}

						// options of the status field (id 7) that are new in this request
						final Map<Integer,TrackerChoiceOptionDto> newOptions = new HashMap<Integer,TrackerChoiceOptionDto>();
						for (Map.Entry<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceField: choiceOptions.entrySet()) {
							if (choiceField.getKey().getId().intValue() == 7) {
								for (TrackerChoiceOptionDto choiceOptionDto: choiceField.getValue()) {
									newOptions.put(choiceOptionDto.getId(), choiceOptionDto);
								}
							}
						}
						// Removing every option id already stored for field 7 leaves only ids that
						// first appear in this request.
						if (oldChoiceMap != null) {
							for (Map.Entry<Integer,Map<Object,TrackerChoiceOptionDto>> entry: oldChoiceMap.entrySet()) {
								if (entry.getKey().intValue() == 7) {
									for (TrackerChoiceOptionDto trackerChoiceOptionDto: entry.getValue().values()) {
										newOptions.remove(trackerChoiceOptionDto.getId());
									}
								}
							}
						}
						if (fieldPerms != null) {
							Map<Integer,List<Integer>> necessaryToAdd = new HashMap<Integer, List<Integer>>();
							for (TrackerLayoutLabelDto fieldPerm: fieldPerms) {
								// Only entries with access control 2 get per-status handling. Each
								// field id is seeded once with all new status ids, and ids that
								// already have an entry are struck off below.
								if (fieldPerm.getAccessCtrl().intValue() == 2) {
									if (!necessaryToAdd.containsKey(fieldPerm.getId())) {
										necessaryToAdd.put(fieldPerm.getId(), new ArrayList<Integer>(newOptions.keySet()));
									}
									if (newOptions.keySet().contains(fieldPerm.getStatusId())) {
										if (fieldPerm.getAccessPermissions() == null) {
											// The permissions are copied into a fresh ArrayList so
											// that the add below works on a list of this entry's
											// own, even if the original was read-only or shared.
											fieldPerm.setAccessPermissions(new ArrayList<AccessPermissionDto>());
										} else {
											fieldPerm.setAccessPermissions(new ArrayList<AccessPermissionDto>(fieldPerm.getAccessPermissions()));
										}
										if (fieldPerm.getAccessPermissions().isEmpty()) {
											Collection<AccessPermissionDto> currentPerms = (Collection<AccessPermissionDto>) fieldPerm.getAccessPermissions();
											// An entry for a new status that has no permissions
											// gets a single default permission (null, -1, 3), so
											// the status does not start with an empty permission
											// list.
											currentPerms.add(new AccessPermissionDto(null, Integer.valueOf(-1), 3));
										}
										// remove(Object) is chosen because getStatusId() returns
										// an Integer, so it removes by value and not by index.
										necessaryToAdd.get(fieldPerm.getId()).remove(fieldPerm.getStatusId());
									}
								}
							}
							// Any new status still left for a field has no entry in the request,
							// so a holder entry with the same default permission (null, -1, 3) is
							// added for it.
							for (Map.Entry<Integer, List<Integer>> entry : necessaryToAdd.entrySet()) {
								if (!entry.getValue().isEmpty()) {
									for (Integer currentStatus : entry.getValue()) {
										TrackerLayoutLabelDto statusPermHolder = new TrackerLayoutLabelDto(entry.getKey().intValue());
										statusPermHolder.setStatusId(currentStatus);
										statusPermHolder.setAccessCtrl(2);
										statusPermHolder.setAccessPermissions(Collections.singletonList(new AccessPermissionDto(null, Integer.valueOf(-1), 3)));
										fieldPerms.add(statusPermHolder);
									}
								}
							}
						}

						Date now = new Date();
						trackerLayoutDao.update(user, now, newLayout);
						trackerLayoutDao.setPermissions(transaction, user, tracker, fieldPerms);
						trackerLayoutDao.setDefaultValues(transaction, user, tracker, newLayout, defaults);
						// Items are updated against the layout as it was before the change, which
						// is passed as the old layout.
						trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, now, tracker, layout, null);

						if (choiceOptions.size() > 0) {
							for (Map.Entry<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceField: choiceOptions.entrySet()) {
								trackerLayoutDao.setTrackerFieldChoices(user, choiceField.getKey(), choiceField.getValue());
							}
							// Only choice fields that were part of this request are passed. The
							// map read before the transaction lets the item update compare old and
							// new options.
							trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, PersistenceUtils.grabIdSet(choiceOptions.keySet()), oldChoiceMap);
						}

						if (valueCombis.size() > 0) {
							DependsOnHierarchy dependencies = new DependsOnHierarchy(newLayout);
							for (Map.Entry<TrackerLayoutLabelDto,JsonNode> combinedField: valueCombis.entrySet()) {
								List<Integer> combinedFieldIds = dependencies.getDependencyChain(combinedField.getKey().getId(), true);
								// A chain of only one field has nothing to combine with, so its
								// value combinations are not written.
								if (combinedFieldIds != null && combinedFieldIds.size() > 1) {
									List<Map<Integer,String>> combinations = getFieldValueCombinations(combinedFieldIds, combinedField.getValue());
									trackerFieldDao.setValueCombinations(user, newLayout, combinedFieldIds, combinations);
								}
							}
						}

						if (serviceDeskFieldSettings.size() > 0) {
							// The settings are loaded and saved through a clone, so the tracker
							// object used by the rest of this transaction is not changed by the
							// service desk code.
							TrackerDto clone = (TrackerDto) tracker.clone();
							TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, clone);
							List<ServiceDeskField> configuredFields = new ArrayList<ServiceDeskField>();
							for (ServiceDeskField fieldSetting : serviceDeskFieldSettings.values()) {
								// Fields with neither a label nor a description are left out, and
								// the saved list replaces the whole previous one.
								if (StringUtils.isNotEmpty(fieldSetting.getDescription()) || StringUtils.isNotEmpty(fieldSetting.getLabel())) {
									configuredFields.add(fieldSetting);
								}
							}
							settings.setFields(configuredFields);
							serviceDeskSupport.saveTrackerSettings(user, clone, settings);
						}

						// Cleared inside the transaction, after all writes, so that the next audit
						// read sees the new layout.
						trackerHistoryAuditService.clearCache(tracker.getId());

						return null;
					}
				});

				// Runs after the commit. For every option whose flags changed from not deleted to
				// Deleted, an info message is shown naming the option that has become obsolete.
				Map<Integer,Map<Object,TrackerChoiceOptionDto>> modifiedChoiceMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				for (Map.Entry<Integer,Map<Object,TrackerChoiceOptionDto>> modifiedChoiceMapEntry : modifiedChoiceMap.entrySet()) {
					Map<Object, TrackerChoiceOptionDto> oldChoiceMapEntry = oldChoiceMap.get(modifiedChoiceMapEntry.getKey());
					if (modifiedChoiceMapEntry.getValue() != null) {
						for (Map.Entry<Object, TrackerChoiceOptionDto> currentModifiedChoice : modifiedChoiceMapEntry.getValue().entrySet()) {
							if (oldChoiceMapEntry != null) {
								TrackerChoiceOptionDto oldChoice = oldChoiceMapEntry.get(currentModifiedChoice.getKey());
								if (oldChoice != null && oldChoice.getFlags() != currentModifiedChoice.getValue().getFlags()
										&& !TrackerItemDto.Flag.Deleted.check(oldChoice.getFlags())
										&& TrackerItemDto.Flag.Deleted.check(currentModifiedChoice.getValue().getFlags())) {
									GlobalMessages.getInstance(request).info("tracker.choice.option.obsolete.info", oldChoice.getName());
								}
							}
						}
					}
				}

			} catch (Throwable ex) {
				logger.warn("setTrackerLayout(" + trackerId + ") failed", ex);
				// Any failure, including one in the post-commit check, resets the session cache so
				// that entities from the failed save are not reused. It is then turned into an
				// IllegalArgumentException with a localized message.
				SessionCache.reset();
				throw new IllegalArgumentException(trackerManager.getText(request, "errors.tracker.save.properties", ex.getMessage()));
			}
		} else {
			logger.warn("setTrackerLayout(" + trackerId + "): field list was empty");
			throw new IllegalArgumentException(trackerManager.getText(request, "errors.tracker.save.properties", "field list was empty"));
		}
	}

	@RequestMapping(value = { "/proj/tracker/configuration.spr" }, method = { RequestMethod.POST })
	public String setTrackerConfiguration(HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// The Cancel button of the form posts here as well. Any other post just shows the
		// configuration page again.
		if (request.getParameter("_cancel") != null)
			return cancelTrackerConfiguration(tracker, request);
		else
			return getTrackerConfiguration(request, trackerId, null, model);
	}

	@RequestMapping(value = { "/proj/tracker/configuration.spr" }, method = { RequestMethod.GET })
	public String getTrackerConfiguration(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="revision", required=false) Integer revision,
			Model model)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
		// A missing revision, or an artifact that is not a tracker, gets the same access-denied
		// error, so the two cases cannot be told apart.
		if (tracker == null || !(tracker.getDto() instanceof TrackerDto)) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", (user != null) ? user.getName() : "null",
					trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker.getId())
				.getField(TrackerItemFieldHandler.STATUS_LABEL_ID);
		List<TrackerChoiceOptionDto> options = Collections.emptyList();
		if (field != null) {
			Map<Object, TrackerChoiceOptionDto> existing = trackerManager.getFieldChoiceOptions(tracker, field.getId());
			if (existing != null && existing.size() > 0) {
				// Only Integer keys are taken as options, so each option is counted once. The
				// capacity of half the map size suggests each option is also stored under a second
				// kind of key.
				options = new ArrayList<TrackerChoiceOptionDto>(existing.size() / 2);
				for (Map.Entry<Object,TrackerChoiceOptionDto> entry: existing.entrySet()) {
					if (entry.getKey() instanceof Integer) {
						options.add(entry.getValue());
					}
				}
			}
			// Sorting relies on TrackerChoiceOptionDto's natural order. Options left empty because
			// the status field has none are still shown, just without obsolete statuses.
			Collections.sort(options);
		} else {
			logger.warn(String.format("Status field is not found, trackerId: %s", tracker.getId()));
		}

		List<String> obsoleteStatusList = new ArrayList<String>();
		for (TrackerChoiceOptionDto option : options) {
			// Status options that are not visible are handed to the view as the names of obsolete
			// statuses.
			if (!option.isVisible()) {
				obsoleteStatusList.add(option.getName());
			}
		}
		model.addAttribute("obsoleteStatusList", obsoleteStatusList);

		return showTrackerConfiguration(request, user, tracker, model);
	}

	@RequestMapping(value = { "/proj/cmdb/configuration.spr" }, method = { RequestMethod.GET })
	public String getCMDBConfiguration(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="revision", required=false) Integer revision,
			Model model)
			throws AccessRightsException {
		return getTrackerConfiguration(request, trackerId, revision, model);
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/cleanFieldHtml.spr" }, method={ RequestMethod.GET })
	public String cleanFieldHtml(@RequestParam("unsafe") String html) {
		return TrackerFieldDaoImpl.cleanHtml(html);
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/validateEmailTemplates.spr" }, method={ RequestMethod.GET })
	public List<String> validateEmailTemplates(@RequestParam("templates[]") List<String> templates){
		List<String> result = new ArrayList<>();
		for(String template : templates){
			// Returns the names of templates under "email/" that cannot be read; an empty list
			// means all of them were found.
			if(!templateRenderer.getTemplateFile("email/" + template).canRead()){
				result.add(template);
			}
		}
		return result;
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/validateFieldConfiguration.spr" }, method={ RequestMethod.POST })
	public Map<String, String> validateTrackerFieldConfiguration(HttpServletRequest request,
																 @RequestParam("tracker_id") Integer trackerId,
																 @RequestBody JsonNode fieldConfig) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		// Decodes a single field without storing it; only the service desk map is given, and it is
		// thrown away afterwards.
		TrackerLayoutLabelDto field = decodeFieldConfiguration(user, request.getLocale(), tracker, layout, fieldConfig, null, null, null, null, decorator, new HashMap<TrackerLayoutLabelDto,ServiceDeskField>(2));
		boolean isParam = getBoolean(fieldConfig, "actionParam");
		String name = isParam ? getString(fieldConfig, "name") : TrackerItemFieldHandler.getRestFieldName(field);
		Map<String,String> result = new HashMap<String, String>(8);
		if (field != null) {
			if (!isParam) {
				Integer fldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(name);
				// A field other than a predefined one may not take a REST name that is reserved
				// for a predefined field. Action parameters are not checked.
				if (fldId != null && !fldId.equals(field.getId())) {
					throw new IllegalArgumentException(trackerManager.getText(request, "tracker.field.property.duplicate", "The name \"{0}\" is reserved for a predefined field", name));
				}
			}
			try {
				TrackerLayoutDaoImpl.checkFieldFormula(layout, field);
			} catch (IllegalArgumentException e) {
				IllegalArgumentException ex = e;
				// A formula that fails for the attachments field is checked again as if it were
				// field 80. Only when that check fails as well is an error raised, and it then
				// carries the message of the second failure.
				if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
					// secondly, try if this could be a Comment field
					TrackerLayoutLabelDto comment = new TrackerLayoutLabelDto(80);
					comment.setName(field.getName());
					comment.setFormula(field.getFormula());
					try {
						TrackerLayoutDaoImpl.checkFieldFormula(layout, comment);
						ex = null;
					} catch (IllegalArgumentException cex) {
						ex = cex;
					}
				}

				if (ex != null) {
					// ex.getCause() is assumed to be set on the exceptions thrown by
					// checkFieldFormula.
					throw new IllegalArgumentException(trackerManager.getText(request, "tracker.field.formula.error", "Compiling \"{0}\" to compute {1} failed: {2}", field.getFormula(), field.getLabel(), ex.getCause().getMessage()));
				}
			}
		}

		result.put("name", name);
		result.put("label", field != null ? field.getLabel() : null);
		result.put("title", field != null ? field.getTitle() : null);
		// The display texts are looked up under "tracker.field.<label>.label" and fall back to the
		// raw label or title.
		result.put("displayLabel", (field != null && field.getLabel() != null) ? trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel()) : null);
		result.put("displayTitle", (field != null && field.getTitle() != null) ? trackerManager.getText(request, "tracker.field." + field.getTitle() + ".label", field.getTitle()) : null);
		if (field != null) {
			result.put("minValue", renderFieldValue(field, decorator, field.getMinValue()));
			result.put("maxValue", renderFieldValue(field, decorator, field.getMaxValue()));
		}
		return result;
	}

	/**
	 * Resolves each posted field id against the tracker's basic layout, in request order. Blank or
	 * non-numeric ids become 0.
	 */
	protected List<TrackerLayoutLabelDto> addChainInfo(HttpServletRequest request, EntityCache cache,
			TrackerDto tracker, String[] fieldId, String[] fieldType) {

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(fieldId.length);

		for (int i = 0; i < fieldId.length; i++) {
			int id = NumberUtils.toInt(StringUtils.trimToNull(fieldId[i]));
			int type = (fieldType != null && fieldType.length > i) ? NumberUtils
					.toInt(StringUtils.trimToNull(fieldType[i])) : 0;

			TrackerLayoutLabelDto field = layout.getField(id);
			if (field != null) {
				// A positive posted type that differs from the stored one is applied to a clone,
				// so the layout's own field object is not changed. Ids that are not in the layout
				// get a new field with the posted type.
				if (type > 0 && type != field.getInputType()) {
					field = field.clone();
					field.setInputType(type);
				}
			} else {
				field = new TrackerLayoutLabelDto(id);
				field.setInputType(type);
			}
			fields.add(field);
		}
		return fields;
	}

	@RequestMapping(value = "/trackers/ajax/referencingTrackers.spr", method = RequestMethod.GET)
	@ResponseView("ReferencingTrackers")
	public Map<String, Set<TrackerDto>> findReferencingTrackers(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(value = "forInsert", required = false) final Boolean forInsert) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			// A tracker that cannot be found is reported as denied access, so a missing tracker
			// and a forbidden one give the same error.
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null", trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		Map<String, Set<TrackerDto>> result = Collections.emptyMap();
		// Invisible trackers are filtered out; forInsert is false when the parameter is absent.
		final Map<String, List<TrackerDto>> references = trackerManager.findReferencingTrackers(user, tracker.getId(), EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible),
				Boolean.TRUE.equals(forInsert));
		if (references != null && references.size() > 0) {
			// localize and sort the referencing trackers
			final Locale locale = request.getLocale();
			final TrackerManager.TrackerComparator comparator = new TrackerManager.TrackerComparator(Collator.getInstance(locale));

			// A LinkedHashMap keeps the grouping order returned by the manager for the response.
			result = new LinkedHashMap<String, Set<TrackerDto>>(references.size());
			for (final Map.Entry<String, List<TrackerDto>> reference : references.entrySet()) {
				result.put(reference.getKey(), trackerManager.getLocalizedTrackerSet(reference.getValue(), locale, comparator));
			}
		}
		return result;
	}

	/**
	 * Resolves the special field values ("*" for any tracker, "NULL" for empty)
	 * for the tracker combi filter, and additionally accepts the reference ids
	 * that are allowed by the values of the previous reference field.
	 */
	static class SpecialCombiFieldValueResolver extends LabelMapSpecialValueResolver {
		/**
		 * Contains the allowed references per tracker reference id. The key is
		 * the reference id of the tracker and the values are the values of
		 * its reference types.
		 */
		private Map<String, Set<String>> allowedRefsPerTracker;

		/**
		 * Holds the field value of the previous reference field(s).
		 */
		private List<Map<String, String>> prevRefFieldValues;

		/**
		 *
		 * @param referencesPerTracker references grouped by tracker and reference type
		 */
		public SpecialCombiFieldValueResolver(final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
			// "*" stands for any tracker and "NULL" for an empty value; both are always treated as
			// special.
			put("*", "tracker.filter.Any.label");
			put("NULL", "--");

			// convert into a quick look-up structure
			if (referencesPerTracker != null && referencesPerTracker.size() > 0) {
				allowedRefsPerTracker = new HashMap<String, Set<String>>(referencesPerTracker.size());
				for (final Map.Entry<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> tracker : referencesPerTracker.entrySet()) {
					final Map<LabelValueBean, Set<TrackerDto>> references = tracker.getValue();
					// Trackers with a null key or without reference types are skipped, so they
					// never allow any id.
					if ((tracker.getKey() != null) && (references != null) && (references.size() > 0)) {
						final Set<String> refTypes = new HashSet<String>(references.size());
						for (final LabelValueBean refType : references.keySet()) {
							refTypes.add(refType.getValue());
						}
						allowedRefsPerTracker.put(ReferenceHandlerSupport.getReferenceId(tracker.getKey()), refTypes);
					}
				}
			}
		}

		/**
		 * @return the prevRefFieldValues
		 */
		public List<Map<String, String>> getPrevRefFieldValues() {
			return prevRefFieldValues;
		}

		/**
		 * @param prevRefFieldValues
		 *            the prevRefFieldValues to set
		 */
		public void setPrevRefFieldValues(final List<Map<String, String>> prevRefFieldValues) {
			this.prevRefFieldValues = prevRefFieldValues;
		}

		/**
		 * Also treats the reference types allowed by the previous reference
		 * field values as special.
		 */
		@Override
		public boolean isSpecialReferenceId(final String id) {
			if (super.isSpecialReferenceId(id)) {
				return true;
			}

			// An id is also accepted when it is a reference type allowed by any tracker selected
			// in the previous reference field; with no previous values only the base special ids
			// count.
			if ((allowedRefsPerTracker != null) && (prevRefFieldValues != null) && (prevRefFieldValues.size() > 0)) {
				for (final Map<String, String> prevRefFieldValue : prevRefFieldValues) {
					// Each decoded value map is looked up by its "value" entry, which holds the
					// reference id of the tracker used as the key of allowedRefsPerTracker.
					final String value = prevRefFieldValue.get("value");
					if (value != null) {
						final Set<String> refTypes = allowedRefsPerTracker.get(value);
						if ((refTypes != null) && refTypes.contains(id)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	@RequestMapping(value = "/trackers/ajax/countTrackerItemsWithFieldValues.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> countTrackerItemsWithFieldValues(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final Integer fieldId) {
		int trackers = 0;
		int items = 0;
		// At most 20 items are returned as links; the counts below come from the statistic and may
		// cover more items.
		final int resultItemLimit = 20;
		final Map<Integer, String> itemLinks = Maps.newHashMap();

		if ((trackerId != null) && (fieldId != null)) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final String contextPath = request.getContextPath();
			final TrackerItemsWithFieldValuesDto result = trackerManager.countTrackerItemsWithFieldValues(user, trackerId, Collections.singletonList(fieldId), resultItemLimit);
			if (result != null) {
				if (CollectionUtils.isNotEmpty(result.getItems())) {
					for (final ReferenceDto<TrackerItemDto> item : result.getItems()) {
						final TrackerItemDto trackerItem = item.getDto();
						if (trackerItem != null) {
							// The short description is HTML escaped because it is placed inside
							// markup sent to the client; the URL is joined to the context path
							// without escaping.
							itemLinks.put(trackerItem.getId(), "<a target='_blank' href='" + contextPath + trackerItem.getUrlLink() + "'>" + StringEscapeUtils.escapeHtml(trackerItem.getShortDescription()) + "</a>");
						} else {
							// Items whose DTO is not available still get an entry with an empty
							// link; a null id is mapped to -1, so several such items collapse into
							// one entry.
							itemLinks.put((item.getId() == null ? Integer.valueOf(-1) : item.getId()), "");
						}
					}
				}

				if (MapUtils.isNotEmpty(result.getStatistic())) { // count items and trackers if needed
					// The statistic maps each tracker to its item count, so its size is the number
					// of trackers and the sum of its non-null values is the item total. For
					// example {a=3, b=null, c=4} gives 3 trackers and 7 items.
					trackers = result.getStatistic().size();
					for (final Integer value : result.getStatistic().values()) {
						if (value != null) {
							items += value;
						}
					}
				}
			}
		}

		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("trackers", trackers);
		result.put("items", items);
		result.put("itemLinks", itemLinks);
		return result;
	}

	public List<List<Object>> getTrackerFieldCombinations(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final List<TrackerLayoutLabelDto> fields, final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
		List<List<Object>> result = Collections.emptyList();

		// Combinations need at least two fields; with fewer, or without a tracker, an empty
		// immutable list is returned.
		if ((tracker != null) && (fields != null) && (fields.size() >= 2)) {
			final List<Integer> fieldIds = PersistenceUtils.grabIds(true, fields);
			final Set<Map<Integer, String>> combinations = FieldValueCombinations.group(fieldIds, trackerFieldDao.getValueCombinations(tracker.getId(), fieldIds));
			// The grouped combinations are keyed by field id, so a field missing from a
			// combination yields a null value for decoding.
			if (combinations.size() > 0) {
				// resolve fields (foreign-key attributes) to values
				// (strings or object identifier)
				final SpecialCombiFieldValueResolver resolver = new SpecialCombiFieldValueResolver(referencesPerTracker);

				UserSelectorSpecialValues members = null;
				result = new ArrayList<List<Object>>(combinations.size());
				for (final Map<Integer, String> combination : combinations) {
					final List<Object> combiVals = new ArrayList<Object>(fields.size());

					// Previous reference values apply only within one combination and only to the
					// field directly after a reference field, so they are cleared at the start of
					// every row.
					resolver.setPrevRefFieldValues(null);
					for (final TrackerLayoutLabelDto field : fields) {
						final String value = combination.get(field.getId());
						// Attachments and user reference fields share one resolver that carries
						// the special values of the combi resolver; it is built lazily once and
						// reused for all rows, so it does not see later changes to
						// prevRefFieldValues.
						if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) || field.isUserReferenceField()) {
							if (members == null) {
								members = new UserSelectorSpecialValues();
								members.putAll(resolver);
							}
							final List<Map<String, String>> values = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, value, members);
							combiVals.add(values);
						} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
							final List<Map<String, String>> values = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, value, resolver);
							combiVals.add(values);
							// The decoded values of this reference field become the context for
							// the next field, letting it accept the reference types that the
							// chosen trackers allow.
							resolver.setPrevRefFieldValues(values);

						} else {
							combiVals.add(value);
							// A plain field breaks the reference chain, so the next reference
							// field gets no extra allowed ids.
							resolver.setPrevRefFieldValues(null);
						}
					}
					result.add(combiVals);
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/fieldValueCombinations.spr", method = RequestMethod.GET)
	@ResponseView
	public List<List<Object>> getTrackerFieldCombinations(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> references = getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields);

		return getTrackerFieldCombinations(request, user, tracker, fields, references);
	}

	public Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> getReferencesBetweenTrackerItemReferenceFields(final UserDto user, final Locale locale, final List<TrackerLayoutLabelDto> fields) {
		Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> result = Collections.emptyMap();
		if ((fields != null) && (fields.size() >= 2)) {
			// Only the last two fields of the chain are related, so for a chain of three fields
			// only the second and third are used here.
			result = trackerManager.getReferencesBetweenTrackerItemReferenceFields(user, locale, fields.get(fields.size() - 2), fields.get(fields.size() - 1));
		}
		return result;
	}

	public List<Map<String, Object>> encodeReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, final UserDto user, final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		if ((referencesPerTracker != null) && (referencesPerTracker.size() > 0)) {
			int i = 0;
			// The cast assumes renderReferences returns one map per tracker in the key set's
			// iteration order; the loop below pairs entries by position with values(), so both
			// must iterate the same map in the same order or references attach to the wrong
			// tracker.
			result = (List<Map<String, Object>>) (List) entityReferenceManager.renderReferences(user, request, null, referencesPerTracker.keySet(), false);
			for (final Map<LabelValueBean, Set<TrackerDto>> references : referencesPerTracker.values()) {
				// Only the reference type beans (keys) are sent to the client; the target tracker
				// sets are left out of the response.
				result.get(i++).put("references", references.keySet());
			}
		}
		return result;
	}

	public List<Map<String, Object>> getReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, final UserDto user, final List<TrackerLayoutLabelDto> fields) {
		return encodeReferencesBetweenTrackerItemReferenceFields(request, user, getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields));
	}

	@RequestMapping(value = "/trackers/ajax/referencesBetweenTrackerItemReferenceFields.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		return getReferencesBetweenTrackerItemReferenceFields(request, user, fields);
	}

	@RequestMapping(value = "/trackers/ajax/referencesAndFieldValueCombinations.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getReferencesAndFieldValueCombinations(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> references = getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields);
		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("references", encodeReferencesBetweenTrackerItemReferenceFields(request, user, references));
		result.put("combinations", getTrackerFieldCombinations(request, user, tracker, fields, references));
		return result;
	}

	@RequestMapping(value = "/proj/tracker/permissions.spr", method = RequestMethod.GET)
	public String getTrackerPermissions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		return showTrackerPermissions(request, user, trackerManager.isUserAdministrator(user, tracker), model);
	}

	@RequestMapping(value = "/trackers/ajax/permissions.spr", method = RequestMethod.POST)
	@ResponseView
	public void setTrackerPermissions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode permissions) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		// isUserAdministrator is expected to return the tracker only when the user administers it,
		// and to throw otherwise, so no change happens for other users.
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, cache.getTracker(trackerId));

		final List<AccessPermissionDto> accessPermissions = getAccessPermissions(permissions);
		if (tracker instanceof ScmRepositoryDto) {
			// The affected roles must be collected from the old permissions before they are
			// overwritten, since they are derived from both the old and the new set.
			final List<RoleDto> affectedRoles = roleDao.findById(PersistenceUtils.grabRoleIds(artifactManager.getAccessPermissions(trackerId), accessPermissions));
			artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, accessPermissions);

			if (affectedRoles != null && affectedRoles.size() > 0) {
				// Repository roles are only updated when some role was affected by the change.
				scmRepositoryManager.updateRoles(tracker.getProject(), affectedRoles.toArray(new RoleDto[affectedRoles.size()]));
			}
		} else {
			artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, accessPermissions);
		}

		// Permission changes affect the audit trail view, so its cached data for this tracker is
		// dropped.
		trackerHistoryAuditService.clearCache(tracker.getId());
	}

	@RequestMapping(value = "/proj/tracker/stateTransitions.spr", method = RequestMethod.GET)
	public String getTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam(value = "revision", required = false) final Integer revision, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			// Called for its access check only; the returned value is not needed.
			trackerManager.isUserAdministrator(user, (TrackerDto) tracker.getDto());
			return showTrackerStateTransitions(request, user, tracker, model);
		}

		// Both a missing revision and one that is not a tracker are reported as missing access.
		throw new AccessRightsException(user + " has no access to tracker: " + trackerId);
	}

	@RequestMapping(value = "/trackers/ajax/stateTransition.spr", method = RequestMethod.POST)
	@ResponseView
	public void validateTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode transitionJSON) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));

		// The single transition is checked against an empty list of existing transitions; decoding
		// problems are collected as request messages, not thrown.
		decodeTransition(request, user, tracker, Collections.EMPTY_LIST, null, transitionJSON, TrackerItemFieldHandler.getInstance(user), new TrackerItemFieldValueDecorator(request));
		final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
		// All collected errors are joined into one exception message so the client sees every
		// problem at once.
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
		}
	}

	@RequestMapping(value = "/trackers/ajax/stateTransitions.spr", method = RequestMethod.POST)
	@ResponseView
	public void setTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode transitionsJSON) throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// decode the submitted transitions against the existing ones
		final List<WorkflowTransitionDto> existing = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, false);
		final List<WorkflowTransitionDto> transitions = decodeTransitions(request, user, tracker, existing, transitionsJSON, resolver, new TrackerItemFieldValueDecorator(request));
		final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
		// Nothing is stored if any transition failed to decode.
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
		}

		// The whole set of transitions is written in one call, stamped with the current time.
		workflowTransitionDao.setStateTransitions(user, new Date(), tracker, transitions);
	}

    /**
     * Provides state transition configuration screen for workflow state transitions.
     */
    @RequestMapping(value = "/proj/tracker/stateTransition.spr", method = RequestMethod.GET)
    public String editStateTransition(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestParam(value = "transitionId", required = false) Integer transitionId,
    		@RequestParam(value = "referrer", required = false) String referrer,
    		Model model) throws AccessRightsException {

    		UserDto user = ControllerUtils.getCurrentUser(request);

    		// existing transition editing requires access to tracker
    		TrackerDto tracker = trackerManager.isUserAdministrator(user,
        			trackerManager.findById(user, trackerId));

    		WorkflowTransitionDto transition = workflowTransitionDao.findById(tracker.getId(), transitionId);

    		// A transition id that does not resolve in this tracker is reported as an access
    		// denial; a missing id means a new transition is being created.
    		if (transition == null && transitionId != null) {
    			throw new AccessRightsException(
    					trackerManager.getText(request,
    							"error.access.to.entity.denied",
    							"User {0} has no permission to access {1} with id = {2}",
    							(user != null ? user.getName() : "null"),
    							trackerManager.getText(request, "tracker.transition.label", "Transition"),
										transitionId));
    		}

		return showStateTransition(request, user, tracker, transition, referrer, model);
    }

    /**
     * Inserts, updates or deletes a workflow state transition.
     */
    @RequestMapping(value = "/proj/tracker/stateTransition.spr", method = RequestMethod.POST)
    public String crudStateTransition(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestParam(value = "transitionId", required = false) Integer transitionId,
    		@RequestParam(value = "transitionJSON", required = true) String transitionJSON,
    		@RequestParam(value = "referrer", required = false) String referrer,
    		Model model) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	TrackerDto tracker = trackerManager.findById(user, trackerId);	// existence check

    	WorkflowTransitionDto transition = workflowTransitionDao.findById(tracker.getId(), transitionId);	// existence check

    	// With _cancel present nothing is checked or changed beyond the existence lookups and the
    	// request only redirects to the referrer.
    	if (request.getParameter("_cancel") == null) {					// editing requires access to tracker
    		tracker = trackerManager.isUserAdministrator(user, tracker);

    		// A transition id that does not resolve in this tracker is reported as an access
    		// denial, not as a missing entity.
    		if (transition == null && transitionId != null) {
    			throw new AccessRightsException(
    					trackerManager.getText(request,
    							"error.access.to.entity.denied",
    							"User {0} has no permission to access {1} with id = {2}",
    							(user != null ? user.getName() : "null"),
    							trackerManager.getText(request, "tracker.transition.label", "Transition"),
										transitionId));
    		}

    		try {
	    		if (request.getParameter("DELETE") != null) {
    				workflowTransitionDao.delete(user, tracker.getId(), transitionId);
    			} else {
			    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			    	List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());

			    	// The decoded changes are applied to a clone, so the instance returned by the
			    	// DAO is not modified if decoding or saving fails.
			    	if (transition != null) transition = transition.clone();

			    	transition = decode(request, user, tracker, transitions,
									transition, transitionJSON,
									resolver, new TrackerItemFieldValueDecorator(request));

			    	// A null result or any queued local message means decoding failed; the form is
			    	// shown again with the messages instead of saving.
			    	if (transition == null || !GlobalMessages.getLocalMessages(request).isEmpty()) {
			    		return showStateTransition(request, user, tracker, transition, referrer, model);
			    	}

		    		// The transition came from this tracker, so update it in place; otherwise it
		    		// is copied as a new transition owned by the current user, with id cleared so
		    		// create assigns a fresh one.
		    		if (trackerId.equals(transition.getTracker().getId())) {
		    			workflowTransitionDao.update(transition);
		    		} else {
		    			transition.setTracker(tracker);
		    			transition.setId(null);
		    			transition.setCreatedAt(new Date());
		    			transition.setOwner(user);

		    			workflowTransitionDao.create(transition);
		    		}

		    		// if the target status has no field permissions yet, copy those of the "new item" fields as default
		    		Collection<TrackerLayoutLabelDto> permissions = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), transition.getToStatusId());
		    		// Only when the target status has no field permissions yet: the tracker's
		    		// permissions for a null status are copied to it, so existing per-status
		    		// settings are never overwritten.
		    		if (permissions == null || permissions.isEmpty()) {
		    			permissions = trackerLayoutDao.findPermissionsByTracker(trackerId, null);

				    	trackerLayoutDao.setPermissions(user, tracker, transition.getToStatusId(), permissions);
		    		}
    			}
	    	} catch (Throwable ex) {
	    		logger.warn(ex);
	    		GlobalMessages.getLocalMessages(request).error("errors.message", GlobalMessages.getMessage(ex, false));
	    		return showStateTransition(request, user, tracker, transition, referrer, model);
	    	}
    	}

		// A referrer with the "window.opener:" prefix closes the popup and sends the remainder to
		// the opener window; any other referrer becomes a plain redirect (none: to the tracker).
		referrer = ControllerUtils.safeReferrerURL(StringUtils.defaultIfBlank(referrer, tracker.getUrlLink()), request);
		return StringUtils.startsWith(referrer, "window.opener:") ?
				ControllerUtils.createClosePopupUrl(StringUtils.substringAfter(referrer, "window.opener:")) : ("redirect:" + referrer);
    }

    /**
     * Validates a state transition guard condition (expression as JSON string)
     *
     * @param request
     * @param trackerId
     * @param expression
     */
    @ResponseView
    @RequestMapping(value = "/trackers/ajax/transition/validatePredicateExpression.spr", method = RequestMethod.POST)
    public void validateTransitionPredicateExpression(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestBody JsonNode expression) {
    	UserDto user = ControllerUtils.getCurrentUser(request);

    	// Only a textual JSON body is compiled; any other body is accepted without a check.
    	if (expression != null && expression.isTextual()) {
	    	try {
		    	TrackerLayoutDto tracker = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
		    	// The compiled filter is discarded; any compile failure is rethrown as
		    	// IllegalArgumentException carrying the localized invalid-expression message.
		    	TrackerItemFilterEL.compile(tracker, expression.asText(), Boolean.class);	// just a compile test
	    	} catch (Throwable ex) {
	    		throw new IllegalArgumentException(trackerManager.getText(request, "tracker.transition.predicate.expression.invalid",
						"The boolean expression/formula, to define the transition condition, is invalid: {0}",
									ex.getMessage()), ex);
	    	}
    	}
	}

   /**
    * Returns a list of fields editable when creating a new item in the tracker
    */
   @RequestMapping(value = { "/trackers/ajax/transition/initialFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsToInitializeForNewItem")
   public List<TrackerLayoutLabelDto> getFieldsToInitializeForNewItem(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   @RequestParam(value = "excludeField", required = false) String excludeField) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(request);
    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	// An unknown tracker yields an empty list rather than an error.
    	if (tracker != null) {
    		if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
    			throw new AccessRightsException("User cannot create items in tracker " + tracker);
    		}

			// A transient item with the current user as submitter is built only to work out the
			// available initial transitions and field access; it is never saved.
			final TrackerItemDto item = new TrackerItemDto();
			item.setTracker(tracker);
			item.setSubmitter(user);

    		// use the layout of the first applicable initial transition, if any, otherwise the item layout
			List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(request, user, item);
			// Only the first available initial transition is used for the layout when more than
			// one applies.
			final TrackerLayoutDto layout = (initialTransitions != null && initialTransitions.size() > 0
					? resolver.getTransitionLayout(trackerId, initialTransitions.get(0))
					: resolver.getItemLayout(item));

			// then get the input fields - but only those that user can access ...
			fields = getFieldsSubset(request.getLocale(), layout,
									new SetableFields(tracker.isUsingWorkflow()) {

										@Override
										public boolean apply(TrackerLayoutLabelDto field) {
												// The field named by excludeField, if given, is left
												// out, and access level 3 is required for each
												// remaining field.
												return super.apply(field) &&
														(excludeField == null || !excludeField.equals(field.getName())) &&
														resolver.hasAccess(item, layout, field, 3);
										}
			});


    		for (ListIterator<TrackerLayoutLabelDto> fit = fields.listIterator(); fit.hasNext(); ) {
   				TrackerLayoutLabelDto field = fit.next();

   				// Fields with a non-blank default value are replaced in the list by a linked label
   				// whose proxy carries the decoded default as "initialValue"; reference defaults
   				// are decoded to entities first, and a null decoding leaves the field unchanged.
   				if (StringUtils.isNotBlank(field.getDefaultValue())) {
   					Object initialValue = field.getDefaultValue();

					if (TrackerItemFieldHandler.fieldIsReference(field)) {
						initialValue = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, field.getDefaultValue(), null);
					}

	   				if (initialValue != null) {
	   					TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
	   					proxy.setAttribute("initialValue", initialValue);
	   					fit.set(new LinkedLayoutLabelDto(proxy, field));
	   				}
   				}
    		}
	    }

    	return fields;
    }

   /**
    * Returns a list of fields updatable when transitioning to the state
    */
   @RequestMapping(value = { "/trackers/ajax/transition/updatableFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsUpdatableOnTransition")
   public List<TrackerLayoutLabelDto> getFieldsUpdatableOnTransition(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   final @RequestParam(value = "statusId", required = false) Integer statusId,
		   final @RequestParam(value = "excludeStatus", required = false) Boolean excludeStatus) {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	if (tracker != null) {
    			// need to get the item layout template
    			final TrackerLayoutDto layout = resolver.getStatusLayout(trackerId, statusId);

    			// required access level: 1 if the status field is excluded, otherwise 2
    			final int status = (Boolean.TRUE.equals(excludeStatus) ? 1 : 2);

    			// then get the input fields - but only those that user can access ...
    			TrackerItemDto item = new TrackerItemDto();
    			item.setTracker(tracker);
    			item.setSubmitter(user);
    			item.setModifier(user);
    			item.setAssignedTo(Collections.singletonList(user));
    			item.setSupervisors(item.getAssignedTo());

				fields = getFieldsSubset(request.getLocale(), layout,
												new FieldsUpdatableOnTransition(Boolean.TRUE.equals(excludeStatus)) {

													@Override
													public boolean apply(TrackerLayoutLabelDto field) {
														// The status field is always kept, regardless of the
														// user's access to it.
														return super.apply(field) &&
															(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) ||
																	resolver.hasAccess(item, layout, field, status));
													}
				});
    	}

    	return fields;
    }

   /**
    * Returns a list of fields readable when transitioning to the state
    */
   @RequestMapping(value = { "/trackers/ajax/transition/readableFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsUpdatableOnTransition")
   public List<TrackerLayoutLabelDto> getFieldsReadableOnTransition(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   final @RequestParam(value = "fromStatusId", required = false) Integer fromStatusId,
		   final @RequestParam(value = "toStatusId", required = true) Integer toStatusId) {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	if (tracker != null) {

    			// With no matching transition from fromStatusId to toStatusId, the layout of the
    			// target status is used instead.
    			WorkflowTransitionDto transition = workflowTransitionDao.findByAlternateKey(trackerId, WorkflowTransitionDto.Event.StateTransition, fromStatusId, toStatusId);

    			TrackerLayoutDto layout = (transition != null ? resolver.getTransitionLayout(trackerId, transition) : resolver.getStatusLayout(trackerId, toStatusId));

    			// then get the input fields - but only those that user can access ...
    			TrackerItemDto item = new TrackerItemDto();
    			item.setTracker(tracker);
    			item.setSubmitter(user);
    			item.setModifier(user);
    			item.setAssignedTo(Collections.singletonList(user));
    			item.setSupervisors(item.getAssignedTo());

				fields = getFieldsSubset(request.getLocale(), layout,
												new VisibleFields(false) {

													@Override
													public boolean apply(TrackerLayoutLabelDto field) {
														// Access level 1 is enough for a field to be listed
														// as readable.
														return super.apply(field) && resolver.hasAccess(item, layout, field, 1);
													}
				});
    	}

    	return fields;
    }

	/**
	 * Returns the reference configuration of a reference field
	 *
	 * @param request
	 * @param trackerId
	 * @param revision
	 * @param fieldId
	 * @return
	 */
	@RequestMapping(value = { "/trackers/ajax/referenceFieldConfig.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Object getTrackerReferenceFieldConfig(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam("fieldId") Integer fieldId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// An empty map is returned when the tracker revision, the field or its reference type
		// cannot be found.
		Object result = Collections.EMPTY_MAP;

		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);

		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(fieldId);

			if (field != null) {
				Integer refType = field.getReferenceType();

				if (refType != null) {
						result = getReferenceConfig(request, user, tracker, field, refType, field.getReferenceFilters());
				}
			}
		}

		return result;
	}

	/**
	 * Returns the list of reference types
	 *
	 * @param request
	 * @param trackerId
	 * @return
	 */
	@RequestMapping(value = { "/trackers/ajax/referenceTypes.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Set<LabelValueBean> getTrackerReferenceTypes(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

   		Map<LabelValueBean, Set<TrackerDto>> referenceTypes =
   			trackerManager.getReferenceTypes(user, request.getLocale(), trackerId, false,
   					EnumSet.of(TrackerManager.SpecialTrackerFilter.Children,
   							TrackerManager.SpecialTrackerFilter.Invisible), null);

		return referenceTypes.keySet();

	}

	/**
	 * Get a collection of choice field options that can be used as filter
	 *
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = { "/trackers/ajax/choiceFieldOptions.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerChoiceFieldOptions(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam("fieldId") Integer fieldId) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);

		// A missing revision and a non-tracker artifact both produce the same access-denied
		// message, so nothing reveals which case applied.
		if (tracker == null || !(tracker.getDto() instanceof TrackerDto)) {
			// don't put any detail there ...
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					(user != null ? user.getName() : "null"),
					trackerManager.getText(request, "tracker.label", "Tracker"),
					trackerId));
		}

		TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(fieldId);

		// A null field is reported as a missing id when no fieldId was given, otherwise as a field
		// that does not exist yet.
		if (field == null) {
			if (fieldId == null) {
				throw new IllegalArgumentException("Field Id is required");
			}
			throw new IllegalArgumentException("Field is not created yet.");
		}
		// User reference fields are rejected even though they also pass the choice field check.
		if (field.isUserReferenceField() || !field.isChoiceField()) {
			throw new IllegalArgumentException("Tracker " + tracker + ", field " + field + " is not a choice field");
		}
		return getTrackerChoiceFieldOptions(request, user, tracker, field);
	}

	/**
	 * Get the tracker choice options from Tracker settings as JSON objects
	 */
	@RequestMapping(value = "/trackers/ajax/choiceOptions.spr", method = RequestMethod.GET)
	@ResponseView("TrackerChoiceOptionDefinition")
	public List<TrackerChoiceOptionDto> getTrackerChoiceOptions(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="statusId", required = false) Integer statusId,
			@RequestParam("fieldId") Integer fieldId) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// A tracker the user may not see comes back as null and is reported as denied access. The
		// message falls back to "null" when there is no current user.
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(servletRequest,
					"error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}",
					(user != null ? user.getName() : "null"), trackerManager.getText(servletRequest, "tracker.label", "Tracker"), trackerId));
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final TrackerLayoutDto layout;
		// The presence of the raw parameter decides the layout, not whether statusId parsed to a
		// value. A statusId given in the query but empty selects the status layout with a null
		// status.
		if (servletRequest.getParameter("statusId")!=null) {
			layout = resolver.getStatusLayout(trackerId, statusId);
		} else {
			layout = resolver.getBasicLayout(trackerId);
		}
		final TrackerLayoutLabelDto field = layout.getField(fieldId);

		// get the choice options as JSON objects
		List<TrackerChoiceOptionDto> options = Collections.emptyList();

		if (field!=null) {
			// restrict choices from layout
			if (StringUtils.isNotBlank(field.getFilter())) {
				options = (List<TrackerChoiceOptionDto>) resolver.decodeChoiceValues(field, field.getFilter());
			} else {
				Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
				if (optionMap!=null && optionMap.size()>0) {
					// The option map is sized at half its size because only its Integer keys are
					// used below.
					options = new ArrayList<TrackerChoiceOptionDto>(optionMap.size()/2);

					// filter status options using transitions only for existing items!
					if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && servletRequest.getParameter("statusId")!=null) {
					    List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(tracker.getId(), statusId);
                        if (transitions!=null && transitions.size()>0) {
                            Set<Integer> targetStatusIds = new HashSet<Integer>(transitions.size());
                            for (WorkflowTransitionDto transition : transitions) {
                                if (transition.getToStatus() != null) {
                                    targetStatusIds.add(transition.getToStatus().getId());
                                }
                            }
                            for (Integer targetStatusId : targetStatusIds) {
                                TrackerChoiceOptionDto status = optionMap.get(targetStatusId);
                                if (status != null) {
                                    options.add(status);
                                }
                            }
                        }
					} else {
						for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
							// Only Integer keys are taken, so each option is added once.
							if (option.getKey() instanceof Integer) {
								final TrackerChoiceOptionDto choiceOption = option.getValue();
								if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
									// this dto we change, so copy it first
									TrackerStatusOptionDto statusOption = (TrackerStatusOptionDto)choiceOption.clone();
									statusOption.setCssClass(issueStatusStyles.getStyle(statusOption,true).getCssClass());
									options.add(statusOption);
								} else {
									options.add(choiceOption);
								}
							}
						}
					}
				}
			}
		}
		// Sorting relies on TrackerChoiceOptionDto being Comparable. The empty list from
		// Collections.emptyList() sorts without error.
		Collections.sort(options);
        return options;
	}

	/**
	 * Get the HTML for editing/displaying a tracker choice option.
	 *
	 * @return JsonView containing the HTML snippet
	 */
	@RequestMapping(value = "/trackers/ajax/choiceOption.spr", method = RequestMethod.GET)
	public JsonView renderTrackerChoiceOption(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("fieldId") Integer fieldId,
			@RequestParam(value="id", required = false) Integer optionId,
			@RequestParam(value="name", required = false) String optionName,
			@RequestParam(value="flags", required = false) Integer optionFlags,
			@RequestParam(value="style", required = false) String optionStyle) {

		final UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		final TrackerChoiceOptionDto option;
		if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
			// Missing flags default to 0.
			TrackerStatusOptionDto status = new TrackerStatusOptionDto(tracker, optionId, optionName, null, (optionFlags!=null ? optionFlags : 0));

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerChoiceOptionDto existing = resolver.getFieldChoiceOption(tracker, fieldId, optionId);
			if (existing!=null) {
				// The submitted name is compared with the localized label of the stored option. If
				// they match, the option was not renamed, so the stored key name is kept instead
				// of the translated text.
				String label = this.trackerManager.getText(servletRequest.getLocale(), "tracker.choice." + existing.getName() + ".label", existing.getName());
				if (StringUtils.equals(optionName, label)) {
					// was not renamed: keep original name
					status.setName(existing.getName());
				}
			}

			// A blank style is stored as null.
			status.setStyle(StringUtils.trimToNull(optionStyle));
			option = status;
		} else {
			option = new TrackerChoiceOptionDto(tracker, fieldId, optionId, optionName, null, (optionFlags!=null ? optionFlags : 0));
		}

		JsonView view = new JsonView(showTrackerChoiceOption(servletRequest, option, optionName));
		// The option markup is sent as HTML inside the JsonView.
		view.setContentType("text/html");
		return view;
	}

    @RequestMapping(value = "/trackers/ajax/contextSpecificChoiceOptions.spr", method = RequestMethod.GET)
	@ResponseView
	public List<LabelValueBean> getContextSpecificChoiceFieldOptions(HttpServletRequest servletRequest, @RequestParam("tracker_id") Integer trackerId,
				@RequestParam("status_id") Integer statusId, @RequestParam("field_id") Integer fieldId) {

		UserDto user = ControllerUtils.getCurrentUser(servletRequest);

		final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = handler.getEntityCache().getTracker(trackerId);

		final TrackerLayoutDto layout = handler.getStatusLayout(trackerId, statusId);
		final TrackerLayoutLabelDto field = layout.getField(fieldId);

		List<LabelValueBean> result = Collections.emptyList();

		Set<String> possible = trackerItemManager.getPossibleValues(user, tracker, fieldId, servletRequest.getParameter("context"));
		// "*" in the possible set means every value is allowed. Each branch below accepts an
		// option when "*" or its own value is present. An empty set yields an empty result.
		if (possible.size()>0) {
			result = new ArrayList<LabelValueBean>(possible.size());

			if (field.isBooleanField()) {

				// Boolean fields offer exactly "true" and "false", labelled through the
				// boolean.<value>.label texts.
				String[] options = new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() };
				for (String option : options) {
					if (possible.contains("*") || possible.contains(option)) {
						LabelValueBean value = new LabelValueBean(trackerManager.getText(servletRequest, "boolean."+option+".label", option), option);
						result.add(value);
					}
				}
			} else if (field.isCountryField()) {
				Map<String,String> countries = CountryOptions.getCountries(servletRequest.getLocale());
				for (Map.Entry<String,String> country : countries.entrySet()) {
					// Country and language options are matched by their map value, which is also
					// sent as the option value. The map key serves as the label.
					if (possible.contains("*") || possible.contains(country.getValue())) {
						result.add(new LabelValueBean(country.getKey(), country.getValue()));
					}
				}
			} else if (field.isLanguageField()) {
				Map<String,String> languages = CountryOptions.getLanguages(servletRequest.getLocale());
				for (Map.Entry<String,String> lang : languages.entrySet()) {
					if (possible.contains("*") || possible.contains(lang.getValue())) {
						result.add(new LabelValueBean(lang.getKey(), lang.getValue()));
					}
				}
			} else {

				List<TrackerChoiceOptionDto> options = Collections.emptyList();

				// filter choice options
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> optionList = handler.decodeChoiceValues(field, field.getFilter());
					if (optionList!=null && optionList.size()>0) {
						options = new ArrayList<TrackerChoiceOptionDto>(optionList.size());
						for (NamedDto option : optionList) {
							// Options from the layout filter are matched on the string form of
							// their id. Entries that are not choice options are dropped.
							if (option instanceof TrackerChoiceOptionDto && (possible.contains("*") || possible.contains(option.getId().toString())) ) {
								options.add( (TrackerChoiceOptionDto)option );
							}
						}
					}
				} else {
					Map<Object, TrackerChoiceOptionDto> optionMap = handler.getFieldChoiceOptions(tracker, field.getId());
					if (optionMap!=null && optionMap.size()>0) {
						// The option map is sized at half its size plus one because only its
						// Integer keys are used below.
						options = new ArrayList<TrackerChoiceOptionDto>(1+optionMap.size()/2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
							// As in the filter branch, options are matched on the Integer key
							// written as a string.
							if (option.getKey() instanceof Integer && (possible.contains("*") || possible.contains( ((Integer)option.getKey()).toString() ) ) ) {
								options.add(option.getValue());
							}
						}
					}
				}

				// Only lists with more than one entry are sorted.
				if (options.size()>1) {
					Collections.sort(options);
				}

				for (TrackerChoiceOptionDto option : options) {
					LabelValueBean optionBean = new LabelValueBean(
							trackerManager.getText(servletRequest, "tracker.choice."+option.getName()+".label", option.getName()),
							option.getId().toString());
					optionBean.setTitle(option.getDescription());
					result.add(optionBean);
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getChoiceOptions.spr", method = RequestMethod.GET)
	public JsonView getContextDependendChoiceFieldOptions(HttpServletRequest servletRequest, @RequestParam("tracker_id") Integer trackerId,
				@RequestParam("status_id") Integer statusId, @RequestParam("field_id") Integer fieldId) {

		List<LabelValueBean> options = getContextSpecificChoiceFieldOptions(servletRequest, trackerId, statusId, fieldId);

		String closeOption = "</option>\n";
		StringBuilder optionsHtml = new StringBuilder((1+options.size())*160);
		// The first entry is always the "--" option with value NULL, even when no options are
		// allowed.
		optionsHtml.append("<option value=\"NULL\">--</option>\n");
		if (options.size()>0) {
			// values to check (selected): parameter values to select in list
			String[] current = StringUtils.split(servletRequest.getParameter("values"), ',');

			for (LabelValueBean option : options) {
				// Value, title and label are HTML-escaped before being placed inside attributes
				// and text.
				optionsHtml.append("<option value=\"").append(StringEscapeUtils.escapeHtml(option.getValue()));

				if (option.getTitle()!=null) {
					optionsHtml.append("\" title=\"").append(StringEscapeUtils.escapeHtml(option.getTitle()));
				}
				if (current!=null && ArrayUtils.contains(current, option.getValue())) {
					optionsHtml.append("\" selected=\"selected");
				}

				optionsHtml.append("\">").append(StringEscapeUtils.escapeHtml(option.getLabel())).append(closeOption);
			}
		}

		JsonView view = new JsonView(optionsHtml.toString());
		view.setContentType("text/html");

		return view;
	}

	@RequestMapping(value = "/trackers/ajax/checkFieldValues.spr", method = RequestMethod.GET)
	@ResponseView
	public String[] checkContextDependendFieldValues(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="field_id", required=true) Integer fieldId,
			@RequestParam(value="values", required=false) String values,
			@RequestParam(value="context", required=false) String context) {

		UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		Set<String> invalid = new HashSet<String>();
		// Blank or missing values return an empty array without looking up the possible values.
		if (StringUtils.isNotBlank(values)) {
			Set<String> possible = trackerItemManager.getPossibleValues(user, tracker, fieldId, context);

			StringTokenizer parser = new StringTokenizer(values, ",");
			while (parser.hasMoreTokens()) {
				// Tokens that are empty after trimming are skipped. An invalid value is reported
				// as trimmed, and the set removes duplicates.
				String value = StringUtils.trimToNull(parser.nextToken());
				if (value!=null) {
					// The reference part is stripped from each value before it is checked against
					// the possible values.
					if (possible.contains("*") || possible.contains(FieldValueCombinations.stripReference(value))) {
						continue;
					}

					invalid.add(value);
				}
			}
		}

		return invalid.toArray( new String[invalid.size()] );
	}

	/**
	 * Render the history of a tracker item between two versions as HTML.
	 *
	 * @param itemId tracker item ID
	 */
	@RequestMapping(value="/trackers/ajax/getTrackerItemDiff.spr", method = RequestMethod.GET)
	public JsonView getItemDiff(HttpServletRequest servletRequest,
			@RequestParam("item_id") Integer itemId,
			@RequestParam("version1") Integer version1,
			@RequestParam("version2") Integer version2) {

		final UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		EntityCache cache = EntityCache.getInstance(user);

		String result = "";
		// Deleted items must still be found so their history can be shown. The previous options
		// are returned here so the finally block can put them back even if the lookup throws.
		EnumSet<EntityCache.Option> cacheOptions = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);

		TrackerItemDto task = null;
		try {
			task = trackerItemManager.findById(user, itemId);
		} finally {
			// restore the previous cache options
			cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, cacheOptions);
		}

		// A null task or a user without issue_history_view permission both yield an empty HTML
		// body rather than an error.
		if (task!=null && TrackerItemFieldHandler.getInstance(cache)
				.checkUserItemPermission(task, TrackerPermission.issue_history_view))
		{
			List<TrackerItemRevisionDto> diff = getItemDiff(user, task, version1, version2);
			servletRequest.setAttribute("itemHistory", diff);
			// These attributes drive itemHistory.jsp, which renders the filtered revisions without
			// swapping the old and new values and with headers shown.
			servletRequest.setAttribute("swapOldAndNew", Boolean.FALSE);
			servletRequest.setAttribute("showHeaders", Boolean.TRUE);

			result = ControllerUtils.renderJSP(servletRequest, "/bugs/itemHistory.jsp");
		}

		JsonView view = new JsonView(result);
		view.setContentType("text/html");
		return view;
	}

	protected List<TrackerItemRevisionDto> getItemDiff(UserDto user, TrackerItemDto item, Integer fromRev, Integer toRev) {
		List<TrackerItemRevisionDto> diff = Collections.emptyList();

		List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, item, false, false);
		if (history!=null && history.size()>0) {
			diff = new ArrayList<TrackerItemRevisionDto>();

			for (TrackerItemRevisionDto revision : history) {
				// Keeps only revisions with fromRev < version <= toRev, so the lower bound is
				// exclusive and the upper inclusive. With fromRev=2 and toRev=5, versions 3, 4 and
				// 5 are kept. A null bound leaves that side open.
				if ((fromRev!=null && fromRev.compareTo(revision.getVersion())>=0)
						|| (toRev!=null && toRev.compareTo(revision.getVersion())<0)) {
					continue;
				}

				diff.add(revision);
			}
		}

		return diff;
	}

	@RequestMapping(value = "/proj/tracker/compareBaselines.spr", method = RequestMethod.GET)
	public String getDiff(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("revision1") Integer revision1,
			@RequestParam("revision2") Integer revision2,
			Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// Equal revisions, a missing tracker, or a tracker without a project produce no diff; the
		// page is still rendered with just the decorator.
		if (tracker!=null && tracker.getProject()!=null && revision1!=null && IdentifiableDto.compareInteger(revision1, revision2)!=0) {
			Baseline baseline1 = null; Baseline baseline2 = null;
			// Revisions are swapped so revision1 is always the older one; the Removed and Added
			// labels below depend on that order.
			if (IdentifiableDto.compareInteger(revision1, revision2) > 0) {
				// ascending order..
				Integer temp = revision1;
				revision1 = revision2;
				revision2 = temp;
			}
			
			ArtifactRevision<?> docViewRevision1 = artifactManager.findRevision(user, trackerId, revision1);
			ArtifactRevision<?> docViewRevision2 = artifactManager.findRevision(user, trackerId, revision2);
			// baseline2 may be null here (the second revision has no baseline) and is then
			// replaced by the head baseline, so comparing against the current state works.
			if ( docViewRevision1!=null
			     && (baseline1=docViewRevision1.getBaseline())!=null
			     && docViewRevision2!=null
			     && !baseline1.equals(baseline2=docViewRevision2.getBaseline()) ) {

				// Condition to render item diff links
				boolean showItemDiff = EntityCache.getInstance(user).hasAccess(tracker, TrackerPermission.issue_history_view.bit());

				Map<TrackerItemDto,ReleaseId> paragraphs1 = Collections.emptyMap();
				Map<TrackerItemDto,ReleaseId> paragraphs2 = Collections.emptyMap();
				if(baseline2 == null) {
					baseline2 = artifactManager.getHeadBaseline(request, tracker);
				}

				// The outline comparison runs only when both revisions yield at least one
				// paragraph; otherwise the generic baseline diff is used.
				if ( trackerDao.hasOutline(tracker)
						&& (paragraphs1=getParagraphs(request, user, docViewRevision1, false)).size()>0
						&& (paragraphs2=getParagraphs(request, user, docViewRevision2, false)).size()>0 ) {

					//Iterates on paragraphs in the document and looks for their positions in baseline2
					//1. if paragraph item version and position match in baseline1 and baseline2 => no diff, just skip
					//2. if paragraph item version or position differs => mark diff as modified resp. moved
					//3. if matching paragraph item is not found in baseline2 => mark diff as removed for the item
					//4. if the 'lookup' map is not empty after the main loop finished => iterates on that and mark diff as added for the items

					baseline1.getItemRevisions(PersistenceUtils.grabIds(paragraphs1.keySet()));
					baseline2.getItemRevisions(PersistenceUtils.grabIds(paragraphs2.keySet()));

					TreeMap<ReleaseId, DocumentViewDiff.ParagraphDiff> diffs = new TreeMap<ReleaseId, DocumentViewDiff.ParagraphDiff>();

					// The lookup is keyed by item id, not by the DTO, so the same item from the
					// two revisions matches even when the DTO instances differ.
					Map<Integer, Entry<TrackerItemDto, ReleaseId>> lookup = new HashMap<Integer, Entry<TrackerItemDto, ReleaseId>>(paragraphs2.size());
					for(Entry<TrackerItemDto, ReleaseId> entry : paragraphs2.entrySet()) {
						lookup.put(entry.getKey().getId(), entry);
					}

					for (Iterator<Entry<TrackerItemDto, ReleaseId>> it=paragraphs1.entrySet().iterator(); it.hasNext(); ) {
						Entry<TrackerItemDto, ReleaseId> entry1 = it.next();
						// Removing the match from lookup is what leaves only the added items in it
						// once the loop ends; a plain get would report every item as added.
						Entry<TrackerItemDto, ReleaseId> entry2 = lookup.remove(entry1.getKey().getId());
						if (entry2 != null) {
							TrackerItemDto item1 = entry1.getKey();
							TrackerItemDto item2 = entry2.getKey();

							Integer version1 = baseline1.getItemRevision(item1.getId());
							Integer version2 = baseline2.getItemRevision(item2.getId());
							ReleaseId paragraph1 = entry1.getValue();
							ReleaseId paragraph2 = entry2.getValue();

							// When revision 1 has no recorded item revision, the item is never
							// counted as modified, so a null version1 can at most yield a Moved
							// diff.
							boolean modified = version1!=null ? !version1.equals(version2) : false;
							boolean moved = !paragraph1.equals(paragraph2);

							// paragraph found in both revisions: remove it..
							it.remove();

							if ( !modified && !moved ) {
								// the paragraph is unchanged..
								continue;
							}

							// Moved takes precedence: an item that both moved and changed is
							// reported as Moved, carrying both versions in the nested diff.
							Type type = moved ? Type.Moved : Type.Modified;
								// The key is the paragraph label from revision 1, so the diff is
								// ordered by the old document position; the outer diff holds the
								// revision 2 side and the nested one the revision 1 side.
								diffs.put(paragraph1, new ParagraphDiff(type, paragraph2, item2, version2, baseline2,
									new ParagraphDiff(type, paragraph1, item1, version1, baseline1, null)));
						}
					}

					if (paragraphs1.size() > 0) {
						// remaining entries from revision 1 were not found in revision 2 -> these elements were removed in the new revision...
						for (Entry<TrackerItemDto,ReleaseId> entry : paragraphs1.entrySet()) {
							TrackerItemDto item = entry.getKey();
							Integer version = baseline1.getItemRevision(item.getId());
							ReleaseId paragraph = entry.getValue();
							diffs.put(paragraph, new ParagraphDiff(Type.Removed, paragraph, item, version, baseline1, null));
						}
					}

					if (lookup.size() > 0) {
						// remaining entries from paragraph2 -> means new elements were added in the new revision, which needs to be inserted...
						for (Entry<TrackerItemDto, ReleaseId> entry : lookup.values()) {
							TrackerItemDto item = entry.getKey();
							Integer version = baseline2.getItemRevision(item.getId());
							ReleaseId paragraph = entry.getValue();
							// An added item gets a synthetic key made of its new paragraph label
							// plus ".0.0.0.0.0.1", so in the TreeMap it sorts just after that
							// label, next to the paragraph it now sits beside, without colliding
							// with a key from revision 1 using the same label.
							diffs.put(new ReleaseId(paragraph.toString() + ".0.0.0.0.0.1"), new ParagraphDiff(Type.Added, paragraph, item, version, baseline2, null));
						}
					}

					model.addAttribute("viewDiff", new DocumentViewDiff(tracker, baseline1, baseline2, new ArrayList<DocumentViewDiff.ParagraphDiff>(diffs.values())));
				}
				else {
					TreeMap<Integer, DocumentViewDiff.ParagraphDiff> diffs = trackerManager.getTrackerBaselineDiff(trackerId, baseline1, baseline2);

					// get the list of item revisions
					List<DocumentViewDiff.ParagraphDiff> diffList = new ArrayList<DocumentViewDiff.ParagraphDiff>(diffs.values());
					// This fills in each diff's item DTO; diffs whose item could not be found in
					// either version stay with a null DTO and are dropped below.
					trackerItemManager.getTrackerItemDao().findRevisions(user, diffList);

					for (Iterator<DocumentViewDiff.ParagraphDiff> it=diffList.iterator(); it.hasNext(); ) {
						DocumentViewDiff.ParagraphDiff item = it.next();
						if (item.getDto()==null) {
							// Nor Item version 1, nor Item version 2 is found... something wrong...
							it.remove();
						}
					}

					// Diffs are grouped by type ordinal first and then by their natural order; a
					// diff with a null type skips the grouping and falls straight to compareTo.
					Collections.sort(diffList, new Comparator<DocumentViewDiff.ParagraphDiff> () {
						@Override
						public int compare(DocumentViewDiff.ParagraphDiff o1, DocumentViewDiff.ParagraphDiff o2) {
							if (o1.getType()!=null && o2.getType()!=null && o1.getType().ordinal()!=o2.getType().ordinal()) {
								return o1.getType().ordinal() - o2.getType().ordinal();
							}
							return o1.compareTo(o2);
						}
					});

					model.addAttribute("viewDiff", new DocumentViewDiff(tracker, baseline1, baseline2, diffList));
				}
				model.addAttribute("showItemDiff", showItemDiff);
			}
		}

		model.addAttribute("paragraphDiffDecorator", paragraphDiffDecorator);

		return "/bugs/tracker/baselineDiff.jsp";
	}

	/**
	 * Returns items mapped to their paragraph label; the map is an empty immutable map when
	 * nothing is found, so callers must not add to it.
	 */
	protected Map<TrackerItemDto,ReleaseId> getParagraphs(HttpServletRequest request, UserDto user, ArtifactRevision<?> trackerRevision, boolean resolveItems) {
		Map<TrackerItemDto,ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerRevision!=null && trackerRevision.getDto() instanceof TrackerDto) {
			TrackerDto tracker = (TrackerDto) trackerRevision.getDto();
			Baseline baseline = trackerRevision.getBaseline();
			// A revision with a baseline id is read by parsing the stored wiki content of that
			// baseline, whereas one without a baseline is taken from the current outline in the
			// database.
			if (baseline!=null && baseline.getId()!=null) {
				BinaryStreamDto content = artifactManager.getContent(user, (VersionReferenceDto<? extends ArtifactDto>) trackerRevision, ArtifactManager.SILENTLY);
				InputStream istream = content!=null ? content.getInputStream() : null;
				if (istream!=null) {
					// The baseline is pushed as the page context so references resolve against
					// that baseline, and popped in finally so a parse failure cannot leave it in
					// place.
					ProviderUtils.pushPageContext(baseline);
					try {
						CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
						wikiContext.setResolveReferenceReferences(resolveItems);
						CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(istream, "UTF-8"));
						parser.parse();
						Collection<? extends ReferenceElement<?>> references = parser.getReferences();
						if (references!=null && references.size()>0) {
							paragraphs = new TreeMap<TrackerItemDto, ReleaseId>();
							for (ReferenceElement<?> reference : references) {
								if (reference.getReference()!=null && reference.getReference().getDto() instanceof TrackerItemDto) {
									TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
									paragraphs.put(item, new ReleaseId(reference.getLabel()));
								}
							}
						}
					}
					catch (IOException ex) {
						logger.warn("Parsing failed", ex);
					}
					finally {
						ProviderUtils.popPageContext(baseline);
						IOUtils.closeQuietly(istream);
					}
				}
			}
			else {
				// get this list from DB..
				Map<Integer,ReleaseId> outline = trackerItemManager.getTrackerItemDao().getTrackerItemParagraphs(tracker.getId());
				if (outline!=null && outline.size()>0) {
					EntityCache cache = EntityCache.getInstance(user);
					// All outline items are loaded into the cache in one batch; items the user
					// cannot load come back null and are skipped.
					cache.load(EntityCache.TRACKER_ITEM_TYPE, outline.keySet());
					paragraphs = new TreeMap<TrackerItemDto, ReleaseId>();
					for (Entry<Integer, ReleaseId> paragraph : outline.entrySet()) {
						TrackerItemDto item = cache.getTrackerItem(paragraph.getKey());
						if (item!=null) {
							paragraphs.put(item, paragraph.getValue());
						}
					}
				}
			}
		}
		return paragraphs;
	}

	@RequestMapping(value = "/trackers/ajax/getTrackerFilters.spr", method = RequestMethod.GET)
	@ResponseView("DescribeableDto")
	public List<DescribeableDto> getTrackerFilters(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "viewTypeId", required=false) String viewTypeId,
			@RequestParam(value = "viewLayoutId", required=false) Integer viewLayoutId,
			@RequestParam(value = "creationType", required=false) String creationType) {
		List<DescribeableDto> result = Collections.emptyList();
		List<Integer> viewTypeIds = new ArrayList<Integer>(4);
		// viewTypeId is a comma separated list; blank and non-numeric tokens are silently ignored,
		// e.g. "1, x,,3" gives [1, 3].
		if ( (viewTypeId=StringUtils.trimToNull(viewTypeId)) != null ) {
			StringTokenizer parser = new StringTokenizer(viewTypeId, ",");
			while ( parser.hasMoreTokens() ) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token!=null) {
					try { viewTypeIds.add(Integer.valueOf(token)); } catch (NumberFormatException ex) {}
				}
			}
		}
		// With no usable ids, only regular tracker views are returned.
		if (viewTypeIds.isEmpty()) {
			viewTypeIds.add(TrackerViewDto.TRACKER_VIEW_TYPE);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			return result;
		}

		List<TrackerViewDto> views = trackerViewDao.findAll(null, tracker.getId(), viewTypeIds, TrackerViewDto.FILTERS);
		if ( views != null && views.size() > 0 ) {
			result = new ArrayList<DescribeableDto>(views.size());
			for (TrackerViewDto view : views) {
				String vcType = view.getString("creationType");
				// Views without a creation type always match. Without a requested creationType,
				// system-created views are hidden; with one, only views of exactly that type are
				// kept.
				if ( (vcType==null || (creationType!=null ? vcType.equals(creationType) : !vcType.equals(TrackerViewCreationType.SYSTEM.getCreationType())))
						&& (viewLayoutId==null || viewLayoutId.equals(view.getLayoutId())) ) {
					result.add(
							new DescribeableDto(view.getId(),
									trackerViewManager.getText(request, "tracker.view." + view.getName() + ".label", view.getName()),
									view.getDescription(), vcType ) );
				}
			}
			if (result.size()>1) {
				Collections.sort(result, new NamedDto.NameComparator(request.getLocale(), false));
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getProjectIdOfTracker.spr", method = RequestMethod.GET)
	@ResponseView
	public Integer getProjectIdOfTracker(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto currentTracker = trackerManager.findById(user, trackerId);

		// There is no null check here, so an unknown or inaccessible tracker id causes a
		// NullPointerException.
		ProjectDto projectOfTracker = currentTracker.getProject();

		return projectOfTracker.getId();
	}

	@RequestMapping(value = "/trackers/ajax/getAnchorFields.spr", method = RequestMethod.GET)
	@ResponseView("FieldsUpdatableOnTransition")
	public List<TrackerLayoutLabelDto> getTrackerAnchorFields(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("anchor") String anchorName,
			@RequestParam(value = "fieldId", required=false) Integer fieldId) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		TrackerDto tracker = trackerManager.isUserAdministrator(user, cache.getTracker(trackerId));
		// Anchor.valueOf throws IllegalArgumentException for an unknown name, so the null check
		// below never sees a null from it.
		Anchor anchor = TrackerItemEscalationRuleDto.Anchor.valueOf(anchorName);

		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		// AFTER_LAST_ESCALATION has no field list, so it always returns an empty result.
		if ( tracker!=null && anchor!=null && anchor!=Anchor.AFTER_LAST_ESCALATION ) {
			List<TrackerLayoutLabelDto> fields = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId()).getFlatFieldList();

			if ( fields!=null && fields.size()>0 ) {
				result = new ArrayList<TrackerLayoutLabelDto>(fields.size());
				for (Iterator<TrackerLayoutLabelDto> it=fields.iterator(); it.hasNext(); ) {
					TrackerLayoutLabelDto field1 = it.next();
					if ( ((anchor==Anchor.AFTER_LAST_MODIFICATION && TrackerItemPropertyComparator.doCompare(field1))
								|| (anchor!=Anchor.AFTER_LAST_MODIFICATION && anchor.isApplicable(field1)))   ) {
						// The field is cloned before relabelling so the shared layout definition
						// is not changed; the untranslated label is kept in the default value.
						field1 = field1.clone();
						// for localized label translation...
						field1.setDefaultValue(field1.getLabel());
						field1.setLabel(trackerManager.getText(request, "tracker.field." + field1.getLabel() + ".label", field1.getLabel()));
						result.add(field1);
					}
				}
			}
		}

		if (result.size()>1) {
			Collections.sort(result, new Comparator<TrackerLayoutLabelDto>() {
				private Collator collator = Collator.getInstance(request.getLocale());

				@Override
				public int compare(TrackerLayoutLabelDto field1, TrackerLayoutLabelDto field2) {
					return collator.compare(field1.getLabel(), field2.getLabel());
				}
			});
		}

		return result;
	}

	@RequestMapping(value = "/trackers/ajax/escalationRule.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean validateTrackerEscalationRule(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestBody JsonNode rule) throws AccessRightsException, IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);

		// A rule number of 1 is used for this standalone check against an unsaved item in the
		// tracker.
		if (trackerItemEscalationManager.validate(request, layout, item, null, decodeEscalationRule(tracker, null, 1, rule), 1)) {
			return true;
		}

		// Validation failure is reported by throwing with all collected error messages joined by
		// newlines, rather than by returning false.
		throw new IllegalArgumentException(StringUtils.join(GlobalMessages.getLocalMessages(request).getInfoMessages().getErrors(), "\n"));
	}

	/** command to set to escalation rule(s) of the tracker view item(s) */
    @RequestMapping(value = "/trackers/ajax/escalationRules.spr", method = RequestMethod.POST)
    @ResponseView
	public void setTrackerEscalationRules(HttpServletRequest request,
    									  @RequestParam("tracker_id") Integer trackerId,
    									  @RequestBody JsonNode escalations) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// The tracker returned by isUserAdministrator, not the plain findById result, is the one
    	// used for the rest of this method, including the final save.
    	final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
    	// The license is checked before any JSON is read, so an unlicensed installation rejects
    	// the request with AccessRightsException even when the body is empty or malformed.
    	if (!trackerManager.getLicenseCode().isEnabled("escalation")) {
    		throw new AccessRightsException(trackerManager.getText(request, "errors.license.not.includes", "Your {0} license does not include {1}.", trackerManager.getLicenseCode().getType(), "tracker escalation"));
    	}

    	// With a null, non-array or empty body this list stays empty and is passed to
    	// setTrackerEscalationRules as is, so such a request saves an empty rule list for the
    	// tracker.
    	List<TrackerItemEscalationRuleDto> escalationRules = Collections.emptyList();
    	if (escalations != null && escalations.isArray() && escalations.size() > 0) {
    		final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
    		final String prefix = ". " + trackerManager.getText(request, "tracker.escalation.level.label", "Level") + ": ";
    		final TrackerItemDto item = new TrackerItemDto();
    		item.setTracker(tracker);

    		// The capacity is only a sizing guess of eight rules per view. For 3 views it reserves
    		// 24 slots, and the list grows past that if needed.
    		escalationRules = new ArrayList<TrackerItemEscalationRuleDto>(escalations.size()*8);
    		for (Iterator<JsonNode> it = escalations.iterator(); it.hasNext();) {
    			 final JsonNode escalation = it.next();
    			 // Entries that are null or not JSON objects are skipped without any message.
    			 if (escalation != null && escalation.isObject()) {
    				 // The view is looked up by the "id" inside the "items" object. When no view
    				 // is found, or "rules" is missing, not an array or empty, the whole entry is
    				 // skipped without an error message.
    				 final TrackerViewDto items = trackerViewDao.findById(getInteger(escalation.get("items"), "id"));
    				 final JsonNode rules = escalation.get("rules");
    				 if (items != null && rules != null && rules.isArray() && rules.size() > 0) {
    					// Levels are numbered from 1 within each view and go up for every entry in
    					// "rules", including ones that fail validation. A level therefore always
    					// matches the rule's position in the array: the third entry is level 3
    					// even if the second was rejected.
    					int level = 1;
    			        for (Iterator<JsonNode> rit = rules.iterator(); rit.hasNext();) {
    			        	final TrackerItemEscalationRuleDto rule = decodeEscalationRule(tracker, items, level, rit.next());
    			        	// The message prefix joins the view name, the level and the localized
    			        	// label. For a view "Open bugs", rule 2 and label "Level" it reads
    			        	// "Open bugs - 2. Level: ". The total rule count for the view is
    			        	// passed along as well.
    			        	if (trackerItemEscalationManager.validate(request, layout, item, items.getName() + " - " + level + prefix, rule, rules.size())) {
    			        		escalationRules.add(rule);
    			        	}
    			        	level++;
    			        }
    				 }
    			 }
    		}
    	}
    	// Rules that fail validation are left out but do not stop the loop, so every rule gets
    	// checked. After the loop, any messages collected on the request are joined with newlines
    	// and thrown together, and nothing is saved. Only when the list is clean does the call at
    	// 119 run.
    	final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
    	if (!errors.isEmpty()) {
    		throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), "\n"));
    	}

    	trackerManager.setTrackerEscalationRules(user, tracker, escalationRules);
	}

    /** @return an {@link TrackerItemEscalationRuleDto} object filled by values from the specified JSON structure */
    protected TrackerItemEscalationRuleDto decodeEscalationRule(TrackerDto tracker, TrackerViewDto items, int level, JsonNode rule) {
    	// Returns null when the tracker is null or the rule is not a JSON object. Enum valueOf
    	// throws IllegalArgumentException when "anchor" names no Anchor constant, so an unknown
    	// anchor fails the whole request instead of skipping the rule.
    	TrackerItemEscalationRuleDto result = null;
    	if (tracker != null && rule != null && rule.isObject()) {
    		result = new TrackerItemEscalationRuleDto(tracker,
    				  								  items,
    				  								  level,
    				  								  getString(rule.get("offset"), null),
    				  								  getInteger(rule.get("unit"), null),
    				  								  TrackerItemEscalationRuleDto.Anchor.valueOf(getString(rule.get("anchor"), null)),
    				  								  getInteger(rule.get("field"), "id"),
    				  								  getInteger(rule.get("status"), "id"));
			// The "notify" node is turned back into a field value string first, and the listeners
			// are then decoded from that string.
			result.setListeners(TrackerItemEscalationDecorator.decodeListeners(encodeFieldValue(rule.get("notify"))));
    	}
    	return result;
	}

	@RequestMapping(value = "/tracker/type/schema", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public Class<TrackerTypeDto> describeTrackerType(HttpServletRequest request) {
		// Only the class is returned, and the named response view renders it as the schema.
		return TrackerTypeDto.class;
	}

    @RequestMapping(value = "/tracker/types", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public List<TrackerTypeDto> getTrackerTypes(HttpServletRequest request,
												@RequestParam(value="kind", required=false) String kind,
												@RequestParam(value="outline", required=false) Boolean outline) {
        final EnumSet<TrackerTypeDto.Kind> which = getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker);

        // subList(1, size) leaves out the first entry of TYPES. The result is a view backed by
        // TYPES and is only read here, never changed.
        final List<TrackerTypeDto> allTypes = TrackerTypeDto.TYPES.subList(1, TrackerTypeDto.TYPES.size());
        final List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());
        for (final TrackerTypeDto type: allTypes) {
			// When outline is null there is no outline filter. Otherwise only types whose outline
			// flag equals the parameter are kept.
			if (type.isA(which) && (outline == null || outline.booleanValue() == type.isOutline())) {
				result.add(type);
			}
		}

		return result;
	}

    @RequestMapping(value = "/tracker/type/{trackerTypeIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerTypeDetails")
	public TrackerTypeDto getTrackerTypeDto(HttpServletRequest request, @PathVariable("trackerTypeIdOrName") String trackerTypeIdOrName) {
		final TrackerTypeDto type = findTrackerTypeDto(request, trackerTypeIdOrName, null);
		if (type == null) {
            throw new ResourceNotFoundException("/tracker/type/" + trackerTypeIdOrName);
		}
		return type;
	}

    @RequestMapping(value = "/tracker/permissions", method = RequestMethod.GET)
    @ResponseView
	public Set<TrackerPermission> getTrackerPermissions(HttpServletRequest request) {
        return EnumSet.allOf(TrackerPermission.class);
    }

    @RequestMapping(value = "/tracker/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView
	public TrackerPermission getTrackerPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		TrackerPermission permission = null;
		// A blank or whitespace-only value is trimmed to null and ends as not found.
		if ((permissionIdOrName = StringUtils.trimToNull(permissionIdOrName)) != null) {
            Integer permissionId = null;
			try {
                // A value that does not parse as an integer is not an error. The lookup then runs
                // by name alone, with a null id.
                permissionId = Integer.valueOf(permissionIdOrName);
			} catch (final Throwable ex) {
				permissionId = null;
			}
            permission = RequestViewParameterHandler.resolveEntityPermission(TrackerPermission.class, permissionId, permissionIdOrName, request.getLocale(), ControllerUtils.getMessageSource(request));
		}
		if (permission == null) {
            // The path in the exception uses the trimmed value, which is null for blank input.
            throw new ResourceNotFoundException("/tracker/permission/" + permissionIdOrName);
		}
		return permission;
	}

    @RequestMapping(value = "/tracker/schema", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public Class<TrackerDto> describeTracker(HttpServletRequest request) {
		return TrackerDto.class;
	}

    @RequestMapping(value = "/tracker", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public TrackerDto createTracker(HttpServletRequest request,
                                    @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	trackerManager.create(user, tracker, request);

		return tracker;
    }

    @RequestMapping(value = "/tracker/{templateId}/clone", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public TrackerDto cloneTracker(HttpServletRequest request,
    		@PathVariable("templateId") Integer templateId,
            @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerDto template = getTracker(request, templateId);
    	// The template is looked up first, so an unknown templateId is reported as not found even
    	// when the request has no body.
    	if (tracker != null) {
    		tracker.setTemplateId(template.getId());
    	}

    	// The clone is created through the same call as a new tracker. It differs only in the
    	// template id copied from the looked-up template.
    	trackerManager.create(user, tracker, request);

		return tracker;
    }

    @RequestMapping(value = "/tracker", method = RequestMethod.PUT)
    @ResponseView
    public void updateTracker(HttpServletRequest request,
                              @RequestView("TrackerDetails") TrackerDto tracker) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);

    	trackerManager.update(user, tracker, request);
    }

    @RequestMapping(value = "/tracker/{trackerId}", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteTracker(HttpServletRequest request,
                              @PathVariable("trackerId") Integer trackerId) throws AccessRightsException, ChangeVetoedException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// The tracker is fetched first so that an unknown id is reported as not found before any
    	// removal is tried.
    	final TrackerDto tracker = getTracker(request, trackerId);

    	trackerManager.remove(user, tracker.getId(), request);
    }

	@RequestMapping(value = "/tracker/{trackerId}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public TrackerDto getTracker(HttpServletRequest request, @PathVariable("trackerId")  Integer trackerId) {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
            // Trackers that findById returns as null are reported as not found, and nothing is
            // returned to the caller.
            throw new ResourceNotFoundException("/tracker/" + trackerId);
		}
		return tracker;
	}

	@RequestMapping(value = "/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getTrackerPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker  = getTracker(request, trackerId);
		return getTrackerPermissions(user, tracker).entrySet();
	}

	@RequestMapping(value = "/tracker/{trackerId}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getTrackerRolesPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		return getTrackerPermissions(request, trackerId);
	}

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getTrackerRolePermissions(HttpServletRequest request,
														 @PathVariable("trackerId") Integer trackerId,
														 @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker  = getTracker(request, trackerId);
		final RoleDto role = projectController.getRole(request, roleIdOrName);
		final Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);
		// A role with no entry in the permission map gets an empty set, never null.
		return  result != null ? result : Collections.<TrackerPermission>emptySet();
	}

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setTrackerRolePermissions(HttpServletRequest request,
                                    	  @PathVariable("trackerId") Integer trackerId,
									   	  @PathVariable("roleIdOrName") String roleIdOrName,
									   	  @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setTrackerRolePermissions(request, getTracker(request, trackerId), roleIdOrName, permissions);
    }

	@RequestMapping(value = "/tracker/{trackerId}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerRolePermissions(HttpServletRequest request,
											 @PathVariable("trackerId") Integer trackerId,
											 @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting a role's permissions is done by setting an empty permission set.
		setTrackerRolePermissions(request, trackerId, roleIdOrName, Collections.<TrackerPermission>emptySet());
	}

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleTrackerPermissions(HttpServletRequest request,
														 @PathVariable("roleIdOrName") String roleIdOrName,
														 @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		// The role-first URL forms only reorder the path variables and reuse the tracker-first
		// handlers.
		return getTrackerRolePermissions(request, trackerId, roleIdOrName);
	}

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleTrackerPermissions(HttpServletRequest request,
									   	  @PathVariable("roleIdOrName") String roleIdOrName,
										  @PathVariable("trackerId") Integer trackerId,
									   	  @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setTrackerRolePermissions(request, trackerId, roleIdOrName, permissions);
    }

	@RequestMapping(value = "/role/{roleIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleTrackerPermissions(HttpServletRequest request,
											 @PathVariable("roleIdOrName") String roleIdOrName,
											 @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		deleteTrackerRolePermissions(request, trackerId, roleIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getTrackerUserPermissions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		return getUserPermissionsForTracker(request, userIdOrName, getTracker(request, trackerId));
	}

	@RequestMapping(value = "/user/{userIdOrName}/tracker/{trackerId}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserTrackerPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("trackerId") Integer trackerId) throws AccessRightsException {
		return getTrackerUserPermissions(request, trackerId, userIdOrName);
	}

	@RequestMapping(value = "/tracker/view/schema", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public Class<TrackerViewDto> describeTrackerViews(HttpServletRequest request) {
		return TrackerViewDto.class;
	}

	@RequestMapping(value = "/tracker/{trackerId}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getTrackerViews(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) {
    	return getTrackerViews(ControllerUtils.getCurrentUser(request), getTracker(request, trackerId));
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getTrackerView(HttpServletRequest request,
										 @PathVariable("trackerId") Integer trackerId,
										 @PathVariable("viewIdOrName") String viewIdOrName) {
		return getTrackerView(request, getTracker(request, trackerId), viewIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeTrackerView(HttpServletRequest request,
												@PathVariable("trackerId") Integer trackerId,
												@PathVariable("viewIdOrName") String viewIdOrName) {
		return getTrackerViewLayout(request, getTracker(request, trackerId), viewIdOrName);
	}

	@RequestMapping(value = "/tracker/{trackerId}/schema", method = RequestMethod.GET)
	@ResponseView
    public TrackerLayoutDto describeTrackerLayout(HttpServletRequest request,
												  @PathVariable("trackerId") Integer trackerId) {
		return getTrackerLayout(request, getTracker(request, trackerId));
	}

	@RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request,
												 @PathVariable("trackerId") Integer trackerId,
												 @PathVariable("fieldIdOrName") String fieldIdOrName) {
		return getTrackerField(request, getTracker(request, trackerId), fieldIdOrName);
	}

    @RequestMapping(value = "/tracker/{trackerId}/configuration", method = RequestMethod.GET)
    public void getTrackerConfiguration(HttpServletRequest request, HttpServletResponse response,
    									@PathVariable("trackerId") Integer trackerId) throws IOException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerDto tracker = getTracker(request, trackerId);
        final TrackerConfigurationDto configuration = trackerManager.getConfiguration(user, tracker.getId(), false, null);

        // Set response headers
		response.setCharacterEncoding("UTF-8");
		// The content type is set by hand because this handler writes to the response stream
		// itself instead of returning a value.
		response.setHeader("Content-type", "application/json");

		// Create output stream wrapped JSON generator.
		final JsonGenerator generator = new JsonFactory().createGenerator(response.getOutputStream())
															.setCodec(jsonMapper)
															.useDefaultPrettyPrinter()
															.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		// AUTO_CLOSE_TARGET is disabled, so closing the generator flushes it but leaves the
		// servlet output stream open for the container to close.
		try {
			final JsonImportExport exporter = new JsonImportExport(generator, "tracker", ControllerUtils.getApplicationContext(request.getServletContext()));
			// The exporter is closed inside the outer try, so it is always closed before the
			// generator, even when writing fails.
			try {
				exporter.writeTrackerConfiguration(configuration);
		    } finally {
		    	exporter.close();
		    }
	    } finally {
			generator.close();
		}
    }

    public String transformToHtml(HttpServletRequest request, TrackerDto tracker, String markup) {
    	final UserDto user = ControllerUtils.getCurrentUser(request);
    	// Returns an empty string, never null, when the tracker is null or the markup is blank,
    	// and the wiki processor is not called in that case.
    	String html = "";
    	if (tracker != null && StringUtils.isNotBlank(markup)) {
    		html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, false, tracker.getProject(), tracker, user, request.getLocale());
    	}

    	return html;
    }

    @RequestMapping(value = "/tracker/{trackerId}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
    @ResponseBody
	public  String transformTrackerWikiToHtml(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @RequestBody String markup) {
    	// Unknown tracker ids fail with not found before any markup is transformed.
    	return transformToHtml(request, getTracker(request, trackerId), markup);
    }

	/**
	 * Find all Trackers for the current User.
	 * The trackers will be grouped by project.
	 */
	@RequestMapping(value = "/trackers", method = RequestMethod.GET)
    @ResponseView("ProjectTrackersOverview")
    public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackers(HttpServletRequest request,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// The user and the project are left null, so the listing covers the current user across
		// all projects. Either view permission is enough, so trackers where the user may only see
		// items submitted by others are listed too.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
    }

	/**
	 * The pattern after the variable lets the permission name contain dots, which would otherwise
	 * be cut off as a file extension.
	 */
	@RequestMapping(value = "/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView("ProjectTrackersOverview")
    public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWithPermission(HttpServletRequest request,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {

		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission)).entrySet();
    }

	@RequestMapping(value = "/trackers/ajax/projectTrackers.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getProjectTrackersGroupedByPath(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("typeId") Integer typeId,
			@RequestParam(value = "branches", required = false) Boolean branches) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);
		// An absent branches parameter means branches are not shown; the unboxing is guarded so
		// that a missing value cannot throw.
		boolean showBranches = false;
		if (branches != null){
			showBranches = branches;
		}
		List<TrackerDto> trackers = trackerManager.findByProject(user, project, showBranches);
		// The typeId is passed on as the grouping filter, while the compatible-trackers endpoint
		// passes null to keep every type.
		return getTrackersPerPath(user, request, request.getLocale(), typeId, trackers, null);
	}

	@RequestMapping(value = "/trackers/ajax/compatibleProjectTrackers.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getCompatibleProjectTrackers(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("type_id") Integer typeId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// This starts as the immutable empty list, so callers must not add to what comes back when
		// the project is not found or nothing matches.
		List<Map<String, Object>> result = Collections.emptyList();

		ProjectDto project = projectManager.findById(user, projectId);
		if (project != null) {
			TrackerTypeDto type = TrackerTypeDto.getInstance(typeId);
			// Work log, pull request and repository types never have compatible trackers, so the
			// empty list is returned without loading the project's trackers.
			if (TrackerTypeDto.WORKLOG.equals(type) || TrackerTypeDto.PULL.equals(type) || TrackerTypeDto.isRepositoryType(type)) {
				return result;
			}

			// Only Category and Tracker kinds are loaded; the last argument keeps branches out of
			// the candidates.
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, EnumSet.of(TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Tracker), null, null, false);
			if (trackers != null && trackers.size() > 0) {
				// The iterator's remove is used so that filtering while walking the list does not
				// throw a concurrent modification error; this changes the list the manager
				// returned.
				for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
					TrackerDto tracker = it.next();
					// Work log and pull trackers are dropped even when the requested type is
					// something else, because they are never offered as compatible targets.
					if (tracker.isA(TrackerTypeDto.WORKLOG, TrackerTypeDto.PULL)) {
						it.remove();
					}
				}
				// If every tracker was filtered out, the shared immutable empty list is returned
				// instead of an empty grouping.
				if (trackers.size() > 0) {
					result = getTrackersPerPath(user, request, request.getLocale(), null, trackers, null);
				}
			}
		}
		return result;
	}

    /**
	 * Find all trackers for a particular project.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/trackers", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> getProjectTrackers(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// The kind defaults to Tracker when the request leaves it out, so categories appear only
		// when asked for.
		return findTrackers(request, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted);
    }

	/**
	 * Find the Trackers of a project, which are matching the specified qualifier.
	 *
	 * @param projIdOrName id or name of the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/trackers/qualifier/{qualifier:.+}", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> findProjectTrackers(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName, @PathVariable("qualifier") String qualifier) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The project lookup goes through the project controller, so an unknown id or name fails
		// there; the null check below is not needed.
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return trackerManager.findTrackers(user, project.getId(), qualifier);
    }

	@RequestMapping(value = "/project/{projIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> getProjectTrackersWithPermission(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		// Unlike the user-wide permission endpoints, this one returns a flat list for a single
		// project, so no grouping by project is done.
		return findTrackersWhereUserHasPermission(request, null, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission);
    }

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public TrackerDto getProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName) {
		final TrackerDto tracker = findTracker(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), null, trackerIdOrName);

		// The lookup only accepts Tracker and Category kinds, so other kinds such as branches or
		// repositories are answered as not found here, and the path reported comes from the raw
		// path values.
		if (tracker == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/tracker/" + trackerIdOrName);
		}

		return tracker;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerDto cloneProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestView("TrackerDetails") TrackerDto tracker
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The template is looked up before anything is created, so an unknown source tracker fails
		// with not found and nothing is created.
		TrackerDto template = getProjectTracker(request, projIdOrName, trackerIdOrName);

		// A missing request body leaves the tracker null; the template id is then not set and the
		// null is passed on to the manager unchanged.
		if (tracker != null) {
			tracker.setTemplateId(template.getId());
		}

		// The manager may reject the new tracker for missing rights, a vetoed change or a name
		// already used; those exceptions leave this method, so the 201 status only applies when
		// creation succeeds.
		trackerManager.create(user, tracker, request);

		return tracker;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = getProjectTracker(request, projIdOrName, trackerIdOrName);
		// The tracker is deleted by the id found through the lookup, so a name in the path is
		// resolved before the manager runs its access check.
		trackerManager.remove(user, tracker.getId(), request);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto,Set<TrackerPermission>>> getProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		return getTrackerPermissions(ControllerUtils.getCurrentUser(request), getProjectTracker(request, projIdOrName, trackerIdOrName)).entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto,Set<TrackerPermission>>> getProjectTrackerRolesPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		// This is an alias path that gives the same result as the permissions endpoint.
		return getProjectTrackerPermissions(request,projIdOrName,trackerIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName
	) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = getProjectTracker(request, projIdOrName, trackerIdOrName);

		final RoleDto role = projectController.getRole(request, roleIdOrName);
		// The permission map covers every role on the tracker, and a role without an entry gets
		// the immutable empty set, never null.
		Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);

		// The unchecked raw EMPTY_SET is what the class-level suppression covers.
		return (result != null) ? result : Collections.EMPTY_SET;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@RequestView Set<TrackerPermission> permissions
	) throws AccessRightsException {
		// The tracker is resolved first, so a bad project or tracker reports not found before the
		// role name is even looked at.
		setTrackerRolePermissions(request, getProjectTracker(request, projIdOrName, trackerIdOrName), roleIdOrName, permissions);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName
	) throws AccessRightsException {
		// Deleting means setting the empty set, so a role's tracker permissions are cleared
		// through the same path as an update.
		setProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName, Collections.EMPTY_SET);
	}

	/**
	 * Gets the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		// The role-first paths only reorder path variables and delegate, so both URL forms behave
		// the same.
		return getProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName);
	}

	/**
	 * Sets the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestView Set<TrackerPermission> permissions
	) throws AccessRightsException {
		setProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName, permissions);
	}

	/**
	 * Removes the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		deleteProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectTrackerUserPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("userIdOrName") String userIdOrName
	) throws AccessRightsException {
		// Permissions are worked out for the named user, which may differ from the caller; the
		// helper decides how that user is resolved.
		return getUserPermissionsForTracker(request, userIdOrName, getProjectTracker(request, projIdOrName, trackerIdOrName));
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		return getProjectTrackerUserPermissions(request, projIdOrName, trackerIdOrName, userIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getProjectTrackerViews(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) {
		return getTrackerViews(ControllerUtils.getCurrentUser(request), getProjectTracker(request, projIdOrName, trackerIdOrName));
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getProjectTrackerView(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName
	) {
		// The tracker is resolved before the view, so the view's id or name is only matched within
		// that tracker.
		return   getTrackerView(request, getProjectTracker(request, projIdOrName, trackerIdOrName), viewIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectTrackerView(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName
	) {
		return getTrackerViewLayout(request, getProjectTracker(request, projIdOrName, trackerIdOrName), viewIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectTrackerLayout(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) {
		return getTrackerLayout(request, getProjectTracker(request, projIdOrName, trackerIdOrName));
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getProjectTrackerField(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("fieldIdOrName") String fieldIdOrName
	) {
		// The field id or name is matched against this tracker's layout, and the pattern in the
		// path keeps any dots inside it.
		return getTrackerField(request, getProjectTracker(request, projIdOrName, trackerIdOrName), fieldIdOrName);
	}

	/**
	 * Collecting all trackers where the User has issue_view or issue_view_not_own permission and group them by project
	 */
	@RequestMapping(value = "/user/{userIdOrName}/trackers", method = RequestMethod.GET)
	@ResponseView("ProjectTrackersOverview")
	public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWhereUserHasAccess(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// This does the same as the current-user listing, but for the named user.
		return groupByProject(findTrackersWhereUserHasPermission(request, userIdOrName, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectTrackersOverview")
	public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWhereUserHasPermission(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// An unknown permission id or name is rejected by the helper before any tracker is loaded.
		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		return groupByProject(findTrackersWhereUserHasPermission(request, userIdOrName, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission)).entrySet();
	}

	/**
	 * Obtain a list of {@link TrackerDto}'s for the project: {@code projectId} identified by {@code projIdOrName} to
	 * which the current user identified by {@code userIdOrName} has read access to. This set will contain either
	 * trackers and/or categories depending on the kind of {@link TrackerTypeDto} which has been specified using the
	 * {@code kind} attribute. If this is omitted the default is trackers only.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param projIdOrName Specifies the project.
	 * @param kind Attribute which specifies which kind of {@link TrackerTypeDto}'s we are looking for.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of visible {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/trackers", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> findProjectTrackersWhereUserHasAccess(
		HttpServletRequest request,
		@PathVariable("userIdOrName") String userIdOrName,
		@PathVariable("projIdOrName") String projIdOrName,
		@RequestParam(value = "kind", required = false) String kind,
		@RequestParam(value = "type", required = false) String type,
		@RequestParam(value = "hidden", required = false) Boolean hidden,
		@RequestParam(value = "deleted", required = false) Boolean deleted) {
		
		// Read access counts when the user holds either of the two view permissions, seeing all
		// items or seeing only items not their own. The kind defaults to trackers only when the
		// kind parameter is missing.
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
	}

	/**
	 * Obtain a list of {@link TrackerDto}'s for the project: {@code projectId} identified by {@code projIdOrName} to
	 * which the current user identified by {@code userIdOrName} has the specified permission.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param projIdOrName Specifies the project.
	 * @param permissionIdOrName Specifies the required permission.
	 * @return A list of {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> findProjectTrackersWhereUserHasPermission(
		HttpServletRequest request,
		@PathVariable("userIdOrName") String userIdOrName,
		@PathVariable("projIdOrName") String projIdOrName,
		@PathVariable("permissionIdOrName") String permissionIdOrName,
		@RequestParam(value = "kind", required = false) String kind,
		@RequestParam(value = "type", required = false) String type,
		@RequestParam(value = "hidden", required = false) Boolean hidden,
		@RequestParam(value = "deleted", required = false) Boolean deleted) {
		
		// The permission is resolved before the search, so an unknown permission id or name fails
		// the request instead of returning an empty list.
		TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// Unlike the read-access variant, only this single permission qualifies. No alternative
		// permission is accepted in its place.
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, requiredPermission);
	}

	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerDto} schema.
	 */
	@RequestMapping(value = "/category/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") Class<TrackerDto> describeCategory(HttpServletRequest request) {
		// The class object is returned so that the response view renders the DTO's schema rather
		// than an instance.
		return TrackerDto.class;
	}

	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerTypeDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerTypeDto} schema.
	 */
	@RequestMapping(value = "/category/type/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") Class<TrackerTypeDto> describeCategoryType(HttpServletRequest request) {
		// The class object is returned so that the type's schema is rendered, not the data of any
		// type.
		return TrackerTypeDto.class;
	}

	/**
	 * Obtain a list of {@link TrackerTypeDto}'s for the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A list of category types.
	 */
	@RequestMapping(value = "/category/types", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") List<TrackerTypeDto> getCategoryTypes(HttpServletRequest request) {
		// Passing TRUE selects the category types, which keeps this list in line with the Category
		// kind used by getCategoryTypeDto.
		return trackerManager.findTrackerTypes(Boolean.TRUE);
	}

	/**
	 * Obtain the {@link TrackerTypeDto} identified by {@code categoryTypeIdOrName} belonging to the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryTypeIdOrName Specifies the requested {@link TrackerTypeDto}.
	 * @return The requested {@link TrackerTypeDto}. If the category type is not found then the server returns an
	 * HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/type/{categoryTypeIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") TrackerTypeDto getCategoryTypeDto(HttpServletRequest request, @PathVariable("categoryTypeIdOrName") String categoryTypeIdOrName) {
		// Only types of kind Category can match. A tracker type with the same name or id is not
		// returned.
		final TrackerTypeDto trackerTypeDto = findTrackerTypeDto(request, categoryTypeIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category));
		// A null result means no category type matched. It is reported as a 404 carrying the
		// requested path.
		if (trackerTypeDto == null) {
			throw new ResourceNotFoundException("/category/type/" + categoryTypeIdOrName);
		}
		return trackerTypeDto;
	}

	/**
	 * Obtain a set of possible {@link TrackerPermission}'s.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A set of possible {@link TrackerPermission}'s.
	 */
	@RequestMapping(value = "/category/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryPermissions(HttpServletRequest request) {
		// This lists every value of TrackerPermission, including the two view permissions used by
		// the read-access searches.
		return EnumSet.allOf(TrackerPermission.class);
	}

	/**
	 * Obtain the {@link TrackerPermission} identified by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param permissionIdOrName Specifies the requested {@link TrackerPermission}.
	 * @return The requested {@link TrackerPermission}.
	 */
	@RequestMapping(value = "/category/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView TrackerPermission getCategoryPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		// An unknown permission id or name fails here the same way it does in the
		// permission-filtered searches.
		return getTrackerPermission(request, permissionIdOrName);
	}

	/**
	 * Create a new category entity specified by {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation.
	 * If the category entity is successfully created, then the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is <code>null</code> or not a category.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto createCategory(
			HttpServletRequest request,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		// A null body and a body not flagged as a category are rejected alike, before any write is
		// attempted.
		if (category == null || !category.isCategory()) {
			throw new IllegalArgumentException("Invalid category type");
		}

		// After the check, creation follows the ordinary tracker path, so the same permission and
		// name-conflict rules apply.
		return createTracker(request, category);
	}

	/**
	 * Create a new category entity by copying settings from the category: {@code templateId} and settings from the {@link TrackerDto} specified by {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param templateId ID of the category which will be used as a template for the new category.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation. If the category entity is successfully created, then
	 * the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is invalid.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category/{templateId}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto cloneCategory(
			HttpServletRequest request,
			@PathVariable("templateId") final Integer templateId,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The template must be an existing category. getCategory throws ResourceNotFoundException
		// for an unknown id or a plain tracker, so the clone never starts from a wrong source.
		final TrackerDto template = getCategory(request, templateId);
		// The template link is only set when a body was sent. With no body, a null is passed to
		// the manager unchanged.
		if (category != null) {
			// Only the template's id is copied here. Everything else in the body, such as name and
			// project, comes from the client, and the manager reads the template settings from
			// this id.
			category.setTemplateId(template.getId());
		}
		// The manager fills the passed DTO in place, and that same object is returned as the
		// created resource with status 201.
		trackerManager.create(user, category, request);
		return category;
	}

	/**
	 * Update an existing category entity by storing the properties of {@code category} into the database.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param category Specifies the updated category entity.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is not a category.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category", method = RequestMethod.PUT)
	public @ResponseView void updateCategory(
			HttpServletRequest request,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The stored entity is loaded first, so an id that does not exist or that names a plain
		// tracker ends the request as "not found" before the body's own kind is checked or
		// anything is written.
		getCategory(request, category.getId());
		// The body itself must also be flagged as a category. A stored category cannot be turned
		// into a plain tracker through this endpoint, because the update is refused before the
		// manager sees it.
		if (category == null || !category.isCategory()) {
			throw new IllegalArgumentException("Invalid category type");
		}
		trackerManager.update(user, category, request);
	}

	/**
	 * Delete the category entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity to delete.
	 * @throws AccessRightsException Error if the user does not have permission to delete the {@link TrackerDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 */
	@RequestMapping(value = "/category/{categoryId}", method = RequestMethod.DELETE)
	public @ResponseView void deleteCategory(
		HttpServletRequest request,
		@PathVariable("categoryId") Integer categoryId
	) throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Deleting first loads the category, so a plain tracker cannot be removed through the
		// category URL. The id passed on is the stored one.
		final TrackerDto category = getCategory(request, categoryId);
		trackerManager.remove(user, category.getId(), request);
	}

	/**
	 * Obtain the {@link TrackerDto} identified by {@code categoryId} belonging to the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the requested category entity.
	 * @return The requested {@link TrackerDto}.
	 * If the tracker is not a category then the server returns an HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/{categoryId}", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") TrackerDto getCategory(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// getTracker resolves the id first. The check below then narrows the result to categories
		// only.
		final TrackerDto category = getTracker(request, categoryId);
		// A plain tracker id is reported as "not found" under the category path rather than as a
		// type error. Every category endpoint that calls this method inherits that rule.
		if (!category.isCategory()) {
			throw new ResourceNotFoundException("/category/" + categoryId);
		}
		return category;
	}

	/**
	 * Obtain all {@link TrackerPermission}'s defined for {@link TrackerDto} entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getCategoryPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Permissions are read only after the id is confirmed to be a category.
		final TrackerDto category = getCategory(request, categoryId);
		// The map is exposed as its entry set so each role and its permission set serialize as one
		// pair.
		return getTrackerPermissions(user, category).entrySet();
	}

	/**
	 * Obtain all role/permission associations defined for {@link TrackerDto} entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/roles/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getCategoryRolesPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is an alias URL with the same behaviour and result as getCategoryPermissions.
		return getCategoryPermissions(request, categoryId);
	}

	/**
	 * Obtain all {@link TrackerPermission}'s defined for category entity identified by {@code categoryId} which are
	 * available to the role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @return The JSON representation of the associated role/permission objects.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto category = getCategory(request, categoryId);
		// The role is resolved through ProjectController, so an unknown role id or name fails the
		// same way it does on the project endpoints.
		final RoleDto role = projectController.getRole(request, roleIdOrName);
		// The role-to-permissions map may have no entry for this role, for example when the role
		// has never been granted anything on the category. A missing entry is reported as an empty
		// set rather than null, so clients always get a JSON array.
		Set<TrackerPermission> result = getTrackerPermissions(user, category).get(role);
		return result != null ? result : Collections.<TrackerPermission>emptySet();
	}

	/**
	 * Update the {@code permissions} to only those explicitly specified in {@code permissions} which are available to
	 * role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param permissions Specifies the new permission settings for the role for the category.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	public @ResponseView void setCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		// The category check runs before the role and permissions are handled. A plain tracker id
		// therefore gives a 404 instead of changing tracker permissions through the category URL.
		setTrackerRolePermissions(request, getCategory(request, categoryId), roleIdOrName, permissions);
	}

	/**
	 * Delete all permissions which are specified for role: {@code roleIdOrName} for category: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	public @ResponseView void deleteCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting a role's permissions is expressed as replacing them with the empty set. Any
		// change to how an empty set is stored applies to both the PUT and DELETE endpoints.
		setCategoryRolePermissions(request, categoryId, roleIdOrName, Collections.<TrackerPermission>emptySet());
	}

	/**
	 * Obtain all {@link TrackerPermission}'s defined for category entity identified by {@code categoryId} which are
	 * available to the role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @return The JSON representation of the associated role/permission objects.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// The argument order is swapped to match the delegate. Both URL forms give the same
		// result.
		return getCategoryRolePermissions(request, categoryId, roleIdOrName);
	}

	/**
	 * Update the {@code permissions} to only those explicitly specified in {@code permissions} which are available to
	 * role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @param permissions Specifies the new permission settings for the role for the category.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.PUT)
	public @ResponseView void setRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		// This is the role-first URL form of the same update.
		setCategoryRolePermissions(request, categoryId, roleIdOrName, permissions);
	}

	/**
	 * Delete all permissions which are specified for role: {@code roleIdOrName} for category: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.DELETE)
	public @ResponseView void deleteRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is the role-first URL form of the same removal, ending with an empty permission
		// set.
		deleteCategoryRolePermissions(request, categoryId, roleIdOrName);
	}

	/**
	 * Obtain a set of {@link TrackerPermission}'s which the user specified by {@code userIdOrName} has for the category
	 * specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the {@link TrackerDto}.
	 * @param userIdOrName Specifies the user.
	 * @return A set of {@link TrackerPermission}'s the user has for the category.
	 * @throws AccessRightsException Error if the user does not have permission to read the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryUserPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		// The category is validated before the user's permissions are computed for it.
		return getUserPermissionsForTracker(request, userIdOrName, getCategory(request, categoryId));
	}

	/**
	 * Obtain a set of {@link TrackerPermission}'s which the user specified by {@code userIdOrName} has for the category
	 * specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param categoryId Specifies the {@link TrackerDto}.
	 * @return A set of {@link TrackerPermission}'s the user has for the category.
	 * @throws AccessRightsException Error if the user does not have permission to read the category permissions.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getUserCategoryPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is the user-first URL form of getCategoryUserPermissions.
		return getCategoryUserPermissions(request, categoryId, userIdOrName);
	}

	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerViewDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerViewDto} schema.
	 */
	@RequestMapping(value = "/category/view/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerViewDetails") Class<TrackerViewDto> describeCategoryViews(HttpServletRequest request) {
		// The class object is returned so that the view schema is rendered, not the data of any
		// view.
		return TrackerViewDto.class;
	}

	/**
	 * Obtain the list of {@link TrackerViewDto}'s associated with the category specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @return A list of {@link TrackerViewDto}'s.
	 */
	@RequestMapping(value = "/category/{categoryId}/views", method = RequestMethod.GET)
	public @ResponseView("TrackerViewOverview") List<? extends NamedDto> getCategoryViews(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// The views are listed for the current user, so what is returned can differ between users.
		return getTrackerViews(ControllerUtils.getCurrentUser(request), getCategory(request, categoryId));
	}

	/**
	 * Obtain the view: {@code viewIdOrName} of the {@link TrackerDto}: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param viewIdOrName Specifies the {@link TrackerViewDto}.
	 * @return The requested {@link TrackerViewDto}.
	 */
	@RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerViewDetails") TrackerViewDto getCategoryView(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("viewIdOrName") String viewIdOrName) {
		// The view id or name is resolved within the validated category only.
		return getTrackerView(request, getCategory(request, categoryId), viewIdOrName);
	}

	/**
	 * Obtain the {@link TrackerLayoutDto} associated with the {@link TrackerDto} identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param viewIdOrName Specifies the view for which the layout will be requested.
	 * @return A JSON object which specifies the {@link TrackerLayoutDto} of the category for the view.
	 */
	@RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutDto describeCategoryView(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("viewIdOrName") String viewIdOrName) {
		// The layout is resolved for one view of the validated category.
		return getTrackerViewLayout(request, getCategory(request, categoryId), viewIdOrName);
	}

	/**
	 * Obtain the {@link TrackerLayoutDto} associated with the {@link TrackerDto} identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @return The obtained {@link TrackerLayoutDto}.
	 */
	@RequestMapping(value = "/category/{categoryId}/schema", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutDto describeCategoryLayout(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// This is the layout of the category as a whole, independent of any view.
		return getTrackerLayout(request, getCategory(request, categoryId));
	}

	/**
	 * Obtain the {@link TrackerLayoutLabelDto} from the category specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param fieldIdOrName Specifies the {@link TrackerLayoutLabelDto}.
	 * @return The requested {@link TrackerLayoutLabelDto}. If the category is not found then the server returns an HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/{categoryId}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutLabelDto getCategoryField(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("fieldIdOrName") String fieldIdOrName) {
		// The field id or name is looked up only within the validated category.
		return getTrackerField(request, getCategory(request, categoryId), fieldIdOrName);
	}

	/**
	 * Transform the wiki markup specified in this request to HTML using this category as the working context.
	 *
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param markup Wiki markup to transform to HTML.
	 * @return HTML.
	 */
	@RequestMapping(
		value = "/category/{categoryId}/wiki2html", method = RequestMethod.POST,
		produces = "text/html; charset=UTF-8"
	)
	public @ResponseBody String transformCategoryWikiToHtml(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @RequestBody String markup) {
		// The category is the working context for resolving the wiki markup. The HTML is returned
		// as a raw UTF-8 body, not as JSON.
		return transformToHtml(request, getCategory(request, categoryId), markup);
	}

	/**
	 * Obtain the categories, grouped by project, to which the current user has read access to.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return The visible {@link TrackerDto}'s per project.
	 */
	@RequestMapping(value = "/categories", method = RequestMethod.GET)
	public @ResponseView("ProjectTrackersOverview") Set<Map.Entry<ProjectDto, List<TrackerDto>>> findCategories(
			HttpServletRequest request,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		// User and project are passed as null, so the search covers every project the current user
		// can see. The flat result is then grouped into one entry per project.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
	}

	/**
	 * Obtain the categories, grouped by project, for which the current user has expressly the {@link TrackerPermission} defined by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param permissionIdOrName Specifies the required permission.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return The {@link TrackerDto}'s per project.
	 */
	@RequestMapping(value = "/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("ProjectTrackersOverview") Set<Map.Entry<ProjectDto, List<TrackerDto>>> findCategoriesWithPermission(
			HttpServletRequest request,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		final TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// This uses the same project-wide search as findCategories, but limited to holders of the
		// one named permission and to category kinds only.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, requiredPermission)).entrySet();
	}

	/**
	 * Obtain the list of category entities belonging to the project: {@code projectId} identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of {@link TrackerDto} entries.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/categories", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> getProjectCMDB(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		// This lists the project's categories without a per-user permission filter in this method.
		// Any visibility rules are left to findTrackers.
		return findTrackers(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted);
	}

	/**
	 * Obtain a list of category {@link TrackerDto}'s for the project identified by {@code projIdOrName} for which the
	 * current user has the permission identified by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param permissionIdOrName Specifies the required permission.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> getProjectCategoriesWithPermission(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "hidden", required = false) Boolean hidden, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		final TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// The user is passed as null, so the search is done for the current user even though the
		// URL names no user. The scope is limited to the one project.
		return findTrackersWhereUserHasPermission(request, null, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, requiredPermission);
	}

	/**
	 * Obtain the category entity identified by {@code categoryIdOrName} belonging to the project identified by the {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 * @return The requested {@link TrackerDto} entity. If the category can not be found then the server returns an HTTP 404 "Not Found" error.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") TrackerDto getProjectCategory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		// The tracker type is passed as null, so any category type matches. Only the kind set
		// restricts the search to categories.
		final TrackerDto category = findTracker(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), null, categoryIdOrName);
		// A name that matches only a plain tracker, or nothing at all, gives null here and is
		// reported as a 404 with the request path.
		if (category == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/category/" + categoryIdOrName);
		}
		return category;
	}

	/**
	 * Create a new category entity by copying the category identified by {@code categoryIdOrName} of the project identified by {@code projIdOrName} and the settings from {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project identifier.
	 * @param categoryIdOrName Specifies the {@link TrackerDto} to clone.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation.
	 * If the category entity is successfully created, then the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is invalid.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto cloneProjectCategory(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("categoryIdOrName") String categoryIdOrName,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		// The template is looked up inside the given project by id or name. A category from
		// another project, or a plain tracker, gives a 404 before anything is created.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto template = getProjectCategory(request, projIdOrName, categoryIdOrName);
		// This follows the same rule as cloneCategory: the template id is attached only when a
		// body was sent.
		if (category != null) {
			category.setTemplateId(template.getId());
		}
		// The created DTO is the request body object, filled by the manager. Neither the response
		// nor the status come from a separate lookup.
		trackerManager.create(user, category, request);
		return category;
	}

	/**
	 * Delete the category entity identified by {@code categoryIdOrName} belonging to the project identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName:.+}", method = RequestMethod.DELETE)
	public @ResponseView void deleteProjectCategory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The project and the name or id are resolved first. Removal then uses only the resolved
		// entity's numeric id.
		final TrackerDto category = getProjectCategory(request, projIdOrName, categoryIdOrName);
		trackerManager.remove(user, category.getId(), request);
	}

	/**
	 * Obtain all {@link TrackerPermission}'s defined for the category identified by {@code categoryIdOrName} belonging to the project identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getProjectCategoryPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		// The project-scoped category is resolved first. The permissions map is then returned as
		// role and permission-set pairs.
		return getTrackerPermissions(ControllerUtils.getCurrentUser(request), getProjectCategory(request, projIdOrName, categoryIdOrName)).entrySet();
	}

	/**
	 * Get project categories permissions sets
	 * .../project/10/category/10/roles/permissions
	 * .../project/testproject/category/30/roles/permissions
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Entry<RoleDto, Set<TrackerPermission>>> getProjectCategoryRolesPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryPermissions(request, projIdOrName, categoryIdOrName);
	}

	/**
	 * Get project category permissions for a given role
	 *
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @param roleIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		RoleDto role = projectController.getRole(request, roleIdOrName);
		// A role with no entry in the tracker's permission map is reported as an empty set rather
		// than null.
		Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);

		return result != null ? result : Collections.<TrackerPermission> emptySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {

		// This updates only the given role's permissions on the category. The permissions of other
		// roles are not part of this call.
		setTrackerRolePermissions(request, getProjectCategory(request, projIdOrName, categoryIdOrName), roleIdOrName, permissions);
	}

	/**
	 * Delete all tracker permission related to a role
	 * 
	 * @param request
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting is done by storing an empty permission set for the role, which removes all of
		// that role's permissions on the category.
		setProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName, Collections.<TrackerPermission> emptySet());
	}

	/**
	 * Get category permissions for a given role
	 *
	 * @param request
	 * @param roleIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName);
	}

	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName, permissions);
	}

	/**
	 * Delete category permissions for a given role
	 * 
	 * @param request
	 * @param roleIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @throws AccessRightsException 
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		deleteProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName);
	}

	/**
	 * Get project category permissions for a given user
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @param userIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectCategoryUserPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		return getUserPermissionsForTracker(request, userIdOrName, getProjectCategory(request, projIdOrName, categoryIdOrName));
	}

	/**
	 * Get user permissions in a category.
	 * 
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserProjectCategoryPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryUserPermissions(request, projIdOrName, categoryIdOrName, userIdOrName);
	}

	/**
	 * Get category views
	 * .../project/10/category/50_1/views
	 * .../project/testproject/category/10/views
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getProjectCategoryViews(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerViews(user, tracker);
	}

	/**
	 * Get category view details by the given id/name
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getProjectCategoryView(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("viewIdOrName") String viewIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerView(request, tracker, viewIdOrName);
	}

	/**
	 * Describe the requested view in detail
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectCategoryView(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("viewIdOrName") String viewIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerViewLayout(request, tracker, viewIdOrName);
	}

	/**
	 * Describe the tracker layout
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectCategoryLayout(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerLayout(request, tracker);
	}

	/**
	 * Describe the requested field in detail
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getProjectCategoryField(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("fieldIdOrName") String fieldIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerField(request, tracker, fieldIdOrName);
	}

	/**
	 * List categories grouped by projects in which the given user has access or view permissions
	 * @param request
	 * @param userIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/categories", method = RequestMethod.GET)
	@ResponseView("ProjectCategoriesOverview")
	public Set<Entry<ProjectDto, List<TrackerDto>>> findCategoriesWhereUserHasAccess(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		// "Access" here means having either issue_view or issue_view_not_own, because the mask
		// accepts either bit.
		List<TrackerDto> filtered = findTrackersWhereUserHasPermission(request, userIdOrName, null, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
		return groupByProject(filtered).entrySet();
	}

	/**
	 * List categories grouped by projects in which the given user has access rights
	 * @param request
	 * @param userIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectCategoriesOverview")
	public Set<Entry<ProjectDto, List<TrackerDto>>> findCategoriesWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		// An unknown permission name is resolved by getTrackerPermission, before any tracker is
		// searched.
		TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);

		List<TrackerDto> filtered = findTrackersWhereUserHasPermission(request, userIdOrName, null, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, permission);
		return groupByProject(filtered).entrySet();
	}

	/**
	 * List categories of the given project in which the given user has access or view permissions
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/categories", method = RequestMethod.GET)
	@ResponseView("TrackerOverview")
	public List<TrackerDto> findProjectCategoriessWhereUserHasAccess(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName , @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
	}

	/**
	 * List categories of the given project in which the given user has access rights
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerOverview")
	public List<TrackerDto> findProjectCategoriesWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);

		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, permission);
	}

	@RequestMapping(value = "/proj/tracker/exportHistoryToWord.spr", method = RequestMethod.GET)
	public void exportHistoryToWord(@RequestParam(value = "trackerId", required = true) Integer trackerId, @RequestParam(value = "revision", required = false) Integer revision, HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		// The download file name comes from the localized message, with the tracker name filled
		// in. If findById returns null, getName throws here, before the try block.
		final String filename = trackerManager.getMessageSource().getMessage("tracker.configuration.history.export.file.name", new Object[] { tracker.getName() }, ControllerUtils.getLocale(request));
		final WikiToDocxExporter exporter = new WikiToDocxExporter(request, new VelocityContext());

		File tempFile = null;
		InputStream in = null;
		try {
			// The placeholders are filled in order with the current project id, the tracker id and
			// the revision. A null revision is formatted as the text "null" in endBaseline.
			final String plugin = "[{TrackerHistoryAuditTrailPlugin projectId='%d' trackerId='%d' showFieldChanges='true' showWorkflowChanges='true'showBaselineEntries='true' showHiddenTrackers='true' showTransitionDiagrams='true' showPermissions='true' endBaseline='%d'}]";

			WikiPageDto content = new WikiPageDto();
			content.setDescription(String.format(plugin, ControllerUtils.getCurrentProject(request).getId(), tracker.getId(), revision));

			ArtifactRevision<WikiPageDto> artifact = new ArtifactRevision<>();
			artifact.setDto(content);

			// The exporter writes the single rendered page to a temporary file. Its length is sent
			// as the content length of the download.
			tempFile = exporter.export(null, Lists.newArrayList(artifact));
			in = new FileInputStream(tempFile);
			DownloadUtils.downloadBinaryContent(request, response, filename, tempFile.length(), "application/msword", in, true);
		} catch (Exception ex) {
			logger.warn("Failed to export tracker configuration history", ex);
		} finally {
			IOUtils.closeQuietly(in);
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * This parses a comma-separated list of kind names case-insensitively, for example "category"
	 * becomes Category. Unknown names are dropped silently. When nothing valid remains, the result
	 * is the default kind, or an empty set if dflt is null.
	 */
	protected EnumSet<Kind> getTrackerKind(HttpServletRequest request, String names, Kind dflt) {
		EnumSet<Kind> result = EnumSet.noneOf(Kind.class);
		if (StringUtils.isNotBlank(names)) {
			for (StringTokenizer parser = new StringTokenizer(names, ","); parser.hasMoreTokens();) {
				String name = StringUtils.trimToNull(parser.nextToken());
				if (name == null) {
					continue;
				}
				try {
					// Kind.valueOf is given the capitalized, lower-cased name, so "CATEGORY" and
					// "category" both resolve. valueOf throws on names that are not constants, and
					// those names are skipped.
					result.add(Kind.valueOf(StringUtils.capitalize(name.toLowerCase())));
				} catch (Throwable ignored) {
					// skip
				}
			}
		}
		if (result.isEmpty() && dflt != null) {
			result.add(dflt);
		}
		return result;
	}

	protected TrackerTypeDto findTrackerTypeDto(HttpServletRequest request, String typeIdOrName, EnumSet<Kind> kind) {
		// First the value is tried as a type id or exact name. Only when that fails is it matched
		// case-insensitively against the plain, localized singular and localized plural type
		// names. The first matching type wins.
		TrackerTypeDto type = TrackerTypeDto.valueOf(typeIdOrName);
		// The trimmed value is assigned back into the parameter, so the name loop compares trimmed
		// text. A blank value skips the name loop and leaves type null.
		if (type == null && (typeIdOrName = StringUtils.trimToNull(typeIdOrName)) != null) {
			for (TrackerTypeDto check : TrackerTypeDto.TYPES) {
				String localName = trackerManager.getText(request.getLocale(), "tracker.type." + check.getName(), check.getName());
				// When no translation exists, the plural falls back to the name plus "s", so "Bug"
				// is also matched by "Bugs".
				String localPlural = trackerManager.getText(request.getLocale(), "tracker.type." + check.getName() + ".plural", check.getName() + "s");
				if (StringUtils.equalsIgnoreCase(typeIdOrName, check.getName()) || StringUtils.equalsIgnoreCase(typeIdOrName, localName) || StringUtils.equalsIgnoreCase(typeIdOrName, localPlural)) {
					type = check;
					break;
				}
			}
		}
		// A type that is found but not of one of the allowed kinds is treated as not found, so
		// callers see it the same way as an unknown name.
		if (type != null && kind != null && !type.isA(kind)) {
			type = null;
		}
		return type;
	}

	/**
	 * Find internationalized Tracker type ids from comma separated language dependent type name
	 *
	 * @param request
	 * @param kind
	 * @param types
	 * @return
	 */
	public Set<Integer> findTrackerTypeIds(HttpServletRequest request, EnumSet<Kind> kind, String types) {
		// This returns null when types is blank and kind is null, meaning no type filter. A blank
		// types value with a kind given returns every type id of that kind.
		Set<Integer> typeIds = null;
		if (StringUtils.isNotBlank(types)) {
			typeIds = new TreeSet<Integer>();
			for (StringTokenizer parser = new StringTokenizer(types, ","); parser.hasMoreTokens();) {
				// An empty token such as the one in "Bug,,Task" trims to an empty string.
				// findTrackerTypeDto then gives null for it, and the whole request fails as not
				// found.
				String name = parser.nextToken().trim();

				TrackerTypeDto type = findTrackerTypeDto(request, name, kind);
				if (type == null) {
					// One unknown or disallowed name fails the whole list rather than being
					// skipped.
					throw new ResourceNotFoundException("/tracker/type/" + name);
				}
				typeIds.add(type.getId());
			}
		}
		else if (kind != null) {
			typeIds = TrackerTypeDto.grabIds(kind);
		}
		return typeIds;
	}

	/**
	 * Find trackers in a project
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param kind
	 * @param types
	 * @param includeHidden
	 * @param includeDeleted
	 * @return
	 */
	public List<TrackerDto> findTrackers(HttpServletRequest request, String projIdOrName, EnumSet<Kind> kind, String types, Boolean includeHidden, Boolean includeDeleted) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);
		Set<Integer> typeIds = findTrackerTypeIds(request, kind, types);

		EntityCache cache = EntityCache.getInstance(user);
		// Deleted trackers are only visible while the IgnoreDeletedFlag option is set on the cache
		// for the user. The previous options are kept here so that the finally block can put them
		// back. When deletion is not requested, options stays null and no option is changed before
		// the query.
		final EnumSet<Option> options = Boolean.TRUE.equals(includeDeleted) ? cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true) : null;
		try {
			// The same rule applies as above: includeHidden true passes null, which turns off the
			// visible-only filter.
			return trackerManager.findByProject(user, project, typeIds, Boolean.TRUE.equals(includeHidden) ? null : Boolean.TRUE, null);
		}
		finally {
			// This restore has to run even when the lookup throws. Otherwise later lookups through
			// the same cache would also see deleted trackers. When options is null, the previous
			// options are passed back as null.
			cache.setOptions(EntityCache.TRACKER_TYPE, options);
		}
	}

	/**
	 * Find trackers in which the given user has the wanted permissions
	 * 
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @param kind
	 * @param types
	 * @param includeHidden
	 * @param includeDeleted
	 * @param permissions
	 * @return
	 */
	protected List<TrackerDto> findTrackersWhereUserHasPermission(HttpServletRequest request, String userIdOrName, String projIdOrName, EnumSet<Kind> kind, String types, Boolean includeHidden, Boolean includeDeleted, TrackerPermission... permissions) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The subject is the user whose permissions are checked, and it may differ from the
		// caller. The cache is still keyed by the calling user. When no user is named, the caller
		// checks their own permissions.
		UserDto subject = userIdOrName != null ? usersAndGroupsController.getUser(request, userIdOrName) : user;
		ProjectDto project = projIdOrName != null ? projectController.getProject(request, projIdOrName) : null;
		Set<Integer> typeIds = findTrackerTypeIds(request, kind, types);


		// The requested permissions are OR-ed into one bit mask, for example issue_view plus
		// issue_view_not_own gives both bits. With no permissions given, access stays 0.
		int access = 0;
		for (TrackerPermission permission : permissions) {
			access |= permission.bit();
		}

		EntityCache cache = EntityCache.getInstance(user);
		// This uses the same save-and-restore of the cache options as findTrackers. The tracker
		// ids are resolved into DTOs inside the try block, so the cache load also sees the
		// temporary option.
		final EnumSet<Option> options = Boolean.TRUE.equals(includeDeleted) ? cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true) : null;
		try {
			// Hidden trackers are excluded by passing TRUE for the visibility filter. Passing null
			// drops that filter, so both hidden and visible trackers are returned. Leaving the
			// project null searches across all projects.
			return cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerManager.findTrackerIdsWhereUserHasAccess(subject, project != null ? project.getId() : null, typeIds, Boolean.TRUE.equals(includeHidden) ? null : Boolean.TRUE, null, access));
		}
		finally {
			// The options are restored in finally so that the IgnoreDeletedFlag setting does not
			// outlive this request's lookup.
			cache.setOptions(EntityCache.TRACKER_TYPE, options);
		}
	}

	/**
	 * Groups trackers under their project, keeping projects in the order the TreeMap sorts them,
	 * so ProjectDto must be comparable. Trackers that are null or have no project are dropped.
	 * With null or empty input the shared immutable empty map is returned, so callers must not add
	 * to the result.
	 */
	protected Map<ProjectDto, List<TrackerDto>> groupByProject(Collection<? extends TrackerDto> trackers) {
		// create a TreeMap to make it ordered by projects
		Map<ProjectDto, List<TrackerDto>> result = Collections.<ProjectDto, List<TrackerDto>> emptyMap();

		// The TreeMap is only created when there is at least one tracker to place.
		if (trackers != null && trackers.size() > 0) {
			result = new TreeMap<>();

			for (TrackerDto tracker : trackers) {
				if (tracker != null && tracker.getProject() != null) {
					// The first tracker seen for a project creates its list. Later trackers of
					// that project are appended in input order.
					List<TrackerDto> project = result.get(tracker.getProject());

					if (project == null) {
						result.put(tracker.getProject(), (project = new ArrayList<TrackerDto>()));
					}

					project.add(tracker);
				}
			}
		}

		return result;
	}

	/**
	 * Resolves a tracker by numeric ID or by name. A blank or null idOrName returns null without
	 * searching. If the whole string parses as an integer it is matched only against IDs, never
	 * against names. Otherwise it matches the stored name or the localized name, ignoring case.
	 * The first match in findTrackers order wins.
	 */
	protected TrackerDto findTracker(HttpServletRequest request, String projIdOrName, EnumSet<TrackerTypeDto.Kind> kind, String type, String idOrName) {
		// null empty strings if any
		if ((idOrName = StringUtils.trimToNull(idOrName)) != null) {
			Integer trackerId = null;

			try {
				// Any parse failure leaves trackerId null, which switches the loop to name
				// matching.
				trackerId = Integer.valueOf(idOrName);
			}
			catch (Throwable ex) {
				trackerId = null;
			}

			for (TrackerDto tracker : findTrackers(request, projIdOrName, kind, type, Boolean.TRUE, null)) {
				if (trackerId != null) {
					if (trackerId.equals(tracker.getId())) {
						return tracker;
					}
				}
				else if (StringUtils.equalsIgnoreCase(idOrName, tracker.getName()) || StringUtils.equalsIgnoreCase(idOrName, trackerManager.getName(request.getLocale(), tracker))) {
					return tracker;
				}
			}
		}

		return null;
	}

	protected Map<RoleDto, Set<TrackerPermission>> getTrackerPermissions(UserDto user, TrackerDto tracker) throws AccessRightsException {
		// The tracker returned by the admin check replaces the argument, and that result is used
		// from here on.
		tracker = trackerManager.isUserAdministrator(user, tracker);

		Map<RoleDto, Set<TrackerPermission>> result = Collections.<RoleDto, Set<TrackerPermission>> emptyMap();
		// Every role defined in the tracker's project gets an entry, so roles without an explicit
		// permission still appear, with an empty set.
		List<RoleDto> roles = projectManager.getDefinedRoles(tracker.getProject().getId());

		if (roles != null && roles.size() > 0) {
			Map<Integer, RoleDto> roleMap = PersistenceUtils.createLookupMap(roles);
			// A LinkedHashMap keeps the roles in the order getDefinedRoles returned them.
			result = new LinkedHashMap<RoleDto, Set<TrackerPermission>>(roles.size());

			// default role permissions
			for (RoleDto role : roles) {
				result.put(role, Collections.<TrackerPermission> emptySet());
			}

			List<AccessPermissionDto> accessPermissions = artifactManager.getAccessPermissions(tracker.getId());

			if (accessPermissions != null && accessPermissions.size() > 0) {
				for (AccessPermissionDto accessPerm : accessPermissions) {
					// Access entries whose role is not defined in the project are skipped.
					RoleDto role = roleMap.get(accessPerm.getRoleId());

					if (role != null) {
						// If several entries name the same role, the last one replaces the earlier
						// sets.
						result.put(role, EnumSetHandler.decode(TrackerPermission.class, accessPerm.getAccess()));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Replaces the stored permissions of one role on the tracker and leaves the other roles'
	 * entries unchanged. An empty permission set removes that role's entry entirely.
	 */
	protected void setTrackerRolePermissions(HttpServletRequest request, TrackerDto tracker, String roleIdOrName, Set<TrackerPermission> permissions) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectRole projectRole = projectController.getProjectRole(request, tracker.getProject().getId().toString(), roleIdOrName);

		// check tracker admin permission
		trackerManager.isUserAdministrator(user, tracker);

		// The encoded set is narrowed to int, so encoded values above the int range would not be
		// kept intact.
		AccessPermissionDto newPermission = new AccessPermissionDto(projectRole.getType(), (int) EnumSetHandler.encode(permissions));

		// If the tracker has no entries and the new access is zero, this empty list is stored and
		// nothing is granted.
		List<AccessPermissionDto> newPermissions = Collections.<AccessPermissionDto> emptyList();
		List<AccessPermissionDto> accessPermissions = artifactManager.getAccessPermissions(tracker.getId());

		if (accessPermissions != null && accessPermissions.size() > 0) {
			newPermissions = new ArrayList<AccessPermissionDto>(accessPermissions.size() + 1);

			// The new entry goes first, and only when it grants something. The loop below drops
			// any older entry for the same role, so there is at most one entry per role.
			if (newPermission.getAccess() > 0) {
				newPermissions.add(newPermission);
			}

			for (AccessPermissionDto accessPermission : accessPermissions) {
				if (!newPermission.getRoleId().equals(accessPermission.getRoleId())) {
					newPermissions.add(accessPermission);
				}
			}
		}
		else if (newPermission.getAccess() > 0) {
			// The result is immutable, so setAccessPermissions must not modify the list.
			newPermissions = Collections.<AccessPermissionDto> singletonList(newPermission);
		}

		// The whole list is written back, so any entry left out of newPermissions is removed.
		artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, newPermissions);
	}

	protected Set<TrackerPermission> getUserPermissionsForTracker(HttpServletRequest request, String userIdOrName, TrackerDto tracker) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);

		// Users may read their own permissions. Reading another user's permissions needs tracker
		// admin rights.
		if (!IdentifiableDto.equals(user, subject)) {
			trackerManager.isUserAdministrator(user, tracker);
		}

		// The result is the subject's effective access from their own ACL cache, not the
		// requester's.
		return EnumSetHandler.decode(TrackerPermission.class, EntityCache.getInstance(subject).getAclCache().getAccess(subject, tracker));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<? extends DescribeableDto> getTrackerViews(UserDto user, TrackerDto tracker) {
		// get all views including the predefined table and document layouts
		List<? extends DescribeableDto> result = trackerViewManager.getViewSelection(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, Arrays.asList(new NamedDto[] { TrackerViewDto.TABLE_LAYOUT, TrackerViewDto.DOCUMENT_LAYOUT }));

		// remove null and invalid views
		if (result != null && result.size() > 0) {
			// Removing through the iterator requires the list from getViewSelection to be mutable.
			// Entries without an ID are dropped because callers dereference view.getId().
			for (Iterator<? extends NamedDto> it = result.iterator(); it.hasNext();) {
				NamedDto view = it.next();

				if (view == null || view.getId() == null) {
					it.remove();
				}
			}
		}

		return result;
	}

	/**
	 * Simple tracker view resolver
	 * @param tracker whose view to resolve
	 * @param viewIdOrName can be predefined view ID or configured view ID, or name
	 */
	public TrackerViewDto getTrackerView(HttpServletRequest request, TrackerDto tracker, String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerViewDto result = null;

		try {
			Integer viewId = Integer.valueOf(viewIdOrName);

			// IDs of zero or below denote predefined views such as the table and document layouts.
			// These are built in memory rather than loaded.
			if (viewId.intValue() <= 0) {
				result = TrackerViewManager.createPredefinedTrackerView(user, tracker, viewId);
			}
			else {
				result = trackerViewManager.<TrackerViewDto> findById(user, viewId);
			}
		}
		catch (NumberFormatException ex) {
			// A value that is not numeric is matched against each view's raw name or its localized
			// label, ignoring case. The first matching view wins.
			for (NamedDto view : getTrackerViews(user, tracker)) {
				String localName = trackerViewManager.getText(request, "tracker.view." + view.getName() + ".label", view.getName());

				if (StringUtils.equalsIgnoreCase(view.getName(), viewIdOrName) || StringUtils.equalsIgnoreCase(localName, viewIdOrName)) {
					// The same split between predefined and stored views applies to views found by
					// name.
					if (view.getId().intValue() <= 0) {
						result = TrackerViewManager.createPredefinedTrackerView(user, tracker, view.getId());
					}
					else {
						result = trackerViewManager.<TrackerViewDto> findById(user, view.getId());
					}

					break;
				}
			}
		}

		if (result == null) {
			// The error path names the category or tracker together with the requested view, so a
			// numeric ID that finds nothing also ends here.
			throw new ResourceNotFoundException((tracker.isCategory() ? "/category/" : "/tracker/") + tracker.getId() + "/view/" + viewIdOrName);
		}

		return result;
	}

	protected TrackerLayoutDto getTrackerViewLayout(HttpServletRequest request, TrackerDto tracker, String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerViewDto view = getTrackerView(request, tracker, viewIdOrName);
		List<TrackerLayoutLabelDto> fields = trackerViewManager.getTrackerViewFields(user, request.getLocale(), tracker, view);
		return new TrackerLayoutDto(tracker, fields);
	}

	public TrackerLayoutDto getTrackerLayout(HttpServletRequest request, TrackerDto tracker) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
	}

	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request, TrackerDto tracker, String fieldIdOrName) {
		return getTrackerField(request, tracker, getTrackerLayout(request, tracker), fieldIdOrName);
	}

	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request, TrackerDto tracker, TrackerLayoutDto layout, String fieldIdOrName) {
		TrackerLayoutLabelDto result = null;

		// A null layout or a blank field name skips every lookup and leads to the not-found
		// exception.
		if (layout != null && (fieldIdOrName = StringUtils.trimToNull(fieldIdOrName)) != null) {
			try {
				// A numeric value is treated only as a field ID. If the layout has no such field,
				// result stays null and the method throws.
				result = layout.getField(Integer.valueOf(fieldIdOrName));
			}
			catch (NumberFormatException ex) {
				// Known property names are translated to their fixed label IDs before the slower
				// search by name.
				Integer fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(fieldIdOrName);

				if (fieldId != null) {
					result = layout.getField(fieldId);
				}
				else {
					List<TrackerLayoutLabelDto> fields = layout.getFlatFieldList();

					if (fields != null && fields.size() > 0) {
						for (TrackerLayoutLabelDto field : fields) {
							String restName = TrackerItemFieldHandler.getRestFieldName(field);
							String localized = trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel());

							// A field matches by its label, its localized label, or its REST name,
							// ignoring case. The first match in flat-list order is used.
							if (StringUtils.equalsIgnoreCase(field.getLabel(), fieldIdOrName) ||
									StringUtils.equalsIgnoreCase(localized, fieldIdOrName) ||
									StringUtils.equalsIgnoreCase(restName, fieldIdOrName)) {
								result = field;
								break;
							}
						}
					}
				}
			}
		}

		if (result == null) {
			throw new ResourceNotFoundException((tracker.isCategory() ? "/category/" : "/tracker/") + tracker.getId() + "/field/" + fieldIdOrName);
		}

		return result;
	}

	public String getTypeName(Locale locale, TrackerDto tracker) {
		String typeName;
		if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			typeName = trackerManager.getText(locale, "repository.label", "Repository");
		}
		else if (tracker.isCategory()) {
			typeName = trackerManager.getText(locale, "cmdb.category.label", "Category");
		}
		else {
			typeName = trackerManager.getText(locale, "tracker.label", "Tracker");
		}

		return typeName;
	}

	/**
	 * Sets the navigation attributes for the tracker pages. A tracker with a parent is always
	 * shown under the docs module, even when it is a repository.
	 */
	public void addMetaInfo(Locale locale, TrackerDto tracker, Model model) {
		String baseproperty = "tracker";
		String module;
		String moduleCSSClass;
		String urlPart = "tracker";
		if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			module = "sources";
			moduleCSSClass = "sourceCodeModule";
			// Repositories take their message keys from the scm.repository prefix, while urlPart
			// stays "tracker".
			baseproperty = "scm.repository";
		}
		else {
			module = "tracker";
			moduleCSSClass = "trackersModule";
		}

		if (tracker.getParent() != null && tracker.getParent().getId() != null) {
			module = "docs";
			moduleCSSClass = "documentsModule";
		}

		model.addAttribute("module", module);
		model.addAttribute("moduleCSSClass", moduleCSSClass);
		model.addAttribute("baseproperty", baseproperty);
		model.addAttribute("TrackerTypeName", getTypeName(locale, tracker));
		model.addAttribute("_urlPart", urlPart);
	}

	protected String showTrackerConfiguration(HttpServletRequest request, UserDto user, ArtifactRevision trackerRevision, Model model) {
		EntityCache cache = EntityCache.getInstance(user);
		TrackerDto tracker = (TrackerDto) trackerRevision.getDto();
		Baseline baseline = trackerRevision.getBaseline();
		boolean linked = false;
		// Admin rights are only offered for the head revision. A historical revision stays
		// read-only even for administrators.
		boolean admin = trackerRevision.getVersion() == null;
		BasicLayoutDto layout = trackerManager.getBasicLayout(trackerRevision);

		try {
			// Any failure of the admin check, not only a missing right, turns the admin flag off.
			trackerManager.isUserAdministrator(user, tracker);
		} catch (Throwable ex) {
			admin = false;
		}
		boolean branchDisabledAdminRights = false;

		// The template is looked up at the same baseline as the tracker, so the linked state
		// matches the revision being shown.
		ArtifactRevision templateRevision = artifactManager.findRevision(user, tracker.getTemplateId(), baseline != null ? baseline.getId() : null);

		if (templateRevision != null && templateRevision.getDto() instanceof TrackerDto) {
			try {
				// The layout counts as linked only if the template is a tracker that the user can
				// administer.
				linked = trackerManager.isUserAdministrator(user, (TrackerDto) templateRevision.getDto()) != null;
			}
			catch (Throwable ex) {
				linked = false;
			}
		}

		showTrackerDetails(request, user, tracker, model, false);
		showTrackerFieldConfig(request, user, trackerRevision, layout, model);
		showTrackerPermissions(request, user, tracker, model);
		showTrackerStateTransitions(request, user, trackerRevision, model);

		// Escalation rules and notifications are shown only for the head revision.
		if (trackerRevision.getVersion() == null) {
			showTrackerEscalationRules(request, user, tracker, model);
			trackerNotificationController.showNotifications(request, user, tracker, null, model);
		}

		// they can see the project members or the roles (who has which permission)
		boolean canSeeProjectMembersOrRoles = cache.hasPermission(tracker.getProject(), ProjectPermission.members_view, ProjectPermission.member_role_view);

        String configurationUrl = trackerRevision.getUrlLink(request.getContextPath(), "/proj/tracker/configuration.spr?tracker_id=");
        // For branches the URL points to the tracker itself and drops any revision or baseline
        // part from getUrlLink.
        if (tracker.isBranch()) {
            configurationUrl = String.format("%s/proj/tracker/configuration.spr?tracker_id=%d", request.getContextPath(), tracker.getId());
        }

		model.addAttribute("tracker_id", tracker.getId());
		model.addAttribute("baseline", baseline);
		model.addAttribute("layout", layout);
		model.addAttribute("linkedLayout", Boolean.valueOf(linked));
		// url of the configuration page, it depends on the revision and on whether the tracker is a branch
		model.addAttribute("configurationUrl", configurationUrl);

		model.addAttribute("canAdminSystem", Boolean.valueOf(cache.isSystemAdmin()));
		model.addAttribute("canAdminProject", Boolean.valueOf(cache.isProjectAdmin(tracker.getProject().getId())));
		model.addAttribute("canAdminTracker", Boolean.valueOf(admin));
		// This flag is never set to true here, so it is always false.
		model.addAttribute("branchDisabledAdminRights", Boolean.valueOf(branchDisabledAdminRights));
		model.addAttribute("canViewPermission", Boolean.valueOf(cache.hasPermission(tracker.getProject(), ProjectPermission.member_role_view)));
		// Seeing or managing other subscribers needs both project member or role visibility and
		// the tracker permission.
		model.addAttribute("canViewSubscribers", Boolean.valueOf(canSeeProjectMembersOrRoles && cache.hasPermission(tracker, TrackerPermission.tracker_subscribers_view)));
		model.addAttribute("canSubscribeOthers", Boolean.valueOf(canSeeProjectMembersOrRoles && cache.hasPermission(tracker, TrackerPermission.tracker_subscribe_others)));

		model.addAttribute("isAnonymousUser", Boolean.valueOf(Config.isAnonymousUser(user)));
		addRiskMatrixConfigAttributes(tracker, model);

		addServiceDeskAttributes(user, tracker, model);

		model.addAttribute("trackerLayoutLabelStatusId", Integer.valueOf(7));

		// The audit trail ends at the shown baseline, or at the current state when there is no
		// baseline.
		setTrackerHistoryAuditData(model, user, tracker, baseline != null ? baseline.getId() : null, request);

		return "/bugs/tracker/admin.jsp";
	}

	private void setTrackerHistoryAuditData(Model model, UserDto user, TrackerDto tracker, Integer endBaselineId, HttpServletRequest request) {
		ArtifactDto end = null;
		if (endBaselineId != null) {
			end = artifactManager.findById(user, endBaselineId);
		}

		TrackerHistoryAuditTrailPluginParameters parameters = new TrackerHistoryAuditTrailPluginParameters(
				request,
				tracker.getProject(),
				user,
				Lists.newArrayList(tracker),
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				null,
				end,
				false,
				null
		);
		// If the audit data is not accessible, data stays null and only the message attribute
		// explains why. The page must handle a null "data".
		Map<TrackerDto, TrackerHistoryAuditData> data = null;
		try {
			data = trackerHistoryAuditService.getTrackerHistoryAuditData(parameters);
		} catch (TrackerHistoryAuditAccessException e) {
			model.addAttribute("permissionIsMissingMessage", e.getMessage());
		}
		model.addAttribute("project", tracker.getProject());
		model.addAttribute("data", data);
		model.addAttribute("user", user);
		model.addAttribute("userPhotoTool", new UserPhotoTool(request));
		model.addAttribute("isExportMode", Boolean.FALSE);
	}

	protected void addRiskMatrixConfigAttributes(TrackerDto tracker, Model model) {
		boolean isRiskTracker = tracker.isRisk();

		model.addAttribute("isRiskTracker", isRiskTracker);
		if (isRiskTracker) {
			Map<String, String> paletteColors = issueStatusStyles.getPaletteColors();
			model.addAttribute("palette", paletteColors);

			// The tracker ID is placed inside single quotes in the wiki plugin markup. The diagram
			// is rendered in demo mode for the configuration page.
			String riskMatrixMarkup = "[{RiskMatrixDiagram trackerId='" + tracker.getId()
					+ "' demoMode='true' showMitigationReqWarning='false'}]";
			model.addAttribute("riskMatrixMarkup", riskMatrixMarkup);

			String riskMatrixConfigSubmitUrl = "/trackers/ajax/riskMatrixConfig.spr?tracker_id=" + tracker.getId();
			model.addAttribute("riskMatrixConfigSubmitUrl", riskMatrixConfigSubmitUrl);

			// A config that cannot be parsed, or a missing config, leaves the axes not reversed.
			Boolean reverseAxis = Boolean.FALSE;
			try {
				RiskMatrixConfig riskMatrixConfig = riskMatrixDiagramManager.getConfig(tracker);
				if (riskMatrixConfig != null) {
					reverseAxis = riskMatrixConfig.isDefaultReverseAxis();
				}
			} catch (ParseException ex) {
				// ignored, the axes are not reversed then
			}
			model.addAttribute("reverseAxis", reverseAxis);

			model.addAttribute("likelihoodLabel", riskMatrixDiagramManager.getLikelihoodLabel(tracker));
			model.addAttribute("severityLabel", riskMatrixDiagramManager.getSeverityLabel(tracker));

			// Likelihood and severity are the first two choice fields, indexes 0 and 1.
			model.addAttribute("likelihoodFieldId", Integer.valueOf(TrackerLayoutLabelDto.getChoiceFieldId(0)));
			model.addAttribute("severityFieldId", Integer.valueOf(TrackerLayoutLabelDto.getChoiceFieldId(1)));
		}
	}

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

	/**
	 * Builds, per reference type, the list of target trackers with their status options and
	 * whether the user may create items there; returns an empty immutable list when there are no
	 * reference types.
	 */
	protected List<Map<String, Object>> describeRefTypes(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Map<LabelValueBean, Set<TrackerDto>> refTypes = trackerManager.getReferenceTypes(user, request.getLocale(), tracker.getId(), true, EnumSet.of(TrackerManager.SpecialTrackerFilter.Children, TrackerManager.SpecialTrackerFilter.Invisible), null);
		if (refTypes != null && refTypes.size() > 0) {
			Map<Integer, Object> trackerStatusOptions = new HashMap<>();
			result = new ArrayList<>(refTypes.size());
			for (Map.Entry<LabelValueBean, Set<TrackerDto>> refType: refTypes.entrySet()) {
				Map<String, Object> type = new LinkedHashMap<>(4);
				type.put("value", refType.getKey().getValue());
				type.put("label", refType.getKey().getLabel());
				
				List<Map<String, Object>> trackers;
				type.put("trackers", trackers = new ArrayList<>(refType.getValue().size()));
				result.add(type);
				
				for (TrackerDto target: refType.getValue()) {
					// Status options are looked up and prepared once per target tracker and reused
					// when the same tracker appears under several reference types.
					Object statusOptions = trackerStatusOptions.get(target.getId());
					
					if (statusOptions == null) {
						statusOptions = trackerManager.getStatusChoiceList(target.getId());
						statusOptions = ResponseViewHandler.prepare(statusOptions, "NamedDto", user, request, request.getLocale(), trackerManager.getMessageSource());
						trackerStatusOptions.put(target.getId(), statusOptions);
					}
					
					Map<String, Object> refTracker = new LinkedHashMap<>(8);
					refTracker.put("project", new NamedDto(target.getProject()));
					refTracker.put("scopeName", target.getScopeName());
					refTracker.put("id", target.getId());
					refTracker.put("name", target.getName());
					refTracker.put("usingWorkflow", target.isUsingWorkflow());
					refTracker.put("statusOptions", statusOptions);
					refTracker.put("canAddItems", trackerItemManager.canCreateNewItem(request, user, target));
					trackers.add(refTracker); 
				}
			}
		}
		
		return result;
	}

	/**
	 * Describes every FieldUpdateOp by ordinal, so the ids sent to clients depend on the enum's
	 * declaration order; reordering the enum changes the meaning of stored and sent ops.
	 */
	protected List<Map<String, Object>> describeFieldUpdateOps(HttpServletRequest request) {
		FieldUpdateOp [] fieldUpdateOps = FieldUpdateOp.values();
	
		List<Map<String, Object>> result = new ArrayList<>(fieldUpdateOps.length);
		for (FieldUpdateOp op: fieldUpdateOps) {
			Map<String, Object> opDesc = new LinkedHashMap<>(4);
			opDesc.put("id", op.ordinal());
			opDesc.put("name", trackerManager.getText(request, "tracker.field.op." + op.name() + ".label", op.name()));
			opDesc.put("description", trackerManager.getText(request, "tracker.field.op." + op.name() + ".tooltip", op.name()));
			Set<Integer> fieldTypes = op.getApplicableTypes();
			// fieldTypes is omitted for ops that do not restrict field types.
			if (fieldTypes != null) {
				opDesc.put("fieldTypes", fieldTypes);
			}
			result.add(opDesc);
		}
		
		return result;
	}

	protected Map<String, Object> describeActionParameters(HttpServletRequest request, UserDto user, TrackerDto tracker, WorkflowActionPlugin plugin, List<TrackerLayoutLabelDto> paramValues, TrackerItemFieldValueDecorator decorator) {
		Map<String, Object> result = Collections.emptyMap();

		// Returns an empty immutable map when there is no plugin, no stored values or the plugin
		// defines no parameters; stored values for names the plugin no longer defines are dropped.
		if (plugin != null && paramValues != null && paramValues.size() > 0) {
			Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
			
			if (parameters != null && parameters.size() > 0) {
				Map<String, List<Map<String, Object>>> valuesPerParam = new LinkedHashMap<>(Math.min(paramValues.size(), parameters.size()));
				
				for (TrackerLayoutLabelDto param: paramValues) {
					if (param != null && param.getName() != null) {
						TrackerLayoutLabelDto parameter = parameters.get(param.getName());
						if (parameter != null) {
							FieldUpdateOp op = FieldUpdateOp.valueOf(param.getFlags());
							Object value = null;
							Integer copyFrom = null;
							String computeAs = null;
							
							if (StringUtils.isNotBlank(param.getDefaultValue())) {
								// Input types 93 and 94 hold their default value as a JSON
								// document, so it is parsed rather than rendered as a field value.
								if (parameter.getInputType() != 93 && parameter.getInputType() != 94) {
									if (TrackerItemFieldHandler.fieldIsReference(parameter)) {
										value = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), parameter, param.getDefaultValue(), null);
									} else {
										value = decorator.renderDefaultValueIfNumeric(param);
									}
								} else {
									value = parseJSON(param.getDefaultValue());
								}
							} else if (param.getRows() != null) {
								copyFrom = param.getRows();
							} else if (StringUtils.isNotBlank(param.getFormula())) {
								computeAs = param.getFormula();
							}
							
							Map<String, Object> paramValue = new LinkedHashMap<>(4);
							paramValue.put("op", op.ordinal());
							if (value != null) {
								paramValue.put("value", value);
							} else if (copyFrom != null) {
								paramValue.put("copyFrom", copyFrom);
							} else if (computeAs != null) {
								paramValue.put("computeAs", computeAs);
							}
							if (StringUtils.isNotEmpty(param.getFilter())) {
								paramValue.put("separator", param.getFilter());
							}
							
							List<Map<String, Object>> values = valuesPerParam.get(param.getName());
							if (values == null) {
								valuesPerParam.put(param.getName(), values = new ArrayList<>(4));
							}
							values.add(paramValue);
						}
					}
				}
				
				if (valuesPerParam.size() > 0) {
					result = new LinkedHashMap<>(valuesPerParam.size());

					for (Map.Entry<String, List<Map<String, Object>>> param: valuesPerParam.entrySet()) {
						List<Map<String, Object>> values = param.getValue();
						
						if (values != null && values.size() > 0) {
							Map<String, Object> value = null;
							if (values.size() > 1) {
								value = new LinkedHashMap<>(2);
								value.put("values", values);
							} else {
								value = values.get(0);
							}
							
							result.put(param.getKey(), value);
						}
					}
				}
			}
		}
		
		return result;
	}

	protected TrackerLayoutLabelDto decodeActionParameter(TrackerLayoutLabelDto parameter, JsonNode valueDef, TrackerItemFieldValueDecorator decorator) throws ParseException {
		TrackerLayoutLabelDto result = null;
		
		if (parameter != null && valueDef != null && !valueDef.isNull()) {
			// Unlike field updates, an action parameter keeps only a value, copy source or formula
			// that differs from the parameter's own default; if none remains, null is returned.
			FieldUpdateOp op = FieldUpdateOp.valueOf(getInteger(valueDef.get("op"), "id"));
			String value = null;
			Integer copyFrom = null;
			String computeAs = null;
			String filter = null;
			
			if (parameter.getInputType() == 93 || parameter.getInputType() == 94) {
				JsonNode assocSpec = valueDef.get("value");
				if (assocSpec != null && assocSpec.isObject()) {
					value = toJSONString(assocSpec);
				}
			} else {
				copyFrom = getInteger(valueDef.get("copyFrom"), "id");
				if ((value = decorator.parseDefaultValueIfNumeric(parameter, encodeFieldValue(valueDef.get("value")))) != null && StringUtils.equals(value, parameter.getDefaultValue())) {
					value = null;
				}
				if ((computeAs = getString(valueDef.get("computeAs"), null)) != null && StringUtils.equals(computeAs, parameter.getFormula())) {
					computeAs = null;
				}
				 
				JsonNode separator = valueDef.get("separator");
				if (separator != null && separator.isTextual()) {
					filter = separator.asText();
				}
			}
			
			if (value != null || copyFrom != null || computeAs != null) {
				result = new TrackerLayoutLabelDto();
				result.setName(parameter.getName());
				result.setFlags(op.ordinal());
				if (value != null) {
					result.setDefaultValue(value);
				} else if (copyFrom != null) {
					result.setRows(copyFrom);
				} else {
					result.setFormula(computeAs);
				}
				result.setFilter(filter);
			}
		}
		
		return result;
	}

	protected List<TrackerLayoutLabelDto> decodeActionParameters(HttpServletRequest request, WorkflowActionPlugin plugin, WorkflowActionDto action, JsonNode definition, TrackerItemFieldValueDecorator decorator) {
		List<TrackerLayoutLabelDto> result = null;
		
		// Returns null, not an empty list, when there is no plugin or nothing to decode; callers
		// must handle both.
		if (plugin != null && definition.isObject() && definition.size() > 0) {
			Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
			if (parameters != null && parameters.size() > 0) {
				result = new ArrayList<>(Math.min(parameters.size(), definition.size()));
				for (TrackerLayoutLabelDto parameter: parameters.values()) {
					JsonNode valueDef = definition.get(parameter.getName());
					
					if (valueDef != null && !valueDef.isNull()) {
						try {
							TrackerLayoutLabelDto value = null;
							int offset = 0;
							JsonNode values = valueDef.get("values");
							
							if (values != null && values.isArray()) {
								Iterator<JsonNode> it = values.elements();
								while (it.hasNext()) {
									// Offsets count only the entries that decode to a value, so
									// skipped entries leave no gaps.
									if ((value = decodeActionParameter(parameter, it.next(), decorator)) != null) {
										value.setOffset(offset++);
										result.add(value);
									}
								}
							} else if ((value = decodeActionParameter(parameter, valueDef, decorator)) != null) {
								value.setOffset(offset++);
								result.add(value);
							}
						} catch (ParseException ex) {
							String holder = (action != null && action.getParent() != null) ? action.getParent().toString() : "Mass";
							GlobalMessages.getLocalMessages(request).error("error.tracker.transition.action.parameter.invalid", holder, action != null ? action.toString() : "Edit", parameter.toString(), ex.getMessage());
						}
					}
				}
			}
		}
		
		return result;
	}

	protected Map<String, Object> describeFieldUpdates(HttpServletRequest request, UserDto user, TrackerDto tracker, List<TrackerLayoutLabelDto> fieldUpdates, TrackerItemFieldValueDecorator decorator) {
		Map<String, Object> result = Collections.emptyMap();

		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			Map<Integer, List<Map<String, Object>>> updatesPerField = new HashMap<>(fieldUpdates.size());

			for (TrackerLayoutLabelDto field: fieldUpdates) {
				Integer updateId = WorkflowActionDto.fieldUpdateId(field);
				FieldUpdateOp op = FieldUpdateOp.valueOf(field);
				RoleDto role = null;
				Object value = null;
				Integer copyFrom = null;
				String computeAs = null;
				
				// Staff field updates carry their role id in cols; an update whose role no longer
				// exists is dropped with a warning rather than rendered.
				if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
					if ((role = roleDao.findById(field.getCols())) == null) {
						logger.warn("Ingnoring Staff field update with invalid role: " + field.getCols());
						continue;
					}
				}

				// A Clear update never carries a value, copy source or formula, even if the stored
				// field still has one.
				if (op != FieldUpdateOp.Clear) {
					// The first present source wins: a value is preferred over a copy source,
					// which is preferred over a formula; "null" strings and NULL_RULE count as
					// absent.
					if (StringUtils.isNotBlank(field.getDefaultValue()) && !"null".equalsIgnoreCase(field.getDefaultValue())) {
						// Attachments are rendered like plain values even though the field would
						// otherwise count as a reference.
						if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) || !TrackerItemFieldHandler.fieldIsReference(field)) {
							value = decorator.renderDefaultValueIfNumeric(field);
						} else {
							value = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, field.getDefaultValue(), null);
						}
					} else if (field.getRows() != null && !LinkedLayoutLabelDto.NULL_RULE.equals(field.getRows())) {
						copyFrom = field.getRows();
					} else if (StringUtils.isNotBlank(field.getFormula()) && !"null".equalsIgnoreCase(field.getFormula())) {
						computeAs = field.getFormula();
					}
				}
				
				Map<String, Object> update = new LinkedHashMap<>(4);
				update.put("op", op.ordinal());
				if (role != null) {
					update.put("role", role.getId());
				}
				if (value != null) {
					update.put("value", value);
				} else if (copyFrom != null) {
					update.put("copyFrom", copyFrom);
				} else if (computeAs != null) {
					update.put("computeAs", computeAs);
				}
				if (StringUtils.isNotEmpty(field.getFilter())) {
					update.put("separator", field.getFilter());
				}
				if (field.getRequired() != null) {
					update.put("required", field.getRequired());
				}
				
				List<Map<String, Object>> updates = updatesPerField.get(updateId);
				if (updates == null) {
					updatesPerField.put(updateId, updates = new ArrayList<>(4));
				}
				updates.add(update);
			}

			if (updatesPerField.size() > 0) {
				result = new HashMap<>(updatesPerField.size());

				for (Map.Entry<Integer, List<Map<String, Object>>> fieldUpdate: updatesPerField.entrySet()) {
					Integer updateId = fieldUpdate.getKey();
					List<Map<String, Object>> values = fieldUpdate.getValue();
					
					// One update is emitted as the update object itself; two or more are wrapped
					// as {"values": [...]}. The decode methods accept both shapes.
					if (values != null && values.size() > 0) {
						Map<String, Object> update = values.get(0);
						if (values.size() > 1) {
							update = new LinkedHashMap<>(4);
							// Several updates of one field share a single role, so it is lifted
							// from the first entry to the outer object and removed from each
							// entry; decodeFieldUpdates reads it back from the outer "role".
							Object role = values.get(0).get("role");
							if (role != null) {
								update.put("role", role);
								for (Map<String, Object> value: values) {
									value.remove("role"); 
								}
							}
							update.put("values", values);
						} else {
							update = values.get(0);
						}
						result.put(updateId.toString(), update);
					}
				}
			}
		}
		
		return result;
	}

	protected TrackerLayoutLabelDto decodeFieldUpdate(TrackerLayoutLabelDto field, JsonNode update, TrackerItemFieldValueDecorator decorator) throws ParseException {
		TrackerLayoutLabelDto result = null;
		if (field != null && update != null && update.isObject()) {
			FieldUpdateOp op = FieldUpdateOp.valueOf(getInteger(update.get("op"), "id"));
			String value = decorator.parseDefaultValueIfNumeric(field, encodeFieldValue(update.get("value"), true));
			Integer copyFrom = getInteger(update.get("copyFrom"), "id");
			String computeAs = getString(update.get("computeAs"), null);
			JsonNode separator = update.get("separator");
			JsonNode required = update.get("required");
			
			// An update is only produced when it carries a value, a formula, a copy source or is a
			// Clear; an object with just an op yields null.
			if (value != null || StringUtils.isNotEmpty(computeAs) || copyFrom != null || op == FieldUpdateOp.Clear) {
				// A Set op with no copy source, a blank or literal "null" value and no formula is
				// turned into Clear, so an emptied value clears the field instead of setting it to
				// an empty string.
				if (op == FieldUpdateOp.Set && copyFrom == null && ((StringUtils.isBlank(value) || StringUtils.equalsIgnoreCase(value, "null")) && StringUtils.isBlank(computeAs))) {
					op = FieldUpdateOp.Clear;
					value = null;
				}
				
				// A Set whose value equals the field's own default yields no update, since
				// applying it would change nothing; Clear, copy and formula updates are always
				// kept.
				if (op != FieldUpdateOp.Set || value == null || !StringUtils.equals(value, field.getDefaultValue())) {
					result = new TrackerLayoutLabelDto();
					result.setFlags(op.ordinal());
					// Unused slots are stored as NULL_RULE or the string "null" rather than Java
					// null; describeFieldUpdates skips the same "null" markers when rendering, so
					// both sides must agree.
					result.setRows(copyFrom != null ? copyFrom : LinkedLayoutLabelDto.NULL_RULE);
					result.setDefaultValue(StringUtils.defaultString(value, "null"));
					result.setFormula(StringUtils.defaultString(computeAs, "null"));
					result.setFilter(StringUtils.defaultString(separator != null && separator.isTextual() ? separator.asText() : null, "null"));
					// Required defaults to true when the JSON omits it or sends a non-boolean.
					result.setRequired(required != null && required.isBoolean() ? Boolean.valueOf(required.asBoolean()) : Boolean.TRUE);
				}
			}
		}
		
		return result;
	}

	protected List<TrackerLayoutLabelDto> decodeFieldUpdates(HttpServletRequest request, UserDto user, TrackerDto tracker, WorkflowActionDto action, JsonNode updates, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if (updates != null && updates.isObject() && updates.size() > 0) {
			TrackerLayoutDto layout = trackerItemManager.getForeignItemLayout(null, user, tracker, action != null ? action.getForeignItemFilter() : null, resolver);
			Predicate<TrackerLayoutLabelDto> check = new SetableFields(false);
			
			result = new ArrayList<>(updates.size());
			
			for (Iterator<Map.Entry<String, JsonNode>> it = updates.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> entry = it.next();
				TrackerLayoutLabelDto field = layout.getField(WorkflowActionDto.updateFieldId(entry.getKey()));
				JsonNode valOp = entry.getValue();
				
				// Fields rejected by SetableFields, including unknown ids that resolve to null,
				// are silently ignored.
				if (check.apply(field) && valOp != null && valOp.isObject()) {
					Integer roleId = getInteger(valOp.get("role"), "id");
					JsonNode values = valOp.get("values");
					TrackerLayoutLabelDto update = null;
					int offset = 0;
					
					// For the Staff field the role must resolve, or the whole entry is skipped;
					// for other fields any role sent by the client is discarded so cols stays
					// NULL_RULE.
					if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
						RoleDto role = roleDao.findById(roleId);
						if (role == null) {
							logger.warn("Ingnoring Staff field update with invalid role: " + roleId);
							continue;
						}
					} else {
						roleId = null;
					}
					
					try {
						if (values != null && values.isArray()) {
							for (Iterator<JsonNode> vit = values.iterator(); vit.hasNext(); ) {
								if ((update = decodeFieldUpdate(field, vit.next(), decorator)) != null) {
									update.setCols(roleId != null ? roleId : LinkedLayoutLabelDto.NULL_RULE);
									// Offsets number the updates of one field from 0 in the order
									// given, so multiple updates to the same field keep their
									// sequence.
									update.setOffset(offset++);
									result.add(new LinkedLayoutLabelDto(update, field));
								}
							}
						} else if ((update = decodeFieldUpdate(field, valOp, decorator)) != null) {
							update.setCols(roleId != null ? roleId : LinkedLayoutLabelDto.NULL_RULE);
							update.setOffset(offset++);
							result.add(new LinkedLayoutLabelDto(update, field));
						}
					} catch (ParseException ex) {
						// Without an action this is a mass edit, hence the "Mass" and "Edit"
						// placeholders in the message.
						String holder = (action != null && action.getParent() != null) ? action.getParent().toString() : "Mass";
						GlobalMessages.getLocalMessages(request).error("error.tracker.transition.action.fieldUpdate.invalid", holder, action != null ? action.toString() : "Edit", field.toString(), ex.getMessage());
					}
				}
			}
		}

		return result;
	}

	protected Map<String, Object> describeReferenceFilter(UserDto user, ForeignTrackerItemFilterDto reference) {
		Map<String, Object> result = null;
		
		if (reference != null && reference.getId() != null) {
			TrackerDto target = EntityCache.getInstance(null).getTracker(reference.getId());
			
			if (target != null) {
				// The reference type key is "<field>|<tracker type id>", with the field id for
				// outgoing references and the field label for incoming ones, matching the type
				// keys offered by the reference type description.
				String refType = (reference.isOutgoing() ? reference.getFieldId().toString() : reference.getField().getLabel()) + '|' +  target.getType().getId();
				result = new LinkedHashMap<>(4);
				
				result.put("refType", refType);
				result.put("tracker", target.getId());
				result.put("status", reference.getStatusId());
			}
			
		}
		
		return result;
	}

	/**
	 * Decode the JSON definition for a reference filter.
	 *
	 * @param user the authenticated user
	 * @param tracker the current tracker where the rule will be used
	 * @param definition the JSON definition for a reference filter as serialized by {@link #describeReferenceFilter(UserDto, ForeignTrackerItemFilterDto)}
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return the decoded reference filter for a {@link WorkflowActionDto}, or NULL if there is no reference encoded
	 *
	 * @see #describeReferenceFilter(UserDto, ForeignTrackerItemFilterDto)
	 */
	protected ForeignTrackerItemFilterDto decodeReferenceFilter(UserDto user, TrackerDto tracker, JsonNode definition, TrackerItemFieldHandler resolver) {
		ForeignTrackerItemFilterDto result = null;

		// An empty object or a non-object node means no reference filter, and null is returned.
		if (definition != null && definition.isObject() && definition.size() > 0) {
			String field = getString(definition.get("refType"), "value");
			Integer trackerId = getInteger(definition.get("tracker"), "id");
			Integer statusId = getInteger(definition.get("status"), "id");

			if (field != null && trackerId != null) {
				// The refType value may carry a suffix after "|"; only the part before it is used.
				// A numeric part is taken as a field id on this tracker, giving an outgoing
				// reference. Otherwise it is a field name on the referring tracker, giving an
				// incoming reference.
				String fieldName = StringUtils.substringBefore(field, "|");
				boolean outgoing = StringUtils.isNumeric(fieldName);

				TrackerLayoutLabelDto fieldLayout = null;

				if (outgoing) {
					// An unknown field id or a failing lookup is swallowed, so the filter is
					// silently dropped instead of failing the whole decode.
					try {
						fieldLayout = resolver.getBasicLayout(tracker.getId()).<TrackerLayoutLabelDto>getField(Integer.valueOf(fieldName));
					} catch (Throwable e) {

					}
				} else {
					fieldLayout = resolver.getBasicLayout(trackerId).getFieldByName(fieldName);
				}

				// Without a resolved field layout no filter is built, even when a tracker id was
				// given.
				if (fieldLayout != null) {
					result = new ForeignTrackerItemFilterDto(new IdentifiableDto(trackerId), statusId, fieldLayout, outgoing);
				}
			}
		}

		return result;
	}

	/**
	 * Describe the {@link WorkFlowActionReferenceSettings}.
	 *
	 * @param referenceSettings the settings for whether or how to update the reference
	 * @return all the reference settings in a Map
	 */
	private Map<String, Object> describeReferenceSettings(WorkFlowActionReferenceSettings referenceSettings) {
		final Map<String, Object> result = new HashMap<String, Object>();

		// A null settings object is described as all flags false with version "NONE", so the
		// client always receives every key.
		result.put("propagateSuspects", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isPropagateSuspects()));
		result.put("reverseSuspect", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isReverseSuspect()));
		result.put("bidirectionalSuspect", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isBidirectionalSuspect()));
		result.put("propagateDependencies", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isPropagateDependencies()));
		result.put("version", referenceSettings == null ? "NONE" : referenceSettings.getVersion());

		return result;
	}

	/**
	 * Decode the user provided tags for {@link WorkflowActionDto}.
	 *
	 * @param tags the user provided tags for {@link WorkflowActionDto}
	 * @return the decoded tags, or NULL on any error
	 */
	private List<LabelDto> decodeTags(JsonNode tags) {
		if (tags == null)
			return null;

		try {
			List<LabelDto> labels = new ArrayList<LabelDto>();
			// Tags are a single ";"-separated string; blank entries are skipped, so "a;;b" yields
			// two labels. Any failure yields null rather than a partial list.
			for(String tag: StringUtils.split(tags.asText(), ";")) {
				if (!StringUtils.isBlank(tag)) {
					LabelDto label = new LabelDto();
					label.setDisplayName(tag);
					labels.add(label);
				}
			}
			return labels;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Decode the user provided reference settings for {@link WorkflowActionDto}.
	 *
	 * @param referenceSettings the user provided reference settings for a {@link WorkflowActionDto}
	 * @return the decoded reference settings, on any error NULL
	 */
	private WorkFlowActionReferenceSettings decodeReferenceSettings(JsonNode referenceSettings) {
		if (referenceSettings == null)
			return null;

		try {
			boolean propagateSuspects = referenceSettings.get("propagateSuspects").asBoolean();
			boolean reverseSuspect = referenceSettings.get("reverseSuspect").asBoolean();
			// bidirectionalSuspect is optional and defaults to false. The other keys are required:
			// a missing one throws, which the catch turns into null settings.
			boolean bidirectionalSuspect = (referenceSettings.get("bidirectionalSuspect") != null) ? referenceSettings.get("bidirectionalSuspect").asBoolean() : false;
			boolean propagateDependencies = referenceSettings.get("propagateDependencies").asBoolean();
			String version = referenceSettings.get("version").asText();

			return new WorkFlowActionReferenceSettings(propagateSuspects, reverseSuspect, bidirectionalSuspect, propagateDependencies, version);
		} catch (Throwable e) {
			return null;
		}
	}

	protected Map<String, Object> describeWorkflowAction(HttpServletRequest request, UserDto user, TrackerDto tracker,
			WorkflowActionDto action, DocumentListDecorator decorator, TrackerItemFieldValueDecorator valueDecorator) {
		Map<String, Object> result = (Map) ResponseViewHandler.prepare(action, "WorkflowActionEditor", user, request, request.getLocale(), trackerManager.getMessageSource());

		result.put("comment", decorator.getComment());
		result.put("reference", describeReferenceFilter(user, action.getForeignItemFilter()));
		result.put("parameters", describeActionParameters(request, user, tracker, workflowActionPluginManager.getPlugin(action.getName()), action.getParameters(), valueDecorator));
		result.put("fieldUpdates", describeFieldUpdates(request, user, tracker, action.getFieldUpdates(), valueDecorator));
		result.put("referenceSettings", describeReferenceSettings(action.getReferenceSettings()));
		result.put("tags", describeTags(action.getTags()));
		result.put("statusForTaggedSprints", action.getStatusForTaggedSprints());

		UserDto executeAs = action.getExecuteAs();

		if (executeAs != null && executeAs.getId() != null) {
			// The current-user placeholder is rendered by its localized label rather than as a
			// real user reference.
			if (IdentifiableDto.equals(executeAs, UserSelectorController.CURRENT_USER)) {
				result.put("executeAs", entityReferenceManager.renderReferences(user, request, Collections.singletonMap(UserSelectorController.CURRENT_USER.getId().toString(), trackerManager.getText(request, UserSelectorController.CURRENT_USER.getName(), "Current User")), null, false));
			} else {
				result.put("executeAs", entityReferenceManager.renderReferences(user, request, null, Collections.singletonList(executeAs), false));
			}
		}

		return result;
	}

	private String describeTags(List<LabelDto> tags) {
		StringBuilder result = new StringBuilder();

		if(tags != null) {
			for (LabelDto tag: tags) {
				// The inverse of decodeTags: names are joined with ";" and no separator is written
				// before the first one.
				if (result.length() != 0)
					result.append(";");
				result.append(tag.getName());
			}
		}

		return result.toString();
	}

	protected TrackerViewDto decodeTrackerView(UserDto user, TrackerDto tracker, JsonNode definition, Integer... type) {
		TrackerViewDto result = null;

		if (definition != null && !definition.isNull()) {
			Integer id = getInteger(definition, "id");

			// Ids that are null, zero or negative mean no view. When a name is sent it is trusted
			// as is; otherwise the view is looked up by id.
			if (id != null && id > 0) {
				String name = getString(definition, "name");
				NamedDto key = null;

				if (StringUtils.isNotBlank(name)) {
					key = new NamedDto(id, name);
				} else {
					key = trackerViewManager.findById(user, id);
				}

				result = trackerItemManager.getTrackerView(tracker, key, type);
			}
		}

		return result;
	}

	protected <T extends ArtifactDto & WorkflowActionHolder> WorkflowActionDto decodeWorkflowAction(HttpServletRequest request, UserDto user,
			T parent, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		WorkflowActionDto result = null;

		if (parent != null && definition != null && definition.isObject()) {
			TrackerDto tracker = parent.getTracker();

			String name = StringUtils.trimToNull(getString(definition.get("name"), null));

			WorkflowActionPlugin plugin = null;

			// An unknown or blank plugin name yields null, and the caller skips the action.
			if ((plugin = workflowActionPluginManager.getPlugin(name)) != null) {
				result = new WorkflowActionDto(name, getInt(definition.get("index"), null), null);
				result.setDescription(getString(definition.get("description"), null));
				result.setParent(parent);
				result.setProject(parent.getProject());
				// Creation and modification times are taken from the parent, so the actions share
				// the parent's timestamp.
				result.setCreatedAt(parent.getLastModifiedAt());
				result.setOwner(user);
				result.setLastModifiedBy(user);
				result.setLastModifiedAt(parent.getLastModifiedAt());
				result.setComment(null);
				result.setCondition(decodeTrackerView(user, tracker, definition.get("condition"), ACTION_CONDITION_TYPES));
				result.setForeignItemFilter(decodeReferenceFilter(user, tracker, definition.get("reference"), resolver));
				result.setParameters(decodeActionParameters(request, plugin, result, definition.get("parameters"), decorator));
				result.setFieldUpdates(decodeFieldUpdates(request, user, tracker, result, definition.get("fieldUpdates"), resolver, decorator));
				result.setReferenceSettings(decodeReferenceSettings(definition.get("referenceSettings")));
				result.setTags(decodeTags(definition.get("tags")));
				result.setStatusForTaggedSprints(definition.get("statusForTaggedSprints").asText());

				ReferenceDto<?> reference = entityReferenceManager.getEntityReferenceResolver().decodeInterwikiLink(encodeFieldValue(definition.get("executeAs")));

				if (reference != null && EntityCache.USER_TYPE.equals(reference.getTypeId()) && reference.getId() != null) {
					// The current-user placeholder id maps back to the shared placeholder instead
					// of a real user from the cache.
					result.setExecuteAs(UserSelectorController.CURRENT_USER.getId().equals(reference.getId()) ? UserSelectorController.CURRENT_USER : resolver.getEntityCache().getUser(reference.getId()));
				}
			}
		}

		return result;
	}

	protected List<WorkflowActionDto> decodeWorkflowActions(HttpServletRequest request, UserDto user,
			WorkflowTransitionDto transition, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator
		) {
		List<WorkflowActionDto> result = Collections.emptyList();

		if (transition != null && definition != null && definition.isArray() && definition.size() > 0) {
			result = new ArrayList<WorkflowActionDto>(definition.size());

			for (final Iterator<JsonNode> it = definition.iterator(); it.hasNext(); ) {
				WorkflowActionDto action = decodeWorkflowAction(request, user, transition, it.next(), resolver, decorator);

				// Duplicates are detected with equalAction against the actions already accepted;
				// the first one wins and later copies are only logged.
				if (action != null && action.getName() != null) {
					boolean duplicate = false;

					for (WorkflowActionDto existing : result) {
						if (WorkflowActionDto.equalAction(existing, action)) {
							duplicate = true;
							break;
						}
					}

					if (duplicate) {
						logger.warn("Ignoring duplicate workflow action " + action + " for " + transition + " on " + transition.getTracker());
					} else {
						// Ordinals are dense and follow the accepted order, so skipped or
						// duplicate entries leave no gaps.
						action.setOrdinal(result.size());
						result.add(action);
					}
				}
			}
		}

		return result;
	}

	protected Map<String, Object> describeTransition(HttpServletRequest request, UserDto user, TrackerDto tracker,
			WorkflowTransitionDto transition, DocumentListDecorator decorator, TrackerItemFieldValueDecorator valueDecorator) {
		Map<String, Object> result = (Map) ResponseViewHandler.prepare(transition, "WorkflowTransitionEditor", user, request, request.getLocale(), trackerManager.getMessageSource());

		result.put("comment", decorator.getComment());
		result.put("permissions", describeAccessPermissions(transition.getAccessPermissions()));

		List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, tracker, transition, false);

		if (actions != null && actions.size() > 0) {
			List<Map<String, Object>> actionDesciptions = new ArrayList<Map<String, Object>>(actions.size());

			for (WorkflowActionDto action : actions) {
				// The decorator is re-initialized for each action so that getComment in
				// describeWorkflowAction reflects that action.
				decorator.initRow(action, 0, 0);
				actionDesciptions.add(describeWorkflowAction(request, user, tracker, action, decorator, valueDecorator));
			}

			result.put("actions", actionDesciptions);
		}

		return result;
	}

	/**
	 * Decode the saved JSON definition for a workflow transition on a tracker.
	 *
	 * @param tracker the current tracker being edited
	 * @param transition a source transition where to start building a new one. NOTE: Parameter MIGHT be modified!
	 * @param definition the JSON definition of a detached WorkflowTransitionDto
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return a WorkflowTransitionDto built from the JSON definition, or the given transition if there is no object definition
	 */
	protected WorkflowTransitionDto decodeTransition(HttpServletRequest request, UserDto user, TrackerDto tracker,
			List<WorkflowTransitionDto> existing, WorkflowTransitionDto transition, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator
		) {
		// The passed transition is modified in place when one is given. With no object definition
		// it is returned unchanged, possibly null.
		WorkflowTransitionDto result = transition;

		if (definition != null && definition.isObject()) {
			Date now = new Date();
			if (result == null) {
				result = new WorkflowTransitionDto();
				result.setTracker(tracker);
				result.setCreatedAt(now);
				result.setOwner(user);
			}
			result.setLastModifiedBy(user);
			result.setLastModifiedAt(now);
			result.setComment(null);

			Integer id = getInteger(definition.get("id"), null); // id == NULL for new transition
			if (id != null) {
				// A stored transition must not be overwritten with another transition's
				// definition, so an id mismatch is a hard error rather than a message.
				if (transition != null && transition.getId() != null && !transition.getId().equals(id)) {
					throw new IllegalArgumentException("Expected to decode transition id=" + transition.getId() + ", but got transition id=" + id);
				}

				result.setId(id);
			}

			Integer eventId = getInteger(definition.get("eventId"), null);
			if (eventId != null) {
				result.setEvent(WorkflowTransitionDto.Event.byId(eventId));
			}

			NamedDto fromStatus = null;
			// A missing from-status leaves fromStatus null, meaning the transition starts from an
			// unset status.
			Integer fromStatusId = getInteger(definition.get("fromStatus"), "id");

			if (fromStatusId != null) {
				if (fromStatusId.equals(WorkflowTransitionDto.ANY_STATUS.getId())) {
					fromStatus = WorkflowTransitionDto.ANY_STATUS;
				} else {
					fromStatus = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, fromStatusId);

					// An unknown from-status is reported but still stored as null, so decoding
					// continues and more errors can be collected.
					if (fromStatus == null) {
						GlobalMessages.getLocalMessages(request).error("error.tracker.transition.from.invalid");
					}
				}
			}

			result.setFromStatus(fromStatus);

			NamedDto toStatus = null;
			Integer toStatusId = getInteger(definition.get("toStatus"), "id");

			if (toStatusId != null) {
				if (toStatusId.equals(WorkflowTransitionDto.ANY_STATUS.getId())) {
					toStatus = WorkflowTransitionDto.ANY_STATUS;
				} else {
					toStatus = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, toStatusId);
				}
			}

			// A transition must have a resolvable target status; ANY_STATUS as target is only
			// accepted for StateExit and FieldUpdate events, so any other event with ANY_STATUS is
			// reported as invalid.
			if ((toStatus == null || (IdentifiableDto.equals(toStatus, WorkflowTransitionDto.ANY_STATUS) && !result.isA(WorkflowTransitionDto.Event.StateExit, WorkflowTransitionDto.Event.FieldUpdate)))) {
				GlobalMessages.getLocalMessages(request).error("error.tracker.transition.to.invalid");
			} else if (IdentifiableDto.equals(fromStatus, toStatus) && !result.isA(WorkflowTransitionDto.Event.FieldUpdate)) {
				GlobalMessages.getLocalMessages(request).error("error.tracker.transition.from.to.same");
			}

			result.setToStatus(toStatus);

			// Uses the original parameter, not result: only when no transition was passed in is
			// the alternate key looked up among the existing transitions, so a re-posted
			// transition without an id keeps the stored id instead of being inserted again.
			if (transition == null) { // Find the existing transition by alternate key if id is not known yet
				if ((transition = WorkflowTransitionDaoImpl.findTransitionByAK(existing, result)) != null) {
					// reset ID
					result.setId(transition.getId());
				}
			}

			// A missing name in the JSON falls back to the matched existing transition's name; if
			// both are absent the blank check below reports the name as required.
			String name = StringUtils.defaultString(getString(definition.get("name"), null), (transition != null ? transition.getName() : null));

			if (StringUtils.isBlank(name)) {
				GlobalMessages.getLocalMessages(request).error("errors.required", trackerManager.getText(request, "tracker.transition.name.label", "Name"));
			} else if (transition != null && StringUtils.equals(name, trackerManager.getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()))) {
				// preserve transition name in locale when localized translation kept by user
				name = transition.getName();
			}

			result.setName(name);
			result.setDescription(getString(definition.get("description"), null));
			// A description without an explicit format defaults to "W"; with no description the
			// format stays null.
			result.setDescriptionFormat(StringUtils.defaultString(getString(definition.get("descFormat"), null), (result.getDescription() != null ? "W" : null)));
			result.setHidden(getBoolean(definition.get("hidden"), null));

			String predicateId = getString(definition.get("predicate"), null);

			if (predicateId != null) {
				TransitionPredicatePlugin plugin = workflowTransitionDao.getTransitionPredicate(predicateId);

				if (plugin == null) {
					GlobalMessages.getLocalMessages(request).error("error.tracker.transition.predicate.invalid", predicateId);
				}
			}

			result.setPredicateId(predicateId);

			// Only the "predicateExpression" predicate carries an expression; it is compiled
			// against the tracker layout as a Boolean expression before being stored, so an
			// expression that fails to compile is reported and never saved.
			if ("predicateExpression".equals(predicateId)) {
				String expression = getString(definition.get("predicateExpression"), null);

				if (StringUtils.isBlank(expression)) {
					GlobalMessages.getLocalMessages(request).error("tracker.transition.predicate.expression.missing");
				} else {
					try {
						// compile here in order to get valid expressions saved
						TrackerItemFilterEL.compile(resolver.getBasicLayout(tracker.getId()), expression, Boolean.class);

						// save it
						result.setAttribute("predicateExpression", expression);
					} catch (Throwable e) {
						GlobalMessages.getLocalMessages(request).error("tracker.transition.predicate.expression.invalid", e.getMessage());
					}
				}
			}

			// The guard view type comes from the event; events without a guard type always get a
			// null guard, whatever the JSON holds. This assumes the event is set, either decoded
			// above or already on the passed transition.
			final Integer guardType = result.getEvent().getGuardType();
			result.setGuard(guardType != null ? decodeTrackerView(user, tracker, definition.get("guard"), guardType) : null);

			List<WorkflowActionDto> actions = decodeWorkflowActions(request, user, result, definition.get("actions"), resolver, decorator);
			// An empty action list is stored as null rather than as an empty list.
			result.setActions((actions != null && actions.size() > 0) ? actions : null);

			List<AccessPermissionDto> accessPermissions = getAccessPermissions(definition.get("permissions"));
			result.setAccessPermissions(accessPermissions);
		}

		return result;
	}

	/**
	 * Decode the JSON rules for a tracker where users has to update the live workflow.
	 *
	 * @param user the authenticated user
	 * @param tracker the tracker where the workflow transitions will be applied
	 * @param definition the JSON definition of transitions
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return the list of the decoded user defined workflow transitions, or an empty list if there are none
	 */
	protected List<WorkflowTransitionDto> decodeTransitions(HttpServletRequest request, UserDto user, TrackerDto tracker, List<WorkflowTransitionDto> existing,
			JsonNode definition, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {

		List<WorkflowTransitionDto> result = Collections.emptyList();

		// build this' transitions
		if (tracker != null && definition != null && definition.isArray() && definition.size() > 0) {
			result = new ArrayList<WorkflowTransitionDto>(definition.size());

			for (final Iterator<JsonNode> it = definition.iterator(); it.hasNext();) {
				WorkflowTransitionDto transition = decodeTransition(request, user, tracker, existing, null, it.next(), resolver, decorator);

				// Only state transitions are kept unconditionally; other event kinds are dropped
				// unless they carry at least one action.
				if (transition != null && (transition.isA(WorkflowTransitionDto.Event.StateTransition) || CollectionUtils.isNotEmpty(transition.getActions()))) {
					result.add(transition);
				}
			}

			// if no errors so far
			if (GlobalMessages.getLocalMessages(request).isEmpty() && result.size() > 1) {
				for (int i = 0, last = result.size() - 1; i < last; ++i) {
					final WorkflowTransitionDto transition = result.get(i);

					for (int j = i + 1; j <= last; ++j) {
						final WorkflowTransitionDto duplicate = result.get(j);

						if (WorkflowTransitionDto.AlternateKey.equals(transition, duplicate)) {
							GlobalMessages.getLocalMessages(request).error("error.tracker.transition.exists",
									((transition.getFromStatus() != null) ? trackerManager.getText(request, "tracker.choice." + transition.getFromStatus().getName() + ".label", transition.getFromStatus().getName()) : trackerManager.getText(request, "tracker.transition.unset.status", "Unset")),
									trackerManager.getText(request, "tracker.choice." + transition.getToStatus().getName() + ".label", transition.getToStatus().getName()));
							// One message per transition is enough, so the inner loop stops at the
							// first duplicate; later pairs are still checked from the next outer
							// index.
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Decode Transition.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param existing the existing
	 * @param transition the transition
	 * @param transitionJSON the transition json
	 * @param resolver the resolver
	 * @param decorator the decorator
	 * @return the workflow transition dto
	 */
	protected WorkflowTransitionDto decode(HttpServletRequest request, UserDto user, TrackerDto tracker, List<WorkflowTransitionDto> existing, WorkflowTransitionDto transition, String transitionJSON, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		// With no tracker or a blank JSON string the given transition is returned unchanged.
		if (tracker != null && (transitionJSON = StringUtils.trimToNull(transitionJSON)) != null) {
			try {
				transition = decodeTransition(request, user, tracker, existing, transition, jsonMapper.readTree(transitionJSON), resolver, decorator);

				// The duplicate check runs only if decoding reported no errors, and compares
				// against every other existing transition with the same from and to status.
				if (GlobalMessages.getLocalMessages(request).isEmpty() && existing != null && existing.size() > 0) {
					for (WorkflowTransitionDto check : existing) {
						if (!IdentifiableDto.equals(transition, check)) {
							// A null from status matches another null from status, so two
							// transitions from the unset state also count as duplicates.
							if (IdentifiableDto.equals(transition.getFromStatus(), check.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), check.getToStatus())) {
								GlobalMessages.getLocalMessages(request).error("error.tracker.transition.exists", (transition.getFromStatus() != null ? trackerManager.getText(request, "tracker.choice." + transition.getFromStatus().getName() + ".label", transition.getFromStatus().getName()) : trackerManager.getText(request, "tracker.transition.unset.status", "Unset")), trackerManager.getText(request, "tracker.choice." + transition.getToStatus().getName() + ".label", transition.getToStatus().getName()));
								break;
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Any parse or decode failure is only logged; the transition passed in, or a
				// partly decoded one, is still returned.
				logger.error("decodeTransition(" + transitionJSON + ") failed", ex);
			}
		}

		return transition;
	}

	/**
	 * Gets the tracker choice field options.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param field the field
	 * @return the tracker choice field options
	 */
	public Map<String, Object> getTrackerChoiceFieldOptions(HttpServletRequest request, UserDto user, ArtifactRevision<TrackerDto> tracker, TrackerLayoutLabelDto field) {
		// A null field decodes as flags 0 here, but field.getId() below still needs a non-null
		// field.
		final Set<TrackerItemDto.Flag> fieldFlags = TrackerItemFlagHandler.decodeFlags((field != null ? field.getChoiceFieldFlags() : 0));
		final Map<TrackerItemDto.Flag, String> flagNames = trackerManager.getFlagNames(request, fieldFlags);
		List<TrackerChoiceOptionDto> options = Collections.emptyList();
		final Map<Object, TrackerChoiceOptionDto> existing = trackerManager.getFieldChoiceOptions(tracker, field.getId());

		if (existing != null && existing.size() > 0) {
			// Sized for half the map entries, as each option appears under about two keys.
			options = new ArrayList<TrackerChoiceOptionDto>(existing.size() / 2);

			for (Map.Entry<Object, TrackerChoiceOptionDto> entry : existing.entrySet()) {
				// The lookup map holds each option under more than one key; only the Integer-keyed
				// entries are taken, so every option is listed once.
				if (entry.getKey() instanceof Integer) {
					options.add(entry.getValue());
				}
			}
		}

		Collections.sort(options);
		int maxId = 0;
		int maxIndex = 0;
		final DocumentListDecorator decorator = new DocumentListDecorator(request);
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(options.size());
		for (final TrackerChoiceOptionDto option : options) {
			// A blank name is shown as it is, without a localized label lookup.
			final String name = (StringUtils.isBlank(option.getName()) ? option.getName() : trackerManager.getText(request, "tracker.choice." + option.getName() + ".label", option.getName()));
			String meaning = "--";
			if (fieldFlags.size() > 0) {
				List<String> flagList = new ArrayList<String>(fieldFlags.size());
				// Bit 1 is the Obsolete flag and is handled separately below; any other flag value
				// means at least one field flag bit may be set.
				if (option.getFlags() > 1) {
					for (Map.Entry<TrackerItemDto.Flag, String> flag : flagNames.entrySet()) {
						if (fieldFlags.contains(flag.getKey()) && flag.getKey().check(option.getFlags())) {
							flagList.add(flag.getValue());
						}
					}
				}
				// Obsolete is listed after the field flags regardless of whether it is among the
				// field's own flags.
				if ((option.getFlags() & 1) != 0) {
					flagList.add(trackerItemManager.getText(request, "issue.flag.Obsolete.label", "Obsolete"));
				}
				if (flagList.size() > 0) {
					meaning = StringUtils.join(flagList, ", ");
				}
			}
			if (option.getId() != null && option.getId() > maxId) {
				maxId = option.getId();
			}
			if (option.getOffset() != null && option.getOffset() > maxIndex) {
				maxIndex = option.getOffset();
			}
			final Map<String, Object> optionDef = new HashMap<String, Object>(8);
			optionDef.put("id", option.getId());
			optionDef.put("name", name);
			optionDef.put("description", option.getDescription());
			optionDef.put("flags", option.getFlags());
			optionDef.put("style", option.getStyle());
			optionDef.put("offset", option.getOffset());
			optionDef.put("label", showTrackerChoiceOption(request, option, name));
			optionDef.put("meaning", meaning);
			final ArtifactDto adminInfo = option.getAdminInfo();
			if (adminInfo != null) {
				final Map<String, Object> info = (Map<String, Object>)ResponseViewHandler.prepare(adminInfo, "ObjectAdminInfo", user, request, request.getLocale(), trackerManager.getMessageSource());
				decorator.initRow(adminInfo, 0, 0);
				info.put("comment", decorator.getComment());
				optionDef.put("info", info);
			} else {
				optionDef.put("info", "");
			}
			optionDef.put("overrides", Collections.emptyMap());
			result.add(optionDef);
		}
		final List<Integer> flagIds = new ArrayList<Integer>(flagNames.size());
		for (final TrackerItemDto.Flag flag : flagNames.keySet()) {
			flagIds.add(flag.bit());
		}
		final Map<String, Object> resultMap = new LinkedHashMap<String, Object>(8);
		resultMap.put("fieldId", field.getId());
		// Ids only grow: with options 1, 4 and 7 the next id is 8, even though 2, 3, 5 and 6 are
		// free; with no options it is 1.
		resultMap.put("nextOptionId", (maxId + 1));
		// The next index is at least the option count, so a list whose offsets are missing or
		// small still yields an index past every option, e.g. offsets up to 2 with 5 options gives
		// 5, not 3.
		resultMap.put("nextOptionIndex", Math.max(maxIndex + 1, result.size()));
		resultMap.put("fieldFlags", StringUtils.join(flagIds, ','));
		resultMap.put("options", result);
		return resultMap;
	}

	/**
	 * Show tracker choice option.
	 *
	 * @param request the request
	 * @param option the option
	 * @param label the label
	 * @return the string
	 */
	protected String showTrackerChoiceOption(HttpServletRequest request, TrackerChoiceOptionDto option, String label) {
		String html = null;
		if (option instanceof TrackerStatusOptionDto) {
			final IssueStatusStyles.Style style = issueStatusStyles.getStyle(option, false);
			if (style != null) {
				html = style.renderHtml(label);
			}
		}
		if (html == null) {
			if (option.isVisible()) {
				// Labels without a status style are HTML-escaped; hidden options are wrapped in an
				// obsolete span.
				html = StringEscapeUtils.escapeHtml(label);
			} else {
				final StringBuilder buf = new StringBuilder(StringUtils.length(label) + 40);
				buf.append("<span class=\"obsolete\">").append(StringEscapeUtils.escapeHtml(label)).append("</span>");
				html = buf.toString();
			}
		} else {
			if (!option.isVisible()) {
				// Marks a hidden status option as obsolete by extending the style's issueStatus
				// class, keeping its colors.
				html = html.replace("class=\"issueStatus", "class=\"issueStatus obsolete");
			}
		}
		return html;
	}

	/**
	 * Returns field choice options from json tracker editor POST request parameter.
	 *
	 * @param locale the locale
	 * @param user the user
	 * @param tracker the tracker
	 * @param fieldId the field id
	 * @param options the options
	 * @return the choice options
	 */
	@SuppressWarnings("unchecked")
	protected List<TrackerChoiceOptionDto> getChoiceOptions(Locale locale, UserDto user, TrackerDto tracker, Integer fieldId, JsonNode options) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (options != null && options.isArray() && options.size() > 0) {
			// Offsets are renumbered 1, 2, 3... in submitted order, counting only accepted
			// options, so skipped entries leave no gaps.
			int index = 1;
			final Set<String> checkList = new HashSet<String>(options.size());
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final Map<Object, TrackerChoiceOptionDto> existing = resolver.getFieldChoiceOptions(tracker, fieldId);
			result = new ArrayList<TrackerChoiceOptionDto>(options.size());
			for (JsonNode option : options) {
				if (option != null) {
					final Integer id = getInteger(option.get("id"), null);
					String name = getString(option.get("name"), null);
					final String description = getString(option.get("description"), null);
					// Unboxing throws if the submitted id is missing or not a number, since
					// getInteger defaults to null.
					if (id >= 0 && name != null) {
						// keep the stored name if the submitted one is just its localized label
						if (existing != null) {
							final TrackerChoiceOptionDto oldChoice = existing.get(id);
							if (oldChoice != null) {
								if (StringUtils.equals(name, trackerManager.getText(locale, "tracker.choice." + oldChoice.getName() + ".label", oldChoice.getName()))) {
									name = oldChoice.getName();
								}
							}
						}
						final String upperName = (name != null ? name.toUpperCase() : null);
						// Names are compared without case; the first option with a given name wins
						// and later duplicates are dropped, e.g. "Open" then "OPEN" keeps only
						// "Open".
						if (upperName != null && checkList.add(upperName)) {
							TrackerChoiceOptionDto choiceOption = null;
							int flags = getInt(option.get("flags"), null);
							// Only the status field gets status options carrying a style; every
							// other field gets plain choice options.
							if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
								final TrackerStatusOptionDto status = new TrackerStatusOptionDto(tracker, id, name, index, flags);
								status.setStyle(getString(option.get("style"), null));
								choiceOption = status;
							} else {
								choiceOption = new TrackerChoiceOptionDto(tracker, fieldId, id, name, index, flags);
							}
							choiceOption.setDescription(description);
							choiceOption.setDescriptionFormat(""); // plaintext

							result.add(choiceOption);
							index++;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get Field Value Combination(s)
	 * from json tracker editor POST request parameter, i. e. an array of arrays,
	 * each holding one value per field id, in the order of the field ids.
	 *
	 * @param fieldIds the field ids
	 * @param combinations the combinations
	 * @return the field value combinations
	 */
	protected List<Map<Integer, String>> getFieldValueCombinations(List<Integer> fieldIds, JsonNode combinations) {
		List<Map<Integer, String>> result = Collections.emptyList();
		// Needs at least two field ids; a single field has no combinations and yields an empty
		// list.
		if (fieldIds != null && fieldIds.size() > 1 && combinations != null && combinations.isArray() && combinations.size() > 0) {
			result = new ArrayList<Map<Integer, String>>(combinations.size());
			for (JsonNode combination : combinations) {
				// Rows whose length differs from the number of field ids are skipped as a whole,
				// not padded or cut.
				if (combination != null && combination.isArray() && combination.size() == fieldIds.size()) {
					final Map<Integer, String> combinedValues = new HashMap<Integer, String>(fieldIds.size());
					for (int i = 0; i < fieldIds.size(); ++i) {
						final JsonNode fieldValue = combination.get(i);
						final String valueStr = encodeFieldValue(fieldValue);
						if (valueStr != null) {
							// ignore null values
							combinedValues.put(fieldIds.get(i), valueStr);
						}
					}
					// A row in which every value encodes to null is dropped.
					if (combinedValues.size() > 0) {
						result.add(combinedValues);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Show tracker escalation rules.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param model the model
	 * @return the string
	 */
	protected String showTrackerEscalationRules(HttpServletRequest request, UserDto user, TrackerDto tracker, Model model) {
		List<Map<String, Object>> escalations = Collections.emptyList();
		final Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
		if (escalationRules.size() > 0) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
			final Map<String, TrackerViewDto> itemViews = NamedDto.createLookupMap(trackerViewDao.findAll(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS));
			final Map<Object, TrackerChoiceOptionDto> statusMap = resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID);
			escalations = new ArrayList<Map<String, Object>>(escalationRules.size());
			for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> entry : escalationRules.entrySet()) {
				final TrackerViewDto items = itemViews.get(entry.getKey());
				// Rules whose key names no known filter view, or that have no levels, are left out
				// of the result.
				if (items != null && entry.getValue() != null && entry.getValue().size() > 0) {
					final List<Map<String, Object>> levels = new ArrayList<Map<String, Object>>(entry.getValue().size());
					final DocumentListDecorator decorator = new DocumentListDecorator(request);
					for (TrackerItemEscalationRuleDto rule : entry.getValue()) {
						final TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
						// A rule whose field or status no longer exists gets a null field or
						// status entry instead of failing.
						final TrackerChoiceOptionDto status = (statusMap != null && rule.getStatusId() != null ? statusMap.get(rule.getStatusId()) : null);
						decorator.initRow(rule, 0, 0);
						final Map<String, Object> level = (Map<String, Object>)ResponseViewHandler.prepare(rule, "TrackerItemEscalationRuleDto", user, request, request.getLocale(), trackerManager.getMessageSource());
						level.put("comment", decorator.getComment());
						level.put("offset", rule.getOffset());
						level.put("unit", (rule.getUnit() != null ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS));
						level.put("anchor", (rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER).name());
						level.put("field", (field != null ? new ReadOnlyNamedDto(field.getId(), trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel())) : null));
						level.put("status", (status != null ? new ReadOnlyNamedDto(status.getId(), trackerManager.getText(request, "tracker.choice." + status.getName() + ".label", status.getName())) : null));
						level.put("notify", entityReferenceManager.renderReferences(user, request, null, rule.getListeners(), false));
						levels.add(level);
					}
					final Map<String, Object> escalation = new HashMap<String, Object>(4);
					DescribeableDto view = new DescribeableDto(items);
					// Name and description are escaped for JavaScript because the result is
					// embedded as JSON in the page.
					view.setDescription(StringEscapeUtils.escapeJavaScript(view.getDescription()));
					view.setName(StringEscapeUtils.escapeJavaScript(view.getName()));
					escalation.put("items", view);
					escalation.put("rules", levels);
					escalations.add(escalation);
				}
			}
		}
		// The anchor labels are localized in place in the returned map before being handed to the
		// view.
		Map<String, String> anchors = TrackerItemEscalationDecorator.getAnchors();
		for (Map.Entry<String, String> anchor : anchors.entrySet()) {
			anchor.setValue(trackerManager.getText(request, "tracker.escalation.anchor." + anchor.getValue(), anchor.getValue()));
		}
		model.addAttribute("tracker", tracker);
		model.addAttribute("units", TrackerItemEscalationDecorator.getUnits());
		model.addAttribute("anchors", anchors.entrySet());
		model.addAttribute("statuses", trackerManager.getStatusChoiceList(tracker.getId()));
		model.addAttribute("escalationsJSON", toJSONString(escalations));
		model.addAttribute("anchorFieldsUrl", request.getContextPath() + "/trackers/ajax/getAnchorFields.spr?tracker_id=" + tracker.getId());
		model.addAttribute("ruleValidationURL", request.getContextPath() + "/trackers/ajax/escalationRule.spr?tracker_id=" + tracker.getId());
		model.addAttribute("trackerEscalationURL", request.getContextPath() + "/trackers/ajax/escalationRules.spr?tracker_id=" + tracker.getId());
		model.addAttribute("systemCalendarURL", request.getContextPath() + "/sysadmin/editCalendar.spr");
		model.addAttribute("projectCalendarURL", request.getContextPath() + "/proj/admin.spr?proj_id=" + tracker.getProject().getId() + "&orgDitchnetTabPaneId=project-calendar");
		model.addAttribute("escalationTrackerFilterUrl", request.getContextPath() + "/trackers/ajax/getTrackerFilters.spr?options=IgnoreDeletedFlag&creationType=user&viewLayoutId=" + TrackerViewDto.TABLE_LAYOUT.getId());
		return "/bugs/tracker/adminEscalation.jsp";
	}

	/**
	 * Get Available Tracker Types
	 * An existing tracker, or a Worklog, Pull or repository tracker, only gets its own type.
	 * Otherwise all compatible, licensed types are returned, sorted by their localized names.
	 *
	 * @param locale the locale
	 * @param tracker the tracker
	 * @param writeAccess the write access
	 * @return the available types
	 */
	protected List<TrackerTypeDto> getAvailableTypes(Locale locale, TrackerDto tracker, boolean writeAccess) {
		final TrackerTypeDto type = tracker.getType();
		List<TrackerTypeDto> types = Collections.emptyList();
		// New trackers of any type other than Worklog, Pull or a repository type get the full
		// list; everything else only keeps its own type.
		if (type == null || (tracker.getId() == null && !type.equals(TrackerTypeDto.WORKLOG) && !type.equals(TrackerTypeDto.PULL) && !TrackerTypeDto.isRepositoryType(type))) {
			if ((types = trackerManager.findTrackerTypes(null)) != null && types.size() > 0) {
				// Pull and obsolete types are never offered, even if the tracker is already of
				// that type; the current type is added back below for existing trackers.
				types.remove(TrackerTypeDto.PULL);
				types.removeAll(TrackerTypeDto.OBSOLETE);
				// Existing trackers may only switch to compatible types.
				if (tracker.getId() != null && type != null) {
					final Iterator<TrackerTypeDto> it = types.iterator();
					while (it.hasNext()) {
						if (!TrackerTypeDto.isCompatible(type, it.next())) {
							it.remove();
						}
					}
				}
				// The current type, or the type a new tracker is asked for (e.g. a forum), is always an option.
				if (type != null && !types.contains(type)) {
					types.add(type);
				}
				// License filtering runs only when there are two or more types and a locale, so a
				// single type or a null locale skips it.
				if (types.size() > 1 && locale != null) { // sort
					filterTypesByLicense(types, writeAccess);
					Collections.sort(types, new NamedDto.NameComparator(locale, false) {
						@Override
						protected int collateStrings(String s1, String s2) {
							// Sorting is by localized type name, falling back to the raw name when
							// there is no translation.
							return super.collateStrings(trackerManager.getText(locale, "tracker.type." + s1, s1), trackerManager.getText(locale, "tracker.type." + s2, s2));
						};
					});
				}
			}
		} else {
			types = Collections.singletonList(type);
		}
		return types;
	}

	/**
	 * Filter out the types the user has no license for,
	 * checking write or read access to a tracker of that type.
	 *
	 * @param types the types
	 * @param writeAccess the write access
	 */
	private void filterTypesByLicense(List<TrackerTypeDto> types, boolean writeAccess) {
		Iterator<TrackerTypeDto> trackerTypeIter = types.iterator();

		while (trackerTypeIter.hasNext()) {
			if (writeAccess) {
				if (!hasWriteAccessToTracker(trackerTypeIter.next())) {
					trackerTypeIter.remove();
				}
			}
			else {
				if (!hasReadAccessToTracker(trackerTypeIter.next())) {
					trackerTypeIter.remove();
				}
			}
		}
	}

	/**
	 * Checks whether a new, not persisted tracker of the given type is licensed for write access.
	 *
	 * @param trackerType the tracker type
	 * @return true, if successful
	 */
	private boolean hasWriteAccessToTracker(TrackerTypeDto trackerType) {
		final TrackerDto newTracker = new TrackerDto();
		newTracker.setType(trackerType);
		// The check uses an unsaved tracker of that type, so it reflects the type's license only,
		// not any existing tracker.
		return trackerItemManager.hasLicense(null, newTracker, 1);
	}

	/**
	 * Checks for read access to tracker.
	 *
	 * @param trackerType the tracker type
	 * @return true, if successful
	 */
	private boolean hasReadAccessToTracker(TrackerTypeDto trackerType) {
		final TrackerDto newTracker = new TrackerDto();
		newTracker.setType(trackerType);
		return trackerManager.hasLicenseToTracker(newTracker);
	}

	protected SortedSet<TrackerDto> getAvailableTemplates(Locale locale,
			UserDto user, TrackerDto tracker, List<TrackerTypeDto> types) {
		final Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		
		final TrackerDto template = trackerManager.findById(null, tracker.getTemplateId());
		
		List<TrackerDto> trackers;
		if (typeIds != null && typeIds.size() > 0) {
			// Use allowed types for the project
			trackers = trackerManager.findByProject(user, null, typeIds, null, Boolean.TRUE);
		} else {
			// Use tracker kind
			trackers = trackerManager.findByProject(user, null, EnumSet.of(tracker.getKind()), null, Boolean.TRUE);
		}
		
		if (trackers != null && trackers.size() > 0) {
			Iterator<TrackerDto> it = trackers.iterator();
			while (it.hasNext()) {
				if (!isPossibleTemplate(tracker, it.next(), typeIds)) {
					it.remove();
				}
			}
			// The tracker's current template is always kept in the list, even if it no longer
			// passes isPossibleTemplate, so an existing assignment stays selectable.
			if (template != null && !trackers.contains(template)) {
				trackers.add(template);
			}
		
		} else if (template!=null) {
			// When the project yields no candidates, only the current template is offered; with
			// neither, trackers stays null or empty and is passed on as is.
			trackers = Collections.singletonList(template);
		}

		return trackerManager.getLocalizedTrackerSet(trackers, locale,
				new TrackerManager.TrackerComparator(Collator
						.getInstance(locale)));
	}

	/**
	 * A template candidate must differ from the tracker, must not already use the tracker as its
	 * template (avoids cycles), must match an allowed type when types are given, and must be
	 * either marked as template or already be this tracker's template. A new tracker (null id)
	 * skips the self and cycle checks.
	 */
	protected boolean isPossibleTemplate(TrackerDto tracker, TrackerDto template, Set<Integer> typeIds) {
		return template!=null 
				&& (tracker.getId() == null || (!tracker.getId().equals(template.getId()) 
						&& !trackerDao.isTemplateOfTracker(tracker.getId(), template.getId())))
				&& (typeIds==null || typeIds.contains(template.getIssueTypeId())) 
				&& (template.getId().equals(tracker.getTemplateId()) || template.isTemplate());
	}

	public static boolean isInboxAllowed(TrackerDto tracker) {
		// Inboxes are allowed only for issue type ids at or below the TASK id; a null tracker gets
		// none.
		return tracker!=null && TrackerTypeDto.TASK.getId().compareTo(tracker.getIssueTypeId())>=0;
	}

	protected List<InboxDto> getAvailableInboxes(TrackerDto tracker, InboxDto inbox) {
		List<InboxDto> result = null;
		if (isInboxAllowed(tracker)) {
			result = inboxDao.findAllUnused();
			
			if (inbox!=null) {
				// The tracker's current inbox is placed first, ahead of the unused ones, so it
				// stays selectable.
				List<InboxDto> merged = new ArrayList<InboxDto>(result.size()+1);
				merged.add(inbox);
				merged.addAll(result);
				result = merged;
			}
			
		} else if (inbox!=null) {
			result = Collections.singletonList(inbox);
		}
		
		return result;
	}

	protected InboxDto setTrackerInbox(UserDto user, Date date, TrackerDto tracker, InboxDto inbox) {
		if (inbox!=null && inbox.getId()!=null && (tracker==null || isInboxAllowed(tracker))) {
			// The inbox is cloned before changes, so the caller's instance is not modified; the
			// updated clone is returned. Inboxes without an id, or on trackers that do not allow
			// inboxes, are returned untouched and not saved.
			inbox = inbox.clone();
			inbox.setDefaultInbox( false );
			inbox.setParent( tracker );
			inbox.setProject( tracker!=null ? tracker.getProject() : null );
			inbox.setLastModifiedBy( user );
			inbox.setLastModifiedAt( date );
			inbox.setComment( null );
			inboxDao.update( inbox );
		}

		return inbox;
	}

	/**
	 * Key format is "fieldId,roleId", or "fieldId,-permFieldId" when the permission has no role;
	 * for example field 5 with role 2 gives "5,2", and with no role but permission field 7 gives
	 * "5,-7".
	 */
	protected static String getPermKey(Integer fldId, AccessPermissionDto perm) {
		StringBuilder key = new StringBuilder(20);
		key.append(fldId).append(",");
		if (perm.getRoleId()!=null) {
			key.append(perm.getRoleId());
		} else {
			key.append("-").append(perm.getFieldId());
		}
		return key.toString();
	}

	protected List<Map<String, Object>> getStatusList(TrackerDto tracker, Map<Object, TrackerChoiceOptionDto> statusMap) {
		List<Map<String, Object>> statusList = new ArrayList<Map<String, Object>>();
		Map<String, Object> emptyStatus = new HashMap<String, Object>(4);
		// The first entry is always a placeholder with null id and "--", even when statusMap is
		// null or empty.
		emptyStatus.put("id", null);
		emptyStatus.put("name", "--");
		emptyStatus.put("disabled", Boolean.FALSE);
		statusList.add(emptyStatus);
		
		if (statusMap != null && statusMap.size()>0) {
			Set<Integer> transitionTargetNodes = trackerManager.getTransitionTargetStates(tracker);
			
			for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
				// Status maps carry both id and name keys; only the Integer-keyed copy is listed,
				// so each status appears once.
				if (entry.getKey() instanceof Integer) {
					TrackerChoiceOptionDto status = entry.getValue();
					Boolean disabled = Boolean.FALSE;
					// With a workflow, only statuses that some transition can reach are
					// selectable; without one, invisibility alone disables a status.
					if (tracker.isUsingWorkflow()) {
						disabled = ! transitionTargetNodes.contains(status.getId());
					} else {
						if (!status.isVisible()) {
							disabled = Boolean.TRUE;
						}
					}
					Map<String, Object> choice = new HashMap<String, Object>(4);
					choice.put("id", status.getId());
					choice.put("name", status.getName());
					choice.put("disabled", disabled);
					
					statusList.add(choice);
				}
			}
		}
		
		return statusList;
	}

	public List<Map<String, Object>> getWorkflowEvents(HttpServletRequest request) {
		WorkflowTransitionDto.Event[] events = WorkflowTransitionDto.Event.values();
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(events.length);
		
		for (WorkflowTransitionDto.Event event : events) {
			Map<String, Object> eventDesc = new LinkedHashMap<String, Object>(8);
			eventDesc.put("id", event.ordinal());
			eventDesc.put("name", event.name());
			
			// getText returns the fallback (the event name) when no message exists; comparing
			// against that fallback below is how a missing tooltip or phase is detected and left
			// out.
			eventDesc.put("label", trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".label", event.name()));
			String tooltip = trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".tooltip", event.name());
			if (!StringUtils.equals(tooltip, event.name())) {
				eventDesc.put("tooltip", tooltip);
			}
			String phase = trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".phase", event.name());
			if (!StringUtils.equals(phase, event.name())) {
				eventDesc.put("phase", phase);
			}
			
			result.add(eventDesc);
		}
		
		return result; 
	}

	public List<Map<String, Object>> getTransitionPredicates(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Collection<TransitionPredicatePlugin> predicates = workflowTransitionDao.getTransitionPredicates();
		if (predicates!=null && predicates.size()>0) {
			result = new ArrayList<Map<String,Object>>(predicates.size() + 1);
			
			for (TransitionPredicatePlugin predicate : predicates) {
				if (predicate != null && predicate.isApplicable(tracker)) {
					String label = trackerManager.getText(request, "tracker.transition.predicate." + predicate.getName() + ".label", predicate.getName());
					
					Map<String, Object> predicateDesc = new LinkedHashMap<String, Object>(4);
					predicateDesc.put("name", predicate.getName());
					predicateDesc.put("label", label);
					String title = trackerManager.getText(request, "tracker.transition.predicate." + predicate.getName() + ".tooltip", predicate.getName());
					if (!StringUtils.equals(title, predicate.getName())) {
						predicateDesc.put("title", title);
					}
					
					result.add(predicateDesc);
				}
			}
			
			if (result.size()>0) {
				if (result.size()>1) {
					Collections.sort(result, new Comparator<Map<String, Object>>() {
						private Collator collator = Collator.getInstance(request.getLocale());

						@Override
						public int compare(Map<String, Object> action1, Map<String, Object> action2) {
							return collator.compare(action1.get("label"), action2.get("label"));
						}
					});
				}
				
				// The "None" entry has an empty name and is placed first, after sorting, so it
				// stays on top. It is added only when at least one predicate applies, so the
				// result is empty rather than just "None" when none apply.
				Map<String, Object> predicateNone = new LinkedHashMap<String, Object>(4);
				predicateNone.put("name", "");
				predicateNone.put("label", trackerManager.getText(request, "tracker.action.none", "None"));
				result.add(0, predicateNone);
			}
		}
		
		return result; 
	}

	public List<Map<String, Object>> getApplicableWorkflowActions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Collection<WorkflowActionPlugin> plugins = workflowActionPluginManager.getPlugins();
		if (plugins!=null && plugins.size()>0) {
			Map<String, Object> selfUpdates = null;
			Map<String, Object> refItemUpdates = null;
			Map<String, Object> refItemCreates = null;
			
			result = new ArrayList<Map<String,Object>>(plugins.size());
			
			for (WorkflowActionPlugin plugin : plugins) {
				if (plugin.isApplicable(tracker)) {
					String name = plugin.getName();
					String label = trackerManager.getText(request, "tracker.action." + name + ".label", plugin.getName());
					Map<String, Object> action = new LinkedHashMap<String, Object>(8);
					action.put("name", name);
					action.put("label", label);
					String title = trackerManager.getText(request, "tracker.action." + name + ".tooltip", plugin.getName());
					if (!StringUtils.equals(title, plugin.getName())) {
						action.put("title", title);
					}
					String iconUrl = plugin.getIconUrl();
					if (StringUtils.isNotBlank(iconUrl)) {
						action.put("icon", request.getContextPath() + iconUrl);
					}
					String helpUrl = trackerManager.getText(request, "tracker.action." + name + ".helpUrl", plugin.getHelpUrl());
					if (StringUtils.isNotBlank(helpUrl)) {
						// Help URLs starting with "/" are taken as relative to the web application
						// and get the context path prefixed; others are used as given.
						action.put("helpUrl", StringUtils.startsWith(helpUrl, "/") ? request.getContextPath() + helpUrl : helpUrl);
					}
					
					Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
					if (parameters!=null && parameters.size()>0) {
						List<Map<String, Object>> params = new ArrayList<Map<String,Object>>(parameters.size());
						action.put("params", params);
						
						for (TrackerLayoutLabelDto parameter : parameters.values()) {
							Map<String, Object> param = (Map<String, Object>) ResponseViewHandler.prepare(parameter, "FieldsToInitializeForNewItem", user, request, request.getLocale(), trackerManager.getMessageSource());
							params.add(param);
							
							String prefix = "tracker.action." + name + "." + parameter.getName();
							param.put("label", trackerManager.getText(request, prefix + ".label", parameter.getName()));
							if (!StringUtils.equals((title = trackerManager.getText(request, prefix + ".tooltip", parameter.getName())), parameter.getName())) {
								param.put("title", title);
							}
							String hint = trackerManager.getText(request, prefix + ".hint", "");
							if (StringUtils.isNotBlank(hint)) {
								param.put("hint", hint);
							}
							
							// Association parameters hold their default as a JSON specification
							if (parameter.getInputType() == 93 || parameter.getInputType() == 94) {
								JsonNode dfltAssocSpec = parseJSON(parameter.getDefaultValue());
								if (dfltAssocSpec!=null) {
									param.put("default", dfltAssocSpec);
								}
							} else if (parameter.getDefaultValue()!=null) {
								param.put("default", parameter.getDefaultValue());
							}
							if (parameter.getFormula()!=null) {
								param.put("computeAs", parameter.getFormula());
							}

							// Add options for multiple choice fields
							Map<Object, TrackerChoiceOptionDto> optionMap = (Map<Object, TrackerChoiceOptionDto>) parameter.getAttribute("options");
							if (optionMap!=null && optionMap.size()>0) {
								// The option maps hold each option twice, once keyed by Integer id
								// and once by name, so half the map size is the expected number of
								// id-keyed entries.
								List<Map<String, Object>> options = new ArrayList<Map<String,Object>>(optionMap.size() / 2); // Options keyed with Ids and Names
								param.put("options", options);
								
								for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
									// Only Integer keys are taken, so each option appears once
									// even though the map also holds name keys.
									if (entry.getKey() instanceof Integer) { // We add only Id-keyed objects
										Map<String, Object> option = (Map<String, Object>) ResponseViewHandler.prepare(entry.getValue(), "TrackerChoiceOptionDto", user, request, request.getLocale(), trackerManager.getMessageSource());
										options.add(option);
										
										String optPrfx = prefix + "." + entry.getValue().getName();
										option.put("label", trackerManager.getText(request, optPrfx + ".label", entry.getValue().getName()));
										if (!StringUtils.equals((title = trackerManager.getText(request, optPrfx + ".tooltip", entry.getValue().getName())), entry.getValue().getName())) {
											option.put("title", title);
										}
									}
								}
							}
						}
					}
					
					if (StringUtils.equals(name, "selfUpdates")) {
						selfUpdates = action;
					} else if (StringUtils.equals(name, "referringItemCreator")) {
						refItemCreates = action;
					} else if (StringUtils.equals(name, "referringItemUpdater")) {
						refItemUpdates = action;
					} else {
						result.add(action);
					}
				}
			}
			
			if (result.size() > 1) {
				Collections.sort(result, new Comparator<Map<String, Object>>() {
					private Collator collator = Collator.getInstance(request.getLocale());

					@Override
					public int compare(Map<String, Object> action1, Map<String, Object> action2) {
						return collator.compare(action1.get("label"), action2.get("label"));
					}
				});
			}
			
			// Certain "system" actions must be on top of the list
			if (refItemCreates != null) {
				result.add(0, refItemCreates);
			}
			if (refItemUpdates != null) {
				result.add(0, refItemUpdates);
			}
			if (selfUpdates != null) {
				result.add(0, selfUpdates);
			}
		}
		
		return result;
	}

	static public void sortTransitions(List<WorkflowTransitionDto> transitions, String orderBy, boolean reverseSort) {
		ComparatorChain comparatorChain = new ComparatorChain();
		
		if ("to".equals(orderBy)) {
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		} else if ("label".equals(orderBy)) {
			comparatorChain.addComparator(new NamedDto.NameComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
		} else { // "from"
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		}
		
		if (reverseSort) {
			// Every comparator in the chain is reversed, so the whole ordering, tie-breakers
			// included, runs backwards.
			for (int i = 0;  i < comparatorChain.size(); i++) {
				comparatorChain.setReverseSort(i);
			}
		}

		Collections.sort(transitions, comparatorChain);
	}

	public List<TrackerLayoutLabelDto> getFieldsSubset(Locale locale, TrackerLayoutDto layout, Predicate<TrackerLayoutLabelDto> which) {
		return getFieldsSubset(locale, layout, which, false);
	}

	public List<TrackerLayoutLabelDto> getFieldsSubset(Locale locale, TrackerLayoutDto layout, Predicate<TrackerLayoutLabelDto> which, boolean plusOptions) {
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

		Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldOptions = null;
		
		if (plusOptions) {
			// Choice values cached on a configuration layout are used first; the tracker manager
			// is asked only when none are present. With plusOptions false, fieldOptions stays
			// null, and it is only read under plusOptions.
			if (layout instanceof TrackerConfigurationDto) { 
				fieldOptions = ((TrackerConfigurationDto)layout).getChoiceFieldValues();
			}
			if (fieldOptions == null) {
				fieldOptions = trackerManager.getTrackerChoiceOptions(layout.getTracker());
			}
		}
		
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (which==null || which.apply(field)) {
				// A LinkedLayoutLabelDto overlay is built only when there is something to overlay
				// (a localized label or an option list); otherwise the original field is added
				// unchanged.
				if (locale!=null || (plusOptions && field.isChoiceField())) {
					TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
										
					if (locale!=null) {
						overlay.setLabel(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
					}
					
					if (plusOptions && field.isChoiceField()) {
						List<TrackerChoiceOptionDto> optionList = Collections.emptyList();
						
						Map<Object, TrackerChoiceOptionDto> options = fieldOptions.get(field.getId());
						
						if (options!=null && options.size()>0) {
							// Same dual keying as the action options: half the map size is the
							// id-keyed count, and only those entries are copied before sorting by
							// the options' natural order.
							optionList = new ArrayList<TrackerChoiceOptionDto>(options.size()/2);
							for (Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet()) {
								if (option.getKey() instanceof Integer) {
									optionList.add(option.getValue());
								}
							}
							if (optionList.size()>1) {
								Collections.sort(optionList);
							}
						}
						
						overlay.setAttribute("options", optionList);
					}
					
					field = new LinkedLayoutLabelDto(overlay, field);
				}
				
				fields.add(field);
			}
		}
		
		return fields;
	}

	public List<TrackerLayoutLabelDto> getUpdateableFields(Locale locale, final TrackerItemDto item, final TrackerLayoutDto layout, final TrackerItemFieldHandler resolver) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		
		if (item!=null && layout!=null && resolver!=null) {
			final TrackerLayoutDto basicLayout = resolver.getBasicLayout(item.getTracker().getId());
			
			// The anonymous predicate narrows FieldsUpdatableOnTransition further: the field must
			// also pass resolver.hasAccess with the value 3 for this item and layout, and must not
			// be hidden in the tracker's basic layout.
			fields = getFieldsSubset(locale, layout, new FieldsUpdatableOnTransition(false) {
				@Override
				public boolean apply(TrackerLayoutLabelDto field) {
					boolean result = super.apply(field) && resolver.hasAccess(item, layout, field, 3);
					
					if (basicLayout != null) {
						// Assumes the basic layout has an entry for every field id that passed the
						// earlier checks; a missing entry makes getField return null here and the
						// call fails. The && keeps the lookup from running once result is already
						// false.
						result = result && !Boolean.TRUE.equals(basicLayout.getField(field.getId()).getHidden());
					}

					return result;
				}
			});
		}
		
		return fields;
	}

	public Map<String, String> getDateOptions(Locale locale, String... additional) {
		List<DateChoice> options = DateChoice.getOptions();
		
		Map<String, String> result = new LinkedHashMap<String, String>((additional != null ? additional.length / 2 : 0) + options.size());
		
		// Extra entries are read as key/value pairs and come before the date choices; an
		// odd-length array is ignored completely. Keys that match a date choice id are replaced by
		// that choice's label.
		if (additional!=null && additional.length % 2 == 0) { // Keyed
			for (int i = 0; i < additional.length; i+=2) {
				result.put(additional[i], additional[i+1]);
			}
		}
		
		for (DateChoice option : options) {
			result.put(option.getId().toString(), trackerManager.getText(locale, "date.choice." + option.getId() + ".label", option.getLabel()));
		}
		
		return result;
	}

	public Map<String, String> getBooleanOptions(Locale locale, String... additional) {
		Map<String, String> result = new LinkedHashMap<String, String>(2 + (additional != null ? additional.length / 2 : 0));
		
		// Pairs come before the true/false entries; an odd count drops them all, and keys "true"
		// or "false" are replaced by the localized labels.
		if (additional!=null && additional.length % 2 == 0) { // Keyed
			for (int i = 0; i < additional.length; i+=2) {
				result.put(additional[i], additional[i+1]);
			}
		}
		
		result.put(Boolean.TRUE.toString(), trackerManager.getText(locale, "boolean.true.label", Boolean.TRUE.toString()));
		result.put(Boolean.FALSE.toString(), trackerManager.getText(locale, "boolean.false.label", Boolean.FALSE.toString()));
		
		return result;
	}

    public Map<String, String> getChoiceOptions(Locale locale, TrackerItemFieldHandler resolver, TrackerDto tracker,
            Integer statusId, TrackerLayoutLabelDto field, String... additional) {
        Map<String, String> result = Collections.emptyMap();

        // A reference-configurable field gets a static option list only when it is not
        // multiple-select. Member and dynamic choices never get one here and fall through to an
        // empty map unless boolean or date rules apply.
        if (field.isChoiceField() && !field.isMemberChoice() && !field.isDynamicChoice()
                && (!field.isReferenceFieldConfigurationAllowed() || !Boolean.TRUE.equals(field.getMultipleSelection()))) {
            List<? extends NamedDto> options = Collections.emptyList();

            // A non-blank filter replaces the tracker's option map entirely as the source of
            // options.
            if (StringUtils.isNotBlank(field.getFilter())) {
                options = resolver.decodeChoiceValues(field, field.getFilter());
            } else {
                Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
                if (optionMap != null && optionMap.size() > 0) {
                    // The capacity is only a sizing hint. For example, 10 options give an initial
                    // capacity of 5, and the list grows as needed.
                    List<TrackerChoiceOptionDto> choiceOptions = new ArrayList<>(optionMap.size() / 2);

                    if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
                        // only the statuses reachable from the given status via a transition
                        List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(tracker.getId(), statusId);
                        if (transitions != null && transitions.size() > 0) {
                            Set<Integer> targetStatusIds = new HashSet<>(transitions.size());
                            for (WorkflowTransitionDto transition : transitions) {
                                // Transitions without a target status contribute nothing. If no
                                // transition starts from the given status, the list stays empty
                                // and only the extra entries would remain, but those are cleared
                                // below.
                                if (transition.getToStatus() != null) {
                                    targetStatusIds.add(transition.getToStatus().getId());
                                }
                            }
                            // HashSet iteration order is arbitrary. The list is sorted later, so
                            // the final order does not depend on it. Target ids missing from the
                            // option map are skipped.
                            for (Integer targetStatusId : targetStatusIds) {
                                TrackerChoiceOptionDto status = optionMap.get(targetStatusId);
                                if (status != null) {
                                    choiceOptions.add(status);
                                }
                            }
                        }
                        // Extra key/value entries are dropped for workflow status fields, so only
                        // the statuses reachable by a transition can be offered.
                        additional = null;
                    } else {
                        for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
                            // Only entries with Integer keys are real options. Entries under other
                            // key types are left out of the choice list.
                            if (option.getKey() instanceof Integer) {
                                choiceOptions.add(option.getValue());
                            }
                        }
                    }
                    options = choiceOptions;
                }
            }

            // The capacity counts one slot per key/value pair. For example, 4 options and 6 extra
            // strings give 4 + 3 = 7.
            result = new LinkedHashMap<>(options.size() + (additional != null ? additional.length / 2 : 0));

            // additional entries are given as key/value pairs
            if (additional != null && additional.length % 2 == 0) {
                for (int i = 0; i < additional.length; i += 2) {
                    result.put(additional[i], additional[i + 1]);
                }
            }

            if (options != null && options.size() > 0) {
                // Sorting relies on the natural ordering of the option DTOs and changes the list
                // in place. The labels are inserted in that sorted order into the LinkedHashMap.
                Collections.sort(options);
                for (NamedDto option : options) {
                    // The localized label falls back to the raw option name when no message key
                    // exists.
                    result.put(option.getId().toString(), trackerManager.getText(locale, "tracker.choice." + option.getName() + ".label", option.getName()));
                }
            }
        } else if (field.isBooleanField()) {
            result = getBooleanOptions(locale, additional);
        } else if (field.getInputType() == 3) {
            result = getDateOptions(locale, additional);
        }

        return result;
    }

    public List<NamedDto> getFlagsList(Locale locale) {
        Set<TrackerItemDto.Flag> flags = EnumSet.allOf(TrackerItemDto.Flag.class);
        List<NamedDto> result = new ArrayList<>(flags.size());

        // These flags are removed from the generic loop and two of them are added back first with
        // fixed positions. The Aggregated flag is never offered.
        flags.remove(TrackerItemDto.Flag.Deleted);
        flags.remove(TrackerItemDto.Flag.Aggregated);
        flags.remove(TrackerItemDto.Flag.InProgress);

        // the deleted flag is shown as "Obsolete"
        result.add(new ReadOnlyNamedDto(Integer.valueOf(TrackerItemDto.Flag.Deleted.bit()), trackerManager.getText(locale, "issue.flag.Obsolete.label", "Obsolete")));
        result.add(new ReadOnlyNamedDto(Integer.valueOf(TrackerItemDto.Flag.InProgress.bit()), trackerManager.getText(locale, "issue.flag." + TrackerItemDto.Flag.InProgress.name() + ".label", TrackerItemDto.Flag.InProgress.name())));

        for (TrackerItemDto.Flag flag : flags) {
            result.add(new ReadOnlyNamedDto(Integer.valueOf(flag.bit()), trackerManager.getText(locale, "issue.flag." + flag.name() + ".label", flag.name())));
        }

        return result;
    }

    public Map<String, Object> getFieldConfig(HttpServletRequest request, UserDto user, TrackerDto tracker,
            TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator,
            DocumentListDecorator docListDecorator, ServiceDeskField serviceDeskField) {

        Locale locale = request.getLocale();

        // A table overrides the field's own input type. Reference configuration overrides both
        // just below.
        int type = field.isTable() ? 12 : field.getInputType(); // tables got a special input type
        String typeName = null;
        String typeClass = "fixedType";

        boolean referenceConfig = field.isReferenceFieldConfigurationAllowed();
        if (referenceConfig) {
            type = 6;
        }

        boolean listable = isListable(field);
        boolean computable = isComputable(field);
        boolean userDefined = field.isUserDefined() || field.isTableColumn();
        boolean limitable = userDefined && (type == 1 || type == 2 || type == 11 || type == 0 || type == 10);
        boolean formatable = userDefined && (type == 1 || type == 2);
        // Resizing starts out tied to the limit rule, and the branches below may change either one
        // independently.
        boolean resizeable = limitable;
        boolean combinable = referenceConfig || field.isCountryField() || field.isLanguageField() || field.isBooleanField();
        boolean demandable = true;
        boolean accessControl = true;
        boolean aggregation = false;
        boolean distribution = false;
        boolean removable = false;
        boolean multiValue = false;
        boolean multiColumn = false;

        switch (field.getId()) {
        // The default branch covers every field id not listed in the cases below, and it is where
        // custom fields and table columns are handled.
        default:
            if (field.isTableColumn()) {
                typeClass = "allTypes";
                removable = true;
                if (field.getFormula() != null) {
                    limitable = false;
                } else {
                    // Multi-value is only offered when the column has no formula and its type
                    // falls in the range 5 to 9 inclusive.
                    multiValue = type >= 5 && type <= 9;
                }
                TrackerLayoutLabelDto table = layout.getField(TrackerLayoutLabelDto.getTableId(TrackerLayoutLabelDto.getTableIndex(field.getId())));
                // Columns of a table with no column count are excluded from access control.
                if (table != null && (table.getCols() == null || table.getCols() == 0)) {
                    accessControl = false;
                }
            } else if (field.isUserDefined() || field.isChoiceField()) {
                aggregation = true;
                distribution = true;
                if (field.isUserDefined()) {
                    typeClass = "simpleTypes";
                    removable = true;
                    multiValue = field.isCountryField() || field.isLanguageField();
                    multiColumn = multiValue || resizeable;
                } else if (!TrackerLayoutLabelDto.isUserReferenceField(field.getId()) && !field.isForeignKey()) {
                    typeClass = "choiceTypes";
                    // Only choice fields with a non-negative choice index can be removed.
                    removable = TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) >= 0;
                    multiValue = true;
                    multiColumn = true;
                }

                // A formula or boolean type undoes the capabilities granted above. Formula fields
                // lose aggregation and distribution as well.
                if (field.getFormula() != null) {
                    limitable = false;
                    aggregation = false;
                    distribution = false;
                    multiValue = false;
                } else if (field.isBooleanField()) {
                    limitable = false;
                    resizeable = false;
                    multiValue = false;
                    multiColumn = false;
                }

            } else if (field.isTable()) {
                multiColumn = true;
                removable = true;
            }
            break;
        case 0:
            demandable = false;
            break;
        case 1:
            type = 7;
            typeName = getTypeName(locale, tracker);
            accessControl = false;
            demandable = false;
            break;
        // There is no break here on purpose. This id also gets every setting of the next case.
        case 7:
            demandable = false;
        case 2:
            type = 6;
            combinable = true;
            distribution = true;
            aggregation = true;
            break;
        case 4:
        case 29:
            demandable = false;
            break;
        case 5:
        case 32:
            referenceConfig = false;
            multiValue = true;
            multiColumn = true;
            distribution = true;
            aggregation = true;
            break;
        case 6:
        case 75:
            typeName = trackerManager.getText(locale, "user.label", "User");
            referenceConfig = false;
            demandable = false;
            break;

        case 9:
        case 8:
            aggregation = true;
            distribution = true;
            break;

        case 10:
        case 11:
        case 19:
            limitable = true;
            aggregation = true;
            distribution = true;
            break;
        // There is no break here on purpose. This id shares the next case's type and label but is
        // also not demandable.
        case 76:
            demandable = false;
        case 82:
            type = 7;
            typeName = trackerManager.getText(locale, "tracker.type." + tracker.getItemName(), tracker.getItemName());
            combinable = false;
            break;
        case 74:
        case 81:
            demandable = false;
            break;
        case 79:
            type = 7;
            typeName = trackerManager.getText(locale, "tracker.type." + tracker.getItemName() + ".plural", tracker.getItemName() + "s");
            accessControl = false;
            demandable = false;
            break;
        case 80:
            type = 10;
            break;
        case 83:
            type = 5;
            referenceConfig = false;
            demandable = false;
            break;
        case 88:
            referenceConfig = false;
            demandable = false;
            accessControl = false;
            break;
        }

        // Only ids whose case sets no label get the generic localized name of their value type.
        if (typeName == null) {
            typeName = TrackerLayoutLabelDto.getTypeName(type);
            typeName = trackerManager.getText(locale, "tracker.field.valueType." + typeName + ".label", typeName);
        }

        // linked field cannot be removed from here
        if (field instanceof LinkedLayoutLabelDto) {
            removable = false;
        }

        Map<String, Object> config = new LinkedHashMap<>(32);

        config.put("id", field.getId());

        config.put("class", field.isTable() ? "table" : field.isTableColumn() ? "tableColumn" : "trackerField");

        config.put("offset", field.getOffset());
        config.put("property", StringUtils.defaultString(field.getProperty(), "--"));
        config.put("type", type);
        config.put("typeName", typeName);
        config.put("typeClass", typeClass);
        config.put("name", TrackerItemFieldHandler.getRestFieldName(field));

        config.put("label", field.getLabel());
        config.put("title", field.getTitle());

        // inject I18N
        config.put("displayLabel", trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
        config.put("displayTitle", field.getTitle() != null ? trackerManager.getText(locale, "tracker.field." + field.getTitle() + ".label", field.getTitle()) : null);

        config.put("description", field.getDescription());

        config.put("formatable", formatable);
        config.put("multiValue", multiValue);
        // The multiple-selection flag is exposed only where it applies, and is null otherwise.
        config.put("multiple", (formatable || multiValue || field.isTable()) ? field.getMultipleSelection() : null);
        config.put("choosable", field.isChoiceField() && !field.isUserReferenceField());
        config.put("referenceConfig", referenceConfig);
        config.put("refType", field.getReferenceType());
        config.put("memberType", field.getMemberType());
        config.put("combinable", combinable);
        config.put("dependsOn", field.getDependsOn());
        config.put("matchAny", field.getBoolean("matchAny"));

        config.put("demandable", demandable);
        config.put("hidden", field.getHidden() != null ? field.getHidden() : Boolean.FALSE);
        config.put("required", field.getRequired());
        // For fields that are not demandable, both the status-dependent required rules and the
        // defaults are null rather than computed.
        config.put("requiredIn", demandable ? getFieldRequiredIn(field, layout.getDefaultsPerStatusAndField()) : null);
        config.put("statusSpecific", demandable ? getFieldDefaultsAndFilter(request, user, tracker, field, layout.getDefaultsPerStatusAndField(), decorator) : null);

        config.put("computable", computable);
        config.put("formula", field.getFormula());

        config.put("resizeable", resizeable);
        boolean multiLine = type == 0 || type == 10;
        config.put("multiLine", multiLine);
        // Rows and colspan are never reported below 1. Null or 0 both give 1.
        config.put("rows", (field.getRows() != null && field.getRows() > 1) ? field.getRows() : 1);
        config.put("cols", field.getCols());

        config.put("multiColumn", multiColumn);
        config.put("colspan", (field.getColspan() != null && field.getColspan() > 1) ? field.getColspan() : 1);

        config.put("limitable", limitable);
        config.put("minValue", renderFieldValue(field, decorator, field.getMinValue()));
        config.put("maxValue", renderFieldValue(field, decorator, field.getMaxValue()));

        // A field counted as never listable stays unlisted whatever its own setting. Otherwise
        // only an explicit FALSE hides it.
        config.put("listable", listable && !Boolean.FALSE.equals(field.getListable()));
        config.put("neverListable", !listable);
        config.put("accessControl", accessControl);
        // Without its own setting, the field reports access mode 2.
        config.put("accessCtrl", field.getAccessCtrl() != null ? field.getAccessCtrl() : Integer.valueOf(2));
        config.put("accessSameAs", getSameAccessAsField(locale, layout, field));
        config.put("accessPerms", getFieldAccessPermissions(field, layout.getDefaultsPerStatusAndField()));
        config.put("editableAtAll", TrackerLayoutLabelDto.isEditableAtAll(field.getId()));
        config.put("removable", removable);

        // break row flag make no sense for any table column
        config.put("newline", field.isTableColumn() ? null : field.getBreakRow());

        config.put("propagateSuspected", field.getPropagateSuspected());
        config.put("reversedSuspect", field.getReversedSuspect());
        config.put("bidirectionalSuspect", field.getBidirectionalSuspect());

        config.put("propagateDependencies", field.getPropagateDependencies());

        config.put("defaultReferenceVersionType", field.getDefaultReferenceVersionType() != null ? field.getDefaultReferenceVersionType().name() : TrackerLayoutLabelDto.DefaultReferenceVersionType.NONE.name());
        config.put("builtInReferenceField", isBuiltInReferenceField(tracker, field));
        config.put("disableEditingFieldName", isDisabledBuiltInFieldName(tracker, field));

        config.put("omitSuspectedChange", field.getOmitSuspectedChange());
        config.put("omitMerge", field.getOmitMerge());

        // The rule entries are present only when the switch above enabled them. Otherwise the keys
        // are missing, not null.
        if (aggregation) {
            config.put("aggregate", getRuleInfo(locale, field, ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId())));
        }
        if (distribution) {
            config.put("distribute", getRuleInfo(locale, field, ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId())));
        }

        //service desk fields
        if (serviceDeskField != null) {
            config.put("serviceDeskLabel", serviceDeskField.getLabel());
            config.put("serviceDeskDescription", serviceDeskField.getDescription());
        }

        // field admin info
        Map<String, Object> info = null;
        ArtifactDto adminInfo = field.getAdminInfo();
        if (adminInfo != null) {
            // The decorator must be initialized with the admin info row before its comment is
            // read.
            docListDecorator.initRow(adminInfo, 0, 0);
            // The cast assumes the prepared view is a mutable map, since a comment entry is added
            // to it.
            info = (Map<String, Object>) ResponseViewHandler.prepare(adminInfo, "ObjectAdminInfo", user, request, locale, trackerManager.getMessageSource());
            info.put("comment", docListDecorator.getComment());
        }
        config.put("info", info);

        return config;
    }

    /**
     * Null and empty strings are returned unchanged. Only non-empty text is stripped of script
     * code and HTML-encoded.
     */
    private String getSafeStringValue(String value) {
        String result = value;
        if (StringUtils.isNotEmpty(result)) {
            result = XSSPreventionTools.removeXSSCodeAndHtmlEncode(result);
        }
        return result;
    }

	/**
	 * Builds one TrackerLayoutLabelDto from a JSON field description; returns null when the
	 * tracker or config is missing, the config is not an object, it has no "id", or it is a
	 * deleted custom field. Invalid min/max values throw IllegalArgumentException, and table
	 * columns are decoded recursively without service desk settings.
	 */
	protected TrackerLayoutLabelDto decodeFieldConfiguration(UserDto user, Locale locale, TrackerDto tracker, TrackerLayoutDto layout, JsonNode fieldConfig, List<TrackerLayoutLabelDto> fieldPerms, Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choiceOptions, Map<TrackerLayoutLabelDto, JsonNode> valueCombis, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerSimpleLayoutDecorator decorator, Map<TrackerLayoutLabelDto, ServiceDeskField> serviceDeskFieldSettings) throws IllegalArgumentException {
		TrackerLayoutLabelDto field = null;
		Integer fieldId = null;
		if (tracker != null && fieldConfig != null && fieldConfig.isObject() && (fieldId = getInteger(fieldConfig.get("id"), null)) != null) {
			String title = cleanFieldHtml(getString(fieldConfig.get("title"),null));
			String label = cleanFieldHtml(getString(fieldConfig.get("label"),null));
			// Custom fields have ids of 1000 and above; a missing label on such an id marks a
			// field removed during editing.
			if (label == null && fieldId.intValue() >= 1000) {
				// do not load custom fields that were deleted already
				return null;
			}
			TrackerLayoutLabelDto existing = layout.getField(fieldId);
			if (existing != null) {
				// do persist the i18n string if it was not modified during the edition
				if (label == null || StringUtils.equals(label, trackerManager.getText(locale, "tracker.field." + existing.getLabel() + ".label", existing.getLabel()))) {
					label = existing.getLabel();
				}
				if (title != null && existing.getTitle() != null && StringUtils.equals(title, trackerManager.getText(locale, "tracker.field." + existing.getTitle() + ".label", existing.getTitle()))) {
					title = existing.getTitle();
				}
			}

			field = new TrackerLayoutLabelDto();
			field.setTracker(tracker);
			field.setId(fieldId);
			field.setLabel(label);
			field.setTitle(title);
			field.setDescription(getSafeStringValue(getString(fieldConfig.get("description"),null)));
			field.setListable(getBoolean(fieldConfig.get("listable"),null));
			field.setHidden(getBoolean(fieldConfig.get("hidden"),null));
			field.setOffset(getInteger(fieldConfig.get("offset"), null));
			field.setInputType(getInt(fieldConfig.get("type"), null));
			field.setMemberType(getInteger(fieldConfig.get("memberType"), null));
			field.setFormula(getSafeString(fieldConfig.get("formula"),null));
			// New member choice fields with no flags get the default flag value 14; existing
			// fields keep theirs.
			if (existing == null && field.isMemberChoice() && field.getFlags() == null) {
				field.setFlags(14);
			}

			Integer refType = getInteger(fieldConfig.get("refType"), null);
			
			
			JsonNode refJSON = fieldConfig.get("referenceFilters");
			Collection<ReferenceFilterDto> refFilters = null;
			if (refJSON != null) {
				refFilters = (Collection<ReferenceFilterDto>) getReferenceFilters(locale, tracker, refType, refJSON);
			} else if (refType != null && refType.intValue() > 0 && existing != null && refType.equals(existing.getReferenceType())) {
				// ReferenceType is set but no referenceFilters is present, which means the currentType was the same
				// in such case, referenceFilters => existing.getReferenceFilters();
				refFilters = new ArrayList<>();
				if (existing.getReferenceFilters() != null) {
					for (ReferenceFilterDto refFilter : existing.getReferenceFilters()) {
						ReferenceFilterDto currentFilterToSave = refFilter;
						if (refFilter.getFilter() != null) {
							// the filter view is a TrackerView, make sure that the view still exists
							TrackerViewDto view = trackerViewDao.findByName(null, refFilter.getReference().getId(), refFilter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
							// The named view no longer exists, so the reference is kept but its
							// view filter is dropped.
							if (view == null) {
								// we need to use a new DTO to save the filterless reference filter
								// just modifying it will remove the filter from the RF linked to the layout
								if (currentFilterToSave instanceof ReadOnlyReferenceFilterDto) {
									currentFilterToSave = refFilter.clone();
								}
								
								currentFilterToSave.setFilter(null);
							}
						}
						refFilters.add(currentFilterToSave);
					}
				}
			}
			field.setReferenceFilters(refFilters);

			if (field.isChoiceField()) {
				JsonNode options = fieldConfig.get("options");
				if (options != null && choiceOptions != null) {
					choiceOptions.put(field, getChoiceOptions(locale, user, tracker, field.getId(), options));
				}
			}

			// width and height
			field.setMultipleSelection(getBoolean(fieldConfig.get("multiple"), null));
			Integer dependsOn = getInteger(fieldConfig.get("dependsOn"), null);
			// The attachments field only records its value combinations; width, height and
			// dependency are not read for it.
			if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
				JsonNode combinations = fieldConfig.get("combinations");
				if (combinations != null && valueCombis != null) {
					valueCombis.put(field, combinations);
				}
			} else if (dependsOn == null || dependsOn.intValue() == -1) {
				int width = getInt(fieldConfig.get("width"), null);
				if (width > 0) {
					field.setCols(Math.min(width, 99));
				}
				int height = getInt(fieldConfig.get("height"), null);
				if (height > 1) {
					field.setRows(Math.min(height, 99));
				}
			} else {
				// For dependent fields the cols slot holds the field id it depends on; 0 or less
				// clears it, and combinations and matchAny are read only when a dependency
				// remains.
				field.setCols(dependsOn.intValue() > 0 ? dependsOn : null);
				if (field.getDependsOn() != null) {
					JsonNode combinations = fieldConfig.get("combinations");
					if (combinations != null && valueCombis != null) {
						valueCombis.put(field, combinations);
					}
					field.setBoolean("matchAny", getBoolean(fieldConfig, "matchAny"));
				}
			}

			if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
				// status field is always optional
				field.setRequired(Boolean.FALSE);
			} else {
				// required
				field.setRequired(getBoolean(fieldConfig.get("required"), null));
				// Required-in and status-specific settings are gathered into the shared
				// statusSpecific map keyed by status, which the caller processes later.
				setFieldRequiredIn(field, statusSpecific, fieldConfig.get("requiredIn"));
				setFieldDefaultsAndFilter(field, statusSpecific, fieldConfig.get("statusSpecific"), decorator);
			}

			// treat minValue/maxValue (if defined) as string
			String errorcode = "tracker.view.advanced.value.not." + TrackerLayoutLabelDto.getTypeName(field.getInputType());

			String minValue = getSafeStringValue(getString(fieldConfig.get("minValue"), null));
			try {
				field.setMinValue(parseFieldValue(field, decorator, minValue));
			} catch (Throwable ex) {
				// Any parse failure becomes a localized message of the form "<field label>.<min
				// value is illegal>" so the caller can collect it with other field errors.
				throw new IllegalArgumentException(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + trackerManager.getText(locale, errorcode, "{0}: Value is illegal.", trackerManager.getText(locale, "tracker.field.minValue.label", "min.")));
			}

			String maxValue = getSafeStringValue(getString(fieldConfig.get("maxValue"), null));
			try {
				field.setMaxValue(parseFieldValue(field, decorator, maxValue));
			} catch (Throwable ex) {
				throw new IllegalArgumentException(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + trackerManager.getText(locale, errorcode, "{0}: Value is illegal.", trackerManager.getText(locale, "tracker.field.maxValue.label", "max.")));
			}

			field.setAggregationRuleId(getInteger(fieldConfig.get("aggregate"), "id"));
			field.setDistributionRuleId(getInteger(fieldConfig.get("distribute"), "id"));

			// Colspan is applied only above 1 and capped at 3 columns.
			int colspan = getInt(fieldConfig.get("colspan"), null);
			if (colspan > 1) {
				field.setColspan(Math.min(colspan, 3));
			}

			field.setBreakRow(getBoolean(fieldConfig.get("newline"),null));

			field.setPropagateSuspected(getBoolean(fieldConfig.get("propagateSuspected"),null));
			field.setDefaultReferenceVersionType(TrackerLayoutLabelDto.DefaultReferenceVersionType.safeValueOf(getString(fieldConfig.get("defaultReferenceVersionType"),null)));
			field.setReversedSuspect(getBoolean(fieldConfig.get("reversedSuspect"),null));
			field.setBidirectionalSuspect(getBoolean(fieldConfig.get("bidirectionalSuspect"),null));
			field.setPropagateDependencies(getBoolean(fieldConfig.get("propagateDependencies"),null));
			field.setOmitSuspectedChange(getBoolean(fieldConfig.get("omitSuspectedChange"),null));
			field.setOmitMerge(getBoolean(fieldConfig.get("omitMerge"), null));
			
			// access control
			Integer aclMode = getInteger(fieldConfig.get("accessCtrl"),null);
			// Access mode 3 means the field copies access from another field, so its own mode and
			// permissions are not set.
			if (aclMode != null && aclMode.intValue() == 3) {
				field.setSameAccessAsField(getInteger(fieldConfig.get("accessSameAs"), "id"));
			} else {
				field.setSameAccessAsField(null);
				// Mode 2 and a missing mode are both stored as null; permissions are then decoded
				// as mode 2.
				field.setAccessCtrl(aclMode == null || aclMode.intValue() == 2 ? null : aclMode);
				setFieldAccessPermissions(field, field.getAccessCtrl() != null ? field.getAccessCtrl().intValue() : 2, fieldConfig.get("accessPerms"), fieldPerms);
			}
			if (field.isTable()) {
				List<TrackerLayoutLabelDto> columns = Collections.emptyList();
				JsonNode columnDescs = fieldConfig.get("columns");
				// Every column is decoded even after a failure, so all column errors are reported
				// together in one exception.
				if (columnDescs != null && columnDescs.isArray() && columnDescs.size() > 0) {
					columns = new ArrayList<>(columnDescs.size());
					List<String> errors = new ArrayList<>(columnDescs.size());
					for (Iterator<JsonNode> it = columnDescs.iterator();it.hasNext();) {
						try {
							TrackerLayoutLabelDto column = decodeFieldConfiguration(user, locale, tracker, layout, it.next(), fieldPerms, choiceOptions, valueCombis, statusSpecific, decorator, null);
							if (column != null) {
								columns.add(column);
							}
						} catch (Throwable ex) {
							errors.add(ex.getMessage());
						}
					}
					if (errors.size() > 0) {
						throw new IllegalArgumentException(StringUtils.join(errors, '\n'));
					}
				}
				field.setTableColumns(columns);
			}

			// service desk label
			JsonNode deskLabel = fieldConfig.get("serviceDeskLabel");
			JsonNode deskDescription = fieldConfig.get("serviceDeskDescription");
			// A blank value or the literal text "null" sent by the client is treated as no service
			// desk label or description.
			if (serviceDeskFieldSettings != null && (deskLabel != null || deskDescription != null)) {
				ServiceDeskField serviceDeskField = new ServiceDeskField(field.getId(), deskLabel != null && StringUtils.trimToNull(deskLabel.asText()) != null && !StringUtils.trimToNull(deskLabel.asText()).equals("null")? StringUtils.trimToNull(getSafeStringValue(deskLabel.asText())) :  null,
																          deskDescription != null && StringUtils.trimToNull(deskDescription.asText()) != null && !StringUtils.trimToNull(deskDescription.asText()).equals("null")?  StringUtils.trimToNull(getSafeStringValue(deskDescription.asText())) :  null);
				serviceDeskFieldSettings.put(field, serviceDeskField);
			}
		}
		return field;
	}

	/**
	 * Decodes all field descriptions of a layout and skips nulls; errors from every field are
	 * joined with newlines and thrown together after the loop, so the caller gets either all
	 * fields or one combined failure.
	 */
	protected List<TrackerLayoutLabelDto> decodeFieldConfigurations(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerLayoutDto layout, JsonNode fieldConfigs, List<TrackerLayoutLabelDto> fieldPerms, Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choiceOptions, Map<TrackerLayoutLabelDto, JsonNode> valueCombis, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Map<TrackerLayoutLabelDto, ServiceDeskField> serviceDeskFieldSettings) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if (tracker != null && fieldConfigs != null && fieldConfigs.isArray() && fieldConfigs.size() > 0) {
			Locale locale = request.getLocale();
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);

			List<String> errors = new ArrayList<>(fieldConfigs.size());
			fields = new ArrayList<TrackerLayoutLabelDto>(fieldConfigs.size());
			for (Iterator<JsonNode> it = fieldConfigs.iterator();it.hasNext();) {
				try {
					TrackerLayoutLabelDto field = decodeFieldConfiguration(user, locale, tracker, layout, it.next(), fieldPerms, choiceOptions, valueCombis, statusSpecific, decorator, serviceDeskFieldSettings);
					if (field != null) {
						fields.add(field);
					}
				} catch (Throwable ex) {
					errors.add(ex.getMessage());
				}
			}
			if (errors.size() > 0) {
				throw new IllegalArgumentException(StringUtils.join(errors, '\n'));
			}
		}
		return fields;
	}

	/**
	 * Returns non-abstract tracker types with localized names, sorted by name; only repository
	 * types when typeId is the repository type, otherwise only non-repository types.
	 */
	protected List<NamedDto> getTrackerTypes(Locale locale, Integer typeId, Collection<TrackerTypeDto> types) {
		List<NamedDto> result = Collections.emptyList();
		if (types != null && types.size() > 0) {
			result = new ArrayList<>(types.size());
			for (TrackerTypeDto type : types) {
				if (matches(type, typeId)) {
					result.add(new ReadOnlyNamedDto(type.getId(), trackerManager.getText(locale, "tracker.type." + type.getName(), type.getName())));
				}
			}
			if (result.size() > 1) {
				Collections.sort(result, new NamedDto.NameComparator(locale, false));
			}
		}
		return result;
	}

	/**
	 * Groups matching trackers by scope name, both levels sorted with a locale collator, and
	 * returns one section per path with an "index" per tracker giving its position inside that
	 * section.
	 */
	protected List<Map<String, Object>> getTrackersPerPath(UserDto user, HttpServletRequest request, Locale locale, Integer typeId, Collection<TrackerDto> trackers, Map<TrackerDto, NamedDto> trackerViews) {
		Collator collator = Collator.getInstance(locale);

		// remove repositories or other tracker types if "typeId" is specified
		TreeMap<String, TreeMap<String, Map<String, Object>>> trackersPerPath = new TreeMap<String, TreeMap<String, Map<String, Object>>>(collator);
		if (trackers.size() > 0) {
			// For item trackers with no view chosen, the first default tracker view is offered as
			// the filter.
			ReadOnlyNamedDto defaultFilter = EntityCache.TRACKER_ITEM_TYPE.equals(typeId) ? TrackerViewManager.DEFAULT_TRACKER_VIEWS.get(0) : null;
			// Branches for all trackers are preloaded in one call before the per-tracker hierarchy
			// lookups in the loop.
			branchSupport.preloadTrackerBranches(user, PersistenceUtils.grabIds(trackers));
			for (TrackerDto tracker : trackers) {
				if (matches(tracker, typeId)) {
					NamedDto trackerView = trackerViews != null ? trackerViews.get(tracker) : null;
					NamedDto filter = trackerView != null ? trackerView : defaultFilter;
					// The tracker variable is replaced by its localized copy, so the scope name
					// and name used for grouping below are localized.
					Map<String, Object> trackerInfo = (Map<String, Object>) ResponseViewHandler.prepare(tracker = trackerManager.localize(locale, tracker), "TrackerInfo", user, request, locale, trackerManager.getMessageSource());
					trackerInfo.put("selected", trackerView != null);
					trackerInfo.put("visible", tracker.getVisible());
					if (filter != null) {
						trackerInfo.put("filter", new ReadOnlyNamedDto(filter.getId(), trackerManager.getText(locale, "tracker.view." + filter.getName() + ".label", filter.getName())));
					}

					trackerInfo.put("isBranch", tracker.isBranch() ? Boolean.TRUE : Boolean.FALSE);
					// Branch lists are only built for non-branch trackers and only when the user
					// may view branches in the project.
					if (!tracker.isBranch() && EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {

						try {
							List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
							branchNodes = BranchNode.flatten(branchNodes);
							List<Map<String, Object>> branchList = new ArrayList<Map<String, Object>>();

							if (branchNodes != null && !branchNodes.isEmpty()) {

								for (BranchNode branchNode : branchNodes) {
									BranchDto branch = branchNode.getBranch();
									Map<String, Object> branchProperties = new HashMap<String, Object>();
									branchProperties.put("id", branch.getId());
									branchProperties.put("name", StringEscapeUtils.escapeHtml(branch.getName()));
									branchProperties.put("level", branchNode.getLevel());
									branchProperties.put("visible", branch.getVisible());

									branchList.add(branchProperties);

								}
								trackerInfo.put("branchList", branchList);
							}
						} catch (AccessRightsException e) {
							logger.warn(e.getMessage());
						}

					}

					TreeMap<String,Map<String, Object>> domain = trackersPerPath.get(tracker.getScopeName());
					if (domain == null) {
						trackersPerPath.put(tracker.getScopeName(), domain = new TreeMap<String, Map<String, Object>>(collator));
					}
					// The id is appended so trackers sharing a name in one scope do not overwrite
					// each other in the map.
					String key = tracker.getName() + "-" + tracker.getId();
					domain.put(key, trackerInfo);
				}
			}
		}

		List<Map<String, Object>> result = Collections.emptyList();
		if (trackersPerPath.size() > 0) {
			result = new ArrayList<Map<String,Object>>(trackersPerPath.size());
			for (Map.Entry<String,TreeMap<String, Map<String, Object>>> entry : trackersPerPath.entrySet()) {
				List<Map<String, Object>> trackerList = new ArrayList<>(entry.getValue().values());
				ListIterator<Map<String, Object>> it = trackerList.listIterator();
				while (it.hasNext()) {
					// previousIndex() after next() is the zero-based position of the element just
					// returned.
					it.next().put("index", Integer.valueOf(it.previousIndex()));
				}
				Map<String, Object> section = new HashMap<>(4);
				section.put("path", entry.getKey());
				section.put("trackers", trackerList);
				result.add(section);
			}
		}
		return result;
	}

	protected boolean matches(TrackerTypeDto type, Integer typeId) {
		if (EntityCache.REPOSITORY_TYPE.equals(typeId)) {
			return TrackerTypeDto.isRepositoryType(type) && !TrackerTypeDto.isAbstract(type);
		}
		return !TrackerTypeDto.isAbstract(type) && !TrackerTypeDto.isRepositoryType(type);
	}

	protected boolean matches(TrackerDto tracker, Integer typeId) {
		if (EntityCache.REPOSITORY_TYPE.equals(typeId)) {
			return tracker instanceof ScmRepositoryDto;
		}
		
		// Review trackers are never offered outside the repository case.
		if (tracker.isA(Arrays.asList(TrackerTypeDto.REVIEW))) {
			return false;
		}
		
		return !(tracker instanceof ScmRepositoryDto);
	}

    class EntityFilter {
        Set<String> qualifiers = new TreeSet<>();
        Set<EntityPermission> permissions = new TreeSet<>();
        NamedDto flags = null;
        Set<TrackerTypeDto> types = new TreeSet<>();
        Map<TrackerDto, NamedDto> trackerViews = new HashMap<>();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Map<String, Object> getConfig(final UserDto user, final HttpServletRequest request,
             final Locale locale, final ProjectDto project, final Integer typeId
        ) {
            Map<String, Object> config = new HashMap<>(8);
            config.put("id", project.getId());
            config.put("name", project.getName());
            config.put("flags", this.flags);
            config.put("types", getTrackerTypes(locale, typeId, this.types));
            config.put("permissions", getPermissions(locale,
                EntityCache.REPOSITORY_TYPE.equals(typeId) ? ScmRepositoryPermission.class : TrackerPermission.class));
            config.put("explicitly", getTrackersPerPath(user, request, locale, typeId, this.trackerViews.keySet(), this.trackerViews));
            return config;
        }

        /**
         * Only permissions of the requested enum class are listed, so repository and tracker
         * permissions are kept apart; the result is empty when none match.
         */
        protected List<Map<String, Object>> getPermissions(final Locale locale, Class<? extends EntityPermission> type) {
            List<Map<String, Object>> result = Collections.emptyList();
            if (this.permissions != null && this.permissions.size() > 0) {
                result = new ArrayList<>(this.permissions.size());
                for (EntityPermission permission : this.permissions) {
                    if (type.isInstance(permission)) {
                       Map<String, Object> permissionInfo = new HashMap<>(4);
                       permissionInfo.put("id", permission.bit());
                       permissionInfo.put("name", trackerManager.getText(locale, "permission." + permission.name() + ".label", permission.name()));
                       permissionInfo.put("title", trackerManager.getText(locale, "permission." + permission.name() + ".tooltip", ""));
                       result.add(permissionInfo);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Populates field for a reference picker on HTML  page.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object getReferenceConfig(final HttpServletRequest request, final UserDto user, final ArtifactRevision<TrackerDto> tracker, final TrackerLayoutLabelDto field, 
            final Integer typeId, Collection<? extends ReferenceFilterDto> references
    ) {
        final EntityFilter globalEntities = new EntityFilter();
        final TreeMap<ProjectDto, EntityFilter> projectEntities = new TreeMap<>();
        if (references != null && references.size() > 0) {
            final NamedDto defaultFilter = new ReadOnlyNamedDto(Integer.valueOf(0), trackerManager.getText(request, "issue.flags.Any status.label", "Any"));
            final Integer qualifierType = EntityCache.TRACKER_ITEM_TYPE.equals(typeId) ? EntityCache.TRACKER_TYPE : typeId;
            final Baseline baseline = tracker != null ? tracker.getBaseline() : null;
            EntityCache cache = EntityCache.getInstance(null);

            // Do not modify the base collections, because the same reference objects may be shared with other collections.
            references = ReferenceFilterDto.clone(references);
            // Replace references to their baseline VersionReferences
            if (baseline != null) {
                for (ReferenceFilterDto reference : references) {
                    ReferenceDto<?> domainRef = reference.getReference();
                    if (domainRef != null &&
                        (EntityCache.ARTIFACT_TYPE.equals(domainRef.getTypeId()) || EntityCache.TRACKER_TYPE.equals(domainRef.getTypeId()) || EntityCache.REPOSITORY_TYPE.equals(domainRef.getTypeId()))) {
                        // Artifact, tracker and repository references are all rewritten as
                        // ARTIFACT_TYPE version references pinned to the baseline id, so they
                        // resolve to the entity as it was in that baseline.
                        reference.setReference(new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, domainRef.getId(), baseline.getId()));
                    }
                }
            }
            // load referred entities to the cache, both current and history versions
            EnumSet<EntityCache.Option> artifactOptions = null;
            EnumSet<EntityCache.Option> trackerOptions = null;
            EnumSet<EntityCache.Option> repositoryOptions = null;
            // Unlike the null check on tracker at 116, this line and 144 dereference tracker
            // unconditionally, so a null tracker reaches here only when references is empty. For a
            // non-HEAD revision the cache is told to ignore the deleted flag, so entities deleted
            // since that revision still resolve.
            if (tracker.getVersion() != VersionedReferableDto.HEAD_VERSION) {
                EnumSet<EntityCache.Option> ignoreDeletedFlag = EnumSet.of(EntityCache.Option.IgnoreDeletedFlag);
                // setOptions is called with true here and false in the finally block; the sets it
                // returns are kept and handed back at 145-147 so the cache ends up with the option
                // sets it had before this call.
                artifactOptions = cache.setOptions(EntityCache.ARTIFACT_TYPE, ignoreDeletedFlag, true);
                trackerOptions = cache.setOptions(EntityCache.TRACKER_TYPE, ignoreDeletedFlag, true);
                repositoryOptions = cache.setOptions(EntityCache.REPOSITORY_TYPE, ignoreDeletedFlag, true);
            }
            // The try/finally makes sure the cache options are restored even when resolving fails.
            // Skipping the restore would leave IgnoreDeletedFlag active on the shared cache
            // instance for later lookups.
            try {
                cache.resolveHolderRefs(references, false);
            } finally {
                if (tracker.getVersion() != VersionedReferableDto.HEAD_VERSION) {
                    cache.setOptions(EntityCache.ARTIFACT_TYPE, artifactOptions, false);
                    cache.setOptions(EntityCache.TRACKER_TYPE, trackerOptions, false);
                    cache.setOptions(EntityCache.REPOSITORY_TYPE, repositoryOptions, false);
                }
            }
            // populate the default filter entities
            for (ReferenceFilterDto reference : references) {
                ProjectDto project = null;
                TrackerDto entity = null;
                NamedDto filter = null;
                if (reference.getReference() != null) {
                    final ReferableDto domain = reference.getReference().getDto();
                    if (domain instanceof ProjectDto) {
                        project = (ProjectDto)domain;
                    } else if (domain instanceof ScmRepositoryDto) {
                        entity = (ScmRepositoryDto)domain;
                        project = entity.getProject();
                    } else if (domain instanceof TrackerDto) {
                        entity = (TrackerDto)domain;
                        project = entity.getProject();
                        filter = reference.getFilter();
                        if (filter != null && filter.getName() != null 
                            && (tracker.getVersion() == VersionedReferableDto.HEAD_VERSION)) {
                            filter = trackerViewDao.findByName(null, entity.getId(), filter.getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
                        }
                    }
                }
                EntityFilter scope = globalEntities;
                // References without a project share globalEntities; each project gets exactly one
                // EntityFilter, created on first sight, so several references to one project merge
                // into it. ProjectDto must be comparable for the TreeMap.
                if (project != null && (scope = projectEntities.get(project)) == null) {
                    projectEntities.put(project, scope = new EntityFilter());
                }
                // for issue report types, the filters or flags options defines the selected items.
                if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                    if (filter == null) {
                        TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(reference.getFlagsOptionId());
                        if (flagOption != null) {
                            // Flag options are encoded as negative ids so they cannot collide with
                            // tracker view ids, which are positive, and 0 is the "Any" default.
                            // Example: flags option id 3 is sent as -3; getReferenceFilters
                            // reverses this with -1 *.
                            filter = new ReadOnlyNamedDto(Integer.valueOf(-1 * flagOption.getId()),
                                    trackerManager.getText(request, "issue.flags." + flagOption.getName() + ".label", flagOption.getName()));
                        }
                    }
                    if (entity != null) {
                        // Every tracker of a TRACKER_ITEM_TYPE reference gets a filter, falling
                        // back to "Any" (id 0); a null value in trackerViews instead marks a
                        // tracker that was only implied by project membership (see 242).
                        scope.trackerViews.put(entity, filter != null ? filter : defaultFilter);
                    } else {
                        scope.flags = filter != null ? filter : defaultFilter;
                    }
                // for tracker report types, the selected items are implied trackers and scm repositories (that has no filters or flags options)
                } else if ((EntityCache.TRACKER_TYPE.equals(typeId) || EntityCache.REPOSITORY_TYPE.equals(typeId)) && entity != null) {
                    scope.trackerViews.put(entity, defaultFilter);
                }
                // collect permission qualifiers for the report type
                for (Object qualifier : entityResolver.getQualifiers(EntityCache.USER_TYPE.equals(qualifierType) && project != null ? EntityCache.PROJECT_TYPE : qualifierType,
                        reference.getName())) {
                    if (qualifier instanceof EntityPermission) {
                        scope.permissions.add((EntityPermission)qualifier);
                    } else if (qualifier != null) {
                        // Qualifiers are parsed as tracker types only when qualifierType is not
                        // less than TRACKER_TYPE; any other non-permission qualifier is kept as
                        // plain text.
                        TrackerTypeDto trackerType = EntityCache.TRACKER_TYPE.compareTo(qualifierType) <= 0 ? TrackerTypeDto.valueOf(qualifier.toString()) : null;
                        if (trackerType != null) {
                            scope.types.add(trackerType);
                        } else {
                            scope.qualifiers.add(qualifier.toString());
                        }
                    }
                }
            }
        }
        // An empty array is returned when typeId matches no branch or when no reference named a
        // project.
        Object config = ArrayUtils.EMPTY_OBJECT_ARRAY;
        // populates config for user reference picker
        if (EntityCache.USER_TYPE.equals(typeId)) {
            Map<String, Object> users =
                usersAndGroupsController.getUserReferenceConfig(request.getLocale(), globalEntities.permissions, globalEntities.qualifiers);
            List<Map<String, Object>> projects = new ArrayList<>(projectEntities.size());
            // Project entries are listed in TreeMap key order, so the output order follows
            // ProjectDto ordering, not input order.
            if (projectEntities.size() > 0) {
                for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                    projects.add(projectController.getProjectMembersConfig(request, project.getKey(), project.getValue().permissions, project.getValue().qualifiers));
                }
            }
            users.put("projects", projects);
            config = users;
        // populates config for project reference picker
        } else if (EntityCache.PROJECT_TYPE.equals(typeId)) {
            config =
                projectController.getProjectReferenceConfig(request.getLocale(), projectEntities.keySet(),
                                                            globalEntities.permissions, globalEntities.qualifiers);
        // populates config for tracker/scmrepository/artifact reference picker with default fitlers 
        } else if (projectEntities.size() > 0) {
            // add trackers implicited by project membership
            Set<Integer> projectsWithTrackers = new HashSet<>(projectEntities.size());
            for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                // Only projects where at least one tracker was explicitly selected get their
                // remaining trackers listed, each with a null filter, so the page can show them
                // unselected.
                if (project.getValue().trackerViews.size() > 0) {
                    projectsWithTrackers.add(project.getKey().getId());
                }
            }
            if (projectsWithTrackers.size() > 0) { // lookup trackers of projects
                List<TrackerDto> candidates = trackerManager.findByProjects(user, projectsWithTrackers, null, true);
                for (TrackerDto candidate : candidates) {
                    EntityFilter project = projectEntities.get(candidate.getProject());
                    // containsKey keeps explicitly chosen trackers and their filters from being
                    // overwritten with null.
                    if (project != null && !project.trackerViews.containsKey(candidate)) {
                        project.trackerViews.put(candidate, null);
                    }
                }
            }
            List<Map<String, Object>> configs = new ArrayList<>(projectEntities.size());
            for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                configs.add(project.getValue().getConfig(user, request, request.getLocale(), project.getKey(), typeId));
            }
            config = configs.toArray();
        }
        return config;
    }

    /**
     * Parse a reference picker filter JSON config to get the reference filter DTOs.
     */
    protected Collection<? extends ReferenceFilterDto> getReferenceFilters(final Locale locale, final TrackerDto tracker, final Integer typeId, final JsonNode config) {
        Collection<? extends ReferenceFilterDto> references = null;
        if (typeId != null && typeId.intValue() > 0 && config != null) {
            // parse user reference picker
            if (EntityCache.USER_TYPE.equals(typeId)) {
                ReferenceFilterDto users = usersAndGroupsController.getUserReferenceFilter(locale, config);
                JsonNode projects = config.get("projects");
                if (projects != null && projects.isArray() && projects.size() > 0) {
                    List<ReferenceFilterDto> members = new ArrayList<>(1 + projects.size());
                    if (StringUtils.isNotBlank(users.getName())) {
                        members.add(users);
                    }
                    for (JsonNode project : projects) {
                        ReferenceFilterDto projectMembers = projectController.getProjectMembersFilter(locale, project);
                        if (projectMembers != null) {
                            members.add(projectMembers);
                        }
                    }
                    references = members;
                } else {
                    references = Collections.singletonList(users);
                }
            // parse project reference picker
            } else if (EntityCache.PROJECT_TYPE.equals(typeId)) {
                references = projectController.getProjectReferenceFilters(locale, config);
            } else if (config.isArray() && config.size() > 0) {
                List<ReferenceFilterDto> filters = new ArrayList<>(config.size() * 4);
                for (JsonNode project : config) {
                    if (project != null && project.has("id")) {
                        ReferenceDto<ProjectDto> projectRef = new ReferenceDto<>(EntityCache.PROJECT_TYPE, Integer.valueOf(project.get("id").asInt()));
                        Set<String> qualifiers = new TreeSet<>();
                        JsonNode permissions = project.get("permissions");
                        if (permissions != null && permissions.isArray() && permissions.size() > 0) {
                            // Permission ids are the bits produced by permission.bit() in
                            // getPermissions; OR-ing them rebuilds the mask. Example: ids 1 and 4
                            // give bitmask 5, decoding to the two matching permissions.
                            long bitmask = 0;
                            for (JsonNode permission : permissions) {
                                if (permission != null && permission.has("id")) {
                                    bitmask |= permission.get("id").asInt();
                                }
                            }
                            Set<? extends EntityPermission> permSet = EntityCache.REPOSITORY_TYPE.equals(typeId)
                                    ? EnumSetHandler.decode(ScmRepositoryPermission.class, bitmask)
                                    : EnumSetHandler.decode(TrackerPermission.class, bitmask);
                            for (EntityPermission permission : permSet) {
                                qualifiers.add(permission.name());
                            }
                        }
                        JsonNode types = project.get("types");
                        if (types != null && types.isArray() && types.size() > 0) {
                            for (JsonNode type : types) {
                                if (type != null && type.has("id")) {
                                    qualifiers.add(type.get("id").asText());
                                }
                            }
                        }
                        // A project yields a qualifier filter only when at least one permission or
                        // type was chosen; otherwise only its explicitly selected trackers are
                        // added below.
                        if (qualifiers.size() > 0) {
                            ReferenceFilterDto filter = new ReferenceFilterDto(null, StringUtils.join(qualifiers, ","),
                                    typeId, projectRef, null);
                            if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                                JsonNode flags = project.get("flags");
                                if (flags != null && flags.has("id")) {
                                    // Negating turns the picker id back into the flags option id,
                                    // e.g. -3 becomes option 3.
                                    TrackerItemFlagsOption flagsOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(-1 * flags.get("id").asInt());
                                    if (flagsOption != null) {
                                        filter.setFlagsOptionId(flagsOption.getId());
                                    }
                                }
                            }
                            filters.add(filter);
                        }
                        JsonNode explicitly = project.get("explicitly");
                        if (explicitly != null && explicitly.isArray() && explicitly.size() > 0) {
                            for (JsonNode path : explicitly) {
                                JsonNode trackers = path.get("trackers");
                                if (trackers != null && trackers.isArray() && trackers.size() > 0) {
                                    for (JsonNode trackerNode : trackers) {
                                        if (trackerNode != null && trackerNode.has("id") && trackerNode.has("selected")
                                                && trackerNode.get("selected").asBoolean()) {
                                            Integer trackerId = trackerNode.get("id").asInt();
                                            ReferenceFilterDto filter = null;
                                            if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                                                NamedDto trackerView = null;
                                                TrackerItemFlagsOption flagsOption = null;
                                                if (trackerNode.has("filter")) {
                                                    JsonNode filterNode = trackerNode.get("filter");
                                                    if (filterNode.has("id")) {
                                                        // A positive filter id is a tracker view, a negative
                                                        // one a flags option, and 0 ("Any") sets neither.
                                                        int filterId = filterNode.get("id").asInt();
                                                        if (filterId > 0) {
                                                            trackerView = new NamedDto(Integer.valueOf(filterId), null);
                                                        } else if (filterId < 0) {
                                                            flagsOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(-filterId);
                                                        }
                                                    }
                                                }
                                                filter = new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE,
                                                        new ReferenceDto(EntityCache.TRACKER_TYPE, trackerId),
                                                        trackerView);
                                                if (flagsOption != null) {
                                                    filter.setFlagsOptionId(flagsOption.getId());
                                                }
                                            } else {
                                                filter = new ReferenceFilterDto(null, null, typeId,
                                                        new ReferenceDto(typeId, trackerId), null);
                                            }
                                            if (filter != null) {
                                                filters.add(filter);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                references = filters;
            }
        }
        return references;
    }

    /**
     * Get the status specific override of the field for the status, creating it in the 'statusSpecific' map if missing.
     */
    protected TrackerLayoutLabelDto getStatusSpecific(Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerLayoutLabelDto field, Integer statusId) {
        TrackerLayoutLabelDto statusSpecificField = null;
        if (statusSpecific != null && field != null && field.getId() != null) {
            Map<Integer, TrackerLayoutLabelDto> statusSpecificFields = statusSpecific.get(statusId);
            if (statusSpecificFields == null) {
                statusSpecific.put(statusId, statusSpecificFields = new HashMap<>());
            }
            if ((statusSpecificField = statusSpecificFields.get(field.getId())) == null) {
                statusSpecificField = new TrackerLayoutLabelDto();
                statusSpecificField.setId(field.getId());
                statusSpecificField.setStatusId(statusId);
                statusSpecificFields.put(field.getId(), statusSpecificField);
            }
        }
        return statusSpecificField;
    }

    /**
     * Get the "required in" status overrides of the {@link TrackerLayoutLabelDto} as a list of status ids.
     */
    protected List<Integer> getFieldRequiredIn(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
        List<Integer> result = Collections.emptyList();
        if (statusSpecific != null) {
            // status specific required override is the reverse of field's default
            Boolean override = Boolean.TRUE.equals(field.getRequired()) ? Boolean.FALSE : Boolean.TRUE;
            result = new ArrayList<>(statusSpecific.size());
            for (Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = status.getValue() != null ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && override.equals(fieldSpecific.getRequired())) {
                    result.add(status.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Set the "required in" status overrides from the JSON scalar array to the 'statusSpecific' map.
     */
    protected void setFieldRequiredIn(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, JsonNode required) {
        if (field != null && statusSpecific != null) {
            if (required != null && required.isArray() && required.size() > 0) {
                // status specific required override is the reverse of field's default
                Boolean override = Boolean.TRUE.equals(field.getRequired()) ? Boolean.FALSE : Boolean.TRUE;
                for (JsonNode status : required) {
                    if (status != null) {
                        // A non-integer JSON value gives a null status id, which then becomes a
                        // null key in the statusSpecific map.
                        Integer statusId = status.isInt() ? Integer.valueOf(status.asInt()) : null;
                        // getStatusSpecific returns null when the field has no id, so this call
                        // would then throw a NullPointerException.
                        getStatusSpecific(statusSpecific, field, statusId).setRequired(override);
                    }
                }
            }
        }
    }

    /**
     * @return the status-specific default values and filters of the field.
     */
    protected List<Map<String, Object>> getFieldDefaultsAndFilter(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerSimpleLayoutDecorator decorator) {
        List<Map<String, Object>> result = Collections.emptyList();
        if (field != null && field.getId() != null && statusSpecific != null) {
            boolean references = TrackerItemFieldHandler.fieldIsReference(field);
            // One map per status that has a default value, filter or flags for this field.
            // Statuses without such settings are left out, and an empty list is returned if the
            // field has no id or there is no status map.
            result = new ArrayList<Map<String, Object>>(statusSpecific.size());
            for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = (status.getValue() != null) ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && (fieldSpecific.getDefaultValue() != null || fieldSpecific.getFilter() != null || fieldSpecific.getFlags() != null)) {
                    Map<String, Object> values = new HashMap<String, Object>(8);
                    values.put("status", status.getKey());
                    values.put("flags", fieldSpecific.getFlags());
                    // Reference fields are decoded through the entity reference manager. Other
                    // fields are only re-rendered for input types 1, 2 and 11.
                    if (references) {
                        values.put("defaultValue", entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, fieldSpecific.getDefaultValue(), null));
                        values.put("filter", entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, fieldSpecific.getFilter(), null));
                    } else {
                        values.put("defaultValue", renderFieldValue(field, decorator, fieldSpecific.getDefaultValue()));
                        values.put("filter", renderFieldValue(field, decorator, fieldSpecific.getFilter()));
                    }
                    result.add(values);
                }
            }
        }
        return result;
    }

    /**
     * Sets status-specific default values and filters.
     */
    protected void setFieldDefaultsAndFilter(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, JsonNode values, TrackerSimpleLayoutDecorator decorator) throws IllegalArgumentException {
        if (field != null && statusSpecific != null && values != null && values.isArray() && values.size() > 0) {
            // Message prefix of the form "<field label>.<Status label>[". The status node and "]."
            // are appended when an error is reported.
            String statusText = decorator.getText("tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + decorator.getText("issue.status.label", "Status") + "[";
            String errorcode = "tracker.view.advanced.value.not." + TrackerLayoutLabelDto.getTypeName(field.getInputType());
            for (Iterator<JsonNode> it = values.iterator(); it.hasNext();) {
                JsonNode value = it.next();
                if (value != null) {
                    JsonNode status = value.get("status");
                    JsonNode defaultValue = value.get("defaultValue");
                    JsonNode filter = value.get("filter");
                    JsonNode flags = value.get("flags");
                    // An entry is stored only if it has a status and at least one of: positive
                    // flags, a non-empty filter, or a non-empty default value. Entries with
                    // nothing set are skipped and leave any existing status-specific field
                    // untouched.
                    if (status != null && ((flags != null && flags.asInt() > 0) || (filter != null && ((filter.isArray() && filter.size() > 0) || StringUtils.isNotEmpty(filter.asText()))) || (defaultValue != null && ((defaultValue.isArray() && defaultValue.size() > 0) || StringUtils.isNotEmpty(defaultValue.asText()))))) {
                        // set status-specific values
                        TrackerLayoutLabelDto fieldSpecific = getStatusSpecific(statusSpecific, field, getInteger(status, "id"));
                        // Zero or negative flags are stored as null rather than 0.
                        fieldSpecific.setFlags((flags != null && flags.asInt() > 0) ? Integer.valueOf(flags.asInt()) : null);
                        // Any failure while encoding or parsing becomes an
                        // IllegalArgumentException with a localized message naming the field, the
                        // status and the part (filter or default value).
                        try {
                            fieldSpecific.setFilter(parseFieldValue(field, decorator, encodeFieldValue(filter)));
                        } catch (Throwable ex) {
                            throw new IllegalArgumentException(decorator.getText(errorcode, "{0}: Value is illegal.", statusText + status + "]." + decorator.getText("tracker.field.filter.label", "Filter")));
                        }
                        try {
                            fieldSpecific.setDefaultValue(parseFieldValue(field, decorator, encodeFieldValue(defaultValue)));
                        } catch (Throwable ex) {
                            throw new IllegalArgumentException(decorator.getText(errorcode, "{0}: Value is illegal.", statusText + status + "]. " + decorator.getText("tracker.field.defaultValue.label", "Default Value")));
                        }
                    }
                }
            }
        }
    }

    /**
     * @param field a field to check whether it references another field to copy its permissions from.
     * @return <code>null</code> if the field is not referencing any other field,
     *    or a map describing the referenced field.
     */
    protected Map<String, Object> getSameAccessAsField(Locale locale, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
        Map<String, Object> result = null;
        Integer sameAccessAs = field.getSameAccessAsField();
        if (sameAccessAs != null) {
            result = new LinkedHashMap<String, Object>(8);
            result.put("id", sameAccessAs);
            TrackerLayoutLabelDto aclField = layout.getField(sameAccessAs);
            if (aclField != null) {
                result.put("name", aclField.getName());
                result.put("label", aclField.getLabel());
                result.put("displayLabel", trackerManager.getText(locale, "tracker.field." + aclField.getLabel() + ".label", aclField.getLabel()));
                // check cycles
                Set<Integer> stack = new TreeSet<Integer>();
                stack.add(field.getId());
                // Follows the same-access-as chain starting at the referenced field. The first id
                // that is already in the set (the start field included) marks a cycle; the walk
                // stops when the chain leads to no field in the layout.
                do {
                    if (!stack.add(aclField.getId())) {
                        result.put("cyclic", Boolean.TRUE);
                        return result;
                    }
                } while ((aclField = layout.getField(aclField.getSameAccessAsField())) != null);
            } else {
                result.put("name", TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(sameAccessAs));
                result.put("broken", Boolean.TRUE);
            }
        }
        return result;
    }

    /**
     * @return the field access permissions per status.
     */
    protected List<Map<String, Object>> getFieldAccessPermissions(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
        List<Map<String, Object>> result = Collections.emptyList();
        Map<Integer, List<Map<String, Object>>> permissionsPerStatus = new HashMap<Integer, List<Map<String, Object>>>();
        if (statusSpecific != null) {
            for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = (status.getValue() != null) ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && fieldSpecific.getAccessPermissions() != null) {
                    List<Map<String, Object>> permissions = Collections.emptyList();
                    Collection<? extends AccessPermissionDto> accessPerms = fieldSpecific.getAccessPermissions();
                    if (accessPerms != null && accessPerms.size() > 0) {
                        // DEFAULT_PERMS means "use the default permissions". This is reported as
                        // {"default": true} only for a real status; for the null
                        // (status-independent) key it becomes an empty list.
                        if (accessPerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
                            if (status.getKey() != null) {
                                permissions = Collections.singletonList(Collections.singletonMap("default", Boolean.TRUE));
                            }
                        } else {
                            permissions = describeAccessPermissions(accessPerms);
                        }
                    }
                    // A status whose permission collection is empty is still listed, with an empty
                    // permission list.
                    permissionsPerStatus.put(status.getKey(), permissions);
                }
            }
        }
        if (permissionsPerStatus.size() > 0) {
            result = new ArrayList<Map<String, Object>>(permissionsPerStatus.size());
            for (Map.Entry<Integer, List<Map<String, Object>>> status : permissionsPerStatus.entrySet()) {
                Map<String, Object> statusPerms = new HashMap<String, Object>(4);
                statusPerms.put("status", status.getKey());
                statusPerms.put("permissions", status.getValue());
                result.add(statusPerms);
            }
        }
        return result;
    }

    /**
     * Sets the field access permissions.
     */
    protected void setFieldAccessPermissions(TrackerLayoutLabelDto field, int accessCtrl, JsonNode permsPerStatus, List<TrackerLayoutLabelDto> fieldPerms) {
        if (field != null && fieldPerms != null && accessCtrl > 0 && permsPerStatus != null && permsPerStatus.isArray() && permsPerStatus.size() > 0) {
            for (Iterator<JsonNode> it = permsPerStatus.iterator(); it.hasNext();) {
                JsonNode statusAndPerms = it.next();
                JsonNode status = statusAndPerms != null ? statusAndPerms.get("status") : null;
                if (status != null) {
                    Integer statusId = status.isNull() ? null : Integer.valueOf(status.asInt());
                    // With accessCtrl 2 every status is stored. Otherwise only the
                    // status-independent entry (null status) is kept and the others are ignored.
                    if (statusId == null || accessCtrl == 2) {
                        List<AccessPermissionDto> accessPerms = Collections.emptyList();
                        JsonNode permissions = statusAndPerms.get("permissions");
                        if (permissions != null && permissions.isArray() && permissions.size() > 0) {
                            accessPerms = new ArrayList<AccessPermissionDto>(permissions.size());
                            for (Iterator<JsonNode> pit = permissions.iterator(); pit.hasNext();) {
                                JsonNode permission = pit.next();
                                if (permission != null) {
                                    // decode default permissions
                                    JsonNode dflt = permission.get("default");
                                    if (dflt != null && dflt.asBoolean()) { // default
                                        // The default marker is kept only for a concrete status.
                                        // For the null status it is dropped, matching how
                                        // getFieldAccessPermissions reports it.
                                        if (statusId != null) {
                                            accessPerms.add(TrackerLayoutLabelDto.DEFAULT_PERMS);
                                        }
                                        continue;
                                    }
                                    // decode role/field/access
                                    JsonNode role = permission.get("role");
                                    JsonNode mfld = permission.get("field");
                                    JsonNode access = permission.get("access");
                                    // A permission needs a role or a field, plus an access value.
                                    // Incomplete entries are silently skipped.
                                    if ((role != null || mfld != null) && access != null) {
                                        accessPerms.add(new AccessPermissionDto((role != null) ? Integer.valueOf(role.asInt()) : null, (mfld != null) ? Integer.valueOf(mfld.asInt()) : null,  access.asInt()));
                                    }
                                }
                            }
                        }
                        // A new per-status entry is appended to fieldPerms each time. Duplicate
                        // status ids in the input yield duplicate entries.
                        TrackerLayoutLabelDto fieldStatusPerms = new TrackerLayoutLabelDto();
                        fieldStatusPerms.setId(field.getId());
                        fieldStatusPerms.setStatusId(statusId);
                        fieldStatusPerms.setAccessCtrl(accessCtrl);
                        fieldStatusPerms.setAccessPermissions(accessPerms);
                        fieldPerms.add(fieldStatusPerms);
                    }
                }
            }
        }
    }

    /**
     * @return a JSON description of the specified rule applied to the field.
     */
    protected Map<String, Object> getRuleInfo(Locale locale, TrackerLayoutLabelDto field, HierarchyRule rule) {
        Map<String, Object> result = new LinkedHashMap<String, Object>(4);
        // The rule class picks the UI rule list: "status" for the status field, "choice" for
        // multi-select non-foreign-key choice fields, and "type" for everything else.
        String ruleClass = "type";
        if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
            ruleClass = "status";
        } else if (field.isChoiceField() && !field.isForeignKey() && Boolean.TRUE.equals(field.getMultipleSelection())) {
            ruleClass = "choice";
        }
        result.put("class", ruleClass);
        // A rule that does not apply to this field is shown as no rule, with a null id and "--".
        if (rule != null && rule.isApplicable(field)) {
            result.put("id", rule.getId());
            result.put("name", trackerManager.getText(locale, "tracker.rule." + rule.getId() + ".label", rule.getName()));
            result.put("tooltip", trackerManager.getText(locale, "tracker.rule." + rule.getId() + ".tooltip", rule.getDescription()));
        } else {
            result.put("id", null);
            result.put("name", "--");
        }
        return result;
    }

    /**
     * @return a map of supporting rules per target key, one for aggregation and one for distribution.
     */
    protected Map<String, Map<String, List<? extends HierarchyRule>>> getRuleClasses(TrackerLayoutLabelDto status, Collection<HierarchyRule> rules) {
        Map<String, List<? extends HierarchyRule>> aggregation = new HashMap<String, List<? extends HierarchyRule>>();
        Map<String, List<? extends HierarchyRule>> distribution = new HashMap<String, List<? extends HierarchyRule>>();
        if (status != null) {
            aggregation.put("status", ruleEngine.findRules(AggregationRule.class, status));
            distribution.put("status", ruleEngine.findRules(DistributionRule.class, status));
        }
        // A representative multi-select choice field (choice field id 0) is used to find the rules
        // that apply to choice fields in general.
        TrackerLayoutLabelDto choice = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
        choice.setMultipleSelection(Boolean.TRUE);
        aggregation.put("choice", ruleEngine.findRules(AggregationRule.class, choice));
        distribution.put("choice", ruleEngine.findRules(DistributionRule.class, choice));
        // Simple types are matched against the given rules by supports(dataType). Rules that are
        // neither aggregation nor distribution rules are ignored.
        for (Integer dataType : SIMPLE_TYPES) {
            List<AggregationRule> aggregationRules = new ArrayList<AggregationRule>();
            List<DistributionRule> distributionRules = new ArrayList<DistributionRule>();
            for (HierarchyRule rule : rules) {
                if (rule.supports(dataType)) {
                    if (rule instanceof AggregationRule) {
                        aggregationRules.add((AggregationRule) rule);
                    } else if (rule instanceof DistributionRule) {
                        distributionRules.add((DistributionRule) rule);
                    }
                }
            }
            aggregation.put(dataType.toString(), aggregationRules);
            distribution.put(dataType.toString(), distributionRules);
        }
        Map<String, Map<String, List<? extends HierarchyRule>>> ruleClasses = new HashMap<String, Map<String,List<? extends HierarchyRule>>>(4);
        ruleClasses.put("distribution", distribution);
        ruleClasses.put("aggregation", aggregation);
        return ruleClasses;
    }

    protected String renderFieldValue(TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator, String value) {
        // Blank values become null. Only input types 1, 2 and 11 are converted through the
        // decorator; all others pass through trimmed.
        if ((value = StringUtils.trimToNull(value)) != null && (field.getInputType() == 1 || field.getInputType() == 2 || field.getInputType() == 11)) {
            value = decorator.renderEncodedValue(field, value, false);
        }
        return value;
    }

    protected String parseFieldValue(TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator, String value) throws ParseException {
        // Inverse of renderFieldValue: decodes the displayed value for input types 1, 2 and 11 and
        // re-encodes it for storage. A parse failure propagates as ParseException.
        if ((value = StringUtils.trimToNull(value)) != null && (field.getInputType() == 1 || field.getInputType() == 2 || field.getInputType() == 11)) {
            value = TrackerLayoutLabelDto.encodeString(decorator.decodeFieldValue(field, value));
        }
        return value;
    }

    /**
     * @return the field access control types with localized names and tooltips.
     */
    protected List<DescribeableDto> getFieldAccessControlTypes(Locale locale) {
        List<DescribeableDto> result = new ArrayList<DescribeableDto>(FIELD_ACL_TYPES.size());
        for (NamedDto type : FIELD_ACL_TYPES) {
            result.add(new DescribeableDto(type.getId(), trackerManager.getText(locale, "tracker.field.permissions." +  type.getName() + ".label", type.getName()), trackerManager.getText(locale, "tracker.field.permissions." +  type.getName() + ".tooltip", ""), ""));
        }
        return result;
    }

    /**
     * @return <code>true</code> if the field is a built-in reference field of the tracker's type.
     */
    protected boolean isBuiltInReferenceField(TrackerDto tracker, TrackerLayoutLabelDto field) {
        if (field != null && field.getProperty() != null) {
            Map<String, String> fieldNames = builtInReferenceFieldNamesByTrackerType.get(tracker.getType());
            if (fieldNames != null && fieldNames.containsKey(field.getProperty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return <code>true</code> if editing built-in field names is disabled and the field is
     *      a built-in reference field that still has its built-in name.
     */
    protected boolean isDisabledBuiltInFieldName(TrackerDto tracker, TrackerLayoutLabelDto field) {
        // The built-in name lock applies only when the test management config disables editing
        // built-in field names.
        if (!Config.getTestManagementConfig().isDisableEditingBuiltInFieldsName()) {
            return false;
        }
        if (field != null && field.getProperty() != null) {
            Map<String, String> fieldNames = builtInReferenceFieldNamesByTrackerType.get(tracker.getType());
            if (fieldNames != null && fieldNames.containsKey(field.getProperty())) {
                // Locked only while the field still has its built-in name; after a rename it can
                // be edited.
                return fieldNames.get(field.getProperty()).equals(field.getName());
            }
        }
        return false;
    }

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@RequestMapping(value = "/trackers/ajax/nextCustomFieldId.spr", method = RequestMethod.GET)
	@ResponseBody
	public Integer getNextCustomFieldId(@RequestParam(value = "type") String type, @RequestParam(value = "tracker_id") Integer trackerId) {
		final boolean customField = type.equalsIgnoreCase("customField");
		final boolean customTableField = type.equalsIgnoreCase("customTable");
		final boolean choiceListField = type.equalsIgnoreCase("choiceList");

		// Any other type value is answered with -1 and no lookup is done.
		if (!customField && !customTableField && !choiceListField) {
			return -1;
		}

		int maxId = -1;

		List allTrackerToCheck;
		// The tracker and all its descendants share one id space for new fields, so the maximum is
		// taken over the whole subtree. A tracker missing from the hierarchy is checked on its
		// own.
		NodeHierarchy.Node currentTrackerNode = trackerDao.getTrackerInHierarchy(trackerId);
		if (currentTrackerNode != null) {
			allTrackerToCheck = currentTrackerNode.getDescendants(true);
		} else {
			allTrackerToCheck = new ArrayList<NamedDto>();
			allTrackerToCheck.add(new NamedDto(trackerId));
		}

		for(Object node : allTrackerToCheck) {
			BasicLayoutDto layout = trackerManager.getBasicLayout(((IdentifiableDto) node).getId());
			List<TrackerLayoutLabelDto> fields = layout.getFields();
			for (TrackerLayoutLabelDto field : fields) {
				boolean relatedField = false;
				if (customField) {
					if (field.isUserDefined()) {
						relatedField = true;
					}
				} else if (customTableField) {
					if (field.isTable()) {
						relatedField = true;
					}
				} else {
					if (field.isUserDefinedChoiceField()) {
						relatedField = true;
					}
				}

				if (relatedField && (maxId < field.getId())) {
					maxId = field.getId();
				}
			}
		}

		// No matching field in the tracker or any descendant: start from the base id of the field
		// kind. Otherwise step past the highest id found, table fields by 1000000 so each table
		// keeps its own id block (e.g. 1000000 becomes 2000000).
		if (maxId == -1) {
			// no such field yet: start from the base id of the field kind
			maxId = customField ? 10000 : (customTableField ? 1000000 : 1000);
		} else {
			if (customTableField) {
				maxId += 1000000;
			} else {
				++maxId;
			}
		}

		return maxId;
	}

	private boolean validateTrackerIcon(HttpServletRequest request, UserDto user, String uploadConversationId) {
		UploadStorage storage = UploadStorage.getInstance();
		UploadStorage.UploadConversation uploads = storage.getConversation(user, uploadConversationId, null);

		// Every uploaded file in the conversation must be a readable image no larger than 128x128
		// pixels. The first failure records a localized error and ends the check.
		if (uploads != null && !uploads.isEmpty()) {
			for (Map.Entry<String, File> entry : uploads.getFilesMap().entrySet()) {
				try {
					BufferedImage image = ImageIO.read(entry.getValue());

					// ImageIO.read returns null for unsupported formats. The resulting
					// NullPointerException is caught below and reported as an invalid format.
					if (image.getWidth() > 128 || image.getHeight() > 128) {
						GlobalMessages.getLocalMessages(request).error("tracker.image.too.large.error");
						return false;
					}
				} catch (Exception e) {
					logger.warn("Error while validating tracker icon", e);
					GlobalMessages.getLocalMessages(request).error("tracker.image.invalid.format.error");
					return false;
				}
			}
		}

		return true;
	}

}

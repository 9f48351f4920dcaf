/*
 * Renders tracker items as the cells of a displaytag table. When the export flag is set it returns
 * plain values; otherwise it returns HTML. Each column property is resolved to a getter on this
 * object, and most getters check field visibility through a per-user TrackerItemFieldHandler
 * before reading the current row's item. One of the init methods must run first: it builds that
 * handler and, when a request is given, fetches the Spring beans used for status styles, relations
 * and name rendering. Data that many rows need (associations, URL links, related items,
 * subscriptions, commit flags, referring-issue statistics) is loaded in one batch for the current
 * page's rows and cached in fields until clearCaches, finish or setPageItems resets it. Embedded
 * table fields are rendered either as a read-only HTML table or as a script that hands JSON rows
 * and a configuration map to a client-side embeddedTable call.
 */
package com.oblavel.codebeamer.ui.view.table;

import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.relations.RelationItemFilter;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.trackeritems.TrackerItemPathBuilder;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.DefaultPriorities;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler.Table;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.WikiLinkWrapper;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.SubscriptionAndLockRenderer;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.renderer.ReferenceLimitWarningRenderer;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.LookupUtil;
import org.jsoup.Jsoup;
import org.springframework.context.ApplicationContext;
import org.springframework.web.util.HtmlUtils;

/**
 * Most columns come as a getX/getSortX pair. The Sort variant returns the raw, comparable value
 * and the other returns the rendered text. Most rendering getters return null when the field is
 * not visible to the user, and an empty value when it is visible but unset. Row state (rowId,
 * rowLayout) and the page caches are plain instance fields, so an instance serves one table
 * iteration at a time.
 */
public class TrackerSimpleLayoutDecorator extends TrackerItemFieldValueDecorator {
	/** Logger for this class */
	private static final Logger log = Logger.getLogger(TrackerSimpleLayoutDecorator.class);

	/**
	 * Shared by toJSONString and parseJSON across all instances; it is never reconfigured after
	 * creation.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	private static final UserManager userManager = UserManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final TrackerItemManager itemManager = TrackerItemManager.getInstance();
	private static final EntityReferenceManager referenceManager = EntityReferenceManager.getInstance();
	private static final EntityMetadataRegistry metadataRegistry = EntityMetadataRegistry.getInstance();
	/**
	 * Fallback field definitions keyed by field id. getField consults them only when the current
	 * row's layout has no field with that id. They are filled once by the static block below.
	 */
	private static final Map<Integer, TrackerLayoutLabelDto> specialFields = new HashMap<Integer, TrackerLayoutLabelDto>(4);
	private static final ReferenceSettingManager referenceSettingManager = ReferenceSettingManager.getInstance();
	
	/**
	 * renderTable stops after this many rows unless ignoreTruncate is set, and then appends a
	 * truncation notice. With 35 rows, rows 1 to 20 are drawn and the other 15 are left out.
	 */
	public static final int MAX_TABLE_ROW_TO_RENDER = 20;
	/**
	 * Layout field ids that getField, isVisible and isFieldVisible use to find the definitions of
	 * the built-in item properties.
	 */
	public static final Integer NAME_LABEL_ID = 3;
	public static final Integer STATUS_LABEL_ID = 7;
	public static final Integer DESCRIPTION_LABEL_ID = 80;
	public static final Integer DESCRIPTION_FORMAT_ID = 84;
	public static final Integer START_DATE_LABEL_ID = 8;
	public static final Integer END_DATE_LABEL_ID = 9;
	public static final Integer CLOSED_AT_LABEL_ID = 81;

	public static final Integer ESTIMATED_H_LABEL_ID = 10;
	public static final Integer SPENT_H_LABEL_ID = 11;
	public static final Integer SPENT_ESTIMATED_ID = 12;
	public static final Integer SUBMITTED_AT_LABEL_ID = 4;
	public static final Integer MODIFIED_AT_LABEL_ID = 74;
	public static final Integer ASSIGNED_AT_LABEL_ID = 29;
	public static final Integer STORY_POINTS_LABEL_ID = 19;
	public static final Integer RELEASE_METHOD_LABEL_ID = 33;

	public static final Integer MODIFIED_BY_LABEL_ID = 75;
	public static final Integer SUBMITTED_BY_LABEL_ID = 6;

	/**
	 * Column definitions for ids the tracker layouts may lack; getField falls back to them through
	 * specialFields.
	 */
	public static final TrackerLayoutLabelDto projectColumn = new TrackerLayoutLabelDto(72);
	public static final TrackerLayoutLabelDto refererColumn = new TrackerLayoutLabelDto(78);
	
	static {
		// Both columns are marked listable and given read permission, so getField returns a
		// listable, readable definition for these ids even when the row's layout does not define
		// them.
		projectColumn.setListable(true);
		projectColumn.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
		specialFields.put(projectColumn.getId(), projectColumn);

		refererColumn.setListable(true);
		refererColumn.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
		// Only the referer column gets a fixed label here.
		refererColumn.setLabel("Related by");
		specialFields.put(refererColumn.getId(), refererColumn);
	}

	/**
	 * The HTTP request object.
	 */
	protected HttpServletRequest request;

	/**
	 * Looked up from the Spring context by init. It stays null when init was given a null request,
	 * so HTML status rendering needs a request-bound init.
	 */
	private IssueStatusStyles issueStatusStyles;

	protected ApplicationContext applicationContext;
	
	/**
	 * Fetched in init along with the other beans. getRelatedTrackerItems uses it, together with
	 * versionControllerSupport, to find referring and referred items.
	 */
	private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;
	
	private VersionControllerSupport versionControllerSupport;
	
	/**
	 * Renders item names and icons. Used by addRowId, by getName in import mode and by
	 * writeRefItemLink when extended content is requested.
	 */
	private DtoFieldRenderers dtoFieldRenderers;
	
	/**
	 * Renders the warning that buildRelations shows when associations or references exceed the
	 * per-item limit.
	 */
	private ReferenceLimitWarningRenderer referenceLimitWarningRenderer;
	
	/**
	 * The context path of the current web application.
	 */
	protected String contextPath;
	
	/**
	 * Id of the item whose layout is held in rowLayout. getLayout compares it with the current row
	 * to decide whether the cached layout still applies.
	 */
	private Integer rowId;
	
	private TrackerLayoutDto rowLayout;
	
	/**
	 * Per-user field handler, created by init and cleared by finish. Layout lookups, access
	 * checks, table data and choice decoding all go through it, so every getter needs an earlier
	 * init.
	 */
	protected TrackerItemFieldHandler resolver;
	
	/**
	 * If browse as tree, it pushes row activity on navigation stack.
	 */
	private Boolean clearNavigationList = Boolean.FALSE;

	/**
	 * Ids of page items that have source code commits, loaded once per page by
	 * getItemsHavingCommits.
	 */
	private Set<Integer> itemsHavingCommits;
	
	/**
	 * Item id to the current user's subscription, loaded once per page by getSubscriptions.
	 */
	private Map<Integer, SubscriptionDto> subscriptions;
	
	/**
	 * Maps item id to field name to tracker type to statistics. loadReferringIssueStats loads it
	 * once, for the types passed on that first call.
	 */
	private Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> referringIssueStats;
	
	/**
	 * Items that loadReferringIssueStats uses when there is no table model page, such as when
	 * items are decorated outside a displaytag table.
	 */
	private Collection<? extends TrackerItemDto> pageItems;
	
	/**
	 * Item id to its associated references in insertion order, built by getAssociations.
	 * fetchAssociations replaces an item's entry with its resolved, limited subset.
	 */
	private Map<Integer, LinkedHashMap<ReferenceDto<?>, ArtifactDto>> associations;
	
	/**
	 * Raw association rows for the page. loadAssociations loads them once, and getAssociations and
	 * getUrlAssociations share them, so the query runs only once for both maps.
	 */
	private List<AssociationDto<?, ?>> assocationsResultCache = null;
	
	/**
	 * Item id to the URLs of its outgoing URL associations, built by getUrlAssociations.
	 */
	private Map<Integer, List<String>> urlAssociations;
	
	/**
	 * Tracker id to that tracker's field dependency hierarchy, built on demand by
	 * getFieldDependencies.
	 */
	private Map<Integer, DependsOnHierarchy> dependencyHierarchies;

	/**
	 * Item id to related items, built once by getRelatedTrackerItems. clearCaches does not reset
	 * it, so it lasts for the life of the instance.
	 */
	private Map<Integer, List<TrackerItemDto>> relatedTrackerItemsById;

	/**
	 * Traceability result computed together with relatedTrackerItemsById and passed into the
	 * relation lookup that fills that map.
	 */
	private TraceabilityNotInitialLevelResultDto traceabilityNotInitialLevelResultDto = null;

	/**
	 * When true, getSpentMillis leaves out the time recording link.
	 */
	private boolean readOnly = false;

	/**
	 * Set only by the two-argument constructor. When true, getName renders the name through
	 * dtoFieldRenderers, without the key, id or tooltip link.
	 */
	private boolean isImport = false;

	/**
	 * Revision set from outside. The referring-issue statistics prefer it over the current row,
	 * and getReferringIssuesProgressInfo reads only this one.
	 */
	private TrackerItemRevisionDto trackerItemRevisionDto;
	/**
	 * truncate a layout table which has more than 20 rows. 
	 */
	protected Boolean truncateTable = Boolean.FALSE;

	/**
	 * Only exposed through isSprintHistory and setSprintHistory; no method here reads it.
	 */
	protected boolean sprintHistory = false;

	/**
	 * Request attribute holding a map from item id to a set of ids. getStatus adds a suspected
	 * badge to any item whose id is a key in that map.
	 */
	private static final String OUTGOING_SUSPECTED_LINKS_ATTRIBUTE = "outgoingSuspectedLinks";
	/**
	 * Default constructor.
	 */
	public TrackerSimpleLayoutDecorator() {
		super();
	}

	/**
	 * Default constructor.
	 *
	 * @param request the HTTP request object
	 */
	public TrackerSimpleLayoutDecorator(final HttpServletRequest request) {
		super(request);
	}

	/**
	 * Import variant: the flag makes getName render the bare name instead of the tooltip link.
	 */
	public TrackerSimpleLayoutDecorator(final HttpServletRequest request, boolean isImport) {
		super(request);
		this.isImport = isImport;
	}
	/**
	 * Perform the initialization.
	 *
	 * @param request the HTTP request object
	 * @return this instance, for easier method chaining
	 */
	public TrackerSimpleLayoutDecorator init(final HttpServletRequest request, MediaTypeEnum mediaType) {
		// Reads the current user and locale from the request, then delegates to the four-argument
		// init.
		return init(request, ControllerUtils.getCurrentUser(request), ControllerUtils.getLocale(request), mediaType);
	}
	
	/**
	 * Perform the initialization.
	 *
	 * @param request the HTTP request object
	 * @param user current user
	 * @param locale current locale
	 * @return this instance, for easier method chaining
	 */
	@Override
	public TrackerSimpleLayoutDecorator init(final HttpServletRequest request, final UserDto user, final Locale locale) {
		// Defaults the media type to HTML.
		return init(request, user, locale, MediaTypeEnum.HTML);
	}
	
	@Override
	public TrackerSimpleLayoutDecorator init(final HttpServletRequest _request, final UserDto user, final Locale locale, MediaTypeEnum mediaType) {
		// The resolver is created from this.user only after super.init has processed the
		// arguments.
		super.init(_request, user, locale, mediaType);
		resolver = TrackerItemFieldHandler.getInstance(this.user);
		this.request = _request;
		// With a null request the context path and all Spring beans stay unset. Such an instance
		// can only serve getters that use none of them.
		if (_request != null) {
			this.contextPath = request.getContextPath();

			// getSession(true) creates a session when none exists, so the servlet context, and
			// through it the Spring context, can always be reached.
			ServletContext servletContext = request.getSession(true).getServletContext();
			this.applicationContext = ControllerUtils.getApplicationContext(servletContext);
			issueStatusStyles = applicationContext.getBean(IssueStatusStyles.class);
			trackerItemRelationsControllerSupport = applicationContext.getBean(TrackerItemRelationsControllerSupport.class);
			versionControllerSupport = applicationContext.getBean(VersionControllerSupport.class);
			dtoFieldRenderers = applicationContext.getBean(DtoFieldRenderers.class);
			referenceLimitWarningRenderer = applicationContext.getBean(ReferenceLimitWarningRenderer.class);
		}
		return this;
	}
	

	/**
	 * Perform the initialization.
	 *
	 * @param context the current page context
	 * @param decorated the decorated object
	 * @param tblModel the original table model
	 */
	@Override
	public void init(final PageContext context, final Object decorated, final TableModel tblModel) {
		super.init(context, decorated, tblModel);

		// The originating URL is recorded only for page rendering, not for exports, and only when
		// setClearNavigationList(TRUE) was called before this init.
		if (context != null && !this.export && Boolean.TRUE.equals(this.clearNavigationList)) {
			setUpNavigationList();
		}
	}
	
	/**
	 * Use-case is to decorate a TrackerItem(outside of List-view).
	 *
	 * @param issue the item to decorate
	 */
	public void initForTrackerItem(final TrackerItemDto issue) {
		// Clears the page caches first so batch data from an earlier table is not reused. Then it
		// passes the item to initRow with index 0, so the getters read it as the current row.
		clearCaches();
		initRow(issue, 0, 0);
	}
	
	private void clearCaches() {
		// Each cache is emptied and set to null, so its lazy getter reloads it on next use.
		// relatedTrackerItemsById and traceabilityNotInitialLevelResultDto are not reset here.
		if (associations != null) {
			associations.clear();
			associations = null;
		}
		if (urlAssociations != null) {
			urlAssociations.clear();
			urlAssociations = null;
		}
		
		if (assocationsResultCache != null) {
			assocationsResultCache.clear();
			assocationsResultCache = null;
		}
		if (subscriptions != null) {
			subscriptions.clear();
			subscriptions = null;
		}
		if (itemsHavingCommits != null) {
			itemsHavingCommits.clear();
			itemsHavingCommits = null;
		}
		if (referringIssueStats != null) {
			referringIssueStats.clear();
			referringIssueStats = null;
		}
		if (dependencyHierarchies != null) {
			dependencyHierarchies.clear();
			dependencyHierarchies = null;
		}
	}

	/**
	 * Cleanup the object for the next iteration.
	 */
	@Override
	public void finish() {
		// Also drops the row layout cache and the resolver, so reusing this instance requires
		// another init before any getter.
		clearCaches();
		rowId = null;
		rowLayout = null;
		resolver = null;
		pageItems = null;
		super.finish();
	}

	public TrackerItemFieldHandler getResolver() {
		return resolver;
	}
	
	public void setPageItems(Collection<? extends TrackerItemDto> pageItems) {
		// clearCaches runs after the assignment, so statistics and other batch data are reloaded
		// for the new items on the next call.
		this.pageItems = pageItems;
		clearCaches();
	}
	
	/**
	 * If browse as tree, it pushes row activity on navigation stack.
	 */
	private void setUpNavigationList() {
		// Stores the originating request URI through TrackerItemDetailsController.setOriginalURL.
		String originalURL = ControllerUtils.getOriginatingRequestUri(request, false, false);
		TrackerItemDetailsController.setOriginalURL(request, originalURL);
		if (log.isDebugEnabled()) {
			log.debug("originalURL <" + originalURL + ">");
		}
	}

	@Override
	public String startRow() {
		// Caches the row's id and layout before super.startRow, so every getter called while this
		// row renders shares one layout lookup.
		final TrackerItemDto item = getItem();
		rowId = item.getId();
		rowLayout = getLayout(item);

		return super.startRow();
	}

	/**
	 * Returns true if we should write the parent ID for the specified item
	 * because we are in tree view and the item is a child.
	 * 
	 * @param item the item
	 * @return true if we should write the parent ID for it
	 */
	protected boolean addParentId(TrackerItemDto item) {
		// Decides whether the item is shown as a child of a row on the same page. Outside
		// planners, the parent must appear on the page before the item, and every row between them
		// must have that same parent. For rows P, A, B, where A and B are children of P, B gets
		// true. For rows P, A, A1, B, where A1 is a child of A, B gets false. If the parent is
		// found but the item never follows, the scan runs out and the result is true.
		IdentifiableDto parent = item != null ? item.getParent() : null;
		if (parent == null || parent.getId() == null) {
			return false;
		}
		
		/*
		 * Always return true in planner
		 */
		if (this instanceof PlannerDecorator) {
			return true;
		}
		
		/*
		 * Others: check whether the parent in on the current page
		 */
		if (tableModel == null || tableModel.getRowListPage() == null) {
			return false; 
		}
		
		List<?> rowsOnPage = tableModel.getRowListPage();
		for (Iterator<?> it = rowsOnPage.iterator(); it.hasNext();) {
			IdentifiableDto dto = (IdentifiableDto) ((Row)it.next()).getObject();
			if (IdentifiableDto.equals(parent, dto)) {
				while (it.hasNext()) {
					dto = (IdentifiableDto) ((Row)it.next()).getObject();
					if (IdentifiableDto.equals(item, dto)) {
						break;
					}
					// Revision rows are unwrapped so that the parent is read from the underlying
					// item.
					TrackerItemDto other = (dto instanceof TrackerItemRevisionDto)? ((TrackerItemRevisionDto) dto).getDto() : (TrackerItemDto) dto;
					if (!IdentifiableDto.equals(other.getParent(), parent)) {
						return false;
					}
				}
				
				return true;
			}
			
			// Reaching the item before its parent ends the scan with false.
			if (IdentifiableDto.equals(item, dto)) {
				break;
			}
		}
		
		return false;
	}


	@Override
	public String addRowId() {
		// Builds the text placed inside the row's id attribute. It starts with the item id, plus
		// /baselineId for revisions, then closes that value itself and opens further data
		// attributes, leaving the last one open. For item 12 under parent 5 with children, the
		// text is 12" data-tt-id="12" data-tt-parent-id="5" data-tt-branch="true, followed by the
		// data-name part when a user is set. The string therefore only forms valid markup inside a
		// quoted attribute.
		final TrackerItemRevisionDto revision = getItemRevision();
		final TrackerItemDto item = revision.getDto();

		StringBuilder buf = new StringBuilder(64);
		if (useHtmlRowId()) {
			buf.append(item.getId());
		}
		
		if (revision.getBaseline() != null) {
			buf.append("/").append(revision.getBaseline().getId());
		}

		buf.append("\" data-tt-id=\"").append(getDataTtId(revision));

		if (addParentId(item)) {
			buf.append("\" data-tt-parent-id=\"").append(item.getParent().getId());
		}

		if (item.getChildren() != null && item.getChildren().size() > 0) {
			buf.append("\" data-tt-branch=\"true");
		}
		
		if (user != null) {
			buf.append("\" data-name=\"");
			// The name is rendered with permission checking and HTML-escaped because it lands
			// inside an attribute value.
			buf.append(StringEscapeUtils.escapeHtml(dtoFieldRenderers.renderNameWithPermissionChecking(user, locale, item)));
		}
		
		return buf.toString();
	}

	protected String getDataTtd(TrackerItemRevisionDto revision) {
		// Returns the row item's id as text, the same value getDataTtId gives.
		return revision.getDto().getId().toString();
	}
	
	@Override
	public String addRowClass() {	
		// Revision rows get trackerItemRevision and other rows get trackerItem. A tracker type
		// named X adds itemType_X, and review items that are merge requests also get
		// merge-request.
		final TrackerItemRevisionDto revision = getItemRevision();
		String rowClass = revision.getBaseline() == null ? "trackerItem" : "trackerItemRevision";
		if (getItem() != null && getItem().getTracker() != null && getItem().getTracker().getType() != null) {
			String type = getItem().getTracker().getType().getName();
			if (!StringUtils.isBlank(type)) {
				rowClass += " itemType_" + type;
			}
			if (getItem().getTracker().isA(TrackerTypeDto.REVIEW)) {
				ReviewDto review = new ReviewDto(getItem());
				if (review.isMergeRequest()) {
					rowClass += " merge-request";
				}
			}
		}
		return rowClass;
	}
	
	public String getIndent() {
		String result = "";
		// The corner image is shifted 25 pixels left by inline style. It appears only for rows
		// that addParentId treats as children.
		if (addParentId(getItem())) {
			result = "<img src=\"" + contextPath + "/images/down_right_corner.gif\" style=\"position: relative; left: -25px;\"/>";
		}
		
		return result;
	}

	/**
	 * Creates dynamic Notification Box HTML.
	 */
	public String getSubscription() {
		// Returns empty text on export, or when the user has no subscription to the item in the
		// page-wide map.
		if (!export) {
			final TrackerItemDto item = getItem();
			SubscriptionDto subscription = getSubscriptions().get(item.getId());
			if (subscription != null) {
				return NotificationBoxTag.renderNotificationBoxHTML(request, EntityCache.TRACKER_ITEM_TYPE.toString(), item.getId().toString(), subscription);
			}
		}

		return "";
	}

	public String getExtraInfo() {
		if (export) {
			return null;
		}

		// Returns icon links to the attachments and commits tabs, after an optional subscription
		// box. An attachment counts only when its file size is positive. Commits count only when
		// the user has scm_view on the item's project and the item is in the page's commit set.
		// With neither, only the subscription HTML, possibly empty, is returned.
		final TrackerItemRevisionDto item = getItemRevision();
		boolean hasAttachments = false;
		boolean hasHotfixes = false;
		if (item.getDto().getAttachments() != null && item.getDto().getAttachments().size() > 0) {
			for (ArtifactDto attachment : item.getDto().getAttachments()) {
				if (attachment != null && attachment.getFileSize() != null && attachment.getFileSize() > 0) {
					hasAttachments = true;
					break;
				}
			}
		}

		boolean hasCommits = resolver.getEntityCache().hasPermission(item.getProject(), ProjectPermission.scm_view) &&  getItemsHavingCommits().contains(item.getId());

		// The subscription box is included only when the experimental advanced notification
		// setting is on.
		String subscribe = Config.isExperimentalAdvancedTrackerNotificationSupport() ? getSubscription() : "";
		if (!hasAttachments && !hasCommits) {
			return subscribe;
		}

		String url = getSummaryLink(item);
		// Capacity is only an estimate; the builder grows as needed.
		final StringBuilder out = new StringBuilder(StringUtils.length(subscribe) + (hasCommits ? 512 : 256)); // 512 is an estimated size
		if (StringUtils.isNotBlank(subscribe)) {
			out.append(subscribe).append(' ');
		}
		if (hasAttachments) {
			// The tab parameter is joined with & when the summary link already has a query string,
			// and with ? otherwise.
			out.append("<A HREF=\"").append(contextPath).append(url).append(url.contains("?") ? "&" : "?");
			out.append("orgDitchnetTabPaneId=task-details-attachments\">");
			out.append("<div class=\"").append(hasHotfixes ? "hotfixIcon" : "attachmentIcon").append("\" title=\"");
			out.append(getText(hasHotfixes ? "attachments.show.hotfix.tooltip" : "attachments.show.tooltip", "Show attachments")).append("\"></div>");
			out.append("</A>");
		}
		if (hasCommits) {
			if (hasAttachments) {
				out.append(' ');
			}
			out.append("<A HREF=\"").append(contextPath).append(url).append(url.contains("?") ? "&" : "?").append("orgDitchnetTabPaneId=task-details-commits\">");
			out.append("<div class=\"scmCommitIcon\" title=\"").append(getText("scm.commits.show.tooltip", "Display associated source code commits")).append("\"></div>");
			out.append("</A>");
		}
		return out.toString();
	}

	public TrackerItemDto getSortKey() {
		return getItem();
	}

	public String getKey() {
		// Export gives the bare tracker key. HTML adds a trailing hyphen, so key ABC gives ABC-
		// and a missing key gives just a hyphen.
		final TrackerItemDto item = getItem();
		String key = item.getTracker().getKeyName();
		if (key == null) {
			key = "";
		}

		return export ? key : key + "-";
	}
	
	public String getKeyName() {
		final TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}
	
	public String getSortKeyName() {
		final TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}
	
	public Integer getSortId() {
		final TrackerItemDto item = getItem();
		return item.getId();
	}

	public Object getId() {
		// Export returns the id unchanged. In HTML, closed items are wrapped in a closedItem div,
		// and the id becomes a link only when the name is blank or the name column is not
		// listable; otherwise getName carries the row's link.
		final TrackerItemRevisionDto item = getItemRevision();
		if (export) {
			return item.getId();
		}

		final boolean enclose = item.getDto().isClosed();
		final boolean linked = StringUtils.isBlank(item.getName()) || !isListable(NAME_LABEL_ID);

		// Capacity adds room for the wrapper and the anchor only when they will be written.
		StringBuilder out = new StringBuilder(10 + (enclose ? 30 : 0) + (linked ? 80 : 0));
		if (enclose) {
			out.append("<div class=\"closedItem\">");
		}
		if (linked) {
			out.append("<a href=\"").append(contextPath).append(item.getUrlLink()).append("\">").append(item.getId()).append("</a>");
		} else {
			out.append(item.getId());
		}
		if (enclose) {
			out.append("</div>");
		}
		return out.toString();
	}

	public Integer getVersion() {
		return getItem().getVersion();
	}
	
	public Integer getSortVersion() {
		return getItem().getVersion();
	}
	
	public Integer getSortTemplate() {
		IdentifiableDto template = getItem().getTemplate();
		return template != null ? template.getId() : null;
	}

	public Object getTemplate() {
		// Returns null when the template field is hidden and empty text when the item has no
		// template. It returns a link when rendering HTML and the template is a TrackerItemDto,
		// and the bare id in all other cases.
		if (isVisible(TrackerItemFieldHandler.TEMPLATE_LABEL_ID)) {
			final TrackerItemRevisionDto item = getItemRevision();
			IdentifiableDto template = item.getDto().getTemplate();
			if (template != null && template.getId() != null) {
				if (!export && template instanceof TrackerItemDto) {
					StringBuilder out = new StringBuilder(160);
					writeRefItemLink((TrackerItemDto)template, item.getBaseline(), out, true, null);
					return out.toString();
				}
				return template.getId();
			}
			return emptyString();
		}
		return null;
	}

	public Integer getSortParent() {
		IdentifiableDto parent = getItem().getParent();
		return parent != null ? parent.getId() : null;
	}

	public Object getParent() {
		// No field visibility check applies here. Any parent with an id is shown: as its id on
		// export, or as an id link pinned to the row's baseline in HTML.
		final TrackerItemRevisionDto item = getItemRevision();
		TrackerItemDto parent = item.getDto().getParentItem();
		if (parent != null && parent.getId() != null) {
			if (export) {
				return parent.getId();
			}
			StringBuilder out = new StringBuilder(160);
			writeRefItemLink(parent, item.getBaseline(), out, true, null);
			return out.toString();
		}
		return emptyString();
	}

	/**
	 * This getter is needed for sorting the children of parents.
	 *
	 * @return the sort children
	 */
	public List<TrackerItemDto> getSortChildren() {
		return getItem().getChildren();
	}

	public String getChildren() {
		// Null when the children field is hidden for this row; otherwise the rendered list of
		// children.
		return convertCollectionToString(TrackerItemFieldHandler.CHILDREN_LABEL_ID, getItem().getChildren());
	}

	public String getSortName() {
		// Reads through the layout field when the layout defines one, so sorting starts from the
		// same value getName starts from; otherwise uses the raw name.
		final TrackerItemDto item = getItem();
		TrackerLayoutLabelDto field = getField(NAME_LABEL_ID);
		return field != null ? (String)field.getValue(item) : item.getName();
	}

	public String getName() {
		// Null when the name field is hidden. An empty name is replaced by the first line of the
		// description: the rendered description is reduced to text with Jsoup when it holds angle
		// brackets, cut at the first newline and abbreviated to 80 characters. A 100-character
		// line therefore becomes 77 characters plus "...". Export returns that text. HTML wraps
		// the link, an optional subscription marker and the relations in a summaryGroup div.
		final TrackerLayoutLabelDto field = getField(NAME_LABEL_ID);
		if (!isVisible(field)) {
			return null;
		}

		final TrackerItemRevisionDto item = getItemRevision();

		String name = (String) field.getValue(item.getDto());

		if (StringUtils.isEmpty(name)) {
			// Name is not set: try to use the description instead
			name = getDescription();
			if (name != null && (name.contains("<") || name.contains(">"))) {
				try {
					name = Jsoup.parse(name).text();
				} catch (Throwable ex) {
					log.warn("Jsoup.parse(" + name + ") failed", ex);
				}
			}
			name = StringUtils.abbreviate(StringUtils.substringBefore(name, "\n"), 80);
		}

		if (export) {
			return name;
		}

		final String escStr = escapeString(name);
		final String link = getSummaryLink(item);

		StringBuilder summary = new StringBuilder(160);

		summary.append("<div class=\"summaryGroup\">");

		if (StringUtils.isNotBlank(name)) {
			// In import mode the name is rendered without key, id or link, in place of the tooltip
			// link.
			if (isImport) {
				summary.append(dtoFieldRenderers.renderNameWithoutKeyAndId(item.getDto(), request.getLocale(), false));
			} else {
				summary.append(createLinkWithTooltipIcon(item, link, escStr));
			}

			if (Config.isExperimentalAdvancedTrackerNotificationSupport()) {
				SubscriptionDto subscription = getSubscriptions().get(item.getId());
				summary.append(SubscriptionAndLockRenderer.render(subscription, null, request));
			}
		} else {
			// With a blank name no link is written, only the escaped text.
			summary.append(escStr);
		}


		buildRelations(item, link, summary);
		summary.append("</div>");
		return summary.toString();
	}

	protected String getSummaryLink(final TrackerItemRevisionDto item) {
		/* consider the revision parameter for the link of the summary row */
		String link;
		// A revision request parameter that yields an integer points the link at that baseline. A
		// missing parameter gives the item's normal link.
		final Integer baselineId = Common.tryToCreateInteger(request.getParameter("revision"));
		if (baselineId == null) {
			link = item.getUrlLink();
		} else {
			link = item.getUrlLinkBaselined(baselineId);
		}
		return link;
	}

	public String getReleaseMethod() {
		// Rendered as references through getReferences; null when the field is hidden.
		TrackerLayoutLabelDto field = getField(RELEASE_METHOD_LABEL_ID);
		if (isVisible(field)) {
			return getReferences(field);
		}
		return null;
	}

	/**
	 * Build the relations showed after the summary.
	 * @param item	The item or the baseline item
	 * @param link	The link of the item
	 * @param summary The summary content
	 */
	protected void buildRelations(final TrackerItemRevisionDto item, final String link, final StringBuilder summary) {
		/* checks that we have association view permission for the item, release and team items are skipped */
		if (item.getDto() == null || item.getDto().getOrdinal() == -12 || !(resolver.checkUserItemPermission(item.getDto(), TrackerPermission.issue_association_view))
				|| item.getDto().getTracker().isA(TrackerTypeDto.RELEASE, TrackerTypeDto.TEAM)) {
			return;
		}

		/*NO relations on baselines*/
		if (item.getBaseline() != null) {
			return;
		}

		// Appends association and reference links after the summary. It returns earlier for items
		// lacking association view permission, release and team items, and baselines. N is one
		// limit shared by both kinds. Associations are fetched up to N+1 so an overflow can be
		// detected, then cut to the first N, and references get the slots left over. With N=10 and
		// 4 associations, up to 6 references show and any more trigger the reference warning. With
		// 10 or more associations, no references show and the association warning appears.
		int maxAllowRelationsAndAssociations = Config.getTraceabilityConfig().getMaxTableViewReferencesPerItem();
		boolean showWarningForAssociations = false;
		boolean showWarningForReferences = false;

		Map<ReferenceDto<?>, ArtifactDto> assocs = fetchAssociations(item.getId(), maxAllowRelationsAndAssociations + 1);
		List<String> urlAssocs = getUrlAssociations().get(item.getId());
		List<TrackerItemDto> relatedTrackerItems = null;

		if (assocs != null && assocs.size() > maxAllowRelationsAndAssociations) {
			// A filtered view that keeps the first N keys in the map's insertion order.
			assocs = Maps.filterKeys(assocs, Predicates.in(new ArrayList<ReferenceDto<?>>(assocs.keySet()).subList(0, maxAllowRelationsAndAssociations)));
		}

		int maxRelationSize = maxAllowRelationsAndAssociations - (assocs != null ? assocs.size(): 0);

		// After the cut above, the remainder cannot be negative, so only zero and positive values
		// need handling.
		if (maxRelationSize == 0) {
			relatedTrackerItems = Collections.emptyList();
			showWarningForAssociations = true;
		} else if (maxRelationSize > 0) {
			relatedTrackerItems = getRelatedTrackerItems().get(item.getId());

			if (relatedTrackerItems != null && relatedTrackerItems.size() > maxRelationSize) {
				relatedTrackerItems = relatedTrackerItems.subList(0, maxRelationSize);
				showWarningForReferences = true;
			}
		}

		/* checks if we have relations and associations */
		if ((relatedTrackerItems != null && !relatedTrackerItems.isEmpty()) || (assocs != null && !assocs.isEmpty()) || (urlAssocs != null && !urlAssocs.isEmpty())) {
			/* if we have associations*/
			if ((assocs != null && !assocs.isEmpty()) || (urlAssocs != null && !urlAssocs.isEmpty())) {
				// The association block opens here. If references follow, it is closed before the
				// reference block opens, and the final closing tag ends whichever block is open
				// last.
				summary.append("<div class=\"relationItems\">");
				summary.append("<a href=\"").append(contextPath).append(ActionUtils.appendParam(link, "orgDitchnetTabPaneId=task-details-associations")).append("\" style=\"text-decoration:none;\">");
				// Icon that links to the item's associations tab.
				summary.append("<div title=\"").append(getText("associations.title", "Associations")).append("\" class=\"relationTypeIcon\">A❯</div>");
				summary.append("</a>");
				renderItemAssociations(item.getDto(), summary, assocs, urlAssocs, item.getBaseline(), false);

				if (showWarningForAssociations) {
					SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

					// The message receives the limit as both of its arguments.
					summary.append(referenceLimitWarningRenderer.renderWarningFragment(request.getLocale(), request.getContextPath(),
							messageResolver.getMessage("cmdb.version.issues.table.view.association.warning",
															 maxAllowRelationsAndAssociations, maxAllowRelationsAndAssociations)));
				}
			}

			/* if we have relations*/
			if (relatedTrackerItems != null  && !relatedTrackerItems.isEmpty()) {
				// Closes the association block, but only when one was opened above.
				if ((assocs != null && !assocs.isEmpty()) || (urlAssocs != null && !urlAssocs.isEmpty())) {
					summary.append("</div>");
				}

				summary.append("<div class=\"referenceContainer relationItems\">");
				summary.append("<a href=\"").append(contextPath).append(ActionUtils.appendParam(link, "orgDitchnetTabPaneId=task-referring-issues")).append("\" style=\"text-decoration:none;\">");
				summary.append("<div title=\"").append(getText("references.title", "References")).append("\" class=\"relationTypeIcon\">R❯</div>");
				summary.append("</a>");
				renderItemReferences(relatedTrackerItems, item, summary);

				if (showWarningForReferences) {
					SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

					// The arguments are the limit and the number of references shown, which after
					// the cut equals the limit minus the association count.
					summary.append(referenceLimitWarningRenderer.renderWarningFragment(request.getLocale(), request.getContextPath(),
							messageResolver.getMessage("cmdb.version.issues.table.view.reference.warning",
															 maxAllowRelationsAndAssociations, relatedTrackerItems.size())));
				}
			}

			// Closes the last block opened, whether that is the association or the reference
			// block.
			summary.append("</div>");
		}
	}

	private Map<ReferenceDto<?>, ArtifactDto> fetchAssociations(Integer id, int maxAllowRelationsAndAssociations) {
		// Collects the item's resolved associations in cached order until max is reached, then
		// stores them back into the page map in place of the unresolved entry. References whose
		// DTO is already loaded are taken directly. The rest are gathered into chunks of up to max
		// and resolved with one EntityResolver call per chunk, and only those that resolve are
		// kept.
		LinkedHashMap<ReferenceDto<?>, ArtifactDto> result = new LinkedHashMap<ReferenceDto<?>, ArtifactDto>();

		LinkedHashMap<ReferenceDto<?>, ArtifactDto> associationForItem = getAssociations().get(id);
		if (associationForItem != null) {
			List<ReferenceDto<?>> chunk = new ArrayList<ReferenceDto<?>>(maxAllowRelationsAndAssociations);
			Map<ReferenceDto<?>, ArtifactDto> chunkMap = new HashMap<ReferenceDto<?>, ArtifactDto>(maxAllowRelationsAndAssociations);

			Iterator<Entry<ReferenceDto<?>, ArtifactDto>> refIt = associationForItem.entrySet().iterator();
			while (refIt.hasNext() && result.size() < maxAllowRelationsAndAssociations ) {
				Entry<ReferenceDto<?>, ArtifactDto> current = refIt.next();

				if (current.getKey().getDto() != null) {
					result.put(current.getKey(), current.getValue());
				} else {
					chunk.add(current.getKey());
					chunkMap.put(current.getKey(), current.getValue());

					// A chunk is resolved when it is full, or when it holds the item's last
					// reference.
					if (chunk.size() == maxAllowRelationsAndAssociations || !refIt.hasNext()) {
						EntityResolver.getInstance().resolve(user, chunk, false);

						for (Entry<ReferenceDto<?>, ArtifactDto> resolvedRef : chunkMap.entrySet()) {
							if (resolvedRef.getKey().getDto() != null) {
								result.put(resolvedRef.getKey(), resolvedRef.getValue());
							}
						}

						chunk.clear();
						chunkMap.clear();
					}
				}
			}
		}

		// Because of the write-back, later calls for this item start from the already resolved
		// subset.
		getAssociations().put(id, result);

		return result;
	}

	public String getSortDescription() {
		// Reads through the layout field when present, otherwise the item's own description.
		final TrackerItemDto item = getItem();
		TrackerLayoutLabelDto field = getField(DESCRIPTION_LABEL_ID);
		return field != null ? (String)field.getValue(item) : item.getDescription();
	}

	public String getDescription() {
		// Export returns the stored markup unchanged. HTML converts nonblank text using the item's
		// description format, and blank text becomes emptyString().
		final TrackerLayoutLabelDto field = getField(DESCRIPTION_LABEL_ID);
		if (!isVisible(field)) {
			return null;
		}

		final TrackerItemDto item = getItem();

		String desc = (String) field.getValue(item);
		if (export) {
			return desc;
		}

		if (StringUtils.isNotBlank(desc)) {
			if (request != null) {
				// Published on the request before rendering so the markup processing can read the
				// truncation setting.
				request.setAttribute("truncateTable", truncateTable);
			}
			desc = WikiMarkupProcessor.getInstance().transformToHtml(request, StringUtils.trim(desc),
					StringUtils.trim(getDescriptionFormat()),
					false, false, item.getProject(), item, user, getTextLocale());
		}
		return StringUtils.defaultIfEmpty(desc, emptyString());
	}

	/**
	 * Processes the description for WYSIWYG editing.
	 *
	 * @return the processed description
	 */
	public String getDescriptionForWysiwyg() {
		// Unlike getDescription, there is no export check. The text is preprocessed for previewing
		// in a context flagged for WYSIWYG, rendered as "W" markup, and stripped of carriage
		// returns.
		final TrackerLayoutLabelDto field = getField(DESCRIPTION_LABEL_ID);
		if (!isVisible(field)) {
			return null;
		}

		final TrackerItemDto item = getItem();

		String desc = (String) field.getValue(item);

		WikiMarkupProcessor processor = WikiMarkupProcessor.getInstance();
		if (StringUtils.isNotBlank(desc)) {
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
			wikiContext.setRenderForWysiwyg(true);
			String pageContent = processor.processBeforePreviewing(request, desc, wikiContext);
			pageContent = WikiMarkupProcessor.getInstance().transformToHtml(pageContent, "W", false, false, wikiContext);
			desc = pageContent.replaceAll("\r", "");
		}

		return StringUtils.defaultIfEmpty(desc, emptyString());
	}

	public String getDescriptionFormat() {
		// Uses the layout field when present, else the item's own format; getDescription passes
		// the result to the markup processor.
		final TrackerItemDto item = getItem();
		TrackerLayoutLabelDto field = getField(DESCRIPTION_FORMAT_ID);
		return field != null ? (String) field.getValue(item) : item.getDescriptionFormat();
	}

	/**
	 * Get the list of flags.
	 *
	 * @return the processed list of flags
	 */
	public String getFlags() {
		// Null when the flags field is hidden and empty when no flag is set. Otherwise returns the
		// translated flag names joined by commas: flags Resolved and Closed give the texts of
		// issue.flag.Resolved.label and issue.flag.Closed.label, each falling back to the flag
		// name.
		String result = null;
		if (isVisible(TrackerItemFieldHandler.FLAGS_LABEL_ID)) {
			EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decodeFlags(getItem());
			if (flags != null && flags.size() > 0) {
				StringBuilder buf = new StringBuilder(flags.size() * 16);
				for (Iterator<TrackerItemDto.Flag> it = flags.iterator(); it.hasNext();) {
					String flag = it.next().name();
					buf.append(getText("issue.flag." + flag + ".label", flag));
					if (it.hasNext()) {
						buf.append(", ");
					}
				}
				result = buf.toString();
			} else {
				result = "";
			}
		}

		return result;
	}

	private void renderItemReferences(List<TrackerItemDto> trackerItems, TrackerItemRevisionDto item, StringBuilder buffer) {
		// Writes comma-separated key-and-id links, each pinned to the row's baseline when there is
		// one.
		final Baseline baseline = item.getBaseline();
		boolean first = true;
		for (TrackerItemDto trackerItem : trackerItems) {
			if (first) {
				first = false;
			} else {
				buffer.append(", ");
			}
			writeRefItemLink(trackerItem, null, baseline, buffer, false, false, null);
		}
	}

	private void renderItemAssociations(final TrackerItemDto item, final StringBuilder buf, final Map<ReferenceDto<?>, ArtifactDto> assocs, final List<String> urlAssocs, final Baseline baseline, final boolean idOnly) {
		// On export only the target ids are written. Tracker items are wrapped together with the
		// association artifact, its id and the referring item's id, so writeRefItemLink can add
		// reference badges. Artifacts and other named referables get links whose tooltip starts
		// with the translated association type.
		if (assocs != null && assocs.size() > 0) {
			boolean first = true;
			for (Entry<ReferenceDto<?>, ArtifactDto> assoc : assocs.entrySet()) {
				final ReferableDto dto = assoc.getKey().getDto();

				if (first) {
					first = false;
				} else {
					buf.append(", ");
				}

				if (export) {
					buf.append(((IdentifiableDto)dto).getId());
					continue;
				}

				if (dto instanceof TrackerItemDto) {
					TrackerItemDto trackerItemDto = (TrackerItemDto) dto;

					TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto(trackerItemDto);

					TrackerItemReferenceDataDto referenceData = new TrackerItemReferenceDataDto();
					referenceData.setAssociactionArtifact(assoc.getValue());

					referenceData.setAssocId(assoc.getValue().getId());
					referenceData.setReferrerItemId(item.getId());

					wrapper.setReferenceDataDto(referenceData);

					trackerItemDto = (TrackerItemDto)wrapper;

					writeRefItemLink(trackerItemDto, baseline, buf, idOnly, null);
				}
				else if (dto instanceof ArtifactDto) {
					writeArtifactLink(assoc.getValue(), (ArtifactDto)dto, item, baseline, buf, idOnly, 
							getText("association.typeId." + assoc.getValue().getName(),
								assoc.getValue().getName()));
				}
				else if (dto instanceof NamedDto) {
					writeNamedDtoLink((NamedDto) dto, buf, getText("association.typeId." + assoc.getValue().getName(), assoc.getValue().getName()));
				}
			}
		}

		if(urlAssocs != null && urlAssocs.size() > 0){
			// URL links continue the same comma list, so the first URL needs a separator only when
			// entity associations were written before it.
			boolean first = assocs == null || assocs.isEmpty();

			for(String url: urlAssocs){
				if (first) {
					first = false;
				} else {
					buf.append(", ");
				}

				if (!export) {
					buf.append("<a target=\"_blank\" href=\"");
					// The URL is escaped both in the href and in the link text.
					buf.append(StringEscapeUtils.escapeHtml(url));
					buf.append("\">");
					buf.append(StringEscapeUtils.escapeHtml(url));
					buf.append("</a>");
				}
			}
		}
	}

	public Date getSortStartDate() {
		return getItem().getStartDate();
	}
	
	public Object getStartDate() {
		// Null when the field is hidden; otherwise the formatted date.
		return isVisible(START_DATE_LABEL_ID) ? formatDate(getItem().getStartDate()) : null;
	}
	
	public Date getSortEndDate() {
		return getItem().getEndDate();
	}
	
	public Object getEndDate() {
		// Unlike the other date getters, a hidden field yields emptyString() rather than null.
		Object endValue = null;
		if (isVisible(END_DATE_LABEL_ID)) {
			final TrackerItemDto item = getItem();

			Date endDate = item.getEndDate();
			endValue = formatDate(endDate);
			// In HTML, a ! in a warningtext span marks an item that is neither resolved nor closed
			// and whose end date has already passed.
			if (!export && !TrackerItemDto.Flag.Resolved.check(item.getFlags()) && !TrackerItemDto.Flag.Closed.check(item.getFlags()) && endDate != null && endDate.before(new Date())) {
				endValue = endValue.toString() + "<SPAN CLASS=\"warningtext\">!</SPAN>";
			}
		}
		return (endValue == null) ? emptyString() : endValue;
	}

	public Date getSortClosedAt() {
		return getItem().getClosedAt();
	}

	public Object getClosedAt() {
		return isVisible(CLOSED_AT_LABEL_ID) ? formatDate(getItem().getClosedAt()) : null;
	}

	public Integer getSortStoryPoints() {
		return getItem().getStoryPoints();
	}
	
	public Object getStoryPoints() {
		// Export returns the Integer as it is; HTML formats it with integerFormat.
		if (isVisible(STORY_POINTS_LABEL_ID)) {
			final Integer storyPoints = getItem().getStoryPoints();
			if (export) {
				return storyPoints;
			}
			return (storyPoints != null) ? integerFormat.format(storyPoints) : emptyString();
		}
		return null;
	}

	/**
	 * Returned as a zero ratio when an estimate exists but no spent time has been recorded.
	 */
	private static final Double NULL_SPENT_HOURS = new Double(0.0);

	public Double getSortSpentEstimatedHours() {
		// Ratio of spent to estimated time: 3 hours spent of 4 estimated gives 0.75. Returns null
		// when there is no non-negative estimate, and zero when there is no spent value.
		TrackerItemDto item = getItem();

		Long estimated = item.getEstimatedMillis();
		if (estimated == null || estimated < 0L) {
			return null;
		}

		Long spent = item.getSpentMillis();
		if (spent == null) {
			return NULL_SPENT_HOURS;
		}

		double spent_estimated = spent.doubleValue() / estimated.doubleValue();

		// Both values being zero gives 0/0, which is NaN, and is reported as null.
		if (Double.isNaN(spent_estimated)) {
			return null;
		}

		return new Double(spent_estimated);
	}

	public String getSpentEstimatedHours() {
		// Formats the ratio as a percentage with three fraction digits, so 0.75 becomes 75.000% in
		// an English locale.
		if (isVisible(SPENT_ESTIMATED_ID)) {
			Double spentEstimatedHours = getSortSpentEstimatedHours();
			if (spentEstimatedHours == null) {
				return emptyString();
			}
			// A new percent formatter is created per call, for the decorator's locale.
			NumberFormat fmt = NumberFormat.getPercentInstance(locale);
			fmt.setMinimumFractionDigits(3);
			return fmt.format(spentEstimatedHours.doubleValue());
		}
		return null;
	}

	public Object getSpentMillis() {
		// The time recording link is offered only outside export.
		return getSpentMillis(!export);
	}

	public Object getSpentMillis(boolean timeRecording) {
		// Appends the time recording link after the duration when it is requested, the decorator
		// is not read-only, and the link is nonblank.
		if (isVisible(SPENT_H_LABEL_ID)) {
			final TrackerItemDto item = getItem();
			String spentEffort = formatDuration(item.getSpentMillis());
			String timeRecLink = timeRecording && !readOnly ? getTimeRecordingLink() : null;
			if (StringUtils.isNotBlank(timeRecLink)) {
				StringBuilder buf = new StringBuilder(timeRecLink.length() + spentEffort.length() + 2);
				buf.append(spentEffort).append(" ").append(timeRecLink);
				return buf.toString();
			}
			return spentEffort;
		}
		return null;
	}

	public Object getAccruedMillis() {
		// Null when the accrued field is hidden; otherwise the formatted duration.
		if (isVisible(TrackerItemFieldHandler.ACCRUED_H_LABEL_ID)) {
			final TrackerItemDto item = getItem();
			return formatDuration(item.getAccruedMillis());
		}
		return null;
	}

	public Object getEstimatedMillis() {
		if (isVisible(ESTIMATED_H_LABEL_ID)) {
			final TrackerItemDto item = getItem();
			return formatDuration(item.getEstimatedMillis());
		}
		return null;
	}

	public NamedDto getSortPriority() {
		return getItem().getNamedPriority();
	}
	
	public NamedDto getSortNamedPriority() {
		return getItem().getNamedPriority();
	}
	
	public String getPriority() {
		return getNamedPriority();
	}

	public String getNamedPriority() {
		// Null when the priority field is hidden. HTML escapes the translated name, and inside a
		// table, for a priority that DefaultPriorities knows, returns only the sprite icon, with
		// the name as its title.
		if (isVisible(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
			NamedDto priority = getItem().getNamedPriority();
			String prioName = null;

		 	if (priority != null && priority.getId() != null) {
				prioName = getPriorityName(priority);

				if (!export) {
					prioName = escapeString(prioName);
					// The icon is used only when a table model is present.
					if (tableModel != null) {
						String icon = getIconForPriority(priority, prioName);
						if (icon != null) {
							return icon;
						}
					}
				}
			}

			return StringUtils.defaultIfEmpty(prioName, emptyString());
		}
		return null;
	}

	private String getPriorityName(final NamedDto priority) {
		String prioName;
		prioName = priority.getName();
		prioName =  translateTrackerChoice(prioName);
		return prioName;
	}

	private String getIconForPriority(final NamedDto priority, final String prioName) {
		// Returns null for priorities that DefaultPriorities does not know, so callers fall back
		// to text.
		final DefaultPriorities dflt = DefaultPriorities.findById(priority.getId());

		if (dflt != null) {
			return "<img src='" + contextPath + "/images/space.gif' class='sprite-priority-" + dflt.getId() + "-gif' width='16' height='16' title='" + prioName + "' alt='" + prioName + "'/>";
		}

		return null;
	}

	/**
	 * Get the priority name with the icon.
	 *
	 * @return the priority name with the icon if possible
	 */

	public String getPriorityWithIcon() {
		// Returns the icon followed by the name. Unlike getNamedPriority it always keeps the text,
		// needs no table model and does not require a priority id. Null when the field is hidden
		// or no priority is set.
		if (isVisible(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
			NamedDto priority = getItem().getNamedPriority();

		 	if (priority != null) {
				String priorityName = escapeString(getPriorityName(priority));
				String icon = getIconForPriority(priority, priorityName);				
				return (icon != null ? "<span class=\"tableIcon\">" + icon + "</span>" : "") + priorityName;
			}
		}

		return null;	
	}

	public NamedDto getSortStatus() {
		return getItem().getStatus();
	}
	
	public String getStatus() {
		// Grouping items show a translated n/a, with a tooltip in HTML. Otherwise the status name
		// is translated, then styled by IssueStatusStyles or escaped. It gets the status
		// description as a title when one exists, and a suspected badge when the item appears in
		// the outgoing suspected links attribute.
		if (isVisible(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
			final TrackerItemDto item = getItem();
			if (item.isGroupingItem()) {
				String na = getText("issue.status.na.label", "n/a");
				if (!export) {
					StringBuilder buf = new StringBuilder(120);
					buf.append("<span class=\"subtext\" title=\"").append(escapeString(getText("issue.status.na.tooltip", "Not applicable for grouping items"))).append("\">");
					buf.append(na).append("</span>");
					na = buf.toString();
				}
				return na;
			}

			NamedDto status = item.getStatus();
			// A status without an id is treated as no status.
			String statusName = (status != null) && (status.getId() != null) ? status.getName() : null;

			if (StringUtils.isNotBlank(statusName)) {
				statusName =  translateTrackerChoice(statusName);
				if (!export) {
					// The style is looked up for the whole item, not only from the status name.
					IssueStatusStyles.Style style = issueStatusStyles.getStyle(item, false);
					if (style != null) {
						statusName = style.renderHtml(statusName);
					} else {
						statusName = escapeString(statusName);
					}

					// Only statuses that carry a description get the title wrapper.
					if (status instanceof DescribeableDto) {
						String description = StringUtils.trimToNull(((DescribeableDto)status).getDescription());
						if (description != null) {
							StringBuilder buf = new StringBuilder(description.length() + statusName.length() + 40);
							buf.append("<span title=\"").append(escapeString(description)).append("\">");
							buf.append(statusName).append("</span>");
							statusName = buf.toString();
						}
					}
				}
			}

			// The suspected badge is added after styling, so it also appears on an empty status
			// name.
			if (request != null && !export) {
				Map<Integer, Set<Integer>> suspectedLinks = (Map<Integer, Set<Integer>>) request.getAttribute(OUTGOING_SUSPECTED_LINKS_ATTRIBUTE);
				if (suspectedLinks != null && suspectedLinks.containsKey(item.getId())) {
					SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
					String title = messageResolver.getMessage("association.suspected.label");
					statusName += "<span class=\"suspected-small\" title=\"" + title + "\"></span>";
				}
			}

			return StringUtils.defaultIfEmpty(statusName, emptyString());
		}
		return null;
	}

	public String getTestRunResult() {
		// Same as getTestRunResultNoDefault, but returns emptyString() instead of null.
		String res = getTestRunResultNoDefault();
		if (res == null) {
			res = emptyString();
		}

		return res;
	}

	private String getTestRunResultNoDefault() {
		// Runs only when the resolution field is visible. It builds a TestRun for the item and
		// renders its result as a label on export, or as HTML otherwise.
		if (isVisible(TrackerItemFieldHandler.RESOLUTION_LABEL_ID)) {
			TrackerItemDto item = getItem();
			final TestRun run = new TestRun(item, this.user, applicationContext);
			final TestRun.TestRunResult result = run.getTestRunResult();

			if (result == null) {
				return null;
			}

			if (export) {
				return result.renderLabel(request);
			}

			String html = result.renderAsHtml(request);

			// A partly passed result gets the partial badge only when some test parameters were
			// skipped.
			if (TestRun.TestRunResult.PARTLY_PASSED.equals(result)) {
				boolean hasSkippedParameters = run.hasSkippedParameters(false);

				if (hasSkippedParameters) {
					String partial = TestRun.TestRunResult.getPartialBadge(request);

					html += partial;
				}
			}

			return html;
		}

		return null;
	}

	public String getTestRunResultOrStatus() {
		// Falls back to the status column when there is no test run result or the resolution field
		// is hidden.
		String res = getTestRunResultNoDefault();
		if (res == null) {
			res = getStatus();
		}

		return res;
	}

	public Date getSortSubmittedAt() {
		return getItem().getSubmittedAt();
	}
	
	public Object getSubmittedAt() {
		return isVisible(SUBMITTED_AT_LABEL_ID) ? formatDate(getSortSubmittedAt()) : null;
	}
	
	public Date getSortModifiedAt() {
		final TrackerItemDto item = getItem();
		// Items that were never modified sort by their submission time.
		return item.getModifiedAt() == null ? item.getSubmittedAt() : item.getModifiedAt();
	}
	
	public Object getModifiedAt() {
		return isVisible(MODIFIED_AT_LABEL_ID) ? formatDate(getSortModifiedAt()) : null;
	}

	public Object getSortTracker() {
		return getItem().getTracker();
	}
	
	public Object getTracker() {
		// Export gets the DTO. HTML gets a TrackerDecorator, whose toString is a link and which
		// can be compared for sorting.
		TrackerDto tracker = getItem().getTracker();
		if (export) {
			return tracker;
		}
		return new TrackerDecorator(tracker);
	}
	
	public String getSortTrackerName() {
		// Localized tracker name from TrackerManager.
		return trackerManager.getName(getTextLocale(), getItem().getTracker());
	}
	
	public String getTrackerName() {
		if (export) {
			return getSortTrackerName();
		}
		
		return new TrackerDecorator(getItem().getTracker()).toString();
	}

	public Object getSortProject() {
		return getItem().getProject();
	}
	
	public Object getProject() {
		// Export gets the DTO. HTML gets a ProjectDecorator that renders as a link and compares by
		// project.
		ProjectDto project = getItem().getProject();
		if (export) {
			return project;
		}
		return new ProjectDecorator(project);
	}
	
	public String getSortProjectName() {
		return getItem().getProject().getName();
	}
	
	public String getProjectName() {
		ProjectDto project = getItem().getProject();
		if (export) {
			return project.getName();
		}
		
		return new ProjectDecorator(project).toString();
	}

	public Date getSortAssignedAt() {
		return getItem().getAssignedAt();
	}
	
	public Object getAssignedAt() {
		return isVisible(ASSIGNED_AT_LABEL_ID) ? formatDate(getSortAssignedAt()) : null;
	}
	
	public List<? extends NamedDto> getSortAssignedTo() {
		return getItem().getAssignedTo();
	}

	public String getAssignedTo() {
		// Null when the assigned-to field is hidden; otherwise the rendered list of users.
		return convertCollectionToString(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, getItem().getAssignedTo());
	}
	
	public String getSortSubmitter() {
		final TrackerItemDto item = getItem();
		// A missing submitter sorts as empty text.
		return (item.getSubmitter() == null) ? "" : item.getSubmitter().getName();
	}

	public String getSubmitter() {
		return isVisible(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID) ? convertUserToString(getItem().getSubmitter()) : null;
	}

	public String getSortModifier() {
		final TrackerItemDto item = getItem();
		return (item.getModifier() == null) ? "" : item.getModifier().getName();
	}

	public String getModifier() {
		return isVisible(TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID) ? convertUserToString(getItem().getModifier()) : null;
	}

	public List<? extends NamedDto> getSortSupervisors() {
		return getItem().getSupervisors();
	}

	public String getSupervisors() {
		return convertCollectionToString(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, getItem().getSupervisors());
	}
	
	public List<? extends IdentifiableDto> getSortReferers() {
		return getItem().getReferers();
	}

	public String getReferers() {
		return convertCollectionToString(TrackerItemFieldHandler.REFERERS_LABEL_ID, getItem().getReferers());
	}
	
	// Predefined choice fields

	public Object getSortCategories() {
		// Sort variants return the raw field value and render variants the displayed text; both
		// return null when the field is hidden.
		return getFieldValue(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
	}

	public Object getCategories() {
		return getRenderValue(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
	}

	public Object getSortSeverities() {
		return getFieldValue(TrackerItemFieldHandler.SEVERITY_LABEL_ID);
	}

	public Object getSeverities() {
		return getRenderValue(TrackerItemFieldHandler.SEVERITY_LABEL_ID);
	}

	public Object getSortResolutions() {
		return getFieldValue(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
	}

	public Object getResolutions() {
		// Test run trackers show the test run result in place of the resolution choice.
		final TrackerDto tracker = getItem().getTracker();
		if (tracker.isTestRun()) {
			return getTestRunResult();
		}
		return getRenderValue(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
	}

	public Object getSortPlatforms() {
		return getFieldValue(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
	}

	public Object getPlatforms() {
		return getRenderValue(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
	}

	public Object getSortSubjects() {
		return getFieldValue(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
	}

	public Object getSubjects() {
		return getRenderValue(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
	}

	public Object getSortTeams() {
		return getFieldValue(TrackerItemFieldHandler.TEAM_LABEL_ID);
	}

	public Object getTeams() {
		return getRenderValue(TrackerItemFieldHandler.TEAM_LABEL_ID);
	}

	public Object getSortVersions() {
		return getFieldValue(TrackerItemFieldHandler.VERSION_LABEL_ID);
	}

	public Object getVersions() {
		return getRenderValue(TrackerItemFieldHandler.VERSION_LABEL_ID);
	}

	@Deprecated
	public Object getSortMilestones() {
		return getFieldValue(TrackerItemFieldHandler.MILESTONES_LABEL_ID);
	}

	@Deprecated
	public Object getMilestones() {
		return getRenderValue(TrackerItemFieldHandler.MILESTONES_LABEL_ID);
	}
	
	public List<TrackerItemAttachmentGroup> getAttachments() {
		return getAttachments(true);
	}
	
	public List<TrackerItemAttachmentGroup> getAttachmentsReverseOrder() {
		return getAttachments(false);
	}
	
	public List<TrackerItemAttachmentGroup> getAttachments(boolean ascending) {
		// Attachment groups of the current revision, ordered ascending or descending, built with
		// the text locale.
		return TrackerItemManager.getAttachments(getItemRevision(), getTextLocale(), ascending);
	}

	public String getVisibility(TrackerItemAttachmentRevision attachment) {
		// Lists who may access the attachment: translated role names, and the labels of user
		// reference fields, taken from entries that grant access level 1. Roles Developer and
		// Tester give "Developer, Tester" after translation. Returns null when there are no
		// entries or none qualifies.
		String result = null;
		if (attachment != null) {
			List<AccessPermissionDto> permissions = resolver.getEntityCache().getAclCache().getObjectAccessPermissions(attachment.getId(), attachment.getTrackerItem().getId());
			if (permissions != null && permissions.size() > 0) {
				List<String> grantees = new ArrayList<String>(permissions.size());
				for (AccessPermissionDto permission : permissions) {
					// Entries naming neither a known role nor a user reference field contribute
					// nothing.
					if (permission != null && permission.hasAccess(1)) {
						if (permission.getRoleId() != null) {
							RoleDto role = resolver.getEntityCache().getRole(permission.getRoleId());
							if (role != null) {
								grantees.add(getRoleNameTranslated(role));
							}
						} else if (permission.getFieldId() != null) {
							TrackerLayoutDto layout = resolver.getItemLayout(attachment.getTrackerItem());
							TrackerLayoutLabelDto field = layout.getField(permission.getFieldId());
							if (field != null && field.isUserReferenceField()) {
								grantees.add(getText("tracker.field." + field.getLabel() + ".label", field.getLabel()));
							}
						}
					}
				}
				
				if (grantees.size() > 0) {
					result = StringUtils.join(grantees, ", ");
				}
			}
		}
		
		return result;
	}
	
	public String getRoleNameTranslated(RoleDto role) {
		return getText("role." + role.getName() + ".label", role.getName());
	}
	
	public Object getSortChoiceList(int idx) { // NOTE: The decoration is not localized
		// getChoiceFieldId returns -1 for an index without a choice field, and that yields null.
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		return fieldId != -1 ? getFieldValue(fieldId) : null;
	}
	
	public Object getChoiceList(int idx) {
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		return fieldId != -1 ? getRenderValue(fieldId) : null;
	}
	
	public Object getSortCustomField(int idx) {
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return fieldId != -1 ? getFieldValue(fieldId) : null;
	}

	public Object getCustomField(int idx) {
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return fieldId != -1 ? getRenderValue(fieldId) : null;
	}

	public Object getFieldValue(Integer fieldId) {
		return getFieldValue(getField(fieldId));
	}
	
	public Object getFieldValue(TrackerLayoutLabelDto field) {
		return isVisible(field) ? field.getValue(getItem()) : null;
	}
	
	public Object getRenderValue(Integer fieldId) {
		return getRenderValue(getField(fieldId));
	}

	/**
	 * Render the given decoded field value according to the given field.
	 *
	 * @param field the field
	 * @param encoded the string encoded field value
	 * @param allowMultipleValues if the decoded value is a single value or a collection of values
	 * @return the rendered value
	 */
	public String renderEncodedValue(TrackerLayoutLabelDto field, String encoded, boolean allowMultipleValues) {
		// Turns a stored field string into display text. For input type 3, whose code is marked as
		// a date choice field, a string that matches a DateChoice definition is shown as its
		// translated label. Other values are decoded through the resolver and rendered as a list,
		// or through renderFieldValue.
		if (field == null || encoded == null) {
			return emptyString();
		}

		// Check if this is date choice field
		if (field.getInputType() == 3) {
			// A date string that matches no DateChoice falls through to normal decoding.
			DateChoice option = DateChoice.findDefinition(encoded);
			if (option != null) {
				return getText("date.choice." + option.getId() + ".label", option.getLabel());
			}
		}

		// Check if we can render the single or multiple values
		Object value = resolver.decodeFieldValue(field, encoded, allowMultipleValues);
		if (value instanceof Collection) {
			return convertCollectionToString((Collection<?>)value);
		} else if (value instanceof NamedDto) {
			return convertCollectionToString(Collections.singletonList(value));
		}

		return renderFieldValue(field, value); 
	}

	/**
	 * Create the default decoded object according to the given field.
	 *
	 * @param field the field
	 * @return the default value
	 */
	public Object getDefaultValue(TrackerLayoutLabelDto field) {
		if (field == null || field.getDefaultValue() == null){
			// Returns emptyString() for fields without a default; otherwise the default is decoded
			// as a single value and rendered.
			return emptyString();
		}

		return renderEncodedValue(field, field.getDefaultValue(), false); 
	}

	public Object getRenderValue(final TrackerLayoutLabelDto field) {
		return getRenderValue(field, false);
	}

	public Object getRenderValue(TrackerLayoutLabelDto field, boolean ignoreTruncateTable) {
		// a column of several trackers (no tracker of its own) stands for the field of that id in the item's tracker
		if (field != null && field.getTrackerId() == null && getField(field.getId()) != null) {
			field = getField(field.getId());
		}
		// Hidden fields yield null before any rendering.
		if (!isVisible(field)) {
			return null;
		}
		// Table fields render as a full HTML table, collections and single named values as lists,
		// and any other value through getCustomValue.
		if (field.isTable()) {
			return getTable(field, ignoreTruncateTable);
		} else {
			final Object value = getFieldValue(field);
			if (value instanceof Collection) {
				return convertCollectionToString(field, (Collection<?>)value);
			} else if (value instanceof NamedDto) {
				return convertCollectionToString(field, Collections.singletonList(value));
			} else {
				return getCustomValue(field, value);
			}
		}
	}
	
	protected Object getCustomValue(TrackerLayoutLabelDto fld, Object value) {	
		// Hook for subclasses: export keeps the raw value, and HTML formats it.
		return export ? value : renderFieldValue(fld, value);
	}
		
	/**
	 * Formats the specified {@link Date} or {@link Number} object.
	 *
	 * @param fld the field
	 * @param value the value
	 * @return the formatted value
	 */
	public String renderFieldValue(TrackerLayoutLabelDto fld, Object value) {
		// Checks run in order: dates, booleans, numbers, country or language fields, input types
		// 10 and 14 rendered as wiki markup, colors, then plain text. Values past the number check
		// need a non-null field. Plain text is masked as ****** when the item manager flags it as
		// sensitive, then escaped.
		String result = emptyString();
		if (value != null) {
			if (value instanceof Date) {
				result = (String) formatDate((Date) value);
			} else if (value instanceof Boolean) {
				// Boolean text is translated through boolean.true.label or boolean.false.label,
				// falling back to the plain word.
				result = getText("boolean." + value.toString() + ".label", value.toString());
			} else if (value instanceof Number) {
				result = renderNumericFieldValue(fld, (Number)value);
			} else if (fld.isCountryField() || fld.isLanguageField()) {
				final String buf = renderCountryOrLanguageField(fld, value);
				result = escapeString(buf);
			} else if (fld.getInputType() == 10 || fld.getInputType() == 14) {
				result = value.toString();
				if (StringUtils.isNotBlank(result)) {
					final TrackerItemDto item = getItem();
					result = WikiMarkupProcessor.getInstance().transformToHtml(request, StringUtils.trim(result),
							"W",
							false, false, item.getProject(), item, user, getTextLocale());
				}
				result = StringUtils.defaultIfEmpty(result, emptyString());	
			} else if (fld.isColorField()) {
				result = renderColorFieldValue((String)value);
			} else {
				result = value.toString();
				
				// Check if we need to hide sensitive field value
				if (itemManager.isSensitiveTransientFieldValue(getTextLocale(), fld, result)) {
					// The mask is applied before escaping, so the masked text is escaped like any
					// other.
					result = "******";
				} 
				
				// Both branches escape; only multi-line text is converted further, so a\r\nb
				// becomes a<br/>b.
				if (result.indexOf('\r') == -1 && result.indexOf("\n") == -1) {
					result = escapeString(result);
				} else {
					result = escapeString(result);
					result = result.replaceAll("\r\n|\n", "<br/>");
				}				
			}
		}
		return result;
	}

	public String renderCountryOrLanguageField(final TrackerLayoutLabelDto fld, final Object value) {
		// Splits the comma-separated codes, skips blank tokens, and joins the resolved names with
		// ", ". An input such as de, ,fr yields two names.
		if (value == null) {
			return "";
		}
		
		final StringBuilder buf = new StringBuilder(80);
		StringTokenizer parser = new StringTokenizer(value.toString(), ",");
		while (parser.hasMoreTokens()) {
			String token = StringUtils.trimToNull(parser.nextToken());
			if (token != null) {
				if (fld.isLanguageField()) {
					token = userManager.getLanguageName(token, getTextLocale());
				} else {
					token = userManager.getCountryName(token, getTextLocale());
				}
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(token);
			}
		}
		
		return buf.toString();
	}
	
	private String renderColorFieldValue(String value) {
		// Writes a swatch span with the value as its background color, followed by the value as
		// text; the value is escaped in both places.
		StringBuilder builder = new StringBuilder();
		builder.append("<span class=\"colorField\" style=\"background-color:");
		builder.append(StringEscapeUtils.escapeHtml(value));
		builder.append(";\">");
		builder.append("</span>");
		builder.append("<span>");
		builder.append(StringEscapeUtils.escapeHtml(value));
		builder.append("</span>");
		return builder.toString();
	}

	public String getReferences(TrackerLayoutLabelDto fld) {
		// Returns null when the field is hidden. A single value is wrapped in a one-element list,
		// and a null value then renders as empty because the joiner skips nulls.
		if (isVisible(fld)) {
			Object refs = fld.getValue(getItem());
			Collection<?> references = (refs instanceof Collection) ? (Collection<?>)refs : Collections.singletonList(refs);	
			return convertCollectionToString(fld, references);
		}
		return null;
	}
	
	protected String convertCollectionToString(Integer fieldId, Collection<?> choices) {
		// Null when the field is hidden in this row's layout.
		TrackerLayoutLabelDto field = getField(fieldId);
		return isVisible(field) ? convertCollectionToString(field, choices) : null; 
	}
	
	protected String convertCollectionToString(TrackerLayoutLabelDto field, Collection<?> choices) {
		// A field may name a cascade child through its cascade attribute. When that child is
		// marked hidden, its rendered value is appended, so parent A with child B shows "A - B".
		// Nothing is appended for an empty child value.
		String result = convertCollectionToString(choices);
		if (field != null && result != null && !StringUtils.equals(result, emptyString())) {
			TrackerLayoutLabelDto cascade = getField(field.getInteger("cascade"));
			if (cascade != null && Boolean.TRUE.equals(cascade.getHidden())) {
				Object childValue = getRenderValue(cascade);
				if (childValue != null && !StringUtils.equals(childValue.toString(), emptyString())) {
					result += " - " + childValue;
				}
			}
		}
		return result;
	}
	
	protected String convertCollectionToString(Collection<?> choices) {
		// Joins non-null elements with a plain comma on export, or with a comma-separator span in
		// HTML. Types are tested in order: users, referables, field definitions, then other named
		// objects; anything else is appended through its toString. Returns emptyString() when
		// nothing was written.
		String value = emptyString();
		if (choices != null && !choices.isEmpty()) {
			StringBuilder buf = new StringBuilder(choices.size() * 80);
			for (Iterator<?> it = choices.iterator(); it.hasNext();) {
				Object choice = it.next();
				if (choice != null) {
					if (buf.length() != 0) {
						// The separator goes before every element except the first one actually
						// written.
						if (export) {
							buf.append(",");
						} else {
							buf.append("<span class='comma-separator'>,</span> ");
						}
					}
					if (choice instanceof UserDto) {
						choice = convertUserToString((UserDto)choice);
					} else if (choice instanceof ReferableDto) {
						ReferableDto ref = (ReferableDto)choice;

						if (export) {
							choice = exportReferable(ref);
						} else {
							// In HTML, references come from EntityReferenceManager as links built
							// for the current user.
							choice = referenceManager.getReference(request, contextPath, getTextLocale(), ref, true, user);
						}
					} else if (choice instanceof TrackerLayoutLabelDto) {
						TrackerLayoutLabelDto fld = (TrackerLayoutLabelDto)choice;
						String name = fld.getLabel();
						if (name != null) {
							name = getText("tracker.field." + name + ".label", name);
						}
						if (export) {
							choice = name;
						} else {
							choice = escapeString(name);
						}
					} else if (choice instanceof NamedDto) {
						NamedDto named = (NamedDto)choice;

						if (export) {
							choice = exportNamedDto(named);
						} else {
							String name = named.getName();
							if (name != null) {
								name = translateTrackerChoice(name);
							}
							choice = escapeString(name);

							if (named instanceof DescribeableDto) {
								String description = StringUtils.trimToNull(((DescribeableDto)named).getDescription());
								if (description != null) {
									StringBuilder buf2 = new StringBuilder(description.length() + ((String)choice).length() + 40);
									buf2.append("<span title=\"").append(escapeString(description)).append("\">");
									buf2.append(choice).append("</span>");
									choice = buf2.toString();
								}
							}
						}
					}
					buf.append(choice);
				}
			}
			if (buf.length() > 0) {
				value = buf.toString();
			}
		}
		return value;
	
	}

	protected String exportNamedDto(NamedDto named) {
		// The export text of a choice is its translated name.
		String name = named.getName();
		if (name != null) {
			name = translateTrackerChoice(name);
		}

		return name;
	}

	/**
	 * Translates the specified choice name.
	 *
	 * @param name choice name to translate
	 * @return the tranlated choice name
	 */
	public String translateTrackerChoice(String name)
	{
		// Looks up tracker.choice.<name>.label, falling back to the name itself; null stays null.
		return (name == null) ? null : getText("tracker.choice." + name + ".label", name);
	}

	/**
	 * Creates an exportable object.
	 *
	 * @param ref object to export
	 * @return exported object
	 */
	protected Object exportReferable(ReferableDto ref) {
		// Tracker items are written as their key and id in brackets, and other referables by their
		// interwiki link. Then " - " and the name, abbreviated to 80 characters, are added. Roles
		// and trackers use their translated names.
		String name = ref.getShortDescription();
		if (ref instanceof RoleDto) {
			name = getRoleNameTranslated((RoleDto)ref);
		} else if (ref instanceof TrackerDto) {
			name = trackerManager.getName(getTextLocale(), (TrackerDto)ref);
		}

		StringBuilder buf2 = new StringBuilder(128);
		if (ref instanceof TrackerItemDto) {
			buf2.append("[").append(((TrackerItemDto)ref).getKeyAndId()).append("]");
		} else {
			buf2.append(ref.getInterwikiLink());
		}
		if (StringUtils.isNotBlank(name)) {
			buf2.append(" - ").append(StringUtils.abbreviate(name, 80));
		}

		return buf2.toString();
	}
	
	protected String convertUserToString(UserDto usr) {
		// Returns emptyString() for null. Export uses the alias name, and HTML a user reference
		// from UserManager.
		if (usr == null) {
			return emptyString();
		}

		// Id -1 shows the translated "Current user" label instead of a user reference.
		if (usr.getId() != null && usr.getId().intValue() == -1) {
			return getText("project.members.choose.current","Current user");
		}
		
		if (export) {
			return convertUserToStringForExport(usr);
		}
		
		return userManager.getReference(request, usr);
	}

	/**
	 * Returns the String presentation of an user for exports.
	 *
	 * @param usr the user to convert
	 * @return the alias name of the user
	 */
	protected String convertUserToStringForExport(UserDto usr) {
		return userManager.getAliasName(usr);
	}
	
	private String escapeString(String str) {
		// Blank or whitespace-only text becomes emptyString(); any other text is HTML-escaped.
		return StringUtils.isBlank(str) ? emptyString() : StringEscapeUtils.escapeHtml(str);
	}

	/**
	 * Returns the current table row wrapped item.
	 *
	 * @return TrackerItemDto the current item.
	 */
	protected TrackerItemDto getItem() {
		// The row object must be a tracker item or a ReferenceDto around one; a reference is
		// unwrapped to its DTO before the cast.
		Object item = getCurrentRowObject();
		if (item instanceof ReferenceDto<?>) {
			item = ((ReferenceDto<?>)item).getDto();
		}
        return (TrackerItemDto) item;
	}

	/**
	 * Returns the current table row wrapped item revision.
	 * @return TrackerItemRevisionDto the current item revision.
	 */
	protected TrackerItemRevisionDto getItemRevision() {
		// Plain items are wrapped in a revision without a baseline, so callers can always ask for
		// the baseline and get null for live items.
		Object item = getCurrentRowObject();
		if (item instanceof TrackerItemRevisionDto) {
			return (TrackerItemRevisionDto)item;
		}
        return new TrackerItemRevisionDto((TrackerItemDto)item, null, null);
	}

	/**
	 * Return the layout defined for the item's tracker.
	 *
	 * @param item the item
	 * @return the tracker layout
	 */
	public TrackerLayoutDto getLayout(TrackerItemDto item) {
		// Delegates to the resolver for this item's layout, without using the row cache.
		return resolver.getItemLayout(item);
	}
	
	/**
	 * Return the layout defined for the item's tracker, filtered by the given permission.
	 *
	 * @param item the item
	 * @param permission the required field permission
	 * @return the tracker layout
	 */
	public TrackerLayoutDto getLayout(TrackerItemDto item, int permission) {
		// The resolver filters the item's layout down to fields for which the given permission
		// holds.
		return resolver.filterFields(getLayout(item), item, permission);
	}
	
	/**
	 * Get the layout defined for the current item's tracker.
	 *
	 * @return layout
	 */
	public TrackerLayoutDto getLayout() {
		// Reloads only when the row id differs from the cached one, so all getters of a row share
		// one layout lookup.
		final TrackerItemDto item = getItem();

		if (rowLayout == null || IdentifiableDto.compareInteger(rowId, item.getId()) != 0) {
			rowId = item.getId();
			rowLayout = getLayout(item);
		}

		return rowLayout;
	}

	/**
	 * Returns the tracker field definition (in the current layout) with the specified identifier.
	 *
	 * @param fieldId field identifier to get
	 * @return tracker field definition
	 */
	public TrackerLayoutLabelDto getField(Integer fieldId) {
		// A null id gives null. The row layout is searched first, and specialFields supplies the
		// project and referer columns when the layout lacks them.
		if (fieldId != null) {
			final TrackerLayoutDto layout = getLayout();
			
			final TrackerLayoutLabelDto field = (layout != null) ? layout.getField(fieldId) : null;
			return field != null ? field : specialFields.get(fieldId);
		}
		
		return null;
	}

	public TrackerLayoutLabelDto getField(String property) {
		// The property name is translated into a label id, which is then looked up like any field
		// id.
		return getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property));
	}
	
	public boolean isVisible(Integer fieldId) {
		return isVisible(getField(fieldId));
	}
	
	public boolean isStatusVisible() {
		return isVisible(getField(STATUS_LABEL_ID));
	}

	public boolean isEditableByUser() {
		// The item is editable with the permission to edit others' items, or with the plain edit
		// permission on the user's own item; && binds before ||.
		if (getItem() == null) {
			return false;
		}
		int access = resolver.getUserItemAccess(user, getItem());
		boolean editable = TrackerPermission.issue_edit_not_own.check(access) ||
		                   TrackerPermission.issue_edit.check(access) && resolver.isUserItem(user, getItem());
		return editable;
	}

	public boolean isNameVisible() {
		// These four use the resolver's readability check on the item, not the layout-based access
		// check of isVisible.
		return isFieldVisible(getItem(), NAME_LABEL_ID);
	}

	public boolean isDescriptionVisible() {
		return isFieldVisible(getItem(), DESCRIPTION_LABEL_ID);
	}

	public boolean isModifiedByVisible() {
		return isFieldVisible(getItem(), MODIFIED_BY_LABEL_ID);
	}

	public boolean isModifiedAtVisible() {
		return isFieldVisible(getItem(), MODIFIED_AT_LABEL_ID);
	}

	/**
	 * Checks the given field is visible or not.
	 *
	 * @param field the field to check
	 * @return <code>true</code> if the field is visible
	 */
	public boolean isVisible(TrackerLayoutLabelDto field) {
		// Access level 1 is the visibility check; isEditable uses level 2 on the same layout.
		return resolver.hasAccess(getItem(), getLayout(), field, 1);
	}

	public boolean isListable(Integer fieldId) {
		return isListable(getField(fieldId));
	}
	
	public boolean isListable(TrackerLayoutLabelDto field) {
		// A null listable flag counts as listable; only an explicit FALSE hides the column.
		return field != null && !Boolean.FALSE.equals(field.getListable()) && isVisible(field);
	}
	
	public boolean isFieldEditable(Integer fieldId) {
		return isEditable(fieldId);
	}
	
	public boolean isEditable(Integer fieldId) {
		return isEditable(getField(fieldId));
	}
	
	/**
	 * Checks the given field is editable or not.
	 *
	 * @param field the field to check
	 * @return <code>true</code> if the field is editable
	 */
	public boolean isEditable(TrackerLayoutLabelDto field) {
		return resolver.hasAccess(getItem(), getLayout(), field, 2);
	}

	/**
	 * Returns the dependency hierarchy for the specified item.
	 *
	 * @param item the item
	 * @return the dependency hierarchy
	 */
	public DependsOnHierarchy getFieldDependencies(TrackerItemDto item) {
		// Hierarchies are cached per tracker id and built from the tracker's basic layout. On
		// first use a new cache map is created and the lookup is skipped.
		DependsOnHierarchy result = null;
		if (item != null && item.getTracker() != null) {
			if (dependencyHierarchies == null) {
				dependencyHierarchies = new HashMap<Integer, DependsOnHierarchy>();
			} else {
				result = dependencyHierarchies.get(item.getTracker().getId()); // Get the hierarchy associated with the tracker layout
			}
			if (result == null) {
				dependencyHierarchies.put(item.getTracker().getId(), result = new DependsOnHierarchy(resolver.getBasicLayout(item.getTracker().getId())));
			}
		}

		return result;
	}

	/**
	 * Returns the dependency hierarchy for the current item.
	 *
	 * @return the dependency hierarchy
	 */
	public DependsOnHierarchy getFieldDependencies() {
		return getFieldDependencies(getItem());
	}

	/**
	 * Find the specified node in the item's field dependency hierarchy.
	 *
	 * @param item the item
	 * @param fieldId the field identifier to find
	 * @return the dependency node
	 */
	public NodeHierarchy.Node getDependencyNode(TrackerItemDto item, Integer fieldId) {
		// Returns null when the item or its tracker is missing, since no hierarchy exists then.
		DependsOnHierarchy hierarchy = getFieldDependencies(item);
		NodeHierarchy.Node node = (hierarchy != null) ? hierarchy.getNode(fieldId) : null;
		return node;
	}

	/**
	 * Find the specified node in the current item's field dependency hierarchy.
	 *
	 * @param fieldId the field identifier to find
	 * @return the dependency node 
	 */
	public NodeHierarchy.Node getDependencyNode(Integer fieldId) {
		return getDependencyNode(getItem(), fieldId);
	}

	/**
	 * Util class for a locale-aware number string generation and comparison.
	 *
	 */
	public class LocaleNumber implements Comparable {
		/** Value */
		private Number value = null;

		/** Format */
		private NumberFormat format = null;

		/** String representation if value is null */
		private String nullValue = null;

		/**
		 * Constructor.
		 *
		 * @param value the numeric value
		 * @param format the number format
		 * @param nullValue string representation if value is null
		 */
		public LocaleNumber(Number value, NumberFormat format, String nullValue) {
			// The format is only used by toString, and only for a non-null value.
			this.value = value;
			this.format = format;
			this.nullValue = nullValue;
		}

		/**
		 * Returns the numeric value. 
		 *
		 * @return the value
		 */
		public Number getValue() {
			return this.value;
		}

		/**
		 * Compares two {@link LocaleNumber} objects (used for sort).
		 *
		 * @return the comparison result
		 */
		@Override
		public int compareTo(Object obj) {
			// Null values sort first, and other values compare as doubles, so Integer 3 and Double
			// 3.0 are equal. A null argument sorts before this one.
			if (obj == null) {
				return 1;
			}
			LocaleNumber cv = (LocaleNumber)obj;
			
			// Reference equality covers both values being null as well as the same Number
			// instance.
			if (this.value == cv.getValue()) {
				return 0;
			} else if (this.value == null) {
				return -1;
			} else if (cv.getValue() == null) {
				return 1;
			} else {
				Double d1 = new Double(this.value.doubleValue());
				Double d2 = new Double(cv.getValue().doubleValue());
				return d1.compareTo(d2);
			}
		}
		
		/**
		 * Returns the numeric string representation of the value.
		 * @return the string representation of the value
		 */
		@Override
		public String toString() {
			// A null value prints the placeholder the caller supplied.
			if (value == null) {
				return nullValue;
			}
			return format.format(this.value);
		}
	}

	public void writeRefItemLink(TrackerItemDto item, Baseline baseline, final StringBuilder out, boolean idOnly, String refType) {
		// Short form without an incoming wrapper and without extended content.
		writeRefItemLink(item, null, baseline, out, idOnly, false, refType);
	}
	
	public void writeRefItemLink(TrackerItemDto item, TrackerItemReferenceWrapperDto incomingWrapper, Baseline baseline, final StringBuilder out, boolean idOnly, boolean extendedContent, String refType) {
		// Writes an anchor to the item, or to its revision in the given baseline. Extended content
		// adds the type icon, then the bracketed key and id, a non-breaking space and the short
		// description. With idOnly, only the id is shown. The tooltip lists the reference type,
		// then the name or a not-readable placeholder, then status and submitter with date, each
		// only when that field is readable.
		if (item != null && item.getId() != null && out != null) {
			final ReferableDto ref = (baseline == null) ? item : new TrackerItemRevisionDto(
					item, baseline.getItemRevision(item.getId()), baseline);
			if (extendedContent) {
				out.append(dtoFieldRenderers.renderIcon(item, contextPath));
			}
			out.append("<a ");
			if (item.isClosed()) {
				out.append("class=\"closedItem\" ");
			}
			String baselineUrlPart = "";
			// Reference wrappers carrying a revision link to that version through a version query
			// parameter.
			if (item instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) item;
				Integer version = wrapper.getReferenceDataDto().getRevision();
				if (version != null) {
					baselineUrlPart = "?version=" + version.toString();
				}
			}
			out.append("href=\"").append(contextPath).append(ref.getUrlLink() + baselineUrlPart).append("\"");
			// even if the name is blank, we provide some information about the item
			final StringBuilder titleBuf = new StringBuilder();
			if (StringUtils.isNotBlank(refType)) {
				titleBuf.append(refType).append(": ");
			}
			// A blank name still yields a "[No Summary]" tooltip, so the link is never left
			// without a title.
			if (StringUtils.isNotBlank(item.getName())) {
				// show name only if the name field is readable
				titleBuf.append(
						isFieldVisible(item, NAME_LABEL_ID.intValue())
						? item.getName()
						: getText("tracker.view.layout.document.summary.not.readable", "[Summary not readable]")
				);
			} else {
				titleBuf.append(getText("tracker.view.layout.document.no.summary", "[No Summary]"));
			}
			// if the status is visible, include it
			if (isFieldVisible(item, STATUS_LABEL_ID) && item.getStatus() != null && StringUtils.isNotBlank(item.getStatus().getName())) {
				titleBuf.append("; ")
					.append(getText("issue.status.label", "Status"))
					.append(": ")
					.append(translateTrackerChoice(item.getStatus().getName()));
			}
			// if created by is visible, include it
			if (isFieldVisible(item, SUBMITTED_BY_LABEL_ID) && item.getSubmitter() != null && StringUtils.isNotBlank(item.getSubmitter().getName())) {
				titleBuf.append("; ")
					.append(getText("issue.submitter.label", "Submitted by"))
					.append(": ")
					.append(item.getSubmitter().getName());
				if (isFieldVisible(item, SUBMITTED_AT_LABEL_ID) && item.getSubmittedAt() != null) {
					titleBuf.append(" ").append(formatDate(item.getSubmittedAt()));
				}
			}
			// The tooltip is built as plain text and escaped once, here.
			out.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			out.append("\">");
			if (idOnly) {
				out.append(item.getId());
			} else {
				TrackerItemDto loaded = item;
				// When a key-and-id template is configured, a branch item without a loaded master
				// is reloaded from EntityCache before its key and id are rendered.
				if (Config.getItemKeyAndIdTemplate() != null && item.isBranchItem() && item.getBranchMasterItem() == null) {
					loaded = EntityCache.getInstance(user).getTrackerItem(item);
				}
				String escapedKeyAndId = escapeString(KeyAndIdUtils.renderKeyAndId(loaded));
                if (extendedContent) {
                	out.append("[");
	                out.append(escapedKeyAndId);
	                out.append("]");
	                out.append("&nbsp;");
	                out.append(escapeString(item.getShortDescription()));
				} else {
					out.append(escapedKeyAndId);
				}
            }
			out.append("</a>");
			// Reference setting badges come from the item when it is itself a wrapper, otherwise
			// from the separately passed wrapper.
			if (item instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) item;
				out.append(referenceSettingManager.renderReferenceSettingBadges(wrapper, request));
			} else if (incomingWrapper != null) {
				// workaround for relation table - that will have 'item' = an revision
				out.append(referenceSettingManager.renderReferenceSettingBadges(incomingWrapper, request));
			}
		}
	}

	/**
	 * Constructs a simple artifact link. Implemented based on the similar {@code TrackerSimpleLayoutDecorator.writeRefItemLink}.
	 *
	 * @param assocArtifact the association ({@link ArtifactDto}) info
	 * @param item a referalbe ({@link ArtifactDto}) element, not null
	 * @param trackerItem ({@link TrackerItemDto}) from which the association comes from
	 * @param baseline (if any) baseline version to point to
	 * @param out {@link StringBuilder}
	 * @param idOnly render only the artifact ID as link text
	 * @param refType (if not blank) will be displayed in the link's tooltip
	 */
	public void writeArtifactLink(final ArtifactDto assocArtifact,
								  final ArtifactDto item,
							      final TrackerItemDto trackerItem,
								  final Baseline baseline,
								  final StringBuilder out,
								  final boolean idOnly,
								  final String refType) {
		// A tooltip is written only when the artifact has a name. The link text is the id, or the
		// interwiki link with brackets removed and colons turned into hyphens, so a value such as
		// [DOC:5] becomes DOC-5. A suspect badge follows the link.
		if (item != null && item.getId() != null && out != null) {
			final ReferableDto ref = (baseline == null) ? item : new ArtifactRevision(item, baseline.getItemRevision(item.getId()), baseline);
			out.append("<a ");
			out.append("href=\"").append(contextPath).append(ref.getUrlLink()).append("\"");

			if (StringUtils.isNotBlank(item.getName())) {
				final StringBuilder titleBuf = new StringBuilder(StringUtils.length(refType) + item.getName().length() + 80);

				if (StringUtils.isNotBlank(refType)) {
					titleBuf.append(refType).append(": ");
				}

				titleBuf.append(item.getName());

				if (item.getStatus() != null && StringUtils.isNotBlank(item.getStatus().getName())) {
					titleBuf.append("; ")
							.append(getText("issue.status.label", "Status"))
							.append(": ")
							.append(translateTrackerChoice(item.getStatus().getName()));
				}


				if (item.getOwner() != null && StringUtils.isNotBlank(item.getOwner().getName())) {
					titleBuf.append("; ")
							.append(getText("document.createdBy.label", "Created by"))
							.append(": ")
							.append(item.getOwner().getName());

					if (item.getCreatedAt() != null) {
						titleBuf.append(" ").append(formatDate(item.getCreatedAt()));
					}
				}

				out.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			}

			out.append("\">");

			if (idOnly) {
				out.append(item.getId());
			} else {
				// [DOCUMENT]100001 - Linked
				String interwikiLink = item.getInterwikiLink();
				interwikiLink = StringUtils.replace(interwikiLink, "[", "");
				interwikiLink = StringUtils.replace(interwikiLink, "]", "");
				interwikiLink = StringUtils.replace(interwikiLink, ":", "-");

				out.append(escapeString(interwikiLink));
			}

			out.append("</a>");

			// The badge depends on the association record, not on the artifact itself.
			out.append(renderArtifactSuspectBadge(assocArtifact, item, trackerItem, baseline));
		}
	}

	private String renderArtifactSuspectBadge(ArtifactDto assocArtifact, ArtifactDto item, TrackerItemDto trackerItem, Baseline baseline) {
		// Builds the suspected-link badge for an artifact association; the result is empty unless
		// the association propagates suspicion or is reversed.
		String result = "";

		ArtifactStatusDto artifactStatus = assocArtifact.getStatus();
		// The association status id is read as the flag value that the Flag checks test; a missing
		// status counts as no flags.
		int flag = (artifactStatus == null || artifactStatus.getId() == null) ? 0 : artifactStatus.getId();
		boolean isPropagateSuspect = AssociationDto.Flag.PropagateSuspect.check(flag);
		boolean isReverseSuspect = AssociationDto.Flag.Reverse.check(flag);

		if (isPropagateSuspect || isReverseSuspect) {
			boolean isSuspected = AssociationDto.Flag.Suspected.check(flag);
			// A badge can be cleared only outside baselines, and only while it is suspected.
			// Unsuspected badges get the inactive class instead, and their data-name stays empty.
			boolean clearable = baseline == null;

			String extraClasses = !isSuspected ? " inactiveSuspectedLinkBadge" : ((clearable) ? " clearable" : "");
			String dataName = isSuspected ? "data-name=\"suspect-" + trackerItem.getId() + "-" + item.getId() + "\"" : "";

			result += "<span " + dataName + " data-association-id=\"" + assocArtifact.getId() + "\" class=\"suspectedLinkBadge artifactSuspectLink" + extraClasses + "\">";
			result += getText("association.suspected.label", "Suspected");
			if (isReverseSuspect) {
				result += "<span class=\"reverseSuspectImg\"></span>";
			}

			if (isSuspected && clearable) {
				result += "<span class=\"clearIcon\">" +
						  "<img src=\"" + "/cb/images/tablet-remove.png" + "\">" +
						  "</span>";
			}
			result += "</span>";
		}
		return result;
	}

	/**
	 * Writes a linkto an association entitiy.
	 *
	 * @param item the association DTO to display
	 * @param out result string buffer
	 * @param refType (if not blank) will be displayed in the link's tooltip
	 */
	public void writeNamedDtoLink(final NamedDto item, final StringBuilder out, final String refType) {
		// Only named objects that are also referable get a link. The text is derived from the
		// interwiki link the same way writeArtifactLink does it.
		if (item != null && out != null && item instanceof ReferableDto) {
			out.append("<a ");
			out.append("href=\"").append(contextPath).append(((ReferableDto)item).getUrlLink()).append("\"");

			if (StringUtils.isNotBlank(item.getName())) {
				final StringBuilder titleBuf = new StringBuilder(StringUtils.length(refType) + item.getName().length() + 80);

				if (StringUtils.isNotBlank(refType)) {
					titleBuf.append(refType).append(": ");
				}

				titleBuf.append(item.getName());

				out.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			}

			out.append("\">");

			// [DOCUMENT]100001 - Linked
			String interwikiLink = ((ReferableDto)item).getInterwikiLink();
			interwikiLink = StringUtils.replace(interwikiLink, "[", "");
			interwikiLink = StringUtils.replace(interwikiLink, "]", "");
			interwikiLink = StringUtils.replace(interwikiLink, ":", "-");
			out.append(escapeString(interwikiLink));
			out.append("</a>");
		}
	}

	public Boolean getClearNavigationList() {
		return clearNavigationList;
	}

	public void setClearNavigationList(Boolean clearNavigationList) {
		this.clearNavigationList = clearNavigationList;
	}

	protected Map<Integer,LinkedHashMap<ReferenceDto<?>, ArtifactDto>> getAssociations() {
		// Built once per page. Every item on the page gets an ordered map, and each non-URL
		// association with a target is added under its source item as outgoing, and under its
		// target item as incoming. Then the first N+1 references of every item are resolved in one
		// batch, matching the N+1 fetch in buildRelations. Without a table page, an empty map is
		// returned that is not cached.
		if (associations == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<?> rowsOnPage = tableModel.getRowListPage();
			List<TrackerItemDto> itemsOnPage = new ArrayList<TrackerItemDto>(rowsOnPage.size());
			Baseline baseline = null;
			
			associations = new HashMap<Integer,LinkedHashMap<ReferenceDto<?>, ArtifactDto>>(rowsOnPage.size());
			for (Object row : rowsOnPage) {
				TrackerItemDto item = getItemForAssociationMap((Row)row);
				// The baseline is overwritten row by row, so the last row's baseline is the one
				// passed to loadAssociations.
				baseline = getBaselineForAssociationMap((Row)row);
				if (item != null && item.getId() != null) {
					itemsOnPage.add(item);
					associations.put(item.getId(), new LinkedHashMap<ReferenceDto<?>, ArtifactDto>(8));
				}
			}
			
			loadAssociations(itemsOnPage, baseline);

			if (assocationsResultCache != null && assocationsResultCache.size() > 0) {
				for (AssociationDto<?, ?> association : assocationsResultCache) {
					if (association != null && association.getTo() != null && !association.isUrlReference()) {
						if (EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId())) {
							Map<ReferenceDto<?>, ArtifactDto> references = associations.get(association.getFrom().getId());
							if (references != null) {
								references.put(new ReferenceDto<ReferableDto>(association.getTo()), association.getAttributes());
							}
						}
						
						if (EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId())) {
							Map<ReferenceDto<?>, ArtifactDto> references = associations.get(association.getTo().getId());
							if (references != null) {
								ReferenceDto<ReferableDto> reference = new ReferenceDto<ReferableDto>(association.getFrom());
								// An incoming entry never overwrites an existing entry for the
								// same reference.
								if (!references.containsKey(reference)) {
									references.put(reference, association.getAttributes());
								}
							}
						}
					}
				}
			}

			List<ReferenceDto<?>> chunk = new LinkedList<ReferenceDto<?>>();
			for (LinkedHashMap<ReferenceDto<?>, ArtifactDto> currentItemAssociations : associations.values()) {
				Iterator<Entry<ReferenceDto<?>, ArtifactDto>> refIt = currentItemAssociations.entrySet().iterator();
				// Only as many references per item as buildRelations can ask for are gathered
				// here.
				for (int i = 0; i < Config.getTraceabilityConfig().getMaxTableViewReferencesPerItem() + 1 && refIt.hasNext(); i++) {
					Entry<ReferenceDto<?>, ArtifactDto> current = refIt.next();
					chunk.add(current.getKey());
				}
			}

			// One resolver call for the whole page, so fetchAssociations mostly finds DTOs already
			// loaded.
			EntityResolver.getInstance().resolve(user, chunk, false);
		}
		return associations != null ? associations : new HashMap<Integer,LinkedHashMap<ReferenceDto<?>, ArtifactDto>>();
	}

	/**
	 * Load associations for items.
	 *
	 * @param itemsOnPage items of the current page
	 * @param baseline the baseline of the items, if any
	 */
	private void loadAssociations(List<TrackerItemDto> itemsOnPage, Baseline baseline) {
		// Runs the query only while the shared result is unset, so whichever map builder runs
		// second reuses it.
		if (assocationsResultCache == null) {
			assocationsResultCache = AssociationDaoImpl.getInstance().findByItems(user,
					itemsOnPage,
					EntityCache.TRACKER_ITEM_TYPE.intValue(),
					baseline,
					null,
					null,
					null,
					false,
					true);
		}
	}

	protected Map<Integer,List<String>> getUrlAssociations() {
		// Collects only URL associations that go out of tracker items on the page, using the
		// shared query result. An immutable empty map stands in when there is no page.
		if (urlAssociations == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<?> rowsOnPage = tableModel.getRowListPage();
			List<TrackerItemDto> itemsOnPage = new ArrayList<TrackerItemDto>(rowsOnPage.size());
			Baseline baseline = null;
			
			urlAssociations = new HashMap<Integer,List<String>>();
			for (Object row : rowsOnPage) {
				TrackerItemDto item = getItemForAssociationMap((Row)row);
				baseline = getBaselineForAssociationMap((Row)row);
				if (item != null && item.getId() != null) {
					itemsOnPage.add(item);
					urlAssociations.put(item.getId(), new ArrayList<String>());
				}
			}
			
			loadAssociations(itemsOnPage, baseline);

			if (assocationsResultCache != null && assocationsResultCache.size() > 0) {
				for (AssociationDto<?, ?> association : assocationsResultCache) {
					// Only URL references whose source is a tracker item on this page are kept.
					if (association.isUrlReference() && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId())) {
						List<String> references = urlAssociations.get(association.getFrom().getId());
						if (references != null) {
							references.add(association.getUrl());
						}
					}
				}
			}
		}
		return urlAssociations != null ? urlAssociations : Collections.EMPTY_MAP;
	}

	/**
	 * Returns the TrackerItemDto for the association map.
	 *
	 * @param row row displayed in the tracker list
	 * @return the corresponding item
	 */
	protected TrackerItemDto getItemForAssociationMap(Row row) {
		// Returns null for rows that are neither items nor item revisions; callers skip those
		// rows.
		TrackerItemDto item = null;
		if (row.getObject() instanceof TrackerItemDto) {
			item = (TrackerItemDto)row.getObject();
		} else if (row.getObject() instanceof TrackerItemRevisionDto) {
			TrackerItemRevisionDto itemRev = ((TrackerItemRevisionDto)row.getObject());
			item = itemRev.getDto();
		}

		return item;
	}

	/**
	 * Returns the baseline for the association map.
	 *
	 * @param row row displayed in the tracker list
	 * @return the corresponding baseline
	 */
	protected Baseline getBaselineForAssociationMap(Row row) {
		Baseline baseline = null;
		// Live item rows have no baseline, so null is returned for them.
		if (row.getObject() instanceof TrackerItemRevisionDto) {
			TrackerItemRevisionDto itemRev = ((TrackerItemRevisionDto)row.getObject());
			baseline = itemRev.getBaseline();
		}

		return baseline;
	}

	protected Map<Integer,List<TrackerItemDto>> getRelatedTrackerItems() {
		// Loaded once per instance from the page rows, leaving out release and team items.
		// Traceability is computed in both directions first and then passed, together with the
		// user's relation filter settings, into the search for referring and referred items. The
		// baseline of the last revision row applies to all of them.
		if (relatedTrackerItemsById == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<?> rowsOnPage = tableModel.getRowListPage();
			List<TrackerItemDto> itemsOnPage = new ArrayList<TrackerItemDto>(rowsOnPage.size());
			Baseline baseline = null;

			for (Object row : rowsOnPage) {
				TrackerItemDto item = null;
				if (((Row)row).getObject() instanceof TrackerItemDto) {
					item = (TrackerItemDto)((Row)row).getObject();
				} else if (((Row)row).getObject() instanceof TrackerItemRevisionDto) {
					TrackerItemRevisionDto itemRev = ((TrackerItemRevisionDto)((Row)row).getObject());
					item = itemRev.getDto();
					baseline = itemRev.getBaseline();
				}

				if (item != null && item.getId() != null) {
					itemsOnPage.add(item);
				}
			}

			if (!itemsOnPage.isEmpty()) {
				RelationItemFilter relationItemFilter = versionControllerSupport.getCurrentUserSettingsAsRelationFilter(user);
				Set<TrackerTypeDto> types = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
				types.remove(TrackerTypeDto.TESTRUN);

				List<TrackerItemDto> filteredItems = new ArrayList<TrackerItemDto>(itemsOnPage.size());

				for (TrackerItemDto itemDto : itemsOnPage) {
					// release and team items are skipped
					if (!itemDto.getTracker().isA(TrackerTypeDto.RELEASE, TrackerTypeDto.TEAM)) {
						filteredItems.add(itemDto);
					}
				}

				// Runs before the relation search, which takes its result as an input.
				traceabilityNotInitialLevelResultDto = trackerItemRelationsControllerSupport.getTraceabilityForBothDirections(user,
						locale, baseline, filteredItems);
				relatedTrackerItemsById = trackerItemRelationsControllerSupport.findReferringAndReferredItems(user,
						locale, baseline, filteredItems, relationItemFilter, traceabilityNotInitialLevelResultDto);
			} else {
				relatedTrackerItemsById = new HashMap<Integer, List<TrackerItemDto>>();
			}
		}

		return relatedTrackerItemsById == null ? new HashMap<Integer,List<TrackerItemDto>>() : relatedTrackerItemsById;
	}

	protected Map<Integer,SubscriptionDto> getSubscriptions() {
		// Pages with fewer than 50 rows are queried by item. Pages with 50 or more load all of the
		// user's subscriptions in the current item's tracker in one query, so 49 rows take the
		// first path and 50 the second.
		if (subscriptions == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<?> rowsOnPage = tableModel.getRowListPage();
			if (rowsOnPage.size() < 50) {
				List<IdentifiableDto> itemsOnPage = new ArrayList<IdentifiableDto>(rowsOnPage.size());
				for (Object row : rowsOnPage) {
					itemsOnPage.add((IdentifiableDto)((Row)row).getObject());
				}
				subscriptions = SubscriptionManager.getInstance().findSubscriptionsByUserAndEntities(user, EntityCache.TRACKER_ITEM_TYPE, itemsOnPage);
			} else {
				subscriptions = SubscriptionManager.getInstance().findTrackerItemSubscriptions(this.user, this.getItem().getTracker());
			}
		}
		return subscriptions != null ? subscriptions : Collections.EMPTY_MAP;
	}

	protected Set<Integer> getItemsHavingCommits() {
		// Row objects must be IdentifiableDto. An empty page leaves the cache unset and returns an
		// empty set.
		if (itemsHavingCommits == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<?> rowsOnPage = tableModel.getRowListPage();

			if (rowsOnPage.size() > 0) {
				Set<Integer> itemIds = new HashSet<Integer>(rowsOnPage.size());
				for (Object row : rowsOnPage) {
					itemIds.add(((IdentifiableDto)((Row)row).getObject()).getId());
				}

				itemsHavingCommits = itemManager.getTrackerItemDao().getItemsHavingCommits(itemIds);
			}
		}
		return itemsHavingCommits != null ? itemsHavingCommits : Collections.EMPTY_SET;
	}

	/**
	 * Load issue statistics for the specified target types in a batch mode (only once).
	 * 
	 * @param types the target types to load
	 */
	protected Map<Integer,Map<String,Map<TrackerTypeDto,TrackerItemStatsDto>>> loadReferringIssueStats(Collection<TrackerTypeDto> types) {
		// Items come from the table page if there is one, else from setPageItems, else the current
		// revision alone. Types matter only for the first load; later calls return the cached
		// result until clearCaches.
		if (referringIssueStats == null) {
			TrackerItemRevisionDto revision = getItemRevision();
			Baseline baseline = revision != null ? revision.getBaseline() : null;
			Collection<? extends IdentifiableDto> items;
			List<?> rowsOnPage = null;
			// Revision rows are passed as they are; their ids key the resulting map.
			if (tableModel != null && (rowsOnPage = tableModel.getRowListPage()) != null) {
				List<IdentifiableDto> itemsOnPage = new ArrayList<IdentifiableDto>(rowsOnPage.size());
				for (Object row : rowsOnPage) {
					itemsOnPage.add((IdentifiableDto)((Row)row).getObject());
				}
				items = itemsOnPage;
			} else if (pageItems != null) {
				items = pageItems;
			} else {
				items = Collections.singletonList(revision);
			}

			referringIssueStats = itemManager.getTrackerItemStatisticsDao().getReferringIssueStatsGroupedByFieldAndIssueType(user, baseline,
					items, types, null, true, TrackerItemRelationsControllerSupport.blockedIncomingRelationFields);
		}
		return referringIssueStats != null ? referringIssueStats : Collections.EMPTY_MAP;
	}

	/**
	 * Get stats of the items hierarchically related (by reference) to the current item, grouped by tracker fields taking one of the
	 * specified tracker types into account.
	 *
	 * <p>@NOTE: The decorated object MUST be a DTO, because it uses its id.
	 * 
	 * <p>@NOTE: The result is (should be) cached, because it could be accessed multiple times
	 * 
	 * @param types the target issue types to collect statistics from
	 * @return stats grouped by field NAMES 
	 * 
	 */
	public Map<String,Map<TrackerTypeDto, TrackerItemStatsDto>> getReferringIssueStatsByFieldAndIssueType(Collection<TrackerTypeDto> types) {
		Map<String,Map<TrackerTypeDto, TrackerItemStatsDto>> result;
		// A revision set through setTrackerItemRevisionDto takes precedence over the current row.
		TrackerItemRevisionDto paramRevision = getTrackerItemRevisionDto();
		TrackerItemRevisionDto revision = paramRevision != null ? paramRevision : getItemRevision();
		result = loadReferringIssueStats(types).get(revision.getId());

		return result != null ? result : Collections.EMPTY_MAP;
	}
	
	/**
	 * Get hierarchically related items stats for the specified reference field.
	 *
	 * @param fieldName reference field name (untranslated)
	 * @param types the target tracker types
	 * @return stats grouped by issue tracker
	 * 
	 * @see #getReferringIssueStatsByFieldAndIssueType(Collection)
	 * @see #getReferringIssueStatsByFieldAndType(String, TrackerTypeDto, Collection)
	 * 
	 */
	public Map<TrackerTypeDto, TrackerItemStatsDto> getReferringIssueStatsByField(String fieldName, Collection<TrackerTypeDto> types) {
		// Returns a TreeMap copy, sorted by tracker type, so callers such as
		// getReferringIssueStats can remove entries without touching the cache.
		Map<String,Map<TrackerTypeDto, TrackerItemStatsDto>> issueStatsByFieldAndType = getReferringIssueStatsByFieldAndIssueType(types);
		if (issueStatsByFieldAndType != null) {
			Map<TrackerTypeDto, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(fieldName);
			if (issueStatsByType != null && issueStatsByType.size() > 0) {
				return new TreeMap<TrackerTypeDto, TrackerItemStatsDto>(issueStatsByType);
			}
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Get the specified reference field stats for the specified issue type.
	 *
	 * @param fieldName reference field name (untranslated)
	 * @param type the target issue type
	 * @param trackerTypes the target issue types to collectissue stats from
	 * @return stats for the specified field and type
	 * 
	 * @see #getReferringIssueStatsByFieldAndIssueType(Collection)
	 * 
	 */
	public TrackerItemStatsDto getReferringIssueStatsByFieldAndType(String fieldName, TrackerTypeDto type, Collection<TrackerTypeDto> trackerTypes) {
		// Returns null when the field exists but lacks the type, and an empty TrackerItemStatsDto
		// when the field itself is missing.
		Map<String,Map<TrackerTypeDto, TrackerItemStatsDto>> issueStatsByFieldAndType = getReferringIssueStatsByFieldAndIssueType(trackerTypes);
		if (issueStatsByFieldAndType != null) {
			Map<TrackerTypeDto, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(fieldName);
			if (issueStatsByType != null) {
				return issueStatsByType.get(type);
			}
		}
		return new TrackerItemStatsDto();
	}
	
	/**
	 * Get overall statistics for the issues hierarchically related to the decorated object
	 * @return accumulated stats of all hierarchically related issues
	 */
	public TrackerItemStatsDto getTotalItemStats(Collection<TrackerTypeDto> trackerTypes) {
		// Totals are stored under the field name Total and the type ITEM.
		return getReferringIssueStatsByFieldAndType("Total", TrackerTypeDto.ITEM, trackerTypes);
	}
	
	/**
	 * Return with the percent of completion.
	 * @param stats the dto container the plan and spent values
	 * @return the percent of completion of the stats
	 */
	public String getItemsCompletion(TrackerItemStatsDto stats) {
		// Empty without a positive estimate. Spent time up to .01 counts as zero, giving 0%.
		// Otherwise 3 hours spent of 4 estimated formats as 75% with the locale's percent format.
		if (stats != null && stats.getEstimatedMillis() != null && stats.getEstimatedMillis() > 0) {
			double percent = 0.0;
			double spent = stats.getSpentMillis() != null ? stats.getSpentMillis() : 0.0;
			if (spent > .01) {
				percent = spent / stats.getEstimatedMillis();
				if (Double.isNaN(percent)) {
					return emptyString();
				}
			}

			NumberFormat fmt = NumberFormat.getPercentInstance(locale);
			return fmt.format(percent);
		}
		return emptyString();
	}

	/**
	 * Write one line of stats info for the referring tab in the flat text export format.
	 * 
	 * @param out the output buffer
	 * @param href the link to the Referring Issues tab (in case of HTML export)
	 * @param type the reference issue type
	 * @param field the reference field name
	 * @param label the reference type label
	 * @param stats the reference stats
	 */
	protected void writeStats(final StringBuilder out, String href, TrackerTypeDto type, String field, final String label, final TrackerItemStatsDto stats) {
		if (stats != null && stats.getAllItems() > 0) {
			// The closed count is all minus open, so 10 items with 4 open show 6 / 10. Nothing is
			// written when there are no items.
			final int closedItems = stats.getAllItems() - stats.getOpenItems();
			final long spentMillis = stats.getSpentMillis() != null ? stats.getSpentMillis() : 0L;
			// Export writes one text line, with effort and story point totals when present. HTML
			// writes a table row whose counts link to the Resolved and Any status views.
			if (export) {
				out.append(label).append(": ").append(closedItems).append(" / ").append(stats.getAllItems());
				out.append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
				if (stats.getEstimatedMillis() != null && stats.getEstimatedMillis() > 0) {
					out.append(" (").append(formatDuration(spentMillis)).append(" / ").append(formatDuration(stats.getEstimatedMillis())).append(")");
				}
				if (stats.getTotalPoints() != null && stats.getTotalPoints() > 0) {
					Integer done = stats.getClosedPoints();
					out.append(" (").append(done != null ? done : 0).append(" / ").append(stats.getTotalPoints()).append(" SP)");
				}
			} else {
				try {
					// The refType parameter is field|typeId, URL-encoded. UTF-8 is always
					// supported on the Java platform, so the catch is never reached.
					href = new StringBuilder(href.length() + 40).append(href).append("&refType=").append(URLEncoder.encode(field + "|" + type.getId(), "UTF-8")).toString();
				} catch (UnsupportedEncodingException e) {
				}
				out.append("<tr style=\"padding: 0 0 0 0 !important;\">");
				out.append("<td style=\"padding: 0 0 0 0 !important;\"><a href=\"").append(href).append("\">").append(label).append("</a></td>");
				out.append("<td style=\"padding: 0 0 0 0 !important;\">:&nbsp;");
				out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.resolved.count.tooltip", "Number of referring issues resolved/closed"));
				out.append("\" href=\"").append(href).append("&viewName=Resolved").append("\">").append(closedItems).append("</a>");
				out.append(" / ");
				out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.count.tooltip", "Number of referring issues"));
				out.append("\" href=\"").append(href).append("&viewName=Any status").append("\">").append(stats.getAllItems()).append("</a>");
				out.append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
				if (stats.getEstimatedMillis() != null && stats.getEstimatedMillis() > 0) {
					out.append("<small class=\"subtext\">&nbsp;(");
					out.append(formatDuration(spentMillis)).append(" / ").append(formatDuration(stats.getEstimatedMillis()));
					out.append(")</small>");
				}
				if (stats.getTotalPoints() != null && stats.getTotalPoints() > 0) {
					Integer done = stats.getClosedPoints();
					out.append("<small class=\"subtext\">&nbsp;(");
					out.append(done != null ? done : 0).append(" / ").append(stats.getTotalPoints())
							.append("<div class=\"storyPointsIcon\"></div>)</small>");
				}
				out.append("</td>");
				out.append("</tr>");
			}
		}
	}
	
	/**
	 * Return the same issue statistics like {@link #getTotalItemStats(Collection)} but it scans all the issues only once,
	 * caches the results, and then returns the specified field stats.
	 * 
	 * @param fieldName reference field name (untranslated)
	 * @return text stats for the specified field
	 * 
	 * @see #getReferringIssueStats(String, Collection)
	 */
	public String getReferringIssueStats(String fieldName) {
		// Collects statistics from every tracker type.
		return getReferringIssueStats(fieldName, new ArrayList<TrackerTypeDto>(TrackerTypeDto.TYPES));
	}
	
	/**
	 * Return the same issue statistics like {@link #getTotalItemStats(Collection)} but it scans all the issues only once,
	 * caches the results, and then returns the specified field stats.
	 * 
	 * @param fieldName reference field name (untranslated)
	 * @param trackerTypes the target issue types to collect issue stats from
	 * @return text stats for the specified field
	 * 
	 * @see #getReferringIssueStatsByFieldAndIssueType(Collection)
	 */
	public String getReferringIssueStats(String fieldName, Collection<TrackerTypeDto> trackerTypes) {
		// Produces the referring statistics for one field, as an HTML table or as text lines on
		// export. The Total row appears when no type, or more than one type, has stats; with
		// exactly one type only that type's row appears.
		TrackerItemRevisionDto item = getItemRevision();
		final String url = getSummaryLink(item);
		final String href = export ? null : new StringBuilder(256).append(contextPath).append(url).append(url.contains("?") ? "&" : "?")
				.append("orgDitchnetTabPaneId=task-referring-issues").toString();

		final StringBuilder buf;
		final Map<TrackerTypeDto, TrackerItemStatsDto> refStats = getReferringIssueStatsByField(fieldName, trackerTypes);
		buf = new StringBuilder(refStats.size() * (export ? 128 : 256));
		boolean first = true;
		if (!export) {
			buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		}
		// Total stats
		TrackerItemStatsDto totalStats = refStats.remove(TrackerTypeDto.ITEM);
		// The total row gets an empty stats object when no total was stored; writeStats then
		// writes nothing for it.
		if (refStats.isEmpty() || refStats.size() > 1) {
			writeStats(buf, href, TrackerTypeDto.ITEM, fieldName, getText("tracker.allItems.label", "Total"), totalStats != null ? totalStats : new TrackerItemStatsDto());
			first = false;
		}
		// Detailed stats
		if (refStats.size() > 0) {
			// Type rows are sorted by their translated plural name with the locale's Collator.
			Map<String, TrackerTypeDto> localized = new TreeMap<String, TrackerTypeDto>(Collator.getInstance(locale));
			for (TrackerTypeDto type : refStats.keySet()) {
				localized.put(getText("tracker.type." + type.getName() + ".plural", type.getName() + "s"), type);
			}
			for (Entry<String, TrackerTypeDto> type : localized.entrySet()) {
				if (first) {
					first = false;
				} else {
					if (export) {
						// On export, type lines after the first are separated by newlines; HTML
						// rows need no separator.
						buf.append("\n");
					}
				}
				writeStats(buf, href, type.getValue(), fieldName, type.getKey(), refStats.get(type.getValue()));
			}
		}
		if (!export) {
			buf.append("</table>");
		}

		return buf.toString();
	}
	
	
	/**
	 * Renders an item or baseline's progress info
	 * @param stats the dto container the plan and spent values
	 * @param href the base link of the counters
	 * @return the HTML string
	 */
	public String renderProgressInfo(TrackerItemStatsDto stats, String href) {
		// Null stats give empty text. The closed ratio drives the first bar: 6 closed of 10 gives
		// 60%.
		if (stats == null) {
			return "";
		}		
		
		// An href ending in view_id= gets tracker view ids appended; other hrefs get viewName
		// parameters.
		boolean trackerView = StringUtils.endsWith(href, "view_id=");
		NumberFormat percentFormat = NumberFormat.getPercentInstance(locale);
		float closedRatio = 0;
		final int closedItems = stats.getAllItems() - stats.getOpenItems();
		if (closedItems > 0) {
			closedRatio = ((float)closedItems) / stats.getAllItems();
		}
		final StringBuilder out = new StringBuilder(1024);

		out.append("<span style=\"float: left; margin-right: 8px\">").append(getText("tracker.allItems.label", "Total")).append("</span>");
		out.append("<div class=\"progressbar\" title=\"").append(getText("issue.references.resolved.ratio", "Ratio of resolved/closed issues.")).append("\">");
		out.append("<div style=\"width:").append(percentFormat.format(closedRatio)).append("\"></div>");
		out.append("</div>");
		out.append("<span class=\"statsNumbers\" title=\"").append(getText("issue.references.count.tooltip", "Number of referring issues")).append("\">");
		out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.resolved.count.tooltip", "Number of referring issues resolved/closed")).append("\" href=\"").append(href);
		if (trackerView) {
			out.append(TrackerViewManager.ATV_RESOLVED_OR_CLOSED);
		} else {
			out.append("&viewName=Resolved");
		}
		out.append("\">").append(closedItems).append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
		out.append("</a>");
		out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.unresolved.count.tooltip", "Number of referring issues unresolved")).append("\" href=\"").append(href);
		if (trackerView) {
			out.append(TrackerViewManager.ATV_UNRESOLVED_ITEMS);
		} else {
			out.append("&viewName=Unresolved");
		}
		out.append("\">").append(stats.getOpenItems()).append(" ").append(getText("issue.references.unresolved.count.label", "open"));
		out.append("</a>");
		// Overdue and overtime links appear only when their counts are positive.
		if (stats.getOverDueItems() > 0) {
			out.append("<a class=\"subtext overdue\" title=\"").append(getText("issue.references.overdue.count.tooltip", "Number of referring issues overdue")).append("\" href=\"").append(href);
			if (trackerView) {
				out.append(TrackerViewManager.ATV_OVERDUE_ITEMS);
			} else {
				out.append("&viewName=Unresolved&filter=").append(1);
			}
			out.append("\">").append(stats.getOverDueItems()).append(" ").append(getText("issue.references.overdue.count.label", "overdue"));
			out.append("</a>");
		}
		if (stats.getOverTimeItems() > 0) {
			out.append("<a class=\"subtext overtime\" title=\"").append(getText("issue.references.overtime.count.tooltip", "Number of referring issues overtime")).append("\" href=\"").append(href);
			if (trackerView) {
				out.append(TrackerViewManager.ATV_OVERTIME_ITEMS);
			} else {
				out.append("&viewName=Any status&filter=").append(8);
			}
			out.append("\">").append(stats.getOverTimeItems()).append(" ").append(getText("issue.references.overtime.count.label", "overtime"));
			out.append("</a>");
		}
		out.append("</span>");
		
		if (stats.getEstimatedMillis() != null && stats.getEstimatedMillis() > 0) {
			double planned = stats.getEstimatedMillis();
			long spent = stats.getSpentMillis() != null ? stats.getSpentMillis() : 0L;
			// When spent exceeds plan, the bar width shows plan over spent while the label keeps
			// the real ratio. 6 hours spent of 4 planned shows 150% with a 67% bar and the
			// progressOvertime class.
			double ratio = spent > 0 ? spent / planned : 0;
			if (!Double.isNaN(ratio)) {
				String progressCSSClass = "";
				String percent = percentFormat.format(ratio);
				String progress = percent;
				if (ratio > 1.0) {
					progress = percentFormat.format(1.0 / ratio);
					progressCSSClass = "progressOvertime";
				}			
				
				out.append("<div class=\"").append(progressCSSClass).append("\" style=\"margin-left: 40px; float:left;\" title=\"").append(getText("issue.references.spent.plan.ratio", "Referring issues progress by total spent effort vs total planned effort.")).append("\">");
				out.append("<div class=\"progressbar\" title=\"").append(getText("issue.references.spent.plan.ratio.tooltip", "Ratio of spent/planned effort.")).append("\">");
				out.append("<div style=\"width:").append(progress).append("\"></div>");
				out.append("<label>").append(percent).append("</label>");
				out.append("</div>");
				out.append("</div>");
				out.append("<span class=\"statsNumbers\" title=\"").append(getText("issue.references.total.effort.tooltip", "Total effort spent/planned")).append("\">");
				out.append("<small class=\"subtext\">").append(getText("issue.references.total.effort.spent", "{0} spent", formatDuration(spent))).append("</small>");
				out.append("&nbsp;<small class=\"subtext\">").append(getText("issue.references.total.effort.planned", "{0} planned", formatDuration(stats.getEstimatedMillis()))).append("</small>");
				if (stats.getOverTimeMillis() != null && stats.getOverTimeMillis() > 0) {
					out.append("&nbsp;<small class=\"subtext overtime\">").append(getText("issue.references.total.effort.overtime", "{0} overtime", formatDuration(stats.getOverTimeMillis()))).append("</small>");
				}
				out.append("</span>");
			}	
		}


		return out.toString();
	}
	
		
	
	/**
	 * Renders the progress info of the items referring to the current item revision.
	 * @return the HTML string
	 */
	public String getReferringIssuesProgressInfo(){
		// Uses only the revision set through setTrackerItemRevisionDto, which must be set before
		// the call. Test runs are left out of the totals.
		final TrackerItemRevisionDto item = getTrackerItemRevisionDto();
		String url = getSummaryLink(item);
		Collection<TrackerTypeDto> types = new ArrayList<TrackerTypeDto>(TrackerTypeDto.TYPES);
		types.remove(TrackerTypeDto.TESTRUN);
		TrackerItemStatsDto stats = getTotalItemStats(types);
		String href = new StringBuilder(256).append(contextPath).append(url).append(url.contains("?") ? "&" : "?")
				.append("orgDitchnetTabPaneId=task-referring-issues")
				.append("&refType=").append("Total")
				.append(URLCoder.encode("|")).append(TrackerTypeDto.ITEM.getId()).toString();
		return renderProgressInfo(stats, href);
	}
	
	/**
	 * Switch read by getTimeRecordingLink; the link is shown by default.
	 */
	private boolean isShowTimeRecordingLink = true;

	public boolean isShowTimeRecordingLink() {
		return isShowTimeRecordingLink;
	}

	public void setShowTimeRecordingLink(boolean isShowTimeRecordingLink) {
		this.isShowTimeRecordingLink = isShowTimeRecordingLink;
	}
	
	/**
	 * Recognizes the Critical column of test step result tables by its field name.
	 */
	private static final Predicate<TrackerLayoutLabelDto> IsCriticalColumn = new Predicate<TrackerLayoutLabelDto>() {
		@Override
		public boolean apply(TrackerLayoutLabelDto input) {
			return "Critical".equals(input.getName());
		}
	};

	/**
	 * Returns link for navigation to time record
	 * @return empty string when {@link TrackerSimpleLayoutDecorator#isShowTimeRecordingLink() show link is false} or the spent hours cannot be recorded
	 */
	public String getTimeRecordingLink() {
		// Returns empty text when the link is switched off, for baselined revisions, and when the
		// user cannot record spent hours on the item. Otherwise returns an icon link that opens
		// the time recording popup.
		if (!isShowTimeRecordingLink()) {
			return "";
		}

		String link = "";

		TrackerItemRevisionDto item = getItemRevision();
		if(item.getBaseline() == null && TimeRecordingController.canRecordSpentHours(user, item.getDto())){
			String itemType = getText("tracker.type." + item.getDto().getTypeName() + ".this.label", "this " + item.getDto().getTypeName());
			StringBuilder buf = new StringBuilder(256);
			buf.append("<a href=\"#\" data-item-id=\"" + item.getId() + "\" class=\"timeRecording\" onclick=\"showPopupInline('").append(contextPath);
			buf.append("/proj/tracker/timeRecording.spr?task_id=").append(item.getId());
			buf.append("',{geometry : 'half_half'}); return false;\"");
			buf.append(" title=\"").append(getText("issue.time.recording.link.tooltip", "Record spent hours of {0} on this {1}", user.getName(), itemType)).append("\">");
			buf.append(String.format("<img style='margin-left:5px;position:relative;top:1px' src='%s/images/add_time.png'/>", contextPath));
			buf.append("</a>");
			link = buf.toString();
		}

		return link;
	}

	//
	// decorators for special column types by request
	//

	public class ProjectDecorator implements Comparable<Object> {
		/**
		 * Wraps a project so the column shows a link in HTML and plain names on export, and sorts
		 * by project.
		 */
		protected ProjectDto project;
		
		public ProjectDecorator(ProjectDto project) {
			this.project = project;
		}

		public String getName() {
			return project.getName();
		}
		
		public String getKeyName() {
			return export ? project.getKeyName() : getLink(project.getKeyName());
		}
		
		@Override
		public String toString() {
			return export ? project.getName() : getLink(project.getName());
		}
		
		protected String getLink(String label) {
			final StringBuilder url = new StringBuilder(120);
			// The link carries the project's own style class.
			url.append("<a class=\"" + project.getStyleClass() + "\" href=\"").append(contextPath).append(project.getUrlLink()).append("\">");
			url.append(escapeString(label));
			url.append("</a>");
			return url.toString();
		}

		@Override
		public int compareTo(Object obj) {
			// Accepts decorators, projects and project-aware DTOs; any other value is compared
			// against a null project.
			ProjectDto other = null; 
			if (obj instanceof ProjectDecorator) {
				other = ((ProjectDecorator)obj).project;
			} else if (obj instanceof ProjectDto) {
				other = (ProjectDto)obj;
			} else if (obj instanceof ProjectAwareDto) {
				other = ((ProjectAwareDto)obj).getProject();  
			}
			return project.compareTo(other);
		}
	}
	
	public class TrackerDecorator implements Comparable<Object> {
		/**
		 * Wraps a tracker so the column shows its localized name as a link in HTML, and sorts by
		 * tracker.
		 */
		protected TrackerDto tracker;
		
		public TrackerDecorator(TrackerDto tracker) {
			this.tracker = tracker;
		}
		
		public ProjectDecorator getProject() {
			return new ProjectDecorator(tracker.getProject());
		}
		
		public String getName() {
			return trackerManager.getName(getTextLocale(), tracker);
		}
		
		public String getKeyName() {
			return export ? tracker.getKeyName() : getLink(tracker.getKeyName());
		}
		
		@Override
		public String toString() {
			return export ? getName() : getLink(getName());
		}
		
		protected String getLink(String label) {
			final StringBuilder url = new StringBuilder(120);
			// The link adds reset=open to the tracker URL.
			url.append("<A HREF=\"").append(contextPath).append(tracker.getUrlLink()).append("&amp;reset=open\">");
			url.append(escapeString(label));
			url.append("</A>");
			return url.toString();
		}

		@Override
		public int compareTo(Object obj) {
			// Accepts decorators and tracker DTOs; any other value is compared against a null
			// tracker.
			TrackerDto other = null; 
			if (obj instanceof TrackerDecorator) {
				other = ((TrackerDecorator)obj).tracker;
			} else if (obj instanceof TrackerDto) {
				other = (TrackerDto)obj;
			}
			return tracker.compareTo(other);
		}
	}

	public Integer getTrackerItemEntityId() {
		// Entity type id of tracker items, for views that need it.
		return EntityCache.TRACKER_ITEM_TYPE;
	}

	public List<Object> getTable() {
		// A list that claims 1000 elements and renders table field idx on each get, so a lookup
		// such as table[2] builds only the requested table. No elements are stored.
		return Collections.unmodifiableList(new ArrayList<Object>() {
			@Override
			public int size() {
				// The size of the list doesn't matter yet
				return 1000;
			}
			@Override
			public boolean isEmpty() {
				return false;
			}
			@Override
			public Object get(int index) {
				return getTable(index);
			}
		});
	}
		
	public Table getTableData(TrackerLayoutLabelDto tableField) {
		// Table rows and columns for the current item and row layout, as resolved by the field
		// handler.
		return resolver.getTable(user, getItem(), getLayout(), tableField, true);
	}
	
	public String getTable(int idx) {
		return getTable(idx, false);
	}
		
	public String getTable(int idx, boolean ignoreTruncate) {
		// Maps the table index to the table field's id.
		final TrackerLayoutLabelDto tableField = getField(TrackerLayoutLabelDto.getTableId(idx));
		return getTable(tableField, ignoreTruncate);
	}

	public String getTable(final TrackerLayoutLabelDto tableField) {
		return getTable(tableField, false);
	}

	public String getTable(final TrackerLayoutLabelDto tableField, boolean ignoreTruncate) {
		return renderTable(getTableData(tableField),ignoreTruncate);
	}

	public String renderTable(final Table table) {
		return renderTable(table, false);
	}

	public String renderTable(final Table table, boolean ignoreTruncate ) {
		// The Test Cases table shows only a link to its first test case. For Test Step Results,
		// the Critical column is dropped when no row marks it true, and otherwise moved to the
		// front. Hidden columns are removed from every table. A header is drawn unless the field's
		// header attribute is FALSE, row numbers appear for multiple-selection fields, and rows
		// are cut at MAX_TABLE_ROW_TO_RENDER unless ignoreTruncate is set.
		if (table != null) {
			if (table.getField().getName().equals("Test Cases")) {
				return renderTestCasesTable(table);
			}

			boolean isTestStepResultsTable = isTestStepResultsTable(table);

			Object[][] rows = table.getRows();
			if (rows != null && rows.length > 0) {
				final StringBuilder out = new StringBuilder(1024);
				List<TrackerLayoutLabelDto> columns = new ArrayList<TrackerLayoutLabelDto>(table.getColumns());

				if (isTestStepResultsTable) {
					// Runs before reordering, while positions in the column list still match
					// positions in the row data, because the Critical check indexes rows by that
					// position.
					removeCriticalFieldIfAlwaysNotCritical(columns, rows);
				}

				columns = reorderColumns(table, columns);

				removeHiddenFields(columns);

				// First column no left border
				boolean firstColumn = true;

				// A separate column for the row number if the table field allows multiple selection
				boolean showRowNo = Boolean.TRUE.equals(table.getField().getMultipleSelection());

				out.append("<table class=\"embeddedFieldTable");
				if (isTestStepResultsTable) {
					out.append(" testStepResults");
				}

				out.append("\" width=\"100%\">");
				// A missing header attribute means the header is drawn.
				if (!Boolean.FALSE.equals(table.getField().getBoolean("header"))) {
					// Render table header only if the 'header' attribute is true or missing
					out.append("<thead>");
					out.append("<tr class=\"embeddedTableHeader head\">");

					// Row number column
					if (showRowNo) {
						// Test step tables label the number column as steps.
						String rowNumLabel = getText("tracker.table.rownum.label", "No.");
						if (isTestStepResultsTable) {
							rowNumLabel = getText("tracker.table.rownum.test.results.label", "Step");
						}

						out.append("<th class=\"numberData embeddedTableHeader columnSeparator\" style=\"width: 2%; padding-left: 0px;\">").append(rowNumLabel).append("</th>");
						firstColumn = false;
					}

					// Table header
					for (Iterator<TrackerLayoutLabelDto> it = columns.iterator(); it.hasNext();) {
						TrackerLayoutLabelDto column = it.next();
						String title = StringUtils.defaultIfEmpty(column.getTitle(), column.getLabel());
						out.append("<th class=\"").append(StringUtils.removeEnd(column.getHeaderStyleClass(), "Data")).append(" embeddedTableHeader");
						if (it.hasNext()) {
							out.append(" columnSeparator");
						}
						if (firstColumn) {
							out.append("\" style=\"padding-left: 0px;");
							firstColumn = false;
						}
						out.append("\">").append(getText("tracker.field." + title + ".label", title)).append("</th>");
					}
					out.append("</tr>");
					out.append("</thead>");
				}

				// Render rows
				out.append("<tbody class=\"embeddedTable\">");
				int count = rows.length;

				boolean addTruncateText = false;
				// Truncation applies only when the cut has not been waived and rows exceed the
				// limit.
				if (!ignoreTruncate && count > MAX_TABLE_ROW_TO_RENDER) {
					addTruncateText = true;
					count = MAX_TABLE_ROW_TO_RENDER;
				}

				// Maps each displayed column back to its position in the row data, because
				// reordering and removal shift the display positions.
				Map<TrackerLayoutLabelDto, Integer> columnIndexInData = new LinkedHashMap<>();
				for (TrackerLayoutLabelDto column : columns) {
					int columnIndex = table.getColumns().indexOf(column);
					if (columnIndex != -1) {
						columnIndexInData.put(column, columnIndex);
					} else {
						// In development mode an unknown column stops rendering with an exception.
						// Otherwise it is logged, and its cells render from a null value.
						String logMsg = "Column " + column + " not found in " + column;
						if (Config.isDevelopmentMode()) {
							throw new IllegalArgumentException(logMsg);
						}
						log.warn(logMsg);
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Column->data index:" + columnIndexInData + " in table:" + table.getField());
				}

				for (int rowIdx = 0; rowIdx < count; rowIdx++) {
					// Stripes alternate starting with even on the first row; test step results use
					// clean instead.
					String extraCssClass = rowIdx % 2 == 0 ? "even" : "odd";

					if (isTestStepResultsTable) {
						extraCssClass = "clean";
					}

					out.append("<tr class=\"embeddedTableRow ").append(extraCssClass).append("\">");
					firstColumn = true;

					// Row number cell
					if (showRowNo) {
						// Row numbers start at 1 and get a # prefix in test step tables.
						String rowIndex = Integer.toString(rowIdx + 1);

						if (isTestStepResultsTable) {
							rowIndex = "#" + rowIndex;
						}

						out.append("<td class=\"numberData embeddedTableCell columnSeparator\" style=\"width: 2%; padding-left: 0px;\">");
						out.append(rowIndex).append("</td>");
						firstColumn = false;
					}

					// Row cells
					Object[] row = rows[rowIdx];
					for (Iterator<TrackerLayoutLabelDto> it = columns.iterator(); it.hasNext();) {
						TrackerLayoutLabelDto column = it.next();
						Integer columnIndex = columnIndexInData.get(column);
						Object value = null;
						if (columnIndex != null) {
							value = row[columnIndex];
						}
						out.append("<td class=\"").append(StringUtils.removeEnd(column.getStyleClass(), "Data")).append(" embeddedTableCell");
						if (it.hasNext()) {
							out.append(" columnSeparator");
						}
						// Test step tables mark the Critical cells with an extra class.
						if (isTestStepResultsTable && IsCriticalColumn.apply(column)) {
							out.append(" criticalColumn");
						}
						if (firstColumn) {
							out.append("\" style=\"padding-left: 0px;");
							firstColumn = false;
						}
						out.append("\">").append(renderTableCell(table.getField(), column, value)).append("</td>");
					}
					out.append("</tr>");
				}
				out.append("</tbody>");
				out.append("</table>");

				// The notice tells the reader that rows were left out.
				if (addTruncateText) {
					SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

					out.append("<div class=\"information\">" + messageResolver.getMessage("tracker.table.truncated.text") + "</div>");
				}

				return out.toString();
			}
		}	
		return emptyString();
	}

	private String renderTestCasesTable(Table table) {
		// The first cell of the first row holds the list of test cases. Only the first case is
		// linked, with its icon and short description.
		Object[][] rows = table.getRows();

		String result = "";

		if (rows != null && rows.length > 0 && rows[0] != null) {
			Object[] objects = rows[0];

			// Any other cell content renders as empty text.
			if (objects != null && objects[0] instanceof List) {
				final StringBuilder out = new StringBuilder();

				List testCases = (List) objects[0];

				if (CollectionUtils.isNotEmpty(testCases)) {
					TrackerItemDto testCase = (TrackerItemDto)testCases.get(0);
					this.writeRefItemLink(testCase, null, this.getItemRevision().getBaseline(), out, false, true, null);
					result = out.toString();
				}
			}
		}

		return result;
	}

	/**
	 * Removes the hidden fields from the given columns.
	 * @param columns from which the hidden fields to be removed
	 */
	public static void removeHiddenFields(List<TrackerLayoutLabelDto> columns) {
		// Removes, in place, the columns whose hidden flag is TRUE.
		Iterables.removeIf(columns, new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto input) {
				return Boolean.TRUE.equals(input.getHidden());
			}
		});
	}

	public Map<String, Boolean> getTableFieldsHidden(String... tabValues) {
		// For each named table field in the current layout, records the label of every hidden
		// column with TRUE; unknown names are skipped.
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String item : tabValues) {
			TrackerLayoutLabelDto tableField = getLayout().getFieldByName(item);
			if (tableField != null) {
				List<TrackerLayoutLabelDto> cols = resolver.getTableColumns(user, getItem(), getLayout(), tableField);

				if (cols != null) {
					for (TrackerLayoutLabelDto trackerLayoutLabelDto : cols) {
						if (Boolean.TRUE.equals(trackerLayoutLabelDto.getHidden())) {
							result.put(trackerLayoutLabelDto.getLabel(), TRUE);
						}
					}
				}
			}
		}

		return result;
	}

	private static List<TrackerLayoutLabelDto> removeCriticalFieldIfAlwaysNotCritical(List<TrackerLayoutLabelDto> columns, Object[][] rows) {
		// Edits the given list in place. The column stays when any row holds TRUE at its position.
		int criticalColumnIndex = Iterables.indexOf(columns, IsCriticalColumn);
		if (criticalColumnIndex != -1) {
			boolean removeCriticalColumn = true;

			for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
				if (Boolean.TRUE.equals(rows[rowIndex][criticalColumnIndex])) {
					removeCriticalColumn = false;
					break;
				}
			}

			if (removeCriticalColumn) {
				columns.remove(criticalColumnIndex);
			}

			return columns;
		}

		return columns;
	}

	protected List<TrackerLayoutLabelDto> reorderColumns(Table table, List<TrackerLayoutLabelDto> columns) {
		// Works on a copy. In test step result tables the Critical column moves to the first
		// position, and subclasses may change the order further.
		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>(columns);

		if (isTestStepResultsTable(table) && CollectionUtils.isNotEmpty(result)) {

			int criticalColumnIndex = Iterables.indexOf(result, IsCriticalColumn);
			if (criticalColumnIndex > -1) {
				TrackerLayoutLabelDto crit = result.remove(criticalColumnIndex);
				result.add(0, crit);
			}
		}

		return result;
	}

	private final boolean isTestStepResultsTable(Table table) {
		// Test step result tables are recognized by their field name.
		return table != null && table.getField().getName().equals("Test Step Results");
	}

	public String renderTableCell(TrackerLayoutLabelDto field, TrackerLayoutLabelDto column, Object value) {
		// Renders the value by type, then handles Test Step Results specially. The Result column
		// is wrapped in a class built from the value in lower case with a capital first letter, so
		// PASSED gives testRunPassed, while null or -- shows --. The Critical column shows an icon
		// for TRUE and -- otherwise.
		String result = emptyString();
		if (value instanceof Collection) {
			result = convertCollectionToString((Collection<?>)value);
		} else if (value instanceof NamedDto) {
			result = convertCollectionToString(Collections.singletonList(value));
		} else {
			result = renderFieldValue(column, value);
		}

		boolean isTestStepResults = field.getName().equals("Test Step Results");

		if (isTestStepResults && column.getName().equals("Result")) {
			try {
				String testRunResult = null;
				if (value != null && !value.equals("--")) {
					testRunResult = (String) value;
				}

				if (testRunResult != null) {
					result = new StringBuilder("<span class=\"testRunResultTablet")
							.append(" testRun" + StringUtils.capitalize(testRunResult.toLowerCase()))
							.append("\">").append(result).append("</span>")
							.toString();

				} else {
					result = "--";
				}
			} catch(ClassCastException ex) {
				// A non-string result keeps the plain rendering computed above.
				if (log.isDebugEnabled()) {
					log.debug("Ignored", ex);
				}
			}
		} else if (isTestStepResults && IsCriticalColumn.apply(column)) {
			if (Boolean.TRUE.equals(value)) {
				result = "<img src=\"" + contextPath + "/images/newskin/action/testrun-critical.png\" title=\"" + getText("tracker.field.Critical.label", "Critical") + "\"/>";
			} else {
				result = "--";
			}
		}

		return result;
	}

	public String renderNamedDto(Object value) {
		// Renders a single named value the same way list elements are rendered; other values give
		// emptyString().
		String result = emptyString();
		if (value instanceof NamedDto) {
			result = convertCollectionToString(Collections.singletonList(value));
		}

		return result;
	}

	public String getEditableTable(TrackerLayoutLabelDto tableField, Integer transitionId) {
		// Loads the table data for the current item, then renders it as editable.
		return renderEditableTable(getTableData(tableField), transitionId);
	}
	
	public String renderEditableTable(Table table, Integer transitionId) {
		// Decides whether the table can be edited. It then either falls back to renderTable, or
		// emits a script that initializes the client-side embeddedTable with the rendered cells
		// and a configuration map.
		if (table != null) {
			final TrackerItemDto trackerItem = getItem();
			final TrackerLayoutLabelDto tableField = table.getField();
			final DependsOnHierarchy hierarchy = getFieldDependencies(trackerItem);
			final int tableIndex = TrackerLayoutLabelDto.getTableIndex(tableField.getId());

			boolean tableEditable = isEditable(tableField);
			final List<TrackerLayoutLabelDto> columns = table.getColumns();
			boolean[] columnEditable = new boolean[columns.size()];
			int editableCount = 0;
			Object[][] rows = table.getRows();
			int rowCount = rows != null ? rows.length : 0;
			boolean addRemoveRow = false;

			// Check if the table contains any editable column
			int i = 0;
			for (TrackerLayoutLabelDto column: columns) {
				columnEditable[i] = isEditable(column);
				if (columnEditable[i]) {
					editableCount++;
				}
				i++;
			}
			// A table without any editable column is read-only, even when the table field itself
			// is editable.
			if (editableCount == 0) {
				// The whole table is read-only
				tableEditable = false;
			}

			// Rows may be added and removed only in tables that are not joined, and only when
			// every required column is shown and editable.
			if (tableEditable) {
				// Check add/remove row
				addRemoveRow = !table.isJoined();
				final List<TrackerLayoutLabelDto> cols = tableField.getTableColumns();
				if (cols != null && editableCount < cols.size()) {
					// We have a setup where some columns are hidden or read-only: check if we reured fields are filled	 
					for (TrackerLayoutLabelDto tableColumn: cols) {
						int idx = columns.indexOf(tableColumn);
						// && binds first: editable displayed columns and non-required columns
						// pass, while a required column that is hidden or read-only blocks row
						// changes.
						if (idx != -1 && columnEditable[idx] || !Boolean.TRUE.equals(tableColumn.getRequired())) {
							continue;
						}
						// Hidden or readonly required column found
						addRemoveRow = false;
						break;
					}
				}
			}

			// When there are no rows and no way to add one, the read-only rendering is enough.
			if (!tableEditable || rowCount == 0 && !addRemoveRow) {
				// The table is not editable at all or it doesn't allow add/remove row
				return renderTable(table);
			}

			// Render column descriptors
			List<Map<String, Object>> columnDescs = (List<Map<String, Object>>)ResponseViewHandler.prepare(columns, "EmbeddedTableColumn", user, request, getTextLocale(), trackerManager.getMessageSource());
			// Descriptors are paired with columns by index, which relies on prepare returning them
			// in column order.
			for (i = 0; i < columns.size(); i++) {
				final TrackerLayoutLabelDto column = columns.get(i);
				final Map<String, Object> columnDesc = columnDescs.get(i);

				// Add extra properties
				columnDesc.put("trackerId", trackerItem.getTracker().getId()); 
				columnDesc.put("taskId", trackerItem.getId());
				columnDesc.put("statusId", (trackerItem.getStatus() != null) ? trackerItem.getStatus().getId() : null);
				columnDesc.put("transitionId", transitionId);
				columnDesc.put("editable", columnEditable[i]);
				columnDesc.put("headerClass", StringUtils.removeEnd(column.getHeaderStyleClass(), "Data")); // Strip 'Data'
				columnDesc.put("styleClass", StringUtils.removeEnd(column.getStyleClass(), "Data"));
				columnDesc.put("defaultValue", column.getDefaultValue());

				// Choice options and the date-picker format are sent only for editable columns.
				if (tableEditable && columnEditable[i]) {
					List<LabelValueBean> options = getChoiceOptions(column);
					if (options != null && options.size() > 0) {
						columnDesc.put("options", options);
					}

					if (column.getInputType() == 3) {
						columnDesc.put("format", getDatePickerConfig());
					}
				}

				final NodeHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(column.getId()) : null);
				if (node != null) {
					// Fields on the node's parent path become dependencies: columns of this table
					// by column id, and fields outside any table by field id. Columns of other
					// tables are skipped.
					if (node.getLevel() > 1) {
						// Auto-populate referenced field values
						final List<Map<String, Object>> dependsOn = new ArrayList<Map<String, Object>>(node.getLevel() - 1);
						for (NodeHierarchy.Node fld: node.getParent().getPath()) {
							final Map<String, Object> dependency = new HashMap<String, Object>(4);
							int tblIdx = TrackerLayoutLabelDto.getTableIndex(fld.getId());
							if (tblIdx == tableIndex) {
								// The field is belongs to the same table
								dependency.put("column", fld.getId());
							} else if (tblIdx == -1) {
								// The field is not a table column
								dependency.put("field", fld.getId());
							}
							if (dependency.size() > 0) {
								dependsOn.add(dependency);
							}
						}
						if (dependsOn.size() > 0) {
							columnDesc.put("dependsOn", dependsOn);
						}
					}

					// Descendant columns in the same table are listed so the client can reset them
					// when this column changes.
					if (node.hasChildren()) {
						// Auto-reset dependent field values
						List<Integer> dependencies = new ArrayList<Integer>(4);
						for (NodeHierarchy.Node fld: node.getDescendants(false)) {
							int tblIdx = TrackerLayoutLabelDto.getTableIndex(fld.getId());
							if (tblIdx == tableIndex) {
								// The field is belongs to the same table
								dependencies.add(fld.getId());
							}
						}
						if (dependencies.size() > 0) {
							columnDesc.put("dependencies", dependencies);
						}
					}
				}
			}

			// Prepare URLs
			final StringBuilder rowValidationURL = new StringBuilder(128).append(request.getContextPath())
					.append("/trackers/ajax/validateEmbeddedTableRow.spr?");
			final StringBuilder choiceOptionsUrl = new StringBuilder(128).append(request.getContextPath())
					.append("/trackers/ajax/contextSpecificChoiceOptions.spr?");
			final StringBuilder checkValuesUrl = new StringBuilder(128).append(request.getContextPath())
					.append("/trackers/ajax/checkFieldValues.spr?");

			// All three AJAX URLs carry the tracker id. Row validation also takes the item id, and
			// either the transition or the current status.
			rowValidationURL.append("tracker_id").append("=").append(trackerItem.getTracker().getId());
			choiceOptionsUrl.append("tracker_id").append("=").append(trackerItem.getTracker().getId());
			checkValuesUrl.append("tracker_id").append("=").append(trackerItem.getTracker().getId());

			if (trackerItem.getId() != null) {
				rowValidationURL.append("&").append("task_id").append("=").append(trackerItem.getId());
			}

			if (transitionId != null) {
				rowValidationURL.append("&transition_id=").append(transitionId);
			} else if (trackerItem.getStatus() != null) {
				rowValidationURL.append("&status_id=").append(trackerItem.getStatus().getId());
			}

			if (trackerItem.getStatus() != null) {
				choiceOptionsUrl.append("&status_id=").append(trackerItem.getStatus().getId());
			}

			// Configuration options
			final Map<String, Object> config = new LinkedHashMap<String, Object>(16);
			config.put("table", "table[" + tableIndex + "]");
			config.put("name", getText("tracker.field." + tableField.getLabel() + ".label", tableField.getLabel()));
			// A missing header attribute means the header is shown.
			config.put("header", !Boolean.FALSE.equals(tableField.getBoolean("header"))); // Missing header attribute means true
			config.put("columns", columnDescs);
			config.put("editable", tableEditable);
			config.put("mutableRows", addRemoveRow);
			// Row numbers are shown only for tables whose field allows multiple selection.
			config.put("showRowNumber", tableField.getMultipleSelection());

			config.put("rowValidationURL", rowValidationURL.toString());
			config.put("rowNumberLabel", getText("tracker.table.rownum.label", "No."));
			config.put("addRowLabel", getText("tracker.table.row.add.label", "Add new row..."));
			config.put("addRowTooltip", getText("tracker.table.row.add.tooltip", "Add a new row to this table"));
			config.put("insertRowLabel", getText("tracker.table.row.insert.label", "Insert row here..."));
			config.put("insertRowTooltip", getText("tracker.table.row.insert.tooltip", "Insert a new row before the selected row"));
			config.put("editRowLabel", getText("tracker.table.row.edit.label", "Edit the row..."));
			config.put("editRowTooltip", getText("tracker.table.row.edit.tooltip", "Edit the selected row"));
			config.put("removeRowLabel", getText("tracker.table.row.remove.label", "Remove row..."));
			config.put("removeRowTooltip", getText("tracker.table.row.remove.tooltip", "Remove the selected row from the table"));
			config.put("removeRowConfirm", getText("tracker.table.row.remove.confirm", "Do you really want to remove the selected row from the table?"));
			config.put("noneText", getText("tracker.field.value.none", "None"));

			// Configuration options for the field editor of the embedded table
			final Map<String, Object> fieldEditor = new LinkedHashMap<String, Object>(16);
			fieldEditor.put("anyText", getText("tracker.field.value.any", "Any"));
			fieldEditor.put("noneText", getText("tracker.field.value.none", "None"));
			fieldEditor.put("filterText", getText("tracker.field.value.filter.label", "Filter"));
			fieldEditor.put("checkAllText", getText("tracker.field.value.choose.all", "Check all"));
			fieldEditor.put("uncheckAllText", getText("tracker.field.value.choose.none", "Uncheck all"));
			fieldEditor.put("submitText", getText("button.ok", "OK"));
			fieldEditor.put("cancelText", getText("button.cancel", "Cancel"));
			fieldEditor.put("choiceOptionsUrl", choiceOptionsUrl.toString());
			fieldEditor.put("checkValuesUrl", checkValuesUrl.toString());

			config.put("fieldEditor", fieldEditor);

			// Render the init function of embeddedTable
			final StringBuilder script = new StringBuilder(1024);
			script.append("<script type=\"text/javascript\">\n");
			script.append("$('#embeddedTable").append(tableIndex);

			// The item id is appended to the element id when the request asks for it. Items
			// without an id get a random postfix between 10000 and 10009999.
			Boolean postfixItemId = Common.tryToCreateBoolean(request.getParameter("postfixItemId"));
			if(TRUE == postfixItemId){
				Integer htmlIdPostfix = trackerItem.getId();
				if(htmlIdPostfix == null){
					// Items without an id get a random postfix instead.
					htmlIdPostfix = new Random().nextInt(10000000) + 10000;
				}
				script.append(htmlIdPostfix);
			}

			script.append("').embeddedTable(");
			// Cell values and configuration are serialized to JSON as the two arguments of the
			// embeddedTable call.
			script.append(toJSONString(renderEditableTableCells(columns, rows)));
			script.append(", ");
			script.append(toJSONString(config));
			script.append(");\n");
			script.append("</script>\n");

			return script.toString();
		}
		
		return "";
	}

	/**
	 * Renders a the table cells for editable table.
	 *
	 * @param columns the table columns
	 * @param rows the table cells (as raw values)
	 * @return decoded rows
	 */
	public Object[][] renderEditableTableCells(List<TrackerLayoutLabelDto> columns, Object[][] rows) {
		// Builds a fresh grid sized to the column list and fills it column by column. References,
		// languages, countries and booleans go through referenceManager.renderReferences. Dates
		// use the user's date-time pattern, defaulting to yyyy-MM-dd HH:mm. Input types 0, 10 and
		// 14 become a map holding the raw value and its HTML, and other values become rendered
		// text. Null cells stay null.
		Object[][] result = rows;
		if (columns != null && columns.size() > 0 && rows != null && rows.length > 0) {
			int colIdx = 0;
			result = new Object[rows.length][];
			for (int i = 0; i < rows.length; i++) {
				result[i] = new Object[columns.size()];
			}

			Map<String, String> specialValues = new LinkedHashMap<String, String>();
			Collection<? extends IdentifiableDto> references = null;
			for (TrackerLayoutLabelDto column: columns) {
				for (int i = 0; i < rows.length; i++) {
					// Cells beyond the length of a short row are read as null.
					Object value = (rows[i] != null && rows[i].length > colIdx) ? rows[i][colIdx] : null;

					if (value != null) {
						// Reset for each cell, so references from an earlier cell are not rendered
						// again.
						references = null;
						if (value instanceof IdentifiableDto) {
							references = Collections.singletonList((IdentifiableDto)value);
						} else if (value instanceof List) {
							if (column.isCountryField() || column.isLanguageField()) {
								referenceManager.resolveLanguageOrCountry(column, StringUtils.join((List)value, ','), specialValues, null, request.getLocale());
							} else {
								references = (List<? extends IdentifiableDto>)value;
							}
						} else if (value instanceof Date) {
							// The value must be rendered according to the user's preferences
							value = FastDateFormat.getInstance(user != null ? StringUtils.defaultIfEmpty(user.getDateTimeFormatPattern(), "yyyy-MM-dd HH:mm") : "yyyy-MM-dd HH:mm", user != null ? user.getTimeZone() : null, getTextLocale()).format((Date)value);
						} else if (value instanceof Boolean) {
							// Booleans are rendered through the same special-value path as country
							// and language names.
							specialValues.put(value.toString(), renderFieldValue(column, value));
						} else if (column.isCountryField() || column.isLanguageField()) {
							// The raw value contains codes which must be resolved into readable names
							referenceManager.resolveLanguageOrCountry(column, (String)value, specialValues, null, request.getLocale());
						} else if (column.getInputType() == 0 || column.getInputType() == 10 || column.getInputType() == 14) {
							Map<String, Object> valueDesc = new HashMap<String, Object>(4);
							valueDesc.put("value", value);
							valueDesc.put("html", renderFieldValue(column, value));
							value = valueDesc;
						} else {
							value = renderFieldValue(column, value);
						}

						// specialValues is cleared after each cell so its entries do not leak into
						// the next one.
						if (references != null || specialValues.size() > 0) {
							value = referenceManager.renderReferences(user, request, specialValues, references, false);
							specialValues.clear();
						}
					}
					result[i][colIdx] = value;
				}
				colIdx++;
			}
		}
		
		return result;
	}

	/**
	 * Parse the JSON-encoded table cells and transform them into real value objects.
	 *
	 * @param columns the table columns
	 * @param rows the JSON formatted string representing the table (as a JSON string)
	 * @return decoded rows
	 */
	public Object[][] decodeTableCells(List<TrackerLayoutLabelDto> columns, String rows) {
		// Parses the string first; blank or invalid JSON leads to a null result.
		return decodeTableCells(columns, parseJSON(rows));
	}
	
	/**
	 * Parse the JSON-encoded table cells and transform them into real value objects.
	 *
	 * @param columns the table columns
	 * @param rowsJSON the JSON formatted string representing the table (as a JSON node)
	 * @return decoded rows
	 */
	public Object[][] decodeTableCells(List<TrackerLayoutLabelDto> columns, JsonNode rowsJSON) {
		// Returns null for empty input. Each decoded row has one slot per column. Cells missing
		// from a short JSON row stay null, and a cell that fails to decode is logged and left
		// null.
		Object[][] rows = null;
		if (columns != null && columns.size() > 0 && rowsJSON != null && rowsJSON.isArray() && rowsJSON.size() > 0) {
			rows = new Object[rowsJSON.size()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new Object[columns.size()];
				JsonNode rowJSON = rowsJSON.get(i);
				if (rowJSON != null && rowJSON.isArray() && rowJSON.size() > 0) {
					int j = 0;
					for (TrackerLayoutLabelDto column: columns) {
						if (j < rowJSON.size()) {
							try {
								// Each JSON cell is first turned back into its encoded string
								// form, then decoded for its column.
								String encoded = AbstractJsonController.encodeFieldValue(rowJSON.get(j));
								rows[i][j] = decodeFieldValue(column, encoded);
							} catch (Throwable ex) {
								log.warn("Could not decode " + column + "=" + rowJSON.get(j) + " : " + ex.toString());
							}
						}
						j++;
					}
				}
			}
		}
		
		return rows;
	}

	/**
	 * Unpack a decoded field value.
	 *
	 * @param field the field
	 * @param encoded the packed value
	 * @return decoded value
	 * @throws ParseException value format is incorrect
	 */
	public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded) throws ParseException {
		// Input types 1, 2 and 11 are parsed as numbers. Type 3 is parsed as a date and throws
		// ParseException when it cannot be parsed. Types 5 to 7 become choices: a list for
		// multiple selection, otherwise the first option. All other types go through
		// TrackerLayoutLabelDto.decodeString. A null field or null string is returned unchanged.
		Object decoded = encoded;
		if (field != null && encoded != null) {
			switch (field.getInputType()) {
				case 1 :
				case 2 :
				case 11 :
					decoded = parseNumericFieldString(field, encoded);
					break;
				case 3 :
					decoded = FancyDate.getInstance(encoded, user, getTextLocale(), false);
					if (decoded == null) {
						throw new ParseException("Invalid date", 0);
					}
					break;
				case 5 :
				case 6 :
				case 7 :
					List<? extends NamedDto> choices = (List<? extends NamedDto>)resolver.decodeChoiceValues(field, encoded);
					if (Boolean.TRUE.equals(field.getMultipleSelection())) {
						decoded = choices;
					} else if (choices != null && choices.size() > 0) {
						decoded = choices.get(0);
					}
					break;
				default :
					decoded = TrackerLayoutLabelDto.decodeString(user, encoded, field.getInputType());
			}
		}
		return decoded;
	}
	
	/**
	 * Retrieves and sorts the list of choice options associated with the specified field.
	 *
	 * @param field the field
	 * @return the dynamically generated sorted list of choice options
	 */
	public List<LabelValueBean> getChoiceOptions(TrackerLayoutLabelDto field) {
		// Choice fields that are not references use the field's filter when set, otherwise the
		// tracker's option map. The options are sorted, their labels translated, and their
		// descriptions used as titles. Country, language and boolean fields get fixed lists, and
		// other fields give null.
		List<LabelValueBean> options = null;
		if (field.isChoiceField() && !TrackerItemFieldHandler.fieldIsReference(field)) {
			List<TrackerChoiceOptionDto> choiceOptions = null;
			if (StringUtils.isNotBlank(field.getFilter())) {
				choiceOptions = (List<TrackerChoiceOptionDto>)resolver.decodeChoiceValues(field, field.getFilter());
			} else {
				Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(getItem().getTracker(), field.getId());
				if (optionMap != null && optionMap.size() > 0) {
					choiceOptions = new ArrayList<TrackerChoiceOptionDto>(optionMap.size() / 2);
					for (Entry<Object,TrackerChoiceOptionDto> option: optionMap.entrySet()) {
						// Only entries keyed by an Integer are taken from the option map.
						if (option.getKey() instanceof Integer) {
							choiceOptions.add(option.getValue());
						}
					}
				}
			}
			
			if (choiceOptions != null) {
				options = new ArrayList<LabelValueBean>(choiceOptions.size());
				Collections.sort(choiceOptions);

				for (TrackerChoiceOptionDto choiceOption : choiceOptions) {
					LabelValueBean option = new LabelValueBean(translateTrackerChoice(choiceOption.getName()), choiceOption.getId().toString());
					option.setTitle(choiceOption.getDescription());
					options.add(option);
				}
			}
		} else if (field.isCountryField()) {
			options = toChoiceOptions(CountryOptions.getCountries(getTextLocale()));
		} else if (field.isLanguageField()) {
			options = toChoiceOptions(CountryOptions.getLanguages(getTextLocale()));
		} else if (field.isBooleanField()) {
			options = Arrays.asList(new LabelValueBean[] {
				new LabelValueBean(getText("boolean.true.label", Boolean.TRUE.toString()), Boolean.TRUE.toString()),
				new LabelValueBean(getText("boolean.false.label", Boolean.FALSE.toString()), Boolean.FALSE.toString())
			});
		}
		
		return options;
	}

	/**
	 * Convert a flat key-value map into a list of {@link LabelValueBean}.
	 *
	 * @param optionMap the keys are the displayed values, the values are the represented values
	 * @return list of options
	 */
	public static List<LabelValueBean> toChoiceOptions(Map<String, String> optionMap) {
		// Keys become labels and values become the submitted values, in the map's iteration order;
		// a null map gives null.
		List<LabelValueBean> options = null;
		if (optionMap != null) {
			options = new ArrayList<LabelValueBean>(optionMap.size());
			for (Entry<String,String> option: optionMap.entrySet()) {
				options.add(new LabelValueBean(option.getKey(), option.getValue()));
			}
		}
		return options;
	}
	
	/**
	 * Get configuration for the date picker.
	 *
	 * @return the configuration map which can be used by {@link #getDatePickerJSON()}
	 */
	public Map<String, Object> getDatePickerConfig() {
		// Converts the user's date pattern for the picker: yyyy-MM-dd becomes yy-mm-dd, and dd MMM
		// yyyy becomes dd M yy. Only the first matching month rule and the first matching weekday
		// rule apply.
		final DateFormatSymbols symbols = DateFormatSymbols.getInstance(getTextLocale());
		
		String format = user != null ? StringUtils.defaultString(user.getDateFormatPattern(), "yyyy-MM-dd") : "yyyy-MM-dd";
		format = format.replace("yyyy", "yy");
		if (format.contains("MMMM")) {
			format = format.replace("MMMM", "MM");
		} else if (format.contains("MMM")) {
			format = format.replace("MMM", "M");
		} else if (format.contains("MM")) {
			format = format.replace("MM", "mm");
		} else {
			format = format.replace("M", "m");
		}
		
		if (format.contains("EEEE")) {
			format = format.replace("EEEE", "DD");
		} else if (format.contains("EEE")) {
			format = format.replace("EEE", "D");
		} else if (format.contains("EE")) {
			format = format.replace("EE", "D");
		} else {
			format = format.replace("E", "D");
		}
		
		final Map<String, Object> config = new HashMap<String, Object>(8);
		config.put("dateFormat", format);
		// Java weekday arrays leave index 0 empty, so elements 1 to 7, Sunday first, are copied.
		config.put("dayNames", Arrays.copyOfRange(symbols.getWeekdays(), 1, 8));
		config.put("dayNamesMin", Arrays.copyOfRange(symbols.getShortWeekdays(), 1, 8));
		config.put("dayNamesShort", Arrays.copyOfRange(symbols.getShortWeekdays(), 1, 8));
		// Calendar numbers Sunday as 1, so Sunday becomes 0 and Monday 1.
		config.put("firstDay", Calendar.getInstance(getTextLocale()).getFirstDayOfWeek() - 1); // 0 must represent the first day
		config.put("monthNames", symbols.getMonths());
		config.put("monthNamesShort", symbols.getShortMonths());
		
		return config;
	}
	
	/**
	 * Convert locale specific date-picker options into JSON format.
	 *
	 * @return JSON string representing the Date-Picker properties
	 */
	public String getDatePickerJSON() {
		return toJSONString(getDatePickerConfig());
	}

	/**
	 * Convert Java object into JSON formatted string.
	 *
	 * @param data any Java object acceptable by {@link ObjectMapper#writeValueAsString(Object)}
	 * @return the JSON string
	 */
	protected String toJSONString(Object data) {		
		// Serialization errors are logged and produce empty text.
		String result = "";
		try {
			result = jsonMapper.writeValueAsString(data);
		} catch (Exception ex) {
			log.error("toJSONString() failed", ex);
		}
		
		return result;
	}

	/**
	 * Decode a JSON string into JSON-Tree.
	 *
	 * @param jsonString JSON formatted string
	 * @return the decoded JSON node if any, null otherwise
	 */
	protected JsonNode parseJSON(String jsonString) {
		// Blank input or unparsable JSON gives null; parse errors are logged together with the
		// input.
		JsonNode result = null;
		if ((jsonString = StringUtils.trimToNull(jsonString)) != null) {
			try {
				result = jsonMapper.readTree(jsonString);
			} catch (Exception ex) {
				log.error("decodingJSON(" + jsonString + ") failed", ex);
			}
		}
		
		return result;
	}
	
	/**
	 * Get shortended path for the tracker item, path in the form: ./parent_directory/child_directory/
	 * @return the HTML escaped path
	 */
	public String getPath() {
		// The path comes from TrackerItemPathBuilder for the current user and is HTML-escaped.
		final TrackerItemPathBuilder pathBuilder = new TrackerItemPathBuilder(user);
		final String path = pathBuilder.getPath(getItem());
		return HtmlUtils.htmlEscape(path);
	}

	/**
	 * Get path and name for the tracker item, path in the form: ./parent_directory/child_directory/item_name
	 * @return the HTML escaped path and name
	 */
	public String getPathAndName(final TrackerItemDto item) {
		// A slash is added between a nonempty path and the name, so ./a/b and X give ./a/b/X; an
		// empty path gives the name alone.
		final TrackerItemPathBuilder pathBuilder = new TrackerItemPathBuilder(user);
		String path = pathBuilder.getPath(item);
		if (!StringUtils.isEmpty(path) && !path.endsWith("/")) {
			path = path + "/";
		}
		path = path + item.getName();
		return HtmlUtils.htmlEscape(path);
	}

	/**
	 * Converts the user defined artifact attribute values into key-value pairs ordered by key (where the key is the label and the value is converted value stored as string representation) for easier display.
	 *
	 * @param artifact the artifact to handle
	 * @return converted attributes as a key-value pairs ordered by key (names are the labels, values are the converted stored as string representation)
	 */
	public Map<TrackerLayoutLabelDto, String> getAttributes(ArtifactDto artifact) {
		// Produces one entry per attribute definition of the artifact's type, in definition order,
		// rendered through renderFieldValue. Artifacts without definitions give an empty map.
		Map<TrackerLayoutLabelDto, String> result = Collections.emptyMap();
		if (artifact != null) {
			final List<TrackerLayoutLabelDto> definitions = metadataRegistry.getDefinitions(artifact.getTypeId());
			if (definitions != null && definitions.size() > 0) {
				result = new LinkedHashMap<TrackerLayoutLabelDto, String>(definitions.size());
				for (TrackerLayoutLabelDto definition : definitions) {
					try {
						// If conversion or rendering fails, the stored string, or emptyString(),
						// is used instead.
						Object value = artifact.getAttributeAs(definition.getTitle(), definition.getInputType());
						result.put(definition, renderFieldValue(definition, value));
					} catch (Throwable ex) {
						result.put(definition, StringUtils.defaultIfEmpty(artifact.getString(definition.getTitle()), emptyString()));
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Set the user defined artifact attribute values (from a stored representation).
	 *
	 * @param artifact the artifact to handle
	 * @param attributes the attributes as a key-value pairs (where the keys are names and values are the stored representation)
	 * @throws ParseException invalid attribute value type has been detected
	 */
	public void setAttributes(ArtifactDto artifact, Map<String, String> attributes) throws ParseException {
		// All defined attributes are cleared first, so attributes absent from the map end up
		// unset. Blank values are stored as null, names with a definition are decoded through it,
		// and unknown names keep the trimmed string. A ParseException leaves the earlier
		// attributes already set.
		if (artifact != null) {
			List<TrackerLayoutLabelDto> definitions = metadataRegistry.getDefinitions(artifact.getTypeId());
			if (definitions != null && definitions.size() > 0) {
				// Clean up old definitions
				for (final TrackerLayoutLabelDto definition : definitions) {
					artifact.clearAttribute(definition.getTitle());
				}
			}
			
			if (attributes != null && attributes.size() > 0) {
				Object value;
				TrackerLayoutLabelDto definition;
				Object valStr;
				String name = null;
				for (Entry<String, String> attribute :attributes.entrySet()) {
					if (attribute != null && (name = StringUtils.trimToNull(attribute.getKey())) != null) {
						valStr = StringUtils.trimToNull(attribute.getValue());
						
						value = valStr;
						if (valStr != null && !valStr.equals(emptyString())) {
							definition = metadataRegistry.getDefinition(artifact.getTypeId(), name);
							if (definition != null) {
								value = decodeFieldValue(definition, (String)valStr);
							}
						} else {
							value = null;
						}
						
						artifact.setAttribute(name, value);
					}
				}
			}
		}
	}

	public Object getProperty(TrackerItemDto item, TrackerLayoutLabelDto label) throws Exception {
		// Re-initializes only when a different object is the current row, compared by identity;
		// re-initializing also clears the page caches.
		if (getCurrentRowObject() !=  item) {
			this.initForTrackerItem(item);
		}
		return getProperty(label);
	}

	protected Object getProperty(TrackerLayoutLabelDto label) throws Exception {
		// A null label gives emptyString(). Otherwise displaytag's LookupUtil reads the label's
		// property from this decorator, so a property named status calls getStatus.
		if (label == null) {
			return emptyString();
		}
		
		final String property = label.getProperty();	    
	    return LookupUtil.getProperty(this, property);
	    
	}

	protected String getDataTtId(TrackerItemRevisionDto revision) {
		// Overridable hook for the tree row id; here it is the item id.
		return revision.getDto().getId().toString();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	private String createLinkWithTooltipIcon(TrackerItemRevisionDto item, String link, String escStr) {
		// Renders the item link through WikiLinkWrapper, with badges hidden and the user's
		// preferred browser window target.
		WikiLinkWrapper wikiLinkWrapper = new WikiLinkWrapper();
 	 	wikiLinkWrapper.hideBadges = TRUE;
		wikiLinkWrapper.item=item;
		wikiLinkWrapper.target= UserSettingSupport.getNewBrowserWindowTarget(user);

		return wikiLinkWrapper.render(request);
	}

	protected boolean isFieldVisible(final TrackerItemDto item, final int fieldId) {
		// A null item is never readable; otherwise the resolver decides per item and field.
		if (item == null) {
			return false;
		}

		return resolver.isFieldReadable(item, fieldId);
	}

	protected boolean useHtmlRowId() {
		// Subclasses may return false to leave the item id out of the row id string.
		return true;
	}

	public TrackerItemRevisionDto getTrackerItemRevisionDto() {
		// Revision preferred by the referring-issue statistics; it is null until set from outside.
		return trackerItemRevisionDto;
	}

	public void setTrackerItemRevisionDto(TrackerItemRevisionDto trackerItemRevisionDto) {
		this.trackerItemRevisionDto = trackerItemRevisionDto;
	}

	public boolean isSprintHistory() {
		return sprintHistory;
	}

	public void setSprintHistory(boolean sprintHistory) {
		this.sprintHistory = sprintHistory;
	}
}

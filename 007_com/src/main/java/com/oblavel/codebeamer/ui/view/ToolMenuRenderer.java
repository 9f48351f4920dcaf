/*
 * Renders the HTML tool bar: one table cell per visible tab, each with a popup menu built from the
 * configured ActionItems, navigation history, trackers, and licence and permission checks. render
 * produces the whole bar: it resolves the selected tab, builds localized, URL-templated clones of
 * the visible items in buildTabsVisible, and wraps getToolMenuBody's cells between
 * getToolMenuHeader and getToolMenuFooter. On that path tabs carry only their predefined children
 * plus JS callback attributes. renderMenuItems renders a single tab with the dynamic entries from
 * getPopupActions, fed by recently visited projects and by recently visited entities grouped under
 * integer type keys. renderUrlTemplate and getRevisionFromRequest serve both paths and fill
 * project, user and baseline placeholders from the current request.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.tree.TrackerHomePageTreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.DefaultBaselineKey;
import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.controller.trackerlist.ProjectTrackerConfigurationController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.MenuRenderer;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.util.Anchor;
import org.displaytag.util.DefaultHref;
import org.displaytag.util.Href;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Renders the tool menu.
 */
public class ToolMenuRenderer extends AbstractMenuRenderer {
	private static final Logger logger = Logger.getLogger(ToolMenuRenderer.class);

	/**
	 * Menu items that in any case should be displayed.
	 */
	private static final Set<String> DEFAULT_MENU_ITEMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"login",
			"mystart",
			"project_browser",
			"queries",
			"review",
			"members",
			"labels",
			"admin",
			"sysadmin"
	)));

	/**
	 * Should be used to control access to the tab.
	 */
	private static final Map<String, String> TAB_MODULE_NAME = new HashMap<String, String>();

	static {
		// Keys are tab ids and values are the licence module names that isTabLicensed checks; a
		// tab with no entry here, such as "mystart", is never hidden for licence reasons.
		TAB_MODULE_NAME.put("wikispace", "wikispace");
		TAB_MODULE_NAME.put("docs", "documents");
		TAB_MODULE_NAME.put("tracker", "trackers");
		TAB_MODULE_NAME.put("report", "reports");
		TAB_MODULE_NAME.put("sources", "scm");
		TAB_MODULE_NAME.put("labels", "labels");
		TAB_MODULE_NAME.put("baselines", "baselines");
	}

	/**
	 * Shared pattern that addTrackerMenuItems passes down so each tracker name is looked up as a
	 * message code before it is shown.
	 */
	private static MessageFormat trackerName = new MessageFormat("tracker.{0}.label");

	/**
	 * Spring-injected collaborators; of these only messageSource is null-checked, in getText, so
	 * the renderer has to be a wired bean before render or renderMenuItems runs.
	 */
	@Autowired
	private NavigationHistoryDao navigationHistoryDao;
	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private MessageSource messageSource;
	@Autowired
	private LicenseCode licenseCode;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private ProjectTrackerConfigurationController projectTrackerConfigurationController;
	@Autowired
	private CommonDtoFieldRenderers commonDtoFieldRenderers;
	@Autowired
	private CommonMenuComponentsRenderer commonMenuComponentsRenderer;
	@Autowired
	private TrackerHomePageSupport trackerHomePageSupport;
	@Autowired
	private UserManager userManager;

	/**
	 * Stores the configured tab list as given; render and renderMenuItems search it by id, and
	 * render throws when it is null or empty.
	 */
	@Override
	public void setActionItems(List<ActionItem> actionItems) {
		this.actionItems = actionItems;
	}

	/**
	 * Replaces the licence lookup that isTabLicensed and the review branch of getPopupActions
	 * consult.
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Resolves a message code for the locale, with text as the default when the code has no
	 * message; without a messageSource the default comes back directly. Most callers pass the same
	 * string as code and default, so an untranslated label is shown unchanged.
	 */
	protected String getText(Locale locale, String code, Object[] args, String text) {
		if (messageSource != null) {
			return messageSource.getMessage(code, args, text, locale);
		}
		return text;
	}

	/**
	 * Renders the menu popup items.
	 * @param request       the http request
	 * @param projectId     the id of the project
	 * @param tabId         the selected tab name
	 * @param baselineId    the id of the baseline
	 * @return the rendered menu popup items
	 */
	public String renderMenuItems(HttpServletRequest request, Integer projectId, String tabId, Integer baselineId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = (projectId != null ? projectManager.findById(user, projectId) : null);
		Locale locale = ControllerUtils.getLocale(request);

		// A baseline id that doesn't resolve to an artifact passing isA(12) is logged and set to
		// null, so the project history below is then read without a baseline.
		if (baselineId != null) {
			ArtifactDto baseline = artifactManager.findById(user, baselineId);

			if (baseline == null || !baseline.isA(12)) {
				logger.warn("Not valid baseline id: " + baselineId);
				baselineId = null;
			}
		}

		// Looks up the tab whose id equals tabId; when none matches, an empty ActionItem stands in
		// below, so one cell is still rendered.
		ActionItem selectedActionItem = (ActionItem) CollectionUtils.find(actionItems, new Predicate() {
			@Override
			public boolean evaluate(Object obj) {
				return ((ActionItem) obj).getId().equals(tabId);
			}
		});

		List<ActionItem> tabs = new ArrayList<ActionItem>();
		// The selected item is cloned so that attaching popup children and CSS classes later
		// leaves the shared configured item untouched.
		ActionItem cloneActionItem = selectedActionItem == null ? new ActionItem() : selectedActionItem.clone();

		List<ProjectDto> recentlyVisitedProjects = new ArrayList<ProjectDto>();
		Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities = new HashMap<Integer, List<NavigationHistoryDto>>();
		// Both history lookups are capped at Config.getMaxHistoryItems(); the entity map groups
		// entries under integer type keys that getPopupActions reads back.
		int maxHistoryItems = Config.getMaxHistoryItems();
		recentlyVisitedProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, project != null ? project.getId() : null, maxHistoryItems);
		recentlyVisitedEntities = navigationHistoryDao.findRecentlyVisitedEntities(user, null, null, maxHistoryItems);

		// Project-scoped history, optionally within the baseline, is merged over the global map.
		// putAll replaces a global list that has the same type key, so project entries win per
		// key; if the global map is empty, the project map is used as is.
		if (project != null) {
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedProjectEntities = navigationHistoryDao.findRecentlyVisitedEntities(user, project.getId(), createDummyProjectAwareDto(project), maxHistoryItems, baselineId);

			if (recentlyVisitedEntities.size() > 0) {
				recentlyVisitedEntities.putAll(recentlyVisitedProjectEntities);
			} else {
				recentlyVisitedEntities = recentlyVisitedProjectEntities;
			}
		}

		// toolbarMenu is true here, so getTabChildren builds the dynamic entries through
		// getPopupActions. The clone serves both as the tab whose entries are built and as the tab
		// whose predefined children are merged in front.
		List<ActionItem> popupItems = getTabChildren(request, user, locale, project, selectedActionItem, recentlyVisitedProjects, recentlyVisitedEntities, cloneActionItem, cloneActionItem, true);

		// An empty popup gets one disabled entry labelled by the "menu.empty" message, so the
		// opened menu is never blank.
		if (popupItems == null || popupItems.isEmpty()) {
			ActionItem emptyAction = new ActionItem(messageSource.getMessage("menu.empty", null, request.getLocale()), "#");
			emptyAction.setDisabled(true);
			popupItems.add(emptyAction);
		}

		// Only a single cell is produced; unlike render, no toolbar header or footer is added.
		cloneActionItem.setChildren(popupItems);
		tabs.add(cloneActionItem);

		StringBuilder buffer = new StringBuilder();
		buffer.append(getToolMenuBody(request, tabs));

		return buffer.toString();
	}

	/**
	 * Renders the tool menu.
	 * @param request       the http request
	 * @param selectedTool  the selected tool name
	 * @return the rendered tool menu
	 */
	@Override
	public String render(HttpServletRequest request, String selectedTool) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// The entity shown on the page is read only to move user wiki pages to the My Start tab
		// below.
		ProjectAwareDto current = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
		Locale locale = ControllerUtils.getLocale(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Tool menu rendered for <" + (user == null ? "-" : user.toString()) + "> in <" + (project == null ? "-"
				: project.toString()) + ">");
		}

		// An empty configured tab list aborts rendering with an exception instead of emitting an
		// empty toolbar.
		if (actionItems == null || actionItems.isEmpty()) {
			CodebeamerRuntimeException ex = new CodebeamerRuntimeException("Empty tool menu.");
			throw ex;
		}

		if (project != null) {
			if (project.getId() == null || project.isSystemProject()) {
				// only use the current project if it is a real project
				project = null;
			}
		}

		// user wiki pages belong to the My Start tab
		if (current != null && current instanceof WikiPageDto && SitemeshModuleDefaults.WIKI.getModule().equals(selectedTool)) {
			if (((WikiPageDto) current).isUserPage()) {
				selectedTool = SitemeshModuleDefaults.MY_START.getModule();
			}
		}

		// A "cmdb" selection is mapped to "tracker" before the lookup, so the tracker tab is
		// highlighted for it.
		final String selectedToolFixed = fixCMDBMenus(request, selectedTool);

		ActionItem selectedActionItem = (ActionItem) CollectionUtils.find(actionItems, new Predicate() {
			@Override
			public boolean evaluate(Object obj) {
				return ((ActionItem) obj).getId().equals(selectedToolFixed);
			}
		});
		// Unknown tool names fall back to the first configured tab; actionItems is non-empty after
		// the check above, so selectedActionItem is never null past this point.
		if (selectedActionItem == null) {
			selectedActionItem = actionItems.get(0);
		}

		// the project browser is project independent
		if ("project_browser".equals(selectedActionItem.getId())) {
			project = null;
		}

		// When no SessionCache exists for this request, context data is set up here and cleared in
		// the finally block; an existing session is reused and not cleared here.
		boolean ownSession = false;
		SessionCache session = SessionCache.getInstance();

		if (session == null) {
			SecurityFilter.initRequestContextData(request);
			ownSession = true;
		}

		try {
			List<ActionItem> tabs = new ArrayList<ActionItem>();

			List<ProjectDto> recentlyVisitedProjects = new ArrayList<ProjectDto>();
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities = new HashMap<Integer, List<NavigationHistoryDto>>();
			// The two empty history containers are only passed along: buildTabsVisible calls
			// getTabChildren with toolbarMenu false, which never reads them, so each tab carries
			// only predefined children.
			tabs = buildTabsVisible(request, user, locale, project, selectedActionItem, recentlyVisitedProjects, recentlyVisitedEntities);

			StringBuilder buffer = new StringBuilder();

			// The selected tab's "selectionStyle" property becomes an extra CSS class on the
			// toolbar div; a missing property yields an empty string.
			final String toolMenuStyle = StringUtils.trimToEmpty((String) selectedActionItem.getProperties().get("selectionStyle"));
			// Order matters: the header opens the div, table and row, the body adds one td per
			// tab, and the footer adds the icon cell and closes row, table and div.
			buffer.append(getToolMenuHeader(toolMenuStyle));
			buffer.append(getToolMenuBody(request, tabs));
			buffer.append(getToolMenuFooter(request, user, locale));
			return buffer.toString();
		} finally {
			if (ownSession) {
				SecurityFilter.clearRequestContextData();
			}
		}
	}

	/**
	 * Wraps the project in an otherwise empty CbQLDto so the history DAO receives a
	 * ProjectAwareDto that carries just the project.
	 */
	private ProjectAwareDto createDummyProjectAwareDto(ProjectDto project) {
		CbQLDto projectAware = new CbQLDto();
		projectAware.setProject(project);
		return projectAware;
	}

	/**
	 * Returns those tabs that are configurable for a project.
	 * @param request
	 */
	public List<ActionItem> getTabsConfigurableForProject(HttpServletRequest request) {
		// Keeps tabs that are not in DEFAULT_MENU_ITEMS, pass the licence check and whose
		// "requiresProject" property parses to true; a missing property yields null, which
		// Boolean.TRUE.equals rejects. Each result is a fresh item holding only the id and the
		// localized label.
		List<ActionItem> items = new ArrayList<>(actionItems.size());

		for (ActionItem actionItem : actionItems) {
			if (actionItem != null && !DEFAULT_MENU_ITEMS.contains(actionItem.getId()) && isTabLicensed(actionItem) && Boolean.TRUE
					.equals(isActionRequiresProject(actionItem))) {

				ActionItem item = new ActionItem();
				item.setId(actionItem.getId());
				item.setLabel(getText(ControllerUtils.getLocale(request), actionItem.getLabel(), null, actionItem.getLabel()));

				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Returns the disabled menu items. The disabled menu items are stored in
	 * the unusedBlb1 field of ProjectDto as a comma separated string.
	 * @return the disabled menu items.
	 */
	public static Set<String> getDisabledMenuItems(ProjectDto project) {
		// Without a project the immutable empty set is returned, so nothing is disabled and
		// callers must not add to it. With a project, for example "  wiki, ,docs" yields {wiki,
		// docs, forum}: tokens are trimmed, blank ones are dropped and "forum" is always added.
		Set<String> disabled = Collections.emptySet();

		if (project != null) {
			disabled = new HashSet<String>(8);

			if (StringUtils.isNotBlank(project.getUnusedBlb1())) {
				for (StringTokenizer parser = new StringTokenizer(project.getUnusedBlb1(), ","); parser.hasMoreTokens(); ) {
					String token = StringUtils.trimToNull(parser.nextToken());

					if (token != null) {
						disabled.add(token);
					}
				}
			}

			// the forum is always disabled
			if (!disabled.contains("forum")) {
				disabled.add("forum");
			}
		}

		return disabled;
	}

	// the cmdb tool is shown in the tracker tab
	private String fixCMDBMenus(HttpServletRequest request, final String selectedTool) {
		// Any other value, including null, is returned unchanged; the request is not read.
		String selectedToolFixed = selectedTool;

		if ("cmdb".equals(selectedTool)) {
			selectedToolFixed = "tracker";
		}

		return selectedToolFixed;
	}

	/**
	 * Leaves the table row open; getToolMenuFooter closes the row, the table and the div.
	 */
	private String getToolMenuHeader(String selectedStyle) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("<!-- toolbar start -->\n").append("<div class=\"toolbar ").append(selectedStyle).append("\" >");
		buffer.append("<table class=\"tab\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n").append("<tr>\n");

		return buffer.toString();
	}

	/**
	 * Search markup comes before the user link and history in the last cell, followed by an empty
	 * headerTogglerContainer div; both widgets come from CommonMenuComponentsRenderer.
	 */
	private String getToolMenuFooter(HttpServletRequest request, UserDto user, Locale locale) {
		StringBuilder buffer = new StringBuilder();

		String userLink = commonMenuComponentsRenderer.getUserLinkAndHistory(request, user, locale);
		String searchMenu = commonMenuComponentsRenderer.getSearchMenuInToolbar(request, user, locale);

		buffer.append("<td class='toolbarIconContainer'>").append(searchMenu).append(userLink).append("<div id='headerTogglerContainer'></div>").append("</td>").append("</tr>\n").append("</table>\n")
			.append("</div>").append("\n<!-- toolbar end -->\n");

		return buffer.toString();
	}

	private String getToolMenuBody(HttpServletRequest request, List<ActionItem> tabs) {
		// The first pass marks tabs for styling and changes the passed items, which both callers
		// supply as clones. With tabs A, B, C and B selected, A ends up with "currentTabPre first"
		// (classes are prepended) and C with "currentTabPost"; if the first tab is selected,
		// addCssClass ignores the null previous tab.
		boolean selected = false;
		ActionItem previous = null;
		boolean first = true;

		for (ActionItem tab : tabs) {
			if (first) {
				addCssClass(tab, "first");
				first = false;
			}

			if (selected) {
				selected = false;
				addCssClass(tab, "currentTabPost");
			}

			if (tab.isSelected()) {
				addCssClass(previous, "currentTabPre");
				selected = true;
			}

			previous = tab;
		}

		StringBuilder out = new StringBuilder(256);

		for (ActionItem tab : tabs) {
			List<ActionItem> popupItems = tab.getChildren();

			// The selected tab contributes the "currentTab" prefix, which buildCssForTabPart turns
			// into "currentTabCenter".
			String selectedTabCssPrefix = tab.isSelected() ? "currentTab" : "";
			String cssProjectDependent = "";

			if (Boolean.TRUE.equals(isActionRequiresProject(tab))) {
				cssProjectDependent = "projectDependentTab";
			}

			// buildCssForTabPart appends "Center" to the tab's whole class string, so
			// "currentTabPre first" becomes "currentTabPre firstCenter"; "hasSubmenu" is added
			// only when the tab has popup items.
			String cssClass = StringUtils.trimToEmpty("toolbarTab menuContainer " + cssProjectDependent + " " + StringUtils
				.trimToEmpty(tab.getCssClass()) + " " + buildCssForTabPart("Center", selectedTabCssPrefix, tab
				.getCssClass()) + " " + ((popupItems == null || popupItems.isEmpty() ? "" : "hasSubmenu")));

			out.append("<td ");
			if (!cssClass.isEmpty()) {
				out.append("class=\"").append(cssClass).append("\"");
			}

			// Tab attributes, such as the JS callback names set in buildTabsVisible, are written
			// with HTML-escaped values and keys as given.
			if (tab.getAttributes() != null) {
				for (Map.Entry<String, String> attribute : tab.getAttributes().entrySet()) {
					out.append(" ").append(attribute.getKey()).append("=\"").append(StringEscapeUtils.escapeHtml(attribute.getValue())).append("\"");
				}
			}

			out.append(" >");

			String value = StringUtils.defaultString(tab.getLabel()).trim();

			// With a URL the label is wrapped in a displaytag anchor with class "menuLabel";
			// without one the plain label text is the menu element.
			String menuElemUrl = tab.getUrl();
			String menuElem;
			if (tab.getUrl() != null) {
				Href href = new DefaultHref(tab.getUrl().trim());
				final Anchor anchor = new Anchor(href, value);
				anchor.setClass("menuLabel");
				menuElem = anchor.toString().trim();
			} else {
				menuElem = value;
			}

			// The id "<tabId>_ToolBarItem", for example "tracker_ToolBarItem", names the menu and
			// is also what getToolbarTab receives in the alignment config below.
			final String menuId = tab.getId() + "_ToolBarItem";

			RequestResourceManager requestResourceMan = RequestResourceManager.getInstance(request);
			// A new MenuRenderer is made for each tab; only the JS init function name is
			// overridden, to "initTopMenu".
			MenuRenderer menuRenderer = new MenuRenderer(request, messageSource, requestResourceMan) {

				@Override
				protected String getInitFunctionName() {
					return "initTopMenu";
				}

			};

			menuRenderer.setTopItemCSSClass("toolbarTopMenu");

			// The popup's top-left corner is aligned to the tab's bottom-left corner, re-aligned
			// before showing and on window resize, and shifted by [0,1]; for tab "docs" the string
			// is [getToolbarTab('docs_ToolBarItem'), 'tl', 'bl', ['beforeShow', 'windowResize'],
			// [0,1]].
			final int x = 0;
			final int y = 1;

			String menuAlignment = String.format("[getToolbarTab('%s'), 'tl', 'bl', ['beforeShow', 'windowResize'], [%d,%d]]",
				menuId, x, y);
			Properties cfg = menuRenderer.getMenuConfigArguments();
			cfg.put("context", menuAlignment);
			cfg.put("constraintoviewport", "false");

			// menu opens on mouse click and not on mouse move/hover
			if (this.OPEN_MAIN_MENU_ON_CLICK_ONLY) {
				cfg.put("openOnClick", "true");
			}

			menuRenderer.setInline(true);

			menuRenderer.setToolbarMenu(true);
			// The menu's abbreviate length follows this renderer's abbreviateLength property, 40
			// unless set.
			menuRenderer.setAbbreviateLength(getAbbreviateLength());

			// Writes the menu straight into out; the td opened above is closed right after.
			menuRenderer.renderMenu(out, null, menuElem, menuElemUrl, menuId, false, popupItems);

			out.append("</td>\n");
		}

		return out.toString();
	}

	// opens the main menu, when user clicks on the main menu element only
	final boolean OPEN_MAIN_MENU_ON_CLICK_ONLY = true;

	/**
	 * Prepends the new class to the existing ones, so adding "first" to " active " gives "first
	 * active"; a null tab or class changes nothing.
	 */
	private void addCssClass(ActionItem tab, String cssClass) {
		if (tab != null && cssClass != null) {
			cssClass = StringUtils.trimToEmpty(cssClass + " " + StringUtils.trimToEmpty(tab.getCssClass()));
			tab.setCssClass(cssClass);
		}
	}

	/**
	 * Appends part to each non-empty argument and joins the results with spaces: ("Center",
	 * "currentTab", "") gives "currentTabCenter" and ("Center", "", "") gives "".
	 */
	private String buildCssForTabPart(String part, String... csses) {
		StringBuilder buf = new StringBuilder(100);

		for (String css : csses) {
			if (StringUtils.isNotEmpty(css)) {
				if (buf.length() > 0) {
					buf.append(" ");
				}

				buf.append(css + part);
			}
		}

		return buf.toString();
	}

	/**
	 * Turns the configured items into localized, URL-templated clones in configuration order,
	 * skipping those in the project's disabled set and those rejected by isTabVisible.
	 */
	private List<ActionItem> buildTabsVisible(HttpServletRequest request, UserDto user, Locale locale, ProjectDto project, ActionItem selectedActionItem, List<ProjectDto> recentlyVisitedProjects, Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities) {
		List<ActionItem> tabs = new ArrayList<ActionItem>();
		Set<String> disabled = getDisabledMenuItems(project);
		EntityCache cache = EntityCache.getInstance(user);

		for (ActionItem actionItem : actionItems) {
			// only collect the visible items
			boolean tabVisible = (actionItem != null && ! disabled.contains(actionItem.getId()) && isTabVisible(actionItem, project, user, request));

			if (("members".equals(actionItem.getId()) && cache.hasPermission(project, ProjectPermission.project_admin))
				|| (!tabVisible)) {
				continue;
			}

			// A URL without "://" counts as relative and gets the servlet context path prepended
			// by renderUrlTemplate; absolute URLs keep their host part as written.
			boolean isRelativeUrl = !StringUtils.contains(actionItem.getUrl(), "://");

			ActionItem tab = actionItem.clone();
			// The configured label serves as both the message code and the fallback text.
			tab.setLabel(getText(locale, actionItem.getLabel(), null, actionItem.getLabel()));
			tab.setUrl(renderUrlTemplate(request, project, actionItem.getUrl(), getRevisionFromRequest(user, request), isRelativeUrl));
			// The clone whose id matches the selected item is marked selected, which drives the
			// currentTab classes in getToolMenuBody.
			tab.setSelected(actionItem.getId().equals(selectedActionItem.getId()));

			// the tab menu items are loaded by the loadToolbarMenuitems js function after the menu is shown
			tab.addAttribute("data-js-callback-function-after-show", "loadToolbarMenuitems");

			// A non-empty revision goes to the JS callback as "revision=<value>", for example
			// "revision=1500".
			final String revision = getRevisionFromRequest(user, request);
			if (revision != null && !revision.isEmpty()) {
				tab.addAttribute("data-js-callback-function-after-show-args", "revision=" + revision);
			}

			// toolbarMenu is false, so the children are only the predefined children copied into
			// the clone; the history arguments are not used on this path.
			List<ActionItem> popupItems = getTabChildren(request, user, locale, project, selectedActionItem, recentlyVisitedProjects, recentlyVisitedEntities, actionItem, tab, false);
			tab.setChildren(popupItems);

			tabs.add(tab);
		}

		return tabs;
	}

	/**
	 * With toolbarMenu true the generated popup actions are built first. Predefined children of
	 * the tab are then placed in front of them, so predefined [A, B] plus generated [X] gives [A,
	 * B, X]; with toolbarMenu false and no predefined children the result is an empty list.
	 */
	private List<ActionItem> getTabChildren(HttpServletRequest request, UserDto user, Locale locale, ProjectDto project, ActionItem selectedActionItem, List<ProjectDto> recentlyVisitedProjects, Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities, ActionItem actionItem, ActionItem tab, boolean toolbarMenu) {
		List<ActionItem> popupItems = new ArrayList<ActionItem>();

		if (toolbarMenu) {
			popupItems = getPopupActions(request, user, locale, project, actionItem, recentlyVisitedProjects, recentlyVisitedEntities, selectedActionItem);
		}

		if ((tab.getChildren() != null && !tab.getChildren().isEmpty())) {
			// Merge the predefined two level menus
			List<ActionItem> merge = new ArrayList<ActionItem>();
			merge.addAll(tab.getChildren());
			merge.addAll(popupItems);
			popupItems = merge;
		}

		return popupItems;
	}

	/**
	 * Returns true only of the action requires a project.
	 * Returns false only of the action requires no project
	 * Otherwise returns null.
	 */
	private Boolean isActionRequiresProject(ActionItem actionItem) {
		// Boolean.parseBoolean treats anything except a case-insensitive "true" as false, so a
		// value such as "yes" means the tab needs no project.
		String requiresProjectProperty = (String) actionItem.getProperties().get("requiresProject");
		if (requiresProjectProperty != null) {
			boolean requiresProject = Boolean.parseBoolean(requiresProjectProperty);
			return requiresProject;
		} else {
			return null;
		}
	}

	private boolean isTabLicensed(ActionItem actionItem) {
		// Tabs with no module mapping are always reported as licensed.
		String module = TAB_MODULE_NAME.get(actionItem.getId());

		if (module != null) {
			if (!licenseCode.isEnabled(module)) {
				// tab is enabled in the configuration but not licensed -> only show it in buy me mode
				if (!"buy_me".equals(licenseCode.getMode(module))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns whether the menu action is visible to the user.
	 *
	 * Additional logic can be used by switching over the id of the menu action.
	 *
	 * @param actionItem the menu action item
	 * @param project    the selected project
	 * @param user       the actual user
	 * @param request    the request
	 * @return true if visible
	 */
	private boolean isTabVisible(ActionItem actionItem, ProjectDto project, UserDto user, HttpServletRequest request) {
		if (actionItem.isDisabled()) {
			return false;
		}

		if (!isTabLicensed(actionItem)) {
			return false;
		}

		// requiresProject true hides the tab outside a project, false hides it inside one, and a
		// missing property allows both.
		boolean hasProject = project != null;
		Boolean requiresProject = isActionRequiresProject(actionItem);
		if (requiresProject != null && hasProject != requiresProject.booleanValue()) {
			return false;
		}

		// A non-blank "permissions" property must pass SecurityRequestWrapper.isUserInRole for
		// this user and request.
		String permissions = StringUtils.trimToNull((String) actionItem.getProperties().get("permissions"));
		if (permissions != null && !SecurityRequestWrapper.isUserInRole(user, request, permissions)) {
			return false;
		}

		// review tab is only open for authenticated users
		if ("review".equals(actionItem.getId()) && Config.isAnonymousUser(user)) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the dynamic popup entries for one tab, chosen by its id; a null user, an id with no
	 * branch, or a project-only branch without a project yields an empty list. History groups are
	 * taken from recentlyVisitedEntities by integer type key and are added only when non-empty,
	 * each under a group title entry.
	 */
	private List<ActionItem> getPopupActions(HttpServletRequest request, UserDto user, Locale locale, ProjectDto project, ActionItem tab, List<ProjectDto> recentlyVisitedProjects, Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities, ActionItem selectedActionItem) {
		EntityCache cache = EntityCache.getInstance(user);
		final String revision = getRevisionFromRequest(user, request);

		List<ActionItem> popupActions = new ArrayList<ActionItem>();

		if (user != null) {
			// special tab for mystart
			if ("mystart".equals(tab.getId())) {
				// My Wiki is offered to every user, anonymous ones included.
				ActionItem myWiki = new ActionItem(getText(locale, "my.wiki.label", null, "My Wiki"), "/user", null,
						getText(locale, "my.wiki.tooltip", null, "Show the wiki homepage of the current user"));
				popupActions.add(myWiki);

				// list all links, except the user is anonymous
				if (!Config.isAnonymousUser(user)) {
					// "${user.id}" is replaced with the id of the request's current user, and no
					// context path is prepended.
					ActionItem myAccount = new ActionItem(getText(locale, "my.account.label", null, "My Account"),
							renderUrlTemplate(request, null, "/userdata/${user.id}", revision, false),
							null, getText(locale, "my.account.tooltip", null, "Show the account information of the current user"));

					myAccount.setHiddenFromSearchAgents(true);
					popupActions.add(myAccount);

					ActionItem myIssues = new ActionItem(
							getText(locale, "my.issues.label", null, "My Issues"),
							renderUrlTemplate(request, null, "/browseIssues.spr?onlyAssignedToUser=true&onlySubmittedByUser=true&show=Unresolved&onlyDirectUserItems=true", revision, false),
							null, getText(locale, "my.issues.tooltip", null, "Show unresolved issues assigned to or supervised by current user"));

					myIssues.setHiddenFromSearchAgents(true);
					popupActions.add(myIssues);

					String myStarredUrl = "";
					try {
						// "#Starred" is URL-encoded so the "#" reaches the server as "%23Starred"
						// instead of starting a URL fragment.
						myStarredUrl = "/proj/label/displayLabeledContent.do?tag=" + URLEncoder.encode("#Starred", "UTF-8");
					} catch (UnsupportedEncodingException ignore) {
					}

					ActionItem myStarred = new ActionItem(getText(locale, "my.starred.label", null, "My Starred"),
							myStarredUrl,
							null, getText(locale, "my.starred.tooltip", null, "Show starred items")).setHiddenFromSearchAgents(
							true);

					popupActions.add(myStarred);

					// adds new systemMonitoring link to the MyStart menu
					if (userManager.hasUserPermission(user, UserPermission.account_role_admin)) {
						ActionItem systemMonitoring = new ActionItem(
								getText(locale, "sysadmin.dashboard.monitoring", null, "System Monitoring"),
								"/sysadmin/systemMonitoring.spr");
						popupActions.add(systemMonitoring);
					}

					// System Admin appears only when the user's EntityCache reports a system
					// administrator.
					if (EntityCache.getInstance(user).isSystemAdmin()) {
						ActionItem sysAdmin = new ActionItem(getText(locale, "System Admin", null, "System Admin"),
								"/sysadmin.do");
						popupActions.add(sysAdmin);
					}
				}
			} else if ("project_browser".equals(tab.getId())) {
				// With the project browser enabled, My Projects and My Working Sets open browser
				// panes; otherwise list pages are used and an extra Browse Projects link with
				// displayAllProjects=on is added.
				boolean showProjectBrowser = Config.isShowProjectBrowser();
				String projectListUrl = Config.isShowProjectBrowser() ? "/projects/browse.spr?orgDitchnetTabPaneId=project-categories" : "/listProjects.spr";
				popupActions.add(new ActionItem(getText(locale, "my.projects.label", null, "My Projects"), projectListUrl));

				if (showProjectBrowser) {
					popupActions.add(new ActionItem(getText(locale, "my.workingsets.label", null, "My Working Sets"), "/projects/browse.spr?orgDitchnetTabPaneId=project-mySets"));
				} else {
					popupActions.add(new ActionItem(getText(locale, "my.workingsets.label", null, "My Working Sets"), "/viewWorkingSets.spr"));
					popupActions.add(new ActionItem(getText(locale, "browse.projects.label", null, "Browse Projects"), "/listProjects.spr?displayAllProjects=on"));
				}

				// New Project needs a non-anonymous user, a product licence other than "RH" and
				// "SD", and the system_project_create permission; any Throwable from the
				// project-count check hides the link.
				if (!Config.isAnonymousUser(user) && projectManager.getLicenseCode().hasProductLicenseOtherThan("RH", "SD") && EntityCache.getInstance(user).hasPermission( UserPermission.system_project_create)) {
					try {
						projectManager.checkNumberOfAllowedProjects(request);
						popupActions.add(new ActionItem(getText(locale, "project.create.label", null, "New Project"), "/createProject.spr?_flowId=createProject"));
					} catch (Throwable ignored) {
						// no more projects are allowed, so the New Project link is not shown
					}
				}
				// Recent projects are built by buildProjectsPopupActions, which may reuse the
				// selected tab's URL for each project.
				if (recentlyVisitedProjects != null && !recentlyVisitedProjects.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "recent.projects.label", null, "Recent Projects"), null).setGroupTitle(true));
					popupActions.addAll(buildProjectsPopupActions(request, recentlyVisitedProjects, selectedActionItem, revision));
				}
			} else if ("wikispace".equals(tab.getId())) {

				// The homepage entry reuses the tab's own URL template without the context path;
				// the history list under key 52 follows as "Recent Wiki Pages".
				ActionItem homepage = new ActionItem(getText(locale, "project.homepage.label", null, "Homepage"), renderUrlTemplate(request, project, tab.getUrl(), revision, false));
				popupActions.add(homepage);
				addRecentlyVisitedActions(request, popupActions, recentlyVisitedEntities.get(52), getText(locale, "recent.wikipages.label", null, "Recent Wiki Pages"));

			} else if ("docs".equals(tab.getId())) {
				ActionItem browseDocs = new ActionItem(getText(locale, "browse.documents.label", null, "Browse Documents"), renderUrlTemplate(request, project, tab.getUrl(), revision, false));
				popupActions.add(browseDocs);

				// Only ARTIFACT_TYPE history whose entity is an ArtifactDto passing isA(1) is
				// listed as recent documents.
				List<NavigationHistoryDto> navigationHistory = recentlyVisitedEntities.get(EntityCache.ARTIFACT_TYPE);
				List<NavigationHistoryDto> recentDocuments = getRecentNavigationItems(navigationHistory, new Predicate() {
					@Override
					public boolean evaluate(Object o) {
						return ((ArtifactDto) o).isA(1);
					}
				});
				addRecentlyVisitedActions(request, popupActions, recentDocuments, getText(locale, "recent.documents.label", null,
						"Recent Documents"));
			} else if ("tracker".equals(tab.getId())) {
				// The tracker popup is built by buildTrackersMenu, which lists recent items even
				// when there is no project.
				buildTrackersMenu(request, user, locale, project, recentlyVisitedEntities, popupActions, getText(locale, "tracker.recent.issues.label", null,
						"Recent Issues"));
			} else if ("sources".equals(tab.getId()) && project != null) {
				String url = "/proj/" + project.getId() + "/scm/repositories";
				popupActions.add(new ActionItem(getText(locale, "scm.repository.browse.label", null, "Browse Repositories"), url));
				addRecentlyVisitedActions(request, popupActions, recentlyVisitedEntities.get(EntityCache.REPOSITORY_TYPE), getText(locale, "scm.repository.recent.repositories", null, "Recent Repositories"));
				addRecentlyVisitedActions(request, popupActions, recentlyVisitedEntities.get(54), getText(locale, "pullRequest.recent.label", null, "Recent Pull Requests"));
			} else if ("baselines".equals(tab.getId()) && project != null) {
				// add shortcut links to (default) baseline operations
				Integer defaultBaselineId = (Integer) request.getSession().getAttribute(DefaultBaselineKey.DEFAULT_BASELINE_KEY.getName());
				// without a revision, the comparison uses the baseline id zero
				String revisionForCompare = (StringUtils.isNotBlank(revision) && StringUtils.isNumeric(revision) ? revision : "0");
				if (defaultBaselineId != null) { // overriding with the default baseline stored in the session
					revisionForCompare = defaultBaselineId.toString();
				}
				// Each baseline entry has an empty URL and runs a codebeamer.Baselines JS call
				// with the project id. Project 7 with a session default baseline of 1500 gives
				// compareWithBaseline(7,1500); with no default and revision "abc" the compare id
				// is 0.
				popupActions.addAll(Arrays.asList(
						new ActionItem(getText(locale, "baseline.selectDefault.label", null, "Select Default Baseline"), "",
								"codebeamer.Baselines.changeDefaultBaseline('" + project.getId() + "'); return false;"),
						new ActionItem(getText(locale, "baseline.showBaselineChanges.label", null, "Show Baseline Changes"), "",
								"codebeamer.Baselines.compareWithBaseline(" + project.getId() + "," + revisionForCompare + "); return false;"),
						new ActionItem(getText(locale, "baseline.create.label", null, "New Baseline"), "",
								"codebeamer.Baselines.createNewBaseline(" + project.getId() + "); return false;")
				));

				// Recent baselines are ARTIFACT_TYPE history entries passing isA(12);
				// addRecentlyVisitedBaselinesActions rewrites their URLs.
				List<NavigationHistoryDto> navigationHistory = recentlyVisitedEntities.get(EntityCache.ARTIFACT_TYPE);
				List<NavigationHistoryDto> recentBaselines = getRecentNavigationItems(navigationHistory, new Predicate() {
					@Override
					public boolean evaluate(Object o) {
						return ((ArtifactDto) o).isA(12);
					}
				});
				addRecentlyVisitedBaselinesActions(request, user, locale, popupActions, recentBaselines, getText(locale, "recent.baselines.label", null, "Recent Baselines"));
			} else if ("queries".equals(tab.getId())) {
				// Manage Report Jobs has "#" as URL and opens a 1000 by 600 inline popup whose
				// path includes the context path; anonymous users don't get it.
				popupActions.add(new ActionItem(getText(locale, "queries.find.quires.label", null, "Find Queries"), "/query?findQueries=true"));
				popupActions.add(new ActionItem(getText(locale, "query.default.New Query.label", null, "New Query"), "/query/new"));
				if (!Config.isAnonymousUser(user)) {
					ActionItem manageReportJobs = new ActionItem(getText(locale, "queries.manage.subscription.label", null, "Manage Report Jobs"), "#");
					manageReportJobs.setOnClick("inlinePopup.show('" + request.getContextPath() + "/proj/query/manageSubscriptions.spr', {width: 1000, height: 600})");
					popupActions.add(manageReportJobs);
				}
				// Reports is added only with the tracker_report permission in the project; recent
				// queries and vintage reports come from history keys 55 and 51.
				if (cache.hasPermission(project, ProjectPermission.tracker_report)) {
					popupActions.add(new ActionItem(getText(locale, "Reports", null, "Reports"), "/proj/report.do?proj_id="
							+ project.getId()));
				}
				addRecentlyVisitedActions(request, popupActions, recentlyVisitedEntities.get(55), getText(locale, "recent.queries.label", null, "Recent Queries"));
				addRecentlyVisitedActions(request, popupActions, recentlyVisitedEntities.get(51), getText(locale, "recent.reports.label", null, "Recent Reports (vintage)"));
			} else if ("admin".equals(tab.getId()) && project != null) {
				// Both admin links carry the project id as proj_id.
				popupActions.add(new ActionItem(getText(locale, "Project Settings", null, "Settings"), "/proj/admin.spr?proj_id="
						+ project.getId()));
				popupActions.add(new ActionItem(getText(locale, "Members", null, "Members"), "/proj/members.spr?proj_id=" + project.getId()));
			} else if ("review".equals(tab.getId()) &&
					!Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(UserPermission.review)) {
				// This branch runs only for non-anonymous users with the review permission, so
				// Merge Requests is always added here. Recent reviews under key 56 appear only
				// with a "documentReview" or "reviews" licence; otherwise a "No items to display."
				// group title with the empty-placeholder class is added.
				boolean hasReviewLicense = licenseCode.isEnabled("documentReview") || licenseCode.isEnabled("reviews");
				List<NavigationHistoryDto> recentReviews = recentlyVisitedEntities.get(56);

				if (!Config.isAnonymousUser(user)) {
					ActionItem manageReportJobs = new ActionItem(getText(locale, "review.merge.requests.label", null, "Merge Requests"), "/proj/review/mergeRequests.spr");
					popupActions.add(manageReportJobs);
				}
				if (!CollectionUtils.isEmpty(recentReviews) && hasReviewLicense) {
					addRecentlyVisitedActions(request, popupActions, recentReviews, getText(locale, "recent.reviews.label", null, "Recent Reviews"));
				} else {
					String nothingLabel = getText(locale, "cmdb.version.issues.no.issues", null, "No items to display.");
					popupActions.add(new ActionItem(nothingLabel, null).setGroupTitle(true).setCssClass("empty-placeholder"));
				}
			}
		}

		return popupActions;
	}

	/**
	 * Adds a non-clickable group title followed by one entry per history item; a null or empty
	 * history adds nothing. Entries get no message pattern and no revision parameter.
	 */
	private void addRecentlyVisitedActions(HttpServletRequest request, List<ActionItem> popupActions, List<NavigationHistoryDto> recentlyVisited, String label) {
		if (recentlyVisited != null && !recentlyVisited.isEmpty()) {
			popupActions.add(new ActionItem(label, null).setGroupTitle(true));
			popupActions.addAll(referableDtoListToActionItemList(request, null, recentlyVisited, null));
		}
	}

	/**
	 * Works like addRecentlyVisitedActions, but each URL points to the baselined view of the
	 * entry's subject artifact.
	 */
	private void addRecentlyVisitedBaselinesActions(HttpServletRequest request, UserDto user, Locale locale, List<ActionItem> popupActions, List<NavigationHistoryDto> recentlyVisited, String label) {
		if (recentlyVisited != null && !recentlyVisited.isEmpty()) {
			popupActions.add(new ActionItem(label, null).setGroupTitle(true));
			popupActions.addAll(navigationHistoryDtoListReferencingBaselinesToActionItemList(request, locale, user, recentlyVisited));
		}
	}

	/**
	 * Keeps, in history order, entries whose wrapped DTO is an ArtifactDto accepted by the
	 * predicate; the instanceof test runs first, so the predicates' casts to ArtifactDto cannot
	 * fail on other DTO types.
	 */
	private List<NavigationHistoryDto> getRecentNavigationItems(List<NavigationHistoryDto> navigationHistory, Predicate predicate) {
		List<NavigationHistoryDto> result = new ArrayList<NavigationHistoryDto>();

		if (navigationHistory != null) {
			for (NavigationHistoryDto navigationHistoryDto : navigationHistory) {
				ReferableDto actualDto = navigationHistoryDto.getDto();
				boolean include = actualDto instanceof ArtifactDto && predicate.evaluate(actualDto);
				if (include) {
					result.add(navigationHistoryDto);
				}
			}
		}

		return result;
	}

	private void buildTrackersMenu(HttpServletRequest request, UserDto user, Locale locale, ProjectDto
			project, Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities, List<ActionItem>
			popupActions, String itemsName) {
		final String revision = getRevisionFromRequest(user, request);

		// The tracker groups need a project; the recent-items group below is added in either case.
		if (project != null) {
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, EnumSet.of(
					TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), Boolean.TRUE, null);

			// A non-blank revision is looked up as a baseline; a tracker is then kept only when
			// the user's licence covers it and, with a baseline, the baseline has a node for it.
			Baseline baseline = null;
			if (StringUtils.isNotBlank(revision)) {
				baseline = artifactManager.getArtifactDao().getBaseline(Common.tryToCreateInteger(revision));
			}

			List<TrackerDto> filteredTrackers = new ArrayList<TrackerDto>();
			for (TrackerDto tracker : trackers) {
				if (trackerManager.hasLicenseToTracker(tracker) && (baseline == null || baseline
						.getNode(tracker.getId()) != null)) {
					filteredTrackers.add(tracker);
				}
			}
			trackers = filteredTrackers;

			// Work items are the Tracker kind and configuration items the Category kind.
			List<TrackerDto> workTrackers = TrackerDto.select(trackers, EnumSet.of(TrackerTypeDto.Kind.Tracker));
			String workTitle = getText(locale, "tracker.work.items.label", null, "Work items");
			List<TrackerDto> configTrackers = TrackerDto.select(trackers, EnumSet.of(TrackerTypeDto.Kind
					.Category));
			String configTitle = getText(locale, "tracker.configuration.items.label", null,
					"Configuration items");

			String workWrapperCssClass = "work-items";
			String configWrapperCssClass = "config-items";
			// When both groups are present, the larger one gets the border class; 5 work and 3
			// config trackers give "work-items has-right-border", and a tie also goes to work
			// items.
			if (CollectionUtils.isNotEmpty(workTrackers) && CollectionUtils.isNotEmpty(configTrackers)) {
				if (workTrackers.size() >= configTrackers.size()) {
					workWrapperCssClass += " has-right-border";
				} else {
					configWrapperCssClass += " has-left-border";
				}
			}

			// The project's default tracker comparator fixes the order inside each group.
			Comparator trackerSorter = projectTrackerConfigurationController.getDefaultTrackerSorter(user,
					project.getId(), locale);

			Map<Integer, TrackerHomePageTreeNode> nodeInGroupByTracker = null;
			// With a branch group id in the session, the trackers found in that group are swapped
			// for their group nodes in addTrackerMenuItems; with none, trackers are listed as they
			// are.
			String activeBranchGroup = (String) request.getSession().getAttribute("branchGroupId");
			if (activeBranchGroup != null) {
				nodeInGroupByTracker = trackerHomePageSupport.findNodesByGroupId(request,
						user, activeBranchGroup, project, baseline == null ? null : baseline.getId());
			}

			addTrackerMenuItems(request, locale, popupActions, revision, workTrackers, workTitle,
					workWrapperCssClass, trackerSorter, nodeInGroupByTracker);
			addTrackerMenuItems(request, locale, popupActions, revision, configTrackers, configTitle,
					configWrapperCssClass, trackerSorter, nodeInGroupByTracker);
		}

		// Tracker item history (TRACKER_ITEM_TYPE) and key 50 are merged, tracker items first,
		// under one heading whose links carry the revision parameter.
		List<NavigationHistoryDto> recentlyVisitedTrackerItems = recentlyVisitedEntities
				.get(EntityCache.TRACKER_ITEM_TYPE);
		List<NavigationHistoryDto> recentlyVisitedConfigItems = recentlyVisitedEntities.get(50);
		List<NavigationHistoryDto> recentlyVisitedItems = new ArrayList<NavigationHistoryDto>();
		if (recentlyVisitedTrackerItems != null) {
			recentlyVisitedItems.addAll(recentlyVisitedTrackerItems);
		}
		if (recentlyVisitedConfigItems != null) {
			recentlyVisitedItems.addAll(recentlyVisitedConfigItems);
		}
		if (!recentlyVisitedItems.isEmpty()) {
			popupActions.add(new ActionItem(itemsName, null).setGroupTitle(true));
			popupActions.addAll(referableDtoListToActionItemList(request, locale, recentlyVisitedItems, null,
					"revision", revision));
		}
	}

	private void addTrackerMenuItems(HttpServletRequest request, Locale locale, List<ActionItem> popupActions,
									 String revision, List<TrackerDto> trackers, String title, String wrapperCssClass,
									 Comparator trackerSorter,
									 Map<Integer, TrackerHomePageTreeNode> nodeInGroupByTracker) {
		if (CollectionUtils.isNotEmpty(trackers)) {
			// Sorts the passed list in place, which also reorders the caller's work or config
			// list.
			Collections.sort(trackers, trackerSorter);

			List<TrackerDto> trackersWithSelectedGroup = new ArrayList<TrackerDto>();
			UserDto user = ControllerUtils.getCurrentUser(request);
			for (TrackerDto tracker : trackers) {
				// A tracker that has a node in the active group is replaced by that node's
				// tracker, narrowed through BranchDto but renamed to the original tracker's name,
				// so the label stays the same while the entry's URL comes from the branch DTO.
				if (nodeInGroupByTracker != null && nodeInGroupByTracker.containsKey(tracker.getId())) {
					Integer branchIdInGroup = nodeInGroupByTracker.get(tracker.getId()).getTrackerId();
					TrackerDto branchInGroup = BranchDto.narrow(new TrackerDto(EntityCache.getInstance(user).getTracker(branchIdInGroup)));
					branchInGroup.setName(tracker.getName());
					trackersWithSelectedGroup.add(branchInGroup);
				} else {
					trackersWithSelectedGroup.add(tracker);
				}
			}

			ActionItem actionItem = new ActionItem(title, null).setGroupTitle(true);
			actionItem.setGroupWrapperCssClass(wrapperCssClass);
			popupActions.add(actionItem);
			// The trackerName pattern turns each name into a "tracker.<name>.label" message code,
			// so a translated name is shown where a message exists.
			List<ActionItem> actions = referableDtoListToActionItemList(request, locale, trackersWithSelectedGroup,
					trackerName, "revision", revision);
			popupActions.addAll(actions);
		}
	}

	private String renderUrlTemplate(HttpServletRequest request, ProjectDto project, String url, String revision, boolean prependServletContextPath) {
		// Fills ${project.urlLink} and ${project.id} when a project is given, ${user.id} for the
		// request's user, ${projectList.url} always, and ${baseline.id} depending on the revision;
		// a missing id is logged and written as -1. "/proj/${project.id}/wiki" with project 42,
		// context "/cb" and prepending on gives "/cb/proj/42/wiki".
		String processedUrl = (request != null && prependServletContextPath) ? request.getContextPath() + url : url;

		if (project != null) {
			processedUrl = StringUtils.replace(processedUrl, "${project.urlLink}", project.getUrlLink());

			Integer projectId = project.getId();
			if (projectId == null) {
				logger.error("Project-id must not be null");
				projectId = -1;
			}
			processedUrl = StringUtils.replace(processedUrl, "${project.id}", projectId.toString());
		}

		UserDto userDto = (request != null ? ControllerUtils.getCurrentUser(request) : null);
		if (userDto != null) {
			Integer userId = userDto.getId();
			if (userId == null) {
				logger.error("User-id must not be null");
				userId = -1;
			}

			processedUrl = StringUtils.replace(processedUrl, "${user.id}", userId.toString());
		}

		final String projectListUrl = (Config.isShowProjectBrowser() ? "/projects/browse.spr" : "/listProjects.spr");
		processedUrl = StringUtils.replace(processedUrl, "${projectList.url}", projectListUrl);

		// When the revision isn't wanted, the "name=${baseline.id}" pair and a following "&" are
		// removed, then a trailing "?" is dropped: "/doc.do?revision=${baseline.id}" becomes
		// "/doc.do" and "/x?revision=${baseline.id}&a=1" becomes "/x?a=1".
		if (processedUrl.contains("${baseline.id}")) {
			if (isRevisionParameterRequired(userDto, processedUrl, revision)) {
				processedUrl = StringUtils.replace(processedUrl, "${baseline.id}", revision);
			} else {
				// remove the baseline parameter from the url
				processedUrl = processedUrl.replaceAll("\\w+=\\$\\{baseline\\.id\\}&?", "").replaceFirst("\\?$", "");
			}
		}

		return processedUrl;
	}

	private boolean isRevisionParameterRequired(UserDto userDto, String processedUrl, String revision) {
		boolean result = false;
		Integer revisionAsInteger = Common.tryToCreateInteger(revision);

		// only ids above 1000 are treated as revisions
		if (revisionAsInteger != null && revisionAsInteger.intValue() > 1000) {
			// The artifact named by the revision's generic reference id is taken from the user's
			// EntityCache first. A TrackerDto keeps the parameter only in URLs containing
			// "tracker", any other artifact only in URLs containing "doc.do", and if either lookup
			// finds nothing the parameter is kept; revision 1500 with a tracker parent keeps it
			// for "/tracker/5" but drops it for "/proj/doc.do".
			ArtifactDto revisionDto = artifactManager.findById(userDto, Integer.valueOf(revision));

			ArtifactDto parentDto = null;
			if (revisionDto != null && revisionDto.getGenericReferenceId() != null) {
				parentDto = EntityCache.getInstance(userDto).getArtifact(revisionDto.getGenericReferenceId());

				if (parentDto == null) {
					// Parent dto not in the cache, fetch it from DB
					parentDto = artifactManager.findById(userDto, revisionDto.getGenericReferenceId());
				}
			}

			if (parentDto != null) {
				if (parentDto instanceof TrackerDto) {
					if (processedUrl.contains("tracker")) {
						result = true;
					}
				} else {
					if (processedUrl.contains("doc.do")) {
						result = true;
					}
				}
			} else {
				// Fallback to true
				result = true;
			}
		}

		return result;
	}

	// ---------- Convenience methods for showing recent items

	private List<ActionItem> referableDtoListToActionItemList(HttpServletRequest request, Locale locale, List<? extends ReferableDto> dtos, MessageFormat pattern) {
		// Shorthand for the conversion without a revision parameter.
		return referableDtoListToActionItemList(request, locale, dtos, pattern, null, null);
	}

	/**
	 * Labels of artifacts longer than this many characters are middle-abbreviated in
	 * buildActionFromReferableDto, and the value is also handed to MenuRenderer; zero or less
	 * turns off the abbreviation here.
	 */
	private int abbreviateLength = 40;

	public int getAbbreviateLength() {
		return abbreviateLength;
	}

	public void setAbbreviateLength(int abbreviateLength) {
		this.abbreviateLength = abbreviateLength;
	}

	/**
	 * Converts each DTO in order into one entry; dtos must not be null, since its size is read
	 * first.
	 */
	private List<ActionItem> referableDtoListToActionItemList(HttpServletRequest request, Locale locale, List<? extends ReferableDto> dtos, MessageFormat pattern, String revisionParamName, String revisionId) {
		List<ActionItem> result = new ArrayList<ActionItem>(dtos.size());
		for (ReferableDto dto : dtos) {
			ActionItem action = buildActionFromReferableDto(request, locale, pattern, revisionParamName, revisionId, dto);
			result.add(action);
		}
		return result;
	}

	/**
	 * Each entry's DTO is cast to ArtifactDto, so the list must hold artifact history only, as
	 * getRecentNavigationItems provides. When the subject named by the artifact's generic
	 * reference id is in the user's EntityCache, the URL becomes the subject's baselined link for
	 * this artifact's id; otherwise the default link stays.
	 */
	private List<ActionItem> navigationHistoryDtoListReferencingBaselinesToActionItemList(HttpServletRequest request, Locale locale, UserDto user, List<? extends NavigationHistoryDto> dtos) {
		List<ActionItem> result = new ArrayList<ActionItem>(dtos.size());
		for (NavigationHistoryDto dto : dtos) {
			ActionItem action = buildActionFromReferableDto(request, locale, null, null, null, dto);
			ArtifactDto artifactDto = (ArtifactDto) dto.getDto();
			ArtifactDto subject = EntityCache.getInstance(user).getArtifact(artifactDto.getGenericReferenceId());
			if (subject != null) {
				String url = subject.getUrlLinkBaselined(artifactDto.getId());
				action.setUrl(url);
			}
			result.add(action);
		}
		return result;
	}

	private ActionItem buildActionFromReferableDto(HttpServletRequest request, Locale locale, MessageFormat pattern, String revisionParamName, String revisionId, ReferableDto dto) {
		// The label is the trimmed short description, or the interwiki link when there is no
		// description; history entries for tracker items without a description get the localized "
		// [No Summary]" appended.
		String label = (dto.getShortDescription() != null ? StringUtils.trimToNull(dto.getShortDescription()) : dto.getInterwikiLink());
		if (dto.getShortDescription() == null && dto instanceof NavigationHistoryDto) {
			if (((NavigationHistoryDto) dto).getDto() instanceof TrackerItemDto) {
				label += " " + getText(locale, "tracker.view.layout.document.no.summary", null, "[No Summary]");
			}
		}

		// With a pattern the label becomes a message code, so "Bugs" is looked up as
		// "tracker.Bugs.label" with "Bugs" as fallback.
		if (pattern != null && label != null) {
			label = getText(locale, pattern
					.format(new Object[]{label}), null, label);
		}
		// A non-empty revisionId is URL-encoded and appended under revisionParamName, after "?" or
		// "&" depending on whether the URL already has a query: "/tracker/5" with revision 1500
		// becomes "/tracker/5?revision=1500".
		String url = dto.getUrlLink();
		if (url != null&& StringUtils.isNotEmpty(revisionId)) {
			url += (url.contains("?") ? "&" : "?") + revisionParamName + "=" + encodeUrlParameter(revisionId);
		}

		// Artifact labels, direct or through a reference, that are longer than abbreviateLength
		// keep the full text as tooltip and are shortened to that length with "~" in the middle;
		// with the default of 40, a 60-character name becomes 40 characters.
		String tooltip = null;
		if (this.abbreviateLength > 0 && StringUtils.length(label) > this.abbreviateLength
			&& (dto instanceof ArtifactDto || (dto instanceof ReferenceDto && ((ReferenceDto) dto).getDto() instanceof ArtifactDto))) {
			tooltip = label;
			label = StringUtils.abbreviateMiddle(label, "~", this.abbreviateLength);
		}

		// History entries use their wrapped entity for the icon and the tracker-item case; other
		// DTOs are used directly.
		BaseDto iconicDto = (dto instanceof NavigationHistoryDto) ? ((NavigationHistoryDto) dto).getDto() : dto;

		// Tracker items override the label and tooltip set above: the label is the rendered key
		// and id, a space and the description or "[No Summary]", and the tooltip is the wiki link
		// title, so the abbreviation above doesn't apply to them.
		if (iconicDto instanceof TrackerItemDto) {
			StringBuilder builder = new StringBuilder(commonDtoFieldRenderers.renderKeyAndId((TrackerItemDto) iconicDto));
			builder.append(' ');
			if (dto.getShortDescription() != null) {
				builder.append(StringUtils.trimToNull(dto.getShortDescription()));
			} else {
				builder.append(getText(locale, "tracker.view.layout.document.no.summary", null, "[No Summary]"));
			}
			label = builder.toString();
			tooltip = commonDtoFieldRenderers.renderWikiLinkTitle((NamedDto) iconicDto, request);
		}

		ActionItem action = new ActionItem(label, url);
		action.setToolTip(tooltip);
		// Icon URL and background colour both come from the same entity through
		// ColoredEntityIconProvider.
		action.setIcon(coloredEntityIconProvider.getIconUrl(iconicDto)).setIconBgColor(
				coloredEntityIconProvider.getIconBgColor(iconicDto));
		return action;
	}

	/**
	 * Every Java runtime supports UTF-8, so the checked exception is rethrown as an unchecked
	 * IllegalStateException.
	 */
	private static String encodeUrlParameter(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sorts in place by the locale's Collator order of labels and returns the same list; null
	 * lists and lists with fewer than two items are returned untouched.
	 */
	public static List<ActionItem> sort(final Locale locale, List<ActionItem> items) {
		if (items != null && items.size() > 1) {
			Collections.sort(items, new Comparator<ActionItem>() {
                           private Collator collator = Collator.getInstance(locale);

                           @Override
                           public int compare(ActionItem action1, ActionItem action2) {
                               return collator.compare(action1.getLabel(), action2.getLabel());
                           }
                       }
			);
		}

		return items;
	}

	/**
	 * Builds the menu elements for the given projects. If the selected tab is marked to be remembered,
	 * the projects are opened with the url of that tab, otherwise the default project links are used.
	 */
	List<ActionItem> buildProjectsPopupActions(HttpServletRequest request, List<ProjectDto> projects, ActionItem selectedActionItem, String revision) {
		// With "remember" set to "true" (case-insensitive) on the selected tab, each project links
		// to that tab's URL template rendered for the project, without revision or context path,
		// so "/proj/${project.id}/wiki" gives "/proj/42/wiki" for project 42. Otherwise the
		// projects' default links are used.
		String remember = StringUtils.trimToEmpty((String) selectedActionItem.getProperties().get("remember"));
		if (selectedActionItem != null && StringUtils.equalsIgnoreCase(remember, Boolean.TRUE.toString())) {
			List<ActionItem> popupActions = new ArrayList<ActionItem>(projects.size());
			for (ProjectDto otherProject : projects) {
				String label = otherProject.getShortDescription();
				String url = renderUrlTemplate(request, otherProject, selectedActionItem.getUrl(), null, false);
				ActionItem action = new ActionItem(label, url);
				popupActions.add(action);
			}
			return popupActions;
		} else {
			logger.debug("no tab to remember, just return the default links. (selectedTab:" + selectedActionItem + ")");
			return referableDtoListToActionItemList(request, null, projects, null);
		}
	}

	private String getRevisionFromRequest(UserDto user, HttpServletRequest request) {
		// The "revision" parameter wins; when it is blank, a numeric doc_id naming an artifact
		// whose type id is 12 is used instead. "?doc_id=1500" for such an artifact yields "1500",
		// "?revision= 1500" yields "1500" after trimming, and a null request yields "".
		String revision = request != null ? request.getParameter("revision") : "";

		if (StringUtils.isBlank(revision)) {
			String docIdParam = request != null ? request.getParameter("doc_id") : "";
			if (user != null && StringUtils.isNotBlank(docIdParam) && StringUtils.isNumeric(docIdParam)) {
				Integer docId = Integer.parseInt(docIdParam);
				ArtifactDto artifact = ArtifactManager.getInstance().findById(user, docId);

				if (artifact != null && Integer.valueOf(12).equals(artifact.getTypeId())) {
					revision = Integer.toString(docId);
				}
			}
		}

		return StringUtils.trimToEmpty(revision);
	}

}

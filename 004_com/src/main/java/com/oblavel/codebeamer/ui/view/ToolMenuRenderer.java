/*
 * Renders the application's top toolbar as an HTML table: one tab for each configured action item
 * that passes the visibility checks, each tab with a YUI pop-up menu, then a user and history menu
 * and a search pop-up for logged-in users. render reads the current user, project and locale from
 * the request and picks the selected tab. When no SessionCache is bound to the thread, it binds
 * one from the request or sets the active ACL user. It loads navigation history once and passes it
 * down through buildTabsVisible and getPopupActions, which add links per tab such as recent
 * entities, trackers and forums. setActionItems must supply a non-empty list before render is
 * called.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.YUIMenuRenderer;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.BaselineActionMenuBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * The injected managers, DAO and message source are instance state read by every call, while the
 * user, project, locale and history of one request travel as method parameters.
 */
public class ToolMenuRenderer extends AbstractMenuRenderer {

	private static Logger logger = Logger.getLogger(ToolMenuRenderer.class);

	/**
	 * Action ids that getTabsConfigurableForProject leaves out of the list of tabs a project may
	 * configure.
	 */
	private static final Set<String> DEFAULT_MENU_ITEMS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("login", "mystart", "project_browser", "members", "labels", "admin", "sysadmin")));

	/**
	 * Maps an action id to a license module name, filled once in the static block; isTabLicensed
	 * never blocks an id that has no entry here.
	 */
	private static final Map<String, String> TAB_MODULE_NAME = new HashMap<String, String>();
	/**
	 * Message key patterns filled in the static block; referableDtoListToActionItemList formats a
	 * name into a key, so a tracker named Bugs is looked up as tracker.Bugs.label, and the raw
	 * name is kept when no message exists.
	 */
	private static MessageFormat trackerName;
	private static MessageFormat forumName;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ForumManager forumManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private UserManager userManager;

	public static final boolean DIFFERENT_LOOK_FOR_PROJECT_DEPENDENT_TABS = false;

	static {
		//
		// Maps action IDs to license module names. A tab is shown only if its module is enabled or in "buy_me" mode.
		//
		TAB_MODULE_NAME.put("wikispace", "wikispace");
		TAB_MODULE_NAME.put("docs", "documents");
		TAB_MODULE_NAME.put("cmdb", "CMDB");
		TAB_MODULE_NAME.put("tracker", "trackers");
		TAB_MODULE_NAME.put("report", "reports");
		TAB_MODULE_NAME.put("forum", "forums");
		TAB_MODULE_NAME.put("chat", "chats");
		TAB_MODULE_NAME.put("sources", "scm");
		TAB_MODULE_NAME.put("labels", "labels");
		TAB_MODULE_NAME.put("baselines", "documentBaselines");

		trackerName = new MessageFormat("tracker.{0}.label");
		forumName = new MessageFormat("forum.{0}.label");
	}

	@Override
	public void setActionItems(List<ActionItem> actionItems) {
		// Replaces the list that render, buildTabsVisible and getTabsConfigurableForProject
		// iterate; render throws if the list is still null or empty.
		this.actionItems = actionItems;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Returns text as the fallback both when the code has no message and when no message source
	 * was injected, so labels still render when messageSource is null.
	 */
	protected String getText(Locale locale, String code, Object[] args, String text) {
		if (messageSource != null) {
			return messageSource.getMessage(code, args, text, locale);
		} else {
			return text;
		}
	}

	@Override
	public String render(HttpServletRequest request, final String selectedTool) {
		// Either value may be null, and later steps test for that: popups and the footer menus
		// need a user, and project-only tabs need a project.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		Locale locale = ControllerUtils.getLocale(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Tool menu rendered for <"
					+ (user == null ? "-" : user.toString())
					+ "> in <"
					+ (project == null ? "-" : project.toString()) + ">");
		}

		// The fallback selection below takes the first item, so an empty list fails here with a
		// clear message instead of an index error.
		if (actionItems == null || actionItems.isEmpty()) {
			CodebeamerRuntimeException ex = new CodebeamerRuntimeException("Empty tool menu.");
			throw ex;
		}

		// A project without an id counts as no project; renderUrlTemplate calls
		// getId().toString(), which needs a non-null id.
		if (project != null && project.getId() == null) {
			project = null;
		}

		//
		// Trackers that are categories belong to the CMDB tab.
		//
		final String selectedToolFixed = fixCMDBMenus(request, selectedTool);
		// Looks for the configured item whose id equals the corrected tool name; every item must
		// have a non-null id, because getId() is dereferenced.
		ActionItem selectedActionItem = (ActionItem) CollectionUtils.find(actionItems, new Predicate() {

			@Override
			public boolean evaluate(Object obj) {
				return ((ActionItem) obj).getId().equals(selectedToolFixed);
			}

		});
		// An unknown or null tool name falls back to the first configured item, which then
		// supplies the selectionStyle and remember properties read below.
		if (selectedActionItem == null) {
			logger.warn("Invalid selected action item given: <" + selectedToolFixed + ">");
			// use the default selection
			selectedActionItem = (ActionItem) actionItems.get(0);
		}

		// ownSession records that this call found no bound SessionCache and set up thread state
		// itself, so the finally block undoes only the bindings made here.
		boolean ownSession = false;
		// get the SessionCache instance of the current session
		SessionCache session = SessionCache.getInstance();
		if (session == null) {
			ownSession = true;
			// no SessionCache bound to this thread, try the one stored in the request
			if ((session = (SessionCache) request.getAttribute("SessionCache")) != null) {
				SessionCache.setInstance(session);
			}
			else {
				Acl.setActiveUser(user);
			}
		}
		
		try {
			//
			// Build the menu items
			//
			int mhi = Config.getMaxHistoryItems();
			// History is loaded once per render, limited to the configured maximum, and every
			// tab's popup reuses it; the entity map is keyed by entity type id and narrowed to the
			// current project when there is one.
			List<ProjectDto> recentlyVisitedProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, mhi);
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities = navigationHistoryDao
					.findRecentlyVisitedEntities(user, (project != null ? project.getId() : null), mhi);
			List<ActionItem> tabs = buildTabsVisible(request, user, locale, project, selectedActionItem,
					recentlyVisitedProjects, recentlyVisitedEntities);

			StringBuilder buffer = new StringBuilder();

			// The selected item's selectionStyle property becomes an extra CSS class on the outer
			// toolbar table; a missing property gives an empty string.
			String toolMenuStyle = StringUtils.trimToEmpty((String) selectedActionItem.getProperties().get("selectionStyle"));
			buffer.append(getToolMenuHeader(toolMenuStyle));
			buffer.append(getToolMenuBody(request, tabs));
			// The footer closes the tab table and appends the user and search cells, both of which
			// are empty strings for a request without a user.
			buffer.append(getToolMenuFooter(getUserLinkAndHistory(request, user, locale),
					getSearchMenu(request, user)));

			return buffer.toString();
		} finally {
			// Undoes only this call's bindings: the SessionCache is cleared only when one was
			// bound from the request, and the active user is cleared in either case.
			if (ownSession) {
				if (session != null) {
					SessionCache.setInstance(null);
				}
				Acl.setActiveUser(null);
			}
		}
	}

	@SuppressWarnings("serial")
	private String getSearchMenu(HttpServletRequest request, UserDto user) {
		if (user != null) {
			StringBuilder builder = new StringBuilder();
			ActionItem item = new ActionItem();
			item.setIcon(request.getContextPath() + "/images/tree_search_d.png");
			item.setId("searchMenu");

			final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			// The anonymous subclass overrides renderAction, so every row renders the search form
			// instead of a link; the single placeholder item passed below supplies that one row,
			// and its label and URL are not used.
			YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, RequestResourceManager.getInstance(request)) {
				@Override
				protected void renderAction(StringBuilder out, ActionItem action) {
					out.append("<li>");
					out.append("<form action=\"" + request.getContextPath() + "/search.spr\" method=\"get\" class=\"searchMenuForm\"" +
							"style=\"background:#f5f5f5 !important;\">");
					out.append("<input type=\"text\" name=\"filter\" id=\"searchFilterOnPopup\" value=\"\" title=\"" + resolver.getMessage("search.title") + "\" size=\"15\" maxlength=\"80\" class=\"inputboxWithHint\" style=\"width:150px;\">");
					out.append("<input type=\"submit\" class=\"button\" value=\"" + resolver.getMessage("search.submit.label") + "\"/>");
					out.append("</form>");
					out.append("</li>");
				}
			};
			// Keeps the pop-up open and sets a hide delay of 5000, so the menu stays open while
			// the user types into the field.
			yuiMenuRenderer.getMenuConfigArguments().put("keepopen", "true");
			yuiMenuRenderer.getMenuConfigArguments().put("hidedelay", "5000");
			yuiMenuRenderer.getMenuConfigArguments().put("submenuhidedelay ", "5000");
			yuiMenuRenderer.setTopItemCSSClass("toolbarTopMenu");
			yuiMenuRenderer.setHideArrow(true);
			// The top element is the search icon link from renderAsHTMLLink, and the menu id
			// matches the item id set above.
			yuiMenuRenderer.renderYUIMenu(builder, item.renderAsHTMLLink(request, true, false), "--", "searchMenu",
					Collections.singletonList(new ActionItem(" ", " ")));

			return "<td class=\"toolbarIconContainer\"><div id=\"searchMenuContainer\">" + builder.toString() + "</div></td>";

		} else {
			return "";
		}
	}

	/**
	 * Renders the user's alias as the top item of a pop-up that holds History and Logout entries;
	 * for a request without a user it returns an empty string.
	 */
	private String getUserLinkAndHistory(HttpServletRequest request, UserDto user, Locale locale) {
		if (user != null) {
			// The alias is HTML-escaped before it becomes the link label, as the other DTO labels
			// in this renderer are; the link target is the context path plus the user's own URL
			// link.
			ActionItem userLink = new ActionItem(StringEscapeUtils.escapeHtml(userManager.getAliasName(user)), request.getContextPath() + user.getUrlLink());
			userLink.setId("userEmailMenu");
			userLink.setCssClass("userLink");
			
			// The originating request URI is passed to the logout entry as its targetURL
			// parameter.
			String currentURL = ControllerUtils.getOriginatingRequestUri(request, false, true);
			List<ActionItem> menuItems = new ArrayList<ActionItem>();
			ActionItem historyItem = new ActionItem();
			historyItem.setLabel(messageSource.getMessage("History", new String[] {}, locale));
			historyItem.setUrl("/history.do");
			// The onClick opens the history page in an inline popup and returns false, so the
			// browser does not also follow the plain history URL.
			historyItem.setOnClick("inlinePopup.show('" + request.getContextPath() + "/history.do'); return false;");
			menuItems.add(historyItem);
			
			menuItems.add(new ActionItem(messageSource.getMessage("Logout", new String[] {}, locale), "/logout.spr?targetURL=" + currentURL));

			StringBuilder builder = new StringBuilder();
			YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, RequestResourceManager.getInstance(request));
			yuiMenuRenderer.setTopItemCSSClass("toolbarTopMenu");
			yuiMenuRenderer.renderYUIMenu(builder, userLink.renderAsHTMLLink(request, false, true), user.getUrlLink(),
					"userEmailMenu", menuItems);

			return "<td class=\"toolbarIconContainer\"><div id=\"userLinkContainer\">" + builder.toString() + "</div></td>";
		} else {
			return "";
		}
	}

	/**
	 * Get the licensed actions that require a project and are not default menu items, i.e. the tabs that can be
	 * configured per project.
	 */
	public List<ActionItem> getTabsConfigurableForProject(HttpServletRequest request) {
		List<ActionItem> items = new ArrayList<ActionItem>(actionItems.size());
		for (ActionItem actionItem : actionItems) {
			if (actionItem != null && !DEFAULT_MENU_ITEMS.contains(actionItem.getId())) {
				if(!isTabLicensed(actionItem)){
					continue;
				}
				// Only items whose requiresProject property is explicitly true qualify; a missing
				// property yields null and the item is skipped.
				if (Boolean.TRUE.equals(isActionRequiresProject(actionItem))) {
					// A fresh item carries only the id and the localized label, so callers get no
					// URL, children or properties of the configured item.
					ActionItem item = new ActionItem();
					item.setId(actionItem.getId());
					item.setLabel(getText(ControllerUtils.getLocale(request), actionItem.getLabel(), null, actionItem.getLabel()));
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * Reads the project's getUnusedBlb1 value as a comma-separated list of action ids, trims each
	 * token and drops blank ones, so "forum, ,sources" gives {forum, sources}. With no project or
	 * a blank value it returns the immutable empty set, so callers must not add to the result.
	 */
	public static Set<String> getDisabledMenuItems(ProjectDto project) {
		Set<String> disabled = Collections.<String> emptySet();

		if (project != null && StringUtils.isNotBlank(project.getUnusedBlb1())) {
			disabled = new HashSet<String>(8);
			StringTokenizer parser = new StringTokenizer(project.getUnusedBlb1(), ",");
			while (parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					disabled.add(token);
				}
			}
		}

		return disabled;
	}

	/**
	 * Moves the selection from tracker to cmdb when the request's PROJECT_AWARE_DTO is a category
	 * tracker or an item of one; any other tool name, or a missing or different DTO, is returned
	 * unchanged.
	 */
	private String fixCMDBMenus(HttpServletRequest request, String selectedTool) {
		// TODO: This relies on the object that sits in the "Request" context.
		// Hopefully it is there ...
		String selectedToolFixed = selectedTool;
		if ("tracker".equals(selectedTool)) {
			ProjectAwareDto projectAwareDto = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
			TrackerDto currentTracker = null;
			if (projectAwareDto instanceof TrackerDto) {
				currentTracker = (TrackerDto) projectAwareDto;
			}
			if (projectAwareDto instanceof TrackerItemDto) {
				currentTracker = ((TrackerItemDto) projectAwareDto).getTracker();
			}
			if (currentTracker != null && currentTracker.isCategory()) {
				selectedToolFixed = "cmdb";
				logger.debug("Changing selected menu from Trackers to CMDB.");
			}
		}
		return selectedToolFixed;
	}

	/**
	 * Opens the outer toolbar table, its first row and cell, and the nested tab table with its
	 * row, so the body can append tab cells directly; getToolMenuFooter closes these in reverse
	 * order.
	 */
	private String getToolMenuHeader(String selectedStyle) {

		StringBuilder buffer = new StringBuilder();
		buffer.append("<!-- toolbar start -->\n");
		buffer.append("<table class=\"toolbar ");
		buffer.append(selectedStyle);
		buffer.append("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
		buffer.append("<tr>\n<td>\n");
		buffer.append("<table class=\"tab\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		buffer.append("<tr>\n");
		return buffer.toString();
	}

	/**
	 * Closes the nested tab row, table and cell, then puts the user and search cells in the outer
	 * row before closing it; null arguments are skipped and empty strings add nothing.
	 */
	private String getToolMenuFooter(String userLink, String searchMenu) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("</tr>\n</table>\n</td>\n");

		if (userLink != null) {
			buffer.append(userLink);
		}
		if (searchMenu != null) {
			buffer.append(searchMenu);
		}

		buffer.append("</tr>\n");
		buffer.append("</table>\n");
		buffer.append("<!-- toolbar end -->\n");
		return buffer.toString();
	}

	/**
	 * Each tab emits three cells: a Left spacer, a Center cell holding the tab link and its YUI
	 * pop-up, and a Right spacer. The CSS of each part joins the tab's own class, and currentTab
	 * for the selected tab, with the part name as suffix.
	 */
	private String getToolMenuBody(HttpServletRequest request, List<ActionItem> tabs) {
		final String spacer = "&nbsp;";
		StringBuilder out = new StringBuilder(256);
		for (ActionItem tab : tabs) {
			// The prefix for the selected tab markup.
			String selectedTabCssPrefix = (tab.isSelected() ? "currentTab" : "");
			// The prefix for the design.
			String cssProjectDependent = "";

			// The first division before the tab.
			String cssLeft = buildCssForTabPart("Left", selectedTabCssPrefix, cssProjectDependent, tab.getCssClass());
			// For a selected tab with class foo, the left cell gets the classes "Left
			// currentTabLeft fooLeft"; the empty project-dependent prefix is skipped by
			// buildCssForTabPart.
			out.append("<td class=\"Left ").append(cssLeft).append("\">");
			out.append(spacer);
			out.append("</td>\n");

			// The center element with links in the tab.
			out.append("<td class=\"")
				.append(cssProjectDependent + " ")
				.append(StringUtils.trimToEmpty(tab.getCssClass()) + " ")
				.append(buildCssForTabPart("Center", selectedTabCssPrefix, tab.getCssClass()))
				.append("\" nowrap=\"nowrap\">");

			// A null label becomes an empty string; the label goes into the anchor as given, so
			// any escaping must already have been applied.
			String value = StringUtils.defaultString(tab.getLabel()).trim();

			// The URL behind the menu.
			String menuElemUrl = tab.getUrl();

			String menuElem;
			// With a URL, the label is wrapped in a displaytag anchor; without one, the plain
			// label is the top menu element.
			if (tab.getUrl() != null) {
				Href href = new DefaultHref(tab.getUrl().trim());
				Anchor a = new Anchor(href, value);
				menuElem = a.toString().trim();
			} else {
				menuElem = value;
			}

			// The pop-up id is the action id plus a suffix, so the tracker tab gets
			// tracker_ToolBarItem.
			String menuId = tab.getId() + "_ToolBarItem";
			List<ActionItem> popupItems = tab.getChildren();
			// Each tab gets its own YUI renderer; the children set in buildTabsVisible become the
			// pop-up entries.
			YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, RequestResourceManager.getInstance(request));
			yuiMenuRenderer.setTopItemCSSClass("toolbarTopMenu");
			yuiMenuRenderer.renderYUIMenu(out, menuElem, menuElemUrl, menuId, popupItems);

			out.append("</td>\n"); // Center end

			// The second division after the elements.
			out.append("<td class=\"Right ")
			.append(buildCssForTabPart("Right", cssProjectDependent, selectedTabCssPrefix, tab.getCssClass()))
			.append("\">");
			out.append(spacer);
			out.append("</td>\n");
		}

		//
		// Closing cell after the last tab
		//
		if (!tabs.isEmpty()) {
			out.append("<td class=\"last\">").append(spacer).append("</td>");
		}

		return out.toString();
	}

	/**
	 * Creates the CSS class string for the selected part of the selected elements. <code>null</code> elements are
	 * allowed.
	 */
	private String buildCssForTabPart(String part, String... csses) {
		StringBuilder buf = new StringBuilder(100);
		for (String css : csses) {
			if (StringUtils.isNotEmpty(css)) {
				if (buf.length() > 0) {
					buf.append(" ");
				}
				// Each non-empty class gets the part name appended, so part Center with currentTab
				// and tabX gives "currentTabCenter tabXCenter".
				buf.append(css + part);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns list of actions.
	 * 
	 * It will use the default actions (all tabs) and check which one is visible (based on disabled state, license,
	 * project requirement and permissions). Then it will add pull down menu items to the visible tabs.
	 */
	private List<ActionItem> buildTabsVisible(HttpServletRequest request, UserDto user, Locale locale,
			ProjectDto project, ActionItem selectedActionItem, List<ProjectDto> recentlyVisitedProjects,
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities) {

		List<ActionItem> tabs = new ArrayList<ActionItem>();

		// Ids that the project lists as disabled are dropped before the other visibility checks
		// run.
		Set<String> disabled = getDisabledMenuItems(project);
		for (ActionItem actionItem : actionItems) {
			boolean tabVisible = actionItem != null && !disabled.contains(actionItem.getId()) && isTabVisible(actionItem, project, user, request);

			if (tabVisible) {
				// A URL without a scheme separator counts as relative and gets the servlet context
				// path prepended; an absolute URL only has its placeholders expanded.
				boolean isRelativeUrl = !StringUtils.contains(actionItem.getUrl(), "://");
				// The label, URL, selection and children for this request are set on the clone,
				// not on the configured item.
				ActionItem tab = actionItem.clone();
				tab.setLabel(getText(locale, actionItem.getLabel(), null, actionItem.getLabel()));
				tab.setUrl(renderUrlTemplate(request, project, actionItem.getUrl(), isRelativeUrl));
				// Selection compares ids, so the fallback item chosen in render is marked selected
				// in the same way.
				tab.setSelected(actionItem.getId().equals(selectedActionItem.getId()));

				List<ActionItem> popupItems = getPopupActions(request, user, locale, project, actionItem,
						recentlyVisitedProjects, recentlyVisitedEntities, selectedActionItem);

				// Configured children come first, then the dynamic popup entries; without
				// configured children, the dynamic list alone becomes the children.
				if (tab.getChildren() != null && !tab.getChildren().isEmpty()) {
					//merge configured children with popup menu items
					List<ActionItem> merge = new ArrayList<ActionItem>();
					merge.addAll(tab.getChildren());
					merge.addAll(popupItems);
					popupItems = merge;
				}

				tab.setChildren(popupItems);

				tabs.add(tab);
			}
		}

		return tabs;
	}

	/**
	 * Tells whether this is the menu item which requires project.
	 * 
	 * @param actionItem
	 *            current action item
	 * @return null if the <code>requiresProject</code> property is not set for this action item
	 */
	private Boolean isActionRequiresProject(ActionItem actionItem) {
		String requiresProjectProperty = (String) actionItem.getProperties().get("requiresProject");
		if (requiresProjectProperty != null) {
			// Boolean.parseBoolean accepts only true, in any letter case; every other value,
			// including a blank one, gives false.
			boolean requiresProject = Boolean.parseBoolean(requiresProjectProperty);
			return Boolean.valueOf(requiresProject);
		} else {
			return null;
		}
	}

	/**
	 * An id without a module mapping is always licensed; a mapped module passes when enabled, or
	 * when disabled but in buy_me mode.
	 */
	private boolean isTabLicensed(ActionItem actionItem) {
		String module = (String) TAB_MODULE_NAME.get(actionItem.getId());
		if (module != null && !licenseCode.isEnabled(module)) {
			String mode = licenseCode.getMode(module);
			if (!"buy_me".equals(mode)) {
				return false;
			}
		}
		return true;
	}

	private boolean isTabVisible(ActionItem actionItem, ProjectDto project, UserDto user, HttpServletRequest request) {
		// Any failing check hides the tab: the disabled flag, the license, the project
		// requirement, then the role permissions.
		if (actionItem.isDisabled()) {
			return false;
		}

		if(!isTabLicensed(actionItem)){
			return false;
		}

		boolean hasProject = project != null;

		Boolean requiresProject = isActionRequiresProject(actionItem);
		// requiresProject must match whether a project is present: true hides the tab outside
		// projects, false hides it inside one, and an unset property allows both.
		if (requiresProject != null && hasProject != requiresProject.booleanValue()) {
			return false;
		}

		String permissions = StringUtils.trimToNull((String) actionItem.getProperties().get("permissions"));
		// The trimmed permissions property is passed whole to Acl.isUserInRole; a blank or missing
		// property means no role check.
		if (permissions != null && !Acl.isUserInRole(user, permissions, request)) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the dynamic pop-up entries by tab id; a request without a user and any id not listed
	 * get an empty list, and the forum and sources entries need a project as well.
	 */
	private List<ActionItem> getPopupActions(HttpServletRequest request, UserDto user, Locale locale,
			ProjectDto project, ActionItem tab, List<ProjectDto> recentlyVisitedProjects,
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities, ActionItem selectedActionItem) {

		List<ActionItem> popupActions = new ArrayList<ActionItem>();

		if (user != null) {
			if ("mystart".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "my.wiki.label", null, "My Wiki"), null, "/user", null,
						getText(locale, "my.wiki.tooltip", null, "Show the wiki homepage of the current user"), false,
						false, false, false));
				//anonymous user has no account
				if (!Acl.isAnonymousUser(user)) {
					// The ${user.id} placeholder in the account URL is filled from the request's
					// current user by renderUrlTemplate.
					popupActions.add(new ActionItem(getText(locale, "my.account.label", null, "My Account"), null,
							renderUrlTemplate(request, null, "/userdata.do?user_id=${user.id}", false), null,
							getText(locale, "my.account.tooltip", null,
									"Show the account information of the current user"), false, false, false, true));
					popupActions
							.add(new ActionItem(
									getText(locale, "my.issues.label", null, "My Issues"),
									null,
									renderUrlTemplate(
											request,
											null,
											"/browseIssues.spr?onlyAssignedToUser=true&onlyOwnedByUser=true&show=Unresolved&onlyDirectUserItems=true",
											false),
									null,
									getText(locale, "my.issues.tooltip",
											null,
											"Show unresolved issues assigned to or supervised by current user"),
									false, false, false, true));

					// The tag is URL-encoded because a raw # in a query value would start a URL
					// fragment.
					String myStarredUrl = "";
					try {
						myStarredUrl = "/proj/label/displayLabeledContent.do?tag="
								+ URLEncoder.encode("#Starred", "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						// don't worry, UTF-8 surely supported
					}
					popupActions.add(new ActionItem(getText(locale, "my.starred.label", null, "My Starred"), null,
							myStarredUrl, null, getText(locale, "my.starred.tooltip", null, "Show starred items"),
							false, false, false, true));

					// The System Admin link is added only for users who hold the system_admin
					// permission.
					if (Acl.hasUserPermission(user, "system_admin")) {
						popupActions.add(new ActionItem(getText(locale, "System Admin", null, "System Admin"),
								"/sysadmin.do"));
					}
				}
			} else if ("project_browser".equals(tab.getId())) {
				// tab is the configured item, not the clone, so My Projects uses the configured
				// URL with no context path and no template expansion.
				popupActions.add(new ActionItem(getText(locale, "my.projects.label", null, "My Projects"), tab.getUrl()));
				popupActions.add(new ActionItem(getText(locale, "my.workingsets.label", null, "My Working Sets"),
						"/viewWorkingSets.spr"));
				popupActions.add(new ActionItem(getText(locale, "browse.projects.label", null, "Browse Projects"),
						"/listProjects.spr?displayAllProjects=on"));
				// Each group of links is preceded by an item built with the boolean constructor
				// and the group's label; the group is skipped when the list is null or empty.
				if (recentlyVisitedProjects != null && !recentlyVisitedProjects.isEmpty()) {
					popupActions.add(new ActionItem(
							getText(locale, "recent.projects.label", null, "Recent Projects"), true));
					popupActions.addAll(buildProjectsPopupActions(request, recentlyVisitedProjects, selectedActionItem));
				}
			} else if ("wikispace".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "project.homepage.label", null, "Homepage"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				// History lists are looked up by entity type key, 52 here; a missing key adds no
				// group.
				List<NavigationHistoryDto> recentlyVisitedWikiPages = recentlyVisitedEntities
						.get(52);
				if (recentlyVisitedWikiPages != null && !recentlyVisitedWikiPages.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "recent.wikipages.label", null, "Recent Wiki Pages"), true));
					popupActions.addAll(referableDtoListToActionItemList(null, recentlyVisitedWikiPages, null));
				}
			} else if ("docs".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "browse.documents.label", null, "Browse Documents"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				List<NavigationHistoryDto> recentlyVisitedDocuments = recentlyVisitedEntities
						.get(5);
				if (recentlyVisitedDocuments != null && !recentlyVisitedDocuments.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "recent.documents.label", null, "Recent Documents"), true));
					popupActions.addAll(referableDtoListToActionItemList(null, recentlyVisitedDocuments, null));
				}
			} else if ("cmdb".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "cmdb.overview.label", null, "Overview"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				// The CMDB and tracker tabs share buildTrackersMenu, which passes cmdb true or
				// false both to the tracker query and to the choice of history key.
				buildTrackersMenu(request, user, locale, project, recentlyVisitedEntities, popupActions,
						getText(locale, "cmdb.categories.label", null, "Categories"),
						getText(locale, "cmdb.recent.items.label", null, "Recent Items"), true);
			} else if ("tracker".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "tracker.dashboard.label", null, "Dashboard"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				buildTrackersMenu(request, user, locale, project, recentlyVisitedEntities, popupActions,
						getText(locale, "tracker.list.label", null, "Trackers"),
						getText(locale, "tracker.recent.issues.label", null, "Recent Issues"), false);
			} else if ("report".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "report.overview.label", null, "View Reports"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				List<NavigationHistoryDto> recentlyRunReports = recentlyVisitedEntities
						.get(51);
				if (recentlyRunReports != null && !recentlyRunReports.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "recent.reports.label", null, "Recent Reports"), true));
					popupActions.addAll(referableDtoListToActionItemList(null, recentlyRunReports, null));
				}
			} else if ("forum".equals(tab.getId()) && project != null) {
				popupActions.add(new ActionItem(getText(locale, "forum.summary.label", null, "Forum Summary"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));
				// Forums are fetched for this user and project, labelled through the
				// forum.{0}.label key pattern, and sorted with the locale's collation.
				List<ForumDto> forums = forumManager.findByUserAndProject(user, project);
				if (forums != null && !forums.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "forum.list.label", null, "Forums"), true));
					popupActions.addAll(sort(locale, referableDtoListToActionItemList(locale, forums, forumName)));
				}
				List<NavigationHistoryDto> recentlyVisitedForums = recentlyVisitedEntities
						.get(11);
				if (recentlyVisitedForums != null && !recentlyVisitedForums.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "recent.forums.label", null, "Recent Topics"), true));
					popupActions.addAll(referableDtoListToActionItemList(null, recentlyVisitedForums, null));
				}
			} else if ("sources".equals(tab.getId()) && project != null) {
				// The sources entry builds its URL from the project id directly, not from the tab
				// template.
				String url = "/proj/" + project.getId() + "/scm/repositories";
				popupActions.add(new ActionItem(getText(locale, "scm.repository.browse.label", null, "Browse Repositories"), url));
				List<NavigationHistoryDto> recentlyVisitedRepositories = recentlyVisitedEntities
						.get(18);
				if (recentlyVisitedRepositories != null && !recentlyVisitedRepositories.isEmpty()) {
					popupActions.add(new ActionItem(getText(locale, "scm.repository.recent.repositories", null, "Recent Repositories"), true));
					popupActions.addAll(referableDtoListToActionItemList(null, recentlyVisitedRepositories, null));
				}
			} else if ("baselines".equals(tab.getId())) {
				popupActions.add(new ActionItem(getText(locale, "baseline.browse.label", null, "Browse Baselines"),
						renderUrlTemplate(request, project, tab.getUrl(), false)));

				// The New Baseline entry is added only when the builder returns one; its label and
				// tooltip are used as message keys with English defaults.
				ActionItem newBaseLineAction = BaselineActionMenuBuilder.createNewBaseLineAction(request, user, project);
				if (newBaseLineAction != null) {
					newBaseLineAction.setLabel(getText(locale, newBaseLineAction.getLabel(), null, "New Baseline"));
					newBaseLineAction.setToolTip(getText(locale, newBaseLineAction.getToolTip(), null,
							"Create a new Baseline"));
					popupActions.add(newBaseLineAction);
				}
			}
		}

		return popupActions;
	}

	/**
	 * Appends a titled, sorted list of the project's trackers when there are any, then a titled
	 * list of recently visited items; without a project only the history group can appear.
	 */
	private void buildTrackersMenu(HttpServletRequest request, UserDto user, Locale locale, ProjectDto project,
			Map<Integer, List<NavigationHistoryDto>> recentlyVisitedEntities, List<ActionItem> popupActions,
			String title, String itemsName, boolean cmdb) {
		if (project != null) {
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, cmdb);
			if (trackers != null && !trackers.isEmpty()) {
				popupActions.add(new ActionItem(title, true));
				popupActions.addAll(sort(locale, referableDtoListToActionItemList(locale, trackers, trackerName)));
			}
		}
		// entity type ids: 50 for CMDB category items, 9 for tracker items
		List<NavigationHistoryDto> recentlyVisitedItems = recentlyVisitedEntities
				.get((cmdb ? 50 : 9));
		if (recentlyVisitedItems != null && !recentlyVisitedItems.isEmpty()) {
			popupActions.add(new ActionItem(itemsName, true));
			popupActions.addAll(referableDtoListToActionItemList(locale, recentlyVisitedItems, null));
		}
	}

	/**
	 * Optionally prefixes the context path, then replaces the ${project.urlLink}, ${project.id}
	 * and ${user.id} placeholders; with context /cb, project id 7 and url /proj/${project.id}/x
	 * the result is /cb/proj/7/x. A placeholder stays literal when there is no project or current
	 * user.
	 */
	private static String renderUrlTemplate(HttpServletRequest request, ProjectDto project, String url,
			boolean prependServletContextPath) {
		String processedUrl = ((request != null && prependServletContextPath) ? request.getContextPath() + url : url);
		if (project != null) {
			processedUrl = StringUtils.replace(processedUrl, "${project.urlLink}", project.getUrlLink());
			// The project id must be non-null here, which is why render discards projects without
			// one.
			processedUrl = StringUtils.replace(processedUrl, "${project.id}", project.getId().toString());
		}
		UserDto userDto = (request != null ? ControllerUtils.getCurrentUser(request) : null);
		if (userDto != null) {
			processedUrl = StringUtils.replace(processedUrl, "${user.id}", userDto.getId().toString());
		}
		return processedUrl;
	}

	/**
	 * Turns DTOs into link items from their short description and URL link; labels are
	 * HTML-escaped at the end, so callers pass raw text.
	 */
	private List<ActionItem> referableDtoListToActionItemList(Locale locale, List<? extends ReferableDto> dtos,
			MessageFormat pattern) {
		List<ActionItem> result = new ArrayList<ActionItem>(dtos.size());
		for (ReferableDto dto : dtos) {
			String label = dto.getShortDescription();
			// With a pattern, the label is looked up as a message key built from it, and the raw
			// label is kept when no message exists.
			if (pattern != null && label != null) {
				label = getText(locale, pattern.format(new Object[] { label }), null, label);
			}
			String url = dto.getUrlLink();
			//Shorten long artifact names to their last characters
			if (StringUtils.length(label) > 32
					&& (dto instanceof ArtifactDto ||
					(dto instanceof ReferenceDto && ((ReferenceDto<?>) dto).getDto() instanceof ArtifactDto))) {
				label = "~" + StringUtils.substring(label, label.length() - 31);
			}
			result.add(new ActionItem(StringEscapeUtils.escapeHtml(label), url));
		}
		return result;
	}

	public static List<ActionItem> sort(final Locale locale, List<ActionItem> items) {
		// Sorts the list in place with a Collator for the locale and returns the same list; null
		// or single-item lists come back untouched.
		if (items != null && items.size() > 1) {
			Collections.sort(items, new Comparator<ActionItem>() {

				private Collator collator = Collator.getInstance(locale);

				@Override
				public int compare(ActionItem action1, ActionItem action2) {
					return collator.compare(action1.getLabel(), action2.getLabel());
				}
			});
		}
		return items;
	}

	/**
	 * Helper method to get the popup menu items of the recently visited projects.
	 * 
	 * If the selected tab is marked with <code>remember=true</code>, the links point to the same tab in the other
	 * projects, otherwise to the projects themselves.
	 */
	List<ActionItem> buildProjectsPopupActions(HttpServletRequest request, List<ProjectDto> projects, ActionItem selectedActionItem) {
		// check whether the selected tab should be remembered
		String remember = StringUtils.trimToEmpty((String) selectedActionItem.getProperties().get("remember"));
		// remember is compared with true ignoring case; when it is set, each recent project links
		// to the selected tab's configured URL expanded for that project, without the context
		// path.
		if (selectedActionItem != null && StringUtils.equalsIgnoreCase(remember, Boolean.TRUE.toString())) {
			List<ActionItem> popupActions = new ArrayList<ActionItem>(projects.size());
			for (ProjectDto otherProject : projects) {
				// take the URL of the selected tab, and replace the project in the URL:
				final String label = StringEscapeUtils.escapeHtml(otherProject.getShortDescription());
				String url = renderUrlTemplate(request, otherProject, selectedActionItem.getUrl(), false);
				popupActions.add(new ActionItem(label, url));
			}
			return popupActions;
		} else {
			// no tab to remember, just link the projects
			logger.debug("no tab to remember, just return the default links. (selectedTab:" + selectedActionItem + ")");
			// Without remember, each project links to its own URL, labelled by its escaped short
			// description.
			return referableDtoListToActionItemList(null, projects, null);
		}
	}
}

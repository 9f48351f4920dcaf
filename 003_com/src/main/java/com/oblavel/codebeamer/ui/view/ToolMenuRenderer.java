/*
 * Builds the HTML tab bar for the top of pages from a configured list of action items. render
 * reads the current user and project from the request and picks the selected item, moving a
 * tracker selection to the cmdb tab when the request's entity belongs to a category tracker. It
 * loads recently visited projects and entities from the navigation history once and passes them to
 * buildTabsVisible. That method filters the configured items by license, project requirement,
 * permissions and SCM support, and copies each remaining item into a new tab with a resolved URL
 * and a popup list. getToolMenuBody turns each tab into markup through YUIMenuRenderer, between
 * fixed header and footer tables.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.YUIMenuRenderer;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.util.Anchor;
import org.displaytag.util.DefaultHref;
import org.displaytag.util.Href;
import org.springframework.context.MessageSource;

/**
 * Renders the tool menu on top of the pages
 *
 */
public class ToolMenuRenderer extends AbstractMenuRenderer {

	private static Logger logger = Logger.getLogger(ToolMenuRenderer.class);

	/** Mappings from the tab name to the CB module name */
	private static final Map<String, String> TAB_MODULE_NAME = new HashMap<>();
	static {
		// Keys are action item ids and values are license module names; ids not listed here, such
		// as mystart or project_browser, skip the license check in buildTabsVisible.
		TAB_MODULE_NAME.put("wikispace", "wikispace");
		TAB_MODULE_NAME.put("docs", "documents");
		TAB_MODULE_NAME.put("cmdb", "CMDB");
		TAB_MODULE_NAME.put("tracker", "trackers");
		TAB_MODULE_NAME.put("report", "reports");
		TAB_MODULE_NAME.put("forum", "forums");
		TAB_MODULE_NAME.put("chat", "chats");
		TAB_MODULE_NAME.put("build", "builds");
		TAB_MODULE_NAME.put("sources", "scm");
		TAB_MODULE_NAME.put("labels", "labels");
	}

	/**
	 * Collaborators injected through the setters below; none is null-checked where it is used, so
	 * each must be set before render reaches the code that needs it.
	 */
	private NavigationHistoryDao navigationHistoryDao;
	private TrackerManager trackerManager;
	private ForumManager forumManager;
	private MessageSource messageSource;
	private ScmManager scmManager;
	private LicenseCode licenseCode;

	public void setNavigationHistoryDao(NavigationHistoryDao navigationHistoryDao) {
		this.navigationHistoryDao = navigationHistoryDao;
	}

	/**
	 * @param trackerManager
	 *            the trackerManager to set
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * @param forumManager
	 *            the forumManager to set
	 */
	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}

	/**
	 * @param scmManager
	 *            the scmManager to set
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	/**
	 * @param messageSource
	 *            the messageSource to set
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActionItems(List<ActionItem> actionItems) {
		// Stores the caller's list as is; render and buildTabsVisible read it again on every call,
		// so later changes to that list show up in later renders.
		this.actionItems = actionItems;
	}

	/**
	 * @param licenseCode
	 *            the licenseCode to set
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param selectedTool the id of the tab to display as selected.
	 */
	@Override
	public String render(final HttpServletRequest request, final String selectedTool) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		if (logger.isDebugEnabled()) {
			logger.debug("Tool menu rendered for <"
				+ (user == null ? "-" : user.toString())
				+ "> in <"
				+ (project == null ? "-" : project.toString())
				+ ">");
		}

		// An empty configuration fails hard instead of rendering an empty bar, because the first
		// item is needed below as the fallback selection.
		if (actionItems == null || actionItems.isEmpty()) {
			CodebeamerRuntimeException ex = new CodebeamerRuntimeException("Empty tool menu.");
			throw ex;
		}

		// a project without id is treated as no project
		if (project != null && project.getId() == null) {
			project = null;
		}

		// The result may turn "tracker" into "cmdb"; it is held in its own effectively final
		// variable so the anonymous predicate can capture it.
		String selectedToolFixed = fixCMDBMenus(request, selectedTool);
		ActionItem selectedActionItem = (ActionItem)CollectionUtils.find(actionItems, new Predicate() {
			public boolean evaluate(Object obj) {
				// getId() is dereferenced for every configured item until a match is found, so
				// configured items need non-null ids.
				return ((ActionItem)obj).getId().equals(selectedToolFixed);
			}
		});

		// An unknown or null selection falls back to the first configured item; for example,
		// selectedTool "foo" logs a warning and the first tab is marked current.
		if (selectedActionItem == null) {
			logger.warn("Invalid selected action item given: <" + selectedToolFixed + ">");
			selectedActionItem = actionItems.get(0);
		}

		// History is read once per render and shared by every tab's popup; entity history is
		// scoped to the current project id, or null when there is no project.
		List<ProjectDto> recentlyVisitedProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, Config.getMaxHistoryItems());
		Map<Integer, List<? extends ReferableDto>> recentlyVisitedEntities = navigationHistoryDao.findRecentlyVisitedEntities(user, (project != null) ? project.getId() : null, Config.getMaxHistoryItems());
		List<ActionItem> tabs = buildTabsVisible(request, user, project, selectedActionItem, recentlyVisitedProjects, recentlyVisitedEntities);

		StringBuilder buffer = new StringBuilder();
		// The selected item's selectionStyle property becomes an extra CSS class on the outer
		// toolbar table.
		buffer.append(getToolMenuHeader((String) selectedActionItem.getProperties().get("selectionStyle")));
		// The order matters: the header leaves the tables and row open, the body adds cells into
		// that row, and the footer closes them.
		buffer.append(getToolMenuBody(request, tabs));
		buffer.append(getToolMenuFooter());

		return buffer.toString();
	}

	/**
	 * Only a "tracker" selection is ever changed. The entity is taken from the PROJECT_AWARE_DTO
	 * request attribute, as a tracker itself or as a tracker item's tracker, and isCategory
	 * decides the switch. For example, viewing an item of a category tracker turns "tracker" into
	 * "cmdb"; a missing attribute or any other type leaves the id unchanged.
	 */
	private String fixCMDBMenus(HttpServletRequest request, final String selectedTool) {
		String selectedToolFixed = selectedTool;
		if ("tracker".equals(selectedTool)) {
			// a CMDB category (or an item of it) selects the CMDB tab instead of Trackers
			ProjectAwareDto projectAwareDto = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO");
			TrackerDto currentTracker = null;
			if (projectAwareDto instanceof TrackerDto) {
				currentTracker = (TrackerDto)projectAwareDto;
			}
			if (projectAwareDto instanceof TrackerItemDto) {
				currentTracker = ((TrackerItemDto)projectAwareDto).getTracker();
			}
			if (currentTracker != null) {
				if (currentTracker.isCategory()) {
					selectedToolFixed = "cmdb";
					logger.debug("Changing selected menu from Trackers to CMDB.");
				}
			}
		}
		return selectedToolFixed;
	}

	/**
	 * Render the HTML header of toolbar
	 */
	private String getToolMenuHeader(String selectedStyle) {
		// Opens the outer toolbar table, the inner tab table and one row without closing them;
		// getToolMenuFooter closes exactly these, so the two must change together.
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

	private String getToolMenuFooter() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("</tr>\n</table>\n</td>\n");
		buffer.append("</tr>\n");
		buffer.append("</table>\n");
		buffer.append("<!-- toolbar end -->\n");
		return buffer.toString();
	}

	/**
	 * Render the body of the toolbar
	 */
	private String getToolMenuBody(HttpServletRequest request, List<ActionItem> tabs) {
		String spacer = "&nbsp;";
		StringBuilder out = new StringBuilder(256);
		for (ActionItem tab : tabs) {
			// Each tab gives three cells, Left, Center and Right, whose classes get the currentTab
			// prefix when selected, e.g. currentTabCenter instead of Center.
			String selectedTabCssPrefix = tab.isSelected() ? "currentTab" : "";
			out.append("<td class=\"").append(selectedTabCssPrefix).append("Left\">");
			out.append(spacer);
			out.append("</td>\n");
			out.append("<td class=\"").append(selectedTabCssPrefix).append("Center\" nowrap=\"nowrap\">");

			// A null label becomes empty text; the trimmed label is used both as the anchor text
			// and to derive the menu id.
			String value = StringUtils.defaultString(tab.getLabel()).trim();
			String menuElem;
			String menuElemUrl = tab.getUrl();
			// With a URL, the label is wrapped in a displaytag anchor built from the trimmed URL;
			// without one, the bare label is passed on. menuElemUrl always carries the untrimmed
			// URL.
			if (tab.getUrl() != null) {
				Href href = new DefaultHref(tab.getUrl().trim());
				Anchor a = new Anchor(href, value);
				menuElem = a.toString().trim();
			} else {
				menuElem = value;
			}
			// The id comes from the label, e.g. label Trackers gives TrackersToolBarItem, so tabs
			// with equal labels get equal ids.
			String menuId = value + "ToolBarItem";

			@SuppressWarnings("unchecked")
			List<ActionItem> popupItems = (List<ActionItem>)tab.getProperties().get("popupItems");
			// A new YUIMenuRenderer is made for each tab and writes that tab's menu bar markup
			// straight into out.
			YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, RequestResourceManager.getInstance(request));
			yuiMenuRenderer.renderYUIMenuBarMarkup(out, menuElem, menuElemUrl, menuId, popupItems);

			out.append("</td>\n");
			out.append("<td class=\"").append(selectedTabCssPrefix).append("Right\">");
			out.append(spacer);
			out.append("</td>\n");
		}

		// The closing "last" cell is added only when at least one tab was rendered, so an empty
		// tab list gives an empty body.
		if (!tabs.isEmpty()) {
			out.append("<td class=\"last\">").append(spacer).append("</td>");
		}

		return out.toString();
	}

	/**
	 * Returns those elements of the system wide defined tool menu which are visible
	 * in the context of the current project.
	 */
	private List<ActionItem> buildTabsVisible(HttpServletRequest request, UserDto user, ProjectDto project, ActionItem selectedActionItem, List<ProjectDto> recentlyVisitedProjects, Map<Integer, List<? extends ReferableDto>> recentlyVisitedEntities) {
		List<ActionItem> tabs = new ArrayList<>();
		// Computed once per render and reused for the source_view permission check and the sources
		// tab check.
		String scmType = getScmType(project);
		for (ActionItem actionItem : actionItems) {
			// licence
			String module = TAB_MODULE_NAME.get(actionItem.getId());
			/*
			 * Check if the part is enabled otherwise, if show-as-disabled, otherwise
			 * hide the module
			 */
			if (module != null && !licenseCode.isEnabled(module) && !"buy_me".equals(licenseCode.getMode(module))) {
				// Reached when the module is disabled and its mode is not buy_me; a disabled
				// buy_me module is still shown.
				continue;
			}

			// projectRequired
			String requiresProjectProperty = (String)actionItem.getProperties().get("requiresProject");
			// requiresProject=true shows the tab only with a current project, false only without
			// one, e.g. false with a project open hides the tab; an absent property shows it
			// either way.
			if (requiresProjectProperty != null) {
				boolean requiresProject = Boolean.parseBoolean(requiresProjectProperty);
				boolean showTab = (project != null) == requiresProject;
				if (!showTab)
					continue;
			}

			// acl check
			String permissions = StringUtils.trimToNull((String)actionItem.getProperties().get("permissions"));
			// The source_view permission also hides the tab when the project has no SCM type,
			// without asking Acl; the next check hides the sources tab only when a type is set and
			// scmManager does not support it.
			if (permissions != null
				&& ((permissions.equals("source_view") && scmType == null) || !Acl.isUserInRole(user, permissions, request)))
				continue;

			// SCM type check
			if ("sources".equals(actionItem.getId()) && scmType != null && !isSupportedScmType(scmType))
				continue;

			// A URL without "://" counts as relative and gets the servlet context path prepended,
			// e.g. /proj/x under context /cb becomes /cb/proj/x.
			boolean isRelativeUrl = !StringUtils.contains(actionItem.getUrl(), "://");

			// A new item is built for each render, so the selection flag and popups set here never
			// change the configured items.
			ActionItem tab = new ActionItem();
			tab.setLabel(actionItem.getLabel());
			tab.setUrl(renderUrlTemplate(request, project, actionItem.getUrl(), isRelativeUrl));
			// Selection is by id, so each tab whose id equals the selected item's id is marked
			// current.
			tab.setSelected(actionItem.getId().equals(selectedActionItem.getId()));
			// The properties map is copied from the configured item, so the "popupItems" entry
			// put below stays with this render's tab only.
			tab.setProperties(new HashMap<>(actionItem.getProperties()));

			List<ActionItem> popupItems = getPopupActions(request, user, project, actionItem, recentlyVisitedProjects, recentlyVisitedEntities, selectedActionItem);
			tab.getProperties().put("popupItems", popupItems);

			tabs.add(tab);
		}

		return tabs;
	}

	/**
	 * Anonymous users get an empty popup. Otherwise the tab id picks a fixed set of links,
	 * followed by titled groups; each group's title item is added only when its list is non-empty.
	 * The forum and sources popups also need a project, and ids not handled here get an empty
	 * list.
	 */
	private List<ActionItem> getPopupActions(HttpServletRequest request, UserDto user, ProjectDto project, ActionItem tab, List<ProjectDto> recentlyVisitedProjects, Map<Integer, List<? extends ReferableDto>> recentlyVisitedEntities, ActionItem selectedActionItem) {
		List<ActionItem> popupActions = new ArrayList<>();
		if (user != null) {
			if ("mystart".equals(tab.getId())) {
				popupActions.add(new ActionItem("My Wiki", "/user"));
				// With a null project only ${user.id} is filled, and no context path is added,
				// e.g. user 7 gives /userdata.do?user_id=7.
				popupActions.add(new ActionItem("My Account", renderUrlTemplate(request, null, "/userdata.do?user_id=${user.id}", false)));
				if (Acl.hasUserPermission(user, "system_admin")) {
					popupActions.add(new ActionItem("System Admin", "/sysadmin.do"));
				}
			} else if ("project_browser".equals(tab.getId())) {
				// tab.getUrl() is the configured URL exactly as configured, with no template
				// rendering or context path.
				popupActions.add(new ActionItem("My Projects", tab.getUrl()));
				popupActions.add(new ActionItem("My Working Sets", "/viewWorkingSets.spr"));
				popupActions.add(new ActionItem("Browse Projects", "/listProjects.spr?displayAllProjects=on"));
				if (recentlyVisitedProjects != null && !recentlyVisitedProjects.isEmpty()) {
					popupActions.add(new ActionItem("Recent Projects", true));
					popupActions.addAll(buildProjectsPopupActions(request, recentlyVisitedProjects, selectedActionItem));
				}
			} else if ("wikispace".equals(tab.getId())) {
				popupActions.add(new ActionItem("Homepage", renderUrlTemplate(request, project, tab.getUrl(), false)));
				// The history map is dereferenced without a null check, while a missing key just
				// leaves out that group.
				List<? extends ReferableDto> recentlyVisitedWikiPages = recentlyVisitedEntities.get(52);
				if (recentlyVisitedWikiPages != null && !recentlyVisitedWikiPages.isEmpty()) {
					popupActions.add(new ActionItem("Recent Wiki Pages", true));
					popupActions.addAll(referableDtoListToActionItemList(recentlyVisitedWikiPages));
				}
			} else if ("docs".equals(tab.getId())) {
				popupActions.add(new ActionItem("Browse Documents", renderUrlTemplate(request, project, tab.getUrl(), false)));
				List<? extends ReferableDto> recentlyVisitedDocuments = recentlyVisitedEntities.get(5);
				if (recentlyVisitedDocuments != null && !recentlyVisitedDocuments.isEmpty()) {
					popupActions.add(new ActionItem("Recent Documents", true));
					popupActions.addAll(referableDtoListToActionItemList(recentlyVisitedDocuments));
				}
			} else if ("cmdb".equals(tab.getId())) {
				popupActions.add(new ActionItem("Overview", renderUrlTemplate(request, project, tab.getUrl(), false)));
				buildTrackersMenu(user, project, recentlyVisitedEntities, popupActions, "Categories", "Items", true);
			} else if ("tracker".equals(tab.getId())) {
				popupActions.add(new ActionItem("Dashboard", renderUrlTemplate(request, project, tab.getUrl(), false)));
				buildTrackersMenu(user, project, recentlyVisitedEntities, popupActions, "Trackers", "Issues", false);
			} else if ("report".equals(tab.getId())) {
				popupActions.add(new ActionItem("View Reports", renderUrlTemplate(request, project, tab.getUrl(), false)));
				List<? extends ReferableDto> recentlyRunReports = recentlyVisitedEntities.get(51);
				if (recentlyRunReports != null && !recentlyRunReports.isEmpty()) {
					popupActions.add(new ActionItem("Recent Reports", true));
					popupActions.addAll(referableDtoListToActionItemList(recentlyRunReports));
				}
			} else if ("forum".equals(tab.getId()) && project != null) {
				popupActions.add(new ActionItem("Forum Summary", renderUrlTemplate(request, project, tab.getUrl(), false)));
				// Lists the project's forums returned for this user, ahead of the recently visited
				// entries.
				List<ForumDto> forums = forumManager.findByUserAndProject(user, project);
				if (forums != null && !forums.isEmpty()) {
					popupActions.add(new ActionItem("Forums", true));
					popupActions.addAll(referableDtoListToActionItemList(forums));
				}
				List<? extends ReferableDto> recentlyVisitedForums = recentlyVisitedEntities.get(11);
				if (recentlyVisitedForums != null && !recentlyVisitedForums.isEmpty()) {
					popupActions.add(new ActionItem("Recent Topics", true));
					popupActions.addAll(referableDtoListToActionItemList(recentlyVisitedForums));
				}
			} else if ("sources".equals(tab.getId()) && project != null) {
				popupActions.add(new ActionItem("Browse Commits", renderUrlTemplate(request, project, tab.getUrl(), false)));
				// Uses a fixed template rather than the tab's URL, filled with the current project
				// id.
				popupActions.add(new ActionItem("Browse Repository", renderUrlTemplate(request, project, "/proj/sources/sccBrowse.do?proj_id=${project.id}", false)));
			}
		}
		return popupActions;
	}

	/**
	 * Builds the pull down of the Tracker/CMDB tool menu
	 */
	private void buildTrackersMenu(UserDto user, ProjectDto project, Map<Integer, List<? extends ReferableDto>> recentlyVisitedEntities, List<ActionItem> popupActions, String title, String itemsName, boolean cmdb) {
		// cmdb is passed to trackerManager.findByProject and also picks the history key (50 or 9);
		// title and itemsName only label the groups, e.g. Trackers and Recent Issues for the
		// tracker tab. Trackers are listed only with a project, but recent items are listed
		// without one too.
		if (project != null) {
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, cmdb);
			if (trackers != null && !trackers.isEmpty()) {
				popupActions.add(new ActionItem(title, true));
				popupActions.addAll(referableDtoListToActionItemList(trackers));
			}
		}

		List<? extends ReferableDto> recentlyVisitedItems = recentlyVisitedEntities.get(cmdb ? 50 : 9);
		if (recentlyVisitedItems != null && !recentlyVisitedItems.isEmpty()) {
			popupActions.add(new ActionItem("Recent " + itemsName, true));
			popupActions.addAll(referableDtoListToActionItemList(recentlyVisitedItems));
		}
	}

	private String getScmType(ProjectDto project) {
		String scmType = null;
		if (project != null) {
			// Blank or whitespace-only sync options count as no SCM type, the same as having no
			// project.
			scmType = StringUtils.trimToNull(project.getSyncOptions());
		}
		logger.debug("scmType: <" + scmType + ">");
		return scmType;
	}

	private boolean isSupportedScmType(String scmType) {
		if (scmManager.isSupported(scmType)) {
			return true;
		}
		return false;
	}

	/**
	 * Placeholders ${project.urlLink}, ${project.id} and ${user.id} are replaced by plain text
	 * substitution, and placeholders that are not filled stay in the text. ${user.id} comes from
	 * the request's current user, not from the project. Example: /proj/${project.id} with context
	 * /cb, project 12 and prepending on gives /cb/proj/12.
	 */
	private static String renderUrlTemplate(HttpServletRequest request, ProjectDto project, String url, boolean prependServletContextPath) {
		String processedUrl = (request != null && prependServletContextPath) ? (request.getContextPath() + url) : url;
		if (project != null) {
			processedUrl = StringUtils.replace(processedUrl, "${project.urlLink}", project.getUrlLink());
			processedUrl = StringUtils.replace(processedUrl, "${project.id}", project.getId().toString());
		}

		UserDto userDto = (request != null) ? ControllerUtils.getCurrentUser(request) : null;
		if (userDto != null) {
			processedUrl = StringUtils.replace(processedUrl, "${user.id}", userDto.getId().toString());
		}

		return processedUrl;
	}

	/**
	 * Labels are HTML-escaped short descriptions because they go into menu markup; URLs are each
	 * DTO's own link, used without template rendering.
	 */
	private static List<ActionItem> referableDtoListToActionItemList(List<? extends ReferableDto> dtos) {
		List<ActionItem> actionItems = new ArrayList<>(dtos.size());
		for (ReferableDto dto: dtos) {
			String label = StringEscapeUtils.escapeHtml(dto.getShortDescription());
			String url = dto.getUrlLink();
			actionItems.add(new ActionItem(label, url));
		}
		return actionItems;
	}

	/**
	 * @return if there is no tab to remember, just return the default links
	 */
	List<ActionItem> buildProjectsPopupActions(HttpServletRequest request, List<ProjectDto> projects, ActionItem selectedActionItem) {
		// When the selected tab has remember set to true (trimmed, case-insensitive), each recent
		// project links to the selected tab's URL template rendered for that project, e.g.
		// /x?proj_id=${project.id} for project 12 gives /x?proj_id=12. Otherwise each project
		// links to its own URL.
		String remember = StringUtils.trimToEmpty((String)selectedActionItem.getProperties().get("remember"));
		if (selectedActionItem != null && StringUtils.equalsIgnoreCase(remember, Boolean.TRUE.toString())) {
			List<ActionItem> popupActions = new ArrayList<>(projects.size());
			for (ProjectDto otherProject : projects) {
				String label = StringEscapeUtils.escapeHtml(otherProject.getShortDescription());
				String url = renderUrlTemplate(request, otherProject, selectedActionItem.getUrl(), false);
				popupActions.add(new ActionItem(label, url));
			}
			return popupActions;
		}

		logger.debug("no tab to remember, just return the default links. (selectedTab:" + selectedActionItem + ")");
		return referableDtoListToActionItemList(projects);
	}
}

/*
 * Turns tracker items into one property map per item and can then render those maps as an HTML
 * table. renderTrackerItemsForVersionsToMaps resolves the current user's layout and field access
 * for each item and stores HTML-escaped display strings and flags under fixed string keys. The
 * HTML method reads those same keys back to build each row's CSS classes and data attributes, then
 * passes the map to an IssueCellHtmlRenderer for the cells, in a fixed column order. The shorter
 * overloads supply a new DefaultIssueCellHtmlRenderer and null providers. Subclasses can add a
 * table head by overriding renderTableHead.
 */
package com.oblavel.codebeamer.controller.bugs.stats;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.RankedTrackerItemDto;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.PriorityRenderer;
import com.oblavel.codebeamer.ui.view.StatusRenderer;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
@Qualifier("defaultVersionIssuesRenderer")
public class DefaultVersionIssuesRenderer implements VersionIssuesRenderer {
	/** The empty list html representation. */
	public static final String EMPTY_ISSUES_LIST = "<div class='issuelist'></div>";

	/**
	 * Message key for the overdue label; the looked-up text, or DEFAULT_OVERDUE_LABEL as fallback,
	 * is upper-cased before it is stored.
	 */
	private static final String OVERDUE_LABEL_KEY = "tracker.choice.Overdue.label";
	private static final String DEFAULT_OVERDUE_LABEL = "OVERDUE";

	/** The null representation in an html table. */
	public static final String NULL = "--";
	/**
	 * Request attribute name: while it is absent from the request, team lookups are asked to
	 * reload; once any value is set on it, they are not.
	 */
	public static final String LOADED_TEAMS_VERSION_RENDERER = "LOADED_TEAMS_VERSION_RENDERER";

	private final TeamManager teamManager;
	private final CategoryColoringSupport categoryColoringSupport;
	private final LocalizedTextRetriever localizedTextRetriever;

	/**
	 * Used only for the lock check; the story point aggregation check goes through the static
	 * TrackerItemManager.getInstance() instead.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	public DefaultVersionIssuesRenderer(TeamManager teamManager, CategoryColoringSupport categoryColoringSupport, LocalizedTextRetriever localizedTextRetriever) {
		this.teamManager = teamManager;
		this.categoryColoringSupport = categoryColoringSupport;
		this.localizedTextRetriever = localizedTextRetriever;
	}

	@Override
	public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles) {
		// Creates a fresh default cell renderer on every call, so no cell renderer state is shared
		// between tables.
		return renderTrackerItemsForVersionsToHtml(request, trackerItems, issueStatusStyles, new DefaultIssueCellHtmlRenderer());
	}

	/**
	 * Renders the tracker items as an html table, using the given cell renderer for the cell contents.
	 *
	 * @see IssueCellHtmlRenderer
	 */
	@Override
	public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer) {
		return renderTrackerItemsForVersionsToHtml(request, trackerItems, issueStatusStyles, cellRenderer, null, null);
	}

	/**
	 * Renders the tracker items as an html table, one row per item.
	 *
	 * @param cellRenderer
	 * 		Renderer for the cell contents
	 * @param rowAttributeProvider
	 * 		Provides extra attributes for each row. Can be null
	 * @param trackerItemContextInformationProvider
	 * 		Provides some context information for the current tracker item. Can be null
	 *
	 * @see IssueCellHtmlRenderer
	 */
	@Override
	public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer, RowAttributeProvider rowAttributeProvider, TrackerItemContextInformationProvider trackerItemContextInformationProvider) {
		// A null or empty list returns the empty div instead of a table, and no maps are built.
		if (trackerItems == null || trackerItems.isEmpty()) {
			return EMPTY_ISSUES_LIST;
		}

		// The maps come back in the same order as trackerItems, one per item.
		List<Map<String, Object>> trackerItemProperties = renderTrackerItemsForVersionsToMaps(request, trackerItems, issueStatusStyles, trackerItemContextInformationProvider);

		StringBuilder html = new StringBuilder();
		html.append("<table class='issuelist'>");

		// A blank head is trimmed to null and left out, and the closing tbody below is then
		// skipped as well.
		String headHTML = StringUtils.trimToNull(renderTableHead(request));
		if (headHTML != null) {
			html.append(headHTML);
		}

		// The row index drives the zebra classes: row 0 gets "odd", row 1 gets "even", and so on.
		int rowCounter = 0;
		for (Map<String, Object> map : trackerItemProperties) {
			Integer trackerId = Integer.parseInt(map.get("id").toString());
			String className = rowCounter % 2 == 0 ? "odd" : "even";
			// These casts need each flag key to be present as a Boolean, or unboxing throws;
			// renderTrackerItemsForVersionsToMaps sets all of them for every item.
			className += ((Boolean) map.get("resolvedOrClosed")) ? " resolvedOrClosed" : " open";
			className += ((Boolean) map.get("resolved")) ? " resolved" : "";
			className += ((Boolean) map.get("closed")) ? " closed" : "";
			className += ((Boolean) map.get("overdue")) ? " overdue" : "";
			className += ((Boolean) map.get("overtime")) ? " overtime" : "";
			// Only the final row is marked; with three items, that is the row at index 2.
			if (rowCounter == trackerItemProperties.size() - 1) {
				className += " last-child last-row-in-table";
			}
			// Boolean.FALSE.equals keeps a missing isEditable key from marking the row read-only.
			if (Boolean.FALSE.equals(map.get("isEditable"))) {
				className += " read-only";
			}
			Integer parentId = (Integer) map.get("parentId");

			// The item id goes into both the id and data-item-id attributes, and data-parent-id is
			// written only when the item has a parent.
			html.append("<tr class='" + StringUtils.trimToEmpty(className) + "' id='" + trackerId + "' data-item-id='" + map.get("id") + "' " + (parentId != null ? "data-parent-id='" + parentId + "' " : "") + "data-trackerId='" + map.get("trackerId") + "'" +
					"data-canViewComment='" + map.get("canViewComment") + "'");
			// Provider attributes are appended unescaped after the fixed ones, in the iteration
			// order of the returned map.
			if (rowAttributeProvider != null) {
				Map<String, String> customRowAttributes = rowAttributeProvider.getAttributesFor(map);
				for (Iterator<String> i = customRowAttributes.keySet().iterator(); i.hasNext(); ) {
					String attrName = i.next();
					String attrValue = customRowAttributes.get(attrName);
					html.append(" ").append(attrName).append("='").append(attrValue).append("' ");
				}
			}
			html.append(">");
			// Cells are always emitted in this order, from rank to target release, so an
			// overriding table head has to list its columns the same way.
			html.append(cellRenderer.renderRank(map));
			html.append(cellRenderer.renderPriority(map));
			html.append(cellRenderer.renderKey(map));
			html.append(cellRenderer.renderIcon(map));
			html.append(cellRenderer.renderName(map));
			html.append(cellRenderer.renderNameMenu(map));
			html.append(cellRenderer.renderOverdue(map));
			html.append(cellRenderer.renderStatus(map));
			html.append(cellRenderer.renderStoryPoints(map));
			html.append(cellRenderer.renderTeams(map));
			html.append(cellRenderer.renderAssignedTo(map));
			html.append(cellRenderer.renderTracker(map));
			html.append(cellRenderer.renderTargetRelease(map));
			html.append("</tr>\n");

			rowCounter++;
		}

		// A tbody is closed only when a head was written, so an overriding renderTableHead must
		// leave a tbody open.
		if (headHTML != null) {
			html.append("</tbody>");
		}

		html.append("</table>");
		return html.toString();
	}

	@Override
	public List<Map<String, Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles) {
		return renderTrackerItemsForVersionsToMaps(request, trackerItems, issueStatusStyles, null);
	}

	@Override
	public List<Map<String, Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, TrackerItemContextInformationProvider trackerItemContextInformationProvider) {
		// Captured once, so every item in one call is checked for being overdue against the same
		// instant.
		final Date now = new Date();

		final PriorityRenderer priorityRenderer = new PriorityRenderer(request);
		final StatusRenderer statusRenderer = new StatusRenderer(request);
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final MessageSource messageSource = ControllerUtils.getMessageSource(request);
		final List<Map<String, Object>> issuesProperties = new ArrayList<Map<String, Object>>();
		// The field handler is tied to the current user, so layout, readability and editability
		// below are personal to that user.
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		for (TrackerItemDto trackerItem : trackerItems) {
			final Map<String, Object> props = new LinkedHashMap<String, Object>();

			// The context entries are put first, so any key that this method sets later (id, name
			// and the rest) overwrites them; only other keys survive.
			if (trackerItemContextInformationProvider != null) {
				// Adds some additional context information
				props.putAll(trackerItemContextInformationProvider.getContext(trackerItem));
			}

			// The map is added before it is filled and then filled in place, so the list already
			// holds the finished map.
			issuesProperties.add(props);

			// Build the layout (which is personal to the current user)
			TrackerLayoutDto itemLayout = resolver.getItemLayout(trackerItem);
			// summary field
			TrackerLayoutLabelDto summaryField = itemLayout.getField(Integer.valueOf(3));

			// access levels: 1 = read, 2 = write
			boolean summaryReadable = resolver.hasAccess(trackerItem, itemLayout, summaryField, 1);
			// The editable result is stored as isSummaryEditable; readability decides which name
			// is shown.
			boolean summaryEditable = resolver.hasAccess(trackerItem, itemLayout, summaryField, 2);

			// User locale first, then request locale; either entry may be null.
			Locale[] locales = new Locale[] { user != null ? user.getLocale() : null, request != null ? request.getLocale() : null };

			final String name;
			// An unreadable summary shows a localized placeholder, a blank name shows "--", and
			// any other name is HTML-escaped.
			if (!summaryReadable) {
				name = localizedTextRetriever.getText(locales, "tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
			} else {
				name = StringUtils.isBlank(trackerItem.getName()) ? NULL : StringEscapeUtils.escapeHtml(trackerItem.getName());
			}

			props.put("id", trackerItem.getId());
			props.put("parentId", trackerItem.getParentItem() == null ? null : trackerItem.getParentItem().getId());
			props.put("name", name);
			props.put("typeName", trackerItem.getTypeName() != null ? StringEscapeUtils.escapeHtml(trackerItem.getTypeName()) : "");
			props.put("keyAndId", StringEscapeUtils.escapeHtml(trackerItem.getKeyAndId()));
			// The icon and item links are prefixed with the context path, so request must not be
			// null here.
			props.put("iconUrl", request.getContextPath() + ColoredEntityIconProvider.getInstance().getIconUrl(trackerItem));
			props.put("iconBgColor", ColoredEntityIconProvider.getInstance().getIconBgColor(trackerItem));
			props.put("url", request.getContextPath() + trackerItem.getUrlLink());
			props.put("closed", trackerItem.isClosed());
			props.put("resolved", trackerItem.isResolved());
			props.put("resolvedOrClosed", trackerItem.isResolvedOrClosed());
			// Project and tracker are read without null checks, so every item must carry both.
			props.put("project", StringEscapeUtils.escapeHtml(trackerItem.getProject().getName()));
			props.put("projectKey", StringEscapeUtils.escapeHtml(trackerItem.getProject().getKeyName()));
			props.put("tracker", StringEscapeUtils.escapeHtml(trackerItem.getTracker().getName()));
			props.put("trackerId", trackerItem.getTracker().getId());

			ReadOnlyLayoutDto layout = resolver.getTrackerLayout(trackerItem.getTracker().getId());
			// True only when the tracker has a layout and that layout contains the version field.
			props.put("hasVersionField", layout != null && layout.getField(TrackerItemFieldHandler.VERSION_LABEL_ID) != null);

			String statusHtml = statusRenderer.render(issueStatusStyles, trackerItem);
			props.put("status", statusHtml);
			String prioHTML = priorityRenderer.render(trackerItem);
			props.put("priority", prioHTML);
			props.put("isSummaryEditable", summaryEditable);

			// Test run result
			if (trackerItem.getTracker().isTestRun()) {
				// Only for test run trackers; the label key is built from the result's enum name,
				// which also serves as fallback text, and a null result leaves both keys absent.
				TestRun.TestRunResult testRunResult = TestRun.getTestRunResult(trackerItem, null);
				if (testRunResult != null) {
					props.put("testRunResult", localizedTextRetriever.getText(request.getLocale(), "testrun.result." + testRunResult.name() + ".label", testRunResult.name()));
					props.put("testRunResultCssClass", testRunResult.getCSSClass());
				}
			}

			// assignedTo holds an escaped String array, which is ["--"] when there are no
			// assignees; assignedToIds holds comma-joined reference ids, or "".
			props.put("assignedTo", getAssignedToAliasNames(trackerItem.getAssignedTo())); //might be a [0..*]
			props.put("assignedToIds", assigneeDtosToIds(trackerItem.getAssignedTo())); //might be a [0..*]
			// Names are joined, or "--" when there are none, and then escaped.
			props.put("resolution", StringEscapeUtils.escapeHtml(namedListToString(trackerItem.getResolutions()))); //if [0..*] returns comma separated string
			props.put("isFolder", trackerItem.isFolder());

			// Overdue, only if the end date field (9) is readable
			boolean overdue = false;
			// Overdue needs an open item, an end date and a readable end date field 9, and the end
			// date must be strictly before now.
			if (!trackerItem.isResolvedOrClosed() && trackerItem.getEndDate() != null && resolver.isFieldReadable(trackerItem, 9)) {
				overdue = trackerItem.getEndDate().before(now);
			}
			props.put("overdue", overdue);

			// overdueLabel is set only for overdue items; it falls back to the JVM default locale,
			// not the request locale.
			if (overdue && localizedTextRetriever != null) {
				// default is the current user locale
				if (user != null && user.getLocale() != null) {
					props.put("overdueLabel", localizedTextRetriever.getText(user.getLocale(), OVERDUE_LABEL_KEY, DEFAULT_OVERDUE_LABEL).toUpperCase());
				} else {
					props.put("overdueLabel", localizedTextRetriever.getText(Locale.getDefault(), OVERDUE_LABEL_KEY, DEFAULT_OVERDUE_LABEL).toUpperCase());
				}
			}

			boolean overtime = false;
			// The value is treated as a spent-to-estimated ratio: 1.25 gives overtime, 1.0 does
			// not, and null counts as not overtime.
			Double spentEstimatedRatio = trackerItem.getSpentEstimatedHours();
			if (spentEstimatedRatio != null) {
				overtime = spentEstimatedRatio > 1;
			}
			props.put("overtime", overtime);

			List<? extends NamedDto> versions = trackerItem.getVersions();
			// Version names are joined with ", " and then escaped; the value is an empty string
			// when the item has no versions.
			String versionsRendered = versions != null && !versions.isEmpty() ? StringEscapeUtils.escapeHtml(StringUtils.join(PersistenceUtils.grabNames(versions), ", ")) : "";
			props.put("versionsRendered", versionsRendered);
			// An item locked by another user is never editable, whatever the field handler says.
			boolean isLocked = trackerItemManager.isLockedByAnotherUserWithoutPermissionCheck(user, trackerItem.getId());
			props.put("isEditable", !isLocked && resolver.isEditable(user, trackerItem));

			// Aggregated story points get a "&sum; " prefix and a read-only tooltip; the tooltip
			// reads user.getLocale(), so a user is required in that case.
			boolean storyPointAggregated = TrackerItemManager.getInstance().isStoryPointAggregated(user, trackerItem);
			String spPrefix = storyPointAggregated ? "&sum; " : "";
			String spHint = storyPointAggregated ? messageSource.getMessage("planner.storyPointsAggregated.readOnly.tooltip", new Object[0], user.getLocale()) : "";
			Object storyPoints = renderStoryPoints(trackerItem.getStoryPoints(), spPrefix, spHint);
			props.put("storyPoints", storyPoints);

			props.put("hasWorkflow", trackerItem.getTracker().isUsingWorkflow());

			// The reload flag is true exactly while the LOADED_TEAMS_VERSION_RENDERER attribute is
			// missing from the request.
			props.put("teams", convertTeamsToMap(user, trackerItem, request.getAttribute(LOADED_TEAMS_VERSION_RENDERER) == null));

			// Only ranked items get a rank key; for other items the key is absent.
			if (trackerItem instanceof RankedTrackerItemDto) {
				props.put("rank", ((RankedTrackerItemDto) trackerItem).getRank());
			}

			// Flag for check viewing comments
			final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(ControllerUtils.getCurrentUser(request));
			// The access value for the tracker comes from the entity cache; canViewComment is true
			// when it includes the issue_attachment_view permission.
			int access = fieldHandler.getEntityCache().getAccess(trackerItem.getTracker());
			boolean canViewCommentsAttachments = TrackerPermission.issue_attachment_view.check(access);
			props.put("canViewComment", canViewCommentsAttachments);
		}

		return issuesProperties;
	}

	/**
	 * Returns the html of the table head. Empty by default, in which case no head is rendered.
	 */
	protected String renderTableHead(HttpServletRequest request) {
		// The empty default means no head is written and no tbody is closed.
		return "";
	}

	/**
	 * Names are gathered into a Set, so duplicate names appear once; a null or empty list gives
	 * "--".
	 */
	protected String namedListToString(List<? extends NamedDto> values) {
		final String result;
		if (values != null && !values.isEmpty()) {
			final Set<String> names = PersistenceUtils.grabNames(values);
			//might be a [0..*] other places
			result = StringUtils.join(names, ", ");
		} else {
			result = NULL;
		}
		return result;
	}

	/**
	 * Array form of namedListToString; a null or empty list gives the single element "--".
	 */
	protected String[] namedListToStringArray(List<? extends NamedDto> values) {
		final Collection<String> names;
		if (values != null && !values.isEmpty()) {
			names = PersistenceUtils.grabNames(values);
		} else {
			names = Arrays.asList(new String[] { NULL });
		}
		return names.toArray(new String[names.size()]);
	}

	protected TeamManager getTeamManager() {
		return teamManager;
	}

	/**
	 * Retuns with the "story point" column. The value is wrapped by a div whose title shows the hint.
	 */
	private Object renderStoryPoints(Object value, String prefix, String hint) {
		// Null gives an empty cell; only the hint is escaped, and the prefix and value go in as
		// they are. For example, 5 aggregated renders "&sum; 5" followed by the icon div.
		if (value == null) {
			return "";
		}
		return "<div title=\"" + HtmlUtils.htmlEscape(hint) + "\">" + StringUtils.defaultString(prefix, "") + value + "<div class=\"storyPointsIcon\"></div></div>";
	}

	private String assigneeDtosToIds(List<? extends NamedDto> values) {
		// Null or empty gives ""; null elements become empty ids, so [a, null, b] joins to "a,,b".
		if (CollectionUtils.isEmpty(values)) {
			return "";
		}
		Collection<String> ids = Collections2.transform(values, new Function<IdentifiableDto, String>() {
			@Nullable
			@Override
			public String apply(@Nullable IdentifiableDto dto) {
				return dto != null ? ReferenceHandlerSupport.getReferenceId(dto) : "";
			}
		});
		return StringUtils.join(ids, ",");
	}


	/**
	 * Users are shown by alias name and other named entities by name, all escaped; a null or empty
	 * list gives ["--"].
	 */
	private String[] getAssignedToAliasNames(List<? extends NamedDto> assignedToList) {
		Collection<String> assignedToAliasNames = new ArrayList<String>();

		if (assignedToList == null || assignedToList.isEmpty()) {
			assignedToAliasNames = Arrays.asList(NULL);
		}else {
			for (NamedDto assignedTo : assignedToList) {
				if (assignedTo instanceof UserDto) {
					UserDto assignedToUser = (UserDto) assignedTo;
					assignedToAliasNames.add(StringEscapeUtils.escapeHtml(UserManager.getInstance().getAliasName(assignedToUser)));
				} else {
					assignedToAliasNames.add(StringEscapeUtils.escapeHtml(assignedTo.getName()));
				}
			}
		}
		return assignedToAliasNames.toArray(new String[assignedToAliasNames.size()]);
	}

	/**
	 * Keys are escaped team names and values are their colors; because this is a HashMap, teams
	 * with the same name collapse and the order is unspecified.
	 */
	private Map<String, String> convertTeamsToMap(UserDto user, TrackerItemDto trackerItemDto, boolean reload) {
		Map<String, String> teams = new HashMap<String, String>();
		List<TrackerItemDto> teamDtos = teamManager.getTeamsForTrackerItems(user, Collections.singletonList(trackerItemDto), reload);
		for (TrackerItemDto team : teamDtos) {
			teams.put(StringEscapeUtils.escapeHtml(team.getName()), categoryColoringSupport.getSelfColor(team));
		}
		return teams;
	}

	@Override
	public String getSummaryPlaceholder(TrackerItemDto trackerItem) {
		// Returns the item's ReqIF summary, HTML-escaped.
		return StringEscapeUtils.escapeHtml(trackerItem.getReqIfSummary());
	}
}

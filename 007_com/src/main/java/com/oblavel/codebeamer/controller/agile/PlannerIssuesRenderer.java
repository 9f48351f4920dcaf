/*
 * Builds the planner's issue table HTML on top of the inherited version-issues renderer. Each
 * render call first prepares a cell renderer for that call's user, request and items, and re-keys
 * the category colors by item id. It then hands both, plus a row attribute provider, to the
 * inherited renderTrackerItemsForVersionsToHtml. The anonymous cell renderer changes how several
 * columns are drawn and blanks the status, tracker and overdue columns. Per-item editability is
 * asked of TrackerItemManager and TrackerItemFieldHandler, and team fields are cached per tracker
 * for the life of one cell renderer.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.stats.DefaultIssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.DefaultVersionIssuesRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.IssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.RowAttributeProvider;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component picked by the "plannerIssuesRenderer" qualifier; all collaborators arrive
 * through the constructor.
 */
@Component
@Qualifier("plannerIssuesRenderer")
public class PlannerIssuesRenderer extends DefaultVersionIssuesRenderer implements VersionIssuesRenderer {



	private static final String TABLE_HEAD_JSP_PATH = "/agile/includes/plannerTableHead.jsp";

	/**
	 * Placeholder used for blank team cells and for the summary placeholder; renderAssignedTo also
	 * compares getAssignedTo output with it to detect an empty assignee.
	 */
	private static final String DASHES = "--";

	/**
	 * Supplies the localized tooltips and placeholder texts used by render and the anonymous cell
	 * renderer.
	 */
	MessageSource messageSource;

	TrackerItemManager trackerItemManager;

	/**
	 * Queried once per render call for the average ratings of all listed items.
	 */
	private ObjectRatingDao objectRatingDao;

	/**
	 * Only consulted by renderTableHead, for the license flag.
	 */
	private AgileSupport agileSupport;

	@Autowired
	public PlannerIssuesRenderer(TeamManager teamManager, CategoryColoringSupport categoryColoringSupport, MessageSource messageSource,
			LocalizedTextRetriever localizedTextRetriever, TrackerItemManager trackerItemManager, ObjectRatingDao objectRatingDao, AgileSupport agileSupport) {
		super(teamManager, categoryColoringSupport, localizedTextRetriever);

		this.messageSource = messageSource;
		this.trackerItemManager = trackerItemManager;
		this.objectRatingDao = objectRatingDao;
		this.agileSupport = agileSupport;
	}

	/**
	 *
	 * @param request
	 * @param styles
	 * @param user
	 * @param itemColorMap          map of colors, the keys are items, and the colors need to be applied on descendants of those items
	 * @param userStoryTrackerMap
	 * @param requirementTrackerMap
	 * @return rendered html fragment
	 */
	public String render(final HttpServletRequest request, final IssueStatusStyles styles, final UserDto user, List<TrackerItemDto> items, TrackerItemDto currentVersion, final Map<TrackerItemDto, String> itemColorMap, Map<Integer, Integer> requirementTrackerMap, Map<Integer, Integer> userStoryTrackerMap) {
		// A new cell renderer is built on each call because it captures this call's user, request
		// and item list, and holds per-call caches.
		IssueCellHtmlRenderer renderer = getRenderer(user, request, currentVersion, items);
		// Re-keyed by item id because the row attribute provider only sees each row as a map
		// carrying "id".
		Map<Integer, String> itemIdColorMap = transformColorMap(itemColorMap);

		// Resolved once per call in the request locale, with the English text as the default when
		// the key is missing.
		final String noVersionFieldToolTip = messageSource.getMessage("planner.noVersionField.tooltip", null, "The tracker of this item does not contain versions type field, that is why this item is not draggable.", ControllerUtils.getLocale(request));

		// The map parameters are copied into final locals so the anonymous provider can capture
		// them.
		final Map<Integer, Integer> reqTrackerMap = requirementTrackerMap;
		final Map<Integer, Integer> usTrackerMap = userStoryTrackerMap;
		return renderTrackerItemsForVersionsToHtml(
				request,
				items,
				styles,
				renderer,
				new RowAttributeProvider() {
					// Builds the row's attributes: an empty title when the row has a version
					// field, otherwise the no-version tooltip; the category color; and the
					// tracker-id data attributes only when the maps hold the id. Example: with
					// requirementTrackerMap {42 → 7}, row 42 gets data-requirement-tracker-id="7",
					// while row 43 gets none. "hasVersionField" must be present as a Boolean.
					@Override
					public Map<String, String> getAttributesFor(Map<String, Object> trackerItem) {
						Map<String, String> result = new HashMap<String, String>(2);

						Integer itemId = (Integer) trackerItem.get("id");
						String title = ((Boolean) trackerItem.get("hasVersionField")).booleanValue() ? "" : noVersionFieldToolTip;

						result.put("title", title);
						// An item missing from the color map stores a null color here.
						result.put("data-category-color", itemIdColorMap.get(itemId));

						if (reqTrackerMap != null) {
							Integer reqTrackerId = reqTrackerMap.get(itemId);
							if (reqTrackerId != null)
								result.put("data-requirement-tracker-id", reqTrackerId.toString());
						}

						if (usTrackerMap != null) {
							Integer userStoryFieldId = usTrackerMap.get(itemId);
							if (userStoryFieldId != null)
								result.put("data-userstory-tracker-id", userStoryFieldId.toString());
						}

						return result;
					}
				},
				null);
	}

	/**
	 * Renders the planner table head, telling it whether an agile license is present.
	 */
	@Override
	protected String renderTableHead(HttpServletRequest request) {
		// The flag must be set on the request before the JSP renders, because the JSP reads it
		// from there.
		request.setAttribute("hasAgileLicense", agileSupport.hasAgileLicense());
		return ControllerUtils.renderJSP(request, TABLE_HEAD_JSP_PATH);
	}


	/**
	 * A null input yields an empty map; if two DTO keys share an id, the one iterated last wins.
	 */
	private Map<Integer, String> transformColorMap(Map<TrackerItemDto, String> itemColorMap) {
		Map<Integer, String> result = new HashMap<Integer, String>();
		if (itemColorMap != null) {
			for (TrackerItemDto item : itemColorMap.keySet()) {
				result.put(item.getId(), itemColorMap.get(item));
			}
		}
		return result;
	}

	private IssueCellHtmlRenderer getRenderer(final UserDto user, HttpServletRequest request, TrackerItemDto currentVersion, Collection<TrackerItemDto> items) {
		// Indexes the passed items by id so getTrackerItem can resolve rows without going to
		// EntityCache.
		final HashMap<Integer, TrackerItemDto> itemsMap = new HashMap<Integer, TrackerItemDto>();
		for (TrackerItemDto item : items) {
			itemsMap.put(item.getId(), item);
		}

		// One query for all items. Each average is floored, e.g. 3.7 becomes 3, which getIcon
		// turns into the class "rated-3".
		List<ObjectRatingStatsDto> stats = objectRatingDao.findRatingForItems(PersistenceUtils.grabIds(items), -1);
		final Map<Integer, Integer> ratings = new HashMap<Integer, Integer>();
		for (ObjectRatingStatsDto stat : stats) {
			ratings.put(stat.getId(), (int) Math.floor(stat.getAverageRating()));
		}

		// Resolved in the user's locale, not the request locale used for the no-version tooltip.
		final String storyPointsPlaceholderText = messageSource.getMessage("planner.storyPointsPlaceholderText", new Object[] {}, user.getLocale());

		return new DefaultIssueCellHtmlRenderer() {
			// The "+SP" hover hint. It is the data-default of editable story point cells, and the
			// cell content when an editable item has no story points.
			private final String STORY_POINTS_DEFAULT = "<span class='show-on-hover highlight-on-hover' title='" + storyPointsPlaceholderText + "'><b>+</b>SP</span>";

			// Team field per tracker, kept for this renderer's lifetime; it relies on TrackerDto
			// equality as a map key.
			private Map<TrackerDto, TrackerLayoutLabelDto> teamFieldsByTracker = new HashMap<TrackerDto, TrackerLayoutLabelDto>();

			@Override
			public String getKey(Map<String, Object> trackerItem) {
				String projectKey = (String) trackerItem.get("projectKey");
				String itemId = trackerItem.get("keyAndId").toString();
				// With a project key the link text reads "KEY &rarr; keyAndId", otherwise just
				// keyAndId.
				itemId = StringUtils.isNotBlank(projectKey)
						? projectKey + " &rarr; " + itemId
						: itemId;

				// The row's url goes straight into the href, and the link opens in a new window.
				return "<a target='_blank' href='" + trackerItem.get("url") + "'>" + itemId + "</a>";
			}

			@Override
			public String getName(Map<String, Object> trackerItem) {
				// The hover highlight is added only when both "isEditable" and "isSummaryEditable"
				// are Boolean.TRUE.
				return isNameEditable(trackerItem)
						? wrapToSpan(super.getName(trackerItem), "highlight-on-hover")
						: super.getName(trackerItem);
			}

			@Override
			public String renderStatus(Map<String, Object> trackerItem) {
				return "";
			}

			@Override
			public String renderRank(Map<String, Object> trackerItem) {
				// Rows without a "rank" key show "!" with the reorder-disabled tooltip and the
				// rankWarning class; ranked rows show their rank as text.
				String rank = trackerItem.containsKey("rank")
						? trackerItem.get("rank").toString()
						: "!";

				Map<String, String> attributeValues = new HashMap<String, String>();
				attributeValues.put("data-rank", rank);

				if (!trackerItem.containsKey("rank")) {
					attributeValues.put("title", messageSource.getMessage("planner.reorder.disabled.tooltip", new Object[]{}, user.getLocale()));
					attributeValues.put("class", "rank subtext rankWarning");
				} else {
					attributeValues.put("class", "rank subtext");
				}

				return renderCell(rank, attributeValues);
			}

			@Override
			public String renderStoryPoints(Map<String, Object> trackerItem){
				// The content comes from getStoryPoints, so for an item with 5 points it is
				// already a span. When aggregated, this becomes "&sum; <span…>5</span>", with the
				// aggregated class and tooltip added.
				String storyPoints = getStoryPoints(trackerItem);
				String classes = "subtext storyPoints";
				Map<String, String> attributeValues = new HashMap<String, String>();

				TrackerItemDto item = getTrackerItem(trackerItem);

				// Editability is asked again inside getStoryPoints, so each cell checks it twice.
				boolean notEditable = !trackerItemManager.isStoryPointEditable(user, item);
				if (notEditable) {
					classes += " not-editable";
				} else {
					attributeValues.put("data-default", STORY_POINTS_DEFAULT);
				}

				// The sum prefix is added only when the item really holds a value; an empty
				// aggregated value is shown as "&sum; 0".
				boolean hasValidSpValue = item.getStoryPoints() != null;
				if(trackerItemManager.isStoryPointAggregated(user, item)) {
					classes += " aggregated";

					if (hasValidSpValue) {
						storyPoints = "&sum; " + StringUtils.defaultIfEmpty(storyPoints,"0");
					}

					attributeValues.put("title", messageSource.getMessage("planner.storyPointsAggregated.tooltip", new Object[]{}, user.getLocale()));
				}

				attributeValues.put("class", classes);

				return renderCell(storyPoints, attributeValues);
			}

			@Override
			public String renderTeams(Map<String, Object> trackerItem){
				// A blank or whitespace-only team list is shown as "--".
				String teams = super.getTeams(trackerItem).toString();
				if (StringUtils.trimToEmpty(teams).isEmpty()) {
					teams = DASHES;
				}

				String classes = "subtext teams";

				TrackerItemDto item = getTrackerItem(trackerItem);
				// A null team field means the tracker has none. The cell is then not editable and
				// gets no team-field data attributes.
				TrackerLayoutLabelDto teamField = getTeamField(item.getTracker());

				boolean editable = true;

				if (teamField != null) {
					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
					ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);

					// The field is swapped for the same field taken from this item's layout, so
					// the access check and the data attributes use the item-specific definition.
					teamField = layout.getField(teamField.getId());

					// 3: write access
					boolean canWriteField = fieldHandler.hasAccess(item, layout, teamField, 3);
					// Both the item as a whole and the team field must be writable for the cell to
					// be editable.
					if (!fieldHandler.isEditable(item) || !canWriteField) {
						editable = false;
					}
				} else {
					editable = false;
				}

				if (!editable) {
					classes += " not-editable";
				}

				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put("class", classes);

				if (teamField != null) {
					attributes.put("data-team-field-id", teamField.getId().toString());
					attributes.put("data-team-field-name", teamField.getLabel());
				}

				// A non-editable cell gets an empty class, because wrapToSpan trims the class
				// value to "".
				String wrapped = wrapToSpan(teams, editable ? "highlight-on-hover" : "");

				return renderCell(wrapped, attributes);
			}

			// The first lookup per tracker asks TeamManager. Later lookups, including those whose
			// result was null, are served from teamFieldsByTracker, because containsKey is checked
			// rather than the value.
			private TrackerLayoutLabelDto getTeamField(TrackerDto tracker) {
				if (teamFieldsByTracker.containsKey(tracker)) {
					return teamFieldsByTracker.get(tracker);
				}

				TrackerLayoutLabelDto teamField = getTeamManager().getTeamField(user, tracker);
				teamFieldsByTracker.put(tracker, teamField);

				return teamField;
			}

			@Override
			public String getStoryPoints(Map<String, Object> trackerItem){
				// Four outcomes. A user who cannot read story points gets "". No value and
				// editable gives the "+SP" hint; no value and not editable gives "". A value is
				// wrapped by editability, e.g. 8 and editable gives "<span
				// class='highlight-on-hover'>8</span>".
				TrackerItemDto item = getTrackerItem(trackerItem);

				boolean supported = trackerItemManager.isStoryPointsReadableForUser(user, item);
				if(!supported){
					return "";
				}

				Integer storyPoints = item.getStoryPoints();
				boolean storyPointEditable = trackerItemManager.isStoryPointEditable(user, item);

				if(storyPoints == null){
					return storyPointEditable ? STORY_POINTS_DEFAULT : "";
				}

				String className = storyPointEditable ? "highlight-on-hover" : "no-highlight-on-hover";
				return wrapToSpan(storyPoints.toString(), className);
			}

			/**
			 * The tracker column is left empty.
			 */
			@Override
			public String renderTracker(Map<String, Object> trackerItem) {
				return "";
			}

			@Override
			public String getNameMenu(Map<String, Object> trackerItem) {
				TrackerItemDto item = getTrackerItem(trackerItem);
				// The attribute, such as "context-menu-42", is set just for this JSP render and
				// removed right after, so it does not carry over to the next row's menu.
				request.setAttribute("issueMenuItemId", "context-menu-" + item.getId());
				String result = ControllerUtils.renderJSP(request, "/agile/includes/issueMenu.jsp");
				request.removeAttribute("issueMenuItemId");
				return result;
			}

			@Override
			public String renderAssignedTo(Map<String, Object> trackerItem) {
				// The span class comes from "isEditable", with " empty" appended when the assignee
				// text equals DASHES. The cell's data-ids are taken from the row's "assignedToIds"
				// string.
				String cssClass = isAssignedToEditable(trackerItem) ? "highlight-on-hover" : "no-highlight-on-hover";
				Map<String, String> attributeValues = new HashMap<String, String>(2);
				attributeValues.put("class", "subtext issueAssignedTo");
				attributeValues.put("data-ids", (String) trackerItem.get("assignedToIds"));

				String assignedToValues = getAssignedTo(trackerItem);
				if(assignedToValues.equals(DASHES)) {
					cssClass += " empty";
				}

				String assignedToWrapped = wrapToSpan(assignedToValues, cssClass);

				return renderCell(assignedToWrapped, attributeValues);
			}

			@Override
			public String renderTargetRelease(Map<String, Object> trackerItem) {
				return renderCell(getTargetRelease(trackerItem), "issueTargetRelease");
			}

			@Override
			protected String getIconTooltip(Map<String, Object> trackerItem) {
				// Only a Boolean.TRUE "hasWorkflow" selects the localized transition tooltip; any
				// other value falls back to the row's "typeName".
				boolean hasWorkflow = (trackerItem.get("hasWorkflow") != null && trackerItem.get("hasWorkflow").equals(Boolean.TRUE));
				String tooltip = hasWorkflow ? SimpleMessageResolver.getInstance(request).getMessage("tracker.view.layout.document.transition.tooltip") : (String) trackerItem.get("typeName");
				return tooltip;
			}

			// Rows whose id is not among the passed items are loaded through the user's
			// EntityCache instead.
			private TrackerItemDto getTrackerItem(Map<String, Object> trackerItem) {
				Integer itemId = (Integer) trackerItem.get("id");
				if (itemsMap.containsKey(itemId)) {
					return itemsMap.get(itemId);
				}

				EntityCache cache = EntityCache.getInstance(user);
				return cache.getTrackerItem(itemId);
			}

			// Boolean.TRUE.equals treats missing or null flags as not editable.
			private boolean isNameEditable(Map<String, Object> trackerItem) {
				return Boolean.TRUE.equals(trackerItem.get("isEditable"))
						&& Boolean.TRUE.equals(trackerItem.get("isSummaryEditable"));
			}

			private boolean isAssignedToEditable(Map<String, Object> trackerItem) {
				return Boolean.TRUE.equals(trackerItem.get("isEditable"));
			}

			// The class is trimmed so an empty or space-prefixed class still yields a tidy
			// attribute; the value is inserted as given.
			private String wrapToSpan(String value, String cssClass) {
				return "<span class='" + cssClass.trim() + "'>" + value + "</span>";
			}


			@Override
			public String getIcon(Map<String, Object> trackerItem) {
				// The inherited icon and a rating container are put side by side in a 55px-wide
				// div. Unrated items get no "rated-N" class; the element id is "rating_" plus the
				// item id.
				String icon = super.getIcon(trackerItem);
				String title = SimpleMessageResolver.getInstance(request).getMessage("tracker.show.rating.title");
				Integer id = (Integer) trackerItem.get("id");
				String ratingClass = ratings.containsKey(id) ? ("rated-" + ratings.get(id)) : "";
				String ratingDiv = "<div class=\"rating-container " + ratingClass + "\" data-issueid=\"" + id + "\" id=\"rating_" + id + "\" title=\"" + title + "\"></div>";
				return "<div style='width:55px'>" + icon + ratingDiv + "</div>";
			}

			@Override
			public String renderOverdue(Map<String, Object> trackerItem) {
				return "";  // no overdue column in the planner
			}

		};
	}


	/**
	 * Every item gets "--" as its summary placeholder.
	 */
	@Override
	public String getSummaryPlaceholder(TrackerItemDto trackerItem) {
		return DASHES;
	}
}

/*
 * Turns a list of tracker items into an HTML issue table. renderTrackerItemsForVersionsToMaps
 * first converts each TrackerItemDto into an ordered map of display-ready values: escaped names,
 * rendered status and priority HTML, overdue and overtime flags, and story point markup. The HTML
 * renderer then writes one row per map, with CSS classes, id and data attributes and optional
 * extra attributes from a RowAttributeProvider. It asks an IssueCellHtmlRenderer for each cell in
 * a fixed order. The map keys written in the map-building step are the contract that both the row
 * loop and the cell renderer read from.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.util.HtmlUtils;

/**
 * Holds no instance state beyond the NULL constant; every render call builds its own priority,
 * status and field helpers from the request it is given.
 */
public class VersionIssuesRenderer {

	/**
	 * Called once per row with the map built by renderTrackerItemsForVersionsToMaps. Each returned
	 * entry is written onto the tr as name='value' exactly as given. The result is iterated
	 * directly, so it must not be null.
	 */
	public interface RowAttributeProvider {
		Map<String, String> getAttributesFor(Map<String, Object> trackerItem);
	}

	/**
	 * Each column has a getX that pulls content out of the item map and a renderX that wraps it in
	 * a td with fixed classes. Overriding getX changes the content. Returning null from getX
	 * removes the cell entirely, because renderCell then emits nothing.
	 */
	public static class IssueCellHtmlRenderer {
		/**
		 * A null value becomes NULL ("--"), so the name and status columns show a placeholder
		 * instead of the text "null".
		 */
		private String toSafeString(Object value) {
            if (value == null)
                return VersionIssuesRenderer.NULL;
            return value.toString();
        }

        /**
         * A missing priority gives "" rather than "--", so the cell is still emitted but left
         * empty.
         */
        public String getPriority(Map<String,Object> trackerItem) {
            Object prio = trackerItem.get("priority");
            return prio == null ? "" : prio.toString();
        }

        public String renderPriority(Map<String, Object> trackerItem) {
            return renderCell(getPriority(trackerItem), "subtext priority");
        }

        /**
         * A blank projectKey leaves the tooltip as the bare id. For example, projectKey "PRJ" and
         * keyAndId "PRJ-12" give the title "PRJ &rarr; PRJ-12". keyAndId must be present, since
         * toString is called on it without a null check.
         */
        public String getKey(Map<String,Object> trackerItem) {
            String projectKey = (String) trackerItem.get("projectKey");
            String itemId = trackerItem.get("keyAndId").toString();

            String longId = StringUtils.isNotBlank(projectKey) ? projectKey + " &rarr; " + itemId : itemId;

            return "<a target='_blank' href='" + trackerItem.get("url") + "' title='" + longId + "'>"
                + itemId
                + "</a>";
        }

        public String renderKey(Map<String, Object> trackerItem) {
            return renderCell(getKey(trackerItem), "subtext issueKey");
        }

        /**
         * The map values are concatenated verbatim into the img attributes, so a missing key shows
         * up as the text "null".
         */
        public String getIcon(Map<String,Object> trackerItem) {
            return "<img style='background-color:" + trackerItem.get("iconBgColor") + "' title='" + trackerItem.get("typeName") + "' src='" + trackerItem.get("iconUrl") + "'>";
        }

        public String renderIcon(Map<String, Object> trackerItem) {
            return renderCell(getIcon(trackerItem), "issueIcon");
        }

        public String getName(Map<String,Object> trackerItem) {
            return toSafeString(trackerItem.get("name"));
        }

        public String renderName(Map<String, Object> trackerItem) {
            return renderCell(getName(trackerItem), "issueName");
        }

        /**
         * Returns null by default, so renderNameMenu produces no cell; a subclass returning markup
         * adds this column.
         */
        public String getNameMenu(Map<String, Object> trackerItem) {
            return null;
        }

        public String renderNameMenu(Map<String, Object> trackerItem) {
            return renderCell(getNameMenu(trackerItem));
        }

        public String getStatus(Map<String,Object> trackerItem) {
            return toSafeString(trackerItem.get("status"));
        }

        public String renderStatus(Map<String, Object> trackerItem) {
            return renderCell(getStatus(trackerItem), "subtext issueStatusContainer");
        }

        public String getStoryPoints(Map<String,Object> trackerItem) {
            Object st = trackerItem.get("storyPoints");
            return st == null ? "" : st.toString();
        }

        public String renderStoryPoints(Map<String, Object> trackerItem) {
            return renderCell(getStoryPoints(trackerItem), "subtext storyPoints");
        }

        /**
         * join expects the String[] stored by namedListToStringArray; an item with no assignees
         * arrives as {"--"} and renders "--".
         */
        public String getAssignedTo(Map<String,Object> trackerItem) {
            return join(trackerItem.get("assignedTo"));
        }

        public String renderAssignedTo(Map<String, Object> trackerItem) {
            return renderCell(getAssignedTo(trackerItem), "subtext issueAssignedTo");
        }

        /**
         * Produces "Project &rarr; Tracker" from the two escaped names stored in the map.
         */
        public String getTracker(Map<String,Object> trackerItem) {
            return trackerItem.get("project") + " &rarr; " + trackerItem.get("tracker");
        }

        /**
         * Uses the map overload of renderCell because this column also needs a fixed width style
         * besides its classes.
         */
        public String renderTracker(Map<String, Object> trackerItem) {
            Map<String,String> attributeValues = new HashMap<>();
            attributeValues.put("class", "subtext issueTracker");
            attributeValues.put("style", "width:20%");
            return renderCell(getTracker(trackerItem), attributeValues);
        }

        /**
         * versionsRendered is "" rather than null when an item has no versions, so this yields ""
         * and not "--".
         */
        public String getTargetRelease(Map<String,Object> trackerItem) {
            return toSafeString(trackerItem.get("versionsRendered"));
        }

        public String renderTargetRelease(Map<String, Object> trackerItem) {
            // Intentionally rendering empty column
            return "";
        }

        protected String renderCell(String content) {
            return renderCell(content, new HashMap<String,String>());
        }

        protected String renderCell(String content, String classes) {
        	Map<String,String> attributeValues = new HashMap<>();
        	attributeValues.put("class", classes);
        	return renderCell(content, attributeValues);

        }

        /**
         * Attribute values are written inside double quotes as given. HashMap iteration order
         * decides the order of the attributes.
         */
        protected String renderCell(String content, Map<String, String> attributeValues) {
       		if (content == null)
             	return ""; // skip totally hidden cell

       		StringBuilder sb = new StringBuilder();
       		sb.append("<td");

       		// A null or empty attribute map yields a bare <td>.
       		if (attributeValues!=null && !attributeValues.isEmpty()) {
       			for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
       				sb.append(" ");
       				sb.append(entry.getKey());
       				sb.append("=\"");
       				sb.append(entry.getValue());
       				sb.append("\"");
       			}
       		}

       		sb.append(">");
       		sb.append(content);
       		sb.append("</td>");
       		return sb.toString();
        }
	}

	/**
	 * Placeholder text used for a missing name, status or target release, an empty resolution list
	 * and an empty assignee list.
	 */
	public static final String NULL = "--";

   	/**
   	 * Convenience overload: uses the default cell renderer and adds no custom row attributes.
   	 */
   	public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles) {
   		return renderTrackerItemsForVersionsToHtml(request,trackerItems,issueStatusStyles,new IssueCellHtmlRenderer());
   	}

    public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer) {
    	return renderTrackerItemsForVersionsToHtml(request, trackerItems, issueStatusStyles, cellRenderer,null);
    }

	/**
	 * A null or empty list returns an empty div rather than a table, and skips both the map
	 * building and the header.
	 */
	public String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer, RowAttributeProvider rowAttributeProvider) {
		if (trackerItems == null || trackerItems.isEmpty()) {
			return "<div class='issuelist'></div>";
		}

        List<Map<String,Object>> asMaps = renderTrackerItemsForVersionsToMaps(request, trackerItems, issueStatusStyles);

        StringBuilder html = new StringBuilder();
        html.append("<table class='issuelist'>");

        // trimToNull makes a blank header count as no header. A non-blank header is paired with
        // the closing </tbody> written after the rows, so the header markup has to end by opening
        // <tbody>.
        String head = StringUtils.trimToNull(renderTableHead(request));
        if (head != null) {
        	html.append(head);
        }

        int i = 0;
        for (Map<String,Object> trackerItem : asMaps) {
            // The id is parsed from its string form. The parsed Integer goes into the id
            // attribute, while data-item-id writes the raw map value.
            Integer itemId = Integer.parseInt(trackerItem.get("id").toString());

            // i starts at 0, so the first row is classed "odd" and the second "even", counting
            // rows from one.
            String cssClasses = (i % 2 == 0 ? "odd" : "even");
            // These casts unbox the Booleans. The map builder always sets resolvedOrClosed,
            // overdue and overtime, and a map lacking any of them would fail here. A false flag
            // only adds a harmless extra space to the class list.
            cssClasses += " " + ((Boolean) trackerItem.get("resolvedOrClosed") ? "closed" : "open");
            cssClasses += " " + ((Boolean) trackerItem.get("overdue") ? "overdue" : "");
            cssClasses += " " + ((Boolean) trackerItem.get("overtime") ? " overtime" : "");

            // Only the final row gets the last-child markers.
            if (i == asMaps.size() - 1) {
                cssClasses += " last-child last-row-in-table";
            }

            // Boolean.FALSE.equals leaves rows with a missing or null isEditable unmarked; only an
            // explicit false adds read-only.
            if (Boolean.FALSE.equals(trackerItem.get("isEditable"))) {
                cssClasses += " read-only";
            }

            html.append("<tr class='" + cssClasses + "' ")
            .append("id='" +  itemId + "' ")
            .append("data-item-id='" + trackerItem.get("id") + "' ")
            .append("data-trackerId='" + trackerItem.get("trackerId") + "'");

            // Custom attributes are single-quoted and appended after the built-in id and data
            // attributes.
            if (rowAttributeProvider!=null) {

            	Map<String, String> customRowAttributes = rowAttributeProvider.getAttributesFor(trackerItem);
            	for (String attrName : customRowAttributes.keySet()) {
            		String attrValue = customRowAttributes.get(attrName);
            		html.append(" ")
            		.append(attrName)
            		.append("='")
            		.append(attrValue)
            		.append("' ");
            	}
            }
            html.append(">");

            // Cells are appended in this fixed order, so any header returned by renderTableHead
            // has to list its columns in the same order.
            html.append(cellRenderer.renderPriority(trackerItem));
            html.append(cellRenderer.renderKey(trackerItem));
            html.append(cellRenderer.renderIcon(trackerItem));
            html.append(cellRenderer.renderName(trackerItem));
            html.append(cellRenderer.renderNameMenu(trackerItem));
            html.append(cellRenderer.renderStatus(trackerItem));
            html.append(cellRenderer.renderStoryPoints(trackerItem));
            html.append(cellRenderer.renderAssignedTo(trackerItem));
            html.append(cellRenderer.renderTracker(trackerItem));
            html.append(cellRenderer.renderTargetRelease(trackerItem));

            html.append("</tr>\n");
            ++i;
        }

        if (head != null) {
        	html.append("</tbody>");
        }

        html.append("</table>");

        return html.toString();
    }

    /**
     * Returns no header by default; subclasses override it to emit column headings.
     */
    protected String renderTableHead(HttpServletRequest request) {
    	return "";
	}

	/**
	 * Accepts an Object[] or an Iterable. Any other type fails the cast, and a null value fails
	 * inside Joiner.
	 */
	private static String join(Object obj) {
        Joiner joiner = Joiner.on(", ");
        if (obj instanceof Object[]) {
            return joiner.join((Object[])obj);
        } else {
            return joiner.join((Iterable<?>)obj);
        }
	}

    /**
     * One Date is taken up front, so every item in the list is checked for overdue against the
     * same instant. Each map is a LinkedHashMap, so keys keep their insertion order.
     */
    public List<Map<String,Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles) {
        Date now = new Date();
        PriorityRenderer priorityRenderer = new PriorityRenderer(request);
        StatusRenderer statusRenderer = new StatusRenderer(request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		MessageSource messageSource = ControllerUtils.getMessageSource(request);

        List<Map<String,Object>> issuesProperties = new ArrayList<>();

    	// The field handler is fetched once per user and reused for both the layout lookup and the
    	// editability check of every item.
    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        for (TrackerItemDto trackerItem : trackerItems) {
            Map<String, Object> props = new LinkedHashMap<>();
            issuesProperties.add(props);
            props.put("id", trackerItem.getId());
            props.put("name", StringEscapeUtils.escapeHtml(trackerItem.getName()));
            // A null type name becomes "" instead of being passed to escapeHtml.
            props.put("typeName", trackerItem.getTypeName() != null ? StringEscapeUtils.escapeHtml(trackerItem.getTypeName()) : "");
            props.put("keyAndId", StringEscapeUtils.escapeHtml(trackerItem.getKeyAndId()));
            // Icon and item URLs are prefixed with the request context path, so the links resolve
            // under the application's deployment path.
            props.put("iconUrl", request.getContextPath() + ColoredEntityIconProvider.getInstance().getIconUrl(trackerItem));
            props.put("iconBgColor", ColoredEntityIconProvider.getInstance().getIconBgColor(trackerItem));
            props.put("url", request.getContextPath() + trackerItem.getUrlLink());
            props.put("resolvedOrClosed", trackerItem.isResolvedOrClosed());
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
            // assignedTo holds HTML-escaped display names for the cell. assignedToIds holds the
            // same assignees as comma-joined reference ids.
            props.put("assignedTo", namedListToStringArray(trackerItem.getAssignedTo()));
            props.put("assignedToIds", assigneeDtosToIds(trackerItem.getAssignedTo()));
            props.put("resolution", namedListToString(trackerItem.getResolutions()));
            // Only open items with an end date can be overdue. An unresolved item whose end date
            // was yesterday is flagged, while a resolved one never is.
            boolean overdue = false;
            if (!trackerItem.isResolvedOrClosed() && trackerItem.getEndDate() != null) {
                overdue = trackerItem.getEndDate().before(now);
            }
            props.put("overdue", overdue);

            // The value is treated as a spent-to-estimated ratio, and only values strictly above 1
            // count. For example, 1.25 is overtime but exactly 1.0 is not, and null leaves the
            // flag false.
            boolean overtime = false;
            Double spentEstimatedRatio = trackerItem.getSpentEstimatedHours();
            if (spentEstimatedRatio != null) {
                overtime = spentEstimatedRatio > 1d;
            }
            props.put("overtime", overtime);

            List<? extends NamedDto> versions = trackerItem.getVersions();
            // Version names are joined with ", " and then HTML-escaped as one string; a null or
            // empty list gives "".
            String versionsRendered = versions != null && !versions.isEmpty() ? StringEscapeUtils.escapeHtml(StringUtils.join(PersistenceUtils.grabNames(versions), ", ")) : "";
            props.put("versionsRendered", versionsRendered);

            props.put("isEditable", resolver.isEditable(user, trackerItem));


            // For aggregated story points, the value is prefixed with a sum sign and gets a
            // read-only tooltip looked up in the user's locale. Otherwise both the prefix and the
            // tooltip are empty.
            boolean storyPointAggregated = TrackerItemManager.getInstance().isStoryPointAggregated( user, trackerItem );
            String spPrefix = storyPointAggregated ? "&sum; " : "";
            String spHint = storyPointAggregated ? messageSource.getMessage( "planner.storyPointsAggregated.readOnly.tooltip", new Object[0], user.getLocale() ) : "";
			Object storyPoints = renderStoryPoints( trackerItem.getStoryPoints(), spPrefix, spHint );
			props.put( "storyPoints", storyPoints );
        }
        return issuesProperties;
    }

	/**
	 * Null story points give "" so the cell stays empty. Otherwise 5 with the aggregated prefix
	 * renders as a div titled with the escaped hint, containing "&sum; 5" followed by the icon
	 * div.
	 */
	private Object renderStoryPoints(Object value, String prefix, String hint) {
		if( value == null ) {
			return "";
		}
		return "<div title=\"" + HtmlUtils.htmlEscape( hint ) + "\">" + StringUtils.defaultString( prefix, "" ) + value + "<div class=\"storyPointsIcon\"></div></div>";
	}

	/**
	 * Null or empty lists give "". Each assignee maps to its reference id, null entries become "",
	 * and the results are joined with "," and no spaces.
	 */
	private String assigneeDtosToIds(List<? extends NamedDto> values) {
		if( CollectionUtils.isEmpty( values ) ) {
			return "";
		}
		return StringUtils.join(Collections2.transform( values, new Function<IdentifiableDto, String>() {

			@Override
			@Nullable
			public String apply(@Nullable IdentifiableDto dto) {
				return dto != null ? ReferenceHandlerSupport.getReferenceId( dto ) : "";
			}

		} ), "," );
	}

	/**
	 * grabNames returns a Set, so a name shared by several entries appears only once in the joined
	 * text.
	 */
	private String namedListToString(List<? extends NamedDto> values) {
        if (values == null || values.isEmpty()) {
            return NULL;
        }
        Set<String> names = PersistenceUtils.grabNames(values);
        return StringUtils.join(names, ", ");
    }

    /**
     * An empty or null list yields the single entry "--", so the assignee cell shows a
     * placeholder. Otherwise each name is HTML-escaped into the array.
     */
    private String[] namedListToStringArray(List<? extends NamedDto> values) {
        Collection<String> names;
        if (values == null || values.isEmpty()) {
            names = Arrays.asList(NULL);
        } else {
            names = new ArrayList<>();
            for (String name : PersistenceUtils.grabNames(values)) {
                names.add(StringEscapeUtils.escapeHtml(name));
            }
        }
        return names.toArray(new String[names.size()]);
    }

}

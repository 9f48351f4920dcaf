/*
 * Turns one issue, given as a map of string keys to values such as "priority", "name" or "teams",
 * into HTML table cells for an issue list row. Each get method extracts and formats one value, and
 * the matching render method wraps it through the renderCell overloads into a td element with
 * fixed CSS classes. renderCell returns an empty string for null content, so a getter returning
 * null makes its column vanish rather than producing an empty cell. A missing value becomes "" or
 * "--", depending on the column, and subclasses can change single columns by overriding the
 * protected hooks.
 */
package com.oblavel.codebeamer.controller.bugs.stats;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation of the {@link IssueCellHtmlRenderer} interface.
 */
public class DefaultIssueCellHtmlRenderer implements IssueCellHtmlRenderer {

	public DefaultIssueCellHtmlRenderer() {
	}
	
	/**
	 * Accepts an Object array or any Iterable and joins its elements with ", ", so ["ann", "bob"]
	 * becomes "ann, bob". Any other type fails the cast with a ClassCastException.
	 */
	private static String join(Object obj) {
		Joiner joiner = Joiner.on(", ");
		if (obj instanceof Object[]) {
			return joiner.join((Object[]) obj);
		} else {
			return joiner.join((Iterable<?>) obj);
		}
	}

	@Override
	public String getPriority(Map<String, Object> trackerItem) {
		Object prio = trackerItem.get("priority");
		// A missing priority gives an empty cell text, not "--".
		return prio == null ? "" : prio.toString();
	}

	@Override
	public String renderPriority(Map<String, Object> trackerItem) {
		return renderCell(getPriority(trackerItem), "subtext priority fixedWidth");
	}

	@Override
	public String getKey(Map<String, Object> trackerItem) {
		// Requires a "url" entry, because calling toString on a missing value throws a
		// NullPointerException.
		return getKey(trackerItem, trackerItem.get("url").toString());
	}
	
	@Override
	public String getKey(Map<String, Object> trackerItem, String url) {
		String projectKey = (String) trackerItem.get("projectKey");

		String itemId = trackerItem.get("keyAndId").toString();
		// With projectKey "PRJ" and keyAndId "BUG-12", the tooltip is "PRJ &rarr; BUG-12" and the
		// link text is "BUG-12". A blank or absent key leaves only the id.
		String longId = StringUtils.isNotBlank(projectKey) ? (projectKey + " &rarr; " + itemId) : itemId;
		return "<a target='_blank' href='" + url + "' title='" + longId + "'>" + itemId + "</a>";
	}

	@Override
	public String renderKey(Map<String, Object> trackerItem) {
		return renderCell(getKey(trackerItem), "subtext issueKey");
	}

	@Override
	public String getIcon(Map<String, Object> trackerItem) {
		// The item-with-workflow class is added only when isFolder is absent or Boolean.FALSE.
		return "<img style='background-color:" + trackerItem.get("iconBgColor") + "' title='" + getIconTooltip(trackerItem) + "' src='" + trackerItem.get("iconUrl") + "'"
						+ (trackerItem.get("isFolder") == null || trackerItem.get("isFolder") == Boolean.FALSE ? " class='item-with-workflow'" : "") + ">";
	}
	
	/**
	 * Override hook for the icon title. The "typeName" value must be a String or absent.
	 */
	protected String getIconTooltip(Map<String, Object> trackerItem) {
		return (String) trackerItem.get("typeName");
	}

	@Override
	public String renderIcon(Map<String, Object> trackerItem) {
		return renderCell(getIcon(trackerItem), "issueIcon");
	}

	@Override
	public String getName(Map<String, Object> trackerItem) {
		return toSafeString(trackerItem.get("name"));
	}

	@Override
	public String renderName(Map<String, Object> trackerItem) {
		return renderCell(getName(trackerItem), "issueName");
	}

	@Override
	public String getNameMenu(Map<String, Object> trackerItem) {
		// Returning null makes renderNameMenu produce no cell at all.
		return null;
	}

	@Override
	public String renderNameMenu(Map<String, Object> trackerItem) {
		return renderCell(getNameMenu(trackerItem));
	}

	@Override
	public String getStatus(Map<String, Object> trackerItem) {
		return toSafeString(trackerItem.get("status"));
	}

	/**
	 * Renders a cell with {@link #getStatus(Map)}; if there is a test run result, it is appended
	 * within a <span> decorated with the css class attached to the test run result.
	 */
	@Override
	public String renderStatus(Map<String, Object> trackerItem) {
		String cellValue = getStatus(trackerItem);
		Object testRunResult = trackerItem.get("testRunResult");
		// When a test run result is present, "testRunResultCssClass" must be present too, or its
		// toString call throws.
		if (testRunResult != null) {
			cellValue += "<span class=\"" + trackerItem.get("testRunResultCssClass").toString() + "\">" + testRunResult.toString() + "</span>";
		}
		return renderCell(cellValue, "subtext issueStatusContainer");
	}

	@Override
	public String getStoryPoints(Map<String, Object> trackerItem) {
		Object st = trackerItem.get("storyPoints");
        return st == null ? "" : st.toString();
	}

	@Override
	public String renderStoryPoints(Map<String, Object> trackerItem) {
		return renderCell(getStoryPoints(trackerItem), "subtext storyPoints");
	}

	/**
	 * Renders a "subtext teamNames" table cell with the
	 * short names of the teams having this item into the scope.
	 */
	@Override
	public String renderTeams(Map<String, Object> trackerItem) {
		StringBuilder builder = getTeams(trackerItem);
		return renderCell(builder.toString(), "subtext teamNames");
	}

	/**
	 * @return a StringBuilder with the short name of the teams having this item into the scope
	 */
	protected StringBuilder getTeams(Map<String, Object> trackerItem) {
		// Map keys are team names and values are CSS colours. {A=red, B=blue} yields two coloured
		// spans joined by ",&nbsp;", and the hasNext check puts the separator only between
		// entries. The team order follows the map's key iteration.
		@SuppressWarnings("unchecked")
		Map<String, String> teams = (Map<String, String>) trackerItem.get("teams");
		StringBuilder builder = new StringBuilder();
		if (teams != null && !teams.isEmpty()) {
        	Iterator<String> iterator = teams.keySet().iterator();
        	while (iterator.hasNext()) {
        		String key = iterator.next();
        		appendSpanElementShowingOneTeam(builder, key, teams.get(key));

        		if (iterator.hasNext()) {
        			builder.append(",&nbsp;");
        		}
        	}
        }
		return builder;
	}

	@Override
	public String getAssignedTo(Map<String, Object> trackerItem) {
		return join(trackerItem.get("assignedTo"));
	}

	@Override
	public String renderAssignedTo(Map<String, Object> trackerItem) {
		return renderCell(getAssignedTo(trackerItem), "subtext issueAssignedTo");
	}

	@Override
	public String getTracker(Map<String, Object> trackerItem) {
		return trackerItem.get("project") + " &rarr; " + trackerItem.get("tracker");
	}

	@Override
	public String renderTracker(Map<String, Object> trackerItem) {
		// Uses both a class and an inline width. The attribute order in the output follows HashMap
		// iteration.
		Map<String, String> attributeValues = new HashMap<String, String>();
		attributeValues.put("class", "subtext issueTracker");
		attributeValues.put("style", "width:20%");
		return renderCell(getTracker(trackerItem), attributeValues);
	}

	@Override
	public String getTargetRelease(Map<String, Object> trackerItem) {
		return toSafeString(trackerItem.get("versionsRendered"));
	}

	@Override
	public String renderTargetRelease(Map<String, Object> trackerItem) {
		// An empty string means no td is emitted, unlike renderCell(""), which would produce an
		// empty cell.
		return "";
	}

	@Override
	public String renderRank(Map<String, Object> trackerItem) {
		return "";
	}

	@Override
	public String renderOverdue(Map<String, Object> trackerItem) {
		// The value must be a Boolean or absent, and absent counts as not overdue. A non-overdue
		// item still gets an empty cell, so the row keeps this column.
		Boolean isOverdue = (Boolean) trackerItem.get("overdue");
        String html = "";
        if (isOverdue != null && isOverdue) {
            StringBuilder builder = new StringBuilder();
            builder.append("<span class=\"issueStatus issueOverdue\">");
            builder.append(trackerItem.get("overdueLabel"));
            builder.append("</span>");
            html = builder.toString();
        }
        return renderCell(html, "subtext issueStatusContainer");
	}

	protected String renderCell(String content) {
		return renderCell(content, new HashMap<String, String>());
	}

	protected String renderCell(String content, String classes) {
		Map<String, String> attributeValues = new HashMap<String, String>();
		attributeValues.put("class", classes);
		return renderCell(content, attributeValues);
	}

	/**
	 * Null content yields "". A null or empty attribute map gives a bare <td>. For example, "5"
	 * with class "subtext storyPoints" becomes <td class="subtext storyPoints">5</td>.
	 */
	protected String renderCell(String content, Map<String, String> attributeValues) {
		if (content == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("<td");

			if (attributeValues != null && !attributeValues.isEmpty()) {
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
	 * Maps a missing value to "--" so name, status and release cells show a placeholder.
	 */
	protected String toSafeString(Object value) {
		if (value == null) {
			return "--";
		} else {
			return value.toString();
		}
	}
	
	/**
	 * Emits the team name in a span whose text colour is the map value.
	 */
	private void appendSpanElementShowingOneTeam(StringBuilder builder, String name, String color) {
		builder.append("<span style=\"color: ");
		builder.append(color);
		builder.append("\">");
		builder.append(name);
		builder.append("</span>");
	}
}

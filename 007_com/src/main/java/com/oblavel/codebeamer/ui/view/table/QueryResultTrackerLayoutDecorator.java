/*
 * Decorates a displaytag table of tracker-item query results. init fills in the header cells from
 * the layout fields and pads layoutList with nulls so that its indexes line up with the header
 * cells. startRow and finishRow then add group header rows, aggregate rows and a total footer as
 * each item row is rendered. rowNumber is the state these calls share: startRow advances it and
 * finishRow reads it, so rows must go through one instance in order. renderHtmlOnlyGroups renders
 * the grouped summary on its own, from the same padded layoutList, without walking the rows.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.trackeritems.DisplaytagTrackerItemsSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.displaytag.model.HeaderCell;
import org.displaytag.model.TableModel;
import org.displaytag.util.HtmlAttributeMap;

public class QueryResultTrackerLayoutDecorator extends CombinedTrackerAndNameLayoutDecorator {
    /**
     * Request parameter name; when its value parses as true, useHtmlRowId returns false and rows
     * get no HTML id.
     */
    protected static final String REMOVE_QUERY_PLUGIN_ROW_IDS = "remove_query_plugin_row_ids";

	/**
	 * getName or getId prepends this markup, and at most one of them does so for a given layout:
	 * getName when layout field id 3 is present, getId when id 3 is absent and id 0 is present.
	 */
	private static final String INDENTER_PART = "<span class=\"indenterPlaceholder\"></span>";

	protected final SimpleMessageResolver messageResolver;

	protected final boolean addContextMenu;

	/**
	 * Stays null when the constructor gets a null or empty map; getFormattedNumber receives it as
	 * is when aggregates are formatted.
	 */
	protected Map<String, Map<String, String>> formatMap;

	/**
	 * After init, holds a null at each header index whose column has no bean property or is
	 * extraInfo, so its positions match the header cells.
	 */
	protected List<TrackerLayoutLabelDto> layoutList;

	protected QueriesResult result;

	/**
	 * Counts the rows started so far; startRow compares it to group start rows before incrementing
	 * it, and finishRow compares the incremented value to the item count.
	 */
	protected int rowNumber = 0;

	protected boolean buildRelations = true;

	protected boolean showExtraInfo = true;

	protected boolean hideItemChildrenHandler = false;

	/** By default disabled */
	protected boolean resizeableColumns = false;
	protected String newWindowTarget = "_top";

	protected boolean showUnresolvedDependencyBadge = true;
	/**
	 * Percent widths, indexed only over non-null layout entries; init reads them only when
	 * resizeableColumns is set.
	 */
	protected List<Float> columnWidths = null;

	protected Map<Integer, List<VersionReferenceDto>> releaseFieldValues;
	protected ExcelExportOptions excelExportOptions = new ExcelExportOptions();

	public QueryResultTrackerLayoutDecorator(DtoFieldRenderers trackerItemFieldRenderers, QueriesResult result, Map<String, Map<String, String>> formatMap,
			HttpServletRequest request, boolean addContextMenu) {
		super(request, trackerItemFieldRenderers);
		this.result = result;
		this.messageResolver = SimpleMessageResolver.getInstance(request);
		this.addContextMenu = addContextMenu;
		if (formatMap != null && !formatMap.isEmpty()) {
			this.formatMap = formatMap;
		}
		this.newWindowTarget = UserSettingSupport.getNewBrowserWindowTarget(user);
		// Inherited flag, switched on for every query result table.
		this.truncateTable = Boolean.TRUE;
	}

	public QueryResultTrackerLayoutDecorator(DtoFieldRenderers trackerItemFieldRenderers, QueriesResult result, Map<String, Map<String, String>> formatMap,
			HttpServletRequest request, boolean addContextMenu, boolean buildRelations, boolean showExtraInfo) {
		this(trackerItemFieldRenderers, result, formatMap, request, addContextMenu);
		this.buildRelations = buildRelations;
		this.showExtraInfo = showExtraInfo;
	}

	public void setLayoutList(List<TrackerLayoutLabelDto> layoutList) {
		this.layoutList = layoutList;
	}

	public boolean isAddContextMenu() {
		return addContextMenu;
	}

	public boolean isHideItemChildrenHandler() {
		return hideItemChildrenHandler;
	}

	public void setHideItemChildrenHandler(boolean hideItemChildrenHandler) {
		this.hideItemChildrenHandler = hideItemChildrenHandler;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		// A list given through setLayoutList takes precedence over the page attribute; either way
		// init inserts nulls into that same list in place.
		if (layoutList == null) {
			// only if it has not been set from outside
			layoutList = (List<TrackerLayoutLabelDto>)context.getAttribute("layoutList");
		}

		@SuppressWarnings("unchecked")
		List<HeaderCell> headerCells = tblModel.getHeaderCellList();

		// Example: headers [no property, name, extraInfo, status] with layoutList [name, status]
		// become [null, name, null, status]; each insert at index i shifts later fields right so
		// they stay aligned with later headers.
		if (layoutList != null && headerCells != null) {
			// insert null placeholders into layoutList for the skipped columns
			for (int i = 0; i < headerCells.size(); i++) {
				String propertyName = headerCells.get(i).getBeanPropertyName();
				if (propertyName == null || propertyName.equals("extraInfo")) {
					layoutList.add(i, null); //add null field to layout list
				}
			}

			// Advances only for real layout fields, so columnWidths is indexed without the skipped
			// columns.
			int fieldIndex = 0;
			for (int i = 0; i < headerCells.size(); i++) {
				final HeaderCell currentCell = headerCells.get(i);
				currentCell.setSortable(false);

				HtmlAttributeMap	oneHtmlAttributeMap = currentCell.getHeaderAttributes();

				// Requires the padded list to have an entry for every header index.
				TrackerLayoutLabelDto field = layoutList.get(i);

				if (field != null) {
					oneHtmlAttributeMap.put("data-fieldLayoutName", field.getName());
					oneHtmlAttributeMap.put("title", field.getName());
					oneHtmlAttributeMap.put("data-fieldLayoutId", field.getId());

					oneHtmlAttributeMap.put("data-customfieldtrackerid", field.getTrackerId());
					oneHtmlAttributeMap.put("data-iscustom", field.isUserDefined() || field.isUserDefinedChoiceField());

					final boolean isNumeric = field.isNumericField();
					final boolean isDuration = (field.getTypeName() != null) && field.getTypeName().equals("duration");

					if (isNumeric || isDuration) {
						oneHtmlAttributeMap.put("data-isnumeric", isNumeric);
						oneHtmlAttributeMap.put("data-isduration", isDuration);

						// A numeric or duration column counts as computed whenever its field has a
						// formula.
						oneHtmlAttributeMap.put("data-iscomputed", field.getFormula() != null);

						if (field instanceof CbQLTrackerLayoutLabelDto) {
							CbQLTrackerLayoutLabelDto cbqlLabel = (CbQLTrackerLayoutLabelDto) field;
							oneHtmlAttributeMap.put("data-cbqlAttr", cbqlLabel.getCbQLAttributeName());
						}
					}

					if (resizeableColumns && columnWidths != null) {
						oneHtmlAttributeMap.put("style", "width: " + columnWidths.get(fieldIndex) + "%");
					}
					if (addContextMenu) {
						// selected columns
						updateCellTitleWithMenu(currentCell, field.getId() != null && field.getId() == 3);
					}
					if (field.getId() != null && field.getId() == 31) { // Release field
						currentCell.addHeaderClass("release-field-header");
						// sprintHistory is inherited state; only release headers carry this flag.
						if (sprintHistory) {
							oneHtmlAttributeMap.put("data-sprintHistory", true);
						}
					}

					fieldIndex++;
				} else {
					// skipped columns
					Object clazzObject = oneHtmlAttributeMap.get("class");
					if (clazzObject != null) {
						String clazz = clazzObject.toString();
						clazz = clazz == null ? "skipColumn" : clazz + " skipColumn";
						oneHtmlAttributeMap.put("class", clazz);
					} else {
						oneHtmlAttributeMap.put("class", "skipColumn");
					}
					String beanPropertyName = currentCell.getBeanPropertyName();
					if (beanPropertyName != null && beanPropertyName.equals("extraInfo")) {
						// For extraInfo this replaces the whole class value, so it loses
						// skipColumn and any earlier class.
						oneHtmlAttributeMap.put("class", "column-minwidth extraInfoColumn");
					}

					if (resizeableColumns) {
						oneHtmlAttributeMap.put("style", "width: 1%");
					}
				}
			}
		}
	}

	/**
	 * Updates the title of a given target HeaderCell with the context and remove columns menu.
	 */
	protected void updateCellTitleWithMenu(final HeaderCell cell, boolean skipRemove) {
		// The arrow image path is built from the request context path so it resolves under any
		// deployment path.
		String menu = "<span class=\"tracker-context-menu action-column-minwidth\">"
					 +"<img class=\"menuArrowDown menu-trigger\" src=\"" + request.getContextPath() + "/images/space.gif\"/>"
					 +"<span class=\"menu-container\"></span>"
					 +"</span>"
					;
		if (!skipRemove) {
			menu += "<span class=\"removeColumn\" title=\""+messageResolver.getMessage("queries.contextmenu.removecolumn")+"\"></span>";
		}
		// Appends to the existing title instead of replacing it, so the column label stays in
		// front of the menu.
		cell.setTitle(cell.getTitle()+menu);
	}

	@Override
	public String startRow() {
		StringBuilder res = new StringBuilder();
		// Emits at most one group header per row; the early break relies on groups being ordered
		// by ascending start row.
		List<QueriesGroupInfo> groups = (result == null) ? null : result.getGroups();
		if (groups != null) {
			Integer colspan = tableModel.getHeaderCellList().size();
			for (QueriesGroupInfo queriesGroupInfo : groups) {
				if (queriesGroupInfo.getStarRow() == rowNumber) {
					res.setLength(0);
					renderHtml(res, colspan, queriesGroupInfo, "groupping-level", false, groups);
					break;
				} else if (queriesGroupInfo.getStarRow() > rowNumber) {
					break;
				}
			}

		}
		// Incremented after the check, so the first row is compared against start row 0.
		rowNumber++;
		return res.toString();
	}


	public String finishRow() {
		int	itemSize = result.getTrackerItems().getList().size();
		// startRow has already run for this row, so with 3 items rowNumber is 3 only on the last
		// row, and the total footer appears once after it; unlike startRow, this reads result
		// without a null check.
		boolean show = result.isGroupped() && (rowNumber == itemSize);

		if (show) {
			StringBuilder res = new StringBuilder();
			Integer colspan = tableModel.getHeaderCellList().size();
			renderHtml(res, colspan, result.getTotalGroup(), "groupping-level-footer", false);
			return res.toString();
		} else {
			return null;
		}
	}

	/**
	 * Renders the grouped section only
	 *
	 * @return an HTML text
	 */
	public String renderHtmlOnlyGroups(Integer colspan, int pageSize) {
		List<QueriesGroupInfo> groups = result.getGroups();
		int groupSize = groups.size();
		// Example: pageSize 2 with 5 groups keeps groups 0 and 1 plus the last one, 3 in all; the
		// last group is kept as the total.
		if (pageSize > 0 && groupSize > pageSize) {
			QueriesGroupInfo totalInfo = groups.subList(groupSize - 1, groupSize).get(0);
			groups = new ArrayList<>(groups.subList(0, pageSize));
			groups.add(totalInfo);
			groupSize = groups.size();
		}


		StringBuilder sb = new StringBuilder();
		// Every group but the last renders in grey and the last as the footer; the list must not
		// be empty, or get(groupSize - 1) fails.
		for (int i = 0; i < groupSize - 1; i++) {
			renderHtml(sb, colspan, groups.get(i), "groupping-level-grey", true);
		}
		renderHtml(sb, colspan, groups.get(groupSize - 1), "groupping-level-footer", true);
		return sb.toString();
	}

	protected void renderHtml(StringBuilder res, Integer colspan, QueriesGroupInfo queriesGroupInfo, String grouppingLevelClass, boolean insertEmptyCell) {
		renderHtml(res, colspan, queriesGroupInfo, grouppingLevelClass, insertEmptyCell, null);
	}

	protected void renderHtml(StringBuilder res, Integer colspan, QueriesGroupInfo queriesGroupInfo, String grouppingLevelClass, boolean insertEmptyCell, List<QueriesGroupInfo> groupInfoList) {
		List<String> headers = queriesGroupInfo.getHeaders();
		for (int headerIdx = 0; headerIdx < headers.size(); headerIdx++) {
			// Headers cover the deepest levels only: with group size 3 and one header, that header
			// is level 3; with three headers, the levels are 1 to 3.
			Integer level = headerIdx + 1 + (queriesGroupInfo.getGroupSize() - headers.size());
			int levelZeroIndex = level - 1;
			Double count = queriesGroupInfo.getCountValue(levelZeroIndex);
			// Header text is HTML-escaped, while the count suffix is appended unescaped.
			String header = StringEscapeUtils.escapeHtml4(headers.get(headerIdx)) + getHeaderCount(count);
			String row = String.format("<tr class=\"skipIdent\"><td class=\"groupping-level groupping-level-top %s-%s groupping-ident-%s\" colspan=\"%s\">%s</td></tr>",
					grouppingLevelClass, level, level, colspan, header);
			res.append(row);

			// Each header row is followed directly by its aggregate rows for the same level.
			res.append(renderGroupAggregatesHTML(queriesGroupInfo, level, levelZeroIndex, grouppingLevelClass, insertEmptyCell));
		}
	}

	/**
	 * Returns the group aggregates as HTML table rows.
	 *
	 * @param level            is this aggregate for the topmost or a sub group
	 */
	protected String renderGroupAggregatesHTML(QueriesGroupInfo queriesGroupInfo, Integer level, int levelZeroIndex,
			String grouppingLevelClass, boolean insertEmptyCell) {
		StringBuilder res = new StringBuilder();

		List<List<String>> aggregatesTable = renderGroupAggregatesAsTable(queriesGroupInfo, levelZeroIndex);

		for (List<String> row : aggregatesTable) {
			res.append("<tr class=\"skipIdent\">");

			if (insertEmptyCell) {
				// Copies the row before inserting, so the list built by
				// renderGroupAggregatesAsTable stays unchanged; the leading empty cell shifts
				// every aggregate one column right.
				row = new ArrayList<>(row);
				row.add(0, "");
			}

			for (String aggrValue : row) {
				res.append(String.format("<td class=\"groupping-level %s-%s aggregate-cell\">%s</td>",
					grouppingLevelClass, level, aggrValue));
			}
			res.append("</tr>");
		}

		return res.toString();
	}

	public List<List<String>> renderGroupAggregatesAsTableForHeader(QueriesGroupInfo queriesGroupInfo, int headerIdx) {
		List<String> headers = queriesGroupInfo.getHeaders();
		// Uses the same level arithmetic as renderHtml, so callers get the table that renderHtml
		// would emit under that header.
		Integer level = headerIdx + 1 + (queriesGroupInfo.getGroupSize() - headers.size());
		int levelZeroIndex = level - 1;

		return renderGroupAggregatesAsTable(queriesGroupInfo, levelZeroIndex);
	}

	private List<List<String>> renderGroupAggregatesAsTable(QueriesGroupInfo queriesGroupInfo, Integer levelZeroIndex) {
		// Builds one row per aggregate function that has at least one value, with one cell per
		// layoutList entry; null entries and missing values give empty cells, and a function with
		// no values is left out.
		List<List<String>> table = new ArrayList<>(10);

		for (QueriesGroupInfo.AGGR_FUNC aggrFunc : QueriesGroupInfo.AGGR_FUNC.values()) {
			boolean hasValue = false;

			List<String> row = new ArrayList<>(layoutList.size());
			for (TrackerLayoutLabelDto layoutLabel : layoutList) {
				String aggr = "";

				if (layoutLabel != null) {
					// Only CbQL labels supply an attribute key; for any other label the lookup
					// runs with a null key.
					String key = null;
					if (layoutLabel instanceof CbQLTrackerLayoutLabelDto) {
						key = ((CbQLTrackerLayoutLabelDto) layoutLabel).getCbQLAttributeName();
					}
					Double value = queriesGroupInfo.getAggregateValue(aggrFunc, key, levelZeroIndex);
					if (value != null) {
						hasValue = true;
						String valueStr;
						if ("duration".equals(layoutLabel.getTypeName())) {
							// Duration values are formatted with the request locale, and other
							// values with the locale field, which setLocale can override.
							DurationFormat lDurationFormat = new DurationFormat(request.getLocale());
							valueStr = lDurationFormat.format(value.longValue());
						} else {
							valueStr = QueryConditionWidgetSupport.getFormattedNumber(formatMap, layoutLabel, value, locale);
						}

						// Example: function SUM and value 12 give "sum: 12".
						aggr = aggrFunc.name().toLowerCase() + ": " + valueStr;
					}
				}

				row.add(aggr);
			}

			if (hasValue) {
				table.add(row);
			}
		}

		return table;
	}

	protected String getHeaderCount(Double count) {
		String res = "";
		// count is unboxed, so it must not be null; zero or negative counts yield an empty suffix.
		if (count > 0) {
			String messCode = (count == 1) ? "queries.group.header.single" : "queries.group.header.multiple";
			String itemString = messageResolver.getMessage(messCode);
			// Grouping commas become spaces: in a locale that groups with commas, 1234 gives " (1
			// 234 " plus the message text and ")".
			res = String.format(" (%,.0f %s)", count, itemString).replace(',', ' ');

		}
		return res;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public String getName() {
		String indenterPart = "";
		// The indenter goes on the name cell only when layout field id 3 is present and the
		// children handler is not hidden.
		if (!hideItemChildrenHandler && DisplaytagTrackerItemsSupport.getFieldIndexInLayoutList(layoutList, 3) != null) {
			indenterPart = INDENTER_PART;
		}

		final TrackerItemDto item = getItem();
		// Export output is plain "[key-id] summary" text with no indenter or markup; otherwise the
		// name is built from the relation, window-target and dependency-badge settings.
		return export ? "[" + getKey() + "-" + getId() + "] " + item.getReqIfSummary() : indenterPart+ buildName(buildRelations, newWindowTarget, showUnresolvedDependencyBadge && item.getHasPropagateUnresolvedDependency());
	}

	@Override
	public Object getId() {
		String indenterPart = "";
		// This is the complement of getName: the id cell gets the indenter when id 3 is absent but
		// id 0 is present.
		if (!hideItemChildrenHandler &&
			DisplaytagTrackerItemsSupport.getFieldIndexInLayoutList(layoutList, 3) == null &&
			DisplaytagTrackerItemsSupport.getFieldIndexInLayoutList(layoutList, 0) != null) {
			indenterPart = INDENTER_PART;
		}
		return indenterPart + super.getId();
	}
	@Override
	public String getExtraInfo() {
		return showExtraInfo ? super.getExtraInfo() : null;
	}

	public QueriesResult getResult() {
		return this.result;
	}

	public ExcelExportOptions getExcelExportOptions() {
		return this.excelExportOptions;
	}

	public void setExcelExportOptions(ExcelExportOptions excelExportOptions) {
		this.excelExportOptions = excelExportOptions;
	}

	public boolean isResizeableColumns() {
		return resizeableColumns;
	}

	public void setResizeableColumns(boolean resizeableColumns) {
		this.resizeableColumns = resizeableColumns;
	}

	public List<Float> getColumnWidths() {
		return columnWidths;
	}

	public void setColumnWidths(List<Float> columnWidths) {
		this.columnWidths = columnWidths;
	}

	public Map<Integer, List<VersionReferenceDto>> getReleaseFieldValues() {
		return releaseFieldValues;
	}

	public void setReleaseFieldValues(
			Map<Integer, List<VersionReferenceDto>> releaseFieldValues) {
		this.releaseFieldValues = releaseFieldValues;
	}

	@Override
	protected boolean useHtmlRowId() {
        // A missing parameter converts to false, so row ids are on by default; values such as
        // true, yes or on turn them off.
        boolean removeQueryPluginRowIds = BooleanUtils.toBoolean(request.getParameter(REMOVE_QUERY_PLUGIN_ROW_IDS));
        return !(removeQueryPluginRowIds);
	}
}

package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.util.Map;

/**
 *
 * A simple, common implementation of the widget renderer into HTML
 *
 * @param <T> the class to be rendered
 */
public abstract class AbstractTabularChartWidgetHtmlRenderer<T extends Widget> extends AbstractChartWidgetHtmlRenderer<T> {

	/**
	 * Builds the data to be shown on the chart in tabular format.
	 */
	@Override
    @SuppressWarnings("unchecked")
	protected String buildChartData(Map<String, Number> groupInfo, PaginatedDtoList<CbQLGroupByResultDto> result, AbstractRenderedWidget<T> widget, String categoryLabel) {
		StringBuilder builder = new StringBuilder();
		// A null groupInfo produces an empty string instead of failing.
		if (groupInfo != null) {
			for (Map.Entry<String, Number> entry : groupInfo.entrySet()) {
				// Emits one "label,value" line per group; the output follows the map's iteration
				// order, which is unspecified for a HashMap.
				builder.append(escapeLabel(entry.getKey())).append(",").append(entry.getValue()).append("\n");
			}
		}
		return builder.toString();
	}
}

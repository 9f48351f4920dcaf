/*
 * Turns per-object coverage-status counts into sorted table rows inside a Velocity context, and
 * splits comma-separated ID lists for the controller. computeContextForCoverageStatusStatistics
 * calls createRows before sortRows, so the rows reach the template already ordered.
 */
package com.oblavel.codebeamer.ajax.wikiplugin;

import com.oblavel.codebeamer.controller.support.shared.ChartTableRowDto;
import com.oblavel.codebeamer.controller.support.shared.ChartTableRowDtoComparator;
import com.oblavel.codebeamer.controller.support.shared.SortingDirection;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.AbstractTestManagementBarChartRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

@Component
public class AjaxTableRenderingSupport {
	
	public AjaxTableRenderingSupport() {
	}

	public VelocityContext computeContextForCoverageStatusStatistics(Map<NamedDto, Map<CoverageStatus, Integer>> data, Integer sortColumnIndex,
			String sortingDir, String contextPath) {
		VelocityContext velocityContext = new VelocityContext();
		SortingDirection sortingDirection = SortingDirection.getInstance(sortingDir);
		// Values are laid out in the same status array that is later published as columnTitles, so
		// column i of every row lines up with title i.
		List<ChartTableRowDto> rows = createRows(data, AbstractTestManagementBarChartRenderer.DEFAULT_RESULTS_IN_ORDER, contextPath);
		sortRows(rows, sortColumnIndex, sortingDirection);
		velocityContext.put("rows", rows);
		velocityContext.put("columnTitles", AbstractTestManagementBarChartRenderer.DEFAULT_RESULTS_IN_ORDER);
		velocityContext.put("sortColumnIndex", sortColumnIndex);
		// The raw string the client sent goes back to the template, while the sorting itself used
		// the parsed SortingDirection.
		velocityContext.put("sortingDirection", sortingDir);
		return velocityContext;
	}

	/**
	 * Each key must map to a non-null statistics map, otherwise containsKey throws; row order
	 * follows the key iteration of data until sortRows runs.
	 */
	public List<ChartTableRowDto> createRows(Map<NamedDto, Map<CoverageStatus, Integer>> data, CoverageStatus[] defaultOrder, String contextPath) {
		List<ChartTableRowDto> result = new ArrayList<ChartTableRowDto>();
		for (NamedDto key : data.keySet()) {
			final Map<CoverageStatus, Integer> statistics = data.get(key);
			String title = key.getName();
			List<Integer> columnValues = new ArrayList<Integer>();
			String url = "";
			if (key instanceof ReferableDto) {
				url = contextPath + ((ReferableDto) key).getUrlLink();
			}
			// Missing statuses are filled with zero so that every row has one value per status.
			// For example, with three statuses in the order and statistics holding only the second
			// status with count 5, the row becomes [0, 5, 0].
			for (CoverageStatus coverageStatus : defaultOrder) {
				if (statistics.containsKey(coverageStatus)) {
					columnValues.add(statistics.get(coverageStatus));
				} else {
					columnValues.add(Integer.valueOf(0));
				}
			}
			ChartTableRowDto chartTableRowDto = new ChartTableRowDto(title, url, columnValues);
			result.add(chartTableRowDto);
		}
		return result;

	}

	public void sortRows(List<ChartTableRowDto> rows, Integer columnIndex, SortingDirection sortingDirection) {
		ChartTableRowDtoComparator comparator = new ChartTableRowDtoComparator(columnIndex, sortingDirection);
		// Collections.sort sorts the caller's list in place and is stable, so rows the comparator
		// ranks as equal keep their created order.
		Collections.sort(rows, comparator);
	}

	/**
	 * A null list throws on split, and String.split drops trailing empty pieces. Any piece for
	 * which Common.tryToCreateInteger returns null is skipped, so the result can be shorter than
	 * the number of pieces.
	 */
	public List<Integer> parseList(String list) {
		List<Integer> result = new ArrayList<Integer>();
		final String[] values = list.split(",");
		for (String value : values) {
			Integer valuesAsInteger = Common.tryToCreateInteger(value);
			if (valuesAsInteger != null) {
				result.add(valuesAsInteger);
			}
		}
		return result;
	}
}

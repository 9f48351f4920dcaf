/*
 * Connects the coverage attribute builder to the Velocity-based export: for each entity the
 * exporter asks about, it computes the coverage attributes and copies them into the Velocity
 * context. One attribute builder lives as long as the instance, so its tracker-name tracking runs
 * across all calls made on it.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.traceability.export.TrackerItemExportContextBuilder;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class CoverageBrowserExportContextBuilder implements TrackerItemExportContextBuilder {

	private final CoverageBrowserAttributeMapBuilder attributeMapBuilder;

	public CoverageBrowserExportContextBuilder(AbstractTestCoverage coverage,
			CategoryColoringSupport categoryColoringSupport, boolean combineWithOr, boolean showColors) {
		attributeMapBuilder = new CoverageBrowserAttributeMapBuilder(coverage,
				categoryColoringSupport, combineWithOr, showColors);
	}

	@Override
	public void setupContextForEntity(HttpServletRequest request, TrackerItemDto parent,
			TrackerItemDto item, VelocityContext ctx) {

		Map<String, Object> attributes = attributeMapBuilder.getAttributesForEntity(request, parent, item);
		copyToContext(attributes, ctx);
	}

	/**
	 * Every entry, null values included, is passed to put, so the reset keys reach the context
	 * too.
	 */
	private void copyToContext(Map<String, Object> attributes, VelocityContext ctx) {
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			ctx.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Class getEntityType() {
		// Returns the same controller class that setupTemplateSelectionModel uses to key template
		// choices.
		return CoverageBrowserExportController.class;
	}
}

package com.oblavel.codebeamer.controller.support.traceability.export;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * This interface is used to initialize the velocity context for the exports used by  the traceability matrix and traceability browser pages.
 * This also provide the entity type for this export context.
 */
public interface TrackerItemExportContextBuilder {

	/**
	 * {@see com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter#setupContextForEntity(HttpServletRequest req, TrackerItemDto entity, VelocityContext ctx)}
	 * @param req  The http request.
	 * @param parent   The parent traceability item. If the item does not have a parent, it should be the same as the entity.
	 * @param entity   The entity in the traceability table.
	 * @param context  The context to be initialized.
	 */
	void setupContextForEntity(HttpServletRequest req, TrackerItemDto parent, TrackerItemDto entity, VelocityContext context);

	/**
	 * Used by the Word exporter as the DocxRoundtripExporter entity type.
	 */
	Class getEntityType();
}

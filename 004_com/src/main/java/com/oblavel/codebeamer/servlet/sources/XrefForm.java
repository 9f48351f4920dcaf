/*
 * Struts dynamic form holding cross-reference search criteria. Its reset copies request parameters
 * into the form, turning missing ones into empty strings. It also normalizes the everySymbolOnce
 * flag to "true" or "false".
 */
package com.oblavel.codebeamer.servlet.sources;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class XrefForm extends DynaActionForm {

	private static final Logger log = Logger.getLogger(XrefForm.class);

	/** Reset bean attributes. */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		log.debug("RESET");
		// "everySymbolOnce" is true unless explicitly set to "false"
		String everySymbolOnce = request.getParameter("everySymbolOnce");
		// When the request omits the flag, the form's current value is used, so a previously
		// stored "false" survives.
		if (everySymbolOnce == null) {
			everySymbolOnce = (String)get("everySymbolOnce");
		}
		// The comparison is case-sensitive, so "FALSE" or "no" also becomes "true".
		if (everySymbolOnce == null || !everySymbolOnce.equals("false")) {
			everySymbolOnce = "true";
		}
		set("everySymbolOnce", everySymbolOnce);
		// get the rest of the attributes from request
		String pageSize = request.getParameter("pageSize");
		// pageSize is only overwritten when sent, so otherwise the form keeps whatever value it
		// already had.
		if (pageSize != null) {
			set("pageSize", pageSize);
		}
		// Unlike pageSize, each remaining field becomes "" when absent, so it never holds null or
		// a previous request's value.
		String className = request.getParameter("className");
		set("className", className == null ? "" : className);
		String packageName = request.getParameter("packageName");
		set("packageName", packageName == null ? "" : packageName);
		String symbolName = request.getParameter("symbolName");
		set("symbolName", symbolName == null ? "" : symbolName);
		String type = request.getParameter("type");
		set("type", type == null ? "" : type);
		String arguments = request.getParameter("arguments");
		set("arguments", arguments == null ? "" : arguments);
		String file_id = request.getParameter("file_id");
		set("file_id", file_id == null ? "" : file_id);
		String attr = request.getParameter("attr");
		set("attr", attr == null ? "" : attr);
		String start_offset = request.getParameter("start_offset");
		set("start_offset", start_offset == null ? "" : start_offset);
		String high_start_offset = request.getParameter("high_start_offset");
		set("high_start_offset", high_start_offset == null ? "" : high_start_offset);
		String end_offset = request.getParameter("end_offset");
		set("end_offset", end_offset == null ? "" : end_offset);
	}
}

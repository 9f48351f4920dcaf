/*
 * Struts form behind the file search. It keeps `pageSize` across resets and clears the name and
 * type filters when a `clear` parameter is sent. It also turns the raw `orderBy` and `dir` values
 * into a sort parameter name and direction.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class FileSearchForm extends DynaTrimValidatorForm {
	
	/**
	 * `pageSize` is copied from the raw request so it is not lost on reset. `details` is forced to
	 * false because an unchecked checkbox submits no parameter to turn it off.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		String pageSize = request.getParameter("pageSize");
		
		if (pageSize != null) {
			set("pageSize", pageSize);
		}
		set("details", false);
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		if (request.getParameter("clear") != null) {
			set("name", "");
			set("type", "");
		}
		return super.validate(mapping, request);
	}
	
	public String getOrderBy() {
		return getString("orderBy");
	}
	
	public String getDir() {
		// The check is case-sensitive: null or "" gives asc, "asc" gives asc, and "ASC" or any
		// other value gives desc.
		return !StringUtils.isEmpty(getString("dir")) && !"asc".equals(getString("dir")) ? "desc" : "asc";
	}


	/**
	 * Any unlisted or null `orderBy` falls back to `orderByName`; for example, "size" gives
	 * "orderBySize".
	 */
	public String getOrderByParameter() {
		String orderBy = getString("orderBy");
		String res = null;
		if(("name").equals(orderBy))
			res = "orderByName";
		else if("directory.name".equals(orderBy))
			res = "orderByDirName";
		else if("totalLines".equals(orderBy))
			res = "orderByTotalLines";
		else if("size".equals(orderBy))
			res = "orderBySize";
		else if("lastModifiedAt".equals(orderBy))
			res = "orderByLastModifiedAt";
		else if ("parsedAt".equals(orderBy))
			res = "orderByParsedAt";
		else res = "orderByName";

		return res;
	}
}

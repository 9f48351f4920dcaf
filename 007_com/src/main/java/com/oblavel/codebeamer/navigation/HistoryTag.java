/*
 * JSP tag that, depending on its command attribute, either records a history entry for an object
 * or puts the user's history list into a page attribute named by var. The container calls the
 * setters, and doStartTag then copies group_type into type, runs add or list, and clears most
 * attributes so that a reused handler does not carry them into the next use. version and var are
 * not cleared. The body is always skipped.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HistoryTag extends TagSupport {

	private static final Logger log = Logger.getLogger(HistoryTag.class);

	/**
	 * History type code; when group_type is set, eval replaces this value.
	 */
	private Integer type_id = null;
	private Number group_type_id = null;
	private Integer hid = null;
	private Integer version = null;

	private String var = null;
	private String label = null;

	private String command = null;

	/**
	 * Ids to drop from the listed history; null means no filtering.
	 */
	private List<Integer> excludeId = null;

	@Override
	public int doStartTag() throws JspException {
		eval();

		// command must be set, because a null command throws NullPointerException here; any value
		// other than "add" or "list" does nothing.
		if (command.equals("add")) {
			add();
		} else if (command.equals("list")) {
			list();
		}

		// set properties to their default value
		command = null;
		group_type_id = null;
		type_id = null;
		hid = null;
		label = null;
		excludeId = null;

		return SKIP_BODY;
	}

	private void list() {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		// type_id and hid are passed as the object to exclude, but they only matter if no list is
		// cached in the request yet.
		List<NavigationHistoryDto> list = History.listForTag(request, request.getUserPrincipal(), type_id, hid);

		if (excludeId != null) {
			// remove the excluded entries
			CollectionUtils.filter(list, new Predicate() {
				@Override
				public boolean evaluate(Object item) {
					NavigationHistoryDto entry = (NavigationHistoryDto) item;
					return !excludeId.contains(entry.getId());
				}
			});
		}

		pageContext.setAttribute(var, list);
	}


	private void eval() {
		// group_type takes precedence: when both group_type and type are set, type_id ends up as
		// group_type.
		if (group_type_id != null) {
			type_id = new Integer(group_type_id.intValue());
		}
	}

	private void add() {
		log.debug("Add type_id: " + type_id + " id: " + hid + " label: " + label);

		// Records only when a type is set and the id is positive, so an id of 0 or -3 is skipped.
		if ((type_id != null) && ((hid != null) && (hid.intValue() > 0))) {
			final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

			final UserDto user = ControllerUtils.getCurrentUser(request);
			final ProjectDto project = ControllerUtils.getCurrentProject(request);

			History.add(user, type_id.intValue(), hid, version, project != null ? project.getId() : null);
		}
	}

	public void setId(final String e) {
		try {
			// An unparsable id is logged, and hid keeps its previous value, or null.
			hid = new Integer(e.trim());
		} catch (Exception ex) {
			log.warn(ex.toString(), ex);
		}
	}

	public void setId(final Integer e) {
		this.hid = e;
	}

	public void setVersion(Integer version) {
		// A version that is null, 0 or negative becomes null, so the entry is stored without a
		// version.
		this.version = version == null || version <= 0 ? null : version;
	}

	public void setLabel(final String e) {
		this.label = e;
	}

	public void setType(final Integer e) {
		this.type_id = e;
	}

	public void setGroup_type(final Integer e) {
		this.group_type_id = e;
	}

	public void setVar(final String v) {
		this.var = v;
	}

	public void setCommand(final String c) {
		this.command = c;
	}

	/**
	 * Accepts either a String split on commas or semicolons, or a Collection whose elements are
	 * converted with toString. Non-numeric values are dropped: "3;x,5" gives [3, 5]. Any other
	 * type leaves the list empty.
	 */
	public void setExcludeId(Object excludeId) {
		List<Integer> excludeList = new ArrayList<Integer>();
		if (excludeId instanceof String) {
			StringTokenizer st = new StringTokenizer(excludeId.toString(), ",;", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (StringUtils.isNumeric(token)) {
					excludeList.add(new Integer(token));
				}
			}
		} else if (excludeId instanceof Collection) {
			for (Iterator iter = ((Collection) excludeId).iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (StringUtils.isNumeric(element.toString())) {
					excludeList.add(new Integer(element.toString()));
				}
			}
		}

		// An empty result becomes null, so list() skips filtering entirely.
		this.excludeId = excludeList.isEmpty() ? null : excludeList;
	}
}

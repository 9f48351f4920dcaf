/*
 * Turns a priority into display text. The result is a translated label, or in HTML mode an escaped
 * label, a sprite image for a default priority, or a placeholder span for any other priority. The
 * three flags are set after construction and read on every render call, so one instance produces
 * one output style at a time. render simply passes the item's priority to renderNamedPriority.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.Translations;
import com.oblavel.codebeamer.persistence.dto.DefaultPriorities;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PriorityRenderer {

	private String contextPath;

	private SimpleMessageResolver simpleMessageResolver;

	private boolean useDefaultLook = true;

	private boolean html = true;

	private boolean handleCustomPriorityAsDefaultValue;

	public PriorityRenderer(HttpServletRequest request) {
		this(request.getContextPath(), SimpleMessageResolver.getInstance(request));
	}

	public PriorityRenderer(String contextPath, SimpleMessageResolver simpleMessageResolver) {
		this.contextPath = contextPath;
		this.simpleMessageResolver = simpleMessageResolver;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public boolean isUseDefaultLook() {
		return useDefaultLook;
	}

	public void setUseDefaultLook(boolean useDefaultLook) {
		this.useDefaultLook = useDefaultLook;
	}

	public boolean isHandleCustomPriorityAsDefaultValue() {
		return handleCustomPriorityAsDefaultValue;
	}

	public void setHandleCustomPriorityAsDefaultValue(boolean handleCustomPriorityAsDefaultValue) {
		this.handleCustomPriorityAsDefaultValue = handleCustomPriorityAsDefaultValue;
	}

	public String render(TrackerItemDto issue) {
		return renderNamedPriority(issue.getNamedPriority());
	}

	public String renderNamedPriority(NamedDto priority) {
		String prioName = null;
		if (priority != null) {
			prioName = Translations.translateChoiceLabel(priority, simpleMessageResolver);
		}
		// A null priority leaves the name null, so past this check priority is known to be
		// non-null; a blank translation also yields the dash placeholder.
		if (StringUtils.isBlank(prioName)) {
			return "--";
		}
		// Plain-text mode returns the translated label without escaping.
		if (!html) {
			return prioName;
		}
		prioName = escapeString(prioName);
		String result = prioName;
		// A priority without an id is looked up as 0. For example, id 3 that is a default priority
		// renders an image with class sprite-priority-3-gif and the escaped name as title and alt.
		int prio = priority.getId()!=null ? priority.getId().intValue() : 0;
		// Without a context path no image URL can be built, so the escaped name is returned as it
		// is.
		if (useDefaultLook && contextPath != null) {
			DefaultPriorities defPrio = DefaultPriorities.findById(prio);
			if (defPrio != null) {
				result = "<img src='" + contextPath + "/images/space.gif' class='sprite-priority-" + prio + "-gif' width='16' height='16' title='" + prioName + "' alt='" + prioName + "'/>";
			} else if (handleCustomPriorityAsDefaultValue) {
				StringBuilder builder = new StringBuilder();
				builder.append("<span class=\"custom-priority\" title=\"");
				builder.append(prioName);
				builder.append("\" alt=\"");
				builder.append(prioName);
				builder.append("\">");
				builder.append("--");
				builder.append("</span>");
				result = builder.toString();
			}
		}
		return result;
	}
	
	private String escapeString(String str) {
		return StringUtils.isBlank(str) ? "--" : StringEscapeUtils.escapeHtml(str);
	}
}

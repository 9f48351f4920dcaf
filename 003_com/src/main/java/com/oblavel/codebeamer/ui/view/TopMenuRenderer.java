/*
 * Renders a flat row of links separated by " | " from the configured action items, skipping items
 * whose permissions the current user lacks. Link, icon and onclick paths that start with "/" get
 * the servlet context path prepended. An item shows its icon if it has one, otherwise its label,
 * and it is wrapped in an anchor only when it has a non-empty link.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Renders the top menu links
 *
 */
public class TopMenuRenderer extends AbstractMenuRenderer {

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.ui.view.AbstractMenuRenderer#render(HttpServletRequest, String)
	 */
	@Override
	public String render(HttpServletRequest request, String styleClassOverride) {
		// A non-blank override replaces the stored style class, so it also applies to later
		// renders on this instance.
		styleClassOverride = StringUtils.trimToNull(styleClassOverride);
		if(styleClassOverride != null) {
			setStyleClass(styleClassOverride);
		}

		String contextPath = request.getContextPath();
		UserDto user = ControllerUtils.getCurrentUser(request);

		StringBuilder buffer = new StringBuilder();

		for (ActionItem actionItem : actionItems) {
			String permissions = StringUtils.trimToNull((String)actionItem.getProperties().get("permissions"));
			if (permissions != null && !Acl.isUserInRole(user, permissions, request)) {
				continue;
			}

			// The separator goes before each emitted item except the first, so skipped items never
			// leave doubled separators.
			if (buffer.length() != 0) {
				buffer.append(" | ");
			}

			String link = actionItem.getUrl();
			if (link != null && link.startsWith("/")) {
				link = contextPath + link;
			}

			String icon = actionItem.getIcon();
			if (icon != null && icon.startsWith("/")) {
				icon = contextPath + icon;
			}

			String tooltip = actionItem.getToolTip();

			if(link != null && link.length() != 0) {
				buffer.append("<a ");

				String onclick = actionItem.getOnClick();
				if (onclick != null) {
					// An onclick that starts with "/" becomes a launch_url call on that path under
					// the context; any other onclick is written unchanged.
					if (onclick != null && onclick.startsWith("/")) {
						onclick = "launch_url('" + contextPath + onclick + "','half_half');return false;";
					}
					buffer.append("onclick=\"" + onclick  + "\" ");
				}

				if (styleClass != null && styleClass.length() != 0) {
					buffer.append("class=\"" + styleClass + "\" ");
				}

				buffer.append("href=\"" + link + "\">");
			}

			// The tooltip is used only as the image's alt and title; an item without an icon shows
			// its label instead.
			if (icon != null && icon.length() != 0) {
				buffer.append("<img border=\"0\" src=\"" + icon + "\"");
				if (tooltip != null && tooltip.length() != 0) {
					buffer.append(" alt=\"" + tooltip + "\" title=\"" + tooltip + "\"");
				}
				buffer.append(" />");
			} else {
				buffer.append(actionItem.getLabel());
			}

			if(link != null && link.length() != 0) {
				buffer.append("</a>");
			}
		}

		return buffer.toString();
	}
}

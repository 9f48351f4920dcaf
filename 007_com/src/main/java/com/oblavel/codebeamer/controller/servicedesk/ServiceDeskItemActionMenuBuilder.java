/*
 * Builds the action menu for a tracker item on the service desk pages: two add-comment entries
 * that differ only in styling. They are enabled when the user's access to the item includes the
 * comment-add permission. An enabled entry opens the attachment dialog in a popup via launch_url,
 * passing the service desk item page as targetURL.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.AbstractActionMenuBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Provide the action menus for issues in Service desk
 */
@Component
public class ServiceDeskItemActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		String contextPath = request.getContextPath();
		int access = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(item);
		// Both entries share this flag, so they are always enabled or disabled together.
		boolean canInsertAttachment = TrackerPermission.issue_comment_add.check(access);

		addAction(actions, "addAttachment", createAddAttachmentAction(request, contextPath, item, canInsertAttachment, false));
		addAction(actions, "addAttachmentWithClass", createAddAttachmentAction(request, contextPath, item, canInsertAttachment, true));

		return actions;
	}

	protected ActionItem createAddAttachmentAction(HttpServletRequest request, String contextPath, TrackerItemDto item, boolean enabled, boolean addAttachmentWithClass) {
		final String newAttachmentURL = getNewAttachmentUrl(item, contextPath);
		ActionItem action = new ActionItem("attachment.add.label", "#")
								.setDisabled(!enabled);

		// A disabled entry keeps the "#" link and gets no click handler.
		if (enabled) {
			//add tailored close action after successful submission
			String js = "launch_url('"+newAttachmentURL + "',{geometry : 'half_half'}); return false;";
			action.setOnClick(js);
		}
		// One variant is styled by a CSS class, the other by an icon image under the context path.
		if(addAttachmentWithClass) {
			action.setCssClass("addAttachmentActionIcon");
		}
		else {
			action.setIcon(contextPath+"/images/newskin/action/icon_comment_12_dark.png");
		}

		return action;
	}

	/**
	 * @param item The issue.
	 * @param contextPath request.getContextPath()
	 */
	protected String getNewAttachmentUrl(TrackerItemDto item, String contextPath) {
		String target = null;
		// Example: item 42 with context path /cb gives the target
		// %2Fservicedesk%2FshowItem.spr%3Ftask_id%3D42 and the URL
		// /cb/proj/tracker/addAttachment.spr?closeAfterSubmit=true&task_id=42&targetURL= followed
		// by that target. If encoding throws, target stays null and the targetURL parameter is
		// left out.
		try {
			target = URLEncoder.encode("/servicedesk/showItem.spr?task_id=" + item.getId(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		final String newAttachmentURL = contextPath + "/proj/tracker/addAttachment.spr?closeAfterSubmit=true&task_id="+item.getId()+(target == null ? "" : "&targetURL="+target);
		return newAttachmentURL;
	}
}

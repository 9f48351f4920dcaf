/*
 * Custom tag that computes what the current user may do with one tracker item and stores the
 * resulting TrackerItemPermissionsByUser in page scope under var. The item's access value from
 * TrackerItemFieldHandler is checked against several TrackerPermission flags, and the tag never
 * evaluates its body.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.shared.TrackerItemPermissionsByUser;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Custom tag.
 * Checks what operations is allowed on a tracker item.
 */
public class TrackerItemPermissions extends TagSupport {
	
	/**
	 * Variable name in page scope to hold results.
	 */
	private String var = null;
	
	/**
	 * Tracker item
	 */
	private TrackerItemDto item = null;

	/**
	 * Constructor 
	 */
	public TrackerItemPermissions() {
		super();
	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}
	
	public TrackerItemDto getItem() {
		return item;
	}

	public void setItem(TrackerItemDto item) {
		// A null item is rejected with IllegalArgumentException.
		Validate.notNull(item, "item should not be null");
		this.item = item;
	}	

	@Override
	public int doStartTag() throws JspException {
		UserDto user = ControllerUtils.getCurrentUser((HttpServletRequest) pageContext.getRequest());
		TrackerItemPermissionsByUser result = null;
			
		// Anonymous users and a missing item leave result null; setting null through PageContext
		// removes any existing attribute named var.
		if (!Config.isAnonymousUser(user) && item != null) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
			int itemAccess = handler.getUserItemAccess(item);	
			
			result = new TrackerItemPermissionsByUser();
			result.setAllowedToSubmitNew(TrackerPermission.issue_add.check(itemAccess));
			result.setAllowedToViewComment(TrackerPermission.issue_attachment_view.check(itemAccess));
			result.setAllowedToAddComment(TrackerPermission.issue_comment_add.check(itemAccess));
			result.setAllowedToViewAttachment(TrackerPermission.issue_attachment_view.check(itemAccess));
			result.setAllowedToCreateAssociation(TrackerPermission.issue_association_edit.check(itemAccess));
		}
			
		try {
			// Without a var the computed result is discarded.
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, result);
			}			
		}
		catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		}
		finally {
			// Attributes are reset after each use, so item and var must be set again for the next
			// invocation.
			var = null;
			item = null;
		}

		return SKIP_BODY;
	}
}

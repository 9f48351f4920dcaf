/*
 * Gathers the options of a user and role selector for userSelector_wrapper.jsp. These cover the
 * current ids and defaults, project and member scope, role and permission filters, and the
 * tracker, status, field, task and transition context. The inherited render places this object on
 * the request as tagFileWrapper, renders that page and returns the trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UserSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper {

public String ids;
	public Boolean disabled;
	public String setToDefaultLabel;
	public String defaultValue;
	public String emptyValue;
	public Map labelMap;
	public String specialValueResolver;
	public String htmlId;
	public String fieldName;
	public Boolean showPopupButton;
	/**
	 * Every Boolean option here is boxed, so null is possible besides true and false.
	 */
	public Boolean showCurrentUser;
	public Boolean showUnset;
	/**
	 * projectList, requiredRoles and labelMap are raw collection types, so nothing checks their
	 * element types when they are assigned.
	 */
	public List projectList;
	public Boolean onlyCurrentProject;
	public Boolean useAllProjects;
	public Collection requiredRoles;
	public Boolean singleSelect;
	public Integer memberType;
	public Boolean allowUserSelection;
	public Boolean allowRoleSelection;
	public Boolean allowMemberFields;
	public String cssClass;
	public Boolean onlyUsersAndRolesWithPermissionsOnTracker;
	/**
	 * The tracker, status, field, task and transition ids are boxed Integers that may stay null.
	 */
	public Integer tracker_id;
	public Integer status_id;
	public Integer field_id;
	public Integer task_id;
	public Integer transition_id;
	public String title;
	public Boolean searchOnAllUsers;
	public Boolean includeDisabledUsers;
	public Integer currentProject;
	public Boolean acceptEmail;
	public String existingJSON;
	public Boolean removeDoNotModifyBox;
	public TrackerLayoutLabelDto field;
	public TrackerSimpleLayoutDecorator decorator;
	public Boolean onlyMembers;
	public Boolean ignoreCurrentProject;
	public Boolean disableRoleFiltering;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/userSelector_wrapper.jsp";
	}
			
}

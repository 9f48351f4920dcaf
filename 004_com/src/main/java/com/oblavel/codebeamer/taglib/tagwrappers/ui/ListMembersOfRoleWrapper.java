/*
 * Holds a RoleDto and a scope typed Object, so scope accepts any value unchecked, and points to a
 * fixed JSP.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the listMembersOfRole tag
 */
public class ListMembersOfRoleWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * role
	 */
	public RoleDto role;
	
	/**
	 * scope
	 */
	public Object scope;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, unaffected by role or scope.
		return "/gen/tagwrappers/ui/listMembersOfRole_wrapper.jsp";
	}
	
}

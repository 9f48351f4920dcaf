/*
 * Holds raw Collection fields for roles and selectedRoleRefs, a fieldName string, a Boolean
 * disabled flag and a scope typed Object. Because the collections are raw, their element types are
 * not checked at compile time.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Collection;

/**
 * Wrapper for the selectRolesTable tag
 */
public class SelectRolesTableWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * roles
	 */
	public Collection roles;
	
	/**
	 * fieldName
	 */
	public String fieldName;
	
	/**
	 * selectedRoleRefs
	 */
	public Collection selectedRoleRefs;
	
	/**
	 * disabled
	 */
	public Boolean disabled;
	
	/**
	 * scope
	 */
	public Object scope;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed path.
		return "/gen/tagwrappers/ui/selectRolesTable_wrapper.jsp";
	}
	
}

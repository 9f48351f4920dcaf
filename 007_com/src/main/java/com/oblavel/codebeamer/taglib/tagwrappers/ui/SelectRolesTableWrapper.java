/*
 * Carries the inputs for a role selection table: a field name, a disabled flag, the roles, the
 * selected role references and a scope. It returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Collection;

public class SelectRolesTableWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String		fieldName;

	public Boolean		disabled;

	/**
	 * The raw Collection type carries no element type, so the shown code does not fix what roles
	 * or selectedRoleRefs contain.
	 */
	public Collection	roles;

	public Collection	selectedRoleRefs;

	public Object		scope;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/selectRolesTable_wrapper.jsp";
	}
}

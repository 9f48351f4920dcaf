package com.oblavel.codebeamer.taglib.actionmenu.model;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the entries of a menu built for a given subject, such as the submenu attached to an
 * item.
 */
public interface ActionMenuBuilder<Subject> {

	/**
	 * Creates the action menu items for given subject.
	 */
	public Map<String, ActionItem> build(final HttpServletRequest request, UserDto user, Subject subject) throws Exception;
}

/*
 * Holds four public String attributes, valign, icon, tr and body, and reports a fixed JSP path
 * through getJSPWrapper; every field starts as null until assigned.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the bullet tag
 */
public class BulletWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * valign
	 */
	public String valign;
	
	/**
	 * icon
	 */
	public String icon;
	
	/**
	 * tr
	 */
	public String tr;
	
	/**
	 * body
	 */
	public String body;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Same literal on every call, regardless of the field values.
		return "/gen/tagwrappers/ui/bullet_wrapper.jsp";
	}
	
}

/*
 * Holds the inputs for a user photo tag: user id and name, a URL, a large option and a placeholder
 * generation setting. All are Strings, and getJSPWrapper returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class UserPhotoWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	userId;

	public String	userName;

	public String	url;

	public String	large;

	public String	placeholderGeneration;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/userPhoto_wrapper.jsp";
	}

}

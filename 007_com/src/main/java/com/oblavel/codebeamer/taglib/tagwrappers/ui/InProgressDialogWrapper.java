/*
 * Public fields hold the in-progress dialog tag's attributes and getJSPWrapper returns a fixed
 * wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class InProgressDialogWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public Integer height;
	public String attachTo;
	/**
	 * Boxed Boolean, null when unset.
	 */
	public Boolean triggerOnClick;
	public String message;
	public String imageUrl;

	@Override
	public String getJSPWrapper() {
		// Same path on every call.
		return "/gen/tagwrappers/ui/inProgressDialog_wrapper.jsp";
	}
}

/*
 * Public fields hold the edit-wiki-in-overlay tag's attributes, and getJSPWrapper returns a fixed
 * wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class EditWikiInOverlayWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String wiki;
	/**
	 * Any IdentifiableDto can be assigned; no narrower type is required.
	 */
	public IdentifiableDto owner;
	public String uploadConversationId;
	public String title;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/editWikiInOverlay_wrapper.jsp";
	}
}

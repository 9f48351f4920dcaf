/*
 * Carries a TrackerItemAttachmentRevision and display settings for an attachment link tag, and
 * returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TrackerItemAttachmentLinkWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * revision and newskin are kept as Strings, so any numeric or flag meaning they have is read
	 * outside this class.
	 */
	public String						revision;

	public String						cssClass;

	public String						cssStyle;

	public TrackerItemAttachmentRevision	trackerItemAttachment;

	public String						newskin;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/trackerItemAttachmentLink_wrapper.jsp";
	}
}

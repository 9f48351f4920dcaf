/*
 * Renders item numbers and descriptions for DOORS items. render() delegates and returns this, so
 * the subclass type survives chained calls. Items of DOORS type 2 get their escaped name in bold
 * as the description, and all other items use the inherited rendering.
 */
package com.oblavel.codebeamer.controller.doors;

import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Inherits from {@link com.oblavel.codebeamer.manager.util.TrackerItemNumbers}
 * and replaces paragraph numbers with heading labels for heading items.
 */
public class TrackerItemNumbers extends com.oblavel.codebeamer.manager.util.TrackerItemNumbers {

	public TrackerItemNumbers(boolean drilldown) {
		super(drilldown);
	}

	@Override
	public TrackerItemNumbers render(HttpServletRequest request, UserDto user, TrackerLayoutDto tracker, String remoteIdFieldName) {
		super.render(request, user, tracker, remoteIdFieldName);
		return this;
	}

	@Override
	protected void renderDescription(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerLayoutLabelDto remoteIdField) {
		if (item != null) {
			final int type = DoorsTableManager.getDoorsType(item);
			if (type == 2) {
				// show the heading name in bold
				item.setDescription("<b>" + StringEscapeUtils.escapeHtml4(item.getName()) + "</b>");
				item.setDescriptionFormat("H");
				// The superclass is bypassed in this branch, so the remote id has to be set here.
				setRemoteId(item, remoteIdField);
			} else {
				super.renderDescription(request, user, item, remoteIdField);
			}
		}
	}

}

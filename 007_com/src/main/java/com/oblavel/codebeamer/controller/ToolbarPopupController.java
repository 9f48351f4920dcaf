/*
 * Answers GET requests for a toolbar tab's popup menu with the markup that ToolMenuRenderer
 * produces, written straight into the response body.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ToolbarPopupController {
	@Autowired
	ToolMenuRenderer toolMenuRenderer;

	/**
	 * Renders menu items for a toolbar tab.
	 */
	@RequestMapping(value = "/toolbarPopupItems.spr", method = { RequestMethod.GET })
	@ResponseBody
	public String renderTabPopup(HttpServletRequest request, @RequestParam(required=true) String tabId, @RequestParam(required=false) Integer projectId, @RequestParam(required=false) Integer revision) {
		// tabId is required, while projectId and revision may be null and are passed to the
		// renderer unchanged.
		return toolMenuRenderer.renderMenuItems(request, projectId, tabId, revision);
	}

}

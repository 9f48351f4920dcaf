/*
 * Handles the document-view popup for creating a tracker item. A GET builds the form through the
 * inherited populateRequest, may turn the item into a folder and normalizes the position. A POST
 * passes the validated form to the inherited postRequest and maps its view either to the close
 * page or back to the form with an error flag. Both handlers pass the same three forward URLs.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DocumentView controller for the lightbox-issue window.
 * Form url: /docview/createIssue.spr
 */
@Controller
public class DocumentViewOverlayIssueController extends BaseAddUpdateTaskController<AddUpdateTaskCommand> {
	/**
	 * Used only when the GET request asks for a folder.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;

	@RequestMapping(value = "/docview/createIssue.spr", method = RequestMethod.GET)
	public String showCreateForm(HttpServletRequest request,
			@ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand form,
			@RequestParam(value = "position", required = false) String position,
			@RequestParam(value = "type", defaultValue = "tracker_item") String type,
			Model model) {
		// Double-brace initialization builds an anonymous ForwardUrls with its three URL fields
		// set.
		String view = populateRequest(form, request, new ForwardUrls() {{
			submitNewUrl = "/docview/createIssue.spr";
			editJSPPage = "/bugs/tracker/docview/editIssue.jsp";
			cancelUrl = "/bugs/tracker/docview/close.jsp";
		}});

		// type defaults to "tracker_item", so only an explicit "folder" changes the type, and this
		// runs on the item the form holds after populateRequest.
		if ("folder".equals(type)) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			trackerItemManager.setTypeToFolder(user, form.getTrackerItem());
		}

		// Upper-cases only the first character, e.g. "below" becomes "Below", and a missing
		// parameter stays null.
		form.setPosition(position == null? null : StringUtils.capitalize(position));

		return view;
	}
	
	@RequestMapping(value = "/docview/createIssue.spr", method = RequestMethod.POST)
	public String create(HttpServletRequest request, HttpServletResponse response,
			@ModelAttribute("addUpdateTaskForm") @Valid AddUpdateTaskCommand form, BindingResult bindingResult,
			Model model) throws NumberFormatException, IllegalArgumentException {
		String closeUrl = "/bugs/tracker/docview/close.jsp";
		// Only the left element of the returned pair, the view name, is used.
		String view = postRequest(form, bindingResult, request, response, model,
				new ForwardUrls() {{
					submitNewUrl = "/docview/createIssue.spr";
					editJSPPage = "/bugs/tracker/docview/editIssue.jsp";
					cancelUrl = "/bugs/tracker/docview/close.jsp";
				}}, true).getLeft();

		// Success is detected by the marker text in the view name and redirected to the close
		// page. Otherwise the returned view is kept and hasErrors is set for it.
		if (view.contains("closeInlinePopup")) {
			view = closeUrl;
		} else {
			request.setAttribute("hasErrors", Boolean.TRUE);
		}
		
		return view;
	}
}

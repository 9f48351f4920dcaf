package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.utils.MultiValue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Add task controller extends {@link BaseAddUpdateTaskController}.
 *
 */
@Controller
public final class AddUpdateTaskController extends BaseAddUpdateTaskController {
    /**
     * The handler for the add task page.
     *
     * @param command the form bean backing the page
     * @return The view to forward to
     * @throws AccessRightsException
     */
    @RequestMapping(value = { "/proj/cmdb/submitNew.spr", "/proj/cmdb/addUpdateItem.spr" }, method = RequestMethod.GET)
    public String handleCMDBGetRequest(@ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
        return getRequest(command, bindingResult, request, response, CMDB_URLS);
    }

    @RequestMapping(value = { "/proj/cmdb/submitNew.spr", "/proj/cmdb/addUpdateItem.spr" }, method = RequestMethod.POST)
    public String handleCMDBPostRequest(@ModelAttribute("addUpdateTaskForm") @Valid AddUpdateTaskCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, Model model) {
        return postRequest(command, bindingResult, request, response, model, CMDB_URLS, true).getLeft();
    }

    /**
     * The handler for the add task page.
     *
     * @param command the form bean backing the page
     * @return The view to forward to
     * @throws AccessRightsException
     */
    @RequestMapping(value = { "/proj/tracker/submitNew.spr", "/proj/tracker/addUpdateTrackerItem.spr", "/proj/tracker/newIssue.spr" }, method = RequestMethod.GET)
    public String handleGetRequest(@ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
        return getRequest(command, bindingResult, request, response, TRACKER_URLS);
    }

    @RequestMapping(value = { "/proj/tracker/submitNew.spr", "/proj/tracker/addUpdateTrackerItem.spr", "/proj/tracker/newIssue.spr" }, method = RequestMethod.POST)
    public String handlePostRequest(@ModelAttribute("addUpdateTaskForm") @Valid AddUpdateTaskCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, Model model) {
        return postRequest(command, bindingResult, request, response, model, TRACKER_URLS, true).getLeft();
    }

	
    /**
     * Setup page for adding new or updating an existing task.
     * <p>
     * If the tracker's type has a specialized editor, forwards to that.
     */
	@Override
	protected String getRequest(AddUpdateTaskCommand command, 
			BindingResult bindingResult,
			HttpServletRequest request, 
			HttpServletResponse response,
			ForwardUrls urls) throws AccessRightsException {
		// A tracker type with its own editor takes over both GET and POST; the generic page is
		// shown only when getEditorUrl() returns null.
		String specializedEditorUrl = getUrlToSpecializedIssueEditor(command);
		if (specializedEditorUrl!=null) {
			return specializedEditorUrl;
		}
		return super.getRequest(command, bindingResult, request, response, urls);
	}

	private String getUrlToSpecializedIssueEditor(AddUpdateTaskCommand command) {
		if (command.getTracker()!=null) {
			// Assumes a tracker that is present always has a type; a null type would throw here.
			String specializedEditorUrl = command.getTracker().getType().getEditorUrl();
			return specializedEditorUrl;	
		}
		return null;
	}

	/**
	 * handle POST.
	 * If the tracker's type has a specialized editor, forwards to that.
	 */
	@Override
	protected MultiValue<String, TrackerItemDto> postRequest(AddUpdateTaskCommand command,
			BindingResult bindingResult,
			HttpServletRequest request,
			HttpServletResponse response,
			Model model,
			ForwardUrls urls,
			boolean clearModel) {
		String specializedEditorUrl = getUrlToSpecializedIssueEditor(command);
		if (specializedEditorUrl!=null) {
			// The item half is null because nothing is saved when the request is handed to the
			// specialized editor.
			return new MultiValue<String, TrackerItemDto>(specializedEditorUrl, null);
		}
		return super.postRequest(command, bindingResult, request, response, model, urls, clearModel);
	}

}

/*
 * A Spring MVC controller behind a popup where the current user edits their own tree display
 * settings for one tracker. The GET handler checks access, fills a settings form from the user's
 * stored preferences, adds the search-in flags kept by WikiTreeSettings, and renders the settings
 * JSP. The POST handler writes the form back into the preferences map and the checkboxes back into
 * WikiTreeSettings. The POST handler and the cancel handler both finish by forwarding to a
 * popup-closing page, whose target URL leads back to the tracker. A null tracker from
 * trackerManager is treated as missing access.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.support.setting.WikiTreeSettings;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;

@Controller
public class TrackerTreeConfigurationController {

	/**
	 * The same view serves the first display and a redisplay after validation errors.
	 */
	private final static String TREE_SETTINGS_JSP = "/bugs/treeSettings.jsp";

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private UserDao userDao;

	@Autowired
	private TrackerTreeSettingsValidator validator;

	@Autowired
	private WikiTreeSettings wikiTreeSettings;

	@InitBinder
	protected void initBinder(WebDataBinder binder, WebRequest request) {
		// only set if the validator supports the target type
		if (validator != null && binder.getTarget() != null) {
			// Spring calls this for every binder, including ones with a null target. Setting a
			// validator that does not support the target type makes the binder throw, so the
			// validator is attached only to form types it accepts.
			if (validator.supports(binder.getTarget().getClass())) {
				binder.setValidator(validator);
			}
		}
	}

	@RequestMapping(value = "/trackers/viewTreeConfig.spr", method = RequestMethod.GET)
	public String viewTrackerTreeConfig(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, @RequestParam(value = "view_id", required = false) Integer viewId,
			@RequestParam(value = "openEditableView", required = false) boolean openEditableView, Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null)
			throw new AccessRightsException("User " + user + " has not enough permissions to access tracker " + trackerId);

		// The concrete form subtype is chosen from the tracker.
		AbstractTrackerTreeSettingsForm form = AbstractTrackerTreeSettingsForm.getFormForTracker(tracker);

		model.addAttribute("command", form);
		model.addAttribute("trackerId", trackerId);
		model.addAttribute("tracker", tracker);
		model.addAttribute("isRequirement", Boolean.valueOf(tracker.isRequirement()));
		model.addAttribute("trackerSupportsTestManagement", Boolean.valueOf(TestLibrarySupport.supportsTestManagement(tracker)));

		// make localRevision available for construct redirection URL
		model.addAttribute("revision", StringUtils.trimToNull(request.getParameter("revision")));

		// initialize form from user preferences
		Map<Integer, String> preferences = userDao.getUserPreferences(user.getId(), null);
		// The form reads only its own entries from the integer-keyed preference map.
		form.initializeFromPreferences(preferences);

		// these are not part of the user preferences so we have to set them up manually
		Set<WikiTreeSettings.SearchIn> searchIn = wikiTreeSettings.getSearchIn(user);
		// Each search option is passed as a separate Boolean so the JSP can pre-check one checkbox
		// per option.
		model.addAttribute("searchInTitle", Boolean.valueOf(searchIn.contains(WikiTreeSettings.SearchIn.TITLE)));
		model.addAttribute("searchInDescription", Boolean.valueOf(searchIn.contains(WikiTreeSettings.SearchIn.DESCRIPTION)));
		model.addAttribute("searchInId", Boolean.valueOf(searchIn.contains(WikiTreeSettings.SearchIn.ISSUE_ID)));

		//make available during cancel request
		model.addAttribute("viewId", viewId);
		return TREE_SETTINGS_JSP;
	}

	@RequestMapping(value = "/trackers/updateTreeConfig.spr", method = RequestMethod.POST)
	public String saveTrackerConfig(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId,
			@ModelAttribute("command") @Valid RequirementTrackerTreeSettingsForm form, BindingResult result, Model model,
			@RequestParam(value = "searchInTitle", required = false) String searchInTitle,
			@RequestParam(value = "searchInDescription", required = false) String searchInDescription,
			@RequestParam(value = "searchInId", required = false) String searchInId,
			@RequestParam(value = "view_id", required = false) Integer viewId,
			@RequestParam(value = "openEditableView", required = false) boolean openEditableView,
			@RequestParam(value = "revision", required = false) String revision) throws AccessRightsException {
		// Validation errors return before the tracker is loaded, so nothing is persisted in this
		// case.
		if (result.hasErrors()) {
			model.addAttribute("command", form);
			model.addAttribute("trackerId", trackerId);
			return TREE_SETTINGS_JSP;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null)
			throw new AccessRightsException("User " + user + " has not enough permissions to access tracker " + trackerId);

		// save form data into user preferences
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		preferences = form.storeToPreferences(preferences);
		userDao.setUserPreferences(user.getId(), preferences);

		// these are not part of the user preferences so we have to save these manually
		Set<WikiTreeSettings.SearchIn> searchInSettings = new HashSet<WikiTreeSettings.SearchIn>();
		// An HTML checkbox without an explicit value submits "on" when checked and is missing when
		// unchecked. An unchecked box arrives as null and its option is left out. If all three are
		// unchecked, an empty set is saved.
		if (StringUtils.equals(searchInTitle, "on")) {
			searchInSettings.add(WikiTreeSettings.SearchIn.TITLE);
		}
		if (StringUtils.equals(searchInDescription, "on")) {
			searchInSettings.add(WikiTreeSettings.SearchIn.DESCRIPTION);
		}
		if (StringUtils.equals(searchInId, "on")) {
			searchInSettings.add(WikiTreeSettings.SearchIn.ISSUE_ID);
		}
		wikiTreeSettings.setSearchIn(user, searchInSettings);

		return buildCloseUrl(request, revision, viewId, openEditableView, tracker);
	}

	/**
	 * The extra params = "_cancel" condition makes this mapping more specific than
	 * saveTrackerConfig. Requests from the cancel button therefore land here. The bound form is
	 * ignored and no preferences are written.
	 */
	@RequestMapping(value = "/trackers/updateTreeConfig.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancel(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, @RequestParam(value = "view_id", required = false) Integer viewId,
			@RequestParam(value = "revision", required = false) String revision,
			@RequestParam(value = "openEditableView", required = false) boolean openEditableView,
			@ModelAttribute("command") @Valid AbstractTrackerTreeSettingsForm form, BindingResult result, Model model) {
		final TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), trackerId);
		return buildCloseUrl(request, revision, viewId, openEditableView, tracker);
	}

	/**
	 * Builds the forward to the popup-closing page, which receives the tracker page URL in its
	 * targetURL parameter.
	 */
	private String buildCloseUrl(HttpServletRequest request, String revision, Integer viewId, boolean openEditableView, TrackerDto tracker) {
		// get the tracker page URL
		String url = tracker.getUrlLink();
		if (tracker.isBranch()) {
			// For a branch, the branch's own link is used instead of the tracker's link.
			url = BranchDto.narrow(tracker).getUrlLink();
		}

		// append revision and/or view Id if it is present
		List<String> params = new ArrayList<String>();
		if (StringUtils.trimToNull(revision) != null) {
			params.add("revision=" + revision);
		}
		if (viewId != null) {
			params.add("view_id=" + viewId);
		}
		if (openEditableView) {
			params.add("extended=true");
		}
		// The parameters are joined with %26 rather than a raw & because the whole URL becomes the
		// value of targetURL. A raw & would end targetURL and split these parameters off. Example:
		// url "/tracker/5", revision "3", viewId 7 gives "/tracker/5?revision=3%26view_id=7".
		if (!params.isEmpty()) {
			// append param separator if not yet appended
			if (url.indexOf("?") < 0) {
				url += "?";
			} else if (!url.endsWith("?")) {
				// The URL already has a query string, so the first new parameter needs a
				// separator. When the URL ends in "?", no separator is added.
				url += "%26";
			}
			// append given params with encoded & separator
			url += StringUtils.join(params, "%26");
		}
		// The result is a view path, not a redirect. The URL is appended as is, with no further
		// encoding.
		return "/menu/closeInlinePopup.jsp?targetURL=" + url;
	}
}

/*
 * Serves the service desk page for submitting a new tracker item. GET builds the form through the
 * base class's populateRequest and then adds service desk attributes. POST delegates to
 * postRequest. It redirects to the service desk page with the new item's id when there are no
 * binding errors and no global error messages, and otherwise re-renders the form. Both paths share
 * populateModel, which needs the command's tracker id.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controllers to handle Service Desk Submit Item.
 */
@Controller
public class CreateServiceDeskItemController extends BaseAddUpdateTaskController<AddUpdateTaskCommand>  {

	/**
	 * Serves both as the request mapping for both handlers and as submitNewUrl in FORWARD_URLS.
	 */
	private final static String createIssueUrl = "/servicedesk/addItem.spr";

	/**
	 * Anonymous subclass whose instance initializer sets the inherited fields; the one shared
	 * instance is passed to the base class on every request.
	 */
	private static ForwardUrls FORWARD_URLS = new ForwardUrls() {

		{
			submitNewUrl = createIssueUrl;
			editJSPPage = "/bugs/servicedesk/addEditItem.jsp";
		}
	};

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ServiceDeskSupport serviceDeskSupport;

	@RequestMapping(value = createIssueUrl, method = RequestMethod.GET)
	public String showEditView(@ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand command, BindingResult bindingResult,
			Model model, HttpServletRequest request, HttpServletResponse response) throws ParseException {
		String view = super.populateRequest(command, request, FORWARD_URLS);

		UserDto user = ControllerUtils.getCurrentUser(request);

		populateModel(request, user, command, model);

		return view;

	}

	@RequestMapping(value = createIssueUrl, method = RequestMethod.POST)
	public String update(@Valid @ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand command, BindingResult bindingResult,
			Model model, HttpServletRequest request, HttpServletResponse response) throws ParseException {
		// Only the view name on the left of the pair is used.
		Pair<String, ?> result = postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true);
		String view = result.getLeft();

		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// Success needs both checks to pass; either binding errors or error entries in the
		// request's GlobalMessages send the user back to the form.
		if (!bindingResult.hasErrors() && globalMessages.getInfoMessages().getErrors().isEmpty()) {
			// Reads the created item's id from the command after postRequest has run.
			return "redirect:/servicedesk/serviceDesk.spr?orgDitchnetTabPaneId=submit-item-tab&itemCreated=" + command.getTrackerItem().getId();
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		populateModel(request, user, command, model);

		return view;
	}

	private void populateModel(HttpServletRequest request, UserDto user, AddUpdateTaskCommand command, Model model) throws ParseException {
		// The tracker may be null. Then all tracker-specific attributes are skipped, but the title
		// and description format are still set, and getTrackerLabelAndDescription receives the
		// null tracker.
		TrackerDto tracker = trackerManager.findById(user, command.getTracker_id());
		if (tracker != null) {
			TrackerServiceDeskSettings settings = loadTrackerSettingsWithDefaults(user, tracker);
			model.addAttribute("trackerSettings", settings);

			// Keyed by field id; if two fields share an id, the later one wins.
			Map<Integer, ServiceDeskField> fieldSettings = new HashMap<Integer, ServiceDeskField>();
			if(settings.getFields() != null && !settings.getFields().isEmpty()) {
				for (ServiceDeskField field : settings.getFields()) {
					fieldSettings.put(field.getId(), field);
				}
			}
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initForTrackerItem(command.getTrackerItem());

			// isNew is only added for an item without an id; otherwise the attribute is absent
			// rather than false.
			if (command.getTrackerItem() != null && command.getTrackerItem().getId() == null) {
				model.addAttribute("isNew", Boolean.TRUE);
			}
			model.addAttribute("fieldSettings", fieldSettings);
			model.addAttribute("decorator", decorator);
			model.addAttribute("tracker_id", command.getTracker_id());
		}
		ServiceDeskConfig config = Config.getServiceDeskConfig();
		model.addAttribute("serviceDeskTitle", config.getTitle());
		// Sets the description format on every GET and POST render.
		command.setDescriptionFormat("W");

		Pair<String, String> trackerInfo = serviceDeskSupport.getTrackerLabelAndDescription(request, tracker, user);
		model.addAttribute("trackerTitle", trackerInfo.getLeft());

	}

	/**
	 * Called only with a non-null tracker. Missing settings become a default object, and a null
	 * description or title falls back to the tracker's. For example, a saved title of null on a
	 * tracker named "Support" gives the title "Support". An empty string is kept as is.
	 */
	private TrackerServiceDeskSettings loadTrackerSettingsWithDefaults(UserDto user, TrackerDto tracker) throws ParseException {
		TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, tracker);
		if (settings == null) {
			settings = new TrackerServiceDeskSettings();
		}
		if (settings.getDescription() == null) {
			settings.setDescription(tracker.getDescription());
		}
		if (settings.getTitle() == null) {
			settings.setTitle(tracker.getName());
		}
		return settings;
	}

}

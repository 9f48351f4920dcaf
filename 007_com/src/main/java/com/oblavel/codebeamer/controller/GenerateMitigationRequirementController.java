/*
 * Spring controller that creates a requirement through the inherited add/update task flow and then
 * records it in a choice field of a risk item. GET renders the form through populateRequest. POST
 * saves through postRequest and, when a risk id is given and the saved item has an id, adds the
 * new requirement to the risk's chosen field and updates the risk. If that update fails, the
 * controller warns, deletes the new requirement and shows the form again. Otherwise it returns the
 * popup-closing page or the base view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Generate Mitigation requirement from a risk.
 */
@Controller
public class GenerateMitigationRequirementController extends BaseAddUpdateTaskController<GenerateMitigationRequirementCommand> {

	private static final String CREATE_ISSUE_URL = "/trackers/mitigationRequirement/create.spr";
	/**
	 * An anonymous subclass whose instance initializer sets the submit URL and the edit JSP, which
	 * the base class uses to route GET and POST.
	 */
	private static ForwardUrls FORWARD_URLS = new ForwardUrls() {

		{
			submitNewUrl = CREATE_ISSUE_URL;
			editJSPPage = "/bugs/generateMitigationRequirement.jsp";
		}
	};

	@Autowired
	private TrackerItemManager trackerItemManager;


	@RequestMapping(value = CREATE_ISSUE_URL, method = RequestMethod.GET)
	public String showView(@ModelAttribute("addUpdateTaskForm") GenerateMitigationRequirementCommand command, Model model, HttpServletRequest request) {
		return super.populateRequest(command, request, FORWARD_URLS);
	}

	/**
	 * Update the risk with the reference of the created requirement.
	 *
	 * @param command the {@code GenerateMitigationRequirementCommand}
	 * @param bindingResult {@code BindingResult}
	 * @param model {@code Model}
	 * @param request {@code HttpServletRequest}
	 * @param isPopup if we show in a popup
	 * @param response {@code HttpServletResponse}
	 * @return the next view
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = CREATE_ISSUE_URL, method = RequestMethod.POST)
	public String updateIssue(@ModelAttribute("addUpdateTaskForm") @Valid GenerateMitigationRequirementCommand command, BindingResult bindingResult, Model model,
			HttpServletRequest request, @RequestParam(value = "isPopup", defaultValue = "false") final boolean isPopup,
			HttpServletResponse response) throws IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only the view name on the left of the returned pair is used; it is the answer whenever
		// no risk linking takes place.
		String view = super.postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true).getLeft();

		// Linking is tried only when the command names a risk and its tracker item carries an id;
		// otherwise the base view is returned unchanged.
		if( command.getRiskId() != null && command.getTrackerItem() != null && command.getTrackerItem().getId() != null ) {
			TrackerItemDto risk = trackerItemManager.findById(user, command.getRiskId());
			TrackerItemDto newRequirement = command.getTrackerItem();
			if( risk != null ) {
				final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
				// The field chosen by fieldId must appear in this filtered layout of the risk; if
				// it does not, the risk is left untouched.
				TrackerLayoutDto writableFields = fieldHandler.filterFields(fieldHandler.getItemLayout(risk), risk, 2);

				TrackerLayoutLabelDto riskField = writableFields.getField(command.getFieldId());
				if ( riskField != null ) {
					risk = risk.clone();
					ActionData actionData = new ActionData(request);

					// Update the requirement references in the risk
					int fieldIndex = TrackerLayoutLabelDto.getChoiceFieldIndex(riskField.getId());
					// The choice list index is derived from the field id, and the existing list
					// may be null when the field holds nothing yet.
					List<? extends NamedDto> existingRequirements = risk.getChoiceList(fieldIndex);

					// The new requirement goes first, e.g. existing [R1, R2] becomes [new, R1,
					// R2]; duplicates are not checked.
					List<NamedDto> requirements = new ArrayList<NamedDto>();
					requirements.add(newRequirement);

					if( existingRequirements != null ) {
						requirements.addAll(existingRequirements);
					}

					risk.setChoiceList(fieldIndex, requirements);
					try {
						// Any failure here leaves a requirement that the risk does not reference,
						// so the handler deletes it again.
						trackerItemManager.update(user, risk, actionData);
					} catch (Exception e) {
						GlobalMessages globalMessages = GlobalMessages.getInstance(request);
						globalMessages.warn("tracker.view.layout.document.generate.mitigation.req.warning", e.getLocalizedMessage());

						// Remove the created requirement
						try {
							trackerItemManager.delete(user, newRequirement.getId(), actionData);
						} catch (Exception ex) {
							// A failed delete adds a second warning; either way the form is shown
							// again, with the requirement left in place in that case.
							globalMessages.warn(ex.getMessage());
							return showView(command, model, request);
						}
						return showView(command, model, request);
					}
				}
			}

			// This is reached even when the risk was not found or the field was not in the
			// filtered layout, so the popup closes without the risk being linked.
			if(isPopup) {
				return "/menu/closeInlinePopup.jsp?noReload=true&taskId=" + command.getRiskId();
			}
		}
		return view;
	}
}

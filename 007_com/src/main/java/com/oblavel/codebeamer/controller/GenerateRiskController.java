/*
 * Creates a risk item and links it to a requirement. A GET shows the creation form and warns when
 * another user has the requirement locked. A POST saves the risk through the base controller's
 * postRequest and then puts a reference to it first in a choice field of the requirement, if that
 * field is writable. If updating the requirement fails, the new risk is deleted and the form is
 * shown again with warnings. Popup requests that link a risk close the popup instead of returning
 * the base view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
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

@Controller
public class GenerateRiskController extends BaseAddUpdateTaskController<GenerateRiskCommand> {

    /**
     * GET and POST share this URL, and FORWARD_URLS also uses it as the form's submit target.
     */
    private static final String   CREATE_ISSUE_URL = "/trackers/risk/create.spr";

    /**
     * An initializer block sets where the form submits and which JSP renders it.
     */
    private static ForwardUrls    FORWARD_URLS     = new ForwardUrls() {
    	{
    		submitNewUrl = CREATE_ISSUE_URL;
    		editJSPPage = "/bugs/generateRisk.jsp";
    	};
    };

    @Autowired
    private TrackerItemManager    trackerItemManager;

    public GenerateRiskController() {
    }

    @RequestMapping(value = CREATE_ISSUE_URL, method = RequestMethod.GET)
    public String showView(@ModelAttribute("addUpdateTaskForm") GenerateRiskCommand command, Model model, HttpServletRequest request) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        boolean locked = trackerItemManager.isLockedByAnotherUser(user, command.getRequirementId());
        // A lock only adds a warning and a "locked" model flag; the form is still populated as
        // usual.
        if (locked) {
        	model.addAttribute("locked", Boolean.TRUE);
        	     
        	UserDto locker = trackerItemManager.getLocker(user, command.getRequirementId());

        	GlobalMessages.getInstance(request).warn("tracker.view.layout.document.generate.risk.locked.warning", locker);
        }

        return super.populateRequest(command, request, FORWARD_URLS);
    }

    @RequestMapping(value = CREATE_ISSUE_URL, method = RequestMethod.POST)
    public String updateIssue(@ModelAttribute("addUpdateTaskForm") @Valid GenerateRiskCommand command, BindingResult bindingResult,
                              Model model, HttpServletRequest request, @RequestParam(value="isPopup", defaultValue="false") boolean isPopup, HttpServletResponse response) throws IllegalArgumentException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // The base controller saves the risk itself; only the view name, the left half of its
        // result, is kept.
        String view = super.postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true).getLeft();

        // Linking runs only when a requirement was given and the risk has an id after the save.
        if (command.getRequirementId() != null && (command.getTrackerItem() != null && command.getTrackerItem().getId() != null)) {
        	TrackerItemDto requirement = trackerItemManager.findById(user, command.getRequirementId());
        	TrackerItemDto risk = command.getTrackerItem();
        	
	        if (requirement != null) {
	            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
	            TrackerLayoutDto writableFields = fieldHandler.filterFields(fieldHandler.getItemLayout(requirement), requirement, 2);

	            // Only fields kept by filterFields can take the reference; if fieldId is not among
	            // them, nothing is linked and the base view is returned.
	            TrackerLayoutLabelDto riskField = writableFields.getField(command.getFieldId());
	            if (riskField != null) {
	            	// The choice list is changed on a clone of the loaded requirement, and that
	            	// clone is what gets updated.
	            	requirement = requirement.clone();
	
		            ActionData<TrackerItemDto> actionData = new ActionData<TrackerItemDto>(request);
	            	
	            	// Turns the layout field id into the index that getChoiceList and
	            	// setChoiceList use.
	            	int fieldIndex = TrackerLayoutLabelDto.getChoiceFieldIndex(riskField.getId());
	                List<? extends NamedDto> originalRisks = requirement.getChoiceList(fieldIndex);
	
	                List<NamedDto> risks = new ArrayList<NamedDto>();
	                
	                
	                TrackerItemReferenceWrapperDto referenceWrapper = new TrackerItemReferenceWrapperDto(risk);
	            	// The reference records the requirement as the item that refers to the risk.
	            	referenceWrapper.getReferenceDataDto().setReferrerItemId(requirement.getId());

	            	if (command.isTriggerSuspected()) {
	            		referenceWrapper.getReferenceDataDto().setReverse(true);
	            	}
	                
	                // The new risk goes first, then any references the field already held, so
	                // existing links are kept.
	                risks.add(referenceWrapper);
	
	                if (originalRisks != null) {
	                    risks.addAll(originalRisks);
	                }
	
	                requirement.setChoiceList(fieldIndex, risks);
		            try {
		                trackerItemManager.update(user, requirement, actionData);
		            } catch (Exception e) {
		            	GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		            	
		            	globalMessages.warn("tracker.view.layout.document.generate.risk.warning", e.getLocalizedMessage());
		            	try {
		                    // Deleting the just-saved risk undoes the save when the requirement
		                    // could not be linked. If that delete fails too, its message is added,
		                    // and either way the form is shown again.
		                    trackerItemManager.delete(user, risk.getId(), actionData);
		                } catch (Exception ex) {
		                	globalMessages.warn(ex.getMessage()); 
		                	
		                	return this.showView(command, model, request);
		                }
		            	
		            	return this.showView(command, model, request);
		            }
	            }
	        }

	        // The popup close page gets the requirement id and is told not to reload. It is
	        // reached only inside the linking block, so a popup call without a requirement or
	        // saved risk returns the base view.
	        if (isPopup) {
	            return "/menu/closeInlinePopup.jsp?noReload=true&taskId=" + command.getRequirementId();
	        }
        }

        return view;
    }

}

/*
 * Form controller that looks up users through an ICTIManager, either by phone number or by a
 * filter, and can pass a template user to a user-creation view. Requests carrying createNewUser
 * bypass the form flow. Their template comes from a phoneNumber parameter or from an index into
 * the users list of the session-held command. The command lives in the session under the command
 * name and is reset on each formBackingObject call. Because isFormSubmission returns false, each
 * form request takes the parent's new-form path, where referenceData fills the command's users
 * with fresh search results.
 */
package com.oblavel.codebeamer.cti.controllers;

import com.oblavel.codebeamer.cti.managers.ICTIManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class CTIController extends SimpleFormController {

	private static final Logger logger = Logger.getLogger(CTIController.class);



	private ICTIManager ctiManager;

	private String forwardToCreateNewUser;

	public final static String REQ_PARAM_CREATE_NEW_USER = "createNewUser";
	public final static String REQ_PARAM_FROM_PHONE_NUMBER = "phoneNumber";
	public final static String REQ_PARAM_FROM_TEMPLATE_INDEX = "templateIndex";

	public CTIController() {
		// The parent is told not to manage the session form because formBackingObject stores the
		// command in the session itself.
		setSessionForm(false);
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Only the presence of the parameter matters; its value is ignored.
		if(request.getParameter(REQ_PARAM_CREATE_NEW_USER)!=null) {
			return doCreateNewUser(request, response);
		} else
			return super.handleRequestInternal(request, response);
	}

	private ModelAndView doCreateNewUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String phoneNumber = request.getParameter(REQ_PARAM_FROM_PHONE_NUMBER);

		// A phone number takes precedence over a template index when both are sent.
		if(phoneNumber!=null) {
			logger.debug("Passing template user with phone number:"+phoneNumber);

			UserDto templateUser = new UserDto();
			templateUser.setPhone(phoneNumber);

			return forwardToCreateNewUser(request, templateUser);
		}

		// not called from phone number, then must be called from UI - have template index
		String templateIndex = request.getParameter(REQ_PARAM_FROM_TEMPLATE_INDEX);
		if(templateIndex!=null) {
			// This returns the same session command, and reset keeps its users. The index
			// therefore refers to the list produced by the previous search. A non-numeric index
			// throws NumberFormatException and an out-of-range one throws
			// IndexOutOfBoundsException.
			CTIControllerCommand ctiCommand = (CTIControllerCommand)formBackingObject(request);
			int idx = Integer.parseInt(templateIndex);
			UserDto templateUser = (UserDto)ctiCommand.getUsers().get(idx);
			logger.debug("Passing template user created from LDAP:"+templateUser);

			return forwardToCreateNewUser(request, templateUser);
		}

		// The request has neither a phone number nor a template index.
		throw new CodebeamerRuntimeException("Missing parameters to create template UserDto from!");

	}

	private ModelAndView forwardToCreateNewUser(HttpServletRequest request, UserDto templateUser) {
		// The template travels as a request attribute, so it reaches the create-user controller
		// only through a forward within the same request. The view name comes from the configured
		// forwardToCreateNewUser.
		CreateUserController.setNewUserTemplate(request, templateUser);
		return new ModelAndView(forwardToCreateNewUser);
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {

		CTIControllerCommand ctiCommand = (CTIControllerCommand)request.getSession().getAttribute(getCommandName());
		if (ctiCommand==null) {
			ctiCommand = new CTIControllerCommand();
			request.getSession().setAttribute(getCommandName(), ctiCommand);
		}

		// Clearing doSearch on each request makes phone search the default unless the incoming
		// request sets doSearch again.
		ctiCommand.reset();

		return ctiCommand;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Map referenceData(HttpServletRequest request, Object command,
			Errors errors) throws Exception {

		Map refData = new HashMap();

		CTIControllerCommand ctiCommand = (CTIControllerCommand)command;
		// The list is emptied first, so a manager call that throws leaves an empty list rather
		// than the previous results.
		ctiCommand.setUsers(new LinkedList());

		if (ctiCommand.isSearchByFilter()) {
			@SuppressWarnings("unchecked")
			List users = ctiManager.findUsersMatching(ctiCommand.getFilter());
			ctiCommand.setUsers(users);
		} else {
			@SuppressWarnings("unchecked")
			List users = ctiManager.findUsersByPhoneNumber(ctiCommand.getPhone());
			ctiCommand.setUsers(users);
		}

		// The returned map is always empty; the results reach the view through the command's
		// users.
		return refData;
	}

	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		// Always false, so the parent never runs its submit path for this controller.
		return false;
	}

	public void setCtiManager(ICTIManager ctiManager) {
		this.ctiManager = ctiManager;
	}

	public String getForwardToCreateNewUser() {
		return forwardToCreateNewUser;
	}

	public void setForwardToCreateNewUser(String forwardToCreateNewUser) {
		this.forwardToCreateNewUser = forwardToCreateNewUser;
	}




}

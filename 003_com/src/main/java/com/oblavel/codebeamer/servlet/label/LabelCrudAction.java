/*
 * Administers labels themselves rather than their assignments. populate lists the labels the
 * current user may administer, and edit loads one label by its label_id parameter. delete removes
 * a label by label_id. update either renames a label or, when the new display name matches another
 * existing label, merges the two. The merge needs two round trips through the displayNameToConfirm
 * form field. The first submit stores the new name there and forwards to "confirm". Only a second
 * submit carrying the same name performs the merge.
 */
package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LabelCrudAction extends CrudDispatchAction {
	private static final String LABEL = "label";
	private static final String LABELS = "labels";
	private static final String LABEL_ID = "label_id";
	private static final String ID = "id";
	private static final String DISPLAY_NAME = "displayName";
	private static final String DISPLAY_NAME_TO_CONFIRM = "displayNameToConfirm";
	
	/**
	 * One manager instance is fetched when the class loads and is shared by all requests this
	 * action handles.
	 */
	private static final EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	private static final Logger logger = Logger.getLogger(LabelCrudAction.class);

	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		try {
			// A missing or non-numeric label_id throws here, and the outer catch logs it as a
			// warning, so the request still forwards to "success".
			Integer labelId = new Integer(request.getParameter(LABEL_ID).trim());
			try {
				entityLabelManager.deleteLabel(user, labelId);
			} catch (AccessRightsException ex) {
				// TODO: Log exception
			}
		} catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}
	
	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Any failure, such as a bad label_id, is logged and the page is still shown. Clearing
			// displayNameToConfirm means a later update starts without a pending merge
			// confirmation.
			Integer labelId = new Integer(request.getParameter(LABEL_ID));
			LabelDto label = entityLabelManager.findLabelById(labelId);
			request.setAttribute(LABEL, label);
			((DynaTrimValidatorForm)form).set(DISPLAY_NAME_TO_CONFIRM, null);
		} catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// GET CURRENT USER:
		UserDto user = (UserDto)request.getUserPrincipal();

		Integer labelId = (Integer)((DynaTrimValidatorForm)form).get(ID);
		String labelDisplayName = (String)((DynaTrimValidatorForm)form).get(DISPLAY_NAME);
		// LabelDto derives both the real name and the private or public access from the single
		// display name, and the target label is looked up by that name and access, ignoring case.
		String labelRealName = LabelDto.displayNameToRealName(labelDisplayName);
		boolean isPrivateLabel = LabelDto.displayNameToPrivateAccess(labelDisplayName);
		
		LabelDto label = entityLabelManager.findLabelById(labelId);
		LabelDto targetLabel = entityLabelManager.findLabelByCaseInsensitiveNameAndAccess(user, labelRealName, isPrivateLabel);
		if (label!=null && !labelDisplayName.equalsIgnoreCase(label.getDisplayName()) && targetLabel!=null) {
			String labelNameToConfirm = (String)((DynaTrimValidatorForm)form).get(DISPLAY_NAME_TO_CONFIRM);
			// On the first submit the confirm field is blank, so the name is stored and the user
			// is asked to confirm. If the confirm step is resubmitted with a different name, the
			// check fails again and a fresh confirmation starts.
			if (StringUtils.isBlank(labelNameToConfirm) || !labelDisplayName.equals(labelNameToConfirm)) {
				request.setAttribute(LABEL, label);
				((DynaTrimValidatorForm)form).set(DISPLAY_NAME_TO_CONFIRM, labelDisplayName);
				return mapping.findForward("confirm");
			}
			log.info("Merging label #" + labelId + " to label \"" + targetLabel.getName() + "\"...");
			try {
				// The found label is passed first as the merge target, and the edited label id is
				// passed second.
				entityLabelManager.mergeEntityLabels(user, targetLabel.getId(), labelId);
			} catch (AccessRightsException ex) {
				// TODO: Log exception
			}
		}
		else if (label==null) {
			log.warn("Couldn't find label #" + labelId);
		}
		else {
			// Without a name clash the label is renamed in place. A failed access check leaves it
			// unchanged, but the request still forwards to "success".
			label.setDisplayName(labelDisplayName);
			try {
				entityLabelManager.updateLabel(user, label);
			} catch (AccessRightsException ex) {
				// TODO: Log exception
			}
		}
		
		return mapping.findForward("success");
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// GET CURRENT USER:
		UserDto user = (UserDto)request.getUserPrincipal();
		List labels = entityLabelManager.findAllAdministrateableLabels(user);
		logger.info("Populating " + labels.size() + " label(s) for administration...");
		request.setAttribute(LABELS, labels);
		return mapping.findForward("success");
	}
}

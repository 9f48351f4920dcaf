/*
 * Struts dispatch action that lists, edits, renames, merges and deletes labels. Populate gathers
 * the administrable labels that are not hidden; edit loads one label and clears any pending merge
 * confirmation; update either renames a label or, after a two-step confirmation kept in the form,
 * merges it into an existing one; delete removes a label. Each path that changes a label first
 * calls validate, which checks permission for public labels only and stores any errors in the
 * request. An AccessRightsException from the manager is caught without a message, and the request
 * still forwards to success.
 */
package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The action which administers labels.
 */
public class LabelCrudAction extends CrudDispatchAction {

	private static final String LABEL = "label";

	private static final String LABELS = "labels";

	private static final String LABEL_ID = "label_id";

	private static final String ID = "id";

	private static final String DISPLAY_NAME = "displayName";

	private static final String DISPLAY_NAME_TO_CONFIRM = "displayNameToConfirm";

	private static final EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	private static final Logger logger = Logger.getLogger(LabelCrudAction.class);

	/**
	 * Not supported.
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Deletes a label.
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		try {
			// A missing or non-numeric label_id throws here; the outer Throwable catch logs it as
			// a warning and the request still ends at success.
			Integer labelId = Integer.valueOf(request.getParameter(LABEL_ID).trim());

			LabelDto label = entityLabelManager.findLabelById(labelId);
			// If findLabelById yields null, validate throws on label.isPrivateLabel(), which the
			// outer catch also logs before forwarding to success.
			if (!validate(label, user, request)) {
				return mapping.findForward("failure");
			}

			try {
				entityLabelManager.deleteLabel(user, labelId);
			} catch (AccessRightsException e) {
				// ignored
			}
		}
		catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}

	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		try {
			Integer labelId = Integer.valueOf(request.getParameter(LABEL_ID));
			LabelDto label = entityLabelManager.findLabelById(labelId);
			if (!validate(label, user, request)) {
				return mapping.findForward("failure");
			}

			// Clearing the confirmation field means a later update whose name matches another
			// label must pass the confirm screen again.
			request.setAttribute(LABEL, label);
			((DynaTrimValidatorForm)form).set(DISPLAY_NAME_TO_CONFIRM, null);
		}
		catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}

	/**
	 * Updates a label.
	 */
	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		Integer labelId = (Integer)((DynaTrimValidatorForm)form).get(ID);
		String labelDisplayName = (String)((DynaTrimValidatorForm)form).get(DISPLAY_NAME);
		LabelDto label = entityLabelManager.findLabelById(labelId);

		if (label != null) {
			// validate administer label permission
			if (!validate(label, user, request)) {
				return mapping.findForward("failure");
			}

			// is this a merge attempt?
			LabelDto parsed = LabelDto.parseLabelDisplayName(labelDisplayName);
			// The entered display name is parsed into a name and a private flag, and a matching
			// label is searched case-insensitively among labels of the same access.
			LabelDto targetLabel = entityLabelManager.findLabelByCaseInsensitiveNameAndAccess(user,
					parsed.getName(),
					parsed.isPrivateLabel());

			// Renaming "Bug" to "bug" is a plain rename even though the search finds the label
			// itself, because the names are equal ignoring case; renaming it to "Defect" while
			// "defect" exists takes the merge path.
			if (!labelDisplayName.equalsIgnoreCase(label.getDisplayName()) && targetLabel != null) {

				// is this non-confirmed merge attempt?
				String labelNameToConfirm = (String)((DynaTrimValidatorForm)form).get(DISPLAY_NAME_TO_CONFIRM);
				// On the first submit the confirmation field is blank, so the entered name is
				// stored and the confirm view is shown; submitting that same name again passes
				// this check, while a different name shows the confirm view again for the new
				// name.
				if (StringUtils.isBlank(labelNameToConfirm) || !labelDisplayName.equals(labelNameToConfirm)) {
					// show confirmation screen
					request.setAttribute(LABEL, label);
					((DynaTrimValidatorForm)form).set(DISPLAY_NAME_TO_CONFIRM, labelDisplayName);
					return mapping.findForward("confirm");
				}

				// we have an appropriately confirmed merge - do it!
				try {
					// The found label's id is passed first and the edited label's id second.
					entityLabelManager.mergeEntityLabels(user, targetLabel.getId(), labelId);
				} catch (AccessRightsException e) {
					// ignored
				}
			}
			else { // not a merge attempt
				// The loaded label object is changed in place and then handed to updateLabel.
				label.setDisplayName(labelDisplayName);
				try {
					entityLabelManager.updateLabel(user, label);
				} catch (AccessRightsException e) {
					// ignored
				}
			}
		}
		return mapping.findForward("success");
	}

	private boolean validate(LabelDto label, UserDto user, HttpServletRequest request) {
		ActionMessages errors = new ActionMessages();
		// additional validation that administer label requires label_public_admin permission for public labels
		if (!label.isPrivateLabel()) {
			// Private labels skip this check entirely, so validate always returns true for them.
			if (!EntityCache.getInstance(user).hasPermission(UserPermission.label_public_admin)) {
				errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("tag.admin.permission.denied", user.getName()));
			}
		}
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			return false;
		}
		return true;
	}
	/**
	 * Retrieves the administrable, non-hidden labels.
	 */
	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();

 		// Hidden labels are dropped below so that only visible labels reach the administration
 		// page.
 		List<LabelDto> foundLabels = entityLabelManager.findAllAdministrateableLabels(user);
 		List<LabelDto> labels = new ArrayList<LabelDto>(foundLabels.size());
 		for (LabelDto label : foundLabels) {
			if (!label.isHidden()) {
				labels.add(label);
			}
		}

		logger.info("Populating " + labels.size() + " label(s) for administration...");
		request.setAttribute(LABELS, labels);

		return mapping.findForward("success");
	}

}

/*
 * Struts dispatch actions for label administration. populate lists the non-hidden labels the user
 * may administer, edit loads one label by its label_id parameter for the form, delete removes one
 * by label_id, and update renames a label. Renaming to a name that another label already uses
 * needs two submits. The first stores the name in displayNameToConfirm and forwards to "confirm",
 * and a second submit of the same name merges the two labels.
 */
package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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

/**
 * Action handlers for managing labels.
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

	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		try {
			// A missing or non-numeric label_id throws here; the outer catch logs it and the
			// success forward is still returned. Access-rights failures are dropped silently.
			Integer labelId = Integer.valueOf(request.getParameter(LABEL_ID).trim());
			try {
				entityLabelManager.deleteLabel(user, labelId);
			} catch (AccessRightsException ex) {
				// ignore
			}
		} catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}

	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Any failure is logged and "success" is still returned, possibly without the label
			// attribute set.
			Integer labelId = Integer.valueOf(request.getParameter(LABEL_ID));
			LabelDto label = entityLabelManager.findLabelById(labelId);
			// Clearing displayNameToConfirm next makes each fresh edit start with no pending merge
			// confirmation.
			request.setAttribute(LABEL, label);
			((DynaTrimValidatorForm) form).set(DISPLAY_NAME_TO_CONFIRM, null);
		} catch (Throwable ex) {
			logger.warn(ex.toString(), ex);
		}
		return mapping.findForward("success");
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Integer labelId = (Integer) ((DynaTrimValidatorForm) form).get(ID);
		String labelDisplayName = (String) ((DynaTrimValidatorForm) form).get(DISPLAY_NAME);
		LabelDto parsed = LabelDto.parseLabelDisplayName(labelDisplayName);
		// The target is looked up case-insensitively under the name and private flag parsed from
		// the new display name.
		LabelDto label = entityLabelManager.findLabelById(labelId);
		LabelDto targetLabel = entityLabelManager.findLabelByCaseInsensitiveNameAndAccess(user, parsed.getName(), parsed.getPrivateLabel());
		// A case-only change such as "Foo" to "foo" compares equal here, so it takes the plain
		// rename branch even though the lookup finds the label itself.
		if (!labelDisplayName.equalsIgnoreCase(label.getDisplayName()) && targetLabel != null) {
			String labelNameToConfirm = (String) ((DynaTrimValidatorForm) form).get(DISPLAY_NAME_TO_CONFIRM);
			// Merging happens only when the submitted name exactly matches the one stored on the
			// previous confirm round; a blank or different value asks again.
			if (StringUtils.isBlank(labelNameToConfirm) || !labelDisplayName.equals(labelNameToConfirm)) {
				request.setAttribute(LABEL, label);
				((DynaTrimValidatorForm) form).set(DISPLAY_NAME_TO_CONFIRM, labelDisplayName);
				return mapping.findForward("confirm");
			} else {
				try {
					// The existing label's id is passed before the edited label's id.
					entityLabelManager.mergeEntityLabels(user, targetLabel.getId(), labelId);
				} catch (AccessRightsException ex) {
					// ignore
				}
			}
		} else {
			// Without a name clash, the new display name is saved on the existing label; access
			// failures are ignored and success is returned.
			label.setDisplayName(labelDisplayName);
			try {
				entityLabelManager.updateLabel(user, label);
			} catch (AccessRightsException ex) {
				// ignore
			}
		}
		return mapping.findForward("success");
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		List<LabelDto> foundLabels = entityLabelManager.findAllAdministrateableLabels(user);
		List<LabelDto> labels = new ArrayList<LabelDto>(foundLabels.size());
		for (LabelDto label : foundLabels) {
			// Hidden labels are never offered for administration.
			if (!label.isHidden()) {
				labels.add(label);
			}
		}
		logger.info("Populating " + labels.size() + " label(s) for administration...");
		request.setAttribute(LABELS, labels);
		return mapping.findForward("success");
	}
}

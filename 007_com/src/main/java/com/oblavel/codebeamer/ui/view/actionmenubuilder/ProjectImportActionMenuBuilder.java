/*
 * Builds a project's import menu, and only for a project with a non-null id; otherwise the map
 * stays empty. The first entry starts a client-side file import with the project id and the
 * JavaScript-escaped name. The second imports baseline sets, and it is always listed but disabled
 * when its license is off.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import actions builder
 */
public class ProjectImportActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {
	/** Indicates that the ActionItem should trigger a ReqIF import for a Project */
	public static final String IMPORT_REQIF = "importReqIF";

	/**
	 * Read only to decide whether the baseline-set import is enabled.
	 */
	@Autowired
	protected LicenseCode licenseCode;

	@Override
	protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ProjectDto project) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		// A null project or a project without an id yields an empty menu.
		if (project != null && project.getId() != null) {
			//Import as ReqIF
		    StringBuilder importReqIF = new StringBuilder(128)
		    									.append("return startFileImport({ id : ")
		    									.append(project.getId())
		    									.append(", name : '")
		    									.append(StringEscapeUtils.escapeJavaScript(project.getName()))
		    									.append("' }, importReqIF);");

		    ActionItem action = new ActionItem("project.reqIF.import.label", "#");
			action.setToolTip("project.reqIF.import.tooltip");
			action.setOnClick(importReqIF.toString());
			actions.put(IMPORT_REQIF, action);

			// Without the license the item still appears. It carries a missing-license tooltip and
			// the disabled flag instead of being left out.
			final boolean doorsBridgeEnabled = licenseCode.isEnabled("doorsBridge");
			// The URL is null, so the item acts only through its onClick handler, which receives
			// the raw project id.
			action = new ActionItem("doors.bridge.folder.import.label", null);
			action.setIcon(request.getContextPath() + "/images/doors/icon_ibm_doors_12x12.png");
			action.setToolTip(doorsBridgeEnabled ? "doors.bridge.folder.import.tooltip" : "remote.missing.license");
			action.setOnClick("return importDoorsBaselineSets(" + project.getId() + ")");
			action.setDisabled(!doorsBridgeEnabled);
			actions.put("importDoorsBaselineSets", action);
		}
		return actions;
	}

}

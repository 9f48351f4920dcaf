package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Export actions builder
 */
public class ProjectExportActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {
	/** Indicates that the ActionItem should trigger a template export for a Project */
	public static final String EXPORT_TEMPLATE = "exportAsTemplate";
	/** Indicates that the ActionItem should trigger a ReqIF export for a Project */
	public static final String EXPORT_REQIF = "exportAsReqIF";

	/**
	 * Create Project level actions for the exports
	 */
	@Override
	protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ProjectDto project) throws Exception {
		// Sized for the two entries added below.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		// A missing or unsaved project gives an empty menu and no export entries.
		if (project != null && project.getId() != null) {
			//Export as template
		    StringBuilder exportAsTemplate = new StringBuilder(128)
		    									.append("return showTemplateExport({ id : ")
		    									.append(project.getId())
		    									.append(", name : '")
		    									.append(StringEscapeUtils.escapeJavaScript(project.getName()))
		    									.append("' }, exportAsTemplate);");

			ActionItem action = new ActionItem("project.template.export.label", "#");
			action.setToolTip("project.template.export.tooltip");
			action.setOnClick(exportAsTemplate.toString());
			actions.put(EXPORT_TEMPLATE, action);

			//Export as ReqIF
			action = new ActionItem("project.reqIF.export.label", "#");
			// The ReqIF entry does nothing on click; id and CSS class are both set to
			// EXPORT_REQIF, which is how it can be found in the page.
			action.setId(EXPORT_REQIF);
			action.setToolTip("project.reqIF.export.tooltip");
			action.setOnClick("return false;");
			action.setCssClass(EXPORT_REQIF);
			actions.put(EXPORT_REQIF, action);

		}
		return actions;
	}

}

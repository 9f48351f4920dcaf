/*
 * Builds the context menu of one report in a list: edit, run, export and delete items, with edit
 * and delete only when the user may edit that report version. doBuild accepts either an
 * ArtifactRevision or a bare ArtifactDto and turns both into a revision, whose getUrlLink builds
 * every link. Any other subject yields an empty menu. artifactManager, set through its setter,
 * performs the editability check.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class ReportsListContextActionMenuBuilder extends AbstractActionMenuBuilder<Object> {

	private ArtifactManager artifactManager;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		ArtifactDto report = null;
		ArtifactRevision<? extends ArtifactDto> revision = null;

		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (subject instanceof ArtifactRevision) {
			revision = (ArtifactRevision<ArtifactDto>) subject;
			report = revision.getDto();
		} else if (subject instanceof ArtifactDto) {
			report = (ArtifactDto) subject;
			// A bare DTO is wrapped as a revision of its own current version, so links and the
			// editability check go through the same path as an explicit revision.
			revision = new ArtifactRevision<ArtifactDto>(report, report.getVersion(), null);
		} else {
			return actions;
		}

		String contextPath = request.getContextPath();

		boolean editable = artifactManager.isArtifactVersionEditable(user, revision);

		if (editable) {
			ActionItem editAction = new ActionItem("report.edit.title", revision.getUrlLink(contextPath, "/proj/report/edit.do?doc_id="));
			editAction.setToolTip("report.edit.tooltip");
			editAction.setIcon("/images/Editor.gif");

			actions.put("customize", editAction);
		}

		ActionItem runAction = new ActionItem("report.run.label", revision.getUrlLink(contextPath, "/report/"));
		runAction.setToolTip("report.run.tooltip");
		runAction.setIcon(report.getIconUrl());

		actions.put("run", runAction);

		ActionItem export = new ActionItem("report.export.label", revision.getUrlLink(contextPath, "/proj/report/export.do?doc_id="));
		export.setToolTip("report.export.tooltip");
		export.setIcon("/images/external_link.png");

		actions.put("export", export);

		// Delete also requires the report itself to be deletable, on top of the editable version.
		if (editable && report.isDeletable()) {
			ActionItem action = new ActionItem("action.delete.label", "#");

			// The name is placed inside a single-quoted JavaScript string in a click handler, so
			// it is HTML-escaped first and then JavaScript-escaped. For example, id 42, name Q&A
			// and not a directory give deleteOneArtifact('42', 'Q&amp;A', false); return false;.
			String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(report.getName()));
			String onClick = "deleteOneArtifact('" + report.getId() + "', '" + itemName +"', " + report.isDirectory() + "); return false;";

			action.setOnClick(onClick);
			action.setIcon("/images/trashbin.png");

			actions.put("delete", action);
		}

		return actions;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}

/*
 * Builds the context menu for one report row. It accepts either an artifact revision or a plain
 * artifact, and any other subject yields an empty map. The "run" and "export" actions always
 * appear. "customize" and "delete" depend on artifactManager's editability check for the user. The
 * links come from the revision's getUrlLink with the context path and a path prefix. The setter
 * must supply artifactManager before doBuild runs.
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

/**
 * Builder for the Reports List Context Menu shown on the Reports List Page.
 */
public class ReportsListContextActionMenuBuilder extends AbstractActionMenuBuilder<Object> {

	private ArtifactManager artifactManager;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		ArtifactDto report = null;
		ArtifactRevision<? extends ArtifactDto> revision = null;
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (subject instanceof ArtifactRevision<?>) {
			revision = (ArtifactRevision<? extends ArtifactDto>) subject;
			report = revision.getDto();
		} else if (subject instanceof ArtifactDto) {
			report = (ArtifactDto) subject;
			// A plain artifact is wrapped in a revision at its own version, so the editability
			// check and link building below work the same way for both kinds of subject.
			revision = new ArtifactRevision<ArtifactDto>(report, report.getVersion(), null);
		} else {
			// A null subject also lands here, because instanceof is false for null.
			return actions;
		}

		final String contextPath = request.getContextPath();
		// Computed once and reused for both the edit and the delete decisions.
		final boolean editable = artifactManager.isArtifactVersionEditable(user, revision);

		if (editable) {
			ActionItem editAction = new ActionItem("report.edit.title", revision.getUrlLink(contextPath, "/proj/report/edit.do?doc_id="));
			editAction.setToolTip("report.edit.tooltip");
			editAction.setIcon("/images/newskin/action/edit-s.png");
			actions.put("customize", editAction);
		}

		ActionItem runAction = new ActionItem("report.run.label", revision.getUrlLink(contextPath, "/report/"));
		runAction.setToolTip("report.run.tooltip");
		runAction.setIconBgColor("black");
		actions.put("run", runAction);

		ActionItem export = new ActionItem("report.export.label", revision.getUrlLink(contextPath, "/proj/report/export.do?doc_id="));
		export.setToolTip("report.export.tooltip");
		export.setIconBgColor("black");
		actions.put("export", export);

		// Delete requires both editability for this user and the artifact's own deletable flag.
		if (editable && report.isDeletable()) {
			ActionItem action = new ActionItem("action.delete.label", "#");
			// The name ends up inside a single-quoted JavaScript string within an HTML attribute,
			// so it is escaped for both. For example, a<b's becomes a&lt;b\'s. The trailing
			// "return false" keeps the "#" link from being followed.
			String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(report.getName()));
			action.setOnClick("deleteOneArtifact('" + report.getId() + "', '" + itemName + "', " + report.isDirectory() + "); return false;");
			action.setIcon("/images/newskin/action/delete-s.png");
			actions.put("delete", action);
		}

		return actions;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}

/*
 * Builds the context menu for one report in the reports list, as an ordered map from action key to
 * ActionItem. For any non-null report it adds "run", "delete" and "export". It adds "customize"
 * only when the report is writable. The delete item comes from the shared ArtifactActions helper.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates and returns a Map with all available context actions on the list of Reports
 */
public class ReportsListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	@SuppressWarnings("rawtypes")
	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// A null subject casts to null without error. Any other type throws ClassCastException.
		ArtifactDto item =  (ArtifactDto) subject;

		Map actions = new LinkedHashMap();

		if (item!= null) {
		    String contextPath = request.getContextPath();

	        String reportLink = contextPath + "/proj/report/execute.do?doc_id=" + item.getId();
	        ActionItem runAction = new ActionItem("Run", reportLink);
	        runAction.setToolTip("Execute Report");
	        actions.put("run", runAction);

	        // For a read-only report the menu is "run", "delete", "export" in that order.
	        if (item.isWritable()) {
	            String editLink = contextPath + "/proj/report/edit.do?doc_id=" + item.getId();
                ActionItem editAction = new ActionItem("Customize", editLink);
                editAction.setToolTip("Edit Report");
                actions.put("customize", editAction);
            }

	        // The delete entry is built by the same helper the artifact list uses, so it behaves
	        // the same way there.
	        actions.put("delete", ArtifactListContextActionMenuBuilder.ArtifactActions.createDeleteDocumentAction(item));
            actions.put("export", new ActionItem("Export", contextPath + "/proj/report/export.do?doc_id=" + item.getId()));
        }

		return actions;
	}

}

/*
 * Builds the context menu for one branch in a list. The menu holds a single delete entry when the
 * user has branch_admin permission on the branch's project, the branch is writable and the branch
 * is not deleted. In every other case the returned map is empty.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
public class BranchListContextActionMenuBuilder extends ArtifactListContextActionMenuBuilder {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		BranchDto branch = (BranchDto)subject;

		Map<String, ActionItem> result = new HashMap<String, ActionItem>();

		// Permission is checked against the branch's project through the per-user entity cache.
		final boolean isBranchAdmin = EntityCache.getInstance(user).hasPermission(branch.getProject(), ProjectPermission.branch_admin);
		final boolean branchWritable = branch.isWritable();

		// "Delete Branch"
		if (isBranchAdmin && branchWritable && !branch.isDeleted()) {
			if (isBranchAdmin && branchWritable) {
				final ActionItem action = new ActionItem("action.delete.label", "#");
				// The name is escaped for HTML first and then for JavaScript, because it ends up
				// inside a single-quoted script string that itself sits in an onclick attribute.
				final String itemName = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(branch.getName()));
				// The trailing "return false" stops the "#" link from navigating after the delete
				// script runs.
				action.setOnClick("deleteOneArtifact('"+branch.getId()+"', '"+itemName+"', false); return false;");
				action.setIcon(artifactIconProvider.getDeleteIconName());
				action.setToolTip("button.delete");
				action.setCssClass("delete");
				result.put("delete", action);
			}
		}

		return result;
	}

}

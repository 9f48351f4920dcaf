/*
 * Builds the context menu for one SCM directory entry, using ArtifactActions from the artifact
 * list builder as the map. Every entry needs the "scm_view" role. Directories get "openDirectory"
 * and "permissions", files get "download", and both get "viewLog".
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates and returns a Map with all available context actions on the list of SCM files
 */
public class ScmFileListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		ScmDirEntry scmDirEntry =  (ScmDirEntry) subject;
		// ArtifactActions is created with the request and returned as the map, including when the
		// subject is null.
		ArtifactListContextActionMenuBuilder.ArtifactActions actions = new ArtifactListContextActionMenuBuilder.ArtifactActions(request);
		if (subject == null) {
			return actions;
		}
		
		if (isUserInRole(request, user, "scm_view")) {
			// The request must be a ProjectRequestWrapper, or this cast throws ClassCastException.
			ProjectDto project = ((ProjectRequestWrapper) request).getCurrentProject();
			// The path is encoded once and the same value is used in every link below.
			String encodedRelativePath = URLCoder.encode(scmDirEntry.getRelativePath());
	
			boolean isDir = scmDirEntry.isDirectory();
			if (isDir) {
				actions.put("openDirectory", 
						new ActionItem(
								"Open Directory",
								request.getContextPath() + "/proj/sources/sccBrowse.do?proj_id=" + project.getId()
										+ "&dirname=" + encodedRelativePath));
	
	
				actions.put("permissions",
						new ActionItem(
								"Permissions",
								request.getContextPath() + "/proj/sources/sccPermissions.do?proj_id=" + project.getId()
										+ "&basedir=" + encodedRelativePath));
			} else {
	
				// This url uses the "&amp;" entity between parameters, while the other links use a
				// bare "&". The entry date must be non-null, since toString is called on it.
				actions.put("download",
						new ActionItem(
								"Download",
								request.getContextPath() + "/scmShowFileRevision?proj_id=" + project.getId()
								+ "&amp;filename=" + encodedRelativePath
								+ "&amp;revision=" + scmDirEntry.getRevision()
								+ "&amp;date=" + URLCoder.encode(scmDirEntry.getDate().toString())));
			}
	
			// isDir is appended as "true" or "false", so the log page can tell directories from
			// files.
			actions.put("viewLog",
					new ActionItem(
							"View Log",
							request.getContextPath() + "/proj/sources/sccFileLog.do?proj_id=" + project.getId()
									+ "&filename=" + encodedRelativePath
									+ "&isDir=" + isDir));
		}
		return actions;
	}

}

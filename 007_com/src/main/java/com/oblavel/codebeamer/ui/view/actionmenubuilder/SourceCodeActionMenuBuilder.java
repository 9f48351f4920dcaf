/*
 * Builds a source code menu for a project, offering commit, repository and file browsing entries
 * for the repository named by the request parameter repositoryId. Entries appear only when that
 * parameter resolves to a repository and the user has scm_view permission on the project;
 * otherwise the map is empty.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class SourceCodeActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ProjectDto subject) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<>();
		if (subject == null) {
			return actions;
		}
		// A non-numeric value makes Integer.valueOf throw NumberFormatException, which propagates
		// out of doBuild.
		final String repositoryId = request.getParameter("repositoryId");

		ScmRepositoryDto repo = null;
		if (repositoryId != null) {
			final Integer rid = Integer.valueOf(repositoryId);
			// An absent parameter keeps repo null, which suppresses all three entries even with
			// view permission.
			repo = scmRepositoryManager.findById(rid);
		}
		
		// only project members who have view right are allowed to see actions
		if (EntityCache.getInstance(user).hasPermission(subject, ProjectPermission.scm_view)) {
			final String contextPath = request.getContextPath();

			if (repo != null) {
				// Each link is the repository's relative link prefixed with the servlet context
				// path.
				actions.put("browseCommits", new ActionItem("scm.commits.label", contextPath + repo.getChangeSetsUrlLink()));
				actions.put("browseRepository", new ActionItem("scm.repository.label", contextPath + repo.getUrlLink()));
			}

			if (repo != null) {
				actions.put("listFiles", new ActionItem("scm.browse.files.label", contextPath + repo.getFilesUrlLink()));
			}
		}

		return actions;
	}
}

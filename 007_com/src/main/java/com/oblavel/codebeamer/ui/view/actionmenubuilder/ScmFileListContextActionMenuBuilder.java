/*
 * Builds the context menu for a file or directory entry in a source repository listing. It starts
 * from the ArtifactListContextActionMenuBuilder.ArtifactActions map made from the request, and it
 * needs the repository DTO stored under the PROJECT_AWARE_DTO request attribute. With browse
 * permission it adds open or download, view log, and, for directories, a permissions link for
 * repository admins. buildOpenUrl is public static; it makes the entry's open link from the branch
 * or tag, the file date and the current query string.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.servlet.FilteredQueryStringBuilder;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contextual action builder for the ScmFile object.
 *
 */
public class ScmFileListContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmDirEntry> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmDirEntry subject) throws Exception {
		ArtifactListContextActionMenuBuilder.ArtifactActions actions = new ArtifactListContextActionMenuBuilder.ArtifactActions(request);

		// With no entry, the map is returned with whatever the ArtifactActions constructor put
		// into it.
		if (subject == null) {
			return actions;
		}

		ScmRepositoryDto repository = (ScmRepositoryDto) request.getAttribute("PROJECT_AWARE_DTO");

		if (scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[] {ScmRepositoryPermission.scm_repository_browse})) {
			String encodedRelativePath = URLCoder.encode(subject.getRelativePath());
			boolean isDir = subject.isDirectory();

			//Default Branch
			String path = request.getParameter("path");
			String branchOrTag = null;
			if (path != null) {
				// The branch is the first segment of the path parameter: "main/src/App.java" gives
				// "main", and "main" with no slash gives "main" too.
				branchOrTag = StringUtils.substringBefore(path, "/");
			}
			// substringBefore returns null only for a null input, so the default branch is looked
			// up only when there is no path parameter.
			if (branchOrTag == null) {
				branchOrTag = scmRepositoryManager.findDefaultBranchName(repository.getId());
			}

			// Open file/directory
			String openUrl = buildOpenUrl(request, subject, repository.getId(), branchOrTag);

			if (isDir) {
				actions.put("openDirectory", new ActionItem("sourceFile.directory.open.label", openUrl));
				// The permissions link needs admin rights and a repository whose access controller
				// supports directory permissions.
				if (scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin}) &&
						isSupportsDirectoryBasedPermissions(repository)) {
					String url = request.getContextPath() + "/proj/scm/repository/directoryPermissions.spr?repositoryId=" + repository.getId() + "&basedir=" + encodedRelativePath;
					actions.put("permissions", new ActionItem("scm.repository.permissions.label", url).setToolTip("scm.repository.permissions.directories.action.tooltip"));
				}
			} else {
				// Download reuses the open URL with a forceDownload flag appended.
				actions.put("download", new ActionItem("sourceFile.download.label", openUrl + "&forceDownload"));
			}

			// View Log
			String viewLogUrl = request.getContextPath() + ScmDirEntry.getHistoryUrlLink(subject, repository.getId(), branchOrTag);
			actions.put("viewLog", new ActionItem("sourceFile.history.label", viewLogUrl));
		}

		return actions;
	}

	/**
	 * If branchOrTag is empty, the request's branchOrTag parameter is used, when present.
	 */
	public static String buildOpenUrl(HttpServletRequest request, ScmDirEntry subject, Integer repositoryId, String branchOrTag) {
		String contextPath = request.getContextPath();
		boolean isDir = subject.isDirectory();

		if (StringUtils.isEmpty(branchOrTag) && StringUtils.isNotEmpty(request.getParameter("branchOrTag"))) {
			branchOrTag = request.getParameter("branchOrTag");
		}

		String url = subject.getOpenUrlLink(branchOrTag, repositoryId);
		if (!isDir) {
			url = subject.getOpenUrlLink(branchOrTag, repositoryId);
			// Only files get a date; it is URL-encoded from the date's toString form.
			if (subject.getDate() != null) {
				// "&amp;" is the HTML-escaped separator, so the URL is meant for HTML output.
				url += "&amp;date=" + URLCoder.encode(subject.getDate().toString());
			}
		}

		// The current query string is carried over, minus the skipped parameter names, encoded for
		// an href.
		String originatingParams = new FilteredQueryStringBuilder(request)
				.setSkip("isDir","repositoryId", "path", "orgDitchnetTabPaneId", "dirname", "branchOrTag", "page")
				.setEncode(true)
				.setHref(true)
				.getFilteredQueryString();
		if (StringUtils.isNotEmpty(originatingParams)) {
			url += "&amp;" + originatingParams;
		}

		// The context path goes on last, in front of the link that the entry built.
		return contextPath + url;
	}

	/**
	 * The repository counts as supporting directory permissions when the manager returns a
	 * non-null access controller for it.
	 */
	private boolean isSupportsDirectoryBasedPermissions(ScmRepositoryDto repository) {
		return scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repository) != null;
	}
}

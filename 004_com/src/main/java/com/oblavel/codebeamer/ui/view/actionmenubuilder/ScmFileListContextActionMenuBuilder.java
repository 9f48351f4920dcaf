/*
 * Builds the context menu of one entry in an SCM file listing: open or download, directory
 * permissions, and history. doBuild reads the repository from the PROJECT_AWARE_DTO request
 * attribute and takes the branch or tag from the path parameter. When the user may browse the
 * repository, it adds items whose links come from buildOpenUrl and ScmDirEntry. buildOpenUrl is
 * public and static, so it can be called without a builder instance.
 * isSupportsDirectoryBasedPermissions asks the manager whether the repository has an access
 * controller with directory permissions.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.servlet.FilteredQueryStringBuilder;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ScmFileListContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmDirEntry> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmDirEntry subject) throws Exception {
		ArtifactListContextActionMenuBuilder.ArtifactActions actions = new ArtifactListContextActionMenuBuilder.ArtifactActions(request);

		// A null entry yields the empty action map without looking at the repository.
		if (subject == null) {
			return actions;
		}

		ScmRepositoryDto repository = (ScmRepositoryDto) request.getAttribute("PROJECT_AWARE_DTO");

		if (this.scmRepositoryManager.hasUserPermission(user, repository, new String[] {"scm_repository_browse"})) {
			String encodedRelativePath = URLCoder.encode(subject.getRelativePath());
			boolean isDir = subject.isDirectory();
			String path = request.getParameter("path");
			// The first path segment names the branch or tag: path master/src/App.java gives
			// master, and a path with no slash is used whole. Only a missing path parameter gives
			// null.
			String branchOrTag = StringUtils.substringBefore(path, "/");
			if(branchOrTag == null){ // no path given, fall back to the default branch
				branchOrTag = scmRepositoryManager.findDefaultBranchName(repository.getId());
			}

			String openUrl = buildOpenUrl(request, subject, repository.getId(), branchOrTag);

			if (isDir) {
				actions.put("openDirectory", new ActionItem("sourceFile.directory.open.label", openUrl));

				// Directory permissions need both the admin permission and repository support. The
				// base directory in the URL is the entry's URL-encoded relative path.
				if (this.scmRepositoryManager.hasUserPermission(user, repository, new String[] {"scm_repository_admin"}) && isSupportsDirectoryBasedPermissions(repository)) {
					String url = request.getContextPath() + "/proj/scm/repository/directoryPermissions.spr?repositoryId=" + repository.getId() + "&basedir=" + encodedRelativePath;
					actions.put("permissions",
							new ActionItem("scm.repository.permissions.label", url)
									.setToolTip("scm.repository.permissions.directories.action.tooltip"));
				}
			} else {
				actions.put("download", new ActionItem("sourceFile.download.label", openUrl));
			}

			String viewLogUrl = request.getContextPath() + ScmDirEntry.getHistoryUrlLink(subject, repository.getId(), branchOrTag);
			actions.put("viewLog", new ActionItem("sourceFile.history.label", viewLogUrl));
		}

		return actions;
	}

	public static String buildOpenUrl(HttpServletRequest request, ScmDirEntry subject, Integer repositoryId, String branchOrTag) {
		String contextPath = request.getContextPath();
		boolean isDir = subject.isDirectory();

		String url = subject.getOpenUrlLink(branchOrTag, repositoryId);

		if (!isDir) {
			url = subject.getOpenUrlLink(branchOrTag, repositoryId);

			// Only files get a date parameter; directories keep the bare open link.
			if (subject.getDate() != null) {
				// Separators are &amp; because the result is used as an HTML href.
				url += "&amp;date=" + URLCoder.encode(subject.getDate().toString());
			}
		}

		// The current request's query string is carried into the link, minus the listed
		// parameters, and is encoded for use in an href. An empty result adds nothing.
		String originatingParams = new FilteredQueryStringBuilder(request)
														.setSkip("isDir", "repositoryId", "path", "orgDitchnetTabPaneId", "dirname", "branchOrTag")
														.setEncode(true)
														.setHref(true)
														.getFilteredQueryString();
		if (StringUtils.isNotEmpty(originatingParams)) {
			url += "&amp;" + originatingParams;
		}

		return contextPath + url;
	}

	private boolean isSupportsDirectoryBasedPermissions(ScmRepositoryDto repository) {
		return this.scmRepositoryManager.getAccessControllerWithDirectoryPermissions(repository) != null;
	}

}

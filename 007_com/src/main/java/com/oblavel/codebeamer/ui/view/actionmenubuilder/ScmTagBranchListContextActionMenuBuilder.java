/*
 * Builds the context menu for a branch or tag of an SCM repository, reading the repository from
 * the request attribute "repository" rather than from the subject. doBuild returns an immutable
 * empty map unless the repository's project is enabled, open and not deleted, a user is given, and
 * that user is repository administrator. In that case it adds a branch permission entry and, for
 * deletable symbols, a delete entry. createConfigBranchPermissions is public and static so the
 * repository menu can reuse it with a null subject for the repository-wide entry.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class ScmTagBranchListContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmSymbol> {

	private static Logger logger = Logger.getLogger(ScmTagBranchListContextActionMenuBuilder.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ScmSymbol subject) throws Exception {
		// Collections.emptyMap is immutable and is only returned on the early exits; a mutable map
		// replaces it once the user is known to be an administrator.
		Map<String, ActionItem> actions = Collections.emptyMap();

		// project has to be open and enabled
		final ScmRepositoryDto repository = (ScmRepositoryDto)request.getAttribute("repository");
		// A missing repository yields a null project, so the project check below already stops on
		// a missing repository.
		final ProjectDto project = repository != null ? repository.getProject() : null;
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			return actions;
		}

		if (user == null || repository == null) {
			return actions;
		}

		final boolean hasAdminAccess = scmRepositoryManager.hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin);
		if (!hasAdminAccess) {
			// only administrator of the repository can set branch/tag permissions
			return actions;
		}

		actions = new LinkedHashMap<>();

		// maybe enables configuration branch/tag permission			
		addAction(actions, "configBranchPermissions", createConfigBranchPermissions(request, repository, subject));

		// Only a concrete symbol can be deleted; reserved names and SCMs without branch deletion
		// support get no delete entry.
		if (subject != null) {
			final ScmRepositoryController controller = scmRepositoryManager.getController(repository);
			if (!controller.isReservedName(subject.getName()) && controller.isBranchDeletionSupported()) {
				actions.put("delete", createDeleteTagBranchAction(request, repository, subject));
			}
		}

		return actions;
	}
	
	/**
	 * Builds the action menu item for branch permission configuration
	 */
	public static ActionItem createConfigBranchPermissions(final HttpServletRequest request, final ScmRepositoryDto repository, final ScmSymbol subject) {
		// Returns null for tags; a null subject means the repository-wide entry, which is allowed.
		if (subject != null && subject.getIsTag()) {
			// only for branches, not for tags
			return null;
		}
		
		// Only repositories that are both possible to manage and managed get the entry; null is
		// returned for all others.
		if (repository.isPossibleToManage() && repository.isManagedRepository()) {
			String url = request.getContextPath() + "/proj/scm/repository/configureBranchPermissions.spr?repositoryId=" + repository.getId();
			if (subject != null) {
				// The symbol name goes through URLCoder.encode before being appended as the name
				// query value.
				url += "&name=" + URLCoder.encode(subject.getName());
			}

			return new ActionItem("scm.branches.configure.permissions", url);
		} else {
			return null;
		}
	}

	/**
	 * Builds a delete entry whose confirmation text says so when the branch has unmerged changes;
	 * tags and other branches get a generic message naming the symbol type.
	 */
	private ActionItem createDeleteTagBranchAction(final HttpServletRequest request, final ScmRepositoryDto repository, final ScmSymbol subject) {
		final SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
		// symbolName is the escaped markup around the name, passed as a message argument; it is
		// rebuilt without the question mark for the unmerged-branch message.
		String symbolName = HtmlUtils.htmlEscape("<span style=\"white-space:nowrap\"><strong>" + subject.getName() + "</strong> ?</span>");
		// Resolved label for the symbol type, used as the first argument of the generic
		// confirmation.
		final String typeMsg = simpleMessageResolver.getMessage(subject.getIsTag() ? "tag.name.label" : "scm.commit.branch.label");
		// The query separators are written as "&amp;" because the URL ends up inside HTML markup.
		final String deleteURL = request
				.getContextPath()
				+ "/proj/scm/repository/deleteSymbol.spr?repositoryId="
				+ repository.getId()
				+ "&amp;type="
				+ (subject.getIsTag() ? "tag" : "branch")
				+ "&amp;name="
				+ URLCoder.encode(subject.getName());
		
		// Stays null unless the unmerged-branch message is chosen; null selects the generic
		// message below.
		String msg = null;
		
		if (!subject.getIsTag()) {
			// This is a branch

			// Maybe we can find the reason why this is not possible to be deleted: it has unmerged changes
			try {
				// The controller lists the repository's unmerged branches; a null list, or one
				// without this name, keeps the generic message.
				final List<String> unmergedBranches = scmRepositoryManager.getController(repository).findUnmergedBranches(repository);
				if (unmergedBranches != null && unmergedBranches.contains(subject.getName())) {
					symbolName = HtmlUtils.htmlEscape("<span style=\"white-space:nowrap\"><strong>" + subject.getName() + "</strong></span>");
					msg = simpleMessageResolver.getMessage("scm.symbol.delete.unmerged.confirm", symbolName);
				}
			} catch (Exception e) {
				// whatever exception occurs, we don't care at this point and let the deletion process continue...
				logger.warn(e);
			}
		}
				
		if (msg == null) {
			msg = simpleMessageResolver.getMessage("scm.symbol.action.delete.confirm",	typeMsg, symbolName);
		}

		// Only the message is JavaScript-escaped here; the second placeholder receives an empty
		// string, so the script has the same shape as the repository delete script.
		final String deleteScript = String.format(
				"showFancyConfirmDialogWithCallbacks('%s' %s, function() { submitWithPost('%s');}); return false;",
				JavaScriptUtils.javaScriptEscape(msg), "", deleteURL);

		// The href '#' leaves the onClick script as the only trigger, and submitWithPost runs only
		// in the confirm callback.
		final ActionItem deleteAction = new ActionItem("scm.symbol.delete", "#");
		deleteAction.setOnClick(deleteScript);
		
		return deleteAction;
	}

}

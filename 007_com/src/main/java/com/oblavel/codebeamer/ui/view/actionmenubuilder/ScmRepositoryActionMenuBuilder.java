/*
 * Builds the ordered action menu for an SCM repository page, returned as a map keyed by action
 * name. doBuild first requires the current project from the request to be enabled, open and not
 * deleted. It then offers repository creation to project SCM admins. If a repository is given, it
 * adds fork, pull request, separator, properties, delete, branch permission and follow actions,
 * each gated by repository and project permissions and, for fork and pull request, by whether a
 * synchronisation job is still running. createDeleteRepositoryAction builds the delete
 * confirmation script, and the branch permission item comes from the static helper of
 * ScmTagBranchListContextActionMenuBuilder.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class ScmRepositoryActionMenuBuilder extends AbstractActionMenuBuilder<ScmRepositoryDto> {
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private SubscriptionManager subscriptionManager;

	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ScmRepositoryDto repository) throws Exception {
		final String contextPath = request.getContextPath();
		// LinkedHashMap keeps the order in which items are put, which is the order the menu shows
		// them; this same map is returned on the early exits.
		final Map<String, ActionItem> actions = new LinkedHashMap<>();

		final ProjectDto project = ControllerUtils.getCurrentProject(request);
		//project has to be open and enabled
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			// Returns the empty map, so no item at all appears for a missing, disabled, closed or
			// deleted project; Boolean.TRUE.equals treats a null disabled flag as enabled.
			return actions;
		}

		// maybe enables creating new repository
		if (EntityCache.getInstance(user).hasPermission(project, ProjectPermission.scm_admin)) {
			// The create entry depends only on the project permission, so it is added even when no
			// repository is given.
			actions.put("newRepository", new ActionItem("scm.repository.action.create.new.repository.label", contextPath + "/scmProjectSettings.spr"));
		}

		// With no repository, only the create entry, if any, is returned.
		if (repository == null) {
			return actions;
		}

		// True while the repository synchronisation job still has unfinished subtasks for this
		// repository; fork and pull request entries are withheld during that time.
		boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), repository);

		final ScmRepositoryController scmRepositoryController = scmRepositoryManager.getController(repository);
		// Only a distributed SCM can offer the pull request entry below.
		final boolean isDistributedScm = scmRepositoryController.isDistributed();


		// Appended after the URL argument of showPopupInline so fork and properties open in a 900
		// by 550 overlay; e.g. with context path /cb and repository 5 the fork script becomes
		// showPopupInline('/cb/scm/fork.spr?repositoryId=5', { width: 900, height: 550 }); return
		// false;
		String overlayDimensions = ", { width: 900, height: 550 }";
		//maybe enables forking
		if (!isSynchRunning &&
				scmRepositoryController.isForkSupported(repository) &&
				scmRepositoryManager
						.hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_fork)) {
			final String url = contextPath + "/scm/fork.spr?repositoryId=" + repository.getId();
			final String popupScript = String.format("showPopupInline('%s'" + overlayDimensions + "); return false;", url);
			// The href stays the real URL, while onClick opens the popup and returns false so the
			// browser does not follow the link.
			actions.put("fork", new ActionItem("scm.repository.action.fork.label", url).setOnClick(popupScript));
		}

		//maybe enables creating pull request
		boolean hasPushPermission = scmRepositoryManager
				.hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_push);
		// Push permission gates both the pull request entry and the separator after the fork and
		// pull request items.
		if (hasPushPermission) {
			// A pull request needs a locally managed repository with a template (the delete action
			// treats these as forks) in a distributed SCM, with no synchronisation running.
			if (!isSynchRunning &&
					isDistributedScm &&
					repository.isLocalManagedRepository() &&
					repository.getTemplateId() != null) {
				actions.put("pullRequest", new ActionItem("scm.repository.action.send.pull.request", contextPath + "/proj/scm/pullrequest/send.spr?repositoryId=" + repository.getId()));
			}
			// The separator is added only when one of the two entries above exists, so it never
			// stands alone; a user who can fork but lacks push permission gets no separator.
			if (actions.containsKey("fork") || actions.containsKey("pullRequest")) {
				// add separator
				super.addSeparator(actions);
			}
		}

		//maybe enables deleting, editing basic properties
		ProjectPermission permission = TrackerTypeDto.isRepositoryType(repository.getType()) ?
				(repository.getTemplateId() != null && IdentifiableDto.equals(user, repository.getCreatedBy()) ?
						ProjectPermission.scm_view :
						ProjectPermission.scm_admin) :
				(TrackerTypeDto.isCategoryType(repository.getType()) ?
						ProjectPermission.cmdb_admin :
						ProjectPermission.tracker_admin);
		// Editing needs both repository admin permission and the project permission chosen above:
		// for repository types, scm_view suffices when the user created this templated repository,
		// otherwise scm_admin; category types need cmdb_admin and other types tracker_admin.
		final boolean isAdministrator = scmRepositoryManager
				.hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin);
		if (isAdministrator && EntityCache.getInstance(user).hasPermission(repository.getProject(), permission)) {
			final String url = contextPath + "/proj/scm/repository/properties.spr?repositoryId=" + repository.getId();
			final String popupScript = String
					.format("showPopupInline('%s'" + overlayDimensions + "); return false;", url);
			actions.put("properties", new ActionItem("scm.repository.action.properties", url).setOnClick(popupScript));

			actions.put("delete", createDeleteRepositoryAction(request, repository, contextPath));
			// A null subject asks for the repository-wide branch permission entry; the helper
			// returns null for repositories that cannot be managed, and the key then maps to null.
			actions.put("configBranchPermissions", ScmTagBranchListContextActionMenuBuilder.createConfigBranchPermissions(request, repository, null));
		}

		//adds following artifacts
		actions.put("Follow", ArtifactListContextActionMenuBuilder.createFollowUnfollowAction(user, subscriptionManager, repository, EntityCache.REPOSITORY_TYPE));

		// Follow is put after all other entries, so it ends up last in the menu.
		return actions;
	}

	/**
	 * Builds a delete entry whose href is '#' and whose onClick shows a confirmation dialog,
	 * posting to the delete URL only from the confirm callback.
	 */
	private ActionItem createDeleteRepositoryAction(final HttpServletRequest request, final ScmRepositoryDto repository, final String contextPath) {
		final SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
		// The repository name is HTML-escaped before being wrapped in markup that keeps the name
		// and question mark on one line.
		final String repoName = "<span style=\"white-space:nowrap\"><strong>" + HtmlUtils.htmlEscape(repository.getName()) + "</strong> ?</span>";
		// The resolved message is JavaScript-escaped to fit the single-quoted string literal of
		// the script, then HTML-escaped because the script is placed in an HTML attribute.
		final String msg = HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(simpleMessageResolver.getMessage("scm.repository.action.delete.confirm", repoName)));
		final String deleteURL = contextPath + "/proj/scm/repository/delete.spr?repositoryId=" + repository.getId();

		// Empty for repositories without a template; otherwise the fragment appends a client-side
		// call to the message, e.g. for repository 12 it reads +
		// getforkChangesComparedToParent(12).
		String checkIfForkContainsChangesScript = "";
		if (repository.getTemplateId() != null) {
			// it's a fork: warn about changes not in the parent
			checkIfForkContainsChangesScript = " + getforkChangesComparedToParent(" + repository.getId() + ")";
		}
		// The second %s sits outside the quoted message, so the fork fragment joins it as a
		// JavaScript string concatenation.
		final String deleteScript = String.format("showFancyConfirmDialogWithCallbacks('%s' %s, function() { submitWithPost('%s');}); return false;", msg, checkIfForkContainsChangesScript, deleteURL);

		final ActionItem deleteAction = new ActionItem("scm.repository.action.delete.label", "#")
			.setOnClick(deleteScript)
			.setToolTip("scm.repository.action.delete.tooltip");

		return deleteAction;
	}
}

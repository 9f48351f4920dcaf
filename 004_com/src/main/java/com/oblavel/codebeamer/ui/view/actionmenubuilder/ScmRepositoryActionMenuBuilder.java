/*
 * Builds the action menu of an SCM repository page: new repository, fork, send pull request,
 * properties and delete, each gated by a role or a repository permission. doBuild adds items to a
 * LinkedHashMap in menu order and inserts a separator after the fork and pull request items.
 * createDeleteRepositoryAction builds the script that asks for confirmation and then posts the
 * deletion. scmRepositoryManager supplies the permission checks and the repository's controller,
 * which reports whether the repository is distributed and supports forking.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmRepositoryDto repository) throws Exception {
		String contextPath = request.getContextPath();

		LinkedHashMap<String, ActionItem> actions = new LinkedHashMap<>();

		// The new repository item depends only on the scm_admin role, so it appears even when
		// there is no current repository.
		if (isUserInRole(request, user, "scm_admin")) {
			actions.put("newRepository", new ActionItem("scm.repository.action.create.new.repository.label", contextPath + "/scmProjectSettings.spr"));
		}
		if (repository == null) { // no current repository
			return actions;
		}

		// While a synchronisation of this repository still has unfinished subtasks, fork and pull
		// request are hidden.
		boolean isSynchRunning = AbstractRepositorySynchJob.hasNotFinishedSubtasks(request.getSession().getServletContext(), repository);

		ScmRepositoryController scmRepositoryController = this.scmRepositoryManager.getController(repository);
		boolean isDistributedScm = scmRepositoryController.isDistributed();

		if (!isSynchRunning && scmRepositoryController.isForkSupported(repository) && this.scmRepositoryManager.hasUserPermission(user, repository, new String[] {"scm_repository_fork"})) {
			String url = contextPath + "/scm/" + repository.getId() + "/fork";
			String popupScript = String.format("showPopupInline('%s'); return false;", url);
			actions.put("fork", new ActionItem("scm.repository.action.fork.label", url).setOnClick(popupScript));
		}

		boolean hasPushPermission = this.scmRepositoryManager.hasUserPermission(user, repository, new String[] {"scm_repository_push"});

		if (hasPushPermission) {
			// A pull request also needs a distributed SCM, a locally managed repository and a
			// parent repository id.
			if (!isSynchRunning && isDistributedScm && repository.isLocalManagedRepository() && repository.getParentId() != null) {
				actions.put("pullRequest", new ActionItem("scm.repository.action.send.pull.request", contextPath + "/repository/" + repository.getId() + "/pullrequest/send"));
			}

			// The separator is added only inside the push branch, so a fork item shown to a user
			// without push permission gets no separator after it.
			if (actions.containsKey("fork") || actions.containsKey("pullRequest")) {
				super.addSeparator(actions);
			}
		}

		// Properties and delete share the scm_repository_admin permission. Properties opens in an
		// inline popup, while its URL stays as the plain link.
		if (this.scmRepositoryManager.hasUserPermission(user, repository, new String[] {"scm_repository_admin"})) {
			String url = contextPath + "/proj/scm/repository/properties.spr?repositoryId=" + repository.getId();
			String popupScript = String.format("showPopupInline('%s'); return false;", url);
			actions.put("properties", new ActionItem("scm.repository.action.properties", url).setOnClick(popupScript));

			actions.put("delete", createDeleteRepositoryAction(request, repository, contextPath));
		}

		return actions;
	}

	private ActionItem createDeleteRepositoryAction(HttpServletRequest request, ScmRepositoryDto repository, String contextPath) {
		SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
		// The repository name is escaped for the dialog markup; the whole message is then escaped for
		// the script string and the click handler attribute.
		String repoName = "<span style=\"white-space:nowrap\"><strong>" + HtmlUtils.htmlEscape(repository.getName()) + "</strong> ?</span>";
		String msg = HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(simpleMessageResolver.getMessage("scm.repository.action.delete.confirm", repoName)));
		String deleteURL = contextPath + "/proj/scm/repository/delete.spr?repositoryId=" + repository.getId();

		String checkIfForkContainsChangesScript = "";
		// For a repository with a parent, a call is appended to the message argument: id 7 gives
		// 'msg' + getforkChangesComparedToParent(7), so the dialog text is extended by what that
		// function returns.
		if(repository.getParentId() != null){
			checkIfForkContainsChangesScript = " + getforkChangesComparedToParent(" + repository.getId() + ")";
		}
		// The callback posts to the delete URL only after confirmation, and returning false stops
		// the # link from navigating.
		String deleteScript = String.format("showFancyConfirmDialogWithCallbacks('%s' %s, function() { submitWithPost('%s');}); return false;", msg,checkIfForkContainsChangesScript, deleteURL);

		ActionItem deleteAction = new ActionItem("scm.repository.action.delete.label", "#").setOnClick(deleteScript).setToolTip("scm.repository.action.delete.tooltip");

		return deleteAction;
	}

}

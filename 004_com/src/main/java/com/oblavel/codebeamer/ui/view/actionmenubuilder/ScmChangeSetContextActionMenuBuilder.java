/*
 * Builds the context menu of one SCM change set, which holds at most an edit item for the commit
 * text. The item appears only when three conditions hold: the configuration allows editing commit
 * text, the change set's repository is managed, and the user has scm_repository_update_changeset
 * on that repository.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ScmChangeSetContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmChangeSetDto> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	protected Map doBuild(HttpServletRequest request, UserDto user, ScmChangeSetDto commit) throws Exception {
		Map<String, ActionItem> actions = Collections.emptyMap();

		// Without a change set or repository, the result is the immutable empty map. The edit case
		// returns an immutable singleton map, so callers cannot add items to either.
		if (commit == null || commit.getRepository() == null) {
			return actions;
		}

		boolean isManagedRepository = (commit != null && commit.getRepository() != null && commit.getRepository().isManagedRepository());
		boolean canEdit = Config.isScmChangeSetCommitTextEditable() && isManagedRepository
									&& scmRepositoryManager.hasUserPermission(user, commit.getRepository(),
																				new String[] {"scm_repository_update_changeset"});

		if (canEdit) {
			actions = Collections.singletonMap("edit", new ActionItem("action.edit.label", request.getContextPath() + commit.getUrlLink()));
		}

		return actions;
	}

}

/*
 * Builds the context menu for an SCM tag or branch, which offers at most one delete action.
 * doBuild reads the repository from the "repository" request attribute and checks the scm_admin
 * permission through the repository manager. It also skips any name that the repository's
 * controller reports as reserved. createDeleteTagBranchAction then builds a localized confirmation
 * message and an onclick script that posts to the deleteSymbol endpoint once the user confirms.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class ScmTagBranchListContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmSymbol> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmSymbol subject) throws Exception {
		// An immutable empty map is returned when any precondition fails, so callers must not add
		// entries to the result in that case.
		Map<String, ActionItem> actions = Collections.emptyMap();

		ScmRepositoryDto repository = (ScmRepositoryDto)request.getAttribute("repository");
		// All four checks must pass. A null user, a null subject or a missing repository attribute
		// gives the empty map rather than an exception.
		if (user != null && subject != null && repository != null && scmRepositoryManager.hasUserPermission(user, repository, new String[] { "scm_admin" })) {
			actions = new LinkedHashMap<>(); 
			// A permitted user still gets an empty, mutable map for a reserved name, so no delete
			// entry appears for it.
			if (!scmRepositoryManager.getController(repository).isReservedName(subject.getName())) {
				actions.put("delete", createDeleteTagBranchAction(request, repository, subject));				
			}
		}
		
		return actions;
	}

	private ActionItem createDeleteTagBranchAction(HttpServletRequest request, ScmRepositoryDto repository, ScmSymbol subject) {
		SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
		String symbolName = "<span style=\"white-space:nowrap\"><strong>" + subject.getName() + "</strong> ?</span>"; 
		symbolName = HtmlUtils.htmlEscape(symbolName);
		// The label key depends on whether the symbol is a tag or a branch. The resolved label and
		// the name become the two arguments of the confirmation message.
		String typeMsg = simpleMessageResolver.getMessage(subject.isTag() ? "tag.name.label" : "scm.commit.branch.label");
		String msg = simpleMessageResolver.getMessage("scm.symbol.action.delete.confirm", typeMsg, symbolName);

		// The parameters are joined with "&amp;" because the URL is placed inside page markup.
		// Only the name is URL-encoded, since the id and type are not free text.
		String deleteURL = request.getContextPath() + "/proj/scm/repository/deleteSymbol.spr" +
				"?repositoryId=" + repository.getId() + "&amp;" +
				"type=" + (subject.isTag() ? "tag" : "branch") + "&amp;" +
				"name=" + URLCoder.encode(subject.getName());
		// The message is JavaScript-escaped because the script places it inside single quotes.
		String deleteScript = String.format("showFancyConfirmDialogWithCallbacks('%s' %s, function() { submitWithPost('%s');}); return false;", JavaScriptUtils.javaScriptEscape(msg), "", deleteURL);

		
		// The link target is "#", so the click is handled by the onclick script, whose "return
		// false" stops navigation.
		ActionItem deleteAction = new ActionItem("scm.symbol.delete", "#");
		deleteAction.setOnClick(deleteScript);
		return deleteAction;
	}

}

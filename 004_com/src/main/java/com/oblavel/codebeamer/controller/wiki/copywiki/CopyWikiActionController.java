/*
 * Marks a wiki page for a later copy through an AJAX POST. It loads the requested revision of the
 * page as the current user. If found, it stores that revision as the single item of a
 * WikiPageSelection on the session clipboard, where CopyWikiControllerSupport later reads item 0
 * as the copy source. If not found, it answers 404.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.WikiPageSelection;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CopyWikiActionController {

	@Autowired
	private WikiPageManager wikiPageManager;

	/**
	 * Puts the given wiki page revision on the session clipboard, or answers 404 if the page cannot be found.
	 */
	@RequestMapping(value = "/ajax/wikis/markPageForCopying.spr", method = RequestMethod.POST)
	public void markPageForCopying(
			final HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "doc_id", required = true) final Integer pageId,
			@RequestParam(value = "revision", required = false) final Integer revision)
					throws IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// An absent revision parameter arrives as null and is passed through unchanged, so
		// findRevision decides which revision that means.
		ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, pageId, revision);

		// A wrapper that has no DTO also counts as not found, so only a page that really loaded
		// reaches the clipboard.
		if (pageRevision != null && pageRevision.getDto() != null) {
			Clipboard clipboard = Clipboard.getInstance(request.getSession());
			// The selection holds exactly one item, which matches
			// getSelectedSourceWikiPageOnClipboard reading only the first item.
			clipboard.setContents(new WikiPageSelection(Collections.singletonList(pageRevision)));
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}

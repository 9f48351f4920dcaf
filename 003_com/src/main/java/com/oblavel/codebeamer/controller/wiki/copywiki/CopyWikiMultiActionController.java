/*
 * Handles the "copy" link of a wiki page: it validates the doc_id parameter through the support
 * class, puts a valid page on the session clipboard with an info message naming it, and then
 * redirects to the last URI recorded in the page history. Pasting is not done here; this only
 * marks the source page.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.PageHistory;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Handles the Copy Wiki Page from Wiki Pages listing which is usually accesible from Wiki page's menu.
 *
 */
public class CopyWikiMultiActionController extends MultiActionController {

	private static final Logger logger = Logger.getLogger(CopyWikiMultiActionController.class);

    /**
     * logic for copy/paste
     */
	private CopyWikiControllerSupport copyWikiControllerSupport;

	private GlobalMessages globalMessages;

	private PageHistory pageHistory;

	public static final String INFO_WIKI_PAGE_SELECTED_FOR_COPY = "copywiki.page.selected.for.copy";

	/**
	 * Called when the "Copy" link is clicked on the Wiki Page menu
	 *
	 * @param request
	 * @param response
	 */
	public ModelAndView copy(HttpServletRequest request, HttpServletResponse response) {
		// Returns null after the support class has already queued the unknown-page error, so
		// nothing else needs reporting here.
		WikiPageDto wikiPage = copyWikiControllerSupport.checkRequiredDocId(request);
		if (wikiPage != null) {
			copyWikiControllerSupport.saveSelectedSourceWikiPageOnClipboard(request, wikiPage);
			globalMessages.addMessage(0, INFO_WIKI_PAGE_SELECTED_FOR_COPY, wikiPage.getName());
		}
		// The redirect happens whether or not a page was found, so either the error or the info
		// message is shown on the page the user came from.
		String backURI = pageHistory.getLastURI(true);
		if (logger.isDebugEnabled()) {
			logger.debug("Going back to url:" + backURI);
		}
		return new ModelAndView("redirect:" + backURI);
	}

	public void setCopyWikiControllerSupport(CopyWikiControllerSupport copyWikiControllerSupport) {
		this.copyWikiControllerSupport = copyWikiControllerSupport;
	}

	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}

	public void setPageHistory(PageHistory pageHistory) {
		this.pageHistory = pageHistory;
	}
}

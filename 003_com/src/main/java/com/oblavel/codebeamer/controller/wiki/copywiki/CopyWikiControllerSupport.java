/*
 * Handles the server side of copying wiki pages: it turns a request's doc_id into a page, resolves
 * the command's source and target references into pages, asks the page manager for name conflicts
 * and then performs the copy. It also keeps one chosen source page id on the session clipboard for
 * a later paste. Errors and success are reported through the injected message holder rather than
 * thrown, except when a move is requested. All three collaborators are injected through setters
 * and must be set before any method runs.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.ResourceSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Helper class for copyWiki controllers.
 */
public class CopyWikiControllerSupport {

	private static final Logger logger = Logger.getLogger(CopyWikiControllerSupport.class);

	private EntityReferenceResolver entityReferenceResolver;

	private GlobalMessages globalMessages;

	private WikiPageManager wikiPageManager;

	/**
	 * While this is true, every command with isMove() set is rejected with
	 * UnsupportedOperationException before any lookup, so the manager's move branch is never
	 * reached.
	 */
	public static final boolean MOVE_DISABLED = true;

	public static final boolean COPY_WIKI_SELECTION_OF_PAGES_DISABLED = true;

	/**
	 * Outcome of executeCopyOrMove: success is false and targetPage null when the sources or the
	 * target could not be resolved.
	 */
	class CopyResult {

		boolean success = false;
		WikiPageDto targetPage;

		public CopyResult(boolean success, WikiPageDto targetPage) {
			this.success = success;
			this.targetPage = targetPage;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public static final String ERROR_CODE_UNKNOWN_WIKI_PAGE = "error.copywiki.unknown.wiki.page";

	/**
	 * Returns the page named by the doc_id parameter, or null after adding the unknown-page error
	 * at level 2. A missing parameter, a non-numeric value such as "abc" (NumberFormatException)
	 * and any lookup failure all end in that same null result.
	 */
	public WikiPageDto checkRequiredDocId(HttpServletRequest request) {
		String doc_id = request.getParameter("doc_id");
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (doc_id == null) {
			globalMessages.addMessage(2, ERROR_CODE_UNKNOWN_WIKI_PAGE);
			return null;
		}
		WikiPageDto wikiPage = null;
		// Any exception is only logged at info level, so a bad id is treated the same as a page
		// that does not exist.
		try {
			wikiPage = wikiPageManager.findById(user, Integer.valueOf(doc_id));
		} catch (Exception ex) {
			// just in case
			logger.info("Can not parse doc_id, or other error, doc_id=" + doc_id, ex);
		}

		if (wikiPage == null) {
			globalMessages.addMessage(2, ERROR_CODE_UNKNOWN_WIKI_PAGE);
			return null;
		}

		return wikiPage;
	}

	/**
	 * Resolves sources and target just as the copy does and returns whatever checkPaste reports,
	 * so callers can check for conflicts before executing the copy.
	 */
	public Map<WikiPageDto, WikiPageDto> findPageNameConflictsBeforeCopy(HttpServletRequest request, CopyWikiCommand command) throws AccessRightsException {
		if (MOVE_DISABLED && command.isMove()) {
			throw new UnsupportedOperationException("Move is disabled");
		}
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<WikiPageDto> sourcePages = resolveSourcePages(user, command);
		WikiPageDto targetPage = resolveTargetPage(command, user);
		// The last argument is the copy flag; because moves are rejected above, it is always true
		// here.
		Map<WikiPageDto, WikiPageDto> conflicts = wikiPageManager.checkPaste(user, sourcePages, targetPage, !command.isMove());
		return conflicts;
	}

	public CopyResult executeCopyOrMove(HttpServletRequest request, CopyWikiCommand command) throws AccessRightsException, DocumentSccException {
		if (CopyWikiControllerSupport.MOVE_DISABLED && command.isMove()) {
			throw new UnsupportedOperationException("Move is disabled");
		}
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<WikiPageDto> sourcePages = resolveSourcePages(user, command);
		WikiPageDto targetPage = resolveTargetPage(command, user);
		// Nothing is copied and no message is added in this case; the caller only sees success
		// false.
		if (sourcePages.isEmpty() || targetPage == null) {
			// should not really happen
			logger.warn("Either no source pages, or target page not found. source-pages:" + sourcePages + ", targetPage:" + targetPage);
			return new CopyResult(false, null);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Copying or Moving source pages: " + sourcePages + " as child of " + targetPage + ", move=" + command.isMove());
		}
		if (!command.isMove()) {
			wikiPageManager.copy(user, request, sourcePages, targetPage);
		} else {
			wikiPageManager.move(user, sourcePages, targetPage);
		}
		// Added only after the manager call returns without throwing; for example, three resolved
		// sources give the count argument "3" and the target page's name.
		globalMessages.addMessage(0,"copywiki.successfully.copied", String.valueOf(sourcePages.size()), targetPage.getName());
		return new CopyResult(true, targetPage);	    	    
	}

	/**
	 * References that resolve to null or to anything other than a wiki page are skipped without
	 * notice, so the list keeps reference order but may be shorter than the input, or empty.
	 */
	protected List<WikiPageDto> resolveSourcePages(UserDto user, CopyWikiCommand command) {
		List<WikiPageDto> sourcePages = new ArrayList<WikiPageDto>();
		for (String source : command.getSourceReferences()) {
			ReferableDto sourceObj = entityReferenceResolver.resolve(user, source);
			if (sourceObj != null && sourceObj instanceof WikiPageDto) {
				sourcePages.add((WikiPageDto)sourceObj);
			}
		}
		return sourcePages;
	}

	protected WikiPageDto resolveTargetPage(CopyWikiCommand command, UserDto user) {
		// The cast throws ClassCastException if the reference names a non-wiki entity; a null
		// result passes through unchanged.
		WikiPageDto targetPage = (WikiPageDto)entityReferenceResolver.resolve(user, command.getTargetReference());
		return targetPage;
	}

	/**
	 * Distinct selection type so that getSelectedSourceWikiPageOnClipboard can recognise its own
	 * clipboard contents and ignore other selections.
	 */
	public static final class CopySourceWikiPageSelection extends ResourceSelection<Integer> {

		public CopySourceWikiPageSelection(Collection<? extends Integer> attr) {
			super(attr);
		}

		@Override
    	public String toString() {
			return ReflectionToStringBuilder.toString(this);
    	}

	}

	public void saveSelectedSourceWikiPageOnClipboard(HttpServletRequest request, WikiPageDto wiki) {
		if (logger.isDebugEnabled()) {
			logger.debug("Saving wiki page on clipboard for later copy/pasting it: " + wiki);
		}
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		// Stores only the page id, wrapped in a one-element list, in the clipboard of the current
		// HTTP session.
		clipboard.setContents(new CopySourceWikiPageSelection(Arrays.asList(wiki.getId())));
	}

	public Integer getSelectedSourceWikiPageOnClipboard(HttpServletRequest request) {
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		if (clipboard.getContents() instanceof CopySourceWikiPageSelection) {
			CopySourceWikiPageSelection selection = (CopySourceWikiPageSelection)clipboard.getContents();
			if (logger.isDebugEnabled()) {
				logger.debug("Found selection on clipboard: " + selection);
			}
            // Takes the first id; entries written by saveSelectedSourceWikiPageOnClipboard hold
            // exactly one.
            return selection.getItems().get(0);
		} else {
			return null;
		}
	}

	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}
}

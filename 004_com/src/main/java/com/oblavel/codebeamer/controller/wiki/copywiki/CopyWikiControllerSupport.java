/*
 * Does the work behind CopyWikiController. It reads the copy source from the session clipboard and
 * turns the command's interwiki references into versioned artifact references. It resolves the
 * target page from doc_id, then asks WikiPageManager either for paste conflicts or to copy. Both
 * public entry points reject a move request and resolve sources and target in the same way, so the
 * conflict check and the later copy see the same input. CopyResult carries the outcome and target
 * page back to the controller for its redirect.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.WikiPageSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class CopyWikiControllerSupport {
	private static final Logger logger = Logger.getLogger(CopyWikiControllerSupport.class);

	private EntityReferenceResolver entityReferenceResolver;
	private WikiPageManager wikiPageManager;

	public static final boolean MOVE_DISABLED = true;
	public static final boolean COPY_WIKI_SELECTION_OF_PAGES_DISABLED = true;

	public static final String ERROR_CODE_UNKNOWN_WIKI_PAGE = "error.copywiki.unknown.wiki.page";

	/**
	 * Failed results carry a null target page, which the controller checks through success before
	 * touching targetPage.
	 */
	class CopyResult {
		/** whether copy (or move) succeeded */
		boolean success = false;

		/** the target wiki page of the operation/paste ... for the follow-up action/redirection, if any */
		WikiPageDto targetPage;

		public CopyResult(final boolean success, final WikiPageDto targetPage) {
			this.success = success;
			this.targetPage = targetPage;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Returns only the first item of a wiki page selection, even if it holds several. It returns
	 * null when the clipboard holds something else or an empty selection.
	 */
	public VersionReferenceDto<WikiPageDto> getSelectedSourceWikiPageOnClipboard(final HttpServletRequest request) {
		Clipboard clipboard = Clipboard.getInstance(request.getSession());

		if (clipboard.getContents() instanceof WikiPageSelection) {
			WikiPageSelection selection = (WikiPageSelection) clipboard.getContents();
			if (selection.getItems() != null && selection.getItems().size() > 0) {
				return (VersionReferenceDto<WikiPageDto>) selection.getItems().get(0);
			}
		}

		return null;
	}

	/**
	 * Finds the page name conflicts for those pages the user wants to copy to the target wiki page.
	 *
	 * @param request
	 *          Incoming HTTP request to serve
	 * @param command
	 *          Command (DTO backed by the form)
	 */
	public Map<WikiPageDto, WikiPageDto> findPageNameConflictsBeforeCopy(final HttpServletRequest request, final CopyWikiCommand command) throws AccessRightsException { // NOSONAR; replacing something doesn't worth it
		if (command.isMove()) {
			throw new UnsupportedOperationException("Move is disabled");
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		// Unlike executeCopyOrMove, there is no empty-source or null-target guard here. checkPaste
		// receives whatever was resolved.
		List<VersionReferenceDto<WikiPageDto>> sourcePages = resolveSourcePages(user, command);

		WikiPageDto targetPage = resolveTargetPage(command, user);

		// The last argument is true for a copy, because it is the negation of the move flag.
		Map<WikiPageDto, WikiPageDto> conflicts = wikiPageManager.checkPaste(user, sourcePages, targetPage, !command.isMove());

		return conflicts;
	}

	public CopyResult executeCopyOrMove(final HttpServletRequest request, final CopyWikiCommand command) throws AccessRightsException // NOSONAR; replacing something doesn't worth it
			{
		if (command.isMove()) {
			throw new UnsupportedOperationException("Move is disabled");
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		List<VersionReferenceDto<WikiPageDto>> sourcePages = resolveSourcePages(user, command);

		WikiPageDto targetPage = resolveTargetPage(command, user);

		// Returning a failed result instead of throwing lets the controller fall back to its plain
		// success view.
		if (sourcePages.isEmpty() || targetPage == null) {
			logger.warn("Either no source pages, or target page not found. source-pages:" + sourcePages + ", targetPage:" + targetPage);
			return new CopyResult(false, null);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Copying or Moving source pages: " + sourcePages + " as child of " + targetPage + ", move=" + command.isMove());
		}

		// Overwrite is always requested here, because the controller only calls this after
		// checkPaste reported no conflicts.
		boolean overwrite = true;
		if (!command.isMove()) {
			wikiPageManager.copy(user, request, sourcePages, targetPage, overwrite);
		} else {
			wikiPageManager.move(user, sourcePages, targetPage, overwrite);
		}

		// The success message reports how many references were resolved and the target page's
		// name.
		GlobalMessages.getInstance(request).info("copywiki.successfully.copied", String.valueOf(sourcePages.size()), targetPage.getName());

		return new CopyResult(true, targetPage);
	}

	protected List<VersionReferenceDto<WikiPageDto>> resolveSourcePages(final UserDto user, final CopyWikiCommand command) {
		// The empty default is an immutable list, so callers must not add to the result when no
		// references were sent.
		List<VersionReferenceDto<WikiPageDto>> sourcePages = Collections.emptyList();
		if (command != null && command.getSourceReferences() != null && command.getSourceReferences().length > 0) {

			sourcePages = new ArrayList<>(command.getSourceReferences().length);

			for (String source : command.getSourceReferences()) {
				ReferenceDto<?> ref = entityReferenceResolver.decodeInterwikiLink(source);

				// References that do not decode, are not of the artifact type or have no id are
				// dropped silently. For example, three references of which one fails to decode
				// give a list of two.
				if (ref != null && EntityCache.ARTIFACT_TYPE.equals(ref.getTypeId()) && ref.getId() != null) {
					if (ref instanceof VersionReferenceDto<?>) {
						// A versioned reference keeps its version in a new copy. A plain reference
						// gets a null version.
						sourcePages.add(new VersionReferenceDto<>((VersionReferenceDto<WikiPageDto>) ref));
					} else {
						sourcePages.add(new VersionReferenceDto<WikiPageDto>(EntityCache.ARTIFACT_TYPE, ref.getId(), null));
					}
				}
			}
		}
		return sourcePages;
	}

	protected WikiPageDto resolveTargetPage(final CopyWikiCommand command, final UserDto user) {
		// The cast assumes the reference built from doc_id resolves to a wiki page.
		WikiPageDto targetPage = (WikiPageDto) entityReferenceResolver.resolve(user, command.getTargetReference());
		return targetPage;
	}

	public void setEntityReferenceResolver(final EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public void setWikiPageManager(final WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}
}

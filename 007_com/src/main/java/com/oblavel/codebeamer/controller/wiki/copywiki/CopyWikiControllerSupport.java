/*
 * Resolves the source and target wiki pages of a CopyWikiCommand and runs the paste through
 * WikiPageManager. Source references are strings decoded into versioned artifact references, and
 * the target is resolved through EntityReferenceResolver. The conflict check and the paste each
 * resolve sources and target again, and both reject move mode with UnsupportedOperationException
 * before any lookup. Both setters must be called before use.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.WikiPageSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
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

/**
 * Separation of controller for better testability.<br/>
 * Responsible for resolving / retrieving the wiki pages from DB. Also for executing copy or move.
 */
public class CopyWikiControllerSupport {

    private static final Logger logger = Logger.getLogger(CopyWikiControllerSupport.class);

    private EntityReferenceResolver entityReferenceResolver;

    private WikiPageManager wikiPageManager;

    /** Moving wiki pages is disabled */
    public static final boolean MOVE_DISABLED = true;

    /** Copying a selection of multiple wiki pages is disabled */
    public static final boolean COPY_WIKI_SELECTION_OF_PAGES_DISABLED = true;

    public static final String ERROR_CODE_UNKNOWN_WIKI_PAGE = "error.copywiki.unknown.wiki.page";

    /**
     * The controller reads its fields directly. A failed result carries a null targetPage and a
     * null mapping, so callers must check success first.
     */
    class CopyResult {
        boolean success = false;
        WikiPageDto targetPage;
        /** copied or moved pages with respect to target pages*/
        Map<WikiPageDto, WikiPageDto> sourceToTargetMapping;

        public CopyResult(boolean success, WikiPageDto targetPage, Map<WikiPageDto, WikiPageDto> sourceToTargetMapping) {
            this.success = success;
            this.targetPage = targetPage;
            this.sourceToTargetMapping = sourceToTargetMapping;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }


    /**
     * During Copy (unlike Move, which can place multiple wiki pages in it) the WikiPage selection may contain only one
     * source wiki page, which is the top of the tree which should be copied.
     *
     * @param request
     * @return null, or the referenced Wiki Page
     */
    public VersionReferenceDto<WikiPageDto> getSelectedSourceWikiPageOnClipboard(HttpServletRequest request) {
        // The clipboard is held per HTTP session. instanceof is false for empty contents, so an
        // empty clipboard also yields null.
        Clipboard clipboard = Clipboard.getInstance(request.getSession());
        if (!(clipboard.getContents() instanceof WikiPageSelection)) {
            return null;
        }

        WikiPageSelection selection = (WikiPageSelection) clipboard.getContents();
        // Only item 0 is returned; any further selected pages are ignored here.
        if (selection.getItems() == null || selection.getItems().size() <= 0) {
            return null;
        }

        return selection.getItems().get(0);
    }


    /**
     * Before starting the copying, checks for potential page name conflicts.
     */
    public Map<WikiPageDto, WikiPageDto> findPageNameConflictsBeforeCopy(HttpServletRequest request, CopyWikiCommand command)
            throws AccessRightsException, ArtifactNameConflictException {

        if (command.isMove()) {
            throw new UnsupportedOperationException("Move is disabled");
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<VersionReferenceDto<WikiPageDto>> sourcePages = resolveSourcePages(user, command);
        WikiPageDto targetPage = resolveTargetPage(command, user);

        // The last argument is always true at this point, because move was rejected above.
        Map<WikiPageDto, WikiPageDto> conflicts = wikiPageManager.checkPaste(request, user, sourcePages, targetPage, !command.isMove());
        return conflicts;
    }


    /**
     * Executes the paste operation (copy or move).
     */
    public CopyResult executeCopyOrMove(HttpServletRequest request, CopyWikiCommand command)
            throws AccessRightsException, ArtifactNameConflictException {

        if (command.isMove()) {
            throw new UnsupportedOperationException("Move is disabled");
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<VersionReferenceDto<WikiPageDto>> sourcePages = resolveSourcePages(user, command);
        WikiPageDto targetPage = resolveTargetPage(command, user);

        // Nothing is copied in this case; the caller receives a failed result instead of an
        // exception.
        if (sourcePages.isEmpty() || targetPage == null) {
            logger.warn("Either no source pages, or target page not found. source-pages:" + sourcePages + ", targetPage:" + targetPage);
            return new CopyResult(false, null, null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Copying or Moving source pages: " + sourcePages + " as child of " + targetPage + ", move="
                    + command.isMove());
        }

        boolean overwrite = true;

        // map of source-wiki page pasted-wiki page:
        Map<WikiPageDto, WikiPageDto> sourceToTargetMapping;
        if (!command.isMove()) {
            // The RENAME strategy is passed, so name conflicts reported earlier by checkPaste do
            // not stop a copy.
            sourceToTargetMapping = wikiPageManager.copy(request, user, sourcePages, targetPage, ArtifactManager.ArtifactConflictResolutionStrategy.RENAME, null);
        } else {
            sourceToTargetMapping = wikiPageManager.move(request, user, sourcePages, targetPage, overwrite);
        }

        // display only source pages in message
        GlobalMessages.getInstance(request).info("copywiki.successfully.copied", String.valueOf(sourcePages.size()), targetPage.getName());

        return new CopyResult(true, targetPage, sourceToTargetMapping);
    }

    /**
     * @return the first resolved source page, or null if there is none.
     */
    public VersionReferenceDto<WikiPageDto> resolveFirstSourcePage(UserDto user, CopyWikiCommand command) {
        // Decodes every reference again and keeps the first. The result is null when none of them
        // decode to an artifact.
        List<VersionReferenceDto<WikiPageDto>> sourcePages = resolveSourcePages(user, command);
        return sourcePages != null && !sourcePages.isEmpty() ? sourcePages.get(0) : null;
    }

    /**
     * References are kept in command order. A reference is skipped when it does not decode, has a
     * non-artifact type, or has no id. Example: three strings, one of them of another type, give a
     * list of two. Without references the shared empty list is returned.
     */
    protected List<VersionReferenceDto<WikiPageDto>> resolveSourcePages(UserDto user, CopyWikiCommand command) {
        List<VersionReferenceDto<WikiPageDto>> sourcePages = Collections.emptyList();
        if (command != null && command.getSourceReferences() != null && command.getSourceReferences().length > 0) {
            sourcePages = new ArrayList<VersionReferenceDto<WikiPageDto>>(command.getSourceReferences().length);
            for (String source : command.getSourceReferences()) {
                ReferenceDto<?> ref = entityReferenceResolver.decodeInterwikiLink(source);
                if (ref != null && EntityCache.ARTIFACT_TYPE.equals(ref.getTypeId()) && ref.getId() != null) {
                    if (ref instanceof VersionReferenceDto<?>) {
                        sourcePages.add(new VersionReferenceDto<WikiPageDto>((VersionReferenceDto) ref));
                    } else {
                        // A reference without a version becomes a versioned reference with a null
                        // version.
                        sourcePages.add(new VersionReferenceDto<WikiPageDto>(EntityCache.ARTIFACT_TYPE, ref.getId(), null));
                    }
                }
            }
        }
        return sourcePages;
    }

    protected WikiPageDto resolveTargetPage(CopyWikiCommand command, UserDto user) {
        WikiPageDto targetPage;
        // The resolved entity is cast directly: a null result passes through, but an entity of
        // another type throws ClassCastException.
        targetPage = (WikiPageDto) entityReferenceResolver.resolve(user, command.getTargetReference());
        return targetPage;
    }


    /**
     * @param entityReferenceResolver
     *            the entityReferenceResolver to set
     */
    public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
        this.entityReferenceResolver = entityReferenceResolver;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }

}

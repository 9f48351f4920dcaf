/*
 * Handles the create, edit, preview, update and delete requests for comments on wiki pages.
 * populate loads either an existing comment (by commentId) or a page (by doc_id) into the form and
 * request attributes, and saves a submit token. create and update consume that token so a repeated
 * submit is ignored, hand the work to ArtifactCommentManager, and show vetoed or unauthorized
 * changes as global messages instead of failing. Both then redirect through the "close" forward,
 * which carries the URL-encoded "success" path. edit and preview reuse populate; preview only
 * renders the edited markup to HTML and saves nothing.
 */
package com.oblavel.codebeamer.servlet.wikispace;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dao.impl.WikiPageCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelperMultipart;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Creates, edits, previews and deletes wiki page comments.
 */
public class WikiPageCommentCrudAction extends CrudDispatchAction {

    private static final Logger logger = Logger.getLogger(WikiPageCommentCrudAction.class);

    /**
     * Service singletons are fetched once per action instance; no per-request data is kept in
     * fields.
     */
    private ArtifactCommentManager artifactCommentManager = ArtifactCommentManager.getInstance();

    private WikiPageCommentDao wikiPageCommentDao = WikiPageCommentDaoImpl.getInstance();

    private WikiPageManager wikiPageManager = WikiPageManager.getInstance();

    private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

    private Indexer indexer = Indexer.getInstance();

    /** The post request key name. */
    private static final String PAGE_COMMENT_PARAM = "comment";


    /**
     * Maps the preview and edit button message keys to the preview() and edit() dispatch methods.
     */
    public WikiPageCommentCrudAction() {
        addKeyMethod("button.preview", "preview");
        addKeyMethod("button.edit", "edit");
    }


    @Override
    public ActionForward create(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
    	ActionForward forw;

        UserDto user = (UserDto) request.getUserPrincipal();
        WikiPageCommentForm form = (WikiPageCommentForm) frm;
        
        WikiPageDto wikiPage = new WikiPageDto();
        // A missing or non-numeric doc_id makes Integer.valueOf throw NumberFormatException before
        // anything is saved.
        wikiPage.setId(Integer.valueOf(form.getDoc_id()));

        // guard against double submission
        if (isTokenValid(request, true)) {
            // The token is consumed here, so a second identical submit skips creation but still
            // gets the redirect below.
            BinaryStreamDto blobStream = BinaryStreamDtoHelperMultipart.createFromUpload(form.getUploadFile1());

            // The attachment name is null when the form has no upload field, matching a blob built
            // from no upload.
            String attachmentFileName = (form.getUploadFile1() == null ? null : form.getUploadFile1().getOriginalFilename());
            String description = form.getComment();
            try {
                artifactCommentManager.createWikiPageComment(request, user, wikiPage, description, "W", blobStream, attachmentFileName);
            } catch (ChangeVetoedException ex) {
                // A vetoed creation is only reported as a message; the method still redirects as
                // if it had succeeded.
                GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
            }            
        }

        //success
        forw = mapping.findForward("success");
        // For a success path P and page 7 this gives
        // "P?doc_id=7&orgDitchnetTabPaneId=wiki-page-comments", which opens the page on its
        // comments tab.
        String targetURL = forw.getPath() + "?doc_id=" + wikiPage.getId() + "&orgDitchnetTabPaneId=wiki-page-comments";
        // Read from the raw request parameter rather than the form's forward_doc_id property.
        String forwardDocId = request.getParameter("forward_doc_id");
		if (StringUtils.isNotBlank(forwardDocId)) {
			// forward to other than the default active wiki page
			targetURL += "&forward_doc_id=" + forwardDocId;
		}

        //close
        forw = mapping.findForward("close");
        // targetURL is encoded so its own "?" and "&" stay inside the single targetURL parameter
        // of the close path.
        String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL);
        forw = new ActionForward(forw.getName(), path, true);

        logger.info("create - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

        return forw;
    }


    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws AccessRightsException {
        ActionForward forw;

        // -1 stands for a missing or non-numeric commentId, so the check below rejects both.
        int commentId = getCommentId(request);
        if (commentId > 0) {
            WikiPageCommentDto comment = wikiPageCommentDao.findById(commentId);
            // An unknown comment, or one with no artifact, falls through to the plain success
            // forward.
            if (comment != null && comment.getArtifact() != null) {

                ArtifactDto artifact = comment.getArtifact();
                UserDto user = (UserDto) request.getUserPrincipal();
                // The page lookup is done with the user; if it returns null, no delete is
                // attempted, but the redirect to the page is still built.
                WikiPageDto wikiPage = wikiPageManager.findById(user, artifact.getId());
                if (wikiPage != null) {
                    try {
                        // The index entry is removed only when the manager delete returns
                        // normally, because either exception skips the next line.
                        artifactCommentManager.delete(user, comment, new ActionData(request));
                        //remove it from index
                        indexer.delete(comment);
                    } catch (AccessRightsException ex) {
                        logger.warn("User " + user + " is not authorized deleting comment id: " + commentId, ex);
                        GlobalMessages.getInstance(request).addMessage(2, ex.toString());
                    } catch (ChangeVetoedException ex) {
                        GlobalMessages.getInstance(request).addMessage(2, ex.toString());
                    }
                }

                //success
                forw = mapping.findForward("success");
                String targetURL = forw.getPath() + "?doc_id=" + artifact.getId() + "&orgDitchnetTabPaneId=wiki-page-comments";
                // This constructor takes the path and the redirect flag, so the browser is sent to
                // the page's comments tab.
                forw = new ActionForward(targetURL, true);

                return forw;
            }
        }

        // Reached only when commentId is missing, not positive, or names no usable comment.
        forw = mapping.findForward("success");
        return forw;
    }


    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        // populate fills the form and request; its own forward is ignored in favour of "edit".
        populate(mapping, form, request, response);

        ActionForward forw = mapping.findForward("edit");
        logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

        return forw;
    }


    @Override
    public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        // An existing comment id takes precedence; doc_id is used only when no comment is
        // addressed, that is, for a new comment.
        int commentId = getCommentId(request);
        if (commentId > 0) {
            WikiPageCommentDto comment = wikiPageCommentDao.findById(commentId);
            if (comment != null) {
                try {
                    // BeanUtils converts the page id for the form's String property; a failure is
                    // only logged and the request attributes are still set.
                    BeanUtils.setProperty(form, "doc_id", comment.getWikiPage().getId());
                    BeanUtils.setProperty(form, PAGE_COMMENT_PARAM, comment.getDescription());
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                // The DTO goes under "comment"; preview later overwrites this attribute with
                // rendered HTML.
                request.setAttribute(PAGE_COMMENT_PARAM, comment);
                request.setAttribute("commentId", comment.getId());
                request.setAttribute("wikiPage", comment.getWikiPage());
                
                // Issues the token that the following create or update submit must present.
                saveToken(request);
            }
        } else {
            int doc_id = getPageId(request);
            if (doc_id > 0) {
                UserDto user = (UserDto) request.getUserPrincipal();
                WikiPageDto page = wikiPageManager.findById(user, doc_id);
                if (page != null) {
                    request.setAttribute("wikiPage", page);
                    
                    saveToken(request);
                }
            }
        }

        ActionForward forw = mapping.findForward("success");
        logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

        return forw;
    }


    @Override
    public ActionForward update(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response)
            throws IOException, IllegalArgumentException, AccessRightsException {

        UserDto user = (UserDto) request.getUserPrincipal();

        int commentId = getCommentId(request);
        // Because of short-circuit evaluation the token is only checked, and reset, when a comment
        // id is present; a resubmit then fails the check.
        if (commentId > 0 /* guard against double submission */ && isTokenValid(request, true)) {
            WikiPageCommentDto comment = wikiPageCommentDao.findById(commentId);
            if (comment != null) {
                WikiPageCommentForm form = (WikiPageCommentForm) frm;
                String description = form.getComment();

                //Process the wiki macros
                CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, comment.getArtifact().getProject(), comment, user);
                // Macros are processed against a context built from the comment's project before
                // the text is stored.
                description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);


                comment.setDescription(description);
                BinaryStreamDto blobStream = BinaryStreamDtoHelperMultipart.createFromUpload(form.getUploadFile1());
                try {
                    artifactCommentManager.update(user, comment, new ActionData(request), blobStream);
                    // Reindexing is requested for the comment's class, not for the single updated
                    // comment.
                    indexer.indexArtifacts(comment.getClass());
                } catch (AccessRightsException ex) {
                    logger.warn("User " + user + " is not authorized updating comment id: " + commentId, ex);
                    GlobalMessages.getInstance(request).addMessage(2, ex.toString());
                } catch (ChangeVetoedException ex) {
                    GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
                }

                // The redirect to the page happens even when the update was rejected, so messages
                // appear there.
                return getCloseForward(mapping, comment.getWikiPage().getId().toString());
            }
        }

        // An empty doc_id gives a target of "P?doc_id=" for success path P.
        return getCloseForward(mapping, "");
    }


    /**
     * This method handles the preview
     */
    public ActionForward preview(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response) {

        UserDto user = (UserDto) request.getUserPrincipal();

        WikiPageCommentForm form = (WikiPageCommentForm) frm;
        // Saved first because populate overwrites the form's comment with the stored text when
        // commentId is given.
        String editedComment = form.getComment();

        populate(mapping, frm, request, response);

        // Restores the user's edit; setComment trims it and turns a blank one into null.
        form.setComment(editedComment);

        WikiPageDto page = wikiPageManager.findById(user, this.getPageId(request));
        // An empty comment DTO stands in for the comment in the macro context, since the preview
        // has no saved comment.
        WikiPageCommentDto comment = new WikiPageCommentDto();

        //Process the wiki macros
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, page.getProject(), comment, user);
        // Markup is first macro-processed for preview, then rendered to HTML from that processed
        // text.
        form.setComment(wikiMarkupProcessor.processBeforePreviewing(request, form.getComment(), wikiContext));

        String description = wikiMarkupProcessor.transformToHtml(request, form.getComment(), "W", false, page.getProject(), user);
        // Replaces the DTO that populate stored under the same key with the HTML string.
        request.setAttribute(PAGE_COMMENT_PARAM, description);

        ActionForward forw = mapping.findForward("preview");
        logger.info("preview - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

        return forw;
    }


    private int getPageId(HttpServletRequest request) {
        // NumberUtils.toInt returns -1 for a null or unparsable parameter.
        return NumberUtils.toInt(request.getParameter("doc_id"), -1);
    }


    private int getCommentId(HttpServletRequest request) {
        // Same -1 default as getPageId, so callers test for a positive value.
        return NumberUtils.toInt(request.getParameter("commentId"), -1);
    }


    /**
     * Builds the same close-then-target redirect as create, but without the comments tab or
     * forward_doc_id parameters.
     */
    private ActionForward getCloseForward(ActionMapping mapping, String doc_id) {

        ActionForward forw = mapping.findForward("success");
        String targetURL = forw.getPath() + "?doc_id=" + doc_id;

        forw = mapping.findForward("close");
        String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL);
        forw = new ActionForward(forw.getName(), path, true);

        return forw;
    }

}

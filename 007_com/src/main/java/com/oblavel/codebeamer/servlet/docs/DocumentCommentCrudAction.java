/*
 * Handles the popup that adds, edits and deletes comments on a document, where a comment is a
 * child artifact of the document and each uploaded file becomes a further child artifact carrying
 * the same comment text. populate, and edit which calls it, fill the form and request from
 * parameters and forward to the "edit" view. create and update write inside one transaction
 * through the shared ArtifactManager singleton, and delete removes either one artifact or a whole
 * attachment group. create, update and delete then redirect to a forward chosen by
 * getForwardByDocumentType, and create and update wrap that forward in the inline-popup close
 * page. update falls back to create when no commentId is posted.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.struts.CrudDispatchAction;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;

/**
 * Comment add/delete/update controllers.
 */
public class DocumentCommentCrudAction extends CrudDispatchAction {

    private static final Logger logger = Logger.getLogger(DocumentCommentCrudAction.class);

    /**
     * Static singleton shared by every instance of this action and every request it serves.
     */
    private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

    public DocumentCommentCrudAction() {
        super();

        // Binds the button.edit key to the edit method in the inherited dispatch setup, so that
        // button reaches edit().
        addKeyMethod("button.edit", "edit");
    }

    public void action(ActionMapping actionMapping, ActionForm actionForm
            , HttpServletRequest request
            , HttpServletResponse response) {
        // This endpoint only logs the URI and answers 501 Not Implemented; it writes no body and
        // returns no forward.
        logger.warn("Invalid call, not implemented endpoint for request: " + request.getRequestURI());
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Fill up the commentForm for edit a comment on a document
     */
    @Override
    public ActionForward populate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Let's check the comment Id. Create new if not set.
        UserDto user = (UserDto) request.getUserPrincipal();

        // getCommentId yields -1 for a missing or non-numeric value, so commentId=abc is treated
        // like no commentId and takes the new-comment branch.
        int commentId = getCommentId(request);
        if (commentId > 0) {
            ArtifactDto comment = artifactManager.findById(user, Integer.valueOf(commentId));

            // If no comment is found, nothing is put on the form or request, yet the edit view is
            // still forwarded to.
            if (comment != null) {
                //fill the form with data
                try {
                    // BeanUtils sets the form properties by reflection; any failure, including a
                    // null parent, is only logged so the view still renders with what was set.
                    BeanUtils.setProperty(form, "doc_id", comment.getParent().getId());
                    BeanUtils.setProperty(form, "comment", comment.getDescription());
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                request.setAttribute("commentId", comment.getId());
                request.setAttribute("document", comment.getParent());
            }
        } else {
            // A missing doc_id becomes -1 here; if the lookup finds no document, the request fails
            // with IllegalArgumentException instead of rendering an empty form.
            int docId = getDocId(request);
            ArtifactDto doc = artifactManager.findById(user, Integer.valueOf(docId));
            if (doc == null) {
                throw new IllegalArgumentException("Invalid parameter doc_id=" + docId);
            }

            //fill the form with data
            try {
                BeanUtils.setProperty(form, "doc_id", doc.getId());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            request.setAttribute("document", doc);
        }
        ActionForward forw = mapping.findForward("edit");
        // Logs which forward was chosen, for tracing the popup flow.
        logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
        return forw;
    }

    /**
     * Add a comment into the comment list
     */
    @Override
    public ActionForward create(final ActionMapping mapping, ActionForm actionForm,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Takes the user from ControllerUtils, unlike populate, which casts the request principal.
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final DocumentCommentForm form = (DocumentCommentForm) actionForm;

        // A cancelled request writes nothing but is still redirected to close the popup.
        if (!isCancelled(request)) {
            try {
                // A missing or anonymous user creates nothing and gets no error message, only the
                // redirect.
                if (user != null && !Config.isAnonymousUser(user)) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric doc_id; the
                    // catch below passes it on through reThrow.
                    final ArtifactDto doc =  artifactManager.findById(user, Integer.valueOf(form.getDoc_id()));
                    if (doc != null) {
                        // Every artifact and the document update run in one transaction, so they
                        // commit or fail together.
                        artifactManager.doInTransaction(new TransactionCallback<Void>() {
                            @Override
                            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                                // One timestamp is shared by all artifacts created in this call.
                                Date now = new Date();

                                Map<String, File> uploadedFiles = form.getUploadedFiles(user, request);
                                // With uploads, each file becomes its own child artifact named
                                // after its upload key and described by the comment text; no
                                // text-only comment is made and the document is not updated in
                                // this branch.
                                if (uploadedFiles != null && 0 < uploadedFiles.size()) {

                                    for (Map.Entry<String, File> upload : uploadedFiles.entrySet()) {
                                        ArtifactDto attachment = new ArtifactDto();

                                        attachment.setTypeId(13);
                                        attachment.setParent(doc);
                                        attachment.setOwner(user);
                                        attachment.setCreatedAt(now);
                                        attachment.setDescriptionFormat("W");
                                        attachment.setDescription(form.getComment());
                                        attachment.setName(upload.getKey());

                                        // Builds the stored content from the temporary file; its
                                        // length becomes the artifact's file size.
                                        BinaryStreamDto content = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
                                        content.setFileName(upload.getKey());
                                        attachment.setFileSize(content.getLength());

                                        artifactManager.create(user, attachment, content, request);
                                    }

                                } else if (StringUtils.isNotBlank(form.getComment())) {
                                    ArtifactDto comment = new ArtifactDto();

                                    comment.setTypeId(13);
                                    comment.setParent(doc);
                                    comment.setOwner(user);
                                    comment.setCreatedAt(now);
                                    // The name comes from the millisecond clock, e.g. a Date whose
                                    // getTime() is 1234 gives Comment-1234.
                                    comment.setName("Comment-" + now.getTime());
                                    comment.setDescriptionFormat("W");
                                    comment.setDescription(form.getComment());

                                    artifactManager.create(user, comment, null, request);

                                    ArtifactDto clonedDoc = doc;
                                    // Read-only instances are cloned before being changed; other
                                    // instances are changed and updated in place.
                                    if (doc instanceof ReadOnlyDto) {
                                        clonedDoc = doc.clone();
                                    }
                                    MessageSource messageSource = ControllerUtils.getMessageSource(request);
                                    clonedDoc.setComment(comment.getDescription());
                                    // The attribute is keyed by the localized
                                    // document.comment.label message in the request locale, and
                                    // its value is a fresh Date rather than now.
                                    clonedDoc.setAttribute(messageSource.getMessage("document.comment.label", null, request.getLocale()), new Date());
                                    artifactManager.update(user, clonedDoc, null, request);
                                }

                                return null;
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Each of these three checked exception types is thrown again as itself; the order
                // only matters in that all of them must be checked before the generic reThrow.
                TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
                TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);

                TransactionSupport.reThrow(ex);
            } finally {
                // Temporary upload files are cleaned up on success and failure alike, but only
                // when the request was not cancelled.
                form.cleanupUploadedFiles(user);
            }
        }

        return getCloseForward(user, mapping, form.getDoc_id());
    }

    /**
     * Delete a comment from the comment list
     */
    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        // The raw docId string is used both for the group lookup and for the redirect.
        String docId = request.getParameter("docId");

        try {

            // trimToNull makes a blank value null, so nothing is deleted; a non-numeric value
            // throws NumberFormatException, which the catch turns into a message.
            Integer commentId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("commentId")));
            if (!isCancelled(request) && commentId != null) {
                // delsingle=true, in any letter case, deletes only this artifact; any other value
                // deletes the comment's whole attachment group.
                boolean single  = Boolean.parseBoolean(request.getParameter("delsingle"));
                if (single) {
                    artifactManager.delete(user, commentId, request);
                } else {
                    // Loads every attachment group of the document, indexes them by id and takes
                    // the one keyed by commentId; a missing docId makes Integer.valueOf throw,
                    // which ends in the catch.
                    ArtifactAttachmentGroup group = PersistenceUtils.createLookupMap(artifactManager.getArtifactAttachmentGroups(user, Integer.valueOf(docId))).get(commentId);

                    if (group != null) {
                        // Removes the group's own artifact and all its attachments with a single
                        // delete call.
                        artifactManager.delete(user, PersistenceUtils.grabIdSet(Collections.singleton(group), group.getAttachments()), request);
                    }
                }
            }

        } catch (Exception ex) {
            // Errors become global messages instead of propagating, so the redirect below still
            // happens.
            GlobalMessages.getInstance(request).error(ex);
        }

        // Redirects without the popup-close wrapper used by create and update.
        return getSuccessForward(user, mapping, docId);
    }

    public ActionForward edit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // The forward returned by populate is discarded; edit looks up and logs the "edit" forward
        // itself.
        populate(mapping, form, request, response);
        ActionForward forw = mapping.findForward("edit");
        logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
        return forw;
    }

    /**
     * Update an existing comment
     */
    @Override
    public ActionForward update(final ActionMapping mapping, ActionForm actionForm,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final DocumentCommentForm form = (DocumentCommentForm) actionForm;

        // A cancelled update changes nothing and only redirects.
        if (!isCancelled(request)) {
            //get the comment-Id
            Integer commentId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("commentId")));

            // A request without a commentId is handled entirely by create, which returns its own
            // forward.
            if (commentId == null) {
                return create(mapping, actionForm, request, response);
            }

            final ArtifactDto comment = artifactManager.findById(user, commentId);
            // A missing or non-writable comment is skipped without any message; the popup still
            // closes.
            if (comment != null) {
                if (comment.isWritable()) {
                    try {
                        Map<String, File> uploadedFiles = form.getUploadedFiles(user, request);

                        // StringUtils.equals is null-safe, so a null description and a null form
                        // comment count as unchanged.
                        final boolean newComment = !StringUtils.equals(comment.getDescription(), form.getComment());
                        final boolean newUploads = uploadedFiles != null && 0 < uploadedFiles.size();

                        // When neither the text changed nor files were uploaded, no transaction is
                        // opened.
                        if (newComment || newUploads) {
                            artifactManager.doInTransaction(new TransactionCallback<Void>() {
                                @Override
                                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                                    Date now = new Date();
                                    // A mutable copy lets uploads that match an existing
                                    // attachment name be removed; whatever is left becomes new
                                    // attachments below.
                                    Map<String, File> newFiles = newUploads ? new HashMap<String, File>(uploadedFiles) : new HashMap<String, File>(0);
                                    // Finds the comment's group by loading every group of its
                                    // parent document and keying them by id.
                                    ArtifactAttachmentGroup group = PersistenceUtils.createLookupMap(artifactManager.getArtifactAttachmentGroups(user, comment.getParent())).get(commentId);

                                    if (group != null) {
                                        // The text is updated on the comment artifact itself only
                                        // if it has no file size or the group has no attachments;
                                        // otherwise the new text reaches the attachments in the
                                        // loop below.
                                        if (newComment && (group.getDto().getFileSize() == null
                                                        || group.getAttachments() == null || group.getAttachments().isEmpty())) {
                                            //only comment to edit
                                            ArtifactDto comment = group.getDto().clone();

                                            comment.setLastModifiedAt(now);
                                            comment.setLastModifiedBy(user);
                                            comment.setDescription(form.getComment());
                                            comment.setComment(null);

                                            artifactManager.update(user, comment, null, request);
                                        }

                                        // Each existing attachment gets the new text; an upload
                                        // whose key equals its name replaces its content, e.g.
                                        // existing a.txt with uploads a.txt and b.txt updates
                                        // a.txt here and leaves b.txt for creation.
                                        if (group.getAttachments() != null && 0 < group.getAttachments().size()) {
                                            for (ArtifactRevision<?> revision : group.getAttachments()) {
                                                ArtifactDto attachment = ((ArtifactDto) revision.getDto()).clone();

                                                attachment.setLastModifiedAt(now);
                                                attachment.setLastModifiedBy(user);
                                                attachment.setDescription(form.getComment());
                                                attachment.setComment(null);

                                                BinaryStreamDto newContent = null;
                                                File newFile = newFiles.remove(attachment.getName());
                                                if (newFile != null) {
                                                    newContent = BinaryStreamDtoHelper.createFromFile(newFile, false, null);
                                                    newContent.setFileName(attachment.getName());
                                                    attachment.setFileSize(newContent.getLength());
                                                }

                                                // An attachment whose text is unchanged and that has
                                                // no matching upload is not written at all.
                                                if (newComment || newContent != null) { //Do update only when we have something to update
                                                    artifactManager.update(user, attachment, newContent, request);
                                                }
                                            }
                                        }
                                    }

                                    // Uploads left over take the owner and creation time of the
                                    // edited comment, not the current user and time.
                                    if (newFiles != null && 0 < newFiles.size()) {
                                        for (Map.Entry<String, File> upload : newFiles.entrySet()) {
                                            ArtifactDto attachment = new ArtifactDto();

                                            attachment.setTypeId(13);
                                            attachment.setParent(comment.getParent());
                                            attachment.setOwner(comment.getOwner());
                                            attachment.setCreatedAt(comment.getCreatedAt());
                                            attachment.setDescriptionFormat("W");
                                            attachment.setDescription(form.getComment());
                                            attachment.setName(upload.getKey());

                                            BinaryStreamDto content = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
                                            content.setFileName(upload.getKey());
                                            attachment.setFileSize(content.getLength());

                                            artifactManager.create(user, attachment, content, request);
                                        }
                                    }

                                    return null;
                                }
                            });
                        }

                    } catch (Exception ex) {
                       // Unlike create, failures are reported as a global message and not thrown
                       // again.
                       GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
                    } finally {
                        // Temporary upload files are removed whether or not the transaction
                        // succeeded.
                        form.cleanupUploadedFiles(user);
                    }
                }
            }
        }
        return getCloseForward(user, mapping, form.getDoc_id());
    }

    /**
     * Gets the parameter as an int
     *
     * @param request
     *            The HTTP Servlet Request
     * @param paramName
     *            The parameter name
     * @return The parameter, or -1 if the parameter was not found or was not an
     *         int
     */
    private int getIntParameter(HttpServletRequest request, String paramName) {
        // NumberUtils.toInt returns -1 for null or unparseable text, e.g. "12a" gives -1.
        return NumberUtils.toInt(request.getParameter(paramName), -1);
    }

    /**
     * Return the document Id parameter
     */
    private int getDocId(HttpServletRequest request) {
        return getIntParameter(request, "doc_id");
    }

    /**
     * Return the commentId parameter
     */
    private int getCommentId(HttpServletRequest request) {
        return getIntParameter(request, "commentId");
    }

    /**
     * Select which forward used to closes popup windows depending on the edited
     * document type
     */
    private ActionForward getCloseForward(UserDto user, ActionMapping mapping, String doc_id) {
        // doc name and path
        ActionForward forw = getForwardByDocumentType(user, mapping, doc_id);
        // The doc_id is appended as given, e.g. a forward path /p with doc_id 42 becomes
        // /menu/closeInlinePopup.jsp?targetURL=/p?doc_id=42 after the next step.
        String path = forw.getPath() + "?doc_id=" + doc_id;

        //The following is the path when it was called from a jsp from an inline popup
        path = "/menu/closeInlinePopup.jsp?targetURL=" + path;

        // The new forward is a redirect that keeps the original forward's name.
        forw = new ActionForward(forw.getName(), path, true);
        return forw;
    }

    /**
     * Select which forward used depending on the edited document type
     */
    private ActionForward getSuccessForward(UserDto user, ActionMapping mapping, String doc_id) {
        // doc name and path
        ActionForward forw = getForwardByDocumentType(user, mapping, doc_id);
        String path = forw.getPath() + "?doc_id=" + doc_id;
        // Same query as getCloseForward but without the close-popup page, still as a redirect.
        forw = new ActionForward(forw.getName(), path, true);
        return forw;
    }

    /**
     * Chooses "wikisuccess" only when doc_id resolves to a WikiPageDto, otherwise "success".
     */
    private ActionForward getForwardByDocumentType(UserDto user, ActionMapping mapping, String doc_id) {
        ActionForward forw = null;
        // An empty doc_id or the literal text undefined skips the lookup; any other non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        if ((!StringUtils.isEmpty(doc_id) && !doc_id.equals("undefined"))) {
            ArtifactDto doc = artifactManager.findById(user, Integer.valueOf(doc_id));
            if (doc != null && doc instanceof WikiPageDto) {
                //definitely a wiki page
                forw = mapping.findForward("wikisuccess");
            }
        }
        if (forw == null) {
            forw = mapping.findForward("success");
        }
        return forw;
    }

}

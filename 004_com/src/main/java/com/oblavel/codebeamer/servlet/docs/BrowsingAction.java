/*
 * Dispatches the document browser's list actions to forwards, then appends a folder id to the
 * chosen forward's path. doExecute takes the first action that matches, either through a request
 * parameter of that name or through the form's action field; paste and delete match only through
 * the field. Copy and cut store the selection in the session clipboard. Paste hands the clipboard
 * items to the document manager and empties the clipboard after a cut, and delete always clears
 * it. Both managers are injected through the setters at the end and must be set before a request
 * arrives.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.NoEditPermissionsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

/**
 * Handles all the Documents/Knowledge Manager document repository actions
 */
public class BrowsingAction extends AutowiringAction {

    /** {@link Logger} object for this class */
    private static final Logger log = Logger.getLogger(BrowsingAction.class);

    /**
     * Pasting goes through documentManager, while lookups, deletes and temporary releases go
     * through artifactManager.
     */
    private DocumentManager documentManager;
    private ArtifactManager artifactManager;

    /**
     * Is this current invoked action was specified trough http request
     */
    private boolean isFormAction( HttpServletRequest request, ListDocumentForm listForm, String action ) {
        // The parameter only has to be present, whatever its value; otherwise the form's action
        // field must equal the name exactly.
        if ( request.getParameter( action ) != null ) {
            return true;
        }
        if ( action.equals(listForm.getAction())) {
            return true;
        }
        return false;
    }

    /**
     * @see com.oblavel.codebeamer.struts.AutowiringAction#doExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward doExecute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
        ListDocumentForm listForm = (ListDocumentForm) form;
        // Name of the query parameter that carries the folder id appended at the end; the
        // add-document and release-temporary branches switch it to dir_id.
        String doc_id = "doc_id";

        ActionForward forw = null;
        UserDto user = (UserDto) request.getUserPrincipal();
        ProjectDto targetProject = ControllerUtils.getCurrentProject( request );

        // Attributes
        if (isFormAction(request,listForm,"attributes")) {
            forw = mapping.findForward("forwardAttributes");

        // Permissions
        } else if (isFormAction(request,listForm,"permissions")) {
            forw = mapping.findForward("forwardPermissions");

        // Notification
        } else if (isFormAction(request,listForm,"notification")) {
        	forw = mapping.findForward("forwardNotification");

        // Add document
        } else if (isFormAction(request,listForm,"add_document")) {
            forw = mapping.findForward("forwardAddDocument");
            doc_id = "dir_id";

        // Copy/Cut
        } else if (isFormAction(request,listForm,"copy") || isFormAction(request,listForm,"cut")) {
            // Only the session clipboard changes here; no documents are touched until paste.
            copyOrCut(request,listForm,targetProject);
            // Back to the original location without reloading the data
            String path = request.getHeader("referer");
            if (StringUtils.isBlank(path)) {
                forw = mapping.findForward("browse");
            } else {
                forw = new ActionForward(path, true);
            }


        // Paste
        } else if ("paste".equals(listForm.getAction())) {
            try {
                pasteDocuments(request, listForm.getCurrentDirectory(), user, targetProject);
                forw = mapping.findForward("browse");
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (!(ex instanceof AccessRightsException)) {
                    log.warn(ex.getMessage(), ex);
                } else {
                    log.info("Exception: "+msg);
                }
                // Present the error messages
                ActionMessages errors = new ActionMessages();
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
                saveErrors(request, errors);

                forw = mapping.getInputForward();
            }

            // Delete
        } else if ("delete".equals(listForm.getAction())) {
            forw = deleteAction(mapping, listForm, request, user);
            // Runs whether the delete succeeded or failed, so the clipboard no longer holds the
            // earlier selection.
            clearClipboard(request);

        // Showdeleted
        } else if (isFormAction(request,listForm,"showdeleted")) {
            forw = mapping.findForward("browse");

        // ReleaseTemp
        } else if (isFormAction(request,listForm,"releaseTemp")) {
            releaseTemporary(request, listForm, user);
            forw = mapping.findForward("browse");
            doc_id = "dir_id";

        // Unexpected case
        } else {
            // Reached when no known action matched; the request still ends on the browse page.
            log.warn("We shouldn't reach this code.");
            forw = mapping.findForward("browse");
        }

        String forw_name = forw.getName();
        String path = forw.getPath();
        // An explicit doc_id from the form wins. Otherwise the current directory is used, or its
        // parent when the directory can no longer be found, for example right after it was
        // deleted.
        String dir_id = StringUtils.trimToNull(listForm.getDoc_id());
        if (dir_id == null) {
            ArtifactDto currentDirectory = listForm.getCurrentDirectory();
            if (currentDirectory != null) {
                // do not forward with not existing directory id
                if (dirExists(user, currentDirectory)) {
                    dir_id = String.valueOf(currentDirectory.getId());
                } else if (currentDirectory.getParent() != null) {
                    dir_id = String.valueOf(currentDirectory.getParent().getId());
                }
            }
        }

        if (dir_id != null) {
            // Adds name=id to the path, giving doc_id=12 or dir_id=12 for folder 12 depending on
            // the branch taken above.
            path = ActionUtils.appendParam(path, doc_id + "=" + dir_id);
        }
        // Builds a new forward with the extended path and keeps the name and redirect flag,
        // instead of changing the forward held by the mapping.
        forw = new ActionForward(forw_name, path, forw.getRedirect());
        log.info("Forward name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
        return forw;
    }

    /**
     * Reloads the directory with the user's rights; a null directory or id counts as missing, and
     * so does one the lookup returns null for.
     */
    private boolean dirExists(UserDto user, ArtifactDto dir) {
        if (dir == null || dir.getId() == null) {
            return false;
        }
        dir = artifactManager.findById(user, dir.getId());
        return dir != null;
    }

    /**
     * Clears the clipboard.
     */
    private void clearClipboard(HttpServletRequest request) {
        // The clipboard lives in the session, so clearing it affects every later request of that
        // user.
        Clipboard clipboard = Clipboard.getInstance(request.getSession());
        clipboard.clear();
    }

    /**
     * Paste the cut/copied files.
     */
    private void pasteDocuments(HttpServletRequest request, ArtifactDto targetDir, UserDto user, ProjectDto targetProject) throws AccessRightsException {
        Clipboard clipboard = Clipboard.getInstance(request.getSession());

        // With nothing to paste it returns quietly, and the caller still forwards to browse.
        if(clipboard == null || clipboard.getContents() == null) {
            log.warn("Clipboard is empty");
            return;
        }

        boolean isCut = clipboard.isCut();

        boolean overwrite = true;
        DocumentSelection selection = (DocumentSelection) clipboard.getContents();
        // Struts keeps the default message bundle under this request attribute; it formats the
        // error texts below.
        MessageResources messageResources = (MessageResources) request.getAttribute("org.apache.struts.action.MESSAGE");
        try {
            documentManager.pasteDocuments(user, request, targetProject, targetDir, selection.getItems(), isCut, true);
        } catch (NoEditPermissionsException ex) {
            // Each checked failure becomes a RuntimeException carrying a localized message, which
            // doExecute shows to the user.
            String message = messageResources.getMessage("docs.edit.doc.permission.denied",
                    ex.getUser().getName(), ex.getPath().getPath());
            throw new RuntimeException(message);
        } catch (CopyToSubdirectoryException ex) {
            String message;
            if (isCut) {
                message = messageResources.getMessage("docs.cannot.moveto.subdir", ex.getPath());
            } else {
                message = messageResources.getMessage("docs.cannot.copyto.subdir", ex.getPath());
            }
            throw new RuntimeException(message);
        } catch (DocumentExistsException ex) {
            String message = messageResources.getMessage("error.file.exists", ex.getPath());
            throw new RuntimeException(message);
        } finally {
            // After a cut the clipboard is emptied even when the paste failed, while a copied
            // selection stays and can be pasted again.
            if (isCut) {
                clipboard.setCut(false);
                clipboard.clear();
            }
        }
    }

    /**
     * Sets the current selection to the clipboard.
     */
    private void copyOrCut(HttpServletRequest request, ListDocumentForm form, ProjectDto targetProject) {
        // Without a current project nothing is stored, and the clipboard keeps its earlier
        // contents.
        if (targetProject == null || targetProject.getId() == null ) {
            return;
        }
        Clipboard clipboard = Clipboard.getInstance(request.getSession());
        // The selection records the project id together with the selected artifact ids.
        clipboard.setContents(new DocumentSelection(targetProject.getId(), form.getArtifactIds()));
        // Cut mode is set only when the cut action matched; otherwise the selection counts as a
        // copy.
        clipboard.setCut(isFormAction(request,form,"cut"));
    }

    /**
     * Deletes the current selection.
     */
    private ActionForward deleteAction(ActionMapping mapping, ListDocumentForm listForm, HttpServletRequest request, UserDto user) {
        try {
            List<ArtifactDto> artifactsDeleted = artifactManager.remove(user, listForm.getArtifactIds(), request);

            // There are three cases in which the back navigation is invalid:
            //   1) document list "Delete" button to delete a folder from another folder
            //   2) image browser (or other dialogs) "Delete" button to delete a folder
            //   3) document details page "Delete" button to delete the file viewed

            String referer = StringUtils.trimToNull(request.getHeader("referer"));
            // Only a single deleted folder needs special handling. If the referer is missing or
            // points at that folder's own page, going back would land on a deleted folder, so its
            // parent is used, or else the project's document root.
            if ((artifactsDeleted.size() == 1) && artifactsDeleted.get(0).isDirectory()) {
                ArtifactDto dirDeleted = artifactsDeleted.get(0);
                if (referer == null || referer.endsWith(request.getContextPath() + dirDeleted.getUrlLink())) {
                    // Cleared so that, when the folder has neither parent nor project, the code
                    // falls through to the configured forward and not to the deleted folder's
                    // page.
                    referer = null;
                    // Case 1 && 2: stay on the parent page if available
                    ArtifactDto parentDir = dirDeleted.getParent();
                    if (parentDir != null) {
                        return new ActionForward(parentDir.getUrlLink(), true);
                    } else {
                        ProjectDto project = dirDeleted.getProject();
                        if (project != null) {
                            // Case 2 (continued): Go to folder root of the project
                            String url = "/proj/doc.do?proj_id=" + project.getId();
                            return new ActionForward(url, true);
                        }
                    }
                }
            }

            // Case 3: navigate back to the referer page
            if (referer != null) {
                return new ActionForward(referer, true);
            }
            // Report listings have their own forwards, both on success and on failure.
            String frw = listForm.isListingReports() ? "successDeleteReport" : "successDelete";
            return mapping.findForward(frw);
        } catch(Exception ex) {
            // Present the error messages
            String errorCode = "errors.technical";
            // Permission errors and vetoed changes get their own message keys; every other
            // exception is reported as technical.
            if(ex instanceof AccessRightsException) {
                errorCode = "errors.permission";
            }
            else if(ex instanceof ChangeVetoedException) {
                errorCode = "errors.message";
            }

            ActionMessages errors = new ActionMessages();
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode, ex.getMessage()));
            saveErrors(request, errors);

            String frw = listForm.isListingReports() ? "failureDeleteReport" : "failureDelete";
            return mapping.findForward(frw);
        }
    }

    private void releaseTemporary(HttpServletRequest request, ListDocumentForm listForm, UserDto user) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other value, or no
        // parameter, gives false.
        boolean activate = Boolean.valueOf(request.getParameter("releaseTemp"));

        // doc_id must be numeric, because Integer.valueOf throws otherwise and that exception is
        // not caught here.
        ArtifactDto artifact = artifactManager.findById(user, Integer.valueOf(listForm.getDoc_id()));

        try {
            // Failures are only logged; only a vetoed change is also shown as a global error
            // message, and the caller forwards to browse in every case.
            artifactManager.releaseTemporary(user, artifact, request, activate);
        } catch (AccessRightsException ex) {
            log.warn("User doesn't have permissions to work with temporary content. " + ex.getMessage());
        } catch (ArtifactNameConflictException ex) {
            log.warn("Names are conflicting. " + ex.getMessage());
        } catch (IOException ex) {
            log.warn("Cannot release temporary content. " + ex.getMessage());
        } catch (ChangeVetoedException ex) {
        	GlobalMessages.getInstance(request).error(ex.getMessage());
            log.warn("Cannot release temporary content. " + ex.getMessage());
        }
    }

    public void setDocumentManager(DocumentManager documentManager) {
        this.documentManager = documentManager;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}

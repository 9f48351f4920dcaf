/*
 * Handles a document form that either stores uploaded files as document artifacts or, when the
 * form's file handling reports no upload, edits the attributes of an existing document revision.
 * internalExecute passes each uploaded file through an anonymous handler to uploadFile. uploadFile
 * creates or clones the target artifact, copies the form attributes with setAttributes, and then
 * stores the bytes through storeFileContent or gives them to an archive extractor, storing the
 * file as-is if extraction fails. Errors become Struts or global messages and send the user back
 * to the input page. Otherwise the success forward is used, redirected to the directory's link
 * when a directory id was posted.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The Class UploadDocumentAction.
 */
public class UploadDocumentAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(UploadDocumentAction.class);

	/**
	 * Set through the setters at the end: projectManager and artifactManager are used by
	 * internalExecute, userManager by setAttributes.
	 */
	private UserManager userManager;
	private ProjectManager projectManager;
	private ArtifactManager artifactManager;

	/**
	 * Catches Throwable rather than Exception, so errors thrown outside internalExecute's own try
	 * block, such as a failed project lookup or a missing forward, also end here.
	 */
	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			return internalExecute(mapping, form, request, response);
		} catch (Throwable ex) {
			// any failure is only logged, no forward is returned
			log.error(ex.toString(), ex);

			return null;
		}
	}

	/**
	 * Upload document and return back corresponding page.
	 */
	protected ActionForward internalExecute(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) {
		// The cast assumes the mapping binds a DocumentAttributesForm; any other form type throws
		// ClassCastException, which doExecute catches.
		final DocumentAttributesForm upform = (DocumentAttributesForm) form;
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Looked up outside the try block, so a failure here produces no user message and goes
		// straight to doExecute; the project is used only for the history entry of an attribute
		// edit.
		ProjectDto project = projectManager.findById(user, upform.getProjId());
        // Stays null unless the catch block sets the input forward, and that decides below whether
        // the success forward is built.
        ActionForward forw = null;
		try {
			// read and store uploaded files
			if (!isCancelled(request)) {
			    // processUploadedFile is called for each uploaded file; a false result together
			    // with a doc id leads to the attribute-only update below.
			    boolean upload = upform.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {
                    @Override public void processUploadedFile(String fileName, File file) throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
                        ArtifactDto newFile = uploadFile(request, user, upform, fileName, file);
                        // A history entry is added only when uploadFile returns an artifact with
                        // an id, and its project id comes from that artifact, not from the form's
                        // project.
                        if (null != newFile && null != newFile.getId()) {
                            History.add(user, 5, newFile.getId(), null, newFile.getProject() != null ? newFile.getProject().getId() : null);
                        }
                    }
                    @Override public void complete(boolean hasUploads) throws Exception {
                    }
                });
			    if (!upload && upform.getDoc_id()!=null) {
			        // get the document and update
	                ArtifactRevision<ArtifactDto> rev = artifactManager.findRevision(user, upform.getDoc_id(), upform.getRevision());
	                ArtifactDto doc = null;
	                if (rev!=null) {
	                    doc = rev.getDto();
	                }
	                if (doc!=null && doc.isWritable()) {
	                    // The clone is edited, so the object held by the revision is not changed
	                    // in place; a read-only or missing document is only logged, and the
	                    // request still ends on the success forward.
	                    doc = doc.clone();
	                    setAttributes(doc, upform);
	                    artifactManager.update(user, doc, null, request);
	                    // The form's attributes are written by a separate DAO call after update,
	                    // apart from the fields that setAttributes copied.
	                    artifactManager.getArtifactDao().setAttributes(user, doc.getId(), upform.getAttributes());
	                    History.add(user, 5, doc.getId(), null, project != null ? project.getId() : null);
	                } else {
	                    log.error("User (id: "+user.getId()+") is not authorized to modify document id: "+upform.getDoc_id());
	                }
			    }
			}
		} catch (Exception e) {
			log.error("Upload failed", e);

			ActionMessages errors = new ActionMessages();
	    	// An AccessRightsException adds errors.message and then errors.technical as well,
	    	// because only a ChangeVetoedException skips the else branch; a veto goes to
	    	// GlobalMessages, and the saved ActionMessages stay empty.
	    	if (e instanceof AccessRightsException) {
	    		errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
	    	}
	    	if (e instanceof ChangeVetoedException) {
	    	    GlobalMessages.getInstance(request).error(e.getMessage());
	    	} else {
	    	    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.technical", e.getMessage()));
	    	}
	    	saveErrors(request, errors);
	    	// Setting forw here skips the success and redirect logic below, so the user returns to
	    	// the form's input page.
	    	forw = mapping.getInputForward();
		}

        if (null == forw) {
            forw = mapping.findForward("success");

            // When a directory id was posted, the success forward keeps its name and redirect
            // flag, but its path becomes the link of a stub artifact built only from that id and
            // type.
            if (null != upform.getDir_id()) {
                ArtifactDto parentDir = new ArtifactDto();
                parentDir.setId(upform.getDir_id());
                parentDir.setTypeId(2);
                forw = new ActionForward(forw.getName(), parentDir.getUrlLink(), forw.getRedirect());
            }
        }
		log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+">");
		return forw;
	}

	/**
	 * Copies the editable fields from the form onto doc. It is used both for attribute edits and
	 * before an upload is stored, and uploadFile later overwrites the name and comment set here.
	 */
	private void setAttributes(ArtifactDto doc, DocumentAttributesForm form) {
        doc.setName(form.getNewName());
        doc.setDescription(form.getDescription());
        doc.setDescriptionFormat(form.getDescriptionFormat());
        // The comment is cleared here; for uploads uploadFile sets it again from the form, so only
        // attribute edits pass a null comment to update.
        doc.setComment(null);

        // set the owner
        if (form.getSelectedOwnerId()!=null) {
        	// Looked up with a null user; an unknown id leaves the current owner unchanged.
        	UserDto owner = userManager.findById(null, form.getSelectedOwnerId());
            if (owner!=null) {
                doc.setOwner(owner);
            }
        }

        // A status id of zero or less removes the status. A positive id reuses the existing status
        // object and changes only its id, e.g. statusId 3 on a doc with status 1 gives that same
        // object the id 3.
        if (form.getStatusId()>0) {
        	if (doc.getStatus()==null) {
        		doc.setStatus(new ArtifactStatusDto());
        	}
        	doc.getStatus().setId(form.getStatusId());
        } else {
        	// set to none
        	doc.setStatus(null);
        }

        // Directories get no additional info. For other artifacts the kept-history count is parsed
        // from text, and a non-number or a value of 0 or less is stored as null, e.g. "10" gives
        // 10, while "abc" or "0" give null.
        if (!doc.isDirectory()) {
	        ArtifactAdditionalInfoDto info = doc.getAdditionalInfo();
	        if (info == null) {
	        	doc.setAdditionalInfo(info = new ArtifactAdditionalInfoDto());
	        }
	        int keptHistoryEntries = NumberUtils.toInt(form.getKeptHistoryEntries(), -1);
	        info.setKeptHistoryEntries(keptHistoryEntries > 0 ? Integer.valueOf(keptHistoryEntries) : null);
        }
    }

    /**
     * Builds the artifact for one uploaded file and stores its content, then returns the artifact
     * so the upload handler can record history.
     */
    private ArtifactDto uploadFile(HttpServletRequest request, UserDto user, DocumentAttributesForm uploadForm, String fileName, File file)
    throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

    	boolean extractTarZip = uploadForm.getExtract();

    	ArtifactDto document = null;
        // The update target comes from the form's doc id; if that id is null or no artifact is
        // found, a new artifact is created under the form's project and directory.
        if (uploadForm.getDoc_id() != null) {
        	// Update an existing doc
			document = artifactManager.findById(user, uploadForm.getDoc_id());
        }
		if (document == null) {
			// Create a new doc
			document = new ArtifactDto();
			document.setOwner(user);
			document.setTypeId(1);
			if (uploadForm.getProjId() != null) {
				document.setProject(new ProjectDto(uploadForm.getProjId(), null));
			}
			if (uploadForm.getDir_id() != null) {
				document.setParent(new ArtifactDto(uploadForm.getDir_id(), null));
			}
		} else {
			// An existing document must be writable, otherwise an AccessRightsException is thrown
			// before anything is changed.
			if (!document.isWritable()) {
				throw new AccessRightsException("User '"+user+"' has no permission to upload "+document);
			}
			document = document.clone();
		}
		setAttributes(document, uploadForm);
	    // Replaces the name set by setAttributes: a null or empty new name falls back to the
	    // uploaded file name, e.g. newName "" with file "a.txt" gives "a.txt".
	    document.setName(StringUtils.defaultIfEmpty(uploadForm.getNewName(), fileName));
        // The size is taken from the uploaded file on disk.
        document.setFileSize(new Long(file.length()));
        document.setComment(uploadForm.getComment());
        document.setLastModifiedBy(user);

        if (!extractTarZip) {
        	// store the uploaded file as it is but it could be any compressed file
        	storeFileContent(request, user, file, document);
        } else {
        	// extract compressed archives
        	try {
	            // the uploaded file should be a compressed archive (which can be handled by this extractor)
	            ArtifactManager.CompressedArtifactExtractor extractor = new ArtifactManager.CompressedArtifactExtractor();
	            // A new extractor is created for each call, and its dependencies must be wired
	            // from the web application context before it is used.
	            ControllerUtils.autoWire(extractor, getWebApplicationContext());
	            extractor.extractAndStoreFiles(
	                    fileName
	                    , new FileInputStream(file)
	                    , document
	                    , request.getRemoteAddr()
	                    , uploadForm.getCharsetName()
	                    , getServletContext());
        	} catch (Throwable th) {
				// this can be any kind of exception (even StackOverflowError), so we need to catch throwable
				String msg = StringEscapeUtils.escapeHtml(String.format("Extracting of file '%s' has failed (maybe not an compressed file?), the file is saved as-is.", fileName));
				log.warn(msg, th);
				// The message is HTML-escaped before it is logged and added to GlobalMessages,
				// because it contains the uploaded file name.
				GlobalMessages.getInstance(request).error(msg);
				// we have nothing else to do, just store the content as-is
				storeFileContent(request, user, file, document);
        	}
        }
        return document;
    }

    /**
     * Opens the uploaded file and passes it as a binary stream to artifactManager.update together
     * with the document; if the file cannot be opened, the method returns without storing anything
     * and reports no error.
     */
    private void storeFileContent(HttpServletRequest request, UserDto user, File file, ArtifactDto document)
    throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
    	FileInputStream uploadedFileInputStream = null;
    	try {
    		uploadedFileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return;
		}
        BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream);
        artifactManager.update(user, document, attachment, request);
    }

    /**
     * The UserManager setter
     * @param userManager
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * The ProjectManager setter
     * @param projectManager
     */
    public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

    /**
     * The ArtifactManager setter
     * @param artifactManager
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}

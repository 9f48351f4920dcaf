/*
 * Takes files dropped onto a document and attaches them to it, the document being chosen by
 * doc_id. The work runs in one transaction: the upload form hands each file to an
 * UploadAttacherToArtifact, and the attacher's success flag becomes the result. The reply is a
 * small object literal with an unquoted key.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.docs.UploadAttacherToArtifact;
import com.oblavel.codebeamer.struts.UploadFileForm;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for direct upload manager. Handles drag and drop of files as document comments.
 * 
 */
@Controller
public class DndDocumentCommentDirectUploadController {
	@Autowired
    private TransactionSupport transactionSupport;

	@RequestMapping(value="/dndupload/saveasdocumentcomment", method = RequestMethod.POST)
	@ResponseBody
	public String saveUploadedComment(@RequestParam("doc_id") final Integer docId, final HttpServletRequest request,
			@ModelAttribute final UploadFileForm cmd) throws Exception {

		// The user is read outside the callback so the transaction code can use it through a final
		// local.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		Boolean success = null;
		try {
	        // Attaching the files and reading the result happen within a single transaction.
	        success = transactionSupport.doInTransaction(new TransactionCallback<Boolean>() {
	            @Override
	            public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
					UploadAttacherToArtifact uploadAttacher = new UploadAttacherToArtifact(request, "", docId);
					// attaches the uploaded files to the document
					cmd.handleUploadedFiles(user, uploadAttacher, request);
					// Reports whether the attacher succeeded once all uploaded files were handed
					// to it.
					return uploadAttacher.isSuccess();
	            }
	        }); 
		} catch (Exception ex) {
			// AccessRightsException, ArtifactNameConflictException and ChangeVetoedException are
			// rethrown as their own types; any other exception goes to reThrow.
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
			TransactionSupport.reThrow(ex);
		}

		// A null success counts as false, so the reply is either {success:true} or
		// {success:false}.
		return "{success:" + Boolean.TRUE.equals(success) + "}";
	}

}

/*
 * Attaches each uploaded file as a comment artifact under an existing document and replies with a
 * JSON-like string such as {success:true}. A missing or anonymous user gets {success:false}
 * straight away. Otherwise the document is looked up, and all files are created inside one manager
 * transaction callback that shares one timestamp. Because the early return sits inside the try,
 * the finally block clears the uploaded files on every path, including the anonymous reply.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DndDocumentCommentDirectUploadController {

	@Autowired
	private ArtifactManager artifactManager;

	@RequestMapping(value = "/dndupload/saveasdocumentcomment", method = RequestMethod.POST)
	@ResponseBody
	public String saveUploadedComment(@RequestParam(value = "doc_id") final Integer docId,
			HttpServletRequest request,
			@ModelAttribute UploadFileForm cmd ) throws Exception {

		// The user is resolved before the try so that the finally block can pass it to the upload
		// cleanup.
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Becomes true only after the transaction callback returns normally, which needs a found
		// document and at least one uploaded file.
		boolean success = false;
		try {

			if (user==null || Acl.isAnonymousUser(user)) {
				return "{success:" + success + "}";
			}

			final Map<String, File> uploadedFiles = cmd.getUploadedFiles(user);

			ArtifactDto doc = artifactManager.findById(user, docId);

			// A document that is not found, or a null or empty upload map, skips all work and the
			// reply stays {success:false}.
			if ( doc != null && uploadedFiles != null && uploadedFiles.size() > 0 ) {
				artifactManager.doInTransaction(new TransactionCallback<Void>() {

					@Override
					public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
						// One Date is shared by the loop, so every comment made by one request
						// gets the same creation time.
						Date now = new Date();
						for (Map.Entry<String, File> upload : uploadedFiles.entrySet()) {
							ArtifactDto attachment = new ArtifactDto();
							// comment type
							attachment.setTypeId(13);
							attachment.setParent(doc);
							attachment.setOwner(user);
							attachment.setCreatedAt(now);

							// The map key, the uploaded file name, becomes both the artifact name
							// and the stored file name.
							attachment.setName(upload.getKey());
							BinaryStreamDto content = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
							content.setFileName(upload.getKey());
							// The size is taken from the length of the built binary stream, not
							// read again from the file.
							attachment.setFileSize(content.getLength());

							artifactManager.create(user, attachment, content, request);
						}

						return null;
					}
				});

				success = true;
			}

		} catch (Exception ex) {
			// A caught exception goes through the three typed checks in turn and then through
			// reThrow; success is never set on this path.
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
			TransactionSupport.reThrow(ex);
		} finally {
			cmd.cleanupUploadedFiles(user);
		}
		return "{success:" + success + "}";
	}


}

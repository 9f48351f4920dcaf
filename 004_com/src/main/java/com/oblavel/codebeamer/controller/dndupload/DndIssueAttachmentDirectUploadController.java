/*
 * Attaches the uploaded files to a tracker item in one addAttachments call and replies with a
 * fixed JSON-like string. The user, the presence of uploads and the item lookup are checked first,
 * and each failure gives {success:false}. Because every check sits inside the try, the finally
 * block clears the uploaded files on all paths. Exceptions are not caught here, so they leave the
 * method after cleanup.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DndIssueAttachmentDirectUploadController {

	private static final Logger logger = Logger.getLogger(DndIssueAttachmentDirectUploadController.class);

	private static final String RETURN_FALSE = "{success:false}";
	private static final String RETURN_TRUE = "{success:true}";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@RequestMapping(value = "/dndupload/saveasissueattachment", method = RequestMethod.POST)
	@ResponseBody
	public String saveUploadedDocument(@RequestParam(value = "issue_id") final Integer issueId,
			HttpServletRequest request,
			@ModelAttribute UploadFileForm cmd ) throws Exception {

		// The user is resolved before the try so the finally block can use it for cleanup.
		UserDto user = ControllerUtils.getCurrentUser(request);
		try {

			if (user==null || Acl.isAnonymousUser(user) || !cmd.hasUploads(user)) {
				return RETURN_FALSE;
			}

			// A null item is logged with the id and account and answered with false.
			TrackerItemDto item = trackerItemManager.findById(user, issueId);
			if (item == null) {
				logger.warn("Issue <" + issueId + "> couldn't be found by account: " + user);
				return RETURN_FALSE;
			}

			Map<String, File> files = cmd.getUploadedFiles(user);
			// A null or empty map skips attaching, but the reply is still {success:true}.
			if (files != null && files.size() > 0) {

				List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>(files.size());

				for (String fileName : files.keySet()) {
					File file = files.get(fileName);

					// Entries that are null, not regular files or not readable are skipped
					// silently and do not change the reply.
					if (file==null || !file.isFile() || !file.canRead()) {
						continue;
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Adding attachment to issue " + issueId + " <" + fileName + ">");
					}
					BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
					blob.setFileName(fileName);
					// Each attachment gets a blank ArtifactDto; only the blob carries the uploaded
					// file name.
					attachments.add( new ArtifactPlusContent( new ArtifactDto(), blob) );
				}

				// This call runs even when every file was skipped, with an empty list.
				trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData(request));
			}
		} finally {
			cmd.cleanupUploadedFiles(user);
		}
        // True whenever no exception escapes, no matter how many files were attached.
        return RETURN_TRUE;
	}


}

/*
 * Attaches files uploaded in a POST to an existing tracker item and answers with a small success
 * flag. The handler checks the caller and looks the item up through the tracker item manager. It
 * turns each readable upload into an attachment and passes the whole list to the manager in one
 * call. Uploaded files are cleaned up on every outcome.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Uploads multiple attachment to an existing issue.
 */
@Controller
public class DndIssueAttachmentDirectUploadController {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DndIssueAttachmentDirectUploadController.class);

	private static final String RETURN_FALSE = "{success:false}";
	private static final String RETURN_TRUE =  "{success:true}";

	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@RequestMapping(value="/dndupload/saveasissueattachment", method = RequestMethod.POST)
	@ResponseBody
    public String saveUploadedDocument(@RequestParam("issue_id")Integer issueId,
    		HttpServletRequest request, @ModelAttribute UploadFileForm cmd) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		try {
			// A missing or anonymous user, or a request without uploads, gets the failure reply;
			// the finally block still runs.
			if (user == null || Config.isAnonymousUser(user) || !cmd.hasUploads(user, request)) {
				return RETURN_FALSE;
			}
			
			TrackerItemDto item = trackerItemManager.findById(user, issueId);
			if (item != null) {
				Map<String,File> files = cmd.getUploadedFiles(user, request);
				// If no files come back, nothing is attached, yet the reply is still success.
				if (files != null && files.size() > 0) {
					List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>(files.size());
					for (String fileName : files.keySet()) {
						File file = files.get(fileName);
						// A missing, non-regular or unreadable file is skipped without notice; the
						// map key, not the file's own name, becomes the attachment name.
						if (file != null && file.isFile() && file.canRead()) {
							if (logger.isDebugEnabled()) {
								logger.debug("Adding attachment to issue " + issueId + " <" + fileName + ">");
							}
							
							BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
							blob.setFileName(fileName);
							attachments.add(new ArtifactPlusContent(new ArtifactDto(),blob));
						}
					}
							
					// This runs even when every file was skipped, passing an empty list.
					trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<TrackerItemDto>(request));
				}
			} else {
				logger.warn("Issue <" + issueId + "> couldn't be found by account: " + user);
				return RETURN_FALSE;
			}
		} finally {
			// This runs on every path, including early returns and exceptions; user may be null
			// here.
			cmd.cleanupUploadedFiles(user);
		}

		// Reached only when the item was found.
		return RETURN_TRUE;
	}
}

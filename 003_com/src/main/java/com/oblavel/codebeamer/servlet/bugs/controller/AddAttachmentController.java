/*
 * Handles the tracker-item attachment form. On display, the form gets the item and the supervisor
 * label of its tracker. On submit, the description and uploads are checked first. Then one
 * attachment record and one binary stream are built per uploaded file. Both lists go to the
 * attachment manager in one call, and the user is redirected to the item. The injected managers
 * and DAO must be set before any request is handled.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AddingAnAttachmentFailed;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelperMultipart;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * The form command is AddAttachmentCommand. Validation fills its parsed uploads, and submit reads
 * them afterwards.
 */
public class AddAttachmentController extends CancellableFormController {

	private static final Logger log = Logger.getLogger( AddAttachmentController.class );

	private WikiMarkupProcessor wikiMarkupProcessor;
	
	private TrackerItemAttachmentManager trackerItemAttachmentManager;
	private TrackerItemManager trackerItemManager;
	private TrackerDao trackerDao;
	private TrackerManager trackerManager;

	/**
	 * Request parameters are bound even when the form is first shown, so task_id is already on the
	 * command when referenceData runs.
	 */
	public AddAttachmentController() {
		this.setCommandClass(AddAttachmentCommand.class);
		this.setBindOnNewForm(true);
	}

	/**
	 * Builds the model for the form view. The tracker is found from the item id, and its roles are
	 * added to the visibility form so they can be chosen.
	 */
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;

		Map refData = new HashMap();
		refData.put("task", TrackerItemDaoImpl.getInstance().findById(myCommand.getTask_id()));
		
		TrackerDto tracker = trackerDao.findByItemId(myCommand.getTask_id());
		myCommand.getVisibilityForm().addRoles(tracker);
		
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(null, tracker.getId(), null);
		// layout field 32 holds the supervisor label
		TrackerLayoutLabelDto supervisor = layout.getField(32);
		// If the layout has no such field, or its label is blank or only spaces, the label falls
		// back to "Supervisor".
		String label = (null == supervisor) ? null : supervisor.getLabelWithoutBR();
		
		String superVisorLabel = StringUtils.isBlank(label) ? "Supervisor" : label;
		refData.put("supervisorLabel", superVisorLabel);
		
		return refData;
	}
	
	/**
	 * Looks up the item as the given user and prefixes its link with "redirect:". Spring then
	 * sends a browser redirect instead of rendering a view.
	 */
	private String getForwardURL(AddAttachmentCommand myCommand, UserDto user) {
		TrackerItemDto item = trackerItemManager.findById(user, myCommand.getTask_id());
		String url = item.getUrlLink();
		return "redirect:" + url;
	}

	/**
	 * All errors are collected on the same BindException, so every problem is reported together.
	 * Spring reshows the form instead of calling onSubmit when any error is present.
	 */
	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) 
			throws Exception {
	    super.onBindAndValidate(request, command, errors);
	    
	    AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
	    
		if (StringUtils.isEmpty(myCommand.getDescription())) {
			errors.rejectValue("description", "errors.required", new Object[] {"Description"}, "Description is required");
		}
		
		// The uploads must be parsed before uploadFile1 is read below; otherwise the file would
		// not be there yet.
		myCommand.parseUploadedFiles(request);
		
		MultipartFile file = myCommand.getUploadFile1();
		if (file == null) {
			errors.rejectValue("uploadFile1", "tracker.upload.file.required");
		} else if ((int)file.getSize() == 0) {
			errors.rejectValue("uploadFile1", "errors.upload.empty.file");
		}
		
		// The size check reports through a Struts ActionErrors collector. Any entry there is
		// turned into one global Spring error.
		ActionErrors errors2 = new ActionErrors();
		myCommand.checkUploadSizes(errors2, request);
		if (!errors2.isEmpty()) {
			errors.reject("upload.exceeds.limit");		
		}
		
		myCommand.getVisibilityForm().validate("visibilityForm", errors);
	}

	/**
	 * If the item cannot be seen by the current user, a warning is logged and null is returned, so
	 * no view or redirect follows.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, myCommand.getTask_id());
		if (item == null) {
			log.warn("Issue <" + myCommand.getTask_id() + "> couldn't be found by account: " + user);
			return null;
		}
		
		ModelAndView mv = new ModelAndView(getForwardURL(myCommand, user));
		
		// The two lists are kept parallel: the attachment at index i goes with the stream at index
		// i, because both are added in the same loop pass.
		List<TrackerItemAttachmentDto> trackerItemAttachmentDtos = new ArrayList<TrackerItemAttachmentDto>();
		List<BinaryStreamDto> trackerItemAttachmentBlobs = new ArrayList<BinaryStreamDto>();
				
		for (MultipartFile formFile : myCommand.getUploadedFiles()) {
			// Empty upload slots are skipped. If every slot is empty, both lists stay empty and
			// the manager is never called.
			if (formFile == null) { continue; }
			
			TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
			
			attachment.setTrackerItem(item);
			attachment.setSubmitter(user);
			
			String description = StringUtils.trimToEmpty(myCommand.getDescription());
			String format = StringUtils.trimToNull(myCommand.getFormat());
			
	        // The wiki context includes this attachment, so the description is processed again for
	        // each file. A blank format was trimmed to null above.
	        if (wikiMarkupProcessor.isWikiFormat(format)) {
				CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, item.getProject(),
						attachment, user);
				description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext); 	       
	        }
	        
			attachment.setDescription(description);
			attachment.setDescriptionFormat(format);
			attachment.setHotfix(myCommand.isHotfix());
			myCommand.getVisibilityForm().saveTo(attachment);
			
			String filename = formFile.getOriginalFilename(); 
			// The MIME type is looked up from the lower-cased file name. The servlet context
			// returns null when the extension is unknown.
			String mimetype = request.getSession().getServletContext().getMimeType(filename.toLowerCase());
			attachment.setMimeType(mimetype);
			attachment.setFilename(filename);
			
			BinaryStreamDto binaryStream = BinaryStreamDtoHelperMultipart.createFromUpload(formFile);
	
			trackerItemAttachmentDtos.add(attachment);
			trackerItemAttachmentBlobs.add(binaryStream);
		}
		
		// Failures reported by the manager are shown on the request. A thrown exception is logged
		// and added as a global message instead. Either way the redirect to the item is still
		// returned.
		try {
			if (!trackerItemAttachmentDtos.isEmpty()) {
				List<AddingAnAttachmentFailed> attachmentFailures = trackerItemAttachmentManager.create(user, 
						trackerItemAttachmentDtos, trackerItemAttachmentBlobs, new ActionData(request), true);
				
				AddingAnAttachmentFailed.showAddAttachmentFailures(request, attachmentFailures);
			}
			
		} catch(Exception e) {
			log.warn("Cannot create attachments.", e);
			// 2: error message type
			GlobalMessages.getInstance(request).addMessage(2, "errors.message", e.getMessage());
		}

		return mv;
	}


	/**
	 * Spring-injected dependencies; each must be set before the first request.
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}


	public void setTrackerItemAttachmentManager( TrackerItemAttachmentManager trackerItemAttachmentManager ) {
		this.trackerItemAttachmentManager = trackerItemAttachmentManager;
	}


	public void setTrackerItemManager( TrackerItemManager trackerItemManager ) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}

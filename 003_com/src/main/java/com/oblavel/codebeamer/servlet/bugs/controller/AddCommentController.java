/*
 * Drives the popup form for adding, editing or replying to a tracker item comment. On the first
 * request, parameters are bound and a stored comment may prefill the command, and each time the
 * form is shown referenceData fills the role choices and the supervisor label. A PREVIEW or EDIT
 * mode parameter redisplays the form instead of submitting, with preview passing wiki text through
 * the markup processor. A real submit creates or updates the comment through the comment manager,
 * wrapped in the wiki before- and after-save steps, and redirects to a page that closes the popup
 * and targets the item's comments tab.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class AddCommentController extends CancellableFormController {
	
	private static final Logger log = Logger.getLogger( AddCommentController.class );
	
	private TrackerItemCommentDao trackerItemCommentDao;
	private TrackerDao trackerDao;
    private WikiMarkupProcessor wikiMarkupProcessor;
	private TrackerItemCommentManager trackerItemCommentManager;
	private TrackerItemDao trackerItemDao;
	private TrackerManager trackerManager;
	

	/**
	 * Binding on the new form lets comment_id, reply and task_id arrive as request parameters
	 * before onBindOnNewForm reads them.
	 */
	public AddCommentController() {
		this.setCommandClass(AddCommentCommand.class);
		this.setBindOnNewForm(true);
	}

	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
		super.onBindOnNewForm(request, command);
		
		AddCommentCommand cmd = (AddCommentCommand) command;
		// With no comment id, or an id that matches no comment, the command keeps only what the
		// request bound.
		if (cmd.getComment_id() != null) {
			TrackerItemCommentDto comment = trackerItemCommentDao.findById(cmd.getComment_id());
			if (comment != null) {
				// Editing copies the owning item, text, format and role from the stored comment; a
				// reply copies only the role, so its item and text stay as bound from the request.
				if (!cmd.isReply()) {
					log.info("Loading command bean from comment for editing:" + comment );
					cmd.setTask_id(comment.getTrackerItem().getId());
					cmd.setComment(comment.getDescription());
					cmd.setFormat(comment.getDescriptionFormat());
					cmd.getVisibilityForm().loadFrom(comment);
				} else {
					log.info("Copying visibility settings for reply-comment of" + comment);
					cmd.getVisibilityForm().loadFrom(comment); 
				}
			}
		}
	}

	/**
	 * Runs each time the form is shown and depends on task_id being set already, either bound or
	 * loaded from an edited comment. It fills the role choices on the visibility sub-form as a
	 * side effect and returns only the supervisor label.
	 */
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		AddCommentCommand myCommand = (AddCommentCommand) command;
		TrackerDto tracker = trackerDao.findByItemId(myCommand.getTask_id());
		
		myCommand.getVisibilityForm().addRoles(tracker);

		// The label falls back to Supervisor when the layout has no such field or its label is
		// blank.
		String superVisorLabel = "Supervisor";
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(null, tracker.getId(), null);
		// layout field 32 holds the supervisor label
		TrackerLayoutLabelDto supervisor = layout.getField(32);
		String label = (null == supervisor) ? null : supervisor.getLabelWithoutBR();
		if (StringUtils.isNotBlank(label)) {
			superVisorLabel = label;
		}
		
		Map<String, String> refData = new HashMap<String, String>();
		refData.put("supervisorLabel", superVisorLabel);
		
		return refData;
	}
	
	private boolean isEditSubmit(HttpServletRequest request) {
		return "EDIT".equalsIgnoreCase(request.getParameter("mode"));
	}
	
	private boolean isPreview(HttpServletRequest request) {
		return "PREVIEW".equalsIgnoreCase(request.getParameter("mode"));
	}
	
	/**
	 * A true result makes Spring call onFormChange and show the form again instead of calling
	 * onSubmit. The mode match ignores case, so Preview or edit also count.
	 */
	protected boolean isFormChangeRequest(HttpServletRequest request) {
	    return isPreview(request) || isEditSubmit(request);
	}

	@Override
	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		super.onFormChange(request, response, command);
		
		AddCommentCommand myCommand = (AddCommentCommand) command;

	    // Only a preview of wiki-format text is rewritten; an EDIT request or a non-wiki format
	    // just redisplays the command as bound.
	    if (isPreview(request) && wikiMarkupProcessor.isWikiFormat(myCommand.getFormat())) {
	    	UserDto user = ControllerUtils.getCurrentUser(request);
	    	ProjectDto project = ControllerUtils.getCurrentProject(request);
	    	
			// The wiki context is built around a new, unsaved comment object, since the previewed
			// text belongs to no stored comment yet.
			TrackerItemCommentDto trackerItemComment = new TrackerItemCommentDto();			
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, trackerItemComment, user);
			
			String comment = wikiMarkupProcessor.processBeforePreviewing(request, myCommand.getComment(), wikiContext);
			
			// The processed text replaces the command's comment, so the redisplayed form shows the
			// processed version.
			myCommand.setComment(comment);
	    }
	}
	
	/**
	 * Loads the item as the current user to get its URL, adds the comments-tab parameter, and
	 * redirects to the popup-closing page with that URL encoded as targetURL.
	 */
	private ModelAndView getSuccessForward(HttpServletRequest request, AddCommentCommand myCommand) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		Integer task_id = myCommand.getTask_id();

        TrackerItemDto item = trackerItemDao.findById(user, task_id);
		String url = item.getUrlLink();        
        
        String orgTab = "orgDitchnetTabPaneId=" + "task-details-comments";
        if (StringUtils.trimToNull(orgTab) != null) {
        	url = ActionUtils.appendParam(url, orgTab);
        }
		
		String path = "redirect:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(url);
		log.debug("Forwarding to <" + path + ">");

		return new ModelAndView(path);
	}
	
	@Override
	protected void onBindAndValidate( HttpServletRequest request, Object command, BindException errors ) throws Exception {
		super.onBindAndValidate(request, command, errors);
		
		AddCommentCommand myCommand = (AddCommentCommand) command;
		
		// The nested path visibilityForm is passed so any error it records is bound to that
		// property of the command.
		myCommand.getVisibilityForm().validate("visibilityForm", errors);
	}

	@Override
	protected ModelAndView onSubmit( HttpServletRequest request, HttpServletResponse response, Object command, BindException errors ) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		
		AddCommentCommand myCommand = (AddCommentCommand) command;
		
		Integer task_id = myCommand.getTask_id();
		// A blank format becomes null, and that same value is both tested for wiki format and
		// stored on the comment.
		String format = StringUtils.trimToNull(myCommand.getFormat());
		String comment = myCommand.getComment();
		
		// One comment object feeds the wiki context and is then filled and persisted, so the
		// before- and after-save wiki steps work on the comment that is saved.
		TrackerItemCommentDto itemComment = new TrackerItemCommentDto();
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, itemComment, user);
		
		if (wikiMarkupProcessor.isWikiFormat(format)) {
			comment = wikiMarkupProcessor.processBeforeSaving(request, comment, wikiContext); 	    					
		}
		
		itemComment.setDescription(comment);
		itemComment.setDescriptionFormat(format);
		itemComment.setSubmitter(user);
		
		// Only the id is set on a fresh item object, which is enough to link the comment to its
		// item.
		TrackerItemDto trackerItem = new TrackerItemDto();
		trackerItem.setId(task_id);
		itemComment.setTrackerItem(trackerItem);
		
		CommentVisibilityForm visibilityForm = myCommand.getVisibilityForm();
		// Writes the chosen role, or clears visibility and role when none is chosen.
		visibilityForm.saveTo(itemComment);
		try {
			// With comment_id 5 and reply false, comment 5 is updated; with comment_id 5 and reply
			// true, a new comment answering 5 is created; with no comment_id, a plain new comment
			// is created.
			if (myCommand.getComment_id() != null && !myCommand.isReply()) {
				itemComment.setId(myCommand.getComment_id());
				trackerItemCommentManager.update(user, itemComment, new ActionData(request));
			} else {
				if (myCommand.isReply()) {
					itemComment.setResponseToId(myCommand.getComment_id());
					// Clearing the id makes create start a new record for the reply.
					itemComment.setId(null);
				}				
				trackerItemCommentManager.create(user, itemComment, new ActionData(request));
			}
			
			// The after-save wiki step runs only when the create or update did not throw.
			if (wikiMarkupProcessor.isWikiFormat(format)) {
				wikiMarkupProcessor.processAfterSaving(request, comment, wikiContext);
			}
		} catch(Exception ex) {
			// 2: error message type
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
		}
		// The redirect is returned even when saving failed, so the popup still closes and the
		// failure is left only as a global message.
		return getSuccessForward(request, myCommand);
	}

	/**
	 * The collaborators are injected through these setters, and all must be set before requests
	 * arrive; none is checked for null.
	 */
	public void setTrackerItemCommentDao( TrackerItemCommentDao trackerItemCommentDao ) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setTrackerItemCommentManager(TrackerItemCommentManager trackerItemCommentManager) {
		this.trackerItemCommentManager = trackerItemCommentManager;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}

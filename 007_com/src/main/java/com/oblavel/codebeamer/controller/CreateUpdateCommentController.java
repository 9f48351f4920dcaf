/*
 * Handles the forum post popup form. formBackingObject prefills a post from the request
 * parameters, and onSubmit decodes the same forum_id, thread_id, msg_id and reply parameters to
 * pick one of three actions: add a reply, edit a thread or one of its replies, or create a new
 * thread. Threads are tracker items loaded through trackerItemDao and written through
 * trackerItemManager. Replies are the thread's attachment artifacts, matched by msg_id among its
 * attachments. Both methods must decode the parameters the same way, because the chosen branch
 * decides how the form's post is used, and after submitting the user is forwarded to a
 * popup-closing page that points at the thread.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateCommentForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * The controller to create a new forum thread, reply to a thread, or update an existing thread or reply.
 * The Servlet/Controller parameters are as follows:
 *  forum_id:  the forum tracker where a new thread is added to
 *  thread_id: the thread to reply to or to edit
 *  msg_id:    the reply to edit, or the reply that the new reply answers
 *  reply:     true: add a reply to the thread,
 *             otherwise: edit the thread or reply given, or create a new thread in the forum.
 */
public class CreateUpdateCommentController extends CancellableFormController {

    /**
     * Prepended with a space to a thread's name to build a reply subject; the check in
     * formBackingObject ignores case, so a name already starting with "re:" is not prefixed twice.
     */
    public static final String REPLY_MESSAGE_SUBJECT_PREFIX = "Re:";
	
	/**
	 * Used only to save edits of an existing reply, which is stored as an artifact attached to the
	 * thread item.
	 */
	private ArtifactDao artifactDao;
    /**
     * Loads the thread item by thread_id as the current user, both when building the form and when
     * submitting it.
     */
    private TrackerItemDao trackerItemDao;
    /**
     * Performs the writes on tracker items: adding a reply as an attachment, updating a thread and
     * creating a new one.
     */
    private TrackerItemManager trackerItemManager;


    /**
     * DI by Spring to get artifactDao instance
     * 
     * @param artifactDao an object of ArtifactDao type.
     */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

    /**
     * DI by Spring to get trackerItemDao instance
     * @param trackerItemDao
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}
	
    /**
     * DI by Spring to get trackerItemManager instance
     * @param trackerItemManager
     */
    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 * return an autocreated CreateUpdateCommnetForm with a forum post in it belonging to a thread.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// createInteger returns null for a missing parameter, so each of these ids may be null.
		Integer trackerId = NumberUtils.createInteger(request.getParameter("forum_id"));
		Integer threadId = NumberUtils.createInteger(request.getParameter("thread_id"));
		Integer replyId = NumberUtils.createInteger(request.getParameter("msg_id"));
		// BooleanUtils.toBoolean accepts values such as "true", "on" or "yes" in any case;
		// anything else, including a missing parameter, leads to the edit or create branches.
		boolean _isReply = BooleanUtils.toBoolean( request.getParameter("reply") );

		// This form from the superclass is returned unchanged when no branch applies or the thread
		// cannot be found.
		CreateUpdateCommentForm form = (CreateUpdateCommentForm) super.formBackingObject(request);
		
		// A reply starts as a fresh item under the thread's tracker with the thread as parent;
		// msg_id is not used in this branch.
		if (_isReply) {
			TrackerItemDto thread = trackerItemDao.findById(user, threadId);
			if (thread!=null) {
				TrackerItemDto reply = new TrackerItemDto();
				
				reply.setTracker(thread.getTracker());
				reply.setParent(thread);
                // Example: a thread named "Build fails" yields "Re: Build fails", while "RE: Build
                // fails" is reused unchanged.
                if(!StringUtils.startsWithIgnoreCase(thread.getName(), REPLY_MESSAGE_SUBJECT_PREFIX)) {
                    reply.setName(REPLY_MESSAGE_SUBJECT_PREFIX + " " + thread.getName());
                    
                }
                else {
                    reply.setName(thread.getName());
                }

				reply.setDescriptionFormat("W");
				
				form.setForumPost(reply);
			}
		}
		else if (threadId != null && threadId > 0) {
			TrackerItemDto thread = trackerItemDao.findById(user, threadId);
			if (thread != null) {
				// With a msg_id, the reply being edited is looked up among the thread's
				// attachments and its name and description are copied into a new item; if no
				// attachment matches, the post is left without a name and description.
				if (replyId != null && replyId > 0) {
					TrackerItemDto reply = new TrackerItemDto();
					reply.setTracker(thread.getTracker());
					reply.setParent(thread);
					
					if (thread.getAttachments() != null) {
						for (ArtifactDto attachment : thread.getAttachments()) {
							if (replyId.equals(attachment.getId())) {
								reply.setName(attachment.getName());
								reply.setDescription(attachment.getDescription());
								break;
							}
						}
					}
					form.setForumPost(reply);
				}
				else {
					//in edit forum post thread, edit the thread itself
					form.setForumPost(thread.clone());
				}
			}
		} else if (trackerId != null && trackerId > 0) {
			// For a new thread only the tracker is set, taken from the user's entity cache, on the
			// post the superclass created.
			form.getForumPost().setTracker(EntityCache.getInstance(user).getTracker(trackerId));
		}
		
		return form;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
     * It creates either a new forum entry (=thread)/new reply to a post in a tracker, or edit an existing thread/reply.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		CreateUpdateCommentForm form = (CreateUpdateCommentForm) command;
		UserDto user = ControllerUtils.getCurrentUser(request);		

		Integer trackerId = NumberUtils.createInteger(request.getParameter("forum_id"));
		Integer threadId = NumberUtils.createInteger(request.getParameter("thread_id"));
		Integer replyId = NumberUtils.createInteger(request.getParameter("msg_id"));
		boolean _isReply = BooleanUtils.toBoolean( request.getParameter("reply") );

		// Any exception in the branches below is caught and shown as a global error message, and
		// the forward at the end still happens.
		try {
			TrackerItemFieldHandler resolver          = TrackerItemFieldHandler.getInstance(user);
			ActionData                                actionData  = new ActionData<>(request);
			Map.Entry<String, File>                   fileToAttach = null;
			Map<String, File>                         filesToAttach = form.getUploadedFiles(user, request);
			// Only the first uploaded file with a non-null value is used; when present, its key
			// replaces the post's name and becomes the file name of the stored content.
			if (filesToAttach != null && filesToAttach.size() > 0) {
				for (Map.Entry<String, File> file : filesToAttach.entrySet()) {
					if (file.getValue() != null) {
						fileToAttach = file;
						break;
					}
				}
			}

			if (_isReply) {
				TrackerItemDto thread = trackerItemDao.findById(user, threadId);
				if (thread != null) {
					ArtifactDto replyTo = null;
					// msg_id picks the reply being answered; if it is missing or not among the
					// thread's attachments, the new reply has no parent artifact.
					if (replyId != null && replyId > 0 && thread.getAttachments() != null) {
						for (ArtifactDto attachment : thread.getAttachments()) {
							if (replyId.equals(attachment.getId())) {
								replyTo = attachment;
								break;
							}
						}
					}
					
					ArtifactDto reply = new ArtifactDto();

					reply.setOwner(user);
					reply.setParent(replyTo);
					reply.setProject(thread.getProject());
					reply.setName( form.getForumPost().getName() );
					reply.setDescription( form.getForumPost().getDescription() );
					reply.setDescriptionFormat( form.getForumPost().getDescriptionFormat() );
					
					BinaryStreamDto attachment = null;
					if (fileToAttach != null) {
						reply.setName(fileToAttach.getKey());
						attachment = BinaryStreamDtoHelper.createFromFile(fileToAttach.getValue(), false, null);
						attachment.setFileName(fileToAttach.getKey());
					}
					// replyId is overwritten with the id of the added reply, so the success view
					// highlights the new message.
					replyId = trackerItemManager.addAttachments(user, thread.getId(), Collections.singletonList(new ArtifactPlusContent(reply, attachment)), null, actionData ).getId();
					History.add(user, 11, thread.getId(), null, thread.getProject().getId());
				}
			}
			else if (threadId != null && threadId > 0) {
				TrackerItemDto thread = trackerItemDao.findById(user, threadId);
				if (thread != null) {
					if (replyId != null && replyId > 0) {
						if (thread.getAttachments() != null) {
							for (ArtifactDto attachment : thread.getAttachments()) {
								if (replyId.equals(attachment.getId())) {
									// Because && binds tighter than ||, editing is allowed with
									// issue_attachment_edit, or when the user owns the reply and
									// has issue_attachment_edit_own; otherwise the loop stops
									// without saving.
									if (resolver.checkUserItemPermission(thread, TrackerPermission.issue_attachment_edit)  || IdentifiableDto.equals(user, attachment.getOwner()) && resolver.checkUserItemPermission(thread, TrackerPermission.issue_attachment_edit_own) ) {
										// Changes are applied to a clone rather than to the
										// instance held in the thread's attachment list.
										attachment = attachment.clone();
										attachment.setName( form.getForumPost().getName() );
										attachment.setDescription( form.getForumPost().getDescription() );
										attachment.setDescriptionFormat( form.getForumPost().getDescriptionFormat() );
										attachment.setLastModifiedBy(user);
										
										BinaryStreamDto content = null;
										if (fileToAttach != null) {
										    attachment.setName(fileToAttach.getKey());
											content = BinaryStreamDtoHelper.createFromFile(fileToAttach.getValue(), false, null);
											content.setFileName(fileToAttach.getKey());
										}
										
										artifactDao.update(attachment, content);
									}
									break;
								}
							}
						}
					}
					else {
						// Without a msg_id the thread item itself is edited, again on a clone of
						// the loaded item.
						thread = thread.clone();
						
						thread.setName( form.getForumPost().getName() );
						thread.setDescription( form.getForumPost().getDescription() );
						thread.setDescriptionFormat( form.getForumPost().getDescriptionFormat() );
						
						thread.setModifier(user);

						trackerItemManager.update(user, thread, actionData);
					}
					
					History.add(user, 11, thread.getId(), null, thread.getProject().getId());
				}
			} else if (trackerId != null && trackerId > 0) {
				TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);
				// A new thread is created only if the user has issue_add on the tracker; otherwise
				// nothing is saved and threadId is not set.
				if (resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
					TrackerItemDto thread = form.getForumPost();
					
					thread.setTracker(tracker);
					thread.setSubmitter(user);
					trackerItemManager.create(user, thread, actionData);
	
					History.add(user, 11, thread.getId(), null, thread.getProject().getId());
					// threadId is read from the post after create, so the forward targets the new
					// thread.
					threadId = thread.getId();
				}
			}
		}
		catch (Exception ex) {
			GlobalMessages.getInstance(request).error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
		} finally {
			// Runs on success and on failure alike, so the uploaded files are cleaned up whatever
			// the outcome.
			form.cleanupUploadedFiles(user);
		}

		return new ModelAndView(getSuccessView(threadId, replyId));
	}
	
	
	/**
	 * Builds the forward to the popup-closing page, with the URL-encoded thread view as targetURL.
	 * For example, thread 5 and reply 9 give
	 * /proj/forum/viewMessage.do?thread_id=5&highlight_msg_id=9#reply-9 before encoding, and a
	 * null replyId leaves out the highlight and the anchor.
	 */
	protected static String getSuccessView(Integer threadId, Integer replyId) {
		String targetUrl = "/proj/forum/viewMessage.do?thread_id=" + threadId;
		if (replyId != null) {
			targetUrl += "&highlight_msg_id=" + replyId + "#reply-" + replyId;
		}
		return "forward:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);
	}

}

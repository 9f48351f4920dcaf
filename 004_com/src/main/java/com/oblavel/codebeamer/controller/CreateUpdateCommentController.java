/*
 * Creates, edits and replies to forum posts. formBackingObject prepares the post from request
 * parameters: a new post in a forum, an existing post loaded for editing, or a reply that takes
 * the forum, thread and subject of the post it answers. onSubmit runs wiki processing on the
 * description before saving, creates or updates the post through ForumPostManager, passing an
 * uploaded file as an attachment stream when there is one, runs post-save wiki processing, records
 * a history entry, and forwards to a popup-closing page aimed at the thread view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateCommentForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class CreateUpdateCommentController extends CancellableFormController {

	/**
	 * The prefix is matched case-insensitively, so a subject such as "re: hello" is not prefixed a
	 * second time.
	 */
	public static final String REPLY_MESSAGE_SUBJECT_PREFIX = "Re:";

	/**
	 * Used only to load posts by id while the form is being prepared.
	 */
	private ForumPostDao forumPostDao;

	private ForumPostManager forumPostManager;

	private WikiMarkupProcessor wikiMarkupProcessor;

	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		CreateUpdateCommentForm form = (CreateUpdateCommentForm) super.formBackingObject(request);

		// Missing or non-numeric parameters become 0, which stands for "not given" in the checks
		// below.
		Integer forumId = new Integer(NumberUtils.toInt(request.getParameter("forum_id")));
		Integer messageId = new Integer(NumberUtils.toInt(request.getParameter("msg_id")));
		boolean isReply = BooleanUtils.toBoolean(request.getParameter("reply"));

		if (!isReply/*new comment*/) {
			// For a non-reply, forum_id wins over msg_id; a new post in the forum gets format "W",
			// and with neither id the form's default post is kept.
			if (forumId.intValue() != 0) {
				form.getForumPost().getForum().setId(forumId);
				form.getForumPost().setDescriptionFormat("W");
			}

			else if (messageId.intValue() != 0) {
				ForumPostDto forumPost = forumPostDao.findById(messageId);
				form.setForumPost(forumPost);
			}

		} else /* reply*/ {

			// For a reply, msg_id names the post being answered; if it is not found, the form
			// keeps its default post.
			ForumPostDto repliedForumPost = forumPostDao.findById(messageId);

			if (repliedForumPost != null) {
				ForumPostDto forumPost = new ForumPostDto();

				// The reply stays in the same forum and thread and points back to the answered
				// post.
				forumPost.setForum(repliedForumPost.getForum());
				forumPost.setThreadId(repliedForumPost.getThreadId());

				forumPost.setReplyToId(repliedForumPost.getId());

				// For example, "Status" becomes "Re: Status", while "RE: Status" is kept
				// unchanged.
				if (!repliedForumPost.getSubject().toLowerCase().startsWith(REPLY_MESSAGE_SUBJECT_PREFIX.toLowerCase())) {
					forumPost.setSubject(REPLY_MESSAGE_SUBJECT_PREFIX + " " + repliedForumPost.getSubject());
				} else {
					forumPost.setSubject(repliedForumPost.getSubject());
				}

				forumPost.setDescriptionFormat("W");

				form.setForumPost(forumPost);
			}
		}

		return form;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		CreateUpdateCommentForm form = (CreateUpdateCommentForm) command;

		UserDto user = ControllerUtils.getCurrentUser(request);

		final HttpServletRequest requestToUse = request;

		try {
			String format = StringUtils.trimToNull(form.getForumPost().getDescriptionFormat());
			CodeBeamerWikiContext wikiContext = null;
			// The format is trimmed to null first; the wiki context is built only for wiki formats
			// and is reused by the post-save step, so both steps see the same context.
			if (wikiMarkupProcessor.isWikiFormat(format)) {
				wikiContext = new CodeBeamerWikiContext(request, form.getForumPost().getForum().getProject(), form.getForumPost(), user);
				String message = wikiMarkupProcessor.processBeforeSaving(request, form.getForumPost().getDescription(), wikiContext);
				form.getForumPost().setDescription(message);
			}

			// With uploads, the save happens inside the handler: each file sets the attachment
			// name and MIME type, then creates the post when it has no id or updates it otherwise.
			if (form.hasUploads(user)) {
				form.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {
					public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
						// The MIME type is looked up by the lower-cased file name, so "Report.PDF"
						// is resolved as "report.pdf".
						String mimetype = getServletContext().getMimeType(fileName.toLowerCase());

						form.getForumPost().setAttachmentFileName(fileName);
						form.getForumPost().setAttachmentMimeType(mimetype);

						InputStream uploadedFileInputStream = new BufferedInputStream(new FileInputStream(uploadedFile));
						BinaryStreamDto binaryStream = new BinaryStreamDto(fileName, uploadedFile.length(), uploadedFileInputStream);

						ActionData actionData = new ActionData(requestToUse);
						if (form.getForumPost().getId() == null) {
							forumPostManager.create(user, form.getForumPost(), actionData, binaryStream);
						} else {
							forumPostManager.update(user, form.getForumPost(), actionData, binaryStream);
						}
					}

					// Nothing remains to do after the files, because each file has already been
					// saved in processUploadedFile.
					public void complete(boolean hasUploads) throws Exception {
					}
				});

			} else {
				// Without uploads, the same create-or-update choice by id is made with no
				// attachment stream.
				ActionData actionData = new ActionData(request);
				if (form.getForumPost().getId() == null) {
					forumPostManager.create(user, form.getForumPost(), actionData, null);
				} else {
					forumPostManager.update(user, form.getForumPost(), actionData, null);
				}
			}

			if (wikiMarkupProcessor.isWikiFormat(format)) {
				// This runs only after a successful save, with the saved description and the same
				// wiki context.
				wikiMarkupProcessor.processAfterSaving(request, 80, form.getForumPost().getDescription(), wikiContext);
			}

			ProjectDto project = ControllerUtils.getCurrentProject(request);
			// The project id is recorded only when a current project exists; otherwise null is
			// passed.
			History.add(user, 11, form.getForumPost().getId(), null, project != null ? project.getId() : null);

		} catch (AccessRightsException ex) {
			// ignored: the user is sent to the success view anyway
		} catch (ChangeVetoedException ex) {
			// A vetoed change is reported as a global error message, but the user is still sent to
			// the success view.
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		return new ModelAndView(getSuccessView(form));
	}

	/**
	 * For example, thread 7 and post 42 give
	 * "/proj/forum/viewMessage.do?thread_id=7&highlight_msg_id=42#message-42", which is
	 * URL-encoded into the targetURL of the closePopup.jsp forward; without a post id only
	 * thread_id is used.
	 */
	protected static String getSuccessView(CreateUpdateCommentForm form) {
		String targetUrl = "/proj/forum/viewMessage.do?thread_id=" + form.getForumPost().getThreadId();

		if (form.getForumPost().getId() != null) {
			targetUrl += "&highlight_msg_id=" + form.getForumPost().getId() + "#message-" + form.getForumPost().getId();
		}

		final String forwardUrl = "forward:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);

		return forwardUrl;
	}
}

/*
 * Serves the form for writing a forum post: a new comment in a forum, an edit of an existing post,
 * or a reply to one, chosen in formBackingObject from the forum_id, msg_id and reply request
 * parameters. On submit, the form's mode decides the path. Edit and preview modes only redisplay
 * the form. Create and update run wiki processing on the description, save the post through
 * ForumPostManager, store any uploaded attachment and record a history entry. The response is a
 * forward to a popup-closing page whose target URL points at the post's thread.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateCommentForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to create or modify a {@link ForumPostDto}.
 */
public class CreateUpdateCommentController extends CancellableFormController {

    private static final Logger logger = Logger.getLogger(CreateUpdateCommentController.class);

    /**
     * Prepended with a space to a replied post's subject unless the subject already starts with
     * it, compared case-insensitively.
     */
    public static final String REPLY_MESSAGE_SUBJECT_PREFIX = "Re:";

    private GlobalMessages globalMessages;

    private ForumPostDao forumPostDao;

    private ForumPostManager forumPostManager;

    private BinaryContentDao binaryContentDao;

    private WikiMarkupProcessor wikiMarkupProcessor;


    public void setGlobalMessages(GlobalMessages globalMessages) {
        this.globalMessages = globalMessages;
    }

    public void setForumPostDao(ForumPostDao forumPostDao) {
        this.forumPostDao = forumPostDao;
    }

    public void setForumPostManager(ForumPostManager forumPostManager) {
        this.forumPostManager = forumPostManager;
    }

    public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
        this.binaryContentDao = binaryContentDao;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    /**
     * NumberUtils.toInt turns a missing or non-numeric id into 0, which counts as absent. Without
     * reply, a non-zero forum_id wins over msg_id. When both are 0, or a reply's post lookup gives
     * null, the default form from the superclass is returned unchanged.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        CreateUpdateCommentForm form = (CreateUpdateCommentForm)super.formBackingObject(request);

        Integer forumId = new Integer(NumberUtils.toInt(request.getParameter("forum_id")));
        Integer messageId = new Integer(NumberUtils.toInt(request.getParameter("msg_id")));
        boolean isReply = BooleanUtils.toBoolean(request.getParameter("reply"));

        if (!isReply) {
            if (forumId.intValue() != 0) {
                // New Comment

                form.getForumPost().getForum().setId(forumId);
                form.getForumPost().setDescriptionFormat("W");
            }
            else if (messageId.intValue() != 0) {
                // Modify existing comment

                ForumPostDto forumPost = forumPostDao.findById(messageId);
                form.setForumPost(forumPost);
            }
        }
        else {
            // Reply to a comment

            ForumPostDto repliedForumPost = forumPostDao.findById(messageId);
            if (repliedForumPost != null) {
                ForumPostDto forumPost = new ForumPostDto();
                forumPost.setForum(repliedForumPost.getForum());
                forumPost.setThreadId(repliedForumPost.getThreadId());
                forumPost.setReplyToId(repliedForumPost.getId());
                // Example: replying to Build failed gives Re: Build failed, while re: build failed
                // or RE: x keep their subject as is.
                if (!repliedForumPost.getSubject().toLowerCase().startsWith(REPLY_MESSAGE_SUBJECT_PREFIX.toLowerCase())) {
                    forumPost.setSubject(REPLY_MESSAGE_SUBJECT_PREFIX + " " + repliedForumPost.getSubject());
                }
                else {
                    forumPost.setSubject(repliedForumPost.getSubject());
                }
                forumPost.setDescriptionFormat("W");

                form.setForumPost(forumPost);
            }
        }

        return form;
    }

    /**
     * Mode is trimmed and null becomes an empty string, so a missing mode reaches the last branch,
     * where it is logged and handled like preview.
     */
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
            throws Exception {
        CreateUpdateCommentForm form = (CreateUpdateCommentForm)command;

        String mode = StringUtils.trimToEmpty(form.getMode());
        if (mode.equals("wysiwyg") || mode.equals("markup")) {
            return onEditSubmit(request, form, mode);
        }
        else if (mode.equals("preview")) {
            return onPreviewSubmit(request, form);
        }
        else if (mode.equals("create") || mode.equals("update")) {
            return onCreateUpdateSubmit(request, form);
        }
        else {
            logger.warn("Unknown mode value: \"" + mode + "\"");
            return onPreviewSubmit(request, form);
        }
    }

    /**
     * Redisplays the form view with the bound form under the command name, saving nothing;
     * onPreviewSubmit builds the identical model and view.
     */
    protected ModelAndView onEditSubmit(HttpServletRequest request, CreateUpdateCommentForm form, String mode) {
        Map model = new HashMap();

        model.put(getCommandName(), form);

        return new ModelAndView(getFormView(), model);
    }

    protected ModelAndView onPreviewSubmit(HttpServletRequest request, CreateUpdateCommentForm form) {
        Map model = new HashMap();

        model.put(getCommandName(), form);

        return new ModelAndView(getFormView(), model);
    }

    /**
     * Saves the post in this order: wiki pre-save processing rewrites the description, attachment
     * name and MIME type are set on the post, and the post is created when it has no id or updated
     * otherwise. The attachment content is stored next, followed by post-save wiki processing and
     * the history entry. An AccessRightsException or ChangeVetoedException skips the remaining
     * steps; the latter adds its message to the global messages. Both still end at the success
     * view.
     */
    protected ModelAndView onCreateUpdateSubmit(HttpServletRequest request, CreateUpdateCommentForm form) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);

        try {
            String format = StringUtils.trimToNull(form.getForumPost().getDescriptionFormat());
            CodeBeamerWikiContext wikiContext = null;
            // wikiContext stays null for non-wiki formats and is reused after saving, so both wiki
            // checks must test the same format value.
            if (wikiMarkupProcessor.isWikiFormat(format)) {
            	wikiContext = new CodeBeamerWikiContext(request, form.getForumPost().getForum().getProject(), form.getForumPost(), user);
            	String message = wikiMarkupProcessor.processBeforeSaving(request, form.getForumPost().getDescription(), wikiContext);
            	form.getForumPost().setDescription(message);
            }

            boolean hasAttachment = (form.getAttachment() != null && !form.getAttachment().isEmpty());
            if (hasAttachment) {
                String filename = form.getAttachment().getOriginalFilename();
                // The file name is lower-cased for the MIME lookup only, and the stored name keeps
                // its case. The servlet container returns null for an unknown extension.
                String mimetype = getServletContext().getMimeType(filename.toLowerCase());
                form.getForumPost().setAttachmentFileName(filename);
                form.getForumPost().setAttachmentMimeType(mimetype);
            }

            ActionData actionData = new ActionData(request);
            if (form.getForumPost().getId() == null) {
                forumPostManager.create(user, form.getForumPost(), actionData);
            }
            else {
                forumPostManager.update(user, form.getForumPost(), actionData);
            }

            // The content is written only after create or update has run. A read failure is logged
            // without undoing the saved post, which then keeps the attachment name and type set
            // above.
            if (hasAttachment) {
                try {
                    BinaryStreamDto binaryStream = new BinaryStreamDto(form.getAttachment().getOriginalFilename(), Long.valueOf(form.getAttachment().getSize()),
                            form.getAttachment().getInputStream());
                    binaryContentDao.saveForumPostBlob(form.getForumPost(), binaryStream);
                }
                catch (IOException ex) {
                    logger.error("IOException: " + ex.getMessage());
                }
            }

            if (wikiMarkupProcessor.isWikiFormat(format)) {
                wikiMarkupProcessor.processAfterSaving(request, form.getForumPost().getDescription(), wikiContext);
            }

            ProjectDto project = ControllerUtils.getCurrentProject(request);
            // The project id is null when the request has no current project.
            History.add(user, 11, form.getForumPost().getId(), (project != null ? project.getId() : null));
        }
        catch (AccessRightsException ex) {
            // access denied: falls through to the success view
        }
        catch (ChangeVetoedException ex) {
            globalMessages.addMessage(2, ex.getMessage());
        }

        return new ModelAndView(getSuccessView(form));
    }

    /**
     * Builds the forward target. Example: thread 7 and post 42 give
     * /proj/forum/viewMessage.do?thread_id=7&highlight_msg_id=42#message-42, which is URL-encoded
     * into the targetURL parameter of closePopup.jsp. A post without an id links to the thread
     * only.
     */
    protected static String getSuccessView(CreateUpdateCommentForm form) {
        String targetUrl = "/proj/forum/viewMessage.do?thread_id=" + form.getForumPost().getThreadId();

        if (form.getForumPost().getId() != null) {
            targetUrl += ("&highlight_msg_id=" + form.getForumPost().getId() + "#message-" + form.getForumPost().getId());
        }

        String forwardUrl = "forward:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);
        return forwardUrl;
    }

}

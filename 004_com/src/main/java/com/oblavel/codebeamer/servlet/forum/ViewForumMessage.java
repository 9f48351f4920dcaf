/*
 * Renders the posts of one forum thread, or a single post, as an HTML fragment for the current
 * user and hands it to a view through request attributes. A request enters through service and
 * exec, which parse the ids and flags. generateMessagesOutput then loads posts through the DAO,
 * arranges them into a reply tree and walks it in preorder, printing each post as nested tables
 * indented by depth. For each post it calls printLeftMargin for indentation, getText for localized
 * labels, two JSPs for rating and photo, and renderEditDeleteLinks for role-dependent actions. The
 * collaborators arrive through the setters and are used on each request without null checks,
 * except messageSource.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Outputs messages in a selected topic.
 *
 */
public class ViewForumMessage extends AutowiringServlet {

    private static final Logger log = Logger.getLogger(ViewForumMessage.class);

    private EntityLabelManager entityLabelManager;
    private ForumPostDao forumPostDao;

    private WikiMarkupProcessor wikiMarkupProcessor;

    /**
     * Optional: when null, getText falls back to the default text passed in.
     */
    private MessageSource messageSource;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) {
        exec(request, response);
    }

    /**
     * Resolves a label. With both a message source and a locale it looks up the key, using text as
     * the fallback message. Otherwise it runs MessageFormat over text only when arguments are
     * given, so a call with no args returns text unchanged. For example getText(null, k, "{0}
     * posts", 3) yields "3 posts".
     */
    protected String getText(final Locale locale, final String key, String text, final Object... args) {
        if (messageSource != null && locale != null) {
            text = messageSource.getMessage(key, args, text, locale);
        } else if (text != null && args != null && args.length > 0) {
            text = MessageFormat.format(text, args);
        }

        return text;
    }

    /**
     * Entry point for every request. A request with no current user returns without setting any
     * attribute. The HTML is built in memory and published as a request attribute rather than
     * written to the response.
     */
    protected void exec(final HttpServletRequest request, final HttpServletResponse response) {

        final UserDto user = ControllerUtils.getCurrentUser(request);
        if (user == null) {
            return;
        }

        // Missing or non-numeric thread_id and msg_id become -1, which later code treats as
        // absent. highlight_msg_id falls back to 0 instead, and thread_members is true only for
        // the text "true", ignoring case.
        final int threadId = NumberUtils.toInt(request.getParameter("thread_id"), -1);
        final int msgId = NumberUtils.toInt(request.getParameter("msg_id"), -1);
        final int highlightMessageId = NumberUtils.toInt(request.getParameter("highlight_msg_id"));
        final boolean withThreadMembers = Boolean.parseBoolean(request.getParameter("thread_members"));

        final StringWriter stringWriter = new StringWriter();
        final PrintWriter out = new PrintWriter(stringWriter);

        final UserAgent userAgent = UserAgent.get(request);
        // Robot user agents get the posts without the reply, edit or delete controls.
        generateMessagesOutput(request, response, out, user, threadId, msgId, highlightMessageId, withThreadMembers, userAgent.isRobot());

        // output the final html and store it as request attribute
        request.setAttribute("viewForumMessageServletOutput", stringWriter.getBuffer().toString());
        // Labels are looked up for the thread id, even when only a single message was rendered.
        request.setAttribute("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user, 11, threadId));
    }

    protected void generateMessagesOutput(final HttpServletRequest request, final HttpServletResponse response, final PrintWriter out, final UserDto user,
            final int threadId, final int msgId, final int highlightMessageId, final boolean withThreadMembers, final boolean isRobot) {

        final Integer userId = user.getId();
        final FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(), messageSource);

        // fetch data
        List<ForumPostDto> data = null;
        // A single post is loaded only when msg_id is given, thread members were not requested and
        // msg_id is not itself the thread id. For example msg_id=42 with thread_id=7 loads post 42
        // alone, while msg_id=42 with thread_id=42, or with thread_members=true, loads the whole
        // thread. With msg_id=-1 the thread query runs even if thread_id is also -1.
        if (msgId != -1 && !withThreadMembers && (threadId == -1 || threadId != msgId)) {
            data = forumPostDao.findById(user, PersistenceUtils.createSingleItemList(msgId));
        } else {
            data = forumPostDao.findAllByThread(user, threadId);
        }

        // build the display tree
        final Hashtable<Integer, DefaultMutableTreeNode> msg_ids = new Hashtable<Integer, DefaultMutableTreeNode>(); // message id -> forum item
        // Synthetic root with a null user object; top-level posts become its children at level 1.
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode(null, true);

        Number forum_id = null;

        boolean isWatched = false;
        // add items
        for (ForumPostDto post : data) {
            forum_id = post.getForum().getId();

            if(!isWatched) {
                isWatched = Boolean.TRUE.equals(post.getThreadIsWatched());
            }

            // A post attaches under its reply-to post only if that post was added earlier in the
            // list. A post with no reply-to id, or whose parent comes later or was not fetched,
            // hangs from the root, so the tree shape depends on the DAO's ordering.
            DefaultMutableTreeNode parent = null;
            if (post.getReplyToId() != null) {
                parent = msg_ids.get(post.getReplyToId());
            }
            if (parent == null) {
                parent = root;
            }
            final DefaultMutableTreeNode nd = new DefaultMutableTreeNode(post, true);
            msg_ids.put(post.getId(), nd);

            parent.add(nd);
        }

        int counter = 0;
        // Preorder visits each post before its replies, giving threaded reading order. The root
        // comes first and is skipped by the null check below.
        final Enumeration<DefaultMutableTreeNode> e = root.preorderEnumeration();
        while (e.hasMoreElements()) {
            final DefaultMutableTreeNode nd = e.nextElement();
            final ForumPostDto post = (ForumPostDto) nd.getUserObject();
            if (post == null) {
                continue;
            }
            // Counts rendered posts so that an empty result prints "No message" at the end.
            counter++;

            if (log.isDebugEnabled()) {
                log.debug("DEPTH:"+nd.getLevel()+" ID:"+post.getId()+" fol:"+post.getReplyToId());
            }

            final Number message_id = post.getId();
            final UserDto submitter = post.getSubmitter();
            final String subject = post.getSubject();
            // The body is converted from the post's markup format in the context of its forum's
            // project and is inserted as returned, unlike the subject, which is escaped below.
            final String body = wikiMarkupProcessor.transformToHtml(request, post.getDescription(),
                    post.getDescriptionFormat(), false, post.getForum().getProject(), user);

            final Number follows_up = post.getReplyToId();
            final String attached_document_name = post.getAttachmentFileName();
            final Date submitted_at = post.getSubmittedAt();

            String cssClass = "forumMessage";
            // When highlight_msg_id is missing it is 0, so this only matches a post whose id is 0.
            if (message_id.intValue() == highlightMessageId) {
                cssClass += " highlight";
            }

            // The table id and the MSG_ anchor below both carry the message id, so links can point
            // at a single post.
            out.print("<table id=\"message-" + message_id + "\" class=\"" + cssClass + "\" ");
            out.println("width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\">");
            out.println("<TR>");
            printLeftMargin(out, nd.getLevel(), request.getContextPath());
            out.println("<td>");

            out.println("<table width=\"100%\" class=\"messageHeader\" border=\"0\" cellspacing=\"0\">");
            out.println("<tr>");
            out.print("<td>");
            out.print("<a name=\"MSG_" + message_id + "\"></a>");

            final boolean tracing = log.isDebugEnabled();
            // When debug logging is on, the post and parent ids are printed into the page itself,
            // with # shown for a top-level post.
            if (tracing) {
                out.print("ID:" + message_id + " follows:" + ((follows_up == null) ? "#" : follows_up.toString()) + "&nbsp;&nbsp;");
            }
            out.print(getText(request.getLocale(), "forumPost.by.label", "By"));
            out.print(": ");

            // Falls back to the HTML-escaped submitter email when no user is attached, and then to
            // "--".
            if (submitter != null) {
                try {
                    UserLink.write(request, null, submitter, out);
                } catch (final IOException e1) {
                    // ignore
                }
            } else if (post.getSubmitterEmail() != null) {
                out.print(StringEscapeUtils.escapeHtml(post.getSubmitterEmail()));
            } else {
                out.print("--");
            }
            out.println("</td>");
            out.println("<td align=\"right\" nowrap>" + dateFormat.format(submitted_at) + "&nbsp;</td>");
            out.println("</tr>");
            out.println("<tr>");

            out.println("<td>");

            // The reply URL is placed inside an HTML attribute, hence &amp; as the query
            // separator.
            final String replyURL = request.getContextPath() + "/proj/forum/createComment.spr" + "?msg_id=" + message_id + "&amp;reply=true";

            if (!isRobot) {
                out.print(
                    "&nbsp;<input type=\"button\" class=\"smallButton\" name=\"REPLY\" onclick=\"launch_url('" + replyURL + "',true);return false;\" " +
                        "value=\"" + getText(request.getLocale(), "forumPost.reply.button", "Reply") + "\">");
            }
            out.println("&nbsp;<strong>" + StringEscapeUtils.escapeHtml(subject) + "</strong></td>");

            out.print("<td align=\"right\" class=\"noPrint\" >");
            if (attached_document_name != null) {
                // The MIME type guessed from the lowercased file name picks the link style. A
                // _blank target opens the document through launch_url in a new window; any other
                // target gives a plain link. The icon and the file name share the same link.
                final String contentType = getServletContext().getMimeType(attached_document_name.toLowerCase());
                final String target = MimeTargetWindow.getTarget(request, contentType);

                final String lnk = request.getContextPath() + "/displayDocument/" + URLCoder.encodeString(attached_document_name) + "?msg_id=" + message_id;
                final String url = response.encodeURL(lnk);
                String attachment_link = null;
                if (target.equals("_blank")) {
                    attachment_link = "<a target=\"_blank\" href=\"" + url + "\" onclick=\"launch_url('" + url + "');return false;\">";
                } else {
                    attachment_link = "<a href=\"" + url + "\">";
                }

                out.println(attachment_link + "<img border=\"0\" src=\"" + request.getContextPath() + "/images/Attachment.gif\" title=\"View attached document\"></a>");
                out.print(" ");
                out.println(attachment_link + StringEscapeUtils.escapeHtml(attached_document_name) + "</a>");
                out.print("&nbsp;");

            }

            //display star rating stuff
            request.setAttribute("forumPost", post);
            final String ratingHTML = ControllerUtils.renderJSP(request, response, "/forum/forumRating.jsp");
            out.println(ratingHTML);

            // Edit and delete controls are likewise left out for robots.
            if (!isRobot) {
                out.println("<div style='margin-top:4px;'>");
                renderEditDeleteLinks(request, out, threadId, userId, forum_id, message_id, submitter);
                out.println("</div>");
            }

            out.println("</td>");
            out.println("</tr>");
            out.println("</table>");
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            // The body row repeats the same indentation cell so the body lines up under its
            // header.
            printLeftMargin(out, nd.getLevel(), request.getContextPath());
            final String userPhotoHtml = ControllerUtils.renderJSP(request, response, "/forum/forumUserPhoto.jsp");
            out.print("<td><table cellspacing=\"0\"><tr><td class=\"messageBody\" style=\"padding:5px 10px 5px 5px;\">" + userPhotoHtml + "</td>" +
                    "<td width=\"100%\" class=\"messageBody\">" + body + "</td></tr></table>");
            out.print("</td>");
            out.println("</tr>");
            out.println("</table>");
        }
        out.println("<br>");

        // counter stays 0 when the DAO returns no posts.
        if (counter == 0) {
            out.println("<strong>No message</strong>");
        }
    }

    /**
     * Prints an edit icon when the user may edit any message, or is the submitter and may edit
     * their own messages; a post without a submitter is editable only through the first role.
     * Prints a delete icon for holders of message_delete.
     */
    private void renderEditDeleteLinks(final HttpServletRequest request, final PrintWriter out, final int threadId, final Integer userId,
                                       final Number forum_id, final Number message_id, final UserDto submitter) {
        if (request.isUserInRole("message_edit_not_own") ||
            (submitter != null && userId.equals(submitter.getId()) && request.isUserInRole("message_edit"))) {
            final String editURL = request.getContextPath() + "/proj/forum/editComment.spr?msg_id=" + message_id;
            out.println("<a href=\"" + editURL + "\"\n" + //
                    "onclick=\"launch_url('" + editURL + "',true);return false;\">" + //
                    "<img src=\"" + request.getContextPath() + "/images/Editor.gif\" border=\"0\" " + //
                    "height=\"16\" width=\"16\" " + //
                    "title=\"" + getText(request.getLocale(), "forumPost.edit.tooltip", "Edit Message") + "\"></a>");

        }
        if (request.isUserInRole("message_delete")) {
            out.print("<a href=\"" + request.getContextPath() + "/proj/forum/deleteComment.spr");
            final String tooltip;
            // The thread's first post shares the thread id, so its delete link targets the whole
            // topic. With threadId 7, post 7 links to deleteComment.spr?thread_id=7 and post 9
            // links to deleteComment.spr?msg_id=9.
            if (threadId == message_id.intValue()) {
                tooltip = getText(request.getLocale(), "forumPost.topic.delete.tooltip", "Delete Topic");
                out.print("?thread_id=" + threadId);
            } else {
                tooltip = getText(request.getLocale(), "forumPost.message.delete.tooltip", "Delete Message");
                out.print("?msg_id=" + message_id);
            }
            out.print("\" onclick=\"return confirmDelete()\">");
            out.print("<img src=\"" + request.getContextPath() + "/images/edittrash.gif\" border=\"0\" " + //
                    "height=\"16\" width=\"16\" " + //
                    "title=\"" + tooltip + "\"></a>");
        }
    }

    /**
     * The root is level 0 and top-level posts are level 1, so only replies get a spacer cell, 30
     * pixels for each step beyond the first: level 3 gives width 60.
     */
    protected void printLeftMargin(final PrintWriter out, final int level, final String contextPath) {
        if (level <= 1) {
            return;
        }
        final int width = (level - 1) * 30;
        out.println("<td nowrap width=\"" + width + "\">" + "<img height=\"1\" width=\"" + width + "\" src=\"" + contextPath + "/images/space.gif\"></td>");
    }

    /**
     * Injected collaborator; exec calls it on every request after rendering.
     */
    public void setEntityLabelManager(final EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    public void setForumPostDao(final ForumPostDao forumPostDao) {
        this.forumPostDao = forumPostDao;
    }

    public void setWikiMarkupProcessor(final WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    public void setMessageSource(final MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}

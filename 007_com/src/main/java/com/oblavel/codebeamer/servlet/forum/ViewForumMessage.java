/*
 * Renders one forum thread (a tracker item plus its comment replies) as an HTML fragment for the
 * current user. exec reads the request parameters and has generateMessagesOutput write into a
 * string buffer. It then stores that markup and the thread's entity labels as request attributes
 * for a view to include. The root post is drawn first, then each reply group from the decorator,
 * indented by depth through printLeftMargin. Two renderEditDeleteLinks overloads add edit and
 * delete icons when tracker permissions allow. The injected collaborators are read without null
 * checks, except messageSource, which getText tolerates being absent.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.context.MessageSource;

public class ViewForumMessage extends AutowiringServlet {

    private EntityLabelManager entityLabelManager;
    private WikiMarkupProcessor wikiMarkupProcessor;

    private MessageSource messageSource;


    /**
     * Every HTTP method is routed to exec, so GET and POST are handled the same way.
     */
    protected void service(HttpServletRequest req, HttpServletResponse res) {
        exec(req, res);
    }

    /**
     * When both messageSource and locale are present, the key is resolved there, with text as the
     * fallback. Otherwise text is formatted with MessageFormat only if params exist: "{0} replies"
     * with 3 becomes "3 replies". With no params, the default such as "Reply" is returned
     * unchanged.
     */
    protected String getText(Locale locale, String key, String text, Object... params) {
        // the MessageSource is prepared to be used
        if (messageSource != null && locale!=null)
            text = messageSource.getMessage(key, params, text, locale);
        else {
            // use the java MessageFormat to get the text with embedded params
            if (text!=null && params!=null && params.length>0)
                text = MessageFormat.format(text, params);
        }
        return text;
    }

    /**
     * Without a current user nothing is rendered and no attribute is set. Markup is buffered in a
     * StringWriter rather than written to the response, so it can be placed in a request
     * attribute.
     */
    protected void exec(HttpServletRequest req, HttpServletResponse res) {
        UserDto user = ControllerUtils.getCurrentUser(req);
        if (user!=null) {
            // thread_id and msg_id fall back to -1 when missing or not numeric. highlight_msg_id
            // falls back to 0, so it only highlights a message whose id equals the parsed value.
            // parseBoolean yields true only for "true", ignoring case.
            int thread_id = NumberUtils.toInt(req.getParameter("thread_id"), -1);
            int msg_id = NumberUtils.toInt(req.getParameter("msg_id"), -1);
            int highlightMessageId = NumberUtils.toInt(req.getParameter("highlight_msg_id"));
            boolean withThreadMembers = Boolean.parseBoolean(req.getParameter("thread_members"));

            StringWriter stringWriter = new StringWriter();
            PrintWriter out = new PrintWriter(stringWriter);

            // Robot agents get the thread without reply, edit or delete controls.
            UserAgent userAgent = UserAgent.get(req);
            generateMessagesOutput(req, res, out, user, thread_id, msg_id, highlightMessageId, withThreadMembers, userAgent.isRobot());

            req.setAttribute("viewForumMessageServletOutput", stringWriter.getBuffer().toString());

            // Labels are looked up with thread_id even when no post was found, e.g. with -1 when
            // the parameter is absent.
            req.setAttribute("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, thread_id));
        }
    }

    /**
     * Each message becomes an outer table with id thread-<id> or reply-<id>, holding a header row
     * (author, date, reply button, rating or attachment, edit/delete) and a body row (photo and
     * rendered text).
     */
    protected void generateMessagesOutput(HttpServletRequest req, final HttpServletResponse res, PrintWriter out, UserDto user, int thread_id,
                                          int msg_id, int highlightMessageId, boolean withThreadMembers, boolean isRobot) {

        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemDto post = cache.getTrackerItem(thread_id);
        // An unknown thread prints a placeholder and returns before the history entry, decorator
        // or wiki rendering.
        if (post==null) {
            out.println("<strong>No message</strong>");
            return;
        }

        History.add(user, post);

        // The decorator, initialised for this post, supplies date formatting and the reply groups
        // read further down.
        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(req);
        decorator.initForTrackerItem(post);

        UserDto submitter = post.getSubmitter();
        Date submitted_at = post.getSubmittedAt();
        // The subject is HTML-escaped because it is concatenated into markup. The body is already
        // HTML from the wiki processor and goes in as is.
        String subject = StringEscapeUtils.escapeHtml(post.getName());
        String body = wikiMarkupProcessor.transformToHtml(req, post.getDescription(), post.getDescriptionFormat(), false, post.getTracker().getProject(), user);

        String cssClass = "forumMessage";
        // With highlight_msg_id=42 and a post id of 42, the class becomes "forumMessage
        // highlight".
        if (post.getId() == highlightMessageId) {
            cssClass += " highlight";
        }
        out.print("<table id=\"thread-" + post.getId() + "\" class=\"" + cssClass + "\" ");
        out.println("width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\">");
        out.println("<TR>");
        // Level 0 prints no cell, so the root post has no indent.
        printLeftMargin(out, 0, req.getContextPath());
        out.println("<td>");
        out.println("<table width=\"100%\" class=\"messageHeader\" border=\"0\" cellspacing=\"0\">");
        out.println("<tr>");
        out.print("<td>");
        out.print(getText(req.getLocale(), "forumPost.by.label", "By"));
        out.print(": ");
        // An IOException from UserLink.write is swallowed, so the author link is left out and
        // rendering continues.
        try {
            out.print(UserLink.write(req, null, submitter));
        } catch (IOException ex) {
                /* ignored */
        }
        out.println("</td>");
        out.println("<td align=\"right\" nowrap>" + decorator.formatDate(submitted_at) + "&nbsp;</td>");
        out.println("</tr>");
        out.println("<tr>");
        // show reply button
        out.println("<td>");
        // The root reply URL carries only thread_id; reply buttons add msg_id. The ampersand is
        // written as &amp; because the URL sits inside an HTML attribute.
        String replyURL = req.getContextPath() + "/proj/forum/createComment.spr?thread_id=" + post.getId() + "&amp;reply=true";
        if (!isRobot) {
            out.print("&nbsp;<input type=\"button\" class=\"smallButton\" name=\"REPLY\" onclick=\"launch_url('" + replyURL + "',true);return false;\" "
                            + "value=\"" + getText(req.getLocale(), "forumPost.reply.button", "Reply") + "\">"
            );
        }
        out.println("&nbsp;<strong>" + subject + "</strong></td>");
        // rating
        out.print("<td align=\"right\" class=\"noPrint\" >");
        // The post is placed on the request before the rating JSP is rendered into a string on the
        // same request.
        req.setAttribute("forumPost", post);
        String ratingHTML = ControllerUtils.renderJSP(req, res, "/forum/forumRating.jsp");
        out.println(ratingHTML);
        // edit/delete
        if (!isRobot) {
            out.println("<div style='margin-top:4px;'>");
            this.renderEditDeleteLinks(req, out, cache, post);
            out.println("</div>");
        }

        out.println("</td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</td>");
        out.println("</tr>");
        out.println("<tr>");
        printLeftMargin(out, 0, req.getContextPath());
        // The submitter attribute is overwritten before each photo render, so each fragment
        // reflects that message's author.
        req.setAttribute("submitter", submitter);
        String userPhotoHtml = ControllerUtils.renderJSP(req, res, "/forum/forumUserPhoto.jsp");
        out.print("<td><table cellspacing=\"0\"><tr><td class=\"messageBody\" style=\"padding:5px 10px 5px 5px;\">" + userPhotoHtml + "</td>" +
                        "<td width=\"100%\" class=\"messageBody\">" + body + "</td></tr></table>"+
                        "</td>");
        out.println("</tr>");
        out.println("</table>");

        // A null or empty list leaves only the root post on the page.
        List<TrackerItemAttachmentGroup> replies = decorator.getAttachments(true);
        if ((replies != null) && (replies.size() > 0)) {
            for (TrackerItemAttachmentGroup reply : replies) {
                ArtifactDto comment = reply.getDto();

                // The root post's local variables are reused for each reply. subject is reset to
                // empty, so replies show a blank bold title.
                submitter = comment.getOwner();
                submitted_at = comment.getCreatedAt();
                subject = "";
                // Replies use a different transformToHtml overload that also receives the root
                // post.
                body = wikiMarkupProcessor.transformToHtml(req, comment.getDescription(), comment.getDescriptionFormat(), false, false, comment.getProject(), post, user);
                cssClass = "forumMessage";
                if (reply.getId() == highlightMessageId) {
                    cssClass += " highlight";
                }
                out.print("<table id=\"reply-" + reply.getId() + "\" class=\"" + cssClass + "\" ");
                out.println("width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\">");
                out.println("<TR>");
                // Indent is 1 + depth: a depth-0 reply gets 30 px, and depth 2 gets 90 px.
                printLeftMargin(out, 1 + reply.getDepth(), req.getContextPath());
                out.println("<td>");
                out.println("<table width=\"100%\" class=\"messageHeader\" border=\"0\" cellspacing=\"0\">");
                out.println("<tr>");
                out.print("<td>");
                // The MSG_<id> anchor lets a URL fragment jump to this reply.
                out.print("<a name=\"MSG_" + reply.getId() + "\"></a>");
                out.print(getText(req.getLocale(), "forumPost.by.label", "By"));
                out.print(": ");
                try {
                    out.print(UserLink.write(req, null, submitter));
                } catch (IOException ex) {
                        /* ignored */
                }
                out.println("</td>");
                out.println("<td align=\"right\" nowrap>" + decorator.formatDate(submitted_at) + "&nbsp;</td>");
                out.println("</tr>");
                out.println("<tr>");
                // show reply button
                out.println("<td>");
                replyURL = req.getContextPath() + "/proj/forum/createComment.spr?thread_id=" + post.getId() + "&amp;msg_id=" + reply.getId() + "&amp;reply=true";
                if (!isRobot) {
                    out.print("&nbsp;<input type=\"button\" class=\"smallButton\" name=\"REPLY\" onclick=\"launch_url('" + replyURL + "',true);return false;\" "
                                    + "value=\"" + getText(req.getLocale(), "forumPost.reply.button", "Reply") + "\">"
                    );
                }
                out.println("&nbsp;<strong>" + subject + "</strong></td>");

                out.print("<td align=\"right\" class=\"noPrint\" >");
                // Only the first attachment of a reply is linked.
                if ((reply.getAttachments() != null) && (reply.getAttachments().size() > 0)) {
                    ArtifactDto attachment = reply.getAttachments().get(0).getDto();
                    // The MIME type is looked up from the lower-cased file name. MimeTargetWindow
                    // then chooses whether the link opens in a new window.
                    String contentType = getServletContext().getMimeType(attachment.getName().toLowerCase());
                    String target = MimeTargetWindow.getTarget(req, contentType);
                    // The file name is URL-encoded into the path; task_id is the thread and doc_id
                    // the attachment. encodeURL may append a session id when cookies are not used.
                    String lnk = req.getContextPath() + "/displayDocument/" + URLCoder.encodeString(attachment.getName()) + "?task_id="
                                    + post.getId() + "&amp;doc_id=" + attachment.getId();
                    String url = res.encodeURL(lnk);

                    String attachment_link = null;
                    // For "_blank", launch_url handles the click and returns false; the target
                    // attribute remains for when scripting is off.
                    if (target.equals("_blank")) {
                        attachment_link =
                                "<a target=\"_blank\" href=\"" + url + "\" onclick=\"launch_url('" + url + "');return false;\">";
                    } else {
                        attachment_link = "<a href=\"" + url + "\">";
                    }

                    // The same opening anchor wraps both the icon and the escaped file name.
                    out.println(attachment_link + "<img border=\"0\" src=\"" + req.getContextPath() + "/images/Attachment.gif\" title=\"View attached document\"></a>");
                    out.print(" ");

                    out.println(attachment_link + StringEscapeUtils.escapeHtml(attachment.getName()) + "</a>");
                    out.print("&nbsp;");
                }
                // show edit & delete button
                if (!isRobot) {
                    out.println("<div style='margin-top:4px;'>");
                    this.renderEditDeleteLinks(req, out, cache, reply);
                    out.println("</div>");
                }

                out.println("</td>");
                out.println("</tr>");
                out.println("</table>");
                out.println("</td>");
                out.println("</tr>");
                out.println("<tr>");
                printLeftMargin(out, 1 + reply.getDepth(), req.getContextPath());
                req.setAttribute("submitter", submitter);
                userPhotoHtml = ControllerUtils.renderJSP(req, res, "/forum/forumUserPhoto.jsp");
                out.print("<td><table cellspacing=\"0\"><tr><td class=\"messageBody\" style=\"padding:5px 10px 5px 5px;\">" + userPhotoHtml + "</td>"+
                                "<td width=\"100%\" class=\"messageBody\">" + body + "</td></tr></table></td>"
                );
                out.println("</tr>");
                out.println("</table>");
            }
        }

        // A single line break follows the whole thread, including the not-found case only through
        // the early return above.
        out.println("<br>");
    }

    /**
     * For the root post, edit appears with issue_edit_not_own, or for the submitter holding
     * issue_edit. Delete depends only on issue_delete, so either link can appear without the
     * other.
     */
    private void renderEditDeleteLinks(HttpServletRequest req, PrintWriter out, EntityCache cache, TrackerItemDto post) {
        if	(	cache.hasPermission(post.getTracker(), TrackerPermission.issue_edit_not_own)
                || (IdentifiableDto.equals(cache.getUser(), post.getSubmitter()) && cache.hasPermission(post.getTracker(), TrackerPermission.issue_edit)) ) {
            String editURL = req.getContextPath() + "/proj/forum/editComment.spr?thread_id=" + post.getId();
            out.println("<a href=\"" + editURL + "\"\n" +
                            "onclick=\"launch_url('" + editURL + "',true);return false;\">" +
                            "<img src=\"" + req.getContextPath() + "/images/Editor.gif\" border=\"0\" height=\"16\" width=\"16\" " +
                            "title=\"" + this.getText(req.getLocale(), "forumPost.edit.tooltip", "Edit Message") + "\"></a>"
            );
        }

        if (cache.hasPermission(post.getTracker(), TrackerPermission.issue_delete)) {
            String tooltip = this.getText(req.getLocale(), "forumPost.topic.delete.tooltip", "Delete Topic");
            out.print("<a href=\"" + req.getContextPath() + "/proj/forum/deleteComment.spr?thread_id=" + post.getId());
            out.print("\" onclick=\"return confirmDelete()\">");
            out.print("<img src=\"" + req.getContextPath() + "/images/edittrash.gif\" border=\"0\" height=\"16\" width=\"16\" title=\"" + tooltip + "\"></a>");
        }
    }

    /**
     * For a reply, edit and delete share one condition: issue_attachment_edit, or ownership of the
     * comment plus issue_attachment_edit_own. Both URLs carry msg_id so the target handler acts on
     * the reply, not the thread.
     */
    private void renderEditDeleteLinks(HttpServletRequest req, PrintWriter out, EntityCache cache, TrackerItemAttachmentGroup reply) {
        TrackerItemDto post = reply.getTrackerItem();
        if	(	cache.hasPermission(post.getTracker(), TrackerPermission.issue_attachment_edit ) ||
                (IdentifiableDto.equals(cache.getUser(), reply.getDto().getOwner()) && cache.hasPermission(post.getTracker(), TrackerPermission.issue_attachment_edit_own)) ) {
            String editURL = req.getContextPath() + "/proj/forum/editComment.spr?thread_id=" + post.getId() + "&amp;msg_id=" + reply.getId();
            String tooltip = this.getText(req.getLocale(), "forumPost.message.delete.tooltip", "Delete Message");
            out.println("<a href=\"" + editURL + "\"\n" +
                            "onclick=\"launch_url('" + editURL + "',true);return false;\">" +
                            "<img src=\"" + req.getContextPath() + "/images/Editor.gif\" border=\"0\" height=\"16\" width=\"16\" " +
                            "title=\"" + this.getText(req.getLocale(), "forumPost.edit.tooltip", "Edit Message") + "\"></a>"
            );
            out.print("<a href=\"" + req.getContextPath() + "/proj/forum/deleteComment.spr?thread_id=" + post.getId() + "&amp;msg_id=" + reply.getId());
            out.print("\" onclick=\"return confirmDelete()\">");
            out.print("<img src=\"" + req.getContextPath() + "/images/edittrash.gif\" border=\"0\" height=\"16\" width=\"16\" title=\"" + tooltip + "\"></a>");
        }
    }

    /**
     * Emits a spacer cell 30 px per level, e.g. level 3 gives 90 px. Zero or negative levels emit
     * nothing.
     */
    protected void printLeftMargin(PrintWriter out, int level, String contextPath) {
        if (level > 0) {
            int width = level * 30;
            out.println("<td nowrap width=\"" + width + "\"><img height=\"1\" width=\"" + width + "\" src=\"" + contextPath + "/images/space.gif\"></td>");
        }
    }


    /**
     * Setters for the collaborators. entityLabelManager and wikiMarkupProcessor are needed before
     * a logged-in request with an existing thread can render.
     */
    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}

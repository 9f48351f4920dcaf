/*
 * Renders a forum thread, or one post with its loaded replies, as nested HTML tables for the
 * signed-in user, and hands the markup to the view through request attributes. exec reads the
 * request parameters, buffers everything generateMessagesOutput prints into a string, and stores
 * that string together with the labels found for the thread. generateMessagesOutput loads the
 * posts and links each one under the post it replies to in a tree. It then walks that tree in
 * preorder, printing a header, actions and the wiki-rendered body for each post, indented by depth
 * through printLeftMargin, while renderEditDeleteLinks adds edit and delete icons according to the
 * user's roles.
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
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ViewForumMessage extends AutowiringServlet {
    private static final Logger log = Logger.getLogger(ViewForumMessage.class);

    /**
     * Collaborators stored by the setters at the end of the class; exec and generateMessagesOutput
     * call them on every request with a current user, so all three must be set before requests
     * arrive.
     */
    private EntityLabelManager entityLabelManager;
    private ForumPostDao forumPostDao;
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        // Overriding service sends every HTTP method to exec instead of the usual doGet/doPost
        // dispatch.
        exec(request, response);
    }

    protected void exec(HttpServletRequest request, HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        // Without a current user nothing is rendered and neither request attribute is set.
        if (user != null) {
            // A missing or non-numeric thread_id or msg_id becomes -1, which
            // generateMessagesOutput reads as "not given".
            int threadId = NumberUtils.toInt(request.getParameter("thread_id"), -1);
            // if msg_id is provided then display only this message & its subthreads if the thread
            // is not requested for real threads, otherwise display the real thread
            int msgId = NumberUtils.toInt(request.getParameter("msg_id"), -1);
            // No default is passed, so a missing or non-numeric highlight_msg_id becomes 0.
            int highlightMessageId = NumberUtils.toInt(request.getParameter("highlight_msg_id"));

            // Only "true", in any letter case, turns this on; a missing parameter gives false.
            boolean withThreadMembers = Boolean.parseBoolean(request.getParameter("thread_members"));

            // Output is collected in memory rather than written to the response, so it can be
            // stored as a request attribute.
            StringWriter stringWriter = new StringWriter();
            PrintWriter out = new PrintWriter(stringWriter);

            UserAgent userAgent = new UserAgent(request);

            // For robots the reply button and the edit/delete icons are left out.
            generateMessagesOutput(request, response, out, user, threadId, msgId, highlightMessageId, withThreadMembers, userAgent.isRobot());

            request.setAttribute("viewForumMessageServletOutput", stringWriter.getBuffer().toString());
            request.setAttribute("entityLabels", entityLabelManager.findEntityLabelsByEntityAndUser(user, 11, threadId));
        }
    }

    protected void generateMessagesOutput(HttpServletRequest request,
        HttpServletResponse response, PrintWriter out, UserDto user,
        int threadId, int msgId, int highlightMessageId,
        boolean withThreadMembers, boolean isRobot) {
        Integer userId = user.getId();
        int counter;

        List<ForumPostDto> data = null;
        // The whole thread is loaded when no message is named, when thread members are asked for,
        // or when the named message is the thread itself; for example thread_id=5 with msg_id=5
        // loads thread 5, while thread_id=5 with msg_id=9 loads only post 9.
        if (msgId == -1 || withThreadMembers || (threadId != -1 && threadId == msgId)) {
            data = forumPostDao.findAllByThread(user, threadId);
        } else {
            data = forumPostDao.findById(user, PersistenceUtils.createSingleItemList(msgId));
        }

        // Maps each post id to its tree node so that later replies can find the node of the post
        // they answer.
        Hashtable<Integer, DefaultMutableTreeNode> msg_ids = new Hashtable<Integer, DefaultMutableTreeNode>();
        // The root carries a null user object; it holds every post whose parent node is not found,
        // and the preorder walk skips it by that null.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(null, true);
        boolean isWatched = false;
        Number forum_id = null;
        String lnk;
        String url;

        //prepare the structure
        for (ForumPostDto post: data) {
            forum_id = post.getForum().getId();
            if (!isWatched) {
                isWatched = Boolean.TRUE.equals(post.getThreadIsWatched());
            }
            DefaultMutableTreeNode parent = null;
            if (post.getReplyToId() != null) {
                // A parent is found only if it came earlier in the list, so a reply listed before
                // its parent, or whose parent was not loaded (as with a single fetched message),
                // is attached to the root as a top-level post.
                parent = msg_ids.get(post.getReplyToId());
            }
            if (parent==null) {
                parent = root;
            }
            DefaultMutableTreeNode nd = new DefaultMutableTreeNode(post, true);
            msg_ids.put(post.getId(), nd);
            parent.add(nd);
        }

        counter = 0;
        // Preorder visits each post before its replies, so children print right under their
        // parent; the root is level 0 and top-level posts are level 1.
        Enumeration<DefaultMutableTreeNode> e = root.preorderEnumeration();
        while (e.hasMoreElements()) {

            DefaultMutableTreeNode nd = e.nextElement();
            ForumPostDto post = (ForumPostDto)nd.getUserObject();
            if (post == null) {
                continue; //the root
            }
            // Counts rendered posts; it stays 0 when nothing was loaded, which prints "No message"
            // after the loop.
            counter ++;
            if (log.isDebugEnabled())
                log.debug("DEPTH:" + nd.getLevel() + " ID:" + post.getId() + " fol:" + post.getReplyToId());

            Number     message_id       = post.getId();
            UserDto    submitter        = post.getSubmitter();
            String     subject          = post.getSubject();
            // The body is HTML produced by the wiki processor and is printed without escaping,
            // unlike the subject and the e-mail.
            String body = wikiMarkupProcessor.transformToHtml(request, post.getDescription(), post.getDescriptionFormat(), false, post.getForum().getProject(), user);   // description of the post
            Number     follows_up       = post.getReplyToId();
            String     attached_document_name = post.getAttachmentFileName();
            Date       submitted_at     = post.getSubmittedAt();

            String cssClass = "forumMessage";
            if (message_id.intValue() == highlightMessageId) {
                cssClass += " highlight";
            }

            // The element id "message-<id>" and the anchor name "MSG_<id>" give each post a fixed
            // target in the page.
            out.print("<table id=\"message-" + message_id + "\" class=\"" + cssClass + "\" ");
            out.println("width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\">");
            out.println("<TR>");
            printLeftMargin(out, nd.getLevel(), request.getContextPath());
            out.println("<td>");
            out.println("<table width=\"100%\" class=\"messageHeader\" border=\"0\" cellspacing=\"0\">");
            out.println("<tr>");
            out.print("<td>");
            out.print("<a name=\"MSG_"+ message_id + "\"></a>");
            // With debug logging on, raw post and parent ids are written into the visible HTML, so
            // the page differs with the log level.
            boolean tracing = log.isDebugEnabled();
            if (tracing) {
                out.print("ID:" + message_id + " follows:" + (follows_up == null ? "#" : follows_up.toString()) + "&nbsp;&nbsp;");
            }
            out.print("By: ");
            // The author is shown as a user link, else as the escaped e-mail, else as "--".
            if (submitter != null) {
                try {
                    //make user name link
                    UserLink.write(request, null, submitter, out);
                } catch (IOException e1) {
                    //TODO handle the exception?
                }
            }
            else if (post.getSubmitterEmail() != null) {
                out.print(StringEscapeUtils.escapeHtml(post.getSubmitterEmail()));
            }
            else
                out.print("--");
            //do not make message date link, so don't print message_link
            out.println("</td>");
            out.println("<td align=\"right\" nowrap>"+ new FancyDate(submitted_at, user, false).setHtmlFormat() +"&nbsp;</td>");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td>");

            String replyURL = request.getContextPath() + "/proj/forum/createComment.spr" +
                        "?msg_id=" + message_id + "&amp;reply=true";
            if (!isRobot) {
                out.print("&nbsp;<input type=\"button\" class=\"smallButton\" name=\"REPLY\" onclick=\"launch_url('"+ replyURL + "',true);return false;\" "+
                        "value=\"Reply\">");
            }
            out.println("&nbsp;<strong>" + StringEscapeUtils.escapeHtml(subject) + "</strong></td>");

            // Attachment and administrative links
            out.print("<td align=\"right\" class=\"noPrint\" >");
            if(attached_document_name  != null) {
                //make attachment link
                String contentType = getServletContext().getMimeType(attached_document_name.toLowerCase());
                String target = MimeTargetWindow.getTarget(request, contentType);
                lnk = request.getContextPath() + "/displayDocument/" + URLCoder.encodeString(attached_document_name) + "?msg_id=" + message_id;
                // encodeURL may append the session id when the client does not keep cookies.
                url = response.encodeURL(lnk);
                String attachment_link=null;
                // For "_blank" targets the click opens through launch_url and returns false to
                // cancel the plain link; the target attribute still opens a new window if the
                // handler does not run.
                if (target.equals("_blank")) {
                    attachment_link =
                            "<a target=\"_blank\" href=\"" + url + "\" onclick=\"launch_url('" + url + "');return false;\">";
                } else {
                    attachment_link = "<a href=\"" + url + "\">";
                }

                //print attachment icon and document name
                out.println(attachment_link + "<img border=\"0\" src=\"" + request.getContextPath() + "/images/Attachment.gif\" title=\"View attached document\"></a>");
                out.print(" ");
                out.println(attachment_link + StringEscapeUtils.escapeHtml((String)attached_document_name) + "</a>");
                out.print("&nbsp;");
            }

            // forumPost is overwritten on each pass before both JSPs render, so forumRating.jsp
            // and forumUserPhoto.jsp run while it holds the current post; after the loop it still
            // holds the last post.
            request.setAttribute("forumPost", post);
            String ratingHTML = ControllerUtils.renderJSP(request, "/forum/forumRating.jsp");
            out.println(ratingHTML);

            //print edit and delete icons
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
            // The body row repeats the margin so the body lines up under its header at the same
            // depth.
            printLeftMargin(out, nd.getLevel(), request.getContextPath());

            //print user's photo and the post's message
            String userPhotoHtml = ControllerUtils.renderJSP(request, "/forum/forumUserPhoto.jsp");
            // The photo sits in a narrow cell and the body cell takes the remaining width.
            out.print(""
                + "<td>"
                + "<table cellspacing=\"0\"><tr><td class=\"messageBody\" style=\"padding:5px 10px 5px 5px;\">"
                + userPhotoHtml
                + "</td><td width=\"100%\" class=\"messageBody\">" + body + "</td></tr></table>"
                + "</td>");
            out.println("</tr>");
            out.println("</table>");
        }
        out.println("<br>");

        if (counter == 0) {
            out.println("<strong>No message</strong>");
        }
    }

    /**
     * Prints the edit and delete icons for one post, each only when the request's roles allow it.
     */
    private void renderEditDeleteLinks(HttpServletRequest request, PrintWriter out, int threadId, final Integer userId, Number forum_id, Number message_id, UserDto submitter) {
        //print edit icon
        if (request.isUserInRole("message_edit_not_own") || ((submitter != null) && userId.equals(submitter.getId()) && request.isUserInRole("message_edit"))) {
            // Reached when the user may edit any message, or is the post's submitter and holds
            // message_edit; a post without a registered submitter is editable only with
            // message_edit_not_own.
            String editURL = request.getContextPath() + "/proj/forum/editComment.spr?msg_id=" + message_id;
            out.println("<a href=\""+ editURL + "\"\n"+
                    "onclick=\"launch_url('"+editURL+"',true);return false;\">" +
                    "<img src=\"" + request.getContextPath()+ "/images/Editor.gif\" border=\"0\" "+
                    "height=\"16\" width=\"16\" "+ "title=\"Edit Message\"></a>");
        }

        // Deleting needs only message_delete, whoever wrote the post.
        if (request.isUserInRole("message_delete")) {
            //print delete icon
            out.print("<a href=\""+ request.getContextPath() + "/proj/forum/deleteComment.spr");
            String tooltip = null;
            // When the post's id equals the thread id, the link deletes the whole topic; for
            // thread 5, post 5 gets "?thread_id=5" and post 9 gets "?msg_id=9", and a threadId of
            // -1 never matches.
            if (threadId == message_id.intValue()) {
                // The tooltip carries its own quotes because it is appended directly after title=.
                tooltip = "\"Delete Topic\"";
                out.print("?thread_id=" + threadId);
            } else {
                tooltip = "\"Delete Message\"";
                out.print("?msg_id=" + message_id);
            }
            out.print("\" onclick=\"return confirmDelete()\">");
            out.print("<img src=\"" + request.getContextPath() + "/images/edittrash.gif\" border=\"0\" "+
                    "height=\"16\" width=\"16\" "+ "title=" + tooltip + "></a>");
        }
    }

    protected void printLeftMargin(PrintWriter out, int level, String contextPath) {
        // Levels 0 and 1 get no margin cell; deeper posts get a spacer 30 pixels per extra level,
        // so level 3 gives 60.
        if (level > 1) {
            int width = (level - 1) * 30;
            out.println("<td nowrap width=\"" + width + "\">" +
                    "<img height=\"1\" width=\"" + width + "\" src=\"" + contextPath + "/images/space.gif\"></td>");
        }
    }

    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    public void setForumPostDao(ForumPostDao forumPostDao) {
        this.forumPostDao = forumPostDao;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }
}

package com.oblavel.codebeamer.controller.importexport;

import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.html.JTidyCleaner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Collects comments for the exported html and gives each a sequential id, so that its anchor and
 * its continuation span match up in the comment list.
 */
public class HtmlCommentedBlocks {

    private static final Logger logger = Logger.getLogger(HtmlCommentedBlocks.class);

    private List<Comment> comments = new ArrayList<>();

    /**
     * format placeholder to render the "continuation" attribute using the sequential comment id as the value
     */
    private static final String COMMMENT_CONTINUATION_ATTR = "mso-comment-continuation:%d";

    public List<Comment> getComments() {
        return comments;
    }


    public static String tidyRenderedHtml(String html) {
        final String cleaned = JTidyCleaner.tidyHtmlToXhtml(html, true);

        if (logger.isDebugEnabled()) {
            logger.debug("JTidy cleaned a plugins' output, original:<" + html + ">\n cleaned: <" + cleaned + ">");
        }

        html = cleaned;
        return html;
    }

    private String addCommentContinuation(String html, final Integer commentId) {
        String commentContinuation = String.format(COMMMENT_CONTINUATION_ATTR, commentId);
        return "<span style='" + commentContinuation + "'>" + html + "</span>";
    }

    /**
     * makes $html a commented HTML block and add a comment anchor.
     * The comment will be exported in the HTML as a comment-list, together with other comments
     *
     * @param html          the html fragment
     * @param commentPrefix prefix of comment-reference name. The comment-reference will be in the form of "$commentPrefix_$commentId", $commentId is sequential, starts with 1
     * @param comment       the comment to add at the beginning
     * @return the tidied $html wrapped in a comment-continuation span, preceded by the comment anchor
     * <code>&lt;a style='mso-comment-reference: $commentPrefix_$commentId;'&gt;&lt;/a&gt;</code>
     */
    public String convertHtmlFragmentToCommentedHtmlBlock(final String html, final String commentPrefix, final Comment comment) {
        // The anchor must be created before the html is wrapped, because the continuation span
        // needs the id that the anchor gets.
        final Pair<String, Integer> pluginStartCommentAnchor = addCommentAnchor(commentPrefix, comment);

        String decorated = tidyRenderedHtml(html);
        decorated = addCommentContinuation(decorated, pluginStartCommentAnchor.getRight());

        decorated = pluginStartCommentAnchor.getLeft() + decorated;

        return decorated;
    }

    /**
     * registers the comment and creates its comment reference anchor
     *
     * @param commentPrefix prefix of comment-reference name. The comment-reference will be in the form of "$commentPrefix_$commentId", $commentId is sequential, starts with 1
     * @param comment       the comment
     * @return the anchor <code>&lt;a style='mso-comment-reference: $commentPrefix_$commentId;'&gt;&lt;/a&gt;</code> and the comment id
     */
    private Pair<String, Integer> addCommentAnchor(final String commentPrefix, final Comment comment) {
        // The id is the list size plus 1, counted before the add, so the first id is 1. Because
        // renderCommentList clears the list, ids start again at 1 after each render.
        Integer commentId = comments.size() + 1;

        // A null prefix produces references like "_1".
        final String commentPrefixActual = commentPrefix == null ? "" : commentPrefix;
        // The prefix is joined into the format string itself, so a '%' in the prefix would be read
        // as a format specifier.
        final String commentRef = String.format(commentPrefixActual + "_%d", commentId);

        final String commentAnchor = String.format("<a style='mso-comment-reference: %s;'></a>", commentRef);

        comments.add(comment);

        return Pair.of(commentAnchor, commentId);
    }

    /**
     * renders all comments added with {@link #convertHtmlFragmentToCommentedHtmlBlock(String, String, Comment)} and clears them
     *
     * @return empty string if no comments to render, or <code>&lt;div style='mso-element:comment-list'&gt; $COMMENT; &lt;/div&gt;</code>
     */
    public String renderCommentList() {
        if (isEmpty()) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();
        buf.append("<div style='mso-element:comment-list'>");
        for (Comment comment : comments) {
            buf.append("\n<div style='mso-element:comment'>");

            if (!StringUtils.isBlank(comment.getAuthor())) {
                buf.append("\n<span style='mso-comment-author:" + comment.getAuthor() + "'></span>");
            }

            buf.append("\n<p class=MsoCommentText>");
            buf.append(comment.getContent());
            buf.append("</p>\n");
            buf.append("</div>");
        }
        buf.append("</div>");

        // Clearing the list means a second render returns "" and does not repeat the comments.
        comments.clear();
        return buf.toString();
    }

    public boolean isEmpty() {
        return comments.isEmpty();
    }

    public void configure(final DocxRoundtripExporter docxRoundtripExporter) {
        // The anonymous subscriber means only the forwarding method is registered with the event
        // bus, not the public methods of this class.
        final HtmlCommentedBlocks me = this;

        // an anonymous subscriber forwarding the BeforeMhtmlRenderCompletedEvent to this instance
        docxRoundtripExporter.getEventBus().register(new Object() {
            @Subscribe
            public void addPluginSourcesAsComments(BeforeMhtmlRenderCompletedEvent event) {
                me.addPluginSourcesAsComments(event);
            }

        });
    }

    /**
     * inserts the rendered comment list before the end of the body of the exported html
     */
    protected void addPluginSourcesAsComments(BeforeMhtmlRenderCompletedEvent event) {
        logger.info("Adding plugin sources for exported wiki: " + HtmlCommentedBlocks.this);
        // With no comments, the html is left unchanged.
        if (isEmpty()) {
            return;
        }

        MhtmlExporter mhtmlExporter = event.getMhtmlExporter();
        String html = mhtmlExporter.html;

        final String commentList = renderCommentList();

        // lastIndexOf is used so the list goes before the final closing body tag. Without a body
        // tag, it is appended at the end.
        int end = html.lastIndexOf("</body");

        final String withComments;
        if (end == -1) {
            logger.warn("Can not find body, adding plugins' content at the end of the html fragment: <" + html + ">");
            withComments = html + commentList;
        } else {
            withComments = html.substring(0, end) + commentList + "\n" + html.substring(end);
        }

        mhtmlExporter.html = withComments;
    }


}

package com.oblavel.codebeamer.text.docx;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.R;

import com.oblavel.codebeamer.text.docx.LocationMarkers.MarkerCallback;

/**
 * Helper class for handling Word comments (a.k.a. annotations) during docx->wiki transformation.
 */
public class CommentsHandler {

    protected static final Logger logger = Logger.getLogger(CommentsHandler.class);

    //key: comment id: BigInteger
    //value: Comment, containing the start and end of the comment text,
    //plus the rest of the bean props
    private Map<BigInteger, Comment> comments = new LinkedHashMap<BigInteger, Comment>();

    private LocationMarkers locationMarkers;

    /**
     * Constructs a comment handler, using the given {@link LocationMarkers} for
     * marking the comment text.
     * @param locationMarkers
     */
    public CommentsHandler(final LocationMarkers locationMarkers) {
        this.locationMarkers = locationMarkers;
    }

    /**
     * Returns the list of {@link Comment}s detected by this handler,
     * calling the CommentLoader to load the comments.
     * @param commentLoader
     * @return
     */
    public List<Comment> getComments(final CommentLoader commentLoader) {
        // The handler passes its collected comments, in first-seen order, to the loader and
        // returns whatever list the loader builds.
        return commentLoader.loadComments(this.comments.values());
    }

    /**
     * Returns true when the object was a comment reference, range start or range end and a marker
     * was written for it, false for any other object so the caller can process it in another way.
     */
    public boolean handleCommentObjects(final Object o, final WikiMarkupWriter wikiMarkupWriter) {
        if (o instanceof R.CommentReference) {
            return handleCommentReference((R.CommentReference) o, wikiMarkupWriter);
        } else if (o instanceof CommentRangeStart) {
            return addCommentRangeStart(((CommentRangeStart) o).getId(), wikiMarkupWriter);
        } else if (o instanceof CommentRangeEnd) {
            return addCommentRangeEnd(((CommentRangeEnd) o).getId(), wikiMarkupWriter);
        }
        return false;
    }

    /**
     * Ids whose range start or end marker has already been written; a later comment reference uses
     * them so it adds only the markers still missing.
     */
    private Set<BigInteger> rangeStartsAppeared = new HashSet<BigInteger>();
    private Set<BigInteger> rangeEndsAppeared = new HashSet<BigInteger>();

    private boolean handleCommentReference(final R.CommentReference o, final WikiMarkupWriter wikiMarkupWriter) {
        //strategy: detect comment-reference by its id, use a *comment reference* dummy Comment object,
        //having the start and end set to the position of the comment reference, and thus
        //effectively having an empty text.
        final BigInteger id = o.getId();
        // Registers the comment even when both markers already exist, so a reference alone is
        // enough to list the id in the results.
        getOrCreateComment(id);

        // A reference that follows its own range start and end adds no markers. One that comes
        // alone gets both at its own position, so its start equals its end and the marked text is
        // empty.
        if (!rangeStartsAppeared.contains(id)) {
            //a.k.a: add *comment range start* too
            addCommentRangeStart(id, wikiMarkupWriter);
        }
        if (!rangeEndsAppeared.contains(id)) {
            //a.k.a: add *comment range end* too
            addCommentRangeEnd(id, wikiMarkupWriter);
        }

        return true;
    }

    private boolean addCommentRangeStart(final BigInteger id, final WikiMarkupWriter wikiMarkupWriter) {
        // A null id writes no marker and records nothing, yet the caller still gets true as if the
        // object were handled.
        if (id != null) {
            addMarker(id, true, wikiMarkupWriter);
            rangeStartsAppeared.add(id);
        }
        return true;
    }

    private boolean addCommentRangeEnd(final BigInteger id, final WikiMarkupWriter wikiMarkupWriter) {
        if (id != null) {
            addMarker(id, false, wikiMarkupWriter);
            rangeEndsAppeared.add(id);
        }
        return true;
    }

    /**
     * Ids are kept in a LinkedHashMap, so the comments are listed in the order their ids first
     * appeared. A second call for the same id returns the existing entry unchanged.
     */
    private Comment getOrCreateComment(final BigInteger id) {
        Comment comment = comments.get(id);
        //add only when not already registered
        if (comment == null) {
            comment = new Comment(id, null, null, null);
            comments.put(id, comment);
        }
        return comment;
    }

    /**
     * Marker callback for marking start/end of the comment within the wiki-marup text.
     * As soon as the marker is encountered, it fills in the start and end of
     * the {@link Comment} behind a collected comment-id.
     */
    public final class CommentMarker implements MarkerCallback {

        private final BigInteger id;
        private final boolean start;

        private CommentMarker(final BigInteger id, final boolean start) {
            this.id = id;
            this.start = start;
        }

        /**
         * Runs when the marker is located in the final text. It fills only the start or only the
         * end, so a comment whose other marker is never found keeps that field null.
         */
        public void markerFound(final Integer position, final StringBuffer buf, final String note) {
            // Creates the entry if the id is missing, so markers from a handler whose comments
            // were never registered still produce a Comment.
            final Comment comment = getOrCreateComment(this.id);
            if (start)
                comment.start = position;
            else
                comment.end = position;

        }

        public BigInteger getId() {
            return id;
        }

        public boolean isStart() {
            return start;
        }

        public Comment loadComment(final CommentLoader commentLoader) {
            return commentLoader.findCommentById(id);
        }

    }

    /**
     * Marks the text reference/position of the comment being located between start and end.
     * @param id
     * @param start
     * @param wikiMarkupWriter
     */
    private void addMarker(final BigInteger id, final boolean start, final WikiMarkupWriter wikiMarkupWriter) {
        // The note "comment-" plus the id, for example "comment-7", travels with the marker; both
        // the start and the end marker of one comment carry the same note.
        final String marker = locationMarkers.createMarker(new CommentMarker(id, start), "comment-" + id);
        wikiMarkupWriter.append(marker);
    }

    /**
     * Entries from the other handler replace entries here that have the same id; new ids go after
     * the existing ones.
     */
    public void mergeComments(final CommentsHandler commentsHandler) {
        if (commentsHandler != null && commentsHandler.comments != null)
            comments.putAll(commentsHandler.comments);
    }

}

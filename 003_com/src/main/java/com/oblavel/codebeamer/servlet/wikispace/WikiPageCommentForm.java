package com.oblavel.codebeamer.servlet.wikispace;

import com.oblavel.codebeamer.struts.UploadFileForm;

import org.apache.commons.lang.StringUtils;

/**
 * Form for the comment editor; the text is trimmed and blank input is stored as null.
 */
public class WikiPageCommentForm extends UploadFileForm {

    /** The doc_id */
    private String doc_id;

    /** 
     * The forward doc_id 
     * 
     * the page to forward to instead of the default active wiki page
     *  
     * */
    private String forwardDocId;
    
    /** The commentId */
    private String commentId;

    /** The comment text */
    private String comment;

    public String getComment() {
        return this.comment;
    }


    public void setComment(String string) {
        // Trims the input and turns empty or whitespace-only text into null.
        this.comment = StringUtils.trimToNull(string);
    }


    public String getDoc_id() {
        return doc_id;
    }


    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }


    public String getForward_doc_id() {
        return forwardDocId;
    }


    /**
     * Bound to the forward_doc_id request parameter by its property name.
     */
    public void setForward_doc_id(String forwardDocId) {
        this.forwardDocId = forwardDocId;
    }


    public String getCommentId() {
        return commentId;
    }


    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

}

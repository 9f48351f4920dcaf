/*
 * A JsonView for drag and drop upload replies that sends its JSON as plain UTF-8 text with an
 * inline content disposition. The constructor sets the headers and content type, DND_TRUE is one
 * shared success reply, and createFailed builds error replies in two formats.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.ajax.JsonView;

import org.springframework.web.util.HtmlUtils;

/**
 * JSON view for drag and drop file uploads, sent with a plain text content type.
 * 
 */
public class DndJsonView extends JsonView {
    private static final String CONTENT_TYPE = "text/plain;charset=UTF-8";
    private static final String CONTENT_DISPOSITION = "inline;filename=temp.txt";
    
    /**
     * A single shared instance returned for every successful upload.
     */
    public static final DndJsonView DND_TRUE = new DndJsonView("{\"success\":true}");

    public DndJsonView() {
        this(null);
    }

    public DndJsonView(String json) {
        super(json);
        // The content type is set twice: once as a header and once as the view's content type.
        super.addHeader("Content-Type", CONTENT_TYPE);
        super.addHeader("Content-Disposition", CONTENT_DISPOSITION);
        super.setContentType(CONTENT_TYPE);
    }

	public static DndJsonView createFailed(String failureMessage, boolean useValidJson) {
		String json = "";
		if (useValidJson) {
			// Valid JSON, with success given as the string "false" rather than a boolean.
			json = "{\"success\":\"false\", \"error\": \"" + HtmlUtils.htmlEscape(failureMessage) + "\"}";
		} else {
			// Single-quoted form, which strict JSON parsers reject; in both forms the message is
			// HTML-escaped.
			json = "{'success':false, 'error': '" + HtmlUtils.htmlEscape(failureMessage) + "'}";
		}
		return new DndJsonView(json);
	}

}

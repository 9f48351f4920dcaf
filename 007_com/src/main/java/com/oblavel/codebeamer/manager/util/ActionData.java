/*
 * Bundles what a user submits with one action: a comment with a format code and visibility list,
 * an optional input stream with its attachment name, the originating servlet request, a typed data
 * object and a map of uploaded files. Every shorter constructor chains to the five-argument one,
 * so the format code is always normalized in one place. Comment visibility and uploads are set
 * only through their setters, and data through its setter or the two-argument request constructor.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Class for grouping data originated by the user.
 */
public class ActionData<T> {

	private String comment;
	private String commentFormat;
	private List<AccessPermissionDto> commentVisibility;
	private InputStream input;
	private String attachmentName;
	private HttpServletRequest request;
	private T data;
	private Map<String, File> uploads;

	public ActionData(HttpServletRequest request) {
		// Comment, format, input and attachment name start null here, and data, uploads and
		// visibility stay null until their setters are called.
		this(null, null, null, null, request);
	}
	
	public ActionData(HttpServletRequest request, T data) {
		// The five-argument constructor has no data parameter, so data is assigned after chaining.
		this(null, null, null, null, request);
		this.data = data;
	}

	public ActionData(String comment, String commentFormat, HttpServletRequest request) {
		this(comment, commentFormat, null, null, request);
	}

	public ActionData(String comment, String commentFormat, InputStream input, HttpServletRequest request) {
		this(comment, commentFormat, input, null, request);
	}

	public ActionData(String comment, String commentFormat, InputStream input, String attachmentName, HttpServletRequest request) {
		super();
		this.comment = comment;
		// Keeps only the first character, trimmed and upper-cased, so "wiki" becomes "W", while
		// null, "" or a leading blank such as " html" yields null.
		this.commentFormat = StringUtils.upperCase(StringUtils.trimToNull(StringUtils.substring(commentFormat, 0, 1)));
		this.input = input;
		this.attachmentName = attachmentName;
		this.request = request;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentFormat() {
		return commentFormat;
	}

	public InputStream getInput() {
		return input;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Typed access to the command object submitted from the client page, if any.
	 */
	public T getData() {
		return data;
	}

	/**
	 * Assign command object for the form.
	 */
	public void setData(T data) {
		this.data = data;
	}

	public Map<String, File> getUploads() {
		return uploads;
	}

	public void setUploads(Map<String, File> uploads) {
		this.uploads = uploads;
	}

	public List<AccessPermissionDto> getCommentVisibility() {
		return commentVisibility;
	}
	
	public void setCommentVisibility(List<AccessPermissionDto> commentVisibility) {
		this.commentVisibility= commentVisibility;
	}
}

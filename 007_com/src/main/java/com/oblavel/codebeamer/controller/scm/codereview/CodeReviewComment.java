package com.oblavel.codebeamer.controller.scm.codereview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One review comment. Its meta-data (every property except the comment text) is stored as one line of JSON in
 * the issue comment that holds the review, the comment text follows it.
 */
public class CodeReviewComment {

	/**
	 * Shared by all instances. An ObjectMapper may be used from several threads once configured.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	private Integer userId;
	private Integer commentId;
	private String comment;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getCommentId() {
		return commentId;
	}

	public void setCommentId(Integer commentId) {
		this.commentId = commentId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the meta-data of this review as one line of JSON, without the comment text
	 */
	public String serializeToComment() throws IOException {
		// Built from the getters, so null ids are written as JSON null.
		ObjectNode metaData = jsonMapper.valueToTree(this);
		// The text follows the JSON in the issue comment, so keeping it here would store it twice.
		metaData.remove("comment");
		// The default mapper does not indent, so the result stays on one line.
		return jsonMapper.writeValueAsString(metaData);
	}

	/**
	 * Sets the properties found in the meta-data written by {@link #serializeToComment()}.
	 */
	public void deserializeFromComment(String serialized) throws IOException {
		// Only properties present in the JSON are set; the others keep their values. An unknown
		// property fails with an exception, and a "comment" entry would overwrite the text.
		jsonMapper.readerForUpdating(this).readValue(serialized);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}

/*
 * Holds the string rules that classify merge field names and values, and builds the bookmark and
 * content-control tag texts keyed by item id.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;

/**
 * This class contains definitions that are field merge related in the {@link CbMailMerger}-related functionality
 */
public class MergeFieldDefinition {

	private static final String URL_FIELD_KEY = "URL";

	private static final String DESCRIPTION_FIELD_KEY = "ITEM.DESCRIPTION";

	private static final String COMMENT_PLACEHOLDER_FIELD_KEY = "ITEM.COMMENTSPLACE";

	private static final String MIME_VERSION = "MIME-Version:";

	private static final String MHTML_CONTENT_TYPE = "Content-Type: multipart/related;";

	boolean isPropertyHyperlink(String propertyName) {
		return new MergeFieldName(propertyName).getName().startsWith(URL_FIELD_KEY);
	}

	/**
	 * The name is ignored; a value counts as HTML only when it contains both the MIME-Version
	 * header and the multipart/related content type, as MHTML does.
	 */
	boolean isFieldHtml(String propertyName, String propertyValue) {
		return propertyValue != null && propertyValue.contains(MIME_VERSION) && propertyValue.contains(MHTML_CONTENT_TYPE);
	}

	boolean isCommentPlaceholder(String propertyName) {
		String name = new MergeFieldName(propertyName).getName();
		return name.startsWith(COMMENT_PLACEHOLDER_FIELD_KEY);
	}

	boolean isCount(String propertyName) {
		return propertyName.toUpperCase().contains("COUNT");
	}

	/**
	 * isCount matches COUNT in any case, but this looks for exact Count, e.g. assocCount gives
	 * assoc; a name without Count makes indexOf return -1 and substring throw.
	 */
	String getBaseOfCountProperty(String propertyName) {
		return propertyName.substring(0, propertyName.indexOf("Count"));
	}

	boolean isAssocCount(String propertyName) {
		return "assocCount".equals(propertyName);
	}

	public String anchorBookmarkName(Integer itemId) {
		return "[ISSUE:" + itemId + "]";
	}

	/**
	 * Example: tag X and item 42 give CODEBEAMER:X:[ISSUE:42], embedding the same text
	 * anchorBookmarkName produces.
	 */
	public String roundtripSdtTag(String tagName, Integer itemId) {
		return "CODEBEAMER:" + tagName + ":" + "[ISSUE:" + itemId + "]";
	}

}

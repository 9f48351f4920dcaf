/*
 * Names the Lucene fields, boost factors and field kinds used by the search code. Many logical
 * names alias one full-text field, and fieldType tells whether a field holds numbers, dates or
 * plain strings.
 */
package com.oblavel.codebeamer.search;

import org.apache.commons.lang.StringUtils;

public class Fields {
	public static final String PROJECT_ID = "project_id";
	public static final String TRACKER_ID = "tracker_id";
	public static final String TRACKER_ITEM_ID = "issue_id";
	public static final String ARTIFACT_ID = "artifact_id";
	public static final String FORUM_ID = "forum_id";

	public static final String COMMIT_PROJECT_ID = "commit_pid";

    public static final String OWNER_ID = "owner_id";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";

	public static final String ARTIFACT_TYPE = "artifact_type";

	public static final String ATTACHMENT = "attachment";

	/**
	 * All of these equal "text", so content indexed under any of them lands in one field, and a
	 * query on one name searches them all.
	 */
	public static final String TEXT = "text";
	public static final String BODY = TEXT;
	public static final String TITLE = TEXT;
	public static final String AUTHOR = TEXT;
	public static final String DESCRIPTION = TEXT;
	public static final String KEYWORDS = TEXT;
	public static final String COMMENT = TEXT;
	public static final String DATA = TEXT;
	public static final String DEFAULT = TEXT;

	/**
	 * The boost scale runs HIGHEST 3.0, HIGH 2.0, MEDIUM 1.5, with LOW equal to DEFAULT at 1.0.
	 */
	public static final float DEFAULT_BOOST = (float) 1.0;
	public static final float HIGHEST_BOOST = (float) 3.0;

	public static final float HIGH_BOOST = (float) 2.0;
	public static final float MEDIUM_BOOST = (float) 1.5;
	public static final float LOW_BOOST = (float) 1.0;

	public static enum FieldType {NUMBER, DATE, STRING};

	/**
	 * Matching is case-insensitive through lowerCase, and a null name falls through to STRING. For
	 * example, "Created_At" gives DATE, "OWNER_ID" gives NUMBER, and "attachment" gives STRING.
	 */
	public static FieldType fieldType(String fieldName) {
		if (StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.PROJECT_ID) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.TRACKER_ID) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.TRACKER_ITEM_ID) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.ARTIFACT_ID) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), FORUM_ID) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), COMMIT_PROJECT_ID) ||
                StringUtils.equals(StringUtils.lowerCase(fieldName), OWNER_ID)) {
			return FieldType.NUMBER;
		} else if (StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.CREATED_AT) ||
				StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.MODIFIED_AT)) {
			return FieldType.DATE;
		}

		return FieldType.STRING;
	}
}

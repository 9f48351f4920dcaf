/*
 * Defines the names of Lucene index fields and the boost factors used when building documents,
 * plus two lookups: one from a numeric event type code to a field name, and one classifying a
 * field name as numeric, date or string. Many logical names share the value text, so body, title,
 * author, description, keywords, data and tag content all go into one full-text field, while NAME
 * and ARTIFACT_NAME both use title.
 */
package com.oblavel.codebeamer.search;

import org.apache.commons.lang.StringUtils;

public class Fields {

	/**
	 * Classification returned by fieldType, letting callers treat id fields as numbers and
	 * timestamp fields as dates.
	 */
	public enum FieldType {
		NUMBER, // numeric id fields
		DATE, // date fields
		STRING; // other fields
	}


	public static final String PROJECT_ID = "project_id";
	public static final String TRACKER_ID = "tracker_id";
	public static final String TRACKER_ITEM_ID = "issue_id";
	public static final String PARENT_ID = "parent_id";
	public static final String ARTIFACT_ID = "artifact_id";
	public static final String FORUM_ID = "forum_id";
	public static final String FORUM_POST = "forum_post";
	public static final String COMMIT_PROJECT_ID = "commit_pid";
	public static final String REPOSITORY_ID = "repository_id";
	public static final String USER = "user";
	public static final String BUILD = "build";
	public static final String COMMIT = "commit";
	public static final String LABEL = "label";

	public static final String OWNER_ID = "owner_id";
	public static final String OWNER_EMAIL = "owner_email";
	public static final String OWNER_NAME = "owner_name";
	public static final String OWNER_LASTNAME = "owner_lastname";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";

	public static final String ARTIFACT_NAME = "title";
	public static final String ARTIFACT_TYPE = "artifact_type";
	public static final String ATTACHMENT = "attachment";

	/**
	 * Shared full-text field; every constant below that equals TEXT writes to and is searched in
	 * this same field, while COMMENT has its own.
	 */
	public static final String TEXT = "text";
	public static final String BODY = TEXT;
	public static final String TITLE = TEXT;
	public static final String AUTHOR = TEXT;
	public static final String DESCRIPTION = TEXT;
	public static final String KEYWORDS = TEXT;
	public static final String COMMENT = "comment";
	public static final String DATA = TEXT;
	public static final String NAME = "title";
	public static final String TAG = TEXT;

	public static final String DEFAULT = TEXT;

	/**
	 * Boost factors rank ids highest (80), then names (60), then descriptions and file names (5),
	 * attachment descriptions (2), and the default and low boosts (both 1).
	 */
	public static final float DEFAULT_BOOST = 1.0f;
	public static final float HIGHEST_BOOST = 80.0f;
	public static final float HIGH_BOOST = 10.0f;
	public static final float MEDIUM_BOOST = 5.0f;
	public static final float LOW_BOOST = 1.0f;
	public static final float ATTACHMENT_DESCRIPTION_BOOST = 2.0f;

	public static final float DESCRIPTION_FIELD_BOOST = MEDIUM_BOOST;
	public static final float FILENAME_BOOST = MEDIUM_BOOST;
	public static final float NAME_FIELD_BOOST = 60.0f;
	public static final float ID_FIELD_BOOST = HIGHEST_BOOST;

    /**
     * Map an event type code to the name of the matching index field.
     */
    public static String of(int eventType) {
        // Codes without a case return null, so callers must handle a missing field; e.g. 9 gives
        // issue_id and 7 gives null.
        switch (eventType) {
            case 5:
                return ARTIFACT_ID;
            case 14:
                return COMMIT;
            case 4:
                return FORUM_ID;
            case 11:
                return FORUM_POST;
            case 6:
                return BUILD;
            case 2:
                return PROJECT_ID;
            case 9:
                return TRACKER_ITEM_ID;
            case 3:
                return TRACKER_ID;
            case 1:
                return USER;
        }
        return null;
    }

	public static FieldType fieldType(String fieldName) {
		// The name is lowercased before comparison, so Project_ID also counts as numeric; a null
		// name matches nothing and falls through to STRING, as do id fields not listed here such
		// as repository_id and parent_id.
		if (StringUtils.equals(StringUtils.lowerCase(fieldName), PROJECT_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), TRACKER_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), TRACKER_ITEM_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), ARTIFACT_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), FORUM_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), COMMIT_PROJECT_ID)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), OWNER_ID)) {
			return FieldType.NUMBER;
		} else if (StringUtils.equals(StringUtils.lowerCase(fieldName), CREATED_AT)
				|| StringUtils.equals(StringUtils.lowerCase(fieldName), MODIFIED_AT)) {
			return FieldType.DATE;
		} else {
			// other fields
			return FieldType.STRING;
		}
	}

}

package com.oblavel.codebeamer.search;

import org.apache.commons.lang.StringUtils;

public class Fields {
	public static final String PROJECT_ID = "project_id";

	public static final String TRACKER_ID = "tracker_id";

	public static final String BRANCH_ID = "branch_id";

	public static final String TRACKER_ITEM_ID = "issue_id";

	public static final String TRACKER_TYPE_ID = "tracker_type";

	public static final String PARENT_ID = "parent_id";

	public static final String ARTIFACT_ID = "artifact_id";

	public static final String WIKI_ID = "wiki_id";

	/** Marked for removal */
	@Deprecated
	public static final String FORUM_ID = "forum_id";

	/** Marked for removal */
	@Deprecated
	public static final String FORUM_POST = "forum_post";

	public static final String REPOSITORY_ID = "repository_id";

	public static final String USER = "user";

	public static final String COMMIT = "commit";

	public static final String LABEL = "label";

	public static final String OWNER_ID = "owner_id";

	public static final String CREATED_AT = "created_at";

	public static final String MODIFIED_AT = "modified_at";

	public static final String ARTIFACT_NAME = "title";

	public static final String ARTIFACT_TYPE = "artifact_type";

	public static final String ATTACHMENT = "attachment";

	/*
	 * field names
	 */
	public static final String TEXT = "text";
	/**
	 * These aliases all map to the shared "text" field, so a match on title, body, author,
	 * keywords, data or tag is a match on the same field.
	 */
	public static final String BODY = TEXT;
	public static final String TITLE = TEXT;
	public static final String AUTHOR = TEXT;
	public static final String DESCRIPTION = "description";
	public static final String KEYWORDS = TEXT;
	public static final String COMMENT = "comment";
	public static final String DATA = TEXT;
	/**
	 * The name shares the "title" field with ARTIFACT_NAME.
	 */
	public static final String NAME = "title";
	public static final String TAG = TEXT;
	public static final String DEFAULT = TEXT;

	/*
	 * field types
	 */
	public static enum FieldType {
		NUMBER, DATE, STRING;
	}

	/*
	 * default boosts
	 */
	/** default boost */
	public static final float DEFAULT_BOOST					= 1.0f;

	/** boost for search matches in the highest priority fields like id and name fields */
	public static final float HIGHEST_BOOST					= 80.0f;

	/** boost for search matches in high updateable fields, user names etc */
	public static final float HIGH_BOOST					= 10.0f;

	/** boost for search matches in updatable fields like wiki text */
	public static final float MEDIUM_BOOST					= 5.0f;

	/** boost for search matches in fields that are almost never changed, but not readonly */
	public static final float LOW_BOOST						= 1.0f;

	/** boost for the content of search matches, like a comment, forum post etc */
	public static final float VERY_LOW_BOOST				= 0.5f;

	@SuppressWarnings("unused")
	public static final float DESCRIPTION_FIELD_BOOST	= 5.0f;

	@SuppressWarnings("unused")
	public static final float FILENAME_BOOST			= 5.0f;

	@SuppressWarnings("unused")
	public static final float NAME_FIELD_BOOST			= 60.0f;

	/**
	 * Equal to HIGHEST_BOOST.
	 */
	public static final float ID_FIELD_BOOST			= 80.0f;

	/**
	 * Converts the given symbolic type constant into the canonical Lucene field name.
	 * @return the canonical lucene field name, or null if the given value was not recognised
	 */
	public static String of(int type) {
		// Unlisted codes, such as 6 or 10, return null. Callers must handle a null field name.
		switch (type) {
			case 1 :				return USER;

			case 2 :				return PROJECT_ID;

			case 3 :				return TRACKER_ID;

			case 4 :				return FORUM_ID;

			case 5 :				return ARTIFACT_ID; // can be wiki, document or a report

			case 9 :				return TRACKER_ITEM_ID;

			case 11 :				return FORUM_POST;

			case 14 :				return COMMIT;

			default :				return null;
		}
	}

	/**
	 * Determines which type (NUMBER, DATE or STRING) of field is associated with given field.
	 * @param fieldName
	 * @return the {@link FieldType} for which the given field is associated
	 */
	public static FieldType fieldType(String fieldName) {
		// The comparison lower-cases the input, so "PROJECT_ID" matches too. A null name falls
		// through to STRING. LABEL, USER and the others not listed here are also STRING.
		if (StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.PROJECT_ID) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.TRACKER_ID) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.TRACKER_ITEM_ID) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.TRACKER_TYPE_ID) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.ARTIFACT_ID) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.OWNER_ID)) {
			return FieldType.NUMBER;
		}

		if (StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.CREATED_AT) || StringUtils.equals(StringUtils.lowerCase(fieldName), Fields.MODIFIED_AT)) {
			return FieldType.DATE;
		}

		return FieldType.STRING;
	}

}

package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.utils.URLCoder;

import org.apache.commons.lang.StringUtils;

public class PathParts {
	
	private String filePath;
	private String branchOrTag;

	/** Represents an empty path part */
	public static final String EMPTY_PATH_PART = "+";

	/** Private char to represent the null value for branch or tag */
	private static final String NULL_BRANCH_OR_TAG = "+";

	public PathParts(String path) {
		// branch or tag is optional
		if (path != null) {
			// Actual branch or tag
			if (path.contains("/")) {
				// File path is "branchOrTag/filePath"
				branchOrTag = StringUtils.substringBefore(path, "/");
				branchOrTag = decodeBranchOrTag(branchOrTag);
				filePath = StringUtils.substringAfter(path, "/");

			} else {
				// Without a "/", the whole path is the branch, not decoded, and filePath stays
				// null.
				branchOrTag = path; // Branch is root without empty + element
			}

			// "+" in the path position means the root and becomes the empty string.
			if (EMPTY_PATH_PART.equals(filePath)) {
				filePath = ""; // Empty path is '+'
			}
		}
	}

	public String getBranchOrTag() {
		return branchOrTag;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return "Path[branchOrTag=<" + branchOrTag + ">, filePath=<" + filePath + ">]";
	}
	
	/**
	 * Joins branchOrTag and filePath into one, if filePath is missing it's replaced with "+".
	 * @param branchOrTag
	 *        Optional branch name
	 * @param filePath
	 *        Optional filePath specific file to download
	 * @return tag and path together
	 */
	public static String joinBranchOrTagAndFilePath(String branchOrTag, String filePath) {
		branchOrTag = StringUtils.trimToEmpty(branchOrTag);
		if (branchOrTag.isEmpty()) {
			// Blank or null branches become "+", which decodeBranchOrTag turns back into null.
			branchOrTag = NULL_BRANCH_OR_TAG; // Empty branch is '+'
		} else {
			// Encode the branch so that the constructor splits the joined path at the right "/".
			branchOrTag = StringUtils.replace(StringUtils.replace(branchOrTag, "%", "%25"), "/", "%2F");
		}
		if (filePath == null) {
			filePath = EMPTY_PATH_PART; // Empty path is '+'
		}
		// A leading slash is dropped so the join never yields "//"; null with nothing given gives
		// "+/+".
		filePath = StringUtils.removeStart(filePath, "/");

		return branchOrTag + "/" + filePath;
	}

	/**
	 * Decode URL encoded branch or tag part of the path
	 * And understand the 'Null/Private' value + which represents null
	 * 
	 * @param branchOrTag
	 * @return decoded branch or tag
	 */
	private static String decodeBranchOrTag(String branchOrTag) {
		if (branchOrTag != null) {
			branchOrTag = URLCoder.decode(branchOrTag);
			// Both "+" and blank values decode to null, so "+" works as the null marker.
			if (StringUtils.isBlank(branchOrTag) || EMPTY_PATH_PART.equals(branchOrTag)) {
				branchOrTag = null;
			}
		}
		return branchOrTag;
	}
}

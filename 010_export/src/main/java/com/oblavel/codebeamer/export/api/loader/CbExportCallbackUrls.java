/*
 * Immutable holder for the nineteen callback URL strings of one export: twelve item, reference,
 * history, review and test URLs, then seven project, tracker and wiki URLs. Values are set once
 * through the constructor and read back through getters, so one instance can be passed unchanged
 * into every sub-request made by ExportRequest.createSubRequest. Strings are stored exactly as
 * passed, and the {} placeholders in the example values are not filled in here.
 */
package com.oblavel.codebeamer.export.api.loader;

import com.google.common.base.MoreObjects;

/**
 * Store all callback URLs as passed for one-time export.<br>
 */
public class CbExportCallbackUrls  {

	/** e.g. <code>/cb/ajax/items/{}</code> */
	private final String itemUrl;
	/** e.g. <code>/cb/ajax/attachment/download/modal/wysiwyg?id={}</code> */
	private final String descriptionUrl;
	/** e.g. <code>/cb/ajax/tracker-items/93713/comments</code> */
	private final String commentUrl;
	/** e.g. <code>/cb/ajax/tracker-items/93713/comments/content/{}</code> */
	private final String commentContentUrl;
	/** e.g. <code>/cb/tracker-items/downstream-references?ids=84856,85074,84509</code> */
	private final String downstreamRefUrl;
	/** e.g. <code>/cb/tracker-items/upstream-references?ids=84856,85074,84509</code> */
	private final String upstreamRefUrl;
	/** e.g. <code>/cb/ajax/item-associations/{}/all</code> */
	private final String associationUrl;
	/** e.g. <code>/cb/ajax/{}/item-history/all</code> */
	private final String historyUrl;
	/** e.g. <code>/cb/ajax/tracker-items/92069/review</code> */
	private final String reviewStatUrl;
	/** e.g. <code>/cb/ajax/testcaselibrary/{}/testcases</code> */
	private final String testCaseUrl;
	/** e.g. <code>/cb/ajax/testcaselibrary/{}/testrun/{}/coverage/testcases?associationType=CoveredByTestCase</code> */
	private final String testCaseRunUrl;
	/** e.g. <code>/cb/ajax/testcaselibrary/{}/testrun/{}/coverage/testcases?associationType=CoveredByTestCase&category=summary&chartType=pie</code> */
	private final String testRunStatUrl;
	
	/** URL for fetching project wiki info */
	private final String projectUrl;
	/** URL for fetching tracker wiki info */
	private final String trackerUrl;
	/** URL for getting Tracker Schema */
	private final String trackerSchemaUrl;
	/** URL for getting the Wiki outline  */
	private final String outlineUrl;
	/** URL for getting the Wiki summary children */
	private final String summaryUrl;
	/** URL for uploading and converting docx to Codebeamer wiki syntax */
	private final String uploadDocumentUrl;
	/** URL for converting Codebeamer wiki syntax to MHTML for an attachment */
	private final String wikiToMhtmlUrl;

	/**
	 * All nineteen arguments are Strings whose meaning depends only on their position, so swapping
	 * two of them still compiles and silently swaps the stored URLs; keep calls in the declared
	 * field order. No argument is checked, so a null or empty value is stored as given and only
	 * shows up when a getter's result is used.
	 */
	public CbExportCallbackUrls(
			String itemUrl,
			String descriptionUrl,
			String commentUrl,
			String commentContentUrl,
			String downstreamRefUrl,
			String upstreamRefUrl,
			String associationUrl,
			String historyUrl,
			String reviewStatUrl,
			String testCaseUrl,
			String testCaseRunUrl,
			String testRunStatUrl,
			String projectUrl,
			String trackerUrl,
			String trackerSchemaUrl,
			String outlineUrl,
			String summaryUrl,
			String uploadDocumentUrl,
			String wikiToMhtmlUrl) {
		// These are plain reference assignments with no trimming or validation. A new field needs
		// a constructor parameter, an assignment here, a getter and an entry in toString, or it
		// will be left out of the string form.
		this.itemUrl = itemUrl;
		this.descriptionUrl = descriptionUrl;
		this.commentUrl = commentUrl;
		this.commentContentUrl = commentContentUrl;
		this.downstreamRefUrl = downstreamRefUrl;
		this.upstreamRefUrl = upstreamRefUrl;
		this.associationUrl = associationUrl;
		this.historyUrl = historyUrl;
		this.reviewStatUrl = reviewStatUrl;
		this.testCaseUrl = testCaseUrl;
		this.testCaseRunUrl = testCaseRunUrl;
		this.testRunStatUrl = testRunStatUrl;
		this.projectUrl = projectUrl;
		this.trackerUrl = trackerUrl;
		this.trackerSchemaUrl = trackerSchemaUrl;
		this.outlineUrl = outlineUrl;
		this.summaryUrl = summaryUrl;
		this.uploadDocumentUrl = uploadDocumentUrl;
		this.wikiToMhtmlUrl = wikiToMhtmlUrl;
	}

	/**
	 * Returns the stored value unchanged; as the field example shows, it may still contain a {}
	 * placeholder that the caller must replace.
	 */
	public String getItemUrl() {
		return itemUrl;
	}

	public String getDescriptionUrl() {
		return descriptionUrl;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	public String getCommentContentUrl() {
		return commentContentUrl;
	}

	public String getDownstreamRefUrl() {
		return downstreamRefUrl;
	}

	public String getUpstreamRefUrl() {
		return upstreamRefUrl;
	}

	public String getAssociationUrl() {
		return associationUrl;
	}

	public String getHistoryUrl() {
		return historyUrl;
	}

	public String getReviewStatUrl() {
		return reviewStatUrl;
	}

	public String getTestCaseUrl() {
		return testCaseUrl;
	}

	/**
	 * The example value for this URL holds two {} placeholders, so two values must be supplied.
	 * testRunStatUrl uses the same pattern with extra query parameters.
	 */
	public String getTestCaseRunUrl() {
		return testCaseRunUrl;
	}

	public String getTestRunStatUrl() {
		return testRunStatUrl;
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public String getTrackerUrl() {
		return trackerUrl;
	}

	public String getTrackerSchemaUrl() {
		return trackerSchemaUrl;
	}

	public String getOutlineUrl() {
		return outlineUrl;
	}

	public String getSummaryUrl() {
		return summaryUrl;
	}

	public String getUploadDocumentUrl() { return uploadDocumentUrl; }

	public String getWikiToMhtmlUrl() {
		return wikiToMhtmlUrl;
	}

	/**
	 * Guava's toStringHelper renders the simple class name followed by name=value pairs in braces,
	 * and prints null for unset URLs. The pairs follow the constructor order.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("itemUrl", itemUrl)
				.add("descriptionUrl", descriptionUrl)
				.add("commentUrl", commentUrl)
				.add("commentContentUrl", commentContentUrl)
				.add("downstreamRefUrl", downstreamRefUrl)
				.add("upstreamRefUrl", upstreamRefUrl)
				.add("associationUrl", associationUrl)
				.add("historyUrl", historyUrl)
				.add("reviewStatUrl", reviewStatUrl)
				.add("testCaseUrl", testCaseUrl)
				.add("testCaseRunUrl", testCaseRunUrl)
				.add("testRunStatUrl", testRunStatUrl)
				.add("projectUrl", projectUrl)
				.add("trackerUrl", trackerUrl)
				.add("trackerSchemaUrl", trackerSchemaUrl)
				.add("outlineUrl", outlineUrl)
				.add("summaryUrl", summaryUrl)
				.add("uploadDocumentUrl", uploadDocumentUrl)
				.add("wikiToMhtmlUrl", wikiToMhtmlUrl)
				.toString();
	}
}

/*
 * Bundles the nineteen URLs an export calls back into: item data, descriptions, comments,
 * references, associations, history, test runs, project and tracker metadata, an outline, a
 * summary, a document upload endpoint and a wiki-to-MHTML conversion. The static factory builds
 * each one by appending a fixed path, and sometimes a query, to the base URL. It then passes each
 * result through addSecurityTokenToUrl with the current request. Instances are immutable: the
 * factory fills every field once through the constructor, and the getters and toString only read
 * them.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.google.common.base.MoreObjects;
import static com.oblavel.codebeamer.utils.CookieUtils.addSecurityTokenToUrl;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class CbExportCallbackUrls {
    /**
     * Each field holds a finished URL exactly as built, including any query string and whatever
     * addSecurityTokenToUrl added, so consumers can use it without further assembly.
     */
    private final String itemUrl;
    private final String descriptionUrl;
    private final String commentUrl;
    private final String commentContentUrl;
    private final String downstreamRefUrl;
    private final String upstreamRefUrl;
    private final String associationUrl;
    private final String historyUrl;
    private final String reviewStatUrl;
    private final String testCaseUrl;
    private final String testCaseRunUrl;
    private final String testRunStatUrl;
    private final String projectUrl;
    private final String trackerUrl;
    private final String trackerSchemaUrl;
    private final String outlineUrl;
    private final String summaryUrl;
    private final String uploadDocumentUrl;
	private final String wikiToMhtmlUrl;

    /**
     * All nineteen parameters are Strings and are matched by position, so swapping two arguments
     * still compiles and silently mislabels URLs; the factory below must keep exactly this order.
     */
    public CbExportCallbackUrls(String itemUrl, String descriptionUrl, String commentUrl, String commentContentUrl, String downstreamRefUrl,
            String upstreamRefUrl, String associationUrl, String historyUrl, String reviewStatUrl, String testCaseUrl, String testCaseRunUrl,
            String testRunStatUrl, String projectUrl, String trackerUrl, String trackerSchemaUrl, String outlineUrl, String summaryUrl,
			String uploadDocumentUrl, String wikiToMhtmlUrl) {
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
     * cbUrl is prefixed verbatim to every path, so all URLs share its scheme, host and context
     * path; projectId is used by the project and upload URLs, and trackerId by the tracker and
     * outline URLs, e.g. projectId 12 gives cbUrl + "/rest/project/12".
     */
    public static CbExportCallbackUrls getUrlsWithSecurityToken(String cbUrl, HttpServletRequest request, int projectId, int trackerId,
            MergeFieldExportOptions exportOptions) {
        final String externalLinksParam = "externalLinks=" + Boolean.toString(exportOptions.isExternalLinks());
        final String pluginsAsSourceParam = "pluginsAsSource=" + Boolean.toString(exportOptions.isExportPluginsAsSource());
        // With externalLinks true and plugins-as-source false this yields
        // "externalLinks=true&pluginsAsSource=false"; the same string is reused for the
        // description, comment content and wiki-to-MHTML URLs so they render content consistently.
        final String descriptionParams = StringUtils.join(Arrays.asList(externalLinksParam, pluginsAsSourceParam), '&');

        // Only the comments URL carries this flag; the description-style parameters are not added
        // to it.
        final String reviewCommentsParam = "reviewComments=" + Boolean.toString(exportOptions.isReviewComments());
        // Argument order here mirrors the constructor parameter order one to one; the project,
        // tracker and outline URLs embed the numeric ids directly, and the outline query asks for
        // paragraph numbering and a flat list.
        return new CbExportCallbackUrls(
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/descriptions?" + descriptionParams),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/comments?" + reviewCommentsParam),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/comments/content?" + descriptionParams),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/references/downstream"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/references/upstream"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/associations?inout=true"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/history"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/reviewstat"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/testruns/testcases"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/testruns/testcaseruns"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/testruns/stats"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/project/" + projectId),
                addSecurityTokenToUrl(request, cbUrl + "/rest/tracker/" + trackerId),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/tracker/schema"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/tracker/" + trackerId + "/outline?paragraph=true&flat=true"),
                addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/summary"),
				addSecurityTokenToUrl(request, cbUrl + "/uploadRenderedExportDocx.spr?project_id=" + projectId),
				addSecurityTokenToUrl(request, cbUrl + "/rest/export/items/wiki2mhtml?" + descriptionParams)
                );
    }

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

    public String getUploadDocumentUrl() {
        return uploadDocumentUrl;
    }

    /**
     * Like every getter here, this returns the stored URL unchanged; no token or parameter is
     * recomputed per call.
     */
    public String getWikiToMhtmlUrl() {
        return wikiToMhtmlUrl;
    }

    @Override
    public String toString() {
        // Lists every URL under its field name, in constructor order, through Guava's MoreObjects
        // helper.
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
                .add("wikiToMhtmlUrl", wikiToMhtmlUrl).toString();
    }
}

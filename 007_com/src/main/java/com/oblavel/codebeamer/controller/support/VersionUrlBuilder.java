package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * Builds URLs pointing to a specific version of an object.
 */
@Component
public class VersionUrlBuilder {

    /**
     * Note that isVersionParameterAbsentInUrl uses substring matching on these names.
     */
    public static final String VERSION_PARAMETER = "version";
    public static final String REVISION_PARAMETER = "revision";

    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

    private boolean appendNewRequestParameters = false;

    public VersionUrlBuilder() {
    }

    /**
     * Create an instance of the URL builder.
     * @param appendNewRequestParameters if true the version parameter is appended to the existing
     *                                   query string with '&'. Otherwise a new query string
     *                                   is started with '?'
     */
    public VersionUrlBuilder(boolean appendNewRequestParameters) {

        this.appendNewRequestParameters = appendNewRequestParameters;
    }

    /**
     * Builds an URL for a TrackerItem revision object.
     * @param contextPath context path of the tomcat
     * @param revision reference to the revision object for which the URL should be generated
     * @return a URL which points to the exact version of a TrackerItem revision object.
     */
    public String buildVersionUrlForTrackerItemRevisionDto(String contextPath, VersionReferenceDto<? extends TrackerItemDto> revision) {

        Validate.notNull(revision, NULL_MESSAGE_FORMAT, "revision");

        return this.buildUrl(contextPath, revision.getDto().getUrlLink(),
                VersionUrlBuilder.VERSION_PARAMETER, revision.getVersion(), null);
    }

    /**
     * Same functionality of the normal buildVersionUrlForTrackerItemRevisionDto except that
     * it's possible to add extra parameter(s)
     * @param extraParameters extra URL parameter(s) without prefixing '&'
     */
    public String buildVersionUrlTrackerItemRevisionDto(String contextPath,
            VersionReferenceDto<? extends TrackerItemDto> revision,
            String extraParameters) {

        Validate.notNull(revision, NULL_MESSAGE_FORMAT, "revision");

        return this.buildUrl(contextPath, revision.getDto().getUrlLink(),
                VersionUrlBuilder.VERSION_PARAMETER, revision.getVersion(), extraParameters);
    }

    /**
     * Build an URL for an ArtifactRevision object.
     * @param contextPath context path of the Tomcat
     * @param revision reference to the revision object for which the URL should be generated
     * @return a URL which points to the exact version of an ArtifactRevision object.
     */
    public String buildVersionUrlForArtifactRevision(String contextPath, ArtifactRevision<? extends ArtifactDto> revision) {

        Validate.notNull(revision, NULL_MESSAGE_FORMAT, "revision");

        // Artifact property links already carry a query string, so a separate instance appends the
        // parameter with '&'.
        return new VersionUrlBuilder(true).buildUrl(contextPath, revision.getSimplePropertiesLink(),
                VersionUrlBuilder.VERSION_PARAMETER, revision.getVersion(), null);
    }

    /**
     * Build an URL for an arbitrary document.
     * @param contextPath context path of the Tomcat
     * @param urlLink the URL of the document
     * @param revisionNumber the revision number to which the URL should point.
     * @param extraParameters extra URL parameter(s) without prefixing '&'
     * @return an URL which points to the desired version of a document.
     */
    public String buildVersionUrl(String contextPath, String urlLink, Integer revisionNumber, String extraParameters) {

        Validate.notNull(urlLink, NULL_MESSAGE_FORMAT, "urlLink");
        Validate.notNull(revisionNumber, NULL_MESSAGE_FORMAT, "revisionNumber");

        return this.buildUrl(contextPath, urlLink,
                VersionUrlBuilder.VERSION_PARAMETER, revisionNumber, extraParameters);
    }

    /**
     * Example: context "/cb", url "/item/5", revision 3 and extras "a=1" give
     * "/cb/item/5?version=3&a=1". A null contextPath becomes an empty prefix. The separator choice
     * does not check whether the url already contains '?'.
     */
    private String buildUrl(String contextPath, String url, String requestParamaterName, Integer revision, String extraParameters) {

        StringBuilder urlBuilder = new StringBuilder(contextPath == null ? "" : contextPath);

        if (this.isVersionParameterAbsentInUrl(url)) {
            urlBuilder.append(url);
            if (this.appendNewRequestParameters) {
                urlBuilder.append('&');
            } else {
                urlBuilder.append('?');
            }
            urlBuilder.append(requestParamaterName);
            urlBuilder.append('=');
            urlBuilder.append(revision);
            if (!StringUtils.isBlank(extraParameters)) {
                urlBuilder.append('&');
                urlBuilder.append(extraParameters);
            }
        } else {
            // there is a version parameter in the url,
            urlBuilder.append(url);
        }

        return urlBuilder.toString();
    }

    /**
     * This is a plain substring test, so any url containing "version" or "revision" anywhere, even
     * in the path, is treated as already versioned.
     */
    private boolean isVersionParameterAbsentInUrl(String url) {

        boolean result = true;
        if (url.contains(VERSION_PARAMETER)) {
            result = false;
        }
        if (result && url.contains(REVISION_PARAMETER)) {
            result = false;
        }
        return result;
    }
}

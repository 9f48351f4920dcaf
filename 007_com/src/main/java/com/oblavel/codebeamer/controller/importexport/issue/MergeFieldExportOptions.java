/*
 * Immutable set of boolean switches for a merge-field export, fixed at construction and exposed
 * through getters. Of these, the callback-URL factory turns externalLinks and
 * exportPluginsAsSource into the shared description query parameters, and reviewComments into the
 * comments query. toString prints all five flags by name.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.google.common.base.MoreObjects;

public class MergeFieldExportOptions {
    /**
     * Sent as externalLinks=true or false on the description-style callback URLs.
     */
    private final boolean externalLinks;
    private final boolean contentEditable;
    private final boolean propertiesEditable;
    /**
     * Sent as pluginsAsSource=true or false on the description-style callback URLs.
     */
    private final boolean exportPluginsAsSource;
    /**
     * Sent as reviewComments=true or false only on the comments callback URL.
     */
    private final boolean reviewComments;

    /**
     * Five booleans are matched by position, so swapping two compiles silently and changes export
     * behaviour.
     */
    public MergeFieldExportOptions(
            final boolean externalLinks, final boolean contentEditable, final boolean propertiesEditable,
            final boolean exportPluginsAsSource, final boolean reviewComments) {
        this.externalLinks = externalLinks;
        this.contentEditable = contentEditable;
        this.propertiesEditable = propertiesEditable;
        this.exportPluginsAsSource = exportPluginsAsSource;
        this.reviewComments = reviewComments;
    }

    public boolean isExternalLinks() {
        return externalLinks;
    }

    public boolean isContentEditable() {
        return contentEditable;
    }

    public boolean isPropertiesEditable() {
        return propertiesEditable;
    }

    public boolean isExportPluginsAsSource() {
        return exportPluginsAsSource;
    }

    public boolean isReviewComments() {
        return reviewComments;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("externalLinks", externalLinks)
                .add("contentEditable", contentEditable)
                .add("propertiesEditable", propertiesEditable)
                .add("exportPluginsAsSource", exportPluginsAsSource)
                .add("reviewComments", reviewComments)
                .toString();
    }
}

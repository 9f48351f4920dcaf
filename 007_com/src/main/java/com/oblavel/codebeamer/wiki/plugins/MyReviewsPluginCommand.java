/*
 * Holds the values bound from the my-reviews plugin parameters: a page number and two filter
 * flags. All are nullable wrappers, so an omitted parameter leaves null rather than a default.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Command object for {@link com.oblavel.codebeamer.wiki.plugins.MyReviewsPlugin}
 */
public class MyReviewsPluginCommand extends AbstractWikiPluginCommand {
    private Integer page;

    /**
     * A null value here is read as false by MyReviewsPlugin, which then lists reviews regardless
     * of whether they are open.
     */
    private Boolean showOnlyOpenReviews;

    /**
     * A null value is likewise read as false, so reviews are not limited to the current project.
     */
    private Boolean showOnlyCurrentProjectRelatedReviews;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Boolean getShowOnlyOpenReviews() {
        return showOnlyOpenReviews;
    }

    public void setShowOnlyOpenReviews(Boolean showOnlyOpenReviews) {
        this.showOnlyOpenReviews = showOnlyOpenReviews;
    }

    public Boolean getShowOnlyCurrentProjectRelatedReviews() {
        return showOnlyCurrentProjectRelatedReviews;
    }

    public void setShowOnlyCurrentProjectRelatedReviews(Boolean showOnlyCurrentProjectRelatedReviews) {
        this.showOnlyCurrentProjectRelatedReviews = showOnlyCurrentProjectRelatedReviews;
    }
}

/*
 * Carries everything one merge-field export needs, including file paths, project and tracker ids,
 * baseline data, item lists, the author, the base URL, the prebuilt callback URLs and the option
 * flags. The constructor copies the three collections into new unmodifiable lists, so later
 * changes to the caller's collections do not reach the request, and holders cannot change its
 * lists. Other fields are stored as given, so the nested callback URLs and options objects are
 * shared, not copied. toString prints every field, including the nested objects' own string forms.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Contains all the required parameters to a merge field export operation.
 */
public class MergeFieldExportRequest {

    private final String templatePath;
    private final String velocityLibPath;
    private final String exportFilePath;
    /**
     * Ids and the multi-tracker flag are boxed and may be null; unboxing a null value from the
     * getters throws NullPointerException.
     */
    private final Integer projectId;
    private final Integer trackerId;
    private final Boolean multiTracker;
    private final Integer baselineId;
    private final String baselineName;
    private final List<Integer> itemIdList;
    private final List<String> outline;
    private final List<Integer> changedItemIdList;
    private final String author;
    /**
     * The constructor does not check that cbUrl matches the base the callback URLs were built
     * from.
     */
    private final String cbUrl;
    private final CbExportCallbackUrls cbExportCallbackUrls;
    private final MergeFieldExportOptions exportOptions;

    public MergeFieldExportRequest(
            final String templatePath, final String velocityLibPath, final String exportFilePath,
            final Integer projectId, final Integer trackerId, final Boolean multiTracker, final Integer baselineId, final String baselineName,
            final Collection<Integer> itemIdList, final Collection<String> outline, final List<Integer> changedItemIdList,
            final String author, final String cbUrl, final CbExportCallbackUrls cbExportCallbackUrls, final MergeFieldExportOptions exportOptions) {
        this.templatePath = templatePath;
        this.velocityLibPath = velocityLibPath;
        this.exportFilePath = exportFilePath;
        this.projectId = projectId;
        this.trackerId = trackerId;
        this.multiTracker = multiTracker;
        this.baselineId = baselineId;
        this.baselineName = baselineName;
        this.itemIdList = Collections.unmodifiableList(new ArrayList<>(itemIdList));
        this.outline = Collections.unmodifiableList(new ArrayList<>(outline));
        this.changedItemIdList = Collections.unmodifiableList(new ArrayList<>(changedItemIdList));
        this.author = author;
        this.cbUrl = cbUrl;
        this.cbExportCallbackUrls = cbExportCallbackUrls;
        this.exportOptions = exportOptions;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getVelocityLibPath() {
        return velocityLibPath;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public Integer getTrackerId() {
        return trackerId;
    }

    public Boolean getMultiTracker() {
        return multiTracker;
    }

    public Integer getBaselineId() {
        return baselineId;
    }

    public String getBaselineName() {
        return baselineName;
    }

    /**
     * The returned list is unmodifiable, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public List<Integer> getItemIdList() {
        return itemIdList;
    }

    /**
     * Also an unmodifiable copy made at construction, not the caller's list.
     */
    public List<Integer> getChangedItemIdList() {
        return changedItemIdList;
    }

    public String getAuthor() {
        return author;
    }

    public String getCbUrl() {
        return cbUrl;
    }

    public CbExportCallbackUrls getCbExportCallbackUrls() {
        return cbExportCallbackUrls;
    }

    public MergeFieldExportOptions getExportOptions() {
        return exportOptions;
    }

    @Override
    public String toString() {
        // Nested objects are rendered through their own toString, so the output includes every
        // callback URL and option flag.
        return MoreObjects.toStringHelper(this)
                .add("templatePath", templatePath)
                .add("velocityLibPath", velocityLibPath)
                .add("exportFilePath", exportFilePath)
                .add("projectId", projectId)
                .add("trackerId", trackerId)
                .add("multiTracker", multiTracker)
                .add("baselineId", baselineId)
                .add("baselineName", baselineName)
                .add("itemIdList", itemIdList)
                .add("outline", outline)
                .add("changedItemIdList", changedItemIdList)
                .add("author", author)
                .add("cbUrl", cbUrl)
                .add("cbExportCallbackUrls", cbExportCallbackUrls)
                .add("exportOptions", exportOptions)
                .toString();
    }
}

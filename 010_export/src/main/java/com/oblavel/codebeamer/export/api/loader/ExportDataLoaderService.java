package com.oblavel.codebeamer.export.api.loader;

import com.google.gson.JsonObject;

import java.util.Map;

public interface ExportDataLoaderService {

    JsonObject loadMeta(ExportRequest exportRequest);

    /**
     * fromIndex is the position of the sub-request's first item in the whole export, e.g. in its
     * outline.
     */
    public JsonObject loadItems(ExportRequest exportRequest, ExportContext exportContext, int fromIndex);

    public JsonObject loadSummary(ExportRequest exportRequest);

    public Map<Integer, String> loadDescriptions(ExportRequest exportRequest);

    public JsonObject loadCommentMetadata(ExportRequest exportRequest);

    public JsonObject loadCommentContent(ExportRequest exportRequest);

    /**
     * Called to remove files left by earlier loads.
     */
    public void deleteTemporaryFiles();

}

package com.oblavel.codebeamer.export.api.loader;

import com.google.gson.JsonObject;

import java.util.Map;

public interface ExportDataLoaderService {

    JsonObject loadMeta(ExportRequest exportRequest);

    /**
     * The thread id lets implementations tell apart concurrent loads of sub-requests of one
     * export.
     */
    public JsonObject loadItems(ExportRequest exportRequest, ExportContext exportContext, int threadId);

    public JsonObject loadSummary(ExportRequest exportRequest);

    public Map<Integer, String> loadDescriptions(ExportRequest exportRequest);

    public JsonObject loadCommentMetadata(ExportRequest exportRequest);

    public JsonObject loadCommentContent(ExportRequest exportRequest);

    /**
     * Called to remove files left by earlier loads.
     */
    public void deleteTemporaryFiles();

}

/*
 * Fills merge fields from item comments rather than from item data. It loads comment metadata and
 * comment content for the sub-request as two JSON objects. It passes both, with the sub-request's
 * item id list, to the mapper's comment mapping. The exportContext and fromIndex parameters are
 * accepted to match the shared loading interface but are not used here.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod;

import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.ExportDataMapper;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;

import java.util.List;
import java.util.Map;

public class HtmlFieldLoadingMethod implements FieldLoadingMethod {

    private final ExportDataLoaderService exportDataLoaderService;

    private final ExportDataMapper exportDataMapper;

    public HtmlFieldLoadingMethod(ExportDataLoaderService exportDataLoaderService, ExportDataMapper exportDataMapper) {
        this.exportDataLoaderService = exportDataLoaderService;
        this.exportDataMapper = exportDataMapper;
    }

    @Override
    public Map<MergeFieldName, MergeFieldData> load(ExportRequest subRequest, ExportContext exportContext, List<String> mergeFieldsOfPartition, int fromIndex) {
        // Both loads depend only on the sub-request, so each call fetches the comments of the
        // whole sub-request whatever fromIndex is.
        JsonObject commentsMetadata = this.exportDataLoaderService.loadCommentMetadata(subRequest);
        JsonObject commentsContent = this.exportDataLoaderService.loadCommentContent(subRequest);
        return this.exportDataMapper.mapComments(mergeFieldsOfPartition, subRequest.getItemIdList(), commentsMetadata, commentsContent);
    }
}

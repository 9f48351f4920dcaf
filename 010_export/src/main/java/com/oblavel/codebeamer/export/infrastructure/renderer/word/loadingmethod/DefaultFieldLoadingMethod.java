/*
 * Loads the item data for one export sub-request and turns it into merge field values. The loader
 * service fetches the items as a JSON object starting at fromIndex. The mapper then picks out the
 * values for the partition's merge field names from that JSON and also receives fromIndex. Both
 * collaborators come in through the constructor and are kept for the object's lifetime.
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

public class DefaultFieldLoadingMethod implements FieldLoadingMethod {

    private final ExportDataLoaderService exportDataLoaderService;

    private final ExportDataMapper exportDataMapper;

    public DefaultFieldLoadingMethod(ExportDataLoaderService exportDataLoaderService, ExportDataMapper exportDataMapper) {
        this.exportDataLoaderService = exportDataLoaderService;
        this.exportDataMapper = exportDataMapper;
    }

    @Override
    public Map<MergeFieldName, MergeFieldData> load(ExportRequest subRequest, ExportContext exportContext, List<String> mergeFieldsOfPartition, int fromIndex) {
        JsonObject inputJson = this.exportDataLoaderService.loadItems(subRequest, exportContext, fromIndex);

        return this.exportDataMapper.map(mergeFieldsOfPartition, inputJson, fromIndex);
    }

}

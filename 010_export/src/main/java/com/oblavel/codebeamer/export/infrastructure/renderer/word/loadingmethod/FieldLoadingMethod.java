/*
 * Defines one strategy for filling merge fields: given a sub-request, its export context, one
 * partition's merge field names and a start index, an implementation returns the data keyed by
 * merge field name.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;

import java.util.List;
import java.util.Map;

public interface FieldLoadingMethod {

    Map<MergeFieldName, MergeFieldData> load(
            ExportRequest subRequest,
            ExportContext exportContext,
            List<String> mergeFieldsOfPartition,
            int fromIndex
    );

}

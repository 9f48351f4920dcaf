package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for mapping merge fields to data
 */
public interface ExportDataMapper {

	/**
     * Map the values of input data to each element, based on the fully qualified name.
     *
     * @return map with merge field name as key and merge data as object
     */
	Map<MergeFieldName, MergeFieldData> map(Collection<String> mergeFields, JsonObject inputDataRoot);

	/**
	 * @param fromIndex offset subtracted from the index of the first object level
	 *
	 * @see ExportDataMapper#map(Collection, JsonObject)
	 * @see DefaultExportDataMapper#map(Collection, JsonObject)
	 */
	Map<MergeFieldName, MergeFieldData> map(Collection<String> mergeFields,
            JsonObject inputDataRoot, final int fromIndex);

    /**
     * Gives every field of the partition, one per item id, the same comment content and metadata.
     */
    Map<MergeFieldName, MergeFieldData> mapComments(List<String> mergeFieldsOfPartition, List<Integer> itemIds,
            JsonObject commentsMetadata, JsonObject commentsContent);

}

/*
 * Serves merge field values through a read-only Map whose get resolves each docx4j DataFieldName
 * lazily. init sets the request, context and merge field names. get then turns a name into a
 * placeholder for hyperlink, comment or HTML fields, or loads its data on demand. Names without an
 * item index count as metadata and load once. Indexed names load through FieldLoadingMethod in
 * partitions of partitionSize items, and switching partitions nulls the previous partition's
 * payloads. releaseLoadedData resets everything for the next run.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.common.primitives.Ints;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod.FieldLoadingMethod;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldPayload;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.docx4j.model.fields.merge.DataFieldName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Map} interface to override the {@link #get(Object)} method. All other methods throw
 * {@link UnsupportedOperationException};
 *
 * This implementation loads batches (pagination) and only one such batch has to be stored in memory
 * at a time.
 *
 * Uses methods for special e.g. HTML, Hyperlink field detection and transformation to the client.
 *
 */
public class MergeFieldDataMapProxy implements Map<DataFieldName, String> {

	private static final Logger LOG = LoggerFactory.getLogger(MergeFieldDataMapProxy.class);

	/**
	 * The client will recognize that the value should be an HTML
	 */
	static final String CB_HTML_PLACEHOLDER_PREFIX = "$$CB-XHTML-";

	/**
	 * The client will recognize that the value should be an HYPERLINK
	 */
	static final String CB_HYPERLINK_PLACEHOLDER_PREFIX = "$$CB-LINK-";

	/**
	 * The client will recognize that the value should be a COMMENT
	 */
	static final String CB_COMMENT_PLACEHOLDER_PREFIX = "$$CB-COMMENT-";

	private final ExportDataLoaderService exportDataLoaderService;
	private final ExportDataMapper exportDataMapper;
	private final FieldLoadingMethod fieldLoadingMethod;
	private final MappingUtil mappingUtil;
	private final MergeFieldDefinition mergeFieldDefinition;
	private final int partitionSize;

	/**
	 * Every entry mapped so far, metadata and partition fields alike; entries of unloaded
	 * partitions stay here with a null payload.
	 */
	private final Map<MergeFieldName, MergeFieldData> allData;

	/**
	 * Keys of the partition currently in memory only; metadata keys are never added, so partition
	 * switches leave metadata payloads alone.
	 */
	private final Set<MergeFieldName> currentlyLoaded;
	/**
	 * Start index of the loaded partition, or null when none is loaded, which makes the next
	 * indexed lookup load one.
	 */
	private Integer currentPartitionFromIndex;
	/**
	 * Set once metadata is mapped, so loadMeta runs at most once between releases.
	 */
	private boolean metaDataLoaded;
	private ExportRequest mainRequest;
	private ExportContext exportContext;
	private Collection<String> mergeFields;

	public MergeFieldDataMapProxy(ExportDataLoaderService exportDataLoaderService,
								  ExportDataMapper exportDataMapper,
								  FieldLoadingMethod fieldLoadingMethod,
								  MappingUtil mappingUtil,
								  MergeFieldDefinition mergeFieldDefinition,
								  int partitionSize) {
		this.exportDataLoaderService = exportDataLoaderService;
		this.exportDataMapper = exportDataMapper;
		this.fieldLoadingMethod = fieldLoadingMethod;
		this.mappingUtil = mappingUtil;
		this.mergeFieldDefinition = mergeFieldDefinition;
		this.partitionSize = partitionSize;
		allData = new LinkedHashMap<>();
		currentlyLoaded = new LinkedHashSet<>();
	}

	/**
	 * Must run before any get, since loading reads mainRequest, exportContext and mergeFields;
	 * state left by a run that skipped releaseLoadedData is cleared here with a warning.
	 */
	public void init(ExportRequest mainRequest, ExportContext exportContext, Collection<String> mergeFields) {
		if (!isEverythingReleasedCorrectly()) {
			LOG.warn("Data not released correctly in previous run.");
			releaseLoadedData();
		}
		this.mainRequest = mainRequest;
		this.exportContext = exportContext;
		this.mergeFields = mergeFields;
		LOG.info("Map initialized with merge fields:\n{}", mergeFields);
	}

	/**
	 * Resets every cache and flag so the next init starts empty; the request, context and field
	 * list stay until init replaces them.
	 */
	public void releaseLoadedData() {
		allData.clear();
		currentlyLoaded.clear();
		currentPartitionFromIndex = null;
		metaDataLoaded = false;
		LOG.info("Releasing all loaded data completed.");
	}

	/**
	 * Hyperlink and comment placeholders are decided from the name alone, before any loading, so
	 * those fields never trigger a fetch. A loaded value is swapped for the HTML prefix followed
	 * by the field name only when its content looks like MHTML; otherwise the raw value, possibly
	 * null, is returned.
	 */
	@Override
	public String get(Object key) {
		// The cast throws ClassCastException for a key of any other type.
		DataFieldName dataFieldName = (DataFieldName) key;

		MergeFieldName fieldName = getNameFromDataFieldName(dataFieldName);

		if (isHyperlink(fieldName)) {
			return CB_HYPERLINK_PLACEHOLDER_PREFIX + fieldName.getName();
		}

		if (isCommentPlaceholder(fieldName)) {
			return CB_COMMENT_PLACEHOLDER_PREFIX + fieldName.getName();
		}

		MergeFieldPayload payload = getPagedData(fieldName);
		String fieldValue = payload == null ? null : payload.getValue();

		if (isHtml(fieldName, fieldValue)) {
			return MergeFieldDataMapProxy.CB_HTML_PLACEHOLDER_PREFIX + fieldName.getName();
		}

		return fieldValue;
	}

	/**
	 * An indexed field of another partition first unloads the current one, so lookups alternating
	 * between two partitions reload each time. Returns null when the loaders produced no entry for
	 * the name.
	 */
	public MergeFieldPayload getPagedData(MergeFieldName fieldName) {
		if (isMetadata(fieldName)) {
			if (!metaDataLoaded) {
				loadMetadata();
			}
		} else {
			if (!isPartitionLoaded(fieldName)) {
				unloadCurrentPartition();
				loadPartitionContainingField(fieldName);
			}
		}
		MergeFieldData fieldData = allData.get(fieldName);
		return fieldData == null ? null : fieldData.getPayload();
	}

	/**
	 * Reads the stored entry without triggering any load, so its payload is null once its
	 * partition has been unloaded.
	 */
	public MergeFieldData getLocalData(String fieldName) {
		return allData.get(new MergeFieldName(fieldName));
	}

	/**
	 * True only when nothing survives from a previous run.
	 */
	private boolean isEverythingReleasedCorrectly() {
		return allData.isEmpty() && currentlyLoaded.isEmpty() && currentPartitionFromIndex == null
				&& !metaDataLoaded;
	}

	private boolean isHyperlink(MergeFieldName fieldName) {
		return mergeFieldDefinition.isPropertyHyperlink(getPropertyName(fieldName));
	}

	private boolean isHtml(MergeFieldName fieldName, String fieldValue) {
		return mergeFieldDefinition.isFieldHtml(fieldName.getName(), fieldValue);
	}

	private boolean isCommentPlaceholder(MergeFieldName fieldName) {
		return mergeFieldDefinition.isCommentPlaceholder(fieldName.getName());
	}

	private boolean isMetadata(MergeFieldName fieldName) {
		return isMetadata(fieldName.getName());
	}

	/**
	 * A name counts as metadata when the object-level depth lands on its last dot-separated
	 * segment, leaving no segment for an item index; getZeroBasedItemIndex applies the same test
	 * and throws in that case.
	 */
	private boolean isMetadata(String fieldName) {
		// Should return false for: DATA.0.SUMMARY

		String[] fieldNameSplit = fieldName.split("\\.");
		int depth = mappingUtil.determineObjectLevelDepth(fieldNameSplit);
		return depth == fieldNameSplit.length - 1;
	}

	/**
	 * Maps only the metadata names against a single loadMeta result and merges them into allData.
	 */
	private void loadMetadata() {
		JsonObject metaDataRoot = exportDataLoaderService.loadMeta(mainRequest);
		Collection<String> metadataFields = filterMetadataMergeFields();
		Map<MergeFieldName, MergeFieldData> metadata = exportDataMapper.map(metadataFields, metaDataRoot);
		allData.putAll(metadata);
		metaDataLoaded = true;
	}

	/**
	 * Compares the block start computed for the name with the loaded one, so any index inside the
	 * same block counts as loaded.
	 */
	private boolean isPartitionLoaded(MergeFieldName fieldName) {
		if (currentPartitionFromIndex == null) {
			return false;
		} else {
			int itemIndex = getZeroBasedItemIndex(fieldName.getName());
			int fromIndex = getStartIndexOfContainingPartition(itemIndex);
			return fromIndex == currentPartitionFromIndex;
		}
	}

	/**
	 * Example: partitionSize 50, field index 123 and 120 requested items give fromIndex 100 and
	 * toIndex min(150, 120) = 120, so items 100 to 119 are requested with only the merge fields
	 * whose index falls in that exclusive range.
	 */
	private void loadPartitionContainingField(MergeFieldName fieldName) {
		int itemIndex = getZeroBasedItemIndex(fieldName.getName());
		int fromIndex = getStartIndexOfContainingPartition(itemIndex);
		int toIndex = Math.min(fromIndex + partitionSize, mainRequest.getItemIdList().size());
		LOG.info("Loading partition [{}, {}]", fromIndex, toIndex);

		ExportRequest subRequest = mainRequest.createSubRequest(fromIndex, toIndex);

		List<String> mergeFieldsOfPartition = filterMergeFields(fromIndex, toIndex);

		Map<MergeFieldName, MergeFieldData> mergeFieldDataMap = fieldLoadingMethod.load(subRequest, exportContext,
				mergeFieldsOfPartition, fromIndex);
		allData.putAll(mergeFieldDataMap);
		currentlyLoaded.addAll(mergeFieldDataMap.keySet());
		currentPartitionFromIndex = fromIndex;
	}

	/**
	 * Nulls each payload of the current partition before the next one is loaded, keeping at most
	 * one partition's payloads in memory.
	 */
	private void unloadCurrentPartition() {
		currentlyLoaded.stream().forEach(field -> {
			unloadData(field);
		});
		currentlyLoaded.clear();
		currentPartitionFromIndex = null;
	}

	private void unloadData(MergeFieldName fieldName) {
		MergeFieldData fieldData = allData.get(fieldName);
		unloadData(fieldData);
	}

	/**
	 * A null entry is skipped.
	 */
	private void unloadData(MergeFieldData fieldData) {
		// only the payload of the data should be unloaded - everything else must remain intact
		if (fieldData != null) {
			fieldData.setPayload(null);
		}
	}

	/**
	 * Metadata names are excluded first because getZeroBasedItemIndex throws for them.
	 */
	private List<String> filterMergeFields(int fromIndex, int toIndex) {
		return mergeFields.stream().filter(field -> {

			if (isMetadata(field)) {
				return false;
			}

			int itemIndex = getZeroBasedItemIndex(field);
			return itemIndex >= fromIndex && itemIndex < toIndex;

		}).collect(Collectors.toList());
	}

	private Collection<String> filterMetadataMergeFields() {
		return mergeFields.stream().filter(field -> isMetadata(field)).collect(Collectors.toList());
	}

	/**
	 * Use {@link MappingUtil#determineObjectLevelDepth(String[])} to determine the item index if possible
	 *
	 * @throws CbExportRendererException
	 * if index is not available
	 */
	private int getZeroBasedItemIndex(String fieldName) {
		String[] fieldNameSplit = fieldName.split("\\.");
		int depth = mappingUtil.determineObjectLevelDepth(fieldNameSplit);
		if (depth == fieldNameSplit.length - 1) {
			throw new CbExportRendererException("There is no item index in fieldName.");
		}
		// The segment right after the object-level depth is the index; Ints.tryParse returns null
		// for a non-numeric segment, and unboxing that to int then throws NullPointerException.
		return Ints.tryParse(fieldNameSplit[depth + 1]);
	}

	private String getPropertyName(MergeFieldName fieldName) {
		// choose the root of the object
		String[] fieldNameSplit = fieldName.getName().split("\\.");
		// Returns the segment at the object-level depth; isHyperlink tests that segment, not the
		// full name, against the URL prefix.
		int depth = mappingUtil.determineObjectLevelDepth(fieldNameSplit);
		return fieldNameSplit[depth];
	}

	/**
	 * @return the start index of the partition containing the index
	 */
	 private int getStartIndexOfContainingPartition(int index) {
		// Integer division rounds down to the block start, e.g. index 123 with partitionSize 50
		// gives 2 * 50 = 100; a partitionSize of zero makes this division throw
		// ArithmeticException.
		int quotient = index / partitionSize;
		return quotient * partitionSize;
	}

	/**
	 * Unwraps the internal field name of {@link DataFieldName} interface by reflection.
	 */
	private MergeFieldName getNameFromDataFieldName(DataFieldName dataFieldName) {
		try {
			// getDeclaredField looks only at the runtime class itself, so a key class that
			// inherits name from a superclass ends in CbExportRendererException.
			Field field = dataFieldName.getClass().getDeclaredField("name");
			field.setAccessible(true);
			return new MergeFieldName((String) field.get(dataFieldName));
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new CbExportRendererException("Could not get field name.", e);
		}
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsKey(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String put(DataFieldName key, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll(Map<? extends DataFieldName, ? extends String> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<DataFieldName> keySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> values() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Entry<DataFieldName, String>> entrySet() {
		throw new UnsupportedOperationException();
	}

}

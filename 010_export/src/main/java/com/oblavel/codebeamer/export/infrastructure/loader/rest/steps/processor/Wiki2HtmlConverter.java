/*
 * Replaces wiki markup in exported items with server-rendered content. It posts the markup to the
 * wiki-to-MHTML callback URL and writes the Base64-decoded results back. For multi-tracker exports
 * only description is converted; otherwise the tracker schema decides which scalar properties and
 * which table columns hold wiki text. Each conversion collects texts into a map keyed by item id
 * and then row index, sends that map as one POST, and puts each returned chunk back at the same
 * item and row. A scalar text is sent as row 0 of its item.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;

import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step to convert the wiki text properties in the item JSON to HTML
 */
public class Wiki2HtmlConverter implements ExportDataProcessorStep {

	private static final Logger logger = LoggerFactory.getLogger(Wiki2HtmlConverter.class);

	/**
	 * Sends each collected batch of wiki text as a POST and returns the parsed JSON response.
	 */
	private final CbRestApi cbRestApi;

	/**
	 * Gives each item's id as a string. The id is the request key (parsed to an int) and also the
	 * lookup key in the response.
	 */
	private final LoaderUtil loaderUtil;

    public Wiki2HtmlConverter(final CbRestApi cbRestApi, final LoaderUtil loaderUtil) {
        this.cbRestApi = cbRestApi;
        this.loaderUtil = loaderUtil;
    }

    /**
     * root must be a JSON array of item objects. The request's multi-tracker flag chooses between
     * the fixed description field and conversion driven by the schema.
     */
    @Override
	public void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
        JsonArray items = root.getAsJsonArray();
        if (exportRequest.getMultiTracker()) {
            convertScalarProperty(exportRequest, "description", items);
        } else {
            processItemsOfSameTracker(exportRequest, exportContext, items);
        }
    }

    /**
     * Goes through the tracker schema's properties in map order. A property is converted as scalar
     * text when its format is Wiki. It is converted column by column when it is an array of arrays
     * whose column list gives a column the Wiki format, and each such column takes its own POST.
     */
    @SuppressWarnings("unchecked")
    private void processItemsOfSameTracker(ExportRequest exportRequest, ExportContext exportContext, JsonArray items) {
        Map<String, Object> properties = exportContext.getTrackerSchema().getProperties();
        for (Map.Entry<String, Object> propertyEntry : properties.entrySet()) {
            String propertyName = propertyEntry.getKey();
            Object propertyEntryValue = propertyEntry.getValue();
            // This ends the whole loop, not just this entry, so properties after the first non-map
            // schema are never looked at.
            if (!(propertyEntryValue instanceof  Map)) {
                break;
            }
            Map<String, Object> propertySchema = (Map<String, Object>) propertyEntryValue;
            if (propertySchema.get("format") instanceof String) {
                if (StringUtils.equalsIgnoreCase("Wiki", propertySchema.get("format").toString())) {
                    convertScalarProperty(exportRequest, propertyName, items);
                }
            }
            if (propertySchema.get("type") instanceof String) {
                // Example: the schema {type: array, items: {type: array, items: [{format: Text},
                // {format: Wiki}]}} converts column index 1 only.
                if (StringUtils.equalsIgnoreCase("array", propertySchema.get("type").toString())) {
                    Object arrayTypeObject = propertySchema.get("items");
                    if (arrayTypeObject instanceof Map) {
                        Map arrayType = (Map)arrayTypeObject;
                        if (StringUtils.equalsIgnoreCase("array", (String)arrayType.get("type"))) {
                            Object columnsObject = arrayType.get("items");
                            if (columnsObject instanceof List) {
                                List columns = (List)columnsObject;
                                // i is the column's position in the schema's column list, and it
                                // is used as the cell index in every row.
                                for (int i = 0; i < columns.size(); i++) {
                                    Object columnTypeObject = columns.get(i);
                                    if (columnTypeObject instanceof Map) {
                                        Map columnType = (Map)columnTypeObject;
                                        if (StringUtils.equalsIgnoreCase("Wiki", (String)columnType.get("format"))) {
                                            convertColumnOfTableProperty(exportRequest, propertyName, i, items);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private void convertScalarProperty(ExportRequest exportRequest, String propertyName, JsonArray items) {
        Map<Integer, String> wikiTexts = collectTextToConvert(propertyName, items);
        convertCollectedTexts(exportRequest, propertyName, items, wikiTexts);
    }

    /**
     * Items whose property is missing or blank are left out, so they are neither sent nor changed.
     * Item ids must parse as integers, or parseInt throws.
     */
    private Map<Integer, String> collectTextToConvert(String propertyName, JsonArray items) {
        Map<Integer, String> wikiTexts = new HashMap<>();
        for (JsonElement itemElement : items) {
            JsonObject item = itemElement.getAsJsonObject();
            Integer itemId = Integer.parseInt(loaderUtil.getIdOfItem(item));
            JsonPrimitive wikiTextPrimitive = item.getAsJsonPrimitive(propertyName);
            if (wikiTextPrimitive != null) {
                String wikiText = wikiTextPrimitive.getAsString();
                if (!StringUtils.isBlank(wikiText)) {
                    wikiTexts.put(itemId, wikiText);
                }
            }
        }
        return wikiTexts;
    }

    private void convertCollectedTexts(ExportRequest exportRequest, String propertyName, JsonArray items, Map<Integer, String> wikiTexts) {
        if (!wikiTexts.keySet().isEmpty()) {
            // Each text is wrapped as row 0 so the payload has the same shape as the table format.
            // For item 12 the body is {"12":{"0":"text"}}, because Gson writes integer map keys as
            // strings.
            Map<Integer, Map<Integer, String>> requestMap = wikiTexts.entrySet().stream()
                    .collect(Collectors.toMap(
                            entry -> entry.getKey(),
                            entry -> {
                                Map<Integer, String> byRow = new LinkedHashMap<>();
                                byRow.put(0, entry.getValue());
                                return byRow;
                            }));
            String requestBody = new Gson().toJson(requestMap, Map.class);
            JsonElement resultElement = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getWikiToMhtmlUrl(), requestBody);
            JsonObject mhtmlChunks = resultElement.getAsJsonObject();
            for (JsonElement itemElement : items) {
                JsonObject item = itemElement.getAsJsonObject();
                String itemId = loaderUtil.getIdOfItem(item);
                // The response should be an object keyed by item id, whose values map row keys to
                // Base64 text. Items missing from it keep their original markup.
                JsonObject chunksOfItem = mhtmlChunks.getAsJsonObject(itemId);
                if (chunksOfItem != null && !chunksOfItem.entrySet().isEmpty()) {
                    // Only the first chunk of an item is used, which for a scalar request is row
                    // 0.
                    Map.Entry<String, JsonElement> chunkEntry = chunksOfItem.entrySet().iterator().next();
                    String encodedMhtml = chunkEntry.getValue().getAsString();
                    // The decoded bytes become a string in the platform default charset.
                    String mhtml = new String(Base64.getDecoder().decode(encodedMhtml.getBytes()));
                    item.remove(propertyName);
                    item.addProperty(propertyName, mhtml);
                }
            }
        }
    }

    private void convertColumnOfTableProperty(ExportRequest exportRequest, String propertyName, int columnIndex, JsonArray items) {
        Map<Integer, Map<Integer, String>> wikiTextsByItemAndRow = collectTextToConvertFromColumn(propertyName, columnIndex, items);
        convertCollectedTextsFromColumn(exportRequest, propertyName, columnIndex, items, wikiTextsByItemAndRow);
    }

    /**
     * Builds item id to (row index to cell text) for one column, keeping row order. Rows that are
     * not arrays and cells that are not primitives, including JSON null, are skipped, but the row
     * indexes still match positions in the rows array. An item that has the property gets an entry
     * even when no cell qualified.
     */
    private Map<Integer, Map<Integer, String>> collectTextToConvertFromColumn(String propertyName, int columnIndex, JsonArray items) {
        Map<Integer, Map<Integer, String>> result = new LinkedHashMap<>();
        for (JsonElement itemElement : items) {
            JsonObject item = itemElement.getAsJsonObject();
            JsonArray arrayOfRows = item.getAsJsonArray(propertyName);
            if (arrayOfRows != null) {
                Map<Integer, String> textsByRow = new LinkedHashMap<>();
                for (int rowIdx = 0; rowIdx < arrayOfRows.size(); rowIdx++) {
                    JsonElement rowElement = arrayOfRows.get(rowIdx);
                    if (rowElement.isJsonArray()) {
                        JsonArray row = rowElement.getAsJsonArray();
                        JsonElement cellElement = row.get(columnIndex);
                        if (cellElement.isJsonPrimitive()) {
                            textsByRow.put(rowIdx, cellElement.getAsString());
                        }
                    }
                }
                Integer itemId = Integer.parseInt(loaderUtil.getIdOfItem(item));
                result.put(itemId, textsByRow);
            }
        }
        return result;
    }

    private void convertCollectedTextsFromColumn(ExportRequest exportRequest, String propertyName, int columnIndex, JsonArray items, Map<Integer, Map<Integer, String>> wikiTextsByItemAndRow) {
        // A map that holds only empty row maps still counts as non-empty, so a request is sent in
        // that case too.
        if (!wikiTextsByItemAndRow.isEmpty()) {
            String requestBody = new Gson().toJson(wikiTextsByItemAndRow, Map.class);
            JsonElement resultElement = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getWikiToMhtmlUrl(), requestBody);
            JsonObject mhtmlChunks = resultElement.getAsJsonObject();
            for (JsonElement itemElement : items) {
                JsonObject item = itemElement.getAsJsonObject();
                String itemId = loaderUtil.getIdOfItem(item);
                JsonArray arrayOfRows = item.getAsJsonArray(propertyName);
                JsonObject chunksOfItem = mhtmlChunks.getAsJsonObject(itemId);
                if (chunksOfItem != null) {
                    Set<Map.Entry<String, JsonElement>> entrySet = chunksOfItem.entrySet();
                    for (Map.Entry<String, JsonElement> chunkEntry : entrySet) {
                        // Each response key is a row index from the request. It finds the row
                        // again in the item's own array, and only the cell at columnIndex is
                        // overwritten with the decoded text.
                        int rowIdx = Integer.parseInt(chunkEntry.getKey());
                        JsonArray row = arrayOfRows.get(rowIdx).getAsJsonArray();
                        String encodedMhtml = chunkEntry.getValue().getAsString();
                        String mhtml = new String(Base64.getDecoder().decode(encodedMhtml.getBytes()));
                        row.set(columnIndex, new JsonPrimitive(mhtml));
                    }
                }
            }
        }
    }
}

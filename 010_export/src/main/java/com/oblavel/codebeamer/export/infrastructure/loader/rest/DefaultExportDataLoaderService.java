package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.CbExportDataLoaderException;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.dto.ItemBulkRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ProjectDefinitionLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TrackerDefinitionLoader;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExportDataLoaderService implements ExportDataLoaderService {

  private static final Logger logger = LoggerFactory.getLogger(DefaultExportDataLoaderService.class);

  private final ExportDataLoadOrder exportDataLoadOrder;
  private final List<ExportDataLoaderStep> loaderSteps;
  private final DateTimeFormatter dateTimeFormatter;
  private final LocalImageStore localImageStore;
  private final CbRestApi cbRestApi;
  private final ItemBulkRequestMapper itemBulkRequestMapper;
  private final ExportDataProcessor exportDataProcessor;

  public DefaultExportDataLoaderService(ExportDataLoadOrder exportDataLoadOrder,
                                        List<ExportDataLoaderStep> loaderSteps,
                                        DateTimeFormatter dateTimeFormatter,
                                        LocalImageStore localImageStore,
                                        CbRestApi cbRestApi,
                                        ItemBulkRequestMapper itemBulkRequestMapper,
                                        ExportDataProcessor exportDataProcessor) {
    this.exportDataLoadOrder = exportDataLoadOrder;
    // Defensive copy, so later changes to the caller's list do not affect which steps are
    // available.
    this.loaderSteps = Collections.unmodifiableList(new ArrayList<>(loaderSteps));
    this.dateTimeFormatter = dateTimeFormatter;
    this.localImageStore = localImageStore;
    this.cbRestApi = cbRestApi;
    this.itemBulkRequestMapper = itemBulkRequestMapper;
    this.exportDataProcessor = exportDataProcessor;
  }

  /**
   * This method load the details of the items to export based on the parameters specified in this request object
   * @param exportRequest this object contains the required parameters we need to capture
   * @param exportContext this object can be used to get parameters that are reused in different methods.
   * Within a step this can be used to save some information that will be used by other steps.
   * @return loaded details of the export items specified in the parameters of this request
   */
  @Override
  public JsonObject loadItems(ExportRequest exportRequest, ExportContext exportContext, int fromIndex) {
    logger.info("Loading items with ids:\n{}", exportRequest.getItemIdList());

    JsonObject root = loadItemsBase(exportRequest, exportContext);

    // Multi-tracker exports skip the per-tracker loader steps and only get chapter and level from
    // the request's outline.
    if (exportRequest.getMultiTracker()) {
      applyOutline(exportRequest, root, fromIndex);

    } else {
      runLoaderSteps(exportRequest, exportContext, root);
    }

    // Basic processing runs after the loader steps so that data they added is processed too.
    exportDataProcessor.runBasicProcessing(exportRequest, exportContext, root);

    logger.info("Items loaded.");
    return root;
  }

  private JsonObject loadItemsBase(ExportRequest exportRequest, ExportContext exportContext) {
    ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

    Gson gson = new Gson();
    String jsonRequest = gson.toJson(itemBulkRequest);
    String itemUrl = exportRequest.getCbExportCallbackUrls().getItemUrl();
    JsonElement resultElement = cbRestApi.sendPost(itemUrl, jsonRequest);

    // Any other JSON shape aborts the export, because later steps expect an "items" array.
    if (!resultElement.isJsonArray()) {
      throw new CbExportDataLoaderException("Endpoint should return an array of items: " + itemUrl);
    }

    JsonArray itemsArray = resultElement.getAsJsonArray();

    exportDataProcessor.runTrackerItemProcessing(exportRequest, exportContext, itemsArray);

    JsonObject root = new JsonObject();
    root.add("items", itemsArray);

    return root;
  }

  private void runLoaderSteps(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
    // Keyed by concrete class, so two steps of the same class would make toMap throw
    // IllegalStateException.
    Map<? extends Class<? extends ExportDataLoaderStep>, ExportDataLoaderStep> stepMap = loaderSteps.stream().collect(
        Collectors.toMap(step -> step.getClass(), step -> step));

    for (Class stepClass : exportDataLoadOrder.getStepOrder()) {
      // A class listed in the load order without a matching registered step gives null here and a
      // NullPointerException on load.
      ExportDataLoaderStep step = stepMap.get(stepClass);
      step.load(exportRequest, exportContext, root);
    }
  }

  private void applyOutline(ExportRequest exportRequest, JsonObject root, int fromIndex) {
    JsonArray items = root.getAsJsonArray("items");

    for (int index = 0; index < items.size(); index++) {
      JsonObject item = items.get(index).getAsJsonObject();

      // fromIndex shifts into the full outline when this batch starts mid-list; the outline must
      // have at least fromIndex plus items.size() entries.
      String chapter = exportRequest.getOutline().get(index + fromIndex);
      // Depth is the number of dots, e.g. chapter "2.3.1" gives level 2 and "4" gives level 0.
      int level = StringUtils.countMatches(chapter, ".");

      item.addProperty("chapter", chapter);
      item.addProperty("level", level);
    }
  }

  /**
   * This method load details that are not tracker items specific:
   * - details of the tracker that is used by the export items
   * - details of the project that is used by the export items
   * - date of the export process
   * - author of the export process
   * @param exportRequest this object contains the required parameters we need to capture
   * @return loaded details of the export items specified in the parameters of this request
   */
  @Override
  public JsonObject loadMeta(ExportRequest exportRequest) {
    logger.info("Loading meta data...");

    Map<? extends Class<? extends ExportDataLoaderStep>, ExportDataLoaderStep> stepMap = loaderSteps.stream().collect(
        Collectors.toMap(step -> step.getClass(), step -> step));

    JsonObject jsonObject = new JsonObject();

    jsonObject.addProperty("author", exportRequest.getAuthor());

    if (exportRequest.getBaselineName() != null)
      jsonObject.addProperty("baseline", exportRequest.getBaselineName());

    // date
    jsonObject.addProperty("exportDateTime", dateTimeFormatter.format(LocalDateTime.now()));

    // project
    if (exportRequest.getProjectId() != null) {
      // These steps receive a null context, so they must not use it when called for metadata.
      stepMap.get(ProjectDefinitionLoader.class).load(exportRequest, null, jsonObject);
    }

    // tracker
    if (exportRequest.getTrackerId() != null) {
      stepMap.get(TrackerDefinitionLoader.class).load(exportRequest, null, jsonObject);
    }

    logger.info("Meta data loaded.");

    if (logger.isDebugEnabled()) {
      logger.debug("Meta data:\n{}", jsonObject.toString());
    }

    return jsonObject;
  }

  @Override
  public JsonObject loadSummary(ExportRequest exportRequest) {
    logger.info("Loading summary...");

    if (exportRequest.getMultiTracker()) {
      JsonObject summary = new JsonObject();
      // For multi-tracker exports the summary is only the count of requested ids; no server call
      // is made.
      summary.addProperty("items", exportRequest.getItemIdList().size());
      return summary;
    }

    ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

    Gson gson = new Gson();
    String jsonRequest = gson.toJson(itemBulkRequest);
    JsonElement jsonElement = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getSummaryUrl(), jsonRequest);

    JsonObject summary = jsonElement.getAsJsonObject();

    logger.info("Summary loaded.");

    if (logger.isDebugEnabled()) {
      logger.debug("Summary:\n{}", summary.toString());
    }

    return summary;
  }

  /**
   * This method loads the html formatted descriptions of the items
   * @param exportRequest
   * @return a map where the id of the item is the key and the value is the html formatted description
   */
  @Override
  public Map<Integer, String> loadDescriptions(ExportRequest exportRequest) {
    logger.info("Loading descriptions with ids:\n{}", exportRequest.getItemIdList());

    ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

    Gson gson = new Gson();
    String jsonRequest = gson.toJson(itemBulkRequest);

    Map<Integer, String> descriptionByItemId = new HashMap<>();
    JsonElement root = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getDescriptionUrl(), jsonRequest);

    // Only requested ids found in the response with a primitive value are added; other ids are
    // left out of the map.
    for (int itemId : exportRequest.getItemIdList()) {
      JsonElement element = root.getAsJsonObject().get(Integer.toString(itemId));

      if (element != null && element.isJsonPrimitive()) {
        // getBytes and new String use the platform default charset, not an explicit one.
        byte[] encodedMhtml = element.getAsJsonPrimitive().getAsString().getBytes();

        // MHTML description
        String mhtml = new String(Base64.getDecoder().decode(encodedMhtml));
        descriptionByItemId.put(itemId, mhtml);
      }

    }

    logger.info("Descriptions loaded.");

    if (logger.isDebugEnabled()) {
      logger.debug("Descriptions loaded for ids:\n{}", descriptionByItemId.keySet());
    }

    return descriptionByItemId;
  }

  /**
   * This method loads the content of the comments for the items
   * @param exportRequest
   * @return the comment can be retrieved with the id of the comment from the json object that is returned by this method
   */
  @Override
  public JsonObject loadCommentContent(ExportRequest exportRequest) {
    logger.info("Loading content of comments for items with id:\n{}", exportRequest.getItemIdList());

    ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

    Gson gson = new Gson();
    String jsonRequest = gson.toJson(itemBulkRequest);

    JsonElement rootElement = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getCommentContentUrl(), jsonRequest);
    JsonObject rootObject = rootElement.getAsJsonObject();
    JsonObject decodedObject = new JsonObject();

    for(Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
      // Unlike descriptions, every entry must be a string primitive; any other value throws.
      byte[] encodedMhtml = entry.getValue().getAsJsonPrimitive().getAsString().getBytes();

      // MHTML description
      String mhtml = new String(Base64.getDecoder().decode(encodedMhtml));
      decodedObject.addProperty(entry.getKey(), mhtml);
    }

    logger.info("Content of comments loaded.");

    return decodedObject;
  }

  /**
   * This method loads the metadata of the comments for the items
   * @param exportRequest
   * @return the metadata of the comments as returned by the server
   */
  @Override
  public JsonObject loadCommentMetadata(ExportRequest exportRequest) {
    logger.info("Loading metdata of comments for items with id:\n{}", exportRequest.getItemIdList());

    ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

    Gson gson = new Gson();
    String jsonRequest = gson.toJson(itemBulkRequest);
    JsonObject jsonObject = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getCommentUrl(), jsonRequest)
        .getAsJsonObject();

    logger.info("Metadata of comments loaded.");

    return jsonObject;
  }

  /**
   * Delete the images that were loaded during the export
   */
  @Override
  public void deleteTemporaryFiles() {
    localImageStore.deleteLocalFiles();
  }
}

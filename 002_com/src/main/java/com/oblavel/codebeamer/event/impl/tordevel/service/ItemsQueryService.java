package com.oblavel.codebeamer.event.impl.tordevel.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.rest.v2.TrackerItemRestController;
import com.oblavel.codebeamer.controller.rest.v2.converter.TrackerItemConverter;
import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.base.IdentifiableModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchResultModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.wysiwyg.WysiwygFormatConversionController;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.tordevel.compatiblity.CodebeamerBackwardsCompatibilityService;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelFieldValuesModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemReferenceModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemSearchRequestModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemSearchResultModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerReferenceModel;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.Tika;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Service for Tordevel item queries
 */
@Service
public class ItemsQueryService {
	private static final Logger log = LogManager.getLogger(ItemsQueryService.class);
    private static final Tika tika = new Tika();

    @Autowired
    private TrackerItemRestController trackerItemRestController;
    @Autowired
    private TraceabilitySupport traceabilitySupport;
    @Autowired
    private ArtifactManager artifactManager;
    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private TrackerItemConverter trackerItemConverter;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private CodebeamerBackwardsCompatibilityService compatibilityService;
    @Autowired
    private WysiwygFormatConversionController wysiwygConversionController;

    /**
     * Finds tracker items based on the provided search request.
     * 
     * @param request The HTTP servlet request
     * @param details The search request model containing search criteria
     * @return A model containing the search results, transformed into a
     *         representation suitable for Tordevel clients.
     * @throws ResourceForbiddenException If the user lacks permission to access
     *                                    the specified items
     * @throws BadRequestException        If the search criteria are invalid
     * @throws ResourceUnauthorizedException If the user is not authorized to perform the search
     */
    public TordevelTrackerItemSearchResultModel findTrackerItems(HttpServletRequest request, TordevelTrackerItemSearchRequestModel details) throws ResourceForbiddenException, BadRequestException, ResourceUnauthorizedException {
        HttpServletRequest requestObject = request;

        if (details.showBranchItems()) {
            SetParameterRequestWrapper requestWrapper = new SetParameterRequestWrapper(requestObject);
            requestWrapper.setParameter(QueryContext.PARAM_TYPE.SHOW_BRANCH_ITEMS.toString(), "true");

            requestObject = requestWrapper;
        }

        TrackerItemSearchResultModel initialData = trackerItemRestController.findTrackerItems(requestObject, details, new BeanPropertyBindingResult(details, "requestModel"));
        TordevelTrackerItemSearchResultModel result = new TordevelTrackerItemSearchResultModel();
        result.setSearchResultModel(initialData);
        UserDto user = ControllerUtils.getCurrentUser(requestObject);
        HashMap<String, String> imageCache = new HashMap<>();

        List<Integer> itemDtoIds = initialData.getItems().stream().map(IdentifiableModel::getId).collect(Collectors.toList());
        List<TrackerItemDto> itemDtoList = trackerItemManager.findById(user, itemDtoIds);

        Map<TordevelTrackerItemModel, TrackerItemDto> modelToDtoMap = new HashMap<>(initialData.getItems().size());
        List<TordevelTrackerItemModel> itemsResult = new ArrayList<>();
        for (TrackerItemModel itemModel : initialData.getItems()) {
            Optional<TrackerItemDto> itemDto = itemDtoList.stream().filter(d -> d.getId().equals(itemModel.getId())).findFirst();

            if (itemDto.isEmpty()) {
                log.error("Error getting the item dto for item.id={}", itemModel.getId());
                throw new RuntimeException("Error getting the item dto for item.id = " + itemModel.getId());
            }

            TordevelTrackerItemModel transformedModel = processItem(requestObject, itemModel, itemDto.get(), details.addBase64ImageData(), user, details.generateImageMap(), imageCache);

            modelToDtoMap.put(transformedModel, itemDto.get());
            itemsResult.add(transformedModel);
        }

        if (details.addReferences()) {
            Map<VersionReferenceDto, TordevelTrackerItemModel> itemVersions = new HashMap<>(itemsResult.size());
            for (TordevelTrackerItemModel itemModel : itemsResult) {
                TrackerItemDto itemDto = modelToDtoMap.get(itemModel);

                // The item version is only set when no baseline is given
                itemVersions.put(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, itemDto.getId(), details.getBaselineId() != null ? null : itemDto.getVersion()), itemModel);
            }

            TraceabilitySupport.LevelFilter levelFilter = createLevelFilter(user, Optional.ofNullable(details.getBaselineId()), new ArrayList<>(itemVersions.keySet()));

            TraceabilityNotInitialLevelResultDto searchResult = this.compatibilityService.findTraceabilityNotInitialLevelItems(user, levelFilter, 5000, 5000);

            for (Map.Entry<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> entry : searchResult.getLevelResult().entrySet()) {
                TordevelTrackerItemModel itemModel = itemVersions.get(entry.getKey());
                if (itemModel == null) {
                    log.error("Error getting the item traces for item.id={}", entry.getKey().getId());
                    throw new RuntimeException("Error getting the item traces for item.id= " + entry.getKey().getId());
                }

                itemModel.setUpstreamReferences(convertTrackerReferences(requestObject, entry.getValue().getOutgoingReferences(), user));
                itemModel.setDownstreamReferences(convertTrackerReferences(requestObject, entry.getValue().getIncomingReferences(), user));
            }
        }

        result.setItems(itemsResult);
        result.setImageMap(imageCache);

        return result;
    }

    /**
     * Converts a tracker item to a model suitable for Tordevel clients.
     * 
     * @param request           The HTTP servlet request
     * @param itemModel         The tracker item model to be processed
     * @param itemDto           The corresponding data transfer object
     * @param addBase64ImageData Whether to include base64-encoded image data in
     *                          the description
     * @param user              The user requesting the item
     * @param generateImageMap  Whether to generate an image map for the item
     * @param imageCache        A cache for storing image data
     * @return A model representing the processed tracker item.
     */
    private TordevelTrackerItemModel processItem(HttpServletRequest request, TrackerItemModel itemModel, TrackerItemDto itemDto, Boolean addBase64ImageData, UserDto user, Boolean generateImageMap, Map<String, String> imageCache) {
        TordevelTrackerItemModel tordevelTrackerItemModel = new TordevelTrackerItemModel();
        tordevelTrackerItemModel.setTrackerItemModel(itemModel);
        BaseEvent event = new BaseEvent(false, itemDto, user, request);

        // Use the utility method to convert the description to HTML and
        // collect imageIds
        ArrayList<String> imageIds = new ArrayList<>();
        String htmlDescription = convertDescriptionToHtml(itemDto, event,
                artifactManager,
                imageCache,
                imageIds,
                addBase64ImageData,
                generateImageMap);
        tordevelTrackerItemModel.setDescriptionHtml(htmlDescription);
        tordevelTrackerItemModel.setReferencedImages(imageIds);

        tordevelTrackerItemModel.setTracker(new TordevelTrackerReferenceModel(itemDto.getTracker(), itemModel.getTracker()));

        ProjectReferenceModel projectReferenceModel = new ProjectReferenceModel(itemDto.getProject().getId(), itemDto.getProject().getName());
        tordevelTrackerItemModel.setProject(projectReferenceModel);

        tordevelTrackerItemModel.setFieldValues(getItemFieldValues(this.trackerItemConverter, this.objectMapper, user, itemDto));

        return tordevelTrackerItemModel;
    }

    /**
     * Converts a collection of tracker item references into a list of
     * Tordevel-compatible models.
     * 
     * @param request The HTTP servlet request
     * @param items   The collection of tracker item references
     * @param user    The user requesting the items
     * @return A list of models representing the tracker item references.
     */
    private List<TordevelTrackerItemReferenceModel> convertTrackerReferences(HttpServletRequest request, Collection<TraceabilityReferenceWrapperDto> items, UserDto user) {
        if (items.isEmpty()) {
            return Collections.emptyList();
        }

        return items.stream().map(itemDto -> {
            TordevelFieldValuesModel fieldValues = getItemFieldValues(this.trackerItemConverter, this.objectMapper, user, itemDto);
            String description = convertDescriptionToHtml(itemDto, new BaseEvent<>(false, itemDto, user, request));
            TordevelTrackerItemReferenceModel model = new TordevelTrackerItemReferenceModel(itemDto, description, fieldValues);
            model.setAssociationId(compatibilityService.getAssociationId(itemDto));
            return model;
        }).collect(Collectors.toList());
    }

    /**
     * Creates a level filter for traceability queries based on the provided
     * parameters.
     * 
     * @param user         The user requesting the traceability information
     * @param baselineId   The baseline ID to consider (if any)
     * @param trackerItems The list of tracker item version references
     * @return A filter for traceability queries.
     */
    private TraceabilitySupport.LevelFilter createLevelFilter(UserDto user,
                                                              Optional<Integer> baselineId,
                                                              List<VersionReferenceDto> trackerItems) {
        TraceabilitySupport.LevelFilter levelFilter = new TraceabilitySupport.LevelFilter();
        levelFilter.setPreviousLevelItems(trackerItems);
        levelFilter.setBaselineId(baselineId.orElse(null));

        levelFilter.setIncludeIncomingAssociations(false);
        levelFilter.setIncludeOutgoingAssociations(false);
        levelFilter.setIncludeIncomingRelations(true);
        levelFilter.setIncludeOutgoingRelations(true);
        levelFilter.setIncludeFolderAndInformation(true);

        return levelFilter;
    }

    /**
     * Converts a tracker item's description to HTML format.
     * 
     * @param item   The tracker item to be converted
     * @param event  The event context for the conversion
     * @return The HTML representation of the item's description.
     */
    public String convertDescriptionToHtml(TrackerItemDto item, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
        return convertDescriptionToHtml(item, event, null, null, null, false, false);
    }

    /**
     * Converts a tracker item's description to HTML format with optional image
     * processing.
     * 
     * @param item                The tracker item to be converted
     * @param event               The event context for the conversion
     * @param artifactManager     The artifact manager for retrieving artifacts
     * @param srcToBase64Map      A map for storing image source to base64
     *                            conversions
     * @param imageIds            A list to store referenced image IDs
     * @param addBase64ImageData  Whether to include base64-encoded image data
     * @param generateImageMap    Whether to generate an image map
     * @return The HTML representation of the item's description.
     */
    public String convertDescriptionToHtml(TrackerItemDto item, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event, ArtifactManager artifactManager, Map<String, String> srcToBase64Map, List<String> imageIds, Boolean addBase64ImageData, Boolean generateImageMap) {
        // Convert description to HTML
        String descriptionAsHtml = wysiwygConversionController.convertWikiToHtml(item.getDescription(), event.getRequest(), false, event.getUser(), item, item.getProject());
        
        log.debug("IQNOX: item {} original description={}", item.getId(), descriptionAsHtml);
        if (!generateImageMap && !addBase64ImageData) {
            return descriptionAsHtml;
        }

        // Parse the description with the XML parser
        Document doc = Jsoup.parse(descriptionAsHtml, "", Parser.xmlParser());

        // Get attachments of the item
        List<? extends ArtifactDto> attachments = item.getAttachments();
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        // Find all img tags and encode their images as base64
        Elements imgElements = doc.getElementsByTag("img");
        for (Element imgElement : imgElements) {
            String src = imgElement.attr("src");

            imageIds.add(src);
            if (srcToBase64Map.containsKey(src)) {
                if (addBase64ImageData) {
                    imgElement.attr("data-image", srcToBase64Map.get(src));
                }

                continue;
            }

            try (InputStream imageStream = getInputStreamForSrc(src, item, event, artifactManager, attachments)) {
                if (imageStream != null) {
                    byte[] bytes = imageStream.readAllBytes();

                    String mimeType = tika.detect(bytes);

                    if (mimeType == null || mimeType.isEmpty()) {
                        log.warn("IQNOX: Could not determine MIME type for src={}, item id={}", src, item.getId());
                        continue;
                    }
                    String base64Image = toBase64ImageString(bytes, mimeType);
                    srcToBase64Map.put(src, base64Image);

                    if (addBase64ImageData) {
                        // Add the base64 data as the data-image attribute
                        imgElement.attr("data-image", base64Image);
                    }

                    log.debug("IQNOX: Encoded image src={}, size={}, mimeType={}", src, base64Image.length(), mimeType);
                } else {
                    log.warn("IQNOX: InputStream is null for src={}, item id={}", src, item.getId());
                }
            } catch (IOException ioe) {
                log.error("IQNOX: Error encoding image for src={} in item {}", src, item.getId(), ioe);
                // Continue with the next image
            }
        }

        return addBase64ImageData ? doc.toString() : descriptionAsHtml;
    }

    /**
     * Retrieves an input stream for an image source.
     * 
     * @param src       The source URL or artifact reference
     * @param item      The tracker item containing the image
     * @param event     The event context
     * @param artifactManager The artifact manager
     * @param attachments The list of item attachments
     * @return An input stream for the image data.
     * @throws IOException If an I/O error occurs
     */
    private InputStream getInputStreamForSrc(String src, TrackerItemDto item, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event, ArtifactManager artifactManager, List<? extends ArtifactDto> attachments) throws IOException {
        if (!src.startsWith("/")) {
            // If it is not an artifact then we try to load it directly as a URL, assuming it is an image source
            // If it is not an image and something else (doc, html, etc.) then we have no way of checking it.
            URL imageUrl = new URL(src);
            for (int redirects = 0; ; redirects++) {
                checkImageUrl(imageUrl);
                URLConnection connection = imageUrl.openConnection();
                if (!(connection instanceof HttpURLConnection)) {
                    throw new IOException("Unsupported image URL: " + imageUrl);
                }
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(30000);
                httpConnection.setInstanceFollowRedirects(false);
                int status = httpConnection.getResponseCode();
                String location = httpConnection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && redirects < 20) {
                    httpConnection.disconnect();
                    imageUrl = new URL(imageUrl, location);
                    continue;
                }
                return httpConnection.getInputStream();
            }
        } else {
            // Convert src to URL and extract parameters
            UriComponents uriComponents = UriComponentsBuilder.fromUriString(src).build();

            // Get PATH
            String path = uriComponents.getPath();
            if (path != null) {
                String documentPrefix = "/cb/displayDocument/";
                String name = path.startsWith(documentPrefix) ? path.substring(documentPrefix.length()) : path;

                // Get URL parameters
                Map<String, String> queryPairs = uriComponents.getQueryParams().toSingleValueMap();

                String artifactId = queryPairs.getOrDefault("artifact_id", "");
                if (artifactId.isEmpty()){
                    log.warn("IQNOX: artifact_id is missing in src={}, item id={}", src, item.getId());
                    return null;
                }

                log.debug("IQNOX: image source URL parameters --> artifact_id={}, name={}", artifactId, name);
                
                for (ArtifactDto artifact : attachments) {
                    log.debug("IQNOX: artifact --> id={}, name={}, mime={}", artifact.getId(), artifact.getName(), artifact.getMimeType());

                    if (artifact.getId().toString().equals(artifactId)) {
                        BinaryStreamDto content = artifactManager.getContent(event.getUser(), artifact, event.getData());
                        if (content == null) {
                            log.warn("IQNOX: Could not get content for artifact with id={} in item id={}", artifactId, item.getId());
                            return null;
                        }

                        return content.getInputStream();
                    }
                }

                log.warn("IQNOX: Could not find artifact with id={} in item id={}", artifactId, item.getId());

                return null;
            } else {
                log.warn("IQNOX: image source URL path is null, item id={}, src={}", item.getId(), src);
                return null;
            }
        }
    }

    private static void checkImageUrl(URL url) throws IOException {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IOException("Unsupported image URL scheme: " + protocol);
        }
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                throw new IOException("Image URL host is not reachable: " + url.getHost());
            }
        }
    }

    /**
     * Converts image bytes to a base64 string with MIME type.
     * 
     * @param imageBytes The image data
     * @param mimeType   The MIME type of the image
     * @return A base64 string representation of the image.
     */
    private String toBase64ImageString(byte[] imageBytes, String mimeType) {
        if (imageBytes == null || mimeType == null || mimeType.isEmpty()) {
            throw new IllegalArgumentException("Image bytes or MIME type cannot be null or empty");
        }

        String base64Image = Base64.getEncoder().encodeToString(imageBytes);

        return "data:" + mimeType + ";base64," + base64Image;
    }

    /**
     * Extracts field values from a tracker item and converts them to a model
     * suitable for Tordevel clients.
     * 
     * @param converter    The tracker item converter
     * @param objectMapper The object mapper for serialization
     * @param user         The user requesting the field values
     * @param itemDto      The tracker item data transfer object
     * @return A model containing the field values.
     */
    public TordevelFieldValuesModel getItemFieldValues(TrackerItemConverter converter, ObjectMapper objectMapper, UserDto user, TrackerItemDto itemDto) {
        TordevelFieldValuesModel fieldModel = new TordevelFieldValuesModel();

        try {
            TrackerItemModel itemModel = converter.convert(user, Collections.singletonList(itemDto)).get(0);

            fieldModel.safePut("createdAt", itemModel.getSubmittedAt());
            fieldModel.safePut("createdBy", itemModel.getSubmitter() != null ? itemModel.getSubmitter().getName() : null);

            fieldModel.safePut("modifiedAt", itemModel.getModifiedAt());
            fieldModel.safePut("modifiedBy", itemModel.getModifier() != null ? itemModel.getModifier().getName() : null);

            fieldModel.safePut("closedAt", itemModel.getClosedAt());

            fieldModel.safePut("estimatedMillis", itemModel.getEstimatedMillis());
            fieldModel.safePut("spentMillis", itemModel.getSpentMillis());
            fieldModel.safePut("accruedMillis", itemModel.getAccruedMillis());
            fieldModel.safePut("storyPoints", itemModel.getStoryPoints());

            fieldModel.safePut("startDate", itemModel.getStartDate());
            fieldModel.safePut("endDate", itemModel.getEndDate());

            fieldModel.safePut("status", itemModel.getStatus() != null ? itemModel.getStatus().getValues().get(0).getName() : null);
            fieldModel.safePut("priority", itemModel.getPriority() != null ? itemModel.getPriority().getValues().get(0).getName() : null);
            fieldModel.safePut("releaseMethod", itemModel.getReleaseMethod() != null ? itemModel.getReleaseMethod().getValues().get(0).getName() : null);

            fieldModel.putNamedModelList("assignedTo", itemModel.getAssignedTo());
            fieldModel.putNamedModelList("owners", itemModel.getOwners());
            fieldModel.putNamedModelList("platform", itemModel.getPlatforms() != null ? itemModel.getPlatforms().getValues() : null);
            fieldModel.putNamedModelList("categories", itemModel.getCategories() != null ? itemModel.getCategories().getValues() : null);
            fieldModel.putNamedModelList("teams", itemModel.getTeams() != null ? itemModel.getTeams().getValues() : null);
            fieldModel.putNamedModelList("severities", itemModel.getSeverities() != null ? itemModel.getSeverities().getValues() : null);
            fieldModel.putNamedModelList("resolutions", itemModel.getResolutions() != null ? itemModel.getResolutions().getValues() : null);
            fieldModel.putNamedModelList("subjects", itemModel.getSubjects() != null ? itemModel.getSubjects().getValues() : null);

            for(AbstractCustomFieldReferenceModel customField : itemModel.getCustomFields()) {
                fieldModel.safePut(customField.getName(), this.compatibilityService.serializeField(customField, objectMapper));
            }
        } catch (Exception e) {
            log.error("Error getting field values for item {} to TordevelFieldValuesModel", itemDto.getId(), e);
        }

        return fieldModel;
    }
}

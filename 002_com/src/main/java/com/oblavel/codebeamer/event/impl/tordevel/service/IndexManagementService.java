package com.oblavel.codebeamer.event.impl.tordevel.service;

import ai.tordevel.integration.client.TordevelClient;
import ai.tordevel.integration.client.model.ActionedResource;
import ai.tordevel.integration.client.model.ActionedResource.ActionType;
import ai.tordevel.integration.client.model.ActionedResource.IndexingSource;
import ai.tordevel.integration.client.model.AiContextItem;
import ai.tordevel.integration.client.model.AiContextItem.Relationship;
import ai.tordevel.integration.client.model.ResourceShape;

import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.IndexingResponse;
import com.oblavel.codebeamer.event.impl.tordevel.model.IndexingStatus;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemReferenceModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemSearchRequestModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service is responsible for querying tracker items and sending them for indexing in tordeVel API. 
 * It uses two methods for indexing, one is triggered by a listener for created or updated items,
 * the other queries all items for indexing via an API.
 */
@Service
public class IndexManagementService {

	private static final Logger log = LogManager.getLogger(IndexManagementService.class);

	private static final int DEFAULT_PAGE_SIZE = 100;
	
	@Autowired
	private ItemsQueryService itemsQueryService;

	@Autowired
	private TordevelClientFactory tordevelClientFactory;

	/**
	 * 
	 * @param request {@link HttpServletRequest} (used to get the list of projects to get the items from)
	 * @param baselineId {@link Integer} (optional baseline used for getting items from)
	 * @param queryString {@link String} (optional query string, if provided the request to getting items is filtered accordingly)
	 * @param source {@link IndexingSource} (method used to trigger indexing (via listener or batch API))
	 * @return {@link IndexingResponse} (will contain the number of items indexed)
	 * @throws BadRequestException if the client is not initialized
	 */
	public IndexingResponse submitNewOrUpdatedItems(HttpServletRequest request, Integer baselineId, String queryString, IndexingSource source) throws ResourceUnauthorizedException, BadRequestException, ResourceForbiddenException {
		
		// initial checks
		if(!isIndexingInitialized()) {
			log.error("TORDEVEL: Could not index items, client is not initialized.");
			throw new BadRequestException("TORDEVEL client is not initialized.");

		}
		
		// The client is read once and reused for every page, so a config reload mid-run does not
		// switch this run to the new client.
		TordevelClient client = tordevelClientFactory.get();
		AtomicInteger totalProcessed = new AtomicInteger(0);
		// Pages are 1-based here, so starting at 1 fetches the first page; the loop below depends
		// on this to compute offsets.
		int currentPage = 1; // start from first page to not skip items

		// prepare request model to query items, we are only sending indexing-relevant details
		final var requestModel = new TordevelTrackerItemSearchRequestModel(
				baselineId,
				currentPage,
				DEFAULT_PAGE_SIZE,
				queryString,
				false,
				true,
				true,
				true
			);
		final var firstPageResult = itemsQueryService.findTrackerItems(request, requestModel);
		// The total from the first page drives the loop; items added or removed during paging are
		// not reflected, so the last page may hold more or fewer items than this count suggests.
		final int totalItems = firstPageResult.getSearchResultModel().getTotal();

		if(source == IndexingSource.LISTENER) {
			log.debug("TORDEVEL: Received {} items from listener for indexing.", totalItems);
		} else if(source == IndexingSource.BATCH) {
			log.info("TORDEVEL: Received {} items from endpoint for indexing.", totalItems);
		}

		// process first page of quesried items (this have to be done always)
		processItemsPage(client, firstPageResult.getItems(), totalProcessed, source);

		currentPage++;

		/* 
		 * We will ferch items from tracker in batches (currently 100) and send them for indexing.
		 * At the same time, tordeVel client will send the items in batches defined in the client configuration (default 50).
		 * */ 
		while ((currentPage - 1) * requestModel.getPageSize() < totalItems) {
			// The same request model is reused and only its page number changes, so filters,
			// baseline and page size stay identical across pages.
			requestModel.setPage(currentPage);

			final var searchResult = itemsQueryService.findTrackerItems(request, requestModel);

			processItemsPage(client, searchResult.getItems(), totalProcessed, source);

			currentPage++;
		}

		if(source == IndexingSource.LISTENER) {
			// For listener runs the logged number is the queried total, not the processed count;
			// the return value below always uses the processed count.
			log.debug("TORDEVEL: Finished indexing {} items.", totalItems);
		} else if(source == IndexingSource.BATCH) {
			log.info("TORDEVEL: Finished indexing {} items.", totalProcessed.get());
		}

		// the value returned in the response is the sum of items successfully added to the indexing queue, thus the return value might be inaccurate in case of failures
		return new IndexingResponse(totalProcessed.get());
	}

	/**
	 * Submit deleted items for indexing. We will use our prepared {@link TordevelTrackerItemModel} and 
	 * set the action type to DELETED, so it is properly received.
	 * 
	 * @param items
	 * @param source
	 * @throws BadRequestException if the client is not initialized
	 */
	public void submitDeletedItems(List<TrackerItemDto> items, IndexingSource source) throws BadRequestException {
		// initial checks
		if (!isIndexingInitialized()) {
			log.error("TORDEVEL: Could not index items, client is not initialized.");
			throw new BadRequestException("TORDEVEL client is not initialized.");
		}

		TordevelClient client = tordevelClientFactory.get();

		// Each deleted item is handled on its own; a failure is logged and the rest are still
		// submitted. Nothing is counted or returned here.
		items.forEach(item -> {
			try {
				// Deleted items are wrapped in the same model as live items so they produce the
				// same resource shape, only with the DELETED action.
				final var resource = getResourceFromItem(new TordevelTrackerItemModel(item), ActionedResource.ActionType.DELETED, source);
				client.addResourceToBatch(resource);

				log.debug("TORDEVEL: Deleted item submitted; item.id={}, payload={}", resource.getId(), resource);
			} catch (Exception e) {
				log.error("TORDEVEL: Could not index deleted item {}", item.getId(), e);
			}
		});
	}

	/**
	 * Get the statistics from the client, this will contain info about sent, failed, and queued items.
	 * If the client is not initialized, we will return information about that.
	 * 
	 * @return {@link IndexingStatus} (containing statictics about indexing)
	 */
	public IndexingStatus getIndexingStatus() {
		IndexingStatus response = new IndexingStatus();
		// Calling get() may itself try to initialize the client from configuration, so a status
		// request can trigger a reload.
		TordevelClient client = tordevelClientFactory.get();

		if(client == null) {
			response.setLastErrorMessage("TORDEVEL client is not initialized.");
			return response;
		}

		response.setItemsSentSuccessfully(client.getItemsSentSuccessfully());
		response.setItemsFailedToSend(client.getItemsFailedToSend());
		response.setQueuedItems(client.getQueuedItems());
		response.setLastErrorMessage(client.getLastErrorMessage());
		response.setStatsSince(client.getStatsSince());

		return response;
	}

	/**
	 * Check if the indexing is initialized and ready to be used.
	 * 
	 * @return {@link Boolean}
	 */
	public boolean isIndexingInitialized() {
		// This goes through get(), so an uninitialized client is reloaded first and the check
		// reflects the latest configuration.
		return tordevelClientFactory.get() != null;
	}

	/**
	 * Process a page of tracker items and add them to the batch of TordevelClient for indexing.
	 * 
	 * @param client {@link TordevelClient}
	 * @param items {@link List<TordevelTrackerItemModel>}
	 * @param totalProcessed {@link AtomicInteger}
	 * @param source {@link IndexingSource}
	 */
	private void processItemsPage(TordevelClient client, List<TordevelTrackerItemModel> items, AtomicInteger totalProcessed, IndexingSource source) {
		// Items are submitted in parallel, so the client must accept concurrent addResourceToBatch
		// calls and the counter must be atomic; submission order within a page is not kept.
		items.parallelStream().forEach(item -> {
			try {
				final var resource = getResourceFromItem(item, ActionedResource.ActionType.CREATED, source);
				client.addResourceToBatch(resource);

				log.debug("TORDEVEL: Successfully added resource to indexing for item.id={}, payload={}", resource.getId(), resource);
				// Counted only after the client accepted the resource, so a failed item is logged
				// and skipped rather than aborting the page or the whole run.
				totalProcessed.incrementAndGet();
			} catch (Exception e) {
				log.error("TORDEVEL: Could not index item {}", item.getTrackerItemModel().getId(), e);
			}
		});
	}

	/**
	 * Transforms the given {@link TordevelTrackerItemModel} into an {@link ActionedResource} object.
	 * We extract the IDs and relevant details into a format that can be processed by the client.
	 * 
	 * @param item {@link TordevelTrackerItemModel}
	 * @return {@link ActionedResource}
	 */
	private ActionedResource getResourceFromItem(TordevelTrackerItemModel item, ActionType action, IndexingSource source) {
		final var id = item.getTrackerItemModel().getId().toString();
		final var title = item.getTrackerItemModel().getName();
		
		// prepare the contexts from upstream and downstream references
		final var context = new ArrayList<AiContextItem>();
		// Upstream references are added before downstream ones, each tagged with its relationship,
		// so both share one context list.
		item.getUpstreamReferences().forEach(ref -> context.add(getContextItemFromReference(ref, Relationship.UPSTREAM)));
		item.getDownstreamReferences().forEach(ref -> context.add(getContextItemFromReference(ref, Relationship.DOWNSTREAM)));

		return new ActionedResource(
				id, 
				item.getDescriptionHtml(), 
				title, 
				getShapeFromTracker(item.getTracker(), item.getProject()),
				item.getModifiedAt(), 
				item.getFieldValues().asMap(), 
				context,
				action,
				source
			);
	}

	/**
	 * Create a new {@link ResourceShape} from the given tracker reference and project reference.
	 * 
	 * @param tracker {@link TordevelTrackerReferenceModel}
	 * @param project {@link ProjectReferenceModel}
	 * @return {@link ResourceShape}
	 */
	private ResourceShape getShapeFromTracker(TordevelTrackerReferenceModel tracker, ProjectReferenceModel project) {
		final var id = tracker.getTrackerReferenceModel().getId().toString();
		final var name = tracker.getTrackerReferenceModel().getName();
		final var typeId = tracker.getTypeId().toString();
		// Tracker and project IDs are sent as strings, matching the string IDs used for items and
		// context entries.
		return new ResourceShape(id, name, typeId, project.getId().toString());
	}

	/**
	 * As we have a simple structure for context items, we can use the same model for both upstream and downstream context.
	 * 
	 * @param ref {@link TordevelTrackerItemReferenceModel}
	 * @param relationship {@link Relationship}
	 * @return {@link AiContextItem}
	 */
	private AiContextItem getContextItemFromReference(TordevelTrackerItemReferenceModel ref, Relationship relationship) {
		final var id = ref.getId().toString();
		final var title = ref.getName();
		final var tracker = getShapeFromTracker(ref.getTracker(), ref.getProject());
		final var modifiedAt = ref.getModifiedAt();
		return new AiContextItem(id, ref.getDescriptionHtml(), title, tracker, relationship, modifiedAt, ref.getFieldValues().asMap());
	}

}

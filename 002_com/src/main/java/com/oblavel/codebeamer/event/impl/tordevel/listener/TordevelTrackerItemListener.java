/*
 * Forwards tracker item change callbacks to IndexManagementService so the index follows item
 * changes. Removals and deletions send the item itself for deletion, while creations and updates
 * send a CBQL query that selects just that item. Pre-events are dropped, and so are all events
 * while indexing is not initialized and events for items whose tracker type is named REVIEW.
 * Exceptions are logged and not rethrown, so a failed submission does not reach the code that
 * fired the event.
 */
package com.oblavel.codebeamer.event.impl.tordevel.listener;

import static ai.tordevel.integration.client.model.ActionedResource.ActionType.CREATED;
import static ai.tordevel.integration.client.model.ActionedResource.ActionType.DELETED;
import static ai.tordevel.integration.client.model.ActionedResource.ActionType.UPDATED;
import static ai.tordevel.integration.client.model.ActionedResource.IndexingSource.LISTENER;

import ai.tordevel.integration.client.model.ActionedResource;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.impl.tordevel.service.IndexManagementService;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Component;

@Component
public class TordevelTrackerItemListener implements TrackerItemListener {
	private static final Logger log = LogManager.getLogger(TordevelTrackerItemListener.class);

	@Autowired
	IndexManagementService indexManagementService;

	@Override
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		processEvent(UPDATED, event);
	}

	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		processEvent(CREATED, event);
	}

	/**
	 * Removal and deletion map to the same DELETED action, so the index handles both the same way.
	 */
	@Override
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		processEvent(DELETED, event);
	}

	@Override
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		processEvent(DELETED, event);
	}

	private void processEvent(ActionedResource.ActionType eventType, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		try {
			// Only post-events go on to be submitted, so each change is sent once and not twice.
			if (event.isPreEvent()) {
				return;
			}

			// Events that arrive while indexing is not initialized are dropped and not queued, so
			// those changes reach the index only if something else submits them later.
			if (!indexManagementService.isIndexingInitialized()) {
				log.warn("TORDEVEL: TORDEVEL client is not initialized, skipping event processing");
				return;
			}

			TrackerItemDto item = event.getSource();
			// The constant is on the left, so a null type name is a plain mismatch and not an
			// error. A null tracker or type still throws, and the outer catch logs it.
			if ("REVIEW".equals(item.getTracker().getType().getName())) {
				log.debug("TORDEVEL: Ignoring Review Hub event for item.id={}", item.getId());
				return;
			}

			// This inner catch also takes checked exceptions from the submit calls and from the
			// cast below. The outer catch covers runtime failures in the checks above.
			try {
				if (eventType == DELETED) {
					indexManagementService.submitDeletedItems(List.of(item), LISTENER);
				} else {
					// Item 42, for example, gives "item.id=42", so the service fetches and submits
					// that one item.
					String cbqlStatement = "item.id=" + item.getId();
					// Events raised outside an HTTP request carry no request, so an empty
					// MockHttpServletRequest is passed instead and the service always receives
					// one.
					Object request = event.getRequest() != null ? event.getRequest() : new MockHttpServletRequest();
					indexManagementService.submitNewOrUpdatedItems((HttpServletRequest) request, null, cbqlStatement, LISTENER);
				}
				log.debug("TORDEVEL: Submitted event for item.id={} of type event={}", item.getId(), eventType);
			} catch (Exception e) {
				log.error("TORDEVEL: Error processing event", e);
			}

		} catch (RuntimeException e) {
			log.error("TORDEVEL: Error processing event", e);
		}
	}
}

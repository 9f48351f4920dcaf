/*
 * Copies the tracker id, baseline id and item id list from an export request into the bulk request
 * object, which the loader serialises as the JSON body for its POST requests.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.dto.ItemBulkRequest;

public class ItemBulkRequestMapper {

  public ItemBulkRequest map(ExportRequest exportRequest) {
    ItemBulkRequest itemBulkRequest = new ItemBulkRequest();

    itemBulkRequest.setTrackerId(exportRequest.getTrackerId());
    itemBulkRequest.setBaselineId(exportRequest.getBaselineId());
    itemBulkRequest.setItemIdList(exportRequest.getItemIdList());

    return itemBulkRequest;
  }
}

/*
 * Exposes two REST endpoints under /v3 for the tordevel index: a POST that submits the items
 * matched by a query for indexing, and a GET that reports indexing progress. Both delegate
 * straight to IndexManagementService, which does the work and builds the JSON response.
 */
package com.oblavel.codebeamer.event.impl.tordevel.controller;

import ai.tordevel.integration.client.model.ActionedResource;

import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.event.impl.tordevel.model.IndexingResponse;
import com.oblavel.codebeamer.event.impl.tordevel.model.IndexingStatus;
import com.oblavel.codebeamer.event.impl.tordevel.service.IndexManagementService;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Parameter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@OpenAPIDefinition
@Validated
@RestController
@RequestMapping("/v3")
public class IndexManagementController {

    @Autowired
    private IndexManagementService indexManagementService;

    /**
     * Items sent from here are tagged as BATCH, which marks them as a bulk sync rather than
     * LISTENER-driven indexing.
     */
    @PostMapping(value = "tordevel/sync", produces = "application/json")
    @ResponseBody
    public IndexingResponse submitItemsForIndex(
            final @Parameter(hidden = true) HttpServletRequest request,
            final @Parameter(description = "Baseline on which the query is applied.") @RequestParam(value = "baselineId", required = false) Integer baselineId,
            final @Parameter(example = "priority='Normal'") @RequestParam("queryString") String queryString
    ) throws ResourceUnauthorizedException, BadRequestException, ResourceForbiddenException {
        // baselineId is optional and is passed on as null when absent; queryString is required, so
        // Spring rejects a request without it before this method runs. Exceptions from the service
        // propagate to Spring's handling.
        return indexManagementService.submitNewOrUpdatedItems(
                request,
                baselineId,
                queryString,
                ActionedResource.IndexingSource.BATCH
        );
    }

    @GetMapping(value = "tordevel/status", produces = "application/json")
    @ResponseBody
    public IndexingStatus getIndexingStatus() {
        // The status is read on each call; nothing is cached here.
        return indexManagementService.getIndexingStatus();
    }
}

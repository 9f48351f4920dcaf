/*
 * Serves tracker item queries and suspected-reference clearing for the tordevel integration under
 * /v3. GET and POST on the same query path reach the same ItemsQueryService.findTrackerItems call:
 * GET assembles the request model from query parameters, while POST takes it as a validated JSON
 * body. The delete endpoint goes through the compatibility service, so the host-specific call
 * stays behind that interface.
 */
package com.oblavel.codebeamer.event.impl.tordevel.controller;

import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.event.impl.tordevel.compatiblity.CodebeamerBackwardsCompatibilityService;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemSearchRequestModel;
import com.oblavel.codebeamer.event.impl.tordevel.model.TordevelTrackerItemSearchResultModel;
import com.oblavel.codebeamer.event.impl.tordevel.service.ItemsQueryService;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Parameter;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@OpenAPIDefinition
@Validated
@RestController
@RequestMapping(value = "/v3")
public class ItemsController {

	@Autowired
	ItemsQueryService itemsQueryService;

	@Autowired
	private CodebeamerBackwardsCompatibilityService compatibilityService;

	/**
	 * Defaults apply when parameters are omitted: page 1, pageSize 25, and false for the four
	 * flags. Only queryString is required, and baselineId stays null if it is not given.
	 */
	@RequestMapping(value = "tordevel/items/query", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public TordevelTrackerItemSearchResultModel findTrackerItemsGet(
			final @Parameter(hidden = true) HttpServletRequest request,
			final @Parameter(description = "Baseline on which the query is applied.") @RequestParam(value = "baselineId", required = false) Integer baselineId,
			final @Parameter(description = "Index of the result page starting from 1.") @RequestParam(value = "page", defaultValue = "1") Integer page,
			final @Parameter(description = "Number of items in a result page. Max value: 500") @RequestParam(value = "pageSize", required = false, defaultValue = "25") Integer pageSize,
			final @Parameter(example = "priority='Normal'") @RequestParam("queryString") String queryString,
			final @Parameter(description = "If true, generate a map of all images referenced in items, with base64 data for them") @RequestParam(value = "generateImageMap", defaultValue = "false") Boolean generateImageMap,
			final @Parameter(description = "If true, add a `data-image` attribute for all img tags in the HTML description.") @RequestParam(value = "addBase64ImageData", defaultValue = "false") Boolean addBase64ImageData,
			final @Parameter(description = "If true, adds information about the upstream and downstream references "
					+ "of each item.") @RequestParam(value = "addReferences", defaultValue = "false") Boolean addReferences,
			final @Parameter(description = "If false, branch items (in working sets) are excluded from the result") @RequestParam(value = "showBranchItems", defaultValue = "false") Boolean showBranchItems
	)
			throws ResourceForbiddenException, BadRequestException, ResourceUnauthorizedException {

		// The argument order must match the request model constructor, which takes the four
		// booleans in the order image map, base64 image data, references, branch items; swapping
		// two of them would silently switch options, since they share a type.
		final TordevelTrackerItemSearchRequestModel requestModel = new TordevelTrackerItemSearchRequestModel(
				baselineId,
				page,
				pageSize,
				queryString,
				generateImageMap,
				addBase64ImageData,
				addReferences,
				showBranchItems);

		// For example, ?queryString=priority='Normal'&page=2 yields a model with page 2, pageSize
		// 25 and all flags false.
		return itemsQueryService.findTrackerItems(request, requestModel);
	}

	@RequestMapping(value = "tordevel/items/query", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public TordevelTrackerItemSearchResultModel findTrackerItemsPost(
			final @Parameter(hidden = true) HttpServletRequest request,
			final @RequestBody @Valid TordevelTrackerItemSearchRequestModel requestModel)
			throws ResourceForbiddenException, BadRequestException, ResourceUnauthorizedException {
		return itemsQueryService.findTrackerItems(request, requestModel);
	}

	/**
	 * The leading slash makes no difference: Spring joins it with /v3 to give
	 * /v3/tordevel/items/clearSuspectedReference, matching the other paths.
	 */
	@RequestMapping(value = "/tordevel/items/clearSuspectedReference", method = RequestMethod.DELETE)
	@ResponseBody
	public ResponseEntity<String> clearSuspectedReference(final HttpServletRequest request,
			final @RequestParam("associationId") String associationId) {
		// The association id stays a string here and is converted by the compatibility service, so
		// a non-numeric id fails there; the service's response entity is returned unchanged.
		return compatibilityService.clearSuspectedReference(request, associationId);
	}

}

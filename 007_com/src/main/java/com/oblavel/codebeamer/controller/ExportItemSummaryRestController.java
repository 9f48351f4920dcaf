/*
 * Builds a count summary for each item in a bulk export request. It counts table rows, upstream
 * and downstream references, incoming and outgoing associations, review statuses, revision
 * changes, and test-run figures. All relation data is fetched once for the whole request through
 * ExportTrackerItemRestController. The items are then walked in request order, and each gets a
 * LinkedHashMap, so the JSON keys follow insertion order. The response is a map with a single
 * "items" list.
 */
package com.oblavel.codebeamer.controller;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemBulkRequest;
import com.oblavel.codebeamer.controller.importexport.rest.dto.ExportItemReviewStatisticsResponse;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.TestManagementRemotingSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExportItemSummaryRestController {
	/**
	 * These name the boolean flags passed to collectItems. !RESOLVE_PARENT therefore passes false.
	 */
	private static final boolean ALL_COLUMNS = true;
	private static final boolean RESOLVE_PARENT = true;

	private final TrackerController trackerController;
	private final ExportTrackerItemRestController exportTrackerItemRestController;
	private final TestManagementRemotingSupport testManagementRemotingSupport;

	@Autowired
	public ExportItemSummaryRestController(
			final TrackerController trackerController,
			final ExportTrackerItemRestController exportTrackerItemRestController,
			final TestManagementRemotingSupport testManagementRemotingSupport) {
		this.trackerController = trackerController;
		this.exportTrackerItemRestController = exportTrackerItemRestController;
		this.testManagementRemotingSupport = testManagementRemotingSupport;
	};

	/**
	 * validateRequest runs before any tracker or item lookup, so an invalid request fails before
	 * any data is loaded.
	 */
	@RequestMapping(value = "/export/items/summary", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getSummaryOfItemsWithRelations(final HttpServletRequest request,
			@RequestBody final ExportItemBulkRequest exportRequest) throws AccessRightsException {

		exportTrackerItemRestController.validateRequest(exportRequest);
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getTracker(request, exportRequest.getTrackerId());
		TrackerLayoutDto trackerLayout = trackerController.getTrackerLayout(request, tracker);

		// Maps the table index of each table field in the layout to its REST name.
		// Collectors.toMap throws IllegalStateException if two table fields share an index.
		Map<Integer, String> tableFields = trackerLayout.getFields().stream().
				filter(field -> field.isTable()).
				collect(Collectors.toMap(field -> field.getTableIndex(),
										 field -> TrackerItemFieldHandler.getRestFieldName(field)));

		// Each of these calls covers every item in the request at once. Per item, the loop below
		// only does map lookups, apart from the cast of leaf test case runs.
		Map<Integer, List<TrackerItemDto>> downstreamReferencesByItemIds = exportTrackerItemRestController.getDownstreamReferencesByItemIds(request, exportRequest);
		Map<Integer, List<TrackerItemDto>> upstreamReferencesByItemIds = exportTrackerItemRestController.getUpstreamReferencesByItemIds(request, exportRequest);
		List<AssociationDto<?, ?>> associationsByItemIds = exportTrackerItemRestController.getAssociationsByItemIds(request, null, null, null, Boolean.TRUE, exportRequest);
		Map<Integer, ExportItemReviewStatisticsResponse> reviewStatistics = exportTrackerItemRestController.getReviewStatisticsForItems(request, exportRequest);
		Map<Integer, List<TrackerItemRevisionDto>> revisionHistoryByItemIds = exportTrackerItemRestController.getRevisionHistoryByItemIds(request, exportRequest);
		Map<Integer, List<TrackerItemDto>> testCasesByTestRun = exportTrackerItemRestController.getTestCasesOfTestRuns(request, exportRequest);
		Map<Integer, List<TrackerItemDto>> leafTestCaseRunsByTestRun = exportTrackerItemRestController.getLeafTestCaseRunsOfTestRuns(request, exportRequest);

		// Indexes associations both ways: by source id for outgoing counts and by target id for
		// incoming counts. ArrayListMultimap.get returns an empty collection for an unknown id, so
		// the counts below need no null check.
		Multimap<Integer, AssociationDto<?, ?>> fromMap = ArrayListMultimap.create();
		Multimap<Integer, AssociationDto<?, ?>> toMap = ArrayListMultimap.create();
		for (AssociationDto<?, ?> associationDto : associationsByItemIds) {
			fromMap.put(associationDto.getFrom().getId(), associationDto);
			toMap.put(associationDto.getTo().getId(), associationDto);
		}

		// Items are loaded with all columns and without resolving parents, then reordered to match
		// getItemIdList, so the "items" array follows the request.
		List<TrackerItemDto> itemDtos = exportTrackerItemRestController.sortItemsByRequestOrder(exportRequest.getItemIdList(),exportTrackerItemRestController.collectItems(exportRequest, user, ALL_COLUMNS, !RESOLVE_PARENT));
		// Only test-run items are cast; the resulting map is looked up by item id inside the loop.
		List<TrackerItemDto> testRunItems = itemDtos.stream().filter(item -> item.isA(TrackerTypeDto.TESTRUN)).collect(Collectors.toList());
		Map<Integer, TestRun> testRuns = testManagementRemotingSupport.castToTestRuns(user, testRunItems);

		Map<String, Object> rootObject = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> itemsArray = new ArrayList<>();
		rootObject.put("items", itemsArray);

		for (TrackerItemDto itemDto : itemDtos) {
			Map<String, Object> itemSummaryObject = new LinkedHashMap<String, Object>();
			itemsArray.add(itemSummaryObject);
			Integer itemId = itemDto.getId();
			itemSummaryObject.put("id", itemId);

			// Table row counts go in first, so their keys follow "id" directly.
			addTableFieldRowCounts(tableFields, itemDto, itemSummaryObject);

			// A missing map entry is written as 0, so "upstream" and "downstream" are present for
			// every item.
			if (upstreamReferencesByItemIds.containsKey(itemId)) {
				itemSummaryObject.put("upstream", upstreamReferencesByItemIds.get(itemId).size());
			} else {
				itemSummaryObject.put("upstream", 0);
			}

			if (downstreamReferencesByItemIds.containsKey(itemId)) {
				itemSummaryObject.put("downstream", downstreamReferencesByItemIds.get(itemId).size());
			} else {
				itemSummaryObject.put("downstream", 0);
			}

			// "assocIn" counts associations where the item is the target, and "assocOut" counts
			// those where it is the source.
			itemSummaryObject.put("assocIn", toMap.get(itemId).size());
			itemSummaryObject.put("assocOut", fromMap.get(itemId).size());
			ExportItemReviewStatisticsResponse itemReviewStat = reviewStatistics.get(itemId);
			// Counts the per-user entries in the item's review statistics, or 0 when the item has
			// none.
			int reviewStatusSize = itemReviewStat == null ? 0 : itemReviewStat.getStatusByUser().size();
			itemSummaryObject.put("reviewStatus", reviewStatusSize);

			// Writes one object per revision holding only its change count. For example, two
			// revisions with 3 and 1 changes give [{"changes":3},{"changes":1}].
			List<TrackerItemRevisionDto> revisions = revisionHistoryByItemIds.get(itemId);
			List<Map<String, Object>> historyArray = new ArrayList<>();
			itemSummaryObject.put("history", historyArray);
			for (TrackerItemRevisionDto revision : revisions) {
				Map<String, Object> revisionObject = new LinkedHashMap<String, Object>();
				revisionObject.put("changes", revision.getChanges().size());
				historyArray.add(revisionObject);
			}

			// Unlike "upstream", this key is left out rather than set to 0 when the map has no
			// entry for the item.
			List<TrackerItemDto> testCasesOfItem = testCasesByTestRun.get(itemId);
			if (testCasesOfItem != null) {
				itemSummaryObject.put("testCases", testCasesOfItem.size());
			}

			// "reportedAs" appears only for items cast to a TestRun whose reported-bug list is not
			// null.
			TestRun testRun = testRuns.get(itemId);
			if (testRun != null) {
				List<TrackerItemDto> reportedBugs = testRun.getReportedBugs();
				if (reportedBugs != null) {
					itemSummaryObject.put("reportedAs", reportedBugs.size());
				}
			}

			// Each leaf test case run becomes an object whose "reportedAs" is 0 for a null bug
			// list. It also carries the table row counts of the run's underlying item, taken from
			// getDelegate. The order follows the values() of the map that castToTestRuns returns.
			List<TrackerItemDto> leafTestCaseRuns = leafTestCaseRunsByTestRun.get(itemId);
			if (leafTestCaseRuns != null) {
				List<Map<String, Object>> testCaseRunArray = new ArrayList<>();
				itemSummaryObject.put("testCaseRuns", testCaseRunArray);

				for (TestRun testCaseRun : testManagementRemotingSupport.castToTestRuns(user, leafTestCaseRuns).values()) {
					List<TrackerItemDto> reportedBugs = testCaseRun.getReportedBugs();
					
					Map<String, Object> testCaseRunObject = new LinkedHashMap<String, Object>();
					testCaseRunArray.add(testCaseRunObject);
					testCaseRunObject.put("reportedAs", reportedBugs == null ? 0 : reportedBugs.size());

					addTableFieldRowCounts(tableFields, testCaseRun.getDelegate(), testCaseRunObject);
				}
			}
		}

		return rootObject;
	}

	/**
	 * Puts one key per table field, named by its REST name, holding the row count for its table
	 * index. For example, {0:"x"} writes "x" with getTableRowCount(0). Items and test case runs
	 * share this method, so both expose the same table keys.
	 */
	protected void addTableFieldRowCounts(Map<Integer, String> tableFields, TrackerItemDto itemDto, Map<String, Object> itemSummaryObject) {
		for (Map.Entry<Integer, String> tableFieldEntry : tableFields.entrySet()) {
			Integer tableIndex = tableFieldEntry.getKey();
			String tableFieldRestName = tableFieldEntry.getValue();
			int tableRowCount = itemDto.getTableRowCount(tableIndex);
			itemSummaryObject.put(tableFieldRestName, tableRowCount);
		}
	}
}

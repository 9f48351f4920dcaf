/*
 * Serves the test library trees and searches as JSON for test case and test set trackers. The
 * trackers come from the tracker given by tracker_id: its layout field "table[0]" is read, and so
 * is that field's column "Test Case". Every tracker that this column references is collected, and
 * only those of the requested TrackerTypeDto are kept. Tree requests either build the top two
 * levels from these trackers or, when a nodeId is sent, hand off to the inherited buildSubtree.
 * Search requests pass the ids of the same trackers to the inherited search and return its String
 * array as a JSON array.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.IssueLibraryTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.trackertree.TrackerCollectionStrategy;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TestLibraryController extends IssueLibraryController {

	/**
	 * Services for the Main Test Library.
	 **/
	
	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Both tree endpoints differ only in the type they pass to buildResult, which picks the
	 * trackers to show and the item type inside them.
	 */
	@RequestMapping(value = "/trackers/ajax/testlibrary/testcase/tree.spr")
	public JsonView buildTestCaseTree(HttpServletRequest request,
			@RequestParam(value = "tracker_id") Integer trackerId,
			@RequestParam(value = "nodeId", required = false) Integer nodeId,
			@RequestParam(value = "selectedStatusMeaning", required = false) FilterOption filterOption) throws JsonGenerationException, JsonMappingException, IOException {
		return buildResult(request, trackerId, nodeId, TrackerTypeDto.TESTCASE, filterOption);
	}

	@RequestMapping(value = "/trackers/ajax/testlibrary/testset/tree.spr")
	public JsonView buildTestSetTree(HttpServletRequest request,
			@RequestParam(value = "tracker_id") Integer trackerId,
			@RequestParam(value = "nodeId", required = false) Integer nodeId,
			@RequestParam(value = "selectedStatusMeaning", required = false) FilterOption filterOption) throws JsonGenerationException, JsonMappingException, IOException {
		return buildResult(request, trackerId, nodeId, TrackerTypeDto.TESTSET, filterOption);
	}
	
	/**
	 * tracker_id is optional here and is passed through as is, also when absent; str is required.
	 */
	@RequestMapping(value = "/trackers/ajax/testlibrary/testcase/search.spr")
	public JsonView searchTestCase(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId, 
			@RequestParam(value = "str") String searchText) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return buildSearchResult(user, trackerId, searchText, TrackerTypeDto.TESTCASE);
	}

	/**
	 * The candidate trackers are collected with TESTSET type, and items of TESTSET type are
	 * searched.
	 */
	@RequestMapping(value = "/trackers/ajax/testlibrary/testset/search.spr")
	public JsonView searchTestSet(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId, 
			@RequestParam(value = "str") String searchText) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return buildSearchResult(user, trackerId, searchText, TrackerTypeDto.TESTSET);
	}
	
	protected List<TreeNode> buildTestLibraryTree(HttpServletRequest request, UserDto user, Integer trackerId,
			TrackerTypeDto type) {
		// The strategy is only built here and reads the layout when the builder calls
		// collectTrackers for the user.
		TrackerCollectionStrategy strategy = testCaseTrackerCollectionsStrategy(trackerId, type);
		IssueLibraryTreeBuilder builder = new IssueLibraryTreeBuilder(request, type);
		List<TreeNode> tree = builder.buildTwoLevelsClosed(user, strategy, Collections.emptyList());
		return tree;
	}
	
	/** Returns an anonym TrackerCollectionStrategy to return the TestCase Tracker collection */
	private TrackerCollectionStrategy testCaseTrackerCollectionsStrategy(final Integer testSetTrackerId, final TrackerTypeDto type) {
		// The anonymous strategy captures testSetTrackerId and type, so every call to
		// collectTrackers reads the layout again with the user it is given.
		TrackerCollectionStrategy strategy = new TrackerCollectionStrategy() {
			@Override
			public List<TrackerDto> collectTrackers(UserDto _user) {
				TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(_user);
				TrackerLayoutDto layout = fieldHandler.getTrackerLayout(testSetTrackerId);
				// The referencing column is looked up by the fixed field name "table[0]" and
				// column label "Test Case", so a layout that names them differently yields no
				// trackers.
				TrackerLayoutLabelDto testCasesField = layout.getFieldByName("table[0]");
				TrackerLayoutLabelDto testCaseColumn = testCasesField.getTableColumn("Test Case");
				List<TrackerDto> testCaseTrackers = new ArrayList<TrackerDto>();
				// Without a "Test Case" column the list stays empty, and the strategy returns an
				// empty list.
				if (testCaseColumn != null) {
					testCaseTrackers = new ArrayList<TrackerDto>(
							trackerManager.getOutgoingReferencedTrackers(_user, testCaseColumn));
				}
				List<TrackerDto> librariesWithType = new ArrayList<TrackerDto>();
				for (TrackerDto candidate : testCaseTrackers) {
					// For example, if the column references trackers A and B and only A is a
					// TESTCASE tracker, the test case tree and search use A alone.
					if (candidate.isA(type)) {
						librariesWithType.add(candidate);
					}
				}
				return Lists.newArrayList(librariesWithType);
			}
		};
		return strategy;
	}
	
	protected JsonView buildResult(HttpServletRequest request, Integer trackerId, Integer nodeId,
			TrackerTypeDto type, FilterOption filterOption) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// A nodeId asks only for the children of that one node, and trackerId is not used then;
		// without a nodeId the top two levels are built from the collected trackers.
		if (nodeId != null) {
			return buildSubtree(request, nodeId, type, null, filterOption);
		} else {
			List<TreeNode> tree = buildTestLibraryTree(request, user, trackerId, type);
			// The tree nodes are serialized with a fresh Jackson ObjectMapper, and the JSON string
			// is wrapped in a JsonView.
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(tree);
			return new JsonView(json);
		}
	}
	
	protected JsonView buildSearchResult(UserDto user, Integer trackerId, String searchText, TrackerTypeDto type) throws IOException, JsonGenerationException, JsonMappingException {
		// The tracker collection is restricted to trackers of the type searched for.
		List<TrackerDto> testcaseTrackers = testCaseTrackerCollectionsStrategy(trackerId, type).collectTrackers(user);
		// Only the ids of the collected trackers reach search, so items in any other tracker are
		// not searched.
		String[] ids = search(user, PersistenceUtils.grabIds(testcaseTrackers), searchText, type);
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(ids);
		return new JsonView(json);
	}
}

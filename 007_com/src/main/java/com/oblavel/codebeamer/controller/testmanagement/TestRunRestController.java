package com.oblavel.codebeamer.controller.testmanagement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.remoting.TestManagementRemotingSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 *	Returns a REST based API to test run functions of TestSets.
 *
 * @see AbstractJsonController
 *
 */
@Controller
public class TestRunRestController extends AbstractJsonController {

	private static Logger logger = Logger.getLogger(TestRunRestController.class);

	@Autowired
	private TestManagementRemotingSupport testManagementRemotingSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TransactionSupport transactionSupport;

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * TestManagement REST API: Creates a TestSetRun and returns with the TestSetRun itself.
	 *
	 * @param testSetRun
	 * 		Accepts a TestSetRun object as JSON input, optional.
	 *
	 * @param testSetId [optional]
	 *		When the testSet is given the testCaseIds are not used.
	 *
	 * @param testCaseIds [required if testSetId is empty]
	 * 		At least one TestCase is needed to create a TestSetRun for.
	 *
	 * @param runOnlyAcceptedTestCases [optional]
	 * 		Defines to create TestCaseRuns only for accepted testcases. Defaults to false.
	 *
	 * @param request
	 * 		HttpServletRequest which is automatically injected.
	 *
	 * @return TrackerItemDto
	 * 		Returns the created TestSetRun with HttpStatus.CREATED.
	 *
	 * @throws Exception
	 * 		Throws IllegalArgumentException if no TestSet or TestCase could be loaded.
	 */
@RequestMapping(value = "/testRun",
    method = RequestMethod.POST)
@ResponseStatus(HttpStatus.CREATED)
@ResponseView("TrackerItemDetails")
public TrackerItemDto createTestSetRun(HttpServletRequest request,
        @RequestView(value = "TrackerItemDto", required = false) TrackerItemDto testSetRun,
        @RequestParam(value = "testSetId", required = false) Integer testSetId,
        @RequestParam(value = "testCaseIds", required = false) Integer[] testCaseIds,
        @RequestParam(value = "runOnlyAcceptedTestCases", required = false) Boolean runOnlyAcceptedTestCases) throws Exception {

	final UserDto user = ControllerUtils.getCurrentUser(request);

	// When testSetId is given, testCaseIds are ignored completely. With neither given, the id list
	// is empty and the request fails below.
	final List<Integer> ids = new ArrayList<>();
	if (testSetId != null) {
		ids.add(testSetId);
	} else if (testCaseIds != null) {
		ids.addAll(Arrays.asList(testCaseIds));
	}

	List<TrackerItemDto> testSetOrTestCases = trackerItemManager.findById(user, ids);
	// An empty result covers missing ids, ids the user may not read, and an empty request alike,
	// with one message for all of them.
	if (CollectionUtils.isEmpty(testSetOrTestCases)) {
		throw new IllegalArgumentException("Missing TestSets or TestCases, or no permission");
	}

	// A missing flag means false, so every test case is run, not only accepted ones.
	if (runOnlyAcceptedTestCases == null) {
		runOnlyAcceptedTestCases = false;
	}

	return testManagementRemotingSupport.createTestSetRun(testSetRun, testSetOrTestCases, runOnlyAcceptedTestCases, user, request);
}

	/**
	 * TestManagement REST API: Load TestCases of a TestSetRun.
	 *
	 * @param request
	 * 		HttpServletRequest which is automatically injected.
	 * @param testRunId
	 * 		Required, id of a TestSetRun.
	 *
	 * @return List<TrackerItemDto>
	 *
	 * @throws AccessRightsException
	 */
@RequestMapping(value = "/testRun/{testRunId}/testCases", method = RequestMethod.GET)
@ResponseView("TrackerItemDetails")
public List<TrackerItemDto> getTestCasesOfTestRun(HttpServletRequest request, @PathVariable("testRunId") Integer testRunId)
		throws AccessRightsException {

	final UserDto user = ControllerUtils.getCurrentUser(request);

	return testManagementRemotingSupport.getTestCasesOfTestRun(user, testRunId);
}

	/**
	 * Find a tracker item by id.
	 *
	 * @throws AccessRightsException
	 * 		if the item is not found
	 */
	private TrackerItemDto findItem(final UserDto user, final Integer id, final String msg) throws AccessRightsException {
		// A missing item and one the user may not see both lead to the same AccessRightsException,
		// with the id in its message.
		final TrackerItemDto item = trackerItemManager.findById(user, id);
		if (item == null) {
			throw new AccessRightsException(msg + " with id #"+ id + " is not found");
		}
		return item;
	}

	/**
	 * TestManagement REST API: Creates a list of TestCaseRun Results attached to a TestRun, and returns them as a list of JSON objects.<br/>
	 * Runs in a transaction.<br/>
	 *
	 * @param request
	 * 		HttpServletRequest which is automatically injected.
	 * @param testSetRunId
	 * 		Parent TestSetRun id to which the TestCase results are attached.
	 * @param results
	 * 		Json object containing the results keyed by TestCase or TestCaseRun id.
	 *
	 *	{
	 * 		100: {"success":"true", "conclusion":"ok"},
	 * 		101: {"success":"false", "conclusion":"nok"},
	 * 	}
	 *
	 * 	Optional further fields are "runTime" and "reportedBugIds".
	 * 	The "success" value indicates if the TestCase Result is success or not.
	 *	* PASSED as true
	 *	* FAILED as false
	 *	* BLOCKED or missing as null (don't set anything)
	 *	* any other value as parsed by Boolean.valueOf
	 *
	 * @throws Exception
	 * 		Throws the exception on invalid inputs.
	 */
@RequestMapping(value = "/testRun/{testRunId}/result",
	method = RequestMethod.POST)
@ResponseView("TrackerItemDetails")
public List<TrackerItemDto> createTestCaseRunResult(final HttpServletRequest request,
			@PathVariable("testRunId") final Integer testSetRunId,
			@RequestBody final String results) throws Exception {
	final UserDto user = ControllerUtils.getCurrentUser(request);

	// All results of one request share one transaction, so one bad entry rolls back the results
	// already created for that request.
	return transactionSupport.doInTransaction(new TransactionCallback<List<TrackerItemDto>>() {

				@Override
				public List<TrackerItemDto> doInTransaction(final TransactionStatus transaction) throws Exception {
					final List<TrackerItemDto> updated = new ArrayList<>();

					final TrackerItemDto testSetRunIssue = findItem(user, testSetRunId, "TestRun");
					// Every conclusion is stored with the "M" description format.
					final String descriptionFormat = "M";

					logger.info("Updating TestCase results on TestSetRun" + testSetRunIssue + ", results:" + results);
					JsonNode body = parseJSON(results);
					// Entries are handled in the order they appear in the JSON object. Each key
					// must be a number naming a test case or test case run; a key that is not a
					// number throws NumberFormatException and the whole batch is rolled back.
					Iterator<Map.Entry<String, JsonNode>> fieldIterator = body.fields();

					while (fieldIterator.hasNext()) {
						Map.Entry<String, JsonNode> aTestResult = fieldIterator.next();
						String testCaseOrTestRunId = aTestResult.getKey();

						JsonNode n = aTestResult.getValue();
						Boolean success = parseSuccess(n);

						// A missing conclusion becomes an empty string rather than null.
						String conclusion = "";
						if (n.get("conclusion") != null) {
							conclusion = n.get("conclusion").asText("");
						}
						Integer runTime = null;
						// runTime is only passed on when present and not null; a value that is not
						// a number reads as 0.
						if (n.hasNonNull("runTime")) {
							runTime = n.get("runTime").asInt(0);
						}

						JsonNode bugIds = n.get("reportedBugIds");
						Integer[] reportedBugIds = getIntArrayNode(bugIds);

						TrackerItemDto testCaseOrTestCaseRun = new TrackerItemDto();
						testCaseOrTestCaseRun.setId(Integer.valueOf(testCaseOrTestRunId));

						TrackerItemDto testCaseRun = testManagementRemotingSupport.createTestCaseRunResult(user, request, testSetRunIssue,
								testCaseOrTestCaseRun, success, conclusion, descriptionFormat, runTime, reportedBugIds);
						updated.add(testCaseRun);
					}

					return updated;
				}

				/**
				 * Converts a JsonNode list/array to Integer[]
				 * @param ints
				 * @return Integer[]
				 */
				private Integer[] getIntArrayNode(final JsonNode ints) {
					List<Integer> arr = new ArrayList<>();
					// Anything that is not a JSON array, including a missing field, gives an empty
					// array. Elements that are not numbers read as 0, so ["a", 5] becomes [0, 5].
					if (ints instanceof ArrayNode) {
					   for (JsonNode n : ((ArrayNode)ints)) {
					      int i = n.asInt();
					      arr.add(Integer.valueOf(i));
					   }
					}
					return arr.toArray(new Integer[0]);
				}

				/**
				 * Parses the "success" field of a result; returns null if it is missing or BLOCKED.
				 *
				 * @param n
				 * @return Boolean
				 */
				private Boolean parseSuccess(final JsonNode n) {

					final Boolean success;
					if (n.hasNonNull("success")) {
						// A non-text value such as JSON true is read as its text form. The result
						// is trimmed and compared ignoring case, so " passed " counts as PASSED.
						final String successVal = n.get("success").asText("true").trim();
						if ("PASSED".equalsIgnoreCase(successVal)) {
							success = Boolean.TRUE;

						} else if ("FAILED".equalsIgnoreCase(successVal)) {
							success = Boolean.FALSE;

						} else if ("BLOCKED".equalsIgnoreCase(successVal)) {
							success = null; // null means that we don't change anything

						} else {
							// Boolean.valueOf gives true only for "true" ignoring case; any other
							// unknown value, such as "yes", counts as false and not as BLOCKED.
							success = Boolean.valueOf(successVal);
						}

					} else {
						success = null;
					}

					return success;
				}});
}
}

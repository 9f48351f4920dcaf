/*
 * Renders the AJAX test run history view of one tracker item. testRunHistory resolves the
 * requested revision and stops with an AccessRightsException if there is none.
 * prepareTestCaseAndTestSetRunModel then loads a filtered, paginated page of test runs, and
 * setupFilterModel adds the assignee, configuration and release choices. getDateParam turns the
 * date filter strings into dates. The bound TestRunHistoryCommand is put back into the model so
 * the JSP can show the current filter values.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.collect.Maps;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunCriteriaBuilder;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerItemMenuUtils;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class TestRunHistoryController {
	private static final Logger logger = Logger.getLogger(TestRunHistoryController.class);

	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private TrackerItemMenuUtils trackerItemMenuUtils;
	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private ApplicationContext ctx;

	@Autowired
	private TrackerItemDetailsController trackerItemDetailsController;

	@Autowired
	private UserManager userManager;

	public static final String URL = "/ajax/testmanagement/testRunHistory.spr";

	@RequestMapping(value = URL)
	public String testRunHistory(final TestRunHistoryCommand command,
			final BindingResult bindingResult, final Model model, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		// This runs first, so the command's bound values are checked against the binding result
		// before any of them are used for lookups.
		TestCaseController.checkBindErrors(bindingResult, response);

		logger.info("Rendering TestRunHistory for " + command);

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerItemRevisionDto revision = trackerItemMenuUtils.findRevision(request, command.getTask_id(), user);
		// A missing revision and a revision without an item both become an AccessRightsException,
		// so an absent item is reported in the same way as one the user may not see.
		if (revision == null || revision.getDto() == null) {
			throw new AccessRightsException();
		}

		final TrackerItemDto trackerItem = revision.getDto();

		// The model's map view is filled in place, so every entry built below reaches the view
		// without being returned separately.
		final Map<String, Object> modelMap = model.asMap();

		final Map<String, Object> result = prepareTestCaseAndTestSetRunModel(command, request, trackerItem, revision);
		modelMap.putAll(result);

		// The resolved revision's version is written back into the command before it goes into the
		// model, so the view gets the shown version even when the request named none.
		command.setRevision(revision.getVersion());
		modelMap.put("command", command);
		return "/testmanagement/testRunHistory.jsp";
	}

	/**
	 * Loads the filtered page of test runs of the item and the filter choices into a new model map.
	 */
	private Map<String, Object> prepareTestCaseAndTestSetRunModel(final TestRunHistoryCommand command,
			final HttpServletRequest request, final TrackerItemDto trackerItem,
			final TrackerItemRevisionDto revision) {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerTypeDto type = trackerItem.getTracker().getType();

		final Map<String, Object> model = new HashMap<>();

		// Each filter id is resolved to an entity; when a lookup gives null, that filter is passed
		// to the criteria builder as a null list instead of a singleton list.
		final TrackerItemDto release = trackerItemManager.findById(user, command.getReleaseId());
		final TrackerItemDto configuration = trackerItemManager.findById(user, command.getConfigurationId());
		final UserDto assignee = userManager.findById(user, command.getAssigneeId());

		// A null filter string gives a null date, which passes that end of the last-run range to
		// the criteria as null.
		final Date from = getDateParam(user, command.getLastRunFrom());
		final Date to = getDateParam(user, command.getLastRunTo());

		// The page position is read from request parameters under the "testrun-" prefix, so paging
		// here is kept apart from other lists.
		final PaginatedDtoList<TrackerItemDto> page = ControllerUtils.getCurrentPage(request, "testrun-");
		logger.info("Loading page:" + page);

		final TrackerTypeDto trackerType = trackerItem == null ? null : trackerItem.getTracker().getType();
		TestRunCriteriaBuilder testRunCriteriaBuilder = new TestRunCriteriaBuilder(
					trackerType, release != null ? Collections.singletonList(release) : null,
					configuration == null ? null : Collections.singletonList(configuration),
					assignee != null ? Collections.singletonList(assignee) : null,
					from, to, null);
		// This flag is set on the builder after construction and before findTestRuns reads the
		// criteria.
		testRunCriteriaBuilder.showParameterisedTestRunVariants = true;
		final PaginatedDtoList<TrackerItemDto> testRuns = testRunManager.findTestRuns(user, trackerItem, page, testRunCriteriaBuilder);

		// When the revision belongs to a baseline, only the list inside the page is replaced with
		// the items as loaded under that baseline. The page object and its paging data are kept.
		if (revision.getBaseline() != null) {
			final List<TrackerItemDto> itemsUnderBaseline = trackerItemDetailsController.loadItemsUnderBaseline(user, revision, testRuns.getList());
			testRuns.setList(itemsUnderBaseline);
		}
		// This is stored after the baseline replacement, so the page saved under "testRunPage"
		// holds the same list the view renders.
		ControllerUtils.setCurrentPage(request, "testRunPage", testRuns);
		model.putAll(setupFilterModel(request, user, testRunManager.getTestRunChoices(user, trackerItem)));

		// Runner engines are built only for test sets. Maps.asMap returns a view over a set of the
		// runs, so duplicate runs collapse to one key. Each lookup calls the function again and
		// creates a fresh TestRun and TestRunnerEngine.
		if (TrackerTypeDto.TESTSET.equals(type)) {
			final Map<TrackerItemDto, TestRunnerEngine> engines =
					Maps.asMap(new HashSet<>(testRuns.getList()), (TrackerItemDto dto) -> {
		            	final TestRun run = new TestRun(dto, user, ctx);
		    		    final TestRunnerEngine engine = new TestRunnerEngine(user, run, ctx, request);
		    		    return engine;});
			model.put("testRunnerEngines", engines);
		}

		model.put("testRuns", testRuns);
		// testRunMap is converted from the same possibly baseline-replaced list as testRuns, so
		// both model entries describe the same items.
		model.put("testRunMap", testRunManager.convertToTestRuns(testRuns.getList(), user));
		return model;
	}

	/**
	 * Builds the assignee, configuration and release filter lists, each starting with an "Any" entry.
	 */
	private Map<String, Object> setupFilterModel(final HttpServletRequest request, final UserDto user,
			final TestRunManager.TestRunChoices choices) {
		final Map<String, Object> model = new HashMap<>();
		// A single "Any" entry with id -1 and a localized label is shared as the first element of
		// all three lists. A selection of -1 therefore stands for "no restriction" in the form.
		final NamedDto anyFilter = new NamedDto(-1);

		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		anyFilter.setName(resolver.getMessage("tracker.filter.Any.label"));

		// Each choice list is copied before the "Any" entry is inserted at index 0, so the lists
		// returned by the manager are not changed.
		final List<NamedDto> assigneeList = new ArrayList<>(choices.getAssignees());
		assigneeList.add(0, anyFilter);
		model.put("assignees", assigneeList);

		final List<NamedDto> configurationList = new ArrayList<>(choices.getConfigurations());
		configurationList.add(0, anyFilter);
		model.put("configurations", configurationList);

		final List<NamedDto> releaseList = new ArrayList<>(choices.getReleases());
		releaseList.add(0, anyFilter);
		model.put("releases", releaseList);

		return model;
	}

	/**
	 * Parses a filter string with FancyDate, using the user as context. A null string gives null
	 * without parsing.
	 */
	private static Date getDateParam(final UserDto user, final String val) {
		final Date to = val != null ? FancyDate.getInstance(val, user, null) : null;
		return to;
	}

	/**
	 * Holds the request parameters bound by name for the history view. task_id names the item, the
	 * three id fields and two date strings are the filters, and revision is overwritten by the
	 * controller with the resolved version.
	 */
	public static class TestRunHistoryCommand {
		Integer task_id;
		Integer revision;
		Integer assigneeId;
		Integer releaseId;
		Integer configurationId;
		String lastRunTo;
		String lastRunFrom;

		public Integer getTask_id() {
			return task_id;
		}
		public void setTask_id(final Integer task_id) {
			this.task_id = task_id;
		}
		public Integer getRevision() {
			return revision;
		}
		public void setRevision(final Integer revision) {
			this.revision = revision;
		}
		public Integer getAssigneeId() {
			return assigneeId;
		}
		public void setAssigneeId(final Integer assigneeId) {
			this.assigneeId = assigneeId;
		}
		public Integer getReleaseId() {
			return releaseId;
		}
		public void setReleaseId(final Integer releaseId) {
			this.releaseId = releaseId;
		}
		public Integer getConfigurationId() {
			return configurationId;
		}
		public void setConfigurationId(final Integer configurationId) {
			this.configurationId = configurationId;
		}
		public String getLastRunTo() {
			return lastRunTo;
		}
		public void setLastRunTo(final String lastRunTo) {
			this.lastRunTo = lastRunTo;
		}
		public String getLastRunFrom() {
			return lastRunFrom;
		}
		public void setLastRunFrom(final String lastRunFrom) {
			this.lastRunFrom = lastRunFrom;
		}

		@Override
		public String toString() {
			// This lists every field reflectively and is what appears in the "Rendering
			// TestRunHistory for" log line.
			return ReflectionToStringBuilder.toString(this);
		}
	}
}

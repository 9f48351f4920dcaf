package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.controller.ArtifactController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.LevelFilter;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BranchDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemStatisticsDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Trackers and their items through the managers and DAOs as the application context joins them: the default
 * configuration of a new tracker, items with their revisions and history, the workflow, associations, item
 * queries by Criteria fragments, statistics, branches, an escalation, a baseline and the traceability of linked items.
 */
class TrackersTest extends ApplicationContextTestBase {

	private static final List<AbstractEntityManagerImpl> LICENSED = new ArrayList<>();
	private static final List<LicenseCode> LICENCES = new ArrayList<>();

	/** Test helper: the managers see every module and product as licensed while this class runs. */
	@BeforeAll
	static void licenseTrackers() {
		LicenseCode all = licensed(LicenseCode.class);
		for (String name : new String[] { "trackerManager", "trackerItemManager", "artifactManager" }) {
			AbstractEntityManagerImpl manager = (AbstractEntityManagerImpl) getBean(name);
			LICENSED.add(manager);
			LICENCES.add(manager.getLicenseCode());
			manager.setLicenseCode(all);
		}
	}

	private static <T> T licensed(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getReturnType() == boolean.class) {
				return Boolean.valueOf(method.getName().startsWith("isEnabled") || method.getName().startsWith("hasProductLicense"));
			} else if (method.getReturnType() == int.class) {
				return Integer.valueOf(0);
			} else if (method.getReturnType() == long.class) {
				return Long.valueOf(0L);
			} else if ("getProductLicenses".equals(method.getName())) {
				return List.of(licensed(ProductLicense.class));
			}
			return null;
		}));
	}

	@AfterAll
	static void restoreLicences() {
		if (context != null) {
			for (int i = 0; i < LICENSED.size(); ++i) {
				LICENSED.get(i).setLicenseCode(LICENCES.get(i));
			}
		}
	}

	/** The system administrator the installation starts with. */
	private static UserDto admin() {
		return ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
	}

	private static ProjectDto createProject(String name) throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName(name);
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		return project;
	}

	private static TrackerDto createTracker(ProjectDto project, String name, TrackerTypeDto type) throws Exception {
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName(name);
		tracker.setKeyName(name.substring(0, 3).toUpperCase());
		tracker.setType(type);
		tracker.setUsingWorkflow(true);
		((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null);
		return tracker;
	}

	private static TrackerItemDto createItem(TrackerDto tracker, String summary) throws Exception {
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setName(summary);
		item.setDescription("Seen in " + summary);
		item.setStatus(new NamedDto(Integer.valueOf(1)));
		if (TrackerTypeDto.BUG.equals(tracker.getType())) {
			// the severity of bugs is mandatory (Bug.properties)
			item.setSeverities(List.of(new TrackerChoiceOptionDto(tracker, Integer.valueOf(14), Integer.valueOf(3), "Major")));
		}
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), item, null);
		return item;
	}

	private static TrackerItemDto find(TrackerItemDto item) {
		return ((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), item.getId());
	}

	/** A changeable copy of the stored item. */
	private static TrackerItemDto copy(TrackerItemDto item) {
		return new TrackerItemDto(find(item));
	}

	private static List<String> names(List<? extends NamedDto> dtos) {
		List<String> result = new ArrayList<>();
		for (NamedDto dto : dtos) {
			result.add(dto.getName());
		}
		return result;
	}

	@Test
	void newTrackerGetsTheDefaultConfigurationOfItsType() throws Exception {
		TrackerDto bugs = createTracker(createProject("Tracker configuration"), "Bugs", TrackerTypeDto.BUG);

		TrackerDto found = ((TrackerManager) getBean("trackerManager")).findById(admin(), bugs.getId());
		assertEquals("BUG", found.getKeyName());
		List<TrackerChoiceOptionDto> status = ((TrackerLayoutDaoImpl) getBean("trackerLayoutDao")).findStatusOptionsByTracker(bugs.getId());
		assertEquals(List.of("New", "Suspended", "In Progress", "Resolved", "Verified", "Closed"), names(status));
		assertEquals(Boolean.TRUE, ((TrackerManager) getBean("trackerManager")).getBasicLayout(bugs.getId()).getField(14).getRequired());
		List<String> transitions = names(((WorkflowTransitionDao) getBean("workflowTransitionDao")).findByTrackerId(bugs.getId()));
		assertTrue(transitions.containsAll(List.of("Submit", "Start", "Resolve", "Close", "Reopen")), transitions.toString());
	}

	@Test
	void trackerWithAMissingTemplateIsRefused() throws Exception {
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(createProject("Missing template"));
		tracker.setName("Derived");
		tracker.setKeyName("DER");
		tracker.setType(TrackerTypeDto.TASK);
		tracker.setTemplateId(Integer.valueOf(999999));
		assertThrows(IllegalArgumentException.class, () -> ((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null));
	}

	@Test
	void changedItemGetsANewRevisionWithItsHistory() throws Exception {
		TrackerDto tasks = createTracker(createProject("Items"), "Tasks", TrackerTypeDto.TASK);
		TrackerItemDto item = createItem(tasks, "Write the manual");
		assertEquals(Integer.valueOf(1), find(item).getVersion());

		TrackerItemDto changed = copy(item);
		changed.setName("Write the user manual");
		((TrackerItemManager) getBean("trackerItemManager")).update(admin(), changed, null);

		TrackerItemDto head = find(item);
		assertEquals("Write the user manual", head.getName());
		assertEquals(Integer.valueOf(2), head.getVersion());
		List<TrackerItemRevisionDto> history = ((TrackerItemManager) getBean("trackerItemManager")).getRevisionHistory(admin(), head, false, true);
		TrackerItemHistoryEntryDto nameChange = null;
		for (TrackerItemRevisionDto revision : history) {
			for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
				if (change.getField() != null && Integer.valueOf(3).equals(change.getField().getId())) {
					nameChange = change;
				}
			}
		}
		assertNotNull(nameChange, history.toString());
		assertEquals("Write the manual", nameChange.getOldValue());
		assertEquals("Write the user manual", nameChange.getNewValue());
	}

	@Test
	void choiceValuesOfAnItemAreKept() throws Exception {
		TrackerDto bugs = createTracker(createProject("Choices"), "Issues", TrackerTypeDto.BUG);
		TrackerItemDto bug = new TrackerItemDto();
		bug.setTracker(bugs);
		bug.setName("Data loss");
		bug.setStatus(new NamedDto(Integer.valueOf(1)));
		bug.setSeverities(List.of(new TrackerChoiceOptionDto(bugs, Integer.valueOf(14), Integer.valueOf(2), "Critical")));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), bug, null);

		assertEquals(List.of("Critical"), names(find(bug).getSeverities()));
	}

	@Test
	void fieldWritableOnlyByOtherRolesTakesNoValue() throws Exception {
		TrackerDto tasks = createTracker(createProject("Field permissions"), "Chores", TrackerTypeDto.TASK);
		TrackerManager trackers = (TrackerManager) getBean("trackerManager");
		// only Stakeholders (role 4) may write the category; the administrator is Project Admin (role 2)
		List<TrackerLayoutLabelDto> fields = new ArrayList<>();
		for (TrackerLayoutLabelDto field : trackers.getBasicLayout(tasks.getId()).getFields()) {
			if (Integer.valueOf(13).equals(field.getId())) {
				field = field.clone();
				field.setAccessCtrl(Integer.valueOf(TrackerLayoutLabelDto.ACL_SINGLE));
				field.setAccessPermissions(List.of(new AccessPermissionDto(Integer.valueOf(4), null, 3)));
			}
			fields.add(field);
		}
		trackers.updateTrackerLayout(admin(), new TrackerLayoutDto(tasks, fields));

		TrackerItemDto chore = new TrackerItemDto();
		chore.setTracker(tasks);
		chore.setName("Tidy up");
		chore.setStatus(new NamedDto(Integer.valueOf(1)));
		chore.setCategories(List.of(new TrackerChoiceOptionDto(tasks, Integer.valueOf(13), Integer.valueOf(1), "Analysis")));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), chore, null);

		assertEquals("Tidy up", find(chore).getName());
		assertTrue(find(chore).getCategories() == null || find(chore).getCategories().isEmpty(), String.valueOf(find(chore).getCategories()));
	}

	@Test
	void statusChangesOnlyAlongTheWorkflow() throws Exception {
		TrackerDto bugs = createTracker(createProject("Workflow"), "Defects", TrackerTypeDto.BUG);
		TrackerItemDto bug = createItem(bugs, "Crash on save");
		TrackerItemManager items = (TrackerItemManager) getBean("trackerItemManager");

		// there is no transition from New to Closed
		TrackerItemDto closed = copy(bug);
		closed.setStatus(new NamedDto(Integer.valueOf(6)));
		assertThrows(IllegalArgumentException.class, () -> items.update(admin(), closed, null));
		assertEquals(Integer.valueOf(1), find(bug).getStatus().getId());

		// Start leads from New to In Progress
		TrackerItemDto started = copy(bug);
		started.setStatus(new NamedDto(Integer.valueOf(3)));
		items.update(admin(), started, null);
		assertEquals(Integer.valueOf(3), find(bug).getStatus().getId());
	}

	@Test
	void newItemWithoutStatusTakesItsInitialTransition() throws Exception {
		TrackerDto tasks = createTracker(createProject("Initial"), "Chores", TrackerTypeDto.TASK);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tasks);
		item.setName("Sweep");
		// the only transition from no status is Submit (to New), among the transitions between statuses
		assertEquals(1, ((TrackerItemManager) getBean("trackerItemManager")).getAvailableTransitions(null, admin(), item).size());
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), item, null);
		assertEquals(Integer.valueOf(1), find(item).getStatus().getId());
	}

	@Test
	void associationLinksTwoItems() throws Exception {
		TrackerDto requirements = createTracker(createProject("Associations"), "Requirements", TrackerTypeDto.REQUIREMENT);
		TrackerItemDto need = createItem(requirements, "Export to PDF");
		TrackerItemDto detail = createItem(requirements, "PDF page size");

		AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<>(find(detail), find(need));
		association.setType(((AssociationDaoImpl) getBean("associationDao")).getTypeById(AssociationTypeDto.DEPENDS));
		AssociationManager associations = (AssociationManager) getBean("associationManager");
		associations.create(admin(), association, null);

		List<AssociationDto<?, ?>> found = associations.findByEntity(admin(), new ReferenceDto<>(9, detail.getId()), true);
		assertEquals(1, found.size());
		assertEquals(need.getId(), found.get(0).getTo().getId());
		assertEquals(AssociationTypeDto.DEPENDS, found.get(0).getTypeId());
	}

	@Test
	void criteriaFragmentsSelectItems() throws Exception {
		TrackerDto bugs = createTracker(createProject("Queries"), "Problems", TrackerTypeDto.BUG);
		createItem(bugs, "Crash on print");
		createItem(bugs, "Slow start");

		Criteria criteria = new Criteria(new Criterion("TASK.summary LIKE 'Crash%'"), new Criterion("TRACKER.prefix = 'PRO'"),
				new Criterion("PROJECT.name = 'Queries'"), new Criterion("SUBMITTER.name = '" + admin().getName() + "'"));
		List<TrackerItemDto> found = ((TrackerItemDaoImpl) getBean("trackerItemDao")).findByCriteria(admin(), criteria);
		assertEquals(List.of("Crash on print"), names(found));
	}

	@Test
	void projectFieldSelectsTheItemsOfTheProject() throws Exception {
		ProjectDto project = createProject("Project filter");
		createItem(createTracker(project, "Tickets", TrackerTypeDto.BUG), "Paper jam");
		createItem(createTracker(createProject("Other project filter"), "Tickets", TrackerTypeDto.BUG), "Toner empty");

		Criteria criteria = new Criteria(new TrackerItemChoiceCriterion(false)
				.addLabelChoiceValue(Integer.valueOf(TrackerLayoutLabelDto.PROJECT_NAME_LABEL_ID), String.valueOf(project.getId())));
		assertEquals(List.of("Paper jam"), names(((TrackerItemDaoImpl) getBean("trackerItemDao")).findByCriteria(admin(), criteria)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void cbQlQuerySelectsItems() throws Exception {
		TrackerDto bugs = createTracker(createProject("CbQL"), "Faults", TrackerTypeDto.BUG);
		createItem(bugs, "Crash on exit");
		createItem(bugs, "Wrong colour");

		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, admin());
		MockHttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(context);
		request.setUserPrincipal(admin());
		CbQLQueryHandler<TrackerItemDto> handler = (CbQLQueryHandler<TrackerItemDto>) getBean("TRACKER_ITEM");
		List<TrackerItemDto> found = handler.findByCbQL(request, "tracker.id IN (" + bugs.getId() + ") AND summary LIKE 'Crash%'",
				queryContext, 0, 25).getList();
		assertEquals(List.of("Crash on exit"), names(found));
	}

	@Test
	void statisticsCountTheItemsOfATracker() throws Exception {
		TrackerDto tasks = createTracker(createProject("Statistics"), "Jobs", TrackerTypeDto.TASK);
		createItem(tasks, "First job");
		createItem(tasks, "Second job");

		List<TrackerStatsDto> stats = ((TrackerItemStatisticsDaoImpl) getBean("trackerItemStatisticsDao"))
				.getItemsStats(admin(), Collections.singletonList(tasks), null, false, true, true, true);
		assertEquals(1, stats.size());
		assertEquals(2, stats.get(0).getAllItems());
		assertEquals(2, stats.get(0).getOpenItems());
		assertEquals(Integer.valueOf(2), stats.get(0).getSubmittedByUser());
	}

	@Test
	void branchIsFoundByItsMasterTracker() throws Exception {
		ProjectDto project = createProject("Branches");
		TrackerDto master = createTracker(project, "Specs", TrackerTypeDto.REQUIREMENT);

		BranchDto branch = new BranchDto();
		branch.setProject(project);
		branch.setName("Specs 2.0");
		branch.setKeyName("SPB");
		branch.setType(TrackerTypeDto.REQUIREMENT);
		branch.setTrackerIdOfBranch(master.getId());
		((TrackerManager) getBean("trackerManager")).create(admin(), branch, null);
		BranchDaoImpl branches = (BranchDaoImpl) getBean("branchDao");
		branches.createConnectionBetweenBranchAndMaster(branch);

		assertEquals(Integer.valueOf(1), branches.countFindByTracker(master.getId()));
		assertEquals(List.of(branch.getId()), PersistenceUtils.grabIds(branches.findByTracker(master.getId())));
	}

	@Test
	void branchesOfCachedAndNewlyLoadedTrackersAreListedTogether() throws Exception {
		ProjectDto project = createProject("Branch lists");
		BranchDaoImpl branches = (BranchDaoImpl) getBean("branchDao");
		List<Integer> masters = new ArrayList<>();
		List<Integer> expected = new ArrayList<>();
		for (String name : new String[] { "Plans", "Cases" }) {
			TrackerDto master = createTracker(project, name, TrackerTypeDto.REQUIREMENT);
			BranchDto branch = new BranchDto();
			branch.setProject(project);
			branch.setName(name + " 2.0");
			branch.setKeyName(name.substring(0, 2).toUpperCase() + "B");
			branch.setType(TrackerTypeDto.REQUIREMENT);
			branch.setTrackerIdOfBranch(master.getId());
			((TrackerManager) getBean("trackerManager")).create(admin(), branch, null);
			branches.createConnectionBetweenBranchAndMaster(branch);
			masters.add(master.getId());
			expected.add(branch.getId());
		}

		SessionCache.setInstance(new SessionCache(admin()));
		try {
			// the first tracker's branches are cached in the session; the second tracker's are loaded
			branches.findByTrackers(admin(), masters.subList(0, 1));
			assertEquals(expected, PersistenceUtils.grabIds(branches.findByTrackers(admin(), masters)));
		} finally {
			SessionCache.setInstance(null);
		}
	}

	@Test
	void escalationRuleMovesTheOverdueItem() throws Exception {
		ProjectDto project = createProject("Escalation");
		// the project's work calendar: all day every day (a due date is moved into working hours)
		CalendarDaoImpl calendars = (CalendarDaoImpl) getBean("calendarDao");
		List<WorkTimeCalendar.Hours> allDay = List.of(new WorkTimeCalendar.Hours("0:00", "24:00", TimeZone.getDefault()));
		List<CalendarEntryDto> week = new ArrayList<>();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; ++day) {
			week.add(new CalendarEntryDto(day, 1, allDay, null));
		}
		calendars.setCalendarEntries(calendars.getProjectCalendar(project.getId()), week);
		TrackerDto bugs = createTracker(project, "Incidents", TrackerTypeDto.BUG);
		TrackerItemDto bug = createItem(bugs, "Server down");
		TrackerViewDto view = new TrackerViewDto();
		view.setParent(bugs);
		view.setProject(bugs.getProject());
		view.setName("All incidents");
		view.setViewTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		view.setPublic(true);
		((TrackerViewManager) getBean("trackerViewManager")).create(admin(), view, null);

		// level 1: right after the submission the item goes to In Progress
		TrackerItemEscalationRuleDto rule = new TrackerItemEscalationRuleDto(bugs, view, 1, "0", TrackerItemEscalationRuleDto.MINUTES,
				TrackerItemEscalationRuleDto.Anchor.AFTER, Integer.valueOf(TrackerLayoutLabelDto.SUBMITTED_AT_LABEL_ID), Integer.valueOf(3));
		((TrackerItemEscalationManager) getBean("trackerItemEscalationManager")).updateGroup(new MockHttpServletRequest(), admin(), bugs, view, List.of(rule));

		// the job manager starts the escalation processing as at the application's start; its loader runs now
		ScheduledJobManager jobs = (ScheduledJobManager) getBean("scheduledJobManager");
		jobs.startup();
		try {
			((TrackerItemManager) getBean("trackerItemManager")).loadEscalations();
			for (int i = 0; i < 100 && !Integer.valueOf(3).equals(find(bug).getStatus().getId()); ++i) {
				Thread.sleep(100);
			}
		} finally {
			jobs.shutdown();
		}
		assertEquals(Integer.valueOf(3), find(bug).getStatus().getId());
	}

	@Test
	void baselineKeepsTheItemAsItWas() throws Exception {
		ProjectDto project = createProject("Baselines");
		TrackerDto features = createTracker(project, "Features", TrackerTypeDto.REQUIREMENT);
		TrackerItemDto item = createItem(features, "Login page");
		ArtifactDto baseline = getBean(ArtifactControllerSupport.class).createBaseline("Release 1", "First release", project, admin(), features);
		getBean(ArtifactController.class).createArtifact(ControllerUtils.createMockRequestWithSpringContext(context), admin(), project, baseline, null);

		// the dates reach the database in whole seconds: the change comes a second after the baseline
		Thread.sleep(1000);
		TrackerItemDto changed = copy(item);
		changed.setName("Login and logout page");
		((TrackerItemManager) getBean("trackerItemManager")).update(admin(), changed, null);

		List<TrackerItemDto> asOfBaseline = ((TrackerItemDaoImpl) getBean("trackerItemDao")).findItemsInBaselineByTracker(baseline.getId(), features.getId(), 0, 25);
		assertEquals(List.of("Login page"), names(asOfBaseline));
		assertEquals("Login and logout page", find(item).getName());
	}

	@Test
	void traceabilityFollowsTheAssociationsLevelByLevel() throws Exception {
		TrackerDto needs = createTracker(createProject("Traceability"), "Needs", TrackerTypeDto.REQUIREMENT);
		TrackerItemDto need = createItem(needs, "Printing");
		TrackerItemDto design = createItem(needs, "Print dialog");
		TrackerItemDto detail = createItem(needs, "Paper size");
		for (TrackerItemDto[] link : new TrackerItemDto[][] { { need, design }, { design, detail } }) {
			AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<>(find(link[0]), find(link[1]));
			association.setType(((AssociationDaoImpl) getBean("associationDao")).getTypeById(AssociationTypeDto.DEPENDS));
			((AssociationManager) getBean("associationManager")).create(admin(), association, null);
		}

		LevelFilter filter = new LevelFilter();
		filter.setTrackerIds(List.of(needs.getId()));
		filter.setIncludeOutgoingAssociations(true);
		assertEquals(List.of(design.getId()), nextLevel(filter, need));
		assertEquals(List.of(detail.getId()), nextLevel(filter, design));
	}

	@Test
	void filterExpressionTruncatesADateToItsWeek() throws Exception {
		TrackerDto tasks = createTracker(createProject("Weekly"), "Reports", TrackerTypeDto.TASK);
		TrackerItemDto report = find(createItem(tasks, "Status report"));
		TrackerLayoutDto layout = ((TrackerManager) getBean("trackerManager")).getBasicLayout(tasks.getId());

		Date weekStart = (Date) TrackerItemFilterEL.evaluate(layout, report, "truncateDate($" + TrackerLayoutLabelDto.SUBMITTED_AT_LABEL_ID + ", 'week')");
		long before = report.getSubmittedAt().getTime() - weekStart.getTime();
		assertTrue(before >= 0 && before < 7L * 24 * 3600 * 1000, weekStart + " for " + report.getSubmittedAt());
	}

	@Test
	void parentTheViewerMayNotReadIsNotShown() throws Exception {
		ProjectDto project = createProject("Own items");
		TrackerDto tasks = createTracker(project, "Duties", TrackerTypeDto.TASK);
		// the viewer is a Developer, who may read and edit only the items assigned to him (or submitted by him)
		UserDto viewer = new UserDto();
		viewer.setName("dutyreader");
		viewer.setEmail("dutyreader@example.org");
		viewer.setStatus(UserDto.ACTIVATED);
		((UserDao) getBean("userDao")).create(viewer);
		ProjectManager projects = (ProjectManager) getBean("projectManager");
		RoleDto developer = ((RoleDao) getBean("roleDao")).findByName("Developer");
		projects.createRole(admin(), project, developer, null, null, null, new ActionData<Void>(new MockHttpServletRequest()));
		projects.grantProjectRole(admin(), project, developer, viewer, new ActionData<Void>(new MockHttpServletRequest()));

		TrackerItemDto parent = createItem(tasks, "Plan the release");
		TrackerItemDto child = new TrackerItemDto();
		child.setTracker(tasks);
		child.setName("Write the release notes");
		child.setStatus(new NamedDto(Integer.valueOf(1)));
		child.setParent(find(parent));
		child.setAssignedTo(List.of(viewer));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), child, null);
		assertEquals(parent.getId(), find(child).getParent().getId());
		((ArtifactManager) getBean("artifactManager")).setAccessPermissions(List.of(tasks),
				List.of(new AccessPermissionDto(developer.getId(), null, TrackerPermission.issue_view.bit() | TrackerPermission.issue_edit.bit())));

		assertNull(((TrackerItemManager) getBean("trackerItemManager")).findById(viewer, parent.getId()));
		TrackerItemDto seen = ((TrackerItemManager) getBean("trackerItemManager")).findById(viewer, child.getId());
		assertEquals("Write the release notes", seen.getName());
		assertNull(seen.getParent());
		TrackerItemDto edited = new TrackerItemDto(seen);
		edited.setName("Write the release notes today");
		((TrackerItemManager) getBean("trackerItemManager")).update(viewer, edited, null);
		// an edit of the child by the viewer keeps the parent he does not see
		assertEquals(parent.getId(), ((TrackerItemDaoImpl) getBean("trackerItemDao")).findById(child.getId()).getParent().getId());
	}

	/** The items the given item's outgoing associations reach on the next traceability level. */
	private static List<Integer> nextLevel(LevelFilter filter, TrackerItemDto item) {
		filter.setPreviousLevelItems(List.of(new VersionReferenceDto<>(9, item.getId(), null)));
		return PersistenceUtils.grabIds(getBean(TraceabilitySupport.class).findNotInitialLevelItems(admin(), filter, 50, 50)
				.getLevelResult().values().iterator().next().getOutgoingAssociations());
	}
}

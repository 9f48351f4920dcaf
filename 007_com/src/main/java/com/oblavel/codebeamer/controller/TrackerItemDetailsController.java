/*
 * Builds the Spring MVC model for the detail page of one tracker item, shown either at its current
 * state, at an older revision or inside a baseline. displayTrackerItem loads the requested
 * revision, decides whether it is the head, and puts the common entries into a single HashMap. It
 * then hands that same map to prepareNavigation, prepareItems, the three test-management preparers
 * and setConstants, and several later steps read entries stored earlier, such as "layout" and
 * "decorated". prepareItems fills each section (staff, attachments, escalations, children,
 * references, history, baselines, commits) only when the user's permissions and licence allow it,
 * and trims past views to a date limit. The referring-issue tables take their state from request
 * parameters (refType, viewName or viewId, filter, paging), and the chosen state is written back
 * into the model and the request.
 */
package com.oblavel.codebeamer.controller;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TrackerItemDetailsControllerSupport;
import com.oblavel.codebeamer.controller.support.UserSettingSupport;
import com.oblavel.codebeamer.controller.testmanagement.TestParametersOverviewModel;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TestingManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.UrlShortenerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestCaseRunTestStepsTableAccessor;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.bugs.TrackerBrowseForm;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerMultiLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.TrackerItemStateHistoryPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;

public class TrackerItemDetailsController {
    /**
     * Request parameter that filters test run history by release; setupFilterModel also copies its
     * raw value back into the model under this same key so the dropdown can show the selection.
     */
    private static final String RELEASE_ID_PARAM = "releaseId";

    /**
     * Request parameter that filters test run history by configuration; like the release
     * parameter, it is read by findConfiguration and echoed into the model by setupFilterModel.
     */
    private static final String CONFIGURATION_ID_PARAM = "configurationId";

    private static Logger logger = Logger.getLogger(TrackerItemDetailsController.class);

    /**
     * Model key under which prepareNavigation stores the link the page offers to return to the
     * listing.
     */
    public static final String BACK_URL = "backURL";

    /**
     * Passed to scmChangeSetDao.findByTrackerItem together with 0, so it bounds how many
     * changesets the commit-history section requests before the de-duplication and the date
     * filtering.
     */
    public static final int MAX_COMMITS = 100;

    /**
     * List of columns for Related Issues
     */
    public static final List<Integer/* TrackerLayoutLabelDto.labelId */> RELATED_ISSUE_COLUMNS = Collections.unmodifiableList(Arrays.asList(
        Integer.valueOf(73),
        Integer.valueOf(0),
        Integer.valueOf(2),
        Integer.valueOf(3),
        Integer.valueOf(7),
        Integer.valueOf(4),
        Integer.valueOf(6),
        Integer.valueOf(5),
        Integer.valueOf(8),
        Integer.valueOf(9)));

    /**
     * List of static dropdowns for Referring Issues
     */
    public static final List<ReadOnlyNamedDto> FILTER_LIST = Collections.<ReadOnlyNamedDto>unmodifiableList(Arrays.<ReadOnlyNamedDto>asList(
        new ReadOnlyNamedDto(Integer.valueOf(0), TrackerItemManager.FILTERS[0]),
        new ReadOnlyNamedDto(Integer.valueOf(1), TrackerItemManager.FILTERS[1]),
        new ReadOnlyNamedDto(Integer.valueOf(2), TrackerItemManager.FILTERS[2]),
        new ReadOnlyNamedDto(Integer.valueOf(3), TrackerItemManager.FILTERS[3]),
        new ReadOnlyNamedDto(Integer.valueOf(4), TrackerItemManager.FILTERS[4]),
        new ReadOnlyNamedDto(Integer.valueOf(5), TrackerItemManager.FILTERS[5]),
        new ReadOnlyNamedDto(Integer.valueOf(6), TrackerItemManager.FILTERS[6]),
        new ReadOnlyNamedDto(Integer.valueOf(7), TrackerItemManager.FILTERS[7]),
        new ReadOnlyNamedDto(Integer.valueOf(8), TrackerItemManager.FILTERS[8]),
        new ReadOnlyNamedDto(Integer.valueOf(9), TrackerItemManager.FILTERS[9])));
    /**
     * Lookup by dropdown id built from FILTER_LIST, so each id from 0 to 9 maps to the entry named
     * by the same index of TrackerItemManager.FILTERS.
     */
    public static final Map<Integer/* dropdownId */, ReadOnlyNamedDto/* name */> FILTER_MAP = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(FILTER_LIST));

    /**
     * View names injected through the setters: trackerItemView is the normal page, configItemView
     * is used when the tracker type is a category type, and errorView is used when no revision can
     * be loaded.
     */
    private String trackerItemView;
    private String configItemView;
    private String errorView;

    /**
     * These collaborators are set through the setters at the end of the class; the methods use
     * them without null checks, so each one must be set before displayTrackerItem is called.
     */
    private TrackerDao trackerDao;
    private TrackerItemDao trackerItemDao;
    private TrackerViewDao trackerViewDao;
    private TrackerLayoutDao trackerLayoutDao;
    private TrackerViewManager trackerViewManager;
    private ArtifactManager artifactManager;

    private ProjectManager projectManager;
    private TrackerManager trackerManager;
    private EntityLabelManager entityLabelManager;
    private SubscriptionManager subscriptionManager;
    private TrackerItemManager trackerItemManager;
    private TrackerItemEscalationDao trackerItemEscalationDao;
    private ScmChangeSetDao scmChangeSetDao;

    private LicenseCode licenseCode;
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;


    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private TestingManager testingManager;

    @Autowired
    private UserSettingSupport userSettingSupport;

    /**
     * Passed into the TestCase, TestSet, TestRun, TestRunnerEngine and TestParametersOverviewModel
     * constructors, which need the application context to resolve their own dependencies.
     */
    @Autowired
    private ApplicationContext ctx;

    /**
     * Supplies the trackers that reference an item through allowed fields, and adds relations data
     * to the model at the end of prepareItems.
     */
    @Autowired
    private TrackerItemDetailsControllerSupport support;

    /**
     * Creates the live-edit URIs that setOfficeEdtiUrl embeds in its JavaScript snippets.
     */
    @Autowired
    private UrlShortenerManager urlShortenerManager;

    /**
     * Expects the request principal to be a UserDto, because it is cast directly. Returns
     * errorView with no model when no revision is found; otherwise returns configItemView for
     * category tracker types, or trackerItemView for all others.
     */
    public ModelAndView displayTrackerItem(HttpServletRequest request, Integer trackerItemId) {
        UserDto user = (UserDto) request.getUserPrincipal();
        EntityCache cache = EntityCache.getInstance(user);

        //Check if a specific revision is requested.
        int v = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("revision")));
        // A "revision" parameter that is missing, blank, non-numeric, zero or negative becomes 0
        // through NumberUtils.toInt, and so version becomes null. For example, revision=7 gives 7,
        // while revision=abc or revision=-2 both give null.
        Integer version = v > 0 ? Integer.valueOf(v) : null;

        // Both a missing revision and a revision without a dto lead to the error view below, so
        // the rest of the method can rely on both being non-null.
        TrackerItemRevisionDto revision = trackerItemDao.findRevision(user, trackerItemId, version);
        TrackerItemDto trackerItem = revision != null ? revision.getDto() : null;
        if (trackerItem == null) {
            return new ModelAndView(errorView);
        }

        // The cached current item, used to compare versions and to link back to the latest state.
        // When it is null, headUrl stays null and a request for an explicit version is never
        // treated as the head.
        TrackerItemDto head = cache.getTrackerItem(trackerItemId);

        // A baseline revision is never the head. An explicit version is the head only when it
        // equals the cached item's version. A revision with neither a baseline nor a version stays
        // the head.
        boolean headRevision = true;
        String headUrl = head != null ? request.getContextPath() + head.getUrlLink() : null;
        if (revision.getBaseline() != null) {
            headRevision = false;
        } else if (revision.getVersion() != null) {
            headRevision = head != null ? revision.getVersion().equals(head.getVersion()) : false;
            if (headRevision) {
                // Clearing the version makes the rest of the request treat the page as current.
                // prepareItems checks revision.getVersion() to derive the date limit, to filter
                // history and to decide which reference tables to show. For example, revision=5
                // when the head is version 5 renders the full current page.
                revision.setVersion(null);
            }
            // When the stored revision has no submission data, the item's modification time and
            // modifier are used instead; prepareItems then uses that submission time as the date
            // limit for this older version.
            if (revision.getSubmittedAt() == null) {
                revision.setSubmittedAt(trackerItem.getModifiedAt());
                revision.setSubmitter(trackerItem.getModifier());
            }
        }

        // The single model shared by every prepare step. A key put later replaces an earlier one;
        // for example, prepareTestRunModel replaces "layout" with a filtered copy.
        Map<String, Object> model = new HashMap<>();
        model.put("task", trackerItem);
        model.put("taskRevision", revision);
        model.put("head", head);
        model.put("headUrl", headUrl);
        model.put("headRevision", headRevision);
        model.put("baseline", revision.getBaseline());

        model.put("typeName", trackerItem.getTypeName());
        // isRelease needs both the release tracker type and the "Agile" licence feature. The link
        // choice just below depends only on the item's type and not on the licence.
        boolean isReleaseTypeTracker = TrackerTypeDto.RELEASE.equals(trackerItem.getTracker().getType());
        model.put("isRelease", isReleaseTypeTracker && licenseCode.isEnabled("Agile"));

        // Release items link to their details URL and all other items to their normal URL. The
        // versioned variant receives the revision's version, which is already null for a head
        // revision because of the clearing above.
        if (trackerItem.isA(TrackerTypeDto.RELEASE)) {
            model.put("requestURI", trackerItem.getDetailsUrlLink());
            model.put("requestURIRevision", trackerItem.getDetailsUrlLinkVersioned(revision.getVersion()));
        } else {
            model.put("requestURI", trackerItem.getUrlLink());
            model.put("requestURIRevision", trackerItem.getUrlLinkVersioned(revision.getVersion()));
        }

        // Only head views are added to the user's navigation history, so opening an old revision
        // or a baseline adds no entry.
        if (headRevision) {
            History.add(user, trackerItem);
        }

        // The locker is looked up by the tracker's id, not the item's id. PAGE_LOCKER is put only
        // when someone holds the lock, so the view can test whether the key is present.
        UserDto lockedBy = artifactManager.getLocker(user, trackerItem.getTracker().getId());
        if (lockedBy != null) {
            model.put("PAGE_LOCKER", lockedBy);
        }

        model.put("tracker", trackerManager.localize(request.getLocale(), trackerItem.getTracker()));

        // Stored under "layout", which prepareTestRunModel reads back later; for test set runs it
        // is replaced with a filtered copy.
        TrackerLayoutDto layout = trackerItemManager.getLayout(user, trackerItem, Boolean.TRUE);
        model.put("layout", layout);

        // The decorator is initialised on the revision row and stored before prepareItems runs,
        // because prepareItems reads its attachments and prepareReferringIssues reads its
        // reference statistics and text lookups.
        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        decorator.initRow(revision, 0, 0);
        model.put("decorated", decorator);

        List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, trackerItemId);
        model.put("entityLabels", entityLabels);

        SubscriptionDto entitySubscription = subscriptionManager.findSubscriptionByUserAndEntity(user, EntityCache.TRACKER_ITEM_TYPE, trackerItem);
        model.put("entitySubscription", entitySubscription);

        // Selects the bean name of the actions menu builder; configuration items use a menu of
        // their own.
        model.put("actionBuilder", trackerItem.isConfigItem() ? "configItemActionsMenuBuilder" : "trackerItemActionsMenuBuilder");

        // This order matters: prepareItems and its reference helpers need "decorated", and
        // prepareTestRunModel needs "layout", both of which are put above.
        prepareNavigation(request, model, trackerItem);
        prepareItems(request, model, user, cache, revision, layout);
        prepareTestCaseModel(request, model, user, trackerItem);
        prepareTestSetModel(request, model, user, trackerItem);
        prepareTestRunModel(request, model, user, trackerItem);
        setConstants(model);
        {
            // When there is no current user, or the setting is blank, detailsClosed is FALSE.
            // Otherwise it is TRUE only for exactly "1". It goes into a request attribute, not
            // into the model.
            final UserDto currentUser = ControllerUtils.getCurrentUser(request);
            final String detailsClosed = currentUser != null ? userSettingSupport.getUserSetting(currentUser, ControllerUtils.UserSetting.ISSUE_DETAILS_CLOSED) : "";
            request.setAttribute("detailsClosed", StringUtils.isBlank(detailsClosed) ? Boolean.FALSE : detailsClosed.equals("1"));
        }
        return new ModelAndView(TrackerTypeDto.isCategoryType(trackerItem.getTracker().getType()) ? configItemView : trackerItemView,
                model);
    }

    /**
     * set the url for edit or add comment
     *
     * @param model
     * @param user
     * @param item
     * @param contextPath
     * @param itemFieldHandler
     */
    private void setOfficeEdtiUrl(Map<String, Object> model, UserDto user, TrackerItemDto item, String contextPath, TrackerItemFieldHandler itemFieldHandler) {
        // Called only when office editing is enabled in the global configuration. The
        // description-edit snippet stays an empty string unless the field handler reports the item
        // as editable, so the view can hide the action; the comment snippet and pollUri are always
        // set.
        String url = "";
        if (itemFieldHandler.isEditable(item)) {
            // The document name includes the item id; for item 42 it is "issue-desc-42.docx". The
            // snippet refers to a JavaScript variable pollUri, which the page must define from the
            // "pollUri" model entry.
            String fullpath = urlShortenerManager.createLiveEditURI("i", "issue-desc-" + item.getId() + ".docx",
                    user, item.getId());
            url = "OfficeEdit.doOfficeEditing(" + item.getId() + ",'" + fullpath + "', '" + contextPath
                    + "'); IssueDescriptionPoller.startPolling(pollUri); return false;";
        }
        model.put("officeEditUrl", url);

        // The comment URI uses the "c" prefix and the "comment-" base name, and it is created
        // whatever the item's editability is.
        String fullpath = urlShortenerManager.createLiveEditURI("c", "comment-", user, item.getId());
        url = "OfficeEdit.addComment(" + item.getId() + ",'" + fullpath + "', '" + contextPath + "'); return false;";
        model.put("officeCommentAddUrl", url);

        model.put("pollUri", contextPath + "/checkissuechanged.spr");
    }

    /**
     * Does nothing unless the item belongs to a test case tracker. The run history is filtered by
     * the optional release and configuration parameters and then paged. "testRuns" holds only the
     * current page, while "testRunMap" is converted from the full unpaged list.
     */
    private void prepareTestCaseModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
        if (TrackerTypeDto.TESTCASE.isInstance(trackerItem.getTracker())) {
            final List<TrackerItemDto> testRuns = testRunManager.findTestCaseRunHistory(user, trackerItem.getId(), findRelease(request, user), findConfiguration(request, user));
            PaginatedDtoList<TrackerItemDto> result = setupTestRunPaging(request, testRuns);
            setupFilterModel(request, user, model, trackerItem);

            // Test steps and the parameter overview are added only when test management is
            // supported for this tracker; the run history is added either way.
            if (testingManager.supportsTestManagement(user, trackerItem.getTracker())) {
                TestCase testCase = new TestCase<>(trackerItem, user, ctx);
                model.put("testSteps", testCase.getTestSteps());
                model.put("TEST_STEPS_FIELD_NAME", "Test Steps");
                model.put("testParametersOverviewModel", new TestParametersOverviewModel(testCase, user, ctx));
            }

            model.put("testRuns", result);
            model.put("testRunMap", testRunManager.convertToTestRuns(testRuns, user));
        }
    }

    /**
     * Returns null when the parameter is absent. A present value is parsed with Integer.valueOf,
     * so it must be a decimal integer.
     */
    private TrackerItemDto findConfiguration(HttpServletRequest request, UserDto user) {
        TrackerItemDto configuration = null;
        if (request.getParameter(CONFIGURATION_ID_PARAM) != null) {
            configuration = trackerItemManager.findById(user, Integer.valueOf(request.getParameter(CONFIGURATION_ID_PARAM)));
        }
        return configuration;
    }

    /**
     * Same contract as findConfiguration, but for the release parameter.
     */
    private TrackerItemDto findRelease(HttpServletRequest request, UserDto user) {
        TrackerItemDto release = null;
        if (request.getParameter(RELEASE_ID_PARAM) != null) {
            release = trackerItemManager.findById(user, Integer.valueOf(request.getParameter(RELEASE_ID_PARAM)));
        }
        return release;
    }

    /**
     * Reads the current page and sort state from the request, using Config.getItemsPerPage as the
     * default size, slices the list, and stores the resulting page back into the request so paging
     * links reflect it. With 20 items per page and 45 runs, a page holds at most 20 runs.
     */
    private PaginatedDtoList<TrackerItemDto> setupTestRunPaging(HttpServletRequest request, final List<TrackerItemDto> testRuns) {
        int defaultPageSize = Config.getItemsPerPage();
        PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, defaultPageSize);
        PaginatedDtoList<TrackerItemDto> result = PaginatedDtoList.getPage(testRuns, page);
        ControllerUtils.setCurrentPage(request, result);
        return result;
    }

    /**
     * Does nothing unless the item belongs to a test set tracker. Runner engines are created only
     * for the runs on the current page and are keyed by the run dto, while "testRunMap" converts
     * the whole history.
     */
    private void prepareTestSetModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
        if (TrackerTypeDto.TESTSET.isInstance(trackerItem.getTracker())) {
            TestSet testSet = new TestSet(trackerItem, user, ctx);
            List<TrackerItemDto> testCases = testSet.getTestCases();
            List<TrackerItemDto> testRuns = testRunManager.findTestSetRunHistory(user, trackerItem.getId(), findRelease(request, user), findConfiguration(request, user));
            PaginatedDtoList<TrackerItemDto> result = setupTestRunPaging(request, testRuns);

            Map<TrackerItemDto, TestRunnerEngine> engines = new HashMap<>();
            for (TrackerItemDto dto : result.getList()) {
                TestRun run = new TestRun(dto, user, ctx);
                TestRunnerEngine engine = new TestRunnerEngine(user, run, ctx);
                engines.put(dto, engine);
            }

            setupFilterModel(request, user, model, trackerItem);

            model.put("testSetTestCases", testCases);

            model.put("testRuns", result);
            model.put("testRunMap", testRunManager.convertToTestRuns(testRuns, user));
            model.put("testRunnerEngines", engines);

            model.put("TEST_CASES_FIELD_NAME", "Test Cases");
            model.put("testParametersOverviewModel", new TestParametersOverviewModel(testSet, user, ctx));
        }
    }

    private void setupFilterModel(HttpServletRequest request, UserDto user, Map<String, Object> model, TrackerItemDto trackerItem) {
        // The synthetic "Any" entry has id -1 and a localised label. It is inserted at index 0 of
        // each dropdown list, so it is always the first option.
        TrackerItemDto anyFilter = new TrackerItemDto(Integer.valueOf(-1));
        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
        anyFilter.setName(resolver.getMessage("tracker.filter.Any.label"));
        TrackerDto configurationTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, trackerItem.getTracker(), trackerItem.getTracker().getType(),
            TrackerTypeDto.TESTCONF);
        if (configurationTracker != null) {
            // The manager's result is copied into a new ArrayList before the "Any" entry is
            // inserted, so the returned list itself is not modified. Each list is added only when
            // a default related tracker of that type exists.
            List<TrackerItemDto> configurations = new ArrayList<>(trackerItemManager.findByTracker(user, Collections.singletonList(configurationTracker.getId()), null));
            configurations.add(0, anyFilter);
            model.put("configurations", configurations);
        }
        TrackerDto releaseTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, trackerItem.getTracker(),
                trackerItem.getTracker().getType(), TrackerTypeDto.RELEASE);
        if (releaseTracker != null) {
            List<TrackerItemDto> releases = new ArrayList<>(trackerItemManager.findByTracker(user, Collections.singletonList(releaseTracker.getId()), null));
            releases.add(0, anyFilter);
            model.put("releases", releases);
        }

        // The raw parameter strings are echoed unparsed, even when absent (then null), so the view
        // can mark the selected option.
        model.put(CONFIGURATION_ID_PARAM, request.getParameter(CONFIGURATION_ID_PARAM));
        model.put(RELEASE_ID_PARAM, request.getParameter(RELEASE_ID_PARAM));
    }

    private void prepareTestRunModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
        // Only test runs are handled here, and a run that does not belong to a test set returns at
        // the next check without adding anything.
        if (!TrackerTypeDto.TESTRUN.isInstance(trackerItem.getTracker())) {
            return;
        }

        TestRun testRun = new TestRun(trackerItem, user, ctx);

        if (!testRun.isTestSetRun()) {
            return;
        }

        // A deleted configuration does not stop the page: a warning is queued, the flag is set,
        // and the test case data is still prepared.
        if (testRun.getTestConfiguration() == null) {
            GlobalMessages.getInstance(request).warn("tracker.testRun.testConfigurationDeleted.error");
            model.put("missingTestSetOrConfig", Boolean.TRUE);
        } else {
            model.put("missingTestSetOrConfig", Boolean.FALSE);
        }

        List<TrackerItemDto> testCases = testRun.getTestCases();
        List<TestRun> testCaseRuns = testRun.getChildTestCaseRuns(false);
        TestRunnerEngine engine = new TestRunnerEngine(user, testRun, ctx);

        // When the child runs cannot be listed, the method returns before any test case entries
        // are put, and "layout" keeps its unfiltered value.
        if (testCaseRuns == null) {
            return;
        }

        // The rounded share of test cases that have a child run. For example, 3 runs for 4 cases
        // gives round(75.0) = 75, and 2 runs for 3 cases gives round(66.67) = 67.
        long totalTestCasePercentage = Math.round(100.0 * (testCaseRuns.size()) / testCases.size());
        Map<Integer, TestRun> testCaseToTestCaseRun = TestRunnerEngine.buildTestCaseToTestCaseRunMap(testCaseRuns);

        // One lookup per child run, keyed by the run's delegate id, which lists the tracker items
        // linked to that run.
        Map<Integer, List<TrackerItemDto>> testCaseRunToTrackerItems = new HashMap<>();
        for (TestRun testCaseRun : testCaseRuns) {
            List<TrackerItemDto> trackerItems = testRunManager.findTrackerItemsByTestCaseRun(user, testCaseRun.getDelegate().getId());
            testCaseRunToTrackerItems.put(testCaseRun.getDelegate().getId(), trackerItems);
        }

        // Reads the layout that displayTrackerItem stored, so it must run after that. The fields
        // list is copied before removal, so the list held by the original layout is not altered.
        TrackerLayoutDto layout = (TrackerLayoutDto) model.get("layout");
        List filteredFields = new ArrayList<>(layout.getFields());
        // Removes the fields labelled "Running time" and "Tests", together with any field matched
        // by the test case table finder or the test steps results table finder (Guava's
        // or-predicate).
        Iterables.removeIf(filteredFields, Predicates.<TrackerLayoutLabelDto> or(new Predicate<TrackerLayoutLabelDto>() {
            @Override
            public boolean apply(TrackerLayoutLabelDto field) {
                return field.getLabel().equals("Running time") || field.getLabel().equals("Tests");
            }
        }, TestSet.TEST_CASE_TABLE_FINDER, TestCaseRunTestStepsTableAccessor.TEST_STEPS_RESULTS_TABLE_FINDER ));

        TrackerLayoutDto filteredLayout = new TrackerLayoutDto(layout);
        filteredLayout.setFields(filteredFields);

        model.put("testRunTestCases", testCases);
        model.put("testCaseRuns", testCaseRuns);
        model.put("totalTestCasePercentage", new Integer((int) totalTestCasePercentage));
        model.put("testCaseToTestCaseRun", testCaseToTestCaseRun);
        model.put("testCaseRunToTrackerItems", testCaseRunToTrackerItems);
        // Replaces the shared "layout" entry with the filtered copy, so the view renders the
        // reduced field set for test set runs.
        model.put("layout", filteredLayout);
        model.put("engine", engine);
    }

    private String renderTrackerItemStateHistoryPlugin(HttpServletRequest request, TrackerItemRevisionDto trackerItem, UserDto user) {
        // Builds wiki plugin markup and renders it to HTML. Item 42 at version 3 gives
        // [{TrackerItemStateHistoryPlugin id='42' revision='3' showHeader='false'}]; the revision
        // attribute is left out when the version is null or not positive, which is the case for
        // head views.
        StringBuilder markup = new StringBuilder(128);
        markup.append("[{").append(TrackerItemStateHistoryPlugin.class.getSimpleName());
        markup.append(" ").append("id").append("='").append(trackerItem.getId()).append("'");
        if (trackerItem.getVersion() != null && trackerItem.getVersion().intValue() > 0) {
            markup.append(" ").append("revision").append("='").append(trackerItem.getVersion()).append("'");
        }
        markup.append(" ").append("showHeader").append("='false'");
        markup.append("}]");
        final String html = wikiMarkupProcessor.transformToHtml(request, markup.toString(), "W", true, trackerItem.getProject(), user);
        return html;
    }

    private void prepareNavigation(HttpServletRequest request, Map<String, Object> model, TrackerItemDto trackerItem) {
        // The back link is chosen in this order: the referrerUrl parameter, then the original URL
        // of the navigation list kept in the session, then the tracker's own link.
        String backURL = StringUtils.trimToNull(request.getParameter("referrerUrl"));
        NavigationList taskNavigationList = (NavigationList)request.getSession().getAttribute("taskNavigationList");

        //If possible, substitute back URL with the original source listing page, and restore the tracker ID for "Browse Issues"
        if (backURL == null && taskNavigationList!=null && taskNavigationList.getOriginalURL() != null) {
            String url = taskNavigationList.getOriginalURL();
            if (url != null) {
                // A browse URL without tracker_id gets one appended from the session's browse
                // form. When that form or its tracker id is missing, backURL stays null and falls
                // back to the tracker's link below.
                if (url.startsWith("/proj/tracker/browseTracker") && url.indexOf("tracker_id=") == -1) {
                    TrackerBrowseForm form = (TrackerBrowseForm)request.getSession().getAttribute("trackerBrowseForm");
                    if (form != null && form.getTracker_id()!=null) {
                        backURL = ActionUtils.appendParam(url, "tracker_id=" + form.getTracker_id());
                    }
                } else {
                    backURL = url;
                }
            }
        }
        if (backURL == null) {
            backURL = trackerItem.getTracker().getUrlLink();
        }

        model.put(BACK_URL, backURL);
        // Places the cursor on the current item so that its neighbours in the session list become
        // the previous and next links; nothing is put when the list is missing or empty.
        if (taskNavigationList != null && !taskNavigationList.isEmpty()) {
            taskNavigationList.setCursor(trackerItem);
            taskNavigationList.getCursor();
            model.put("previousIssue", taskNavigationList.getPrevious());
            model.put("nextIssue", taskNavigationList.getNext());
        }
    }


    @SuppressWarnings({ "unchecked", "synthetic-access" })
    protected void prepareItems(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache, TrackerItemRevisionDto revision, TrackerLayoutDto layout) {
        TrackerItemDto trackerItem = revision.getDto();

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        int itemAccess = resolver.getUserItemAccess(user, trackerItem);

        Integer itemId = trackerItem.getId();

        // limit is the baseline's creation time for baselines, the revision's submission time for
        // older versions, and null for the head. It hides escalations, children and commits newer
        // than the viewed state; for a revision submitted at 10:00, a child submitted at 11:00 is
        // left out.
        final Date limit = revision.getBaseline() != null ? revision.getBaseline().getCreatedAt() : revision.getVersion() != null ? revision.getSubmittedAt() : null;

        model.put("limit", limit);

        //Additional types of items to be sorted by date
        List<Object> all = new ArrayList<>();

        /*
         * Staff
         */
        boolean canViewStaff = resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 1);
        // The same hasAccess check on the staff field, with 2 instead of 1 as the last argument,
        // decides canEditStaff further down.
        model.put("canViewStaff", canViewStaff);

        if (canViewStaff) {
            int staffCount = 0;
            // The TreeMap is seeded with every role defined in the project, each mapped to null,
            // so roles without members still appear, in RoleDto's natural order. Roles that have
            // members get their reference id string.
            Map<RoleDto, String/*referenceLiteral*/>  itemStaff = new TreeMap<>();
            List<RoleDto> roles = projectManager.getDefinedRoles(trackerItem.getProject().getId());
            for (RoleDto role : roles) {
                itemStaff.put(role, null);
            }
            Map<RoleDto, Set<UserDto>> roleMembers = trackerItemManager.getItemStaff(user, trackerItem);
            if (roleMembers != null && roleMembers.size() > 0) {
                for (Map.Entry<RoleDto, Set<UserDto>> role : roleMembers.entrySet()) {
                    if (role.getValue() != null) {
                        // staffCount adds up the set sizes of all roles, so a user who holds two
                        // roles is counted twice.
                        staffCount += role.getValue().size();
                        itemStaff.put(role.getKey(), ReferenceHandlerSupport.getReferenceIds(role.getValue()));
                    }
                }
            }
            model.put("itemStaff", itemStaff.entrySet());
            model.put("itemStaffCount", staffCount);
            model.put("canEditStaff", resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2));
        }

        /*
         * Attachments
         */
        TrackerLayoutLabelDto attachmentsField = layout.getField(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);

        // Viewing attachments needs both the item permission bit and read access to the
        // attachments field.
        boolean canViewAttachments = TrackerPermission.issue_attachment_view.check(itemAccess)
                && resolver.hasAccess(trackerItem, layout, attachmentsField, 1);
        model.put("canViewAttachment", canViewAttachments);

        if (canViewAttachments) {
            // Attachments come from the decorator that displayTrackerItem stored, which is why
            // that decorator must be in the model before this step.
            TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator) model.get("decorated");
            List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);
            model.put("itemAttachments", itemAttachments);

            Boolean canInsertAttachment = resolver.hasAccess(trackerItem, layout, attachmentsField, 2)
                    && TrackerPermission.issue_attachment_add.check(itemAccess);
            model.put("canInsertAttachment", canInsertAttachment);

            // Uploading through office editing needs both the right to insert attachments and
            // office editing enabled in the global configuration.
            Boolean canInsertAttachmentViaOffice = canInsertAttachment && Config.getOfficeEditConfig().isEnabled();
            model.put("canInsertAttachmentViaOffice", canInsertAttachmentViaOffice);
        }

        /*
         * Escalation
         */
        boolean canViewEscalation =
                !trackerItem.isConfigItem()
                && !trackerItem.getTracker().isTestRun()
                && licenseCode.isEnabled("escalation")
                && TrackerPermission.issue_escalation_view.check(itemAccess);
        // Escalations are not shown for configuration items or test runs, and they also need the
        // escalation licence and the view permission.
        model.put("canViewEscalation", canViewEscalation);

        if (canViewEscalation) {
            List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getEscalationSchedule(trackerItem.getTracker(), trackerItem.getId());
            if (escalations != null && escalations.size() > 0) {
                Iterator<TrackerItemEscalationScheduleDto> it = escalations.iterator();
                while (it.hasNext()) {
                    TrackerItemEscalationScheduleDto escalation = it.next();
                    // For past views, both unfired schedules and schedules due after the limit are
                    // removed; fired schedules due at or before the limit are kept. For head views
                    // (limit null), every schedule is kept.
                    if ((limit != null) && (!escalation.isFired() || escalation.getDueAt().after(limit))) {
                        it.remove();
                    } else {
                        // Schedules with a negative level whose predicate is named "Reminder" are
                        // reloaded. They are hidden when the view is gone, or when it is a
                        // reminder view owned by another user; otherwise the loaded view replaces
                        // the predicate.
                        if (escalation.getLevel() < 0) {
                            //Reset reminder predicate which could be defined by another user
                            if ("Reminder".equals(escalation.getPredicate().getName())) {
                                TrackerViewDto predicate = trackerViewDao.findById(user, escalation.getPredicate().getId());
                                //Hide reminders whose predicate is missing or is a reminder predicate owned by another user
                                if (predicate == null || ((TrackerItemController.REMINDER_PREDICATE_TYPE.equals(predicate.getViewTypeId()) && !IdentifiableDto.equals(user, predicate.getOwner())))) {
                                    it.remove();
                                    // continue also skips the add to "all" below, so a hidden
                                    // reminder appears in neither list.
                                    continue;
                                } else {
                                    //Show the name of the predicate in the JSP
                                    escalation.setPredicate(predicate);
                                }
                            }
                        }
                        // Only fired schedules join the combined timeline, while "itemEscalations"
                        // also lists unfired ones on head views.
                        if (escalation.isFired()) {
                            all.add(escalation);
                        }
                    }
                }
            }
            model.put("itemEscalations", escalations);
        }

        /*
         * Child tasks
         */
        PaginatedDtoList<?> subtasksPage = ControllerUtils.getCurrentPage(request, "subtasks-");
        TrackerLayoutDto childrenLayout;
        childrenLayout = resolver.getTrackerLayout(trackerItem.getTracker().getId(), 1);
        List<TrackerLayoutLabelDto> subTaskColumns = trackerViewManager.getTrackerViewFields(user, request.getLocale(), trackerItem.getTracker(), null, childrenLayout);
        // The sort order comes from the columns of the tracker view (none is passed, so the
        // default) and from the sort state of the children page.
        TrackerItemFieldComparator subtasksOrder = trackerItemManager.getOrderBy(subTaskColumns, subtasksPage);

        // A baseline view lists the children's revisions as captured by the baseline and sorts
        // them with sortReferences. Otherwise the current sub-items are loaded, filtered by the
        // date limit and sorted with sort.
        if (revision.getBaseline() != null) {
            List<TrackerItemRevisionDto> children = trackerItemDao.getChildrenRevisions(user, revision);
            subtasksPage = PaginatedDtoList.getPage(TrackerItemFieldComparator.sortReferences(children, subtasksOrder), subtasksPage);
        } else {
            List<TrackerItemDto> children = trackerItemDao.findSubItems(user, trackerItem);
            if (children != null && children.size() > 0 && limit != null) {
                Iterator<TrackerItemDto> it = children.iterator();
                while (it.hasNext()) {
                    TrackerItemDto child = it.next();
                    // Children submitted after the limit did not exist yet at the viewed revision,
                    // so they are removed.
                    if (child.getSubmittedAt().after(limit)) {
                        it.remove();
                    }
                }
            }
            // Clone read-only child dtos not to modify the original.
            List<TrackerItemDto> clones = new ArrayList<>();
            for (TrackerItemDto child : children) {
                TrackerItemDto cloned = child;
                // Only read-only instances are cloned; other child dtos are placed in the list as
                // they are.
                if (child instanceof ReadOnlyTrackerItemDto) {
                	cloned = child.clone();
                }
                clones.add(cloned);
            }
            subtasksPage = PaginatedDtoList.getPage(TrackerItemFieldComparator.sort(clones, subtasksOrder), subtasksPage);
        }

        // Children and association analysis are flagged visible unconditionally; no permission is
        // checked for them here.
        model.put("canViewChildren", Boolean.TRUE);

        model.put("subTaskColumns", subTaskColumns);
        model.put("subTasks", subtasksPage);
        ControllerUtils.setCurrentPage(request, "subtasksPage", subtasksPage);

        /*
         * Association analysis
         */
        model.put("canViewAssociation", Boolean.TRUE);

        /*
         * Find reference fields of item & find tracker layout for displaying of the reference type and the referring issues issue
         */
        Map<String, Map<Integer, List<Integer>>> references = trackerLayoutDao.findReferencingFields(trackerItem.getTracker().getId());
        if (references != null && references.size() > 0) {
            if (revision.getVersion() == null) {
                prepareReferringTrackers(model, user, trackerItem);
            }

            if (revision.getVersion() == null || revision.getBaseline() != null) {
                prepareReferringIssues(request, model, user, cache, revision, layout, references);
            }
        } else {
            if (revision.getVersion() == null) {
                prepareRelatedIssues(request, model, user, trackerItem);
            }
        }

        /*
         * History
         */
        boolean canViewHistory = TrackerPermission.issue_history_view.check(itemAccess);
        model.put("canViewHistory", canViewHistory);

        if (canViewHistory) {
            List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, trackerItem, false, false);

            if (history != null && history.size() > 0) {
                // For past versions, entries newer than the viewed one are removed; viewing
                // version 3 of an item with versions 1 to 5 keeps 1 to 3.
                if (revision.getVersion() != null) {
                    Iterator<TrackerItemRevisionDto> it = history.iterator();
                    while (it.hasNext()) {
                        TrackerItemRevisionDto check = it.next();
                        if (check.getVersion().compareTo(revision.getVersion()) > 0) {
                            it.remove();
                        }
                    }
                }

                // Change entries without a field are removed from every remaining revision before
                // the history is put into the model.
                for (TrackerItemRevisionDto check : history) {
                    List<TrackerItemHistoryEntryDto> changes = check.getChanges();
                    if (changes != null && changes.size() > 0) {
                        Iterator<TrackerItemHistoryEntryDto> it = changes.iterator();
                        while (it.hasNext()) {
                            TrackerItemHistoryEntryDto change = it.next();
                            if (change.getField() == null) {
                                it.remove();
                            }
                        }
                    }
                }
            }

            model.put("itemHistory", history);
            // The plugin receives the revision, so on older versions its markup carries that
            // revision number.
            model.put("trackerItemStateHistoryPlugin", renderTrackerItemStateHistoryPlugin(request, revision, user));

            all.addAll(history);
        }

        /*
         * Baselines
         */

        boolean canViewBaselines = canViewHistory && licenseCode.isEnabled("baselines");
        model.put("canViewBaselines", canViewBaselines);

        if (canViewBaselines) {
            List<TrackerItemRevisionDto> itemBaselines = trackerItemDao.findTrackerItemBaselines(user, trackerItem);
            if (itemBaselines != null && itemBaselines.size() > 0) {
                // For past versions, only baselines whose captured item version is at most the
                // viewed one are kept, and null entries are dropped too. Viewing version 4 removes
                // a baseline that captured version 5 and keeps one that captured version 4.
                if (revision.getVersion() != null) {
                    Iterator<TrackerItemRevisionDto> it = itemBaselines.iterator();
                    while (it.hasNext()) {
                        TrackerItemRevisionDto baseline = it.next();
                        if ((baseline != null && baseline.getDto() != null && baseline.getDto().getVersion().compareTo(revision.getVersion()) <= 0) == false) {
                            it.remove();
                        }
                    }
                }
            }

            model.put("itemBaselines", itemBaselines);
        }

        /*
         * Commit history
         */
        boolean canViewScmHistory = licenseCode.isEnabled("scm")
                && cache.hasPermission(trackerItem.getTracker().getProject(), ProjectPermission.scm_view)
                && !trackerItem.getTracker().isTestCase()
                && !trackerItem.getTracker().isTestSet()
                && !trackerItem.getTracker().isTestConfiguration()
                && !trackerItem.getTracker().isTestRun();
        model.put("canViewScmHistory", canViewScmHistory);

        if (canViewScmHistory) {
            List<ScmChangeSetDto> sccHistory = scmChangeSetDao.findByTrackerItem(user, itemId, 0, MAX_COMMITS);
            if (sccHistory != null && sccHistory.size() > 0) {
                // keep only the relevant changesets
                sccHistory = removeIrrelevantChangeSets(sccHistory);
                if (sccHistory != null && sccHistory.size() > 0) {
                    // The branch-support flag is derived only from the repository of the first
                    // remaining changeset.
                    ScmRepositoryDto repo = sccHistory.get(0).getRepository();
                    boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);
                    model.put("supportsBranches", supportsBranchesTagsOnFileListing);
                }
                // The date filter runs after de-duplication. limit is final so that the anonymous
                // predicate can capture it; changesets submitted after it are removed.
                if (limit != null) {
                    Iterables.removeIf(sccHistory, new Predicate<ScmChangeSetDto>() {
                        @Override
                        public boolean apply(ScmChangeSetDto input) {
                            return input.getSubmittedAt().after(limit);
                        }
                    });
                }

                try {
                    // A failure to get branch data is only logged, and the page keeps the
                    // changesets without that data.
                    scmRepositoryManager.addBranchInfoToDtos(sccHistory);
                } catch (ScmException e) {
                    //just log the error, but do not fail, because maybe only the branch info is wrong
                    logger.warn("Unable to get updated branch info from scm provider", e);
                }

                // Sorts newest first. On equal dates, a changeset with a push (parent item) comes
                // before one without, and two pushes are compared by their submission dates. Null
                // changesets or dates compare as equal; a commit at 10:00 comes before one at
                // 09:00.
                if (sccHistory.size() > 1) {
                    Collections.sort(sccHistory, new Comparator<ScmChangeSetDto>() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public int compare(ScmChangeSetDto o1, ScmChangeSetDto o2) {
                            if (o1 == null || o2 == null) {
                                return 0;
                            }

                            Date date1 = o1.getSubmittedAt();
                            Date date2 = o2.getSubmittedAt();

                            if (date1 == null || date2 == null) {
                                return 0;
                            }

                            if (!date1.equals(date2)) {
                                return o2.getSubmittedAt().before(o1.getSubmittedAt()) ? -1 : 1;
                            }

                            TrackerItemDto push1 = o1.getParentItem();
                            TrackerItemDto push2 = o2.getParentItem();
                            if (push1 == null && push2 != null) {
                                return 1;
                            }
                            if (push2 == null && push1 != null) {
                                return -1;
                            }

                            if (push1 == null && push2 == null) {
                                return 0;
                            }

                            return AbstractCommentDto.compareDates(push1.getSubmittedAt(), push2.getSubmittedAt());
                        }
                    });
                }
            }

            // Put even when the list is empty or null. minimalInfo and canBrowseFiles are fixed
            // flags for the shared commit view.
            model.put("commits", sccHistory);
            model.put("minimalInfo", Boolean.TRUE);
            model.put("canBrowseFiles", Boolean.TRUE);

            // Merged-from data is derived from the final, filtered and sorted list.
            ScmRepositoryManagerController.addMergedFromInformationToModel(model, user, sccHistory);

            all.addAll(sccHistory);
        }

        if (Config.getOfficeEditConfig().isEnabled()) {
            // Office edit URLs are added only when office editing is enabled globally; the field
            // handler decides inside whether the description is editable.
            setOfficeEdtiUrl(model, user, trackerItem, request.getContextPath(), resolver);
        }

        // Runs after every other section, using the revision, so the relations data reflects the
        // viewed state.
        support.populateModelWithRelationsData(request, model, user, trackerItem, revision);

        model.put("itemAllHistory", all);
    }

    /**
     * Selects relevant ScmChangeSetDtos and returns them. For example, if there are several ScmChangeSetDtos with
     * the same changeset ID, then it selects the oldest one.
     *
     * @param allChanges list of ScmChangeSetDtos which needs to be filtered
     * @return filtered list of ScmChangeSetDtos
     */
    private List<ScmChangeSetDto> removeIrrelevantChangeSets(List<ScmChangeSetDto> allChanges) {
        // SVN and CVS changesets are always kept as they are. All others are grouped by revision
        // id, so copies of one commit in several repositories fall into one group.
        Map<String, List<ScmChangeSetDto>> changesMap = new HashMap<>(allChanges.size());
        List<ScmChangeSetDto> result = new ArrayList<>(allChanges.size());
        for (ScmChangeSetDto cs : allChanges) {
            if (ScmRepositoryType.svn.name().equals(cs.getRepository().getType()) || ScmRepositoryType.cvs.name().equals(cs.getRepository().getType())) {
                result.add(cs);
                continue;
            }
            List<ScmChangeSetDto> list = changesMap.get(cs.getRevision());
            if (list == null) {
                list = new LinkedList<>();
                changesMap.put(cs.getRevision(), list);
            }
            list.add(cs);
        }
        // Groups are visited in HashMap order, so the result order is unspecified; prepareItems
        // sorts the list afterwards when it holds more than one entry.
        for (List<ScmChangeSetDto> list : changesMap.values()) {
            ScmChangeSetDto initialChange = null;
            Date minimalDate = null;
            Iterator<ScmChangeSetDto> i = list.iterator();
            while (i.hasNext()) {
                ScmChangeSetDto cs = i.next();
                TrackerItemDto csPush = cs.getParentItem();
                Date csPushDate = csPush != null ? csPush.getSubmittedAt() : null;
                if (csPushDate == null) {
                    result.add(cs);
                    // Changesets without a push date are kept directly and removed from their
                    // group, so the template walk below only considers dated copies.
                    i.remove();
                } else {
                    // Keeps the copy with the earliest push date; the comparison is strict, so the
                    // first of several equal dates wins. minimalDate is never read while
                    // initialChange is still null.
                    if (initialChange == null || minimalDate.compareTo(csPushDate) > 0) {
                        initialChange = cs;
                        minimalDate = csPushDate;
                    }
                }
            }
            if (initialChange == null) {
                continue;
            }
            result.add(initialChange);
            // Follows repository template ids upward, adding the group's copy whose repository id
            // matches each time. With a copy in F (template T) pushed at 09:00, one in T at 10:00
            // and one in unrelated U at 11:00, F and then T are kept and U is dropped.
            Integer parentRepoId = initialChange.getRepository().getTemplateId();
            while (parentRepoId != null) {
                boolean foundParent = false;
                for (ScmChangeSetDto cs : list) {
                    if (parentRepoId.equals(cs.getRepository().getId())) {
                        result.add(cs);
                        parentRepoId = cs.getRepository().getTemplateId();
                        foundParent = true;
                        break;
                    }
                }
                if (!foundParent) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Find & return related issues
     *
     * @param request the Servlet request
     * @param model MAV model for sending trackerlayout & columnIds to the JSP
     * @param user the user which will be used for the query
     * @param trackerItem the item to look the references for
     */
    protected void prepareRelatedIssues(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
        TrackerDto tracker = trackerItem.getTracker();

        /*
         * Related issues
         *
         * - Find all items, referencing the current item, and display in a table
         */
        List<TrackerItemDto> relatedIssues = trackerItemDao.findRelatedIssues(user, trackerItem.getId(), TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
        // The columns are the project column first, then each RELATED_ISSUE_COLUMNS id present in
        // the basic layout, in list order, and the referer column last.
        List<TrackerLayoutLabelDto> relatedIssueColumns = new ArrayList<>(12);
        relatedIssueColumns.add(TrackerSimpleLayoutDecorator.projectColumn);

        // For configuration items that have related issues, the first tracker of the project
        // supplies the basic layout; when the project has none, the item's own tracker is kept.
        if (trackerItem.isConfigItem() && relatedIssues.size() > 0) {
            List<TrackerDto> trackers = trackerManager.findByProject(user, trackerItem.getProject(), Boolean.FALSE);
            if (trackers != null && !trackers.isEmpty()) {
                tracker = trackers.get(0);
            }
        }

        TrackerLayoutDto basic = trackerManager.getBasicLayout(tracker.getId());
        for (Integer relatedIssueColumnId : RELATED_ISSUE_COLUMNS) {
            TrackerLayoutLabelDto column = basic.getField(relatedIssueColumnId);
            if (column != null) {
                relatedIssueColumns.add(column);
            }
        }
        relatedIssueColumns.add(TrackerSimpleLayoutDecorator.refererColumn);

        // The "related-issues-" prefix keeps this table's paging separate, and the page is stored
        // back under "relatedIssuesPage".
        PaginatedDtoList<?> relatedIssuesPage = ControllerUtils.getCurrentPage(request, "related-issues-");
        TrackerItemFieldComparator relatedIssuesOrder = trackerItemManager.getOrderBy(relatedIssueColumns, relatedIssuesPage);
        relatedIssuesPage = PaginatedDtoList.getPage(TrackerItemFieldComparator.sort(relatedIssues, relatedIssuesOrder), relatedIssuesPage);
        ControllerUtils.setCurrentPage(request, "relatedIssuesPage", relatedIssuesPage);

        model.put("canViewRelatedIssues", Boolean.TRUE);
        model.put("relatedIssues", relatedIssuesPage);
        model.put("relatedIssueColumns", relatedIssueColumns);

    }

    /**
     * Find & return referring issues
     *
     * @param request the Servlet request
     * @param model MAV model for sending trackerlayout & columnIds to the JSP
     * @param user the user which will be used for the query
     * @param cache cache
     * @param revision item to load the references for
     * @param layout tracker layout
     * @param references type of references
     */
    @SuppressWarnings("unchecked")
    protected void prepareReferringIssues(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache, TrackerItemRevisionDto revision, TrackerLayoutDto layout, Map<String, Map<Integer, List<Integer>>> references) {

        // Uses the same "decorated" entry stored by displayTrackerItem for its reference
        // statistics and message texts.
        TrackerItemDto trackerItem = revision.getDto();

        String refName = "Total";

        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        List<Integer> types = null;

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

        TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator)model.get("decorated");
        List<LabelValueBean> refTypes = getRefTypes(references, decorator);

        // refType has the form "name|Type|Type". For "Subject|Bug|Task", Subject is used only if
        // it is a key of references, in which case its tracker-to-fields map applies; otherwise
        // refName stays "Total" and that map stays null. The rest becomes type ids, and refType is
        // rewritten in canonical form.
        String refType = StringUtils.trimToNull(request.getParameter("refType"));
        if (refType != null) {
            StringTokenizer parser = new StringTokenizer(refType, "|");
            if ((refType = StringUtils.trimToNull(parser.nextToken())) != null && (refFieldsInTrackers = references.get(refType)) != null) {
                refName = refType;
            }
            types = parseTypes(parser);
            refType = encodeRefType(refName, types);
        }

        /*
         * Find the columns to be displayed from the tracker layout:
         * - first make a copy of the original tracker layout, which contains only common fields
         * - set the columns to display from the tracker view, if one has been selected
         * - if no custom sort is applied, set default sorting locally for this call
         */
        TrackerLayoutDto issueLayout = resolver.filterFields(trackerLayoutDao.getReferringIssuesLayout(user, trackerItem.getTracker().getId(),
            "Total".equals(refName) ? null : Collections.singleton(refName)), null, 1);
        List<TrackerViewDto> views = getViews(user, trackerItem);
        TrackerViewDto view = getView(request, user, trackerItem, views);
        // A missing or non-numeric filter parameter becomes 0.
        int filter = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("filter")), 0);
        PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);

        List<TrackerLayoutLabelDto> columns = issueLayout.getFields();
        Criteria criteria = null;
        TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(issueLayout, page);
        // A chosen view supplies the columns and criteria. Its own order is applied only when the
        // page has no sort, and it is written into the page so that the paging links show it.
        if (view != null) {
            columns = trackerViewManager.getTrackerViewFields(user, request.getLocale(), trackerItem.getTracker(), view, issueLayout);
            criteria = trackerViewManager.getTrackerViewCriteria(user, view, issueLayout, criteria);
            if (orderBy == null && (orderBy = trackerViewManager.getTrackerViewOrderBy(view, issueLayout, null)) != null) {
                page.setSortCriterion(orderBy.getField().getSortProperty());
                page.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
            }
        }

        criteria = trackerItemManager.getSQLOrderBy(orderBy, criteria);

        PaginatedDtoList<? extends IdentifiableDto> result = null;
        if (revision.getBaseline() != null) {
            // Baseline views decode the flags option from the view name, with "Unresolved" as the
            // default, and sort the result in memory with sortReferences.
            TrackerItemFlagsOption option = TrackerItemFlagsOption.decode(view != null? view.getName() : "Unresolved");
            List<TrackerItemRevisionDto> items = trackerItemDao.getReferringIssues(user, revision, refFieldsInTrackers, types, option, filter);
            if (items.size() > 1) {
                TrackerItemFieldComparator.sortReferences(items, orderBy);
            }
            result = PaginatedDtoList.getPage(items, page);
        } else {
            List<TrackerItemDto> items = trackerItemDao.getReferringIssues(user, trackerItem.getId(), refFieldsInTrackers, types, null, criteria, filter);
            // For current views the criteria go to the query, and the list is sorted in memory
            // only when those criteria carry no SQL order by.
            if (items.size() > 1 && (criteria == null || !criteria.hasOrderBy())) {
                TrackerItemFieldComparator.sort(items, orderBy);
            }
            result = PaginatedDtoList.getPage(items, page);
        }

        // When the page has no sort of its own, the result defaults to "sortId" in descending
        // order.
        result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "sortId"));
        result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
        ControllerUtils.setCurrentPage(request, result);

        // refType stays null when the parameter is absent; getReferenceStats then returns null.
        model.put("refType", refType);
        model.put("refTypes", refTypes);

        model.put("view", view);
        model.put("views", views);
        model.put("filter", filter);
        model.put("filterList", FILTER_LIST);

        model.put("canViewReferringIssues", Boolean.TRUE);
        model.put("referringIssues", result);
        model.put("referringIssuesTitle", getReferencesTitle(decorator));
        model.put("referringIssuesStats", getReferenceStats(decorator, refType));
        model.put("referringIssuesColumns", columns);
        model.put("referringIssuesDecorator", new TrackerMultiLayoutDecorator(issueLayout));
    }

    /**
     * Find & return referring trackers
     *
     * @param model MAV model for sending trackerlayout & columnIds to the JSP
     * @param user the user which will be used for the query
     * @param trackerItem item to load the references for
     */
    protected void prepareReferringTrackers(Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {

        // Every referring tracker from all reference names goes into one TreeSet, so duplicates
        // collapse and the order is natural; when nothing is found, an empty set is put.
        Set<TrackerDto> referringTrackers = Collections.emptySet();

        Map<String,List<TrackerDto>> references = support.findReferencingTrackersViaAllowedFields(user, trackerItem);
        if (references != null && references.size() > 0) {
            referringTrackers = new TreeSet<>();
            for (List<TrackerDto> trackers : references.values()) {
                referringTrackers.addAll(trackers);
            }
        }

        model.put("referringTrackers", referringTrackers);
    }

    /**
     * Retrieves the views configured to filter referring issues
     *
     * @param user the user hat will be used for querying
     * @param target target referenced
     *
     * @return list of views
     */
    public List<TrackerViewDto> getViews(UserDto user, TrackerItemDto target) {
        // Reference views are looked up on the item's tracker, but any newly created view gets the
        // root template tracker as its parent.
        Integer entityId = target.getTracker().getId();
        Integer rootId = trackerDao.getRootTemplateId(entityId);

        Map<String, TrackerViewDto> views = NamedDto.createLookupMap(trackerViewDao.findAll(user, entityId, TrackerViewDto.REFERENCE_VIEW_TYPE));

        // For each flag option without a view of that name, a public view owned by the current
        // user is created and stored. Its criteria come from the option's include and exclude
        // flags, and its field layout is the comma-joined RELATED_ISSUE_COLUMNS, so the first
        // request for a tracker writes these views.
        for (TrackerItemFlagsOption option : TrackerItemFlagsOption.LIST) {
            TrackerViewDto view = views.get(option.getName());
            if (view == null) {
                Criteria criteria = new Criteria();
                if (option.getIncludes() != null && option.getIncludes().size() > 0) {
                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(option.getIncludes(), true, option.isAll()));
                }
                if (option.getExcludes() != null && option.getExcludes().size() > 0) {
                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(option.getExcludes(), false, true));
                }
                view = new TrackerViewDto();
                view.setParent(trackerDao.findById(rootId));
                view.setViewTypeId(TrackerViewDto.REFERENCE_VIEW_TYPE);
                view.setName(option.getName());
                view.setOwner(user);
                view.setCreatedAt(new Date());
                view.setPublic(true);
                view.setAdvancedCriteria(criteria.getCriteria());
                view.setFieldLayout(StringUtils.join(RELATED_ISSUE_COLUMNS, ','));
                trackerViewDao.create(view);
                views.put(view.getName(), view);
            }
        }

        // The order follows the values of the lookup map, not the order of
        // TrackerItemFlagsOption.LIST.
        List<TrackerViewDto> result = new ArrayList<>(views.values());
        return result;
    }

    /**
     * Resolves the view with the provided name or id.
     *
     * @param request servlet request
     * @param user the user that will be used for querying
     * @param target target referenced
     * @param views list of views
     *
     * @return view found
     */
    protected TrackerViewDto getView(HttpServletRequest request, UserDto user, TrackerItemDto target, List<TrackerViewDto> views) {
        // Precedence is an exact viewName, then a numeric viewId (ignored entirely when viewName
        // is given), then the view named "Unresolved", then the first view. It returns null only
        // when the list is null or empty.
        if (views != null && views.size() > 0) {
            Integer viewId = null;
            String viewName = StringUtils.trimToNull(request.getParameter("viewName"));
            if (viewName == null) {
                try {
                    viewId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("viewId")));
                } catch (NumberFormatException ex) {
                    //ignore that
                }
            }
            if (viewId != null || viewName != null) {
                for (TrackerViewDto view : views) {
                    if (viewName != null) {
                        if (view.getName().equals(viewName)) {
                            return view;
                        }
                    } else {
                        if (view.getId().equals(viewId)) {
                            return view;
                        }
                    }
                }
            }
            for (TrackerViewDto view : views) {
                if ("Unresolved".equals(view.getName())) {
                    return view;
                }
            }
            return views.get(0);
        }
        return null;
    }

    /**
     * Parse multiple types for statistics calculation
     *
     * @param parser tokenized string
     *
     * @return list of type ids
     */
    private List<Integer> parseTypes(StringTokenizer parser) {
        // Returns null to mean every type. Blank tokens are skipped, and the ITEM_STATS_NAME token
        // resets the result to null and stops. Unknown names are ignored and duplicates dropped,
        // so "Bug|Bug|Task" gives the ids of Bug and Task.
        List<Integer> types = null;

        while (parser.hasMoreTokens()) {
            String typeName = StringUtils.trimToNull(parser.nextToken());
            if (typeName == null) {
                continue;
            }

            if (TrackerItemStatisticsDao.ITEM_STATS_NAME.equals(typeName)) {
                types = null;
                break;
            }

            TrackerTypeDto type = TrackerTypeDto.valueOf(typeName);
            if (type != null) {
               if (types == null) {
                  // The list from createSingleItemList has to accept add, since later types are
                  // appended to it.
                  types = PersistenceUtils.createSingleItemList(type.getId());
               } else if (!types.contains(type.getId())) {
                  types.add(type.getId());
               }
            }
        }

        return types;
    }

    /**
     * Generate a proper drop down value for RefType.
     *
     * @param refName to generate the string for
     * @param types list types to generate the string for or null or all
     *
     * @return the encoded string
     */
    private String encodeRefType(String refName, List<Integer> types) {
        // The inverse of parseTypes: the name, then ITEM_STATS_NAME when there are no types, or
        // one name per known type id. ("Total", null) gives "Total|" followed by ITEM_STATS_NAME,
        // and unknown ids are left out.
        StringBuilder buf = new StringBuilder(40);

        buf.append(refName);

        if (types == null || types.isEmpty()) {
            buf.append("|").append(TrackerItemStatisticsDao.ITEM_STATS_NAME);
        } else {
            for (Integer type : types) {
                TrackerTypeDto typeDef = TrackerTypeDto.getInstance(type);
                if (typeDef != null) {
                    buf.append("|").append(typeDef.getName());
                }
            }
        }

        return buf.toString();
    }

    /**
     * Generates the heading of the referring issues plugin.
     *
     * @param decorator to generate the label and stats
     *
     * @return proper label for reference table's heading
     */
    private String getReferencesTitle(TrackerSimpleLayoutDecorator decorator) {
        TrackerItemStatsDto total = decorator.getTotalItemStats();
        StringBuilder title = new StringBuilder(24);

        // With the default text this gives, for example, "References (12)", and "References (0)"
        // when there are no total statistics.
        title.append(decorator.getText("issue.references.title", "References")).append(" (").append(total != null ? total.getAllItems() : 0).append(")");

        return title.toString();
    }

    /**
     * Looks up the statistics for the reference and the first matching type encoded in refType.
     *
     * @param decorator to get the stats from
     * @param refType string to compose the return value from
     *
     * @return the matching statistics or null
     */
    private TrackerItemStatsDto getReferenceStats(TrackerSimpleLayoutDecorator decorator, String refType) {
        TrackerItemStatsDto result = null;

        // The first type token that has statistics for the reference wins. The result is null when
        // refType is null or no statistics exist for the reference.
        if (refType != null) {
            Map<String, Map<String, TrackerItemStatsDto>> issueStatsByFieldAndType = decorator.getReferringIssueStatsByFieldAndIssueType();
            if (issueStatsByFieldAndType != null) {
                StringTokenizer parser = new StringTokenizer(refType, "|");
                String reference = StringUtils.trimToNull(parser.nextToken());
                if (reference != null) {
                    Map<String, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(reference);
                    if (issueStatsByType != null) {
                        while (parser.hasMoreTokens()) {
                            String typeName = StringUtils.trimToNull(parser.nextToken());
                            if (typeName != null) {
                                result = issueStatsByType.get(typeName);
                                if (result != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collect the drop down values for the reference types from the referring issue stats
     *
     * @param references types to calculate the drop down values
     * @param decorator to get the stats values from
     *
     * @return list of drop down values
     */
    private List<LabelValueBean> getRefTypes(Map<String, Map<Integer, List<Integer>>> references, TrackerSimpleLayoutDecorator decorator) {
        List<LabelValueBean> refTypes = new ArrayList<>();

        // A "Total" group is offered only when more than one reference name exists, followed by
        // one group per name.
        if (references.size() > 1) {
            addRefTypes("Total", decorator, refTypes);
        }

        for (String reference : references.keySet()) {
            addRefTypes(reference, decorator, refTypes);
        }

        return refTypes;
    }

    private void addRefTypes(String reference, TrackerSimpleLayoutDecorator decorator, List<LabelValueBean> refTypes) {
        Map<String,TrackerItemStatsDto> refStats = decorator.getReferringIssueStatsByField(reference);

        // remove is called on the map that the decorator returns, which takes the all-types
        // statistics out before the per-type entries are listed.
        TrackerItemStatsDto itemStats = refStats.remove(TrackerItemStatisticsDao.ITEM_STATS_NAME);

        // The all-types option is offered when no type or several types remain. With {all, Bug,
        // Task} it yields all, Bug and Task; with {all, Bug} it yields only Bug.
        if (refStats.isEmpty() || refStats.size() > 1) {
           refTypes.add(getRefType(decorator, reference, TrackerItemStatisticsDao.ITEM_STATS_NAME, itemStats));
        }

        for (Map.Entry<String,TrackerItemStatsDto> stats : refStats.entrySet()) {
           refTypes.add(getRefType(decorator, reference, stats.getKey(), stats.getValue()));
        }
    }

    private LabelValueBean getRefType(TrackerSimpleLayoutDecorator decorator, String reference, String type, TrackerItemStatsDto stats) {
        String label = "";

        // Labels come from message keys with English defaults. The value is "reference|type", the
        // same format prepareReferringIssues parses. Reference Subject with type Bug gives the
        // default label "Bug with Subject", and Total with all types gives "All".
        if ("Total".equals(reference)) {
            label = decorator.getText("issue.references.all.label", "All");
            if (!TrackerItemStatisticsDao.ITEM_STATS_NAME.equals(type)) {
                String typePlural = decorator.getText("tracker.type." + type + ".plural", type);
                label = decorator.getText("issue.references.from.type.with.field", "{0} with {1}", typePlural, label);
            }
        } else {
            String fieldLabel = decorator.getText("tracker.field." + reference + ".label", reference);
            String typePlural;
            if (TrackerItemStatisticsDao.ITEM_STATS_NAME.equals(type)) {
                typePlural = decorator.getText("issue.references.all.label", "All");
            } else {
                typePlural = decorator.getText("tracker.type." + type + ".plural", type);
            }
            label = decorator.getText("issue.references.from.type.with.field", "{0} with {1}", typePlural, fieldLabel);
        }

        return new LabelValueBean(label, reference + "|" + type);
    }

    private void setConstants(Map model) {
        // Exposes field label ids to the view under fixed names; the name and description ids are
        // given as literals, the rest come from TrackerItemFieldHandler.
        model.put("GROUP_TRACKER", EntityCache.TRACKER_TYPE);

        model.put("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
        model.put("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
        model.put("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
        model.put("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
        model.put("NAME_LABEL_ID", 3);
        model.put("DESCRIPTION_LABEL_ID", 80);
        model.put("STAFF_LABEL_ID", TrackerItemFieldHandler.STAFF_LABEL_ID);
    }

    /**
     * @param successView the trackerItemView to set
     */
    public void setTrackerItemView(String successView) {
        this.trackerItemView = successView;
    }

    /**
     * @param successView the configItemView to set
     */
    public void setConfigItemView(String successView) {
        this.configItemView = successView;
    }

    /**
     * @param errorView the view to show when the tracker item has not been found
     */
    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }
    /**
     * @param trackerDao the trackerDao to set
     */
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * @param trackerItemDao the trackerItemDao to set
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /**
     * @param trackerViewDao the trackerViewDao to set
     */
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * @param projectManager the projectManager to set
     */
    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    /**
     * @param trackerManager the trackerManager to set
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    /**
     * @param entityLabelManager the entityLabelManager to set
     */
    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    /**
     * @param subscriptionManager the subscriptionManager to set
     */
    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    /**
     * @param trackerItemManager the trackerItemManager to set
     */
    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    /**
     * @param trackerItemEscalationDao the trackerItemEscalationDao to set
     */
    public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }

    /**
     * @param scmChangeSetDao the scmChangeSetDao to set
     */
    public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
        this.scmChangeSetDao = scmChangeSetDao;
    }

    /**
     * @param licenseCode the licenseCode to set
     */
    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * @param wikiMarkupProcessor the wikiMarkupProcessor to set
     */
    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    /**
     * @param value the trackerLayoutDao to set
     */
    public void setTrackerLayoutDao(TrackerLayoutDao value) {
        this.trackerLayoutDao = value;
    }

    /**
     * @param trackerViewManager the trackerViewManager to set
     */
    public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
        this.trackerViewManager = trackerViewManager;
    }

    /**
     * @param artifactManager the artifactManager to set
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}

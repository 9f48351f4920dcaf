/*
 * Lets a user choose which test set and test case trackers serve as test libraries for a test set
 * tracker and its test run tracker, and builds the project and tracker tree used to pick them. A
 * library counts as configured when the reference column at table position (0,0) of the client
 * tracker's layout has a reference filter naming that library tracker. findConfiguredLibraries
 * reads these filters through isAccessibleFrom. configureClientTrackers rewrites them on both
 * client trackers through configureTracker and updatedFields, then saves each layout through
 * TrackerManager. convertToTree groups trackers by project and adds item counts, branch
 * hierarchies and selection flags.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.testmanagement.library.TrackerTreeNode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.CollatorComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ProjectComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestLibrarySupport {

    /**
     * Tracker types for which supportsTestManagement returns true.
     */
    public static final List<TrackerTypeDto> TRACKER_TYPES_WITH_TEST_SUPPORT = Arrays.asList(
            TrackerTypeDto.REQUIREMENT,
            TrackerTypeDto.USERSTORY,
            TrackerTypeDto.EPIC);

    public enum TestLibraryConfiguration {
        ENABLE, DISABLE
    }

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private BranchSupport branchSupport;

    /**
     * Candidate libraries are every test set or test case tracker in the projects that
     * projectManager.findAll(user, true) returns for the user.
     */
    public List<TrackerDto> findPossibleLibraries(UserDto user) {
        List<Integer> projects = projectManager.findAll(user, true);
        return trackerManager.findByProjectsAndTypes(user, projects, Arrays.asList(TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCASE));
    }

    /**
     * Keeps only the candidates that already appear as reference filters on the test set tracker's
     * test-cases reference column.
     */
    public List<TrackerDto> findConfiguredLibraries(UserDto user, TrackerDto testSetTracker) {
        if (testSetTracker == null) {
            throw new IllegalArgumentException("Client tracker must not be null");
        }

        List<TrackerDto> libraries = findPossibleLibraries(user);
        // Removes entries in place through the iterator, so this needs the list returned by
        // findByProjectsAndTypes to support removal.
        for (Iterator<TrackerDto> it = libraries.iterator(); it.hasNext();) {
            TrackerDto tracker = it.next();
            if (!isAccessibleFrom(user, testSetTracker, tracker)) {
                it.remove();
            }
        }
        return libraries;
    }

    /**
     * Applies the same library change to both the test set tracker and the test run tracker, so
     * their reference columns stay in step.
     */
    public void configureClientTrackers(
            UserDto user,
            TrackerDto testSetTracker,
            TrackerDto testRunTracker,
            List<TrackerDto> libraryTrackers,
            TestLibraryConfiguration configuration) throws AccessRightsException {

        if (testSetTracker == null || !TrackerTypeDto.TESTSET.equals(testSetTracker.getType()) ) {
           throw new IllegalArgumentException("Specified argument is not a Test Case tracker");
        }
        if (testRunTracker == null || !TrackerTypeDto.TESTRUN.equals(testRunTracker.getType())) {
            throw new IllegalArgumentException("Specified argument is not a Test Case tracker");
        }

        // Collections2.filter returns a live filtered view rather than a copy. Nulls and trackers
        // of any other type are dropped, so for example a test run tracker passed as a library is
        // ignored.
        Collection<TrackerDto> testManagementTrackers = Collections2.filter(libraryTrackers, new Predicate<TrackerDto>() {
            @Override
            public boolean apply(TrackerDto tracker) {
                if  (tracker != null &&
                        (TrackerTypeDto.TESTSET.equals(tracker.getType()) ||
                                TrackerTypeDto.TESTCASE.equals(tracker.getType()))) {
                    return true;
                }
                return false;
            }
        });

        // Each call reads and saves its own client tracker's layout. If the first call throws, the
        // second tracker is not changed.
        configureTracker(user, testSetTracker, testManagementTrackers, configuration);
        configureTracker(user, testRunTracker, testManagementTrackers, configuration);
    }


    /**
     * Returns one root node per project, with that project's trackers as children. As a side
     * effect, it stores the per-tracker statistics map in the request as "statsPerTracker".
     */
    public List<TrackerTreeNode> convertToTree(
            Collection<TrackerDto> trackers,
            Collection<TrackerDto> selectedTrackers,
            HttpServletRequest request) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<TrackerTreeNode> result = new ArrayList<TrackerTreeNode>();

        // The TreeMap with ProjectComparator sets the order of the project nodes. Entries are
        // created only when a tracker is added, so every project list has at least one tracker.
        Map<ProjectDto, List<TrackerDto>> map = new TreeMap<ProjectDto, List<TrackerDto>>(new ProjectComparator());
        Map<TrackerDto, List<BranchNode>> branchHierarchyPerTracker = new HashMap<TrackerDto, List<BranchNode>>();
        List<TrackerDto> trackersAndBranches = new ArrayList<TrackerDto>(trackers);
        for (TrackerDto tracker : trackers) {
            ProjectDto project = tracker.getProject();
            List<TrackerDto> trackersPerProject = map.get(project);
            if (trackersPerProject == null) {
                trackersPerProject = new ArrayList<TrackerDto>();
                map.put(project, trackersPerProject);
            }
            trackersPerProject.add(tracker);
            // Branch hierarchies are loaded only for projects where the user has the branch view
            // right. Trackers without branches get no entry, so their node later gets a null
            // hierarchy.
            if (branchSupport.hasBranchViewRight(user, project)) {
                List<BranchNode> branchHierarchy = branchSupport.getBranchHierarchy(user, tracker, null);
                if(CollectionUtils.isNotEmpty(branchHierarchy)) {
                    branchHierarchyPerTracker.put(tracker, BranchNode.flatten(branchHierarchy));

                    for (BranchNode branchNode : BranchNode.flatten(branchHierarchy)) {
                        trackersAndBranches.add(branchNode.getBranch());
                    }
                }
            }
        }

        // Item statistics for all trackers are fetched in one call, using their ids.
        List<TrackerStatsDto> stats = trackerManager.getTrackerItemStatsByTracker(user,
                PersistenceUtils.grabIds(trackers), false, false, false, false);

        // Maps.uniqueIndex throws if two statistics rows name the same tracker, so the lookup
        // assumes at most one row per tracker.
        Map<TrackerDto, TrackerStatsDto> statsPerTracker = Maps.uniqueIndex(stats, new Function<TrackerStatsDto, TrackerDto>() {
            @Override
            public TrackerDto apply(TrackerStatsDto stat) {
                return stat.getTracker();
            }
        });

        for (Map.Entry<ProjectDto, List<TrackerDto>> entry : map.entrySet()) {
            TrackerTreeNode project = new TrackerTreeNode(entry.getKey(), 0);
            List<TreeNode> children = new ArrayList<TreeNode>();

            List<TrackerDto> dtos = entry.getValue();
            // Sorts the tracker list stored in the map in place, by the request's collation,
            // before the child nodes are built.
            Collections.sort(dtos, new CollatorComparator(request));
            
            // Starts as true and is combined with AND over each child. A project node is therefore
            // selected only when every one of its trackers is in selectedTrackers.
            boolean allChildrenSelected = true;
            for (TrackerDto dto : dtos) {
                TrackerStatsDto trackerStats = statsPerTracker.get(dto);
                // Trackers that have no statistics row show an item count of 0.
                TrackerTreeNode node = new TrackerTreeNode(dto, trackerStats != null ? trackerStats.getAllItems() : 0);

                boolean selected = selectedTrackers.contains(dto);
                node.setSelected(selected);
                node.setBranchHierarchy(branchHierarchyPerTracker.get(dto));
                allChildrenSelected = allChildrenSelected && selected;

                children.add(node);
            }
            project.setChildren(children);
            project.setSelected(allChildrenSelected);

            result.add(project);
        }

        request.setAttribute("statsPerTracker", statsPerTracker);

        return result;
    }

    //check whether the test case library is referenced from the test set tracker or not
    private boolean isAccessibleFrom(UserDto user, TrackerDto testSet, TrackerDto testCaseLibrary) {
        // Checks every filter without stopping early. The result is true if any filter matches.
        boolean result = false;
        TrackerLayoutLabelDto field = getTestCasesReferenceField(getTrackerLayout(user, testSet));
        Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
        for (ReferenceFilterDto filter : referenceFilters) {
            // A filter matches when its type is a tracker item and its reference is a tracker
            // reference whose id equals the library tracker's id.
            boolean typeEquals = EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId());
            ReferenceDto<?> ref = filter.getReference();
            boolean referenceEquals =
                    EntityCache.TRACKER_TYPE.equals(ref.getTypeId()) && testCaseLibrary.getId().equals(ref.getId());
            if (typeEquals && referenceEquals) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The layout is resolved through the user's TrackerItemFieldHandler instance, using the
     * tracker id.
     */
    private BasicLayoutDto getTrackerLayout(UserDto user, TrackerDto tracker) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        return resolver.getBasicLayout(tracker.getId());
    }

    /**
     * Works on a clone of the reference column and a copy of its filter list, so the layout that
     * was read is not changed before the update call.
     */
    private void configureTracker(UserDto user, TrackerDto clientTracker, Collection<TrackerDto> libraryTrackers,
            TestLibraryConfiguration configuration) throws AccessRightsException {

        BasicLayoutDto layout = getTrackerLayout(user, clientTracker);
        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
        TrackerLayoutLabelDto testCasesReferenceField = getTestCasesReferenceField(layout).clone();

        Collection<ReferenceFilterDto> modifiedFilters =
                new ArrayList<ReferenceFilterDto>(testCasesReferenceField.getReferenceFilters());

        // Each library's filter is always removed first, because removal depends on
        // ReferenceFilterDto equality. ENABLE then adds it back exactly once, so repeating ENABLE
        // makes no duplicates, while DISABLE only removes it.
        for (TrackerDto libraryTracker : libraryTrackers) {
            ReferenceFilterDto ref = new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE,
                    ReferenceDto.of(libraryTracker), null);
            //remove it anyway
            modifiedFilters.remove(ref);
            if (configuration.equals(TestLibraryConfiguration.ENABLE)) {
                modifiedFilters.add(ref);
            }
        }
        testCasesReferenceField.setReferenceFilters(modifiedFilters);

        // Saves the full field list, in which the test-cases table field now carries the edited
        // reference column.
        trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(clientTracker, updatedFields(fields, testCasesReferenceField)));
    }

    /**
     * The reference column is the sub-field at table position row 0, column 0.
     */
    private TrackerLayoutLabelDto getTestCasesReferenceField(TrackerLayoutDto layout) {
        return layout.getField(TrackerLayoutLabelDto.getTableColumnId(0, 0));
    }

    /**
     * Puts the edited reference column into slot 0 of a copy of the test-cases table field. It
     * returns the field list with the old table field removed and the copy appended at the end.
     */
    private List<TrackerLayoutLabelDto> updatedFields(Collection<TrackerLayoutLabelDto> fields,
            TrackerLayoutLabelDto testCasesReferenceField) {
        TrackerLayoutLabelDto testCasesField = getTestCasesField(fields);
        List<TrackerLayoutLabelDto> columns = testCasesField.getTableColumns();
        // With no columns yet, a new list holding only the reference column is created. Otherwise
        // the existing list is copied and its first element is replaced.
        if (columns == null) {
            columns = new ArrayList<TrackerLayoutLabelDto>();
            columns.add(0, testCasesReferenceField);
        } else {
            columns = new ArrayList<TrackerLayoutLabelDto>(columns);
            columns.set(0, testCasesReferenceField);
        }
        testCasesField.setTableColumns(columns);
        // Removing before adding moves the table field to the end of the list and avoids a
        // duplicate entry, to the extent that the copy equals the original.
        List<TrackerLayoutLabelDto> updatedFields = new ArrayList<TrackerLayoutLabelDto>(fields);
        updatedFields.remove(testCasesField);
        updatedFields.add(testCasesField);
        return updatedFields;
    }
    
    /**
     * Returns a copy of the first field that matches TEST_CASE_TABLE_FINDER. If no field matches,
     * it.next() throws NoSuchElementException.
     */
    public TrackerLayoutLabelDto getTestCasesField(Collection<TrackerLayoutLabelDto> fields) {
        Iterator<TrackerLayoutLabelDto> it = Iterables.filter(fields, TestSet.TEST_CASE_TABLE_FINDER).iterator();
        return new TrackerLayoutLabelDto(it.next());
    }
    
    /**
     * A null tracker yields false. Otherwise the result depends on whether its type is
     * requirement, user story or epic.
     */
    public static boolean supportsTestManagement(TrackerDto tracker) {
        return tracker == null ? false : TRACKER_TYPES_WITH_TEST_SUPPORT.contains(tracker.getType());
    }
}

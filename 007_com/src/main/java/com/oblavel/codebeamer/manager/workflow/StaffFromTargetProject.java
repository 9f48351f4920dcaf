/*
 * After an item is saved, rebuilds its access permissions from project roles. For each role id, it
 * keeps the users who hold that role in the selected projects and who also hold the same role id
 * in the item's own project. The roles can be limited by the given roles. The pairs are collected
 * in a sorted map and passed to artifactDao.setAccessPermissions. An empty list is passed when
 * nothing matches. isApplicable limits the action to tracker types other than pull requests,
 * worklogs and test runs.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applying user staff (access permissions) to the tracker items which is based on the member roles taken from the selected projects.
 *
 */
@Component("staffFromTargetProject")
@WorkflowAction(value = "staffFromTargetProject", iconUrl = "/images/Members.gif", helpUrl = "https://help.example/wiki/825010")
public class StaffFromTargetProject {

    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private ArtifactDao artifactDao;

    /**
     * Disable for non-tracker types, Pull Requests, Worklogs and Test Runs
     */
    @ActionPredicate
    public boolean isApplicable(TrackerTypeDto type) {

        // Each of the three excluded types is checked by equality after the general tracker-type
        // test.
        return TrackerTypeDto.isTrackerType(type)
                && !TrackerTypeDto.PULL.equals(type)
                && !TrackerTypeDto.WORKLOG.equals(type)
                && !TrackerTypeDto.TESTRUN.equals(type);
    }

    /**
     * Applying user staffs (access permissions) to the given tracker items with the members of the given roles from the given projects.
     *
     * @param item as a TrackerItemDto
     * @param projects as a Collections of ProjectDto
     * @param roles as a Collections of RoleDto
     */
    @ActionCall(WorkflowPhase.After)
    public void assignItemStaff(TrackerItemDto item, @ActionParam(value = "projects", required = true) Collection<ProjectDto> projects, @ActionParam(value = "roles", required = false) Collection<RoleDto> roles) {

        // Needs a saved item (non-null id) with a tracker and project; otherwise no permissions
        // are written at all.
        if (item != null && item.getId() != null && item.getTracker() != null && item.getProject() != null) {

            // Role id to sorted user ids. The TreeMap and TreeSet order the result by role, then
            // user, and collapse a user found in several source projects into one entry.
            Map<Integer, Set<Integer>> roleStaff = new TreeMap<Integer, Set<Integer>>();

            if (projects != null && projects.size() > 0) {

                // Users per role in the item's own project, used below to keep only users who
                // already hold the role there.
                Map<Integer, Set<Integer>> projMembers = projectDao.getUsersPerRole(item.getProject().getId(), null);
                if (projMembers != null && projMembers.size() > 0) {

                    // Both a null and an empty roles collection are passed as null. Only the
                    // per-role member sets of the result are read; its outer keys are ignored.
                    Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projectRoleMembers = projectDao.getProjectRoleMembers(projects, roles != null && !roles.isEmpty() ? roles : null, new ReferenceDto<>(EntityCache.USER_TYPE, null));
                    if (projectRoleMembers != null && projectRoleMembers.size() > 0) {


                        for (Map<Integer, Set<ReferenceDto<?>>> roleMembers : projectRoleMembers.values()) {

                            if (roleMembers != null && roleMembers.size() > 0) {

                                for (Map.Entry<Integer, Set<ReferenceDto<?>>> check : roleMembers.entrySet()) {

                                    Integer roleId = check.getKey();
                                    Set<ReferenceDto<?>> members = check.getValue();

                                    // Roles are matched by id between the source projects and the
                                    // item's project.
                                    Set<Integer> users = projMembers.get(roleId);

                                    if (members != null && members.size() > 0 && users != null && users.size() > 0) {

                                        for (ReferenceDto<?> member : members) {
                                            // Example: user 7 in role 3 of a source project and in
                                            // role 3 of the item's project yields (3, 7). If user
                                            // 7 held only role 4 in the item's project, it would
                                            // be skipped.
                                            if (member != null && EntityCache.USER_TYPE.equals(member.getTypeId()) && users.contains(member.getId())) {

                                                Set<Integer> staff = roleStaff.get(roleId);
                                                if (staff == null) {
                                                    // Creates the user set on the first match for a
                                                    // role.
                                                    roleStaff.put(roleId, staff = new TreeSet<Integer>());
                                                }
                                                staff.add(member.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Stays the shared empty list when no pair matched, and is still passed on below.
            List<AccessPermissionDto> staff = Collections.emptyList();

            if (roleStaff.size() > 0) {
                staff = new ArrayList<AccessPermissionDto>();
                for(Map.Entry<Integer, Set<Integer>> role : roleStaff.entrySet()) {
                    for(Integer userId : role.getValue()) {
                        // One permission per (role, user) pair, in the sorted order of roleStaff.
                        staff.add(new AccessPermissionDto(role.getKey(), userId, 0));
                    }
                }
            }

            // Written under the tracker id and item id, which the guard above ensured are present.
            artifactDao.setAccessPermissions(item.getTracker().getId(), item.getId(), staff);
        }
    }

}

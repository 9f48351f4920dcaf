package com.oblavel.codebeamer.controller.project;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Support class for browsing projects
 */
@Component
public class BrowseProjectsSupport {

    private static final String MEMBERS = "members";

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private ProjectManager projectManager;

    /**
     * Pending project applications
     *
     * @param user
     *          the current user
     *
     * @return map {projectId: true/false} for projects having pending application or not
     */
    public Map<Integer, Boolean> findProjectsWithPendingApprovals(UserDto user) {
        // This returns an immutable empty map when there are no pending applications, so callers
        // must not add to the result.
        Map<Integer, Boolean> result = Collections.emptyMap();

        // The inner maps of pending applications are used only to test emptiness.
        Map<Integer, Map<Integer, Integer>> requests = projectDao.getPendingProjectApplications(user);
        if (requests != null && requests.size() > 0) {
            result = new HashMap<Integer, Boolean>(requests.size());
            for (Map.Entry<Integer, Map<Integer, Integer>> project : requests.entrySet()) {
                // A project whose inner map is null or empty is still listed, mapped to false.
                result.put(project.getKey(), project.getValue() != null && project.getValue().size() > 0);
            }
        }

        return result;
    }

    /**
     * Get project members and roles for the browse page
     *
     * @param user
     *              the current user
     * @param projects
     *              list of projects
     * @param isAlreadyMember
     *              out parameter, the map to be filled with {projectId: true} items for already member projects
     * @param isProjectAdmin
     *              out parameter, the map to be filled with {projectId: true} items for administrated projects
     * @return list of {"project": projectDto, "members": userSet} maps
     */
    public List<Map<String, Object>> findProjectMembers(UserDto user, Collection<ProjectDto> projects, Map<Integer, Boolean> isAlreadyMember, Map<Integer, Boolean> isProjectAdmin) {
        // This returns an immutable empty list when projects is null or empty, and in that case
        // the out maps are left untouched.
        List<Map<String, Object>> result = Collections.emptyList();

        if (projects != null && projects.size() > 0) {
            // Members of all projects are loaded in one call and then split up by project id.
            Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = projectManager.findMembersAndRoles(projects, null, null, false);
            result = new ArrayList<>(projects.size());

            for (ProjectDto project : projects) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("project", project);

                Map<UserDto, Set<RoleDto>> members = projectMembers.get(project.getId());
                if (members != null && members.size() > 0) {
                    // Membership and admin flags are recorded only for a user with an id, and the
                    // user is looked up by UserDto equality in the member map.
                    if (user != null && user.getId() != null) {
                        Set<RoleDto> userRoles = members.get(user);
                        if (userRoles != null) {
                            isAlreadyMember.put(project.getId(), Boolean.TRUE);
                            for (RoleDto role : userRoles) {
                                // Admin status is detected by the exact role name "Project Admin".
                                if ("Project Admin".equals(role.getName())) {
                                    isProjectAdmin.put(project.getId(), Boolean.TRUE);
                                    break;
                                }
                            }
                        }
                    }

                    // Only the member users are exposed in the result; their roles are dropped.
                    info.put(MEMBERS, members.keySet());
                } else {
                    info.put(MEMBERS, Collections.emptySet());
                }
                result.add(info);
            }
        }

        return result;
    }

    /**
     * Map projects where the user is member
     */
    public Map<Integer, Membership> findProjectsWhereUserIsMember(UserDto user) {
        // A null user gives an immutable empty map.
        if (user != null) {
            return projectDao.findProjectsWhereUserHasRole(user.getId(), null, true);
        }
        return Collections.emptyMap();
    }

}

/*
 * Holds the result of one user-selector lookup: members by role, groups with member names, users
 * with role names, and role-filter options. The constructor swaps null arguments for empty
 * collections, so every getter returns non-null. The two setters add one role or group at the
 * front of the insertion order. getMemberRoles turns the users map into a list of small maps, one
 * per user; MemberComparator sorts those maps by the user stored under the same "user" key.
 */
package com.oblavel.codebeamer.servlet.bugs.selectusers;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.UserComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts.util.LabelValueBean;

public class UserSelectorResults {

    /**
     * Compares member entries by their "user" value.
     */
    public static class MemberComparator implements Comparator<Map<String, Object>> {
        /**
         * Does the actual ordering of users by the property and direction given to the
         * constructor.
         */
        private UserComparator delegate;

        public MemberComparator(final String property, final boolean descending) {
            delegate = new UserComparator(property, descending);
        }

        @Override
        public int compare(final Map<String, Object> o1, final Map<String, Object> o2) {
            // Needs the key "user" that getMemberRoles writes into each entry; a map without it
            // hands null to the delegate.
            final UserDto u1 = (UserDto) o1.get("user");
            final UserDto u2 = (UserDto) o2.get("user");

            return delegate.compare(u1, u2);
        }
    }

    private Map<RoleDto, Map<UserDto, Set<ProjectDto>>> roleMembers;
    private Map<UserGroup, Set<String>> memberGroups;
    private Map<UserDto, Set<String>> members;
    private List<LabelValueBean> roleFilter;

    public UserSelectorResults(
            final Map<RoleDto, Map<UserDto, Set<ProjectDto>>> roleMembers,
            final Map<UserGroup, Set<String>> memberGroups,
            final Map<UserDto, Set<String>> members,
            final List<LabelValueBean> roleFilter) {
        // Null becomes an immutable empty collection, so later writes must replace the field
        // rather than change it in place.
        this.roleMembers = roleMembers!=null?roleMembers:Collections.EMPTY_MAP;
        this.memberGroups = memberGroups!=null?memberGroups:Collections.EMPTY_MAP;
        this.members = members!=null?members:Collections.EMPTY_MAP;
        this.roleFilter = roleFilter!=null?roleFilter:Collections.EMPTY_LIST;
    }

    /**
     * @return
     * the available options.
     */
    public List<LabelValueBean> getRoleFilter() {
        return roleFilter;
    }

    /**
     * @return the available roles.
     */
    public Set<RoleDto> getRoles() {
        // A live view of the map's keys, so roles added later by setRoleMembers show up in a view
        // fetched earlier only if the map was not replaced in the meantime.
        return roleMembers.keySet();
    }

    /**
     * @return the roles with their members.
     */
    public Map<RoleDto, Map<UserDto, Set<ProjectDto>>> getRoleMembers() {
        return roleMembers;
    }

    /**
     * Set the members with the given role.
     */
    public void setRoleMembers(final RoleDto role, final Map<UserDto, Set<ProjectDto>> members) {
        // A null role or one already present leaves the map unchanged, so the first members given
        // for a role are kept.
        if (role==null || (roleMembers!=null && roleMembers.containsKey(role))) {
            return;
        }
        // A new LinkedHashMap puts the new role first: with roles A and B held, adding C gives C,
        // A, B. This also replaces an immutable empty map from the constructor.
        final Map<RoleDto, Map<UserDto, Set<ProjectDto>>> newRoleMembers = new LinkedHashMap<>((roleMembers!=null?roleMembers.size():0)+1);
        newRoleMembers.put(role, members);
        // The size check keeps clear() off an empty map, which may be the immutable one. The old
        // map, possibly the caller's own, is emptied after copying.
        if (roleMembers!=null && roleMembers.size()>0) {
            newRoleMembers.putAll(roleMembers);
            roleMembers.clear();
        }
        roleMembers = newRoleMembers;
    }

    /**
     * @return the available user groups
     */
    public Set<UserGroup> getGroups() {
        return memberGroups.keySet();
    }

    /**
     * @return the user groups with their members.
     */
    public Map<UserGroup, Set<String>> getMemberGroups() {
        return memberGroups;
    }

    /**
     * Set the members of the given group.
     */
    public void setGroupMembers(final UserGroup group, final Set<String> members) {
        // Same rule as for roles: a null or already-known group is ignored.
        if (group==null || (memberGroups!=null && memberGroups.containsKey(group))) {
            return;
        }
        // Puts the new group first and the existing groups after it, in their old order.
        final Map<UserGroup, Set<String>> newGroupMembers = new LinkedHashMap<>((memberGroups!=null?memberGroups.size():0)+1);
        newGroupMembers.put(group, members);
        if (memberGroups!=null && memberGroups.size()>0) {
            newGroupMembers.putAll(memberGroups);
            memberGroups.clear();
        }
        memberGroups = newGroupMembers;
    }

    /**
     * @return the available users.
     */
    public Set<UserDto> getUsers() {
        return members.keySet();
    }

    /**
     * @return the available users with their roles.
     */
    public Map<UserDto, Set<String>> getMembers() {
        return members;
    }

    public List<Map<String, Object>> getMemberRoles() {
        // Builds one map per user, in the iteration order of members, with the keys "user" and
        // "roles".
        final List<Map<String, Object>> membersAndRoles = new ArrayList<>(members.size());
        for (final Map.Entry<UserDto, Set<String>> member : members.entrySet()) {
            final Map<String, Object> memberRoles = new HashMap<>(4);
            memberRoles.put("user", member.getKey());
            memberRoles.put("roles", member.getValue());
            membersAndRoles.add(memberRoles);
        }
        return membersAndRoles;
    }

}

/*
 * Backs the page for choosing users to add to a project and the roles they receive. reset records
 * the current project and whether the logged-in user has project_admin permission on it. The
 * getters compute their option lists from that state: candidate users narrowed by groupFilter and
 * userFilter, group choices with counts, current members, and assignable roles. Current members
 * are always taken out of the candidate and count lists. validate lets BACK skip validation and
 * turns FILTER_GO into a marker error so the input page redisplays with the new filter.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.validator.ValidatorForm;

public class NewProjectUserForm extends ValidatorForm {
    private static final Logger logger = Logger.getLogger(NewProjectUserForm.class);

    /**
     * This is set by reset and is null when the request has no current project. The getters read
     * it, so they depend on reset having run for the request.
     */
    private ProjectDto project;
    private String[] role_id = null;
    private String[] users = null;
    private String userFilter = "";
    private String groupFilter = "";
    /**
     * This is true only when a project exists and the user holds project_admin on it. It decides
     * whether the "Project Admin" role is offered.
     */
    boolean isAdmin = false;

    public List<LabelValueBean> getAvailableNonProjectUsers() {
        Collection projectUsers = getKnownProjectUsers();

        Collection<UserDto> userBase = null;
        // With an empty groupFilter all activated users are listed. "user" removes customers from
        // that list, and "customer" keeps only customers. Any other value must be a numeric group
        // id, or new Integer throws a NumberFormatException.
        if(StringUtils.isEmpty(groupFilter)) {
            userBase = Acl.getActivatedUsers();
        } else if("user".equals(groupFilter)) {
            userBase = Acl.getActivatedUsers();
            userBase.removeAll(getActiveCustomers());
        } else if ("customer".equals(groupFilter)) {
            userBase = getActiveCustomers();
        } else {
            // The RoleDto only carries the parsed id passed to getGroupMembers.
            RoleDto filterRole = new RoleDto();
            filterRole.setId(new Integer(groupFilter));
            userBase = new ArrayList<UserDto>(UserManager.getInstance().getGroupMembers(null, filterRole.getId()));
        }

        //remove already known users
        userBase.removeAll(projectUsers);

        List<LabelValueBean> availableNonProjectUsers = new ArrayList<LabelValueBean>(userBase.size());
        for (UserDto user : userBase) {
            Integer uid = user.getId();
            // Only users that pass filter(UserDto) are listed. Each label reads "name -
            // last,first" and the value is the id string.
            if(filter(user)) {
                String nm = user.getName();
                String fu_nm = user.getLastName() + "," + user.getFirstName();
                availableNonProjectUsers.add(new LabelValueBean(nm + " - " + fu_nm, uid.toString()));
            }
        }

        return availableNonProjectUsers;
    }

    /**
     * Each option label carries the number of selectable users behind it. For example, 10
     * remaining active users of whom 3 are customers give "All (10)", "Users (7)" and "Customers
     * (3)".
     */
    public List<LabelValueBean> getGroups() {
        Collection<UserGroup> roles = UserManager.getInstance().getUserGroups();
        Collection<UserDto> knownUsers = getKnownProjectUsers();
        List groupOptions = new ArrayList();

        //allow view of all users by default
        Collection activeUsers = filter(Acl.getActivatedUsers());
        // Both lists are filtered by filter(UserDto) before project members are removed, so these
        // counts follow the same rules as getAvailableNonProjectUsers for those choices.
        Collection activeCustomers = filter(getActiveCustomers());
        //ignore known users
        activeUsers.removeAll(knownUsers);
        activeCustomers.removeAll(knownUsers);

        groupOptions.add(new LabelValueBean("All (" + activeUsers.size() + ")", ""));
        groupOptions.add(new LabelValueBean("Users (" + (activeUsers.size() - activeCustomers.size()) + ")", "user"));
        groupOptions.add(new LabelValueBean("Customers (" + activeCustomers.size() + ")", "customer"));

        for (UserGroup grp : roles) {
            // For an individual group only current project members are subtracted; filter(UserDto)
            // is not applied to this count.
            Collection groupUsers = new ArrayList<UserDto>(UserManager.getInstance().getGroupMembers(null, grp.getId()));
            groupUsers.removeAll(knownUsers);
            String label = grp.getShortDescription() + " (" + groupUsers.size() + ")";
            String value = grp.getId().toString();
            groupOptions.add(new LabelValueBean(label, value));
        }

        return groupOptions;
    }

    /**
     * Removes the candidates that do not pass the user filter
     */
    private Collection<UserDto> filter(Collection<UserDto> candidates) {
        // Removes entries in place and returns the same collection. A null or empty input is
        // returned unchanged.
        if(candidates != null && !candidates.isEmpty()) {
            Iterator<UserDto> it = candidates.iterator();
            while(it.hasNext()) {
                UserDto user = it.next();
                if(!filter(user)) {
                    it.remove();
                }
            }
        }
        return candidates;
    }

    private boolean filter(UserDto user) {
        // A user qualifies only if activated and with an id above 0. A customer that
        // ProjectDaoImpl finds with a role in some project is excluded. Everyone else must match
        // userFilter.
        if(user.isActivated() && user.getId().intValue() > 0) {
            if( user.kindOf(UserType.CUSTOMER) &&
                !ProjectDaoImpl.getInstance().findProjectsWhereUserHasRole(user.getId(), null, false).isEmpty()) {
                    return false;
            }
            return user.matches(userFilter);
        }
        return false;
    }

    /**
     * Returns the activated customer users
     */
    private Collection<UserDto> getActiveCustomers() {
        // Removes every non-customer from the collection Acl returned and hands back that
        // collection.
        Collection<UserDto> customers = Acl.getActivatedUsers();
        for (Iterator<UserDto> it = customers.iterator(); it.hasNext();) {
            if (!it.next().kindOf(UserType.CUSTOMER)) {
                it.remove();
            }
        }
        return customers;
    }

    /**
     * Returns the users of the current project's roles
     */
    private Collection<UserDto> getKnownProjectUsers() {
        //collect existing users in this project
        Collection<UserDto> projectUsers = new LinkedHashSet<UserDto>();
        // The LinkedHashSet drops users who hold several roles and keeps them in role order. The
        // set stays empty when there is no project.
        if (project != null) {
            for (ProjectRole role : ProjectManager.getInstance().getProjectRoles(null, project.getId())) {
                projectUsers.addAll(role.getUsers());
            }
        }
        return projectUsers;
    }

    public List<LabelValueBean> getProjectUsers() {
        Collection<UserDto> projectUsers = getKnownProjectUsers();
        List<LabelValueBean> usr = new ArrayList<LabelValueBean>();
        for (UserDto user : projectUsers) {
            Integer uid = user.getId();

            // Ids of 0 or below are left out, matching the rule in filter(UserDto).
            if (uid.intValue() > 0) {
                String nm = user.getName();
                String fu_nm = user.getLastName() + "," + user.getFirstName();
                usr.add(new LabelValueBean(nm + " - " + fu_nm, uid.toString()));
            }
        }

        return usr;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        // The cast requires the request to be a ProjectRequestWrapper.
        project = ((ProjectRequestWrapper) request).getCurrentProject();
        UserDto user = (UserDto) request.getUserPrincipal();
        isAdmin = project != null && EntityCache.getInstance(user).hasPermission(project, ProjectPermission.project_admin);
    }

    /**
     * Returns a GroupDto carrying only the project's group id, or one with no id set after logging
     * a warning when no project is known.
     */
    private GroupDto getProjectGroup() {
        GroupDto group = new GroupDto();
        if (project != null) {
            group.setId(project.getGroupId());
        } else {
            logger.warn("No project is availabel");
        }

        return group;
    }

    public List<RoleDto> getAvailableRoles() {
        // Non-admins lose the role named "Project Admin". The loop stops after the first match, so
        // only one such role is removed. With no project the list is empty.
        List<RoleDto> roles = new ArrayList<RoleDto>(project != null ? ProjectManager.getInstance().getDefinedRoles(project.getId()) : new ArrayList<RoleDto>());
        if(!isAdmin) {
            for(Iterator<RoleDto> it = roles.iterator(); it.hasNext();) {
                if("Project Admin".equals(it.next().getName())) {
                    it.remove();
                    break;
                }
            }
        }
        return roles;
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
        /*
         * BACK skips validation; FILTER_GO returns a marker error so that
         * the input page is shown again with the filter applied.
         */

        for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
            String param = (String) e.nextElement();

            // Parameter names are checked in enumeration order and the first BACK or FILTER_GO
            // prefix wins. Prefix matching means names such as BACK.x also count.
            if (param.startsWith("BACK")) {
                return null;
            } else if (param.startsWith("FILTER_GO")) {
                ActionErrors errors = new ActionErrors();
                errors.add("filter", new ActionMessage("filter"));

                return errors;
            }
        }

        return super.validate(mapping, req);
    }

    /**
     * The role and user arrays are copied both on set and on get, so callers cannot change the
     * stored arrays.
     */
    public String[] getRole_id() {
        return (role_id == null) ? null : role_id.clone();
    }

    public void setRole_id(String[] v) {
        role_id = (v == null) ? null : v.clone();
    }

    public String[] getUsers() {
        return (users == null) ? null : users.clone();
    }

    public void setUsers(String[] v) {
        users = (v == null) ? null : v.clone();
    }

    public String getUserFilter() {
        return userFilter;
    }

    public void setUserFilter(String f) {
        // Trimmed so leading or trailing spaces do not change which users match.
        this.userFilter = f.trim();
    }

    public String getGroupFilter() {
        return groupFilter;
    }

    public void setGroupFilter(String groupFilter) {
        this.groupFilter = groupFilter;
    }

    /**
     * The submitted value is ignored, and getExistingUsers always returns the empty string.
     */
    public void setExistingUsers(String u) {
    }

    public String getExistingUsers() {
        return "";
    }

    /**
     * This reads the project captured in reset and needs it to be non-null. The setter below
     * ignores its argument.
     */
    public Integer getProj_id() {
        return project.getId();
    }

    public void setProj_id(Integer proj_id) {
    }
}

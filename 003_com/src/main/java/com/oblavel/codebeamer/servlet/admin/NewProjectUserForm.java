/*
 * Form behind the page for adding users to a project. reset records the current project from the
 * request and whether the principal has project_admin permission in the project's group. The list
 * getters then query Acl on every call. getAvailableNonProjectUsers and getGroups both remove
 * existing project members and apply the per-user filter. getAvailableRoles hides the role named
 * "Project Admin" from non-admins. validate stops at the BACK and FILTER_GO buttons, and the
 * selected ids are cloned on the way in and out.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.validator.ValidatorForm;

/**
 * New Project User form
 */
public class NewProjectUserForm extends ValidatorForm
{

    private static final Logger logger = Logger.getLogger( NewProjectUserForm.class );

	/**
	 * Set only in reset. While it is null, getProjectGroup returns a group with no id and logs a
	 * warning.
	 */
	private ProjectDto project;
	private String[]	role_id 	= null;
	private String[]	users 		= null;
	private String		userFilter  = "";
    private String groupFilter = ""; // Group ID or user|customer for account group users
	/**
	 * Computed in reset and read by getAvailableRoles.
	 */
	boolean isAdmin = false;


	/**
	 * groupFilter picks the starting set: empty means all activated users, "user" means activated
	 * users minus active customers, "customer" means active customers, and any other value is
	 * taken as a numeric account-group role id.
	 */
	public List<LabelValueBean> getAvailableNonProjectUsers()
	{
		Collection<UserDto> projectUsers = getKnownProjectUsers();

		Collection<UserDto> userBase = null;
		if (StringUtils.isEmpty(groupFilter)) {
			userBase = Acl.getActivatedUsers();
		} else if ("user".equals(groupFilter)) {
			userBase = Acl.getActivatedUsers();
			userBase.removeAll(Acl.getActiveCustomers());
		} else if ("customer".equals(groupFilter)) {
			userBase = Acl.getActiveCustomers();
		} else {
			RoleDto filterRole = new RoleDto();
			// A non-numeric filter value throws NumberFormatException here.
			filterRole.setId( new Integer(groupFilter));
			userBase = Acl.getUsersWithRole(GroupDto.ACCOUNT_GROUP, filterRole);
		}

        // Removes current project members, relying on UserDto equality, before filter(UserDto)
        // narrows the rest further.
        userBase.removeAll( projectUsers );
		List<LabelValueBean> availableNonProjectUsers = new ArrayList<LabelValueBean>( userBase.size() );

		for ( UserDto user : userBase )
		{
			Integer uid = user.getId();
			if (filter(user))
			{
				String nm = user.getName();
				// Labels read "name - Last,First", and the value is the user id as a string.
				String fu_nm	= user.getLastName() + "," + user.getFirstName();
				availableNonProjectUsers.add( new LabelValueBean (nm + " - " + fu_nm, uid.toString()));
			}
		}

        return availableNonProjectUsers;
	}

	/**
	 * Builds the group filter options, each label showing how many non-member users it would list.
	 * The values match the cases handled in getAvailableNonProjectUsers.
	 */
	public List<LabelValueBean> getGroups() {
		Collection<RoleDto> roles = Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP);
		Collection<UserDto> knownUsers = getKnownProjectUsers();
		List<LabelValueBean> groupOptions = new ArrayList<LabelValueBean>();

		Collection<UserDto> activeUsers = filter(Acl.getActivatedUsers());
		Collection<UserDto> activeCustomers = filter(Acl.getActiveCustomers());
		activeUsers.removeAll(knownUsers);
		activeCustomers.removeAll(knownUsers);

		groupOptions.add(new LabelValueBean("All (" + activeUsers.size() + ")", ""));
		// The Users count is All minus Customers; for example, 10 remaining active users of whom 3
		// are customers gives "Users (7)".
		groupOptions.add(new LabelValueBean("Users (" + (activeUsers.size() - activeCustomers.size()) + ")", "user"));
		groupOptions.add(new LabelValueBean("Customers (" + activeCustomers.size() + ")", "customer"));
		for (RoleDto grp : roles) {
			// Unlike the first three options, these per-role counts are not narrowed by
			// filter(UserDto); only project members are removed.
			Collection<UserDto> groupUsers = Acl.getUsersWithRole(null, grp);
			groupUsers.removeAll(knownUsers);
			String label = grp.getDescription() + " (" + groupUsers.size() + ")";
			String value = grp.getId().toString();
			groupOptions.add( new LabelValueBean (label, value));
		}
		return groupOptions;
	}

	/**
	 * Removes the rejected users from the given collection in place and returns that same
	 * collection. A null or empty input is returned unchanged.
	 */
	private Collection<UserDto> filter(Collection<UserDto> candidates) {
		if (candidates != null && !candidates.isEmpty()) {
			Iterator<UserDto> it = candidates.iterator();
			while (it.hasNext()) {
				UserDto user = it.next();
				if (!filter(user)) {
					it.remove();
				}
			}
		}
		return candidates;
	}

	private boolean filter(UserDto user) {
		// A user is kept only if activated and with a positive id, then only if not excluded as a
		// customer, and then only if matches(userFilter) holds.
		if (user.isActivated() && user.getId().intValue() > 0) {
			// Customer accounts for which Acl.getUserGroups(user, 2) returns anything are dropped.
			if (user.kindOf(UserType.CUSTOMER) && !Acl.getUserGroups(user, 2).isEmpty()) {
				return false;
			}

			return user.matches(userFilter);
		}

		return false;
	}

	private Collection<UserDto> getKnownProjectUsers(){
		Collection<UserDto> projectUsers = Acl.getGroupUsers(getProjectGroup());
		return projectUsers;
	}


	public List<LabelValueBean> getProjectUsers()
	{
		Collection<UserDto> projectUsers = getKnownProjectUsers();
		List<LabelValueBean> usr = new ArrayList<LabelValueBean>();
		for (UserDto user : projectUsers)
		{
			Integer uid = user.getId();
			// Ids of zero or below are left out of the member list, matching the positive-id rule
			// in filter(UserDto).
			if (uid.intValue() > 0)
			{
				String nm = user.getName();
				String fu_nm	= user.getLastName() + "," + user.getFirstName();
				usr.add( new LabelValueBean(nm + " - " + fu_nm, uid.toString()) );
			}
		}
		return usr;
	}


    public void reset( ActionMapping mapping, HttpServletRequest request )
    {
        super.reset(mapping, request);
        // The request must be a ProjectRequestWrapper. The project must be set before
        // getProjectGroup is used for the permission check below.
        project = ((ProjectRequestWrapper) request).getCurrentProject();
        GroupDto group = getProjectGroup();
		UserDto user = (UserDto) request.getUserPrincipal();
		isAdmin = Acl.hasUserPermission(user, "project_admin", group);

    }

    /**
     * Builds a fresh GroupDto holding only the project's group id, on each call.
     */
    private GroupDto getProjectGroup() {
        GroupDto group = new GroupDto();
        if (project != null) {
            group.setId( project.getGroupId() );
        } else {
            logger.warn( "No project is availabel" );
        }
        return group;
    }

	public List<RoleDto> getAvailableRoles()
	{
		List<RoleDto> roles = new ArrayList<RoleDto>( Acl.getGroupRoles( getProjectGroup() ) );

		// Non-admins lose the first role whose name is exactly "Project Admin"; the loop stops
		// after that one removal.
		if (!isAdmin) {
			for (Iterator<RoleDto> it = roles.iterator(); it.hasNext();) {
				if ("Project Admin".equals(it.next().getName())) {
					it.remove();
					break;
				}
			}
		}

		return roles;
	}


	public ActionErrors validate( ActionMapping mapping,
			HttpServletRequest req )
	{
		// Parameters are checked in the order the request gives them. The first BACK or FILTER_GO
		// found decides the result, before field validation runs.
		Enumeration e = req.getParameterNames();
		while ( e.hasMoreElements() )
		{
			String param = (String) e.nextElement();
			if ( param.startsWith( "BACK" ) )
			{
				// A null result means no errors, so a BACK submit goes on to the action without
				// field validation.
				return null;
			}

			if (param.startsWith("FILTER_GO")) {
				// A non-empty error set makes Struts return to the input page, so a filter submit
				// redisplays the lists with the new filters instead of adding anyone.
				ActionErrors errors = new ActionErrors();
				errors.add("filter", new ActionMessage("filter"));
				return errors;
			}

		}

        return super.validate( mapping, req);
	}

	/**
	 * Returns the role_id.
	 * @return String[]
	 */
	public String[] getRole_id()
	{
		// Returns a copy, so callers cannot change the stored selection.
		return role_id == null ? null : (String[]) role_id.clone();
	}

	/**
	 * Returns the users.
	 * @return String[]
	 */
	public String[] getUsers()
	{
		return users == null ? null : (String[]) users.clone();
	}

	/**
	 * Sets the role_id.
	 * @param v The role_id to set
	 */
	public void setRole_id( String[] v )
	{
		// Stores a copy of the submitted array; null stays null.
		role_id = v == null ? null : (String[]) v.clone();
	}

	/**
	 * Sets the users.
	 * @param v The users to set
	 */
	public void setUsers( String[] v )
	{
		users = v == null ? null : (String[]) v.clone();
	}

	/**
	 * Sets the existing users.
	 * The value is ignored.
	 * @param u the list of users that currently exist
	 */
	public void setExistingUsers(String u) {}

	/**
	 * Gets the existing users.
	 * @return always an empty string
	 */
	public String getExistingUsers() {
		return "";
	}

    public String getUserFilter()
    {
        return this.userFilter;
    }

	public void setUserFilter( String f)
    {
        // The value must not be null, since trim is called on it directly.
        this.userFilter = f.trim();
    }


    public Integer getProj_id() {
		// Requires reset to have set the project; with no project this throws
		// NullPointerException.
		return project.getId();
	}

	/**
	 * The project always comes from the request in reset, so a submitted id is ignored.
	 */
	public void setProj_id(Integer proj_id) {}

    public String getGroupFilter() {
        return groupFilter;
    }

    public void setGroupFilter(String groupFilter) {
        this.groupFilter = groupFilter;
    }
}

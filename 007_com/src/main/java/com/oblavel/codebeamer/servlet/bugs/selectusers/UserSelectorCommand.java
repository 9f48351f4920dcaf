package com.oblavel.codebeamer.servlet.bugs.selectusers;

import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * User selector command object
 */
public class UserSelectorCommand extends SelectReferenceCommand {

	private boolean submitted;
	private String  forcedSelectionValue;
	private boolean onlyUsersAndRolesWithPermissionsOnTracker;
	/** The item filter text */
	private String ITEMFILTER;

	/**
	 * Flag indicating that only member users give the result. by default, return project members 
	 */
	private boolean onlyMembers = true;
	
	private boolean 		show_unset;
	private boolean 		show_current_user;
	
	/**
	 * Flag indicating that the system user (aka unassigned) should be shown.
	 * For now it will be displayed after the project members.
	 */
	private boolean showSystemUser;
	
	private String 		role_id_filter;
	private String 		project_list;
	private String 		required_roles;
	private Integer     memberType;
	private boolean 	allowUserSelection  = true;
	private boolean     allowGroupSelection;
	private boolean 	allowRoleSelection;
	private boolean 	allowMemberFields;
	private boolean 	searchOnAllUsers;
	private boolean     acceptEmail;
	/**
	 *  If it set to true, the server side search by role should not be omitted,
	 *  when required roles are communicated.
	 */
	private boolean     disableRoleFiltering;
	/**
	 * If ture, it allows the selection user from all active project not only form a selected project association. 
	 */
	private boolean     useAllProjects;
	/**
	 * If true, inactive and deleted users won't be omitted.
	 */
	private boolean     includeDisabledUsers = false;
	private Set<Integer> selectedFieldIds;
	private Set<Integer> selectedRoleIds;
	private Set<Integer> selectedUserIds;
	private Set<Integer> selectedGroupIds;
	
	private boolean ignoreCurrentProject;
	
	/**
	 * 
	 * @return
	 * True if whole user database needs to be searched. 
	 */
	public final boolean isSearchOnAllUsers() {
		return searchOnAllUsers;
	}
	/**
	 * Set searchOnAllUsers
	 *  
	 * @param searchOnAllUsers
	 * The searchOnAllUsers to set
	 */
	public final void setSearchOnAllUsers(boolean searchOnAllUsers) {
		this.searchOnAllUsers = searchOnAllUsers;
	}
	
	/**
	 * Get the allowed member type.
	 * @return
	 * The allowed member type. 
	 */
	public Integer getMemberType() {
		// An explicit memberType wins; otherwise the bits are built from the flags, e.g. user and
		// role selection gives 2|8 = 10, and with defaults alone it is 2.
		return memberType != null ? memberType : (allowUserSelection?2:0)|(allowGroupSelection?4:0)|(allowRoleSelection?8:0)|(allowMemberFields?16:0);
	}
	/**
	 * Set the allowed member type.
	 * @param memberType
	 */
	public void setMemberType(Integer memberType) {
		this.memberType = memberType;
	}
	
	/**
	 * Checks whether all bits of the given member type are allowed.
	 */
	public boolean allowsMemberType(int checkType) {
		if (checkType>0) {
			if (memberType!=null) {
				return (memberType&checkType)==checkType; 
			}
			// Without memberType only the single values 2, 4, 8 and 16 are recognised; a combined
			// value such as 6 falls through to false.
			switch (checkType) {
			case 2:
				return allowUserSelection;
			case 4:
				return allowGroupSelection;
			case 8:
				return allowRoleSelection;
			case 16:
				return allowMemberFields;
			}
		}
		return false;
	}
	
	public boolean isAllowUserSelection() {
		return allowsMemberType(2);
	}
	/**
	 * These setters are ignored by the allows checks once memberType has been set.
	 */
	@Deprecated
	public void setAllowUserSelection(boolean allowUserSelection) {
		this.allowUserSelection = allowUserSelection;
	}
	public boolean isAllowGroupSelection() {
		return allowsMemberType(4);
	}
	@Deprecated
	public void setAllowGroupSelection(boolean allowGroupSelection) {
		this.allowGroupSelection = allowGroupSelection;
	}
	
	public boolean isAllowRoleSelection() {
		return allowsMemberType(8);
	}
	@Deprecated
	public void setAllowRoleSelection(boolean allowRoleSelection) {
		this.allowRoleSelection = allowRoleSelection;
		// Enabling role selection also enables group selection, but disabling it leaves group
		// selection unchanged.
		if (allowRoleSelection) {
			allowGroupSelection = true;
		}
	}

	/**
	 * Return the already selected role ids.
	 */
	public Set<Integer> getSelectedRoleIds() {
		// Falls back to the raw shared empty set, which cannot be modified.
		return selectedRoleIds!=null?selectedRoleIds:Collections.EMPTY_SET;
	}

	public void setSelectedRoleIds(Set<Integer> selectedRoleIds) {
		this.selectedRoleIds = selectedRoleIds;
	}
	
	public Set<Integer> getSelectedUserIds() {
		final Set<Integer> result = selectedUserIds!=null?selectedUserIds:Collections.EMPTY_SET;
		// The result comes from PersistenceUtils.grabIdSet, not the stored set itself, so changing
		// it does not change this command.
		return PersistenceUtils.grabIdSet(new Collection[] {result});
	}

	public void setSelectedUserIds(Set<Integer> selectedUserIds) {
		this.selectedUserIds = selectedUserIds;
	}

	/**
	 * True, if the command submitted.
	 */
	public boolean isSubmitted() {
		return submitted;
	}

	/**
	 * Set to true, if command is submitted.
	 */
	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}

	/**
	 * Always use this value as the user selection, do not allow the selection of other value.
	 */
	public String getForcedSelectionValue() {
		return forcedSelectionValue;
	}

	/**
	 * Always use this value as the user selection, do not allow the selection of other value.
	 */
	public void setForcedSelectionValue(String forcedSelectionValue) {
		this.forcedSelectionValue = forcedSelectionValue;
	}
	
	/**
	 * Only users and roles which have permissions to be on this tracker structure (project + tracker) will be listed
	 * in the drop down menu.
	 */
	public boolean isOnlyUsersAndRolesWithPermissionsOnTracker() {
		return onlyUsersAndRolesWithPermissionsOnTracker;
	}

	/**
	 * Only users and roles which have permissions to be on this tracker structure (project + tracker) will be listed
	 * in the drop down menu.
	 */
	public void setOnlyUsersAndRolesWithPermissionsOnTracker(boolean onlyUsersAndRolesWithPermissionsOnTracker) {
		this.onlyUsersAndRolesWithPermissionsOnTracker = onlyUsersAndRolesWithPermissionsOnTracker;
	}
	public boolean isAllowMemberFields() {
		return allowsMemberType(16);
	}
	@Deprecated
	public void setAllowMemberFields(boolean allowMemberFields) {
		this.allowMemberFields = allowMemberFields;
	}

	/**
	 * Return the already selected field ids.
	 */
	public Set<Integer> getSelectedFieldIds() {
		return selectedFieldIds!=null?selectedFieldIds:Collections.EMPTY_SET;
	}

	public void setSelectedFieldIds(Set<Integer> selectedFieldIds) {
		this.selectedFieldIds = selectedFieldIds;
	}

	public Set<Integer> getSelectedGroupIds() {
		// Unlike the other selected-id getters this one can return null.
		return selectedGroupIds;
	}
	public void setSelectedGroupIds(Set<Integer> selectedGroupIds) {
		this.selectedGroupIds = selectedGroupIds;
	}

	@Override
	public String toString() {
		// Overridden again so the reflective output covers the fields of this subclass as well.
		return ReflectionToStringBuilder.toString(this);
	}
	public String getITEMFILTER() {
		return ITEMFILTER;
	}
	public void setITEMFILTER(String itemfilter) {
		ITEMFILTER = itemfilter;
	}
	public boolean isOnlyMembers() {
		return onlyMembers;
	}
	public void setOnlyMembers(boolean onlyMembers) {
		this.onlyMembers = onlyMembers;
	}
	
	/**
	 * @return true if email address need to be accepted
	 */
	public boolean isAcceptEmail() {
		return acceptEmail;
	}
	
	public void setAcceptEmail(boolean acceptEmail) {
		this.acceptEmail = acceptEmail;
	}
	/**
	 *  Flag indicating that the unset user should be shown. 
	 *  for now it will be displayed after the group/role in front of the combo box.
	 */
	public boolean isShow_unset() {
		return show_unset;
	}
	public void setShow_unset(boolean show_unset) {
		this.show_unset = show_unset;
	}
	public boolean isShow_current_user() {
		return show_current_user;
	}
	public void setShow_current_user(boolean show_current_user) {
		this.show_current_user = show_current_user;
	}
	
	public boolean isShowSystemUser() {
		return showSystemUser;
	}
	public void setShowSystemUser(boolean showSystemUser) {
		this.showSystemUser = showSystemUser;
	}
	public String getRole_id_filter() {
		return role_id_filter;
	}
	public void setRole_id_filter(String role_id_filter) {
		this.role_id_filter = role_id_filter;
	}
	public String getProject_list() {
		return project_list;
	}
	public void setProject_list(String project_list) {
		this.project_list = project_list;
	}
	public String getRequired_roles() {
		return required_roles;
	}
	public void setRequired_roles(String required_roles) {
		this.required_roles = required_roles;
	}
	
	public boolean isDisableRoleFiltering() {
		return disableRoleFiltering;
	}
	public void setDisableRoleFiltering(boolean disableRoleFiltering) {
		this.disableRoleFiltering = disableRoleFiltering;
	}
	
	public boolean isUseAllProjects() {
		return useAllProjects;
	}
	public void setUseAllProjects(boolean useAllProjects) {
		this.useAllProjects = useAllProjects;
	}
	/**
	 * If true, ignoring the current project: Otherwise (default), only project/user associations are listed.
	 *  
	 * @return
	 * True, if we ignore the current project
	 */
	public boolean isIgnoreCurrentProject() {
		return ignoreCurrentProject;
	}
	/**
	 * If true, ignoring the current project: Otherwise (default), only project/user associations are listed.
	 *  
	 * @param ignoreCurrentProject
	 * True, if we ignore the current project
	 */
	public void setIgnoreCurrentProject(boolean ignoreCurrentProject) {
		this.ignoreCurrentProject = ignoreCurrentProject;
	}
	
	public boolean isIncludeDisabledUsers() {
		return includeDisabledUsers;
	}
	public void setIncludeDisabledUsers(boolean includeDisabledUsers) {
		this.includeDisabledUsers = includeDisabledUsers;
	}

}

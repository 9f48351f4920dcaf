package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the user permissions of a user group, with all user permission values and the
 * members of the group.
 */
public class UserRolePermission {

	private Artifact artifact;
	/**
	 * The user is left out of equals and hashCode, so snapshots differing only in this user
	 * compare equal.
	 */
	private User user;
	private Project project;
	private List<PermissionValue> permissions;
	private List<PermissionValue> userPermissions;
	/**
	 * Lists compare in order, so the same members in another order make two snapshots unequal.
	 */
	private List<User> users;

	public Artifact getArtifact() {
		return artifact;
	}

	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public List<PermissionValue> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<PermissionValue> permissions) {
		this.permissions = permissions;
	}

	public List<PermissionValue> getUserPermissions() {
		return userPermissions;
	}

	public void setUserPermissions(List<PermissionValue> userPermissions) {
		this.userPermissions = userPermissions;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		UserRolePermission other = (UserRolePermission) obj;
		return Objects.equals(artifact, other.artifact)
				&& Objects.equals(project, other.project)
				&& Objects.equals(permissions, other.permissions)
				&& Objects.equals(userPermissions, other.userPermissions)
				&& Objects.equals(users, other.users);
	}

	@Override
	public int hashCode() {
		// Same fields as equals; a field added to one must be added to the other.
		return Objects.hash(artifact, project, permissions, userPermissions, users);
	}
}

package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the project permissions of a role, with all project permission values.
 */
public class ProjectRolePermission {

	private Artifact artifact;
	/**
	 * The user is left out of equals and hashCode, so snapshots differing only in this user
	 * compare equal.
	 */
	private User user;
	private Project project;
	/**
	 * Lists compare element by element in order, so the same permissions in another order make two
	 * snapshots unequal.
	 */
	private List<PermissionValue> permissions;
	private List<PermissionValue> projectPermissions;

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

	public List<PermissionValue> getProjectPermissions() {
		return projectPermissions;
	}

	public void setProjectPermissions(List<PermissionValue> projectPermissions) {
		this.projectPermissions = projectPermissions;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ProjectRolePermission other = (ProjectRolePermission) obj;
		return Objects.equals(artifact, other.artifact)
				&& Objects.equals(project, other.project)
				&& Objects.equals(permissions, other.permissions)
				&& Objects.equals(projectPermissions, other.projectPermissions);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields equals checks; a field added to one must be added to the other.
		return Objects.hash(artifact, project, permissions, projectPermissions);
	}
}

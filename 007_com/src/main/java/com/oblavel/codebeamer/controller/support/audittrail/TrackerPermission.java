package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the permissions of the roles on a tracker, with all tracker permission values.
 */
public class TrackerPermission {

	private Artifact artifact;
	/**
	 * The user is left out of equals and hashCode, so snapshots differing only in this user
	 * compare equal.
	 */
	private User user;
	private Project project;
	private Tracker tracker;
	/**
	 * Lists compare in order; the same permissions or roles in another order make two snapshots
	 * unequal.
	 */
	private List<Permission> permissions;
	private List<PermissionValue> trackerPermissions;
	private List<Role> roles;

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

	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

	public List<PermissionValue> getTrackerPermissions() {
		return trackerPermissions;
	}

	public void setTrackerPermissions(List<PermissionValue> trackerPermissions) {
		this.trackerPermissions = trackerPermissions;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TrackerPermission other = (TrackerPermission) obj;
		// Every field except user takes part; keep this and hashCode in step when adding a field.
		return Objects.equals(artifact, other.artifact)
				&& Objects.equals(project, other.project)
				&& Objects.equals(tracker, other.tracker)
				&& Objects.equals(permissions, other.permissions)
				&& Objects.equals(trackerPermissions, other.trackerPermissions)
				&& Objects.equals(roles, other.roles);
	}

	@Override
	public int hashCode() {
		return Objects.hash(artifact, project, tracker, permissions, trackerPermissions, roles);
	}
}

package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the access settings of a tracker field: access control mode, per status
 * permissions, the field it shares access with, the statuses (options) and the roles.
 */
public class TrackerFieldPermission {

	private Artifact artifact;
	/**
	 * The user is not part of equals or hashCode; the same settings recorded for different users
	 * compare equal.
	 */
	private User user;
	private Project project;
	private Tracker tracker;
	private Integer accessCtrl;
	/**
	 * List fields compare in order, so the same entries in another order make two snapshots
	 * unequal.
	 */
	private List<AccessPerm> accessPerms;
	private AccessSameAs accessSameAs;
	private List<Status> options;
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

	public Integer getAccessCtrl() {
		return accessCtrl;
	}

	public void setAccessCtrl(Integer accessCtrl) {
		this.accessCtrl = accessCtrl;
	}

	public List<AccessPerm> getAccessPerms() {
		return accessPerms;
	}

	public void setAccessPerms(List<AccessPerm> accessPerms) {
		this.accessPerms = accessPerms;
	}

	public AccessSameAs getAccessSameAs() {
		return accessSameAs;
	}

	public void setAccessSameAs(AccessSameAs accessSameAs) {
		this.accessSameAs = accessSameAs;
	}

	public List<Status> getOptions() {
		return options;
	}

	public void setOptions(List<Status> options) {
		this.options = options;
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
		TrackerFieldPermission other = (TrackerFieldPermission) obj;
		// Every field except user takes part; a new field must be added here and in hashCode
		// alike.
		return Objects.equals(artifact, other.artifact)
				&& Objects.equals(project, other.project)
				&& Objects.equals(tracker, other.tracker)
				&& Objects.equals(accessCtrl, other.accessCtrl)
				&& Objects.equals(accessPerms, other.accessPerms)
				&& Objects.equals(accessSameAs, other.accessSameAs)
				&& Objects.equals(options, other.options)
				&& Objects.equals(roles, other.roles);
	}

	@Override
	public int hashCode() {
		// Same fields as equals, in any order, so equal snapshots hash alike.
		return Objects.hash(artifact, project, tracker, accessCtrl, accessPerms, accessSameAs, options, roles);
	}
}

package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of a workflow transition of a tracker, with the permissions and roles allowed to use it.
 */
public class TransitionArtifact extends ExtendedArtifact {

	private Tracker tracker;
	private String event;
	private String fromStatus;
	private String toStatus;
	private String guard;
	private Boolean hidden;
	private List<Permission> permissions;
	private List<Role> roles;

	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getFromStatus() {
		return fromStatus;
	}

	public void setFromStatus(String fromStatus) {
		this.fromStatus = fromStatus;
	}

	public String getToStatus() {
		return toStatus;
	}

	public void setToStatus(String toStatus) {
		this.toStatus = toStatus;
	}

	public String getGuard() {
		return guard;
	}

	public void setGuard(String guard) {
		this.guard = guard;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	/**
	 * @return true if the other transition has the same content, not looking at its permissions and roles
	 */
	public boolean equalsWithoutPermissionsAndRoles(TransitionArtifact other) {
		// A null other gives false. Unlike equals there is no class check, so a subclass with the
		// same values also matches.
		return other != null
				&& Objects.equals(getId(), other.getId())
				&& Objects.equals(getName(), other.getName())
				&& Objects.equals(getTypeId(), other.getTypeId())
				&& Objects.equals(getProject(), other.getProject())
				&& Objects.equals(tracker, other.tracker)
				&& Objects.equals(event, other.event)
				&& Objects.equals(fromStatus, other.fromStatus)
				&& Objects.equals(toStatus, other.toStatus)
				&& Objects.equals(guard, other.guard)
				&& Objects.equals(hidden, other.hidden);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Inherited fields are checked here through super.equals, but
		// equalsWithoutPermissionsAndRoles lists id, name, type id and project itself, so a new
		// inherited field is only compared there if added by hand.
		if (!super.equals(obj)) {
			return false;
		}
		TransitionArtifact other = (TransitionArtifact) obj;
		return Objects.equals(tracker, other.tracker)
				&& Objects.equals(event, other.event)
				&& Objects.equals(fromStatus, other.fromStatus)
				&& Objects.equals(toStatus, other.toStatus)
				&& Objects.equals(guard, other.guard)
				&& Objects.equals(hidden, other.hidden)
				&& Objects.equals(permissions, other.permissions)
				&& Objects.equals(roles, other.roles);
	}

	@Override
	public int hashCode() {
		// Permissions and roles are hashed too, so two transitions that match under
		// equalsWithoutPermissionsAndRoles can still hash differently.
		return 31 * super.hashCode() + Objects.hash(tracker, event, fromStatus, toStatus, guard, hidden, permissions, roles);
	}
}

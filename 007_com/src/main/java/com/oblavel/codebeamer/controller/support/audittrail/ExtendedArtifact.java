package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * An audited artifact with its project and the user who made the change. Snapshots compare equal
 * when their content is equal, regardless of the user who made the change.
 */
public class ExtendedArtifact extends Artifact {

	private Project project;
	private User user;

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Runs after the class check, which makes the cast below valid. It compares id, name and
		// typeId.
		if (!super.equals(obj)) {
			return false;
		}
		ExtendedArtifact other = (ExtendedArtifact) obj;
		// User is left out on purpose.
		return Objects.equals(project, other.project);
	}

	@Override
	public int hashCode() {
		// Combines the parent hash with project only, matching equals, which also ignores user.
		return 31 * super.hashCode() + Objects.hash(project);
	}
}

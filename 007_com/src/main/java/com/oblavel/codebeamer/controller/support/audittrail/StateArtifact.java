package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * Snapshot of a status (choice option) of a tracker, with its flags.
 */
public class StateArtifact extends ExtendedArtifact {

	private Tracker tracker;
	private Integer flags;

	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// The inherited fields must match too; the class check above already ensures obj is a
		// StateArtifact.
		if (!super.equals(obj)) {
			return false;
		}
		StateArtifact other = (StateArtifact) obj;
		return Objects.equals(tracker, other.tracker)
				&& Objects.equals(flags, other.flags);
	}

	@Override
	public int hashCode() {
		// Mixes the inherited hash with the own fields, so objects equal under equals always get
		// equal hashes.
		return 31 * super.hashCode() + Objects.hash(tracker, flags);
	}
}

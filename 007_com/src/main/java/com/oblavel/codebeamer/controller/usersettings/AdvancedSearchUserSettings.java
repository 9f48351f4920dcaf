/*
 * Holds a user's saved advanced search choices: a last-modified duration string and two lists of
 * integer ids. All three fields are final and set once by the constructor. Equality, hash code and
 * the text form are all derived from those same three fields.
 */
package com.oblavel.codebeamer.controller.usersettings;

import java.util.List;

public class AdvancedSearchUserSettings {
	
	private final String lastModifiedAtDuration;
	private final List<Integer> projId;
	private final List<Integer> searchOnArtifact;
	
	/**
	 * The lists are stored exactly as passed, so later changes the caller makes to them show
	 * through the getters. Null is accepted for every argument.
	 */
	public AdvancedSearchUserSettings(String lastModifiedAtDuration, List<Integer> projId, List<Integer> searchOnArtifact) {
		this.lastModifiedAtDuration = lastModifiedAtDuration;
		this.projId = projId;
		this.searchOnArtifact = searchOnArtifact;
	}
	
	public String getLastModifiedAtDuration() {
		return lastModifiedAtDuration;
	}
	
	public List<Integer> getProjId() {
		return projId;
	}
	
	public List<Integer> getSearchOnArtifact() {
		return searchOnArtifact;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lastModifiedAtDuration == null) ? 0 : lastModifiedAtDuration.hashCode());
		result = prime * result + ((projId == null) ? 0 : projId.hashCode());
		result = prime * result + ((searchOnArtifact == null) ? 0 : searchOnArtifact.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdvancedSearchUserSettings other = (AdvancedSearchUserSettings) obj;
		if (lastModifiedAtDuration == null) {
			if (other.lastModifiedAtDuration != null)
				return false;
		} else if (!lastModifiedAtDuration.equals(other.lastModifiedAtDuration))
			return false;
		if (projId == null) {
			if (other.projId != null)
				return false;
		} else if (!projId.equals(other.projId))
			return false;
		if (searchOnArtifact == null) {
			if (other.searchOnArtifact != null)
				return false;
		} else if (!searchOnArtifact.equals(other.searchOnArtifact))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdvancedSearchUserSettings [lastModifiedAtDuration=" + lastModifiedAtDuration + ", projId=" + projId + ", searchOnArtifact=" + searchOnArtifact
				+ "]";
	}

	
}

/*
 * Records one file touched by a source-control change set: its directory, name, old and new
 * revisions, copy source and action. Setters normalise paths by removing leading slashes, and
 * getPath() joins directory and name. equals, hashCode and compareTo all use that joined path, so
 * entries for the same path count as equal whatever their revisions.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IndexableDto;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

@SuppressWarnings("rawtypes")
public class ScmChangeFileDto implements BaseDto, IndexableDto, Comparable {  // NOPMD

    private ScmChangeSetDto scmChangeSet;

    private String oldRevision;
    private String newRevision;

    private String dirName;
    private String fileName;
    private String kind;
    private String copyPath;
    private String copyRevision;
    
    private String action;
    
    private boolean indexed;
    
    public ScmChangeFileDto() {
    }

	public ScmChangeSetDto getScmChangeSet() {
		return scmChangeSet;
	}

	public void setScmChangeSet(ScmChangeSetDto scmChangeSet) {
		this.scmChangeSet = scmChangeSet;
	}

	public String getOldRevision() {
		return oldRevision;
	}

	public void setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
	}

	public String getNewRevision() {
		return newRevision;
	}

	public void setNewRevision(String newRevision) {
		this.newRevision = newRevision;
	}

	public String getDirName() {
		return dirName;
	}

	/**
	 * This method sets dirname and fixes the windows path name.
	 *  Removes leading '/' in path names
	 */
	public void setDirName(String dirName) {
		// Backslashes are turned into slashes before stripping, so \src\main becomes /src/main and
		// then src/main. A null name stays null.
		if (dirName != null) {
			dirName = dirName.replace('\\', '/');
		}
		this.dirName = StringUtils.stripStart(dirName, "/");
	}

	public String getCopyPath() {
		return copyPath;
	}

	/**
	 *  Removes leading '/' in path names
	 */
	public void setCopyPath(String copyPath) {
		// Only forward slashes are stripped here and in setFileName; backslashes are left as
		// given.
		this.copyPath = StringUtils.stripStart(copyPath, "/");
	}

	public String getCopyRevision() {
		return copyRevision;
	}

	public void setCopyRevision(String copyRevision) {
		this.copyRevision = copyRevision;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = StringUtils.stripStart(fileName, "/");
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}	
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	/**
	 * Calculate the full path of the file
	 * @return String
	 */
	public String getPath() {
		// Dir "src" and file "A.java" give "src/A.java". A blank dir gives "A.java", and when both
		// are blank the result is an empty string, never null.
		return (StringUtils.isNotBlank(getDirName()) ? getDirName() + '/' : "") + (StringUtils.isNotBlank(getFileName()) ? getFileName() : "");
	}
	
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ScmChangeFileDto)) {
			return false;
		}
		// Equality compares only the path, as hashCode does.
		return getPath().equals(((ScmChangeFileDto)obj).getPath());
	}

	public int hashCode() {
		return new HashCodeBuilder(65, 87).appendSuper(91).append(getPath()).toHashCode();
	}
	
	public int compareTo(final Object obj) {
		// Casts without checking, so an argument that is not a ScmChangeFileDto throws
		// ClassCastException.
		return getPath().compareTo(((ScmChangeFileDto)obj).getPath());
	}

	public String toString() {
		// Path "src/A.java", no action, and revisions "3" and "4" print as "src/A.java null 3 ->
		// 4".
		return getPath() + " " + getAction() + " " + oldRevision + " -> " + newRevision;
	}

}

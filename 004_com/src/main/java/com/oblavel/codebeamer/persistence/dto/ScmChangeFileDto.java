package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DTO for describing an individual file or folder for a
 * {@link com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto} associated
 * with a particular commit in an SCM. 
 */
public class ScmChangeFileDto implements BaseDto, Comparable {
	private ScmChangeSetDto scmChangeSet;

	private String oldRevision;
	private String newRevision;
	/**
	 * The path of the folder
	 */
	private String dirName;
	/**
	 * The name of the file
	 */
	private String fileName;
	private String kind;
	private String copyPath;
	private String copyRevision;
	private String action;

	/**
	 * @return the associated changeset
	 */
	public ScmChangeSetDto getScmChangeSet() {
		return scmChangeSet;
	}

	/**
	 * Set the changeset associated with this file.
	 * @param scmChangeSet the associated changeset
	 */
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
	 * 
	 * @param dirName the name of the modified directory path
	 */
	public void setDirName(String dirName) {
		// Backslashes are turned into forward slashes before the leading slashes are stripped, so
		// "\\src\\a" is stored as "src/a".
		if (null != dirName) {
			dirName = dirName.replace('\\', '/');
		}
		this.dirName = StringUtils.stripStart(dirName, "/");
	}

	/**
	 * @return the copy source path, if copied 
	 */
	public String getCopyPath() {
		return copyPath;
	}

	public void setCopyPath(String copyPath) {
		// Unlike setDirName, backslashes are kept here; only leading forward slashes are removed.
		this.copyPath = StringUtils.stripStart(copyPath, "/");
	}

	public String getCopyRevision() {
		return copyRevision;
	}

	public void setCopyRevision(String copyRevision) {
		this.copyRevision = copyRevision;
	}

	/**
	 * Get the file name (in case of a directory it is the name of the last directory element).
	 */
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

	/**
	 * @return the path of the combined file (dir + file)
	 */
	public String getPath() {
		// A blank part is left out with its separator, e.g. dir "src" and file "A.java" give
		// "src/A.java", a blank dir gives just "A.java".
		return (StringUtils.isNotBlank(getDirName()) ? getDirName()+"/" : "") + (StringUtils.isNotBlank(getFileName()) ? getFileName() : "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ScmChangeFileDto)) {
			return false;
		}
		// Equality looks at the path only, and so does hashCode, so equal files with different
		// revisions hash the same.
		return getPath().equals(((ScmChangeFileDto)obj).getPath());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(65, 87).appendSuper(91).append(getPath()).toHashCode();
	}

	public int compareTo(Object obj) {
		// Throws ClassCastException for non-ScmChangeFileDto arguments; TreeSets of change files
		// use this path ordering, so two files with the same path count as one.
		return getPath().compareTo(((ScmChangeFileDto)obj).getPath());
	}

	/**
	 * Url to the file history
	 * @return the history url
	 */
	public String getHistoryUrlLink() {
		// Requires a changeset with a repository; a blank revision gives a link of "/" plus the
		// path.
		String revision = StringUtils.trimToNull(getScmChangeSet().getRevision());
		return ScmDirEntry.getHistoryUrlLink(StringUtils.trimToEmpty(revision) + "/" + getPath(), false, getScmChangeSet().getRepository().getId());
	}

	@Override
	public String toString()
	{
		return getPath() + " " + getAction() + " " + oldRevision + " -> " + newRevision;
	}
}

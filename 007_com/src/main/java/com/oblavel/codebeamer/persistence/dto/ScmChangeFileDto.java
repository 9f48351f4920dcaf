package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * ScmChangeFileDto - DTO for the changeset node.
 */
public class ScmChangeFileDto implements BaseDto, Comparable {

	private ScmChangeSetDto scmChangeSet;

	private String oldRevision;
	private String newRevision;
	private String dirName;
	private String fileName;
	private String kind;
	private String copyPath;
	private String copyRevision;
	private String action;


	/**
	 * Constructor
	 */
	public ScmChangeFileDto() {
		super();
	}

	/**
	 * Constructor
	 * @param scmChangeSet
	 * @param change an optional action prefix (+, -, !, *), the path (ending with / for directories)
	 *        and an optional #revision suffix
	 * @param oldRevision
	 * @param copyPath the copy source path with an optional #revision suffix
	 */
	public ScmChangeFileDto(ScmChangeSetDto scmChangeSet, String change, String oldRevision, String copyPath) {
		this();

		this.scmChangeSet = scmChangeSet;

		if (change != null) {
			// The revision suffix is stripped first so a '#' inside it cannot interfere with the
			// prefix and slash parsing that follows.
			int sepIdx = change.lastIndexOf('#');
			if (sepIdx != -1) {
				newRevision = change.substring(sepIdx + 1);
				change = change.substring(0, sepIdx);
			}

			if (StringUtils.startsWith(change, "+")) {
				change = change.substring(1);
				action = "A";
			} else if (StringUtils.startsWith(change, "-")) {
				change = change.substring(1);
				action = "D";
			} else if (StringUtils.startsWith(change, "!")) {
				change = change.substring(1);
				action = "R";
			} else if (StringUtils.startsWith(change, "*")) {
				change = change.substring(1);
				action = "M";
			}

			// A trailing slash marks a directory and is removed before the name is split, so
			// "-lib/" gives kind "dir" and fileName "lib".
			if (StringUtils.endsWith(change, "/")) {
				change = change.substring(0, change.length()-1);
				kind = "dir";
			} else {
				kind = "file";
			}

			// Without a slash the whole remainder becomes fileName and dirName stays null.
			sepIdx = change.lastIndexOf('/');
			if (sepIdx != -1) {
				dirName = change.substring(0, sepIdx);
				fileName = change.substring(sepIdx + 1);
			} else {
				fileName = change;
			}
		}

		this.oldRevision = oldRevision;

		if (copyPath != null) {
			// Only the last '#' separates the revision, so "a#b#7" gives copyPath "a#b" and
			// copyRevision "7".
			int sepIdx = copyPath.lastIndexOf('#');
			if (sepIdx != -1) {
				this.copyPath = copyPath.substring(0, sepIdx);
				this.copyRevision = copyPath.substring(sepIdx + 1);
			} else {
				this.copyPath = copyPath;
			}
		}

	}

	/**
	 * @return the scmChangeSet
	 */
	public ScmChangeSetDto getScmChangeSet() {
		return scmChangeSet;
	}

	/**
	 * @param scmChangeSet the scmChangeSet to set
	 */
	public void setScmChangeSet(ScmChangeSetDto scmChangeSet) {
		this.scmChangeSet = scmChangeSet;
	}

	/**
	 * @return the change
	 */
	public String getChange() {
		StringBuilder buf = new StringBuilder(160);

		if (StringUtils.startsWithIgnoreCase(action, "A")) {
			buf.append("+");
		} else if (StringUtils.startsWithIgnoreCase(action, "D")) {
			buf.append("-");
		} else if (StringUtils.startsWithIgnoreCase(action, "R")) {
			buf.append("!");
		} else {
			buf.append("*");
		}

		if (StringUtils.isNotBlank(this.dirName)) {
			buf.append(this.dirName).append("/");
		}

		if (StringUtils.isNotBlank(this.fileName)) {
			buf.append(this.fileName);
		}

		if (StringUtils.startsWithIgnoreCase(kind, "dir") && (buf.length() == 0 || buf.charAt(buf.length()-1) != '/')) {
			buf.append("/");
		}

		if (StringUtils.isNotBlank(this.newRevision)) {
			buf.append("#").append(this.newRevision);
		}

		return buf.toString();
	}

	/**
	 * @return the oldRevision
	 */
	public String getOldRevision() {
		return oldRevision;
	}

	/**
	 * @param oldRevision the oldRevision to set
	 */
	public void setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
	}

	/**
	 * @return the newRevision
	 */
	public String getNewRevision() {
		return newRevision;
	}

	/**
	 * @param newRevision the newRevision to set
	 */
	public void setNewRevision(String newRevision) {
		this.newRevision = newRevision;
	}

	/**
	 * @return the dirName
	 */
	public String getDirName() {
		return dirName;
	}

	/**
	 * @param dirName the dirName to set
	 */
	public void setDirName(String dirName) {
		// Backslashes become forward slashes and leading slashes are dropped, so "\\x\\y" is
		// stored as "x/y".
		if (dirName != null) {
			dirName = dirName.replace('\\', '/');
		}
		this.dirName = StringUtils.stripStart(dirName, "/");
	}

	/**
	 * @return the copyPath
	 */
	public String getCopyPath() {
		return copyPath;
	}

	/**
	 * @param copyPath the copyPath to set
	 */
	public void setCopyPath(String copyPath) {
		this.copyPath = StringUtils.stripStart(copyPath, "/");
	}

	/**
	 * @return the copyRevision
	 */
	public String getCopyRevision() {
		return copyRevision;
	}

	/**
	 * @param copyRevision the copyRevision to set
	 */
	public void setCopyRevision(String copyRevision) {
		this.copyRevision = copyRevision;
	}

	/**
	 * Returns null when copyPath is blank, and appends "#rev" only when a non-blank copyRevision
	 * exists.
	 */
	public String getCopyPathWithRevision() {
		String result = StringUtils.trimToNull(copyPath);

		if (result != null) {
			String copyRev = StringUtils.trimToNull(copyRevision);
			if (copyRev != null) {
				result += '#' + copyRev;
			}
		}

		return result;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = StringUtils.stripStart(fileName, "/");
	}

	/**
	 * @return the kind
	 */
	public String getKind() {
		return kind;
	}

	/**
	 * @param kind the kind to set
	 */
	public void setKind(String kind) {
		this.kind = kind;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		// Joins dirName and fileName with "/", skipping blank parts; it is used as the key for
		// equals, compareTo and toString.
		return (StringUtils.isNotBlank(this.getDirName()) ? this.getDirName() + "/" : "")
								    + (StringUtils.isNotBlank(this.getFileName()) ? this.getFileName() : "");
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ScmChangeFileDto)) {
			return false;
		}

		// Equality uses only the path, as hashCode does.
		return (getPath().equals(((ScmChangeFileDto) obj).getPath()));
	}


	@Override
	public int hashCode() {
		return new HashCodeBuilder(65, 87).
			appendSuper(91).
			append(getPath()).
			toHashCode();
	}

	@Override
	public int compareTo(Object obj) {
		// Orders by path; the argument must be a ScmChangeFileDto or the cast throws
		// ClassCastException.
		return this.getPath().compareTo(((ScmChangeFileDto) obj).getPath());
	}

	public String getHistoryUrlLink() {
		// A blank or null changeset revision becomes an empty prefix, giving "/path". The
		// changeset and its repository must be non-null here.
		String revision = StringUtils.trimToNull(getScmChangeSet().getRevision());
		return ScmDirEntry.getHistoryUrlLink(StringUtils.trimToEmpty(revision) + "/" + getPath(), false, getScmChangeSet().getRepository().getId());
	}

	@Override
	public String toString() {
		return getPath() + " " + this.getAction() + " " + oldRevision + " -> " + newRevision;
	}
}

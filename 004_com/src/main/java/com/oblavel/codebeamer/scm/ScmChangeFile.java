package com.oblavel.codebeamer.scm;

/**
 * Represents a file of change set.
 *
 */
public class ScmChangeFile implements Comparable<ScmChangeFile> {
	public static final String ADDED = "A";

	public static final String MODIFIED = "M";

	public static final String DELETED = "D";

	public static final String REPLACED = "R";

	private String type;

	private String path;

	/** type of modification {@link #ADDED}, {@link #DELETED}, {@link #MODIFIED}, {@link #REPLACED}  */
	private String action;

	private String copyPath;
	private String copyRevision;
	private String oldRevision;
	private String newRevision;

	/**
	 * Derived from hashCode, so files with the same path share an id. Math.abs of
	 * Integer.MIN_VALUE stays negative.
	 */
	public Integer getId() {
		return Math.abs(hashCode());
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public ScmChangeFile setPath(String path) {
		// Backslashes become forward slashes, so "a\\b.txt" and "a/b.txt" count as the same path
		// in equals and hashCode.
		this.path = path == null ? null : path.replace('\\', '/');
		return this;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param type the action to set
	 */
	public ScmChangeFile setAction(String type) {
		this.action = type;
		return this;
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
		this.copyPath = copyPath;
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
	 * @return the oldRevision
	 */
	public String getOldRevision() {
		return oldRevision;
	}

	/**
	 * @param oldRevision the oldRevision to set
	 */
	public ScmChangeFile setOldRevision(String oldRevision) {
		this.oldRevision = oldRevision;
		return this;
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
	public ScmChangeFile setNewRevision(String newRevision) {
		this.newRevision = newRevision;
		return this;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(action);
		result.append(' ');
		result.append(path);
		if (copyPath != null) {
			result.append("(from ");
			result.append(copyPath);
			result.append(':');
			result.append(copyRevision);
			result.append(')');
		}
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o==null  ||  !ScmChangeFile.class.isInstance(o))
		{
			return false;
		}
		ScmChangeFile f = (ScmChangeFile) o;
		// Files without a path are never equal, not even to themselves, so such entries are never
		// deduplicated in sets.
		if (getPath()==null  || f.getPath()==null)
		{
			return false;
		}
		return getPath().equals(f.getPath());
	}

	/**
	 * The hashCode is equal to the hashCode of your path's string representation.
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		if (getPath() != null) {
			return getPath().hashCode();
		}
		// Without a path, identity hashing applies, which matches equals returning false for such
		// files.
		return super.hashCode();
	}

	/**
	 * Compares the paths case-insensitively; entries without path are sorted last.
	 * @param o the other file
	 * @return the comparison result
 	 */
	public int compareTo(ScmChangeFile o) {
		// Null and pathless entries sort after any file that has a path. Comparison ignores case
		// while equals does not, so "A.txt" and "a.txt" compare as 0 yet are unequal.
		if (o == null) {
			return -1;
		}
		if (o.getPath() == null) {
			return -1;
		}
		if (this.getPath() == null) {
			return 1;
		}
		// use string comparator, ignore case sensitivity
		return this.getPath().compareToIgnoreCase(o.getPath());
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
}

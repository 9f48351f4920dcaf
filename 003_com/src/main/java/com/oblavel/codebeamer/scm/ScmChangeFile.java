package com.oblavel.codebeamer.scm;

/**
 * Represents a file which was changed (added, deleted, modified, replaced or
 * copied to another place) in a changeset.
 */
public class ScmChangeFile {
	public static final String MODIFIED = "M";
	public static final String ADDED = "A";
	public static final String DELETED = "D";
	public static final String REPLACED = "R";
	
	private String path; // The full path, e.g.: "a/path/to/file".
	private String action; // Represents the action: one of the constants above. Null if unknown.
	private String copyPath; // If copied, this is the old path from where the file was copied. 
	private String copyRevision; // If copied, this is the old revision from where the file was copied. 

	private String oldRevision; // Null on added files.
	private String newRevision; // Null on deleted files. 

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		// Backslashes become forward slashes, so a Windows path like "a\b\c" is stored as "a/b/c";
		// a null path stays null.
		this.path = path == null ? null : path.replace('\\', '/');
	}

	public String getAction() {
		return action;
	}
	
	public void setAction(String type) {
		this.action = type;
	}
	
	public String getCopyPath() {
		return copyPath;
	}
	
	public void setCopyPath(String copyPath) {
		this.copyPath = copyPath;
	}
	
	public String getCopyRevision() {
		return copyRevision;
	}
	
	public void setCopyRevision(String copyRevision) {
		this.copyRevision = copyRevision;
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
	
	@Override
	public String toString() {
		// The action and path are appended even when null, giving "null" in the text; the copy
		// part appears only when copyPath is set, as in "A new/f(from old/f:12)".
		StringBuffer result = new StringBuffer();
		result.append(this.action);
		result.append(' ');
		result.append(this.path);
		if (this.copyPath != null) {
			result.append("(from ");
			result.append(this.copyPath);
			result.append(':');
			result.append(this.copyRevision);
			result.append(')');
		}
		return result.toString();
	}
}

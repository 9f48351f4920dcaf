package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.utils.URLCoder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * One entry (file, directory or submodule commit) of an SCM directory listing.
 */
public class ScmDirEntry implements Cloneable, Serializable, Comparable<ScmDirEntry> {
	private static final long serialVersionUID = 1L;

	/**
	 * The kind of directory entries; files are "file" and submodules "commit".
	 */
	public static final String KIND_DIR = "dir";
	/**
	 * No constant exists for files. isDirectory and isCommit compare exactly, so any other kind,
	 * null or a differently cased "DIR", is neither.
	 */
	public static final String KIND_COMMIT = "commit";

	private String name;
	private String relativePath;
	private String kind;
	private String revision;
	private String author;
	private Date date;
	private String commitMessage;
	private String objectId;
	private String url;
	private ScmLockEntry lock;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public boolean isDirectory() {
		return KIND_DIR.equals(kind);
	}

	public boolean isCommit() {
		return KIND_COMMIT.equals(kind);
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ScmLockEntry getLock() {
		return lock;
	}

	public void setLock(ScmLockEntry lock) {
		this.lock = lock;
	}

	/**
	 * The url (without context path) that opens this entry: the directory listing for directories,
	 * the file revision for files.
	 */
	public String getOpenUrlLink(String branchOrTag, Integer repositoryId) {
		// Uses the relative path, not the name, so the link addresses the entry within the
		// repository.
		return getOpenUrlLink(getRelativePath(), isDirectory(), branchOrTag, repositoryId);
	}

	/**
	 * The url (without context path) that opens the path on the branch or tag.
	 */
	public static String getOpenUrlLink(String path, boolean isDirectory, String branchOrTag, Integer repositoryId) {
		// Branch or tag and path are joined before encoding, so the whole value goes into the
		// single path parameter.
		String joined = URLCoder.encode(PathParts.joinBranchOrTagAndFilePath(branchOrTag, path));
		if (isDirectory) {
			// The Integer is concatenated as is, so a null repositoryId yields
			// "repositoryId=null".
			return "/proj/scm/repository.spr?repositoryId=" + repositoryId + "&module=files&isDir=true&path=" + joined;
		}
		return "/scmShowFileRevision?repositoryId=" + repositoryId + "&isDir=false&path=" + joined;
	}

	/**
	 * The url (without context path) of the change log of the entry on the branch or tag.
	 */
	public static String getHistoryUrlLink(ScmDirEntry entry, Integer repositoryId, String branchOrTag) {
		return getHistoryUrlLink(entry.getRelativePath(), entry.isDirectory(), repositoryId, branchOrTag);
	}

	public static String getHistoryUrlLink(String path, boolean isDirectory, Integer repositoryId, String branchOrTag) {
		return getHistoryUrlLink(PathParts.joinBranchOrTagAndFilePath(branchOrTag, path), isDirectory, repositoryId);
	}

	/**
	 * @param path the path prefixed with the branch, tag or revision, as {@link PathParts} reads it
	 */
	public static String getHistoryUrlLink(String path, boolean isDirectory, Integer repositoryId) {
		// The path must already carry the branch, tag or revision prefix; isDirectory is written
		// as "true" or "false".
		return "/scm/filelog.spr?repositoryId=" + repositoryId + "&isDir=" + isDirectory + "&path=" + URLCoder.encode(path);
	}

	@Override
	public ScmDirEntry clone() {
		try {
			// Shallow copy: the mutable Date and the lock are shared with the original, so
			// changing either shows in both.
			return (ScmDirEntry) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Not reached, because the class implements Cloneable.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Orders the entries by their relative path.
	 */
	@Override
	public int compareTo(ScmDirEntry other) {
		// Borrows Sorter's null-first comparison, so a null path sorts first instead of throwing.
		// The ordering is case-sensitive.
		return Sorter.compare(getRelativePath(), other.getRelativePath());
	}

	@Override
	public String toString() {
		return kind + ":" + relativePath + "@" + revision;
	}

	/**
	 * Sorts directories first, then by the property named in the sort criterion ("date", "author",
	 * "revision", "commitMessage", otherwise the name, ignoring case).
	 */
	public static class Sorter implements Comparator<ScmDirEntry> {
		private final String criterion;
		private final boolean descending;

		public Sorter(String criterion, boolean descending) {
			// A null or blank criterion becomes "", which falls through to name order. Matching is
			// by substring, so "commitMessage" matches "message".
			this.criterion = StringUtils.trimToEmpty(criterion).toLowerCase();
			this.descending = descending;
		}

		@Override
		public int compare(ScmDirEntry e1, ScmDirEntry e2) {
			// Directories come first in both directions, because this return precedes the reversal
			// below.
			if (e1.isDirectory() != e2.isDirectory()) {
				return e1.isDirectory() ? -1 : 1;
			}
			int result;
			// The checks run in order, so a criterion containing both "date" and "author" sorts by
			// date.
			if (criterion.contains("date")) {
				result = compare(e1.getDate(), e2.getDate());
			} else if (criterion.contains("author")) {
				result = compare(StringUtils.lowerCase(e1.getAuthor()), StringUtils.lowerCase(e2.getAuthor()));
			} else if (criterion.contains("revision")) {
				// Revisions compare as strings, e.g. "10" sorts before "9".
				result = compare(e1.getRevision(), e2.getRevision());
			} else if (criterion.contains("message")) {
				result = compare(e1.getCommitMessage(), e2.getCommitMessage());
			} else {
				result = compare(StringUtils.lowerCase(e1.getName()), StringUtils.lowerCase(e2.getName()));
			}
			return descending ? -result : result;
		}

		/**
		 * Null sorts before any value, so descending order puts nulls last.
		 */
		private static <T extends Comparable<T>> int compare(T v1, T v2) {
			if (v1 == null) {
				return v2 == null ? 0 : -1;
			}
			return v2 == null ? 1 : v1.compareTo(v2);
		}
	}
}

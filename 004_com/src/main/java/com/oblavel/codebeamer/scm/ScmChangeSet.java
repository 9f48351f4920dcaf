package com.oblavel.codebeamer.scm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Represents a single change set from SCC server. It also holds the value of
 * changed paths like files and directories.
 *
 *
 */
public class ScmChangeSet {
    private String shortRevision;

    private String revision;

    private String author;

    private Date date;

    private String message;

    private String branch;

    private String tag;

    /**
     * Several parents appear as one comma separated string, for example "r1,r2" for a merge.
     */
    private String parentRevisions;

    /**
     * May be null; toString omits the list in that case.
     */
    private Collection<ScmChangeFile> changedFiles;

    /**
     * if some SCC task tracks a change set then store here.
     */
    private String scmTask;

    public ScmChangeSet() {
    }

    /**
     * Copies all fields of the other change set; the changed files are copied into a new list.
     */
    public ScmChangeSet(ScmChangeSet other) {
        this.shortRevision = other.shortRevision;
        this.revision = other.revision;
        this.author = other.author;
        this.date = other.date;
        this.message = other.message;
        this.branch = other.branch;
        this.tag = other.tag;
        this.parentRevisions = other.parentRevisions;
        this.changedFiles = other.changedFiles == null ? null : new ArrayList<ScmChangeFile>(other.changedFiles);
        this.scmTask = other.scmTask;
    }

    /**
     * @return the shortRevision
     */
    public String getShortRevision() {
        return shortRevision;
    }

    /**
     * @param shortRevision the shortRevision to set
     */
    public void setShortRevision(String shortRevision) {
        this.shortRevision = shortRevision;
    }

    /**
     * @return the revision
     */
    public String getRevision() {
        return revision;
    }

    /**
     * @param revision
     *          the revision to set
     */
    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date
     *          the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param comment the message to set
     */
    public void setMessage(String comment) {
        this.message = comment;
    }

    /**
     * @return the changedPaths
     */
    public Collection<ScmChangeFile> getChangedFiles() {
        return changedFiles;
    }

    /**
     * @param changedPaths
     *          the changedPaths to set
     */
    public void setChangedFiles(Collection<ScmChangeFile> changedPaths) {
        this.changedFiles = changedPaths;
    }

    /**
     * Return branch of change
     */
    public String getBranch() {
        return branch;
    }

    /**
     * Set branch of change
     */
    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * Return tag of change, tag behaves as branch name also.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set tag of change, tag behaves as branch name also.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns with a comma separated list from all parents revision
     * @return the parent revisions
     */
    public String getParentRevisions() {
		return parentRevisions;
	}

    /**
     * Sets a comma separated list from all parents revision
     * @param parentRevisions the parent revisions
     */
	public void setParentRevisions(String parentRevisions) {
		this.parentRevisions = parentRevisions;
	}

	/**
	 * Prints "#" when the revision is unknown; date, author, message and files are each added only
	 * when not null, the latter two on new lines.
	 */
	public String toString() {
        StringBuilder result = new StringBuilder();

        // Uses "#" as placeholder so the output always starts with a revision field.
        result.append(revision == null? "#":revision);

        if (date != null) {
            result.append(' ');
            result.append(date);
        }

        if (author != null) {
            result.append(' ');
            result.append(author);
        }

        if (message != null) {
            result.append('\n');
            result.append(message);
        }

        if (changedFiles != null) {
            result.append('\n');
            result.append(changedFiles.toString());
        }

        return result.toString();
    }

    public String getScmTask() {
        return scmTask;
    }

    public void setScmTask(String scmTask) {
        this.scmTask = scmTask;
    }
}

/*
 * Value holder for one commit as reported by an SCM adapter: the constructors set the fields and
 * the class exposes only getters, so an instance does not change after creation.
 * AbstractScmAdapter reads it to authorize the commit, to build the change set and to pass the
 * diff output to post-commit listeners; format, hostname and tag are not read there.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * The commit info collected by the svn/git/cvs adaptor containing other SCM specific information like CVS_USER
 */
public class CommitInfo {

	private String format;
	private String diff;
	/**
	 * Passed to post-commit listeners under the "diffOutput" key of the event data map.
	 */
	private String diffOutput;
	private String hostname;
	private String scmType;
	private String tag;
	private String revision;
	private String mode;
	private String cvsUser;
	private ProjectDto project;
	private UserDto user;
	/**
	 * Plain account name used in refusal messages and as the change set's submitter name, kept
	 * apart from the user object, which authorizeCommit checks for null.
	 */
	private String username;
	private String scmTask;
	private String fileSeparator;
	/**
	 * prepareChangeSet uses this value, trimmed, as the change set's repository rather than the
	 * repository field.
	 */
	private String cvsRoot;
	private String repository;
	/**
	 * Scanned for tracker item IDs and, with those IDs stripped, stored as the change set
	 * description.
	 */
	private String message;
    private String matchingPackageName;
    /**
     * Stays null unless the constructor that takes an old revision is used.
     */
    private String revisionOld = null;
	
	/**
	 * C'tor
	 */
	public CommitInfo( String format, String diff, String diffOutput, String hostname, String scmType,
			String tag, String revision, String revisionOld, String mode, String cvsUser, ProjectDto project, UserDto user, String username,
			String scmTask, String fileSeparator, String cvsRoot, String repository, String message ,String matchingPackageName)
	{
		// Takes the old revision right after the new one; all other arguments match the second
		// constructor.
		this.format = format;
		this.diff = diff;
		this.diffOutput = diffOutput;
		this.hostname = hostname;
		this.scmType = scmType;
		this.tag = tag;
		this.revision = revision;
		this.mode = mode;
		this.cvsUser = cvsUser;
		this.project = project;
		this.user = user;
		this.username = username;
		this.scmTask = scmTask;
		this.fileSeparator = fileSeparator;
		this.cvsRoot = cvsRoot;
		this.repository = repository;
		this.message = message;
		this.matchingPackageName = matchingPackageName;
		this.revisionOld = revisionOld;
	}
	
	/**
	 * C'tor without the old revision
	 */
	public CommitInfo( String format, String diff, String diffOutput, String hostname, String scmType,
			String tag, String revision, String mode, String cvsUser, ProjectDto project, UserDto user, String username,
			String scmTask, String fileSeparator, String cvsRoot, String repository, String message,String matchingPackageName )
	{
		// Leaves revisionOld at its null default; otherwise identical to the first constructor.
		this.format = format;
		this.diff = diff;
		this.diffOutput = diffOutput;
		this.hostname = hostname;
		this.scmType = scmType;
		this.tag = tag;
		this.revision = revision;
		this.mode = mode;
		this.cvsUser = cvsUser;
		this.project = project;
		this.user = user;
		this.username = username;
		this.scmTask = scmTask;
		this.fileSeparator = fileSeparator;
		this.cvsRoot = cvsRoot;
		this.repository = repository;
		this.message = message;
		this.matchingPackageName = matchingPackageName;
	}

	public String getFormat()
	{
		return format;
	}

	public String getDiff()
	{
		return diff;
	}

	public String getDiffOutput()
	{
		return diffOutput;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getScmType()
	{
		return scmType;
	}

	public String getTag()
	{
		return tag;
	}

	public String getRevision()
	{
		return revision;
	}
		
	public String getRevisionOld() {
		return revisionOld;
	}

	public String getMode()
	{
		return mode;
	}

	public String getCvsUser()
	{
		return cvsUser;
	}

	public ProjectDto getProject()
	{
		return project;
	}

	public UserDto getUser()
	{
		return user;
	}

	public String getUsername()
	{
		return username;
	}

	public String getScmTask()
	{
		return scmTask;
	}

	public String getFileSeparator()
	{
		return fileSeparator;
	}

	public String getCvsRoot()
	{
		return cvsRoot;
	}

	public String getRepository()
	{
		return repository;
	}

	public String getMessage()
	{
		return message;
	}

	public String getMatchingPackageName()
	{
		return matchingPackageName;
	}

}

/*
 * Describes one commit in a source repository. The revision is kept in the inherited name and the
 * commit message in the inherited description, and the project is reached through the repository
 * object. The changed files sit in a TreeSet, so they are ordered and deduplicated by
 * ScmChangeFileDto.compareTo, which compares paths. Merge sources and tags are stored as
 * comma-separated strings and exposed as lists or arrays. compareTo orders changesets by
 * repository first, then by submission date and id.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Provides methods to work with a commit in an SourceControl.
 *
 */
public class ScmChangeSetDto extends AbstractCommentDto implements ReferableDto, ProjectAwareDto {
	public static final String INTERWIKI_LINK_TYPE = "CHANGESET";
	public static final String RESTFUL_URL_PREFIX = "/changeset/";
	private String submitterName;
	/** Name of the commit author */
	private String authorName;
	/** The repository (module) name of this changeset */
	private String repository;
	private String tag;
	/**
	 * The state/status of the commit.
	 */
	private String state;
	private String scmTask;
	private String mergedFrom; //-- "rid\[,rid\]*
	private ScmPushDto push; //-- the push request
	private ScmRepositoryDto repositoryDto;
	private Set<TrackerItemDto> trackerItems;
	private Set<ScmChangeFileDto> changeFiles;
	/** List of commit ids the actual commit is the direct descendant of. */
	private List<String> parents;
	private Integer integrationId;

	@Override
	public Object clone() {
		// super.clone gives a shallow copy, so both sets are copied into new TreeSets to let the
		// copy add or remove entries without touching the original. The elements themselves and
		// the parents list are still shared. The new sets use natural ordering.
		ScmChangeSetDto copy = (ScmChangeSetDto) super.clone();
		if ( this.trackerItems != null ) {
			copy.trackerItems = new TreeSet<>(this.trackerItems);
		}
		if ( this.changeFiles != null ) {
			copy.changeFiles = new TreeSet<>(this.changeFiles);
		}
		return copy;
	}

	@Override
	public ProjectDto getProject() {
		// Returns null when no repository object is set.
		return this.repositoryDto != null ? this.repositoryDto.getProject() : null;
	}

	/**
	 * @return the associated repository
	 */
	public ScmRepositoryDto getRepository() {
		return repositoryDto;
	}

	/**
	 * Set the repository associated to this changeset.
	 * @param repository the associated repository
	 */
	public void setRepository( ScmRepositoryDto repository) {
		this.repositoryDto = repository;
	}

	public String getSubmitterName() {
		return submitterName;
	}

	public void setSubmitterName( String userName) {
		submitterName = userName;
	}

	public void setAuthorName( String authorName)
	{
		this.authorName = authorName;
	}

	public String getAuthorName()
	{
		return authorName;
	}

	/** The commit message, which is stored in the description field */
	public String getMessage() {
		return this.getDescription();
	}

	public String getModule() {
		return repository;
	}

	public void setModule(String module) {
		this.repository = module;
	}

	public String getRevision() {
		// The revision is stored as the inherited name, so setName and setRevision overwrite each
		// other.
		return this.getName();
	}

	public void setRevision( String revision) {
		this.setName( revision);
	}
	
	public String getTag()
	{
		return tag;
	}
	
	public void setTag( String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return the status of the commit
	 */
	public String getState()
	{
		return state;
	}

	/**
	 * Set the status of the commit
	 */
	public void setState( String state)
	{
		this.state = state;
	}
	
	public String getScmTask()
	{
		return scmTask;
	}
	
	public void setScmTask( String sccTask)
	{
		this.scmTask = sccTask;
	}

	public String getMergedFrom()
	{
		return mergedFrom;
	}

	public List<String> getMergedFromList()
	{
		if (mergedFrom != null) {
			// For example, "a,b" gives [a, b] and "a" gives [a]. Split drops empty tokens, so
			// "a,,b" also gives [a, b]. Neither returned list can grow, so use addToMergedFromList
			// to add entries.
			return mergedFrom.contains(",") ? Arrays.asList(StringUtils.split(mergedFrom, ",")) : Collections.singletonList(mergedFrom);
		}
		else return Collections.emptyList();
	}

	public void addToMergedFromList( String rid) {
		// Appends with a comma separator: starting from null, adding r1 and then r2 yields
		// "r1,r2". Duplicates are not checked.
		if ( mergedFrom == null) {
			this.mergedFrom = rid;
		}
		else {
			this.mergedFrom = this.mergedFrom + "," + rid;
		}
	}
	
	public void setMergedFrom( String mergedFrom)
	{
		this.mergedFrom = mergedFrom;
	}

	public Set<ScmChangeFileDto> getChangeFiles() {
		// Creates an empty path-ordered set on first access so callers can add to it. After this
		// call the field is never null.
		if (changeFiles == null) {
			changeFiles = new TreeSet<>();
		}
		return changeFiles;
	}

	public void setChangeFiles(Set<ScmChangeFileDto> changeFiles) {
		this.changeFiles = changeFiles;
	}

	public Set<TrackerItemDto> getTrackerItems() {
		// Unlike getChangeFiles, this can return null.
		return this.trackerItems;
	}

	public void setTrackerItems(Set<TrackerItemDto> trackerItems) {
		this.trackerItems = trackerItems;
	}

	public ScmPushDto getPush() {
		return push;
	}

	public void setPush(ScmPushDto push) {
		this.push = push;
	}

	public String getIconUrl() {
		return "/images/entity/sourcefile.gif";
	}

	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	public String getShortDescription() {
		return this.getDescription();
	}

	public String getUrlLink() {
		// For example, id 12 gives "/changeset/12".
		return RESTFUL_URL_PREFIX + getId();
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}
	
	@Override
	public int compareTo( Object obj)
	{
		// Changesets are compared by repository first. Dates and ids are passed with the other
		// changeset first, which reverses their order relative to this one.
		int result = -1;

		if ( obj == this) {
			result = 0;
		}
		else if ( obj instanceof ScmChangeSetDto) {
			ScmChangeSetDto other = (ScmChangeSetDto)obj;
			result = IdentifiableDto.compare(getRepository(), other.getRepository());
			if (result == 0) {
				result = compareDates( other.getSubmittedAt(), getSubmittedAt());
				if (result == 0) {
					result = compareInteger(other.getId(), getId());
				}
			}
		}
		else {
			result = super.compareTo( obj);
		}

		return result;
	}

	public ScmChangeFileDto getFirstModifiedFile() {
		// Returns the first file in set order whose action is "M". It returns null if no file
		// matches or the set was never created, and it does not create the set.
		if (changeFiles != null) {
			for(ScmChangeFileDto f : changeFiles) {
				if (f.getAction() != null && f.getAction().equals("M")) {
					return f;
				}
			}
		}
		return null;
	}

	public String[] getTags() {
		// A null tag gives an empty array. "v1" gives ["v1"], and " v1 , v2" gives ["v1", "v2"]
		// after trimming. In the split branch, empty tokens between commas are dropped.
		String[] result = new String[0];
		if (tag != null) {
			if (!tag.contains(",")) {
				return new String[] {StringUtils.trim(tag)};
			}
			result = StringUtils.split(tag, ",");
			for(int i=0;i<result.length;i++) {
				result[i] = StringUtils.trim(result[i]);
			}
		}
		return result;
	}

	public List<String> getParents() {
		// Stored and returned as given and may be null.
		return parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	/**
	 * @return an identifier from the source system
	 */
	public Integer getIntegrationId() {
		return integrationId;
	}

	/**
	 * Set an identifier from the source system.
	 * @param integrationId the identifier from the source system
	 */
	public void setIntegrationId(Integer integrationId) {
		this.integrationId = integrationId;
	}
}

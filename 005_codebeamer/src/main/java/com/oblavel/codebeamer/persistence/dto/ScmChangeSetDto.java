/*
 * Models a source-control changeset as a tracker item: the repository is held as the item's
 * tracker, the commit or push kind as its priority, the revision as its name, and scalar
 * attributes in numbered custom-field slots. Changed files are stored as table rows inside the
 * same custom-field map, each row a block of 100 indices starting at the first row's index, with
 * the change, old revision and copy path at offsets 1 to 3. Tags and merged-from revisions are
 * comma-joined strings in single slots, split back on read. Linked tracker items are the subjects
 * list, and the owning push is the parent item.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Changeset data transfer object.
 */
public class ScmChangeSetDto extends TrackerItemDto {

	public static final String PUSH_LINK_TYPE = "PUSH";
	public static final String COMMIT_LINK_TYPE = "CHANGESET";

	public static final String RESTFUL_URL_PREFIX = "/changeset/";

	public static final NamedDto COMMIT = new ReadOnlyNamedDto(0, "Commit");

	public static final NamedDto PUSH = new ReadOnlyNamedDto(1, "Push");

	/**
	 * Shares its id with PUSH but is applied as the default status, not as a type.
	 */
	public static final NamedDto SUBMITTED = new ReadOnlyNamedDto(1, "Resolved");

	/**
	 * NOTE: Methods can be overridden with <pre>new Comparator<ScmChangesetDto>()...</pre>
	 */
	public static final Comparator<ScmChangeSetDto> DescendingByRepositoryAndDate = new Comparator<ScmChangeSetDto>() {
		@Override
		public int compare(ScmChangeSetDto change1, ScmChangeSetDto change2) {
			// Repositories are compared in plain IdentifiableDto order; the date and id steps pass
			// their arguments swapped, so within one repository newer changesets sort first.
			int result = IdentifiableDto.compare(repository(change1), repository(change2));
			// The date comparison runs only when the repositories tie, and the id comparison only
			// when the dates also tie.
			if (result == 0 && (result = AbstractCommentDto.compareDates(submittedAt(change2), submittedAt(change1))) == 0) {
				result = IdentifiableDto.compare(change2, change1);
			}
			return result;
		};

		// These helpers let null elements reach the compare helpers as null values instead of
		// failing on a dereference.
		protected ScmRepositoryDto repository(ScmChangeSetDto change) {
			return change != null ? change.getRepository() : null;
		}

		protected Date submittedAt(ScmChangeSetDto change) {
			return change != null ? change.getSubmittedAt() : null;
		}
	};

	private String authorName;

	/** List of parent revisions. */
	private List<String> parents;

	/** ID of the ScmIntergation where the the changeset originated. */
	@Deprecated
	private Integer integrationId;

	public ScmChangeSetDto() {
		super();
		setType(COMMIT);
		setStatus(SUBMITTED); // resolved by default
	}

	public ScmChangeSetDto(Integer id) {
		super(id);
		setType(COMMIT);
		setStatus(SUBMITTED); // resolved by default
	}

	/** Creates a copy of the given source. */
	public ScmChangeSetDto(ScmChangeSetDto changeSet) {
		super(changeSet);
		if (changeSet != null) {
			// The parents list is assigned by reference, so the copy and the source share the same
			// list instance.
			parents = changeSet.getParents();
			authorName = changeSet.getAuthorName();
			integrationId = changeSet.getIntegrationId();
		}
	}

	public ScmRepositoryDto getRepository() {
		final TrackerDto tracker = getTracker();
		// Yields null when no tracker is set or when the tracker is some other TrackerDto type.
		return tracker instanceof ScmRepositoryDto ? (ScmRepositoryDto)tracker : null;
	}

	public void setRepository(ScmRepositoryDto repository) {
		setTracker(repository);
	}

	public NamedDto getType() {
		return getNamedPriority();
	}

	public void setType(NamedDto type) {
		setNamedPriority(type);
	}

	@Override
	@Deprecated
	public void setNamedPriority(NamedDto priority) {
		// Any value not equal to PUSH, null included, becomes COMMIT, and the shared constant is
		// stored instead of the argument.
		super.setNamedPriority(IdentifiableDto.equals(priority, PUSH) ? PUSH : COMMIT); // use the known child object
	}

	@Override
	@Deprecated
	public void setPriority(Integer prio) {
		// A number matching PUSH's id selects PUSH; null and every other value select COMMIT.
		super.setNamedPriority(PUSH.getId().equals(prio) ? PUSH : COMMIT); // use the known child object
	}

	public String getSubmitterName() {
		String userName = getCustomField(3);
		UserDto submitter = getSubmitter();
		// The submitter's name replaces slot 3 when the slot is empty or already contains the
		// submitter's name or email, ignoring case; e.g. a stored "Build Bot (bot)" with a
		// submitter named "bot" returns "bot", while unrelated text is returned unchanged.
		if (submitter != null && (userName == null || StringUtils.containsIgnoreCase(userName, submitter.getName()) || StringUtils.containsIgnoreCase(userName, submitter.getEmail()))) {
			userName = getSubmitter().getName();
		}
		return userName;
	}

	public void setSubmitterName(String userName) {
		setCustomField(3, userName);
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAuthorName() {
		return authorName;
	}

	/** Gets the textual description of the changeset. */
	@Deprecated
	public String getMessage() {
		return getDescription();
	}

	public String getModule() {
		return getCustomField(0);
	}

	public void setModule(String module) {
		setCustomField(0, module);
	}

	public String getRevision() {
		return getName(); // getName<-->setName
	}

	public void setRevision(String revision) {
		setName(revision); // getName<-->setName
	}

	public String getTag() {
		return getCustomField(4);
	}

	public void setTag(String tag) {
		setCustomField(4, tag);
	}

	public String getState() {
		return getCustomField(1);
	}

	public void setState(String state) {
		setCustomField(1, state);
	}

	public String getScmTask() {
		return getCustomField(2);
	}

	public void setScmTask(String sccTask) {
		setCustomField(2, sccTask);
	}

	public String getMergedFrom() {
		return getCustomField(5);
	}

	public void setMergedFrom(String mergedFrom) {
		setCustomField(5, mergedFrom);
	}

	public List<String> getMergedFromList() {
		final String mergedFrom = getMergedFrom();
		// Null yields an immutable empty list; "r1,r2" yields [r1, r2], and the split drops empty
		// tokens, so "r1,,r2" gives the same two. Neither returned list can be modified.
		if (mergedFrom == null) return Collections.emptyList();
		if (mergedFrom.contains(",")) return Arrays.asList(StringUtils.split(mergedFrom, ","));

		return Collections.singletonList(mergedFrom);
	}

	public void addToMergedFromList(String rid) {
		// Blank ids are ignored, and duplicates are not checked: adding "r2" to "r1" stores
		// "r1,r2".
		if (StringUtils.isNotBlank(rid)) {
			String mergedFrom = getMergedFrom();
			if (mergedFrom == null) {
				mergedFrom = rid;
			} else {
				mergedFrom += "," + rid;
			}
			setMergedFrom(mergedFrom);
		}
	}

	public int getChangeCount() {
		int count = 0;
		if (customField != null && customField.size() > 0) {
			// Counts rows from the highest custom-field key at or above the first table cell, so a
			// last key in row 2 gives 3 even when an earlier row is empty.
			final SortedMap<Integer, String> changes = customField.tailMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(0, 0)));
			if (changes.size() > 0) {
				final int lastCellId = TrackerLayoutLabelDto.getCustomFieldId(changes.lastKey());
				final int lastRowIdx = TrackerLayoutLabelDto.getTableRowIndex(lastCellId);
				count = lastRowIdx + 1;
			}
		}
		return count;
	}

	public Set<ScmChangeFileDto> getChangeFiles() {
		Set<ScmChangeFileDto> changeFiles = Collections.<ScmChangeFileDto>emptySet();
		final int rows = getChangeCount();
		if (rows > 0) {
			final TreeSet<ScmChangeFileDto> changes = new TreeSet<ScmChangeFileDto>();
			// Rows go into a TreeSet, so they are ordered by the file's natural order and any that
			// compare equal collapse, which can leave fewer files than getChangeCount.
			for (int row = 0, rowIdx = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(0, 0)); row < rows; row++, rowIdx += 100) {
				changes.add(new ScmChangeFileDto(this, getCustomField(rowIdx + 1), getCustomField(rowIdx + 2), getCustomField(rowIdx + 3)));
			}
			changeFiles = Collections.unmodifiableSortedSet(changes);
		}
		return changeFiles;
	}

	public void setChangeFiles(Set<ScmChangeFileDto> changeFiles) {
		// clears the custom fields before mapping the table cells in use
		if (customField != null && customField.size() > 0) {
			// Everything from the table's first index upward is removed before writing, so rows
			// from an earlier, longer set do not linger; a null or empty argument only clears.
			customField.tailMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(0))).clear();
		}
		if (changeFiles != null && changeFiles.size() > 0) {
			int rowIdx = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(0, 0));
			for (ScmChangeFileDto changeFile : changeFiles) {
				if (changeFile == null) {
					continue;
				}
				// Entries with a null or blank change are skipped without using a row, which keeps
				// rows contiguous for getChangeCount; the stored change is trimmed.
				final String change = StringUtils.trimToNull(changeFile.getChange());
				if (change != null) {
					setCustomField(rowIdx + 1, change);
					setCustomField(rowIdx + 2, changeFile.getOldRevision());
					setCustomField(rowIdx + 3, changeFile.getCopyPathWithRevision());
					rowIdx += 100;
				}
			}
		}
	}

	public Set<TrackerItemDto> getTrackerItems() {
		Set<TrackerItemDto> result = null;
		final List<? extends NamedDto> subjects = getSubjects();
		if (subjects != null && subjects.size() > 0) {
			// Non-tracker-item subjects are dropped; when none remain the method returns null
			// rather than an empty set.
			final TreeSet<TrackerItemDto> items = new TreeSet<TrackerItemDto>();
			for (NamedDto subject : subjects) {
				if (subject instanceof TrackerItemDto) {
					items.add((TrackerItemDto)subject);
				}
			}
			if (items.size() > 0) {
				result = Collections.unmodifiableSortedSet(items);
			}
		}
		return result;
	}

	public void setTrackerItems(Set<TrackerItemDto> trackerItems) {
		List<? extends NamedDto> subjects = null;
		if (trackerItems != null && trackerItems.size() > 0) {
			// An empty set is stored as null subjects, matching what getTrackerItems returns for
			// no items.
			subjects = new ArrayList<TrackerItemDto>(trackerItems);
		}
		setSubjects(subjects);
	}

	public ScmChangeSetDto getPush() {
		final TrackerItemDto parent = getParentItem();
		return parent instanceof ScmChangeSetDto ? (ScmChangeSetDto)parent : null;
	}

	@Override
	public String getIconUrl() {
		return equals(getType(), PUSH) ? "/images/push-url.gif": "/images/entity/sourcefile.gif";
	}

	@Override
	public String getInterwikiLink() {
		// For id 42 this gives "[PUSH:42]" when the type is PUSH and "[CHANGESET:42]" otherwise.
		return "[" + (equals(getType(), PUSH) ? PUSH_LINK_TYPE : COMMIT_LINK_TYPE) + ":" + (getId()) + "]";
	}

	@Override
	public String getShortDescription() {
		return getDescription();
	}

	@Override
	public String getUrlLink() {
		return RESTFUL_URL_PREFIX + getId();
	}

	public String getDiffUrl() {
		// Requires the tracker to be an ScmRepositoryDto; otherwise getRepository returns null and
		// the id lookup throws.
		return "/proj/sources/scmFileDiff?repositoryId=" + (getRepository().getId()) + "&changesetId=" + (getId());
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}

	public ScmChangeFileDto getFirstModifiedFile() {
		// Returns the first row of table 0 whose change cell starts with "*", with the next two
		// cells as old revision and copy path, or null when no row matches.
		final int rows = getTableRowCount(0);
		if (rows > 0) {
			for (int row = 0; row < rows; row++) {
				final String change = getTableCell(0, row, 0);
				if (StringUtils.startsWith(change, "*")) {
					return new ScmChangeFileDto(this, change, getTableCell(0, row, 1), getTableCell(0, row, 2));
				}
			}
		}
		return null;
	}

	public String[] getTags() {
		return splitTag(getTag());
	}

	private static final String BRANCH_TAG_SEPARATOR = ",";

	private static String[] splitTag(String tag) {
		final String[] result;
		if (tag != null) {
			if (tag.contains(BRANCH_TAG_SEPARATOR)) {
				// Each piece is trimmed, so " a , b" gives [a, b]; null gives an empty array and
				// text without a comma gives one trimmed element.
				result = StringUtils.split(tag, BRANCH_TAG_SEPARATOR);
				for (int i=0; i<result.length; i++) {
					result[i] = StringUtils.trim(result[i]);
				}
			} else {
				result = new String[] { StringUtils.trim(tag) };
			}
		} else {
			result = new String[0];
		}
		return result;
	}

	public boolean addTag(String tagOrBranch) {
		if (StringUtils.isBlank(tagOrBranch)) {
			return false;
		}
		// The LinkedHashSet keeps the existing order and drops duplicates: "main,v1" plus "v1, v2"
		// stores "main,v1,v2" and returns true, while adding only existing tags returns false and
		// leaves the slot untouched.
		final Set<String> tags = new LinkedHashSet<String>(Arrays.asList(getTags()));
		final List<String> newTags = Arrays.asList(splitTag(tagOrBranch));
		final boolean changed = tags.addAll(newTags);
		if (changed) {
			final String newTag = StringUtils.join(tags, BRANCH_TAG_SEPARATOR);
			setTag(newTag);
		}
		return changed;
	}

	/**
	 * @return SCM IDs of the parent revisions.
	 */
	public List<String> getParents() {
		return parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	/** @return the ID of the ScmIntergation where the the changeset originated. */
	@Deprecated
	public Integer getIntegrationId() {
		return integrationId;
	}

	@Deprecated
	public void setIntegrationId(Integer integrationId) {
		this.integrationId = integrationId;
	}

	/**
	 * Sorts the given change sets descending by repository and submission date.
	 */
	public static List<ScmChangeSetDto> sort(List<ScmChangeSetDto> list) {
		// Sorts in place and returns the same list; null and single-element lists come back
		// unchanged.
		if (list != null && list.size() > 1) {
			Collections.sort(list, DescendingByRepositoryAndDate);
		}
		return list;
	}

	public String getExternalUrl() {
		return getCustomField(6);
	}

	public void setExternalUrl(String externalUrl) {
		setCustomField(6, externalUrl);
	}

}

/*
 * Adapts a generic tracker item into a source-control change set by reusing inherited slots. The
 * revision is the item name, the message is the description, the repository is the tracker, and
 * the commit or push kind is the named priority. Module, state, task, submitter, tag and
 * merged-from live in custom fields 0 to 5. Changed files are table rows in custom fields, spaced
 * 100 indices apart; setChangeFiles writes them, and getChangeCount and getChangeFiles read them
 * back. Linked tracker items are kept as subjects, and the parent item is the push.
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
 * Represents a change set in the Subversion or GIT repository
 */
public class ScmChangeSetDto extends TrackerItemDto {

	/**
	 * The name of the GIT push link type
	 */
	public static final String PUSH_LINK_TYPE = "PUSH";

	/**
	 * The name of the GIT commit link type
	 */
	public static final String COMMIT_LINK_TYPE = "CHANGESET";

	public static final String RESTFUL_URL_PREFIX = "/changeset/";

	/**
	 * A commit code-change-set
	 */
	public static final NamedDto COMMIT = new ReadOnlyNamedDto(0, "Commit");
	/**
	 * Its id 1 is what setPriority matches to choose a push.
	 */
	public static final NamedDto PUSH = new ReadOnlyNamedDto(1, "Push");

	/*
	 * GIT change-sets considered as submitted by default
	 */
	public static final NamedDto SUBMITTED = new ReadOnlyNamedDto(1, "Resolved");

	/**
	 * Orders by repository ascending, then by submission date newest first, then by identity
	 * descending; null change sets yield null repository and date, leaving the null handling to
	 * the compare helpers.
	 */
	public static final Comparator<ScmChangeSetDto> DescendingByRepositoryAndDate = new Comparator<ScmChangeSetDto>() {
		@Override
		public int compare(ScmChangeSetDto change1, ScmChangeSetDto change2) {

			int result = IdentifiableDto.compare(repository(change1), repository(change2));
			// The date comparison runs only when the repositories tie, and passing change2 first
			// reverses it so newer change sets come first.
			if (result == 0 && (result = AbstractCommentDto.compareDates(submittedAt(change2), submittedAt(change1))) == 0) {
				result = IdentifiableDto.compare(change2, change1);
			}
			return result;
		}

		protected ScmRepositoryDto repository(ScmChangeSetDto change) {
			return change != null ? change.getRepository() : null;
		}

		protected Date submittedAt(ScmChangeSetDto change) {
			return change != null ? change.getSubmittedAt() : null;
		}
	};

	private String authorName;

	private List<String> parents;

	private Integer integrationId;

	/**
	 * New change sets start as commits with the resolved status.
	 */
	public ScmChangeSetDto() {
		setType(COMMIT);
		setStatus(SUBMITTED);
	}

	public ScmChangeSetDto(Integer id) {
		super(id);
		setType(COMMIT);
		setStatus(SUBMITTED);
	}

	/**
	 * Type and status come from the copied item rather than the defaults, and the parents list is
	 * shared with the source, since getParents returns the field itself.
	 */
	public ScmChangeSetDto(ScmChangeSetDto changeSet) {
		super(changeSet);
		if (changeSet != null) {
			this.parents = changeSet.getParents();
			this.authorName = changeSet.getAuthorName();
			this.integrationId = changeSet.getIntegrationId();
		}
	}

	public ScmRepositoryDto getRepository() {
		TrackerDto tracker = getTracker();
		// Yields null when the tracker is unset or is not a repository.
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
		// Any value other than PUSH, including null, is stored as COMMIT, so the type is always
		// one of the two constants.
		super.setNamedPriority(equals(priority, PUSH) ? PUSH : COMMIT);
	}

	@Override
	@Deprecated
	public void setPriority(Integer prio) {
		// Only the integer 1 maps to PUSH; any other value, including null, becomes COMMIT.
		super.setNamedPriority(PUSH.getId().equals(prio) ? PUSH : COMMIT);
	}

	public String getSubmitterName() {
		// The raw name in custom field 3 is replaced by the submitter's user name when no name is
		// stored, or when the stored text contains that user's name or email, ignoring case. For
		// example, stored "dev <dev@host>" with submitter name "dev" returns "dev".
		String userName = getCustomField(3);
		UserDto submitter = getSubmitter();
		if (submitter != null && (userName == null || StringUtils.containsIgnoreCase(userName, submitter.getName())
				|| StringUtils.containsIgnoreCase(userName, submitter.getEmail()))) {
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
		return this.authorName;
	}

	public String getMessage() {
		return getDescription();
	}

	public String getModule() {
		return getCustomField(0);
	}

	public void setModule(String module) {
		setCustomField(0, module);
	}

	/**
	 * GIT commit hash or SVN revision
	 */
	public String getRevision() {
		return getName();
	}

	/**
	 * GIT commit hash or SVN revision
	 */
	public void setRevision(String revision) {
		setName(revision);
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

	/**
	 * @return A list of merged-from commit-references
	 */
	public List<String> getMergedFromList() {
		// Returns immutable or fixed-size lists, so callers must not add to the result.
		String mergedFrom = getMergedFrom();
		if (mergedFrom == null) {
			return Collections.emptyList();
		}
		if (mergedFrom.contains(",")) {
			// StringUtils.split drops empty tokens, so "a,,b" gives [a, b].
			return Arrays.asList(StringUtils.split(mergedFrom, ","));
		}
		return Collections.singletonList(mergedFrom);
	}

	/**
	 * Blank ids are ignored and duplicates are not checked, so adding "x" twice yields "x,x".
	 */
	public void addToMergedFromList(String rid) {
		if (StringUtils.isNotBlank(rid)) {
			String mergedFrom = getMergedFrom();
			if (mergedFrom == null) {
				mergedFrom = rid;
			} else {
				mergedFrom = mergedFrom + "," + rid;
			}
			setMergedFrom(mergedFrom);
		}
	}

	/**
	 * The count is derived from the highest key at or after row 0, cell 0: the table row of that
	 * last cell plus one. This assumes the rows are contiguous; if the last key lies in row 2, the
	 * count is 3 even if row 1 is empty.
	 */
	public int getChangeCount() {
		int count = 0;
		if (customField != null && customField.size() > 0) {
			SortedMap<Integer, String> changes = customField
					.tailMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(0, 0)));
			if (changes.size() > 0) {
				int lastCellId = TrackerLayoutLabelDto.getCustomFieldId(changes.lastKey());
				int lastRowIdx = TrackerLayoutLabelDto.getTableRowIndex(lastCellId);
				count = lastRowIdx + 1;
			}
		}
		return count;
	}

	/**
	 * Rebuilds file entries from cell offsets 1 to 3 of each row and sorts them by
	 * ScmChangeFileDto's natural order, so entries comparing equal collapse into one. Returns an
	 * unmodifiable set, or an immutable empty set when there are no rows.
	 */
	public Set<ScmChangeFileDto> getChangeFiles() {
		Set<ScmChangeFileDto> changeFiles = Collections.emptySet();
		int rows = getChangeCount();
		if (rows > 0) {
			TreeSet<ScmChangeFileDto> changes = new TreeSet<ScmChangeFileDto>();
			for (int row = 0, rowIdx = TrackerLayoutLabelDto.getCustomFieldIndex(
					TrackerLayoutLabelDto.getTableRowId(0, 0)); row < rows; ++row, rowIdx += 100) {
				changes.add(new ScmChangeFileDto(this, (String) getCustomField(rowIdx + 1),
						(String) getCustomField(rowIdx + 2), (String) getCustomField(rowIdx + 3)));
			}
			changeFiles = Collections.unmodifiableSortedSet(changes);
		}
		return changeFiles;
	}

	public void setChangeFiles(Set<ScmChangeFileDto> changeFiles) {
		if (customField != null && customField.size() > 0) {
			// Everything from table 0 upward is removed first, so rows from a previous, longer
			// list do not survive.
			customField.tailMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(0))).clear();
		}
		if (changeFiles != null && changeFiles.size() > 0) {
			int rowIdx = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(0, 0));
			for (ScmChangeFileDto changeFile : changeFiles) {
				if (changeFile == null) {
					continue;
				}
				// A row with a blank change is skipped without using up an index, which keeps rows
				// contiguous as getChangeCount requires.
				String change = StringUtils.trimToNull(changeFile.getChange());
				if (change != null) {
					setCustomField(rowIdx + 1, change);
					setCustomField(rowIdx + 2, changeFile.getOldRevision());
					setCustomField(rowIdx + 3, changeFile.getCopyPathWithRevision());
					rowIdx += 100;
				}
			}
		}
	}

	/**
	 * Returns null rather than an empty set when no subject is a tracker item.
	 */
	public Set<TrackerItemDto> getTrackerItems() {
		Set<TrackerItemDto> result = null;
		List<? extends NamedDto> subjects = getSubjects();
		if (subjects != null && subjects.size() > 0) {
			TreeSet<TrackerItemDto> items = new TreeSet<TrackerItemDto>();
			for (NamedDto subject : subjects) {
				if (subject instanceof TrackerItemDto) {
					items.add((TrackerItemDto)subject);
				}
			}
			if (items.size() > 0) {
				result = Collections.<TrackerItemDto>unmodifiableSortedSet(items);
			}
		}
		return result;
	}

	public void setTrackerItems(Set<TrackerItemDto> trackerItems) {
		List<? extends NamedDto> subjects = null;
		// A null or empty set clears the subjects by passing null.
		if (trackerItems != null && trackerItems.size() > 0) {
			subjects = new ArrayList<NamedDto>(trackerItems);
		}
		setSubjects(subjects);
	}

	/**
	 * Yields null when there is no parent or the parent is not a change set.
	 */
	public ScmChangeSetDto getPush() {
		TrackerItemDto parent = getParentItem();
		return parent instanceof ScmChangeSetDto ? (ScmChangeSetDto)parent : null;
	}

	@Override
	public String getIconUrl() {
		return equals(getType(), PUSH) ? "/images/push-url.gif" : "/images/entity/sourcefile.gif";
	}

	@Override
	public String getInterwikiLink() {
		// Gives, for example, "[PUSH:42]" for a push and "[CHANGESET:42]" for a commit with id 42.
		return "[" + (equals(getType(), PUSH) ? PUSH_LINK_TYPE : COMMIT_LINK_TYPE) + ":" + getId() + "]";
	}

	@Override
	public String getShortDescription() {
		return getDescription();
	}

	@Override
	public String getUrlLink() {
		return RESTFUL_URL_PREFIX + getId();
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}

	/**
	 * Scans column 0 of table 0 and returns the first row whose change starts with "*", or null if
	 * none does.
	 */
	public ScmChangeFileDto getFirstModifiedFile() {
		int rows = getTableRowCount(0);
		if (rows > 0) {
			String change;
			for (int row = 0; row < rows; ++row) {
				change = getTableCell(0, row, 0);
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

	/**
	 * @return The splitted list of all tags, empty for null, one element for a single tag name with no comma and multiple element for comma separated tags.
	 */
	private static String[] splitTag(String tag) {
		// Each piece is trimmed, so " a , b " yields ["a", "b"].
		final String[] result;
		if (tag != null) {
			if (tag.contains(",")) {
				result = StringUtils.split(tag, ",");
				for (int i = 0; i < result.length; i++) {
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

	/**
	 * Existing order is kept and exact duplicates are dropped. For example, with tag "v1,main",
	 * addTag("main,v2") stores "v1,main,v2" and returns true, while addTag("main") returns false
	 * and leaves the tag alone.
	 */
	public boolean addTag(String tagOrBranch) {
		if (StringUtils.isBlank(tagOrBranch)) {
			return false; //do not change tag if blank tag is given
		}
		Set<String> tags = new LinkedHashSet<String>(Arrays.asList(getTags()));
		List<String> newTags = Arrays.asList(splitTag(tagOrBranch));
		boolean changed = tags.addAll(newTags);
		if (changed) {
			String newTag = StringUtils.join(tags, ",");
			this.setTag(newTag);
		}
		return changed;
	}

	public List<String> getParents() {
		return this.parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	public Integer getIntegrationId() {
		return integrationId;
	}

	public void setIntegrationId(Integer integrationId) {
		this.integrationId = integrationId;
	}

	/**
	 * The default sort order of change-sets
	 *
	 * @param list A list of change-set DTOs
	 * @return Sorted given list
	 */
	public static List<ScmChangeSetDto> sort(List<ScmChangeSetDto> list) {
		// Sorts in place; null, empty and single-element lists are returned untouched.
		if (list != null && list.size() > 1) {
			Collections.sort(list, DescendingByRepositoryAndDate);
		}
		return list;
	}

}

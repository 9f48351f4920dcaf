package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A revision of a tracker item: the item at a version, optionally within a baseline, with who
 * submitted that version, when, by which transition, and the field changes it made.
 */
public class TrackerItemRevisionDto extends VersionReferenceDto<TrackerItemDto> implements ProjectAwareDto {

	/**
	 * Type id passed to the constructors that build the reference from an id.
	 */
	public static final Integer TYPE_ID = Integer.valueOf(9);

	/**
	 * Orders the changes of a revision in field layout order (see
	 * {@link TrackerItemHistoryEntryDto#compareTo(Object)}); nulls last.
	 */
	public static final Comparator<TrackerItemHistoryEntryDto> CHANGE_COMPARATOR = new Comparator<TrackerItemHistoryEntryDto>() {
		@Override
		public int compare(TrackerItemHistoryEntryDto c1, TrackerItemHistoryEntryDto c2) {
			// A null change sorts after any other change; two nulls are equal.
			return c1 == c2 ? 0 : (c1 == null ? 1 : (c2 == null ? -1 : c1.compareTo(c2)));
		}
	};

	/**
	 * Transient, so the baseline is dropped on serialization and comes back null.
	 */
	private transient Baseline baseline;
	private UserDto submitter;
	private Date submittedAt;
	private WorkflowTransitionDto transition;
	private List<TrackerItemHistoryEntryDto> changes;

	public TrackerItemRevisionDto() {
		// Without an item, the reference is built from TYPE_ID with no id or version.
		super(TYPE_ID, null, null);
	}

	public TrackerItemRevisionDto(Integer id, Integer version, Baseline baseline) {
		super(TYPE_ID, id, version);
		this.baseline = baseline;
	}

	public TrackerItemRevisionDto(TrackerItemDto item, Integer version, Baseline baseline) {
		// Here the reference comes from the item itself, not from TYPE_ID.
		super(item, version);
		this.baseline = baseline;
	}

	public TrackerItemRevisionDto(TrackerItemDto item, Integer version, UserDto submitter, Date submittedAt, WorkflowTransitionDto transition,
			List<? extends TrackerItemHistoryEntryDto> changes) {
		this(item, version, null);
		this.submitter = submitter;
		this.submittedAt = submittedAt;
		this.transition = transition;
		// setChanges copies the list, so later edits to the caller's list do not reach this
		// revision.
		setChanges(changes);
	}

	/**
	 * Copy constructor; the change list is copied, the changes are shared.
	 */
	public TrackerItemRevisionDto(TrackerItemRevisionDto other) {
		super(other);
		if (other != null) {
			// The baseline, submitter and transition are shared with the other revision, not
			// copied.
			this.baseline = other.getBaseline();
			this.submitter = other.getSubmitter();
			this.submittedAt = other.getSubmittedAt();
			this.transition = other.getTransition();
			setChanges(other.getChanges());
		}
	}

	/**
	 * @return a revision of each item, at the item's own version
	 */
	public static List<TrackerItemRevisionDto> wrap(Collection<? extends TrackerItemDto> items) {
		// A null collection gives an empty list, never null. A null element gives a revision with
		// no item and no version.
		List<TrackerItemRevisionDto> result = new ArrayList<TrackerItemRevisionDto>(items != null ? items.size() : 0);
		if (items != null) {
			for (TrackerItemDto item : items) {
				result.add(new TrackerItemRevisionDto(item, item != null ? item.getVersion() : null, null));
			}
		}
		return result;
	}

	public Baseline getBaseline() {
		return baseline;
	}

	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	public void setTransition(WorkflowTransitionDto transition) {
		this.transition = transition;
	}

	public List<TrackerItemHistoryEntryDto> getChanges() {
		return changes;
	}

	public void setChanges(List<? extends TrackerItemHistoryEntryDto> changes) {
		// The copy keeps null as null rather than turning it into an empty list. getChanges
		// returns this copy itself, so edits through it change the revision.
		this.changes = changes != null ? new ArrayList<TrackerItemHistoryEntryDto>(changes) : null;
	}

	/**
	 * @return the change of the field with the given id in this revision, or null
	 */
	public TrackerItemHistoryEntryDto getChange(Integer fieldId) {
		if (changes != null && fieldId != null) {
			for (TrackerItemHistoryEntryDto change : changes) {
				// The first match wins. Null changes and changes without a field are skipped.
				if (change != null && change.getField() != null && fieldId.equals(change.getField().getId())) {
					return change;
				}
			}
		}
		return null;
	}

	@Override
	public ProjectDto getProject() {
		// Without an item there is no project.
		return getDto() != null ? getDto().getProject() : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TrackerItemRevisionDto) {
			// Being a subclass is enough to compare, so a subclass instance can equal a plain
			// revision.
			TrackerItemRevisionDto other = (TrackerItemRevisionDto) obj;
			// Equal only when the base reference matches and both baselines are null or equal.
			return super.equals(other) && (baseline == other.getBaseline() || (baseline != null && baseline.equals(other.getBaseline())));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Revisions without a baseline use the fixed 13, which keeps the hash consistent with
		// equals, since equal revisions have both baselines null or equal.
		return super.hashCode() ^ (baseline != null ? baseline.hashCode() : 13);
	}

	@Override
	public String getInterwikiLink() {
		// With a baseline, the link is built from the baseline id instead of the plain reference
		// link.
		return (baseline != null) ? getInterwikiLinkVersioned(baseline.getId()) : super.getInterwikiLink();
	}

	@Override
	public String getUrlLink() {
		// The same baseline rule as for the interwiki link.
		return (baseline != null) ? getUrlLinkBaselined(baseline.getId()) : super.getUrlLink();
	}
}

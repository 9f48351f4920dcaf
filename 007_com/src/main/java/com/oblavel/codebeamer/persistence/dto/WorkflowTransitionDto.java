package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A workflow transition
 */
public class WorkflowTransitionDto extends ArtifactDto implements WorkflowActionHolder{

	public static final Integer ARTIFACT_TYPE_ID = 23;

	public static final NamedDto ANY_STATUS = new ReadOnlyNamedDto(-1, "***");

    public static final AccessPermissionDto GRANTED_TO_SUBMITTER = new ReadOnlyAccessPermissionDto(null, Integer.valueOf(6), 1);
    public static final AccessPermissionDto GRANTED_TO_ASSIGNEE = new ReadOnlyAccessPermissionDto(null, Integer.valueOf(5), 1);
    public static final AccessPermissionDto GRANTED_TO_SUPERVISOR = new ReadOnlyAccessPermissionDto(null, Integer.valueOf(32), 1);

	/**
	 * Enumeration of transition events
	 */
	public enum Event {
		/** Transition between statuses; guard is a tracker view */
		StateTransition,
		/** Issue status becomes "this" */
		StateEntry,
		/** Issue status is not "this" */
		StateExit,
		/** Update certain field(s): guard is an issue changes filter */
		FieldUpdate,
		;

		/**
		 * Find an event by its identifiers
		 * @param id enumeration ordinal
		 * @return the event with the given identifiers, or <code>null</code>
		 */
		public static Event byId(int id) {
			// The values are fetched only when id is not negative, and any id outside the range
			// gives null instead of throwing.
			Event[] defined = null;
			if (id >= 0 && id < (defined = values()).length) {
				return defined[id];
			}
			return null;
		}

		/**
		 * Returns the guard view type accepts by this event
		 * @return the guard view type
		 */
		public Integer getGuardType() {
			switch (this) {
			case StateTransition:
				return TrackerViewDto.TRACKER_VIEW_TYPE;
			case FieldUpdate:
				return TrackerViewDto.ISSUE_CHANGES_FILTER;
			default:
				return null;
			}
		}

		/**
		 * Check if the a given Guard match this event.
		 *
		 * @param guard Guard to check
		 * @return true if <code>guard</code> is <code>null</code> or its type accepts by this event.
		 */
		public boolean check(TrackerViewDto guard) {
			// A null guard is always accepted. A guard with no view type never matches, and events
			// without a guard type (StateEntry, StateExit) reject every non-null guard.
			return (guard == null || (guard.getViewTypeId() != null && guard.getViewTypeId().equals(this.getGuardType())));
		}
	}

    public static class AlternateKey extends ReferenceDto<WorkflowTransitionDto>
        implements Predicate<WorkflowTransitionDto>, org.apache.commons.collections.Predicate {
        /**
         * The key reuses the reference fields: the name holds the event (plus the guard name for
         * field updates), typeId holds the source status id, and id holds the target status id.
         */
        public AlternateKey(WorkflowTransitionDto object) {
            super(object);
            if (null != object) {
                this.setName(getName(object));
                this.setTypeId(object.getFromStatusId());
                this.setId(object.getToStatusId());
            }
        }

        public static String getName(WorkflowTransitionDto object) {
            if (null != object) {
                // Only FieldUpdate transitions with a non-blank guard name put the guard in the
                // key, for example "FieldUpdate: MyFilter". All other events use just the event
                // name, so their guard does not tell keys apart.
                if (Event.FieldUpdate == object.getEvent() && null != object.getGuard()
                     && StringUtils.isNotBlank(object.getGuard().getName())) {
                    return object.getEvent().name() + ": " + object.getGuard().getName();
                }
                return object.getEvent().name();
            }
            return null;
        }

        @Override
        public int compareTo(Object obj) {
            // Anything that is not a ReferenceDto sorts before this key, so compareTo is not
            // symmetric for mixed types.
            int result = -1;
            if (obj == this) {
                result = 0;
            }
            else if (obj instanceof ReferenceDto) {
                ReferenceDto<?> other = (ReferenceDto<?>) obj;
                // The name is compared first, and the inherited comparison breaks ties only when
                // the names are equal.
                if ((result = NamedDto.compareNames(this, other)) == 0){
                    result = super.compareTo(other);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            else if (obj instanceof ReferenceDto) {
                ReferenceDto<?> other = (ReferenceDto<?>) obj;
                // The name must match as well as the inherited equality. hashCode mixes in the
                // name for the same reason, so the equals and hashCode contract holds.
                return NamedDto.compareNames(this, other) == 0 && super.equals(other);
            }
            return false;
        }

        @Override
        public boolean evaluate(Object object) {
            // This bridges the untyped commons-collections Predicate to the typed apply. Nulls and
            // other types give false.
            return (object instanceof WorkflowTransitionDto && apply((WorkflowTransitionDto)object));
        }

        @Override
        public boolean apply(WorkflowTransitionDto transition) {
            // This compares the key against the transition's current values, so a transition
            // edited after the key was made may stop matching it.
            return (null != transition
                && StringUtils.equals(this.getName(), getName(transition))
                && compareInteger(this.getTypeId(), transition.getFromStatusId()) == 0
                && compareInteger(this.getId(), transition.getToStatusId()) == 0);
        }

        /**
         * Finds a transition is the given collection matching by this alternate key
         * @param transitions the collection of the transitions
         * @return the first match or <code>null</code> when none has found
         */
        public <T extends WorkflowTransitionDto> T find(Collection<T> transitions) {
            if (null != transitions && transitions.size() > 0) {
                for (T check : transitions) {
                    if (apply(check)) {
                        return check;
                    }
                }
            }
            return null;
        }

        /**
         * Compares two transitions by their alternate keys
         * @param trans1 the first one
         * @param trans2 the second one
         * @return <code>true</code> if both transitions have the same alternate key
         */
        public static boolean equals(WorkflowTransitionDto trans1, WorkflowTransitionDto trans2) {
        	// The same reference, including two nulls, counts as equal. A single null is never
        	// equal to a non-null transition.
        	if (trans1 == trans2) {
        		return true;
        	}

        	// Unlike apply, this compares the status objects through IdentifiableDto.equals
        	// instead of bare ids.
        	return trans1 != null && trans2 != null && StringUtils.equals(getName(trans1), getName(trans2)) && IdentifiableDto.equals(trans1.getFromStatus(), trans2.getFromStatus()) && IdentifiableDto.equals(trans1.getToStatus(), trans2.getToStatus());
        }

        /**
         * match the given transition in the given collection using the alternate key
         * @param transitions the collection of candidate transitions
         * @param transition a reference transition
         * @return the first match or <code>null</code> when none has found
         */
        public static <T extends WorkflowTransitionDto> T find(Collection<T> transitions, WorkflowTransitionDto transition) {
        	if (null != transitions && transitions.size() > 0 && null != transition) {
        		for (T check : transitions) {
        			if (equals(check, transition)) {
        				return check;
        			}
        		}
        	}
            return null;
        }

        /**
         * Converts a transition collection into a lookup map by the alternate key
         *
         * @param transitions the collection of transitions
         * @return the lookup map
         */
        public static <T extends WorkflowTransitionDto>Map<AlternateKey, T> createLookupMapByAlternateKey(Collection<T> transitions) {
            // Null or empty input returns the shared immutable empty map, so callers must not add
            // to the result.
            Map<AlternateKey, T> result = Collections.emptyMap();
            if (null != transitions && transitions.size() > 0) {
                result = new HashMap<AlternateKey, T>(transitions.size());
                for (T transition : transitions) {
                    // Null elements are skipped. Transitions with equal keys overwrite each other,
                    // so only the last one is kept.
                    if (null != transition) {
                        result.put(new AlternateKey(transition), transition);
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return (null != this.getName() ? this.getName().hashCode() : 0) ^ super.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(36);
            buf.append(this.getName()).append(": ").append(this.getTypeId()).append('-').append(this.getId());
            return buf.toString();
        }
    }

    private Event event;
	private NamedDto fromStatus;
	private NamedDto toStatus;
	private NamedDto guard;
	private String predicateId;
	private Boolean hidden;
	private List<WorkflowActionDto> actions;
	private Collection<? extends AccessPermissionDto> accessPermissions;
	private boolean wildcard;

	public WorkflowTransitionDto() {
		super(ARTIFACT_TYPE_ID);
	}

	public WorkflowTransitionDto(Integer id, String label) {
		super(id, label);
		setTypeId(ARTIFACT_TYPE_ID);
	}

	public WorkflowTransitionDto(WorkflowTransitionDto transition) {
		// This is a copy constructor without extra info, attributes or action override.
		this(transition, null, null, null);
	}

	public WorkflowTransitionDto(WorkflowTransitionDto transition, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes, List<WorkflowActionDto> actions) {
		super(transition, additional, attributes);
		// The status, guard, action and permission objects are shared with the source, not copied.
		// Changing them through either transition affects both.
		if (null != transition) {
			this.event = transition.getEvent();
			this.fromStatus = transition.getFromStatus();
			this.toStatus = transition.getToStatus();
			// This reads the raw field rather than isWildcard(), so the stored flag is copied
			// unchanged.
			this.wildcard = transition.wildcard;
			this.hidden = transition.getHidden();
			this.guard = transition.getGuard();
			this.predicateId = transition.getPredicateId();
			this.actions = transition.getActions();
            this.accessPermissions = transition.getAccessPermissions();
		}

		// Actions passed in replace the source's actions. A null argument keeps the copied ones.
		if (null != actions) {
			this.actions = actions;
		}
	}
	@Override
	public WorkflowTransitionDto clone() {
		return (WorkflowTransitionDto) super.clone();
	}

	/**
	 * @return the event type of this transition
	 */
	public Event getEvent() {
		// A null event is reported as StateTransition, so a newly created transition behaves as a
		// state transition until setEvent is called.
		return event != null ? event : Event.StateTransition;
	}

	/**
	 * Set the event type of this transition
	 * @param event the event type of this transition
	 */
	public void setEvent(Event event) {
		this.event = event;
	}

	/**
	 * @return the event type identifier of this transition
	 */
	public int getEventId() {
		// The id is the enum ordinal, and byId reverses it, so reordering or inserting Event
		// constants changes what stored ids mean.
		return getEvent().ordinal();
	}

	/**
	 * @return <code>true</code> if this transition event match any of the expected one
	 */
	public boolean isA(Event... events) {
		if (null != events && events.length > 0) {
			final Event _event = getEvent();
			for (Event check : events) {
				if (null != check && check == _event) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the issue tracker this workflow belongs.
	 * @return the issue tracker this workflow belongs
	 * @see #getParent()
	 */
	@Override
	public TrackerDto getTracker() {
		final ArtifactDto parent = getParent();
		// The tracker is the parent only when the parent really is a TrackerDto. Otherwise this
		// returns null.
		return (parent instanceof TrackerDto) ? (TrackerDto)parent : null;
	}

	/**
	 * Set the issue tracker for this workflow
	 * @param tracker
	 */
	public void setTracker(TrackerDto tracker) {
		// The project is set from the tracker before the parent is set, and a null tracker clears
		// both.
		setProject(tracker != null ? tracker.getProject() : null);
		setParent(tracker);
	}

	/**
	 * Returns the source status
	 * @return the source status
	 */
	public NamedDto getFromStatus() {
		return fromStatus;
	}

	/**
	 * Set the source status
	 * @param fromStatus the source status
	 */
	public void setFromStatus(NamedDto fromStatus) {
		this.fromStatus = fromStatus;
        // The generic reference id follows the source status id, and a null source status sets it
        // to null.
        setGenericReferenceId(getFromStatusId());
	}

	/**
	 * Returns the source status id
	 * @return the source status id
	 */
	public Integer getFromStatusId() {
		return fromStatus != null ? fromStatus.getId() : null;
	}

	/**
	 * Returns the source status name
	 * @return the source status name
	 */
	public String getFromStatusName() {
		return fromStatus != null ? fromStatus.getName() : null;
	}

	/**
	 * Returns <code>true</code> if this is a wild card transition
	 * @return <code>true</code> if this is a wild card transition
	 */
	public boolean isWildcard() {
		// Only state transitions can be wildcards. Either the legacy flag or ANY_STATUS as source
		// status is enough, and any other event type returns false even when the flag is set.
		return getEvent() == Event.StateTransition && (wildcard || ANY_STATUS.equals(getFromStatus()));
	}

	/**
	 * Set the wild card flag for this transition
	 * @param wildcard <code>true</code> if this is a wild card transition
	 * @deprecated use {@link #setFromStatus(NamedDto)} with {@link #ANY_STATUS} and check if {@link #isWildcard()}
	 */
	@Deprecated
	public void setWildcard(boolean wildcard) {
		// Passing true keeps the flag only when the transition already counts as a wildcard
		// through ANY_STATUS as source, so the flag can never make a transition a wildcard on its
		// own. Passing false always clears it.
		this.wildcard = (wildcard ? isWildcard() : false);
	}

	/**
	 * Returns the target status
	 * @return the target status
	 */
	public NamedDto getToStatus() {
		return toStatus;
	}

	/**
	 * Set the target status
	 * @param toStatus the target status
	 */
	public void setToStatus(NamedDto toStatus) {
		this.toStatus = toStatus;
	}


	/**
	 * Returns the target status id
	 * @return the target status id
	 */
	public Integer getToStatusId() {
		return toStatus != null ? toStatus.getId() : null;
	}

	/**
	 * Returns the target status name
	 * @return the target status name
	 */
	public String getToStatusName() {
		return toStatus != null ? toStatus.getName() : null;
	}

	/**
	 * Returns the label of this transition
	 * @return the label of this transition
	 * @deprecated
	 */
	@Deprecated
	public String getLabel() {
		return getName();
	}

	/**
	 * @return the hidden flag
	 */
	public Boolean getHidden() {
		return hidden;
	}

	/**
	 * Set the hidden flag
	 * @param hidden
	 */
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Returns the guard filter of this transition
	 * @return the guard filter of this transition or <code>null</code>
	 */
	public NamedDto getGuard() {
		return guard;
	}

	/**
	 * Set the guard filter for this transition
	 * @param guard the guard filter
	 */
	public void setGuard(NamedDto guard) {
		this.guard = guard;
	}

	/**
     * Returns the access permissions defined by the Transition (non-standard Permissions).
     * @return the non-standard access permissions
     */
    public Collection<? extends AccessPermissionDto> getAccessPermissions() {
        return accessPermissions;
    }

    /**
     * Set the non-standard access permissions
     * @param accessPermissions
     */
    public void setAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
        this.accessPermissions = accessPermissions;
    }

    /**
	 * Returns the predicate identifier of this transition
	 * @return the predicate identifier or <code>null</code>
	 */
	public String getPredicateId() {
		return predicateId;
	}

	/**
	 * Set the predicate identifier for this transition; blank values are stored as <code>null</code>
	 * @param predicateId the predicate identifier
	 */
	public void setPredicateId(String predicateId) {
		this.predicateId = StringUtils.trimToNull(predicateId);
	}

	@Override
	public List<WorkflowActionDto> getActions() {
		return actions;
	}

	@Override
	public void setActions(List<WorkflowActionDto> actions) {
		this.actions = actions;
	}

    /**
     * Returns the alternate key of this transition
     * @return the alternate key
     */
    public AlternateKey alternateKey() {
        return new AlternateKey(this);
    }

	@Override
	public String toString() {
		// The buffer size is 80 characters plus the length of the name, which is enough for
		// typical status text. StringUtils.length returns 0 for a null name.
		final StringBuilder buf = new StringBuilder(StringUtils.length(getName()) + 80);
		buf.append(StringUtils.defaultIfEmpty(getName(), "--")).append(": ");

        final NamedDto from = getFromStatus();
		if (from != null && from.getId() != null) {
			// ANY_STATUS is printed as its name, because its id is a placeholder. Statuses without
			// an id are printed as "Unset".
			if (IdentifiableDto.equals(from, ANY_STATUS)) {
				buf.append(ANY_STATUS.getName());
			}
			else {
			    buf.append(from.getId());
			    if (StringUtils.isNotBlank(from.getName())) {
			        buf.append('#').append(from.getName());
			    }
			}
		} else {
			buf.append("Unset");
		}

		buf.append(" -> ");

		final NamedDto to = getToStatus();
		if (to != null && to.getId() != null) {
			if (IdentifiableDto.equals(to, ANY_STATUS)) {
				buf.append(ANY_STATUS.getName());
			}
			else {
			    buf.append(to.getId());
	            if (StringUtils.isNotBlank(to.getName())) {
	                buf.append('#').append(to.getName());
	            }
			}
		} else {
			buf.append("Unset");
		}
		return buf.toString();
	}

    /**
     * Create a map from transition id to the alternate key of the transition
     * @param transitions the transitions to convert
     * @return the lookup map
     */
    public static Map<Integer, ReferenceDto<WorkflowTransitionDto>> getAlternateKeyLookupMap(Collection<WorkflowTransitionDto> transitions) {
        // As with the lookup by alternate key, empty input returns an immutable empty map.
        // Transitions without an id are left out.
        Map<Integer, ReferenceDto<WorkflowTransitionDto>> result = Collections.emptyMap();
        if (null != transitions && transitions.size() > 0) {
            result = new HashMap<Integer, ReferenceDto<WorkflowTransitionDto>>(transitions.size());
            for (WorkflowTransitionDto transition : transitions) {
                if (null != transition && null != transition.getId()) {
                    result.put(transition.getId(), transition.alternateKey());
                }
            }
        }
        return result;
    }

	/**
	 * Orders {@link WorkflowTransitionDto}s by source status.
	 * Transitions without a source status come first.
	 */
	public static class SourceStatusComparator implements Comparator<WorkflowTransitionDto> {
		@Override
		public int compare(WorkflowTransitionDto wt1, WorkflowTransitionDto wt2) {
			final NamedDto from1 = wt1.getFromStatus();
			final NamedDto from2 = wt2.getFromStatus();
			// Nulls sort first, and two null source statuses compare as equal. Non-null statuses
			// use NamedDto's natural order. Null transitions are not handled.
			return from1 != null ? (from2 != null ? from1.compareTo(from2) : 1) : (from2 != null ? -1 : 0);
		}
	}

	/**
	 * Orders {@link WorkflowTransitionDto}s by target status.
	 * Transitions without a target status come first.
	 */
	public static class TargetStatusComparator implements Comparator<WorkflowTransitionDto> {
		@Override
		public int compare(WorkflowTransitionDto wt1, WorkflowTransitionDto wt2) {
			final NamedDto to1 = wt1.getToStatus();
			final NamedDto to2 = wt2.getToStatus();
			// This uses the same null-first ordering as SourceStatusComparator, but applied to the
			// target status.
			return to1 != null ? (to2 != null ? to1.compareTo(to2) : 1) : (to2 != null ? -1 : 0);
		}
	}
}

package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Provides access to tracker, workflow related history.
 */
public class TrackerLayoutHistory implements Serializable {

	/**
	 * Key of the tracker configuration date.
	 */
	public static final String TRACKER_CONFIG_DATE = "configDate";

	/**
	 * List of tracker revisions, sorted {@link #Chronologically},
	 * with latest revision being the last.
	 */
	private List<TrackerDto> trackerRevisions;

	/**
	 * Identifiers of all tracker field revisions.
	 */
	private Set<Integer> fieldObjIds;
	/**
	 * Tracker fields mapped according to their reference identifier.
	 * The field revisions within each list are sorted {@link #Chronologically},
	 * with latest revision being the last.
	 * Deleted revisions are not returned for the specific historic date.
	 */
	private Map<Integer, List<TrackerFieldDto>> fieldRevisions;
	/**
	 * Field access permissions applied to the historic layouts.
	 */
	private List<TrackerFieldAccessPermissionDto> fieldPermissions;

	/**
	 * Tracker views mapped according to their identifier.
	 * The view revisions within each list are sorted {@link #Chronologically},
	 * with latest revision being the last.
	 * Deleted revisions are not returned for the specific historic date.
	 */
	private Map<Integer, List<TrackerViewDto>> viewRevisions;

	/**
	 * Workflow transitions mapped according to their identifier.
	 * The transition revisions within each list are sorted {@link #Chronologically},
	 * with latest revision being the last.
	 * Deleted revisions are not returned for the specific historic date.
	 */
	private Map<Integer, List<WorkflowTransitionDto>> transitionRevisions;

	/**
	 * Definition of choice options per field per option.
	 * The choice option revisions within each list are sorted {@link #Chronologically},
	 * with latest revision being the last.
	 * Deleted revisions are not returned for the specific historic date.
	 */
	private Map<Integer, Map<Integer, List<ChoiceOptionDto>>> fieldOptionRevisions;

	/**
	 * Transition actions mapped to workflow transitions and then according to their identifier per transition.
	 * The action revisions within each list are sorted {@link #Chronologically},
	 * with latest revision being the last.
	 * Deleted revisions are not returned for the specific historic date.
	 */
	private Map<Integer, Map<Integer, List<WorkflowActionDto>>> workflowActionRevisions;

	/**
	 * Groups and chronologically sorts given tracker configurations.
	 *
	 * @param container			identifier of the main subject tracker,
	 * 							various history related tables are fetched
	 * 							together so reunite them in one.
	 * @param configurations	history configuration map each indexed according to their objId.
	 * 							The tracker entry is expected to solely contain
	 * 							tracker revisions.
	 */
	public TrackerLayoutHistory(Integer container, Map<Integer, List<ArtifactDto>> configurations) {
		if (container != null && configurations != null && configurations.size() > 0) {
			// Removing the tracker entry mutates the caller's map, so the loop below never sees
			// tracker revisions; the unchecked double cast relies on that entry holding only
			// TrackerDto instances.
			this.trackerRevisions = (List<TrackerDto>) (List) configurations.remove(container);

			// prepare all the workflow configuration components
			for (Map.Entry<Integer, List<ArtifactDto>> entry : configurations.entrySet()) {
				final List<ArtifactDto> revisions = entry.getValue();
				if (revisions != null && revisions.size() > 0) {
					// extract the current configuration per category
					for (ArtifactDto revision : revisions) {
						if (revision instanceof TrackerViewDto) {
							TrackerViewDto view = (TrackerViewDto) revision;
							List<TrackerViewDto> views = null;
							if (this.viewRevisions == null) {
								this.viewRevisions = new TreeMap<Integer, List<TrackerViewDto>>();
							} else {
								// Each map is created lazily on first use, so any of these fields
								// stays null when no revision of that kind was supplied; every
								// reader checks for null.
								views = this.viewRevisions.get(view.getId());
							}
							// set each view as indexed by its identifier
							if (views == null) {
								// The list is sized to the whole entry's revision count, an upper
								// bound, since one entry may mix several categories.
								this.viewRevisions.put(view.getId(), views = new ArrayList<TrackerViewDto>(revisions.size()));
							}
							views.add(view);
						} else if (revision instanceof TrackerFieldDto) {
							TrackerFieldDto field = (TrackerFieldDto) revision;
							List<TrackerFieldDto> fields = null;
							// list identifiers of all field revisions
							if (this.fieldObjIds == null) {
								this.fieldObjIds = new TreeSet<Integer>();
							}
							this.fieldObjIds.add(field.getId());
							// field children nested by objId
							if (this.fieldRevisions == null) {
								this.fieldRevisions = new TreeMap<Integer, List<TrackerFieldDto>>();
							} else {
								// Fields are grouped by generic reference id, while fieldObjIds
								// above collects getId; both keys are kept because the two
								// collections are read by different callers.
								fields = this.fieldRevisions.get(field.getGenericReferenceId());
							}
							// set each field as indexed by its reference identifier
							if (fields == null) {
								this.fieldRevisions.put(field.getGenericReferenceId(), fields = new ArrayList<TrackerFieldDto>(revisions.size()));
							}
							fields.add(field);
						} else if (revision instanceof ChoiceOptionDto) {
							ChoiceOptionDto option = (ChoiceOptionDto) revision;
							List<ChoiceOptionDto> options = null;
							Map<Integer, List<ChoiceOptionDto>> fieldOptions = null;
							// field children nested by objId
							if (this.fieldOptionRevisions == null) {
								this.fieldOptionRevisions = new TreeMap<Integer, Map<Integer, List<ChoiceOptionDto>>>();
							} else {
								// Options are nested under the parent field's generic reference
								// id, the same key used for fieldRevisions, so
								// getFieldChoiceOptionsAt must be called with that id.
								fieldOptions = this.fieldOptionRevisions.get(option.getParent().getGenericReferenceId());
							}
							if (fieldOptions == null) {
								this.fieldOptionRevisions.put(option.getParent().getGenericReferenceId(), fieldOptions = new TreeMap<Integer, List<ChoiceOptionDto>>());
							} else {
								// option children nested by objId
								options = fieldOptions.get(option.getGenericReferenceId());
							}
							// list of revisions under reference identifier
							if (options == null) {
								fieldOptions.put(option.getGenericReferenceId(), options = new ArrayList<ChoiceOptionDto>(revisions.size()));
							}
							options.add(option);
						} else if (revision instanceof WorkflowTransitionDto) {
							WorkflowTransitionDto transition = (WorkflowTransitionDto) revision;
							List<WorkflowTransitionDto> transitions = null;
							// transition revisions nested by identifier
							if (this.transitionRevisions == null) {
								this.transitionRevisions = new TreeMap<Integer, List<WorkflowTransitionDto>>();
							} else {
								transitions = this.transitionRevisions.get(transition.getId());
							}
							if (transitions == null) {
								this.transitionRevisions.put(transition.getId(), transitions = new ArrayList<WorkflowTransitionDto>(revisions.size()));
							}
							transitions.add(transition);
						} else if (revision instanceof WorkflowActionDto) {
							WorkflowActionDto action = (WorkflowActionDto) revision;
							List<WorkflowActionDto> actions = null;
							Map <Integer, List<WorkflowActionDto>> transActions = null;
							// action children nested by parent transition
							if (this.workflowActionRevisions == null) {
								this.workflowActionRevisions = new TreeMap<Integer, Map<Integer, List<WorkflowActionDto>>>();
							} else {
								// Actions are nested under their parent transition's id, which
								// getWorkflowAt looks up with the prepared transition's getId.
								transActions = this.workflowActionRevisions.get(action.getParent().getId());
							}
							if (transActions == null) {
								this.workflowActionRevisions.put(action.getParent().getId(), transActions = new TreeMap<Integer, List<WorkflowActionDto>>());
							} else {
								// action revisions nested by identifier
								actions = transActions.get(action.getId());
							}
							// list of revisions under action identifier
							if (actions == null) {
								transActions.put(action.getId(), actions = new ArrayList<WorkflowActionDto>(revisions.size()));
							}
							actions.add(action);
						}
					}
				}
			}

			// sort all configurations for historic ordering
			sortChronologically(this.trackerRevisions);
			// arrange each list of field revisions chronologically
			if (this.fieldRevisions != null && this.fieldRevisions.size() > 0) {
				for (List<TrackerFieldDto> revisions : this.fieldRevisions.values()) {
					sortChronologically(revisions);
				}
			}
			// arrange each list of view revisions chronologically
			if (this.viewRevisions != null && this.viewRevisions.size() > 0) {
				for (List<TrackerViewDto> revisions : this.viewRevisions.values()) {
					sortChronologically(revisions);
				}
			}
			// arrange each list of transition revisions chronologically
			if (this.transitionRevisions != null && this.transitionRevisions.size() > 0) {
				for (List<WorkflowTransitionDto> revisions : this.transitionRevisions.values()) {
					sortChronologically(revisions);
				}
			}
			// arrange each list of option revisions chronologically
			if (this.fieldOptionRevisions != null && this.fieldOptionRevisions.size() > 0) {
				for (Map<Integer, List<ChoiceOptionDto>> optionRevisions : this.fieldOptionRevisions.values()) {
					for (List<ChoiceOptionDto> revisions : optionRevisions.values()) {
						sortChronologically(revisions);
					}
				}
			}
			// arrange each list of action revisions chronologically
			if (this.workflowActionRevisions != null && this.workflowActionRevisions.size() > 0) {
				for (Map<Integer, List<WorkflowActionDto>> actionRevisions : this.workflowActionRevisions.values()) {
					for (List<WorkflowActionDto> revisions : actionRevisions.values()) {
						sortChronologically(revisions);
					}
				}
			}
		}
	}

	/**
	 * Comparator of artifacts based on their modification date.
	 */
	public static final Comparator<ArtifactDto> Chronologically = new Comparator<ArtifactDto>() {

		@Override
		public int compare(ArtifactDto a1, ArtifactDto a2) {

			/** * compare modification dates */
			int result = AbstractCommentDto.compareDates(getModifiedAt(a1), getModifiedAt(a2));

			/** * in case of matching dates compare identifiers */
			if (result == 0 && (result = IdentifiableDto.compare(a1, a2)) == 0) {
				/** * in case of matching identifiers, compare versions */
				result = IdentifiableDto.compareInteger(a1.getVersion(), a2.getVersion());
			}

			return result;
		}

		protected Date getModifiedAt(ArtifactDto artifact) {
			return artifact != null ? artifact.getLastModifiedAt() : null;
		}
	};

	/**
	 * Chronologically sort given list if it contains more then one element.
	 *
	 * @param list	list of artifacts to sort.
	 */
	protected static <T extends ArtifactDto> List<T> sortChronologically(List<T> list) {
		if (list != null && list.size() > 1) {
			// Sorts the list in place, so the caller's list is reordered.
			Collections.sort(list, Chronologically);
		}
		return list;
	}

	/**
	 * Get list of tracker revisions in historic order.
	 * @return list of tracker revisions in historic order.
	 */
	public List<TrackerDto> getTrackerRevisions() {
		return this.trackerRevisions;
	}

	/**
	 * Gets tracker configuration at given moment of history.
	 *
	 * @param historicDate	historic date of the configuration on items.
	 *
	 * @return tracker configuration at given date,
	 * 		   latest if no date was provided.
	 */
	public TrackerDto getTrackerRevisionAt(Date historicDate) {
		return findRevisionAt(this.trackerRevisions, historicDate);
	}

    /**
     * Gets tracker configuration date.
     *
     * @param historicTracker	historic tracker to get configuration date of.
     * @param historicDate	date to return if the tracker has no readable configuration date.
     *
     * @return tracker configuration date.
     */
    public Date getTrackerConfigDate(TrackerDto historicTracker, Date historicDate) {
		if (historicTracker != null) {
			try {
				// getDate may throw for a malformed stored value; any failure keeps the supplied
				// date.
				final Date configDate = historicTracker.getDate(TRACKER_CONFIG_DATE);
				if (configDate != null) {
					historicDate = configDate;
				}
			} catch (Exception e) {
				// keep the given date if the configuration date cannot be read
			}
		}
    	return historicDate;
    }

	/**
	 * Gets list of all tracker fields ever available on the artifacts.
	 * The method can be used to provide field label history if need-be.
	 *
	 * @return set of field identifiers that were used on tracker items at least once.
	 */
	public Set<Integer> getTrackerFieldIds() {
		return this.fieldObjIds;
	}

	/**
	 * Assign field permissions to the historic artifact sequence.
	 *
	 * @param fieldPermissions	list of field permissions in historic order,
	 * 							transformation copies complex instance graph
	 * 							therefore may consume considerable memory.
	 */
	public void setTrackerFieldPermissions(List<TrackerFieldAccessPermissionDto> fieldPermissions) {
		// Never null after this call; an empty or null argument becomes an empty list, and the
		// wrapped list still reflects later changes to the caller's list.
		this.fieldPermissions = fieldPermissions != null && fieldPermissions.size() > 0 ?
				Collections.unmodifiableList(fieldPermissions) : Collections.<TrackerFieldAccessPermissionDto>emptyList();
	}

	/**
	 * Picks fields that were available on the tracker items at given time, and builds tracker layout
	 * accordingly as it may differ considerably or even completely to the current one.
	 *
	 * @param historicDate	historic moment to fetch the tracker configuration,
	 * 						latest if <tt>null</tt> was passed.
	 * @param itemsLayout	it is assumed tracker layout won't change or will change gradually as
	 * 						it is rather difficult to input or transform custom arranged layout of new
	 * 						items to historic ones retroactively, therefore the current layout is
	 * 						supplied to pick items from and form a historic layout dynamically,
	 * 						or <tt>null</tt> to create completely dynamic one.
	 * @param fieldDao		service to fetch field defaults through, if needed.
	 *
	 * @return tracker layout at requested historic moment.
	 */
	public BasicLayoutDto getBasicLayoutAt(final Date historicDate, BasicLayoutDto itemsLayout, final TrackerFieldDaoImpl fieldDao) {
		// Returned when no tracker revision exists at the date, including when the tracker was
		// deleted then.
		BasicLayoutDto result = BasicLayoutBuilder.EMPTY_LAYOUT;

		final TrackerDto historicTracker = getTrackerRevisionAt(historicDate);
		if (historicTracker != null) {
			// if historic tracker does not use specified template
			if (itemsLayout != null && (itemsLayout.getTracker() == null ||
					IdentifiableDto.compareInteger(itemsLayout.getTracker().getId(), historicTracker.getTemplateId()) != 0)) {
				itemsLayout = null; // picker layout from the specified templates won't work
			}
			// fabricate the historic layout
			result = new BasicLayoutBuilder(historicTracker, itemsLayout, fieldDao) {

				@Override
				protected List<TrackerLayoutLabelDto> getDeclaredFields() {
					List<TrackerLayoutLabelDto> declaredFields = Collections.emptyList();
					if (fieldRevisions != null && fieldRevisions.size() > 0) {
						declaredFields = new ArrayList<TrackerLayoutLabelDto>(fieldRevisions.size());
						for (List<TrackerFieldDto> fieldHistory : fieldRevisions.values()) {
							TrackerFieldDto fieldRevision = TrackerLayoutHistory.findRevisionAt(fieldHistory, historicDate);
							if (fieldRevision != null) {
								// The stored configuration is cloned so building the layout never
								// alters the cached revision shared by later calls.
								TrackerLayoutLabelDto definition = fieldRevision.getConfiguration().clone();
								// clone reference filters so the stored revision stays untouched
								Collection<? extends ReferenceFilterDto> refFilters = definition.getReferenceFilters();
								if (refFilters != null && refFilters.size() > 0) {
									final List<ReferenceFilterDto> refCopy = new ArrayList<ReferenceFilterDto>(refFilters.size());
									for (ReferenceFilterDto refFilter : refFilters) {
										// Null filters are copied as null to keep the list's size
										// and positions.
										refCopy.add(refFilter != null ? refFilter.clone() : refFilter);
									}
									definition.setReferenceFilters(refCopy);
								}
								// include definitions of all matching rows at the period
								declaredFields.add(definition);
							}
						}
					}
					return declaredFields;
				}
				@Override
				protected Map<Integer, List<ReferenceFilterDto>> getReferenceFiltersPerField() {
					// no need to apply current settings on the fly
					return null;
				}
				@Override
				protected List<TrackerLayoutLabelDto> getFieldDefaults() {
					// no field defaults are applied to historic layouts
					return Collections.<TrackerLayoutLabelDto>emptyList();
				}
				@Override
				protected List<TrackerFieldAccessPermissionDto> getFieldPermissions() {
					return TrackerLayoutHistory.this.fieldPermissions;
				}
			}.build();
		}
		return result;
	}

	/**
	 * Picks choice options that were available on the tracker items at given time, and builds choice
	 * options accordingly as it may differ considerably or even completely to the current one.
	 *
	 * @param historicDate	historic moment to fetch the tracker configuration,
	 * 						latest if <tt>null</tt> was passed.
	 * @param itemsOptions	it is assumed choice options won't change or will change gradually as
	 * 						it is rather difficult to input or transform custom arranged layout of new
	 * 						items to historic ones retroactively, therefore the current options are
	 * 						supplied to pick items from and form the historic options dynamically,
	 * 						or <tt>null</tt> to create completely dynamic ones.
	 *
	 * @return transformed choice options on field basis.
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsAt(Date historicDate, Map<Integer, Map<Object, TrackerChoiceOptionDto>> itemsOptions) {
		List<ChoiceOptionDto> items = Collections.<ChoiceOptionDto>emptyList();

		if (this.fieldOptionRevisions != null && this.fieldOptionRevisions.size() > 0) {

			// The capacity of ten options per field is only a sizing guess; the list grows as
			// needed.
			items = new ArrayList<ChoiceOptionDto>(this.fieldOptionRevisions.size() * 10);
			for (Map<Integer, List<ChoiceOptionDto>> fieldOptions: this.fieldOptionRevisions.values()) {
				for (List<ChoiceOptionDto> optionHistory : fieldOptions.values()) {
					// include latest definitions of all seen rows at the period
					ChoiceOptionDto option = findRevisionAt(optionHistory, historicDate);
					if (option != null) {
						items.add(option);
					}
				}
			}
		}

		return ChoiceOptionDaoImpl.buildChoiceOptions(items, itemsOptions);
	}

	/**
	 * Picks choice options that were available on the tracker items at given time, and builds choice
	 * options accordingly as it may differ considerably or even completely to the current one.
	 *
	 * @param container		field to get the choice options for.
	 * @param historicDate	historic moment to fetch the tracker configuration,
	 * 						latest if <tt>null</tt> was passed.
	 * @param pickerStates	it is assumed choice options won't change or will change gradually as
	 * 						it is rather difficult to input or transform custom arranged layout of new
	 * 						items to historic ones retroactively, therefore the current options are
	 * 						supplied to pick items from and form the historic options dynamically,
	 * 						or <tt>null</tt> to create completely dynamic ones.
	 *
	 * @return transformed choice options for the requested field.
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionsAt(Integer container, Date historicDate, Map<Object, TrackerChoiceOptionDto> pickerStates) {
		Map<Object, TrackerChoiceOptionDto> result = pickerStates;
		// Without options for this field, the supplied picker states are returned unchanged, or an
		// empty map if they are null.
		Map<Integer, List<ChoiceOptionDto>> fieldOptions = this.fieldOptionRevisions != null && container != null ? this.fieldOptionRevisions.get(container) : null;
		if (fieldOptions != null && fieldOptions.size() > 0) {
			List<ChoiceOptionDto> items = new ArrayList<ChoiceOptionDto>(fieldOptions.size());
			for (List<ChoiceOptionDto> optionHistory : fieldOptions.values()) {
				// include definitions of all seen rows at the period
				ChoiceOptionDto option = findRevisionAt(optionHistory, historicDate);
				if (option != null) {
					items.add(option);
				}
			}
			// Only this field's picker states are passed, so the built map is read back under the
			// same key.
			result = ChoiceOptionDaoImpl.buildChoiceOptions(items, Collections.singletonMap(container, pickerStates)).get(container);
		}
		return result != null ? result : Collections.<Object, TrackerChoiceOptionDto>emptyMap();
	}

	/**
	 * Builds workflow transitions to/from given set of status using transitions supplied by caller and sync that with historic changes.
	 *
	 * @param historicDate	moment to get the transitions for,
	 * 						latest if <tt>null</tt> was passed.
	 * @param pickerStates	ability to pick available workflow state from the tracker
	 * 						state choice options.
	 * @param itemTransitions	it is assumed workflow won't change or will change gradually as
	 * 						it is rather difficult to input or transform custom arranged layout of new
	 * 						items to historic ones retroactively, therefore the current transitions are
	 * 						supplied to pick items from and form historic transitions dynamically,
	 * 						or <tt>null</tt> to create completely dynamic workflow.
	 * @param actionDao		service to finish merging the transition actions.
	 *
	 * @return transition sequence at requested historic moment.
	 */
	public List<WorkflowTransitionDto> getWorkflowAt(final Date historicDate, Map<Object, TrackerChoiceOptionDto> pickerStates, List<WorkflowTransitionDto> itemTransitions, WorkflowActionDaoImpl actionDao) {
		final TrackerDto historicTracker = getTrackerRevisionAt(historicDate);

		// build transitions
		final Map<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto> logical = new HashMap<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto>(32);
		final Map<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>> permissions = new HashMap<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>>(32);
		// pick the current transitions on the field configuration to match history with
		final Map<ReferenceDto<WorkflowTransitionDto>, Map<WorkflowActionDto.AlternateKey, WorkflowActionDto>> lifecycle = new HashMap<ReferenceDto<WorkflowTransitionDto>, Map<WorkflowActionDto.AlternateKey, WorkflowActionDto>>(32);
		// Current transitions are merged first; the historic ones merged afterwards in the next
		// loop are placed on top of them.
		if (itemTransitions != null && itemTransitions.size() > 0) {
			for (WorkflowTransitionDto transition : itemTransitions) {
				// make sure the transition is still logically consistent with the field configuration
				ReferenceDto<WorkflowTransitionDto> AK = WorkflowTransitionDaoImpl.mergeTransition(prepare(transition, historicTracker, pickerStates), logical, permissions);
				if (AK != null) {
					// base the action set also on the current settings
					List<WorkflowActionDto> actions = transition.getActions();
					if (actions != null && actions.size() > 0) {
						for (WorkflowActionDto action : actions) {
							if (action != null) {
								// Actions from the current settings are added with false, historic
								// ones below with true, so the two sources are told apart when
								// merged.
								WorkflowActionDaoImpl.addAction(AK, prepare(action, transition), lifecycle, false);
							}
						}
					}
				}
			}
		}

		// put history of all transitions on top of the current settings.
		// iterate the changing transition set and populate them with back-dated configuration
		if (this.transitionRevisions != null && this.transitionRevisions.size() > 0) {
			for (List<WorkflowTransitionDto> transHistory : this.transitionRevisions.values()) {
				// check if the transition is still relevant by the historic date
				WorkflowTransitionDto transition = findRevisionAt(transHistory, historicDate);
				if (transition != null) {
					// populate the historic transition set with dynamic transitions
					ReferenceDto<WorkflowTransitionDto> AK = WorkflowTransitionDaoImpl.mergeTransition(transition = prepare(transition, historicTracker, pickerStates), logical, permissions);
					if (AK != null && this.workflowActionRevisions != null) {
						// iterate the changing action set
						Map<Integer, List<WorkflowActionDto>> transActions = this.workflowActionRevisions.get(transition.getId());
						if (transActions != null && transActions.size() > 0) {
							for (List<WorkflowActionDto> actionHistory : transActions.values()) {
								WorkflowActionDto action = findRevisionAt(actionHistory, historicDate);
								if (action != null) {
									WorkflowActionDaoImpl.addAction(AK, prepare(action, transition), lifecycle, true);
								}
							}
						}
					}
				}
			}
		}

		// and package back fabricated transitions into a sequence
		List<WorkflowTransitionDto> result = Collections.emptyList();
		// The cache instance is requested with a null argument.
		EntityCache cache = EntityCache.getInstance(null);
		// install a historic field resolver so fields are populated according to the historic moment
	    Object handler = cache.addResource("itemFieldHandler", HistoricItemFieldResolver.getInstance(cache, historicDate));
	    try {
			result = WorkflowTransitionDaoImpl.finishMerge(logical, permissions, actionDao.finishMerge(cache, lifecycle), true);
		} finally {
			cache.addResource("itemFieldHandler", handler);
		}
		return result;
	}

	/**
	 * Prepare propagated tracker and status references on this transition.
	 *
	 * @param transition	transition to prepare.
	 * @param tracker		parent tracker owner.
	 * @param states		from/to status choices.
	 *
	 * @return transition link to the historic tracker.
	 */
	protected WorkflowTransitionDto prepare(WorkflowTransitionDto transition, TrackerDto tracker, Map<Object, TrackerChoiceOptionDto> states) {
		if (transition != null) {
			// Cloned so setting tracker and status objects never changes the stored revision or
			// the caller's transition.
			transition = transition.clone();

			transition.setTracker(tracker);
			// resolve from-status into appropriate selection
			Integer fromStatusId = transition.getGenericReferenceId();
			if (fromStatusId != null) {
				if (WorkflowTransitionDto.ANY_STATUS.getId().equals(fromStatusId)) {
					transition.setFromStatus(WorkflowTransitionDto.ANY_STATUS);
				} else if (states != null) {
					// An id missing from the states leaves the from-status null.
					transition.setFromStatus(states.get(fromStatusId));
				}
			}

			if (transition.getStatus() != null) {
				if (IdentifiableDto.equals(transition.getStatus(), WorkflowTransitionDto.ANY_STATUS)) {
					transition.setToStatus(WorkflowTransitionDto.ANY_STATUS);
				} else if (states != null) {
					transition.setToStatus(states.get(transition.getStatus().getId()));
				} else {
					// Without states the to-status keeps only the stored reference's name and id.
					transition.setToStatus(new NamedDto(transition.getStatus()));
				}
			}
		}
		return transition;
	}

	/**
	 * Prepare historic reference to transition parent and overridden fields on this action.
	 *
	 * @param action	action to prepare.
	 * @param parent	parent transition owner.
	 *
	 * @return action linked to the historic transition.
	 */
	protected WorkflowActionDto prepare(WorkflowActionDto action, WorkflowTransitionDto parent) {
		if (action != null) {
			// Cloned for the same reason as the transition, so the shared action revision is not
			// altered.
			action = action.clone();

			action.setParent(parent);
			// replace linked field updates with their overrides
			List<TrackerLayoutLabelDto> fieldUpdates = action.getFieldUpdates();
			if (fieldUpdates != null && fieldUpdates.size() > 0) {
				final List<TrackerLayoutLabelDto> copyUpdates = new ArrayList<TrackerLayoutLabelDto>(fieldUpdates.size());
				for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
					if (fieldUpdate != null) {
						if (fieldUpdate instanceof LinkedLayoutLabelDto) {
							// A linked field update is replaced by its overrides; the stored
							// action keeps the original list since a new list is set.
							fieldUpdate = ((LinkedLayoutLabelDto) fieldUpdate).getOverrides();
						}
						// May add null if overrides are absent; only null input entries are
						// skipped.
						copyUpdates.add(fieldUpdate); // NOSONAR - cannot be null
					}
				}
				action.setFieldUpdates(copyUpdates);
			}

		}
		return action;
	}

	/**
	 * Gets configuration at the moment of history from the specified tracker's all past configurations.
	 *
	 * @param configurations	tracker's history configurations.
	 * @param historicDate		historic date of the configuration on items.
	 *
	 * @return configuration at given date.
	 */
	public static <T extends ArtifactDto> T findRevisionAt(List<T> configurations, Date historicDate) {
		T result = null;

		if (configurations != null && configurations.size() > 0) {
			// if a date was provided
			if (historicDate != null) {
				// find the last configuration not modified after the given date
				for (T config : configurations) {
					// The walk relies on ascending order: it stops at the first revision modified
					// after the date, so the last one kept is the newest not later than it. With
					// revisions at 10:00, 11:00 and 12:00 and a date of 11:30, the 11:00 one is
					// returned. A null modification date here throws.
					if (config.getLastModifiedAt().compareTo(historicDate) > 0) {
						break;
					}
					result = config;
				}
			} else {
				// return the latest if no moment was provided
				result = configurations.get(configurations.size() - 1);
			}
			// treat deleted configurations as absent
			if (result != null && result.isDeleted()
					&& (result.getDeletedLevel() < 9999 || StringUtils.equals(result.getComment(), "Modified: deleted"))) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * {@link #fieldRevisions}
	 *
	 * @return {@link #fieldRevisions}
	 */
	public Map<Integer, List<TrackerFieldDto>> getFieldRevisions() {
		return fieldRevisions;
	}

	/**
	 * {@link #transitionRevisions}
	 * @return {@link #transitionRevisions}
	 */
	public Map<Integer, List<WorkflowTransitionDto>> getTransitionRevisions() {
		return transitionRevisions;
	}

}

package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.RegexpUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

public class TrackerManager extends AbstractEntityManagerImpl
	implements EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>, ArtifactManager.Extension<TrackerDto> {	

	private TrackerDaoImpl trackerDao;

	private TrackerLayoutDaoImpl trackerLayoutDao;

	private WorkflowTransitionDao workflowTransitionDao;

	private TrackerItemEscalationDao trackerItemEscalationDao;
	
	private TrackerFieldDao trackerFieldDao;

	private TrackerViewDao trackerViewDao;

	private ProjectManager projectManager;

	private ArtifactManager artifactManager;

	private TrackerItemManager trackerItemManager;

	/**
	 * Set the complete tracker configuration + layout.
	 */
	protected void setConfiguration(HttpServletRequest request, UserDto user, TransactionStatus transaction, Date modifiedAt, TrackerConfigurationDto trackerConfig, Predicate<ArtifactDto> newObject, boolean resetOwner, ReferenceReplacements referenceReplacements) {
		TrackerDto tracker = trackerConfig != null ? trackerConfig.getTracker() : null;
		// A configuration without a tracker, or a tracker without an id, is ignored, because every
		// step below attaches data to that tracker.
		if (tracker == null || tracker.getId() == null) {
			return;
		}

		// One timestamp is used for all created views, transitions, layout and choices, so they
		// share a consistent modification time.
		if (modifiedAt == null) {
			modifiedAt = new Date();
		}

		List<TrackerViewDto> views = trackerConfig.getTrackerViews();
		if (views != null && views.size() > 0)
			for (TrackerViewDto view : views) {
				if (view == null || view instanceof ReadOnlyDto) {
					continue;
				}

				view.setParent(tracker);
				// Dashboard views, and reference views whose advanced criteria contain
				// "TASK.flags" without "check_bits(", are skipped after their parent is set, so
				// they are neither created nor updated.
				if (TrackerViewDto.DASHBOARD_LAYOUT.getId().equals(view.getLayoutId())
						|| TrackerViewDto.REFERENCE_VIEW_TYPE.equals(view.getViewTypeId()) && StringUtils.contains(view.getAdvancedCriteria(), "TASK.flags") && !StringUtils.contains(view.getAdvancedCriteria(), "check_bits(")) {
					continue;
				}

				if (referenceReplacements != null && StringUtils.isNotBlank(view.getRawCriteria())) {
					view.setRawCriteria(RegexpUtils.replaceAllRegexpMatches(view.getRawCriteria(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
				}
				// The predicate decides create versus update. Owner and creation time are only set
				// on new views when resetOwner is true or no owner exists, so imported ownership
				// is kept otherwise.
				if (newObject.apply(view)) {
					if (resetOwner || view.getOwner() == null) {
						view.setCreatedAt(modifiedAt);
						view.setOwner(user);
						view.setLastModifiedBy(user);
					}
					trackerViewDao.create(view);
				} else {
					if (resetOwner || view.getLastModifiedBy() == null) {
						view.setLastModifiedBy(user);
					}
					trackerViewDao.update(view);
				}
			}
	
		// tracker global layout
		trackerLayoutDao.create(user, modifiedAt, trackerConfig);
	
		// permissions and default values
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific = trackerConfig.getDefaultsPerStatusAndField();
		if (statusSpecific != null && statusSpecific.size() > 0) {
			// The initial capacity assumes about 32 fields per status, for example 4 statuses give
			// 128. It only sizes the list and does not limit it.
			List<TrackerLayoutLabelDto> flatList = new ArrayList<TrackerLayoutLabelDto>(statusSpecific.size() * 32);
			for (Map<Integer, TrackerLayoutLabelDto> status : statusSpecific.values()) {
				if (status == null || status.size() <= 0) {
					continue;
				}
				for (TrackerLayoutLabelDto field : status.values()) {
					if (field == null || field.getId() == null) {
						continue;
					}
					// Read-only labels still go into the flat list, but their default value and
					// filter are not rewritten.
					if (referenceReplacements != null && !(field instanceof ReadOnlyDto)) {
						if (StringUtils.isNotBlank(field.getDefaultValue())) {
							field.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(field.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
						if (StringUtils.isNotBlank(field.getFilter())) {
							field.setFilter(RegexpUtils.replaceAllRegexpMatches(field.getFilter(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
					}
					flatList.add(field);
				}
			}
			// Permissions are written before default values, both from the same flattened list of
			// every status and field label.
			trackerLayoutDao.setPermissions(transaction, user, tracker, flatList);
			trackerLayoutDao.setDefaultValues(transaction, user, tracker, trackerConfig, flatList);
		}
	
		// field choice values
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldOptions = trackerConfig.getChoiceFieldValues();
		if (choiceFieldOptions != null && choiceFieldOptions.size() > 0) {
			for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> choices : choiceFieldOptions.entrySet()) {
				TrackerLayoutLabelDto field = trackerConfig.getField(choices.getKey());
				Map<Object, TrackerChoiceOptionDto> fieldChoices = choices.getValue();
				if (field == null || fieldChoices == null || fieldChoices.size() <= 0) {
					continue;
				}
				trackerLayoutDao.setTrackerFieldChoices(user, modifiedAt, field, fieldChoices.values());
			}
		}
	
		// field value combinations
		Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = trackerConfig.getFieldValueCombinations();
		if (fieldValueCombinations != null && fieldValueCombinations.size() > 0) {
			// Dependency chains are computed once for the whole configuration; each field's chain
			// is looked up by its id, and a field with no chain passes null to the DAO.
			Map<Integer, List<Integer>> fieldDependencies= new DependsOnHierarchy(trackerConfig).getDependencyChains();
			for (Map.Entry<Integer, Set<Map<Integer, String>>> combinedField : fieldValueCombinations.entrySet()) {
				Set<Map<Integer, String>> valueCombinations = combinedField.getValue();
				if (referenceReplacements != null && valueCombinations != null && valueCombinations.size() > 0) {
					for (Map<Integer, String> valueCombination : valueCombinations) {
						if (valueCombination == null || valueCombination.size() <= 0) {
							continue;
						}
						// The rewrite covers the whole combination; if its map rejects setValue,
						// the loop stops at the first entry and that combination keeps its
						// remaining original values, while the rest are still processed.
						try {
							for (Map.Entry<Integer, String> field : valueCombination.entrySet()) {
								field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
						catch (UnsupportedOperationException e) {
							// the map may be unmodifiable, just ignore it
						}
					}
				}
				// Value combinations are stored even when no reference replacements are given; the
				// replacement only rewrites them beforehand.
				trackerFieldDao.setValueCombinations(user, trackerConfig, fieldDependencies.get(combinedField.getKey()), valueCombinations);
			}
		}
	
		// status transitions
		List<WorkflowTransitionDto> transitions = trackerConfig.getTransitions();
		if (transitions != null && transitions.size() > 0) {
			for (WorkflowTransitionDto transition : transitions) {
				if (transition == null || transition instanceof ReadOnlyDto) {
					continue;
				}
				if (resetOwner || transition.getOwner() == null) {
					transition.setCreatedAt(modifiedAt);
					transition.setOwner(user);
					transition.setLastModifiedBy(user);
				}
				List<WorkflowActionDto> actions = transition.getActions();
				if (referenceReplacements != null && actions != null && actions.size() > 0) {
					for (WorkflowActionDto action : actions) {
						if (action == null || action instanceof ReadOnlyDto) {
							continue;
						}
						Map<String, Object> attributes = action.getAttributes();
						if (attributes != null && attributes.size() > 0) {
							// The attribute names are copied into a sorted set before setAttribute
							// is called, so the attribute map is never changed while its key set
							// is iterated, and names are handled in a fixed order.
							Set<String> names = new TreeSet<String>(attributes.keySet());
							for (String name : names) {
								Object value = action.getAttribute(name);
								if (value instanceof String) {
									action.setAttribute(name, RegexpUtils.replaceAllRegexpMatches((String)value, ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
								}
							}
						}
	
						List<TrackerLayoutLabelDto> parameters = action.getParameters();
						if (parameters != null && parameters.size() > 0) {
							for (TrackerLayoutLabelDto parameter : parameters) {
								// Parameters and field updates with a null default value are
								// skipped, since there is nothing to rewrite.
								if (parameter == null || parameter.getDefaultValue() == null || parameter instanceof ReadOnlyDto) {
									continue;
								}
								parameter.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(parameter.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
						List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
						if (updates != null && updates.size() > 0) {
							for (TrackerLayoutLabelDto update : updates) {
								if (update == null || update.getDefaultValue() == null || update instanceof ReadOnlyDto) {
									continue;
								}
								update.setDefaultValue(RegexpUtils.replaceAllRegexpMatches(update.getDefaultValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
							}
						}
					}
				}
			}
			// All transitions are stored, including read-only ones that were skipped during
			// rewriting.
			workflowTransitionDao.setStateTransitions(user, modifiedAt, tracker, transitions);
		}
	
		// workflow escalation rules
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = trackerConfig.getEscalationRules();
		if (escalations != null && escalations.size() > 0) {
			trackerItemEscalationDao.setEscalationRules(user, tracker, escalations);
		}
	
		// notification configuration
		Collection<TrackerNotificationDto> notifications = trackerConfig.getNotifications();
		if (notifications != null && notifications.size() > 0) {
			// Notifications are only replaced when the configuration has some; an empty or null
			// collection leaves the existing ones as they are.
			trackerDao.setTrackerNotificationConfig(tracker.getId(), null, notifications);
		}
	}

	public void setTrackerItemCustomFields(ReferenceReplacements referenceReplacements, Object trackerItems) {
		// Item custom fields are rewritten in place and nothing is persisted here; any argument
		// that is not a collection is ignored.
		if (referenceReplacements != null && trackerItems instanceof Collection<?>) {
			Collection<TrackerItemDto> items = (Collection<TrackerItemDto>)trackerItems;
			if (items.size() > 0) {
				for (TrackerItemDto item : items) {
					if (item == null || item instanceof ReadOnlyDto) {
						continue;
					}
					Map<Integer, String> customFields = item.getCustomFields();
					if (customFields != null && customFields.size() > 0) {
						for (Map.Entry<Integer, String> field : customFields.entrySet()) {
							field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(), ReferenceReplacements.REF_ID_PATTERN, referenceReplacements));
						}
					}
				}
			}
		}
	}

	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer trackerId) {
		TrackerDto tracker = findById(user, trackerId);

		// Returns null when the tracker is not found.
		return tracker != null
				? projectManager.getWorkTimeCalender(user, tracker.getProject().getId())
				: null;
	}

	public TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto user, Integer trackerId, Collection<?> fields, int resultItemLimit) {
		// Stays null when the tracker id or the fields are null.
		TrackerItemsWithFieldValuesDto result = null;
		if (trackerId != null && fields != null) {
			List<Integer> trackerIds = null;
			NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			// For a tracker with derived trackers, items are counted across the whole subtree; the
			// collector's second argument includes the tracker itself. Otherwise only the tracker
			// itself is counted.
			if (node != null && node.hasChildren()) {
				NodeHierarchy.NodeIdCollector derivedTrackerIds = new NodeHierarchy.NodeIdCollector();
				node.traverseDown(derivedTrackerIds, true);
				trackerIds = derivedTrackerIds;
			} else {
				trackerIds = Collections.singletonList(trackerId);
			}
			result = trackerItemManager.getTrackerItemDao().countTrackerItemsWithFieldValues(user, trackerIds, fields, resultItemLimit);
		}
		return result;
	}

	protected void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date date, List<TrackerLayoutDto> layouts) throws RejectedExecutionException, TimeoutException {
		if (layouts != null && !layouts.isEmpty()) {
			for (TrackerLayoutDto layout : layouts) {
				trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, date, layout.getTracker(), layout, null);
			}
		}
	}

	/**
	 * Rebase the child trackers of the given trackers, which are not removed themselves, onto the nearest remaining template.
	 * 
	 * @param trackerIds ids of the removed trackers, collected from the given trackers if null
	 * @param templates trackers which are removed
	 * @return original layout settings of the trackers before the reset took place
	 * @throws Exception when resetting layout fails
	 */
	protected List<TrackerLayoutDto> removeTemplates(TransactionStatus transaction, UserDto user, Collection<Integer> trackerIds, List<TrackerDto> templates) throws Exception {
		List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();
		if (templates != null && templates.size() > 0) {
			affectedLayouts = new ArrayList<TrackerLayoutDto>();
			if (trackerIds == null) {
				// With no ids given, only the templates in this call count as removed; a caller
				// removing more trackers must pass all their ids, or children could be rebased
				// onto a template that is also going away.
				trackerIds = PersistenceUtils.grabIdSet(templates);
			}
			for (TrackerDto tracker : templates) {
				NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
				if (node == null || !node.hasChildren()) {
					continue;
				}
				Set<Integer> childIds = PersistenceUtils.grabIdSet(node.getChildren());
				// Children that are themselves being removed are dropped here, so only surviving
				// children are rebased.
				childIds.removeAll(trackerIds);
				if (childIds.size() > 0) {
					// The ancestor path minus the removed trackers gives the candidate templates,
					// and the first remaining one is used; if all are removed, children are
					// rebased onto a null template.
					List<Integer> templateIds = PersistenceUtils.grabIds(node.getPath());
					templateIds.removeAll(trackerIds);
					affectedLayouts.addAll(resetTrackerTemplate(transaction, user, childIds, templateIds.size() > 0 ? templateIds.get(0) : null));
				}
				
			}
		}
		return affectedLayouts;
	}

	/**
	 * Reset (update) tracker layout settings of a collection of trackers so that the given template is used as per tracker configuration instead of the original one.
	 * 
	 * @return original layout settings of the trackers before the reset took place
	 */
	protected List<TrackerLayoutDto> resetTrackerTemplate(TransactionStatus transaction, UserDto user, Collection<Integer> trackerIds, Integer templateId) {
		List<TrackerLayoutDto> result = Collections.emptyList();
		List<TrackerDto> trackers = trackerDao.findById(trackerIds);
		if (trackers != null && trackers.size() > 0) {
			result = new ArrayList<TrackerLayoutDto>(trackers.size());
			for (TrackerDto tracker : trackers) {
				// Trackers already using the requested template are skipped, as are those with a
				// deleted level of 9999 or more; compareInteger also lets a null template id match
				// a tracker that has none.
				if (tracker == null || tracker.getDeletedLevel() >= 9999 || IdentifiableDto.compareInteger(tracker.getTemplateId(), templateId) == 0) {
					continue;
				}
				TrackerLayoutDto oldLayout = rebaseTrackerSettings(transaction, user, tracker, templateId);
				if (oldLayout != null) {
					result.add(oldLayout);
				}
			}
		}
		return result;
	}

	protected TrackerLayoutDto rebaseTrackerSettings(TransactionStatus transaction, UserDto user, TrackerDto tracker, Integer templateId) {
		NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		// A tracker with no parent in the hierarchy is not rebased and yields null, and
		// resetTrackerTemplate then leaves it out of its result.
		if (node == null || node.getParentId() == null) {
			return null;
		}
		
		// All current settings are read before the tracker is updated, because the update and the
		// layout copy below replace them; the captured values are then written back onto the
		// rebased tracker.
		BasicLayoutDto layout = getBasicLayout(tracker.getId());
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true);
		Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
		Map<List<Integer>, Set<Map<Integer, String>>> fieldValueCombis = trackerFieldDao.getFieldValueCombinations(layout);
		List<AccessPermissionDto> nodePerms = artifactManager.getAccessPermissions(tracker.getId());
		Collection<TrackerNotificationDto> notifications = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
		List<TrackerViewDto> views = trackerViewDao.getTrackerViews(null, tracker);
		
		// change the tracker being overwritten
		tracker = (TrackerDto)tracker.clone();
		tracker.setTemplateId(templateId);
		tracker.setLastModifiedBy(user);
		tracker.setLastModifiedAt(new Date());
		tracker.setComment(null);
		trackerDao.update(tracker);
		
		// re-use exported tracker layout data to create the new layout
		trackerLayoutDao.copyLayoutData(user, tracker, tracker, layout, choices, fieldValueCombis);
		
		// set tracker views again
		trackerViewDao.setTrackerViews(user, tracker, views);
		
		// set back whatever was removed because the reset and which makes sense to be preserved
		workflowTransitionDao.setStateTransitions(user, tracker.getLastModifiedAt(), tracker, transitions);
		trackerItemEscalationDao.setEscalationRules(user, tracker, escalationRules);

		// restore access permissions
		artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, nodePerms);

		// restore tracker notification configuration
		trackerDao.setTrackerNotificationConfig(tracker.getId(), null, notifications);
		
		// The returned layout is the one read before the rebase, so callers get the settings as
		// they were before the reset.
		return layout;
	}

	/**
	 * Reset only special fields of the tracker such as workflow, layout, status, pickup fields configuration.
	 * @throws AccessRightsException
	 */
	public void reset(UserDto user, final TrackerDto tracker, boolean resetWorkflow, final boolean resetLayout, final boolean resetStatus, final boolean resetChoices) throws IllegalArgumentException, AccessRightsException {
		// Returns without doing anything when the user is not an administrator of the tracker.
		if (isUserAdministrator(user, tracker) == null) {
			return;
		}
		// The audit fields are set on the caller's tracker before the transaction, so they are
		// changed even if the reset then fails.
		tracker.setLastModifiedAt(new Date());
		tracker.setLastModifiedBy(user);
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				resetConfiguration(user, tracker, resetWorkflow, resetLayout, resetStatus, resetChoices);
				return null;
			}
		});
	}

	protected void resetConfiguration(UserDto user, TrackerDto tracker, boolean resetWorkflow, boolean resetLayout, boolean resetStatus, boolean resetChoices) throws Exception {
		if (resetWorkflow || resetLayout || resetStatus || resetChoices) {
			// The DAO takes its flags in a different order from this method: layout, status,
			// choices, then workflow.
			trackerDao.reset(tracker, resetLayout, resetStatus, resetChoices, resetWorkflow);
		}
		// After a workflow reset, each target state without its own field permissions receives the
		// tracker's default permissions; states that already have some keep them. Categories are
		// excluded.
		if (resetWorkflow && !tracker.isCategory()) {
			Set<Integer> statusIds = getTransitionTargetStates(tracker);
			if (statusIds != null && statusIds.size() > 0) {
				Collection<TrackerLayoutLabelDto> defaultFieldPermissions = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), null);
				if (defaultFieldPermissions != null && defaultFieldPermissions.size() > 0) {
					Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> existing = trackerLayoutDao.getFieldPermissions(tracker.getId());
					for (Integer statusId : statusIds) {
						Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> statusFieldPermissions = existing.get(statusId);
						if (statusFieldPermissions != null && !statusFieldPermissions.isEmpty()) {
							continue;
						}
						trackerLayoutDao.setPermissions(user, tracker, statusId, defaultFieldPermissions);
					}
				}
			}
		}
	}

}

package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.RegexpUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class TrackerManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>,
        FilterHandler<TrackerDto>, ArtifactManager.Extension<TrackerDto> {
    
    private static final Logger log 
		= Logger.getLogger(TrackerManager.class);
    
    private TrackerDaoImpl trackerDao;
    
    private TrackerLayoutDaoImpl trackerLayoutDao;
    
    private WorkflowTransitionDao workflowTransitionDao;
    
    private TrackerItemEscalationDao trackerItemEscalationDao;

    private TrackerFieldDao trackerFieldDao;

    private TrackerViewDao trackerViewDao;
    
    private AssociationDao associationDao;
    
    private ArtifactManager artifactManager;
    
    private TrackerItemManager trackerItemManager;
    
    private ScheduledJobManager scheduledJobManager;

    @Autowired
    private BranchSupport branchSupport;
    
    @Override
    @Deprecated
    public void rewriteReferences(final HttpServletRequest request, final TransactionStatus transaction, 
    		final UserDto user, final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap,
    		final Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements, 
    		final List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences) throws Exception {
    	// Import mode is read from a request attribute; with no request the rewrite always runs as
    	// a non-import.
    	final boolean isImport = request != null && Boolean.TRUE.equals(request.getAttribute("transactionIsImport"));
    	
    	// TrackerItems
    	final Map<ReferenceDto<?>, ReferableDto> copiedItems = refMap != null ? refMap.get(EntityCache.TRACKER_ITEM_TYPE) : null;
    	// Items are handled before trackers, and an import returns right after them, so tracker
    	// layouts and associations are only rewritten for plain copies.
    	if (copiedItems != null && copiedItems.size() > 0) {
    		final List<TrackerItemDto> modifiedItems = new ArrayList<TrackerItemDto>(copiedItems.size());
    		
    		// Convert the reference map to an integer lookup table for the item processing
    		final Map<Integer, Map<Integer, Integer>> refLookupMap = artifactManager.convertReferenceMapToLookupMap(refMap);
    		
    		// Values that are not tracker items are skipped even though they sit under the item
    		// type key.
    		for (ReferableDto copy : copiedItems.values()) {
    			if (copy instanceof TrackerItemDto) {
    				TrackerItemDto item = (TrackerItemDto)copy;
    				
    				if (trackerItemManager.processAfterCopying(request, transaction, user, item, 
    						refMap, replacements, entityReferences, isImport, refLookupMap)) {
    					// The entity was modified, mark it for update
						modifiedItems.add(item);
    				} else if (isImport) {
    					// The entity was not modified but must be persisted in case of imports
						modifiedItems.add(item);
					}
    			}
    		}
    			
    		// Update all modified items
    		trackerItemManager.updateAfterCopying(request, transaction, user, modifiedItems, isImport);
    	}
    	
    	// Trackers are not rewritten when importing
    	if (isImport) {
    		return;
    	}
    	
    	// Trackers
    	final Map<ReferenceDto<?>, ReferableDto> copiedTrackers = refMap != null ? refMap.get(EntityCache.TRACKER_TYPE) : null;
    	if (copiedTrackers != null && copiedTrackers.size() > 0) {
    		// Overwrite reference filters (which may point to copied trackers)
    		for (Map.Entry<ReferenceDto<?>, ReferableDto> copiedTracker : copiedTrackers.entrySet()) {
    			// The key is the reference of the source tracker, so the layout read here belongs
    			// to the original, not the copy.
    			final TrackerLayoutDto oldLayout = getBasicLayout(copiedTracker.getKey().getId());
    			if (oldLayout == null || oldLayout.getFields() == null) {
    				// The old tracker has no layout
    				continue;
    			}
    			
    			// Filters found on the original layout are saved onto the copied tracker.
    			final TrackerDto tracker = (TrackerDto) copiedTracker.getValue();
				List<TrackerLayoutLabelDto> overrideReferenceFields = null;
				
    			// Overwrite filter references of each reference field
				for (TrackerLayoutLabelDto field : oldLayout.getFlatFieldList()) {
					if (field == null || field.getReferenceFilters() == null) {
						continue;
					}
					
					// The field has defined some reference filters
					List<ReferenceFilterDto> overrideFilters = null;
					Map<ReferenceDto<?>, ReferableDto> oldToNewRefs = null;
					for (ReferenceFilterDto filter : field.getReferenceFilters()) {
						if (filter == null || filter.getReference() == null) {
							continue;
						}
						
						// A filter whose type was copied is looked up by its full reference;
						// filters of types that were not copied keep their old reference.
						oldToNewRefs = refMap.get(filter.getReference().getTypeId());
						if (oldToNewRefs == null) {
							// No entity of the domain was copied
							continue;
						}
						
						// Get the new version of the reference
						final ReferableDto newDomain = oldToNewRefs.get(filter.getReference());
						if (newDomain != null) {
							// Clone the filter to avoid corrupting the original, override its reference and add it to the list
							filter = filter.clone();
							filter.setReference(new ReferenceDto<ReferableDto>(newDomain));
							
							if (overrideFilters == null) {
								// Placeholder for the new filters
								overrideFilters = new ArrayList<ReferenceFilterDto>(field.getReferenceFilters());
							}
							
							overrideFilters.add(filter);
						}
					}
					
					if (overrideFilters != null) {
						// The list contains one or more new filter
						final TrackerLayoutLabelDto refField = new TrackerLayoutLabelDto();
						// Only the id and the filters are set, so the layout DAO receives a
						// partial field that carries nothing but the new filter list.
						refField.setId(field.getId());
						refField.setReferenceFilters(overrideFilters);
						
						if (overrideReferenceFields == null) {
							// Placeholder for all fields that will change
							overrideReferenceFields = new ArrayList<TrackerLayoutLabelDto>();
						}						
						
						overrideReferenceFields.add(refField);
					}
				}
				
				// The layout is only written when at least one field had a filter pointing at a
				// copied entity.
				if (overrideReferenceFields != null) {
					// Save all reference field filters
					trackerLayoutDao.setReferenceFilters(user, tracker, overrideReferenceFields);
				}
    		}
    		
    		// Rewrite the associations of the items in the copied trackers
    		final String trackerIdInClause = getInClause("type_id", 
    				PersistenceUtils.grabIdSet(copiedTrackers.values()));
    		// Only associations whose target type appears in the reference map are loaded, since
    		// other targets have no new counterpart to point to.
    		final String toTypeInClause = getInClause("association.to_type_id", 
    				refMap.keySet());
    		
    		final Map<String, Object> params = new HashMap<String, Object>(4);
    		
    		params.put("itemType", EntityCache.TRACKER_ITEM_TYPE);
    		// The clause selects associations from items of the copied trackers that point at an
    		// existing target.
    		params.put("associationFromIdInClause", "association.from_id IN (SELECT id FROM task WHERE " 
    				+ trackerIdInClause + ") AND " + toTypeInClause + " AND association.to_id IS NOT NULL");
    		
    		final List<AssociationDto<?, ?>> associations = findList("findAssociationByItem", params);
    		associationDao.updateAfterCopying(transaction, associations, refMap);
    	}
    }

    public void remove(UserDto user, Integer trackerId, HttpServletRequest request) throws IllegalArgumentException, 
    		AccessRightsException, ChangeVetoedException {
 		// The id is wrapped in a one-element list because the artifact manager removes in bulk.
 		artifactManager.remove(user, Collections.singletonList(trackerId), request);
	}

    @Override
    @Deprecated
	public void remove(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user, 
			final TrackerDto tracker, final boolean fireEvents) throws Exception {
		// Try to unschedule the scheduled job
		if (scheduledJobManager != null) {
			// Removing a tracker only unschedules its job; with no job manager nothing happens.
			scheduledJobManager.unschedule(transaction, tracker);
		}
	}
    
    @Override
    @Deprecated
	public void restore(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user, 
			final TrackerDto tracker, final boolean fireEvents) throws Exception {
    	// Try to schedule/reschedule the scheduled job
		if (scheduledJobManager != null) {
			// Restoring reschedules the job of the tracker; with no job manager nothing happens.
			scheduledJobManager.schedule(transaction, tracker, true);
		}
    }
    
	public void delete(UserDto user, Integer trackerId, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
 		artifactManager.delete(user, trackerId, request);
	}

	@Override
	@Deprecated
	public void delete(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user,
			TrackerDto tracker, final boolean fireEvents) throws Exception {
		if (tracker == null || tracker.getId() == null) {
			return;
		}
		
		if (!tracker.isDeleted()) {
			// A tracker that is not yet deleted must pass the administrator check; a null result
			// ends the delete silently.
			tracker = isUserAdministrator(user, tracker);
		}
		
		if (tracker == null) {
			return;
		} else if (fireEvents) {
			// Allow listeners to veto the deletion
			final String message = eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(true, 
					tracker, user, request));
			if (message != null) {
				log.warn("Delete of tracker [" + tracker + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}
		
		// Layouts of the trackers changed by the deletion
		List<TrackerLayoutDto> affectedLayouts = Collections.emptyList();
		
		// Child trackers are read before the delete, because afterwards the node for this tracker
		// may no longer be found.
		final NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
		if (node != null && node.hasChildren()) {
			// Reset the template of the child trackers to the deleted tracker's template
			affectedLayouts = resetTrackerTemplate(transaction, user, 
					PersistenceUtils.grabIdSet(node.getChildren()), tracker.getTemplateId());
		}
		
		// Item updates run after the delete so they see the layouts produced by the template
		// reset.
		trackerDao.delete(user, tracker.getId());
		// Update the items of the trackers whose layout changed
		updateTrackerItemsAfterTrackerLayoutChange(user, null, affectedLayouts);
	
		// The second event carries false and fires only after the delete succeeded.
		if (fireEvents) {
			eventMulticaster.fire(Deleted, new BaseEvent<TrackerDto, Void, Void>(false, 
					tracker, user, request));
		}
		
		indexer.delete(tracker);
	}
	
	@Override
	@Deprecated
	public void delete(final HttpServletRequest request, final TransactionStatus transaction, final UserDto user,
			final Collection<Integer> artifactIds) throws Exception {
		// Validate trackers for deletion
		final List<Integer> trackerIds = getSqlSession().selectList("validateTrackerIds", getInClause("id", artifactIds));
		
		// Get all trackers that are deleted
		final List<TrackerDto> deletedTrackers = trackerDao.findById(trackerIds);
		
		// Templates are removed for these trackers before they leave the index.
		removeTemplates(transaction, user, trackerIds, deletedTrackers);
		
		indexer.delete(EntityCache.TRACKER_TYPE.intValue(), trackerIds);
	}
	
	protected List<TrackerLayoutDto> deleteByProject(final TransactionStatus transaction, final UserDto user,
			final Integer projectId) throws Exception {
		final List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
		
		// Unset the templates of the child trackers
		final List<TrackerLayoutDto> affectedLayouts = removeTemplates(transaction, user, null, trackers);
		
		// The trackers are deleted only after their child templates are unset; the affected
		// layouts go to the caller, which must update their items.
		trackerDao.delete(user, trackers);
		
		return affectedLayouts;
	}
    
    /**
	 * Collects all data of a tracker and returns a TrackerConfigurationDto with it.
	 * @param user
	 * 		The user who wants to have this configuration.
	 * @param trackerId
	 * 		The ID of the tracker.
	 * @param includingItems
	 * 		If this is true then the tracker items are loaded as well. 
	 * 		If you don't need the tracker items, then pass false. 
     * @param flags
     * 		Additional flags for TrackerItems to be loaded.
	 * 
	 * @return
	 * 		The configuration of the tracker.
	 * @throws AccessRightsException
	 * 		When user has not enough rights to the tracker.
	 */
	public TrackerConfigurationDto getConfiguration(final UserDto user, final Integer trackerId, 
			final boolean includingItems, final Set<TrackerItemDto.Flag> flags) throws AccessRightsException {
		// The rights check runs outside the transaction and throws AccessRightsException before
		// any data is loaded.
		final TrackerDto tracker = isUserAdministrator(user, new TrackerDto(trackerId, null));

		return doInTransaction(new TransactionCallback<TrackerConfigurationDto>() {

			@Override
			public TrackerConfigurationDto doInTransaction(final TransactionStatus transaction) throws Exception {
				final TrackerConfigurationDto result = new TrackerConfigurationDto(getBasicLayout(tracker.getId()));
				result.setTracker(tracker);
				result.setTemplateTracker(findById(null, tracker.getTemplateId()));
				result.setTrackerViews(trackerViewDao.findAll(null, tracker.getId(), null));
				result.setChoiceFieldValues(getTrackerChoiceOptions(tracker));
				result.setTransitions(workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true));
				result.setEscalationRules(trackerItemEscalationDao.getEscalationRules(user, tracker));
				result.setTrackerPermissions(artifactManager.getAccessPermissions(tracker.getId()));
				result.setNotifications(trackerDao.getTrackerNotificationConfig(tracker.getId(), null));
				
				// Collect field combination values of the dependent fields
				final Map<Integer, List<Integer>> fieldDependencies = new DependsOnHierarchy(result).getDependencyChains();
				if (fieldDependencies != null && fieldDependencies.size() > 0) {
					final Map<Integer, Set<Map<Integer, String>>> fieldValueCombinations = new HashMap<Integer, Set<Map<Integer, String>>>(fieldDependencies.size());
					for (Map.Entry<Integer, List<Integer>> fieldChain : fieldDependencies.entrySet()) {
						final FieldValueCombinations valueCombinations = trackerFieldDao.getFieldValueCombinations(tracker.getId(), fieldChain.getValue());
						if (valueCombinations != null) {
							fieldValueCombinations.put(fieldChain.getKey(), valueCombinations.getTable());
						}
					}
					
					result.setFieldValueCombinations(fieldValueCombinations);
				}
				
				if (includingItems) {
					result.setTrackerItems(trackerItemManager.getItems(user, tracker, null, flags));
				}
				
                // load branch tracker configuration as well
                if (branchSupport.hasBranchViewRight(user, tracker) && !tracker.isBranch()) {
                	List<BranchDto> trackerBranches = branchSupport.getBranches(user, tracker, null);
                	List<TrackerConfigurationDto> trackerBranchConfigs = new ArrayList<TrackerConfigurationDto>();
					for (BranchDto trackerBranch : trackerBranches) {
						// Each branch is loaded through the full public method, so it gets its own
						// rights check and transaction call.
						trackerBranchConfigs.add(getConfiguration(user, trackerBranch.getId(), includingItems, flags));
					}
					result.setBranches(trackerBranchConfigs);
                }
				
				return result;
			}

		});
	}
    
    public void setConfiguration(final HttpServletRequest request, final UserDto user, final TransactionStatus transaction, 
    		final Date date, final TrackerConfigurationDto trackerConfig) throws AccessRightsException,
			TimeoutException {
	
		// A null configuration passes null to the admin check; the next line then needs a non-null
		// tracker back.
		final TrackerDto tracker = isUserAdministrator(user, (trackerConfig != null ? trackerConfig.getTracker() : null));
		// The layout is read before the new configuration is stored, so the item update can
		// compare the old layout with the new one.
		final TrackerLayoutDto layout = getBasicLayout(tracker.getId());
		
		setConfiguration(request, user, transaction, date, trackerConfig, Predicates.alwaysFalse(), false, null);
		trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, date, tracker, layout, null);
	}
    
}

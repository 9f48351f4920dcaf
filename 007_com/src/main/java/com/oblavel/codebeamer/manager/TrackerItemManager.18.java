package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger( TrackerItemManager.class );
	
	protected ProjectManager projectManager;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerDao trackerDao;
	protected RuleEngine ruleEngine;
	protected EscalationLoader escalationLoader;
	
	// Adds a validation error for each further reference to the same item (and revision) in the field value.
	private void checkTargetOfReferences(TrackerLayoutLabelDto field,
			Object value, Set<String> errors,
			HttpServletRequest request) {
		if(value == null){
			return;
		}
		
		List<TrackerItemReferenceWrapperDto> references = null;
		if (value instanceof Collection<?>){
			references = new ArrayList<TrackerItemReferenceWrapperDto>(); 
			Collection<?> valueCollection = (Collection<?>)value;
			for (Object currentRef : valueCollection) {
				// Elements that are not item references are ignored without an error.
				if ((currentRef instanceof TrackerItemReferenceWrapperDto)){
					references.add((TrackerItemReferenceWrapperDto)currentRef);
				}
			}
			
			// The key is the item id plus the revision when one is set. References to the same
			// item at different revisions, or one with and one without a revision, therefore do
			// not clash.
			Set<String> referenceHashSet = new HashSet<String>();
			for (TrackerItemReferenceWrapperDto currentReference : references) {
				String key = "id:" + currentReference.getOriginalTrackerItem().getId().toString();
				if (currentReference.getReferenceDataDto().getRevision() != null) {
					key += "rev:" + currentReference.getReferenceDataDto().getRevision();
				}
				// Only the second and later occurrences are reported, one error each. Because
				// errors is a set, identical messages collapse into one.
				if (referenceHashSet.contains(key)){
					errors.add(getText(request, "issue.field.reference.sameTarget",
							"Same reference to {0} - {1} in \"{2}\" field",
							currentReference.getOriginalTrackerItem().getId(),
							currentReference.getOriginalTrackerItem().getName(),
							field.getLabel()));
				} else {
					referenceHashSet.add(key);
				}
			}
		} else {
			return;
		}
	}
	
	protected void checkFieldValue( HttpServletRequest request, TrackerItemDto item , TrackerLayoutLabelDto field, Object value, List<? extends NamedDto> allowed
			, boolean exclusive, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers
			, List<String> violations, List<NamedDto> invalid) {
		if( field.isUserReferenceField() ) {
			if (value instanceof UserDto) {
				UserDto member = (UserDto)value;
				if( !(field.allowsMemberType(2)) ) {
					violations.add(getText( request, "issue.invalid.member.user", "User {0} is not allowed as field value", getName( request, member )  ));
				}
				else if (allowed != null && !(resolver.isUserInList(member, item, allowed ))){
					if (invalid != null) {
						invalid.add( member );
					} else {
						violations.add(getText( request, "issue.member.not.in.list", "User {0} is not in ({1})", getName( request, member ) //Format allowed items
								, getNames(request, allowed, true) ));
					}
				}
			} else if  (TrackerItemFieldHandler.GroupPredicate.evaluate( value ) ) {         
				ArtifactDto group = (ArtifactDto)value;
				if( !(field.allowsMemberType(4)) ) {
					// In exclusive mode a disallowed group or role is reported with the 2-man-rule
					// message.
					if ( exclusive) {
						violations.add(getText( request, "issue.2-man-rule.group.not.allowed", "Group {0} is an illegal value for 2-man-rule", getName( request, group )  ));
					} else {
						violations.add(getText( request, "issue.invalid.member.group", "Group {0} is not allowed as field value", getName( request, group )  ));
					}
				}
				else if (allowed != null && !(resolver.isGroupInList(group, item.getProject(), allowed, projRoleMembers ))){
					if (invalid != null) {
						invalid.add( group );
					} else {
						violations.add(getText( request, "issue.group.not.in.list", "Group {0} is not in ({1})", getName( request, group ) //Format allowed items
								, getNames(request, allowed, true) ));
					}
				}
			} else if (value instanceof RoleDto) {
				RoleDto role = (RoleDto)value;
				if( !(field.allowsMemberType(8)) ) {
					if ( exclusive) {
						violations.add(getText( request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule", getName( request, role )  ));
					} else {
						violations.add(getText( request, "issue.invalid.member.role", "Role {0} is not allowed as field value", getName( request, role )  ));
					}					
				}
				else if (allowed != null && !(allowed.contains(role))){
					if (invalid != null) {
						invalid.add( role );
					} else {
						violations.add(getText( request, "issue.role.not.in.list", "Role {0} is not in ({1})", getName( request, role ) //Format allowed items
								, getNames(request, allowed, true)));
					}
				}
			} else {
				//Something very strange. It shouldn't happen.
				violations.add(getText( request, "issue.invalid.member", "{0} is not a user, group or role"
						, (value instanceof NamedDto) ? getName(request, (NamedDto)value ) : value) );
			}
		} else if( allowed!=null && !(allowed.contains( value )) ) { //Not a member field.
			if (value instanceof NamedDto && invalid != null ){
				invalid.add( (NamedDto)value );
			}else {
				violations.add( getText( request, "issue.value.not.in.list", "{0} is not in ({1})"
						, (value instanceof NamedDto) ? getName(request, (NamedDto)value ) : value //Format value
						, getNames(request, allowed, true)) );//Format allowed items
			}
		}
	}
	
	public String getName( HttpServletRequest request, NamedDto object ) {
		String name = null;		
		// A null object or a null name yields an empty string, never null.
		if (object != null && (name =object.getName()) != null) {
			// Each known type tries a localized label keyed by its raw name and falls back to the
			// raw name.
			if (object instanceof RoleDto) {//Try to internationalize role name
				name = getText(request, "role." + name + ".label"
						, name);	
			} else if (object instanceof ArtifactDto && ((ArtifactDto)object).isA(18)) {//Try to internationalize group name
				name = getText(request, "group." + name + ".label"
						, name);				
			} else if (object instanceof TrackerDto) {//Try to internationalize tracker name
				name = getText(request, "tracker." + name + ".label"
						, name);
			} else if (object instanceof TrackerChoiceOptionDto) { //Try to internationalize choice name
				name = getText(request, "tracker.choice." + name + ".label"
						, name);			
			} else if (object instanceof TrackerLayoutLabelDto) { //Try to internationalize field name
				name = getText(request, "tracker.field." + name + ".label"
						, name);			
			} else if (object instanceof TrackerViewDto) { //Try to internationalize view name
				name = getText(request, "tracker.view." + name + ".label"
						, name);						
			} else if (object instanceof WorkflowTransitionDto) { //Try to internationalize transition name
				name = getText(request, "tracker.transition." + name + ".label"
						, name);									
			}
		}
		return StringUtils.defaultString(name);
	}

	public String getNames( HttpServletRequest request, Collection<? extends NamedDto> objs, boolean enclose ) {
		if( objs==null || objs.size()<=0 ) {
			return "";
		}

		// Capacity assumes about 40 characters per name; this only affects the initial buffer
		// size.
		StringBuilder buf = new StringBuilder( objs.size()*40 );
		boolean first = true;
		for( NamedDto obj : objs ) {
			String name = getName( request, obj );
			// Blank names are skipped completely, including their separator, so the result never
			// holds empty entries. For example, names "a", "" and "b" give 'a', 'b'.
			if (StringUtils.isNotBlank( name ) ) {
				if( first ) {
					first = false;
				} else {
					buf.append(", ");
				}
				if( enclose ) {
					buf.append('\'').append(name).append('\'');
				} else {
					buf.append(name);
				}
			}
		}
		return buf.toString();
	}
	
    /** Is it possible to update given field? A field is read-only if it has a formula, or if its value is
     * aggregated (without distribution) from the children of the given item.
     */
    public boolean isUpdateable(TrackerItemDto item, TrackerLayoutLabelDto field) {
    	// The aggregation check passes for new items, items without children, or a rule id that
    	// does not resolve to an AggregationRule; only then is an aggregated field editable.
    	return field != null && field.getFormula() == null &&
    			(field.getAggregationRuleId() == null ||
				field.getDistributionRuleId() != null ||
				item == null ||
				item.getId() == null ||
				item.getChildren() == null ||
				item.getChildren().size() <= 0 ||
				ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId()) == null);
    }

	public TrackerItemDto applyPropertyLevelSecurity( UserDto user, TrackerItemDto item ) {
		// A null user leaves the item unfiltered; the caller gets back the same object it passed
		// in.
		if( user!=null && item!=null ) {
			item = TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( item );
		}
		return item;
	}
	public List<TrackerItemDto> applyPropertyLevelSecurity( UserDto user, List<TrackerItemDto> items ) {
		if( user!=null && items!=null && items.size()>0 ) {
			items = TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( items );
		}
		return items;
	}
	public void applyPropertyLevelSecurity( UserDto user, Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs ) {
		// Empty or null reference collections are not handed to the field handler at all.
		if( user!=null && itemRefs!=null && itemRefs.size()>0 ) {
			TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( itemRefs );
		}
	}
	
	/* Sets the target parent and tracker on the given items and returns the history entries of these changes. */
	public List<TrackerItemHistoryEntryDto> prepareMove(UserDto user, TrackerDto tracker, TrackerItemDto parent, Collection<TrackerItemDto> items){
		List<TrackerItemHistoryEntryDto> changes = Collections.emptyList();
		// A parent with an id overrides the given tracker: items always move into the parent's
		// tracker, reloading the parent if its tracker or type is not loaded.
		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			if ((tracker == null || tracker.getId() == null || tracker.getType() == null || tracker.getType().getId() == null)
					&& (parent = trackerItemDao.findById(user, parent.getId())) != null) {
				tracker = parent.getTracker();
			}
		} else if (tracker != null && tracker.getId() != null &&
				(tracker.getType() == null || tracker.getType().getId() == null)) {
			// A tracker with an id but no loaded type is reloaded so the type compatibility check
			// below has data.
			tracker = trackerDao.findById(user, tracker.getId());
		}
		if (tracker == null) {
			throw new IllegalArgumentException("Invalid target tracker");
		} else if (items != null && items.size() > 0) {
			// Null items, items without ids and items that cannot be reloaded are removed from the
			// caller's collection in place, so the collection must be modifiable.
			for(Iterator<TrackerItemDto> it = items.iterator(); it.hasNext();) {
				TrackerItemDto item = it.next();
				if (item == null || item.getId() == null) {
					it.remove();
				} else {
					TrackerDto t = item.getTracker();
					if (t == null || t.getId() == null || t.getType() == null || t.getType().getId() == null) {
						item = trackerItemDao.findById(user, item.getId());
						if (item == null) {
							it.remove();
							continue;
						} else {
							t = item.getTracker();
						}
					}
					// An incompatible type aborts the whole move, and changes already made to
					// earlier items in the collection are not rolled back.
					if (!TrackerTypeDto.isCompatible(t.getType(), tracker.getType())) {
						throw new IllegalArgumentException("Cannot move " + item.getInterwikiLink() + " to " + tracker.getInterwikiLink());
					}
					if (!(IdentifiableDto.equals(parent, item.getParent()))) {
						// The result starts as an immutable empty list and is replaced by a real
						// list on the first change, so an unchanged move returns the immutable
						// empty list.
						if (changes.isEmpty()) {
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						changes.add(new TrackerItemHistoryEntryDto(item,
								item.getVersion() + 1,
								new TrackerLayoutLabelDto(76),
								item.getParent() == null ? null : item.getParentItem().getInterwikiLink(), 
										parent == null ? null :  parent.getInterwikiLink()));
						// Read-only items still get history entries but are not modified.
						if(!(item instanceof ReadOnlyDto)) {
							item.setParent(parent);
						}
					}
					if (!(IdentifiableDto.equals(tracker, t))) {
						if (changes.isEmpty()) {
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						changes.add(new TrackerItemHistoryEntryDto(item,
								item.getVersion() + 1, new TrackerLayoutLabelDto(1),
								t.getInterwikiLink(), tracker.getInterwikiLink()));
						if(!(item instanceof ReadOnlyDto)) {
							item.setTracker(tracker);						
						}
						// A project change is recorded only as a consequence of a tracker change,
						// never for a parent change alone.
						if (!(IdentifiableDto.equals(tracker.getProject(), t.getProject()))) {
							changes.add(new TrackerItemHistoryEntryDto(item,
									item.getVersion() + 1, new TrackerLayoutLabelDto(72),
									t.getProject().getInterwikiLink(), tracker.getProject().getInterwikiLink()));
						}
					}
				}
			}
		}
		return changes;
	}

	/**
	 * Gathers items and, recursively, their sub-items into result keyed by id. With addItems false
	 * the top-level items are only traversed, while their descendants are always added. Items
	 * rejected by the predicate are skipped with their whole subtree.
	 */
	private void collectItemsToTransfer(List<TrackerItemDto> items, Map<Integer, TrackerItemDto> result, boolean addItems, Predicate<TrackerItemDto> isTransferred) {
		if (items != null && items.size() > 0) {
			for(TrackerItemDto item : items) {
				if (item == null || item.getId() == null) {
					continue;
				} else if (isTransferred == null || isTransferred.apply(item)) {
					if (addItems) {
						result.put( item.getId(), item );
					}
					if (item.getChildren() != null && !item.getChildren().isEmpty()) {
						// Sub-items of a branch item are looked up in the branch's tracker, not in
						// the item's own tracker.
						Collection<?> trackers = Collections.singletonList( item.isBranchItem() ? new TrackerDto(
								EntityCache.getInstance().getTracker( item.getBranch().getId() ) ) : item.getTracker() );
						List<TrackerItemDto> sub = trackerItemDao.findSubItems(null, item, trackers, null);
						collectItemsToTransfer(sub, result, true, isTransferred);
					}
				}
			}
		}
	}

	/**
	 * Copies or moves a list of items, including their children, to the given tracker.
	 *
	 * @param tracker used as the "to" tracker
	 * @param parent parent of the newly created items
	 * @param position position of the new items relative to the parent, or <code>null</code>
	 * @param items list of items to transfer
	 * @param itemMap maps item IDs to the fully-loaded items: does not add the new items to the map
	 * @param itemsStaff maps item IDs to their staff; the entries of the transferred items are removed
	 * @param baseline baseline revision to use
	 * @param fieldMapping fields of the source item tracker to the fields of the target tracker
	 * @return mapping of the old items and the new (transferred) items
	 */
	protected Map<TrackerItemDto, TrackerItemDto> transferItems(HttpServletRequest request, UserDto user, TransactionStatus transaction, TrackerDto tracker
		, TrackerItemDto parent, Position position, boolean isMove, List<TrackerItemDto> items, Map<Integer, TrackerItemDto> itemMap, Map<Integer, Map<Integer, Set<Integer>>> itemsStaff
		, Baseline baseline, Map<ArtifactDto, ArtifactDto> copiedAttachments, List<AssociationDto<?, ?>> copiedAssociations, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping
		, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers
		, TrackerItemFieldHandler resolver
		, TrackerItemCopyOpts copyOpts) {
		// A null option object means default copy options.
		if (copyOpts == null) {
			copyOpts = new TrackerItemCopyOpts();
		}
		// An empty or null item list returns an immutable empty map, so callers must not add to
		// it.
		Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();
		if (items != null && items.size() > 0 ) {
			result = new HashMap<TrackerItemDto, TrackerItemDto>(items.size());
			if (isMove && escalationLoader != null) {
				// On a move, pending escalations of the moved items are cancelled first and
				// rescheduled below for the target tracker.
				escalationLoader.cancelAll( PersistenceUtils.grabIds( items ) );
			}
			Map<Integer, Integer> ordinals = Collections.emptyMap();
			if (position != null) {
				TrackerDto ordinalTracker = tracker;
				// The first item decides the ordinal tracker, so this assumes all items come from
				// the same branch or tracker.
				if ( items.get( 0 ).isBranchItem() ) {
					ordinalTracker = EntityCache.getInstance( user ).getTracker( items.get( 0 ).getBranch().getId() );
				}
				// Ordinals are computed against the original parent and position before the parent
				// may be replaced, so the order of these two steps matters.
				ordinals = trackerItemDao.getOrdinals(ordinalTracker, parent, position, items);
				// For a non-child position the items become siblings of the given parent, so the
				// parent of the new items is the parent's own parent.
				if (parent != null && position != Position.Child) {
					parent = parent.getParentItem();
				}
			}
			Collection<TrackerItemDto> itemsToEscalation = new ArrayList<TrackerItemDto>();
			List<RoleDto> targetProjectRoles = projectManager.getDefinedRoles( tracker.getProject().getId() ); 
			for(TrackerItemDto item : items) {
				// Each item is replaced by its fully loaded copy from itemMap. Items missing from
				// the map are only logged and produce no entry in the result.
				if ((item = itemMap.get(item.getId())) != null) {
					// The staff entry is removed as it is consumed, so a later pass over the same
					// id finds no staff.
					Map<Integer, Set<Integer>> staff = itemsStaff != null && itemsStaff.size() > 0 ? itemsStaff.remove(item.getId()) : null;
					TrackerItemDto transferred = copyProperties(request, user, transaction, item, staff, baseline, tracker
							, parent, ordinals.get(item.getId()), copiedAttachments, copiedAssociations, fieldMapping, projRoleMembers, resolver, isMove, targetProjectRoles, copyOpts);
					if (transferred != null) {
						List<TrackerItemDto> children = item.getChildren();
						// Children are transferred under the new copy with no position, so they
						// get no ordinals and keep their default order.
						Map<TrackerItemDto, TrackerItemDto> childrenCopied = transferItems(request, user, transaction, tracker, transferred, null,
								isMove, children, itemMap, itemsStaff, baseline, copiedAttachments,
								copiedAssociations, fieldMapping, projRoleMembers, resolver, copyOpts);
						if (copyOpts.isAddCopiedChildrenToResult()) {
							result.putAll( childrenCopied );
						}
					} else {
						// If copying yields nothing, the source item maps to itself and is still
						// scheduled.
						transferred = item;
					}
					result.put( item, transferred );
					itemsToEscalation.add( transferred );
				} else {
					log.warn( item + " not found in itemMap" );
				}
			}
			// Escalation is scheduled for every transferred item at this level; recursive calls
			// schedule their own children.
			schedule(user, tracker, itemsToEscalation, isMove);
		}
		return result;
	}

}

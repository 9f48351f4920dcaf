package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * The manager for {@link TrackerItemDto} objects.
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private final static Logger log = Logger.getLogger(TrackerItemManager.class);

    protected TrackerManager trackerManager;
    protected TrackerItemDaoImpl trackerItemDao;

	/**
	 * Process the wiki-markup of the item's description and rich text fields after copying,
	 * and replace the values of reference fields and reference table columns based on the given maps.<br/>
	 * Side effects:<br/>
	 * <ul><li>Updates the <code>item</code> DTO with the processed values.</li>
	 * <li>Mutates the <code>entityReferences</code> by adding new references.</li></ul>
	 * @param request
	 * @param txStatus
	 * @param user
	 * @param item The item to process
	 * @param refMap Replacement map for each reference typeId -> old reference -> new reference
	 * @param replacements Replacement map for developer defined reference formats
	 * @param entityReferences collects new {@link EntityReferenceDto} references.
	 * @param onlyWiki Whether only wiki-markup processing should be performed. Having <b>true</b> value causes to skip
	 * replacement of custom reference field values.
	 * @param refLookupMap passed on to the wiki-markup processing
	 * @return true if item was modified by this method
	 * @throws Exception
	 */
	protected boolean processAfterCopying(HttpServletRequest request, TransactionStatus txStatus, UserDto user,
			TrackerItemDto item, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap,
			Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements,
			List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences,
			boolean onlyWiki, Map<Integer, Map<Integer, Integer>> refLookupMap) throws Exception {
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
		boolean modified = false;
		if ("W".equalsIgnoreCase(item.getDescriptionFormat())
				&& StringUtils.isNotBlank(item.getDescription())) {
			String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 80, item.getDescription(), replacements, entityReferences, refLookupMap);
			// Identity comparison, not equals(): the processor is expected to return the same
			// String instance when it changes nothing, so only a new instance marks the
			// description as modified.
			if (processed != item.getDescription()) {
				item.setDescription(processed);
				modified = true;
			}
		}
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto trackerLayout = fieldHandler.getBasicLayout(item.getTracker().getId());
		for (TrackerLayoutLabelDto field : trackerLayout.getFields()) {
			// Formula-computed fields are skipped because their values are derived rather than
			// stored, so rewriting them after a copy would have no lasting effect.
			if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
				// Input type 10 is handled here as a wiki rich text field; only user-defined
				// fields of that type have their markup rewritten.
				if (field.isUserDefined() && field.getInputType() == 10) {
					// replace values in rich text fields
					int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
					String markup = item.getCustomField(idx);
					if (StringUtils.isNotBlank(markup)) {
						String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, field.getId(), markup,  replacements, entityReferences, refLookupMap);
						// Same identity check as for the description; an unchanged field keeps its
						// value and does not set the modified flag.
						if (processed != markup) {
							item.setCustomField(idx, processed);
							modified = true;
						}
					}
				} else if (TrackerItemFieldHandler.fieldIsReference(field) && !onlyWiki
						&& !field.isForeignKey() && !TrackerItemFieldHandler.isBranchReferenceField(field)) {
					Object value = field.getValue(item);
					if (value instanceof List<?>) {
						@SuppressWarnings("unchecked")
                        List<? extends IdentifiableDto> dtos = (List<? extends IdentifiableDto>) value;
						if (dtos.size() > 0) {
							// The new list keeps every element in its original order, swapping in
							// the mapped entity where the refMap has one and keeping the old
							// element otherwise.
							List<IdentifiableDto> checked = new ArrayList<>(dtos.size());
							boolean replace = false;
							for (IdentifiableDto dto : dtos) {
								if (dto instanceof ReferableDto) {
									ReferenceDto<?> ref = new ReferenceDto<>((ReferableDto)dto);
									Map<ReferenceDto<?>, ReferableDto> rmap = refMap.get(ref.getTypeId());
									if (rmap != null) {
										ReferableDto nref = rmap.get(ref);
										// A mapped target that is not an IdentifiableDto cannot be
										// stored in this list, so the original element is kept.
										if (nref instanceof IdentifiableDto) {
											dto = (IdentifiableDto)nref;
											replace = true;
										}
									}
								}
								checked.add(dto);
							}
							// The field is written back only if at least one element was replaced,
							// leaving untouched lists as they are.
							if (replace) {
								field.setValue(item, checked);
								modified = true;
							}
						}
					}
				} else {
					if (field.isTable()) {
						List<TrackerLayoutLabelDto> columns = field.getTableColumns();
						if (columns != null && columns.size() > 0) {
							int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
							columnLoop:
							for (TrackerLayoutLabelDto column : columns) {
								if (column.getCompiledFormula() != null) {
									continue columnLoop;
								}
								int colIdx = column.getTableColumnIndex();
								if (column.getInputType() == 10) {
									// replace values in rich text table fields
									@SuppressWarnings("unchecked")
									List<String> columnValues = (List<String>) column.getValue(item);
									if (columnValues != null && columnValues.size() > 0) {
										// A ListIterator is used so that each cell is replaced in
										// the column list and previousIndex() gives the row index
										// for setTableCell.
										ListIterator<String> it = columnValues.listIterator();
										while (it.hasNext()) {
											String markup = it.next();
											if (StringUtils.isNotBlank(markup)) {
												// Null is passed for the reference collector;
												// references for the whole column are gathered once
												// after the loop instead.
												String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, column.getId(), markup, replacements, null, refLookupMap);
												if (processed != markup) {
													it.set(processed);
													item.setTableCell(tableIdx, it.previousIndex(), colIdx, processed);
													modified = true;
												}
											}
										}
										// References are extracted from the joined cell values
										// after replacement, so they point at the new entities.
										// Cells are joined with a space so that markup from
										// adjacent rows does not run together.
										entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, column.getId().intValue(), StringUtils.join(columnValues, ' ')));
									}
								} else if (TrackerItemFieldHandler.fieldIsReference(column)) {
									// replace custom reference in table fields
									@SuppressWarnings("unchecked")
									List<String> columnValues = (List<String>) column.getValue(item);
									if (columnValues != null && columnValues.size() > 0) {
										// A set removes duplicates, so a reference that appears in
										// several rows yields only one EntityReferenceDto.
										Set<ReferenceDto<?>> references = new HashSet<>();
										ListIterator<String> it = columnValues.listIterator();
										while (it.hasNext()) {
											List<ReferenceDto<?>> refs = TrackerItemFieldHandler.decodeFieldReferences(column.getId(), it.next());
											if (refs != null && refs.size() > 0) {
												boolean replace = false;
												ListIterator<ReferenceDto<?>> rit = refs.listIterator();
												while (rit.hasNext()) {
													ReferenceDto<?> ref = rit.next();
													Map<ReferenceDto<?>, ReferableDto> rmap = refMap.get(ref.getTypeId());
													if (rmap != null) {
														ReferableDto nref = rmap.get(ref);
														if (nref != null) {
															rit.set(new ReferenceDto<>(nref));
															replace = true;
														}
													}
												}
												// The cell is re-encoded only if a reference in it
												// changed; otherwise the stored string is left as it
												// was.
												if (replace) {
													String encoded = ReferenceHandlerSupport.getReferenceIds(refs);
													it.set(encoded);
													item.setTableCell(tableIdx, it.previousIndex(), colIdx,  encoded);
													modified = true;
												}
											}
											// Every decoded reference, replaced or not, is
											// collected so that all current references of the
											// column are recorded.
											references.addAll(refs);
										}
										if (references.size() > 0) {
											// The references are recorded as coming from this
											// item, so it needs an id by the time this runs.
											ReferenceDto<ReferableDto> from = new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId());
											for (ReferenceDto<?> reference : references) {
												entityReferences.add(new EntityReferenceDto(from, column.getId().intValue(), reference));
											}
										}

									}
								}
							}
						}
					}
				}
			}
		}
		return modified;
	}

	/**
	 * Update items previously copied by this manager.
	 * @param request
	 * @param txStatus
	 * @param user
	 * @param items Items which should be updated.
	 * @throws Exception
	 */
	protected void updateAfterCopying(HttpServletRequest request, TransactionStatus txStatus,
			UserDto user, Collection<TrackerItemDto> items) throws Exception {
		updateAfterCopying(request, txStatus, user, items, false);
	}

	/**
	 * Update items previously copied by this manager.
	 * @param request
	 * @param txStatus
	 * @param user
	 * @param items Items which should be updated.
	 * @param isImport Whether the items were copied by an import.
	 * @throws Exception
	 */
	protected void updateAfterCopying(HttpServletRequest request,
            TransactionStatus txStatus,
            UserDto user,
            Collection<TrackerItemDto> items,
            boolean isImport) throws Exception {
		trackerItemDao.updateAfterCopying(txStatus, user, items, isImport);
	}

    /**
     * Move the issues - set a new parent issue in all those items.
     *
     * @param request
     * @param items
     *        the list of the items to move
     * @param destination
     *        the destination item, its name may hold the position relative to it
     * @return the map of moved items. Empty if move was not made
     */
    public Map<TrackerItemDto, TrackerItemDto> move(HttpServletRequest request, UserDto user, Collection<?> items,
    		final TrackerItemDto destination, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping)
    		throws AccessRightsException, IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
    	Map<TrackerItemDto, TrackerItemDto> movedItems = Collections.emptyMap();
		// Anonymous users can never move items; the call returns an empty map without raising an
		// error.
		if (Config.isAnonymousUser(user)) {
    		log.warn("Ignoring move() by anonymous user");
			return Collections.emptyMap();
		}
		TrackerItemDto parent = checkDestination(request, user, destination, false);
		if (parent == null) {
			return Collections.emptyMap();
		}
		Position position = Position.Child;
		// The destination's name can carry a Position constant name. A blank or unknown name
		// leaves the default Child position.
		if (StringUtils.isNotBlank(destination.getName())) {
			try {
				position = Position.valueOf(destination.getName());
			} catch (Throwable t) {
				// keep the default position
			}
		}

		TrackerDto tracker = parent.getTracker();
		// For a branch item, the target tracker is the branch's tracker rather than the parent's
		// own tracker.
		if (parent.isBranchItem()) {
			tracker = EntityCache.getInstance(user).getTracker(parent.getBranch().getId());
		}
		// A destination without an id stands only for the target tracker, so the items are moved
		// to the top level with no parent item.
		if (parent.getId() == null) {
			parent = null;
		}
		List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);
        if (items != null && !items.isEmpty()) {
        	Set<Integer> lockIds = new HashSet<>();
        	// The target hierarchy's root is locked before any source item is checked, so the
        	// destination tree cannot change during the move.
        	TrackerItemDto root = getRootItem(parent);
        	// lock hierarchy roots if applicable
        	if (root != null && root.getId() != null) {
        		lockIds.add(lockBranch(root));
        	}
            try {
				Map<Integer, TrackerItemDto> parents = new HashMap<>();
				EntityCache cache = EntityCache.getInstance(user);
            	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
            	// The license and add-permission checks on the target tracker run at most once,
            	// the first time an item from another tracker is seen.
            	boolean checked = false;
            	for (TrackerItemDto item : sourceItems) {
            		checkLockedByAnotherUser(request, user, item);
					if (!isEditable(request, user, item, null, resolver)) {
						throw new AccessRightsException(getText(request, "issue.edit.permission.denied",
								"User {0} has no permission to edit issue {1}", user.getName(), item.toString()));
					}
		            if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
						// move between trackers require target type compatibility
						if (!TrackerTypeDto.isCompatible(item.getTracker().getType(), tracker.getType())) {
			            	throw new IncompatibleTargetTrackerException(getText(request,
                                "issue.copy.move.target.incompatible",
                                "{0} cannot be moved to {1}",
                                item,
                                trackerManager.getName(request.getLocale(), tracker)));
						}
						// Moving an item out of its tracker counts as deleting it there, so delete
						// permission on the source tracker is required.
						if (!cache.hasPermission(item.getTracker(), TrackerPermission.issue_delete)) {
			        		throw new AccessRightsException(getText(request, "issue.delete.permission.denied",
			                        "User {0} has no permission to delete items from {1}",
			                        user, trackerManager.getName(request.getLocale(), item.getTracker())));
						}
						if (!checked) {
                            // check permission for the target location
                            trackerManager.checkUserLicense(request, user, tracker, 1);
                            if (!cache.hasPermission(tracker, TrackerPermission.issue_add)) {
                                throw new AccessRightsException(getText(request, "issue.write.permission.denied",
                                        "User {0} has no write permission for {1}",
                                        user, trackerManager.getName(request.getLocale(), tracker)));
                            }
                            checked = true;
                        }
		            }
					IdentifiableDto oldParent = item.getParent();
					// Each old parent is loaded only once so that its aggregates can be
					// recalculated after the move.
					if (oldParent != null && oldParent.getId() != null && !parents.containsKey(oldParent.getId())) {
						parents.put(oldParent.getId(), trackerItemDao.findById(oldParent.getId()));
					}
					if ((root = getRootItem(item)) != null && root.getId() != null
							// lock the item's root if it is not locked yet
							&& !lockIds.contains(root.getId())) {
                		Integer lockId = lockBranch(root);
                		// A null lock id means no new lock was taken, so there is nothing to
                		// release in the finally block.
                		if (lockId != null) {
                			// newly locked root, needs unlocking
                			lockIds.add(lockId);
                		}
                	}
            	}
				Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<>();
				// This collects the descendants of the source items. A source item that is already
				// among them moves together with its ancestor, so it is dropped from the list of
				// items to move directly.
				collectItemsToTransfer(sourceItems, itemsToTransfer, false, null);
				for (Iterator<TrackerItemDto> it = sourceItems.iterator(); it.hasNext();) {
					TrackerItemDto sourceItem = it.next();
					if (sourceItem != null && sourceItem.getId() != null
							&& !itemsToTransfer.containsKey(sourceItem.getId())) {
						// The clone and the tracker set on it are not used afterwards; the
						// original sourceItem is what gets stored.
						TrackerItemDto clone = new TrackerItemDto(sourceItem);
						if (clone.getBranch() != null) {
							clone.setTracker(EntityCache.getInstance(user).getTracker(clone.getBranch().getId()));
						}
						itemsToTransfer.put(sourceItem.getId(), sourceItem);
					} else {
						it.remove();
					}
				}
				// Moving under one of the items being moved, or one of their descendants, would
				// create a cycle in the hierarchy.
				if (parent != null && itemsToTransfer.containsKey(parent.getId())) {
					throw new MoveToDescendantException(getText(request, "issue.move.to.descendant",
							"Cannot move items to a child/descendant of itself"));
				}
		        try {
		        	if (request != null) {
			        	// This flag is set only for the duration of the transaction and is always
			        	// removed in the finally block, so later request processing is not
			        	// affected.
			        	request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
		        	}
	        		movedItems = doInTransaction(new MoveAction(request, user, sourceItems, parents, itemsToTransfer,
	            			tracker, parent, position, fieldMapping));
		        } catch (Exception ex) {
					// Only the listed checked exception types are rethrown as they are; any other
					// exception is passed to reThrow.
					TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
					TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
					TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
					TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
					TransactionSupport.reThrow(ex);
				} finally {
		        	if (request != null) {
			        	request.removeAttribute("ignoreMissingFieldValues");
		        	}
				}
            } finally {
            	// unlock only locks we created
            	for (Integer lockId : lockIds) {
            		unlockBranch(lockId);
            	}
            }
        }
        return movedItems;
    }

    protected class MoveAction implements TransactionCallback<Map<TrackerItemDto, TrackerItemDto>> {
    	private HttpServletRequest request;
    	private UserDto user;
    	private List<TrackerItemDto> sourceItems;
    	private Map<Integer, TrackerItemDto> parents;
    	private Map<Integer, TrackerItemDto> itemsToTransfer;
    	private TrackerDto tracker;
    	private TrackerItemDto parent;
    	private Position position;
    	private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping;
		public MoveAction(HttpServletRequest request, UserDto user,
				List<TrackerItemDto> sourceItems, Map<Integer, TrackerItemDto> parents,
				Map<Integer, TrackerItemDto> itemsToTransfer,
				TrackerDto tracker, TrackerItemDto parent, Position position,
				Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping) {
			super();
			this.request = request;
			this.user = user;
			this.sourceItems = sourceItems;
			this.parents = parents;
			this.itemsToTransfer = itemsToTransfer;
			this.tracker = tracker;
			this.parent = parent;
			this.position = position;
			this.fieldMapping = fieldMapping;
		}
		@Override
		public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus txStatus) throws Exception {
	    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    		Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<>(2);
			Map<Integer, Map<Integer, Set<Integer>>> itemsStaff
					= resolver.getItemsStaff(getItemIdsPerTrackerId());
			TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts()
            		.setAddCopiedChildrenToResult(false);
			Map<TrackerItemDto, TrackerItemDto> movedItems = transferItems(request, user, txStatus, tracker, parent, position, true, sourceItems, itemsToTransfer,
					itemsStaff, null, null, null, fieldMapping, projRoleMembers, resolver, copyOpts);

			// Task notifications are updated in batches of 2 for the moved items.
			batch(txStatus, 2, movedItems.size(), "updateTaskNotificationTracker", movedItems.values());
			ChatOpsSupport.getInstance().deleteThreadIdByItems(PersistenceUtils.grabIds(sourceItems));
			// After the move, aggregates are recalculated on every old parent, because those
			// parents have lost children.
			if (parents.size() > 0) {
				for (TrackerItemDto oldParent : parents.values()) {
					aggregate(user, oldParent.getId(), null, true, request);
				}
			}
			if (parent != null) {
				// For a sibling position (any value other than Child), the item that actually
				// receives the moved items is the destination's parent, so the aggregates are
				// recalculated there.
				if (position != Position.Child) {
					parent = parent.getParentItem();
				}
				if (parent != null) {
					aggregate(user, parent.getId(), null, true, request);
				}
			}
			return movedItems;
		}
		/**
		 * Groups the ids of the items to transfer by their source tracker id, including only items
		 * that come from a tracker other than the target. For example, items 5 and 6 in tracker 10
		 * and item 7 in tracker 11 give {10=[5,6], 11=[7]}. If no item changes tracker, the result
		 * is an empty, unmodifiable map.
		 */
		protected Map<Integer, Set<Integer>> getItemIdsPerTrackerId() {
			Map<Integer, Set<Integer>> result = Collections.emptyMap();
			if (itemsToTransfer != null && itemsToTransfer.size() > 0) {
				for (TrackerItemDto item : itemsToTransfer.values()) {
					if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
						Set<Integer> itemIds = result.get(item.getTracker().getId());
						if (itemIds == null) {
							if (result.isEmpty()) {
								result = new HashMap<>(2);
							}
							result.put(item.getTracker().getId(), itemIds = new HashSet<>(itemsToTransfer.size()));
						}
						itemIds.add(item.getId());
					}
				}
			}
			return result;
		}
	}

    /**
     * Removes the {@link TrackerItemDto} with the given id, returns a set of the removed item ids.
     */
    public Set<Integer> remove(UserDto user, Integer id, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// The last argument, false, selects remove rather than delete; the two delete methods pass
		// true.
		return removeOrDelete(user, Collections.singletonList(id), false, actionData);
	}

    /**
     * Wrapper support for {@link TrackerItemManager#remove(UserDto, Integer, ActionData)}.
     */
    public Set<Integer> remove(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		return removeOrDelete(user, items, false, actionData);
	}

	/**
	 * Deletes the {@link TrackerItemDto} with the given id, returns a set of the deleted item ids.
	 * @param user
	 * @param id Item id to delete
	 * @param actionData Action data for the delete action.
	 * @return deleted item ids
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
	 */
	public Set<Integer> delete(UserDto user, Integer id, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,TimeoutException {
		return removeOrDelete(user, Collections.singletonList(id), true, actionData);
	}

	/**
	 * Wrapper support for {@link TrackerItemManager#delete(UserDto, Integer, ActionData)}.
	 * @param user
	 * @param items the list of the items to delete
	 * @param actionData data for the delete action.
	 * @return set of the deleted item ids.
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws TimeoutException
	 */
	public Set<Integer> delete(UserDto user, Collection<?> items, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,TimeoutException {
		return removeOrDelete(user, items, true, actionData);
	}

}

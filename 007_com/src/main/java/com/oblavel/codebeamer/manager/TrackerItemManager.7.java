package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(value="selfUpdates", iconUrl="/images/Editor.gif", helpUrl="https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
	implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	/**
	 * Flags that impact the behavior of the tracker item action
	 */
	public enum ActionOptions {
		/**
		 * No permission check will be performed.
		 */
		NO_PERMISSION_CHECK, // 0
		/**
		 * Ignore the validity of the workflow transition.
		 */
		IGNORE_INVALID_TRANSITION, // 1
		/**
		 * No locking.
		 */
		DONT_LOCK, // 2
		/**
		 * Don't do aggregation after the update.
		 */
		DONT_AGGREGATE,	// 3
		/**
		 * Don't do distribution after the update.
		 */
		DONT_DISTRIBUTE, // 4
		/**
		 * Don't index the entities.
		 */
		DONT_INDEX, // 5
		/**
		 * Don't create any notifications
		 */
		NO_NOTIFICATION, // 6
		/**
		 * Don't perform any reference validation
		 */
		NO_REFERENCE_VALIDATION, // 7
		/**
		 * Don't complain about missing hidden field values.
		 */
		IGNORE_MISSING_HIDDEN_FIELD_VALUES, // 8
		/**
		 * Don't send e-mails
		 */
		DONT_SEND_EMAIL,  // 9
		/**
		 * Allow editing via merge.
		 */
		ALLOW_EDIT_VIA_MERGE, // 10
		/**
		 * Don't run any workflow transition code.
		 */
		DONT_RUN_TRANSITION, // 11
		/**
		 * Mass edit.
		 */
		MASS_EDIT // 12
	}

	protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerItemDaoImpl trackerItemDao;
	protected AssociationDaoImpl associationDao;
	protected EntityReferenceDao entityReferenceDao;
	protected EntityLabelDao entityLabelDao;

	protected TrackerItemDto checkDestination(HttpServletRequest request, UserDto user, TrackerItemDto destination,
			boolean forInsert) throws AccessRightsException {
		// Resolves where copies go. A destination with an id means "relative to this item" and
		// yields the stored item. A destination without an id but with a tracker yields the
		// destination itself, with its tracker replaced by the loaded one. Returns null when
		// destination is null or names neither.
		if (destination != null) {
			TrackerDto tracker = null;
			TrackerItemDto parent = null;

			if (destination.getId() != null) {
				// A null lookup result is treated as no read access to the target item.
				if ((parent = trackerItemDao.findById(user, destination.getId())) == null) {
					throw new AccessRightsException(getText(request,
							"issue.copy.move.destination.denied", "User {0} cannot copy/move to {1}: Permission denied", user, destination));
				}
                tracker = parent.getTracker();

				// For a branch item, permission is checked against the branch tracker instead of
				// the tracker the item belongs to.
				if (parent.isBranchItem()) {
					tracker = EntityCache.getInstance(user).getTracker(parent.getBranch().getId());
				}
			}
            else {
				if (destination.getTracker() == null) {
                    return null;
                }

				tracker = trackerManager.findById(user, destination.getTracker().getId());
			}

			// Insertion also needs a writable tracker and the issue_add permission. A missing
			// tracker fails whether or not forInsert is set.
			if (tracker == null || (forInsert &&
                    !(tracker.isWritable() && EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_add)))) {
				throw new AccessRightsException(getText(request,
						"issue.write.permission.denied", "User {0} has no write permission for {1}", user, tracker != null ? trackerManager.getName(request.getLocale(), tracker) : destination.getTracker()));
			}

			if (parent != null) {
                return parent;
            }

			destination.setTracker(tracker);
			return destination;
		}

		return null;
	}

	/**
	 * Copies the given Tracker Items into a tracker, under the given parent
	 *
	 * @param request the HTTP Servlet Request
	 * @param user the user who performs the copy
	 * @param copyItems List of TrackerItemDto to be copied
	 * @param tracker a tracker where copy has to be created
	 * @param fieldMapping contains mappings from old to newly created Fields
	 * @param parent the parent of the newly created Items
	 * @param copyChildren whether the children will be copied
	 * @return A Map of old TrackerItemDto to new TrackerItemDto
	 */
	@SuppressWarnings("unchecked")
	public Map<TrackerItemDto, TrackerItemDto> copyItemsForBranch(final HttpServletRequest request, final UserDto user, final List<TrackerItemDto> copyItems,
																  final TrackerDto tracker, final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, final TrackerItemDto parent,
																  final boolean copyChildren, TrackerItemCopyOpts copyOpts) {
		Map<TrackerItemDto, TrackerItemDto> copiedItems = new HashMap<TrackerItemDto, TrackerItemDto>();

		try {
			// Missing values are tolerated for the whole copy and the flag is always cleared
			// afterwards.
			if (request != null) {
				request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
			}

			final Set<Integer> itemIds = PersistenceUtils.grabIdSet(copyItems);

			Predicate<TrackerItemDto> copyOnlyParameterPredicate = null;
			// Without children, only the listed items pass the isCopied predicate, so their
			// descendants are not copied.
			if (!copyChildren) {
				copyOnlyParameterPredicate = new FilterPredicate<TrackerItemDto>() {

					@Override
					public boolean apply(@Nullable TrackerItemDto trackerItemDto) {
						// Only non-null items reach this through evaluate. Calling apply directly
						// with null would throw.
						return itemIds.contains(trackerItemDto.getId());
					}

					@Override
					public boolean evaluate(Object o) {
						return o instanceof TrackerItemDto && apply((TrackerItemDto) o);
					}

				};
			}
			// copyOpts is mutated here, so a caller-supplied instance keeps this predicate
			// afterwards.
			if (copyOpts == null) {
				copyOpts = new TrackerItemCopyOpts();
			}
			copyOpts.setIsCopied(copyOnlyParameterPredicate);
			CopyAction transferTrackerItems = new CopyAction(request, user, copyItems, null,
					tracker, parent, Position.Child, fieldMapping, copyOpts);
			copiedItems = doInTransaction(transferTrackerItems);
		} catch (Exception ex) {
			TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
			TransactionSupport.reThrow(ex);
		} finally {
			if (request != null) {
				request.removeAttribute("ignoreMissingFieldValues");
			}
		}

		return copiedItems;
	}

	/**
	 * Copies TrackerItemDto.
	 *
	 * @param request HTTP servlet request
	 * @param user UserDto
	 * @param items TrackerItemDto items
	 * @param destination tracker items will be copied here
	 * @param baseline optional baseline filter
	 * @param fieldMapping contains mappings which maps old fieldIds to newly created fieldIds
	 * @param copyOpts copy options {@link TrackerItemCopyOpts}
	 * @return a Map from old items to new items
	 * @throws AccessRightsException when user has no right to add a new issue to the destination
	 * @throws TimeoutException when timeout
	 */
	@SuppressWarnings("unchecked")
	public Map<TrackerItemDto, TrackerItemDto> copy(HttpServletRequest request, UserDto user, Collection<?> items,
			TrackerItemDto destination, Baseline baseline,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, TrackerItemCopyOpts copyOpts)
					throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {
		Map<TrackerItemDto, TrackerItemDto> copiedItems = Collections.emptyMap();
		// Anonymous users never copy; they get an empty map instead of an exception.
		if ( Config.isAnonymousUser(user) ) {
			log.warn("Ignoring copy() by anonymous user");
			return Collections.emptyMap();
		}

		TrackerItemDto parent = checkDestination(request, user, destination, true);
		if (parent == null) {
			return Collections.emptyMap();	// invalid input destination
		}

		Position position = Position.Child;
		// The destination name may carry a Position constant, such as Before or After. Any name
		// that is not a valid constant leaves the default Child in place.
		if (StringUtils.isNotBlank(destination.getName())) {
			try {
				position = Position.valueOf(destination.getName());
			} catch (Throwable t) {
				// NOP
			}
		}

		// The tracker is taken before parent is cleared. A tracker-only destination has a null id
		// and means "top level of that tracker".
		TrackerDto tracker = parent.getTracker();
		if (parent.getId() == null) {
			parent = null;
		}

		trackerManager.checkUserLicense(request, user, tracker, 1);

		List<TrackerItemDto> sourceItems = null;
		if (baseline != null) {
			//Use the baseline tracker item
			List<TrackerItemRevisionDto> revisions = new ArrayList<TrackerItemRevisionDto>(items.size());
			//Setup itemId, revision pairs to find the exact revision
			baseline.getItemRevisions(PersistenceUtils.grabIdSet(items));
			// Items without a revision in the baseline are skipped, so the result can hold fewer
			// items than were requested.
			for (Integer itemId : PersistenceUtils.grabIdSet(items)) {
				Integer revision = baseline.getItemRevision(itemId);
				if (revision != null) {
					revisions.add(new TrackerItemRevisionDto(itemId, revision, baseline));
				}
			}

			//Query the sourceItems
			List<TrackerItemRevisionDto> itemRevs = trackerItemDao.findRevisions(user, revisions);
			if (itemRevs != null && itemRevs.size() > 0) {
				sourceItems = new ArrayList<TrackerItemDto>(itemRevs.size());
				for (TrackerItemRevisionDto itemRev : itemRevs) {
					if (itemRev != null && itemRev.getDto() != null) {
						sourceItems.add( itemRev.getDto() );
					}
				}
			}
		} else {
			sourceItems = trackerItemDao.findById(user, items);
		}

		// Nothing resolvable to copy: return before taking the branch lock.
		if (sourceItems == null || sourceItems.isEmpty()){
			return Collections.emptyMap();
		}

		// The lock is released in finally, whatever happens inside the transaction.
		Integer root = lockBranch(parent);
		try {
			// In a copied branch some fields may not be shown, so empty values there must not
			// count as errors. The flag is removed in finally so it does not leak into later
			// processing of this request.
			if (request != null) {
				//if copying a complete branch, sometimes not all fields are shown, show that no values are present in not shown fields is not an error
				request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
			}

			CopyAction transferTrackerItems = new CopyAction(request, user, sourceItems, baseline, tracker,
					parent, position, fieldMapping, copyOpts);
			copiedItems = doInTransaction(transferTrackerItems);
		} catch (Exception ex) {
			// Order matters. Known checked exceptions are rethrown as their declared types, and
			// anything else is left to reThrow.
			TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
			TransactionSupport.reThrow(ex);
		} finally {
			unlockBranch(root);
			if (request != null) {
				request.removeAttribute("ignoreMissingFieldValues");
			}
		}

		return copiedItems;
	}

	/**
	 * Copies the items in the new transaction.
	 */
	protected class CopyAction implements TransactionCallback<Map<TrackerItemDto, TrackerItemDto>> {

		private HttpServletRequest request;
		private UserDto user;
		private List<TrackerItemDto> sourceItems;
		private Baseline baseline;
		private TrackerDto tracker;
		private TrackerItemDto parent;
		private Position position;
		private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping;
		private TrackerItemCopyOpts copyOpts;

		public CopyAction(HttpServletRequest request, UserDto user, List<TrackerItemDto> sourceItems, Baseline baseline,
				TrackerDto tracker, TrackerItemDto parent, Position position, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
				TrackerItemCopyOpts copyOpts) {
			super();
			this.request = request;
			this.user = user;
			this.sourceItems = sourceItems;
			this.baseline = baseline;
			this.tracker = tracker;
			this.parent = parent;
			this.position = position;
			this.fieldMapping = fieldMapping;
			this.copyOpts = copyOpts;
		}

		@Override
		public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus transaction) throws Exception {
			// Defaults are applied here as well, because this callback can be built with null
			// options, as in copy().
			if (copyOpts == null) {
				copyOpts = new TrackerItemCopyOpts();
			}
			return copyItems(request, transaction, user, sourceItems, baseline,
					tracker, parent, position, fieldMapping, copyOpts);
		}

	}

	/**
	 * Does the copy of the items.
	 */
	protected Map<TrackerItemDto, TrackerItemDto> copyItems(HttpServletRequest request, TransactionStatus transaction, UserDto user,
			List<TrackerItemDto> sourceItems, Baseline baseline, TrackerDto tracker,
			TrackerItemDto parent, Position position, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
			TrackerItemCopyOpts copyOpts
			) throws Exception {
		if (copyOpts == null) {
			copyOpts = new TrackerItemCopyOpts();
		}
		Map<Integer, TrackerItemDto> itemsToTransfer = new LinkedHashMap<Integer, TrackerItemDto>();
		// Fills itemsToTransfer in encounter order (LinkedHashMap) with items reachable from the
		// sources, filtered by the isCopied predicate. It runs before the loop below, so a source
		// already reached this way counts as a duplicate there.
		collectItemsToTransfer(sourceItems, itemsToTransfer, false, copyOpts.getIsCopied());

		TrackerItemDto effectiveParent = parent;
		// With Before or After the copies become siblings of parent, so the folder check below has
		// to use parent's own parent. With Child, parent itself is the container.
		if (parent != null && (position == Position.Before || position == Position.After)) {
			effectiveParent = parent.getParentItem();
		}

		Iterator<TrackerItemDto> it = sourceItems.iterator();
		while (it.hasNext()) {
			TrackerItemDto sourceItem = it.next();
			// A source is dropped when it is null, has no id, was already collected as a
			// descendant of another source, or is a folder while the effective parent is not a
			// folder. Removing it from sourceItems keeps it out of the top-level copies, so it is
			// copied at most once.
			if (sourceItem == null || sourceItem.getId() == null || itemsToTransfer.containsKey(sourceItem.getId())
					|| (effectiveParent != null && sourceItem.isFolder()
					&& !effectiveParent.isFolder())) {
				it.remove();
			} else {
				itemsToTransfer.put(sourceItem.getId(), sourceItem);
			}
		}

		// Capacities are estimates of about four attachments or associations per source item. For
		// example, 10 sources start with room for 40; the collections grow as needed.
		Map<ArtifactDto, ArtifactDto> copiedAttachments = new HashMap<ArtifactDto, ArtifactDto>(sourceItems.size() * 4);
		List<AssociationDto<?, ?>> copiedAssociations = new ArrayList<AssociationDto<?, ?>>(sourceItems.size() * 4);

		Map<TrackerItemDto, TrackerItemDto> copiedItems = transferItems(request, user, transaction, tracker, parent, position, false,
		sourceItems, itemsToTransfer, null, baseline, copiedAttachments, copiedAssociations, fieldMapping, null, TrackerItemFieldHandler.getInstance(user),
		copyOpts);

		// Aggregation runs on the container that received the copies: parent itself for Child, and
		// parent's parent for Before or After. Nothing is aggregated when that container is null.
		if (parent != null) {
			if (position != Position.Child) {
				parent = parent.getParentItem();
			}

			if (parent != null) {
				aggregate(user, parent.getId(), null, true, request);
			}
		}

		if (copiedItems != null && copiedItems.size() > 0) {
			//Map the originals to their copies
			List<TrackerItemDto> copies = new ArrayList<TrackerItemDto>(copiedItems.size());
			Map<ReferenceDto<?>, ReferableDto> itemMap = new HashMap<ReferenceDto<?>, ReferableDto>(copiedItems.size());
			Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>(4);
			for (Map.Entry<TrackerItemDto, TrackerItemDto> copied : copiedItems.entrySet()) {
				// Pairs with a null side are left out, so the result may still map such entries
				// that no later step processes.
				if (copied.getKey() != null && copied.getValue() != null) {
					copies.add(copied.getValue());
					itemMap.put(new ReferenceDto(copied.getKey()), copied.getValue());
				}
			}
			// refMap is keyed by entity type. Items always get an entry, attachments only when any
			// were copied. Wiki replacements and the lookup map are both built from it.
			refMap.put(EntityCache.TRACKER_ITEM_TYPE, itemMap);

			if (copiedAttachments.size() > 0) {
				Map<ReferenceDto<?>, ReferableDto> attachmentMap = new HashMap<ReferenceDto<?>, ReferableDto>(copiedAttachments.size());
				for (Map.Entry<ArtifactDto, ArtifactDto> copied : copiedAttachments.entrySet()) {
					if (copied.getKey() != null && copied.getValue() != null) {
						attachmentMap.put(new ReferenceDto(copied.getKey()), copied.getValue());
					}
				}
				refMap.put(EntityCache.ARTIFACT_TYPE, attachmentMap);
			}

			//Replacements for interwiki references
			Map<Pattern, WikiMarkupProcessor.ReferencesReplacementLogic> replacements = wikiMarkupProcessor.getReplacements(refMap);

			//Entity references collected while processing the copies
			List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>(
					copiedItems.size() * 4 + copiedAttachments.size());

			// Lookup map for replacing the references
			Map<Integer, Map<Integer, Integer>> refLookupMap = artifactManager.convertReferenceMapToLookupMap(refMap);

			for (TrackerItemDto copy : copies) {
				processAfterCopying(request, transaction, user, copy, refMap, replacements, entityReferences, false, refLookupMap);
			}

			// The copies were already validated and permitted during transfer. These flags keep
			// the follow-up update from re-locking, re-checking, mailing or notifying for every
			// copy.
			EnumSet<ActionOptions> actionData = EnumSet.of(
					ActionOptions.DONT_LOCK,
					ActionOptions.DONT_SEND_EMAIL,
					ActionOptions.IGNORE_INVALID_TRANSITION,
					ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES,
					ActionOptions.NO_PERMISSION_CHECK,
					ActionOptions.NO_REFERENCE_VALIDATION,
					ActionOptions.NO_NOTIFICATION);

			// getAggregate() is tri-state. Null keeps the defaults (aggregation and distribution
			// run), true forces them on, and false suppresses both for the update of every copy.
			if (copyOpts.getAggregate() != null) {
				EnumSet<ActionOptions> aggrOpts = EnumSet.of(ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_DISTRIBUTE);
				if (copyOpts.getAggregate()) {
					actionData.removeAll(aggrOpts);
				} else {
					actionData.addAll(aggrOpts);
				}
			}
			// A second pass is needed: processAfterCopying must first rewrite references in all
			// copies, using refMap, before any copy is saved.
			for (TrackerItemDto copy : copies) {
				//Update the copies (copied references within an item will be saved here)
				update(user, copy, new ActionData(request, actionData));
			}

			//Update the interWiki references on attachments
			artifactManager.rewriteInterwikiReferences(request, transaction, user, copiedAttachments.values(), refMap, replacements, entityReferences);

			//Update the associations
			associationDao.updateAfterCopying(transaction, copiedAssociations, refMap);

			ListIterator<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferencesIt = entityReferences.listIterator();
			while(entityReferencesIt.hasNext()) {
				EntityReferenceDto<ReferableDto, ReferableDto> currentRef = entityReferencesIt.next();
				// References to tracker items held in table column fields are dropped before the
				// bulk create, so only the remaining references are copied as entity references.
				if (currentRef.getTo() != null &&
						EntityCache.TRACKER_ITEM_TYPE.equals(currentRef.getTo().getTypeId()) &&
						currentRef.getFieldId() != null &&
						TrackerLayoutLabelDto.isTableColumn(currentRef.getFieldId())){
					entityReferencesIt.remove();
				}
			}
			//Copy the entity references
			entityReferenceDao.create(transaction, entityReferences);
			entityLabelDao.copyEntityLabels(user, copiedItems);
		}

		return copiedItems;
	}
}

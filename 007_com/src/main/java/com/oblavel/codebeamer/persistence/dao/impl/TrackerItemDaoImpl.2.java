package com.oblavel.codebeamer.persistence.dao.impl;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto>
		implements TrackerItemDao {
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);


	/**
	 * Collects the field values and references of all items and writes them. With replace, the
	 * stored values and references of the items are deleted and written again. Old references
	 * whose target the user cannot see are carried over, so they are not lost. If user is null, it
	 * is taken from the first item that has a modifier.
	 */
	private void createItemFieldValues(TransactionStatus transaction, UserDto user, Collection<? extends TrackerItemDto> items, boolean replace,
			boolean updateBiDirectReverse, Map<Param, Object> updateParams) throws Exception {
		TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();

		for (TrackerItemDto item : items) {
			item.makeReferencesModifiable();

			collector.add(item);

			if (replace) {
				// The version is raised once per item for each replace.
				item.setVersion(item.getVersion() + 1);
			}

			if (user == null) {
				user = item.getModifier();
			}
		}

		List<IdentifiableFieldValueDto> fieldValues = collector.getFieldValues();
		List<EntityReferenceDto<TrackerItemDto, ?>> references = collector.getReferences();
		// Used for the contains checks below. It relies on the equals and hashCode of
		// EntityReferenceDto.
		HashSet<EntityReferenceDto<TrackerItemDto, ?>> referencesLookupSet = new HashSet<>();

		if (references != null) {
			referencesLookupSet.addAll(references);
		}

		Map<Integer, EntityReferenceDto<TrackerItemDto, ?>> visibleReferences = new HashMap<Integer, EntityReferenceDto<TrackerItemDto, ?>>();

		if (replace) {
			// Items are queried in chunks of 1000 to keep each parameter list bounded.
			List<List<? extends TrackerItemDto>> itemParts = Lists.partition(new ArrayList<TrackerItemDto>(items), 1000);
			List<EntityReferenceDto<TrackerItemDto, ReferableDto>> existing = new ArrayList<EntityReferenceDto<TrackerItemDto, ReferableDto>>();

			for (List<? extends TrackerItemDto> currentPart : itemParts)

			{
				List<EntityReferenceDto<TrackerItemDto, ReferableDto>> currentResult = getSqlSession().selectList("findItemFieldReferences", currentPart);

				if (currentResult != null)

				{
					existing.addAll(currentResult);
				}
			}

			if (existing.size() > 0) {
				EntityCache.getInstance(null)
						.resolve(existing, true, new ReferenceAccessor[] { AbstractReferenceDto.ToReferences });

				if (existing.size() > 0) {
					// Visibility is judged with the user's cache. A null result means the
					// reference is kept as hidden.
					EntityCache userCache = EntityCache.getInstance(user);

					for (EntityReferenceDto<TrackerItemDto, ReferableDto> oldRef : existing) {
						ReferenceDto<?> to = oldRef.getTo();

						// Only old references that are missing from the new set are examined. If
						// the user cannot see the target, the reference is re-added so it is
						// written again after the delete below. If the target is visible, its
						// association id becomes a candidate for removal.
						if (to != null && (references == null || !referencesLookupSet.contains(oldRef))) {
							NamedDto dto;

							// field 88 holds attachments, which need their own permission check
							if (oldRef.getFieldId() == 88 && to.getDto() instanceof ArtifactDto) {
								dto = TrackerItemFieldHandler.getInstance(userCache)
										.checkAttachmentPermissions(user, userCache.getTrackerItem(oldRef.getFrom().getId()), (ArtifactDto) to.getDto());
							} else {
								dto = userCache.get(to.getTypeId(), to.getId());
							}

							if (dto == null) {
								// A null or empty list is replaced by a new list before hidden
								// references are added.
								if (references == null || references.isEmpty()) {
									references = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
								}

								references.add(oldRef);

								referencesLookupSet.add(oldRef);
							} else {
								if (oldRef.getId() != null) {
									visibleReferences.put(oldRef.getId(), oldRef);
								}
							}
						}
					}
				}
			}

			// The deletes must follow the read of existing references above. Otherwise the hidden
			// references could not be carried over.
			batch(transaction, 3, 4000, "deleteItemFieldValues", items);
			batch(transaction, 3, 4000, "deleteItemFieldReferences", items);
		}

		List<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>> newAssociationContainer =
				new ArrayList<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>>();

		if (references != null) {
			Set<Integer> oldAssocIdsToLoad = new HashSet<Integer>();

			for (EntityReferenceDto<TrackerItemDto, ?> currentReference : references) {
				Object toData = currentReference.getTo()
						.getDto();

				if (toData instanceof TrackerItemDto) {
					Integer assocId = currentReference.getId();

					if (assocId != null) {
						oldAssocIdsToLoad.add(assocId);
					}
				}
			}

			Map<Integer, ArtifactDto> oldAssociationsLookup = new HashMap<Integer, ArtifactDto>();

			if (!oldAssocIdsToLoad.isEmpty()) {
				List<ArtifactDto> oldAssociations = ArtifactDaoImpl.getInstance()
						.findById(oldAssocIdsToLoad);

				if (oldAssociations != null) {
					oldAssociationsLookup = PersistenceUtils.createLookupMap(oldAssociations);
				}
			}

			Iterator<EntityReferenceDto<TrackerItemDto, ?>> referencesIterator = references.iterator();

			while (referencesIterator.hasNext()) {
				EntityReferenceDto<TrackerItemDto, ?> reference = referencesIterator.next();
				TrackerItemReferenceWrapperDto association = (TrackerItemReferenceWrapperDto) collector.getReferenceToAssociationMap()
						.get(reference);

				// A reference whose target has type id 9 and has no association in the collector
				// is dropped and never saved.
				if (association == null && reference != null && //
						reference.getTo()
								.getTypeId() == 9) {
					// references of type 9 without an association are not saved
					referencesIterator.remove();

					continue;
				}

				Object toData = reference.getTo()
						.getDto();

				if (toData instanceof TrackerItemDto) {
					Integer assocId = reference.getId();

					if (reference.getAttributes()
							.getOwner() == null) {
						reference.getAttributes()
								.setOwner(user);
					}

					if (assocId == null) {
						newAssociationContainer.add(Pair.of(association, reference));
					} else

					{
						ArtifactDto oldAssociation = oldAssociationsLookup.get(assocId);

						boolean omitSuspected = false;

						if (updateParams != null) {
							Collection<Integer> excludeIds = (Collection<Integer>) updateParams.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE);

							if (excludeIds != null && excludeIds.contains(reference.getFrom()
									.getId())) {
								omitSuspected = true;
							}
						}

						/**
						 * for reverse associations the suspect must be also reversed
						 */
						boolean reversePropagateAssociation = false;

						/**
						 * for bi-directional associations the suspect must be also propagated
						 * to the source if the incoming field is checked
						 */
						boolean biDirectIncomingPropagateAssociation = false;

						// Items listed under EXCLUDE_FROM_SUSPECTED_UPDATE never trigger suspect
						// propagation.
						if (!omitSuspected) {
							if (updateBiDirectReverse && oldAssociation != null) {
								TrackerItemReferenceDataDto assocRef = new TrackerItemReferenceDataDto();
								assocRef.setAssociactionArtifact(oldAssociation);

								reversePropagateAssociation = (assocRef.isReverse() && //
										(assocRef.isPropagatingSuspects()) && //
										(!assocRef.isSuspected()));

								biDirectIncomingPropagateAssociation = (assocRef.isBiDirectReference() && //
										(assocRef.isPropagatingSuspects()) && //
										(!assocRef.isBiDirectIncomingSuspected()));
							}
						}

						boolean associationEquals = (oldAssociation != null ? oldAssociation.equals(association.getReferenceDataDto()
								.getAssociationArtifact()) : association.getReferenceDataDto()
										.getAssociationArtifact() == null)

						;

						// The stored association is rewritten only when suspect flags have to be
						// propagated, or when the association artifact, its status or its
						// attributes differ from the old one.
						if (reversePropagateAssociation || //
								biDirectIncomingPropagateAssociation || //
								!associationEquals || //
								!(IdentifiableDto.equals(oldAssociation.getStatus(), //
										association.getReferenceDataDto()
												.getAssociationArtifact()
												.getStatus())) || //
								!(oldAssociation.getAttributes()
										.equals(association.getReferenceDataDto()
												.getAssociationArtifact()
												.getAttributes()))) {
							// The clone is what gets updated. The wrapper then takes the clone's
							// attributes, so callers see the stored state.
							AssociationDto associationToUpdate = reference.clone();

							associationToUpdate.getAttributes().setLastModifiedBy(user);
							associationToUpdate.getAttributes().setLastModifiedAt(new Date());

							// mark the association as suspected
							if (reversePropagateAssociation) {
								associationToUpdate.setSuspected(true);
							}

							// mark the association as suspected
							if (updateBiDirectReverse && //
									biDirectIncomingPropagateAssociation) {

								// Only a bi-directional association gets both the suspected flag
								// and the incoming suspected flag.
								if (associationToUpdate.isBiDirectReference()) {
									associationToUpdate.setSuspected(true);

									associationToUpdate.setBiDirectIncomingSuspected(true);
								}
							}

							AssociationDaoImpl.getInstance()
									.update(associationToUpdate);

							association.getReferenceDataDto()
									.setAssociactionArtifact(associationToUpdate.getAttributes());

							association.getReferenceDataDto()
									.setReferrerItemId(reference.getFrom()
											.getId());
						}

						// An association still referenced by the new data is taken off the removal
						// list, so the remove call further down keeps it.
						visibleReferences.remove(assocId);
					}

					// References to tracker items are stored as associations, so they are dropped
					// here. Only the rest goes to createEntityReferences.
					referencesIterator.remove();
				}
			}
		}

		// New associations are created before stale ones are removed and before the remaining
		// entity references are written.
		bulkCreateAssociationsToReferences(transaction, newAssociationContainer);

		/**
		 * remove references and associations that are not existing any more
		 */
		if (!visibleReferences.isEmpty()) {
			// Removes the artifacts of visible associations that the new data no longer
			// references.
			ArtifactDaoImpl.getInstance()
					.remove(transaction, user, visibleReferences.keySet(), false);
		}

		batch(transaction, 1, 1000, "createEntityReferences", references);

		Map<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> customFieldReferences = collector.getCustomFieldReferences();
		Map<TrackerItemDto, Map<Integer, IdentifiableFieldValueDto>> customFieldValues = collector.getCustomFieldValues();

		for (Map.Entry<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> trackerItemDtoMapEntry : customFieldReferences.entrySet()) {
			Map<Integer, IdentifiableFieldValueDto> trackerItemCustomFields = customFieldValues.get(trackerItemDtoMapEntry.getKey());

			for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> currentField : trackerItemDtoMapEntry.getValue()
					.entrySet()) {
				// A custom field reference without a matching field value is only logged, and the
				// item keeps its previous custom field.
				IdentifiableFieldValueDto oldValue = trackerItemCustomFields.get(currentField.getKey());

				if (oldValue == null) {
					logger.warn("Broken custom reference: Field = " + currentField.getKey() + " in " +
							trackerItemDtoMapEntry.getKey()
									.getId()
							+ //
							"-" + trackerItemDtoMapEntry.getKey()
									.getName());
				} else {
					// The field's string value becomes the id list of its references, and the same
					// string is mirrored into the item's custom field slot.
					oldValue.setStringValue(ReferenceHandlerSupport.getReferenceIds(currentField.getValue()));

					trackerItemDtoMapEntry.getKey()
							.setCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(currentField.getKey()), oldValue.getStringValue());

					if (currentField.getValue() != null && !currentField.getValue()
							.isEmpty()) {
						trackerItemDtoMapEntry.getKey()
								.setCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(currentField.getKey()), currentField.getValue());
					}
				}
			}
		}

		// Field values are written last, after the custom reference string values above have been
		// set.
		batch(transaction, 1, 4000, "createItemFieldValue", fieldValues);
	}

	/**
	 * Every new association gets the DEPENDS type, the project of its source item and artifact
	 * type id 17. The source dto must be a ProjectAwareDto. Each artifact record is created one by
	 * one before the bulk insert of the reference rows.
	 */
	void bulkCreateAssociationsToReferences(TransactionStatus transaction,
			List<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>> newAssociationContainer) throws Exception {
		if (newAssociationContainer != null &&
						newAssociationContainer.size() > 0) {
			AssociationTypeDto dependsType = AssociationDaoImpl.getInstance()
					.getTypeById(AssociationTypeDto.DEPENDS);
			List<AssociationDto<?, ?>> newAssociations = new ArrayList<AssociationDto<?, ?>>(newAssociationContainer.size());

			for (Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>> current : newAssociationContainer) {
				EntityReferenceDto<TrackerItemDto, ?> newAssociation = (EntityReferenceDto<TrackerItemDto, ?>) current.getRight();

				newAssociation.setType(dependsType);

				newAssociation.getAttributes()
						.setProject((((ProjectAwareDto) newAssociation.getFrom()
								.getDto()).getProject()));
				newAssociation.getAttributes()
						.setTypeId(17);

				/**
				 * create the artifact record of the association (with the association type id)
				 */
				ArtifactDaoImpl.getInstance()
						.create(newAssociation.getAttributes());

				newAssociations.add(newAssociation);
			}

			((AssociationDaoImpl) AssociationDaoImpl.getInstance()).createReferenceAssociations(transaction, newAssociations);

			// After the inserts, each wrapper gets the association artifact, the association id
			// and the referrer item id.
			for (Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>> currentAssociation : newAssociationContainer) {
				currentAssociation.getKey()
						.getReferenceDataDto()
						.setAssociactionArtifact(currentAssociation.getValue()
								.getAttributes());
				currentAssociation.getKey()
						.getReferenceDataDto()
						.setAssocId(currentAssociation.getValue()
								.getId());

				currentAssociation.getKey()
						.getReferenceDataDto()
						.setReferrerItemId(currentAssociation.getValue()
								.getFrom()
								.getId());
			}
		}
	}

	@Override
	public void updateOrdinal(TrackerItemDto item) {
		// The cached item is evicted only when a row was actually updated.
		if (item != null) {
			if (update("updateTrackerItemOrdinal", item) > 0) {
				SessionCache session = SessionCache.getInstance();

				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
				}
			}
		}
	}

	@Override
	public void updateOrdinals(Collection<? extends TrackerItemDto> items) {
		// The ids of all items are evicted as soon as at least one row was updated.
		if (batch(2, 1000, "updateTrackerItemOrdinal", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	@Override
	public void updateAsModified(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "updateTrackerItemAsModified", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	@Override
	public void updateAsModified(TrackerItemDto item) {
		if (item != null) {
			if (update("updateTrackerItemAsModified", item) > 0) {
				SessionCache session = SessionCache.getInstance();

				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
				}
			}
		}
	}

	@Override
	public void clearFlags(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "clearTrackerItemFlags", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	@Override
	public List<NamedDto> getTrackerItemNames(Integer trackerId, Collection<?> items, Integer idGreaterThan) {
		List<NamedDto> result = Collections.emptyList();
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(new Collection[] { items });

		if ((trackerId != null) || (itemIds != null && itemIds.size() > 0))

		{
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (itemIds != null && itemIds.size() > 0) {
				if (itemIds.size() <= 500) {
					params.put("taskIds", itemIds);
				} else {
					if (trackerId != null) {
						params.put("trackerId", trackerId);

						if ((idGreaterThan == null) && (itemIds instanceof TreeSet)) {
							// Only when the ids come as a sorted TreeSet is the bound the smallest
							// id minus one. For example, ids {1200, 1305, ...} give
							// taskIdGreaterThan 1199.
							idGreaterThan = new Integer(((TreeSet<Integer>) itemIds).first().intValue() - 1);
						}
					} else {
						params.put("taskIdInClause", getInClause("id", itemIds));
					}
				}
			} else {
				params.put("trackerId", trackerId);
			}

			if (idGreaterThan != null) {
				params.put("taskIdGreaterThan", idGreaterThan);
			}

			result = findList("findTrackerItemNames", params);
		}

		return result;
	}

	@Override
	public void updateTrackerItemName(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "updateTrackerItemName", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	/**
	 * Walks the whole cause chain. The message prefix must stay in sync with the exception thrown
	 * in prepareUpdate.
	 */
	public static final boolean isAttemptToUpdateNonHeadRevision(Throwable ex) {
		for (Throwable cause : Throwables.getCausalChain(ex)) {
			if (cause instanceof IllegalArgumentException && StringUtils.startsWith(cause.getMessage(), "Attempt to update non head revision")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Preconditions of an update: an item id, an existing head and a matching version (optimistic
	 * check). A modifier is also needed and falls back to the session user.
	 */
	protected void prepareUpdate(TrackerItemDto item, TrackerItemDto head, Date now) {
		if (item == null || item.getId() == null) {
			throw new IllegalArgumentException("TrackerItem (ID) must not be null");
		}

		if (head == null) {
			throw new IllegalArgumentException("TrackerItem " + item + " to update not found");
		}

		if (IdentifiableDto.compareInteger(head.getVersion(), item.getVersion()) != 0) {
			throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion() + " of " + head + "(head #"
					+ head.getVersion() + ")");
		}

		if (item.getModifier() == null) {
			SessionCache session = SessionCache.getInstance();

			item.setModifier(session != null ? session.getUser() : null);
		}

		if (item.getModifier() == null || item.getModifier()
				.getId() == null) {
			throw new IllegalArgumentException("TrackerItem last modifier (ID) must not be null");
		}

		// keep the modification date between the last update of the head and now
		Date lastUpdate = head.getModifiedAt() != null ? head.getModifiedAt() : head.getSubmittedAt();

		// The modification date must lie between the head's last update and now, or it is replaced
		// by now. For example, with the head modified at 10:00, now at 10:05 and the item at 9:59,
		// the result is 10:05.
		if (item.getModifiedAt() == null || item.getModifiedAt()
				.before(lastUpdate) || item.getModifiedAt()
						.after(now)) {
			item.setModifiedAt(now);
		}

		prepareData(item);

		checkParent(item);
	}

	/**
	 * Parameters of a tracker item update
	 */
	public enum Param {
		INITIATOR,
		UPDATE_SUSPECTED,
		EXCLUDE_FROM_SUSPECTED_UPDATE,
		CLEAR_SUSPECTED_REF
	}

	/**
	 * A plain update always propagates suspected flags.
	 */
	@Override
	public void update(TrackerItemDto item) {
		Map<Param, Object> params = new EnumMap<Param, Object>(Param.class);
		params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);

		update(item, params);
	}
}

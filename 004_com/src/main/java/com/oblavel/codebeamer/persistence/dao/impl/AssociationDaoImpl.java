/*
 * Stores and reads associations between referable entities, and association types, through named
 * SQL map statements and the helpers inherited from AbstractDao. Create, update and delete first
 * drop self-associations. They then run the association statement and, when the source is a
 * tracker item, a second statement that marks that item modified, both inside the same transaction
 * callback. The item finders all lead into the seven-argument findByItems, which builds a map of
 * IN clauses and flag bitmasks. findById, findByItems, and findByDto with resolve set pass their
 * rows through resolveReferences, which fills references and submitters from an EntityCache scoped
 * to the caller.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO for associations and association types
 */
public class AssociationDaoImpl extends AbstractDao implements AssociationDao {

	private static final Logger log = Logger.getLogger(AssociationDaoImpl.class);
	/**
	 * Eagerly created singleton returned by getInstance; this class declares no instance fields of
	 * its own.
	 */
	private static AssociationDaoImpl instance = new AssociationDaoImpl();

	/**
	 * {@link AbstractReferenceDto.AltKey} for {@link AssociationDto}s
	 *
	 * @param <F> the type of the from identity
	 * @param <T> the type of the to identity
	 */
	public static class AssociationAltKey<F extends ReferableDto, T extends ReferableDto> extends AbstractReferenceDto.AltKey<VersionReferenceDto<? extends F>, VersionReferenceDto<? extends T>> {

		/**
		 * Standard CTOR
		 * @param keyref
		 */
		public AssociationAltKey(AssociationDto<F, T> keyref) {
			super(keyref);
		}

		/*
		 * @see com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto.AltKey#checkReference(com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto)
		 */
		@Override
		public boolean checkReference(AbstractReferenceDto<? extends VersionReferenceDto<? extends F>, ? extends VersionReferenceDto<? extends T>> check) {
			// A candidate matches only if it is an AssociationDto, its type id compares equal to
			// the key's, and the inherited endpoint check passes, so two associations between the
			// same endpoints but of different types are different keys.
			return (check instanceof AssociationDto)
					&& IdentifiableDto.compareInteger(((AssociationDto<?,?>) check).getTypeId(), ((AssociationDto<F,T>) keyref).getTypeId()) == 0
					&& super.checkReference(check);
		}
	}
	
	/**
	 * Returns the one and only instance of this DAO
	 * @return instance
	 */
	public static AssociationDao getInstance() {
		return instance;
	}

	/**
	 * Defaults are written into the caller's object before the insert: a missing submittedAt
	 * becomes now and a missing type becomes AssociationTypeDto.DEPENDS, and the caller sees both
	 * afterwards.
	 */
	public void create(final AssociationDto<?, ?> association) {
		// One timestamp serves as both the submission time and the tracker item's modification
		// time, so the two agree.
		final Date now = new Date();
		
		if (association.getSubmittedAt() == null) {
			association.setSubmittedAt(now);
		}
		
		if (association.getTypeId() == null) {
			association.setTypeId(AssociationTypeDto.DEPENDS);
		}
		
		// The identity test covers both endpoints being null or the same object, and equals covers
		// distinct but equal references; such an association is only logged and nothing is
		// inserted.
		if (association.getFrom() == association.getTo()
				|| ((association.getFrom() != null) && association.getFrom().equals(association.getTo()))) {
			log.info("Ignoring self-association " + association);
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// The insert and the item update share the sqlMap and TransactionStatus handed to
				// this callback.
				sqlMap.insert("createAssociation", association);
				
				if (isItemAssociation(association)) {
					processItemAssociation(sqlMap, null, association, now);
				}
				
				return null;
			}
		});
	}

	public void deleteAll() {
		// Runs the delete statement with a null parameter.
		super.delete("deleteAllAssociations", null);
	}

	/**
	 * A null id is ignored without opening a transaction.
	 */
	public void delete(final Integer associationId) {
		if (associationId != null) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// The row is read before deleting so its from reference and submitter are
					// available for the tracker item update; if no row is found, a stub carrying
					// only the id still lets the delete statement run.
					AssociationDto<?, ?> association = (AssociationDto<?, ?>) sqlMap.queryForObject("findAssociationById", associationId);
					if (association == null) {
						association = new AssociationDto<>();
						association.setId(associationId);
					}
					// The item is touched only when the delete removed at least one row and the
					// association starts at a tracker item.
					if (sqlMap.delete("deleteAssociation", association) > 0 && isItemAssociation(association)) {
						Date now = new Date();
						
						// When there is an active user, that user replaces the stored submitter,
						// so the item is recorded as modified by whoever removed the link;
						// otherwise the original submitter is kept.
						UserDto user = Acl.getActiveUser();
						if (user != null) {
							association.setSubmitter(user);
						}
						
						// Passing the deleted association as the old one and null as the new one
						// makes processItemAssociation take the item id and modifier from the
						// deleted row.
						processItemAssociation(sqlMap, association, null, now);
					}

					return null;
				}
			});
		}
	}

	/**
	 * Requires an existing id; unlike create, no default submittedAt or type is filled in.
	 */
	public void update(final AssociationDto<?, ?> association) {
		if (association == null || association.getId() == null) {
			return;
		}

		if (association.getFrom() == association.getTo()
				|| ((association.getFrom() != null) && association.getFrom().equals(association.getTo()))) {
			log.info("Ignoring self-association " + association);
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// The previous state is read through findById rather than this callback's sqlMap.
				// Because association is non-null here, processItemAssociation takes the item id
				// and modifier from the new state, not from this one.
				AssociationDto<?, ?> oldAssociation = findById(association.getId());
				sqlMap.update("updateAssociation", association);
				
				if (isItemAssociation(association)) {
					Date now = new Date();
					processItemAssociation(sqlMap, oldAssociation, association, now);
				}
				
				return null;
			}
		});
	}

	/**
	 * Only the from side counts, so an association from another entity to a tracker item does not
	 * touch that item; from, its id and its type id must all be non-null.
	 */
	private boolean isItemAssociation(AssociationDto<?, ?> association) {
		// 9 is the entity type id of tracker items
		return (association.getFrom() != null) && (association.getFrom().getId() != null) && (association.getFrom().getTypeId() != null)
				&& (association.getFrom().getTypeId().intValue() == 9);
	}

	/**
	 * Builds a TrackerItemDto with only id, modifiedAt and modifier set and runs
	 * updateTrackerItemAsModified. The new association is used when non-null, otherwise the old
	 * one, so at least one of the two must be non-null.
	 */
	private void processItemAssociation(SqlMapClient sqlMap, AssociationDto<?, ?> oldassociation, AssociationDto<?, ?> association, Date date) throws SQLException {
		TrackerItemDto trackerItem = new TrackerItemDto();

		trackerItem.setId(association != null ? association.getFrom().getId() : oldassociation.getFrom().getId());
		trackerItem.setModifiedAt(date);
		UserDto submitter = association != null ? association.getSubmitter() : oldassociation.getSubmitter();
		trackerItem.setModifier(submitter);

		sqlMap.update("updateTrackerItemAsModified", trackerItem);
	}

	public AssociationDto<?, ?> findById(Integer associationId) {
		return findById(null, associationId);
	}
	
	public AssociationDto<?, ?> findById(UserDto user, final Integer associationId) {
		// Resolving with bidirectional true fills both the from and the to reference; the first
		// row or null is returned.
		List<AssociationDto<?, ?>> result = findListById("findAssociationById", associationId);
		result = resolveReferences(user, result, true);
		return ((result != null) && !result.isEmpty()) ? result.get(0) : null;
	}
	
	public List<AssociationDto<?, ?>> findAll() {
		// Returns the rows as loaded, with references and submitters left unresolved.
		return super.findList("findAllAssociation");
	}
	
	/*
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#findAll(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	@Override
	public List<AssociationDto<?, ?>> findAll(UserDto user) {
		// The user is ignored, so the result equals findAll().
		return findAll();
	}

	public List<AssociationDto<?, ?>> findByTrackerItem(final Integer trackerItemId, boolean bidirectional) {
		// Passes 9, the same tracker item entity type id that isItemAssociation tests for.
		return findByItems(PersistenceUtils.createSingleItemList(trackerItemId), 9, bidirectional);
	}

	public List<AssociationDto<?, ?>> findByTrackerItems(final Collection<?> ids, boolean bidirectional) {
		return findByItems(ids, 9, bidirectional);
	}
	
	/*
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#deleteByTrackerItems(java.util.Collection, boolean)
	 */
	@Override
	public void deleteByTrackerItems(final Collection<?> trackerItemIds, boolean bidirectional) {
		// Deletes with entity type 9, the tracker item type used by the finders above.
		deleteByItems(trackerItemIds, 9, bidirectional);
	}

	public List<AssociationDto<?, ?>> findByItem(Integer itemId, int itemType, boolean bidirectional) {
		return findByItem(null, itemId, itemType, bidirectional);
	}

	@Override
	public List<AssociationDto<?, ?>> findByItem(UserDto user, Integer itemId, int itemType, boolean bidirectional) {
		// No type filter and no flag filters: the three nulls mean every association of the item
		// is returned.
		return findByItems(user, PersistenceUtils.createSingleItemList(itemId), itemType, null, null, null, bidirectional);
	}

	@Override
	public List<AssociationDto<?, ?>> findByItem(UserDto user,
			Integer itemId,
			int itemType,
			Collection<?> assocTypes,
			Set<AssociationDto.Flag> required,
			Set<AssociationDto.Flag> excluded,
			boolean bidirectional) {
		
		return findByItems(user, PersistenceUtils.createSingleItemList(itemId), itemType, assocTypes, required, excluded, bidirectional);
	}

	public List<AssociationDto<?, ?>> findByItems(final Collection<?> ids, final int itemType, boolean bidirectional) {
		return findByItems(null, ids, itemType, null, null, null, bidirectional);
	}

	public List<AssociationDto<?, ?>> findByItems(UserDto user, final Collection<?> ids, final int itemType, boolean bidirectional) {
		return findByItems(user, ids, itemType, null, null, null, bidirectional);
	}

	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItems(UserDto user,
												  final Collection<?> ids,
												  final int itemType,
												  final Collection<?> assocTypes,
												  final Set<AssociationDto.Flag> required,
												  final Set<AssociationDto.Flag> excluded,
												  boolean bidirectional) {
		// convert to id list if necessary
		List<Integer> assocTypeIds = PersistenceUtils.grabIds((Collection<?>[]) new Collection[] { assocTypes });
		// Duplicates in ids collapse in the set. The method returns an empty list without querying
		// when there are no item ids, or when a type filter was given but is empty; a null
		// assocTypeIds applies no type restriction.
		Set<Integer> itemIds = PersistenceUtils.grabIdSet((Collection<?>[]) new Collection[] { ids });
		if ((itemIds == null) || (itemIds.isEmpty())
				|| ((assocTypeIds != null) && assocTypeIds.isEmpty())) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("itemType", itemType);
		// The database provider renders the IN clause over from_id; with bidirectional the same
		// ids are rendered against to_id as well, so associations pointing at the items are
		// selected too.
		params.put("associationFromIdInClause", DatabaseProviderFactory.getProvider().getInClause("from_id", itemIds));
		if (bidirectional) {
			params.put("associationToIdInClause", DatabaseProviderFactory.getProvider().getInClause("to_id", itemIds));
		}
		params.put("typeIds", assocTypeIds);

		// Each flag set is encoded as a bitmask and narrowed to int; a mask of 0 leaves its key
		// out of the map, so no include or exclude filter applies.
		long flags = EnumSetHandler.encode(required);
		if (flags > 0) {
			params.put("includeFlags", (int) flags);
		}
		flags = EnumSetHandler.encode(excluded);
		if (flags > 0) {
			params.put("excludeFlags", (int) flags);
		}

		List<AssociationDto<?, ?>> result = super.findList("findAssociationByItem", params);
		// bidirectional also picks which references get resolved: both sides when true, only the
		// to side when false.
		result = resolveReferences(user, result, bidirectional);
		return result;
	}
	
	/**
	 * Two statements: the from-side delete always runs, and the to-side delete runs only when
	 * bidirectional is set; the second call reuses the same map, which then carries both IN
	 * clauses.
	 */
	public void deleteByItems(Collection<?> itemIds, int itemType, boolean bidirectional) {
		itemIds = PersistenceUtils.grabIds(itemIds);
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("itemType", itemType);
		params.put("associationFromIdInClause", DatabaseProviderFactory.getProvider().getInClause("from_id", itemIds));
		delete("deleteAssociationByItem", params);
		if (bidirectional) {
			params.put("associationToIdInClause", DatabaseProviderFactory.getProvider().getInClause("to_id", itemIds));
			delete("deleteAssociationToItem", params);
		}
	}	
	
	@Override
	public void deleteBetween(final int sourceItemType, final Integer sourceItemId, final int targetItemType, final Integer targetItemId, final Integer associationType) {
		// No null checks: all five values go into the statement as given.
		Map<String, Object> params = new HashMap<String, Object>(5);
		params.put("sourceTypeId", sourceItemType);
		params.put("sourceId", sourceItemId);
		params.put("targetTypeId", targetItemType);
		params.put("targetId", targetItemId);
		params.put("associationTypeId", associationType);
		
		delete("deleteAssociationBetween", params);
	}
	
	@Override
	public List<AssociationDto<?, ?>> findByDto(final AssociationDto<?, ?> dto) {
		// No user, no flag exclusion and no reference resolution.
		return findByDto(null, dto, null, false);
	}
	
	public List<AssociationDto<?, ?>> findByDto(UserDto user, final AssociationDto<?, ?> dto, Set<AssociationDto.Flag> excluded, boolean resolve) {
		// A null dto yields an empty immutable list without querying.
		List<AssociationDto<?, ?>> result = Collections.emptyList();
		if (dto == null) {
			return result;
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("association", dto);
		long flags = EnumSetHandler.encode(excluded);
		if (flags > 0) {
			params.put("excludeFlags", (int) flags);
		}

		result = super.findList("findAssociationByDto", params);

		if (resolve) {
			result = resolveReferences(user, result, true);
		}
		return result;
	}

	/**
	 * Returns the input as is when it is null or empty. Otherwise the cache works on a new
	 * ArrayList copy, resolving the chosen reference sides with user != null as its flag, and
	 * replaces each submitter with cache.getUser of it; callers must use the returned list.
	 */
	@SuppressWarnings("unchecked")
	protected List<AssociationDto<?, ?>> resolveReferences(UserDto user, List<AssociationDto<?, ?>> result, boolean bidirectional) {
		if ((result != null) && (result.size() > 0)) {
			EntityCache cache = EntityCache.getInstance(user);

			result = new ArrayList<AssociationDto<?, ?>>(result);
			if (bidirectional) {
				cache.resolve((List) result, (user != null), new ReferenceAccessor[] { AbstractReferenceDto.FromReferences, AbstractReferenceDto.ToReferences });
			} else {
				cache.resolve((List) result, (user != null), new ReferenceAccessor[] { AbstractReferenceDto.ToReferences });
			}
			for (AssociationDto<?, ?> association : result) {
				association.setSubmitter(cache.getUser(association.getSubmitter())); 
			}
		}
		return result;
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#createType(com.oblavel.codebeamer.persistence.dto.AssociationTypeDto)
	 */
	public void createType(final AssociationTypeDto type) {
		// A null type is ignored.
		if (type != null) {
			create("createAssociationType", type);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#updateType(com.oblavel.codebeamer.persistence.dto.AssociationTypeDto)
	 */
	public void updateType(final AssociationTypeDto type) {
		// Types without an id are skipped, as in deleteType below.
		if ((type != null) && (type.getId() != null)) {
			update("updateAssociationType", type);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#deleteType(com.oblavel.codebeamer.persistence.dto.AssociationTypeDto)
	 */
	public void deleteType(final AssociationTypeDto type) {
		if ((type != null) && (type.getId() != null)) {
			delete("deleteAssociationType", type);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#findTypes()
	 */
	public List<AssociationTypeDto> findTypes() {
		// Queries with a null scope placed in the parameter map.
		return findTypes(null);
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#findTypes(com.oblavel.codebeamer.persistence.dto.GroupDto)
	 */
	public List<AssociationTypeDto> findTypes(final GroupDto scope) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("scope", scope);

		return this.findList("findAssociationTypes", params);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#getTypeById(java.lang.Integer)
	 */
	public AssociationTypeDto getTypeById(final Integer typeId) {
		// Reuses findAssociationTypes with a typeId key instead of scope and expects a single
		// object; a null id returns null without a query.
		if (typeId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("typeId", typeId);
			return (AssociationTypeDto) this.findObject("findAssociationTypes", params);
		}
		return null; 
	}

	/**
	 * 
	 * @see com.oblavel.codebeamer.persistence.dao.AssociationDao#copyAll(com.oblavel.codebeamer.persistence.dto.base.ReferenceDto, com.oblavel.codebeamer.persistence.dto.base.ReferenceDto)
	 */
	@Override
	public void copyAll(ReferenceDto target, ReferenceDto source) {
		// Both references need a type and an id, and equal references are only logged. The pair is
		// wrapped as an AssociationDto with source as from and target as to, which is the
		// parameter copyAssociations receives.
		if (target != null && target.getTypeId() != null && target.getId() != null
				&& source != null && source.getTypeId() != null && source.getId() != null) {
			if (target.equals(source)) {
				log.info("copyAll(): Target and Source are the same");
				return;
			}
			create("copyAssociations", new AssociationDto<ReferenceDto, ReferenceDto>(source, target));
		}
	}
}

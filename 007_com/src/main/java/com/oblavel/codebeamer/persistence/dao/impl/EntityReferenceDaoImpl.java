/*
 * Stores and queries links from a source entity (type id, id, optional version) to target
 * entities, limited to given field ids, through the named statements of the inherited DAO helpers.
 * Every write first trims URLs to at most 255 characters. setEntityReferences replaces the links
 * of the listed fields of one source by deleting and then recreating them inside one transaction.
 * The finders return an empty list unless the reference has both type id and id. The class is used
 * through the shared instance from getInstance, and both findAll variants throw
 * UnsupportedOperationException.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

public class EntityReferenceDaoImpl extends AbstractDao implements EntityReferenceDao {

	private static EntityReferenceDao instance = new EntityReferenceDaoImpl();
	
	public static EntityReferenceDao getInstance() {
		return instance;
	}


	@Override
	public List<EntityReferenceDto<?, ?>> findAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<EntityReferenceDto<?, ?>> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Shortens an over-long URL in place with StringUtils.abbreviate, which ends the result with
	 * "..."; a 300-character URL becomes its first 252 characters plus the three dots, exactly
	 * 255. Null references and null URLs are left alone.
	 */
	protected void checkReference(EntityReferenceDto<?, ?> reference) {
		if (reference != null && reference.getUrl() != null && reference.getUrl().length() > 255) {
			reference.setUrl(StringUtils.abbreviate(reference.getUrl(), 255));
		}
	}

	/**
	 * Trims each reference in place and returns the same collection, so it can be handed straight
	 * to the batch call; null or empty input is returned unchanged.
	 */
	protected Collection<? extends EntityReferenceDto<?, ?>> checkReferences(Collection<? extends EntityReferenceDto<?, ?>> references) {
		if (references != null && references.size() > 0) {
			for (EntityReferenceDto<?, ?> reference : references) {
				checkReference(reference);
			}
		}
		return references;
	}

	/**
	 * Runs the inherited batch helper with the statement createEntityReferences over the already
	 * trimmed references.
	 */
	@Override
	public void create(TransactionStatus transaction, Collection<? extends EntityReferenceDto<?, ?>> references) {
		// create entity references
		batch(transaction, 1, 200, "createEntityReferences", checkReferences(references));
	}

	@Override
	public int deleteEntityReferences(ReferenceDto<?> origin) {
		// Returns 0 without touching the database when the origin, its type id or its id is null,
		// so an incomplete reference never reaches the delete statement.
		return origin != null && origin.getTypeId() != null && origin.getId() != null
				? delete("deleteEntityReferences", origin)
				: 0;
	}

	@Override
	public int deleteEntityReferences(TransactionStatus transaction, Collection<? extends ReferenceDto<?>> origins) {
		// The origins collection must not be null, because its size is read before anything else.
		return batch(transaction, 3, origins.size(), "deleteEntityReferences", origins);
	}

	@Override
	public int deleteEntityReferences(final Collection<? extends ReferenceDto<?>> origins) {
		int result = 0;
		// Null or empty input returns 0 without opening a transaction; otherwise the batched
		// delete runs inside a new transaction and its count is returned.
		if (origins != null && origins.size() > 0) {
			result = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(TransactionStatus transaction) throws Exception {
					return deleteEntityReferences(transaction, origins);
				}
			}).intValue();
		}
		return result;
	}

	@Override
	public <T extends ReferableDto> void setEntityReferences(final ReferenceDto<T> origin, Collection<?> fields, final Collection<? extends EntityReferenceDto<? super T, ?>> references) {
		// Field ids are collected first; with no fields, or an origin lacking type id or id,
		// nothing is deleted or written.
		final List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		if (origin != null && origin.getTypeId() != null && origin.getId() != null && fieldIds != null && fieldIds.size() > 0) {
			doInTransaction(new TransactionCallback<ReferenceDto<T>>() {
				@Override
				public ReferenceDto<T> doInTransaction(TransactionStatus transaction) throws Exception {
					// first delete old references
					Map<String, Object> parameters = new HashMap<String, Object>(4);
					parameters.put("fromTypeId", origin.getTypeId());
					parameters.put("fromId", origin.getId());
					parameters.put("fieldIds", fieldIds);
					// Only links of the listed fields are removed; links from this origin under
					// other fields stay as they are.
					delete("deleteEntityReferencesBySource", parameters);

					if (references != null && references.size() > 0) {
						for (EntityReferenceDto<? super T, ?> reference : references) {
							// Each new reference gets the origin as its source, used directly when
							// it already is a VersionReferenceDto and converted through
							// VersionReferenceDto.cast otherwise; the reference objects passed in
							// are modified.
							if (origin instanceof VersionReferenceDto) {
								// set source reference
								reference.setFrom((VersionReferenceDto)origin);
							} else {
								// set source reference
								reference.setFrom(VersionReferenceDto.cast(origin));
							}
							checkReference(reference);
						}
						// create entity references
						create(transaction, references);
					}
					// The caller ignores the value returned by doInTransaction, so this return
					// value is not used.
					return origin;
				}
		   	});
		}
	}

	@Override
	public List<EntityReferenceDto<?, ?>> findBySource(ReferenceDto<?> from, Collection<?> fields) {
		// Stays an immutable empty list when the source lacks type id or id, so callers must not
		// add to the result.
		List<EntityReferenceDto<?, ?>> found = Collections.emptyList();
		if (from != null && from.getTypeId() != null && from.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("fromTypeId", from.getTypeId());
			parameters.put("fromId", from.getId());
			parameters.put("fieldIds", PersistenceUtils.grabIds(fields));
			found = findList("findEntityReferencesBySource", parameters);
		}
		return found;
	}

	@Override
	public List<EntityReferenceDto<?, ?>> findByTarget(ReferenceDto<?> to, Collection<?> fields) {
		// Works like findBySource but matches on the target's type id and id.
		List<EntityReferenceDto<?, ?>> found = Collections.emptyList();
		if (to != null && to.getTypeId() != null && to.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("toTypeId", to.getTypeId());
			parameters.put("toId", to.getId());
			parameters.put("fieldIds", PersistenceUtils.grabIds(fields));
			found = findList("findEntityReferencesByTarget", parameters);
		}
		return found;
	}


}

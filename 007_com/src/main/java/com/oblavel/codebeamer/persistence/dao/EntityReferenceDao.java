package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.TransactionStatus;

/**
 * DAO API for EntityReferenceDto
 */
public interface EntityReferenceDao extends BaseDao<EntityReferenceDto<?, ?>> {

	/**
	 * Create multiple references in one database operation
	 */
	void create(TransactionStatus transaction, Collection<? extends EntityReferenceDto<?, ?>> sourceReferences);

	/**
	 * Deletes all references from the source and returns the number of rows removed.
	 */
	int deleteEntityReferences(ReferenceDto<?> source);

	/**
	 * Bulk form for many sources; returns the total number of rows removed.
	 */
	int deleteEntityReferences(Collection<? extends ReferenceDto<?>> source);

	/**
	 * Bulk delete that runs in the caller's transaction, so it commits or rolls back with the
	 * caller's other work.
	 */
	int deleteEntityReferences(TransactionStatus transaction, Collection<? extends ReferenceDto<?>> source);

	/**
	 * Set the references for the source entity in the given reference fields.
	 * If the entity does not have references associated with it, a new set of references will be created.
	 *
	 * <b>WARNING:</b> all existing references in the given fields, even if they are not listed in the newReferences parameter are deleted.
	 *
	 * @param source entity
	 * @param fields
	 * @param newReferences
	 */
	<T extends ReferableDto> void setEntityReferences(ReferenceDto<T> source, Collection<?> fields,
		Collection<? extends EntityReferenceDto<? super T, ?>> newReferences);

	/**
	 * Returns references from the source, limited to the given fields.
	 */
	List<EntityReferenceDto<?, ?>> findBySource(ReferenceDto<?> source, Collection<?> fields);

	/**
	 * Returns references to the target, limited to the given fields.
	 */
	List<EntityReferenceDto<?, ?>> findByTarget(ReferenceDto<?> target, Collection<?> fields);
}

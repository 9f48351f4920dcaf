/*
 * Entity metadata records are stored and read through named mapped statements of the base DAO, and
 * one shared instance is handed out by getInstance. Create and update clear the entity id whenever
 * no entity type is set, so a stored record never carries an entity id without its type. The
 * single-key lookups wrap the key in a one-item list and call the list variants, which return an
 * empty list for an empty key list without querying. The findAll variants are not supported and
 * throw.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.EntityMetadataDao;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link EntityMetadataDao}.
 *
 */
public class EntityMetadataDaoImpl extends AbstractDao implements EntityMetadataDao {
	private static final EntityMetadataDao instance = new EntityMetadataDaoImpl();

	public static EntityMetadataDao getInstance() {
		return instance;
	}

	@Override
	public void createEntityMetadata(EntityMetadataDto entityMetadata) {
		// An entity id is only meaningful together with its type, so it is dropped here rather
		// than stored on its own.
		if (entityMetadata.getEntityTypeId() == null) {
			entityMetadata.setEntityId(null);
		}
		super.create("createEntityMetadata", entityMetadata);
	}

	@Override
	public void deleteEntityMetadata(Integer entityMetadataId) {
		super.delete("deleteEntityMetadata", entityMetadataId);
	}

	@Override
	public void updateEntityMetadata(EntityMetadataDto entityMetadata) {
		// The same rule as on create, so an update cannot leave an entity id without a type.
		if (entityMetadata.getEntityTypeId() == null) {
			entityMetadata.setEntityId(null);
		}
		super.update("updateEntityMetadata", entityMetadata);
	}

	@Override
	public List findAll() {
		// Listing every metadata record is not offered; any caller gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public List findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EntityMetadataDto findById(Integer id) {
		return (EntityMetadataDto) super.findDtoById("findEntityMetadataById", id);
	}

	@Override
	public EntityMetadataDto findGlobalMetadataByKey(String dataKey) {
		List<EntityMetadataDto> metadatas = findGlobalMetadataByKeys(PersistenceUtils.createSingleItemList(dataKey));
		// Null comes back both when no row matches and when several do. For example, two rows for
		// the same key give null, not the first row.
		return metadatas.size() == 1 ? metadatas.get(0) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<EntityMetadataDto> findGlobalMetadataByKeys(List<String> dataKeys) {
		// An empty key list returns an immutable empty list without touching the database. A null
		// list throws NullPointerException on this call.
		if (dataKeys.isEmpty()) {
			return Collections.emptyList();
		}

		Map params = new HashMap();
		params.put("dataKeys", dataKeys);
		return super.findList("findGlobalMetadataByKeys", params);
	}

	@Override
	public EntityMetadataDto findMetadataByEntityAndKey(Integer entityTypeId, Integer entityId, String dataKey) {
		List<EntityMetadataDto> metadatas = findMetadataByEntityAndKeys(entityTypeId, entityId, PersistenceUtils.createSingleItemList(dataKey));
		// As with the global lookup, only exactly one matching row is returned; zero or several
		// rows give null.
		return metadatas.size() == 1 ? metadatas.get(0) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<EntityMetadataDto> findMetadataByEntityAndKeys(Integer entityTypeId, Integer entityId, List<String> dataKeys) {
		if (dataKeys.isEmpty()) {
			return Collections.emptyList();
		}

		Map params = new HashMap();
		params.put("entityTypeId", entityTypeId);
		params.put("entityId", entityId);
		params.put("dataKeys", dataKeys);
		return super.findList("findMetadataByEntityAndKeys", params);
	}
}

package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Data access object for the metadata of entities.
 */
public interface EntityMetadataDao {

	void createEntityMetadata(EntityMetadataDto entityMetadata);

	void deleteEntityMetadata(Integer entityMetadataId);

	void updateEntityMetadata(EntityMetadataDto entityMetadata);

	List findAll();

	List findAll(UserDto user);

	EntityMetadataDto findById(Integer id);

	EntityMetadataDto findGlobalMetadataByKey(String dataKey);

	List<EntityMetadataDto> findGlobalMetadataByKeys(List<String> dataKeys);

	EntityMetadataDto findMetadataByEntityAndKey(Integer entityTypeId, Integer entityId, String dataKey);

	List<EntityMetadataDto> findMetadataByEntityAndKeys(Integer entityTypeId, Integer entityId, List<String> dataKeys);
}

package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.EntityMetadataDao;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDefinitionDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class EntityMetadataManager extends AbstractEntityManagerImpl {
    private static final Logger log = Logger.getLogger(EntityMetadataManager.class);

    private static EntityMetadataManager instance = new EntityMetadataManager();

    protected EntityMetadataDao entityMetadataDao;

    protected EntityMetadataRegistry entityMetadataRegistry;

    protected EntityReferenceResolver entityReferenceResolver;

    protected EntityMetadataManager() {
    }

    public static EntityMetadataManager getInstance() {
        return instance;
    }

    public void setEntityMetadataDao(EntityMetadataDao entityMetadataDao) {
        this.entityMetadataDao = entityMetadataDao;
    }

    public void setEntityMetadataRegistry(EntityMetadataRegistry entityMetadataRegistry) {
        this.entityMetadataRegistry = entityMetadataRegistry;
    }

    public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
        this.entityReferenceResolver = entityReferenceResolver;
    }

    /**
     * Create a metadata.
     *
     * @param user           the current user
     * @param entityMetadata the metadata
     */
    public void create(UserDto user, EntityMetadataDto entityMetadata) {
        if (!canWriteMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to create metadata " + entityMetadata);
            return;
        }
        if (entityMetadata.getCreatedBy() == null) {
            entityMetadata.setCreatedBy(user);
        }
        if (entityMetadata.getCreatedAt() == null) {
            entityMetadata.setCreatedAt(new Date());
        }
        entityMetadataDao.createEntityMetadata(entityMetadata);
    }

    /**
     * Update a metadata.
     *
     * @param user           the current user
     * @param entityMetadata the metadata
     */
    public void update(UserDto user, EntityMetadataDto entityMetadata) {
        EntityMetadataDto storedMetadata = entityMetadataDao.findById(entityMetadata.getId());
        if (!canWriteMetadata(user, storedMetadata) || !canWriteMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to update metadata " + entityMetadata);
            return;
        }
        entityMetadata.setModifiedBy(user);
        entityMetadata.setModifiedAt(new Date());
        entityMetadataDao.updateEntityMetadata(entityMetadata);
    }

    /**
     * Delete a metadata.
     *
     * @param user             the current user
     * @param entityMetadataId the metadata ID
     */
    public void delete(UserDto user, Integer entityMetadataId) {
        EntityMetadataDto entityMetadata = entityMetadataDao.findById(entityMetadataId);
        if (!canWriteMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to delete metadata " + entityMetadata);
            return;
        }
        entityMetadataDao.deleteEntityMetadata(entityMetadataId);
    }

    /**
     * Get the metadata by ID.
     *
     * @param user             the current user
     * @param entityMetadataId the metadata ID
     * @return the metadata
     */
    public EntityMetadataDto findById(UserDto user, Integer entityMetadataId) {
        EntityMetadataDto entityMetadata = entityMetadataDao.findById(entityMetadataId);
        if (!canReadMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to read metadata " + entityMetadata);
            return null;
        }
        resolveEntityMetadataDefinition(entityMetadata);
        return entityMetadata;
    }

    /**
     * Get the global metadata by key.
     *
     * @param user    the current user
     * @param dataKey the metadata key
     * @return the metadata
     */
    public EntityMetadataDto findGlobalByKey(UserDto user, String dataKey) {
        EntityMetadataDto entityMetadata = entityMetadataDao.findGlobalMetadataByKey(dataKey);
        if (!canReadMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to read metadata " + entityMetadata);
            return null;
        }
        resolveEntityMetadataDefinition(entityMetadata);
        return entityMetadata;
    }

    /**
     * Get the global metadata list by keys.
     *
     * @param user     the current user
     * @param dataKeys the metadata keys
     * @return the metadata list
     */
    public List<EntityMetadataDto> findGlobalByKeys(UserDto user, List<String> dataKeys) {
        List<EntityMetadataDto> entityMetadatas = entityMetadataDao.findGlobalMetadataByKeys(dataKeys);
        if (!entityMetadatas.isEmpty() && !canReadMetadata(user, entityMetadatas.get(0))) {
            log.error("User " + user + " is not allowed to read metadata " + entityMetadatas.get(0));
            return null;
        }
        for (EntityMetadataDto entityMetadata : entityMetadatas) {
            resolveEntityMetadataDefinition(entityMetadata);
        }
        return entityMetadatas;
    }

    /**
     * Get the entity metadata by key.
     *
     * @param user         the current user
     * @param entityTypeId the entity type ID
     * @param entityId     the entity ID
     * @param dataKey      the metadata key
     * @return the metadata
     */
    public EntityMetadataDto findByEntityAndKey(UserDto user, Integer entityTypeId, Integer entityId, String dataKey) {
        EntityMetadataDto entityMetadata = entityMetadataDao.findMetadataByEntityAndKey(entityTypeId, entityId, dataKey);
        if (!canReadMetadata(user, entityMetadata)) {
            log.error("User " + user + " is not allowed to read metadata " + entityMetadata);
            return null;
        }
        resolveEntityMetadataDefinition(entityMetadata);
        return entityMetadata;
    }

    /**
     * Get the entity metadata list by keys.
     *
     * @param user         the current user
     * @param entityTypeId the entity type ID
     * @param entityId     the entity ID
     * @param dataKeys     the metadata keys
     * @return the metadata list
     */
    public List<EntityMetadataDto> findByEntityAndKeys(UserDto user, Integer entityTypeId, Integer entityId, List<String> dataKeys) {
        List<EntityMetadataDto> entityMetadatas = entityMetadataDao.findMetadataByEntityAndKeys(entityTypeId, entityId, dataKeys);
        if (!entityMetadatas.isEmpty() && !canReadMetadata(user, entityMetadatas.get(0))) {
            log.error("User " + user + " is not allowed to read metadata " + entityMetadatas.get(0));
            return null;
        }
        for (EntityMetadataDto entityMetadata : entityMetadatas) {
            resolveEntityMetadataDefinition(entityMetadata);
        }
        return entityMetadatas;
    }

    /**
     * Get all the editable metadata of an entity. The metadata is either from the {@link EntityMetadataDefinitionDto}
     * or the data from the database if any.
     *
     * @param entityTypeId the entity type ID
     * @param entityId     the entity ID
     */
    public List<EntityMetadataDto> findUserEditableByEntity(UserDto user, final Integer entityTypeId, final Integer entityId) {
        List<EntityMetadataDefinitionDto> metadataDefinitions = entityMetadataRegistry.findMetadataDefinitionsByEntityType(entityTypeId);
        List<String> keys = entityMetadataRegistry.findMetadataKeysByEntityType(entityTypeId);
        List<EntityMetadataDto> entityMetadatasSaved = findByEntityAndKeys(user, entityTypeId, entityId, keys);
        List<EntityMetadataDto> entityMetadatas = new ArrayList<EntityMetadataDto>();
        for (final EntityMetadataDefinitionDto metadataDefinition : metadataDefinitions) {
            EntityMetadataDto entityMetadataSaved = (EntityMetadataDto) CollectionUtils.find(entityMetadatasSaved, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    return metadataDefinition.getKey()
                        .equals(((EntityMetadataDto) object).getDefinition().getKey());
                }
            });
            if (entityMetadataSaved != null) {
                entityMetadatas.add(entityMetadataSaved);
            } else {
                EntityMetadataDto entityMetadata = new EntityMetadataDto();
                entityMetadata.setEntityTypeId(entityTypeId);
                entityMetadata.setEntityId(entityId);
                entityMetadata.setDefinition(metadataDefinition);
                entityMetadatas.add(entityMetadata);
            }
        }
        return entityMetadatas;
    }

    private void resolveEntityMetadataDefinition(EntityMetadataDto entityMetadata) {
        EntityMetadataDefinitionDto metadataDefinition = entityMetadataRegistry.findMetadataDefinitionByKey(entityMetadata.getDefinition().getKey());
        if (metadataDefinition != null) {
            entityMetadata.setDefinition(metadataDefinition);
        }
    }

    /**
     * check if the metadata can be read by the user.
     */
    protected boolean canReadMetadata(UserDto user, EntityMetadataDto entityMetadata) {
        if (user == null || entityMetadata == null) {
            return false;
        }
        if (entityMetadata.isGlobal()) {
            return true;
        }
        ReferableDto referable = entityReferenceResolver.resolve(user, entityMetadata.getEntityTypeId(), entityMetadata.getEntityId());
        return referable != null;
    }

    /**
     * check if the metadata can be updated by the user.
     */
    protected boolean canWriteMetadata(UserDto user, EntityMetadataDto entityMetadata) {
        if (user == null || entityMetadata == null) {
            return false;
        }
        if (entityMetadata.isGlobal()) {
            return Acl.hasUserPermission(user, "system_admin");
        }
        ReferableDto referable = entityReferenceResolver.resolve(user, entityMetadata.getEntityTypeId(), entityMetadata.getEntityId());
        if (referable == null) {
            return false;
        }
        if (referable instanceof WriteControlledDto) {
            return ((WriteControlledDto) referable).isWritable();
        }
        return true;
    }
}

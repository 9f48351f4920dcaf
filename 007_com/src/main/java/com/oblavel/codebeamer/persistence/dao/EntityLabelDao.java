package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Label DAO covering public and private labels, tags, label to entity links and index status
 * through IndexedDao.
 */
public interface EntityLabelDao extends BaseDao<LabelDto>, IndexedDao<LabelDto>, ReferableDao<LabelDto> {

	/**
	 * Creates the label record itself, without linking it to any entity.
	 */
	void createLabel(LabelDto label);

	/**
	 * Updates the label record itself; its links to entities are handled by the entity label
	 * methods.
	 */
	void updateLabel(LabelDto label);

	/**
	 * Deletes a single label by its id.
	 */
	void deleteLabel(Integer labelId);

	/**
	 * Bulk variant of deleteLabel taking a collection of label ids.
	 */
	void deleteLabel(Collection<?> labelIds);

	/**
	 * Removes every label link of the given entity, leaving the labels themselves in place.
	 */
	void deleteEntityLabels(ReferenceDto<?> labeledEntity);

	/**
	 * Same as deleteEntityLabels, but the entity is given by its type id and entity id.
	 */
	void deleteEntityLabelsByEntityTypeIdAndEntityId(Integer entityTypeId, Integer entityId);

	/**
	 * Bulk form that removes label links for many entities of one entity type.
	 */
	void deleteEntityLabelsByEntityTypeIdAndEntityIds(Integer entityTypeId, Collection<Integer> entityIds);

	/**
	 * Reads only the public labels
	 *
	 * @return
	 */
	List<LabelDto> findAllPublicLabels();

	/**
	 * Reads only the private labels of the user
	 *
	 * @param user
	 * @return
	 */
	List<LabelDto> findPrivateLabelsByUser(UserDto user);

	/**
	 * Reads a tag by name and user
	 *
	 * @param user label owner
	 * @param name
	 * @return
	 */
	LabelDto findTagByName(UserDto user, String name);

	/**
	 * Reads multiple tags by names and user
	 *
	 * @param user label owner
	 * @param names
	 * @return
	 */
	List<LabelDto> findTagsByName(UserDto user, Collection<?> names);

	/**
	 * Reads a public label by case-insensitive name
	 *
	 * @param name the label name
	 * @return label or null
	 */
	LabelDto findPublicLabelByCaseInsensitiveName(String name);

	/**
	 * Reads a private label by case-insensitive name
	 *
	 * @param name the label name
	 * @param userId the id of the label owner
	 * @return label or null
	 */
	LabelDto findPrivateLabelByCaseInsensitiveName(String name, Integer userId);

	/**
	 * Finds the most recently added labels by the creation date
	 *
	 * @param user
	 * @return
	 */
	List<LabelDto> findMostRecentLabelsByUser(UserDto user);

	/**
	 * Finds the most recently added labels by the creation date excluding the labels of the given entity
	 *
	 * @param user
	 * @return
	 */
	List<LabelDto> findMostRecentLabelsByUserExcluding(UserDto user, Integer excludeEntityTypeId, Integer excludeEntityId);

	/**
	 * Finds the most popular labels by number of associated entities
	 *
	 * @param user
	 * @return
	 */
	List<LabelDto> findMostPopularLabelsByUser(UserDto user);

	/**
	 * Finds the most popular labels by number of associated entities excluding the labels of the given entity
	 * @param user
	 * @param excludeEntityTypeId
	 * @param excludeEntityId
	 * @return
	 */
	List<LabelDto> findMostPopularLabelsByUserExcluding(UserDto user, Integer excludeEntityTypeId, Integer excludeEntityId);

	/**
	 * Finds public and user's private labels ordered by number of associated entities
	 * @param user the label owner
	 * @param includePublic
	 * @param includingHidden
	 * @param limit
	 * @return usage stats of labels
	 */
	List<LabelDto> findLabelStats(UserDto user, boolean includePublic, boolean includingHidden, Integer limit);

	/**
	 * Links one label to the entity on behalf of the user.
	 */
	void addEntityLabel(UserDto user, ReferenceDto<?> labeledEntity, LabelDto label);

	/**
	 * Unlinks one label from the entity on behalf of the user.
	 */
	void removeEntityLabel(UserDto user, ReferenceDto<?> labeledEntity, LabelDto label);

	/**
	 * Replaces the user's label set on the entity with the given list.
	 */
	void setEntityLabels(UserDto user, ReferenceDto<?> labeledEntity, List<LabelDto> labels);

	/**
	 * Fast merge for labels
	 *
	 * @param labelIdTarget
	 * @param labelIdSource
	 */
	void mergeEntityLabels(Integer labelIdTarget, Integer labelIdSource);

	/**
	 * Copies all entity labels from source to target
	 *
	 * @param user just for checking permission not implemented yet
	 * @param entityIdMapping
	 */
	void copyEntityLabels(UserDto user, Map<? extends IdentifiableDto, ? extends IdentifiableDto> entityIdMapping);

	/**
	 * Returns the label links of one entity visible to the user.
	 */
	List<EntityLabelDto> findEntityLabels(UserDto user,	ReferenceDto<?> labeledEntity);

	/**
	 * Same as findEntityLabels, but the entity is given by type id and id.
	 */
	List<EntityLabelDto> findEntityLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId);

	/**
	 * Returns label links for many entities of one type without any user filter.
	 */
	List<EntityLabelDto> findEntityLabelsByEntity(Integer entityTypeId, Collection<?> entityIds);

	/**
	 * Returns every entity link of one label.
	 */
	List<EntityLabelDto> findEntititesByLabel(Integer labelId);

	/**
	 *
	 * @param labelId
	 * @param trackerId
	 * @return
	 */
	List<EntityLabelDto> findTrackerItemEntitiesByLabelAndTracker(Integer labelId, Integer trackerId);

	/**
	 * Returns the items of the given entity types tagged with the given tags.
	 */
	List<EntityLabelDto> findTagItems(Collection<LabelDto> tags, Collection<?> entityTypes);

	/**
	 * Returns entity ids grouped under an Integer key, restricted to the given tags and entity types.
	 */
	Map<Integer, Set<Integer>> getTaggedEntityIds(UserDto user, Collection<?> tags, Collection<?> entityTypes);

}

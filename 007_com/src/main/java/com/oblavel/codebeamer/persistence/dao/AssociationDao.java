package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto.Flag;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * DAO for associations.
 */
public interface AssociationDao extends BaseDao<AssociationDto<?, ?>> {

	/**
	 * Create new association.
	 */
	public void create(AssociationDto<?, ?> dto);

	/**
	 * Updates an existing association.
	 */
	public void update(AssociationDto<?, ?> dto);

	/**
	 * Deletes an existing association.
	 * 
	 * @param user       owner
	 * @param assocDtoId association ID
	 */
	public void delete(UserDto user, Integer assocDtoId);

	/**
	 * Deletes all associations by an entity.
	 * 
	 * @param user       owner
	 * @param itemDtoIds entity IDs
	 * @param itemType       type of the entities
	 * @param bidirectional   if true then removes the associations on the right side too
	 */
	public void deleteByItems(UserDto user, Collection<?> itemDtoIds, int itemType, boolean bidirectional);

	/**
	 * Deletes only associations of typeID between the two items.
	 */
	public void deleteBetween(UserDto user, ReferenceDto<?> leftItem, ReferenceDto<?> rightItem, Integer typeID);

	/**
	 * Returns true if the user has access to the association.
	 * 
	 *
	 * @param user           owner
	 * @param association    association
	 * @param write         if true then write access is verified, otherwise read access
	 * @return true if access to the association is granted, false otherwise
	 */
	public boolean hasAccess(UserDto user, AssociationDto<?, ?> association, boolean write);

	/**
	 * Returns an association by ID.
	 * 
	 * @param assocDtoId association ID
	 * @return association
	 */
	public AssociationDto<?, ?> findById(Integer assocDtoId);

	/**
	 * Returns an association by ID.
	 * 
	 * @param user       owner
	 * @param assocDtoId association ID
	 * @return association
	 */
	public AssociationDto<?, ?> findById(UserDto user, Integer assocDtoId);

	/**
	 * Returns the association as it was at the given revision.
	 */
	public AssociationDto<?, ?> findRevision(UserDto user, Integer assocDtoId, Integer revision);

	/**
	 * Returns all associations for the given entity.
	 * 
	 * @param user            owner
	 * @param itemId          entity ID
	 * @param types           association types
	 * @param includeFlags    inclusive flags 
	 * @param excludeFlags    exclusive flags 
	 * @param bidirectional  if true then include associations on the right side too
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> itemId, Collection<?> types,
		Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean bidirectional);



	/**
	 * Returns all associations for the given entity.
	 * 
	 * @param user            owner
	 * @param itemId          entity ID
	 * @param bidirectional  if true then include associations on the right side too
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> itemId, boolean bidirectional);

	/**
	 * Returns all associations for the given entity.
	 *
	 * @param itemId          entity ID
	 * @param bidirectional  if true then include associations on the right side too
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItem(ReferenceDto<?> itemId, boolean bidirectional);


	/**
	 * Returns all associations for the given entity.
	 * 
	 * @param user            owner
	 * @param item            entity ID
	 * @param types           association types
	 * @param includeFlags    inclusive flags 
	 * @param excludeFlags    exclusive flags 
	 * @param bidirectional  if true then include associations on the right side too
	 * @param resolveReferences      if true then includes the references of the reference fields too
	 * @param resolve     if true then resolves the references of the found associations
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> item, Collection<?> types,
			Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean bidirectional, boolean resolveReferences,
			boolean resolve);

	/**
	 * Returns all associations for the given entities.
	 * 
	 * @param user            owner
	 * @param itemDtoIds      entity IDs
	 * @param itemType            type of the entities
	 * @param baseline        optional baseline
	 * @param types           association types
	 * @param includeFlags    inclusive flags 
	 * @param excludeFlags    exclusive flags 
	 * @param resolve  if true then resolves the references of the found associations
	 * @param bidirectional      if true then include associations on the right side too
	 * @param resolveReferences     if true then includes the references of the reference fields too
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> itemDtoIds, int itemType, Baseline baseline,
			Collection<?> types, Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean resolve, boolean bidirectional,
			boolean resolveReferences);

	/**
	 * Returns all associations for the given entities.
	 * 
	 * @param user           owner
	 * @param itemDtoIds     entity IDs
	 * @param itemType           type of the entities
	 * @param baseline       optional baseline
	 * @param types          association types
	 * @param includeFlags   inclusive flags 
	 * @param excludeFlags   exclusive flags 
	 * @param bidirectional if true then include associations on the right side too
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> itemDtoIds, int itemType, Baseline baseline,
			Collection<?> types, Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean bidirectional);

	/**
	 * Returns all associations for the given entities.
	 * 
	 * @param user           owner
	 * @param itemDtoIds     entity IDs
	 * @param itemType           type of the entities
	 * @param types          association types
	 * @param includeFlags   inclusive flags 
	 * @param excludeFlags   exclusive flags 
	 * @param bidirectional if true then include associations on the right side too
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> itemDtoIds, int itemType, Collection<?> types,
			Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean bidirectional);

	/**
	 * Returns all associations for the given entities.
	 * 
	 * @param user					owner
	 * @param itemDtoIds			entity IDs
	 * @param itemType					type of the entities
	 * @param bidirectional		if true then include associations on the right side too
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> itemDtoIds, int itemType, boolean bidirectional);
	
	/**
	 * Returns all associations for the given entities with any revision!
	 * 
	 * @param itemDtoIds			entity IDs
	 * @param itemType					type of the entities
	 * @param bidirectional		if true then include associations on the right side too
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByItems(Collection<?> itemDtoIds, int itemType, boolean bidirectional);

	/**
	 * Returns all associations for the given entities.
	 * 
	 * @param user           owner
	 * @param itemDtoIds     entity IDs
	 * @param itemType           type of the entities
	 * @param baseline       optional baseline
	 * @param types          association types
	 * @param includeFlags   inclusive flags 
	 * @param excludeFlags   exclusive flags 
	 * @param resolve if true then resolves the references of the found associations
	 * @param bidirectional  if true then include associations on the right side too
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> itemDtoIds, int itemType, Baseline baseline,
			Collection<?> types, Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean resolve, boolean bidirectional);

	/**
	 * Returns all associations between entities of the given project.
	 * 
	 * The leftFilter/rightFilter are mostly used for N:M association.
	 *
	 * @param user           owner
	 * @param trackerId      tracker ID
	 * @param baseline       optional baseline
	 * @param types          association types
	 * @param includeFlags   inclusive flags 
	 * @param excludeFlags   exclusive flags 
	 * @param resolve if true then resolves the references of the found associations
	 * @param bidirectional     if true then include associations on the right side too
	 * @param includeReferences    if true then searches the reference table too
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByTracker(UserDto user, Integer trackerId, Baseline baseline,
			Collection<?> types, Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean resolve, 
			boolean bidirectional, boolean includeReferences);


	/**
	 * Returns all associations between entities of the given project.
	 * 
	 * @param user           owner
	 * @param trackerId      tracker ID
	 * @param baseline       optional baseline
	 * @param types          association types
	 * @param includeFlags   inclusive flags 
	 * @param excludeFlags   exclusive flags 
	 * @param resolve if true then resolves the references of the found associations
	 * @param bidirectional     if true then include associations on the right side too
	 * @param includeReferences    if true then searches the reference table too
	 * @param excludeTrackerTypes		 types of the trackers at the other end to leave out
	 * @return associations
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findByTracker(UserDto user, Integer trackerId, Baseline baseline,
			Collection<?> types, Set<Flag> includeFlags, Set<Flag> excludeFlags, boolean resolve,
			boolean bidirectional, boolean includeReferences, List<Integer> excludeTrackerTypes);


	/**
	 * Returns all associations for the given association criteria.
	 * 
	 * @param user            owner
	 * @param anyAssocDto     any association
	 * @param excluded    exclusive flags 
	 * @param resolve  if true then resolves the references of the found associations
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByDto(UserDto user, AssociationDto<?, ?> anyAssocDto,
		Set<Flag> excluded, boolean resolve);

	/**
	 * Only the latest, non-removed links between the two items.
	 */
	public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> leftItem, ReferenceDto<?> rightItem,
		Integer typeId, Set<Flag> includeFlags);

	/**
	 * bidirectional also resolves the references at the 'from' end.
	 */
	public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> leftItem, ReferenceDto<?> rightItem,
		Integer typeId, Set<Flag> includeFlags, boolean bidirectional);

	/**
	 * fieldId selects the links of that reference field (null: plain associations).
	 */
	@SuppressWarnings("unchecked")
	public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> leftItem, ReferenceDto<?> rightItem,
			Integer typeId, Set<Flag> includeFlags, boolean bidirectional, Integer fieldId);

	/**
	 * Returns all associations of the given project.
	 * 
	 * @param user owner
	 * @return associations
	 */
	public List<AssociationDto<?, ?>> findByProject(UserDto user, ProjectDto projectDto, Boolean removed);

	/**
	 * Creates a new association type.
	 * 
	 * @param dto type to create
	 */
	public void createType(AssociationTypeDto dto);

	/**
	 * Updates an association type.
	 * 
	 * @param dto type to update
	 */
	public void updateType(AssociationTypeDto dto);

	/**
	 * Removes an association type.
	 * 
	 * @param dto type to delete
	 */
	public void deleteType(AssociationTypeDto dto);

	/**
	 * Returns all association types.
	 * 
	 * @return association types
	 */
	public List<AssociationTypeDto> findTypes();

	/**
	 * Returns an association type by ID.
	 * 
	 * @param typeId association type ID
	 * @return association type or <code>null</code>
	 */
	public AssociationTypeDto getTypeById(Integer typeId);

	/**
	 * Copies the associations of source to target; the map pairs each source with its copy, for use
	 * in updateAfterCopying.
	 */
	Map<AssociationDto<?, ?>, AssociationDto<?, ?>> copyAll(TransactionStatus txStatus,
		ReferenceDto<?> source, ReferenceDto<?> target);

	/**
	 * Second pass after copying: the replacement map swaps references to originals for their
	 * copies, inside the same transaction.
	 */
	public void updateAfterCopying(TransactionStatus txStatus,
		Collection<AssociationDto<?, ?>> dtos, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> replacement);

}

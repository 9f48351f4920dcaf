package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.Collection;
import java.util.List;

/**
 * DAO for handling Object ratings.
 */
public interface ObjectRatingDao {

	/**
	 * Store a new object rating or update an existing rating if exists by replacing the given DTO
	 * to the database.
	 *
	 * @param rating The rating to be saved.
	 */
	void createOrUpdateRating(ObjectRatingDto rating);

	/**
	 * Removes the given object rating from the database.
	 *
	 * @param rating the object rating to be removed from DB
	 */
	void deleteRating(ObjectRatingDto rating);

	/**
	 * Removes all user ratings of the requested item from the database.
	 *
	 * @param entity the item of which ratings removed from the DB
	 */
	void deleteEntityRatings(ReferenceDto<?> entity);

	/**
	 * Removes all user ratings of the given items from the database.
	 *
	 * @param entities the collection of the items of which ratings removed from the DB
	 */
	void deleteEntityRatings(Collection<? extends ReferenceDto<?>> entities);

	/**
	 * Removes selected user ratings of the given items from the database.
	 *
	 * @param user user to remove the ratings
	 * @param entityType type of the items
	 * @param entityIds collection of IDs the items
	 */
	void deleteEntityRatings(UserDto user, Integer entityType, Collection<?> entityIds);

	/**
	 * Deletes all user ratings where any 1st level child of the given tracker item of has been rated.
	 *
	 * @param trackerId - which tracker tree should be cleared
	 */
	void deleteTrackerItemRatings(UserDto user, Integer trackerId);

	/**
	 * Delete all rating by the given user.
	 *
	 * @param user UserDto
	 */
	void deleteUserRatings(UserDto user);

	/**
	 * Delete the orphaned (no matching tracker item) ratings.
	 *
	 * @return the number of deleted ratings
	 */
	int deleteOrphanedRatings();

	/**
	 * Find all ratings for the given item of the given user.
	 *
	 * @param entityType type of the items
	 * @param entityIds collection of IDs the items
	 * @param user the user who made the ratings
	 * @return list of the ratings of the given user for the given items
	 */
	List<ObjectRatingDto> findEntityRatings(Integer entityType, Collection<Integer> entityIds, UserDto user);

	/**
	 * Finds rating for a certain item rated by given user.
	 *
	 * @param typeId type of the item
	 * @param entityId the id of the entity
	 * @param user the user who made the rating
	 * @return the rating of the requested item of the given user
	 */
	ObjectRatingDto findRatingForEntityAndUser(Integer typeId, Integer entityId, UserDto user);

	/**
	 * Finds statistics (count and average) for a certain item.
	 *
	 * @param typeId type of the item
	 * @param entityId the id of the entity
	 * @return the statistics of the requested item
	 */
	ObjectRatingStatsDto findRatingStatsForEntity(Integer typeId, Integer entityId);

	/**
	 * Lists most highly rated entities.
	 *
	 * @param typeDescriptor type of the entities
	 * @param projectId project ID if page criteria based on project
	 * @param limit the max number of the entity in the result
	 * @return list of statistics which is the ratings for the given type
	 */
	List<ObjectRatingStatsDto> findMostHighlyRatedEntities(InterwikiReferenceTypeDescriptor typeDescriptor, Integer projectId, int limit);

	/**
	 * Lists most highly rated entities.
	 *
	 * @param projectId project ID if page criteria based on project
	 * @param trackerId tracker ID
	 * @param limit the max number of the entity in the result
	 * @param allowedStatusNames the names of the statuses the items may have, or null for any
	 * @param deniedStatusNames the names of the statuses the items must not have, or null
	 * @return list of statistics which is the ratings for the given type
	 */
	List<ObjectRatingStatsDto> findMostHighlyRatedTrackerItems(Integer projectId, Integer trackerId, int limit, String[] allowedStatusNames, String[] deniedStatusNames);

	/**
	 * Find the ratings for items.
	 *
	 * @param itemIds - the identifiers of the items
	 * @param numEntities - the max number of ratings in the result
	 * @return the found ratings
	 */
	List<ObjectRatingStatsDto> findRatingForItems(List<Integer> itemIds, int numEntities);

}

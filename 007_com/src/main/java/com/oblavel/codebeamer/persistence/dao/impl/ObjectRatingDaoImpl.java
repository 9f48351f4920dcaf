/*
 * Stores, deletes and queries users' ratings of entities addressed by an entity type id and an
 * entity id, plus aggregated rating statistics, by passing parameter maps to named statements of
 * AbstractDao. Each single rating is keyed by type id, entity id and submitter, and ensureKeys
 * rejects a rating missing any of the three before it is written. Collections of entity ids become
 * either an id list or a prebuilt IN clause, depending on size. Ratings read back get their
 * submitter replaced from EntityCache for the given user.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ObjectRatingDaoImpl extends AbstractDao implements ObjectRatingDao {
	private static final Logger logger = Logger.getLogger(ObjectRatingDaoImpl.class);

	@Override
	public void createOrUpdateRating(final ObjectRatingDto rating) {
		// Lookup and write run in one callback passed to doInTransaction, so the existence check
		// and the following update or insert share one TransactionStatus.
		doInTransaction(new TransactionCallback<ObjectRatingDto>() {
			@Override
			public ObjectRatingDto doInTransaction(TransactionStatus transaction) {
				ensureKeys(rating);
				// The existing row only decides between update and insert; the values written
				// always come from the passed rating.
				ObjectRatingDto existingRating = findRatingForEntityAndUser(rating.getTypeId(), rating.getId(), rating.getSubmitter());
				rating.setSubmittedAt(new Date());
				if(existingRating != null) {
					logger.info("ObjectRating object already exists, updating it:" + rating);
					updateRating(rating);
				} else {
					create("createRating", rating);
				}
				return rating;
			}
		});
	}

	/**
	 * Used only from createOrUpdateRating, once a row for the same type id, entity id and
	 * submitter has been found.
	 */
	private void updateRating(ObjectRatingDto rating) {
		ensureKeys(rating);
		rating.setSubmittedAt(new Date());
		super.update("updateRating", rating);
	}

	@Override
	public void deleteRating(ObjectRatingDto rating) {
		ensureKeys(rating);
		super.delete("deleteRating", rating);
	}

	@Override
	public void deleteEntityRatings(ReferenceDto<?> entity) {
		super.delete("deleteEntityRatings", entity);
	}

	@Override
	public void deleteEntityRatings(Collection<? extends ReferenceDto<?>> entities) {

		// Hands the whole collection to batch with the same statement the single-entity overload
		// uses.
		batch(3, "deleteEntityRatings", entities);
	}

	@Override
	public void deleteEntityRatings(UserDto user, Integer entityTypeId, Collection<?> entities) {
		// Nothing is deleted when the type id is null or no ids are found, so an empty collection
		// never turns into a delete over all entities of a type.
		Set<Integer> entityIds = PersistenceUtils.grabIdSet(entities);
		if (entityTypeId != null && entityIds != null && entityIds.size() > 0) {
			Map<String, Object> params = new HashMap<>(4);
			params.put("entityTypeId", entityTypeId);

			// The two keys are alternatives and exactly one is set: 999 ids go in as the id set
			// itself, while 1000 or more are first rendered by getInClause over entity_id.
			if (entityIds.size() < 1000) {
				params.put("entityIds", entityIds);
			} else {
				params.put("entityIdInClause", getInClause("entity_id", entityIds));
			}

			// Without a user id the submitter key is absent, so the delete covers every
			// submitter's ratings on those entities.
			if (user != null && user.getId() != null) {
				params.put("submitter_id", user.getId());
			}

			delete("deleteRatings", params);
		}
	}

	@Override
	public void deleteTrackerItemRatings(UserDto user, Integer trackerId) {
		if(trackerId != null) {
			// With a user, the tracker's item ids are looked up first and passed on as entity type
			// 9 with that user. Without one, a single statement keyed by the tracker id is run.
			if (user != null && user.getId() != null) {
				// Only the user's ratings on the items of the tracker are deleted.
				Map<String, Object> params = new HashMap<>(4);
				params.put("trackerIds", Collections.singletonList(trackerId));
				deleteEntityRatings(user, Integer.valueOf(9), this.<Integer>findList("findTrackerItemIds", params));
			} else {
				delete("deleteUserTrackerItemRatings", trackerId);
			}
		}
	}

	@Override
	public void deleteUserRatings(UserDto user) {
		// Returns quietly for a null user or id, so it never runs deleteRatings with an empty
		// parameter map.
		if (user != null && user.getId() != null) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("submitter_id", user.getId());
			delete("deleteRatings", params);
		}
	}

	@Override
	public int deleteOrphanedRatings() {
		// Passes no parameters and returns the count that delete reports.
		return super.delete("deleteOrphanedRatings", null);
	}

	/**
	 * Checks type id, entity id, then submitter and its id, failing on the first one missing, with
	 * the rating in the message.
	 */
	private void ensureKeys(ObjectRatingDto rating) {
		if(rating.getTypeId() == null) {
			throw new IllegalArgumentException("Missing entity-type-id: " + rating);
		}

		if(rating.getId() == null) {
			throw new IllegalArgumentException("Missing entity-id: " + rating);
		}

		if(rating.getSubmitter() == null || rating.getSubmitter().getId() == null) {
			throw new IllegalArgumentException("Missing submitter (or its id): " + rating);
		}
	}

	@Override
	public List<ObjectRatingDto> findEntityRatings(Integer entityTypeId, Collection<Integer> entityIds, UserDto user) {
		List<ObjectRatingDto> result = Collections.emptyList();
		// The query runs only if the id collection is null or non-empty and there is a user id or
		// both a type id and ids. For example, an empty id list, or null ids with no user, returns
		// the empty list without a query.
		if ((entityIds == null || entityIds.size() > 0) && (user != null && user.getId() != null || entityTypeId != null && entityIds != null)) {
			Map<String, Object> parameters = new HashMap<>(4);

			if (entityTypeId != null) {
				parameters.put("entityTypeId", entityTypeId);

				// With a null type id the ids are never added, so such a call filters by submitter
				// alone.
				if (entityIds != null && entityIds.size() > 0) {
					if (entityIds.size() < 1000) {
						parameters.put("entityIds", entityIds);
					} else {
						parameters.put("entityIdInClause", getInClause("entity_id", entityIds));
					}
				}
			}

			if (user != null && user.getId() != null) {
				parameters.put("submitter_id", user.getId());
			}

			// If findList returns null, that null is what the method returns.
			if ((result = findList("findRatings", parameters)) != null && result.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				for (ObjectRatingDto rating : result) {
					rating.setSubmitter(cache.getUser(rating.getSubmitter()));
				}
			}
		}

		return result;
	}

	@Override
	public ObjectRatingDto findRatingForEntityAndUser(Integer entityTypeId, Integer entityId, UserDto user) {
		ObjectRatingDto rating = null;
		// All three keys are required; any missing one yields null without a query.
		if (entityTypeId != null && entityId != null && user != null && user.getId() != null) {
			Map<String, Object> parameters = new HashMap<>(4);
			parameters.put("entityTypeId", entityTypeId);
			parameters.put("entityId", entityId);
			parameters.put("submitter_id", user.getId());

			// Reuses the findRatings statement with all three keys set, expecting at most one row,
			// then swaps in the cached submitter.
			if ((rating = (ObjectRatingDto) findObject("findRatings", parameters)) != null) {
				rating.setSubmitter(EntityCache.getInstance(user).getUser(rating.getSubmitter()));
			}
		}

		return rating;
	}

	@Override
	public ObjectRatingStatsDto findRatingStatsForEntity(Integer entityTypeId, Integer entityId) {
		ObjectRatingStatsDto rating = null;
		if (entityTypeId != null && entityId != null) {
			Map<String, Object> parameters = new HashMap<>(4);
			parameters.put("entityTypeId", entityTypeId);
			parameters.put("entityId", entityId);

			// The loaded stats are completed by updateStatsFromDistribution before being returned.
			if ((rating = (ObjectRatingStatsDto) findObject("findEntityRating", parameters)) != null) {
				rating.updateStatsFromDistribution();
			}
		}

		return rating;
	}

	@Override
	public List<ObjectRatingStatsDto> findMostHighlyRatedEntities(InterwikiReferenceTypeDescriptor descriptor, Integer projectId, int numEntities) {
		Map<String, Object> parameters = new HashMap<>(8);
		// A null descriptor puts null for both entity type and artifact type.
		parameters.put("entityTypeId", descriptor == null ? null : descriptor.getEntityType());
		parameters.put("artifactTypeId", descriptor == null ? null : descriptor.getArtifactType());
		parameters.put("projectId", projectId);
		// Voting is false here and in findRatingForItems, and true only for the tracker item
		// ranking below.
		parameters.put("voting", Boolean.FALSE);

		// Rows start at offset 0, with at most numEntities of them.
		List<ObjectRatingStatsDto> result = super.findList("findRatingStats", parameters, 0, numEntities);
		return result;
	}

	@Override
	public List<ObjectRatingStatsDto> findMostHighlyRatedTrackerItems(Integer projectId, Integer trackerId, int numEntities, String[] allowedStatusNames, String[] deniedStatusNames) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("entityTypeId", EntityCache.TRACKER_ITEM_TYPE);
		parameters.put("artifactTypeId", null);
		parameters.put("projectId", projectId);
		parameters.put("trackerId", trackerId);
		parameters.put("voting", Boolean.TRUE);
		// Status name filters are added only when non-empty, so a null or empty array puts no key
		// at all.
		if (allowedStatusNames != null && allowedStatusNames.length > 0) {
			parameters.put("allowedStatusNames", Arrays.asList(allowedStatusNames));
		}
		if (deniedStatusNames != null && deniedStatusNames.length > 0) {
			parameters.put("deniedStatusNames", Arrays.asList(deniedStatusNames));
		}

		return super.findList("findRatingStats", parameters, 0, numEntities);
	}

	@Override
	public List<ObjectRatingStatsDto> findRatingForItems(List<Integer> trackerItemIds, int numEntities) {
		List<ObjectRatingStatsDto> result = Collections.emptyList();
		// A null or empty id list returns an empty list without a query; otherwise the same
		// 1000-id threshold chooses between id list and IN clause.
		if (trackerItemIds != null && trackerItemIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<>(4);
			parameters.put("entityTypeId", EntityCache.TRACKER_ITEM_TYPE);
			if(trackerItemIds.size() < 1000) {
				parameters.put("entityIds", trackerItemIds);
			} else {
				parameters.put("entityIdInClause", getInClause("entity_id", trackerItemIds));
			}
			parameters.put("voting", Boolean.FALSE);

			result = findList("findRatingStats", parameters, 0, numEntities);
		}

		return result;
	}
}

package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.predicate.LabelNameAndAccessEqualsPredicate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Singleton DAO for labels and their assignments to entities; obtain it through getInstance()
 * rather than constructing new copies.
 */
public class EntityLabelDaoImpl extends AbstractDao implements EntityLabelDao {

	private static final Logger log = Logger.getLogger(EntityLabelDaoImpl.class);

	private static final EntityLabelDao instance = new EntityLabelDaoImpl();

	public static EntityLabelDao getInstance() {
		return instance;
	}

	/**
	 * create a label object
	 *
	 * @param label the label object
	 */
	public void createLabel(LabelDto label) {
		if (label != null) {
			// A label counts as a duplicate only within its own scope: private labels are matched
			// by name for the creating user, public labels by name alone, and both lookups ignore
			// case. A private label therefore needs a non-null creator, or this line throws.
			LabelDto existingLabel = label.getPrivateLabel() ? findPrivateLabelByCaseInsensitiveName(label.getName(), label.getCreatedBy().getId()) : findPublicLabelByCaseInsensitiveName(label.getName());
			if (existingLabel != null) {
				// Creating an existing label is not an error; the call is logged and skipped, so
				// the label object gets no new id.
				log.info("Label \"" + label.getDisplayName() + "\" is already existing, skipping it...");
			} else {
				// The creation time is set here, so callers need not fill it.
				label.setCreatedAt(new Date());
				super.create("createLabel", label);
			}
		}
	}

	/**
	 * delete an entity label
	 *
	 * @param labelId label id
	 */
	public void deleteLabel(Integer labelId) {
		if (labelId != null) {
			delete("deleteLabel", labelId);
		}
	}

	/**
	 * delete entity labels
	 *
	 * @param labelIds labels or label ids
	 */
	public void deleteLabel(Collection<?> labelIds) {
		// grabIds accepts either labels or raw ids; an empty or null result skips the batch
		// entirely.
		List<Integer> ids = PersistenceUtils.grabIds(labelIds);
		if (ids != null && !ids.isEmpty()) {
			batch(3, "deleteLabel", ids);
		}
	}

	public void updateLabel(LabelDto label) {
		if (label != null && label.getId() != null) {
			update("updateLabel", label);
		}
	}

	/**
	 * Moves the assignments of the source label to the target label and deletes the source label.
	 *
	 * @param labelIdTarget the label to keep
	 * @param labelIdSource the label to merge and delete
	 */
	//TODO: optimize this merging query
	public void mergeEntityLabels(Integer labelIdTarget, Integer labelIdSource) {
		// Every statement below runs on this one client inside a single transaction, so a failure
		// leaves both labels and their assignments unchanged.
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("labelIdTarget", labelIdTarget);
			// Entities already carrying the target label are collected first. Without this, moving
			// the source assignments onto them would give one entity the target label twice.
			List<String> assignmentEntityCodes = (List<String>) sqlMap.queryForList("findTargetAssignmentEntityCodes", parameters);

			// An empty code list is never passed on, since an empty list cannot be used in the
			// delete by entity codes.
			if (!assignmentEntityCodes.isEmpty()) {
				deleteSourceAssignments(labelIdSource, assignmentEntityCodes);
			}

			// The map is reused; clearing it keeps the earlier query's keys out of the merge
			// statement.
			parameters.clear();

			parameters.put("labelIdTarget", labelIdTarget);
			parameters.put("labelIdSource", labelIdSource);
			sqlMap.update("mergeEntityLabels", parameters);
			// The source label is deleted only after its assignments have been moved, so none of
			// them are lost with it.
			sqlMap.delete("deleteLabel", labelIdSource);

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				// Always ends the transaction, which rolls back when commit was not reached; a
				// failure here is logged rather than thrown so it cannot hide the original
				// exception.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Deletes the source label's assignments to the entities with the given codes
	 * @param labelIdSource the source label id
	 * @param assignmentEntityCodes the entity codes
	 */
	public void deleteSourceAssignments(Integer labelIdSource, List<String> assignmentEntityCodes) {
		// This method has no transaction of its own; called from mergeEntityLabels, it runs inside
		// that method's transaction on the same client.
		try {
			SqlMapClient sqlMap = getSqlMapInstance();
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("labelIdSource", labelIdSource);
			parameters.put("assignmentEntityCodes", assignmentEntityCodes);
			sqlMap.delete("deleteSourceAssignmentsByEntityCodes", parameters);
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
	}

	/**
	 * delete entity labels by entity type id and entity id
	 *
	 * @param entityTypeId typeId
	 * @param entityId id
	 */
	public void deleteEntityLabelsByEntityTypeIdAndEntityId(Integer entityTypeId, Integer entityId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("entityTypeId", entityTypeId);
		parameters.put("entityId", entityId);

		delete("deleteEntityLabelsByEntityTypeIdAndEntityId", parameters);
	}

	/**
	 * @return a list of All Labels
	 */
	public List<LabelDto> findAll() {
		return findList("findAllLabels");
	}

	/**
	 * @param user the current user
	 * @return list of labels (including private labels)
	 */
	public List<LabelDto> findAll(UserDto user) {
		return findLabelStats(user, true /*include public*/, null);
	}

	public List<LabelDto> findAllPublicLabels() {
		return findLabelStats(null/*userId*/, true /*include public*/, null);
	}

	public List<LabelDto> findPrivateLabelsByUser(UserDto user) {
		return findLabelStats(user, false /*not include public*/, null);
	}

	@SuppressWarnings("unchecked")
	public List<LabelDto> findLabelStats(UserDto user, boolean includingPublic, Integer limit) {
		List<LabelDto> result = Collections.emptyList();
		// With public labels excluded and no user id there is nothing to match, so the query is
		// skipped and an immutable empty list is returned.
		if (includingPublic || (user != null && user.getId() != null)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (user != null && user.getId() != null) {
				params.put("userId", user.getId());
			}
			params.put("includingPublic", includingPublic);
			// A null limit is passed as 0.
			result = findList("findLabelStats", params, 0, limit != null ? limit.intValue() : 0);
		}
		return result;
	}

	/**
	 * returns LabelDto by id
	 *
	 * @param labelId
	 * @return label
	 */
	public LabelDto findLabelById(Integer labelId) {
		// Single-id lookup delegates to the list form; with no match it returns null.
		List<LabelDto> result = findLabelById(PersistenceUtils.createSingleItemList(labelId));
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * returns a list of LabelDtos by ids
	 *
	 * @param labelIds
	 * @return list of labels
	 */
	public List<LabelDto> findLabelById(List<Integer> labelIds) {

		Map<String, Object> params = new HashMap<String, Object>(2);
		// The id filter is built as a provider-specific IN clause on label.id rather than a bound
		// list.
		params.put("labelIdInClause", DatabaseProviderFactory.getProvider().getInClause("label.id", labelIds));

		return super.findList("findLabelById", params);
	}

	/**
	 * find a Public label by name
	 *
	 * @param labelName the Label name
	 * @return a LabelDto object
	 */
	public LabelDto findPublicLabelByCaseInsensitiveName(String labelName) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("labelName", labelName);
		return (LabelDto) super.findObject("findPublicLabelByCaseInsensitiveName", parameters);
	}

	/**
	 * find a private label by name and user id
	 *
	 * @param labelName the Label name
	 * @param userId the current userId
	 * @return a Label Dto
	 */
	public LabelDto findPrivateLabelByCaseInsensitiveName(String labelName, Integer userId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("labelName", labelName);
		parameters.put("userId", userId);
		return (LabelDto) super.findObject("findPrivateLabelByCaseInsensitiveName", parameters);
	}

	/**
	 * @param user the current User
	 * @return list of labels (including private labels)
	 */
	@SuppressWarnings("unchecked")
	public List<LabelDto> findMostRecentLabelsByUser(UserDto user) {
		return findMostRecentLabelsByUserExcluding(user, null /*excludeEntityTypeId*/, null /*excludeEntityId*/);
	}

	/**
	 * @param user the current User
	 * @return list of labels (including private labels)
	 */
	public List<LabelDto> findMostPopularLabelsByUser(UserDto user) {
		return findMostPopularLabelsByUserExcluding(user, null /*excludeEntityTypeId*/, null /*excludeEntityId*/);
	}

	/**
	 * For a specific user returns the most recent labels excluding the labels of {@code excludeEntityId}
	 * @param user
	 * @param excludeEntityTypeId
	 * @param excludeEntityId
	 * @return A list of labels
	 */
	@SuppressWarnings("unchecked")
	public List<LabelDto> findMostRecentLabelsByUserExcluding(UserDto user, Integer excludeEntityTypeId, Integer excludeEntityId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("user", user);
		parameters.put("excludeEntityTypeId", excludeEntityTypeId);
		parameters.put("excludeEntityId", excludeEntityId);
		List<LabelDto> labels = super.findList("findMostRecentLabelsByUser", parameters);
		return labels;
	}

	/**
	 * For a specific user returns the most popular labels excluding the labels of {@code excludeEntityId}
	 * @param user
	 * @param excludeEntityTypeId
	 * @param excludeEntityId
	 * @return a list of labels. @See {@link LabelDto}
	 */
	@SuppressWarnings("unchecked")
	public List<LabelDto> findMostPopularLabelsByUserExcluding(UserDto user, Integer excludeEntityTypeId, Integer excludeEntityId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("user", user);
		parameters.put("excludeEntityTypeId", excludeEntityTypeId);
		parameters.put("excludeEntityId", excludeEntityId);
		List<LabelDto> labels = super.findList("findMostPopularLabelsByUser", parameters);
		return labels;
	}

	/**
	 * set labels to an entity
	 *
	 * @param user
	 * @param entityTypeId
	 * @param entityId
	 * @param labels
	 */
	public void setEntityLabels(UserDto user, Integer entityTypeId, Integer entityId, List<LabelDto> labels) {

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			// Only this user's current assignments of the entity are compared, so the entity's
			// labels from other users are not touched.
			List<EntityLabelDto> currentEntityLabels = findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
			Set<LabelDto> currentLabels = new HashSet<LabelDto>();
			for (EntityLabelDto entity : currentEntityLabels) {
				currentLabels.add(entity.getLabel());
			}

			List<LabelDto> labelsToKeep = new ArrayList<LabelDto>();
			Set<LabelDto> labelsToAdd = new HashSet<LabelDto>();
			for (LabelDto label : labels) {
				// Requested labels are matched to current ones by name and access through the
				// predicate, not by id, since incoming labels may carry no id yet.
				LabelDto currentLabel = (LabelDto) CollectionUtils.find(currentLabels, new LabelNameAndAccessEqualsPredicate(label));
				if (currentLabel != null) {
					// The current label, which has an id, is kept rather than the requested one,
					// so the subtract below removes exactly the labels that were not requested
					// again.
					labelsToKeep.add(currentLabel);
				} else {
					labelsToAdd.add(label);
				}
			}
			Collection<LabelDto> labelsToRemove = CollectionUtils.subtract(currentLabels, labelsToKeep);

			// Computing the differences happens outside the transaction; only the writes below run
			// inside it.
			sqlMap.startTransaction();
			if (!labelsToAdd.isEmpty()) {
				// A label to add may already exist as a public label or as this user's private
				// label. In that case its id is reused instead of inserting a duplicate.
				List<LabelDto> existingLabels = findPublicOrPrivateLabelsByCaseInsensitiveName(user, labelsToAdd);
				for (LabelDto labelToAdd : labelsToAdd) {
					LabelDto existingLabel = (LabelDto) CollectionUtils.find(existingLabels, new LabelNameAndAccessEqualsPredicate(labelToAdd));
					if (existingLabel != null) {
						labelToAdd.setId(existingLabel.getId());
					} else {
						labelToAdd.setCreatedBy(user);
						labelToAdd.setCreatedAt(new Date());
						// The insert is expected to fill the label's id, which the entity label
						// rows below refer to.
						sqlMap.insert("createLabel", labelToAdd);
					}
				}
			}

			//TODO: optimize this

			if (!labelsToRemove.isEmpty()) {
				List<Integer> labelIdsToRemove = PersistenceUtils.grabIds(labelsToRemove);
				Map<String, Object> parameters = new HashMap<String, Object>(4);
				parameters.put("entityTypeId", entityTypeId);
				parameters.put("entityId", entityId);
				// The IN clause here is on label_id, the column of the assignment table, unlike
				// the label.id clause in findLabelById.
				parameters.put("labelIdInClause", DatabaseProviderFactory.getProvider().getInClause("label_id", labelIdsToRemove));
				sqlMap.delete("deleteEntityLabels", parameters);
			}

			if (!labelsToAdd.isEmpty()) {
				List<EntityLabelDto> entityLabelsToAdd = new ArrayList<EntityLabelDto>(labelsToAdd.size());
				for (LabelDto label : labelsToAdd) {
					EntityLabelDto entityLabel = new EntityLabelDto();
					entityLabel.setEntityTypeId(entityTypeId);
					entityLabel.setEntityId(entityId);
					entityLabel.setLabel(label);
					entityLabel.setCreatedBy(user);
					entityLabel.setCreatedAt(new Date());
					entityLabelsToAdd.add(entityLabel);
				}
				// Runs on the same client, so the assignment inserts commit or roll back together
				// with the label inserts and deletes above.
				batch(sqlMap, 1, 100, "createEntityLabel", entityLabelsToAdd);
			}

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Creates entity label assignments for the given mapping entries, skipping null and self-mapped entries.
	 *
	 * @param user the user creating the assignments
	 * @param mapping entity to label mapping
	 */
	public void copyEntityLabels(UserDto user, Map<? extends IdentifiableDto, ? extends IdentifiableDto> mapping) {
		// A missing user, a user without an id, or an empty mapping makes this a no-op.
		if (user == null || user.getId() == null || mapping == null || mapping.size() <= 0) {
			return;
		}

		// One timestamp is shared by all copied assignments.
		Date createdAt = new Date();
		List<EntityLabelDto> labels = new ArrayList<EntityLabelDto>(mapping.size());

		for (Map.Entry<? extends IdentifiableDto, ? extends IdentifiableDto> entry : mapping.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			// An entry that maps an object to itself is skipped.
			if (IdentifiableDto.equals(entry.getKey(), entry.getValue())) {
				continue;
			}

			EntityLabelDto label = new EntityLabelDto();
			// Keys are cast to ReferableDto, so every non-null key must implement it or this line
			// throws ClassCastException.
			label.setDto((ReferableDto) entry.getKey());
			label.setLabel(new LabelDto());
			// Only the value's id is carried over; the label object is a placeholder holding that
			// id.
			label.getLabel().setId(entry.getValue().getId());
			label.setCreatedBy(user);
			label.setCreatedAt(createdAt);
			labels.add(label);
		}

		batch(1, "copyEntityLabels", labels);
	}

	/**
	 * Finds the public labels and the user's private labels with the names of the given labels
	 *
	 * @param user the current user
	 * @param labels the labels whose names are looked up
	 * @return the existing labels
	 */
	@SuppressWarnings("unchecked")
	public List<LabelDto> findPublicOrPrivateLabelsByCaseInsensitiveName(UserDto user, Collection<LabelDto> labels) {

		List<String> labelNames = new ArrayList<String>(labels.size());
		for (LabelDto label : labels) {
			labelNames.add(label.getName());
		}
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("labelNames", labelNames);
		// The user must be non-null; its id selects the private labels that are searched along
		// with the public ones.
		parameters.put("userId", user.getId());
		List<LabelDto> existingLabels = findList("findPublicOrPrivateLabelsByCaseInsensitiveName", parameters);
		return existingLabels;
	}

	/**
	 *
	 * @param entityTypeId
	 * @param entityIds
	 * @return entity labels
	 */
	public List<EntityLabelDto> findEntityLabelsByEntity(Integer entityTypeId, List entityIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("entityTypeId", entityTypeId);
		parameters.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("object_id", PersistenceUtils.grabIds(entityIds)));

		return (List<EntityLabelDto>) super.findList("findEntityLabelsByEntity", parameters);
	}

	/**
	 * @param user the current user
	 * @param entityTypeId the entity type
	 * @param entityId the entity id
	 * @return list of labels for given user
	 */
	public List<EntityLabelDto> findEntityLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("entityTypeId", entityTypeId);
		// The single entity id is wrapped in a list, so the query can treat it the same way as a
		// list of ids.
		parameters.put("entityId", PersistenceUtils.createSingleItemList(entityId));
		parameters.put("user", user);
		return super.findList("findEntityLabelsByEntityAndUser", parameters);
	}

	public List<EntityLabelDto> findEntititesByLabel(Integer labelId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("labelId", labelId);
		return (List<EntityLabelDto>) super.findList("findEntitiesByLabel", parameters);
	}

	@SuppressWarnings("unchecked")
	public List<LabelDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// At most 500 labels come back per call, so callers must repeat the call to handle the
		// rest.
		return super.findList("findNotIndexedLabels", params, 0, 500);
	}

	public void setIndexed(List<?> ids, boolean indexed) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			super.batch(2, indexed ? "updateLabelsAsIndexed" : "updateLabelsNotIndexed", ids);
		}
	}

	/**
	 * Marks all labels as not indexed.
	 */
	public void setAllUnIndexed() {
		// A null parameter map makes the statement apply to all labels.
		super.update("updateLabelsNotIndexed", (Map) null);
	}
}
